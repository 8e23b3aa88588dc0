/*
 * Notification lamp color picker that shows a single-choice list of color names inside its own
 * layout. The pending choice is held in selectedIndex. OK stores the position as a string value,
 * reports it to an optional ValueChangeListener, and clears the pending choice. The static
 * colorMap turns an index into an ARGB int for callers. On Nougat and later with short screens,
 * the note under the list is moved into the list footer, so it scrolls with the entries.
 */
package jp.norvemex.mb.mail.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.resources2.ResourceManager;

import mail.util.MessageUtil;

import java.util.HashMap;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.ui.PreferenceIndividualRingtoneSetting;

public class LampColorListPreference extends CustomListPreference {
    /**
     * Shared by all instances and filled once by the static block below. It covers only indexes 0
     * to 5.
     */
    private static HashMap<Integer, Integer> colorMap = new HashMap<Integer, Integer>();

    /**
     * Also set through setColorListener; null means no callback is made on OK.
     */
    public PreferenceIndividualRingtoneSetting.ValueChangeListener colorListener;

    private Context context;

    // Lamp color index to ARGB color
    static {
        colorMap.put(0, 0);
        colorMap.put(1, 0xFFFF0000);
        colorMap.put(2, 0xFF0000FF);
        colorMap.put(3, 0xFFFFFF00);
        colorMap.put(4, 0xFF00FF00);
        colorMap.put(5, 0xFFFF00FF);
    }

    public LampColorListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Returns null for any index outside 0 to 5, so callers must check before unboxing.
     */
    public static Integer colorOf(int index) {
        return colorMap.get(index);
    }

    /**
     * Exposes the pending index; after any dialog exit it is -1.
     */
    public int selectedIndex() {
        return selectedIndex;
    }

    public void setColorListener(PreferenceIndividualRingtoneSetting.ValueChangeListener listener) {
        colorListener = listener;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Takes the pending index from the stored value when none is pending. It stays -1 if the
        // value is not found.
        if (selectedIndex == -1) {
            selectedIndex = findIndexOfValue(getValue());
        }
        builder.setIcon(ResourceManager.getDrawableId("ic_dialog_menu_generic"));
        builder.setTitle(R.string.pref_title_notification_lamp);

        LayoutInflater inflater = LayoutInflater.from(context);
        View content = inflater.inflate(R.layout.lamp_color_layout, null);
        final ListView listView = (ListView) content.findViewById(R.id.lamp_color_list);
        listView.setSelector(ResourceManager.getDrawable("dialog_select_list_selector"));

        ArrayAdapter<String> colorNames = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_list_item_single_choice, getContext().getResources()
                        .getStringArray(R.array.select_lamp_color_entries));
        listView.setAdapter(colorNames);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Checks the pending item before the dialog is shown, so the radio state matches
        // selectedIndex.
        listView.setItemChecked(selectedIndex, true);

        listView.post(new Runnable() {
            @Override
            public void run() {
                // Scroll to the checked item once the list is laid out
                listView.setSelection(selectedIndex);
            }
        });

        // A tap only records the position; nothing is saved or reported until OK is pressed.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedIndex = position;
            }
        });

        // A screenHeightDp of 0 means the height is undefined, so it never counts as short. For
        // example, 280 moves the note into the footer, while 320 leaves the layout as it is.
        int screenHeightDp = context.getResources().getConfiguration().screenHeightDp;
        if (MessageUtil.isNougatOrLater() && screenHeightDp != 0
                && screenHeightDp <= 300) {
            View divider = content.findViewById(R.id.divider);
            View note = content.findViewById(R.id.note);
            ((ViewGroup) content).removeView(divider);
            ((ViewGroup) content).removeView(note);
            // The note has to leave its parent before it can become a footer, because a view can
            // have only one parent. A ListView footer also needs AbsListView layout params.
            note.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            // Passing false for isSelectable keeps the note from being tapped or selected like an
            // entry.
            listView.addFooterView(note, null, false);
        }

        builder.setView(content);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stores the position as text, so position 2 becomes "2". The listener receives
                // the same index before the reset.
                setValue(String.valueOf(selectedIndex));

                if (colorListener != null) {
                    colorListener.onValueChanged(selectedIndex);
                }

                selectedIndex = -1;
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Discards the pending choice; the stored value is left as it was.
                selectedIndex = -1;
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                selectedIndex = -1;
            }
        });

    }
}
