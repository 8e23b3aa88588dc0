package app.search.parser;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads characters from a Reader for TokenManager, keeping what was read so that the
 * tokenizer can step back. Columns count from the given start column.
 */
public class CharStream {
    private final Reader reader;
    private final StringBuilder buffer = new StringBuilder();
    private final int startColumn;
    private int position;

    public CharStream(Reader reader, int startLine, int startColumn) {
        this.reader = reader;
        this.startColumn = startColumn;
    }

    /** The next character, or -1 at the end of the input. */
    public int read() {
        if (position == buffer.length()) {
            int c;
            try {
                c = reader.read();
            } catch (IOException e) {
                throw new TokenError("Cannot read the input: " + e.getMessage());
            }
            if (c == -1) {
                return -1;
            }
            buffer.append((char) c);
        }
        return buffer.charAt(position++);
    }

    public void backup(int amount) {
        position -= amount;
    }

    /** Column of the next character to read. */
    public int getColumn() {
        return startColumn + position;
    }
}
