package jp.norvemex.mb.mail.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import jp.norvemex.mb.mail.R;

/**
 * The folders a message can be moved to, over (_id, folderName) rows: id -2 is the sent box and
 * an empty name the inbox, which also shows the notice text when one is set.
 */
public class FolderListAdapter extends ResourceCursorAdapter {

    private String noticeText;

    public FolderListAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_2, null, 0);
    }

    public void setNoticeText(String text) {
        noticeText = text;
        notifyDataSetChanged();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        long id = cursor.getLong(0);
        String name = cursor.getString(1);
        TextView title = (TextView) view.findViewById(android.R.id.text1);
        TextView notice = (TextView) view.findViewById(android.R.id.text2);
        boolean inbox = id != -2L && (name == null || name.length() == 0);
        if (id == -2L) {
            title.setText(R.string.sent_box_folder);
        } else if (inbox) {
            title.setText(R.string.inbox_folder);
        } else {
            title.setText(EmojiTextFilter.getInstance(context).filter(name));
        }
        notice.setText(inbox ? noticeText : null);
        notice.setVisibility(inbox && noticeText != null ? View.VISIBLE : View.GONE);
    }
}
