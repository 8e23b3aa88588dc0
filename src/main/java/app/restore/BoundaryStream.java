package app.restore;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes bytes through. While enabled, it reports end of stream at the line break before END:VBODY
 * and CR LF (the writers put the body's last line break there), matched in either letter case,
 * with spaces or tabs allowed before each token.
 */
public class BoundaryStream extends InputStream {

    private static final String[] boundaryTokens =
            new String[]{"\r\n", "END", ":", "VBODY", "\r\n"};

    private boolean enabled;

    private boolean matched;

    private int tokenIndex;

    private int charIndex;

    private InputStream source;

    public BoundaryStream(InputStream in) {
        super();
        this.setEnabled(false);
        source = new BufferedInputStream(in);
    }

    /**
     * Get the next char in boundary tokens.
     */
    private char nextBoundaryChar() {
        char c = boundaryTokens[tokenIndex].charAt(charIndex++);
        if (boundaryTokens[tokenIndex].length() == charIndex) {
            tokenIndex++;
            charIndex = 0;
        }
        if (tokenIndex == boundaryTokens.length) {
            matched = true;
        }
        return c;
    }

    /**
     * Judge whether the next char in boundary tokens is matched with the input.
     */
    private boolean matchesBoundaryChar(int c) {
        char bc = nextBoundaryChar();
        return c == bc || c == Character.toLowerCase(bc);
    }

    /**
     * Spaces and tabs before a boundary token are skipped.
     */
    private boolean isFoldingWhitespace(int c) {
        return (c == ' ' || c == '\t') && charIndex == 0;
    }

    private void resetMatch() {
        tokenIndex = charIndex = 0;
        matched = false;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        resetMatch();
    }

    @Override
    public int read() throws IOException {
        // Once matched, every read returns -1 until setEnabled resets the match.
        if (matched && enabled) {
            return -1;
        }
        int c = source.read();
        if (enabled) {
            // The lookahead after c is rewound on a mismatch, so the caller still gets those
            // bytes. On a match it stays consumed, so reading resumes after the boundary line.
            source.mark(8192);
            int next = c;
            // The match may start at any byte, not only at the start of a line.
            while (isFoldingWhitespace(next) ||
                    matchesBoundaryChar(next)) {
                if (matched) {
                    return -1;
                }
                next = source.read();
            }
            resetMatch();
            source.reset();
        }
        return c;
    }

}
