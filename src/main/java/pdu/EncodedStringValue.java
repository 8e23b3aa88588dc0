package pdu;

import java.nio.charset.Charset;

import sbm.charset.ShiftJisCharsetProvider;

/**
 * Encoded-string-value of a PDU header: text bytes with the MIBenum number of their charset
 * (0 when none was given, read as UTF-8, which covers the default US-ASCII).
 */
public class EncodedStringValue {
    private final int charset;
    private final byte[] text;

    public EncodedStringValue(int charset, byte[] text) {
        this.charset = charset;
        this.text = text;
    }

    public String getString() {
        return new String(text, charsetOf(charset));
    }

    @Override
    public String toString() {
        return getString();
    }

    static Charset charsetOf(int mibEnum) {
        switch (mibEnum) {
            case 3: return Charset.forName("US-ASCII");
            case 4: return Charset.forName("ISO-8859-1");
            case 17: return new ShiftJisCharsetProvider().charsetForName("Shift_JIS");
            case 18: return Charset.forName("EUC-JP");
            case 39: return Charset.forName("ISO-2022-JP");
            case 1000:
            case 1013: return Charset.forName("UTF-16BE");
            case 1014: return Charset.forName("UTF-16LE");
            case 1015: return Charset.forName("UTF-16");
            case 2026: return Charset.forName("Big5");
            default: return Charset.forName("UTF-8");
        }
    }
}
