/*
 * A recursive-descent parser that reads characters through CharStream and TokenManager and builds
 * one DateTimeValue. parseRoot drives it, and parseQuery accepts an optional text token of kind 4
 * to 10 followed by kind 3. parseAtom then reads an integer, a month keyword and a literal, and
 * parseRange reads offset, count, an optional limit, and a signed value or named zone. Each choice
 * point peeks one token through currentKind and fetchKind, and consume advances. When a step
 * fails, stateAtLevel and generation let generateError list the kinds that were acceptable.
 */
package app.search.parser;

import app.date.DateTimeValue;

import java.io.Reader;
import java.util.Vector;

public class QueryParser
    implements ParserConstants
{

    public QueryParser(Reader reader)
    {
        expectedSets = new Vector();
        rejectedKind = -1;
        stateAtLevel = new int[7];
        stream = new CharStream(reader, 1, 1);
        tokenManager = new TokenManager(stream);
        token = new Token();
        currentKind = -1;
        generation = 0;
        for(int i = 0; i < 7; i++)
            stateAtLevel[i] = -1;

    }
    
      private static int categoryOf(char c) {
          return 0;
      }

    /**
     * Reuses token.next if it was already fetched and clears the cached lookahead kind. On a match
     * generation rises, which makes older stateAtLevel marks stale. On a mismatch token is
     * restored, so the error reports the last accepted token, and the expected kind goes to
     * generateError.
     */
    private final Token consume(int i)
        throws ParseException
    {
        Token token2 = token;
        Token token1;
        if((token1 = token2.next) == null)
            token1 = token2.next = tokenManager.getNextToken();
        token = token1;
        currentKind = -1;
        if(token.kind == i)
        {
            generation++;
            return token;
        } else
        {
            token = token2;
            rejectedKind = i;
            throw generateError();
        }
    }

    // Bits of the token kinds 0-31 expected at each choice point
    private static void initFirstMasks()
    {
        // Bit k marks kind k. For example, level 3 sets bits 11 to 22, the month kinds of
        // parseMonth, and level 4 sets only bit 23.
        firstMasks = (new int[] {
            2, 0x7f0, 0x7f0, 0x7ff800, 0x800000, 0xff000000, 0xfe000000
        });
    }

    // Bits of the token kinds 32 and above expected at each choice point
    private static void initSecondMasks()
    {
        // The value 15 sets bits 0 to 3, which stand for kinds 32 to 35, the rest of the zone
        // kinds.
        secondMasks = (new int[] {
            0, 0, 0, 0, 0, 15, 15
        });
    }

    /**
     * Peeks at the next kind without consuming it and links any freshly read token as token.next
     * for consume to reuse. The result stays cached in currentKind until consume clears it.
     */
    private final int fetchKind()
    {
        Token token2 = token;
        Token token1;
        if((nextToken = token1 = token2.next) == null)
            token1 = token2.next = tokenManager.getNextToken();
        return currentKind = token1.kind;
    }

    private static int tokenToInt(Token token)
    {
        // Text that is not a decimal number throws NumberFormatException, not ParseException.
        return Integer.parseInt(token.image, 10);
    }

    public final Atom parseAtom()
        throws ParseException
    {
        int position = parseIntToken();
        int number = parseMonth();
        String text = parseLiteral();
        return new Atom(text, number, position);
    }

    public final DateTimeValue parseQuery()
        throws ParseException
    {
        // Kinds 4 to 10 start a text prefix, which is consumed with its kind-3 token and then
        // discarded. Any other kind skips the prefix and marks level 1, so kinds 4 to 10 are
        // listed as expected if parseAtom then fails on this same token.
        switch(currentKind != -1 ? currentKind : fetchKind())
        {
        default:
            stateAtLevel[1] = generation;
            break;

        case 4: // '\004'
        case 5: // '\005'
        case 6: // '\006'
        case 7: // '\007'
        case 8: // '\b'
        case 9: // '\t'
        case 10: // '\n'
            parseText();
            consume(3);
            break;
        }
        Atom atom;
        RangeSpec r;
        return new DateTimeValue((atom = parseAtom()).getText(), atom.getNumber(), atom.getPosition(), (r = parseRange()).getMajor(), r.getMinor(), r.getExponent(), r.getSign());
    }

    public final int parseIntToken()
        throws ParseException
    {
        return tokenToInt(consume(46));
    }

    public final String parseText()
        throws ParseException
    {
        byte byte1;
        switch(currentKind != -1 ? currentKind : fetchKind())
        {
        case 4: // '\004'
            byte1 = 4;
            break;

        case 5: // '\005'
            byte1 = 5;
            break;

        case 6: // '\006'
            byte1 = 6;
            break;

        case 7: // '\007'
            byte1 = 7;
            break;

        case 8: // '\b'
            byte1 = 8;
            break;

        case 9: // '\t'
            byte1 = 9;
            break;

        case 10: // '\n'
            byte1 = 10;
            break;

        default:
            stateAtLevel[2] = generation;
            // Asking for kind -1 makes consume fail, and generateError ignores a rejected kind of
            // -1. The thrown error therefore lists only the kinds masked for the level marked just
            // before.
            consume(-1);
            throw new ParseException();
        }
        consume(byte1);
        return token.image;
    }

    // Collects the token kinds that would have been accepted at the current position
    public ParseException generateError()
    {
        // The kind consume last rejected is reported and then cleared, so it is not reported
        // twice. Each level whose mark equals generation failed at this very token and adds its
        // mask bits. Each kind becomes its own one-element sequence; a failure in parseMonth, for
        // example, lists kinds 11 to 22.
        expectedSets.removeAllElements();
        boolean as[] = new boolean[49];
        for(int i = 0; i < 49; i++)
            as[i] = false;

        if(rejectedKind >= 0)
        {
            as[rejectedKind] = true;
            rejectedKind = -1;
        }
        for(int j = 0; j < 7; j++)
        {
            if(stateAtLevel[j] != generation)
                continue;
            for(int k = 0; k < 32; k++)
            {
                if((firstMasks[j] & 1 << k) != 0)
                    as[k] = true;
                if((secondMasks[j] & 1 << k) != 0)
                    as[k + 32] = true;
            }

        }

        for(int l = 0; l < 49; l++)
            if(as[l])
            {
                lastSet = new int[1];
                lastSet[0] = l;
                expectedSets.addElement(lastSet);
            }

        int ai[][] = new int[expectedSets.size()][];
        for(int i1 = 0; i1 < expectedSets.size(); i1++)
            ai[i1] = (int[])expectedSets.elementAt(i1);

        return new ParseException(token, ai, ParserConstants.tokenImage);
    }

    public final int parseOffset()
        throws ParseException
    {
        return tokenToInt(consume(46));
    }

    public final int parseCount()
        throws ParseException
    {
        return tokenToInt(consume(46));
    }

    public final int parseMonth()
        throws ParseException
    {
        // Kinds 11 to 22 map in order to months 1 to 12, so kind 14, for example, gives 4.
        int i = currentKind != -1 ? currentKind : fetchKind();
        switch(i)
        {
        case 11: // '\013'
            consume(11);
            return 1;

        case 12: // '\f'
            consume(12);
            return 2;

        case 13: // '\r'
            consume(13);
            return 3;

        case 14: // '\016'
            consume(14);
            return 4;

        case 15: // '\017'
            consume(15);
            return 5;

        case 16: // '\020'
            consume(16);
            return 6;

        case 17: // '\021'
            consume(17);
            return 7;

        case 18: // '\022'
            consume(18);
            return 8;

        case 19: // '\023'
            consume(19);
            return 9;

        case 20: // '\024'
            consume(20);
            return 10;

        case 21: // '\025'
            consume(21);
            return 11;

        case 22: // '\026'
            consume(22);
            return 12;
        }
        stateAtLevel[3] = generation;
        consume(-1);
        throw new ParseException();
    }

    // Hour offset of a named zone, returned as hhmm
    public final int parseZone()
        throws ParseException
    {
        int i;
        switch(currentKind != -1 ? currentKind : fetchKind())
        {

        // Each zone kind maps to a signed hour count; kind 27, for example, gives -5, returned as
        // -500.
        case 25: // '\031'
            consume(25);
            i = 0;
            break;

        case 26: // '\032'
            consume(26);
            i = 0;
            break;

        case 27: // '\033'
            consume(27);
            i = -5;
            break;

        case 28: // '\034'
            consume(28);
            i = -4;
            break;

        case 29: // '\035'
            consume(29);
            i = -6;
            break;

        case 30: // '\036'
            consume(30);
            i = -5;
            break;

        case 31: // '\037'
            consume(31);
            i = -7;
            break;

        case 32: // ' '
            consume(32);
            i = -6;
            break;

        case 33: // '!'
            consume(33);
            i = -8;
            break;

        case 34: // '"'
            consume(34);
            i = -7;
            break;

        case 35: // '#'
            // For kind 35 the hour count comes from categoryOf applied to the token's first
            // character.
            final Token token1 = consume(35);
            char c = token1.image.charAt(0);
            final int j = categoryOf(c);
            i = j;
            break;

        default:
            stateAtLevel[6] = generation;
            consume(-1);
            throw new ParseException();
        }
        return i * 100;
    }

    public final DateTimeValue parseRoot()
        throws ParseException
    {
        final DateTimeValue p = parseQuery();
        // The query must be the whole input, so kind 0 must follow or consume throws.
        consume(0);
        return p;
    }

    public final int parseLimit()
        throws ParseException
    {
        return tokenToInt(consume(46));
    }

    public final RangeSpec parseRange()
        throws ParseException
    {
        // A kind-23 token separates offset from count, and a second kind-23 token introduces the
        // limit. Without it the limit is 0, and level 4 is marked so kind 23 is listed if
        // parseSignedValue then fails.
        int i = parseOffset();
        consume(23);
        int j = parseCount();
        int k;
        if((k = currentKind != -1 ? currentKind : fetchKind()) != 23)
        {
            stateAtLevel[4] = generation;
            k = 0;
        } else
        {
            consume(23);
            k = parseLimit();
        }
        return new RangeSpec(i, j, k, parseSignedValue());
    }

    public final String parseLiteral()
        throws ParseException
    {
        return consume(46).image;
    }

    public final int parseSignedValue()
        throws ParseException
    {
        int i;
        switch(currentKind != -1 ? currentKind : fetchKind())
        {
        default:
            stateAtLevel[5] = generation;
            consume(-1);
            throw new ParseException();

        case 24: // '\030'
            Token token1 = consume(24);
            // A kind-24 token reading "-" negates the integer after it, and any other sign text
            // keeps it positive; "-" then "30", for example, gives -30.
            int i1 = token1.image.equals("-") ? -1 : 1;
            i = i1 * tokenToInt(consume(46));
            break;

        case 25: // '\031'
        case 26: // '\032'
        case 27: // '\033'
        case 28: // '\034'
        case 29: // '\035'
        case 30: // '\036'
        case 31: // '\037'
        case 32: // ' '
        case 33: // '!'
        case 34: // '"'
        case 35: // '#'
            // Kinds 25 to 35 go to parseZone, so the result is in hundreds, such as -500.
            i = parseZone();
            break;
        }
        return i;
    }

    private static int firstMasks[];
    private static int secondMasks[];
    private int lastSet[];
    private Vector expectedSets;
    private int rejectedKind;
    private final int stateAtLevel[];
    private int generation;
    /**
     * Holds the kind of the token after token, or -1 when it has not been fetched since the last
     * consume.
     */
    private int currentKind;
    public Token token;
    public Token nextToken;
    public TokenManager tokenManager;
    CharStream stream;

    static 
    {
        initFirstMasks();
        initSecondMasks();
    }

    /**
     * Holds parseRange's results in the order they are read: offset, count, limit, then signed
     * value.
     */
    private static class RangeSpec
    {

        public int getMajor()
        {
            return major;
        }

        public int getMinor()
        {
            return minor;
        }

        public int getExponent()
        {
            return exponent;
        }

        public int getSign()
        {
            return sign;
        }

        private int major;
        private int minor;
        private int exponent;
        private int sign;

        public RangeSpec(int i, int j, int k, int x)
        {
            major = i;
            minor = j;
            exponent = k;
            sign = x;
        }
    }

    private static class Atom
    {

        public int getPosition()
        {
            return position;
        }

        public int getNumber()
        {
            return number;
        }

        public String getText()
        {
            return text;
        }

        private String text;
        private int number;
        private int position;

        public Atom(String text, int i, int j)
        {
            this.text = text;
            number = i;
            position = j;
        }
    }

}
