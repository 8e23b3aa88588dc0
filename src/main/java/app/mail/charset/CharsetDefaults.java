package app.mail.charset;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The charset of header text when the compose charset is not available.
 */
public class CharsetDefaults {
    public static Charset fallbackCharset = StandardCharsets.UTF_8;
}
