package app.search.parser;

/**
 * One token: its kind (see ParserConstants), its text, and where it starts. next links the
 * tokens the parser has looked ahead at.
 */
public class Token {
    public int kind;
    public int beginColumn;
    public String image;
    public Token next;
}
