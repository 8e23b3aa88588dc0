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

    public static Drawable getDrawable(boolean darkTheme, String name) {
        return ResourceManager.getThemedDrawable(name, darkTheme);
    }

    public static boolean isLargeFont(Context context) {
        return context.getResources().getConfiguration().fontScale > 1f;
    }
}
