/*
 * Makes one Shift_JIS charset, built by SjisTable with a fixed alias list, available to Java
 * charset lookup by name or by iteration.
 */
package sbm.charset;

import java.nio.charset.Charset;
import java.nio.charset.spi.CharsetProvider;
import java.util.Arrays;
import java.util.Iterator;

public class ShiftJisCharsetProvider extends CharsetProvider
{
    private static final String[] ALIASES = {
        "ms_kanji",
        "csshiftjis",
        "shift-jis",
        "x-sjis",
        "sjis"
    };
    
    private Charset charset;

    public ShiftJisCharsetProvider() {
        charset = new SjisTable("Shift_JIS", ALIASES);
    }
    
    @Override
    public Charset charsetForName(String charsetName) {
        // Every ALIASES entry is lowercase, so lowercasing the argument makes alias matches ignore
        // case, like the name match.
        if (charset.name().equalsIgnoreCase(charsetName) || 
            charset.aliases().contains(charsetName.toLowerCase())) {
            return charset;
        } else {
            return null;
        }
    }

    @Override
    public Iterator<Charset> charsets() {
        // Yields the one instance that charsetForName returns.
        return Arrays.asList(new Charset[]{charset}).iterator();
    }
}
