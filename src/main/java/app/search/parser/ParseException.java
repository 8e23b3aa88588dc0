/*
 * Carries a syntax error message. The three-argument constructor builds its text from the token
 * where parsing failed and the printable names of the kinds that were acceptable, and keeps those
 * pieces in public fields.
 */
package app.search.parser;

/**
 * A syntax error. The three-argument form names the token found and the kinds that would have
 * been accepted there.
 */
public class ParseException extends Exception {
    public Token currentToken;
    public int[][] expectedTokenSequences;
    public String[] tokenImage;

    public ParseException() {
        super();
    }

    public ParseException(String message) {
        super(message);
    }

    public ParseException(Token currentToken, int[][] expectedTokenSequences, String[] tokenImage) {
        super(message(currentToken, expectedTokenSequences, tokenImage));
        this.currentToken = currentToken;
        this.expectedTokenSequences = expectedTokenSequences;
        this.tokenImage = tokenImage;
    }

    private static String message(Token current, int[][] expected, String[] images) {
        // The failing token is the one after current when the parser has looked ahead; otherwise
        // it is current itself.
        Token found = current.next != null ? current.next : current;
        StringBuilder sb = new StringBuilder("Encountered ");
        sb.append(found.kind == ParserConstants.EOF ? images[0] : "\"" + found.image + "\"");
        sb.append(" at column ").append(found.beginColumn).append(". Was expecting ");
        sb.append(expected.length == 1 ? "" : "one of ");
        for (int i = 0; i < expected.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            // Names within one sequence are joined with no separator, and sequences are joined
            // with commas. For example, {{COMMA},{COLON}} gives: one of ",", ":".
            for (int kind : expected[i]) {
                sb.append(images[kind]);
            }
        }
        return sb.toString();
    }
}
