package app.mail.encoding;

import java.nio.charset.Charset;

import org.apache.james.mime4j.codec.EncoderUtil;

/**
 * RFC 2047 encoded words for header text, through mime4j.
 */
public class HeaderEncoder {
    public enum TokenType {
        TEXT_TOKEN(EncoderUtil.Usage.TEXT_TOKEN),
        WORD_ENTITY(EncoderUtil.Usage.WORD_ENTITY);

        final EncoderUtil.Usage usage;

        TokenType(EncoderUtil.Usage usage) {
            this.usage = usage;
        }
    }

    public enum Mode {
        B(EncoderUtil.Encoding.B),
        Q(EncoderUtil.Encoding.Q);

        final EncoderUtil.Encoding encoding;

        Mode(EncoderUtil.Encoding encoding) {
            this.encoding = encoding;
        }
    }

    /** True when the text holds characters that a header cannot carry as they are. */
    public static boolean needsEncoding(String text, int usedColumns) {
        return EncoderUtil.hasToBeEncoded(text, usedColumns);
    }

    public static String encodeWord(String text, TokenType type, int usedColumns, Charset charset, Mode mode) {
        return EncoderUtil.encodeEncodedWord(text, type.usage, usedColumns, charset, mode.encoding);
    }
}
