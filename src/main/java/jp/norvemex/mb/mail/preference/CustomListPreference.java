package jp.norvemex.mb.mail.preference;

import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the list preferences: themed like CustomPreference, with the pending choice of the
 * open dialog in selectedIndex (-1 while none).
 */
public class CustomListPreference extends ListPreference implements ToggleListener {

    protected int selectedIndex = -1;
    protected Context context;
    protected boolean nightMode = false;
    private View rootView = null;

    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    public void onToggled(boolean nightMode) {
        if (this.nightMode != nightMode) {
            this.nightMode = nightMode;
            CustomPreference.applyTheme(rootView, nightMode);
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        rootView = super.onCreateView(parent);
        CustomPreference.applyTheme(rootView, nightMode);
        return rootView;
    }

    /** Public so that a settings screen can open the dialog without the row being tapped. */
    @Override
    public void showDialog(Bundle state) {
        super.showDialog(state);
    }
}
