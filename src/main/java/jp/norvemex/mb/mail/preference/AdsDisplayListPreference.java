/*
 * Shows a two-item dialog that switches ad display on or off and saves the choice through
 * ProfileSettingManager. The inherited selectedIndex holds the pending choice while the dialog is
 * open, and -1 means that no choice is pending. Each exit path (OK, No, or cancel) puts it back to
 * -1, so the next opening reads the stored setting again. Each exit path may also finish the
 * hosting activity.
 */
package jp.norvemex.mb.mail.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import app.prefs.ProfileSettingManager;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.ui.PreferenceCommonActivity;

public class AdsDisplayListPreference extends CustomListPreference {

    private ProfileSettingManager settings;

    public AdsDisplayListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        settings = new ProfileSettingManager(context);
        setEntries(R.array.ads_display_names);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // With no pending choice, the stored setting decides the checked item: index 0 when ads
        // are shown, 1 when they are not.
        if (selectedIndex == -1) {
            selectedIndex = settings.isAdsDisplay() ? 0 : 1;
        }

        builder.setTitle(R.string.preference_ads_display_title);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only index 1 turns ads off; any other index, such as 0, passes true.
                settings.setAdsDisplay(1 != selectedIndex);
                // The reset makes the next opening read the saved setting instead of reusing a
                // stale pick.
                selectedIndex = -1;
                closeActivityIfNeeded();
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedIndex = -1;
                closeActivityIfNeeded();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                selectedIndex = -1;
                closeActivityIfNeeded();
            }
        });

        // A tap only records the position; nothing is saved until OK is pressed.
        builder.setSingleChoiceItems(R.array.ads_display_names, selectedIndex,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedIndex = which;
                    }
                });
    }

    /**
     * The host is finished only when it is a PreferenceCommonActivity whose getDisplayAdsSetting
     * returns true; otherwise only the dialog closes.
     */
    private void closeActivityIfNeeded() {
        if (context instanceof PreferenceCommonActivity) {
            PreferenceCommonActivity activity = (PreferenceCommonActivity) context;
            if (activity.getDisplayAdsSetting()) {
                activity.finish();
            }
        }
    }
}
