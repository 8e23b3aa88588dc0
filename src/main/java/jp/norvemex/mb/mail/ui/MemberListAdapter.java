/*
 * Lists a group's members from a cursor queried with PROJECTION, showing each address through
 * EmojiTextFilter next to a remove button. A tap on the button reports the row position to the
 * listener, if one is set. The static newDeletableRow and bindDeletableRow build and bind the
 * text-and-button row used both here and by GroupCursorAdapter.
 */
package jp.norvemex.mb.mail.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The members of one mail group (GroupAddressMap rows joined with their addresses), each with a
 * remove button.
 */
public class MemberListAdapter extends ResourceCursorAdapter {

    /** Column 2 is the address; callers read it by position. */
    public static final String[] PROJECTION = {"_id", "address_id", "address", "real_address", "flagSecret"};
    /**
     * The same array as PROJECTION, not a copy, so changing an element changes both.
     */
    public static final String[] projection = PROJECTION;

    public interface OnMemberRemoveListener {
        void onMemberRemove(int position);
    }

    private OnMemberRemoveListener removeListener;

    public MemberListAdapter(Context context, Cursor c, int flags) {
        super(context, 0, c, flags);
    }

    public void setOnMemberRemoveListener(OnMemberRemoveListener listener) {
        removeListener = listener;
    }

    public String getAddress(int position) {
        Cursor c = (Cursor) getItem(position);
        // Index 2 assumes the cursor's columns are in PROJECTION order; returns null when there is
        // no cursor.
        return c == null ? null : c.getString(2);
    }

    public ArrayList<String> getAddresses() {
        ArrayList<String> addresses = new ArrayList<String>();
        // Gives one entry per row in cursor order, and an empty list when there are no rows.
        for (int i = 0; i < getCount(); i++) {
            addresses.add(getAddress(i));
        }
        return addresses;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return newDeletableRow(context);
    }

    @Override
    public void bindView(View view, Context context, final Cursor cursor) {
        bindDeletableRow(view, EmojiTextFilter.getInstance(context).filter(cursor.getString(2)),
                cursor.getPosition(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (removeListener != null) {
                            removeListener.onMemberRemove((Integer) v.getTag());
                        }
                    }
                });
    }

    /**
     * A row of a text and a delete button, shared by the lists whose rows can be removed.
     */
    static View newDeletableRow(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        TextView text = new TextView(context);
        text.setId(android.R.id.text1);
        // Padding is in pixels, so it looks smaller on denser screens.
        text.setPadding(24, 24, 24, 24);
        // Zero width with weight 1 gives the text all the space the button leaves, which keeps the
        // button at the right edge.
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        ImageButton delete = new ImageButton(context);
        delete.setId(android.R.id.button1);
        delete.setImageResource(android.R.drawable.ic_menu_delete);
        // A focusable button inside a list row would take focus from the row and stop the list's
        // own item clicks.
        delete.setFocusable(false);
        row.addView(delete, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    static void bindDeletableRow(View row, CharSequence text, int position, View.OnClickListener onDelete) {
        ((TextView) row.findViewById(android.R.id.text1)).setText(text);
        View delete = row.findViewById(android.R.id.button1);
        // The position rides on the tag so one listener can tell rows apart; rebinding a recycled
        // row overwrites it.
        delete.setTag(position);
        delete.setOnClickListener(onDelete);
    }
}
