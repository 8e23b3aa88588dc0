/*
 * Builds the text of a backup and coordinates backup requests. startBackup refuses to start while
 * a request is queued or a backup, export or migration is flagged, and answers the caller's
 * package with a busy error broadcast. Otherwise it queues a BackupRequest and runs it while
 * holding the lock on pendingRequests. generateSettings turns preferences, recent recipients,
 * folders with their rules and mail groups into key:value lines ending in CRLF, and appends
 * generateMailGroupStrings last. cancelRequests and removeRequest work on the same guarded list
 * that startBackup fills, and a finished request reaches the caller's FinishCallback through
 * notifyTaskFinished.
 */
package jp.norvemex.mb.mail.backup;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import errors.BusyError;
import errors.ErrorResult;
import errors.ErrorInfo;
import app.prefs.ProfileSettingManager;
import app.rule.RuleItem;
import app.rule.RuleManager;

import mail.util.GroupAddressCache;
import mail.util.LogUtil;
import mail.util.MailAutoDelete;
import mail.util.MessageUtil;

import jp.norvemex.mb.mail.provider.MailContract;

import java.util.ArrayList;

public class BackupManager
{
    private static final String TAG = "h";

    /**
     * Requests that have been accepted; every access in this class synchronizes on the list
     * itself. startBackup adds only when the list is empty and it is private to this class, so it
     * never holds more than one entry.
     */
    private static final ArrayList<BackupRestoreServiceBase.TransactionTask> pendingRequests = new ArrayList<BackupRestoreServiceBase.TransactionTask>();

    /**
     * Finds queued tasks whose describe() equals the intent's package-name extra. When the action
     * is CANCEL_BACKUP and the task is a BackupRequest, it calls that task's execute(). The
     * listener runs after the lock is released, whether or not anything matched.
     */
    static void cancelRequests(Intent intent, CancelCallback listener) {
        LogUtil.traceOut(TAG, "cancel()");

        synchronized (pendingRequests) {
            // リクエストが空の場合は、キャンセル対象がないので何もしない
            if (!pendingRequests.isEmpty()) {
                String packageName = intent.getStringExtra("jp.norvemex.mb.mail.extra.PACKAGE_NAME");
                for (BackupRestoreServiceBase.TransactionTask request : pendingRequests) {
                    // 実行中の処理だった場合、キャンセルする
                    if (request.describe().equals(packageName)) {
                        String action = intent.getAction();
                        // Only the CANCEL_BACKUP action is handled; for any other action a
                        // matching task is left as it is.
                        switch (action) {
                            case "jp.norvemex.mb.mail.action.CANCEL_BACKUP":
                                if (request instanceof BackupRequest) {
                                    request.execute();
                                }
                                break;
                        }
                    }
                }
            }
        }

        if (listener != null) {
            listener.onCancelled();
        }

        LogUtil.traceIn(TAG, "cancel()");
    }

    /**
     * Writes every group in GroupAddressCache as one name line followed by one line per member.
     * Example: group 3 named Friends with entry 7 gives "backup_key_mail_group_name:3;Friends" and
     * then "backup_key_mail_group_address:7;" plus getRealAddress(3, 7), each line ending in CRLF.
     */
    static String generateMailGroupStrings(Context context) {
        LogUtil.traceOut(TAG, "generateMailGroupStrings()");

        GroupAddressCache cache = GroupAddressCache.getInstance(context.getApplicationContext());
        ArrayList<Long> groupIds = cache.getGroupIds();
        if (groupIds == null || groupIds.size() == 0) {
            // グループが1件も登録されていない場合は、空文字列を返す
            LogUtil.traceIn(TAG, "generateMailGroupStrings() - Return empty string.");
            return "";
        }

        StringBuilder input = new StringBuilder("");
        for (long groupId : groupIds) {
            // グループ情報を格納する
            input.append("backup_key_mail_group_name").append(":").append(groupId).append(";");
            input.append(cache.getGroupName(groupId)).append("\r\n");

            // グループ内のアドレスを格納する
            ArrayList<Long> entryIds = cache.getEntryIds(groupId);
            // A group whose entry list is null or empty still gets its name line, but no address
            // lines.
            if (entryIds != null && entryIds.size() > 0) {
                for (long entryId : entryIds) {
                    input.append("backup_key_mail_group_address").append(":").append(entryId).append(";");
                    input.append(cache.getRealAddress(groupId, entryId)).append("\r\n");
                }
            }
        }

        String ret = input.toString();
        LogUtil.traceIn(TAG, "generateMailGroupStrings() - ret: " + ret);
        return ret;
    }

    /**
     * Builds the whole settings text in this order: version code, msgCount, boolean preferences,
     * deletion limit, string preferences, recent recipients, folders with rules, then mail groups.
     * The first two lines are always written, so the result is never empty. A section whose query
     * returns a null cursor is left out.
     */
    static String generateSettings(Context context, int msgCount) {

        LogUtil.traceOut(TAG, "generateSettings() - msgCount: " + msgCount);

        StringBuilder input = new StringBuilder();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        // 設定バージョンは、プログラムバージョンを設定する
        input.append("application_version_code").append(":").append(MessageUtil.getAppVersionCode(context)).append("\r\n");

        // 復元対象メッセージ件数を格納する
        input.append("backup_key_message_count").append(":").append(msgCount).append("\r\n");

        // boolean型の設定を格納する
        for (String key : simpleSettingKeys) {
            // Keys that are not stored are skipped rather than written with the false default, so
            // only stored values appear.
            if (prefs.contains(key)) {
                input.append(key).append(":").append(prefs.getBoolean(key, false)).append("\r\n");
            }
        }

        // メール削除上限を格納する
        input.append("pref_key_mail_delete_limit").append(":").append(MailAutoDelete.getInstance(context).getMessageLimit()).append("\r\n");

        // 文字列型の設定を格納する
        for (String key : stringSettingKeys) {
            if (prefs.contains(key)) {
                input.append(key).append(":").append(prefs.getString(key, null)).append("\r\n");
            }
        }

        // 最近使用した宛先を格納する
        Cursor cursorRecipient = context.getApplicationContext().getContentResolver().query(MailContract.RecentRecipients.contentUri, MailContract.RecentRecipients.columns, null, null, null);
        // Each row becomes one line built from column 1 (address), column 2 (timestamp) and column
        // 3 (count). For example, address addr with timestamp 1000 and count 2 gives
        // backup_key_recent_recipient:addr;1000;2.
        if (cursorRecipient != null) {
            try {
                while (cursorRecipient.moveToNext()) {
                    String address = cursorRecipient.getString(1);
                    long timestamp = cursorRecipient.getLong(2);
                    int count = cursorRecipient.getInt(3);
                    input.append("backup_key_recent_recipient").append(":").append(address).append(";");
                    input.append(timestamp).append(";").append(count).append("\r\n");
                }
            }
            finally {
                // Closing happens in finally, so the cursor is released even if reading a row
                // throws.
                cursorRecipient.close();
            }
        }

        // フォルダ情報を格納する
        String[] projection = new String[] {
                "_id",
                "folderName",
                "sortOrder",
                "folderType"
            };
        Cursor cursorFolder = context.getApplicationContext().getContentResolver().query(MailContract.Folder.contentUri, projection, null, null, null);
        if (cursorFolder != null) {
            try {
                RuleManager ruleManager = RuleManager.getInstance(context.getApplicationContext());
                while (cursorFolder.moveToNext()) {
                    Long id = cursorFolder.getLong(0);
                    // A folder with a negative id is skipped together with its rules.
                    if (id < 0) {
                        continue;
                    }
                    String name = cursorFolder.getString(1);
                    int order = cursorFolder.getInt(2);
                    int type = cursorFolder.getInt(3);
                    // Each folder writes four lines (id, name, order, type) followed by its rule
                    // lines. A rule line therefore belongs to the nearest folder id line above it.
                    input.append("backup_key_folder_id").append(":").append(id.toString()).append("\r\n");
                    input.append("backup_key_folder_name").append(":").append(name).append("\r\n");
                    input.append("backup_key_folder_order").append(":").append(order).append("\r\n");
                    input.append("backup_key_folder_type").append(":").append(type).append("\r\n");

                    // ルールを格納する
                    ArrayList<RuleItem> rules = ruleManager.getRulesByFolder(id);
                    for (RuleItem rule : rules) {
                        ContentValues values = rule.toContentValues();
                        int rulerType = values.getAsInteger("ruler_type");
                        // ruler_type picks the key: 0 is sender, 1 is subject, 2 is domain and 3
                        // is recipient. Only type 1 reads ruler_subject; the others read
                        // rule_recipients_address. Any other type writes no line.
                        switch (rulerType) {
                            case 0:
                                input.append("backup_key_folder_rule_sender").append(":").append(values.getAsString("rule_recipients_address")).append("\r\n");
                                break;
                            case 1:
                                input.append("backup_key_folder_rule_subject").append(":").append(values.getAsString("ruler_subject")).append("\r\n");
                                break;
                            case 2:
                                input.append("backup_key_folder_rule_domain").append(":").append(values.getAsString("rule_recipients_address")).append("\r\n");
                                break;
                            case 3:
                                input.append("backup_key_folder_rule_recipient").append(":").append(values.getAsString("rule_recipients_address")).append("\r\n");
                                break;
                        }
                    }
                }
            }
            finally {
                cursorFolder.close();
            }
        }

        // メールグループ情報を格納する
        input.append(generateMailGroupStrings(context));

        String ret = input.toString();
        LogUtil.traceIn(TAG, "generateSettings() - ret: " + ret);
        return ret;
    }

    static boolean isRequestsEmpty() {
    	LogUtil.traceOut(TAG, "isRequestsEmpty()");
    	synchronized (pendingRequests) {
    		boolean ret = pendingRequests.isEmpty();
    		LogUtil.traceIn(TAG, "isRequestsEmpty() - ret: " + ret);
    		return ret;
    	}
    }

    /**
     * Runs the listener passed to startBackup for this request; when the listener is null it only
     * logs.
     */
    private static void notifyTaskFinished(FinishCallback listener) {
        LogUtil.traceOut(TAG, "BackupRequest#onTaskFinished()");


        if (listener != null) {
            listener.onFinished();
        }

        LogUtil.traceIn(TAG, "BackupRequest#onTaskFinished()");
    }

    /**
     * Removes the request under the lock. A request that is not in the list leaves the list
     * unchanged, which is how ArrayList.remove behaves.
     */
    static void removeRequest(BackupRestoreServiceBase.TransactionTask request) {
        LogUtil.traceOut(TAG, "removeRequest()");

        synchronized (pendingRequests) {
            pendingRequests.remove(request);
        }

        LogUtil.traceIn(TAG, "removeRequest()");
    }

    /**
     * Sends an ordered FINISH_BACKUP broadcast to pkgName's receiver.MailBroadCastReceiver. It
     * carries status false plus the error code and message, and only receivers that hold the
     * backup_data permission get it. A null error is replaced by an ErrorResult, so the code and
     * message are always filled.
     */
    static void sendErrorFinishIntent(Context context , String pkgName, ErrorInfo error) {
        LogUtil.traceOut(TAG, "sendErrorFinishIntent()");
        if (error == null) {
            error = new ErrorResult();
        }

        Intent resIntent = new Intent();
        resIntent.setComponent(new ComponentName(pkgName, pkgName + ".receiver.MailBroadCastReceiver"));
        resIntent.setAction("jp.norvemex.mb.mail.action.FINISH_BACKUP");
        resIntent.putExtra("jp.norvemex.mb.mail.extra.RESPONSE_STATUS", false);
        resIntent.putExtra("jp.norvemex.mb.mail.extra.RESPONSE_ERROR_CODE", error.getErrorCode());
        resIntent.putExtra("jp.norvemex.mb.mail.extra.RESPONSE_ERROR_MSG", error.getErrorMessage(context));
        context.sendOrderedBroadcast(resIntent, "jp.norvemex.mb.mail.permission.backup_data");

        LogUtil.traceIn(TAG, "sendErrorFinishIntent()");
    }



    /**
     * When busy (a pending request, an ongoing backup or export, or a migration), it sends a
     * BusyError finish broadcast and returns false without queuing anything. Otherwise it returns
     * what execRequest reports.
     */
    static boolean startBackup(Context context, Intent intent, FinishCallback listener) {
        LogUtil.traceOut(TAG, "startBackup()");

        synchronized (pendingRequests) {
            ProfileSettingManager manager = new ProfileSettingManager(context);
            if (!pendingRequests.isEmpty() || manager.isBackupOrExportOngoing() || manager.isMigrationOngoing()) {
                sendErrorFinishIntent(context, intent.getStringExtra("jp.norvemex.mb.mail.extra.PACKAGE_NAME"), new BusyError());
                LogUtil.traceIn(TAG, "startBackup() - Busy now.");
                return false;
            }

            BackupRequest request = new BackupRequest(context, intent);
            // The lambda captures listener, which may be null, so notifyTaskFinished gets it when
            // the request finishes.
            request.setOnTaskFinishedListener(() -> notifyTaskFinished(listener));
            // The request is added before execRequest runs, and the lock is held throughout. A
            // concurrent startBackup, cancelRequests or isRequestsEmpty waits until execRequest
            // returns.
            pendingRequests.add(request);

            boolean ret = request.execRequest();
            // A failed execRequest removes the request again; if it stayed in the list, every
            // later startBackup would be refused as busy.
            if (!ret) {
                pendingRequests.remove(request);
            }
            LogUtil.traceIn(TAG, "startBackup() - ret: " + ret);
            return ret;
        }
    }

    /**
     * Boolean preference keys that generateSettings writes in this order; the static block below
     * fills them once, when the class is initialised.
     */
    private static final ArrayList<String> simpleSettingKeys = new ArrayList<String>();
    /**
     * String preference keys, read with getString and written after the mail deletion limit line.
     */
    private static final ArrayList<String> stringSettingKeys = new ArrayList<String>();

    static {
        // boolean型の設定キーを格納する
        simpleSettingKeys.add("pref_key_simple_mode");
        simpleSettingKeys.add("message_thread_mode");
        simpleSettingKeys.add("pref_key_spam_mail_folder");
        simpleSettingKeys.add("pref_key_spam_confirm_dialog");
        simpleSettingKeys.add("pref_key_new_composer_ui");
        simpleSettingKeys.add("pref_key_concatenated_sms");
        simpleSettingKeys.add("pref_key_auto_save_draft");
        simpleSettingKeys.add("pref_key_thread_message_list_subject");
        simpleSettingKeys.add("pref_key_double_enlarge_image");
        simpleSettingKeys.add("pref_key_simple_double_enlarge_image");
        simpleSettingKeys.add("pref_key_enable_new_message_dialog");
        simpleSettingKeys.add("pref_key_disable_preinstalled_message");
        simpleSettingKeys.add("pref_key_auto_delete");
        simpleSettingKeys.add("pref_key_auto_request_new_mail");

        // boolean型の設定キー(スマートメール)を格納する
        simpleSettingKeys.add("quote_reply_type");
        simpleSettingKeys.add("pref_key_smail_delivery_report");
        simpleSettingKeys.add("pref_key_smail_send_confirm");
        simpleSettingKeys.add("pref_key_foreground_transmission");
        simpleSettingKeys.add("pref_key_mail_auto_retrieval");

        // 文字列型の設定キーを格納する
        stringSettingKeys.add("pref_key_font_scale");
        stringSettingKeys.add("pref_key_simple_font_size");
        stringSettingKeys.add("pref_key_vibrate_patterns");
        stringSettingKeys.add("pref_key_image_limitation");
        stringSettingKeys.add("receive_scope");
        stringSettingKeys.add("pref_key_compose_charset");
        stringSettingKeys.add("pref_key_local_mail_address");
        stringSettingKeys.add("pref_key_message_notice_mode");
        stringSettingKeys.add("pref_key_flash_message_uri");
    }

    /**
     * Called by cancelRequests once the list has been scanned, whether or not any task matched.
     */
    interface CancelCallback {
        void onCancelled();
    }

    /**
     * Called through notifyTaskFinished when a BackupRequest started by startBackup reports that
     * it has finished.
     */
    interface FinishCallback {
        void onFinished();
    }
}
