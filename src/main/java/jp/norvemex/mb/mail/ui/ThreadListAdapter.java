/*
 * Binds conversation-thread cursor rows to list items that show recipients, avatar, time, unread
 * and status icons, and selection state. newView inflates each row and stores its child views in a
 * holder kept as the view tag, which bindView reuses. bindView reads fixed cursor columns and
 * resolves recipient names through loadRecipients, which tries ListCache before querying the
 * content resolver. Selection comes from the inherited selectionModel. getRecipientAddresses
 * offers the same cache-or-query lookup for plain addresses.
 */
package jp.norvemex.mb.mail.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import app.mail.compose.ContactCache;
import app.resources2.ResourceManager;
import theme.ThemeDrawables;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.provider.MailContract;
import mail.util.AddressUtil;
import mail.util.GroupAddressCache;
import mail.util.ListCache;
import mail.util.MessageUtil;

public class ThreadListAdapter extends BaseSelectionCursorAdapter {
    /**
     * Single-column projection for the canonical address query in getRecipientAddresses, which
     * reads it at index 0.
     */
    public static final String[] ADDRESS_PROJECTION = new String[] {
        "address",
    };

    /**
     * Child views are looked up once in newView and kept as the row's tag, so bindView avoids
     * repeated findViewById calls.
     */
    static class ThreadViewHolder {
        View itemView;
        ImageView contactPhoto;
        TextView recipientList;
        TextView recipientAddress;
        TextView timeView;
        ImageView unreadIcon;
        ImageView statusIcon;
        View selectedBackground;
    }

    private Context context;
    private LayoutInflater inflater;
    private boolean selectionMode;
    /**
     * Read once at construction, so a theme change only takes effect with a new adapter.
     */
    private boolean darkTheme;
    public ThreadListAdapter(Context context, Cursor c) {
        super(context, c, false);
        this.context = context;
        inflater = LayoutInflater.from(context);
        darkTheme = ThemeDrawables.isDarkTheme(context);
    }

    /**
     * Adds display names for the current row's thread to recipientList. It returns the
     * ContactCache only when there is exactly one address. With several addresses it adds every
     * name and returns null. With no recipient ids, a null query cursor or an empty result, it
     * returns null and adds nothing.
     */
    private ContactCache loadRecipients(Cursor cursor, final ArrayList<String> recipientList) {
        String recipientIds = cursor.getString(3);
        if (TextUtils.isEmpty(recipientIds)) {
            return null;
        }
        // Column 0 is the thread id, which is the ListCache key.
        final Long threadId = Long.valueOf(cursor.getLong(0));
        ArrayList<String[]> addresses = ListCache.getList(threadId);
        if (addresses == null) {
            // On a cache miss the URI carries the thread id and the recipient ids with spaces
            // turned into comma-space separators, so "3 7" becomes "3, 7".
            Uri threadUri = Uri.withAppendedPath(
                    Uri.withAppendedPath(MailContract.Thread.addressThreadUri, String.valueOf(threadId)),
                    recipientIds.replace(" ", ", "));
            Cursor addressCursor = context.getContentResolver().query(threadUri, MailContract.Thread.columns, null, null, null);
            if (null == addressCursor) {
                return null;
            }
            addresses = new ArrayList<String[]>();
            try {
                // Each row is stored as a pair of its first two columns, which are later passed to
                // ContactCache.get as its first two arguments.
                while (addressCursor.moveToNext()) {
                    addresses.add(new String[] {
                            addressCursor.getString(0),
                            addressCursor.getString(1) });
                }
            } finally {
                addressCursor.close();
            }
            // Only non-empty results are cached, so a thread with no resolvable address is queried
            // again on every bind.
            if (!addresses.isEmpty()) {
                ListCache.putList(threadId, addresses);
            }
        }
        // With one address the contact entry itself is returned, so bindView can show its address
        // and avatar.
        if (addresses.size() == 1) {
            final ContactCache contactCache = ContactCache.get(
                    addresses.get(0)[0], addresses.get(0)[1], true);
            recipientList.add(contactCache.getDisplayName());
            return contactCache;
        }
        
        for (final String[] address : addresses) {
            recipientList.add(ContactCache.get(address[0], address[1], true).getDisplayName());
        }
        return null;
    }
    
    private boolean isRead(Cursor cursor) {
        return cursor.getInt(5) != 0;
    }

    private int getMessageStatus(Cursor cursor) {
        return cursor.getInt(6);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The holder was set as the tag in newView, and bindView relies on every row view coming
        // from there.
        ThreadViewHolder viewHolder = (ThreadViewHolder) view.getTag();

        final int position = cursor.getPosition();
        // selectionModel is used here without a null check, so setSelectionModel must be called
        // before any row is bound.
        boolean checked = selectionModel.isItemChecked(position);

        if (checked) {
            viewHolder.itemView.setBackgroundDrawable(null);
        } else {
            // Unchecked rows get a drawable chosen by position. Checked rows drop the background
            // and show selectedBackground instead, which is set at the end.
            viewHolder.itemView.setBackgroundDrawable(MessageUtil.getIconDrawable(position));
        }        

        // Rendering contact information pictue and name
        final long threadId = cursor.getLong(0);
        final String recipientIds = cursor.getString(3);
        // The listener is replaced on every bind, so a recycled row opens the dialog for its
        // current thread using this row's captured id and recipient ids. It only acts when the
        // adapter's context is a ThreadListActivity.
        viewHolder.contactPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ThreadListAdapter.this.context instanceof ThreadListActivity) {
                    final Bundle args = new Bundle();
                    args.putLong("contact_info_dialog_thread_id", threadId);
                    args.putString("contact_info_dialog_thread_recipient_ids", recipientIds);
                    ((ThreadListActivity) ThreadListAdapter.this.context).showDialog(23, args);
                }
            }
        });

        final ArrayList<String> recipientNames = new ArrayList<String>();
        final ContactCache contactCache = loadRecipients(cursor, recipientNames);
        // Hidden up front so a recycled row never keeps a previous thread's address. Only the
        // single-contact branch shows it again.
        viewHolder.recipientAddress.setVisibility(View.GONE);
        if (contactCache == null && recipientNames.isEmpty()) {
            viewHolder.recipientList.setText(R.string.no_recipient);
            viewHolder.recipientAddress.setVisibility(View.GONE);
            viewHolder.contactPhoto.setImageDrawable(ThemeDrawables.getDrawable(darkTheme, "ic_thread_no_avatar"));
            // Rows without recipients get a placeholder avatar that cannot be clicked.
            viewHolder.contactPhoto.setClickable(false);
        } else {

            String recipientIdsToFind = cursor.getString(3);
            GroupAddressCache cache = GroupAddressCache.getInstance(this.context);
            // A known group name for these recipient ids takes precedence over the individual
            // names and uses the multi-recipient icon.
            CharSequence senderName = cache.getGroupNameByIds(recipientIdsToFind);
            if (senderName != null) {
                TextFormatter formatter = TextFormatter.getInstance(this.context);
                senderName = formatter.format(senderName);
                viewHolder.recipientList.setText(senderName);
                viewHolder.contactPhoto.setImageDrawable(ThemeDrawables.getDrawable(darkTheme, "ic_thread_list_more_recipient"));
            } else {
                senderName = AddressUtil.joinAddresses(recipientNames);
                viewHolder.recipientList.setText(senderName);
                // A single contact shows its address and avatar, sized to the default avatar's
                // intrinsic height and width so photos line up with the placeholder.
                if (contactCache != null) {
                    viewHolder.recipientAddress.setVisibility(View.VISIBLE);
                    viewHolder.recipientAddress.setText(contactCache.getAddress());
                    Drawable defaultAvatar = ThemeDrawables.getDrawable(darkTheme, "ic_thread_no_avatar");
                    Drawable avatar = contactCache.getAvatar(defaultAvatar);
                    MessageUtil.applyImageSize(viewHolder.contactPhoto, avatar, defaultAvatar.getIntrinsicHeight(), defaultAvatar.getIntrinsicWidth());
                }  else {
                    // Several recipients without a group name use the multi-recipient icon.
                    viewHolder.contactPhoto.setImageDrawable(ThemeDrawables.getDrawable(darkTheme, "ic_thread_list_more_recipient"));
                }
            }
            viewHolder.contactPhoto.setClickable(true);
        }

        // Rendering time information
        final long timestamp = cursor.getLong(1);
        // Column 1 holds the thread timestamp.
        viewHolder.timeView.setText(AddressUtil.formatDate(context, timestamp, 3));

        // Rendering unread icon
        if (isRead(cursor)) {
            // A non-zero column 5 means read. INVISIBLE rather than GONE keeps the icon's space,
            // so the row layout does not shift.
            viewHolder.unreadIcon.setImageDrawable(null);
            viewHolder.unreadIcon.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.unreadIcon.setImageDrawable(ResourceManager.getDrawable("unread_envelope"));
            viewHolder.unreadIcon.setVisibility(View.VISIBLE);
        }

        // Rendering message status icon
        switch(getMessageStatus(cursor)) {
            // Column 6 holds the status code. Only 1, 3, 4 and 7 have an icon, and any other
            // value, 0 included, removes the icon from the layout.
            case 1:
                viewHolder.statusIcon.setVisibility(View.VISIBLE);
                viewHolder.statusIcon.setImageDrawable(ThemeDrawables.getDrawable(darkTheme, "ic_draft"));
                break;
            case 3:
                viewHolder.statusIcon.setVisibility(View.VISIBLE);
                viewHolder.statusIcon.setImageDrawable(ThemeDrawables.getDrawable(darkTheme, "message_failed"));
                break;
            case 4:
                viewHolder.statusIcon.setVisibility(View.VISIBLE);
                viewHolder.statusIcon.setImageDrawable(ThemeDrawables.getDrawable(darkTheme, "message_to_send"));
                break;
            case 7:
                viewHolder.statusIcon.setVisibility(View.VISIBLE);
                viewHolder.statusIcon.setImageDrawable(ThemeDrawables.getDrawable(darkTheme, "message_reserved"));
                break;
            default:
                viewHolder.statusIcon.setVisibility(View.GONE);
        }

        // Render the selection background if neccessary
        viewHolder.selectedBackground.setVisibility(checked ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns the raw addresses for a thread. On a ListCache hit it takes the first element of
     * each stored pair. Otherwise it queries canonical addresses whose _id is in recipientIds, so
     * "3 7" yields the selection "_id in (3, 7)". Query results are not cached here, and a null
     * cursor yields an empty list.
     */
    public ArrayList<String> getRecipientAddresses(final long threadId, final String recipientIds) {
        ArrayList<String> recipients = new ArrayList<String>();
        ArrayList<String[]> addresses = ListCache.getList(threadId);
        if (addresses == null) {
            Cursor cursor = context.getContentResolver().query(
                    MailContract.CanonicalAddress.contentUri,
                    ADDRESS_PROJECTION,
                    "_id in (" + recipientIds.replace(" ", ", ") + ")",
                    null, null);
            try {
                if (cursor != null) {
                    while(cursor.moveToNext()) {
                        recipients.add(cursor.getString(0));
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            for (final String[] address : addresses) {
                recipients.add(address[0]);
            }
        }
        return recipients;
    }

    public void setSelectionMode(boolean mode) {
        this.selectionMode = mode;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Runs only for newly inflated rows. Text colours, the arrow drawable and the selected
        // background do not depend on the row, so they are set once here rather than on every
        // bind.
        ThreadViewHolder viewHolder = new ThreadViewHolder();
        View view = inflater.inflate(R.layout.message_thread_list_item, parent, false);

        viewHolder.itemView = view.findViewById(R.id.item);
        viewHolder.contactPhoto = (ImageView) view.findViewById(R.id.contact_photo);
        viewHolder.unreadIcon = (ImageView) view.findViewById(R.id.unread_icon);
        viewHolder.recipientList = (TextView) view.findViewById(R.id.recipient_list);
        viewHolder.recipientAddress = (TextView) view.findViewById(R.id.recipient_address);
        viewHolder.recipientList.setTextColor(ResourceManager.getColor("thread_message_list_recipient_list_color"));
        viewHolder.recipientAddress.setTextColor(ResourceManager.getColor("thread_message_list_recipient_list_color"));
        viewHolder.timeView = (TextView) view.findViewById(R.id.time_view);
        viewHolder.timeView.setTextColor(ResourceManager.getColor("thread_message_list_time_color"));
        viewHolder.statusIcon = (ImageView) view.findViewById(R.id.status_icon);
        viewHolder.selectedBackground = view.findViewById(R.id.selected_background);

        ImageView arrow = (ImageView)view.findViewById(R.id.index_arrow);
        arrow.setImageDrawable(ResourceManager.getDrawable("index_arrow"));

        Drawable backgroundSelected = ResourceManager.getDrawable(
                "list_selector_background_selected");
        // If no selected-background drawable is found, the layout's own background stays.
        if (backgroundSelected != null) {
            viewHolder.selectedBackground.setBackgroundDrawable(backgroundSelected);
        }

        view.setTag(viewHolder);
        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        // After the base class notifies observers, the select-all state is recomputed while action
        // mode is active, since the rows may have changed.
        super.notifyDataSetChanged();
        if (selectionModel != null && selectionModel.isActionModeActive()) {
            selectionModel.refreshSelectAll();
        }
    }
}
