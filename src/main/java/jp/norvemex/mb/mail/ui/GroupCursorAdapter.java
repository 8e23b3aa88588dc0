/*
 * Lists mail groups from a cursor, building and binding each row through MemberListAdapter's
 * shared helpers, with the group name passed through EmojiTextFilter. A row's delete button shows
 * only while editable and deleteButtonEnabled are both true. Since editable starts true and
 * deleteButtonEnabled false, the buttons stay hidden until setDeleteButtonEnabled(true). A tap
 * reports the row position, stored in the button's tag, to the listener if one is set.
 */
package jp.norvemex.mb.mail.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ResourceCursorAdapter;

/**
 * The mail groups (MailContract.Group.columns: _id, name, flagSecret), with a delete button
 * while editable and enabled.
 */
public class GroupCursorAdapter extends ResourceCursorAdapter {

    public interface DeleteRequestListener {
        void onDeleteRequested(int position);
    }

    private DeleteRequestListener deleteRequestListener;
    private boolean deleteButtonEnabled;
    private boolean editable = true;

    public GroupCursorAdapter(Context context, Cursor c, int flags) {
        // Layout 0 is never inflated because newView builds the row in code.
        super(context, 0, c, flags);
    }

    public void setDeleteButtonEnabled(boolean enabled) {
        deleteButtonEnabled = enabled;
        notifyDataSetChanged();
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        notifyDataSetChanged();
    }

    public void setDeleteRequestListener(DeleteRequestListener listener) {
        deleteRequestListener = listener;
    }

    /**
     * CursorAdapter returns the row's _id column, so the group id needs no separate lookup.
     */
    public long getGroupId(int position) {
        return getItemId(position);
    }

    public CharSequence getGroupName(int position) {
        Cursor c = (Cursor) getItem(position);
        return c == null ? null : c.getString(c.getColumnIndexOrThrow("name"));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return MemberListAdapter.newDeletableRow(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        MemberListAdapter.bindDeletableRow(view,
                EmojiTextFilter.getInstance(context).filter(cursor.getString(cursor.getColumnIndexOrThrow("name"))),
                cursor.getPosition(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (deleteRequestListener != null) {
                            deleteRequestListener.onDeleteRequested((Integer) v.getTag());
                        }
                    }
                });
        // Set on every bind because rows are recycled, and a recycled row would otherwise keep the
        // visibility it had before.
        view.findViewById(android.R.id.button1).setVisibility(
                editable && deleteButtonEnabled ? View.VISIBLE : View.GONE);
    }
}
