/*
 * Supplies the two rows of a single-choice backup/restore option list, each row showing a title, a
 * description and a radio button. For the internal variant the titles come from ResourceManager,
 * and otherwise from app resources; descriptions always come from app resources. setSelectedIndex
 * moves the checked radio button and redraws the list only when the index actually changes.
 */
package jp.norvemex.mb.mail.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import jp.norvemex.mb.mail.R;
import app.resources2.ResourceManager;

public class BackupRestoreAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private String[] titles;
    /**
     * Index of the row whose radio button is checked; row 0 starts checked.
     */
    private int selectedIndex = 0;
    private String[] descriptions;

    public BackupRestoreAdapter(Context context, boolean internal) {
        inflater = LayoutInflater.from(context);
        if (internal) {
            titles = ResourceManager.getStringArray(
                    "internal_backup_restore_items");
        } else {
            titles = context.getResources().getStringArray(R.array.external_backup_restore_items);
        }
        descriptions = context.getResources().getStringArray(internal ?
                R.array.internal_backup_restore_items_desc : R.array.external_backup_restore_items_desc);
    }

    public void setSelectedIndex(int index) {
        if (selectedIndex == index) {
            return;
        }
        selectedIndex = index;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The row count is fixed at two, however many titles or descriptions were loaded, so only
        // positions 0 and 1 are ever used to index the arrays.
        return 2;
    }

    @Override
    public Object getItem(int position) {
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.backup_restore_option_item, null);
        }

        TextView text1 = (TextView) convertView.findViewById(R.id.text1);
        TextView text2 = (TextView) convertView.findViewById(R.id.text2);
        text1.setText(titles[position]);
        text2.setText(descriptions[position]);
        // When ResourceManager supplies a themed colour it is applied to both lines; otherwise the
        // layout's colours stay.
        Integer textcolor1 = ResourceManager.getColor("backup_restor_options_item_text_color");
        if (textcolor1 != null) {
            text1.setTextColor(textcolor1);
            text2.setTextColor(textcolor1);
        }

        final RadioButton radioButton = (RadioButton) convertView.findViewById(R.id.radioButton);
        // The checked state is set on every bind, so a recycled view never keeps a stale check
        // mark.
        radioButton.setChecked(position == selectedIndex);
        return convertView;
    }
}
