/*
 * Binds each row of a message list from a message cursor. Each row gets a full or simple layout
 * with the sender, number, subject and date. Icons are chosen by folder type, then the row
 * background is set, and a check box appears while a multi-select action mode is active. Addresses
 * and body text come from extra content resolver queries made per row, and addresses are memoized
 * in ListCache by message id. Rows in folder type 2 also start an asynchronous delivery-report
 * query; DeliveryQueryHandler brings the result back, and it is applied only if the icon view's
 * tag still holds that message id. Many helpers read getCursor() by fixed column index, so they
 * must run while the cursor sits on the row being bound.
 */
package jp.norvemex.mb.mail.ui;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.mail.compose.ContactCache;
import app.mail.compose.RecipientSet;
import app.resources2.ResourceManager;
import theme.ThemeDrawables;

import mail.util.AddressUtil;
import mail.util.FolderCache;
import mail.util.ListCache;
import mail.util.ListMultiSelector;
import mail.util.MessageUtil;
import mail.util.OperatorManager;

import java.util.ArrayList;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.db.MessageDbWrapper;
import jp.norvemex.mb.mail.provider.MailContract;

public class MessageListAdapter extends BaseSelectionCursorAdapter {

    /**
     * Cookie handed to the asynchronous delivery query. It carries the icon view to update, the
     * message id used to check that the view was not reused, and the message type passed on to
     * MessageUtil.setDeliveryReportIcon.
     */
    class IconUpdateTag {
        long messageId;
        int  msgType;
        ImageView view;

        public IconUpdateTag(ImageView view, long id, int type) {
            this.view = view;
            this.messageId = id;
            this.msgType = type;
        }
    }

    /**
     * Multi-select callback that also keeps a MessageDbWrapper copy of the first message checked
     * in the current action mode, for subclasses to read through getDbWrapper.
     */
    public static abstract class ListSelectionCallback extends ListMultiSelector {
        protected MessageListAdapter adapter2;
        /**
         * Set only by the first check while this is null; later checks and unchecks leave it as it
         * is until the action mode ends or setDbWrapper replaces it.
         */
        private MessageDbWrapper dbWrapper;

        public ListSelectionCallback(Context context, ListView listView, MessageListAdapter adapter) {
            super(context, listView, adapter);
            this.adapter2 = adapter;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Scrolling in the hosting activity is turned back on when selection ends.
            if (this.context instanceof MessageListActivity) {
                ((MessageListActivity) this.context).setScrolling(true);
            }
            // Cleared before the base class finishes, so the next action mode captures its own
            // first checked item.
            this.dbWrapper = null;
            super.onDestroyActionMode(mode);
        }

        @Override
        public void onItemCheckedStateChanged(final ActionMode mode, final int pos, final long id,
                final boolean checked) {
            // Only a check made while no wrapper exists is captured. If the id is no longer in the
            // adapter, findPositionForId returns -1 and the wrapper stays null, so a later check
            // can try again.
            if (this.dbWrapper == null && checked) {
                int position = this.adapter2.findPositionForId(id);
                if (position != -1) {
                    this.dbWrapper = new MessageDbWrapper();
                    // The cursor returned by getItem is read as the row at that position.
                    dbWrapper.readFromCursor((Cursor) this.adapter2.getItem(position));
                }
            }
            super.onItemCheckedStateChanged(mode, pos, id, checked);
        }

        public MessageDbWrapper getDbWrapper() {
            return dbWrapper;
        }

        public void setDbWrapper(final MessageDbWrapper dbWrapper) {
            this.dbWrapper = dbWrapper;
        }
    }

    private OperatorManager operatorManager;

    protected LayoutInflater inflater;

    private boolean simpleMode;

    private Context context;

    private AsyncQueryHandler queryHandler;

    public MessageListAdapter(Context context) {
        super(context, null, false);
        this.operatorManager = OperatorManager.getInstance(context);
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        // One handler is shared by all rows; every delivery query made by this adapter goes
        // through it.
        this.queryHandler = new DeliveryQueryHandler(this.context.getContentResolver());
    }

    private void queryDeliveryStatus(IconUpdateTag tag, long messageId) {
        Uri uri = ContentUris.withAppendedId(MailContract.DeliveryReport.messageUri, messageId);
        // Token 0 is the only token onQueryComplete handles. The tag is the cookie that comes back
        // with the result.
        queryHandler.startQuery(0, tag, uri, new String[] {
                "_id",
                "deliveryReportStatus" }, null, null, null);
    }

    private void handleDeliveryResult(Cursor result, IconUpdateTag tag) {
        applyDeliveryStatus(tag, result);
    }

    /**
     * Envelope, priority and attachment icons are set for every row. For example, folder type 2
     * skips the reply/forward icon, because status_icon already shows the sent icon, and then
     * shows the lock. Folder type 3 shows the draft status and returns before the lock. Every
     * other type gets the reply/forward icon and then the lock.
     */
    private void bindStatusIcons(View itemView, boolean isSms, int folderType, boolean isPendingMsg) {
        bindEnvelopeIcon(itemView, isSms, folderType, isPendingMsg);
        bindPriorityIcon(itemView, isSms);
        bindAttachmentIcon(itemView, isSms);
        if (folderType != 2) {
            if (folderType == 3) {
                // draft-like folders show the sending status and no lock icon
                bindDraftStatusIcon(itemView);
                return;
            }
            bindReplyForwardIcon(itemView);
        }
        bindLockIcon((ImageView) itemView.findViewById(R.id.protection_icon));
    }

    private void bindEnvelopeIcon(View itemView, boolean isSms, int folderType, boolean isPendingMsg) {
        final ImageView envelope = (ImageView) itemView.findViewById(R.id.envelope_icon);
        itemView.findViewById(R.id.item);
        Drawable drawable;
        // Folder type 2 always shows the read envelope or read SMS icon. It also forces
        // status_icon visible with the sent icon; reply/forward and draft status share that same
        // view in other folders.
        if (folderType == 2) {
            if (isSms) {
                drawable = ResourceManager.getDrawable("read_sms", this.simpleMode);
            } else {
                drawable = ResourceManager.getDrawable("read_envelope", this.simpleMode);
            }
            envelope.setImageDrawable(drawable);
            drawable = ResourceManager.getDrawable("ic_message_sent", this.simpleMode);
            ImageView sentStatusIcon = (ImageView) itemView.findViewById(R.id.status_icon);
            sentStatusIcon.setVisibility(View.VISIBLE);
            sentStatusIcon.setImageDrawable(drawable);
            return;
        }
        if (folderType != 3) {
            // Column 4 is the read flag. 0 picks the unread icons and any other value picks the
            // read ones.
            int flag = getCursor().getInt(4);
            boolean showBrandIcon = false;
            String[] addresses = null;
            // The branded icon is considered only for that model or operator, and only the first
            // address decides it. For SMS, getRealAddress may return null; TextUtils.isEmpty then
            // treats it as empty and no brand is shown.
            if (MessageUtil.isDm015kModel() || this.operatorManager.isDisney()) {
                if (isSms) {
                    addresses = new String[]{ getRealAddress(folderType) };
                } else {
                    // This fills ListCache with address/name pairs for the message. A later
                    // getRealAddress for the same id returns the first address from that cache
                    // instead of querying.
                    addresses = getAddresses(folderType).toAddressArray();
                }
                if (addresses.length > 0 && !TextUtils.isEmpty(addresses[0])) {
                    showBrandIcon = MessageUtil.isDisneyAddress(addresses[0]);
                }
            }
            if (isSms) {
                if (flag != 0) {
                    // Each branded branch follows one pattern. When the branded drawable exists,
                    // it is set and the method returns. When it is missing, showBrandIcon is
                    // reset, so the plain icon below is used instead.
                    if (showBrandIcon) {
                        drawable = ResourceManager.getDrawable("read_sms_disney");
                        if (drawable != null) {
                            envelope.setImageDrawable(drawable);
                        } else {
                            showBrandIcon = false;
                        }
                    }
                    if (showBrandIcon) {
                        return;
                    } else {
                        drawable = ResourceManager.getDrawable("read_sms", this.simpleMode);
                    }
                } else {
                    if (showBrandIcon) {
                        drawable = ResourceManager.getDrawable("unread_sms_disney");
                        if (drawable != null) {
                            envelope.setImageDrawable(drawable);
                        } else {
                            showBrandIcon = false;
                        }
                    }
                    if (showBrandIcon) {
                        return;
                    } else {
                        drawable = ResourceManager.getDrawable("unread_sms", this.simpleMode);
                    }
                }
            } else if (flag == 0) {
                String resource;
                // A partially downloaded unread email always gets the partial-download icon and
                // never the branded one.
                if (isPendingMsg) {
                    resource = "ic_mail_partial_download";
                } else {
                    resource = "unread_envelope";
                    if (showBrandIcon) {
                        drawable = ResourceManager.getDrawable("unread_envelope_disney");
                        if (drawable != null) {
                            envelope.setImageDrawable(drawable);
                            showBrandIcon = true;
                        } else {
                            showBrandIcon = false;
                        }
                    }
                    if (showBrandIcon) {
                        return;
                    }
                }
                drawable = ResourceManager.getDrawable(resource, this.simpleMode);
            } else {
                if (isPendingMsg) {
                    drawable = ResourceManager.getDrawable("ic_mail_partial_download_read", this.simpleMode);
                } else {
                    if (showBrandIcon) {
                        drawable = ResourceManager.getDrawable("read_envelope_disney");
                        if (drawable != null) {
                            envelope.setImageDrawable(drawable);
                        } else {
                            showBrandIcon = false;
                        }
                    }
                    if (showBrandIcon) {
                        return;
                    } else {
                        drawable = ResourceManager.getDrawable("read_envelope", this.simpleMode);
                    }
                }
            }
            envelope.setImageDrawable(drawable);
            return;
        }
        // Folder type 3 always shows the read icon, whatever the read flag says.
        if (!isSms) {
            drawable = ResourceManager.getDrawable("read_envelope", this.simpleMode);
        } else {
            drawable = ResourceManager.getDrawable("read_sms", this.simpleMode);
        }
        envelope.setImageDrawable(drawable);
    }

    private void bindSelection(View itemView, int position) {
        CheckBox checkBox = (CheckBox) itemView.findViewById(R.id.edit_check_box);
        View selectedBackground = itemView.findViewById(R.id.selected_background);
        // While the action mode is active, the check box mirrors selectionModel. A checked row has
        // its item background removed and the selected drawable shown in a separate overlay view.
        // The branded selected drawable is tried first, then the generic one.
        if (this.selectionModel.isActionModeActive()) {
            checkBox.setVisibility(View.VISIBLE);
            boolean isItemChecked = this.selectionModel.isItemChecked(position);
            checkBox.setChecked(isItemChecked);
            Drawable checkboxDrawable = ThemeDrawables.getDrawable(ThemeDrawables.isDarkTheme(this.context),
                    "checkbox_background");
            if (checkboxDrawable != null) {
                checkBox.setButtonDrawable(checkboxDrawable);
            }
            if (isItemChecked) {
                Drawable drawable = getSelectedBackground(position);
                if (drawable == null) {
                    drawable = ResourceManager.getDrawable("list_selector_background_selected");
                }
                if (drawable != null) {
                    itemView.findViewById(R.id.item).setBackgroundDrawable(null);
                    selectedBackground.setBackgroundDrawable(drawable);
                }
            }
            // The literals 0 and 8 are View.VISIBLE and View.GONE, so the overlay shows only for
            // checked rows.
            selectedBackground.setVisibility(isItemChecked ? 0 : 8);
            return;
        }
        // Outside the action mode, both the check box and the overlay are hidden, so a reused view
        // shows no stale selection.
        checkBox.setVisibility(View.GONE);
        selectedBackground.setVisibility(View.GONE);
    }

    private void bindReplyForwardIcon(View itemView) {
        // Column 8 is 1 for a reply and 2 for a forward. Any other value hides the icon with
        // INVISIBLE, which keeps its space in the layout.
        int msgType = getCursor().getInt(8);
        ImageView status = (ImageView) itemView.findViewById(R.id.status_icon);
        Drawable drawable;
        String name;
        if (1 == msgType) {
            name = "ic_reply";
            status.setVisibility(View.VISIBLE);
        } else if (2 == msgType) {
            name = "ic_forward";
            status.setVisibility(View.VISIBLE);
        } else {
            status.setVisibility(View.INVISIBLE);
            return;
        }
        drawable = ResourceManager.getDrawable(name, this.simpleMode);
        status.setImageDrawable(drawable);
    }

    private void bindDraftStatusIcon(View itemView) {
        // Status codes map to icons: 2 sending, 3 failed, 0 draft, 6 pending, 4 to send, 7
        // reserved, 8 reserved failed. Any other status returns without touching status_icon.
        int status = getMessageStatus();
        String iconName;
        switch (status) {
            case 2:
                iconName = "message_sending";
                break;
            case 3:
                iconName = "message_failed";
                break;
            case 0:
                iconName = "ic_draft";
                break;
            case 6:
                iconName = "message_pending";
                break;
            case 4:
                iconName = "message_to_send";
                break;
            case 7:
                iconName = "message_reserved";
                break;
            case 8:
                iconName = "message_reserved_failed";
                break;
            default:
                return;
        }
        Drawable drawable = ResourceManager.getDrawable(iconName, this.simpleMode);
        ImageView statusIcon = (ImageView) itemView.findViewById(R.id.status_icon);
        statusIcon.setImageDrawable(drawable);
        statusIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the message's recipients as a de-duplicated set. When the argument is 2 or 3 the
     * query reads address_type 1, otherwise address_type 0. The cache holds a flat array of pairs,
     * [address1, name1, address2, name2, ...]. A message with no usable address gets an empty
     * array, which is not cached, so it is queried again on every bind.
     */
    private RecipientSet getAddresses(int messageFrom2) {
        long messageId = getCursor().getLong(0);
        // cached as address / personal name pairs
        String addresses[] = ListCache.getItem(messageId);
        if (addresses == null) {
            ArrayList<String> adds = new ArrayList<String>();
            String selection = "address_type=0";
            if (messageFrom2 == 2 || messageFrom2 == 3) {
                selection = "address_type=1";
            }
            Uri addrAllUri = ContentUris.withAppendedId(MailContract.Address.allAddressMessageUri, messageId);
            Cursor cursor = context.getContentResolver().query(addrAllUri, MailContract.Address.columns, selection, null,
                    null);
            try {
                if (cursor.getCount() != 0) {
                    while (cursor.moveToNext()) {
                        String address = cursor.getString(4);
                        // Blank or whitespace-only addresses are skipped. A personal name is kept
                        // only for email addresses, and phone numbers get "", so pairs stay
                        // aligned two by two.
                        if ((!TextUtils.isEmpty(address)) && (address.trim().length() != 0) ) {
                            String personal = "";
                            if (AddressUtil.isEmailAddress(address)) {
                                personal = cursor.getString(6);
                            }
                            adds.add(address);
                            adds.add(personal);
                        }
                    }
                    addresses = adds.toArray(new String[adds.size()]);
                }
            } finally {
                cursor.close();
            }
            if (addresses == null) {
                addresses = new String[0];
            } else {
                ListCache.putItem(messageId, addresses);
            }
        }
        RecipientSet recipients = new RecipientSet();
        // Only whole pairs are read. The [realAddress, null] array cached by getRealAddress gives
        // exactly one recipient with a null name.
        for (int i = 0; i < addresses.length - 1; i += 2) {
            ContactCache contactCache = ContactCache.get(addresses[i], addresses[i + 1], false);
            // An identical ContactCache already present is not added twice, so a repeated address
            // shows once.
            if (!recipients.contains(contactCache)) {
                recipients.add(contactCache);
            }
        }
        return recipients;
    }

    /**
     * Returns the named column from the first body row whose body_messageKey equals the message id
     * in column 0. It returns null when the query gives a null cursor or no row. Each call is a
     * separate query; getSnippet can make two.
     */
    private String queryMessageColumn(Cursor cursor, String column) {
        long messageId = cursor.getLong(0);
        String[] args = new String[] { String.valueOf(messageId) };
        String result = null;
        Cursor bodyCursor = context.getContentResolver().query(MailContract.Body.bodyAllUri, null,
                "body_messageKey = ?", args, null);
        if (bodyCursor != null) {
            try {
                if (bodyCursor.moveToFirst()) {
                    result = bodyCursor.getString(bodyCursor.getColumnIndexOrThrow(column));
                }
            } finally {
                bodyCursor.close();
            }
        }
        return result;
    }

    private int getMessageStatus() {
        Cursor curser = getCursor();
        // Column 19 holds the send status that bindDraftStatusIcon and isIdleStatus interpret.
        return curser.getInt(19);
    }

    /**
     * Returns the first cached address when ListCache has one. Otherwise it queries and keeps the
     * real_address of the last matching row. Folder types 2 and 3 read address_type 1, as
     * getAddresses does. A found address is cached as a one-pair array; a null result is not
     * cached.
     */
    private String getRealAddress(int messageFrom2) {
        long messageId = getCursor().getLong(0);
        String addresses[] = ListCache.getItem(messageId);
        if (addresses != null && addresses.length > 0) {
            return addresses[0];
        }
        String selection = "address_type=0 AND msg_id=";
        if (messageFrom2 == 2 || messageFrom2 == 3) {
            selection = "address_type=1 AND msg_id=";
        }
        selection += messageId;
        Cursor cursor = context.getContentResolver().query(MailContract.Address.allAddressUri,
                MailContract.Address.columns, selection, null, null);
        String realAddress = null;
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    realAddress = cursor.getString(
                            cursor.getColumnIndexOrThrow("real_address"));
                }
            } finally {
                cursor.close();
            }
        }
        if (realAddress != null) {
            ListCache.putItem(messageId, new String[]{realAddress, null});
        }
        return realAddress;
    }

    public boolean isRead(int position) {
        Cursor curser = (Cursor) getItem(position);
        int flag = curser.getInt(4);
        // Only a flag of exactly 1 counts as read here.
        return flag == 1;
    }

    public boolean isSmsType(int position) {
        Cursor curser = (Cursor) this.getItem(position);
        int msgType = curser.getInt(20);
        // Column 20 equal to 2 marks an SMS; any other value is handled as an email.
        return 2 == msgType;
    }

    protected void bindAttachmentIcon(View view, boolean isSms) {
        final ImageView attachment = (ImageView) view.findViewById(R.id.attachment_icon);
        Drawable drawable;
        boolean isAtt = false;

        drawable = ResourceManager.getDrawable("ic_header_info_attachment_list", this.simpleMode);
        attachment.setImageDrawable(drawable);
        if (!isSms) {
            // Column 7 equal to 1 means the email has an attachment. An SMS always hides the icon.
            int hasAtt = getCursor().getInt(7);
            isAtt = hasAtt == 1;
        }
        attachment.setVisibility(isAtt ? View.VISIBLE : View.GONE);
    }

    protected void bindItemBackground(View view, int position) {
        View item = view.findViewById(R.id.item);
        Drawable drawable;
        // A read row in any folder other than types 2 and 3 gets the branded read selector on that
        // model or operator. An unread row gets the unread selector when it exists. Every other
        // case falls through to MessageUtil.getIconDrawable(position).
        if (isRead(position)) {
            int folderId = getFolderIdAt(position);
            int folderType = FolderCache.getFolderType(context, folderId);
            if ((MessageUtil.isDm015kModel() || operatorManager.isDisney())
                    && folderType != 3 && folderType != 2) {
                drawable = ResourceManager.getDrawable("read_inbox_selector_background");
                if (drawable != null) {
                    item.setBackgroundDrawable(drawable);
                    return;
                }
            }
        } else {
            drawable = ResourceManager.getDrawable("unread_inbox_selector_background");
            if (drawable != null) {
                item.setBackgroundDrawable(drawable);
                return;
            }
        }
        item.setBackgroundDrawable(MessageUtil.getIconDrawable(position));
    }

    protected void bindItemContents(View view, Context context, Cursor cursor, int position) {
        view.setTag(position);
        final TextView sender = (TextView) view.findViewById(R.id.sender);
        sender.setTextColor(ResourceManager.getColor("message_list_item_from_address_color", this.simpleMode));
        final TextView subject = (TextView) view.findViewById(R.id.subject);
        final TextView phoneNumber = (TextView) view.findViewById(R.id.address_number);
        subject.setTextColor(ResourceManager.getColor("inbox_message_item_subject_text_color", this.simpleMode));
        final TextView time = (TextView) view.findViewById(R.id.date);
        time.setTextColor(ResourceManager.getColor("inbox_message_item_date_text_color", this.simpleMode));
        final ImageView deliveryReport = (ImageView) view.findViewById(R.id.delivery_report_icon);
        // The delivery icon is hidden and its tag cleared first, so a reused view from a sent row
        // shows no old icon. A late query result then finds a null tag and is dropped.
        deliveryReport.setVisibility(View.GONE);
        deliveryReport.setTag(null);

        int folderId = cursor.getInt(cursor.getColumnIndexOrThrow("folderId"));
        int messageType = cursor.getInt(cursor.getColumnIndexOrThrow("msg_type"));
        final long dateValue = cursor.getLong(2);
        final long messageId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        // Date format style 2 is used in simple mode and 3 otherwise.
        time.setText(AddressUtil.formatDate(this.context, dateValue, this.simpleMode ? 2 : 3));
        final boolean isSmsType = isSmsType(position);
        int folderType = FolderCache.getFolderType(this.context, folderId);
        boolean isPendingMsg = MessageUtil.isPendingMessage(context, cursor);
        bindStatusIcons(view, isSmsType, folderType, isPendingMsg);
        String from;
        CharSequence subjectString;
        if (isSmsType) {
            // For an SMS, the sender line shows the contact display name and the number line shows
            // the raw address. The subject line shows the body text, fetched by another query and
            // passed through the emoji filter.
            from = formatRecipient(getRealAddress(folderType));
            sender.setText(from);
            from = getRealAddress(folderType);
            phoneNumber.setText(from);
            String message = getTextContent(cursor);
            if (TextUtils.isEmpty(message)) {
                subjectString = "";
            } else {
                subjectString = EmojiTextFilter.getInstance(context).filter(message);
            }
            subject.setText(subjectString);
        } else {
            // For an email, the sender line joins the recipient display names, and the subject
            // comes from column 3, with the no-subject string used when it is empty.
            RecipientSet recipientSet = getAddresses(folderType);
            from = joinRecipients(recipientSet);
            sender.setText(from);
            from = getRealAddress(folderType);
            phoneNumber.setText(from);
            String msgSubject = cursor.getString(3);
            if (TextUtils.isEmpty(msgSubject)) {
                subjectString = context.getString(R.string.thread_list_no_subject);
            } else {
                subjectString = EmojiTextFilter.getInstance(context).filter(msgSubject);
            }
            subject.setText(subjectString);
        }

        // The typeface is reset because views are reused. Only rows outside folder types 2 and 3
        // show unread senders in bold.
        sender.setTypeface(Typeface.DEFAULT);
        switch (folderType) {
            case 3:
                break;
            case 2:
                // The message id is stored on the view before the query starts, so
                // applyDeliveryStatus can tell whether the view still belongs to this message when
                // the result arrives.
                deliveryReport.setTag(messageId);
                queryDeliveryStatus(new IconUpdateTag(deliveryReport, messageId, messageType),
                        messageId);
                break;
            default:
                boolean isRead = isRead(position);
                Typeface typeface = isRead ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD;
                sender.setTypeface(typeface);
                break;
        }
    }

    /**
     * Order matters: bindSelection runs last because a checked row removes the background that
     * bindItemBackground just set.
     */
    protected void bindItemViews(View view, Context context, Cursor cursor, int position) {
        bindItemContents(view, context, cursor, position);
        bindItemBackground(view, position);
        bindSelection(view, position);
    }

    protected void bindLockIcon(ImageView imageView) {
        // This uses the cursor's current position, so it is only correct while that row is being
        // bound. Column 14 equal to 1 shows the lock; otherwise the icon is INVISIBLE and keeps
        // its space.
        boolean isFlagged = isFlagged(getCursor().getPosition());
        imageView.setVisibility(isFlagged ? View.VISIBLE : View.INVISIBLE);
        Drawable drawable = ResourceManager.getDrawable("ic_lock", this.simpleMode);
        imageView.setImageDrawable(drawable);
    }

    protected void bindPriorityIcon(View view, boolean isSms) {
        final ImageView priority = (ImageView) view.findViewById(R.id.priority_icon);
        int res = -1;
        if (!isSms) {
            // Column 6 is the priority: 1 shows the high icon and 5 shows the low one. SMS rows
            // keep -1, so the icon is hidden.
            res = this.getCursor().getInt(6);
        }
        Drawable drawable = null;
        if (res != 1) {
            if (res != 5) {
                priority.setVisibility(View.INVISIBLE);
                return;
            }
            drawable = getLowPriorityIcon();
        } else {
            drawable = getHighPriorityIcon();
        }
        priority.setImageDrawable(drawable);
        priority.setVisibility(View.VISIBLE);
    }

    public void setSimpleMode(boolean value) {
        this.simpleMode = value;
    }

    protected void applyDeliveryStatus(IconUpdateTag tag, Cursor cursor) {
        // The view's tag is cleared or replaced when the view is rebound. A result for a different
        // or cleared message id is ignored; the comparison unboxes the Long.
        Long currentMessageId = (Long)(tag.view.getTag());
        // the view may have been recycled for another message meanwhile
        if (currentMessageId != null) {
            if (currentMessageId == tag.messageId)
            MessageUtil.setDeliveryReportIcon(tag.view, cursor, this.simpleMode, tag.msgType);
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        bindItemViews(view, context, cursor, cursor.getPosition());
    }

    protected Drawable getSelectedBackground(int position) {
        Drawable drawable = null;
        // A selected background is given only for that model or operator. A null return makes
        // bindSelection fall back to the generic selected drawable.
        if (MessageUtil.isDm015kModel() || operatorManager.isDisney()) {
            if (isRead(position)) {
                drawable = ResourceManager.getDrawable("read_message_list_item_selected");
            } else {
                drawable = ResourceManager.getDrawable("unread_message_list_item_selected");
            }
        }
        return drawable;
    }

    public String formatRecipient(String address) {
        if (TextUtils.isEmpty(address)) {
            return context.getString(R.string.no_recipient);
        }
        ContactCache contactCache = ContactCache.get(address, false);
        return contactCache.getDisplayName();
    }

    public String formatRecipientPair(String address, String name) {
        if (TextUtils.isEmpty(address)) {
            return context.getString(R.string.no_recipient);
        }
        ContactCache contactCache = ContactCache.get(address, name, false);
        return contactCache.getDisplayName();
    }

    public String joinRecipients(RecipientSet recipientSet) {
        if (recipientSet == null || recipientSet.isEmpty()) {
            return context.getString(R.string.no_recipient);
        }
        return recipientSet.join(", ");
    }

    /**
     * Returns -1 when there is no cursor or the position is past the end. isIdleStatus treats -1
     * as not idle.
     */
    public int getStatusAt(int position) {
        Cursor cursor = (Cursor) getItem(position);
        if (cursor != null && position < cursor.getCount()) {
            int status = cursor.getInt(19);
            return status;
        }
        return -1;
    }

    public int getFolderIdForPosition(int position) {
        Cursor cursor = ((Cursor) getItem(position));
        return cursor.getInt(cursor.getColumnIndexOrThrow("folderId"));
    }

    public int getFolderIdAt(int position) {
        Cursor cursor = ((Cursor) getItem(position));
        return cursor.getInt(cursor.getColumnIndexOrThrow("folderId"));
    }

    protected Drawable getHighPriorityIcon() {
        return ResourceManager.getDrawable("high_priority", this.simpleMode);
    }

    public String getHtmlContentAt(int position) {
        return getHtmlContent(((Cursor) getItem(position)));
    }

    protected String getHtmlContent(Cursor cursor) {
        return queryMessageColumn(cursor, "htmlContent");
    }

    protected Drawable getLowPriorityIcon() {
        return ResourceManager.getDrawable("low_priority", simpleMode);
    }

    public int getMessageTypeAt(int position) {
        Cursor cursor = (Cursor) getItem(position);
        return cursor.getInt(cursor.getColumnIndexOrThrow("msg_type"));
    }

    public Uri getItemUri(int position) {
        long id = getItemId(position);
        return ContentUris.withAppendedId(MailContract.Message2.allMessageUri, id);
    }

    /**
     * Linear scan that returns the first position whose id matches, or -1 when none does.
     */
    public int findPositionForId(long i) {
        int pos = -1;
        for (int index = 0; index < getCount(); index++) {
            if (getItemId(index) == i) {
                pos = index;
                break;
            }
        }
        return pos;
    }

    /**
     * Tries the plain text body first. Failing that, it uses the HTML body: img tags are removed
     * (case-insensitive, lazy, and able to span newlines), the rest is converted to plain text,
     * and CR and LF are removed. It returns "" when neither body gives text.
     */
    protected String getSnippet(Cursor cursor) {
        String snippet = getTextContent(cursor);
        if (!TextUtils.isEmpty(snippet)) {
            return snippet;
        }
        snippet = getHtmlContent(cursor);
        if (!TextUtils.isEmpty(snippet)) {
            snippet = snippet.replaceAll("<[iI][mM][Gg](.|\n)*?>", "");
            snippet = Html.fromHtml(snippet).toString();
            snippet = snippet.replaceAll("(\r|\n)", "");
            if (!TextUtils.isEmpty(snippet)){
                return snippet;
            }
        }
        return "";
    }

    protected String getTextContent(Cursor cursor) {
        return queryMessageColumn(cursor, "textContent");
    }

    /**
     * Returns true for an empty list.
     */
    public boolean isAllRead() {
        for (int i = 0; i < getCount(); i++) {
            if (!isRead(i)) {
                return false;
            }
        }
        return true;
    }

    public boolean isOutboxPosition(int pos) {
        Cursor cursor = ((Cursor) getItem(pos));
        int folderId = cursor.getInt(cursor.getColumnIndexOrThrow("folderId"));
        // An outbox row is identified by folder id -3.
        return folderId == -3;
    }

    public boolean isIdleStatus(int pos) {
        int status = getStatusAt(pos);
        // A row is idle unless its status is one of the in-progress or reserved codes shown by
        // bindDraftStatusIcon (2, 4, 6, 7, 8) or unknown (-1); status 0 and 3 count as idle.
        return status != 2 && status != 4
                && status != 6
                && status != 7
                && status != 8
                && status != -1;
    }

    public boolean isFlagged(int pos) {
        Cursor cursor = ((Cursor) getItem(pos));
        int flag = cursor.getInt(14);
        return 1 == flag;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The layout is chosen when the view is created, so views built before setSimpleMode
        // changes keep their old layout until new ones are inflated.
        int layout = R.layout.inbox_message_list_item;
        if (this.simpleMode) {
            layout = R.layout.inbox_message_list_item_simple;
        }
        View view = inflater.inflate(layout, null);
        final ImageView itemIndex = (ImageView) view.findViewById(R.id.index_arrow);
        Drawable drawable = ResourceManager.getDrawable("index_arrow");
        itemIndex.setImageDrawable(drawable);
        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // After the data changes during an action mode, the select-all state is refreshed to match
        // the new row set.
        if (this.selectionModel != null && this.selectionModel.isActionModeActive()) {
            this.selectionModel.refreshSelectAll();
        }
    }

    /**
     * Delivers delivery-report results on the handler's thread. A null cursor is ignored, and the
     * cursor is closed after handling even if applying the icon throws.
     */
    final class DeliveryQueryHandler extends AsyncQueryHandler {

        public DeliveryQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            if (cursor == null) {
                return;
            }
            switch (token) {
                case 0: {
                    try {
                        MessageListAdapter.this.handleDeliveryResult(cursor, (IconUpdateTag) cookie);
                    } finally {
                        cursor.close();
                    }
                    break;
                }
            }
        }

    }
}
