/*
 * Plain preference that also holds the static applyTheme shared by the checkbox, ringtone and spam
 * preferences. applyTheme sets the title and summary colors and the row background from named
 * ResourceManager resources, and lets the title wrap. Each instance keeps its row view and
 * night-mode flag, styles the view when it is created, and styles it again through onToggled.
 */
package jp.norvemex.mb.mail.preference;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.resources2.ResourceManager;

public class CustomPreference extends Preference implements ToggleListener {

    private boolean nightMode = false;
    private View rootView = null;

    public CustomPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomPreference(Context context) {
        super(context);
    }

    /**
     * Returns at once when there is no view or when nightMode is true. Because of this, the
     * nightMode passed to ResourceManager below is always false, and switching into night mode
     * leaves the row as it was last styled.
     */
    public static void applyTheme(View rootView, boolean nightMode) {
        if (null == rootView || true == nightMode) {
            return;
        }

        TextView title = (TextView) rootView.findViewById(android.R.id.title);
        TextView summary = (TextView) rootView.findViewById(android.R.id.summary);

        if (title != null) {
            ColorStateList color = ResourceManager.getColorStateList(
                    "preference_title_text_color", nightMode);
            // A null lookup means the resource is missing, and the view keeps its default color.
            if (color != null) {
                title.setTextColor(color);
            }
        }

        if (summary != null) {
            ColorStateList color = ResourceManager.getColorStateList(
                    "preference_summary_text_color", nightMode);
            if (color != null) {
                summary.setTextColor(color);
            }
        }

        Drawable drawable = ResourceManager.getDrawable("preference_background", nightMode);
        if (drawable != null) {
            rootView.setBackgroundDrawable(drawable);
        }

        // The title is made to wrap only on this path, after the colors are set. When applyTheme
        // returns early, the title is not changed.
        if (title != null) {
            title.setSingleLine(false);
            title.setEllipsize(null);
        }
    }

    @Override
    public void onToggled(boolean nightMode) {
        if (this.nightMode != nightMode) {
            this.nightMode = nightMode;
            applyTheme(rootView, nightMode);
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView summary = (TextView) view.findViewById(android.R.id.summary);
        // Allows summaries of up to 10 lines. There is no null check, so the layout must contain a
        // summary view.
        summary.setMaxLines(10);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        rootView = super.onCreateView(parent);
        applyTheme(rootView, nightMode);
        return rootView;
    }
}
