package mail.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;
import app.database.ContentHelper;
import app.database.MessageAddress;
import app.prefs.ProfileSettingManager;
import app.resources2.ResourceManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import jp.norvemex.mb.mail.appwidget.AppWidgetDetailModeProvider;
import jp.norvemex.mb.mail.appwidget.AppWidgetEasyModeProvider;
import jp.norvemex.mb.mail.appwidget.AppWidgetUpdateService;
import jp.norvemex.mb.mail.db.MessageDbWrapper;
import jp.norvemex.mb.mail.infosign.InfoSignService;
import jp.norvemex.mb.mail.provider.MailContract;
import jp.norvemex.mb.mail.simpleui.SimpleInboxAllMessageListActivity;
import jp.norvemex.mb.mail.simpleui.SimpleSentMessageListActivity;
import jp.norvemex.mb.mail.simpleui.SimpleViewMessageActivity;
import jp.norvemex.mb.mail.ui.MessageFolderListActivity;
import jp.norvemex.mb.mail.ui.NormalActionBarThreadMessageListActivity;
import jp.norvemex.mb.mail.ui.SentMessageListActivity;
import jp.norvemex.mb.mail.ui.ThreadListActivity;
import jp.norvemex.mb.mail.ui.ThreadMessageListActivity;
import jp.norvemex.mb.mail.ui.ViewMessageActivity;

public class TextFormatter {

    private static final List<String> activityClassNames;
    private static final MessageConstants.ConstantHolder constantHolder;

    public static int getScreenWidth(Context context) {
        if (isNougatOrLater()) {
            // In multi-window mode, or for a non-Activity context, the width comes from the
            // configuration, which follows the app's window rather than the whole display.
            if (context instanceof Activity ? ((Activity) context).isInMultiWindowMode() : true) {
                Resources resources = context.getResources();
                int dpWidth = resources.getConfiguration().screenWidthDp;
                // A screenWidthDp of 0 means the width is undefined, so the display width is used
                // instead.
                if (dpWidth != 0) {
                    // This converts dp to pixels, rounded to nearest: 411 dp at density 2.625
                    // gives 1078.875 + 0.5, truncated to 1079.
                    return (int) ((dpWidth * resources.getDisplayMetrics().density) + 0.5f);
                }
            }
        }
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * This takes ownership of the cursor and always closes it. Column 0 must be the message _id.
     */
    private static Intent getViewIntentFromCursor(Context context, Cursor cursor, boolean forSimpleModeTask, boolean isStartupByNotification) {
        try {
            int count = cursor == null ? 0 : cursor.getCount();
            if (count == 1) {
                cursor.moveToFirst();
                long messageId2 = cursor.getLong(0);
                if (forSimpleModeTask) {
                    Intent intent = new Intent(context, SimpleViewMessageActivity.class);
                    intent.setData(ContentUris.withAppendedId(MailContract.Message2.allMessageUri, messageId2));
                    return intent;
                }
                // Both flags are passed as false on this path, so the notification extra is never
                // added here.
                Intent intent2 = getViewMessageIntent(context, ContentUris.withAppendedId(MailContract.Message2.allMessageUri, messageId2), false, false);
                return intent2;
            } else if (!forSimpleModeTask || count <= 1) {
                Intent listIntent = getViewMessageListIntent(context, false, false);
                return listIntent;
            } else {
                Intent intent3 = new Intent(context, SimpleInboxAllMessageListActivity.class);
                return intent3;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static boolean isSimpleInboxAllRunning(Context context) {
        return isActivityRunningInTask(context, SimpleInboxAllMessageListActivity.class.getName());
    }

    public static Toast makeToast(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }

    public static void startWidgetAndInfoSignServices(Context context) {
        boolean needAppWidgetUpdate = false;
        if (AppWidgetEasyModeProvider.isAppWidgetEasyModeEnabled2(context.getApplicationContext()) || AppWidgetDetailModeProvider.isAppWidgetDetailModeEnabled2(context.getApplicationContext())) {
            needAppWidgetUpdate = true;
        }
        if (needAppWidgetUpdate) {
            Intent appWidgetIntent = new Intent(context, AppWidgetUpdateService.class);
            appWidgetIntent.setAction(AppWidgetUpdateService.actionUpdateAppWidget);
            ServiceStarter.startService2(context, appWidgetIntent);
        }
        if (InfoSignService.isInfoSignExists(context)) {
            Intent infoSignIntent = new Intent(context, InfoSignService.class);
            infoSignIntent.setAction(InfoSignService.updateInfoSignAction);
            ServiceStarter.startService2(context, infoSignIntent);
        }
    }

    public static void sendDialogFinishWithTypeTwo(Context context) {
        sendDialogFinishBroadcast(context, 2);
    }

    public static String getDefaultHomePackage(Context context) {
        List<ComponentName> preferredActivities = new ArrayList<>();
        List<IntentFilter> filters = new ArrayList<>();
        // getPreferredActivities fills both lists in parallel, so filters.get(i) belongs to
        // preferredActivities.get(i).
        context.getPackageManager().getPreferredActivities(filters, preferredActivities, null);
        String defaultHomePackage = null;
        for (int i = 0; i < preferredActivities.size(); i++) {
            ComponentName activity = preferredActivities.get(i);
            IntentFilter filter = filters.get(i);
            for (int j = 0; j < filter.countActions(); j++) {
                if (filter.getAction(j).equals("android.intent.action.MAIN")) {
                    boolean isHomeAction = false;
                    boolean hasDefaultCategory = false;
                    for (int k = 0; k < filter.countCategories(); k++) {
                        if (filter.getCategory(k).equals("android.intent.category.HOME")) {
                            isHomeAction = true;
                        }
                        if (filter.getCategory(k).equals("android.intent.category.DEFAULT")) {
                            hasDefaultCategory = true;
                        }
                    }
                    // Only a MAIN filter with both the HOME and DEFAULT categories counts. If
                    // several match, the last one wins; null means no preferred home was found.
                    if (isHomeAction && hasDefaultCategory) {
                        defaultHomePackage = activity.getPackageName();
                    }
                }
            }
        }
        return defaultHomePackage;
    }

    /**
     * Returns null for a null uri. It also returns null when simple mode is asked for but the
     * simple all-inbox list is not running.
     */
    private static Intent getViewMessageIntent(Context context, Uri messageUri, boolean forSimpleModeTask, boolean isStartupByNotification) {
        String str;
        LogUtil.flowOut("MessageUtil", "getViewMessageIntent: forSimpleModeTask = " + forSimpleModeTask);
        if (messageUri == null) {
            str = "getViewMessageIntent: messageUri is null.";
            LogUtil.flowIn("MessageUtil", str);
            return null;
        }
        // Columns are read by position, so the projection order threadId, folderId, recipient_ids
        // must match indexes 0 to 2.
        Cursor cursor2 = ContentHelper.query(context, context.getContentResolver(), MailContract.Message2.allSecurityMessageThreadUri, new String[]{"threadId", "folderId", "recipient_ids"}, "Message._id = " + ContentUris.parseId(messageUri), null, null);
        long threadId;
        long folderId;
        String sigMessageRecipientIds;
        try {
            // A missing row is treated as a deleted message and falls back to the list intent,
            // which can itself be null in simple mode.
            if (cursor2 == null || cursor2.getCount() == 0) {
                LogUtil.flowIn("MessageUtil", "getViewMessageIntent: if the message has been deleted, try to show message list");
                Intent listIntent = getViewMessageListIntent(context, forSimpleModeTask, isStartupByNotification);
                return listIntent;
            }
            cursor2.moveToFirst();
            threadId = cursor2.getLong(0);
            folderId = cursor2.getLong(1);
            sigMessageRecipientIds = cursor2.getString(2);
        } finally {
            if (cursor2 != null) {
                cursor2.close();
            }
        }
        Intent intent;
        // A running simple all-inbox task wins over both forSimpleModeTask and the thread-mode
        // preference.
        if (isSimpleInboxAllRunning(context)) {
            intent = new Intent(context, SimpleViewMessageActivity.class);
        } else {
            if (forSimpleModeTask) {
                str = "getViewMessageIntent: forSimpleModeTask is true.";
                LogUtil.flowIn("MessageUtil", str);
                return null;
            }
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("message_thread_mode", false)) {
                if (isSpecialFolderId(folderId)) {
                    intent = new Intent(context, NormalActionBarThreadMessageListActivity.class);
                } else {
                    intent = new Intent(context, ThreadMessageListActivity.class);
                }
                intent.putExtra("_id", threadId);
                intent.putExtra("is_spam_thread", isSpecialFolderId(folderId));
                intent.putExtra("recipient_ids", sigMessageRecipientIds);
                intent.setData(messageUri);
            } else {
                intent = new Intent(context, ViewMessageActivity.class);
            }
        }
        intent.setData(messageUri);
        // This is FLAG_ACTIVITY_SINGLE_TOP, and setFlags replaces any flags set earlier. An
        // activity already on top receives the intent instead of a new copy being started.
        intent.setFlags(536870912);
        if (isAndroidSOrLater() && isStartupByNotification) {
            intent.putExtra("extra_notification_id", 230);
        }
        LogUtil.flowIn("MessageUtil", "getViewMessageIntent");
        return intent;
    }

    public static boolean isSimpleSentListRunning(Context context) {
        return isActivityRunningInTask(context, SimpleSentMessageListActivity.class.getName());
    }

    /**
     * A null first argument matches anything. A non-null one never matches a null second argument.
     */
    private static boolean isSameStringIgnoreCase(String sendByMachineString, String messageId2) {
        if (sendByMachineString == null) {
            return true;
        }
        return sendByMachineString.equalsIgnoreCase(messageId2);
    }

    /**
     * A null cursor leaves the view untouched. The cursor is read from its current position and is
     * neither rewound nor closed here.
     */
    public static void setDeliveryReportIcon(ImageView iconImageView, Cursor cursorDeliveryReport, boolean htmlEmoji, int msgBox) {
        if (cursorDeliveryReport != null) {
            // No rows hide the icon (GONE), but its drawable is still set below.
            iconImageView.setVisibility(cursorDeliveryReport.getCount() <= 0 ? 8 : 0);
            boolean isNotifyReport = true;
            while (cursorDeliveryReport.moveToNext()) {
                int deliveryReportStatusIndex = cursorDeliveryReport.getColumnIndexOrThrow("deliveryReportStatus");
                int deliveryReportStatus = cursorDeliveryReport.getInt(deliveryReportStatusIndex);
                if (2 == msgBox) {
                    isNotifyReport = true;
                } else {
                    isNotifyReport = false;
                }
                // For msgBox 2, any status of 64 or more counts as failed; for other boxes only
                // status 135 does. The first failed row sets the NG icon and stops; otherwise the
                // OK icon is shown.
                if ((isNotifyReport && deliveryReportStatus >= 64) || (!isNotifyReport && deliveryReportStatus == 135)) {
                    iconImageView.setImageDrawable(ResourceManager.getDrawable("ic_header_info_delivery_report_ng", htmlEmoji));
                    return;
                }
            }
            iconImageView.setImageDrawable(ResourceManager.getDrawable("ic_header_info_delivery_report_ok", htmlEmoji));
        }
    }

    public static void sendDialogFinishWithTypeMinusOne(Context context) {
        sendDialogFinishBroadcast(context, -1);
    }

    /**
     * The result is null in the same case as getMessageListIntent, and extras are added only to a
     * non-null intent. The transaction id is copied as a string from the incoming intent and may
     * be null.
     */
    private static Intent getMmsDownloadIntent(Context context, Intent intent, boolean forSimpleModeTask) {
        Intent mmsDownloadIntent = getMessageListIntent(context, forSimpleModeTask);
        if (mmsDownloadIntent != null) {
            mmsDownloadIntent.putExtra("invoke_download", true);
            mmsDownloadIntent.addFlags(536870912);
            mmsDownloadIntent.putExtra("mms_transaction_id", intent.getStringExtra("mms_transaction_id"));
        }
        if (isAndroidSOrLater() && mmsDownloadIntent != null) {
            mmsDownloadIntent.putExtra("extra_notification_id", 203);
        }
        return mmsDownloadIntent;
    }

    private static Intent getViewMessageListIntent(Context context, boolean forSimpleModeTask, boolean isStartupByNotification) {
        Intent intent;
        LogUtil.flowOut("MessageUtil", "getViewMessageListIntent: forSimpleModeTask = " + forSimpleModeTask);
        if (isSimpleInboxAllRunning(context)) {
            LogUtil.traceIn("MessageUtil", "getViewMessageListIntent: isLatestTaskSimpleInboxTask is true.");
            return new Intent(context, SimpleInboxAllMessageListActivity.class);
        } else if (!forSimpleModeTask) {
            if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("message_thread_mode", false)) {
                intent = new Intent(context, MessageFolderListActivity.class);
            } else {
                intent = new Intent(context, ThreadListActivity.class);
            }
            intent.addFlags(131072);
            if (isAndroidSOrLater() && isStartupByNotification) {
                intent.putExtra("extra_notification_id", 230);
            }
            LogUtil.traceIn("MessageUtil", "getViewMessageListIntent");
            return intent;
        } else {
            LogUtil.traceIn("MessageUtil", "getViewMessageListIntent: forSimpleModeTask is true.");
            return null;
        }
    }

    private static boolean isActivityRunningInTask(Context context, String className) {
        // Names not in activityClassNames return false without querying tasks.
        int classIndex = activityClassNames.indexOf(className);
        if (classIndex < 0) {
            return false;
        }
        boolean result = false;
        // Integer.MAX_VALUE asks for as many tasks as the platform will report.
        List<ActivityManager.RunningTaskInfo> runningTasks = ((ActivityManager) context.getSystemService("activity")).getRunningTasks(Integer.MAX_VALUE);
        int i = 0;
        while (true) {
            if (i >= runningTasks.size()) {
                break;
            }
            ActivityManager.RunningTaskInfo runningTask = runningTasks.get(i);
            // Tasks of other packages are skipped. A task of this app whose base activity is not
            // in activityClassNames ends the search with false.
            if (!runningTask.baseActivity.getPackageName().equals(context.getPackageName())) {
                i++;
            } else {
                String runningClassName = runningTask.baseActivity.getClassName();
                int runningClassIndex = activityClassNames.indexOf(runningClassName);
                if (runningClassIndex == classIndex) {
                    result = true;
                    break;
                } else if (runningClassIndex < 0) {
                    break;
                }
            }
        }
        return result;
    }

    public static int moveMessagesToFolder(Context context, long destFolderId, ArrayList<Long> messageIdArray) {
        return moveMessagesToFolderBatch(context, destFolderId, messageIdArray, false);
    }

    public static void saveAppVersionCode(Context context) {
        String settingsPackage = ProfileSettingManager.getSettingsPackage(context);
        try {
            int versionCode = context.getPackageManager().getPackageInfo(settingsPackage, 0).versionCode;
            new ProfileSettingManager(context).setExternalApkVersion(versionCode);
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    private static void sendDialogFinishBroadcast(Context context, int dialogType) {
        Intent intent = new Intent();
        intent.setAction("jp.norvemex.mb.mail.ui.NEW_MESSAGE_DIALOG_FINISH");
        // Zero or negative types, such as -1, send no dialog_type extra, so receivers fall back to
        // their own default.
        if (dialogType > 0) {
            intent.putExtra("dialog_type", dialogType);
        }
        // On Android 14 and later the broadcast is limited to this app's own package.
        if (isAndroid14OrLater()) {
            intent.setPackage(context.getPackageName());
        }
        context.sendBroadcast(intent);
    }

    /**
     * Returns the first matching index, or -1 for null inputs or no match. A list entry with a
     * null messageId passes the id check and is judged on the remaining fields alone.
     */
    public static int findMatchingMessageIndex(Context context, ArrayList<MessageDbWrapper> messageList, MessageDbWrapper target, int sentFolderType) {
        if (messageList == null || target == null) {
            return -1;
        }
        for (int pos = 0; pos < messageList.size(); pos++) {
            MessageDbWrapper m = messageList.get(pos);
            if (isSameStringIgnoreCase(m.messageId, target.messageId)) {
                // A differing msgType is tolerated only when the target has more than one
                // inlineParts entry.
                if (m.msgType != target.msgType) {
                    ArrayList<MessageAddress> addressList = target.inlineParts;
                    if (addressList == null || addressList.size() <= 1) {
                        continue;
                    }
                }
                // For sentFolderType 1, the entry's time may also match the target's
                // syncServerTimeStamp.
                if ((isSameSecond(m.timeStamp, target.timeStamp) || (sentFolderType == 1 && isSameSecond(m.timeStamp, target.syncServerTimeStamp))) && isSameRecipient(context, m.primaryPart, m.folderId, target.primaryPart, target.folderId) && equalsIgnoreCaseOrEmpty(m.subject, target.subject) && equalsIgnoreCaseOrEmpty(m.textContent, target.textContent)) {
                    return pos;
                }
            }
        }
        return -1;
    }

    /**
     * Returns null when forSimpleModeTask is set and the simple sent list is not running.
     */
    private static Intent getSentMessageListIntent(Context context, long messageId2, boolean forSimpleModeTask) {
        if (isSimpleSentListRunning(context)) {
            return new Intent(context, SimpleSentMessageListActivity.class);
        }
        if (!forSimpleModeTask) {
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("message_thread_mode", false)) {
                Intent intent = new Intent(context, ThreadListActivity.class);
                intent.setFlags(131072);
                return intent;
            }
            Intent intent2 = new Intent(context, SentMessageListActivity.class);
            Cursor cursor = null;
            long folderId = -1;
            try {
                cursor = ContentHelper.query(context, context.getContentResolver(), MailContract.Message2.allMessageListUri, new String[]{"folderId"}, "Message._id = " + messageId2, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    folderId = cursor.getLong(0);
                }
                // With no row the folder becomes -2; a row whose folderId is -1 also ends up as
                // -2.
                if (folderId == -1) {
                    folderId = -2;
                }
                intent2.putExtra("folderId", folderId);
                return intent2;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            return null;
        }
    }

    public static boolean hasValidPhoneNumber(String address) {
        String actualAddress = getFirstSentence(address);
        // The result of getFirstSentence needs at least 8 characters; 7 fail.
        return actualAddress != null && actualAddress.length() >= 8;
    }

    private static int moveMessagesToFolderBatch(Context context, long destFolderId, ArrayList<Long> messageIds, boolean isSpamFolderMessage) {
        // Null or empty input returns 0 without touching the provider.
        if (messageIds == null || messageIds.size() <= 0) {
            return 0;
        }
        if (isSpamFolderMessage) {
            // The spam path gets a copy, so the caller's list keeps its contents.
            return moveSpamMessagesToFolder(context, destFolderId, (ArrayList) messageIds.clone());
        }
        // The count is read before the loop and is the number of ids asked for, not the rows the
        // provider reports updated. The loop leaves the caller's list empty.
        int affectedRows = messageIds.size();
        while (!isListEmpty(messageIds)) {
            String where = buildIdInClause(messageIds);
            ContentValues values = new ContentValues(2);
            values.put("folderId", Long.valueOf(destFolderId));
            context.getContentResolver().update(MailContract.Message2.allMessageUri, values, where, null);
        }
        return affectedRows;
    }

    public static void saveRecentContact(Context context, MessageDbWrapper message) {
        long sentDate = message.timeStamp;
        // A zero timeStamp is stored as the current time.
        if (sentDate == 0) {
            sentDate = System.currentTimeMillis();
        }
        String phoneNumber = message.primaryPart.realAddress;
        // Numbers matching the local phone are not recorded.
        if (!AddressUtil.matchesLocalPhone(context, phoneNumber)) {
            ContentValues values = new ContentValues(3);
            values.put("phone_number", phoneNumber);
            values.put("last_used_time", Long.valueOf(sentDate));
            values.put("type", 1);
            ContentHelper.update(context, context.getContentResolver(), MailContract.RecentRecipients.contentUri, values, phoneNumber, null);
        }
    }

    public static void sendDialogFinishWithTypeOne(Context context) {
        sendDialogFinishBroadcast(context, 1);
    }

    /**
     * Unlike findMatchingMessageIndex, msgType must always agree and only timeStamp is compared.
     */
    public static int findMatchingMessageIndexStrict(Context context, ArrayList<MessageDbWrapper> messageList, MessageDbWrapper target) {
        if (messageList == null || target == null) {
            return -1;
        }
        for (int pos = 0; pos < messageList.size(); pos++) {
            MessageDbWrapper m = messageList.get(pos);
            if (isSameStringIgnoreCase(m.messageId, target.messageId) && m.msgType == target.msgType && isSameSecond(m.timeStamp, target.timeStamp) && isSameRecipient(context, m.primaryPart, m.folderId, target.primaryPart, target.folderId) && equalsIgnoreCaseOrEmpty(m.subject, target.subject) && equalsIgnoreCaseOrEmpty(m.textContent, target.textContent)) {
                return pos;
            }
        }
        return -1;
    }

    /**
     * Returns null only when forSimpleModeTask is set and the simple all-inbox list is not
     * running.
     */
    public static Intent getMessageListIntent(Context context, boolean forSimpleModeTask) {
        Intent intent;
        if (isSimpleInboxAllRunning(context)) {
            return new Intent(context, SimpleInboxAllMessageListActivity.class);
        }
        if (forSimpleModeTask) {
            return null;
        }
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("message_thread_mode", false)) {
            intent = new Intent(context, MessageFolderListActivity.class);
        } else {
            intent = new Intent(context, ThreadListActivity.class);
        }
        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing list instance forward instead of
        // stacking a new one.
        intent.addFlags(131072);
        return intent;
    }

    public static boolean isEnabled() {
        return true;
    }

    // Moves spam messages into normal threads, creating the threads that do not exist yet.
    private static int moveSpamMessagesToFolder(Context context, long destFolderId, ArrayList<Long> messageIdsOrg) {
        int affectedRows;
        ArrayList<Long> messageIds = (ArrayList) messageIdsOrg.clone();
        String where = buildInClause("Message._id", messageIds);
        boolean append = isListEmpty(messageIds);
        Cursor messageCursor = context.getContentResolver().query(MailContract.Message2.allMessageThreadUri, new String[]{"_id", "date", "recipient_ids"}, append ? "folderId=-5 AND " + where : "folderId=-5", null, "Message._id asc");
        HashMap<String, ArrayList<Long>> recipientThreadMap = new HashMap<>();
        HashMap<String, Long> recipientThreadDateMap = new HashMap<>();
        if (messageCursor != null) {
            // Sorting touches only the copy made by moveMessagesToFolderBatch, so the caller's
            // list keeps its order.
            Collections.sort(messageIdsOrg);
            int pos = 0;
            try {
                while (messageCursor.moveToNext()) {
                    long messageId = messageCursor.getLong(0);
                    // Both sides ascend here: the cursor is ordered by Message._id asc and
                    // messageIdsOrg was sorted just above. That lets one forward index pair each
                    // requested id with its row, so the sort must stay before this loop.
                    if (pos < messageIdsOrg.size() && messageIdsOrg.get(pos).longValue() == messageId) {
                        pos++;
                        long date = messageCursor.getLong(1);
                        String recipientId = messageCursor.getString(2);
                        // When several moved messages share recipient_ids, the date of the one
                        // with the highest _id is kept. That date becomes the date of a newly
                        // created thread.
                        recipientThreadDateMap.put(recipientId, date);
                        ArrayList<Long> threadMessageIdList = recipientThreadMap.get(recipientId);
                        if (threadMessageIdList == null) {
                            threadMessageIdList = new ArrayList<>();
                            recipientThreadMap.put(recipientId, threadMessageIdList);
                        }
                        threadMessageIdList.add(Long.valueOf(messageId));
                    }
                }
                messageCursor.close();
            } catch (Throwable th) {
                messageCursor.close();
                throw th;
            }
        }
        ArrayList<String> recipients = new ArrayList<>(recipientThreadMap.size());
        recipients.addAll(recipientThreadMap.keySet());
        String selection = buildChunkedInClause("recipient_ids", recipients, true);
        String selection2 = isListEmpty(recipients) ? "thread_type!=3 AND " + selection : "thread_type!=3";

        Cursor threadCursor = context.getContentResolver().query(MailContract.Thread.threadUri, new String[]{"_id", "recipient_ids"}, selection2, null, null);
        HashMap<Long, ArrayList<Long>> threadMessageMap = new HashMap<>();
        if (threadCursor != null) {
            try {
                while (threadCursor.moveToNext()) {
                    // remove() claims each recipient for the first matching thread row. Afterwards
                    // recipientThreadMap holds only recipients that still need a new thread.
                    ArrayList<Long> threadMessageIdList = recipientThreadMap.remove(threadCursor.getString(1));
                    if (threadMessageIdList != null) {
                        threadMessageMap.put(threadCursor.getLong(0), threadMessageIdList);
                    }
                }
            } finally {
                threadCursor.close();
            }
        }
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        if (recipientThreadMap.size() > 0) {
            // The recipients are rebuilt from the leftover keys in the order the inserts are
            // built. applyBatch returns results in operation order, so result n belongs to
            // recipients.get(n).
            recipients.clear();
            recipients.addAll(recipientThreadMap.keySet());
            Uri threadsUri = MailContract.Thread.threadUri;
            for (String recipient : recipients) {
                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(threadsUri);
                builder.withValue("date", recipientThreadDateMap.get(recipient));
                builder.withValue("recipient_ids", recipient);
                // The thread type comes from the recipient string: empty gives 2, one containing a
                // space gives 1, otherwise 0.
                builder.withValue("thread_type", Integer.valueOf(TextUtils.isEmpty(recipient) ? 2 : recipient.contains(" ") ? 1 : 0));
                ops.add(builder.build());
            }
            try {
                int res = 0;
                // applyBatch sends every operation to the provider registered under "decoremail".
                for (ContentProviderResult result : context.getContentResolver().applyBatch("decoremail", ops)) {
                    threadMessageMap.put(Long.valueOf(ContentUris.parseId(result.uri)), recipientThreadMap.get(recipients.get(res)));
                    res++;
                }
                ops.clear();
            } catch (RemoteException e) {
                Log.e("MessageUtil", "Exception happens when moving spam message. Fail to create normal thread.", e);
                // This returns before any message update is queued, so a failed thread insert
                // moves no messages.
                return 0;
            } catch (OperationApplicationException e2) {
                Log.e("MessageUtil", "Exception happens when moving spam message. Fail to create normal thread.", e2);
                return 0;
            }
        }
        if (threadMessageMap.size() > 0) {
            affectedRows = 0;
            int regularUriFinishedCount = 0;
            // All updates before the last thread's carry skip_refresh_all=true. Since applyBatch
            // runs operations in order, the single full refresh comes with the final thread's
            // updates. HashMap order decides which thread that is.
            Uri batchUri = MailContract.Message2.allMessageUri.buildUpon().appendQueryParameter("skip_refresh_all", "true").build();
            for (Long longValue : threadMessageMap.keySet()) {
                long threadId = longValue.longValue();
                regularUriFinishedCount++;
                // Only the last thread's updates go through the uri that refreshes everything.
                if (regularUriFinishedCount == threadMessageMap.size()) {
                    batchUri = MailContract.Message2.allMessageUri;
                }
                ArrayList<Long> threadMessageIdList2 = threadMessageMap.get(Long.valueOf(threadId));
                // The size is read before the loop below because building the IN clauses consumes
                // the list. Moving this line after the loop would count nothing.
                affectedRows += threadMessageIdList2.size();
                // The loop ends only when the list is empty, and only buildIdInClause receives it,
                // so each call must take ids out of the list.
                while (!isListEmpty(threadMessageIdList2)) {
                    String where2 = buildIdInClause(threadMessageIdList2);
                    ContentProviderOperation.Builder builder2 = ContentProviderOperation.newUpdate(batchUri);
                    builder2.withValue("threadId", Long.valueOf(threadId));
                    builder2.withValue("folderId", Long.valueOf(destFolderId));
                    builder2.withSelection(where2, null);
                    ops.add(builder2.build());
                }
            }
        } else {
            affectedRows = 0;
        }
        if (ops.size() <= 0) {
            return affectedRows;
        }
        try {
            context.getContentResolver().applyBatch("decoremail", ops);
            return affectedRows;
        } catch (RemoteException e3) {
            Log.e("MessageUtil", "Exception happens when moving spam message.", e3);
            // A failed final batch returns 0 even though affectedRows was already counted.
            return 0;
        } catch (OperationApplicationException e4) {
            Log.e("MessageUtil", "Exception happens when moving spam message.", e4);
            return 0;
        }
    }

    public static boolean isSpecialLayoutDevice() {
        return isModel402HW() || isModelSMT231Or403SC();
    }

    public enum MessageListType {
        ALL,
        ONGOING,
        UNABLE_TO_SEND,
        FAILED,
        RESERVED_LIST
    }

}
