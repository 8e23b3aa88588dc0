/*
 * Runs and tracks message-restore jobs and rebuilds individual messages from parsed backup nodes.
 * The start methods admit a new task only when no task is registered and no backup, export or
 * migration is in progress. Otherwise they send a busy error back to the package named in the
 * request. The static requests list holds the running task; every read and write of it happens
 * under a lock on the list itself, and cancelRequests finds tasks there by package and action.
 * restoreMessageFromVmsg turns one parsed node into a MessageDbWrapper, passes it to a
 * RestoreWriter, then writes any delivery reports.
 */
package jp.norvemex.mb.mail.backup;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import app.reservation.RetryScheduler;

import errors.BusyError;
import errors.ErrorResult;

import errors.ErrorInfo;

import mime.BodyPart;

import app.database.MessageAddress;

import app.prefs.ProfileSettingManager;

import app.resources2.ResourceManager;

import app.restore.MessageNode;
import app.restore.VProperty;

import mail.util.AdFolderUtil;
import mail.util.FolderCache;
import mail.util.LinkMessageUtil;
import mail.util.LogUtil;
import mail.util.MessageUtil;

import java.util.ArrayList;
import java.util.Iterator;

import jp.norvemex.mb.mail.db.MessageDbWrapper;

import jp.norvemex.mb.mail.provider.MailContract;

import jp.norvemex.mb.mail.ui.PreferenceMailSaveLoadActivity;

public class RestoreHelper {

    /**
     * Passed into the task's finish listener, so onFinish runs when the started task reports that
     * it has finished.
     */
    interface FinishCallback {
        void onFinish();
    }

    interface CancelCallback {
        void onCancel();
    }

    /**
     * restoreMessageFromVmsg calls insertMessage once per message, then writeDeliveryReport once
     * per matched recipient; setExistedMessage is not called in this class.
     */
    interface RestoreWriter {
        void setExistedMessage(ArrayList<MessageDbWrapper> arrayList);

        void writeDeliveryReport(ContentValues contentValues);

        Uri insertMessage(MessageDbWrapper messageDbWrapper);
    }

    private static final String TAG = "r";
    /**
     * Registry of running tasks, locked on itself. Entries are added only while the list is empty,
     * so it holds at most one task at a time.
     */
    private static final ArrayList<BackupRestoreServiceBase.TransactionTask> requests = new ArrayList<>();

    private static void invokeFinish(FinishCallback finishCallback) {
        if (finishCallback != null) {
            finishCallback.onFinish();
        }
    }

    /**
     * Behaves like invokeFinish but wraps the callback in trace logging for the mkb task.
     */
    private static void invokeMkbFinish(FinishCallback finishCallback) {
        LogUtil.traceOut(TAG, "RestoreMkbRequest#onTaskFinished()");
        if (finishCallback != null) {
            finishCallback.onFinish();
        }
        LogUtil.traceIn(TAG, "RestoreMkbRequest#onTaskFinished()");
    }

    /**
     * Returns true only when the task was admitted and execRequest succeeded. It returns false
     * both on the busy path, where an error intent is sent, and when execRequest fails.
     */
    static boolean startMkbRestore(Context context, Intent intent, FinishCallback finishCallback) {
        LogUtil.traceOut(TAG, "startMkbRestore()");
        boolean booleanValue;
        synchronized (requests) {
            ProfileSettingManager profileSettingManager = new ProfileSettingManager(context);
            // A new ProfileSettingManager is built on every call, so the ongoing-operation flags
            // are read fresh while the lock is held.
            if (requests.isEmpty() && !profileSettingManager.isBackupOrExportOngoing() && !profileSettingManager.isMigrationOngoing()) {
                RestoreMkbRequest mkbRequest = new RestoreMkbRequest(context, intent);
                mkbRequest.setOnTaskFinishedListener(() -> RestoreHelper.invokeMkbFinish(finishCallback));
                // The task is registered before execRequest runs, so a cancel that arrives while
                // it runs can find it.
                requests.add(mkbRequest);
                booleanValue = mkbRequest.execRequest();
                // A task that failed to start is taken out again; if it stayed in the list, every
                // later start would be treated as busy.
                if (!booleanValue) {
                    requests.remove(mkbRequest);
                }
                LogUtil.traceIn(TAG, "startMkbRestore() - ret: " + booleanValue);
            } else {
                // The busy reply is addressed to the package named in the request's extra, through
                // sendErrorFinishIntent with a BusyError.
                sendErrorFinishIntent(context, intent.getStringExtra("jp.norvemex.mb.mail.extra.PACKAGE_NAME"), new BusyError());
                /* busy */
                LogUtil.traceIn(TAG, "startMkbRestore() - Busy now.");
                booleanValue = false;
            }
        }
        return booleanValue;
    }

    /**
     * Same admission and rollback flow as startMkbRestore, but for an ImportVmsgRequest, whose
     * finish is reported through plain invokeFinish.
     */
    static boolean startRestore(Context context, Intent intent, FinishCallback finishCallback) {
        LogUtil.traceOut(TAG, "cancel()");
        boolean booleanValue;
        synchronized (requests) {
            ProfileSettingManager profileSettingManager = new ProfileSettingManager(context);
            if (requests.isEmpty() && !profileSettingManager.isBackupOrExportOngoing() && !profileSettingManager.isMigrationOngoing()) {
                ImportVmsgRequest importVmsgRequest = new ImportVmsgRequest(context, intent);
                importVmsgRequest.setOnTaskFinishedListener(() -> RestoreHelper.invokeFinish(finishCallback));
                // The task is registered before execRequest runs, so a cancel that arrives while
                // it runs can find it.
                requests.add(importVmsgRequest);
                booleanValue = importVmsgRequest.execRequest();
                if (!booleanValue) {
                    requests.remove(importVmsgRequest);
                }
                LogUtil.traceIn(TAG, "cancel() - ret: " + booleanValue);
            } else {
                sendErrorFinishIntent(context, intent.getStringExtra("jp.norvemex.mb.mail.extra.PACKAGE_NAME"), new BusyError());
                /* busy */
                LogUtil.traceIn(TAG, "cancel() - Busy now.");
                booleanValue = false;
            }
        }
        return booleanValue;
    }

    /**
     * Calls execute on each registered task whose describe() equals the request's package extra,
     * provided the task's type fits the cancel action. The callback runs afterwards, outside the
     * lock, even when nothing matched.
     */
    static void cancelRequests(Intent intent, CancelCallback cancelCallback) {
        LogUtil.traceOut(TAG, "cancel()");
        synchronized (requests) {
            if (!requests.isEmpty()) {
                String stringExtra = intent.getStringExtra("jp.norvemex.mb.mail.extra.PACKAGE_NAME");
                Iterator<BackupRestoreServiceBase.TransactionTask> it = requests.iterator();
                while (it.hasNext()) {
                    BackupRestoreServiceBase.TransactionTask next = it.next();
                    if (next.describe().equals(stringExtra)) {
                        String action = intent.getAction();
                        // The switch confirms each hash match with equals. CANCEL_RESTORE_VMSG
                        // sets c to 0 and CANCEL_RESTORE sets it to 1; any other action leaves c
                        // at 65535, so no branch below runs.
                        char c = 65535;
                        switch (action.hashCode()) {
                            case -446594429:
                                if (action.equals("jp.norvemex.mb.mail.action.CANCEL_RESTORE")) {
                                    c = 1;
                                    break;
                                }
                                break;
                            case 170759047:
                                if (action.equals("jp.norvemex.mb.mail.action.CANCEL_RESTORE_VMSG")) {
                                    c = 0;
                                    break;
                                }
                                break;
                        }
                        // Code 0 acts only on an ImportVmsgRequest and code 1 only on a
                        // RestoreMkbRequest, so an action paired with the other task type leaves
                        // that task running.
                        if (c == 0) {
                            if (next instanceof ImportVmsgRequest) {
                                next.execute();
                            }
                        }
                        if (c == 1) {
                            if (next instanceof RestoreMkbRequest) {
                                next.execute();
                            }
                        }
                    }
                }
            }
        }
        if (cancelCallback != null) {
            cancelCallback.onCancel();
        }
        LogUtil.traceIn(TAG, "cancel()");
    }

    /**
     * Reads the list size under the same lock that the start and remove methods use.
     */
    static boolean isRequestsEmpty() {
        LogUtil.traceOut(TAG, "isRequestsEmpty()");
        boolean isEmpty;
        synchronized (requests) {
            boolean empty = requests.isEmpty();
            LogUtil.traceIn(TAG, "isRequestsEmpty() - ret: " + empty);
            isEmpty = empty;
        }
        return isEmpty;
    }

    /**
     * Until the finished task is removed here, the list stays non-empty and both start methods
     * answer busy.
     */
    static void removeRequest(BackupRestoreServiceBase.TransactionTask transactionTask) {
        LogUtil.traceOut(TAG, "removeRequest()");
        synchronized (requests) {
            requests.remove(transactionTask);
        }
        LogUtil.traceIn(TAG, "removeRequest()");
    }

    static void broadcastStartRestoreMessage(Context context) {
        LogUtil.traceOut(TAG, "broadcastStartRestoreMessage()");
        Intent intent = new Intent("jp.norvemex.mb.mail.RESTORE_MESSAGES_START");
        // From Android 14 on, the broadcast is limited to this app's own package; on earlier
        // versions it goes out without a package.
        if (MessageUtil.isAndroid14OrLater()) {
            intent.setPackage(context.getPackageName());
        }
        context.sendBroadcast(intent);
        LogUtil.traceIn(TAG, "broadcastStartRestoreMessage()");
    }

    static void broadcastRestoreMessageFinish(Context context) {
        LogUtil.traceOut(TAG, "broadcastRestoreMessageFinish()");
        Intent intent = new Intent("jp.norvemex.mb.mail.RESTORE_MESSAGES_FINISH");
        if (MessageUtil.isAndroid14OrLater()) {
            intent.setPackage(context.getPackageName());
        }
        context.sendBroadcast(intent);
        LogUtil.traceIn(TAG, "broadcastRestoreMessageFinish()");
    }

    /**
     * Sends an explicit, ordered broadcast to <package>.receiver.MailBroadCastReceiver with status
     * false plus the error's code and message. A null errorInfo is replaced by a new ErrorResult,
     * and receivers must hold the backup_data permission.
     */
    static void sendErrorFinishIntent(Context context, String sendPackage, ErrorInfo errorInfo) {
        LogUtil.traceOut(TAG, "sendErrorFinishIntent() - sendPackage: " + sendPackage);
        if (errorInfo == null) {
            errorInfo = new ErrorResult();
        }
        Intent intent = new Intent();
        // For sendPackage "p.q" the component class becomes "p.q.receiver.MailBroadCastReceiver".
        intent.setComponent(new ComponentName(sendPackage, sendPackage + ".receiver.MailBroadCastReceiver"));
        intent.setAction("jp.norvemex.mb.mail.action.FINISH_RESTORE");
        intent.putExtra("jp.norvemex.mb.mail.extra.RESPONSE_STATUS", false);
        intent.putExtra("jp.norvemex.mb.mail.extra.RESPONSE_ERROR_CODE", errorInfo.getErrorCode());
        intent.putExtra("jp.norvemex.mb.mail.extra.RESPONSE_ERROR_MSG", errorInfo.getErrorMessage(context));
        context.sendOrderedBroadcast(intent, "jp.norvemex.mb.mail.permission.backup_data");
        LogUtil.traceIn(TAG, "sendErrorFinishIntent()");
    }

    /**
     * Returns false for a null node or a node whose type is not 5. Otherwise, property 12's first
     * value is compared with the installed version code. For example, with installed code 30, a
     * value of "31" gives false and "30" gives true; a node without property 12 gives true.
     */
    static boolean checkVersion(Context context, MessageNode messageNode) {
        LogUtil.traceOut(TAG, "restoreMessage()");
        boolean ret = true;
        if (messageNode == null || messageNode.getType() != 5) {
            LogUtil.traceIn(TAG, "restoreMessage() - object == null or other.");
            return false;
        }
        VProperty vProperty = messageNode.getProperties().get(12);
        if (vProperty != null) {
            if (MessageUtil.getAppVersionCode(context) < Integer.parseInt((String) vProperty.getValues().get(0))) {
                ret = false;
            }
        }
        LogUtil.traceIn(TAG, "restoreMessage() - ret: " + ret);
        return ret;
    }

    /**
     * This builds a MessageDbWrapper from a parsed node and inserts it through the writer. It
     * returns false for a null node, when the insert yields a null uri, or on any exception. A
     * missing child node makes getChild throw, and the final catch turns that into false. Each
     * numeric property that fails to parse keeps its default.
     */
    static boolean restoreMessageFromVmsg(Context context, RestoreWriter restoreWriter, MessageNode messageNode, boolean restoreFolderId) {
        LogUtil.traceOut(TAG, "restoreMessage()");
        if (messageNode == null) {
            LogUtil.traceIn(TAG, "restoreMessage() - vmsg == null");
            return false;
        }
        try {
            // The envelope is child 3 of the node. The body part is child 4 of the envelope's own
            // child 3.
            MessageNode envelope = getChild(messageNode, 3);
            MessageNode bodyNode = getChild(getChild(envelope, 3), 4);
            BodyPart body = bodyNode.getBody();
            // msgType stays 0 when property 8 is absent. "SMS" in any case gives 2, and any other
            // value gives 1.
            int msgType = 0;
            String typeName = getPropValue(messageNode, 8);
            if (typeName != null) {
                msgType = typeName.equalsIgnoreCase("SMS") ? 2 : 1;
            }
            // Integer.parseInt(null) throws NumberFormatException, so a missing property 19 also
            // keeps the default of 1.
            int loadedFlag = 1;
            try {
                loadedFlag = Integer.parseInt(getPropValue(messageNode, 19));
            } catch (NumberFormatException e) {
            }
            // Map the box name to a folder id and folder type
            long folderId = -1;
            // Box names that are absent or unrecognised keep folder -1 with type 1, which is the
            // same result as INBOX and MAINBOX.
            int folderType = 1;
            String folderName = getPropValue(messageNode, 9);
            if (folderName != null) {
                if (folderName.equalsIgnoreCase("SENTBOX")) {
                    folderId = -2;
                    folderType = 2;
                } else if (folderName.equalsIgnoreCase("INBOX")) {
                    folderId = -1;
                } else if (folderName.equalsIgnoreCase("SPAMBOX")) {
                    folderId = -5;
                    folderType = 0;
                } else if (folderName.equalsIgnoreCase("OUTBOX")) {
                    folderId = -3;
                    folderType = 3;
                } else if (folderName.equalsIgnoreCase("MAINBOX")) {
                    folderId = -1;
                }
            }
            // When set, the id in property 10 is mapped through restoredFolderId and replaces the
            // box-name id. The folder type is then read from FolderCache. Outside ad builds, a
            // result of -6 falls back to folder -1 and keeps the box-derived type. An unparsable
            // id keeps the box-derived id, but its type is still looked up.
            if (restoreFolderId) {
                try {
                    folderId = PreferenceMailSaveLoadActivity.restoredFolderId(Long.parseLong(getPropValue(messageNode, 10)));
                } catch (NumberFormatException e) {
                }
                if (AdFolderUtil.isAdBuild() || folderId != -6) {
                    folderType = FolderCache.getFolderType(context, folderId);
                } else {
                    folderId = -1;
                }
            }
            // The last argument is true only when the folder type is not 2 or 3 and loadedFlag is
            // 0. For example, INBOX with flag 0 gives true, INBOX with flag 1 gives false, and
            // SENTBOX gives false.
            MessageDbWrapper loadMessageFull = LinkMessageUtil.loadMessageFull(context, body, msgType == 2, (folderType == 2 || folderType == 3 || loadedFlag != 0) ? false : true);
            // Property 26 holds semicolon-separated part locations, one per attachment. They are
            // applied only when the counts match, and empty entries keep the parsed location. split
            // drops trailing empties, so "a;;" has length 1. A lone "TEXT" also clears the file
            // path and the attachment flag.
            if (msgType == 1 && folderType != 2 && folderType != 3 && (loadedFlag == 0 || loadedFlag == 2)) {
                String contentTypes = getPropValue(messageNode, 26);
                if (!TextUtils.isEmpty(contentTypes) && loadMessageFull.attachments != null) {
                    String[] split = contentTypes.split(";");
                    if (loadMessageFull.attachments.size() == split.length) {
                        for (int index = 0; index < split.length; index++) {
                            if (!TextUtils.isEmpty(split[index])) {
                                loadMessageFull.attachments.get(index).location = split[index];
                            }
                        }
                        if (split.length == 1 && "TEXT".equals(split[0])) {
                            loadMessageFull.attachments.get(0).filePath = null;
                            loadMessageFull.flagAttachment = false;
                        }
                    }
                }
            }
            // These assignments overwrite what loadMessageFull produced with the values stored in
            // the backup.
            loadMessageFull.flagLoaded = loadedFlag;
            loadMessageFull.folderId = folderId;
            // The read flag changes only when property 7 exists; any value other than "READ" marks
            // the message unread.
            String readState = getPropValue(messageNode, 7);
            if (readState != null) {
                loadMessageFull.flagRead = readState.equalsIgnoreCase("READ");
            }
            loadMessageFull.msgType = msgType;
            // status, recordId and msgFlags keep the values loadMessageFull set whenever their
            // property is missing or not numeric.
            try {
                loadMessageFull.status = Integer.parseInt(getPropValue(messageNode, 25));
            } catch (NumberFormatException e) {
            }
            try {
                loadMessageFull.recordId = Long.parseLong(getPropValue(messageNode, 18));
            } catch (NumberFormatException e) {
            }
            String syncServerId = getPropValue(messageNode, 20);
            if (!TextUtils.isEmpty(syncServerId)) {
                loadMessageFull.syncServerId = syncServerId;
            }
            try {
                // locked and flagDeliveryReport become true only for exactly 1; "0" or "2" give
                // false.
                loadMessageFull.locked = Integer.parseInt(getPropValue(messageNode, 21)) == 1;
            } catch (NumberFormatException e) {
            }
            try {
                loadMessageFull.flagDeliveryReport = Integer.parseInt(getPropValue(messageNode, 23)) == 1;
            } catch (NumberFormatException e) {
            }
            try {
                loadMessageFull.msgFlags = Integer.parseInt(getPropValue(messageNode, 22));
            } catch (NumberFormatException e) {
            }
            // For msgType 2, the sender comes from property 5 of child 2, and every value of
            // property 5 in the envelope's child 2 becomes a recipient of type 1. If that property
            // is missing, the loop throws and the catch below rejects the message.
            if (loadMessageFull.msgType == 2) {
                MessageAddress fromAddress = new MessageAddress();
                String senderAddress = getPropValue(getChild(messageNode, 2), 5);
                fromAddress.realAddress = senderAddress;
                fromAddress.addressType = 0;
                // A missing sender leaves primaryPart as loadMessageFull set it.
                if (senderAddress != null) {
                    loadMessageFull.primaryPart = fromAddress;
                }
                for (String recipient : getChild(envelope, 2).getProperties().get(5).getValues()) {
                    MessageAddress toAddress = new MessageAddress();
                    toAddress.realAddress = recipient;
                    toAddress.addressType = 1;
                    loadMessageFull.inlineParts.add(toAddress);
                }
                loadMessageFull.snippet = loadMessageFull.textContent;
            } else {
                MessageAddress sender = loadMessageFull.primaryPart;
                // A stored placeholder sender name is swapped for the localized string of the same
                // key.
                if (sender != null && "preset_message_sender".equals(sender.realAddress)) {
                    loadMessageFull.primaryPart.realAddress = ResourceManager.getString("preset_message_sender");
                }
                // Messages in a folder of type 2 are stored without a sender.
                if (folderType == 2) {
                    loadMessageFull.primaryPart = null;
                }
            }
            // In ad builds, a msgType 1 message that lands in folder -1 without folder restoration
            // is moved to the ad folder before insertion.
            if (!restoreFolderId && AdFolderUtil.isAdBuild() && loadMessageFull.msgType == 1 && loadMessageFull.folderId == -1) {
                AdFolderUtil.moveToAdFolder(context, loadMessageFull);
            }
            Uri uri = restoreWriter.insertMessage(loadMessageFull);
            if (uri == null) {
                LogUtil.traceIn(TAG, "restoreMessage() - uri == null");
                return false;
            }
            // A message with status 0 has any pending retry alarm for its new uri cancelled.
            if (loadMessageFull.status == 0) {
                RetryScheduler.getInstance(context).cancelRetryAlarm(uri, loadMessageFull.msgType, false);
            }
            if (loadMessageFull.flagDeliveryReport) {
                // Each property holds a recipient address, its report status and its delivery time
                for (VProperty vProperty : getChild(messageNode, 7).getProperties().values()) {
                    String reportAddress = vProperty.getValues().get(0);
                    long addressId = -1;
                    // Every recipient is scanned and the last case-insensitive match wins. Its
                    // recordId is read after insertMessage has run.
                    Iterator<MessageAddress> it = loadMessageFull.inlineParts.iterator();
                    while (it.hasNext()) {
                        MessageAddress next = it.next();
                        if (!TextUtils.isEmpty(next.realAddress) && next.realAddress.equalsIgnoreCase(reportAddress)) {
                            addressId = next.recordId;
                        }
                    }
                    // A report whose address matches no recipient is skipped.
                    if (addressId != -1) {
                        int reportStatus = -1;
                        long deliveryTime = 0;
                        // If the status parses but the time does not, the status is kept and the
                        // time stays 0. If the status fails, the report is written with -1 and 0.
                        try {
                            reportStatus = Integer.parseInt(vProperty.getValues().get(1));
                            deliveryTime = Long.parseLong(vProperty.getValues().get(2));
                        } catch (NumberFormatException e) {
                        }
                        ContentValues contentValues = new ContentValues(3);
                        contentValues.put("address_id", Long.valueOf(addressId));
                        contentValues.put("deliveryReportStatus", Integer.valueOf(reportStatus));
                        contentValues.put("deliveryTime", Long.valueOf(deliveryTime));
                        restoreWriter.writeDeliveryReport(contentValues);
                    }
                }
            }
            LogUtil.traceIn(TAG, "restoreMessage() - true");
            return true;
        } catch (Exception e) {
            // Any exception inside the try ends here, including those thrown by insertMessage or
            // writeDeliveryReport.
            LogUtil.error(TAG, "Missing necessary field for message.");
            LogUtil.traceIn(TAG, "restoreMessage()");
            return false;
        }
    }

    /**
     * Throws a plain Exception for a null parent or a missing child; this is how
     * restoreMessageFromVmsg rejects an incomplete node as a whole.
     */
    private static MessageNode getChild(MessageNode parent, int index) throws Exception {
        LogUtil.flowOut(TAG, "getChild()");
        MessageNode child;
        if (parent != null) {
            child = parent.getChildren().get(index);
            if (child != null) {
                LogUtil.flowIn(TAG, "getPropValue()");
                return child;
            }
        }

        LogUtil.flowIn(TAG, "getPropValue() - throw new Exception()");
        throw new Exception();
    }

    /**
     * Returns a value only when the property has exactly one value. A missing property, a null
     * list or values such as ["a","b"] all return null.
     */
    private static String getPropValue(MessageNode messageNode, int index) {
        LogUtil.flowOut(TAG, "getPropValue()");
        if (messageNode != null) {
            VProperty vProperty = messageNode.getProperties().get(index);
            if (vProperty == null) {
                LogUtil.flowIn(TAG, "getPropValue() - prop == null");
                return null;
            }
            ArrayList<String> values = vProperty.getValues();
            if (values != null && values.size() == 1) {
                String str = vProperty.getValues().get(0);
                LogUtil.flowIn(TAG, "getPropValue() - ret: " + str);
                return str;
            }
        }
        LogUtil.flowIn(TAG, "getPropValue()");
        return null;
    }

    /**
     * Reads every message row, loading parts and body text for each, into an in-memory list. A
     * null cursor gives an empty list, and the cursor is closed in finally even if loading throws.
     */
    static ArrayList<MessageDbWrapper> getExistedMessageList(Context context) {
        LogUtil.traceOut(TAG, "getExistedMessageList()");
        Cursor query = context.getContentResolver().query(MailContract.Message2.allMessageUri, MailContract.Message2.messageColumns, null, null, null);
        ArrayList<MessageDbWrapper> arrayList = new ArrayList<>();
        if (query != null) {
            try {
                while (query.moveToNext()) {
                    MessageDbWrapper messageDbWrapper = new MessageDbWrapper();
                    messageDbWrapper.readFromCursor(query);
                    messageDbWrapper.loadParts(context);
                    messageDbWrapper.loadBodyText(context);
                    arrayList.add(messageDbWrapper);
                }
            } finally {
                query.close();
            }
        }
        LogUtil.traceIn(TAG, "getExistedMessageList()");
        return arrayList;
    }
}
