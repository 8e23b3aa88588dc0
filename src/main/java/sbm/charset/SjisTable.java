package sbm.charset;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.HashMap;
import java.util.Map;

/**
 * The carrier's Shift_JIS: the platform Shift_JIS plus the two-byte codes where it differs from
 * it, which ShiftJisEncoder and ShiftJisDecoder look up here.
 * <ul>
 * <li>The Windows (CP932) codes and characters: NEC and IBM extension rows, and the characters
 * CP932 maps differently (～ ∥ － ￠ ￡ ￢). They are read at run time from the platform's own
 * windows-31j charset, compared with its Shift_JIS.</li>
 * <li>The carrier's pictograms: six blocks of Unicode private-use characters (U+E001 and on)
 * at fixed Shift_JIS code ranges (lead bytes F7, F9 and FB).</li>
 * </ul>
 * The other user-defined rows (lead bytes F0 to F9) stay unmapped.
 */
public class SjisTable extends Charset {

    public enum TableMode { ENCODE, DECODE }

    /** Pictogram blocks: first Unicode character, first Shift_JIS code, number of characters. */
    private static final int[][] PICTOGRAM_BLOCKS = {
        {0xE001, 0xF941, 90}, {0xE101, 0xF741, 90}, {0xE201, 0xF7A1, 90},
        {0xE301, 0xF9A1, 77}, {0xE401, 0xFB41, 76}, {0xE501, 0xFBA1, 62},
    };

    private static Map<Character, Character> encodeTable;
    private static Map<Character, Character> decodeTable;

    public SjisTable(String canonicalName, String[] aliases) {
        super(canonicalName, aliases);
    }

    @Override
    public boolean contains(Charset cs) {
        return cs instanceof SjisTable || Charset.forName("Shift_JIS").contains(cs);
    }

    @Override
    public CharsetDecoder newDecoder() {
        return new ShiftJisDecoder(this);
    }

    @Override
    public CharsetEncoder newEncoder() {
        return new ShiftJisEncoder(this);
    }

    /**
     * Fills map for the given direction: Unicode character to two-byte code for ENCODE, code to
     * character for DECODE.
     */
    public static void populate(HashMap<Character, Character> map, TableMode mode) {
        synchronized (SjisTable.class) {
            if (encodeTable == null) {
                build();
            }
        }
        map.putAll(mode == TableMode.ENCODE ? encodeTable : decodeTable);
    }

    private static void build() {
        Map<Character, Character> encode = new HashMap<Character, Character>();
        Map<Character, Character> decode = new HashMap<Character, Character>();
        for (int[] block : PICTOGRAM_BLOCKS) {
            int lead = block[1] >> 8;
            int trail = block[1] & 0xff;
            for (int i = 0; i < block[2]; i++, trail++) {
                if (trail == 0x7f) {
                    trail++;
                }
                char code = (char) (lead << 8 | trail);
                encode.put((char) (block[0] + i), code);
                decode.put(code, (char) (block[0] + i));
            }
        }

        CharsetDecoder windows = reporting(Charset.forName("windows-31j").newDecoder());
        CharsetEncoder windowsEncoder = Charset.forName("windows-31j").newEncoder();
        CharsetDecoder sjis = reporting(Charset.forName("Shift_JIS").newDecoder());
        CharsetEncoder sjisEncoder = Charset.forName("Shift_JIS").newEncoder();
        for (int lead = 0x81; lead <= 0xfc; lead++) {
            if (lead == 0xa0) {
                lead = 0xe0;
            } else if (lead == 0xf0) {
                lead = 0xfa;
            }
            for (int trail = 0x40; trail <= 0xfc; trail++) {
                char code = (char) (lead << 8 | trail);
                if (trail == 0x7f || decode.containsKey(code)) {
                    continue;
                }
                byte[] bytes = {(byte) lead, (byte) trail};
                String c = decodeOne(windows, bytes);
                if (c == null || c.length() != 1 || c.equals(decodeOne(sjis, bytes))) {
                    continue;
                }
                char ch = c.charAt(0);
                decode.put(code, ch);
                if (!sjisEncoder.canEncode(ch) && (!encode.containsKey(ch) || isCanonical(windowsEncoder, ch, bytes))) {
                    encode.put(ch, code);
                }
            }
        }
        encodeTable = encode;
        decodeTable = decode;
    }

    private static CharsetDecoder reporting(CharsetDecoder decoder) {
        return decoder.onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
    }

    private static String decodeOne(CharsetDecoder decoder, byte[] bytes) {
        try {
            return decoder.decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            return null;
        }
    }

    private static boolean isCanonical(CharsetEncoder encoder, char ch, byte[] bytes) {
        try {
            ByteBuffer encoded = encoder.encode(CharBuffer.wrap(new char[] {ch}));
            return encoded.equals(ByteBuffer.wrap(bytes));
        } catch (CharacterCodingException e) {
            return false;
        }
    }
}
