/*
 * Loads one message, with its body, address rows and attachments, on a thread-pool AsyncTask. It
 * then binds them into the page's MessageDetailScrollView and tells the host whether this was the
 * first load or a change. A ContentObserver on the message URI restarts the load whenever a change
 * there is reported. pendingDialogId records which host dialog this page opened; it is kept in the
 * saved state and cleared when the page is deselected. Menu commands work through the content
 * resolver, host dialogs and started activities.
 */
package jp.norvemex.mb.mail.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.ArrayList;

import app.database.MessageAddress;
import jp.co.privonia.gnadsdk.banner.AdConfig;
import jp.co.privonia.gnadsdk.banner.AdSettings;
import jp.co.privonia.gnadsdk.banner.GNAdView;
import jp.co.privonia.gnadsdk.banner.GNAdViewWrapper;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.db.Attachment;
import jp.norvemex.mb.mail.db.MessageDbWrapper;
import jp.norvemex.mb.mail.provider.MailContract;
import jp.norvemex.mb.mail.transaction.MailService;
import mail.util.AdFolderUtil;
import mail.util.AddressUtil;
import mail.util.FolderCache;
import mail.util.MessageUtil;
import mail.util.ServiceStarter;
import theme.ThemeDrawables;

/**
 * One page of the message view: the header rows, the body and the attachments of one message
 * (argument "message_id"), loaded in the background. It answers its host's menu: reply, reply
 * all, forward, delete, lock, move, and continuing the download of a partly received mail.
 */
public class MessageFragment extends Fragment {

    /**
     * The activity showing the pages. registerFragment makes the page of the visible message
     * the current one.
     */
    public interface FragmentListener {
        /**
         * Called with true when a load starts, and with false when it ends or is cancelled along
         * with the view.
         */
        void setLoading(boolean loading, long messageId);

        boolean isBodyReady();

        void onMessageChanged(MessageDbWrapper msg);

        void registerFragment(MessageFragment fragment);

        boolean isMessageVisible(long messageId);

        /** Returns true when the host restarted its list for the loaded message. */
        boolean onMessageLoaded(MessageDbWrapper msg);
    }

    /** The same host contract, as the reference viewer names it. */
    public interface MessageHost extends FragmentListener {
    }

    /** Address types of the message's address rows. */
    private static final int ADDRESS_FROM = 0;
    private static final int ADDRESS_TO = 1;
    private static final int ADDRESS_CC = 2;
    private static final int ADDRESS_BCC = 3;

    /**
     * Set in onAttach from the activity, which must implement FragmentListener.
     */
    FragmentListener host;
    long messageId;
    MessageDetailScrollView scrollView;
    View layoutContainer;
    HeightListener layoutListener;
    ViewGroup adParent;
    View adContainer;
    GNAdView adView;
    boolean attachmentsOpen;
    boolean adLoaded;

    /**
     * Replaced as a whole by each finished load, and never null after the first successful one.
     */
    private MessageDbWrapper message;
    /**
     * Both arrays start empty and a load never stores null into them, so loops over them need no
     * null check.
     */
    private MessageAddress[] addresses = new MessageAddress[0];
    private Attachment[] attachments = new Attachment[0];
    /**
     * Non-null while a load runs; cleared when the load completes and when onDestroyView cancels
     * it.
     */
    private AsyncTask<Void, Void, MessageDbWrapper> loadTask;
    /**
     * Set by continueDownload and cleared by the first load that finds the mail fully received.
     */
    private boolean continueDownloading;
    private boolean pageHidden;
    /**
     * A value of -1 means no dialog is pending.
     */
    private int pendingDialogId = -1;

    private final ContentObserver messageObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // Changes that arrive after the fragment has left its activity are ignored.
            if (getActivity() != null) {
                startLoad();
            }
        }
    };

    public static MessageFragment newInstance(int position, long messageId, int accountId,
            boolean isPreview, boolean active) {
        MessageFragment fragment = new MessageFragment();
        Bundle args = new Bundle();
        args.putInt("message_position", position);
        args.putLong("message_id", messageId);
        args.putInt("account_id", accountId);
        args.putBoolean("is_preview", isPreview);
        fragment.setArguments(args);
        // An inactive page keeps its instance across configuration changes; an active one is
        // recreated.
        fragment.setRetainInstance(!active);
        return fragment;
    }

    void logAd(String tag, String msg) {
        Log.d(tag, msg);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement FragmentListener.
        host = (FragmentListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messageId = getArguments().getLong("message_id");
        if (savedInstanceState != null) {
            // Restores the dialog marker saved in onSaveInstanceState.
            pendingDialogId = savedInstanceState.getInt("pending_dialog_id", -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        scrollView = (MessageDetailScrollView) inflater.inflate(R.layout.message_detail_layout, container, false);
        // The pager finds the page of a message through its view's tag.
        scrollView.setTag(this);
        layoutContainer = scrollView.contentView;
        adParent = scrollView.adContainer;
        adContainer = scrollView.adLayout;
        if (AdFolderUtil.isAdsEnabled(getActivity())) {
            // The ad view joins its slot once the page is laid out.
            adView = new GNAdViewWrapper(getActivity(), new AdSettings(), new AdConfig());
            // Posting defers the binding until after the current layout pass; the padding is read
            // now.
            scrollView.post(new AdBinder(this, scrollView.getPaddingTop()));
        }
        View.OnClickListener showContacts = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recorded so the host knows which page opened the contacts dialog.
                pendingDialogId = 3;
                getActivity().showDialog(3);
            }
        };
        scrollView.fromRow.setOnClickListener(showContacts);
        scrollView.toRow.setOnClickListener(showContacts);
        scrollView.ccRow.setOnClickListener(showContacts);
        scrollView.attachmentRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (attachments.length > 0) {
                    // Removing the dialog first makes the activity build dialog 4 again, so it
                    // lists this page's current attachments instead of a cached copy.
                    getActivity().removeDialog(4);
                    getActivity().showDialog(4);
                }
            }
        });
        // A tap on a link of the body offers what to do with it (dialog 11).
        ((BodyTextView) scrollView.bodyView).setOnLinkClickListener(new BodyTextView.OnLinkClickListener() {
            @Override
            public void onLinkClick(ArrayList<String> urls, int type) {
                Bundle args = new Bundle();
                args.putStringArrayList("link_uris", urls);
                args.putInt("link_caution", type);
                getActivity().showDialog(11, args);
            }
        });
        // A recreated view of a retained fragment binds the message already loaded, without
        // waiting for the next load.
        if (message != null) {
            bindMessage();
        }
        return scrollView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers with the host before loading, and observes the message URI so that later
        // reported changes reload the message.
        host.registerFragment(this);
        getActivity().getContentResolver().registerContentObserver(getMailUri(), false, messageObserver);
        startLoad();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("pending_dialog_id", pendingDialogId);
    }

    @Override
    public void onDestroyView() {
        if (adView != null) {
            adView.destroy();
        }
        getActivity().getContentResolver().unregisterContentObserver(messageObserver);
        if (loadTask != null) {
            // cancel(false) lets doInBackground finish, but onPostExecute then does not run, so
            // the loading state must be switched off here.
            loadTask.cancel(false);
            loadTask = null;
            host.setLoading(false, messageId);
        }
        super.onDestroyView();
    }

    // ---- loading and showing

    private void startLoad() {
        // A newer load replaces an older one, and the result of the cancelled task is dropped.
        if (loadTask != null) {
            loadTask.cancel(false);
        }
        // The background work uses the application context, not the activity.
        final Context context = getActivity().getApplicationContext();
        host.setLoading(true, messageId);
        loadTask = new AsyncTask<Void, Void, MessageDbWrapper>() {
            // Written on the worker thread and read in onPostExecute; both stay empty when the
            // message is missing.
            private MessageAddress[] loadedAddresses = new MessageAddress[0];
            private Attachment[] loadedAttachments = new Attachment[0];

            @Override
            protected MessageDbWrapper doInBackground(Void... params) {
                MessageDbWrapper msg = MessageDbWrapper.loadById(context, messageId);
                if (msg != null) {
                    msg.loadBodyText(context);
                    loadedAddresses = MessageAddress.queryByMessage(context, messageId);
                    loadedAttachments = Attachment.loadAttachments(context, messageId);
                }
                return msg;
            }

            @Override
            protected void onPostExecute(MessageDbWrapper msg) {
                // Cleared before anything else, so isTaskRunning reports false even when the
                // activity is gone.
                loadTask = null;
                if (getActivity() == null) {
                    return;
                }
                host.setLoading(false, messageId);
                // A missing message, for example one just deleted, only ends the loading state and
                // leaves the fields as they were.
                if (msg == null) {
                    return;
                }
                // Whether a message was loaded before decides between onMessageChanged and
                // onMessageLoaded.
                boolean loadedBefore = message != null;
                message = msg;
                addresses = loadedAddresses == null ? new MessageAddress[0] : loadedAddresses;
                attachments = loadedAttachments == null ? new Attachment[0] : loadedAttachments;
                // Once the mail is fully received (flagLoaded 1), the download dialog that
                // continueDownload opened is removed.
                if (continueDownloading && message.flagLoaded == 1) {
                    continueDownloading = false;
                    getActivity().removeDialog(5);
                }
                // Without a view, the message is bound later in onCreateView.
                if (scrollView != null) {
                    bindMessage();
                }
                if (loadedBefore) {
                    host.onMessageChanged(message);
                } else {
                    host.onMessageLoaded(message);
                }
                // If the provider reports markRead's write, the observer reloads; that second load
                // finds the message read and writes nothing, so the cycle stops after one extra
                // load.
                if (host.isMessageVisible(messageId)) {
                    markRead();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private ArrayList<String> addressesOfType(int type) {
        ArrayList<String> list = new ArrayList<String>();
        for (MessageAddress address : addresses) {
            // Rows with an empty real address are skipped; the order follows the address rows.
            if (address.addressType == type && !TextUtils.isEmpty(address.realAddress)) {
                list.add(address.realAddress);
            }
        }
        return list;
    }

    private void bindRow(View row, PictogramsEllipsizeEndTextView info, ArrayList<String> values) {
        // An empty list hides the whole row, so a mail without CC shows no CC line.
        row.setVisibility(values.isEmpty() ? View.GONE : View.VISIBLE);
        info.setText(AddressUtil.joinAddresses(values));
    }

    private void bindMessage() {
        bindRow(scrollView.fromRow, scrollView.fromInfo, addressesOfType(ADDRESS_FROM));
        bindRow(scrollView.toRow, scrollView.toInfo, addressesOfType(ADDRESS_TO));
        bindRow(scrollView.ccRow, scrollView.ccInfo, addressesOfType(ADDRESS_CC));
        bindRow(scrollView.bccRow, scrollView.bccInfo, addressesOfType(ADDRESS_BCC));
        // Type 2 messages hide the subject row; an empty subject shows the no-subject text
        // instead.
        boolean sms = message.msgType == 2;
        scrollView.subjectRow.setVisibility(sms ? View.GONE : View.VISIBLE);
        scrollView.subjectInfo.setText(EmojiTextFilter.getInstance(getActivity()).filter(
                TextUtils.isEmpty(message.subject) ? getString(R.string.thread_list_no_subject) : message.subject));
        scrollView.dateInfo.setText(AddressUtil.formatDate(getActivity(), message.timeStamp, 3));
        CharSequence body = message.textContent;
        // HTML is used only when the plain text is empty and HTML exists; with neither, the body
        // is empty.
        if (TextUtils.isEmpty(body) && !TextUtils.isEmpty(message.htmlContent)) {
            body = Html.fromHtml(message.htmlContent);
        }
        scrollView.bodyView.setText(body == null ? "" : EmojiTextFilter.getInstance(getActivity()).filter(body));
        MessageUtil.linkify(scrollView.bodyView);
        ArrayList<String> names = new ArrayList<String>();
        for (Attachment attachment : attachments) {
            names.add(attachment.displayName);
        }
        scrollView.attachmentRow.setVisibility(names.isEmpty() ? View.GONE : View.VISIBLE);
        scrollView.attachmentInfo.setText(TextUtils.join(", ", names));
        // A mail received in part lists the attachments left on the server, to be fetched. A
        // reload (the message changed) keeps what the user checked.
        ArrayList<String> checked = scrollView.unloadView.getChildCount() > 3 ? scrollView.unloadView.getCheckedAttachments() : null;
        scrollView.unloadView.removeAttachmentViews();
        // Only a partly received mail (flagLoaded other than 1) shows the panel and gets its
        // attachments and download button.
        scrollView.unloadView.setVisibility(message.flagLoaded == 1 ? View.GONE : View.VISIBLE);
        if (message.flagLoaded != 1) {
            scrollView.unloadView.setSimpleMode(getArguments().getBoolean("is_preview"));
            scrollView.unloadView.setAttachments(attachments, getActivity().getLayoutInflater());
            scrollView.unloadView.setCheckedAttachments(checked);
            scrollView.unloadView.setOnDownloadButtonClickedListener(new UnloadMessageView.DownloadButtonListener() {
                @Override
                public void onDownloadClick() {
                    // Attachments left unchecked are deleted: the host asks first (dialog 1). The panel
                    // holds one row an attachment besides its button, header and divider.
                    if (scrollView.unloadView.getSelectedAttachmentsCount() < scrollView.unloadView.getChildCount() - 3) {
                        pendingDialogId = 1;
                        getActivity().showDialog(1);
                    } else {
                        continueDownload();
                    }
                }
            });
        }
        // Keeps a page that setPageHidden hid hidden after rebinding.
        scrollView.setVisibility(pageHidden ? View.INVISIBLE : View.VISIBLE);
    }

    private void markRead() {
        // A message already read is not written again, which is what stops the reload cycle
        // started by the observer.
        if (message != null && !message.flagRead) {
            ContentValues values = new ContentValues();
            values.put("flagRead", 1);
            getActivity().getContentResolver().update(getMailUri(), values, null, null);
        }
    }

    // ---- state the host reads

    public MessageDbWrapper getMessage() {
        return message;
    }

    public long getMessageId() {
        return messageId;
    }

    public Uri getMailUri() {
        return ContentUris.withAppendedId(MailContract.Message2.allMessageUri, messageId);
    }

    public boolean isContinueDownloading() {
        return continueDownloading;
    }

    public boolean isTaskRunning() {
        return loadTask != null;
    }

    public boolean isSpamMessage() {
        // Spam is judged by the folder id of the loaded message; returns false before loading.
        return message != null && message.folderId == FolderManager.SPAM_FOLDER_ID;
    }

    public boolean isSecretMessage() {
        return message != null && message.flagSecret == 1;
    }

    /** Messages of the sent box and its folders can be edited and sent again. */
    public boolean isEditableMessage() {
        // Returns false until a message is loaded; after that the folder's type from FolderCache
        // must be 2.
        return message != null && FolderCache.getFolderType(getActivity(), message.folderId) == 2;
    }

    public int getPendingDialogId() {
        return pendingDialogId;
    }

    public void setPendingDialogId(int id) {
        pendingDialogId = id;
    }

    // ---- page state

    public void onPageSelected() {
        setPageHidden(false);
        // Selecting a page shows it and marks its message read if it is loaded and unread.
        markRead();
    }

    public void onPageDeselected() {
        // Clears the pending-dialog marker, so the host sees none for a page the user has left.
        pendingDialogId = -1;
    }

    public void setPageHidden(boolean hidden) {
        pageHidden = hidden;
        if (scrollView != null) {
            scrollView.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        }
    }

    // ---- addresses and attachments

    public ListAdapter createContactsAdapter(ContactAddressAdapter.AddressClickListener listener) {
        // Only from, to and cc addresses are offered; bcc is left out.
        return new ContactAddressAdapter(getActivity(), addressesOfType(ADDRESS_FROM),
                addressesOfType(ADDRESS_TO), addressesOfType(ADDRESS_CC), listener,
                ThemeDrawables.isDarkTheme(getActivity()));
    }

    public ContactAddressAdapter.ContactMenuAdapter createAddressMenuAdapter(String address) {
        // Marks the address menu (dialog 12) as pending; onAddressMenuDismissed clears it.
        pendingDialogId = 12;
        return new ContactAddressAdapter.ContactMenuAdapter(getActivity(), address);
    }

    public void onAddressMenuDismissed() {
        pendingDialogId = -1;
    }

    public AttachmentSaveAdapter getAttachmentSaveAdapter() {
        // Built from the attachments of the last finished load.
        return new AttachmentSaveAdapter(getActivity(), attachments, null);
    }

    /** The attachments left on the server that are not checked in the panel are given up. */
    public void removeUnselectedAttachments() {
        // Each attachment's location is compared against these checked locations.
        ArrayList<String> checked = scrollView.unloadView.getCheckedAttachments();
        for (Attachment attachment : attachments) {
            // the panel's rows: no file yet and not being fetched (status 2)
            if (TextUtils.isEmpty(attachment.filePath) && attachment.downloadStatus != 2
                    && !checked.contains(attachment.location)) {
                getActivity().getContentResolver().delete(attachment.getUri(), null, null);
            }
        }
    }

    /**
     * Asks the mail service for the rest of a partly received mail; dialog 5 shows until it
     * arrives.
     */
    public void continueDownload() {
        // The flag lets the next load that finds flagLoaded 1 close dialog 5.
        continueDownloading = true;
        pendingDialogId = 5;
        getActivity().showDialog(5);
        Intent intent = new Intent(getActivity(), MailService.class);
        intent.setAction("jp.norvemex.mb.decoremail.CONTINUE_RETRIEVE_MAIL");
        intent.putExtra("mail_id", messageId);
        // the parts left on the server that are checked in the panel
        ArrayList<String> locations = scrollView.unloadView.getCheckedAttachments();
        // The locations go as a String array under attachment_locations, with the mail id under
        // mail_id.
        intent.putExtra("attachment_locations", locations.toArray(new String[0]));
        ServiceStarter.startService2(getActivity(), intent);
    }

    // ---- commands of the host's menu

    public void confirmDelete() {
        getActivity().showDialog(2);
    }

    /**
     * A mail the server still holds asks whether to delete it there too (request 17); the
     * answer comes back to completeDelete.
     */
    public void deleteMessage() {
        // Only type 1 mails with a server id ask first; any other message is deleted locally
        // without touching the server.
        if (message != null && message.msgType == 1 && !TextUtils.isEmpty(message.syncServerId)) {
            getActivity().startActivityForResult(new Intent(getActivity(), DeleteServerMailDialogActivity.class), 17);
        } else {
            completeDelete(false, true);
        }
    }

    /**
     * Deletes the message, on the server too when deleteOnServer is set, and closes the view.
     */
    public void completeDelete(boolean deleteOnServer, boolean confirmed) {
        Activity activity = getActivity();
        pendingDialogId = 7;
        activity.showDialog(7);
        // The server id is read from the loaded message before the local row is deleted.
        String serverId = message == null ? null : message.syncServerId;
        activity.getContentResolver().delete(getMailUri(), null, null);
        // Server deletion is requested only when there is a non-empty server id, and it is sent as
        // a list of one uid.
        if (deleteOnServer && !TextUtils.isEmpty(serverId)) {
            ArrayList<String> uids = new ArrayList<String>();
            uids.add(serverId);
            MessageUtil.deleteServerMails(activity, uids);
        }
        // The dialog and its marker are cleared, then the host activity is closed.
        activity.removeDialog(7);
        pendingDialogId = -1;
        activity.finish();
    }

    public void toggleLock() {
        if (message == null) {
            return;
        }
        ContentValues values = new ContentValues();
        // Flips the stored lock; if the provider reports the change, the observer reloads and
        // message.locked follows the new value.
        values.put("locked", message.locked ? 0 : 1);
        getActivity().getContentResolver().update(getMailUri(), values, null, null);
    }

    public void showMoveFolderPicker() {
        if (message == null) {
            return;
        }
        Intent intent = new Intent(getActivity(), ListUserFolderDialogActivity.class);
        // The picker gets this one message id, its current folder and whether it is spam; its
        // result comes back as request 16.
        intent.putExtra("message_id_array", new long[] {messageId});
        intent.putExtra("folder_id", message.folderId);
        intent.putExtra("move_spam_message", isSpamMessage());
        intent.putExtra("from_view_message", true);
        getActivity().startActivityForResult(intent, 16);
    }

    public void requestReply(boolean quoted) {
        reply(quoted);
    }

    public void requestReplyAll(boolean quoted) {
        replyAll(quoted);
    }

    /** Replies to the sender. */
    public void reply(boolean quoted) {
        if (message != null) {
            // To gets the senders and CC stays empty.
            MessageUtil.startCompose(getActivity(), getMailUri(), addressesOfType(ADDRESS_FROM),
                    new ArrayList<String>(), message.msgType, quoted);
        }
    }

    /** Replies to the sender and the other recipients. */
    public void replyAll(boolean quoted) {
        if (message != null) {
            // To gets the senders and then the To recipients, CC keeps the CC list, and BCC is not
            // carried over; duplicates are not removed.
            ArrayList<String> to = addressesOfType(ADDRESS_FROM);
            to.addAll(addressesOfType(ADDRESS_TO));
            MessageUtil.startCompose(getActivity(), getMailUri(), to, addressesOfType(ADDRESS_CC),
                    message.msgType, quoted);
        }
    }

    /** Forwards the message with its text to recipients still to be chosen. */
    public void forward() {
        if (message != null) {
            // Forwarding always quotes the message and starts with empty To and CC lists.
            MessageUtil.startCompose(getActivity(), getMailUri(), new ArrayList<String>(),
                    new ArrayList<String>(), message.msgType, true);
        }
    }
}
