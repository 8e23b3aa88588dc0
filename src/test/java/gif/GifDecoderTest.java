package gif;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import java.io.ByteArrayInputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GifDecoderTest {
    /** A 2x1 GIF: a red pixel, then a blue one (LZW codes clear, 0, 1, end). */
    private static final byte[] RED_BLUE = {
        'G', 'I', 'F', '8', '9', 'a', 2, 0, 1, 0, (byte) 0x80, 0, 0,
        (byte) 0xFF, 0, 0, 0, 0, (byte) 0xFF,
        0x2C, 0, 0, 0, 0, 2, 0, 1, 0, 0,
        2, 2, 0x44, 0x0A, 0,
        0x3B };

    @Test public void decodesFramePixels() throws Exception {
        GifDecoder decoder = GifDecoder.decode(new ByteArrayInputStream(RED_BLUE));
        assertEquals(2, decoder.getWidth());
        assertEquals(1, decoder.getHeight());
        assertEquals(1, decoder.getFrameCount());
        Bitmap frame = decoder.getFrames()[0];
        assertEquals(Color.RED, frame.getPixel(0, 0));
        assertEquals(Color.BLUE, frame.getPixel(1, 0));
    }

    @Test public void recognisesSignature() {
        assertTrue(GifDecoder.isGif(new ByteArrayInputStream(RED_BLUE)));
        assertFalse(GifDecoder.isGif(new ByteArrayInputStream("PNG....".getBytes())));
    }
}
