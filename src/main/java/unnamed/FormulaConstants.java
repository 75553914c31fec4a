package unnamed;

/** Constants shared by ExpressionParser, FormulaLexer and FormulaToken. */
public interface FormulaConstants {

    /** Printable names of the token kinds; kind 0 is the end of input. */
    String[] tokenImage = {
        "<EOF>"
    };
}
