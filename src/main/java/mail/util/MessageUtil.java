package mail.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.LruCache;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import app.mail.compose.ContactCache;
import app.database.ContentHelper;
import app.database.MessageAddress;
import app.mail.mime.MimeOutputStream;
import app.prefs.ProfileSettingManager;
import app.resources2.ResourceManager;
import app.restore.VMessageWriter;
import auth.AuthException;
import mail.io.StreamUtils;
import gif.GifDecoder;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.db.Attachment;
import jp.norvemex.mb.mail.db.MessageDbWrapper;
import jp.norvemex.mb.mail.hwentryui.InBoxEntryActivity;
import jp.norvemex.mb.mail.hwentryui.InBoxEntryActivity2;
import jp.norvemex.mb.mail.provider.EmailProvider;
import jp.norvemex.mb.mail.provider.MailContract;
import jp.norvemex.mb.mail.simpleui.SimpleDraftMessageListActivity;
import jp.norvemex.mb.mail.simpleui.SimpleInboxAllMessageListActivity;
import jp.norvemex.mb.mail.simpleui.SimpleSMSComposeActivity;
import jp.norvemex.mb.mail.simpleui.SimpleSMailComposeActivity;
import jp.norvemex.mb.mail.simpleui.SimpleSentMessageListActivity;
import jp.norvemex.mb.mail.simpleui.SimpleSettingTabsActivity;
import jp.norvemex.mb.mail.ui.ComposeActivity;
import jp.norvemex.mb.mail.ui.DataSaverOnWarningDialogActivity;
import jp.norvemex.mb.mail.ui.MessageMainActivity;
import jp.norvemex.mb.mail.ui.NewMessageDialogActivity;

public class MessageUtil {
    /**
     * Each entry starts with '@', so a suffix test matches the whole domain rather than a longer
     * name ending the same way.
     */
    public static final String[] CARRIER_DOMAINS = {"@disney.jp", "@portal.disneymobile.jp", "@magic.disney.jp", "@disneycardclub.jp",
            "@i.disney.co.jp", "@disney.co.jp", "@dlife.jp", "@fantamiliar.com", "@dsp.disney.co.jp"};
    public static final String[] OPERATOR_NUMERICS = {"311940", "311490", "311870", "310120", "310000"};
    private static LruCache<String, GifDecoder> thumbnailCache;
    private static final Pattern URL_PATTERN;
    private static final Pattern PHONE_PATTERN;
    private static final MessageLinkifier.UrlTransformer URL_TRANSFORMER;
    private static final char[] INVALID_FILENAME_CHARS;
    private static BitmapDrawable cachedDrawable;
    /**
     * Holds fully qualified class names, so compare against Class.getName().
     */
    private static final List<String> SIMPLE_ACTIVITY_NAMES;
    private static final ArrayList<String> SPECIAL_NUMBERS;
    private static String folderSelection;
    private static String statusFolderSelection;
    private static String[] threadProjection;

    static {
        // Cache budget is one eighth of the maximum heap, divided by 1024. For example, a
        // 268435456 heap gives 262144, then 32768.
        int maxSize = ((int) (Runtime.getRuntime().maxMemory() / 1024)) / 8;
        thumbnailCache = new LruCache<String, GifDecoder>(maxSize) {
            @Override
            protected int sizeOf(String key, GifDecoder value) {
                // An entry weighs as much as all its decoded frames together, so an animation with
                // many frames evicts more entries.
                int size = 0;
                for (Bitmap bitmap : value.getFrames()) {
                    size += bitmap.getAllocationByteCount();
                }
                return size;
            }
        };
        URL_PATTERN = Pattern.compile("(http|https):\\/\\/[a-zA-Z0-9\\$\\-\\_\\.\\+\\!\\*\\'\\(\\)\\,\\;\\?\\&\\=\\%\\:\\@\\/\\~\\#]+",
                2);
        // Optional tel: prefix, optional country code, optional parenthesised area code, then at
        // least three characters of digits, hyphens or dots that start and end with a digit.
        PHONE_PATTERN = Pattern.compile("(tel:|TEL:)?(\\+?[0-9]+[\\-\\.]*)?(\\([0-9]+\\)[\\-\\.]*)?([0-9][0-9\\-\\.]+[0-9])");
        // Adds an http scheme to links that have none
        URL_TRANSFORMER = new MessageLinkifier.UrlTransformer() {
            @Override
            public String transformUrl(Matcher matcher, String url) {
                if (!url.contains("://")) {
                    return "http://" + url;
                }
                return url;
            }
        };
        INVALID_FILENAME_CHARS = new char[]{'<', '>', ':', '"', '/', '\\', '|', '?', '*'};
        cachedDrawable = null;
        SIMPLE_ACTIVITY_NAMES = new ArrayList<>();
        SIMPLE_ACTIVITY_NAMES.add(NewMessageDialogActivity.class.getName());
        SIMPLE_ACTIVITY_NAMES.add(SimpleInboxAllMessageListActivity.class.getName());
        SIMPLE_ACTIVITY_NAMES.add(SimpleDraftMessageListActivity.class.getName());
        SIMPLE_ACTIVITY_NAMES.add(SimpleSentMessageListActivity.class.getName());
        SIMPLE_ACTIVITY_NAMES.add(SimpleSettingTabsActivity.class.getName());
        SIMPLE_ACTIVITY_NAMES.add(SimpleSMailComposeActivity.class.getName());
        SIMPLE_ACTIVITY_NAMES.add(SimpleSMSComposeActivity.class.getName());
        SPECIAL_NUMBERS = new ArrayList<>(Arrays.asList(new String[]{"0032069000", "0032069062"}));
        folderSelection = "Message.folderId=-3";
        // Built from folderSelection, so that field must be assigned first. The status value is
        // bound through the "?" argument.
        statusFolderSelection = "Message.status=? AND " + folderSelection;
        threadProjection = new String[]{"_id", "threadId", "recipient_ids"};
    }

    /**
     * Items with a content id sort after those without. Two such items order by id alone. Others
     * order by mail status type, then by id. Both ids at -1 gives 1. Either argument null counts
     * as equal.
     */
    public static int compareMessages(Attachment messageOne, Attachment messageTwo) {
        if (messageOne == null || messageTwo == null) {
            return 0;
        }
        int mailStatusOne = getMailStatusType(messageOne);
        int mailStatusTwo = getMailStatusType(messageTwo);
        boolean isCmm1 = messageOne.hasContentId();
        boolean isCmm2 = messageTwo.hasContentId();
        if (isCmm1 != isCmm2) {
            if (isCmm1) {
                return 1;
            }
            return -1;
        } else if (isCmm1 && isCmm2) {
            if (messageOne.id > messageTwo.id) {
                return 1;
            }
            return -1;
        } else if (mailStatusOne != mailStatusTwo) {
            return mailStatusOne - mailStatusTwo;
        } else {
            if (mailStatusOne == mailStatusTwo) {
                if (messageOne.id > messageTwo.id || (messageOne.id == -1 && messageTwo.id == -1)) {
                    return 1;
                }
                return -1;
            }
            return 0;
        }
    }

    public static float getEditTextSize(Context context) {
        return new EditText(context).getTextSize();
    }

    private static int computeTextWidth(Context context, TextView tv, boolean hasAttach) {
        if (hasAttach) {
            // With an attachment, the width is screen width minus 82dp rounded up. For example,
            // density 2.0 takes 164px off a 720px screen, leaving 556.
            return (int) (((double) getScreenWidth(context)) - Math.ceil((double) (82.0f * context.getResources().getDisplayMetrics().density)));
        } else if (tv.getWidth() - tv.getPaddingLeft() - tv.getPaddingRight() > 0) {
            return (tv.getWidth() - tv.getPaddingLeft()) - tv.getPaddingRight();
        } else {
            return (getScreenWidth(context) - tv.getPaddingLeft()) - tv.getPaddingRight();
        }
    }

    /**
     * Mirrors the attachment condition in writeMessage; keep the two in step.
     * getColumnIndexOrThrow throws if the cursor lacks any of these columns.
     */
    public static boolean isPendingMessage(Context context, Cursor cursor) {
        int flagLoaded = cursor.getInt(cursor.getColumnIndexOrThrow("flagLoaded"));
        int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        int folderType = FolderCache.getFolderType(context, cursor.getLong(cursor.getColumnIndexOrThrow("folderId")));
        int msgType = cursor.getInt(cursor.getColumnIndexOrThrow("msg_type"));
        return (flagLoaded == 2 || flagLoaded == 0) && status == 0 && folderType != 3 && folderType != 2 && msgType == 1;
    }

    public static int countMessagesById(Context context, long folderId, ArrayList<Long> ids) {
        return moveMessagesToFolderBatch(context, folderId, ids, true);
    }

    public static void openUri(Context context, ContactCache entry) {
        if (entry != null && entry.getUri() != null) {
            Uri url = entry.getUri();
            Intent intent = new Intent("android.intent.action.VIEW", url);
            // 268959744 is FLAG_ACTIVITY_NEW_TASK (268435456) plus 524288. A new task is needed
            // when the context is not an activity.
            intent.setFlags(268959744);
            IntentUtil.startActivitySafely(context, intent);
        }
    }

    private static CharSequence buildSenderHeader(MessageAddress[] mas, long date, CharSequence text) {
        String from = null;
        int length = mas.length;
        int i = 0;
        while (true) {
            if (i < length) {
                MessageAddress ma = mas[i];
                // The first address of type 0 is taken as the sender. If none is found, or its
                // address is empty, the header is "".
                if (ma.addressType == 0) {
                    from = ma.realAddress;
                    break;
                }
                i++;
            } else {
                break;
            }
        }
        if (TextUtils.isEmpty(from)) {
            return "";
        }
        CharSequence dateString = DateFormat.format("yyyyMMdd,kkmm", date);
        StringBuilder builder = new StringBuilder();
        builder.append(from);
        builder.append(",");
        builder.append(dateString);
        // Layout is sender, date, time, then CRLF and the text, e.g. "a@b,yyyyMMdd,kkmm,\r\n"
        // followed by the text.
        builder.append(",\r\n");
        builder.append(text);
        return builder;
    }

    public static Intent getInboxEntryIntent(Context context) {
        if (isAppInForeground(context)) {
            return new Intent(context, InBoxEntryActivity2.class);
        }
        return new Intent(context, InBoxEntryActivity.class);
    }

    public static String buildInClause(String column, ArrayList<Long> values) {
        return buildChunkedInClause(column, values, false);
    }

    private static boolean isMediaDocumentUri(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public static void fixMessageState(Context context, MessageDbWrapper w) {
        if (new ProfileSettingManager(context).isSpamMailFolder()) {
            MessageAddress primary = w.primaryPart;
            String senderName = primary.realDisplayName;
            String senderAddress = primary.realAddress;
            // Only a message in folder -1 that passes isValidSender and is not a delivery report
            // moves to folder -5. The thread id is recomputed after the folder change.
            if (-1 == w.folderId && isValidSender(context, senderAddress, senderName) && !w.flagDeliveryReport) {
                w.folderId = -5;
                w.updateThreadId(context);
            }
        }
    }

    public static String normalizeText(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        // Maps backslash to the yen sign, wave dash U+301C to fullwidth tilde U+FF5E, and CRLF to
        // LF. Null or empty text is returned unchanged.
        return text.replace('\\', '\u00a5').replace('\u301c', '\uff5e').replace("\r\n", "\n");
    }

    public static Intent getComposeIntent(Context context, boolean isSimple, boolean isSMS){
        if (!isSMS) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            Cursor cursor = queryUnreadMessages(context);
            // The cursor is handed on and is not closed here. Thread mode defaults to false when
            // the preference is unset.
            return getViewIntentFromCursor(context, cursor, isSimple, sharedPreferences.getBoolean("message_thread_mode", false));
        } else {
            // The SMS path always returns a compose intent with message_type 1.
            Intent composeIntent = new Intent(context, isSimple ? SimpleSMailComposeActivity.class : ComposeActivity.class);
            composeIntent.putExtra("message_type", 1);
            return composeIntent;
        }
    }
        
    public static String buildIdInClause(ArrayList<Long> ids) {
        return buildInClause("_id", ids);
    }

    public static boolean isModel302KC() {
        return Build.MODEL.contains("302KC");
    }

    public static boolean canSendMessage(Context context, boolean isSMS, boolean checkDisney, String recipient) {
        ProfileSettingManager mgr = new ProfileSettingManager(context);
        if (isSMS) {
            return mgr.isSimpleDoubleEnlargeImage();
        }
        // With a Disney operator and checkDisney set, a recipient ending in a carrier domain
        // blocks sending regardless of the setting.
        if (OperatorManager.getInstance(context).isDisney() && checkDisney && endsWithCarrierDomain(recipient)) {
            return false;
        }
        return mgr.isDoubleEnlargeImage();
    }

    public static ArrayList<Long> toLongList(long[] array) {
        ArrayList<Long> list = new ArrayList<>(array.length);
        for (long i : array) {
            list.add(Long.valueOf(i));
        }
        return list;
    }

    public static Intent getExpectedIntentForNotification(Context context, Intent original, boolean isSimple) {
        LogUtil.traceOut("MessageUtil", "getExpectedIntentForNotification");
        Intent result = null;
        // An unknown or missing target type leaves the result null.
        int targetType = original.getIntExtra("extra_target_intent_type", -1);
        LogUtil.debug("MessageUtil", "targetIntentType = " + targetType);
        switch (targetType) {
            case 0:
                result = getMessageListIntent(context, isSimple);
                break;
            case 1:
                result = getViewMessageListIntent(context, isSimple, true);
                break;
            case 2:
                result = createMessageListIntentByCode(context, original.getIntExtra("extra_notification_id", -1), isSimple);
                break;
            case 3:
                result = getSentMessageListIntent(context, original.getLongExtra("extra_target_message_id", -1), isSimple);
                break;
            case 4:
                result = getViewMessageIntent(context, original.getData(), isSimple, true);
                break;
            case 5:
                // When storage is full, a toast is shown and no intent is returned.
                if (getUpdateState(context) == 2) {
                    makeToast(context, (int) R.string.storage_full_warning, 0).show();
                    return null;
                }
                result = getMmsDownloadIntent(context, original, isSimple);
                break;
            case 6:
                result = new Intent(context, DataSaverOnWarningDialogActivity.class);
                // 131072 is FLAG_ACTIVITY_REORDER_TO_FRONT, which brings an existing warning
                // screen forward instead of stacking another.
                result.addFlags(131072);
                break;
            case 7:
                result = getMainActivityIntent(context);
                break;
            case 8:
                result = getNoAlarmPermissionIntent(context, isSimple);
                break;
        }
        LogUtil.traceIn("MessageUtil", "getExpectedIntentForNotification");
        return result;
    }

    /**
     * Consumes the list: ids written into the clause are removed and only the remainder stays, so
     * a caller repeats until the list is empty. Appending stops once the clause reaches 900000
     * characters, so the last id may run past that size. A non-empty list always yields at least
     * one id. An empty list gives "field in ()".
     */
    public static <T> String buildChunkedInClause(String field, ArrayList<T> ids, boolean isString) {
        StringBuilder where = new StringBuilder(field);
        where.append(" in (");
        int i = 0;
        while (where.length() < 900000 && i < ids.size()) {
            if (isString) {
                where.append("'").append(ids.get(i)).append("'");
            } else {
                where.append(ids.get(i));
            }
            where.append(",");
            i++;
        }
        // All ids fit, so the list is emptied. Otherwise the unwritten tail is copied out before
        // clear(), because subList is only a view of the list being cleared.
        if (i == ids.size()) {
            ids.clear();
        } else {
            ArrayList<T> leftids = new ArrayList<>(ids.size() - i);
            leftids.addAll(0, ids.subList(i, ids.size()));
            ids.clear();
            ids.addAll(leftids);
        }
        // The trailing comma is absent only when no id was written.
        if (where.charAt(where.length() - 1) == ',') {
            where.deleteCharAt(where.length() - 1);
        }
        where.append(")");
        return where.toString();
    }

    public static boolean isNougatOrLater() {
        return Build.VERSION.SDK_INT >= 24;
    }

    public static boolean warnIfStorageFull(Context context) {
        if (getUpdateState(context) != 2) {
            return false;
        }
        makeToast(context, (int) R.string.storage_full_warning, 1).show();
        return true;
    }

    public static Dialog createNoQuoteDialog(Context context, DialogInterface.OnClickListener cancelOnClickListener, boolean isSimple) {
        return new AlertDialog.Builder(context).setIcon(ResourceManager.getDrawableId("alert_dialog_icon", isSimple)).setTitle((int) R.string.alert_dialog_no_quote_title).setMessage((int) R.string.alter_dialog_message_no_quote).setNeutralButton((int) R.string.alert_dialog_ok, cancelOnClickListener).create();
    }

    public static String getFileExtension(String name) {
        if (name != null && name.length() > 0) {
            // 46 is '.', and only the last dot counts. "a.tar.gz" gives "gz", "name." gives "",
            // ".hidden" gives "hidden". A name with no dot gives "".
            int index = name.lastIndexOf(46);
            if (-1 < index) {
                index++;
                if (index < name.length()) {
                    return name.substring(index);
                }
            }
        }
        return "";
    }

    public static NetworkInfo getActiveNetworkInfo(ConnectivityManager connManager) {
        return findNetworkInfo(connManager, false);
    }

    private static boolean isNetworkUsable(Context context) {
        boolean isAirplaneMode = isAirplaneModeOn(context);
        boolean usableNetwork = false;
        boolean isSupported = !isAirplaneMode && isSupported(context);
        // Airplane mode always makes the network unusable. While roaming, data roaming must also
        // be enabled.
        if (isNetworkRoaming2(context)) {
            if (isSupported && isDataRoamingEnabled2(context)) {
                usableNetwork = true;
            }
            return usableNetwork;
        }
        return isSupported;
    }

    public static void writeMessage(Context context, MessageDbWrapper message, Writer writer) throws IOException {
        VMessageWriter mMsg = new VMessageWriter();
        mMsg.setReadStatus(message.readStatus);
        mMsg.setMessageStatus(message.status);
        mMsg.setMessageType(message.msgType == 2);
        int folderType = FolderCache.getFolderType(context, message.folderId);
        mMsg.setFolder(folderType);
        mMsg.setFolderNo(message.folderId);
        mMsg.setMessageId(message.id);
        mMsg.setFlagLoaded(message.flagLoaded);
        mMsg.setSyncServerId(message.syncServerId);
        mMsg.setFlagLocked(message.locked);
        mMsg.setFlagDelivery(message.flagDeliveryReport);
        mMsg.setFlags(message.msgFlags);
        if (message.flagDeliveryReport) {
            Uri statusUri = ContentUris.withAppendedId(MailContract.DeliveryReport.messageUri, message.id);
            // Columns are read by index below, so 0, 1 and 2 must stay in this projection order.
            Cursor cursor = ContentHelper.query(context, context.getContentResolver(), statusUri, new String[]{"deliveryReportStatus", "deliveryTime", "address_id"}, null, null, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        for (MessageAddress address : message.inlineParts) {
                            // A report row is written only when its address_id matches one of the
                            // message's inline addresses.
                            if (address.addressId == cursor.getLong(2)) {
                                mMsg.addDeliveryDetail(address.realAddress, cursor.getInt(0), cursor.getLong(1));
                            }
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        if (message.msgType == 2) {
            if (message.primaryPart != null) {
                mMsg.setSenderTel(message.primaryPart.realAddress);
            }
            if (message.inlineParts != null && message.inlineParts.size() > 0) {
                MessageAddress mainRecipient = (MessageAddress) message.inlineParts.get(0);
                if (mainRecipient != null) {
                    mMsg.setRecipientTel(mainRecipient.realAddress);
                }
            }
            VMessageWriter vMessageWriter = mMsg;
            // Type 2 messages are written as a plain UTF-8 body with sender and first recipient
            // numbers instead of a MIME body.
            vMessageWriter.setBodyInfo("UTF-8", message.textContent, new Date(message.timeStamp));
        } else {
            ByteArrayOutputStream mimeBodyOutput = new ByteArrayOutputStream();
            try {
                // The MIME body is built fully in memory. On AuthException the body is left unset
                // and the message is still written without it.
                MimeMessageWriter.writeMessage(context, message, new MimeOutputStream(mimeBodyOutput), false);
                mMsg.setBodyStream(new ByteArrayInputStream(mimeBodyOutput.toByteArray()));
            } catch (AuthException e) {
                Log.e("MessageUtil", "MessagingException occurs when prepare email body");
            } finally {
                try {
                    mimeBodyOutput.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
        // Same pending condition as isPendingMessage: msg_type 1, flagLoaded 0 or 2, folder type
        // neither 2 nor 3. Only then are attachment part ids written.
        if (message.msgType == 1 && folderType != 2 && folderType != 3 && (message.flagLoaded == 0 || message.flagLoaded == 2)) {
                mMsg.setAttachmentPartIds(message.attachments);
        }
        mMsg.writeMessage(writer);
    }

    public static Dialog createDialog(Context context) {
		return createAutoReceivingDialog(context, false);
    }


    public static Bitmap getVideoThumbnail(Context context, Attachment attachment) {
        LogUtil.traceOut("MessageUtil", "getFirstFramePicture");
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        FileInputStream inputStream = null;
        try {
            File file = EmailProvider.getFileForPath(context, attachment.filePath);
            inputStream = new FileInputStream(file);
            retriever.setDataSource(inputStream.getFD());
            bitmap = retriever.getFrameAtTime();
        } catch (FileNotFoundException e) {
            LogUtil.errorWithThrowable("MessageUtil", "FileNotFoundException:", e);
        } catch (IllegalArgumentException ex) {
            LogUtil.errorWithThrowable("MessageUtil", "IllegalArgumentException:", ex);
        } catch (IOException ee) {
            LogUtil.errorWithThrowable("MessageUtil", "IOException:", ee);
        } catch (OutOfMemoryError err) {
            LogUtil.errorWithThrowable("MessageUtil", "OutOfMemoryError:", err);
        } catch (Exception ign) {
            // Fall back to reading the frame through the attachment's content uri
            try {
                Uri uri = attachment.uri2;
                if (uri != null) {
                    retriever.setDataSource(context, uri);
                    bitmap = retriever.getFrameAtTime();
                }
            } catch (Exception ignored) {
                // no frame is returned when the uri cannot be read either
            }
        } finally {
            // The retriever is released before the stream is closed. Both run on every path, so a
            // failed read still frees the retriever. The result is null when no frame could be
            // read.
            try {
                retriever.release();
            } catch (IOException e2) {
                LogUtil.errorWithThrowable("MessageUtil", "release() IOException:", e2);
            }
            StreamUtils.closeQuietly(inputStream);
        }
        LogUtil.traceIn("MessageUtil", "getFirstFramePicture");
        return bitmap;
    }

    public static Intent getMainActivityIntent(Context context) {
        // 268435456 is FLAG_ACTIVITY_NEW_TASK, since this intent is also built for notifications
        // outside any activity.
        return new Intent(context, MessageMainActivity.class).setFlags(268435456)
                .putExtra("wifi_account_not_acquire", true);
    }

    public static boolean isModel101N() {
        return Build.MODEL.contains("101N");
    }
}
