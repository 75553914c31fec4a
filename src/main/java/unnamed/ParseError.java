package unnamed;

/** Thrown by FormulaLexer on a character that starts no token. */
public class ParseError extends Error {

    /**
     * atEnd tells that the input ended; line and column give the position, image the text read
     * before ch; state and reason are kept in the message only.
     */
    public ParseError(boolean atEnd, int state, int line, int column, String image, char ch, int reason) {
        super("Lexical error at line " + line + ", column " + column + ".  Encountered: "
                + (atEnd ? "<EOF> " : "\"" + ch + "\" (" + (int) ch + "), ")
                + "after : \"" + image + "\" (state " + state + ", reason " + reason + ")");
    }
}
