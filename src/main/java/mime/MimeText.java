package mime;

import org.apache.james.mime4j.codec.EncoderUtil;

/**
 * RFC 2047 encoding of display names and words, through mime4j.
 */
public class MimeText {
    public enum Mode {
        TEXT_TOKEN(EncoderUtil.Usage.TEXT_TOKEN),
        WORD_ENTITY(EncoderUtil.Usage.WORD_ENTITY);

        final EncoderUtil.Usage usage;

        Mode(EncoderUtil.Usage usage) {
            this.usage = usage;
        }
    }

    /** A display name as a quoted string or encoded words, as its characters need. */
    public static String encodePhrase(String text) {
        return EncoderUtil.encodeAddressDisplayName(text);
    }

    public static boolean needsEncoding(String text, int usedColumns) {
        return EncoderUtil.hasToBeEncoded(text, usedColumns);
    }

    public static String encodeWords(String text, Mode mode) {
        return EncoderUtil.encodeEncodedWord(text, mode.usage);
    }
}
