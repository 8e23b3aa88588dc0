package theme;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.prefs.ProfileSettingManager;
import app.resources2.ResourceManager;

/**
 * Drawables of the light ("white") and dark colour styles, looked up by name.
 */
public final class ThemeDrawables {

    private ThemeDrawables() {
    }

    /** Every colour style but "white" is dark. */
    public static boolean isDarkTheme(Context context) {
        return !"white".equals(new ProfileSettingManager(context).getColorStyleName());
    }

    /** The light style's drawable is the one named "white_" + name, where it exists. */
    public static Drawable getDrawable(boolean darkTheme, String name) {
        Drawable drawable = darkTheme ? null : ResourceManager.getDrawable("white_" + name);
        return drawable != null ? drawable : ResourceManager.getDrawable(name);
    }

    public static boolean isLargeFont(Context context) {
        return context.getResources().getConfiguration().fontScale > 1f;
    }
}
