/*
 * Recursive-descent parser that turns a formula string into a tree of FormulaToken nodes. parse
 * either makes a string constant straight from apostrophe-led text, or feeds the text through a
 * BufferedCharReader and FormulaLexer and runs parseRoot. Tokens form a linked chain through next,
 * so tokens fetched by nextKind, peek or lookahead are reused by later consumes. The grammar
 * methods that build a value push one node onto nodeStack, and callers pop it to combine it with
 * others. The single node left at the end is the result. nextTokenKind caches the kind of the
 * token after currentToken and is cleared to -1 whenever the cursor moves.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Vector;

public class ExpressionParser implements FormulaConstants {

    /**
     * Operand stack shared by every grammar method: each level pops what its sub-call pushed and
     * pushes the combined node, so after parseRoot the finished tree is the only element left for
     * parse to pop.
     */
    private Vector nodeStack = new Vector(5);
    /**
     * Raw formula text, set by parse after construction; parseDateLiteral reads it whole, so a
     * parser built only through the public constructor has null here.
     */
    private String input;
    public FormulaLexer tokenManager;
    public Token currentToken;
    public Token peekedToken;
    /**
     * Cached kind of currentToken.next; -1 means not looked up yet, which is why every switch
     * calls nextKind first in that case.
     */
    private int nextTokenKind;
    /**
     * Lookahead cursor, the furthest token it has reached, and how many new tokens remain to
     * match; all three are reset by each lookahead call.
     */
    private Token scanToken;
    private Token scanLast;
    private int scanLimit;
    /**
     * While true, peek walks from scanToken instead of currentToken.
     */
    public boolean scanning = false;
    /**
     * One instance is reused for every successful scan; scanToken throws it and lookahead catches
     * it.
     */
    private final LookaheadSuccess lookaheadSignal = new LookaheadSuccess(null);

    private FormulaToken pushNode(FormulaToken item) {
        this.nodeStack.addElement(item);
        return item;
    }

    /**
     * Precondition: the stack must be non-empty, since with size 0 removeElementAt(-1) throws
     * before the null result could be returned.
     */
    private FormulaToken popNode() {
        FormulaToken result = null;
        int i = this.nodeStack.size();
        if (i > 0) {
            result = (FormulaToken) this.nodeStack.elementAt(i - 1);
        }
        this.nodeStack.removeElementAt(i - 1);
        return result;
    }

    // Turns the whole input into a date constant, or a string constant if it is no date
    private void parseDateLiteral() throws ParseException {
        FormulaToken constant;
        Date buffer = new Date();
        // Out-parameter filled by DateStrings.parseDate; the returned index picks the node kind: 0
        // gives 1008, 1 gives 1009, any other non-negative value 1010. A negative result or an
        // IllegalArgumentException leaves which at -1, so the whole input becomes a kind-9 string.
        int which = -1;
        try {
            which = DateStrings.parseDate(this.input, buffer);
        } catch (IllegalArgumentException e) {
            // unparsable
        }

        if (which >= 0) {
            // got it
            constant = new FormulaToken(which == 0 ? 1008 : which == 1 ? 1009 : 1010, this.input);
            constant.setValue(buffer);
        } else {
            constant = new FormulaToken(9, this.input);
            constant.setValue(this.input);
        }
        pushNode(constant);

        // Clean up extra tokens
        while (peek(1).type != 0)
            advance();
    }

    // This method can be used the parse a formula string directly
    public static FormulaToken parse(String formula) throws ParseException {
        // hasReference is static and shared by every parse. It is cleared here and set by
        // parseIdentifier, so afterwards it tells whether an identifier was read.
        FormulaToken.hasReference = false;
        // formula must be non-empty, since charAt(0) throws otherwise. A leading apostrophe makes
        // the rest a string constant without lexing.
        if (formula.charAt(0) == '\'') {
            // Example: "'12" gives a kind-9 node whose label and value are "12", so the text is
            // never read as a number.
            String rest = formula.substring(1);
            FormulaToken token = new FormulaToken(9, rest);
            token.setValue(rest);
            return token;
        } else {
            // getBytes and InputStreamReader both use the platform default charset, so the
            // characters read back match the string.
            ByteArrayInputStream bais = new ByteArrayInputStream(formula.getBytes());
            InputStreamReader isReader = new InputStreamReader(bais);

            // Starts with a 128-char buffer that the reader grows in steps of 2048 when a token
            // outgrows it; the 1, 1 line and column are not stored by the reader.
            BufferedCharReader bcr = new BufferedCharReader(isReader,
                    1, 1, 16 * 8);

            FormulaLexer tm = new FormulaLexer(bcr);
            ExpressionParser parser = new ExpressionParser(tm);
            // Must be set before parseRoot, because the date fallback in parseSimple reads it.
            parser.input = formula;

            parser.parseRoot();

            return parser.popNode();
        }
    }

    public final void parseRoot() throws ParseException {
        // A leading kind-17 token selects the full expression grammar; without it the input is
        // read by parseSimple as a single value.
        switch (nextTokenKind == -1 ? nextKind() : nextTokenKind) {
            case 17:
                consumeToken(17);
                parseExpression();
                break;
            default:
                parseSimple();
                break;
        }
        // Requires a kind-0 token next, so anything left after the parsed part raises
        // ParseException.
        consumeToken(0);
    }

    // Input that is a single literal with optional modifiers becomes a constant,
    // anything else is taken as a date or string
    public final void parseSimple() throws ParseException {
        // Optional parts are taken in a fixed order: leading 10, sign 21 or 22, trailing 10,
        // literal 5, 7 or 11, then 31; any may be absent.
        Token currencyLead = null;
        Token sign = null;
        Token currencyTrail = null;
        Token literal = null;
        Token percent = null;
        switch (nextTokenKind == -1 ? nextKind() : nextTokenKind) {
            case 10:
                currencyLead = consumeToken(10);
                break;
            default:
                break;
        }
        switch (nextTokenKind == -1 ? nextKind() : nextTokenKind) {
            case 21:
            case 22:
                switch (nextTokenKind == -1 ? nextKind() : nextTokenKind) {
                    case 21:
                        sign = consumeToken(21);
                        break;
                    case 22:
                        sign = consumeToken(22);
                        break;
                    default:
                        consumeToken(-1);
                        throw new ParseException();
                }
                break;
            default:
                break;
        }
        switch (nextTokenKind == -1 ? nextKind() : nextTokenKind) {
            case 10:
                currencyTrail = consumeToken(10);
                break;
            default:
                break;
        }
        switch (nextTokenKind == -1 ? nextKind() : nextTokenKind) {
            case 5:
            case 7:
            case 11:
                switch (nextTokenKind == -1 ? nextKind() : nextTokenKind) {
                    case 5:
                        literal = consumeToken(5);
                        break;
                    case 7:
                        literal = consumeToken(7);
                        break;
                    case 11:
                        literal = consumeToken(11);
                        break;
                    default:
                        consumeToken(-1);
                        throw new ParseException();
                }
                break;
            default:
                break;
        }
        switch (nextTokenKind == -1 ? nextKind() : nextTokenKind) {
            case 31:
                percent = consumeToken(31);
                break;
            default:
                break;
        }
        boolean isCurrency = (currencyLead != null || currencyTrail != null);

        // A constant is built only when nothing follows, a literal was read, there are not two
        // currency tokens, and with currency the literal is not kind 11 and has no 31. Example:
        // tokens 10, 5 pass and give a 10 node around the literal; tokens 10, 5, 31 fail and fall
        // through to parseDateLiteral.
        if (peek(1).type == 0 && literal != null
                && (currencyLead == null || currencyTrail == null)
                && (!isCurrency || literal.type != 11 && percent == null)) {
            FormulaToken tok = new FormulaToken(
                    literal.type,
                    literal.label);
            tok.resolve();
            // Wrapping order puts the sign innermost and currency outermost. Example: 10, 22, 5,
            // 31 becomes 10(31(1001(literal))).
            if (sign != null)
                tok = new FormulaToken((sign.type == 21)
                                ? 1000
                                : 1001,
                        tok);
            if (percent != null)
                tok = new FormulaToken(31,
                        tok);
            if (isCurrency)
                tok = new FormulaToken(10,
                        tok);
            pushNode(tok);
            return;
        }
        // Tokens already consumed are not rewound; parseDateLiteral works from the full input
        // string and then skips whatever tokens remain.
        parseDateLiteral();
    }

    public final void parseExpression() throws ParseException {
        parseConditional();
    }

    /**
     * Entry point used for parenthesised groups and function arguments as well as the top level.
     */
    public final void parseConditional() throws ParseException {
        parseConcatenation();
    }

    /**
     * Every binary level follows one pattern: parse the tighter operand, then, while this level's
     * operator follows, parse another operand and build a node from the tree so far plus the new
     * operand. Chains are therefore left-associative: a 26 b 26 c gives 26(26(a,b),c). Levels from
     * loosest to tightest are 26, then 17/20, 15/16/18/19, 21/22, 23/24 and 25.
     */
    public final void parseConcatenation() throws ParseException {
        parseEquality();
        FormulaToken parentNode = popNode();
        label_1:
        while (true) {
            switch (nextTokenKind == -1 ? nextKind() : nextTokenKind) {
                case 26:
                    break;
                default:
                    break label_1;
            }
            consumeToken(26);
            parseEquality();
            FormulaToken argNode2 = popNode();
            parentNode = new FormulaToken(26, parentNode);
            parentNode.push(argNode2);
        }
        pushNode(parentNode);
    }

    public final void parseEquality() throws ParseException {
        parseComparison();
        FormulaToken parentNode = popNode();
        label_2:
        while (true) {
            switch (nextTokenKind == -1 ? nextKind() : nextTokenKind) {
                case 17:
                case 20:
                    break;
                default:
                    break label_2;
            }
            Token tok;
            switch (nextTokenKind == -1 ? nextKind() : nextTokenKind) {
                case 17:
                    tok = consumeToken(17);
                    break;
                case 20:
                    tok = consumeToken(20);
                    break;
                default:
                    consumeToken(-1);
                    throw new ParseException();
            }
            parseComparison();
            FormulaToken argNode2 = popNode();
            // The node kind is the operator token's own kind, so the tree records which of the two
            // operators was used.
            parentNode = new FormulaToken(tok.type, parentNode);
            parentNode.push(argNode2);
        }
        pushNode(parentNode);
    }

    public final void parseComparison() throws ParseException {
        parseAdditive();
        FormulaToken parentNode = popNode();
        label_3:
        while (true) {
            switch (nextTokenKind == -1 ? nextKind() : nextTokenKind) {
                case 15:
                case 16:
                case 18:
                case 19:
                    break;
                default:
                    break label_3;
            }
            Token tok;
            switch (nextTokenKind == -1 ? nextKind() : nextTokenKind) {
                case 15:
                    tok = consumeToken(15);
                    break;
                case 16:
                    tok = consumeToken(16);
                    break;
                case 18:
                    tok = consumeToken(18);
                    break;
                case 19:
                    tok = consumeToken(19);
                    break;
                default:
                    consumeToken(-1);
                    throw new ParseException();
            }
            parseAdditive();
            FormulaToken argNode2 = popNode();
            // Comparison chains also nest to the left, e.g. a 15 b 18 c gives 18(15(a,b),c).
            parentNode = new FormulaToken(tok.type, parentNode);
            parentNode.push(argNode2);
        }
        pushNode(parentNode);
    }

    public final void parseAdditive() throws ParseException {
        parseMultiplicative();
        FormulaToken parentNode = popNode();
        label_4:
        while (true) {
            switch (nextTokenKind == -1 ? nextKind() : nextTokenKind) {
                case 21:
                case 22:
                    break;
                default:
                    break label_4;
            }
            Token tok;
            switch (nextTokenKind == -1 ? nextKind() : nextTokenKind) {
                case 21:
                    tok = consumeToken(21);
                    break;
                case 22:
                    tok = consumeToken(22);
                    break;
                default:
                    consumeToken(-1);
                    throw new ParseException();
            }
            parseMultiplicative();
            FormulaToken argNode2 = popNode();
            parentNode = new FormulaToken(tok.type, parentNode);
            parentNode.push(argNode2);
        }
        pushNode(parentNode);
    }

    public final void parseMultiplicative() throws ParseException {
        parsePower();
        FormulaToken parentNode = popNode();
        Token tok;
        label_5:
        while (true) {
            switch (nextTokenKind == -1 ? nextKind() : nextTokenKind) {
                case 23:
                case 24:
                    break;
                default:
                    break label_5;
            }
            switch (nextTokenKind == -1 ? nextKind() : nextTokenKind) {
                case 23:
                    tok = consumeToken(23);
                    break;
                case 24:
                    tok = consumeToken(24);
                    break;
                default:
                    consumeToken(-1);
                    throw new ParseException();
            }
            parsePower();
            FormulaToken argNode2 = popNode();
            parentNode = new FormulaToken(tok.type, parentNode);
            parentNode.push(argNode2);
        }
        pushNode(parentNode);
    }

    /**
     * Power is left-associative here too: 2 25 3 25 2 gives 25(25(2,3),2).
     */
    public final void parsePower() throws ParseException {
        parseUnary();
        FormulaToken parentNode = popNode();
        label_6:
        while (true) {
            switch (nextTokenKind == -1 ? nextKind() : nextTokenKind) {
                case 25:
                    break;
                default:
                    break label_6;
            }
            consumeToken(25);
            parseUnary();
            FormulaToken argNode2 = popNode();
            parentNode = new FormulaToken(25, parentNode);
            parentNode.push(argNode2);
        }
        pushNode(parentNode);
    }

    // Optional prefix sign and optional postfix operator around a primary
    public final void parseUnary() throws ParseException {
        Token sign = null;
        Token percent = null;
        switch (nextTokenKind == -1 ? nextKind() : nextTokenKind) {
            case 21:
            case 22:
                switch (nextTokenKind == -1 ? nextKind() : nextTokenKind) {
                    case 21:
                        sign = consumeToken(21);
                        break;
                    case 22:
                        sign = consumeToken(22);
                        break;
                    default:
                        consumeToken(-1);
                        throw new ParseException();
                }
                break;
            default:
                break;
        }
        parsePrimary();
        switch (nextTokenKind == -1 ? nextKind() : nextTokenKind) {
            case 31:
                percent = consumeToken(31);
                break;
            default:
                break;
        }
        if (sign != null) {
            FormulaToken item = popNode();
            pushNode(new FormulaToken(
                    (sign.type == 21)
                            ? 1000
                            : 1001, item));
        }
        if (percent != null) {
            FormulaToken item = popNode();
            pushNode(new FormulaToken(31, item));
        }
    }

    public final void parsePrimary() throws ParseException {
        FormulaToken item;
        switch (nextTokenKind == -1 ? nextKind() : nextTokenKind) {
            case 5:
            case 7:
            case 9:
            case 11:
                parseLiteral();
                break;
            default:
                // lookahead(2) holds only when kind 12 is directly followed by 27, which makes a
                // call. A bare 12 goes to parseRange.
                if (lookahead(2)) {
                    parseCall();
                } else {
                    switch (nextTokenKind == -1 ? nextKind() : nextTokenKind) {
                        case 12:
                            parseRange();
                            break;
                        // A parenthesised group is wrapped in a 1011 node so the grouping stays
                        // visible in the tree; kind 28 must close it or consumeToken throws.
                        case 27:
                            consumeToken(27);
                            parseConditional();
                            consumeToken(28);
                            item = popNode();
                            pushNode(new FormulaToken(1011,
                                    item));
                            break;
                        default:
                            consumeToken(-1);
                            throw new ParseException();
                    }
                }
        }
    }

    public final void parseLiteral() throws ParseException {
        switch (nextTokenKind == -1 ? nextKind() : nextTokenKind) {
            case 5:
                consumeToken(5);
                break;
            case 7:
                consumeToken(7);
                break;
            case 9:
                // After the consume, currentToken is the literal, and its label is rewritten in
                // place before the node is built below; a label shorter than two characters would
                // make substring throw.
                consumeToken(9);
                // strip the surrounding quotes
                currentToken.label = currentToken.label.substring(1,
                        currentToken.label.length() - 1);
                break;
            case 11:
                consumeToken(11);
                break;
            default:
                consumeToken(-1);
                throw new ParseException();
        }
        // Every case consumed exactly one token, so currentToken is the literal just read.
        FormulaToken constant = new FormulaToken(currentToken.type,
                currentToken.label);
        constant.resolve();
        pushNode(constant);
    }

    public final void parseCall() throws ParseException {
        // Reached only after lookahead saw kind 12 followed by 27, so these two consumes match.
        Token functionName = consumeToken(12);
        FormulaToken functionNode = new FormulaToken(1005,
                functionName.label);
        consumeToken(27);
        // Arguments are parsed only when the next kind can start an expression; the listed kinds
        // are those parsePrimary and parseUnary accept first. Anything else means zero arguments,
        // and 28 must follow directly.
        switch (nextTokenKind == -1 ? nextKind() : nextTokenKind) {
            case 5:
            case 7:
            case 9:
            case 11:
            case 12:
            case 21:
            case 22:
            case 27:
                parseArguments(functionNode);
                break;
            default:
                // 0 arguments
        }
        consumeToken(28);
        // resolve runs after all arguments have been pushed onto the function node.
        functionNode.resolve();
        pushNode(functionNode);
    }

    /**
     * Each argument is a full conditional popped straight into functionNode in source order,
     * separated by 29; nothing is left on nodeStack.
     */
    public final void parseArguments(FormulaToken functionNode) throws ParseException {
        parseConditional();
        functionNode.push(popNode());
        label_7:
        while (true) {
            switch (nextTokenKind == -1 ? nextKind() : nextTokenKind) {
                case 29:
                    break;
                default:
                    break label_7;
            }
            consumeToken(29);
            parseConditional();
            functionNode.push(popNode());
        }
    }

    /**
     * One identifier, or two joined by 30, which become a 1007 node with the start as first child.
     */
    public final void parseRange() throws ParseException {
        parseIdentifier();
        switch (nextTokenKind == -1 ? nextKind() : nextTokenKind) {
            case 30:
                consumeToken(30);
                parseIdentifier();
                // The end was pushed last, so it is popped first.
                FormulaToken rangeEnd = popNode();
                FormulaToken rangeStart = popNode();
                FormulaToken parentNode = new FormulaToken(1007,
                        rangeStart);
                parentNode.push(rangeEnd);
                pushNode(parentNode);
                break;
            default:
                break;
        }
    }

    public final void parseIdentifier() throws ParseException {
        Token tok = consumeToken(12);
        FormulaToken constant =
                new FormulaToken(1006, tok.label);
        constant.resolve();
        FormulaToken.hasReference = true;
        pushNode(constant);
    }

    // Scans ahead without consuming to check for a function call
    private final boolean lookahead(int tokenCount) {
        // Walks scanToken ahead without moving currentToken. Tokens fetched on the way are linked
        // into the chain, so later consumes reuse them. Success arrives as the thrown
        // lookaheadSignal after tokenCount matches; a mismatch yields false.
        this.scanLimit = tokenCount;
        scanLast = scanToken = currentToken;
        try {
            // scanPredicate returns true on a mismatch, so the negation gives false; a full match
            // never returns here but arrives as the caught signal.
            return !scanPredicate();
        } catch (LookaheadSuccess ls) {
            return true;
        }
    }

    /**
     * Trace with scanLimit 2: scanToken(12) counts one new token (limit 1) and on a match returns
     * false, then scanToken(27) counts the next (limit 0) and on a match throws. Tokens 12, 30
     * make the second call return true, so lookahead yields false.
     */
    private final boolean scanFunctionStart() {
        if (scanToken(12))
            return true;
        if (scanToken(27))
            return true;
        return false;
    }

    private final boolean scanPredicate() {
        return scanFunctionStart();
    }

    public ExpressionParser(FormulaLexer tm) {
        tokenManager = tm;
        // An empty placeholder token; the first real token is linked as its next by the first
        // consume or nextKind.
        currentToken = new Token();
        nextTokenKind = -1;
    }

    /**
     * Reuses a token already linked by nextKind, peek or lookahead before asking the lexer. On a
     * kind mismatch currentToken is restored, so createParseException reports the offending token
     * as currentToken.next.
     */
    private final Token consumeToken(int kind) throws ParseException {
        Token oldToken;
        if ((oldToken = currentToken).next != null)
            currentToken = currentToken.next;
        else
            currentToken = currentToken.next =
                    tokenManager.getNextToken();
        nextTokenKind = -1;
        if (currentToken.type == kind) {
            return currentToken;
        }
        currentToken = oldToken;
        throw createParseException();
    }

    // Returns true on mismatch; throws lookaheadSignal once the scan limit is matched
    private final boolean scanToken(int kind) {
        // Only a step onto a new frontier token lowers scanLimit; a step behind the frontier just
        // follows the chain, and the signal is thrown only when the limit hits zero at the
        // frontier.
        if (scanToken == scanLast) {
            scanLimit--;
            if (scanToken.next == null) {
                scanToken = scanLast = scanToken.next = tokenManager.getNextToken();
            } else {
                scanToken = scanLast = scanToken.next;
            }
        } else {
            scanToken = scanToken.next;
        }
        if (scanToken.type != kind) return true;
        if (scanLimit == 0 && scanToken == scanLast) throw lookaheadSignal;
        return false;
    }

    /**
     * Same movement as consumeToken but with no kind check and no exception; parseDateLiteral uses
     * it to skip leftover tokens.
     */
    public final Token advance() {
        if (currentToken.next != null) {
            currentToken = currentToken.next;
        } else {
            currentToken = currentToken.next =
                    tokenManager.getNextToken();
        }
        nextTokenKind = -1;
        return currentToken;
    }

    /**
     * Returns the nth token after the start without moving the cursor; peek(1) is the next token
     * and peek(0) the start itself. Tokens fetched on the way are linked in for later consumes.
     */
    public final Token peek(int n) {
        Token t = scanning ? scanToken : currentToken;
        for (int i = 0; i < n; i++) {
            if (t.next != null) t = t.next;
            else t = t.next = tokenManager.getNextToken();
        }
        return t;
    }

    /**
     * Both branches store the next token in peekedToken and cache its kind; the lexer is called
     * only when no next token is linked yet.
     */
    private final int nextKind() {
        if ((peekedToken = currentToken.next) == null) {
            peekedToken = currentToken.next = tokenManager.getNextToken();
            return (nextTokenKind = peekedToken.type);
        } else {
            return (nextTokenKind = peekedToken.type);
        }
    }

    /**
     * currentToken.next is present here because consumeToken links the token it fetched before
     * restoring the cursor. A kind-0 token is shown through tokenImage[0] instead of its label.
     */
    public ParseException createParseException() {
        Token tok = currentToken.next;
        String image =
                (tok.type == 0)
                        ? FormulaConstants.tokenImage[0]
                        : tok.label;
        String message =
                "Parse error at <unknown location>.  Encountered: "
                        + image;
        return new ParseException(message);
    }
}
