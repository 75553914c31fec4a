package unnamed;

/** Thrown by ExpressionParser when a formula does not fit the grammar. */
public class ParseException extends Exception {

    public ParseException() {
        super();
    }

    public ParseException(String message) {
        super(message);
    }
}
