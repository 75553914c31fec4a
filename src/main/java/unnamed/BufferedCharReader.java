package unnamed;

import java.io.IOException;
import java.io.Reader;

public class BufferedCharReader {
	
    private static final int BUFFER_INCREMENT = 2048;
    public int bufferLength;
    /**
     * Upper bound for the next read from the stream; it is moved instead of
     * reallocating the buffer whenever space at the head can be reused.
     * Used with BUFFER_INCREMENT
     */
    public int readLimit;
    public int tokenStart;
    public int bufferPos = -1;
    public Reader reader;
    public char[] buffer;
    public int fillPos = 0;
    public int pendingBackup = 0;

    /**
     * Grows by BUFFER_INCREMENT and moves the token start to index 0. When wrapped, the chars
     * before bufferPos follow the token's tail. Example: length 128, tokenStart 100,
     * bufferPos 10 gives 28 plus 10 chars, so bufferPos and fillPos become 38.
     */
    private void expandBuffer(boolean wrapped) {
        char newbuffer[] = new char[bufferLength + BUFFER_INCREMENT];
        try {
        	if (wrapped) {
	            System.arraycopy(buffer, tokenStart, newbuffer, 0, bufferLength - tokenStart);
	            System.arraycopy(buffer, 0, newbuffer, bufferLength - tokenStart, bufferPos);
	            buffer = newbuffer;
	            fillPos = (bufferPos += (bufferLength - tokenStart));
        	}
        	else{
	            System.arraycopy(buffer, tokenStart, newbuffer, 0, bufferLength - tokenStart);
	            buffer = newbuffer;
	            fillPos = (bufferPos -= tokenStart);
        	}
        } catch (Throwable t) {
            throw new Error(t.getMessage());
        }
        bufferLength += BUFFER_INCREMENT;
        readLimit = bufferLength;
        tokenStart = 0;
    }

    public void fillBuffer() throws IOException {
    	// Read limit reached
    	if (fillPos == readLimit) {
    		// Reached end of buffer
    		if (readLimit == bufferLength) {
    			// Enough space before the token start to wrap around
    			if (tokenStart > BUFFER_INCREMENT) {
    				// Reset buffer and pos
    				fillPos = bufferPos = 0;
    				// Set read limit
    				readLimit = tokenStart;
    			// No token in progress
    			} else if (tokenStart < 0) {
    				// Reset buffer and position
    				fillPos = bufferPos = 0;
    			} else {
    				// Expand buffer
    				expandBuffer(false);
    			}
    		} else if (readLimit > tokenStart) {
    			// Reset read limit
    			readLimit = bufferLength;
    		} else if ((tokenStart - readLimit) < BUFFER_INCREMENT) {
    			// expand buffer with shuffling
    			expandBuffer(true);
    		} else {
    			// Reset read limit
    			readLimit = tokenStart;
    		}
    	}

        // End of input closes the reader and raises IOException. The catch undoes the ++bufferPos
        // in readChar, wrapping -1 to the last index via backup(0). If beginToken was under way,
        // it also anchors tokenStart there.
        try {
            int i;
            if ((i = reader.read(buffer, fillPos, readLimit - fillPos)) == -1) {
                reader.close();
                throw new IOException();
            } else {
                fillPos += i;
                return;
            }
        } catch (IOException ex) {
            bufferPos--;
            backup(0);
            if (tokenStart == -1)
                tokenStart = bufferPos;
            throw ex;
        }
    }

    /**
     * Starts a new token at the next character
     */
    public char beginToken() throws IOException {
        // With tokenStart at -1, fillBuffer may restart at index 0, because no chars need keeping.
        tokenStart = -1;
        char c = readChar();
        tokenStart = bufferPos;
        return c;
    }

    /**
     * Backed-up chars are replayed first and may cross the wrap point. Fresh reads stop at
     * readLimit, which never exceeds bufferLength.
     */
    public char readChar() throws IOException {
        if (pendingBackup > 0) {
            pendingBackup--;
        } else {
            if (++bufferPos >= fillPos)
                fillBuffer();
            return buffer[bufferPos];
        }
        if (++bufferPos == bufferLength)
            bufferPos = 0;
        return buffer[bufferPos];
    }

    public int getEndColumn() {
    	return -1;
    }

    public int getEndLine() {
    	return -1;
    }

    /**
     * Only the position moves; the chars are read again from the buffer. One wrap handles amounts
     * up to bufferLength.
     */
    public void backup(int amount) {
        pendingBackup += amount;
        if ((bufferPos -= amount) < 0)
            bufferPos += bufferLength;
    }

    public BufferedCharReader(Reader r, int startingLine, int startingColumn, int bufferSize) {
        reader = r;
        bufferLength = bufferSize;
        readLimit = bufferSize;
        buffer = new char[bufferSize];
    }

    /**
     * Returns the string from the current token/buffer position
     */
    public String getImage() {
        // A bufferPos below tokenStart means the token wraps. For example, length 128, tokenStart
        // 120 and bufferPos 3 join 8 end chars with 4 start chars.
        if (bufferPos >= tokenStart) {
            return new String(buffer, tokenStart, (bufferPos - tokenStart) + 1);
        } else {
            return (new StringBuffer(new String(buffer, tokenStart, bufferLength - tokenStart))).append(new String(buffer, 0, bufferPos + 1)).toString();
        }
    }

    /**
     * Returns last "len" characters from the buffer, wrapping the buffer
     * as needed
     */
    public char[] getSuffix(int len) {
        // Example: length 128, bufferPos 2 and len 5 copy indices 126 and 127, then 0 to 2.
        char[] localChars = new char[len];
        if (bufferPos + 1 >= len) {
        	// Suffix fits in unwrapped buffer segment
            System.arraycopy(buffer, (bufferPos - len) + 1, localChars, 0, len);
        } else {
        	// Suffix wraps around the end of buffer
            System.arraycopy(buffer, (bufferLength - (len - bufferPos - 1)), localChars, 0, len - bufferPos - 1);
            System.arraycopy(buffer, 0, localChars, len - bufferPos - 1, bufferPos + 1);
        }
        return localChars;
    }
}
