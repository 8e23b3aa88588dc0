/*
 * Restores messages from a backup stream, read from a File or a content Uri, into the mail store
 * through a caller-supplied RestoreCallback. Each public entry point registers a stop receiver
 * and, for external restores, hands the callback the messages already stored. It then runs one of
 * four restore loops and ends with a finish broadcast carrying a DisplayInfo result. Each loop
 * reads records with VMessageParser and checks free storage and the shared volatile stopped flag
 * before every record. It converts each record in restoreMessage into a MessageDbWrapper for
 * insertMessage and broadcasts progress after each one. Internal restores require a leading
 * settings record of type 5 that passes the version check, and take their progress total from
 * restoreSettings; external restores count messages up front with VMessageCounter.
 */
package app.restore;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import mime.BodyPart;
import cache.CacheCleaner;
import app.database.MessageAddress;
import mail.io.StreamUtils;
import app.reservation.RetryScheduler;
import app.reservation.StorageStatusMonitor;
import app.resources2.ResourceManager;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.db.MessageDbWrapper;
import jp.norvemex.mb.mail.provider.MailContract;
import jp.norvemex.mb.mail.ui.PreferenceMailSaveLoadActivity;
import jp.norvemex.mb.mail.util.DisplayInfo;

import mail.util.AdFolderUtil;
import mail.util.FolderCache;
import mail.util.LinkMessageUtil;
import mail.util.MailAutoDelete;
import mail.util.MessageUtil;
import mail.util.PermissionUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map.Entry;

public class RestoreHelper {

    /**
     * Thrown by getChildRecord and by the SMS recipient lookup when a required child record or
     * property is absent. restoreMessage catches it, logs, and returns false, so that record is
     * skipped and nothing is inserted for it.
     */
    private class MissingFieldException extends Exception {

    }

    private Context context;
    /**
     * Written by stopReceiver's onReceive and read by the restore loops and queryMessages, which
     * may run on another thread, hence volatile. Nothing in this class sets it back to false, so
     * once stopped, every later restore on this instance fails at its first stop check.
     */
    private volatile boolean stopped = false;
    /**
     * Reacts only to the stop action. It is registered with a null scheduler, so onReceive runs on
     * the main thread while the restore runs wherever the public entry point was called.
     */
    private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("jp.norvemex.mb.mail.RESTORE_MESSAGES_STOP".equals(intent.getAction())) {
                stopped = true;
                VMessageCounter.setCancelled(stopped);
                // The receiver removes itself here, so the later unregisterStopReceiver call in
                // the entry points finds nothing registered and ends in its swallowed
                // IllegalArgumentException.
                unregisterStopReceiver();
            }
        }
    };

    public RestoreHelper(Context context) {
        this.context = context;
    }

    /**
     * Carries no extras. Each broadcast stands for one processed record against the progress_max
     * sent by sendStartBroadcast.
     */
    private void sendProgressBroadcast() {
        Intent intent = new Intent("jp.norvemex.mb.mail.RESTORE_MESSAGES_PROCESS");
        // When MessageUtil.isAndroid14OrLater() is true, the intent is limited to this app's own
        // package so other apps do not receive it. The same check appears in the other two send
        // methods.
        if (MessageUtil.isAndroid14OrLater()) {
            intent.setPackage(context.getPackageName());
        }
        context.sendBroadcast(intent);
    }

    /**
     * The info may be null, both when a restore loop finished with no failure recorded and when an
     * internal restore returned early on a null uri or a missing file.
     */
    private void sendFinishBroadcast(DisplayInfo info) {
        Intent intent = new Intent("jp.norvemex.mb.mail.RESTORE_MESSAGES_FINISH");
        intent.putExtra("restore_result", info);
        if (MessageUtil.isAndroid14OrLater()) {
            intent.setPackage(context.getPackageName());
        }
        context.sendBroadcast(intent);
    }

    /**
     * The max is sent before the zero check in the external restores, so a listener can get
     * progress_max 0 followed directly by the finish broadcast.
     */
    private void sendStartBroadcast(int max) {
        Intent intent = new Intent("jp.norvemex.mb.mail.RESTORE_MESSAGES_START");
        intent.putExtra("progress_max", max);
        if (MessageUtil.isAndroid14OrLater()) {
            intent.setPackage(context.getPackageName());
        }
        context.sendBroadcast(intent);
    }

    // record type 5 holds the mail settings, property 12 the required app version
    private boolean isVersionSupported(MessageNode mailSettings) {
        // Returns false for a null record or one whose type is not 5, and returns true when
        // property 12 is absent. Otherwise the first value is parsed as an integer and compared
        // with MessageUtil.getAppVersionCode. For example, "120" against a current code of 118
        // gives false, and against 120 gives true. A non-numeric value throws
        // NumberFormatException, which both internal restore methods catch.
        if (mailSettings != null && mailSettings.getType() == 5) {
            PreferenceManager.getDefaultSharedPreferences(context);
            int currentVersion = MessageUtil.getAppVersionCode(context);
            VProperty vProperty = mailSettings.getProperties().get(12);
            if (vProperty != null) {
                ArrayList<String> values = vProperty.getValues();
                if (currentVersion >= Integer.parseInt(values.get(0))) {
                    return true;
                }
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks up a child by record type. A null parent or an absent child both throw
     * MissingFieldException, so chained calls stop at the first missing level without explicit
     * null checks.
     */
    private MessageNode getChildRecord(MessageNode parent, int recType) throws MissingFieldException {
        MessageNode child = null;
        if (parent != null) {
            child = parent.getChildren().get(recType);
        }
        if (child == null) {
            throw new MissingFieldException();
        }
        return child;
    }

    /**
     * Reads every stored message with its parts and body text for callback.setMessages before an
     * external restore. If a stop arrives mid-query, the list holds only the rows read so far.
     */
    private ArrayList<MessageDbWrapper> queryMessages() {
        ArrayList<MessageDbWrapper> list = new ArrayList<MessageDbWrapper>();
        Cursor cursor = context.getContentResolver().query(MailContract.Message2.allMessageUri,
                MailContract.Message2.messageColumns, null, null, null);
        if (cursor != null) {
            try {
                // The stop flag is tested after moveToNext, so a stop ends the scan early and
                // returns a partial list rather than an error.
                while (cursor.moveToNext() && !stopped) {
                    MessageDbWrapper msg = new MessageDbWrapper();
                    msg.readFromCursor(cursor);

                    msg.loadParts(context);
                    msg.loadBodyText(context);

                    list.add(msg);
                }
            } catch (Throwable e) {
                // The cursor is closed here only on an exception, which is then rethrown to the
                // caller. On the normal path it is closed below.
                cursor.close();
                throw e;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

    /**
     * Returns null when the entity is null, the property is missing, its value list is null, or it
     * holds anything other than exactly one value. For example, values ["a","b"] give null, not
     * "a".
     */
    private String getStringValue(MessageNode entity, int propertyType) {
        String value = null;

        if (entity != null) {
            VProperty property = entity.getProperties().get(propertyType);
            if (property == null) {
                return null;
            }
            ArrayList<String> values = property.getValues();
            if (values != null && values.size() == 1) {
                value = values.get(0);
            }
        }

        return value;
    }

    private void registerStopReceiver() {
        // Unregistering first keeps the receiver from being registered twice when a previous
        // restore on this instance left it registered.
        unregisterStopReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("jp.norvemex.mb.mail.RESTORE_MESSAGES_STOP");
        if (MessageUtil.isAndroid14OrLater()) {
            // With MessageUtil.isAndroid14OrLater() true, the receiver is registered as not
            // exported, so only broadcasts from this app can set the stop flag.
            context.registerReceiver(stopReceiver, intentFilter, null, null, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(stopReceiver, intentFilter, null, null);
        }
    }

    /**
     * External restore from a content Uri. It counts messages first so the start broadcast has a
     * total, then parses and inserts records one at a time. The result stays null when every
     * counted message was processed, and otherwise holds a failure message.
     */
    private DisplayInfo restoreExternalUri(Context context, RestoreCallback callback, Uri uri) {
        Log.d("RestoreHelper", "Begin to restore at " + System.currentTimeMillis());
        DisplayInfo disPlayInfo = null;
        InputStream stream = null;
        int numberOfMsg = 0;
        try {
            //clean internal cache directory
            CacheCleaner.clean(this.context.getCacheDir());
            // An early return from inside the try still closes the stream in finally, but skips
            // callback.finishRestore and the auto-delete query that follow the try.
            if (uri == null || context == null) {
                return new DisplayInfo().setIntValue(R.string.err_miss_backup_file);
            }
            // check stop restore for display progressDialog
            if (stopped) {
                return new DisplayInfo().setIntValue(R.string.external_restore_finish_failed);
            }
            // The counting pass reads the Uri once and the parser opens it a second time below, so
            // maxProgress is the expected number of records for the completeness check.
            int maxProgress = VMessageCounter.countMessagesInUri(context, uri);
            Log.d("RestoreHelper", "Finish prepare restore at " + System.currentTimeMillis() + " " +
                    maxProgress + " message will be saved");
            // check stop restore for display progressDialog
            if (stopped) {
                return new DisplayInfo().setIntValue(R.string.external_restore_finish_failed);
            }
            sendStartBroadcast(maxProgress);
            // An empty backup is reported as a missing backup file, after the start broadcast has
            // already gone out with a total of 0.
            if (maxProgress == 0) {
                return new DisplayInfo().setIntValue(R.string.err_miss_backup_file);
            }
            stream = context.getContentResolver().openInputStream(uri);
            VMessageParser vMessageParser = new VMessageParser(stream, this.context);
            MessageNode msgNode = null;
            // Before each record, low storage ends the loop with a two-message result and a stop
            // ends it with a plain failure. Each restoreMessage call counts as processed whether
            // or not its insert succeeded.
            while ((msgNode = vMessageParser.readNextMessage()) != null) {
                // cancel restoring
                if (StorageStatusMonitor.isStorageLow(context)) {
                    disPlayInfo = new DisplayInfo().setIntValues(new int[] {
                            R.string.phone_storage_fill,
                            R.string.external_restore_finish_failed
                    });
                    break;
                }
                if (stopped) {
                    disPlayInfo = new DisplayInfo().setIntValue(R.string.external_restore_finish_failed);
                    break;
                }
                restoreMessage(context, callback, msgNode, false);
                numberOfMsg++;
                // has backup records processed
                sendProgressBroadcast();
            }
            // The counted total is compared with the records handled. For example, a count of 10
            // with a loop that ends after 4 records gives 4 < 10, so the restore is reported as
            // failed.
            if (numberOfMsg < maxProgress) {
                disPlayInfo = new DisplayInfo().setIntValue(R.string.external_restore_finish_failed);
            }
        } catch (IOException e) {
            // A read or permission error becomes a plain failure when
            // MessageUtil.isAndroid13OrLater() is true or the write permission is held. Otherwise
            // the result names the missing storage permission.
            if (MessageUtil.isAndroid13OrLater() || PermissionUtil.hasPermission(this.context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                disPlayInfo = new DisplayInfo().setIntValue(R.string.external_restore_finish_failed);
            } else {
                disPlayInfo = new DisplayInfo().setIntValue(R.string.no_storage_permission_external_restore_finish_failed);
            }
        } catch (SecurityException se) {
            if (MessageUtil.isAndroid13OrLater() || PermissionUtil.hasPermission(this.context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                disPlayInfo = new DisplayInfo().setIntValue(R.string.external_restore_finish_failed);
            } else {
                disPlayInfo = new DisplayInfo().setIntValue(R.string.no_storage_permission_external_restore_finish_failed);
            }
        } finally {
            StreamUtils.closeQuietly(stream);
        }
        // Reached on every path that falls through the try, including the storage and stop breaks
        // and the caught exceptions. The callback is not null-checked here because both entry
        // points return earlier on a null callback.
        callback.finishRestore();
        MailAutoDelete.getInstance(this.context).queryMessagesToDelete();
        Log.d("RestoreHelper", "Finish restore at " + System.currentTimeMillis() + " " +
                numberOfMsg + " messages was saved returned:" + disPlayInfo);
        return disPlayInfo;
    }

    /**
     * Same flow as restoreExternalUri, but it reads a local File and counts messages with
     * countMessagesInFile. A null path or one that is not a regular file gives the missing-backup
     * result.
     */
    private DisplayInfo restoreExternalFile(Context context, RestoreCallback callback, File file) {
        Log.d("RestoreHelper", "Begin to restore at " + System.currentTimeMillis());
        DisplayInfo disPlayInfo = null;
        FileInputStream stream = null;
        int numberOfMsg = 0;
        try {
            //clean internal cache directory
            CacheCleaner.clean(this.context.getCacheDir());
            if (file == null || !file.isFile()) {
                return new DisplayInfo().setIntValue(R.string.err_miss_backup_file);
            }
            // check stop restore for display progressDialog
            if (stopped) {
                return new DisplayInfo().setIntValue(R.string.external_restore_finish_failed);
            }
            int maxProgress = VMessageCounter.countMessagesInFile(file);
            Log.d("RestoreHelper", "Finish prepare restore at " + System.currentTimeMillis() + " " +
                    maxProgress + " message will be saved");
            // check stop restore for display progressDialog
            if (stopped) {
                return new DisplayInfo().setIntValue(R.string.external_restore_finish_failed);
            }
            sendStartBroadcast(maxProgress);
            if (maxProgress == 0) {
                return new DisplayInfo().setIntValue(R.string.err_miss_backup_file);
            }
            stream = new FileInputStream(file);
            VMessageParser vMessageParser = new VMessageParser(stream, this.context);
            MessageNode msgNode = null;
            while ((msgNode = vMessageParser.readNextMessage()) != null) {
                if (StorageStatusMonitor.isStorageLow(context)) {
                    disPlayInfo = new DisplayInfo().setIntValues(new int[] {
                            R.string.phone_storage_fill,
                            R.string.external_restore_finish_failed
                    });
                    break;
                }
                // cancel restoring
                if (stopped) {
                    disPlayInfo = new DisplayInfo().setIntValue(R.string.external_restore_finish_failed);
                    break;
                }
                restoreMessage(context, callback, msgNode, false);
                numberOfMsg++;
                // has backup records processed
                sendProgressBroadcast();
            }
            if (numberOfMsg < maxProgress) {
                disPlayInfo = new DisplayInfo().setIntValue(R.string.external_restore_finish_failed);
            }
        } catch (IOException e) {
            // Unlike the Uri variant, this mapping does not look at the platform version; only the
            // write-permission check picks between the two failure messages. The SecurityException
            // branch below does the same.
            if (PermissionUtil.hasPermission(this.context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                disPlayInfo = new DisplayInfo().setIntValue(R.string.external_restore_finish_failed);
            } else {
                disPlayInfo = new DisplayInfo().setIntValue(R.string.no_storage_permission_external_restore_finish_failed);
            }
        } catch (SecurityException se) {
            if (PermissionUtil.hasPermission(this.context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                disPlayInfo = new DisplayInfo().setIntValue(R.string.external_restore_finish_failed);
            } else {
                disPlayInfo = new DisplayInfo().setIntValue(R.string.no_storage_permission_external_restore_finish_failed);
            }
        } finally {
            StreamUtils.closeQuietly(stream);
        }
        callback.finishRestore();
        MailAutoDelete.getInstance(this.context).queryMessagesToDelete();
        Log.d("RestoreHelper", "Finish restore at " + System.currentTimeMillis() + " " +
                numberOfMsg + " messages was saved returned:" + disPlayInfo);
        return disPlayInfo;
    }

    /**
     * Internal restore from a Uri. The first record must be a supported settings record, whose
     * values restoreSettings applies and from which it returns the progress total. The remaining
     * records are inserted with isInternal true so that restoreMessage takes folder ids from the
     * backup.
     */
    private DisplayInfo restoreInternalUri(Context context, RestoreCallback callback, Uri uri) {
        Log.d("RestoreHelper", "Begin to restore at " + System.currentTimeMillis());
        DisplayInfo disPlayInfo = null;
        // Returns null without sending a start broadcast or calling finishRestore, so the entry
        // point sends a finish broadcast with a null result.
        if (uri == null || context == null) {
            return null;
        }
        InputStream stream = null;
        try {
            //clean internal cache directory
            CacheCleaner.clean(this.context.getCacheDir());
            stream = context.getContentResolver().openInputStream(uri);
            VMessageParser vMessageParser = new VMessageParser(stream, this.context);
            MessageNode msgNode = vMessageParser.readNextMessage();
            // Checked in order: no record at all, a first record that is not type 5, and a version
            // that is too high all end the restore before any setting or message is applied. The
            // last two both give the "err_app_version" string result.
            if (msgNode == null) {
                // Backup file is missing.
                disPlayInfo = new DisplayInfo().setIntValue(R.string.err_miss_backup_file);
                return disPlayInfo;
            } else if (msgNode.getType() != 5) {
                //"Backup file is broken, Can't continue!"
                disPlayInfo = new DisplayInfo().setStringValue("err_app_version");
                return disPlayInfo;
            } else if (!isVersionSupported(msgNode)) {
                // app version is too small than backup version, display error msg
                disPlayInfo = new DisplayInfo().setStringValue("err_app_version");
                return disPlayInfo;
            }
            // restoreSettings both applies the settings record and yields the number of messages
            // expected, which is used for the start broadcast and the completeness check.
            int maxProgress = PreferenceMailSaveLoadActivity.restoreSettings(this.context, msgNode);
            sendStartBroadcast(maxProgress);
            int numberOfMsg = 0;
            while ((msgNode = vMessageParser.readNextMessage()) != null) {
                if (StorageStatusMonitor.isStorageLow(context)) {
                    disPlayInfo = new DisplayInfo().setIntValues(new int[] {
                            R.string.phone_storage_fill,
                            R.string.internal_restore_finish_failed
                    });
                    break;
                }
                if (stopped) {
                    disPlayInfo = new DisplayInfo().setIntValue(R.string.internal_restore_finish_failed);
                    break;
                }
                // In the internal loops the progress broadcast is sent before the counter is
                // increased, the reverse of the external loops, which has no effect on the totals.
                restoreMessage(context, callback, msgNode, true);
                sendProgressBroadcast();
                numberOfMsg++;
            }
            if (numberOfMsg < maxProgress) {
                disPlayInfo = new DisplayInfo().setIntValue(R.string.internal_restore_finish_failed);
            }
        } catch (IOException e) {
            if (MessageUtil.isAndroid13OrLater() || PermissionUtil.hasPermission(this.context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                disPlayInfo = new DisplayInfo().setIntValue(R.string.internal_restore_finish_failed);
            } else {
                disPlayInfo = new DisplayInfo().setIntValue(R.string.no_storage_permission_internal_restore_finish_failed);
            }
        } catch (NumberFormatException ne) {
            // Covers non-numeric values that escape from the calls in this try, such as a
            // non-numeric property 12 in isVersionSupported.
            disPlayInfo = new DisplayInfo().setIntValue(R.string.internal_restore_finish_failed);
        } catch (NullPointerException ne) {
            // Any NullPointerException thrown while applying settings or restoring records also
            // ends the restore as an internal failure, not as a crash.
            disPlayInfo = new DisplayInfo().setIntValue(R.string.internal_restore_finish_failed);
        } catch (SecurityException se) {
            if (MessageUtil.isAndroid13OrLater() || PermissionUtil.hasPermission(this.context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                disPlayInfo = new DisplayInfo().setIntValue(R.string.internal_restore_finish_failed);
            } else {
                disPlayInfo = new DisplayInfo().setIntValue(R.string.no_storage_permission_internal_restore_finish_failed);
            }
        } finally {
            StreamUtils.closeQuietly(stream);
        }

        // Unlike the external restores, this method guards against a null callback and does not
        // run the MailAutoDelete query.
        if (callback != null) {
            callback.finishRestore();
        }

        Log.d("RestoreHelper", "Finish restore at " + System.currentTimeMillis());
        return disPlayInfo;
    }

    /**
     * File counterpart of restoreInternalUri, with the same settings-first checks and result
     * values. A null path or one that is not a regular file returns null before the cache is
     * cleaned.
     */
    private DisplayInfo restoreInternalFile(Context context, RestoreCallback callback, File file) {
        Log.d("RestoreHelper", "Begin to restore at " + System.currentTimeMillis());
        DisplayInfo disPlayInfo = null;
        if (file == null || !file.isFile()) {
            return null;
        }
        FileInputStream stream = null;
        try {
            //clean internal cache directory
            CacheCleaner.clean(this.context.getCacheDir());
            stream = new FileInputStream(file);
            VMessageParser vMessageParser = new VMessageParser(stream, this.context);
            MessageNode msgNode = vMessageParser.readNextMessage();
            if (msgNode == null) {
                // Backup file is missing.
                disPlayInfo = new DisplayInfo().setIntValue(R.string.err_miss_backup_file);
                return disPlayInfo;
            } else if (msgNode.getType() != 5) {
                //"Backup file is broken, Can't continue!"
                disPlayInfo = new DisplayInfo().setStringValue("err_app_version");
                return disPlayInfo;
            } else if (!isVersionSupported(msgNode)) {
                //app version is too small than backup version, display error msg
                disPlayInfo = new DisplayInfo().setStringValue("err_app_version");
                return disPlayInfo;
            }
            int maxProgress = PreferenceMailSaveLoadActivity.restoreSettings(this.context, msgNode);
            sendStartBroadcast(maxProgress);
            int numberOfMsg = 0;
            while ((msgNode = vMessageParser.readNextMessage()) != null) {
                if (StorageStatusMonitor.isStorageLow(context)) {
                    disPlayInfo = new DisplayInfo().setIntValues(new int[] {
                            R.string.phone_storage_fill,
                            R.string.internal_restore_finish_failed
                    });
                    break;
                }
                if (stopped) {
                    disPlayInfo = new DisplayInfo().setIntValue(R.string.internal_restore_finish_failed);
                    break;
                }
                restoreMessage(context, callback, msgNode, true);
                sendProgressBroadcast();
                numberOfMsg++;
            }
            if (numberOfMsg < maxProgress) {
                disPlayInfo = new DisplayInfo().setIntValue(R.string.internal_restore_finish_failed);
            }
        } catch (IOException e) {
            // As in restoreExternalFile, only the write permission decides which failure message
            // is used; the platform version is not checked.
            if (PermissionUtil.hasPermission(this.context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                disPlayInfo = new DisplayInfo().setIntValue(R.string.internal_restore_finish_failed);
            } else {
                disPlayInfo = new DisplayInfo().setIntValue(R.string.no_storage_permission_internal_restore_finish_failed);
            }
        } catch (NumberFormatException ne) {
            disPlayInfo = new DisplayInfo().setIntValue(R.string.internal_restore_finish_failed);
        } catch (NullPointerException ne) {
            disPlayInfo = new DisplayInfo().setIntValue(R.string.internal_restore_finish_failed);
        } catch (SecurityException se) {
            if (PermissionUtil.hasPermission(this.context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                disPlayInfo = new DisplayInfo().setIntValue(R.string.internal_restore_finish_failed);
            } else {
                disPlayInfo = new DisplayInfo().setIntValue(R.string.no_storage_permission_internal_restore_finish_failed);
            }
        } finally {
            StreamUtils.closeQuietly(stream);
        }

        if (callback != null) {
            callback.finishRestore();
        }

        Log.d("RestoreHelper", "Finish restore at " + System.currentTimeMillis());
        return disPlayInfo;
    }

    /**
     * Turns one message record into a MessageDbWrapper and inserts it through the callback,
     * returning true only after a successful insert. The body comes from the child chain 3, 3, 4
     * and is loaded with LinkMessageUtil.loadMessageFull. Its arguments say whether the message is
     * SMS, and whether it is in neither folder type 3 nor 2 with loaded status 0. Scalar fields
     * then come from numbered properties, and a missing one generally leaves its default.
     */
    private boolean restoreMessage(Context context, RestoreCallback callback, MessageNode msgNode, boolean isInternal) {
        if (this.context == null || msgNode == null) {
            return false;
        }

        try {
            // Each level must exist or MissingFieldException skips the whole record.
            MessageNode msgSource = getChildRecord(msgNode, 3);
            MessageNode msgPart = getChildRecord(msgSource, 3);
            MessageNode msgContent = getChildRecord(msgPart, 4);
            BodyPart body = msgContent.getBody();

            // message type: 2 for SMS, 1 for any other media, 0 if not given
            String value = getStringValue(msgNode, 8);
            // Property 8 "sms" in any case gives 2, any other value gives 1, and an absent or
            // multi-valued property leaves 0.
            int msgType = 0;
            if (value != null) {
                if (value.equalsIgnoreCase("SMS")) {
                    msgType = 2;
                } else {
                    msgType = 1;
                }
            }

            value = getStringValue(msgNode, 19);
            // Defaults to 1. A missing property makes Integer.parseInt(null) throw
            // NumberFormatException, which is ignored, so the default stays.
            int loadedStatus = 1;
            try {
                loadedStatus = Integer.parseInt(value);
            } catch (NumberFormatException e) {
            }

            // folder id and folder type from the container name
            value = getStringValue(msgNode, 9);
            // Container name to folder: "SPAMBOX" gives -5 with type 0 and "OUTBOX" gives -3 with
            // type 3. "INBOX", "MAINBOX", unknown names and a missing name all keep -1 with type
            // 1.
            long folderId = -1L;
            int folderType = 1;
            if (value != null) {
                if (value.equalsIgnoreCase("SENTBOX")) {
                    folderId = -2L;
                    folderType = 2;
                } else if (value.equalsIgnoreCase("INBOX")) {
                    folderId = -1L;
                    folderType = 1;
                } else if (value.equalsIgnoreCase("SPAMBOX")) {
                    folderId = -5L;
                    folderType = 0;
                } else if (value.equalsIgnoreCase("OUTBOX")) {
                    folderId = -3L;
                    folderType = 3;
                } else if (value.equalsIgnoreCase("MAINBOX")) {
                    folderId = -1L;
                    folderType = 1;
                }
            }
            // when it is internal restore, decide folder by folder value.
            if (isInternal) {
                // Property 10 is mapped through restoredFolderId. If it is missing or not numeric,
                // the id chosen from the container name stays.
                value = getStringValue(msgNode, 10);
                try {
                    folderId = PreferenceMailSaveLoadActivity.restoredFolderId(Long.parseLong(value));
                } catch (NumberFormatException e) {
                }
                // Without the ad build, a folder id of -6 is redirected to -1 and keeps the folder
                // type chosen from the container name. In every other case the type is looked up
                // for the final id.
                if (!AdFolderUtil.isAdBuild() && folderId == -6L) {
                    folderId = -1L;
                } else {
                    folderType = FolderCache.getFolderType(context, folderId);
                }
            }

            // load full message
            MessageDbWrapper wrapper = LinkMessageUtil.loadMessageFull(this.context, body,
                    msgType == 2,
                    !(folderType == 3 || folderType == 2)
                            && loadedStatus == 0);

            // set attachment name
            if (msgType == 1
                    && !(folderType == 3 || folderType == 2)
                    && (loadedStatus == 0
                    || loadedStatus == 2)) {

                // The part locations are split on ";" and applied by position only when the count equals
                // the number of attachments. Empty entries keep the existing location. For example,
                // "a.jpg;;b.png" gives 3 entries and the second attachment keeps its location. split
                // drops trailing empty entries, so "a;b;" counts as 2.
                String attNames = getStringValue(msgNode, 26);
                // Only media messages outside folder types 3 and 2, with loaded status 0 or 2, get
                // attachment locations from property 26.
                if (!TextUtils.isEmpty(attNames)
                        && wrapper.attachments != null) {
                    String[] attName = attNames.split(";");
                    if (wrapper.attachments.size() == attName.length) {
                        for (int index = 0; index < attName.length; index++) {
                            if (!TextUtils.isEmpty(attName[index])) {
                                wrapper.attachments.get(index).location = attName[index];
                            }
                        }
                        // A single entry "TEXT" marks the only attachment as plain text: its file
                        // path is cleared and the message is no longer flagged as having an
                        // attachment.
                        if (attName.length == 1 && "TEXT".equals(attName[0])) {
                            wrapper.attachments.get(0).filePath = null;
                            wrapper.flagAttachment = false;
                        }
                    }
                }
            }

            // From here, properties that are missing or fail to parse leave whatever
            // loadMessageFull put into the wrapper, except flagLoaded, folderId and msgType, which
            // are always set.
            wrapper.flagLoaded = loadedStatus;
            wrapper.folderId = folderId;
            value = getStringValue(msgNode, 7);
            if (value != null) {
                // Message status, read when the value is READ.
                wrapper.flagRead = value.equalsIgnoreCase("READ");
            }
            wrapper.msgType = msgType;
            value = getStringValue(msgNode, 25);
            // Property 25 becomes the send status. A value of 0 later cancels any retry alarm for
            // the inserted message.
            try {
                // Message send flags.
                wrapper.status = Integer.parseInt(value);
            } catch (NumberFormatException e) {
            }
            value = getStringValue(msgNode, 18);
            try {
                // Message date information.
                wrapper.timeStamp = Long
                        .parseLong(value);
            } catch (NumberFormatException e) {
            }
            value = getStringValue(msgNode, 20);
            if (!TextUtils.isEmpty(value)) {
                // Save server's ID info of the message.
                wrapper.syncServerId = value;
            }
            // Property 21 "1" locks the message and any other number unlocks it. The
            // delivery-report flag from property 23 follows the same rule.
            value = getStringValue(msgNode, 21);
            try {
                wrapper.locked = Integer.parseInt(value) == 1;
            } catch (NumberFormatException e) {
            }
            value = getStringValue(msgNode, 23);
            try {
                wrapper.flagDeliveryReport = Integer.parseInt(value) == 1;
            } catch (NumberFormatException e) {
            }
            value = getStringValue(msgNode, 22);
            try {
                wrapper.msgFlags = Integer.parseInt(value);
            } catch (NumberFormatException e) {
            }

            // For SMS, the sender comes from property 5 of child record 2 of the message. It is
            // set only when present, while that child record itself is required.
            if (wrapper.msgType == 2) {
                MessageAddress msgFrom = new MessageAddress();
                msgFrom.realAddress = getStringValue(getChildRecord(msgNode, 2), 5);
                msgFrom.addressType = 0;
                if (msgFrom.realAddress != null) {
                    wrapper.primaryPart = msgFrom;
                }
                // Recipients come from property 5 of child record 2 under the source record. Each
                // value becomes one recipient address, and a missing property skips the record.
                VProperty prop = getChildRecord(msgSource, 2).getProperties().get(5);
                if (prop == null) {
                    throw new MissingFieldException();
                }
                ArrayList<String> addr = prop.getValues();
                MessageAddress msgTo = null;
                for (String a : addr) {
                    msgTo = new MessageAddress();
                    msgTo.realAddress = a;
                    msgTo.addressType = 1;
                    wrapper.inlineParts.add(msgTo);
                }
                // For SMS the snippet is the full text content.
                wrapper.snippet = wrapper.textContent;
            } else {
                MessageAddress msgFrom = wrapper.primaryPart;
                // A sender stored as the preset key is replaced by the string ResourceManager
                // returns for that key.
                if (msgFrom != null && "preset_message_sender".equals(msgFrom.realAddress)) {
                    wrapper.primaryPart.realAddress = ResourceManager.getString("preset_message_sender");
                }
                // Messages in folder type 2 are stored without a sender.
                if (folderType == 2) {
                    wrapper.primaryPart = null;
                }
            }
            // move inbox message to Ad folder if it's Inbox message
            if (!isInternal
                    && AdFolderUtil.isAdBuild()
                    && wrapper.msgType == 1
                    && wrapper.folderId == -1L) {
                // Only external restores on the ad build move media messages that landed in folder
                // -1.
                AdFolderUtil.moveToAdFolder(this.context, wrapper);
            }
            // A null Uri from insertMessage ends the record as not restored, so retry cancelling
            // and delivery reports are skipped.
            Uri messageUri = callback.insertMessage(wrapper);
            if (messageUri == null) {
                return false;
            }
            if (wrapper.status == 0) {
                RetryScheduler.getInstance(
                        this.context).cancelRetryAlarm(messageUri, wrapper.msgType, false);
            }

            if (wrapper.flagDeliveryReport) {
                // With the delivery-report flag set, child record 7 is required. Each of its
                // properties describes one recipient, with values number, status and time in that
                // order.
                MessageNode reportFolder = getChildRecord(msgNode, 7);
                VProperty prop = null;
                for (Entry<Integer, VProperty> recipient : reportFolder.getProperties().entrySet()) {
                    prop = recipient.getValue();

                    final String recipientNumber = prop.getValues().get(0);
                    long addressId = -1;
                    // The recipient number is matched case-insensitively against the inserted
                    // addresses. If several match, the last one's recordId is used.
                    for (MessageAddress address : wrapper.inlineParts) {
                        if (!TextUtils.isEmpty(address.realAddress) &&
                                address.realAddress.equalsIgnoreCase(recipientNumber)) {
                            addressId = address.recordId;
                        }
                    }
                    // A report for a number that is not among the addresses is ignored.
                    if (addressId == -1) {
                        continue;
                    }

                    int reportStatus = -1;
                    long time = 0l;
                    // Status and time are parsed in order. A bad status leaves -1 and time 0; a
                    // bad time keeps the parsed status with time 0.
                    try {
                        reportStatus = Integer.parseInt(recipient.getValue().getValues().get(1));
                        time = Long.parseLong(recipient.getValue().getValues().get(2));
                    } catch (NumberFormatException e) {
                    }

                    ContentValues values = new ContentValues(3);
                    values.put("address_id", addressId);
                    values.put("deliveryReportStatus", reportStatus);
                    values.put("deliveryTime", time);
                    callback.updateValues(values);
                }
            }
            return true;
        } catch (MissingFieldException e) {
            //missing necessary node, return false and not insert message to db
            Log.e("RestoreHelper", "Missing necessary field for message.");
        }
        return false;
    }

    /**
     * Context.unregisterReceiver throws IllegalArgumentException when the receiver is not
     * registered. That exception is swallowed, so this method can be called any number of times.
     */
    private void unregisterStopReceiver() {
        try {
            if (stopReceiver != null) {
                context.unregisterReceiver(stopReceiver);
            }
        } catch (IllegalArgumentException e) {
            //do nothing
        }
    }

    /**
     * Runs a whole restore from a Uri and always ends with a finish broadcast, unless the callback
     * is null, in which case nothing is registered or sent. Order matters: the stop receiver is
     * registered before the possibly long message query, so a stop during the query skips the
     * restore itself.
     */
    public void restoreFromUri(Context context, RestoreCallback callback, Uri fileUri, boolean isInternal) {
        if (callback == null) {
            return;
        }
        registerStopReceiver();
        // Internal restores pass null because the existing messages are only gathered for external
        // ones.
        ArrayList<MessageDbWrapper> messageList = isInternal ? null : queryMessages();
        callback.setMessages(messageList);
        DisplayInfo disPlayInfo = null;
        if (!stopped) {
            disPlayInfo = isInternal ? restoreInternalUri(context, callback, fileUri) : restoreExternalUri(context, callback, fileUri);
        } else {
            // This result is the external failure message even when isInternal is true.
            disPlayInfo = new DisplayInfo().setIntValue(R.string.external_restore_finish_failed);
        }
        // The receiver is removed before the finish broadcast, so a stop sent after the restore
        // has ended is not handled by this instance.
        unregisterStopReceiver();
        sendFinishBroadcast(disPlayInfo);
    }

    /**
     * File counterpart of restoreFromUri, with the same order of register, query, restore,
     * unregister and finish broadcast.
     */
    public void restoreFromFile(Context context, RestoreCallback callback, File file, boolean isInternal) {
        if (callback == null) {
            return;
        }
        registerStopReceiver();
        ArrayList<MessageDbWrapper> messageList = isInternal ? null : queryMessages();
        callback.setMessages(messageList);
        DisplayInfo disPlayInfo = null;
        if (!stopped) {
            disPlayInfo = isInternal ? restoreInternalFile(context, callback, file) : restoreExternalFile(context, callback, file);
        } else {
            disPlayInfo = new DisplayInfo().setIntValue(R.string.external_restore_finish_failed);
        }
        unregisterStopReceiver();
        sendFinishBroadcast(disPlayInfo);
    }

    /**
     * Implemented by the caller. setMessages is called once before any insert, insertMessage once
     * per restored record, updateValues once per matched delivery report, and finishRestore after
     * the loop on the paths that reach it.
     */
    public interface RestoreCallback {
        void setMessages(ArrayList<MessageDbWrapper> messageList);
        Uri insertMessage(MessageDbWrapper msg);
        void updateValues(ContentValues value);
        void finishRestore();
    }
}
