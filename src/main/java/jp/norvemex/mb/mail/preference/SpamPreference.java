/*
 * Boolean spam-folder setting shown as a two-item list dialog, where item 0 means enabled and item
 * 1 means disabled. The enabled field holds the state, and setChecked is its only writer: it
 * persists the value and notifies dependents when the value changes. OK applies the pending choice
 * and saves the opposite flag as the spam confirm-dialog setting. Every exit path may finish the
 * hosting activity, and the row is styled through CustomPreference.applyTheme.
 */
package jp.norvemex.mb.mail.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.prefs.ProfileSettingManager;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.ui.PreferenceCommonActivity;

public class SpamPreference extends CustomListPreference {

    /**
     * Current state; it is read through isChecked and written only by setChecked.
     */
    boolean enabled;
    /**
     * Stays false until the first setChecked call, which then persists the value even if it equals
     * the current state.
     */
    private boolean valueSet;
    /**
     * The choice pending while the dialog is open; it is unboxed when passed to setChecked.
     */
    private Boolean pendingValue;
    private boolean nightMode = false;
    private View rootView = null;

    public SpamPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEntries(R.array.bool_prefarence_dialog_items);
    }

    /**
     * The host is finished only when it is a PreferenceCommonActivity whose getSpamMailSetting
     * returns true.
     */
    private void closeActivityIfNeeded() {
        if (context instanceof PreferenceCommonActivity) {
            PreferenceCommonActivity activity = (PreferenceCommonActivity) context;
            if (activity.getSpamMailSetting()) {
                activity.finish();
            }
        }
    }

    @Override
    public void onToggled(boolean nightMode) {
        if (this.nightMode != nightMode) {
            this.nightMode = nightMode;
            CustomPreference.applyTheme(rootView, nightMode);
        }
    }

    public boolean isChecked() {
        return enabled;
    }

    /**
     * Trace: on the first call, setChecked(false) with enabled false persists false without
     * notifying. After that, setChecked(false) does nothing, while setChecked(true) persists the
     * value, notifies dependents and redraws the row.
     */
    public void setChecked(boolean enabled) {
        boolean changed;
        if (this.enabled != enabled) {
            changed = true;
        } else {
            changed = false;
        }
        if (changed || !valueSet) {
            this.enabled = enabled;
            valueSet = true;
            persistBoolean(enabled);
            if (changed) {
                // Dependents are told to recheck their state through shouldDisableDependents, then
                // the row is refreshed.
                notifyDependencyChange(shouldDisableDependents());
                notifyChanged();
            }
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView summary = (TextView) view.findViewById(android.R.id.summary);
        // Allows summaries of up to 10 lines; the layout must contain a summary view.
        summary.setMaxLines(10);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // Keeps the row view so that onToggled can restyle it later.
        rootView = super.onCreateView(parent);
        CustomPreference.applyTheme(rootView, nightMode);
        return rootView;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is read as a boolean, and it is false when the attribute is absent.
        return a.getBoolean(index, false);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Reset on every opening, so a choice from a cancelled dialog does not carry over.
        pendingValue = isChecked();
        builder.setTitle(R.string.pref_title_spam_mail_folder);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The confirm-dialog flag is stored as the opposite of the new state, so enabling
                // gives setSpamConfirmDialog(false). It is written even when the state does not
                // change.
                setChecked(pendingValue);
                ProfileSettingManager settings = new ProfileSettingManager(context);
                settings.setSpamConfirmDialog(!isChecked());
                closeActivityIfNeeded();
            }
        });
        // No and cancel leave the pending choice unapplied and only run the close check.
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                closeActivityIfNeeded();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                closeActivityIfNeeded();
            }
        });
        // The initial checked item follows the current state: 0 when enabled, 1 when disabled.
        builder.setSingleChoiceItems(getEntries(), isChecked() ? 0 : 1,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pendingValue = which == 0;
                    }
                });

    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, the persisted boolean is read with the current state as the fallback.
        // Otherwise defaultValue is cast to Boolean, which onGetDefaultValue supplies.
        setChecked(restoreValue ? getPersistedBoolean(enabled) : ((Boolean) defaultValue)
                .booleanValue());
    }
}
