/*
 * Builds a color style picker whose entry names and values come from ResourceManager, keyed by the
 * operator saved in OperatorManager. When the dialog opens, the pending index is taken from the
 * current value, or from "black" if the value is not found. OK stores the value of the chosen
 * entry, and every exit clears the pending index.
 */
package jp.norvemex.mb.mail.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import mail.util.OperatorManager;

import app.resources2.ResourceManager;

import jp.norvemex.mb.mail.R;

public class ColorStyleListPreference extends CustomListPreference {
    /**
     * Kept so that onPrepareDialogBuilder can look up the operator again when it builds the item
     * list.
     */
    private Context context;

    public ColorStyleListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setEntries(ResourceManager.getColorStyleNamesRes(OperatorManager.getInstance(context).getSavedOperator()));
        setEntryValues(ResourceManager.getColorStyleValuesRes(OperatorManager.getInstance(context).getSavedOperator()));
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        if (selectedIndex == -1) {
            // findIndexOfValue gives -1 when the value is unset or is not among the entries. If
            // "black" is also missing, the index stays -1 and no item is checked.
            selectedIndex = findIndexOfValue(getValue());
            if (selectedIndex == -1) {
                selectedIndex = findIndexOfValue("black");
            }
        }

        builder.setTitle(R.string.pref_title_color_style);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The guard keeps -1 from indexing the array, so OK with nothing selected leaves
                // the value unchanged.
                if (selectedIndex >= 0) {
                    setValue(getEntryValues()[selectedIndex].toString());
                }
                selectedIndex = -1;
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                selectedIndex = -1;
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                selectedIndex = -1;
            }
        });

        // Uses the same names resource as the constructor, so list positions line up with the
        // entry values read on OK.
        builder.setSingleChoiceItems(
                ResourceManager.getColorStyleNamesRes(OperatorManager.getInstance(context)
                        .getSavedOperator()), selectedIndex, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        selectedIndex = which;
                    }
                });
    }
}
