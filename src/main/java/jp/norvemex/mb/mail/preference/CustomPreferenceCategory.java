/*
 * Styles a category header from the current skin: the background color, the title color with a
 * separator drawable as the title background, and the summary color. Styling runs when the view is
 * created and when night mode changes. It is skipped when there is no view, when night mode is on,
 * when there is no current skin, or when ResourceManager.isHoneyBee accepts the skin.
 */
package jp.norvemex.mb.mail.preference;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.resources2.ResourceManager;
import app.resources2.SkinPackageInfo;

public class CustomPreferenceCategory extends PreferenceCategory implements ToggleListener {

    private boolean nightMode = false;
    private View rootView = null;

    public CustomPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomPreferenceCategory(Context context) {
        super(context);
    }

    private void applyTheme() {

        // The skin is read on every call, so the styling follows whichever skin is current at that
        // moment.
        SkinPackageInfo.Skin skin = ResourceManager.getCurrentSkin();

        if (null == rootView || true == nightMode || null == skin
                || true == ResourceManager.isHoneyBee(skin)) {
            return;
        }

        // A null Integer means the color is missing. It is unboxed only after the check, so a
        // missing color leaves the default background.
        Integer backgroundColor = ResourceManager.getColor(
                "preference_category_background_color", nightMode);
        if (backgroundColor != null) {
            rootView.setBackgroundColor(backgroundColor);
        }

        TextView title = (TextView) rootView.findViewById(android.R.id.title);
        TextView summary = (TextView) rootView.findViewById(android.R.id.summary);

        if (title != null) {
            ColorStateList color = ResourceManager.getColorStateList(
                    "preference_category_title_text_color", nightMode);
            if (color != null) {
                title.setTextColor(color);
            }
            // The separator is applied as the title's background, so it only appears where a title
            // view exists.
            Drawable drawable = ResourceManager.getDrawable("preference_category_list_separator",
                    nightMode);
            if (drawable != null) {
                title.setBackgroundDrawable(drawable);
            }
        }

        if (summary != null) {
            ColorStateList color = ResourceManager.getColorStateList(
                    "preference_category_summary_text_color", nightMode);
            if (color != null) {
                summary.setTextColor(color);
            }
        }
    }

    @Override
    public void onToggled(boolean nightMode) {
        // applyTheme reads the field and not a parameter, so the field has to be assigned before
        // the call.
        if (this.nightMode != nightMode) {
            this.nightMode = nightMode;
            applyTheme();
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        rootView = super.onCreateView(parent);
        applyTheme();
        return rootView;
    }
}
