/*
 * Splits formula text into tokens. getNextToken skips whitespace, asks scanSymbol for the longest
 * match at the current position, returns any surplus characters to the BufferedCharReader and
 * wraps the result in a Token. scanSymbol settles single symbols with a switch and looks one
 * character past '<' and '>' in scanComparison. Everything else goes to runStateMachine, a
 * set-of-states automaton that keeps its states in two halves of stateStack and removes duplicates
 * with stamps. All scanning methods share currentChar, matchedKind and matchLength: each reads the
 * next character into currentChar and records the best kind and the index of its last character.
 * Kinds missing from ACCEPT_MASKS are dropped and scanning starts again, and returned tokens of
 * kind 12 get an upper-cased label in processToken.
 */
package unnamed;

import java.io.IOException;
import java.io.PrintStream;

public class FormulaLexer implements FormulaConstants
{

    /**
     * Bit masks read by inCharClass: CHAR_MASKS_FIRST is indexed by the low byte's 64-character
     * word when the high byte is 0, and CHAR_MASKS_SECOND by the high byte's word otherwise.
     */
    public static final long CHAR_MASKS_SECOND[];
    public static final long CHAR_MASKS_FIRST[];
    /**
     * Holds automaton state numbers, and addTokenRange and pushTokenRange queue a slice of it by
     * index, so range 0..4 queues states 25, 26, 27, 32 and 33 and range 5..7 queues states 6, 7
     * and 9.
     */
    public static final int STATE_TOKEN_KINDS[];
    public static final String TOKEN_IMAGES[];
    public static final String LEXICAL_STATE_NAMES[] = {
        "DEFAULT"
    };
    /**
     * getNextToken calls backup on it with the count of characters read past the match, so the
     * next token starts right after the current one.
     */
    public BufferedCharReader charStream;
    /**
     * One stamp per automaton state (36 states), compared with stateVersion by addState.
     */
    private final int stateStamps[] = new int[36];
    /**
     * Two halves of 36 entries: runStateMachine reads the current states from one half while it
     * queues the next states in the other.
     */
    private final int stateStack[] = new int[72];
    public int lexicalState;
    public int pendingCount;
    /**
     * Next free slot in the half being filled; runStateMachine sets it to 36 or 0 when it swaps
     * the halves.
     */
    public int stackTop;
    public StringBuffer imageBuffer;
    public int imageStart;
    public int imageEnd;
    /**
     * Last character read; each scanning method reads into it, and the method it calls next goes
     * on from that character without reading again.
     */
    public char currentChar;
    /**
     * Raised once per automaton step so that stamps from earlier steps no longer match.
     */
    public int stateVersion;
    /**
     * Index of the last character of the best match so far, so the match spans matchLength + 1
     * characters.
     */
    public int matchLength;
    /**
     * Kind of the best match so far; getNextToken sets it to Integer.MAX_VALUE before each scan to
     * mean no match yet.
     */
    public int matchedKind;
    public PrintStream out;
    // Bit set of token kinds that are returned to the caller
    public static final long ACCEPT_MASKS[] = {
        17179844257L
    };
    public static final long ADDITIONAL_MASK[] = {
        30L
    };
    /**
     * Returns 19 only when pos is 0 and bit 10 (0x400) of kinds is set, and -1 otherwise.
     * scanComparison passes 0x140000 or 0x80000, which leave bit 10 clear, so it gets -1.
     */
    private final int nextKindFor(int pos, long kinds)
    {
        switch(pos)
        {
        case 0:
            if((kinds & 0x400L) != 0L)
                return 19;
            break;
        }
        return -1;
    }

    /**
     * Goes on in the automaton one character later. With start state -1 no case matches, so
     * runStateMachine stops after that step and returns pos + 2, which is 2 for pos 0.
     */
    private final int matchAfter(int pos, long kinds)
    {
        return runStateMachine(nextKindFor(pos, kinds), pos + 1);
    }

    /**
     * Records a finished match that ends at index pos and returns the number of characters
     * consumed, so recordMatch(0, 17) means '=' alone, one character.
     */
    private final int recordMatch(int pos, int kind)
    {
        matchedKind = kind;
        matchLength = pos;
        return pos + 1;
    }

    /**
     * Records kind as a provisional match at index pos, then reads on from NFA state; at end of
     * input the provisional match stands.
     */
    private final int readAndMatch(int pos, int kind, int state)
    {
        matchedKind = kind;
        matchLength = pos;
        try
        {
            currentChar = charStream.readChar();
        }
        catch(IOException ioexception)
        {
            return pos + 1;
        }
        return runStateMachine(state, pos + 1);
    }

    /**
     * Decides the first character of a token. Single-character symbols finish at once with one
     * character consumed. '$' gets kind 10 provisionally and continues in state 19. '<' and '>'
     * look one character further. Any other character runs the automaton from state 0, with
     * currentChar as its first input.
     */
    private final int scanSymbol()
    {
        switch(currentChar)
        {
        // '<' and '>' leave the switch like unmatched characters and are handled by the tests
        // after it.
        case 60: // '<'
        case 62: // '>'
        default:
            break;

        case 61: // '='
            return recordMatch(0, 17);

        case 39: // '\''
            return recordMatch(0, 32);

        case 36: // '$'
            return readAndMatch(0, 10, 19);

        case 37: // '%'
            return recordMatch(0, 31);

        case 38: // '&'
            return recordMatch(0, 26);

        case 42: // '*'
            return recordMatch(0, 23);

        case 40: // '('
            return recordMatch(0, 27);

        case 41: // ')'
            return recordMatch(0, 28);

        case 47: // '/'
            return recordMatch(0, 24);

        case 43: // '+'
            return recordMatch(0, 21);

        case 44: // ','
            return recordMatch(0, 29);

        case 45: // '-'
            return recordMatch(0, 22);

        case 94: // '^'
            return recordMatch(0, 25);

        case 58: // ':'
            return recordMatch(0, 30);
        }
        // 0x140000 sets bits 18 and 20, allowing '<=' (kind 18) and '<>' (kind 20), while '>'
        // passes only bit 19 for '>=' (kind 19). matchedKind is set first so that the lone symbol
        // stands when no second character fits.
        if(currentChar == '<')
        {
            matchedKind = 16;
            return scanComparison(0x140000L);
        }
        if(currentChar == '>')
        {
            matchedKind = 15;
            return scanComparison(0x80000L);
        } else
        {
            return runStateMachine(0, 0);
        }
    }

    /**
     * Reads one character past '<' or '>' and returns the number of characters consumed. "<="
     * reaches recordMatch(1, 18) and returns 2. "<A" falls to matchAfter, which returns 2 while
     * matchLength stays 0, so getNextToken backs up one character and emits '<'.
     */
    private final int scanComparison(long kinds)
    {
        try
        {
            currentChar = charStream.readChar();
        }
        catch(IOException ioexception)
        {
            // When no character follows, the lone symbol already in matchedKind stands, with one
            // character consumed.
            nextKindFor(0, kinds);
            return 1;
        }
        switch(currentChar)
        {
        case 62: // '>'
            if((kinds & 0x100000L) != 0L)
                return recordMatch(1, 20);
            break;

        case 61: // '='
            if((kinds & 0x40000L) != 0L)
                return recordMatch(1, 18);
            if((kinds & 0x80000L) != 0L)
                return recordMatch(1, 19);
            break;
        }
        return matchAfter(0, kinds);
    }

    /**
     * Pushes state into the next-state half at most once per step; a stamp equal to stateVersion
     * means the state is already queued.
     */
    private final void addState(int state)
    {
        if(stateStamps[state] != stateVersion)
        {
            stateStack[stackTop++] = state;
            stateStamps[state] = stateVersion;
        }
    }

    /**
     * Pushes STATE_TOKEN_KINDS[first..last] inclusive without the duplicate check, so a state can
     * be queued twice in one step.
     */
    private final void pushTokenRange(int first, int last)
    {
        do
            stateStack[stackTop++] = STATE_TOKEN_KINDS[first];
        while(first++ != last);
    }

    private final void addStatePair(int state1, int state2)
    {
        addState(state1);
        addState(state2);
    }

    private final void addTokenRange(int first, int last)
    {
        do
            addState(STATE_TOKEN_KINDS[first]);
        while(first++ != last);
    }

    // Runs the state machine from the given start state; the two halves of stateStack hold the current and next states
    private final int runStateMachine(int startState, int pos)
    {
        // readBase is the start of the half being read; stackTop = 36 makes new states go to the
        // other half, and readTop = 1 with stateStack[0] = startState seeds a single start state.
        int readBase = 0;
        stackTop = 36;
        int readTop = 1;
        stateStack[0] = startState;
        // kind holds the smallest token kind accepted at this character, so at equal length the
        // lower kind wins; MAX_VALUE means none.
        int kind = 0x7fffffff;
        do
        {
            // When the counter would reach Integer.MAX_VALUE, resetStamps restarts it so that it
            // cannot wrap into values that old stamps still hold.
            if(++stateVersion == 0x7fffffff)
                resetStamps();
            // Below 64 the character code itself is the bit index, so '$' (36) is tested as 1L <<
            // 36 against each state's mask.
            if(currentChar < '@')
            {
                long bit = 1L << currentChar;
                do
                    switch(stateStack[--readTop])
                    {
                    // Start state: the first character picks which group of states is queued, and
                    // a character in the first mask accepts kind 5 at once.
                    case 0:
                        if((0x3ff000000000000L & bit) != 0L)
                        {
                            if(kind > 5)
                                kind = 5;
                            // Queues states 25, 26, 27, 32 and 33 together, so several
                            // continuations of the same text are followed in parallel and the
                            // longest one wins.
                            addTokenRange(0, 4);
                        } else
                        if(currentChar == '$')
                            stateStack[stackTop++] = 19;
                        else
                        if(currentChar == '"')
                            addTokenRange(5, 7);
                        else
                        if(currentChar == '.')
                            addState(1);
                        break;

                    case 24:
                        if((0x3ff000000000000L & bit) != 0L)
                        {
                            if(kind > 5)
                                kind = 5;
                            addTokenRange(0, 4);
                        }
                        break;

                    case 1:
                        if((0x3ff000000000000L & bit) != 0L)
                        {
                            if(kind > 7)
                                kind = 7;
                            addStatePair(1, 2);
                        }
                        break;

                    case 26:
                        if((0x3ff000000000000L & bit) != 0L)
                            addStatePair(26, 27);
                        break;

                    case 32:
                        if((0x3ff000000000000L & bit) != 0L)
                        {
                            addStatePair(32, 33);
                        }
                        break;

                    case 18:
                        if(currentChar == '$')
                            stateStack[stackTop++] = 19;
                        break;

                    case 3:
                        if((0x280000000000L & bit) != 0L)
                            addState(4);
                        break;

                    case 4:
                        if((0x3ff000000000000L & bit) != 0L)
                        {
                            if(kind > 7)
                                kind = 7;
                            addState(4);
                        }
                        break;

                    case 30:
                        if((0x280000000000L & bit) != 0L)
                            addState(31);
                        break;

                    case 34:
                        if((0x280000000000L & bit) != 0L)
                            addState(35);
                        break;

                    case 25:
                        if((0x3ff000000000000L & bit) != 0L)
                        {
                            if(kind > 5)
                                kind = 5;
                            addState(25);
                        }
                        break;

                    // stateStack[readTop] is the state just popped, so states 31 and 35 re-queue
                    // themselves while digits continue.
                    case 31:
                    case 35:
                        if((0x3ff000000000000L & bit) != 0L)
                        {
                            if(kind > 7)
                                kind = 7;
                            addState(stateStack[readTop]);
                        }
                        break;

                    case 21:
                        if((0x3ff000000000000L & bit) != 0L)
                        {
                            if(kind > 12)
                                kind = 12;
                            addState(21);
                        }
                        break;

                    case 23:
                        if((0x3ff000000000000L & bit) != 0L)
                        {
                            if(kind > 12)
                                kind = 12;
                            stateStack[stackTop++] = 23;
                        }
                        break;

                    // State 9 accepts kind 9 on '"' but queues nothing, so the match ends at that
                    // character.
                    case 9:
                        if(currentChar == '"' && kind > 9)
                            kind = 9;
                        break;

                    case 5:
                        if(currentChar == '"')
                            addTokenRange(5, 7);
                        break;

                    case 20:
                        if(currentChar == '$')
                        {
                            if(kind > 12)
                                kind = 12;
                            addState(21);
                        }
                        break;

                    case 6:
                        // State 6 takes any character whose bit is clear in this mask and stays in
                        // the 6, 7, 9 group; it has its own mask for 64–127 and its own test above
                        // 127.
                        if((~0x400002400L & bit) != 0L)
                            addTokenRange(5, 7);
                        break;

                    case 8:
                        if((0x8400000000L & bit) != 0L)
                            addTokenRange(5, 7);
                        break;

                    case 27:
                        if(currentChar == '.')
                        {
                            if(kind > 7)
                                kind = 7;
                            addStatePair(28, 29);
                        }
                        break;

                    case 28:
                        if((0x3ff000000000000L & bit) != 0L)
                        {
                            if(kind > 7)
                                kind = 7;
                            addStatePair(28, 29);
                        }
                        break;
                    }
                while(readTop != readBase);
            } else
            if(currentChar < '\200')
            {
                // For 64–127 only the low six bits index the mask, so 'A' (65) tests bit 1 and 'a'
                // (97) tests bit 33; each mask covers both 32-character halves.
                long bit = 1L << (currentChar & 0x3f);
                do
                    switch(stateStack[--readTop])
                    {
                    case 0:
                        if((0x7fffffe07fffffeL & bit) != 0L)
                        {
                            if(kind > 12)
                                kind = 12;
                            // Range 8..10 queues states 20, 21 and 23.
                            addTokenRange(8, 10);
                        }
                        if((0x4000000040L & bit) != 0L)
                            stateStack[stackTop++] = 16;
                        else
                        if((0x10000000100000L & bit) != 0L)
                            stateStack[stackTop++] = 12;
                        break;

                    case 22:
                        if((0x7fffffe07fffffeL & bit) != 0L)
                        {
                            if(kind > 12)
                                kind = 12;
                            addTokenRange(8, 10);
                        }
                        break;

                    case 23:
                        if((0x7fffffe07fffffeL & bit) != 0L)
                        {
                            if(kind > 12)
                                kind = 12;
                            addState(23);
                        }
                        break;

                    // State 19 follows '$'. A next character in its mask raises the match to kind
                    // 12 and queues states 20 and 21, and state 20 accepts a further '$' the same
                    // way.
                    case 19:
                        if((0x7fffffe07fffffeL & bit) != 0L)
                        {
                            if(kind > 12)
                                kind = 12;
                            addStatePair(20, 21);
                        }
                        break;

                    case 14:
                        if((0x8000000080000L & bit) != 0L)
                            addState(10);
                        break;

                    case 11:
                        if((0x20000000200000L & bit) != 0L)
                            addState(10);
                        break;

                    case 15:
                        if((0x100000001000L & bit) != 0L)
                            stateStack[stackTop++] = 14;
                        break;

                    case 17:
                        if((0x4000000040L & bit) != 0L)
                            stateStack[stackTop++] = 16;
                        break;

                    case 16:
                        if((0x200000002L & bit) != 0L)
                            stateStack[stackTop++] = 15;
                        break;

                    case 10:
                        if((0x2000000020L & bit) != 0L && kind > 11)
                            kind = 11;
                        break;

                    case 13:
                        if((0x10000000100000L & bit) != 0L)
                            stateStack[stackTop++] = 12;
                        break;

                    case 6:
                        if((~0x10000000L & bit) != 0L)
                            addTokenRange(5, 7);
                        break;

                    case 12:
                        if((0x4000000040000L & bit) != 0L)
                            stateStack[stackTop++] = 11;
                        break;

                    case 7:
                        if(currentChar == '\\')
                            stateStack[stackTop++] = 8;
                        break;

                    case 8:
                        if((0x14404410000000L & bit) != 0L)
                            addTokenRange(5, 7);
                        break;

                    // States 33, 2 and 29 push the pairs (34, 35), (3, 4) and (30, 31). The first
                    // state of each pair takes one character from a shared mask, and the second
                    // loops on its own, accepting kind 7.
                    case 33:
                        if((0x2000000020L & bit) != 0L)
                            pushTokenRange(15, 16);
                        break;

                    case 2:
                        if((0x2000000020L & bit) != 0L)
                            pushTokenRange(11, 12);
                        break;

                    case 29:
                        if((0x2000000020L & bit) != 0L)
                            pushTokenRange(13, 14);
                        break;
                    }
                while(readTop != readBase);
            } else
            {
                // Above 127 the high byte and the low byte are split into word indexes and bit masks
                // for inCharClass.
                int hiByte = currentChar >> 8;
                int hiWord = hiByte >> 6;
                long hiBit = 1L << (hiByte & 0x3f);
                int loWord = (currentChar & 0xff) >> 6;
                long loBit = 1L << (currentChar & 0x3f);
                do
                    switch(stateStack[--readTop])
                    {
                    // Only state 6 accepts characters above 127, and pushTokenRange(5, 7) queues
                    // states 6, 7 and 9 again.
                    case 6:
                        if(inCharClass(hiByte, hiWord, loWord, hiBit, loBit))
                            pushTokenRange(5, 7);
                        break;
                    }
                while(readTop != readBase);
            }
            // Longest match: each character that leaves an accepting state overwrites the previous
            // kind and length, and kind is reset for the next step.
            if(kind != 0x7fffffff)
            {
                matchedKind = kind;
                matchLength = pos;
                kind = 0x7fffffff;
            }
            // Swaps the halves: readTop becomes the count of newly queued states and readBase points
            // at their half; if none were queued (readTop == readBase) the scan stops.
            pos++;
            readTop = stackTop;
            stackTop = readBase;
            readBase = 36 - readBase;
            if(readTop == readBase)
                break;
            try
            {
                currentChar = charStream.readChar();
            }
            catch(IOException ioexception)
            {
                break;
            }
        } while(true);
        // pos is one past the last character processed, which is the number of characters read
        // from the token start.
        return pos;
    }

    /**
     * With hiByte 0, only words 2 and 3 of CHAR_MASKS_FIRST are set, which covers 128–255.
     * Otherwise CHAR_MASKS_SECOND has every bit except bit 0, which only hiByte 0 would test, so
     * every character from 256 up is in the class. For example, 0x4E2D gives hiByte 78, hiWord 1
     * and word -1, so it is accepted.
     */
    private static final boolean inCharClass(int hiByte, int hiWord, int loWord, long hiBit, 
            long loBit)
    {
        switch(hiByte)
        {
        case 0:
            return (CHAR_MASKS_FIRST[loWord] & loBit) != 0L;
        }
        return (CHAR_MASKS_SECOND[hiWord] & hiBit) != 0L;
    }

    /**
     * lexicalState 0 is the single entry in LEXICAL_STATE_NAMES and is passed to ParseError when
     * lexing fails.
     */
    public FormulaLexer(BufferedCharReader reader)
    {
        lexicalState = 0;
        pendingCount = 0;
        out = System.out;
        charStream = reader;
    }

    /**
     * Sets stateVersion to Integer.MIN_VALUE + 1 and every stamp to Integer.MIN_VALUE, so no state
     * counts as queued and counting can run up again.
     */
    private final void resetStamps()
    {
        stateVersion = 0x80000001;
        int i = 36;
        do
            stateStamps[--i] = 0x80000000;
        while(i > 0);
    }

    /**
     * Uses the fixed image from TOKEN_IMAGES when there is one and otherwise the matched text from
     * charStream.getImage, so kind 17 gets "=" without reading the stream.
     */
    public Token buildToken()
    {
        Token token = Token.create(matchedKind);
        token.type = matchedKind;
        String image = TOKEN_IMAGES[matchedKind];
        token.label = image != null ? image : charStream.getImage();
        return token;
    }

    public Token getNextToken()
    {
        int length;
        do
        {
            try
            {
                // beginToken marks where the token's text starts; if it throws, a kind 0 token is
                // returned instead.
                currentChar = charStream.beginToken();
            }
            catch(IOException ioexception)
            {
                matchedKind = 0;
                return buildToken();
            }
            // imageBuffer is cleared for each token, so processToken builds kind 12 text from this
            // token only.
            imageBuffer = null;
            imageStart = 0;
            try
            {
                charStream.backup(0);
                // skip whitespace: space, tab, line feed and carriage return
                for(; currentChar <= ' ' && (0x100002600L & 1L << currentChar) != 0L; currentChar = charStream.beginToken());
            }
            catch(IOException ioexception1)
            {
                continue;
            }
            // Integer.MAX_VALUE means scanSymbol has not matched yet.
            matchedKind = 0x7fffffff;
            matchLength = 0;
            length = scanSymbol();
            // A character that no rule matched leaves matchLength at 0 and becomes a one-character
            // kind 33 token, whose text comes from the stream because TOKEN_IMAGES[33] is null.
            if(matchLength == 0 && matchedKind > 33)
                matchedKind = 33;
            if(matchedKind == 0x7fffffff)
                break;
            // length counts the characters read and the match spans matchLength + 1 of them, so
            // the surplus goes back to charStream; "<A" gives length 2 and matchLength 0, so
            // backup(1).
            if(matchLength + 1 < length)
                charStream.backup(length - matchLength - 1);
            // matchedKind >> 6 picks the 64-bit word, which is 0 for every kind up to 33. A kind
            // whose bit is clear is discarded, and the loop scans the next token.
            if((ACCEPT_MASKS[matchedKind >> 6] & 1L << (matchedKind & 0x3f)) != 0L)
            {
                Token token = buildToken();
                processToken(token);
                return token;
            }
        } while(true);
        // Builds the ParseError position: one more read decides whether input has ended, and if so
        // the column, or after a line break the line, moves past currentChar.
        int line = charStream.getEndLine();
        int column = charStream.getEndColumn();
        String image = null;
        boolean atEnd = false;
        try
        {
            charStream.readChar();
            charStream.backup(1);
        }
        catch(IOException ioexception2)
        {
            atEnd = true;
            image = length <= 1 ? "" : charStream.getImage();
            if(currentChar == '\n' || currentChar == '\r')
            {
                line++;
                column = 0;
            } else
            {
                column++;
            }
        }
        if(!atEnd)
        {
            charStream.backup(1);
            image = length <= 1 ? "" : charStream.getImage();
        }
        throw new ParseError(atEnd, lexicalState, line, column, image, currentChar, 0);
    }

    /**
     * For kind 12 it sets imageEnd to the match length and appends charStream.getSuffix(imageStart
     * + imageEnd) to imageBuffer, creating the buffer on first use, then upper-cases the label.
     * Other kinds are left as built.
     */
    public void processToken(Token token)
    {
        int i = matchedKind;
        switch(i)
        {
        case 12:
            if(imageBuffer == null)
            {
                imageBuffer = new StringBuffer(new String(charStream.getSuffix(imageStart + (imageEnd = matchLength + 1))));
            } else
            {
                imageBuffer.append(new String(charStream.getSuffix(imageStart + (imageEnd = matchLength + 1))));
            }
            token.label = token.label.toUpperCase();
            return;
        }
    }

    static 
    {
        CHAR_MASKS_SECOND = (new long[] {
            -2L, -1L, -1L, -1L
        });
        CHAR_MASKS_FIRST = (new long[] {
            0L, 0L, -1L, -1L
        });
        STATE_TOKEN_KINDS = (new int[] {
            25, 26, 27, 32, 33, 6, 7, 9, 20, 21, 
            23, 3, 4, 30, 31, 34, 35
        });
        // Indexed by kind, with 34 entries for kinds 0 to 33; a null entry makes buildToken take
        // the text from the input.
        TOKEN_IMAGES = (new String[] {
            "", null, null, null, null, null, null, null, null, null, 
            "$", null, null, null, null, ">", "<", "=", "<=", ">=", "<>", 
            "+", "-", "*", "/", "^", "&", "(", ")", ",", ":", 
            "%", "'", null
        });
    }
}
