/*
 * Turns a CharStream into tokens one call at a time. getNextToken skips blanks and comments,
 * records the start column, then reads a digit run, a letter run or one punctuation character. It
 * pushes back the character that ends a run so the next call starts there. Letter runs are
 * classified by wordKind, and input that matches no kind raises a TokenError built by error.
 */
package app.search.parser;

/**
 * Splits the input into the tokens QueryParser consumes. Blanks and parenthesised comments
 * (which may nest and hold backslash-quoted characters) are skipped; day, month and zone names
 * match in any case. A character no token starts with raises TokenError.
 */
public class TokenManager implements ParserConstants {
    /**
     * Order matters here. The seven days and then the twelve months map to FIRST_DAY + index, so
     * "jan" at index 7 gives 11 (FIRST_MONTH) and "dec" gives 22.
     */
    private static final String[] WORDS = {
        "mon", "tue", "wed", "thu", "fri", "sat", "sun",
        "jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec"
    };
    /**
     * Mapped to FIRST_ZONE + index in the same way, so "pdt" at index 9 gives 34.
     */
    private static final String[] ZONES = {
        "ut", "gmt", "est", "edt", "cst", "cdt", "mst", "mdt", "pst", "pdt"
    };

    private final CharStream stream;

    public TokenManager(CharStream stream) {
        this.stream = stream;
    }

    public Token getNextToken() {
        skipBlanksAndComments();
        Token token = new Token();
        // Taken before the first character is read, so it is the column where the token starts.
        token.beginColumn = stream.getColumn();
        int c = stream.read();
        if (c == -1) {
            token.kind = EOF;
            token.image = "";
            return token;
        }
        StringBuilder image = new StringBuilder().append((char) c);
        if (c >= '0' && c <= '9') {
            for (int d = stream.read(); d != -1; d = stream.read()) {
                if (d < '0' || d > '9') {
                    // Pushes back the non-digit so the next token starts on it. At end of input,
                    // read does not advance, so no backup is needed there.
                    stream.backup(1);
                    break;
                }
                image.append((char) d);
            }
            token.kind = DIGITS;
        } else if (isLetter(c)) {
            for (int d = stream.read(); d != -1; d = stream.read()) {
                if (!isLetter(d)) {
                    stream.backup(1);
                    break;
                }
                image.append((char) d);
            }
            token.kind = wordKind(image.toString(), token.beginColumn);
        } else if (c == '+' || c == '-') {
            token.kind = OFFSETDIR;
        } else if (c == ',') {
            token.kind = COMMA;
        } else if (c == ':') {
            token.kind = COLON;
        } else if (c == '\r') {
            // Carriage return and line feed are not skipped as blanks; they come back as kinds 1
            // and 2.
            token.kind = 1;
        } else if (c == '\n') {
            token.kind = 2;
        } else {
            throw error(token.beginColumn, image.toString());
        }
        token.image = image.toString();
        return token;
    }

    private static boolean isLetter(int c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    private static int wordKind(String word, int column) {
        String lower = word.toLowerCase(java.util.Locale.US);
        for (int i = 0; i < WORDS.length; i++) {
            if (WORDS[i].equals(lower)) {
                return FIRST_DAY + i;
            }
        }
        for (int i = 0; i < ZONES.length; i++) {
            if (ZONES[i].equals(lower)) {
                return FIRST_ZONE + i;
            }
        }
        // A single letter other than J is a military zone
        if (lower.length() == 1 && lower.charAt(0) != 'j') {
            return MILITARY_ZONE;
        }
        throw error(column, word);
    }

    private static TokenError error(int column, String text) {
        return new TokenError("Lexical error at column " + column + ". Encountered: \"" + text + "\"");
    }

    private void skipBlanksAndComments() {
        int depth = 0;
        // depth counts unclosed parentheses, so "(a (b) c)" is skipped whole. Inside a comment a
        // backslash consumes the next character, so an escaped parenthesis does not change depth.
        for (int c = stream.read(); c != -1; c = stream.read()) {
            if (c == '(') {
                depth++;
            } else if (depth > 0 && c == ')') {
                depth--;
            } else if (depth > 0 && c == '\\') {
                stream.read();
            } else if (depth == 0 && c != ' ' && c != '\t') {
                stream.backup(1);
                return;
            }
        }
        if (depth > 0) {
            throw new TokenError("Lexical error at column " + stream.getColumn() + ". Unterminated comment");
        }
    }
}
