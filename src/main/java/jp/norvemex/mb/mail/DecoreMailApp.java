/*
 * Bootstraps the mail app process and holds process-wide state for the rest of the app. onCreate
 * stores the static appContext first, because the content observers and getCameraScrapFolderPath
 * read it, and only then initialises the app's singletons and caches. It then starts background
 * threads that reset interrupted send and download statuses, delete orphaned attachment, thumbnail
 * and temp files, and move scrap files to the current camera scrap folder. It also registers
 * content observers and broadcast receivers, and finally sends delayed-check intents to the mail
 * and SMS services. Activity lifecycle callbacks keep a per-task list of activities that
 * findPreviousActivity, getTopActivity and switchMessageMode read, and static setters and getters
 * expose flag maps and migration or restore status to other components.
 */
package jp.norvemex.mb.mail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import androidx.work.Configuration;

import app.reservation.SendingReservationScheduler;
import app.reservation.StorageStatusMonitor;

import app.device.SecretManager;
import app.prefs.ProfileSettingManager;
import app.prefs.TestConfig;
import app.resources2.ResourceManager;
import app.mail.compose.ContactCache;

import mail.util.AddressUtil;
import mail.util.AdFolderUtil;
import mail.util.ContactInfoCache;
import mail.util.DecoreImageManager2;
import mail.util.DecoreImageManager3;
import mail.util.GoogleAnalyticsManager;
import mail.util.GroupAddressCache;
import mail.util.LogUtil;
import mail.util.MailAutoDelete;
import mail.util.MailLog;
import mail.util.MessageUtil;
import mail.util.OperatorManager;
import mail.util.PermissionUtil;
import mail.util.PresetPrefs;
import mail.util.PreinstallUtil;
import mail.util.ServiceStateManager;
import mail.util.ServiceStarter;

import backend.ProviderFactoryBase;
import backend.AttachmentSizeLimit;
import backend.DefaultMailBackend;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import jp.norvemex.mb.mail.provider.EmailProvider;
import jp.norvemex.mb.mail.provider.MailContract;
import jp.norvemex.mb.mail.transaction.MailService;
import jp.norvemex.mb.mail.transaction.MessageStatusReceiver;
import jp.norvemex.mb.mail.transaction.MessagingNotification;
import jp.norvemex.mb.mail.transaction.SmsReceiver;
import jp.norvemex.mb.mail.transaction.SmsReceiverService;
import jp.norvemex.mb.mail.ui.FolderManager;
import jp.norvemex.mb.mail.ui.MessageFolderListActivity;
import jp.norvemex.mb.mail.ui.NavigationAware;
import jp.norvemex.mb.mail.ui.PreferenceMailSaveLoadActivity;
import jp.norvemex.mb.mail.ui.ThreadListActivity;
import jp.norvemex.mb.mail.util.TwoWayHandshakeSSLUtils;

import v4.MessageUris;

/**
 * Application subclass that is also WorkManager's configuration provider; most of its state is
 * static so that components holding no reference to it can reach appContext, the flags and the
 * status values.
 */
@SuppressLint("UseSparseArrays")
public class DecoreMailApp extends Application implements Configuration.Provider {
    /**
     * Legacy external directory, read only as the source when moveOldCameraScrapFolder migrates
     * its temp image; the path is built when the class loads.
     */
    private static final String decoreMailDirPath = Environment.getExternalStorageDirectory().getPath() + "/decoremail/";
    private static final String oldScrapFolderPath = DecoreMailApp.decoreMailDirPath + "scrapSpace/";
    private static final String oldTempFilePath = DecoreMailApp.oldScrapFolderPath + ".temp.jpg";
    /**
     * Camera scrap folder below Android R (see getCameraScrapFolderPath); on R and later it is
     * only the source folder that moveExternalFilesToAppPath empties.
     */
    public static final String privateScrapFolderPath = Environment.getExternalStorageDirectory().getPath() + "/private/decoremail/.scrapSpace/";
    /**
     * Always false, so the method tracing at the start of onCreate never runs whatever the log
     * level.
     */
    public static final Boolean enableLaunchTracing = false;
    // Removes individual ringtone rows whose contacts no longer exist.
    private static ContentObserver contactsObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // The query and delete run on a new thread so that the observer's callback returns at
            // once.
            new Thread() {
                @Override
                public void run() {
                    ContentResolver contentResolver = appContext.getContentResolver();
                    // Builds a parenthesised SQL list of live contact IDs; for example, cursor IDs
                    // 4, 4, 7 give "(4,7)".
                    StringBuilder contactIds = new StringBuilder();
                    contactIds.append("(");
                    Cursor cursor = null;
                    // Without READ_CONTACTS the cursor stays null, and the list holds only the
                    // secret contact IDs, if any.
                    if (PermissionUtil.hasPermission(appContext, "android.permission.READ_CONTACTS")) {
                        cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, new String[]{"_id"}, null,
                                null, "_id");
                    }
                    if (cursor != null) {
                        // The query sorts by _id, so repeated IDs come next to each other and
                        // comparing with the previous ID is enough to drop them.
                        int lastId = -1;
                        try {
                            while (cursor.moveToNext()) {
                                int id = cursor.getInt(0);
                                if (lastId != id) {
                                    // A length above 1 means an ID already follows the opening
                                    // "(", so a separator is needed.
                                    if (contactIds.length() > 1) {
                                        contactIds.append(",");
                                    }
                                    contactIds.append(id);
                                    lastId = id;
                                }
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                    // Returned as a parenthesized list; only the inner part is appended.
                    String secretIds = SecretManager.buildSecretContactIdsFilter();
                    // When the secret IDs could not be read, nothing is deleted, so ringtone rows
                    // that belong to secret contacts are not removed by mistake.
                    if (secretIds == null && SecretManager.isContactIdsReadFailed()) {
                        return;
                    }
                    if (secretIds != null) {
                        if (contactIds.length() > 1) {
                            contactIds.append(",");
                        }
                        // For example, a secretIds value of "(9,12)" appends "9,12", which gives
                        // "(4,7,9,12)" after the earlier IDs.
                        contactIds.append(secretIds.substring(1, secretIds.length() - 1));
                    }
                    contactIds.append(")");
                    contentResolver.delete(MailContract.IndividualRingtone.contentUri, "contact_id NOT IN " + contactIds,
                            null);
                }
            }.start();
        }
    };
    /**
     * Registered with descendants on the individual ringtone URI, so any change there rebuilds all
     * ringtone notification channels on a worker thread.
     */
    private static ContentObserver mailChangeObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            new Thread() {
                @Override
                public void run() {
                    MessagingNotification.refreshAllRingtoneChannels(appContext);
                }
            }.start();
        }
    };
    /**
     * Both flag maps are created in onCreate and stay null until then; their accessors synchronise
     * on the map object itself.
     */
    private static Map<Integer, Boolean> stateFlags = null;
    private static Map<Integer, Boolean> enabledFlags = null;
    /**
     * Migration and restore status values, written by the static setters and read by the getters
     * below as plain static fields; the counters start at zero and the booleans at false.
     */
    private static int migrationErrorCode = 0;
    private static long migrationProgressDone = 0;
    private static long migrationProgressMax = 0;
    private static int rcsStatus = 0;
    private static boolean finishRestoreSucceeded = false;
    private static boolean cancelRestoreSucceeded = false;
    private static boolean restoreAccepted = false;
    /**
     * Created in onCreate; getMailBackend returns it unless the test configuration asks for a
     * different backend.
     */
    private AttachmentSizeLimit mailBackend;
    /**
     * Task ID to the activities of that task, ordered by last resume so the last element is the
     * top. onActivityResumed re-inserts the task, so the most recently resumed task is also the
     * last key.
     */
    private LinkedHashMap<Integer, LinkedList<Activity>> taskActivityStacks = new LinkedHashMap<>();
    /**
     * Set at the start of onCreate; the static observers, registerContactObservers and
     * getCameraScrapFolderPath dereference it, so they must not run before then.
     */
    public static Context appContext;
    /**
     * True when the display density reaches the threshold chosen in updateLayoutFlags; it is
     * recomputed each time an activity is created.
     */
    public static boolean largeScreen;
    /**
     * Set from MessageUtil.isPrimaryUser; it gates the preinstall reset, the storage update task
     * and the reservation scheduler restart in onCreate.
     */
    public static boolean useBackgroundTasks;
    /**
     * True only while the preinstall reset task is reloading assets; the task sets it back to
     * false afterwards.
     */
    public static boolean resettingPreinstall = false;

    /**
     * Needs storage write permission. Below Android R it creates the picture directories first,
     * then it runs the scrap folder migration in updateScrapFolder, all off the main thread.
     */
    private class StorageUpdateTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            if (PermissionUtil.hasPermission(DecoreMailApp.this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                if (!MessageUtil.isAndroidROrLater()) {
                    PreinstallUtil.createPictureDirs(DecoreMailApp.this);
                }
                updateScrapFolder();
            }
            return null;
        }
    }

    /**
     * Everything runs on a new thread. The attachment and temp-file sweep runs only when the
     * garbage-clear flag is set (it defaults to true when it was never written), while the
     * template thumbnail sweep runs on every call.
     */
    private void clearGarbageFiles() {
        LogUtil.flowOut("DecoreMailApp", "clearGarbageFiles");
        new Thread() {
            @Override
            public void run() {
                if (needsGarbageClear()) {
                    // An attachment file is deleted when its path, trimmed at the package name, is
                    // absent from the _data column of every attachment row.
                    deleteUnusedFiles(EmailProvider.getAttachmentDbFile(DecoreMailApp.this).listFiles(), MailContract.Attachment.attachmentAllUri, new String[]{"_data"});
                    if (MessageUtil.isAndroid13OrLater() || PermissionUtil.hasPermission(DecoreMailApp.this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                        String cameraScrapFolderPath = DecoreMailApp.getCameraScrapFolderPath();

                        File scrapFolder = new File(cameraScrapFolderPath);
                        File[] fileList = scrapFolder.listFiles();

                        if ((fileList != null) && (fileList.length > 0)) {
                            for (File file : fileList) {
                                // The suffix check lowercases the path, so ".TEMP.JPG" is also
                                // removed; other files in the scrap folder are kept.
                                if (file.getPath().toLowerCase().endsWith(".temp.mp4") || file.getPath().toLowerCase().endsWith(".temp.jpg")) {
                                    LogUtil.debug("DecoreMailApp", "Delete unused files.");
                                    file.delete();
                                }
                            }
                        }
                    }
                }
                // Only .png files in the files directory are checked against the template
                // thumbnail_path column.
                File[] filesDir = getFilesDir().listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        return pathname.getName().toLowerCase().endsWith(".png");
                    }
                });
                deleteUnusedFiles(filesDir, MailContract.Template.contentUri, new String[]{"thumbnail_path"});
            }
        }.start();
        // Logged as soon as the thread is started, not when its deletions finish.
        LogUtil.flowIn("DecoreMailApp", "clearGarbageFiles");
    }

    /**
     * Builds the set of paths still referenced in the first projected column, then deletes the
     * files not in it. Paths are cut so they start at the package name, so
     * "/data/user/0/<pkg>/files/a.png" and "/data/data/<pkg>/files/a.png" both become
     * "<pkg>/files/a.png" and compare equal.
     */
    private void deleteUnusedFiles(File[] filesDir, Uri uri, String[] projection) {
        if ((filesDir == null) || (filesDir.length <= 0)) {
            return;
        }
        // When the query returns null, no file is deleted.
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            try {
                // Used as a set: only the keys matter and every value is null; null column values
                // are skipped.
                HashMap<String, Object> fileNames = new HashMap<String, Object>();
                while (cursor.moveToNext()) {
                    String fileName = cursor.getString(0);
                    if (fileName != null) {
                        int indexOf = fileName.indexOf(getPackageName());
                        if (indexOf != -1) {
                            fileName = fileName.substring(indexOf);
                        }
                        fileNames.put(fileName, null);
                    }
                }
                deleteFilesNotIn(filesDir, fileNames);
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Compares each file's path from the package name onward, to match the trimmed keys from
     * deleteUnusedFiles, and counts only deletions that succeed. A file whose path lacks the
     * package name ends the scan.
     */
    private void deleteFilesNotIn(File[] filesDir, HashMap<String, Object> aliveFiles) {
        int deletes = 0;
        for (int i = 0; i < filesDir.length; i++) {
            File file = filesDir[i];
            String filePath = file.getAbsolutePath();
            int indexOf = filePath.indexOf(getPackageName());
            if (indexOf == -1) {
                break;
            } else {
                filePath = filePath.substring(indexOf);
                if (!aliveFiles.containsKey(filePath) && file.delete() ) {
                    deletes++;
                }
            }
        }
        if (Log.isLoggable("Mail.app", Log.VERBOSE)) {
            Log.v("DecoreMailApp", "Delete " + deletes + " unused files.");
        }
    }


    /**
     * Keeps taskActivityStacks up to date: a task gets a list when an activity is created in it,
     * activities join or move to the end on resume, and they leave on destroy.
     */
    private void registerActivityCallbacks() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            // Acts only when used heap exceeds 75% of the maximum; for example, with a 256 MB
            // maximum, usage must pass 192 MB before the thumbnail cache is cleared.
            private void trimActivityStacks() {
                if (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory() >
                        0.75f * Runtime.getRuntime().maxMemory()) {
                    MessageUtil.clearThumbnailCache();
                    // heap usage is above 75% at this point;
                    // look for a navigation-enabled activity below the top of each task stack
                    for (Integer taskId : taskActivityStacks.keySet()) {
                        LinkedList <Activity> activityStack = taskActivityStacks.get(taskId);
                        if(activityStack != null) {
                            int stackSize = activityStack.size();
                            if (stackSize > 3) {
                                boolean navEnabled = false;
                                int i = 0;
                                Iterator i2 = activityStack.iterator();
                                // Only tasks with more than three activities are scanned, and only
                                // their bottom stackSize - 2 entries; for a stack of 5, the first
                                // 3 are examined.
                                while (i2.hasNext() && (i++ < (stackSize - 2))) {
                                    Activity a = (Activity) i2.next();
                                    if ((a instanceof NavigationAware) && !a.isFinishing()) {
                                            navEnabled = ((NavigationAware) a).isNavigationEnabled();
                                    }
                                    if (navEnabled) {
                                        break;
                                    }
                                }
                                if (navEnabled) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Called on each creation so that largeScreen and the image density follow the
                // current display metrics.
                updateLayoutFlags();
                int taskId = activity.getTaskId();
                // Only creates an empty list for a new task; the activity itself is added when it
                // is resumed.
                LinkedList<Activity> taskStack = taskActivityStacks.get(taskId);
                if (taskStack == null) {
                    taskStack = new LinkedList<>();
                    taskActivityStacks.put(taskId, taskStack);
                }
                trimActivityStacks();
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                int taskId = activity.getTaskId();
                SecretManager.startContactsSync();
                // Removing and re-adding the key moves the task to the end of the map. For a task
                // that has no list, a null value is stored and the activity is not tracked.
                LinkedList<Activity> taskStack = taskActivityStacks.remove(taskId);
                // Re-insert so the resumed task becomes the last entry of the LinkedHashMap
                taskActivityStacks.put(taskId, taskStack);
                if (taskStack != null) {
                    // Removing first prevents duplicates, so an activity that is resumed again
                    // moves to the end, where getTopActivity reads it.
                    taskStack.remove(activity);
                    taskStack.add(activity);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // When a task's list becomes empty, the task is dropped. Once no task remains, the
                // garbage-clear flag is set so that the next clearGarbageFiles sweeps attachments
                // and temp files.
                int taskId = activity.getTaskId();
                LinkedList<Activity> taskStack = taskActivityStacks.get(taskId);
                if (taskStack != null) {
                    taskStack.remove(activity);
                    if (taskStack.size() == 0) {
                        taskActivityStacks.remove(activity.getTaskId());
                        if (taskActivityStacks.size() == 0) {
                            setNeedsGarbageClear(getApplicationContext(), true);
                            MailLog.logDebug("DecoreMailApp", "Set need clear garbage file to true");
                        }
                    }
                }
            }
        });
    }

    /**
     * Sends the delayed mail-check action to MailService through ServiceStarter; the service
     * decides when to check.
     */
    private void scheduleMailCheck() {
        Intent intent = new Intent(this.getApplicationContext(), MailService.class);
        intent.setAction("jp.norvemex.mb.decoremail.action.CHECK_MAIL_SERVICE_DELAY_INTENT");
        ServiceStarter.startService2(this, intent);
    }

    /**
     * Sends the delayed SMS-check action to SmsReceiverService through ServiceStarter, like
     * scheduleMailCheck.
     */
    private void scheduleSmsCheck() {
        Intent intent = new Intent(this.getApplicationContext(), SmsReceiverService.class);
        intent.setAction("jp.norvemex.mb.decoremail.action.CHECK_SMS_DELAY_INTENT");
        ServiceStarter.startService2(this, intent);
    }

    /**
     * Restarts the sending reservation scheduler on a worker thread, so onCreate is not blocked.
     */
    private void startBackgroundWork() {
        new Thread() {
            @Override
            public void run() {
                SendingReservationScheduler.getInstance(getApplicationContext()).restart();
            }
        }.start();
    }

    /**
     * Runs the pictogram merge only for an upgrade from a stored version code that is nonzero and
     * at most 1401502. A fresh install stores 0 here and is skipped.
     */
    private void updateProviderOnUpgrade() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        int oldVersionCode = sp.getInt("application_version_code", 0);
        if (oldVersionCode != 0
                && 1401502 >= oldVersionCode
                && MessageUtil.isVersionNewer(this, oldVersionCode)) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // The update passes no values; the call on mergeUri serves as the trigger for
                    // the provider.
                    getContentResolver().update(MailContract.RecentPictograms.mergeUri, null, null, null);
                }
            }).start();
        }
    }

    /**
     * On a worker thread: checks the Wi-Fi password, clears pending rows and orphan attachments,
     * then moves sends, finishes and downloads that the last process left in progress into their
     * failed or idle states.
     */
    private void resetMessageStatuses() {
        final Context context = this.getApplicationContext();
        new Thread() {
            @Override
            public void run() {
                ProfileSettingManager psm = new ProfileSettingManager(context);
                psm.checkWifiPasswordOrClear();
                ContentResolver cr = getContentResolver();
                final int statusSendingFailed = 3;
                final int statusSendingOrFinishingFailed = 2;
                final int statusSendingOrFinishingRequested = 6;
                final int statusSendingFailedMMS = 0;
                final int statusFailedFillRealSender = 5;
                final int continueDownloadStatusNone = 0;
                final int continueDownloadStatusPause = 1;
                final int continueDownloadStatusLoading = 4;

                final int threadInterruptNotificationId = 220;

                // Deletes every row under MessageUris.CONTENT_URI, with no selection.
                cr.delete(MessageUris.CONTENT_URI, null, null);
                cr.delete(MailContract.Attachment.deleteOrphanAttachmentUri, null, null);

                // update statuses of all sending and finishing send failed messages to failed
                ContentValues values = new ContentValues(1);
                // Status 2 or 6 becomes 3; for example, a message left in status 6 when the
                // process died is shown as failed.
                values.put("status", statusSendingFailed);
                Uri update_uri = MailContract.Message2.allMessageUri;
                cr.update(update_uri, values, "status = " + statusSendingOrFinishingFailed + " OR " +
                        "status = " + statusSendingOrFinishingRequested, null);

                values.clear();
                // A message in status 5 becomes status 0.
                values.put("status", statusSendingFailedMMS);
                cr.update(update_uri, values, "status = " + statusFailedFillRealSender, null);

                values.clear();
                // Attachment downloads that were paused (1) or loading (4) return to 0, so none
                // appears to be still in progress.
                values.put("attachment_continue_download_status", continueDownloadStatusNone);
                cr.update(MailContract.Attachment.attachmentAllUri, values,
                        "attachment_continue_download_status = "
                                + continueDownloadStatusPause + " OR "
                                + "attachment_continue_download_status = "
                                + continueDownloadStatusLoading, null);

                // Notification 220 is cancelled only when no message row has status 4; a null
                // cursor leaves it in place.
                Cursor isLoadingCursor = cr.query(MailContract.Message2.allMessageListUri, null,
                        "status = " + continueDownloadStatusLoading, null, null);
                if (isLoadingCursor != null) {
                    try {
                        if (isLoadingCursor.getCount() == 0) {
                            MessagingNotification.cancelNotification(context, threadInterruptNotificationId);
                        }
                    } finally {
                        isLoadingCursor.close();
                    }
                }
                // The regroup request is inserted only when checkRegroupNeeded finds threads that
                // have not yet been regrouped.
                if (checkRegroupNeeded()) {
                    insertSyncStamp(cr);
                }
            }
        }.start();
    }

    /**
     * Returns true only when the finish flag is unset and the database file exists with at least
     * one thread. With no threads, it sets the flag with a synchronous commit, so later launches
     * skip the query.
     */
    private boolean checkRegroupNeeded() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean needsRegroup = !sp.getBoolean("finish_regroup_thread", false);
        if (needsRegroup) {
            boolean messagesExist = false;
            if (getDatabasePath("DecoreMailProvider.db").exists()) {
                Cursor cursor = getContentResolver().query(MailContract.Thread.threadUri,
                        new String[]{"_id"}, null, null, null);
                if (cursor != null) {
                    try {
                        messagesExist = cursor.getCount() > 0;
                    } finally {
                        cursor.close();
                    }
                }
            }
            if (!messagesExist) {
                sp.edit().putBoolean("finish_regroup_thread", true).commit();
            }
            needsRegroup = messagesExist;
        }
        return needsRegroup;
    }

    /**
     * Inserting into regroupThreadUri requests the regrouping; the row carries the fixed value 1
     * under timeStamp.
     */
    private void insertSyncStamp(ContentResolver cr) {
        ContentValues values = new ContentValues(1);
        values.put("timeStamp", 1);
        cr.insert(MailContract.Thread.regroupThreadUri, values);
    }

    /**
     * Handles three layouts. With no legacy folder it does nothing. With the scrap folder and its
     * temp image, it moves the image into the camera scrap folder, removes both folders and
     * deletes the MediaStore row for the old path. Otherwise it removes only the folders.
     */
    private void moveOldCameraScrapFolder() {
        LogUtil.flowOut("DecoreMailApp", "moveToCameraScrapFolderPath");

        File originalFolder = new File(decoreMailDirPath);
        boolean isOldDecoremailFolderExists = originalFolder.exists();
        LogUtil.debug("DecoreMailApp", "isOldDecoremailFolderExists = " + isOldDecoremailFolderExists);

        if (!isOldDecoremailFolderExists) {
            LogUtil.flowIn("DecoreMailApp", "moveToCameraScrapFolderPath");
            return;
        }

        File scrapFolder = new File(oldScrapFolderPath);
        boolean isOldScrapFolderExists = scrapFolder.exists();
        LogUtil.debug("DecoreMailApp", "isOldScrapFolderExists = " + isOldScrapFolderExists);

        if (isOldScrapFolderExists) {
            File oldTempFile = new File(oldTempFilePath);
            boolean isOldTempFileExists = oldTempFile.exists();
            LogUtil.debug("DecoreMailApp", "isOldTempFileExists = " + isOldTempFileExists);

            if (isOldTempFileExists) {
                String cameraScrapFolderPath = getCameraScrapFolderPath();
                File newScrapFolder = new File(cameraScrapFolderPath);
                boolean isScrapFolderExists = newScrapFolder.exists();
                LogUtil.debug("DecoreMailApp", "isScrapFolderExists = " + isScrapFolderExists);
                if (!isScrapFolderExists) {
                    // The destination folder is created first, because renameTo does not create
                    // missing parent directories.
                    newScrapFolder.mkdirs();
                }

                String newTempFile = cameraScrapFolderPath + ".temp.jpg";

                oldTempFile.renameTo(new File(newTempFile));

                // File.delete removes a directory only when it is empty, so a legacy folder that
                // still holds other files stays.
                scrapFolder.delete();
                originalFolder.delete();

                getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[]{oldTempFilePath});
            } else {
                scrapFolder.delete();
                originalFolder.delete();
            }
        } else {
            originalFolder.delete();
        }

        LogUtil.flowIn("DecoreMailApp", "moveToCameraScrapFolderPath");
    }

    /**
     * Moves .temp.mp4 and .temp.jpg files from the shared private scrap path into the app-specific
     * camera scrap folder, then tries to remove the old folder, which is removed only if nothing
     * else is left in it.
     */
    private void moveExternalFilesToAppPath() {
        LogUtil.flowOut("DecoreMailApp", "moveToUnderApplicationPath");

        File originalFolder = new File(privateScrapFolderPath);
        boolean isOldExternalFileExists = originalFolder.exists();
        LogUtil.debug("DecoreMailApp", "isOldExternalFileExists = " + isOldExternalFileExists);

        if (isOldExternalFileExists) {
            File[] fileList = originalFolder.listFiles();
            if ((fileList != null) && (fileList.length > 0)) {
                String cameraScrapFolderPath = getCameraScrapFolderPath();
                File newScrapFolder = new File(cameraScrapFolderPath);
                boolean isNewScrapFolderExists = newScrapFolder.exists();
                LogUtil.debug("DecoreMailApp", "isNewScrapFolderExists = " + isNewScrapFolderExists);
                if (!isNewScrapFolderExists) {
                    newScrapFolder.mkdirs();
                }
                for (File file : fileList) {
                    if (file.getPath().toLowerCase().endsWith(".temp.mp4") || file.getPath().toLowerCase().endsWith(".temp.jpg")) {
                        String fileName = file.getName();
                        String beforePath = privateScrapFolderPath + fileName;

                        File sourceFile = new File(beforePath);

                        String afterPath = cameraScrapFolderPath + fileName;
                        // The result is only logged; a file that fails to move stays in the old
                        // folder.
                        boolean isSuccess = sourceFile.renameTo(new File(afterPath));
                        LogUtil.debug("DecoreMailApp", "isSuccess = " + isSuccess);
                    }
                }
            }
            originalFolder.delete();
        }

        LogUtil.flowIn("DecoreMailApp", "moveToUnderApplicationPath");
    }

    /**
     * Skips the migration on Android R and later unless the stored version code is nonzero, below
     * 2401300 and older than the installed version. Below R, both moves are always attempted.
     */
    private void updateScrapFolder() {
        LogUtil.flowOut("DecoreMailApp", "updateCameraScrapFolderIfNeeded");

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Get previously stored version code
        int oldVersionCode = sp.getInt("application_version_code", 0);
        boolean isUpgradingApplication = MessageUtil.isVersionNewer(this, oldVersionCode);

        LogUtil.debug("DecoreMailApp", "oldVersionCode =" + oldVersionCode);
        LogUtil.debug("DecoreMailApp", "isUpgradingApplication =" + isUpgradingApplication);

        // For example, on Android R with a stored code of 0 (a fresh install), the method returns
        // here; on an older Android release with the same code, it falls through to
        // moveOldCameraScrapFolder.
        if (oldVersionCode == 0 || oldVersionCode >= 2401300 || !isUpgradingApplication) {
            LogUtil.debug("DecoreMailApp", "It is not an update from the app version with TargetSDKVersion of 29 or less.");
            if (MessageUtil.isAndroidROrLater()) {
                LogUtil.debug("DecoreMailApp", "Since it is Android R or higher, the process is skipped.");
                LogUtil.flowIn("DecoreMailApp", "updateCameraScrapFolderIfNeeded");
                return;
            }
        }

        moveOldCameraScrapFolder();
        if (MessageUtil.isAndroidROrLater()) {
            moveExternalFilesToAppPath();
        }

        LogUtil.flowIn("DecoreMailApp", "updateCameraScrapFolderIfNeeded");
    }

    /**
     * Nougat and later use a 460 dpi threshold and also update DecoreImageManager2's density;
     * earlier releases use 480. A 470 dpi screen therefore counts as large only from Nougat on.
     */
    private void updateLayoutFlags() {
        if (MessageUtil.isNougatOrLater()) {
            largeScreen = getResources().getDisplayMetrics().densityDpi >= 460;
            DecoreImageManager2.updateDensity(this);
        } else {
            largeScreen = getResources().getDisplayMetrics().densityDpi >= 480;
        }
    }

    /**
     * The write is asynchronous through apply(); needsGarbageClear reads the same key and
     * preference file.
     */
    public static void setNeedsGarbageClear(Context context, boolean value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("clear_garbage_prefs_file_name", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("prefs_key_need_clear_garbage", value);
        editor.apply();
    }

    /**
     * A null uri removes the stored key, so getGarbageClearUri then returns null.
     */
    public static void setGarbageClearUri(Context context, Uri uri) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("clear_garbage_prefs_file_name", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (uri != null) {
            editor.putString("prefs_key_need_clear_garbage_uri", uri.toString());
        } else {
            editor.remove("prefs_key_need_clear_garbage_uri");
        }
        editor.apply();
    }

    /**
     * Below Android R this returns privateScrapFolderPath; from R on, a folder under the
     * app-specific external files directory. Since it reads appContext, it must not be called
     * before onCreate.
     */
    public static String getCameraScrapFolderPath() {
        LogUtil.traceOut("DecoreMailApp", "getCameraScrapFolderPath");
        String cameraScrapFolderPath = privateScrapFolderPath;
        if (MessageUtil.isAndroidROrLater()) {
            cameraScrapFolderPath = appContext.getExternalFilesDir(null) + "/private/decoremail/.scrapSpace/";
        }
        LogUtil.traceIn("DecoreMailApp", "getCameraScrapFolderPath : " + cameraScrapFolderPath);
        return cameraScrapFolderPath;
    }

    /**
     * The setters and getters below only store and return the static migration, restore and RCS
     * status fields; they do no validation.
     */
    public static void setMigrationErrorCode(int migrationErrorCode) {
        DecoreMailApp.migrationErrorCode = migrationErrorCode;
    }

    public static void setFinishRestoreSucceeded(boolean finishRestoreSucceeded) {
        DecoreMailApp.finishRestoreSucceeded = finishRestoreSucceeded;
    }

    public static void setRcsStatus(int rcsStatus) {
        DecoreMailApp.rcsStatus = rcsStatus;
    }

    public static void setCancelRestoreSucceeded(boolean cancelRestoreSucceeded) {
        DecoreMailApp.cancelRestoreSucceeded = cancelRestoreSucceeded;
    }

    public static void setRestoreAccepted(boolean restoreAccepted) {
        DecoreMailApp.restoreAccepted = restoreAccepted;
    }

    public static void setMigrationProgressDone(long migrationProgressDone) {
        DecoreMailApp.migrationProgressDone = migrationProgressDone;
    }

    public static void setMigrationProgressMax(long migrationProgressMax) {
        DecoreMailApp.migrationProgressMax = migrationProgressMax;
    }

    public static int getMigrationErrorCode() { return migrationErrorCode; }

    public static boolean getFinishRestoreSucceeded() { return finishRestoreSucceeded; }

    public static int getRcsStatus() { return rcsStatus; }

    public static boolean getCancelRestoreSucceeded() {
        return cancelRestoreSucceeded;
    }

    public static boolean getRestoreAccepted() { return restoreAccepted; }

    public static long getMigrationProgressDone() { return migrationProgressDone; }

    public static long getMigrationProgressMax() { return migrationProgressMax; }

    /**
     * Returns null when nothing is stored or the stored string is empty; otherwise it parses the
     * string stored by setGarbageClearUri.
     */
    public static Uri getGarbageClearUri(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("clear_garbage_prefs_file_name", MODE_PRIVATE);
        String uri = sharedPreferences.getString("prefs_key_need_clear_garbage_uri", "");
        Uri requestUri = null;
        if (!TextUtils.isEmpty(uri)) {
            requestUri = Uri.parse(uri);
        }
        return requestUri;
    }

    /**
     * Defaults to true, so the attachment and temp sweep runs on a first launch and whenever the
     * flag was never written.
     */
    private boolean needsGarbageClear() {
        SharedPreferences sharedPreferences = getSharedPreferences("clear_garbage_prefs_file_name", MODE_PRIVATE);
        return sharedPreferences.getBoolean("prefs_key_need_clear_garbage", true);
    }

    /**
     * True when the activity directly below this one in the same task is the other list type, for
     * example a ThreadListActivity above a MessageFolderListActivity.
     */
    private static boolean isCrossingListModes(Activity activity) {
        DecoreMailApp app = (DecoreMailApp)(activity.getApplicationContext());
        Activity previous = app.findPreviousActivity(activity.getTaskId(), activity);
        return ((activity instanceof ThreadListActivity) && (previous instanceof MessageFolderListActivity)) ||
                ((activity instanceof MessageFolderListActivity) && (previous instanceof ThreadListActivity));
    }

    private static void initLibrary(Context context){
        StorageStatusMonitor.notifyStorageLowStatus(context);
    }

    /**
     * Saves the mode with a synchronous commit before launching, so the new list activity reads
     * the new value, and clears the preset marker only if it exists. It then starts the chosen
     * list activity and finishes the caller.
     */
    public static void switchMessageMode(Activity a, boolean threadMode) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("message_thread_mode", threadMode);
        if (prefs.contains("pref_key_thread_mode_set_by_preset")) {
            editor.putBoolean("pref_key_thread_mode_set_by_preset", false);
        }
        editor.commit();
        Intent threadView = new Intent();
        threadView.setClass(a, threadMode ? ThreadListActivity.class : MessageFolderListActivity.class);
        threadView.putExtra("is_switching_mode", true);
        // When crossing modes, CLEAR_TOP returns to the existing list activity below and removes
        // those above it; otherwise REORDER_TO_FRONT brings an existing instance forward or starts
        // a new one.
        threadView.addFlags(isCrossingListModes(a) ? Intent.FLAG_ACTIVITY_CLEAR_TOP : Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        a.startActivity(threadView);
        a.finish();
    }

    /**
     * Returns null for a state that was never set; callers must handle that null.
     */
    public static Boolean getStateFlag(Integer appState) {
        synchronized (stateFlags) {
            return stateFlags.get(appState);
        }
    }

    public static Boolean getEnabledFlag(Integer flagName) {
        synchronized (enabledFlags) {
            return enabledFlags.get(flagName);
        }
    }

    /**
     * Stores the flag for the given state ID, replacing any earlier value.
     */
    public static void setStateFlag(Integer appState, Boolean flagValue) {
        synchronized (stateFlags) {
            stateFlags.put(appState, flagValue);
        }
    }

    /**
     * Only ever stores true; no shown code clears an enabled flag.
     */
    public static void setEnabledFlag(Integer flagName) {
        synchronized (enabledFlags) {
            enabledFlags.put(flagName, true);
        }
    }

    /**
     * Asks the provider to refresh recent recipients on a worker thread; the update carries no
     * values.
     */
    private void refreshProviderAsync() {
        new Thread(){
            public void run(){
                getContentResolver().update(MailContract.RecentRecipients.refreshUri, null, null, null);
            }
        }.start();
    }

    @Override
    public void onCreate() {
        if (enableLaunchTracing && Log.isLoggable("Mail:app_launch", Log.VERBOSE)) {
            Debug.startMethodTracing("smail_app_launch" + System.currentTimeMillis());
            Log.d("Mail", "start tracing smail_app_launch");
        }

        // The tracing check comes before super.onCreate so that tracing can cover the whole
        // launch.
        super.onCreate();

        useBackgroundTasks = MessageUtil.isPrimaryUser(this);
        // Set before any call that may reach the static observers or getCameraScrapFolderPath.
        appContext = this;

        MessagingNotification.refreshNotifications(this);
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        // Writes back the current values, or their defaults (thread mode true, send confirm
        // false), so both keys exist explicitly in the preferences.
        if(defaultSharedPreferences!=null){
            boolean isThreadMode = defaultSharedPreferences.getBoolean("message_thread_mode",true);
            boolean isSMailSendConfirm = defaultSharedPreferences.getBoolean("pref_key_smail_send_confirm",false);
			
            SharedPreferences.Editor editor = defaultSharedPreferences.edit();
            editor.putBoolean("message_thread_mode", isThreadMode);
            editor.putBoolean("pref_key_smail_send_confirm",isSMailSendConfirm);
            editor.commit();
        }
        updateLayoutFlags();
        GoogleAnalyticsManager.init(this);
        PresetPrefs.init(this);
        ResourceManager.init(this);
        ProfileSettingManager.init(this);
        refreshProviderAsync();
        SecretManager.init(this);
        PermissionUtil.refreshContactsPermission(this);

        AdFolderUtil.updateAdFolderAsync(this);
        OperatorManager.getInstance(this).refreshOperator();
        // Both of these start their own threads and return at once; their work overlaps with the
        // rest of onCreate.
        resetMessageStatuses();
        clearGarbageFiles();

        ProfileSettingManager psm = new ProfileSettingManager(getApplicationContext());
        SharedPreferences generalPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Copies the stored local phone number, possibly null, into the profile settings before
        // refreshing AddressUtil's local number.
        psm.setWifiUserMsisdn(generalPrefs.getString("pref_key_local_phone_number", null));
        AddressUtil.refreshLocalNumber(this);

        mailBackend = new DefaultMailBackend(this);
        // The flag maps are created here, so the flag accessors work only after this point.
        stateFlags = new HashMap<>();
        enabledFlags = new HashMap<>();
        // Clears the in-progress markers for backup, migration, export, Wi-Fi setup and import,
        // together with the foreground thread ID, at every start of the process.
        ProfileSettingManager profileSettingManager = new ProfileSettingManager(this);
        profileSettingManager.setPreparingApp(false);
        profileSettingManager.setBackupRestoreOngoing(false);
        profileSettingManager.setMigrationOngoing(false);
        profileSettingManager.setExportOngoing(false);
        profileSettingManager.setWifiUserSetUpOngoing(false);
        profileSettingManager.setImportFromStdMsgAppOngoing(false);
        profileSettingManager.clearForegroundThreadId();

        ContactInfoCache.init(this);
        ContactCache.init(this);
        ServiceStateManager.init(this);
        FolderManager.init(this);
        GroupAddressCache.initInstance(this);

        // Below Android R the preinstall reset is queued before the storage update task; both are
        // AsyncTasks started from here.
        if (useBackgroundTasks) {
            if (!MessageUtil.isAndroidROrLater()) {
                resetPreinstallIfNeeded(profileSettingManager);
            }
            final StorageUpdateTask updateTask = new StorageUpdateTask();
            updateTask.execute();
        }

        MailAutoDelete.getInstance(this).queryMessagesToDelete();
        initLibrary(this);

        TwoWayHandshakeSSLUtils.init(getApplicationContext());

        // Registered after appContext is set, since the observers use it through the content
        // resolver.
        registerContactObservers();

        if (useBackgroundTasks) {
            startBackgroundWork();
        }

        registerActivityCallbacks();

        // Old backup files are cleaned on a worker thread, on Android 13 and later or when storage
        // write permission is granted.
        if (MessageUtil.isAndroid13OrLater() || PermissionUtil.hasPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    PreferenceMailSaveLoadActivity.cleanupBackupFiles(DecoreMailApp.this);
                }
            }).start();
        }
        updateProviderOnUpgrade();

        DecoreImageManager3.init(this);
        // The data saver receiver is registered only from Nougat on, matching the API level of
        // getRestrictBackgroundStatus.
        if(MessageUtil.isNougatOrLater()){
            registerDataSaverReceiver();
        }
		
        // addDataType throws MalformedMimeTypeException for a malformed type; if it does, the
        // remaining receivers in this block are not registered.
        try {
            IntentFilter intentFilter = new IntentFilter(
                    "jp.norvemex.mb.decoremail.transaction.MESSAGE_SENT");
            // The data type limits matching to intents that carry this MIME type, so a sent
            // broadcast without it is not delivered.
            intentFilter.addDataType("vnd.android/decore-mail-message");
            // From Android 14 a context-registered receiver must state whether it is exported;
            // neither the sent receiver nor the status receiver is exported.
            if (MessageUtil.isAndroid14OrLater()) {
                registerReceiver(SmsReceiver.getInstance(), intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(SmsReceiver.getInstance(), intentFilter);
            }
 
            if (MessageUtil.isAndroid14OrLater()) {
                intentFilter = new IntentFilter("jp.norvemex.mb.mail.transaction.MESSAGE_STATUS_RECEIVED");
                intentFilter.addDataType("vnd.android/decore-mail-message");
                registerReceiver(new MessageStatusReceiver(), intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                intentFilter = new IntentFilter("jp.norvemex.mb.mail.transaction.MESSAGE_STATUS_RECEIVED");
                intentFilter.addDataType("vnd.android/decore-mail-message");
                registerReceiver(new MessageStatusReceiver(), intentFilter);
            }

        } catch (IntentFilter.MalformedMimeTypeException ex) {
            ex.printStackTrace();
        }
        // The delayed checks are requested last, after the receivers and observers above are
        // registered.
        scheduleSmsCheck();
		
        scheduleMailCheck();
    }

    /**
     * Android calls onTerminate only in emulated processes, so this release of resources does not
     * run on real devices.
     */
    @Override
    public void onTerminate() {
        ResourceManager.reset();
        PresetPrefs.unregister();
        ProfileSettingManager.releaseInstance();
        unregisterObservers();
        DecoreImageManager3.getInstance(this).stopWatching();
        MessagingNotification.unregisterConfigReceiver(this);
        super.onTerminate();
    }

    public AttachmentSizeLimit getMailBackend() {
        // With the Gmail server test configuration, each call returns a new ProviderFactoryBase
        // instead of the shared backend.
        if (TestConfig.getInstance(this).isUseGmailServerConfig()) {
            return new ProviderFactoryBase(this);
        }

        return mailBackend;
    }

    /**
     * Returns the live map itself; callers that change it also change what the lifecycle callbacks
     * and lookups see.
     */
    public LinkedHashMap<Integer, LinkedList<Activity>> getTaskActivities() {
        return taskActivityStacks;
    }

    /**
     * Walks the task's list from the bottom and returns the entry just before the given activity.
     * For [A, B, C], C gives B and A gives null; an activity not in the list gives the last entry.
     */
    public Activity findPreviousActivity(int taskId, Activity activity) {
        Activity previous = null;
        if (taskActivityStacks != null && taskActivityStacks.size() > 0) {
            LinkedList<Activity> stack = taskActivityStacks.get(taskId);
            if (stack != null) {
                for (Activity a : stack) {
                    if (a == activity) {
                        break;
                    }
                    previous = a;
                }
            }
        }
        return previous;
    }

    /**
     * Returns the last entry of the task's list, which the resume callback keeps as the most
     * recently resumed activity, or null if the task is not tracked.
     */
    public Activity getTopActivity(int taskId) {
        if (taskActivityStacks != null && taskActivityStacks.size() > 0) {
            LinkedList<Activity> stack = taskActivityStacks.get(taskId);
            if (stack != null && stack.size() > 0) {
                return stack.get(stack.size() - 1);
            }
        }
        return null;
    }

    /**
     * The contacts observer goes through PermissionUtil with READ_CONTACTS. The ringtone observer
     * watches descendants too, so any row change under that URI reaches mailChangeObserver.
     */
    public static void registerContactObservers() {
        PermissionUtil.registerContactsObserver(appContext, "android.permission.READ_CONTACTS", ContactsContract.Contacts.CONTENT_URI, false, contactsObserver);
        appContext.getContentResolver().registerContentObserver(MailContract.IndividualRingtone.contentUri, true, mailChangeObserver);
    }

    /**
     * Unregisters both static observers through appContext; onTerminate calls it.
     */
    public static void unregisterObservers() {
        appContext.getContentResolver().unregisterContentObserver(contactsObserver);
        appContext.getContentResolver().unregisterContentObserver(mailChangeObserver);
    }

    /**
     * Check and reset the preinstalled decoration when
     * the default or the external content preinstall reset is not finished yet.
     */
    private void resetPreinstallIfNeeded(ProfileSettingManager psmanager) {
        // Without storage write permission, no reset is attempted, and the finish flags stay as
        // they are for a later launch.
        if (!PermissionUtil.hasPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            MailLog.logDebug("DecoreMailApp", "No Storage permission, abort checking resetPreinstall.");
            return;
        }

        final boolean finishDefaultReset = psmanager.isFinishResetPreinstallDefault();
        final boolean finishExternalContentReset = psmanager.isFinishResetExternalContentPreinstall();
        // Fixed to true, so the custom asset reload branch is not taken.
        final boolean finishCustomReset = true;
        if (!finishDefaultReset || !finishExternalContentReset || !finishCustomReset) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                    // nothing
                }

                @Override
                protected Void doInBackground(Void... params) {
                    if (!finishExternalContentReset || !finishDefaultReset || !finishCustomReset) {
                        MailLog.logDebug("DecoreImageManager", "Pause decore image observer when resetPreinstall.");
                        // Disables the decoration image observer while assets are reloaded, then
                        // enables it again and requests one refresh, so the reload itself does not
                        // trigger observer work.
                        DecoreImageManager3.getInstance(DecoreMailApp.this).setEnabled(false);
                        resettingPreinstall = true;
                        // External content is reloaded before the app's default assets, each only
                        // when its finish flag is unset.
                        if (!finishExternalContentReset) {
                            PreinstallUtil.reloadExternalAssets(DecoreMailApp.this);
                        }
                        if (!finishDefaultReset) {
                            PreinstallUtil.reloadAppAssets(DecoreMailApp.this);
                        }
                        if (!finishCustomReset) {
                            PreinstallUtil.reloadCustomAssets(DecoreMailApp.this);
                        }
                        resettingPreinstall = false;
                        DecoreImageManager3.getInstance(DecoreMailApp.this).setEnabled(true);
                        DecoreImageManager3.getInstance(DecoreMailApp.this).requestRefresh();
                        MailLog.logDebug("DecoreImageManager", "Resume decore image observer and start a refresh after resetPreinstall.");
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // nothing
                }
            }.execute();
        }
    }

    /**
     * When the data saver setting changes and background data is then unrestricted or the app is
     * allowed, notification 400 is cancelled; a change to restricted leaves it in place.
     */
    private void registerDataSaverReceiver() {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED.equals(action)) {
                    ConnectivityManager conman = (ConnectivityManager)context.getSystemService(CONNECTIVITY_SERVICE);
                    int restrictStatus = conman.getRestrictBackgroundStatus();
                    // In both cases background data is allowed, so notification 400 is cancelled.
                    if (restrictStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED || restrictStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED) {
                        MessagingNotification.cancelNotification(DecoreMailApp.this, 400);
                    }
                }
            }
        };
        // The action is the system's data saver broadcast; from Android 14 the receiver is
        // registered as not exported, like the message receivers.
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED);
        if (MessageUtil.isAndroid14OrLater()) {
            registerReceiver(receiver, intentFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }
    }

    /**
     * WorkManager initialises itself on its first getInstance() from this configuration, as no
     * startup provider is declared for it.
     */
    @Override
    public Configuration getWorkManagerConfiguration() {
        // Returns a default configuration with no custom worker factory or executor.
        return new Configuration.Builder().build();
    }
}
