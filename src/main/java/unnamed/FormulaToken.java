/*
 * Turns a raw formula token into a usable value. Item 0 of the token is the raw text, and any
 * later items are pushed after it. resolve() switches on the token type: it parses numbers into
 * DecimalNumber, keeps strings as they are, parses booleans, checks function names and their
 * argument counts, or parses cell references. Before each step it sets the static errorMessage, so
 * a caller that catches the exception can read which spreadsheet error code applies.
 */
package unnamed;

import java.util.NoSuchElementException;
import java.util.Vector;

public class FormulaToken implements FormulaConstants
{
	private int type;
	private Vector items;
	private Object value;
	private int funcId;
	/**
	 * Shared by every token and overwritten on each resolve, so it is only meaningful for the most
	 * recent failure.
	 */
	public static String errorMessage; // Error code set while resolving a token.
	public static boolean hasReference;

	/**
	 * The position of each name becomes funcId, and resolve's argument-count cases rely on these
	 * same positions, so reordering the names breaks both.
	 */
	private static final String[] FUNCTION_NAMES = {
		"SUM", /*  0 */
		"IF", /*  1 */
		"AND", /*  2 */
		"OR", /*  3 */
		"NOT", /*  4 */
		"SIN", /*  5 */
		"COS", /*  6 */
		"TAN", /*  7 */
		"ASIN", /*  8 */
		"ACOS", /*  9 */
		"ATAN", /* 10 */
		"LOG", /* 11 */
		"LN", /* 12 */
		"EXP", /* 13 */
		"SQRT", /* 14 */
		"ABS", /* 15 */
		"PI", /* 16 */
		"E", /* 17 */
		"POWER" /* 18 */ };

	public FormulaToken(int type)
	{
		this.type = type;
		items = new Vector(3);
	}

	/**
	 * The value becomes item 0, which resolve reads as the raw text.
	 */
	public FormulaToken(int type, Object value)
	{
		this(type);
		push(value);
	}

	public int getType()
	{
		return type;
	}

	public int getFuncId()
	{
		return funcId;
	}

	public Object getItem(int index)
	{
		return items.elementAt(index);
	}

	public Object peek()
		throws NoSuchElementException
	{
		return items.lastElement();
	}

	public void push(Object value)
	{
		items.addElement(value);
	}

	public int getCount()
	{
		return items.size();
	}

	public final Object getValue()
	{
		return value;
	}

	public final void setValue(Object value)
	{
		this.value = value;
	}

	/** Transforms a raw token into a processed token with the correct value. */
	public void resolve()
			throws RuntimeException
	{
		int type = getType();
		Object item = getItem(0);

		switch (type) {
		case 5: // numeric constants
		case 7:
			errorMessage = "#NUM!"; //$NON-NLS-1$
			setValue(DecimalNumber.parse(((String) item), 10));
			break;
		case 9: // string constant
			errorMessage = "#VALUE!"; //$NON-NLS-1$
			setValue(item);
			break;
		case 11: // boolean constant
			errorMessage = "#VALUE!"; //$NON-NLS-1$
			setValue(DateStrings.parseBoolean(((String) item)));
			break;
		case 1005: // function name
			errorMessage = "#NAME?"; //$NON-NLS-1$
			int index = DateStrings.indexOfObject(item, FUNCTION_NAMES);
			if (index >= 0)
			{
				// Item 0 is the name, so the rest are arguments; for IF with three arguments,
				// getCount() is 4 and paramCount is 3.
				int paramCount = this.getCount() - 1;
				boolean error = false;
				switch (index) {
				case 0: // SUM
				case 2: // AND
				case 3: // OR
					if (paramCount < 1)
						error = true;
					break;
				case 1: // IF
					if (paramCount != 3)
						error = true;
					break;
				case 4: // NOT
				case 5: // SIN
				case 6: // COS
				case 7: // TAN
				case 8: // ASIN
				case 9: // ACOS
				case 10: // ATAN
				case 11: // LOG
				case 12: // LN
				case 13: // EXP
				case 14: // SQRT
				case 15: // ABS
					if (paramCount != 1)
						error = true;
					break;
				case 16: // PI
				case 17: // E
					if (paramCount > 0)
						error = true;
					break;
				case 18: // POWER
					if (paramCount != 2)
						error = true;
					break;
				}
				if (error) {
					errorMessage = "#VALUE!"; //$NON-NLS-1$
					throw new RuntimeException("Wrong number of argument(s)");
				}
				this.funcId = index;
				break;
			}
			// Reached only for unknown names; a valid name leaves the switch through the break
			// above.
			throw new RuntimeException("Function name is not valid"); //value is not a valid function name
		case 1006: // cell reference
			errorMessage = "#NAME?";
			// The parsed reference is appended after the raw text, so it becomes item 1.
			this.push(FormulaCell.parseReference((String) item));
			break;
		default:
			break;
		}
	}

}
