package app.search.parser;

/**
 * Thrown by TokenManager when the input holds a character or word no token kind matches.
 */
public class TokenError extends Error {
    public TokenError(String message) {
        super(message);
    }
}
