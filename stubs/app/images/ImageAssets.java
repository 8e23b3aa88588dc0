// Stand-in for the ad SDK's built-in button images (not served): plain solid squares, one colour each
// (sound on, sound off, the native player's toggle).
package app.images;

import android.graphics.Bitmap;
import android.graphics.Color;

public final class ImageAssets {
    private ImageAssets() {
    }

    private static Bitmap square(int color) {
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    public static Bitmap firstBitmap() {
        return square(Color.rgb(0x2E, 0x7D, 0x32));
    }

    public static Bitmap secondBitmap() {
        return square(Color.rgb(0x75, 0x75, 0x75));
    }

    public static Bitmap thirdBitmap() {
        return square(Color.rgb(0x15, 0x65, 0xC0));
    }
}
