package unnamed;

/**
 * A token read by FormulaLexer: its kind, its text and the next token in the parser's chain.
 */
public class Token{

  public int type;

  public String label;

  public Token next;


  public String toString(){
    return label;
  }


  /**
   * Every tok value, including 0, yields a new Token with empty fields.
   */
  public static final Token create( int tok ){
    switch( tok ){
      case 0 :
        return new Token();
    }

    return new Token();
  }

} // Token
