package unnamed;

/** Parameter type of the public LookaheadSuccess constructor. */
    public class ParserAccess {
    }
