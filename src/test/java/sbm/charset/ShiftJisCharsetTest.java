package sbm.charset;

import static org.junit.Assert.*;

import java.nio.charset.Charset;
import org.junit.Test;

public class ShiftJisCharsetTest {
    private final Charset sjis = new ShiftJisCharsetProvider().charsetForName("x-sjis");

    @Test public void roundTripsKanjiWindowsCharsAndPictograms() {
        // kanji, CP932-only characters (wave dash, circled one) and the carrier's sun pictogram
        String text = "漢字かなABC～①\uE04A";
        byte[] bytes = text.getBytes(sjis);
        assertEquals(text, new String(bytes, sjis));
        // the pictogram takes the carrier's code, the wave dash the Shift_JIS one
        int n = bytes.length;
        assertEquals(0xF9, bytes[n - 2] & 0xff);
        assertEquals(0x8B, bytes[n - 1] & 0xff);
        assertEquals(0x81, bytes[n - 6] & 0xff);
        assertEquals(0x60, bytes[n - 5] & 0xff);
        // plain kanji are encoded as the platform's Shift_JIS does
        assertArrayEquals("漢字".getBytes(Charset.forName("Shift_JIS")), "漢字".getBytes(sjis));
    }
}
