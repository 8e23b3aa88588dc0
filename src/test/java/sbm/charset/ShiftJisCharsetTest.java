package sbm.charset;

import static org.junit.Assert.*;

import java.nio.charset.Charset;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The decoder logs a bad byte through android.util.Log, which needs the Android runtime.
@RunWith(RobolectricTestRunner.class)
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

    @Test public void strayByteIsReplacedWithoutLosingItsNeighbours() {
        // a stray 0x80 before a letter and the sun pictogram; a cut-off kanji after 亜
        assertEquals("\uFFFDA\uE04A", new String(new byte[] {(byte) 0x80, 0x41, (byte) 0xF9, (byte) 0x8B}, sjis));
        assertEquals("亜\uFFFD", new String(new byte[] {(byte) 0x88, (byte) 0x9F, (byte) 0x81}, sjis));
    }
}
