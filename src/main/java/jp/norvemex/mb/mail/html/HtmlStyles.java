/*
 * Converts between pixel font sizes and the seven HTML font sizes, and parses and formats colors.
 * Size step n is fontScale times fontScaleSteps[n - 1], truncated to an int. The static fontScale
 * is the profile font scale multiplied by MessageUtil's edit text size. Every method that takes a
 * Context refreshes it, but findFontSizeIndex only reads it, so its result depends on an earlier
 * call with a Context.
 */
package jp.norvemex.mb.mail.html;

import android.content.Context;

import mail.util.MessageUtil;
import app.prefs.ProfileSettingManager;

import java.util.HashMap;

public class HtmlStyles {
    /**
     * There are seven multipliers, indexed by HTML size minus 1, and size 3 is the 1.0 step.
     */
    private static final float[] fontScaleSteps = { 0.75f, 0.85f, 1.0f, 1.2f, 1.5f,
            1.75f, 2.0f };
    private static HashMap<String, Integer> namedColors = createNamedColors();
    /**
     * This stays 0 until updateFontScale first runs.
     */
    private static float fontScale;

    private static HashMap<String, Integer> createNamedColors() {
        HashMap<String, Integer> namedColors = new HashMap<String, Integer>();

        namedColors.put("aqua", 0x00ffff);
        namedColors.put("black", 0x000000);
        namedColors.put("blue", 0x0000ff);
        namedColors.put("fuchsia", 0xff00ff);
        namedColors.put("green", 0x008000);
        namedColors.put("gray", 0x808080);
        namedColors.put("grey", 0x808080);
        namedColors.put("lime", 0x00ff00);
        namedColors.put("maroon", 0x800000);
        namedColors.put("navy", 0x000080);
        namedColors.put("olive", 0x808000);
        namedColors.put("purple", 0x800080);
        namedColors.put("red", 0xff0000);
        namedColors.put("silver", 0xc0c0c0);
        namedColors.put("teal", 0x008080);
        namedColors.put("white", 0xffffff);
        namedColors.put("yellow", 0xffff00);

        return namedColors;
    }

    /**
     * Returns -1 for null or unparseable input. Names are matched case-insensitively and returned
     * without an alpha byte. Any other text goes to Integer.decode, so "#ff0000" and "0xff0000"
     * both give 0xff0000.
     */
    public static int parseColor(String colorString) {
        int color = 0xff000000;
        if (colorString == null) {
            return -1;
        }
        Integer namedColor = namedColors.get(colorString.toLowerCase());
        if (namedColor != null) {
            return namedColor;
        }
        try {
            color = Integer.decode(colorString);
        } catch (NumberFormatException e) {
            return -1;
        }

        return color;
    }

    public static float getLargeScale(Context context) {
        updateFontScale(context);
        return fontScaleSteps[4];
    }

    public static float getMediumScale(Context context) {
        updateFontScale(context);
        return fontScaleSteps[2];
    }

    public static float getSmallScale(Context context) {
        updateFontScale(context);
        return fontScaleSteps[0];
    }

    /**
     * The size is clamped to 1 to 7. Example: with fontScale 21, size 4 gives 21 × 1.2 = 25.2,
     * which truncates to 25, and size 9 is treated as 7, giving 42.
     */
    public static int getFontSizePx(Context context, int relativeSize) {
        if (relativeSize > 7) {
            relativeSize = 7;
        }
        if (relativeSize < 1) {
            relativeSize = 1;
        }
        updateFontScale(context);
        float scale = fontScaleSteps[relativeSize - 1];
        return (int) (fontScale * scale);
    }

    public static String toHexColor(int color) {
        // The alpha byte is masked off and the value is padded to six digits. Example: 0xFF0000FF
        // gives "ff", then "#0000ff".
        String s = Integer.toHexString(color & 0xffffff);
        while (s.length() < 6) {
            s = "0" + s;
        }
        return "#" + s;
    }

    /**
     * Only an exact pixel match counts, and no match falls back to 3. Example: with fontScale 20
     * the steps are 15, 17, 20, 24, 30, 35 and 40, so 24 gives 4 and 25 gives 3.
     */
    public static int findFontSizeIndex(int fontSize) {
        int relativeSize = 3;
        for (int i = 0; i < fontScaleSteps.length; i++) {
            float scale = fontScaleSteps[i];
            int px = (int) (fontScale * scale);
            if (px == fontSize) {
                relativeSize = i + 1;
                break;
            }
        }

        return relativeSize;
    }

    private static void updateFontScale(Context context) {
        ProfileSettingManager psm = new ProfileSettingManager(context);

        float scaleSize = psm.getFontScaleSetting();
        float textSize = MessageUtil.getEditTextSize(context);

        fontScale = scaleSize * textSize;
    }
}
