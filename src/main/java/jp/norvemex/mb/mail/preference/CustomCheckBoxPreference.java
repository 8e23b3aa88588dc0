/*
 * Checkbox preference that replaces the checkbox button drawable according to the theme and styles
 * its row through CustomPreference.applyTheme. The row view is kept from onCreateView, so
 * onToggled can restyle it when night mode changes. onBindView also lets the title and summary
 * wrap onto several lines.
 */
package jp.norvemex.mb.mail.preference;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import theme.ThemeDrawables;

import jp.norvemex.mb.mail.R;

public class CustomCheckBoxPreference extends CheckBoxPreference implements ToggleListener {

    private boolean nightMode = false;
    private View rootView = null;

    public CustomCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckBoxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomCheckBoxPreference(Context context) {
        super(context);
    }

    @Override
    public void onToggled(boolean nightMode) {
        // Restyles only on a real change. Before onCreateView runs, rootView is null and
        // applyTheme returns at once.
        if (this.nightMode != nightMode) {
            this.nightMode = nightMode;
            CustomPreference.applyTheme(rootView, nightMode);
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // The title is looked up with the app's own R.id.title, unlike the summary, and it is the
        // only one of the two that is null-checked. Turning off single line and ellipsizing lets
        // long titles wrap.
        TextView title = (TextView) view.findViewById(R.id.title);
        if (title != null) {
            title.setSingleLine(false);
            title.setEllipsize(null);
        }
        TextView summary = (TextView) view.findViewById(android.R.id.summary);
        // The summary is not null-checked, so the row layout must contain android.R.id.summary.
        summary.setMaxLines(10);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        rootView = super.onCreateView(parent);

        CheckBox checkBox = (CheckBox) rootView.findViewById(android.R.id.checkbox);
        // The drawable depends on isDarkTheme of the context, not on the nightMode field. When the
        // lookup returns null, the default button stays.
        Drawable drawable = ThemeDrawables.getDrawable(ThemeDrawables.isDarkTheme(getContext()),
                "preference_checkbox_button");
        if (drawable != null) {
            checkBox.setButtonDrawable(drawable);
        }

        CustomPreference.applyTheme(rootView, nightMode);
        return rootView;
    }
}
