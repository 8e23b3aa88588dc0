/*
 * Font size picker that replaces the standard list with its own ListView. Each row shows a label
 * drawn at its own size, plus a radio button that marks the current value. A row tap saves the
 * value and dismisses the dialog at once; the dialog has no OK or Cancel buttons, and
 * onDialogClosed does nothing. The label and value arrays are read once in the constructor and
 * drive both the adapter and the click handler.
 */
package jp.norvemex.mb.mail.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import app.resources2.ResourceManager;

import mail.util.MessageUtil;

import jp.norvemex.mb.mail.R;

public class FontSizeListPreference extends CustomListPreference {
    private Context context;

    /**
     * Parallel to entryLabels by index. Each value is parsed as a float scale factor, so every
     * value must be a numeric string.
     */
    private CharSequence[] entryValues;

    private CharSequence[] entryLabels;

    public FontSizeListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Read only at construction, so entries set later are not seen by the adapter or the click
        // listener.
        entryValues = getEntryValues();
        entryLabels = getEntries();
    }

    // The value is stored on item click, so closing the dialog does nothing.
    @Override
    protected void onDialogClosed(boolean positiveResult) {}

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        ListView list = new ListView(context);

        FontSizeAdapter adapter = new FontSizeAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new EntryClickListener());

        builder.setView(list);
        // Passing null removes both buttons, which leaves a row tap as the only way to choose.
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);
    }

    private class EntryClickListener implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The position indexes entryValues directly; this holds because the adapter's count is
            // the length of that array.
            setValue(entryValues[position].toString());
            getDialog().dismiss();
        }
    }

    /**
     * getItem returns the position itself, because the rows are built from the two arrays rather
     * than from item objects.
     */
    private class FontSizeAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;

        public FontSizeAdapter() {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return entryValues.length;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // The background is set only when a row is inflated, and recycled rows keep it. The
            // color, text, size and check are set on every call, because a recycled row still
            // carries the previous row's state.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.font_size_list_item, null);
                convertView.setBackgroundDrawable(ResourceManager.getDrawable(
                        "font_size_list_item_selector", nightMode));
            }
            TextView label = (TextView) convertView.findViewById(R.id.font_size_label);
            // The Integer is unboxed without a null check, so this color resource must exist.
            label.setTextColor(ResourceManager.getColor("font_size_item_label_text_color",
                    nightMode).intValue());

            RadioButton radio = (RadioButton) convertView.findViewById(R.id.font_size_radio_button);

            label.setText(entryLabels[position]);
            // Pixel size is the entry value times getTextSize2. For example, a value of "1.5" with
            // a base of 20 gives 30px.
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    Float.parseFloat(entryValues[position].toString()) * MessageUtil.getTextSize2(context));

            // Checks only the row whose value equals the stored value; if nothing matches, no
            // radio button is on.
            radio.setChecked(entryValues[position].equals(getValue()));

            return convertView;
        }
    }
}
