package unnamed;

/** Thrown as a signal when a lookahead scan has matched. */
    public final class LookaheadSuccess extends Error {
 	private LookaheadSuccess() {}

   	/**
   	 * The argument is never used; the parser passes null.
   	 */
   	public LookaheadSuccess(ParserAccess accessGate) {
	  this();
	}
    }
