/*
 * Backs a list of attachments in which each row shows a name and a save checkbox, with the chosen
 * attachments held in one selectedItems list. That list is shared by the row click handlers, the
 * bulk setters and callers of getSelectedItems. Only a checkbox tap calls the listener.
 * selectByIds and setSelectedItems neither call the listener nor redraw rows, so visible rows show
 * the new selection only once they are bound again.
 */
package jp.norvemex.mb.mail.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.db.Attachment;
import app.resources2.ResourceManager;

public class AttachmentSaveAdapter extends BaseAdapter {

    private TextFormatter sizeFormatter;
    private LayoutInflater inflater;
    /**
     * The array is stored as given, and getCount and getItem index straight into it, so a null
     * array fails on first use.
     */
    private Attachment[] items;

    private OnSelectionChangedListener listener;

    /**
     * Stands for selected items.
     */
    private ArrayList<Attachment> selectedItems;
    /**
     * Picks the colour variant for the name text; a change made through setHighlighted shows only
     * when getView next binds a row.
     */
    private boolean highlighted;

    public interface OnSelectionChangedListener {
        public void onSelectionChanged();
    }

    /**
     * Creates the adapter with data. No items are selected initially.
     *
     * @param context
     * @param items
     * @param listener
     */
    public AttachmentSaveAdapter(Context context, Attachment[] items, OnSelectionChangedListener listener) {
        sizeFormatter = TextFormatter.getInstance(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        selectedItems = new ArrayList<Attachment>();
        this.listener = listener;
    }

    /**
     * Returns the live list, so a caller that changes it also changes which boxes are drawn as
     * checked.
     */
    public ArrayList<Attachment> getSelectedItems() {
        return selectedItems;
    }

    @Override
    public Attachment getItem(int position) {
        return items[position];
    }

    /**
     * Sums the size of every item, not only the selected ones. For example, sizes 100 and 250 give
     * 350 whatever is checked, and an empty array gives 0.
     */
    public long getTotalSize() {
        long totalSize = 0;
        for (Attachment item : items) {
            totalSize += item.size;
        }
        return totalSize;
    }

    /**
     * Select data by ids
     *
     * @param ids
     */
    public void selectByIds(ArrayList<Long> ids) {
        if (ids != null) {
            selectedItems.clear();
            for (Attachment item : items) {
                if (ids.contains(item.recordId)) {
                    selectedItems.add(item);
                }
            }
        }
    }

    /**
     * Copies the elements into the held list, so later edits to the argument do not change the
     * selection; null is ignored.
     */
    public void setSelectedItems(ArrayList<Attachment> selectedItems) {
        if (selectedItems != null) {
            this.selectedItems.clear();
            this.selectedItems.addAll(selectedItems);
        }
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Rows are recycled, so every view state below must be set again on each call, not
            // only when inflating.
            convertView = inflater.inflate(R.layout.attachment_save_list_item, null);
        }
        TextView attachmentNameTextView = (TextView) convertView.findViewById(R.id.attachment_name);
        attachmentNameTextView.setTextColor(ResourceManager.getColor("attachment_save_name", highlighted).intValue());
        final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.is_save);
        final Attachment attachment = getItem(position);

        attachmentNameTextView.setText(sizeFormatter.format(attachment.displayName));

        // A recycled checkbox keeps the state of the row it last showed, so it is reset from the
        // selection, which depends on how Attachment defines equality.
        checkBox.setChecked(selectedItems.contains(attachment));
        // The handler is replaced on every bind so that a click acts on the attachment this row
        // now shows. The box has already toggled when onClick runs, so isChecked gives its new
        // state.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBox.isChecked()) {
                    selectedItems.add(attachment);
                } else {
                    selectedItems.remove(attachment);
                }

                if (listener != null) {
                    listener.onSelectionChanged();
                }
            }
        });
        return convertView;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }
}
