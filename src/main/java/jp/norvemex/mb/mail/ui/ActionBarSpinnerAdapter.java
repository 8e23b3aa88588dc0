/*
 * Adapts a list of folders to the action bar's list-navigation spinner. Each label is built by
 * formatLabel (an optional indent, the name, and an unread count capped at "999+") and passed
 * through the emoji filter. The constructor measures the widest label once, and that width becomes
 * the minimum width of every drop-down row. Position 0 is the collapsed view and shows as an empty
 * row in the drop-down. After a pick, the navigation is reset to 0 and the pick goes to the
 * registered selection listener. attachToActionBar connects the adapter to a bar.
 */
package jp.norvemex.mb.mail.ui;

import android.app.ActionBar;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import app.resources2.ResourceManager;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.ui.FolderManager.FolderInfo;

public class ActionBarSpinnerAdapter extends ArrayAdapter<FolderInfo> {

    private ArrayList<FolderInfo> items;
    private Context context;
    private int dropdownWidth;
    private OnSpinnerItemSelectedListener selectionListener;

    public interface OnSpinnerItemSelectedListener {
        void onItemSelected(int position, long id);
    }

    public ActionBarSpinnerAdapter(Context context, ArrayList<FolderInfo> items, String theme) {
        super(context, "white".equals(theme) ? R.layout.white_spinner_dropdown_item
                : R.layout.spinner_dropdown_item, android.R.id.text1, items);
        this.context = context;
        this.items = items;
        measureDropdownWidth();
    }

    private String formatLabel(FolderInfo elm) {
        long np = elm.id;
        // Ids below -1, other than -6, get no indent, and all other ids get two leading spaces.
        // For example, id -3 gives "" and id 5 gives "  ".
        String blank = np < -1 && np != -6L ? "" : "  ";
        String count = String.valueOf(elm.count);
        final String UNREAD_COUNT_LIMIT = "999+";
        if (elm.count > 999) {
            count = UNREAD_COUNT_LIMIT;
        }
        // Type 2 entries, and entries with a count of zero or less, get no count suffix. A count
        // of 1500 gives the suffix " ( 999+ )".
        String suffix = 2 == elm.type || elm.count <= 0 ? "" : " ( " + count + " )";
        return blank + elm.name + suffix;
    }

    private void measureDropdownWidth() {
        View v = LayoutInflater.from(context).inflate(R.layout.spinner_dropdown_item, null);
        TextView tv = (TextView) v.findViewById(android.R.id.text1);

        for (FolderInfo f : items) {
            String label = formatLabel(f);
            CharSequence filtered = EmojiTextFilter.getInstance(context).filter(label);
            SpannableStringBuilder s = new SpannableStringBuilder(filtered);
            // measureText sees only the plain string, so each DrawableSpan the filter inserted
            // counts as one emoji and widens the label by one text size.
            DrawableSpan[] spans = s.getSpans(0, s.length(), DrawableSpan.class);
            int emojiCount = spans != null ? spans.length : 0;
            float measured = tv.getPaint().measureText(filtered.toString());
            measured += tv.getTextSize() * emojiCount;
            // dropdownWidth starts at 0, so it ends as the widest label, or stays 0 for an empty
            // list.
            if (measured > dropdownWidth) {
                dropdownWidth = (int) measured;
            }
        }
    }

    public void attachToActionBar(final ActionBar actionBar) {
        if (actionBar == null) {
            return;
        }
        actionBar.setListNavigationCallbacks(this, new ActionBar.OnNavigationListener() {
            private boolean handling = true; // avoid re-entering while resetting the selected nav item
            @Override
            public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                if (!handling) {
                    return true;
                }
                // setSelectedNavigationItem may re-enter onNavigationItemSelected
                handling = false;
                // Clearing the flag first makes the nested callback caused by this reset return
                // early. The reset keeps item 0 as the shown selection, so the same folder can be
                // picked again.
                actionBar.setSelectedNavigationItem(0);
                handling = true;
                if (selectionListener != null) {
                    selectionListener.onItemSelected(itemPosition, itemId);
                }
                return true;
            }
        });
        // Refreshes the views now that the adapter belongs to the bar.
        notifyDataSetChanged();
    }

    public void setSelectionListener(OnSpinnerItemSelectedListener l) {
        this.selectionListener = l;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View v = null;

        // Row 0 is the collapsed header, so in the drop-down it becomes a blank View that holds no
        // text.
        if (position == 0) {
            v = new View(getContext());
        } else {
            FolderInfo f = items.get(position);
            // Passing null instead of convertView avoids reusing the blank View from row 0, which
            // has no text1 child.
            v = super.getDropDownView(position, null, parent);
            TextView tv = (TextView) v.findViewById(android.R.id.text1);
            tv.setMinWidth(dropdownWidth);
            tv.setText(EmojiTextFilter.getInstance(context).filter(formatLabel(f)));

            v.setBackgroundDrawable(ResourceManager.getDrawable("dropdown_spinner_background"));
        }
        return v;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Always binds item 0, whatever the selected position, which matches the reset in the
        // navigation listener.
        View v = super.getView(0, null, parent);
        TextView textView = (TextView) v.findViewById(android.R.id.text1);
        // ArrayAdapter filled the text from the item's toString(), and this call replaces it with
        // the emoji-filtered form.
        textView.setText(EmojiTextFilter.getInstance(getContext()).filter(textView.getText()));
        return v;
    }
}
