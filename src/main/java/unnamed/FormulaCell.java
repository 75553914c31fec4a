/*
 * Holds one spreadsheet cell's text, turns it into a FormulaToken tree through ExpressionParser,
 * evaluates that tree recursively and caches the result or an error message. setContents stores
 * new text, drops the cached value when the text changed, then calls updateValueType: text not
 * starting with '=' is evaluated through getValue, and a number, boolean or date result replaces
 * the text with a typed value. getValue parses, registers the cell with the Sheet when the parse
 * reports a reference, and evaluates through evaluateToken, evaluateFunction and applyOperator. A
 * static evaluationStack shared by every instance lists the cells being evaluated, so a reference
 * back to one of them fails with #REF!. adjustReferences moves references when columns or rows
 * shift and writes the rebuilt text back through appendTokenText.
 */
package unnamed;

import java.util.Date;
import java.util.Vector;

public class FormulaCell
{
	// private fields
	
	private Sheet sheet;
	/**
	 * Bits 0-15 hold the cell index. 0x10000 means parsed, 0x20000 means the cached value is an
	 * error, and 0x40000 means registered with the sheet. 0x80000 is set by the $ operator and
	 * 0x100000 by %.
	 */
	private int flags;
	/**
	 * -1 means no typed value; getText reads 1 as number, 2 as currency, 3 as percent, 4 as
	 * boolean and 5 as date, the same codes updateValueType assigns.
	 */
	private short valueType;
	/**
	 * Null once updateValueType has stored a typed value; getText then rebuilds the text from
	 * typedValue.
	 */
	private String contents;
	/**
	 * typedValue is set only together with a valueType from 1 to 5. cachedValue is null before
	 * evaluation, EMPTY_MARKER after an empty result, the result itself, or the error message
	 * string when the 0x20000 bit is set.
	 */
	private Object typedValue, cachedValue;
	
	// static fields
	
	private static Vector evaluationStack = new Vector(5);
	/**
	 * Lets getValue retry only once after an OutOfMemoryError; a second failure while this is true
	 * caches #MEM!.
	 */
	private static boolean retryingOutOfMemory = false;
	/**
	 * When true, caught exceptions print their stack traces before being turned into error values
	 * or ignored.
	 */
	public static boolean printErrors = true;
	
	/**
	 * Tells an evaluation that produced null apart from a cell not yet evaluated, whose
	 * cachedValue is plain null.
	 */
	private static final Object EMPTY_MARKER = new Object();
	
	// constructors
	
	public FormulaCell(Sheet sheet, int index)
	{
		this.sheet = sheet;
		this.setCellIndex(index);
	}
	
	public int getCellIndex()
	{
		return this.flags & 0xFFFF;
	}
	
	public void setCellIndex(int index)
	{
		// Only the low 16 bits are cleared, so an index above 0xFFFF would also set status
		// bits. The constructor passes its index argument through here.
		this.flags &= ~0xFFFF;
		this.flags |= index;
	}
	
	public String getText()
	{
		// With contents present they are returned unchanged; otherwise the typed value is
		// rendered, so callers such as isFormula and isInRangeOf still see text after
		// updateValueType dropped it.
		if (this.contents == null)
		{
			if (this.valueType != -1 && this.typedValue != null)
			{
				if (this.valueType == 1)
				{
					return ((DecimalNumber)this.typedValue).toString();
				}
				else if (this.valueType == 2)
				{
					return ((DecimalNumber)this.typedValue).format(-1, "$", 0);
				}
				else if (this.valueType == 3)
				{
					return ((DecimalNumber)this.typedValue).format(-1, null, 2) + '%';
				}
				else if (this.valueType == 4)
				{
					return ((Boolean)this.typedValue).booleanValue() ? "TRUE" : "FALSE";
				}
				else if (this.valueType == 5)
				{
					Date date = (Date) this.typedValue;
					return DateStrings.formatDate(date, DateStrings.classifyDate(date));
				}
				else
				{
					// Reached only when typedValue is non-null but valueType lies outside 1 to 5.
					throw new RuntimeException("Unknown cell type");
				}
			}
			else
			{
				return null;
			}
		}
		else
		{
			return this.contents;
		}
	}
	
	public void setContents(String contents)
	{
		this.setContents(contents, true);
	}
	
	/**
	 * valueType and typedValue are always reset, so a typed value never outlives new text. The
	 * cached value, status bits and registration are dropped only when clearValue is true and the
	 * text actually differs, so storing identical text keeps the previous result.
	 */
	public void setContents(String contents, boolean clearValue)
	{
		String oldContents = this.contents;
		this.contents = contents;
		this.valueType = -1;
		this.typedValue = null;
		if (clearValue && !DateStrings.equalObjects(oldContents, contents))
		{
			this.clearValue();
		}
		// A failure while evaluating literal text is printed and, when clearValue is true, clears
		// the value again; it is not passed to the caller.
		try
		{
			this.updateValueType();
		}
		catch (RuntimeException rte)
		{
			if (printErrors)
			{
				rte.printStackTrace();
			}
			if (clearValue)
			{
				this.clearValue();
			}
		}
	}
	
	/**
	 * Formulas keep their text and are evaluated later. Other text is evaluated at once; getValue
	 * throws on error, so the checks below run only after a successful evaluation. The currency
	 * and percent bits set by $ and % during that evaluation pick valueType 2 or 3 for a number; a
	 * string result leaves the text in place.
	 */
	public void updateValueType() throws RuntimeException
	{
		if (this.isFormula())
		{
			return;
		}
		Object value = this.getValue();
		if (this.isError())
		{
			return;
		}
		if (value instanceof DecimalNumber)
		{
			if (this.isCurrency())
			{
				this.valueType = 2;
			}
			else if (this.isPercent())
			{
				this.valueType = 3;
			}
			else
			{
				this.valueType = 1;
			}
			this.typedValue = value;
			this.contents = null;
		}
		else if (value instanceof Boolean)
		{
			this.valueType = 4;
			this.typedValue = value;
			this.contents = null;
		}
		else if (value instanceof Date)
		{
			this.valueType = 5;
			this.typedValue = value;
			this.contents = null;
		}
	}
	
	public boolean isFormula()
	{
		String text = this.getText();
		// Null or empty text is not a formula. Typed values render as text such as "TRUE", which
		// never begins with '='.
		return text == null || text.length() == 0 ? false : text.charAt(0) == '=';
	}
	
	public final boolean isCurrency()
	{
		return (this.flags & 0x80000) != 0;
	}
	
	public final boolean isPercent()
	{
		return (this.flags & 0x100000) != 0;
	}
	
	public final boolean isError()
	{
		return (this.flags & 0x20000) != 0;
	}
	
	public final int dateFormat(Date date)
	{
		return DateStrings.classifyDate(date);
	}
	
	/**
	 * The unregister happens before the flags are wiped, because the registration bit is the only
	 * record that the sheet holds this cell. Dropping the parsed bit makes the next getValue or
	 * adjustReferences parse again, and refreshDependents runs last so the sheet sees the cleared
	 * value.
	 */
	public void clearValue()
	{
		if ((this.flags & 0x40000) != 0)
		{
			this.sheet.unregisterCell(this);
		}
		// Keeps only the cell index, so the $ and % bits are recomputed on the next evaluation.
		this.flags &= 0xFFFF;
		this.cachedValue = null;
		this.sheet.refreshDependents(this);
	}
	
	/**
	 * Decides from the formula text, not from tokens, whether the given cell index is referenced
	 * alone or inside a range. refphase 0 means no reference pending, 1 a letter seen, 2 a letter
	 * followed by digits; a second letter in a row cancels, so names like SUM are not taken as
	 * references. Example "=SUM(A1:B3)" with index 65 (column 1, row 1): "A1" becomes the start at
	 * ':', "B3" ends at ')', giving columns 0..1 and rows 0..2, which contain the cell, so true.
	 */
	public boolean isInRangeOf(int index)
	{
		if (this.cachedValue == null || (this.flags & 0x40000) == 0)
		{
			return false;
		}
		String text = this.getText();
		// Only cells with a cached value and registered references are checked; text of two
		// characters or less, or text starting with an apostrophe, never counts.
		if (text == null || text.length() <= 2 || text.charAt(0) == '\'')
		{
			return false;
		}
		int length = text.length();
		int[] startreference = null;
		StringBuffer refbuffer = new StringBuffer(8);
		boolean string = false;
		boolean escaped = false;
		boolean waitingforrangeend = false;
		int refphase = 0;
		try
		{
			int col1 = FormulaCell.columnOf(index);
			int row1 = FormulaCell.rowOf(index);
			// Starting at 1 skips the leading '='. Quoted strings and characters after a backslash
			// are skipped, and '$' is ignored, so "$A$1" collects as "A1".
			for (int pi = 1; pi < length; pi++)
			{
				char ch = text.charAt(pi);
				if (escaped)
				{
					escaped = false;
				}
				else if (ch == '"')
				{
					string = !string;
				}
				else if (ch == '\\')
				{
					escaped = true;
				}
				else if (string)
				{
					continue;
				}
				else if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z'))
				{
					// cell reference
					if (refphase == 0)
					{
						refphase = 1;
						refbuffer.append(ch);
					}
					else
					{
						refphase = 0;
						refbuffer.setLength(0);
					}
				}
				else if (ch >= '0' && ch <= '9')
				{
					if (refphase == 1 || refphase == 2)
					{
						refphase = 2;
						refbuffer.append(ch);
					}
				}
				else if (ch == '$' || ch == ' ' || ch == '\t')
				{
					// skip
				}
				else if (ch == ':')
				{
					// The collected text becomes the start of a range; a failed parse lands in the
					// catch below and yields false.
					refphase = 0;
					startreference = FormulaCell.parseReference(refbuffer.toString());
					refbuffer.setLength(0);
				}
				else if (refphase == 2)
				{
					waitingforrangeend = true;
				}
				else if (refphase == 1)
				{
					refphase = 0;
					refbuffer.setLength(0);
				}
				// Runs after every character, so a reference ending at the last character is
				// checked without a trailing delimiter: for "=A1" and index 0 the '1' completes
				// "A1" and the match returns true.
				if (waitingforrangeend || pi == length - 1)
				{
					if (refphase == 2)
					{
						if (startreference == null)
						{
							int index2 = FormulaCell.getIndex(FormulaCell.parseReference(refbuffer.toString()));
							if (index == index2)
							{
								return true;
							}
						}
						else
						{
							int[] endreference = FormulaCell.parseReference(refbuffer.toString());
							int a0 = FormulaCell.getColumn(startreference);
							int b0 = FormulaCell.getRow(startreference);
							int a1 = FormulaCell.getColumn(endreference);
							int b1 = FormulaCell.getRow(endreference);
							// Corners are ordered, so "B3:A1" covers the same cells as "A1:B3".
							if (a0 > a1)
							{
								int temp = a0;
								a0 = a1;
								a1 = temp;
							}
							if (b0 > b1)
							{
								int temp = b0;
								b0 = b1;
								b1 = temp;
							}
							if (col1 >= a0 && row1 >= b0 && col1 <= a1 && row1 <= b1)
							{
								return true;
							}
							// After a range is compared, the next reference is treated as
							// standalone again.
							startreference = null;
						}
						refphase = 0;
						refbuffer.setLength(0);
					}
					waitingforrangeend = false;
				}
			}
		}
		catch (Throwable e)
		{
			// Any failure while parsing references, such as an unparseable reference text, answers
			// false rather than throwing.
			return false;
		}
		return false;
	}
	
	/**
	 * Walks the token tree and rewrites reference arrays in place. The result has bit 1 when a
	 * reference moved and bit 2 when one became invalid (column 63 or row 1023, which
	 * formatReference prints as #REF!). Mode 0 moves relative parts by offset columns and length
	 * rows; modes 1 and 2 shift columns at or after offset by length up or down; modes 3 and 4 do
	 * the same for rows.
	 */
	private int adjustTokens(int mode, int offset, int length, FormulaToken token)
	{
		int value = 0, type = token.getType();
		if (type == 1006)
		{
			int[] reference = (int[])token.peek();
			int col = FormulaCell.getColumn(reference), row = FormulaCell.getRow(reference);
			switch (mode)
			{
				case 0:
					if (!FormulaCell.isAbsoluteColumn(reference) && offset != 0)
					{
						col += offset;
						value |= 1;
					}
					if (!FormulaCell.isAbsoluteRow(reference) && length != 0)
					{
						row += length;
						value |= 1;
					}
					break;
				case 1:
					// Example offset 2, length 1: column 2 (C) becomes D, while column 25 exceeds
					// 24 and becomes the invalid marker.
					if (col >= offset && col <= 25 - length)
					{
						col += length;
						value |= 1;
					}
					else if (col > 25 - length)
					{
						col = 63;
						value |= 2;
					}
					break;
				case 2:
					// Example offset 2, length 1: column 3 (D) moves back to C, while column 2,
					// inside the removed span, becomes the invalid marker.
					if (col >= offset + length)
					{
						col -= length;
						value |= 1;
					}
					else if (col >= offset && col < offset + length)
					{
						col = 63;
						value |= 2;
					}
					break;
				case 3:
					if (row >= offset && row <= 98 - length)
					{
						row += length;
						value |= 1;
					}
					else if (row > 98 - length)
					{
						row = 1023;
						value |= 2;
					}
					break;
				case 4:
					if (row >= offset + length)
					{
						row -= length;
						value |= 1;
					}
					else if (row >= offset && row < offset + length)
					{
						row = 1023;
						value |= 2;
					}
					break;
			}
			if (value != 0)
			{
				// Only the index changes; the absolute bits in element 0 are kept, and the token
				// now carries the new position for appendTokenText.
				FormulaCell.setIndex(reference, FormulaCell.toIndex(col, row));
			}
		}
		else
		{
			// Non-reference tokens pass the call to each child token and OR the results, so one
			// invalid reference anywhere sets bit 2.
			for (int i = 0; i < token.getCount(); i++)
			{
				Object item = token.getItem(i);
				if (item instanceof FormulaToken)
				{
					value |= this.adjustTokens(mode, offset, length, (FormulaToken) item);
				}
			}
		}
		return value;
	}
	
	public void adjustReferences(int mode, int offset, int length)
	{
		FormulaToken token = null;
		try
		{
			// Parsing is what sets the registration bit, so an unparsed cell must be parsed before
			// that bit can be tested; a cell already parsed is tested first and parsed only when
			// it has references.
			if ((this.flags & 0x10000) == 0)
			{
				token = this.parseFormula();
			}
			if ((this.flags & 0x40000) == 0)
			{
				return;
			}
			if (token == null)
			{
				token = this.parseFormula();
			}
		}
		catch (Throwable e)
		{
			if (printErrors)
			{
				e.printStackTrace();
			}
			return;
		}
		int value;
		// Bit 2 takes the full setContents path, which clears the cached value and notifies
		// dependents; otherwise the new text is stored and the cached value is kept.
		if ((value = this.adjustTokens(mode, offset, length, token)) != 0)
		{
			StringBuffer result = new StringBuffer("=");
			FormulaCell.appendTokenText(token, result, true);
			if ((value & 2) != 0)
			{
				this.setContents(result.toString());
			}
			else
			{
				this.setContents(result.toString(), false);
			}
		}
	}
	
	/**
	 * Rebuilds formula text from the token tree; the caller supplies the leading '='. Parentheses
	 * appear only where the tree has a 1011 token. With english false a string gets a single
	 * opening quote and no closing one. An unknown token type throws #VALUE!. Example: a 21 token
	 * over references A1 and B1 prints "A1+B1".
	 */
	private static void appendTokenText(FormulaToken token, StringBuffer text, boolean english)
	{
		int type = token.getType();
		Object item;
		FormulaToken item1 = null, item2 = null;
		String op = null;
		item = null;
		if (token.getCount() > 0)
		{
			item = token.getItem(0);
			if (item instanceof FormulaToken)
			{
				item1 = (FormulaToken) item;
			}
		}
		// item ends up holding the second item when there are two or more, otherwise the first;
		// the literal cases below append it as text.
		if (token.getCount() > 1)
		{
			item = token.getItem(1);
			if (item instanceof FormulaToken)
			{
				item2 = (FormulaToken) item;
			}
		}
		switch (type)
		{
			case 5:
			case 7:
			case 11:
			case 1008:
			case 1009:
			case 1010:
				text.append((String) item);
				break;
			case 9:
				if (english)
				{
					text.append('"');
				}
				else
				{
					text.append('\'');
				}
				text.append((String) item);
				if (english)
				{
					text.append('"');
				}
				break;
			case 1000:
			case 1001:
			case 10:
				switch (type)
				{
					case 1000:
						op = "+";
						break;
					case 1001:
						op = "-";
						break;
					case 10:
						op = "$";
						break;
				}
				text.append(op);
				FormulaCell.appendTokenText(item1, text, english);
				break;
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
				switch (type)
				{
					case 15:
						op = ">";
						break;
					case 16:
						op = "<";
						break;
					case 17:
						op = "=";
						break;
					case 18:
						op = "<=";
						break;
					case 19:
						op = ">=";
						break;
					case 20:
						op = "<>";
						break;
					case 21:
						op = "+";
						break;
					case 22:
						op = "-";
						break;
					case 23:
						op = "*";
						break;
					case 24:
						op = "/";
						break;
					case 25:
						op = "^";
						break;
					case 26:
						op = "&";
						break;
				}
				FormulaCell.appendTokenText(item1, text, english);
				text.append(op);
				FormulaCell.appendTokenText(item2, text, english);
				break;
			case 31:
				FormulaCell.appendTokenText(item1, text, english);
				text.append("%");
				break;
			case 1005:
				// For a function token, item 0 is the name and items 1 onward are the arguments,
				// joined by commas.
				text.append(token.getItem(0));
				text.append('(');
				for (int i = 1; i < token.getCount(); i++)
				{
					if (i != 1)
					{
						text.append(',');
					}
					FormulaCell.appendTokenText((FormulaToken) token.getItem(i), text, english);
				}
				text.append(')');
				break;
			case 1006:
				text.append(FormulaCell.formatReference((int[]) token.peek()));
				break;
			case 1007:
				FormulaCell.appendTokenText(item1, text, english);
				text.append(':');
				FormulaCell.appendTokenText(item2, text, english);
				break;
			case 1011:
				text.append('(');
				FormulaCell.appendTokenText(item1, text, english);
				text.append(')');
				break;
			default:
				throw new RuntimeException("#VALUE!: " + type);
		}
	}
	
	private FormulaToken parseFormula() throws ParseException, RuntimeException
	{
		String formula = this.getText();
		// The cell is unregistered before parsing, and registered again only when
		// FormulaToken.hasReference is set afterwards.
		if ((this.flags & 0x40000) != 0)
		{
			this.flags &= ~0x40000;
			this.sheet.unregisterCell(this);
		}
		// The parsed bit is set before ExpressionParser runs, so it stays set even when parsing
		// throws.
		this.flags |= 0x10000;
		FormulaToken token = ExpressionParser.parse(formula);
		if (FormulaToken.hasReference)
		{
			this.sheet.registerCell(this);
			this.flags |= 0x40000;
		}
		return token;
	}
	
	/**
	 * All arguments are evaluated before the function runs, so IF evaluates both branches and an
	 * error in the unused one still fails the call. Only SUM, AND and OR pass their id down, which
	 * lets range arguments through; any other function passes -1. An unknown id returns null, an
	 * empty result.
	 */
	private Object evaluateFunction(FormulaToken token) throws RuntimeException
	{
		int i, funcid = token.getFuncId();
		Object[] arguments = new Object[token.getCount() - 1];
		DecimalNumber result;
		Boolean result2;
		int argi = 0;
		for (i = 1; i < token.getCount(); i++)
		{
			arguments[argi++] = this.evaluateToken((FormulaToken) token.getItem(i), funcid == 0 || funcid == 2 || funcid == 3 ? funcid : -1);
		}
		switch (funcid)
		{
			case 0: // SUM
				// Empty arguments are skipped and others are converted to numbers, so SUM(TRUE, 2)
				// gives 3.
				result = new DecimalNumber(0L);
				for (i = 0; i < arguments.length; i++)
				{
					if (arguments[i] != null)
					{
						result = result.add((DecimalNumber) FormulaCell.convertValue(arguments[i], DateStrings.EPOCH_TIME_CLASS));
					}
				}
				return result;
			case 1: // IF
				// An empty condition counts as FALSE.
				result2 = (arguments[0] == null ? DateStrings.FALSE : (Boolean) FormulaCell.convertValue(arguments[0], DateStrings.BOOLEAN_CLASS));
				return result2.booleanValue() ? arguments[1] : arguments[2];
			case 2: // AND
			case 3: // OR
				// Returns at the first FALSE for AND or the first TRUE for OR; with only empty
				// arguments the result stays FALSE. Example AND(TRUE, 0): 0 converts to FALSE and
				// is returned.
				result2 = DateStrings.FALSE;
				for (i = 0; i < arguments.length; i++)
				{
					if (arguments[i] != null)
					{
						result2 = (Boolean) FormulaCell.convertValue(arguments[i], DateStrings.BOOLEAN_CLASS);
						if (funcid == 2 && !result2.booleanValue())
						{
							return result2;
						}
						if (funcid == 3 && result2.booleanValue())
						{
							return result2;
						}
					}
				}
				return result2;
			case 4: // NOT
				return ((Boolean) FormulaCell.convertValue(arguments[0], DateStrings.BOOLEAN_CLASS)).booleanValue() ? DateStrings.FALSE : DateStrings.TRUE;
			case 16: // PI
				return DecimalNumber.PI;
			case 17: // E
				return DecimalNumber.E;
			case 5: // SIN
			case 6: // COS
			case 7: // TAN
			case 8: // ASIN
			case 9: // ACOS
			case 10: // ATAN
			case 11: // LOG (base 10)
			case 12: // LN
			case 13: // EXP
			case 14: // SQRT
			case 15: // ABS
				result = (DecimalNumber) FormulaCell.convertValue(arguments[0], DateStrings.EPOCH_TIME_CLASS);
				switch (funcid)
				{
					case 5: // SIN
						result = DecimalNumber.sin(result);
						break;
					case 6: // COS
						result = DecimalNumber.cos(result);
						break;
					case 7: // TAN
						result = DecimalNumber.tan(result);
						break;
					case 8: // ASIN
						result = DecimalNumber.asin(result);
						break;
					case 9: // ACOS
						result = DecimalNumber.acos(result);
						break;
					case 10: // ATAN
						result = DecimalNumber.atan(result);
						break;
					case 11: // LOG
						result = DecimalNumber.log10(result);
						break;
					case 12: // LN
						result = DecimalNumber.ln(result);
						break;
					case 13: // EXP
						result = DecimalNumber.exp(result);
						break;
					case 14: // SQRT
						result = DecimalNumber.sqrt(result);
					case 15: // ABS
						result = DecimalNumber.abs(result);
						break;
				}
				return result;
			case 18: // POWER
				return DecimalNumber.power((DecimalNumber) FormulaCell.convertValue(arguments[0], DateStrings.EPOCH_TIME_CLASS), (DecimalNumber) FormulaCell.convertValue(arguments[1], DateStrings.EPOCH_TIME_CLASS));
		}
		return null;
	}
	
	/**
	 * errorMessage is reset first, so a cast or parse failure after this call reports #VALUE!.
	 * EPOCH_TIME_CLASS stands for a number target. Empty converts to 0, "", FALSE or Date(0); a
	 * number converts to its text, to TRUE when non-zero, or to a date through fromEpochTime; a
	 * boolean converts to 1 or 0, "TRUE" or "FALSE", Date(1) or Date(0). An unknown target returns
	 * the source unchanged.
	 */
	private static final Object convertValue(Object source, Class destType) throws RuntimeException
	{
		FormulaToken.errorMessage = "#VALUE!";
		if (source == null)
		{
			if (destType == DateStrings.EPOCH_TIME_CLASS)
			{
				return DecimalNumber.ZERO;
			}
			if (destType == DateStrings.STRING_CLASS)
			{
				return "";
			}
			if (destType == DateStrings.BOOLEAN_CLASS)
			{
				return DateStrings.FALSE;
			}
			if (destType == DateStrings.DATE_CLASS)
			{
				return new Date(0);
			}
			return source;
		}
		else if (source instanceof DecimalNumber)
		{
			DecimalNumber number = (DecimalNumber) source;
			if (destType == DateStrings.EPOCH_TIME_CLASS)
			{
				return number;
			}
			if (destType == DateStrings.STRING_CLASS)
			{
				return number.toString();
			}
			if (destType == DateStrings.BOOLEAN_CLASS)
			{
				return !number.equals(DecimalNumber.ZERO) ? DateStrings.TRUE : DateStrings.FALSE;
			}
			if (destType == DateStrings.DATE_CLASS)
			{
				return DateStrings.fromEpochTime(number);
			}
			return source;
		}
		else if (source instanceof String)
		{
			String string = (String) source;
			if (destType == DateStrings.EPOCH_TIME_CLASS)
			{
				// Text that does not parse as a base-10 number is tried as a date, and the date is
				// returned as its epoch-time number.
				try
				{
					return DecimalNumber.parse(string, 10);
				}
				catch (Throwable e)
				{
					Date date = new Date();
					DateStrings.parseDate(string, date);
					return DateStrings.toEpochTime(date);
				}
			}
			if (destType == DateStrings.STRING_CLASS)
			{
				return string;
			}
			if (destType == DateStrings.BOOLEAN_CLASS)
			{
				return DateStrings.parseBoolean(string);
			}
			if (destType == DateStrings.DATE_CLASS)
			{
				Date date = new Date();
				DateStrings.parseDate(string, date);
				return date;
			}
			return source;
		}
		else if (source instanceof Boolean)
		{
			Boolean bool = (Boolean) source;
			if (destType == DateStrings.EPOCH_TIME_CLASS)
			{
				return bool.booleanValue() ? DecimalNumber.ONE : DecimalNumber.ZERO;
			}
			if (destType == DateStrings.STRING_CLASS)
			{
				return bool.booleanValue() ? "TRUE" : "FALSE";
			}
			if (destType == DateStrings.BOOLEAN_CLASS)
			{
				return bool;
			}
			if (destType == DateStrings.DATE_CLASS)
			{
				return bool.booleanValue() ? new Date(1) : new Date(0);
			}
			return source;
		}
		else if (source instanceof Date)
		{
			Date date = (Date) source;
			if (destType == DateStrings.EPOCH_TIME_CLASS)
			{
				return DateStrings.toEpochTime(date);
			}
			if (destType == DateStrings.STRING_CLASS)
			{
				return DateStrings.toEpochTime(date).toString();
			}
			if (destType == DateStrings.BOOLEAN_CLASS)
			{
				return !DateStrings.toEpochTime(date).equals(DecimalNumber.ZERO) ? DateStrings.TRUE : DateStrings.FALSE;
			}
			if (destType == DateStrings.DATE_CLASS)
			{
				return date;
			}
			return source;
		}
		else
		{
			return source;
		}
	}
	
	/**
	 * When either side is text, the other side is converted to text and compared with
	 * String.compareTo; for a = "10" and b = 9 that gives "10" against "9", negative because '1'
	 * sorts before '9'. Otherwise both sides become numbers.
	 */
	private static int compareValues(Object a, Object b) throws RuntimeException
	{
		if (a instanceof String)
		{
			return ((String) a).compareTo((String) FormulaCell.convertValue(b, DateStrings.STRING_CLASS));
		}
		else if (b instanceof String)
		{
			return ((String) b).compareTo((String) FormulaCell.convertValue(a, DateStrings.STRING_CLASS));
		}
		else
		{
			DecimalNumber n1 = ((DecimalNumber) FormulaCell.convertValue(a, DateStrings.EPOCH_TIME_CLASS));
			DecimalNumber n2 = ((DecimalNumber) FormulaCell.convertValue(b, DateStrings.EPOCH_TIME_CLASS));
			return n1.equals(n2) ? 0 : n1.isLessThan(n2) ? -1 : 1;
		}
	}
	
	/**
	 * Unary operators use only a. The $ and % operators mark this cell as currency or percent, and
	 * updateValueType reads those bits to choose valueType 2 or 3. Example: 50% divides by 100 and
	 * gives 0.5.
	 */
	private Object applyOperator(int type, Object a, Object b) throws RuntimeException
	{
		FormulaToken.errorMessage = "#VALUE!";
		switch (type)
		{
			case 1000: // +(prefix)
				return a;
			case 1001: // -(prefix)
				return ((DecimalNumber) FormulaCell.convertValue(a, DateStrings.EPOCH_TIME_CLASS)).negate();
			case 10: // $
				this.flags |= 0x80000;
				return a;
			case 31: // %
				this.flags |= 0x100000;
				return ((DecimalNumber) FormulaCell.convertValue(a, DateStrings.EPOCH_TIME_CLASS)).divideByLong(100L);
			case 25: // ^
				return DecimalNumber.power((DecimalNumber) FormulaCell.convertValue(a, DateStrings.EPOCH_TIME_CLASS), (DecimalNumber) FormulaCell.convertValue(b, DateStrings.EPOCH_TIME_CLASS));
			case 23: // *
				return ((DecimalNumber) FormulaCell.convertValue(a, DateStrings.EPOCH_TIME_CLASS)).multiply((DecimalNumber) FormulaCell.convertValue(b, DateStrings.EPOCH_TIME_CLASS));
			case 24: // /
				DecimalNumber r = ((DecimalNumber) FormulaCell.convertValue(a, DateStrings.EPOCH_TIME_CLASS)).divide((DecimalNumber) FormulaCell.convertValue(b, DateStrings.EPOCH_TIME_CLASS));
				// A NaN quotient is reported as #DIV/0! rather than the default #VALUE!.
				if (r.isNaN())
				{
					FormulaToken.errorMessage = "#DIV/0!";
					throw new RuntimeException("#DIV/0!");
				}
				return r;
			case 22: // -
				DecimalNumber r2 = ((DecimalNumber) FormulaCell.convertValue(a, DateStrings.EPOCH_TIME_CLASS)).subtract((DecimalNumber) FormulaCell.convertValue(b, DateStrings.EPOCH_TIME_CLASS));
				// With a date on either side the numeric difference is turned back into a date, so
				// a date minus a number stays a date.
				if (a instanceof Date || b instanceof Date)
				{
					return FormulaCell.convertValue(r2, DateStrings.DATE_CLASS);
				}
				else
				{
					return r2;
				}
			case 21: // +
				Object sum;
				// Two empty operands stay empty; one empty operand yields the other converted to a
				// number.
				if (a == null && b == null)
				{
					return null;
				}
				else if (a == null)
				{
					sum = FormulaCell.convertValue(b, DateStrings.EPOCH_TIME_CLASS);
				}
				else if (b == null)
				{
					sum = FormulaCell.convertValue(a, DateStrings.EPOCH_TIME_CLASS);
				}
				else
				{
					sum = ((DecimalNumber) FormulaCell.convertValue(a, DateStrings.EPOCH_TIME_CLASS)).add((DecimalNumber) FormulaCell.convertValue(b, DateStrings.EPOCH_TIME_CLASS));
				}
				if (a instanceof Date || b instanceof Date)
				{
					return FormulaCell.convertValue(sum, DateStrings.DATE_CLASS);
				}
				else
				{
					return sum;
				}
			case 26: // &
				return (String) FormulaCell.convertValue(a, DateStrings.STRING_CLASS) + (String) FormulaCell.convertValue(b, DateStrings.STRING_CLASS);
			case 19: //>=
				return DateStrings.toBooleanObject(FormulaCell.compareValues(a, b) >= 0);
			case 18: // <=
				return DateStrings.toBooleanObject(FormulaCell.compareValues(a, b) <= 0);
			case 17: // =
				// Equality uses equals without conversion, so the number 1 and the text "1" are
				// not equal; an empty cell equals only another empty cell.
				return DateStrings.toBooleanObject(DateStrings.equalObjects(a, b));
			case 20: // <>
				return DateStrings.toBooleanObject(!DateStrings.equalObjects(a, b));
			case 16: // <
				return DateStrings.toBooleanObject(FormulaCell.compareValues(a, b) < 0);
			case 15: // >
				return DateStrings.toBooleanObject(FormulaCell.compareValues(a, b) > 0);
		}
		throw new RuntimeException();
	}
	
	/**
	 * Results are stored in the token with setValue, and a token already holding a value returns
	 * it at once. rangeFuncId names the function whose direct argument this token is; operands,
	 * parentheses and the formula root pass 0, so a bare range there is summed.
	 */
	private Object evaluateToken(FormulaToken token, int rangeFuncId) throws RuntimeException
	{
		Object v;
		DecimalNumber sum, number;
		int reference, j, i;
		Boolean truth = null;
		int[] startRef, endRef;
		FormulaToken start, end;
		FormulaCell refcell;
		v = token.getValue();
		if (v != null)
		{
			return v;
		}
		switch (token.getType())
		{
			// functions
			case 1005:
				v = this.evaluateFunction(token);
				break;
			// single cell reference
			case 1006:
				// With no cell at the index the value stays null. A referenced cell in error, or
				// one still on evaluationStack, fails with #REF!: if A1 is "=B1" and B1 is "=A1",
				// evaluating A1 lists A1, B1 lists itself and then finds A1 listed.
				reference = FormulaCell.getIndex((int[]) token.peek());
				refcell = this.sheet.getCell(reference, false);
				if (refcell != null)
				{
					if ((refcell.flags & 0x20000) == 0 && !FormulaCell.evaluationStack.contains(refcell))
					{
						// The referenced cell evaluates through its own getValue, and its currency
						// and percent bits carry over to this cell.
						v = refcell.getValue();
						if (refcell.isCurrency())
						{
							this.flags |= 0x80000;
						}
						if (refcell.isPercent())
						{
							this.flags |= 0x100000;
						}
					}
					else
					{
						FormulaToken.errorMessage = "#REF!";
						throw new RuntimeException("#REF!");
					}
				}
				break;
			// cell range reference
			case 1007:
				// rangeFuncId -1 marks an argument of a function other than SUM, AND or OR, where a
				// range is not allowed.
				if (rangeFuncId == -1)
				{
					FormulaToken.errorMessage = "#VALUE!";
					throw new RuntimeException("#VALUE!");
				}
				start = (FormulaToken) token.getItem(0);
				end = (FormulaToken) token.getItem(1);
				startRef = (int[]) start.peek();
				endRef = (int[]) end.peek();
				int a0 = FormulaCell.getColumn(startRef);
				int b0 = FormulaCell.getRow(startRef);
				int a1 = FormulaCell.getColumn(endRef);
				int b1 = FormulaCell.getRow(endRef);
				sum = null;
				truth = null;
				if (a0 > a1)
				{
					int temp = a0;
					a0 = a1;
					a1 = temp;
				}
				if (b0 > b1)
				{
					int temp = b0;
					b0 = b1;
					b1 = temp;
				}
				// process all cells to find proper result depending on function
				// rangeFuncId(0 = SUM, 2 = AND or 3 = OR)
				loop : for (i = a0; i <= a1; i++)
				{
					for (j = b0; j <= b1; j++)
					{
						reference = FormulaCell.toIndex(i, j);
						refcell = this.sheet.getCell(reference, false);
						if (refcell != null)
						{
							if ((refcell.flags & 0x20000) != 0 || FormulaCell.evaluationStack.contains(refcell))
							{
								FormulaToken.errorMessage = "#REF!";
								throw new RuntimeException("#REF!");
							}
							v = refcell.getValue();
							if (v != null)
							{
								if (rangeFuncId == 0)
								{
									// sum
									try
									{
										number = (DecimalNumber) FormulaCell.convertValue(v, DateStrings.EPOCH_TIME_CLASS);
										if (sum == null)
										{
											sum = number;
										}
										else
										{
											sum = sum.add(number);
										}
									}
									catch (IllegalArgumentException iae)
									{
									}
								}
								else if (rangeFuncId == 2)
								{
									// and
									truth = (Boolean) FormulaCell.convertValue(v, DateStrings.BOOLEAN_CLASS);
									if (!truth.booleanValue())
									{
										break loop;
									}
								}
								else if (rangeFuncId == 3)
								{
									// or
									truth = (Boolean) FormulaCell.convertValue(v, DateStrings.BOOLEAN_CLASS);
									if (truth.booleanValue())
									{
										break loop;
									}
								}
							}
							if (refcell.isCurrency())
							{
								this.flags |= 0x80000;
							}
							if (refcell.isPercent())
							{
								this.flags |= 0x100000;
							}
						}
					}
				}
				// A range yields the sum when any cell gave a number, otherwise the last truth
				// value, and null when every cell is empty or missing.
				v = (sum != null ? sum : truth);
				break;
			// parenthesis
			case 1011:
				v = this.evaluateToken((FormulaToken) token.getItem(0), 0);
				break;
			// operators
			default:
				Object operand1 = (token.getCount() < 1 ? null : token.getItem(0)), operand2 = (token.getCount() < 2 ? null : token.getItem(1));
				Object value1 = (operand1 == null ? null : this.evaluateToken((FormulaToken) operand1, 0)), value2 = (operand2 == null ? null : this.evaluateToken((FormulaToken) operand2, 0));
				v = this.applyOperator(token.getType(), value1, value2);
		}
		if (v instanceof DecimalNumber)
		{
			DecimalNumber decimalValue = (DecimalNumber)v;
			// A NaN from any branch fails the token as #VALUE! rather than being cached.
			if (decimalValue.isNaN())
			{
				throw new RuntimeException("#VALUE!");
			}
		}
		token.setValue(v);
		return v;
	}
	
	/**
	 * A cached error is thrown again with its stored message instead of being evaluated again.
	 * Null, empty or "=" text yields "" without caching. Otherwise the cell is listed on
	 * evaluationStack, the error bit and errorMessage are reset, and the fresh parse tree is
	 * evaluated. Text without '=' also goes through the parser, which is how updateValueType gets
	 * literal values.
	 */
	public Object getValue() throws RuntimeException
	{
		if (this.cachedValue == FormulaCell.EMPTY_MARKER)
		{
			return null;
		}
		else if (this.cachedValue != null)
		{
			if ((this.flags & 0x20000) != 0)
			{
				throw new RuntimeException((String) this.cachedValue);
			}
			else
			{
				return this.cachedValue;
			}
		}
		String formula = this.getText();
		if (FormulaCell.isBlankFormula(formula))
		{
			return "";
		}
		FormulaCell.evaluationStack.addElement(this);
		FormulaToken.errorMessage = "#VALUE!";
		this.flags &= ~0x20000;
		try
		{
			this.cachedValue = this.evaluateToken(this.parseFormula(), 0);
			if (this.cachedValue == null)
			{
				this.cachedValue = FormulaCell.EMPTY_MARKER;
				return null;
			}
			else
			{
				return this.cachedValue;
			}
		}
		catch (OutOfMemoryError oom)
		{
			if (FormulaCell.retryingOutOfMemory)
			{
				this.cachedValue = "#MEM!";
				this.flags |= 0x20000;
				throw new RuntimeException("#MEM!");
			}
			else
			{
				// The sheet is compacted and evaluation runs once more; this cell is then listed
				// twice, and each finally block removes one entry.
				FormulaCell.retryingOutOfMemory = true;
				try
				{
					this.sheet.compactMemory(true);
					return this.getValue();
				}
				finally
				{
					FormulaCell.retryingOutOfMemory = false;
				}
			}
		}
		catch (ParseException pe)
		{
			this.cachedValue = "#VALUE!";
			this.flags |= 0x20000;
			throw new RuntimeException("Cell value is not valid!");
		}
		catch (Throwable e)
		{
			// errorMessage holds the code set by the step that failed, such as #REF! or #DIV/0!,
			// and it becomes the cached error.
			this.cachedValue = FormulaToken.errorMessage;
			this.flags |= 0x20000;
			if (printErrors)
			{
				e.printStackTrace();
			}
			throw new RuntimeException(FormulaToken.errorMessage);
		}
		finally
		{
			FormulaCell.evaluationStack.removeElement(this);
		}
	}
	
	/**
	 * After a failed evaluation cachedValue holds the error text, so callers get a string such as
	 * "#DIV/0!" instead of an exception.
	 */
	public Object getValueQuietly()
	{
		try
		{
			return this.getValue();
		}
		catch (RuntimeException e)
		{
			return this.cachedValue;
		}
	}
	
	// static methods
	
	public static boolean isBlankFormula(String source)
	{
		if (source == null || source.length() == 0)
		{
			return true;
		}
		else if (source.length() == 1 && source.charAt(0) == '=')
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Accepts an optional '$', one letter in either case, an optional '$' and a 1-based row. The
	 * result is {flags, column + (row - 1) * 64}, with flag bit 1 for an absolute column and bit 2
	 * for an absolute row. Example "$b$3": flags 3, column 1, row 3, index 1 + 2 * 64 = 129. Too
	 * short a string throws from charAt, and a bad letter or row throws "Cell reference is not
	 * valid!".
	 */
	public static int[] parseReference(String reference) throws RuntimeException
	{
		int index = 0, x, y, flags;
		flags = 0;
		char ch = reference.charAt(index++);
		// parse column
		if (ch == '$')
		{
			flags = 1;
			ch = reference.charAt(index++);
		}
		ch = Character.toUpperCase(ch);
		if (ch >= 'A' && ch <= 'Z')
		{
			x = ch - 65;
			if (reference.charAt(index) == '$')
			{
				flags |= 2;
				index++;
			}
			try
			{
				y = Integer.parseInt(reference.substring(index));
				return new int[]
				{
						flags, x + (y - 1) * 64
				};
			}
			catch (NumberFormatException nfe)
			{
				if (printErrors)
				{
					nfe.printStackTrace();
				}
			}
		}
		throw new RuntimeException("Cell reference is not valid!");
	}
	
	/**
	 * Reverses parseReference; example {3, 129} gives "$B$3". Columns outside 0..25 and rows
	 * outside 0..1022 print "#REF!", which is how the markers 63 and 1023 from adjustTokens appear
	 * in rebuilt text.
	 */
	public static String formatReference(int[] reference) throws RuntimeException
	{
		int x = FormulaCell.getColumn(reference), y = FormulaCell.getRow(reference);
		StringBuffer buffer = new StringBuffer(3);
		if ((reference[0] & 1) != 0)
		{
			buffer.append('$');
		}
		if (x >= 0 && x <= 25)
		{
			buffer.append((char) ('A' + x));
		}
		else
		{
			buffer.append("#REF!");
		}
		if ((reference[0] & 2) != 0)
		{
			buffer.append('$');
		}
		if (y >= 0 && y <= 1022)
		{
			buffer.append(String.valueOf(y + 1));
		}
		else
		{
			buffer.append("#REF!");
		}
		return buffer.toString();
	}
	
	/**
	 * Prints a plain reference with no '$' and no range check; example 129 gives "B3".
	 */
	public static String formatIndex(int index)
	{
		int x = index % 64;
		int y = index / 64;
		StringBuffer buffer = new StringBuffer(3);
		buffer.append((char)('A' + x));
		buffer.append(String.valueOf(y + 1));
		return buffer.toString();
	}
	
	public static final boolean isAbsoluteColumn(int[] reference)
	{
		return (reference[0] & 1) != 0;
	}
	
	public static final boolean isAbsoluteRow(int[] reference)
	{
		return (reference[0] & 2) != 0;
	}
	
	public static final int getColumn(int[] reference)
	{
		// Rows hold 64 column slots; index 129 gives column 1 and row 2, counted from 0.
		return reference[1] % 64;
	}
	
	public static final int getRow(int[] reference)
	{
		return reference[1] / 64;
	}
	
	public static final int columnOf(int index)
	{
		return index % 64;
	}
	
	public static final int rowOf(int index)
	{
		return index / 64;
	}
	
	public static final int getIndex(int[] reference)
	{
		return reference[1];
	}
	
	public static final int toIndex(int column, int row)
	{
		// Inverse of columnOf and rowOf: toIndex(1, 2) is 129.
		return row * 64 + column;
	}
	
	public static final void setIndex(int[] reference, int index)
	{
		// Only the index is replaced; the absolute flags in element 0 are left as they were.
		reference[1] = index;
	}
	
}
