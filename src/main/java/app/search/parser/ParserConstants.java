package app.search.parser;

/**
 * Token kinds of the date-time syntax QueryParser reads (RFC 822 style: "Tue, 15 Dec 2026 20:28:14 +0900").
 * tokenImage holds one printable name a kind, used in error messages.
 */
public interface ParserConstants {

    int EOF = 0;
    int COMMA = 3;
    int FIRST_DAY = 4;
    int FIRST_MONTH = 11;
    int COLON = 23;
    int OFFSETDIR = 24;
    int FIRST_ZONE = 25;
    int MILITARY_ZONE = 35;
    int WS = 36;
    int COMMENT = 37;
    int DIGITS = 46;
    int ANY = 48;

    String[] tokenImage = {
        "<EOF>", "\"\\r\"", "\"\\n\"", "\",\"",
        "\"Mon\"", "\"Tue\"", "\"Wed\"", "\"Thu\"", "\"Fri\"", "\"Sat\"", "\"Sun\"",
        "\"Jan\"", "\"Feb\"", "\"Mar\"", "\"Apr\"", "\"May\"", "\"Jun\"",
        "\"Jul\"", "\"Aug\"", "\"Sep\"", "\"Oct\"", "\"Nov\"", "\"Dec\"",
        "\":\"", "<OFFSETDIR>",
        "\"UT\"", "\"GMT\"", "\"EST\"", "\"EDT\"", "\"CST\"", "\"CDT\"", "\"MST\"", "\"MDT\"", "\"PST\"", "\"PDT\"",
        "<MILITARY_ZONE>", "<WS>", "\"(\"", "\")\"", "<COMMENT>", "\"(\"", "\")\"", "<NESTED_COMMENT>",
        "<QUOTEDPAIR>", "<QUOTEDPAIR>", "<QUOTEDPAIR>", "<DIGITS>", "<QUOTEDPAIR>", "<ANY>"
    };
}
