/*
 * Checks parsing, evaluation and error values through cells of one static Sheet that every test
 * shares, so cells written in one test are still there in the next. Each check sets a cell's
 * contents and reads the value straight back.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The formula engine as SheetCanvas uses it: a cell's contents set on a Sheet, then its value read. */
public class EngineTest {
    static Sheet sheet = new Sheet("T");

    static FormulaCell cell(String ref) {
        return sheet.getCell(FormulaCell.getIndex(FormulaCell.parseReference(ref)), true);
    }

    static Object value(String ref, String contents) {
        cell(ref).setContents(contents);
        return cell(ref).getValueQuietly();
    }

    /**
     * Reuses A4 as a scratch cell and parses the value's text, so numeric results can be compared
     * within a tolerance.
     */
    static double number(String contents) {
        return Double.parseDouble(value("A4", contents).toString());
    }

    @Test
    public void parseReadsFormulasAndConstants() throws Exception {
        assertEquals("7", value("A1", "=1+2*3").toString());
        // Text that does not start with = stays text, and a leading apostrophe keeps the rest
        // literal, so "'=1" reads as "=1".
        assertEquals("1+", value("A2", "1+"));
        assertEquals("=1", value("A3", "'=1"));
        assertEquals("ab", value("A5", "=\"a\"&\"b\""));
        value("A6", "=PI()*PI()");
        assertEquals("3.141592653589793238", value("A7", "=PI()").toString());
        assertEquals(-4.605170186, number("=LN(0.01)"), 1e-8);
        assertEquals(5.184705528587e21, number("=EXP(50)"), 5.2e13);
        assertEquals(1.928749847964e-22, number("=EXP(-50)"), 2e-30);
        assertEquals(Boolean.FALSE, value("A8", "=Z99=1"));
        assertEquals(Boolean.TRUE, value("A9", "=Z99<>1"));
        // Equal hashes are expected for 15 with -1 and 150 with -2, which differ only by a
        // trailing zero in the digits.
        assertEquals(new DecimalNumber(15, (short) -1).hashCode(), new DecimalNumber(150, (short) -2).hashCode());
        try {
            // Any Throwable counts, so either ParseException or the lexer's ParseError passes.
            ExpressionParser.parse("=A1+");
            fail();
        } catch (Throwable expected) {
        }
    }

    @Test
    public void errorValues() {
        FormulaCell.printErrors = false;
        assertEquals("#DIV/0!", value("B1", "=1/0"));
        assertEquals("#NAME?", value("B2", "=NOPE(1)"));
        assertEquals("#VALUE!", value("B3", "=\"x\"+1"));
        assertEquals("#VALUE!", value("B4", "=ABS(A1:A2)"));
        value("D1", "=D2");
        // D1 and D2 refer to each other, and that loop yields #REF!.
        assertEquals("#REF!", value("D2", "=D1"));
        value("C4", "1");
        value("C5", "=C4*2");
        // After the shift, the formula that was in C5 sits in C4, and its reference to the old C4
        // reads C#REF!.
        sheet.shiftCells(false, false, 3, 1);
        assertEquals("=C#REF!*2", cell("C4").getText());
    }
}
