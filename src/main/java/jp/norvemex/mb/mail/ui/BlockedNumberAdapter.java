package jp.norvemex.mb.mail.ui;

import android.content.Context;
import android.database.Cursor;
import android.provider.BlockedNumberContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ResourceCursorAdapter;

/**
 * The numbers of the system's blocked list, each with a delete button.
 */
public class BlockedNumberAdapter extends ResourceCursorAdapter {

    public static final String[] PROJECTION = {BlockedNumberContract.BlockedNumbers.COLUMN_ID,
            BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER};

    public interface OnDeleteListener {
        void onDeleteRequested(int position);
    }

    private OnDeleteListener deleteListener;

    public BlockedNumberAdapter(Context context, Cursor c, int flags) {
        super(context, 0, c, flags);
    }

    public void setDeleteListener(OnDeleteListener listener) {
        deleteListener = listener;
    }

    public String getAddress(int position) {
        Cursor c = (Cursor) getItem(position);
        return c == null ? null : c.getString(1);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return MemberListAdapter.newDeletableRow(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        MemberListAdapter.bindDeletableRow(view, cursor.getString(1), cursor.getPosition(),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (deleteListener != null) {
                            deleteListener.onDeleteRequested((Integer) v.getTag());
                        }
                    }
                });
    }
}
