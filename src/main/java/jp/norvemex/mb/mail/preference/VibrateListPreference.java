/*
 * Lets the user pick one of four vibration patterns by index in a single-choice dialog, and plays
 * each pattern when its row is tapped. The pending choice lives in selectedIndex, which is -1
 * between dialogs. Preparing the dialog loads it from the saved value, tapping a row changes it,
 * and OK stores it and tells the optional listener; every way of closing the dialog resets it to
 * -1.
 */
package jp.norvemex.mb.mail.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.util.AttributeSet;

import java.util.HashMap;

import app.resources2.ResourceManager;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.ui.PreferenceIndividualRingtoneSetting;

public class VibrateListPreference extends CustomListPreference {

    /**
     * Maps a pattern index to a Vibrator timing array of alternating off and on durations in
     * milliseconds, starting with a delay. Index 0 maps to null, meaning no vibration, and any
     * index outside 0 to 3 also yields null.
     */
    private static HashMap<Integer, long[]> PATTERNS = new HashMap<>();
    static {
        PATTERNS.put(Integer.valueOf(0), null);
        PATTERNS.put(Integer.valueOf(1), new long[] {
                100, 300, 100, 300 });

        PATTERNS.put(Integer.valueOf(2), new long[] {
                100, 300, 100, 300, 700, 300, 100, 300 });

        PATTERNS.put(Integer.valueOf(3), new long[] {
                100, 300, 100, 300, 700, 300, 100, 300,
                700, 300, 100, 300, 700, 300, 100, 300 });
    }

    public static long[] getPattern(int index) {
        return PATTERNS.get(index);
    }

    private void vibrate(int index) {
        Vibrator vibrator = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
        // A repeat index of -1 plays the pattern once. The dialog calls this only for non-zero
        // rows, so the null entry for 0 is never played.
        vibrator.vibrate(getPattern(index), -1);
    }

    public VibrateListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreferenceIndividualRingtoneSetting.ValueChangeListener listener = null;

    public void setListener(PreferenceIndividualRingtoneSetting.ValueChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        if (-1 == selectedIndex) {
            // The value is saved as the index text, so this lookup returns the same row only when
            // each entry value is the string of its own position.
            selectedIndex = findIndexOfValue(getValue());
        }

        builder.setIcon(ResourceManager.getDrawableId("ic_dialog_menu_generic"));
        builder.setTitle(R.string.pick_vibrate_pattern);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                VibrateListPreference.this.setValue(String.valueOf(selectedIndex));
                if (null != listener) {
                    listener.onValueChanged(VibrateListPreference.this.selectedIndex);
                }

                // Resetting to -1 makes the next opening reload the selection from the saved value
                // instead of reusing a stale choice.
                selectedIndex = -1;
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedIndex = -1;
            }
        });

        builder.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                selectedIndex = -1;
            }
        });

        builder.setSingleChoiceItems(R.array.vibrate_pattern_entries, selectedIndex,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int newValue) {
                        if (newValue != 0) {
                            vibrate(newValue);
                        }

                        // Tapping a row only plays and records it; nothing is saved until OK.
                        selectedIndex = newValue;
                    }
                });
    }

}
