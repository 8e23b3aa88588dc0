package mail.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.UserManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.reservation.RetryScheduler;
import app.database.ContentHelper;
import app.mail.compose.FileInfo;
import app.prefs.ProfileSettingManager;
import app.resources2.ResourceManager;
import app.folder.FolderIcons;
import app.content.MessageUris;
import app.content.MimeTypeUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import jp.norvemex.mb.mail.DecoreMailApp;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.db.Attachment;
import jp.norvemex.mb.mail.provider.MailContract;
import jp.norvemex.mb.mail.transaction.MailService;
import jp.norvemex.mb.mail.transaction.MessagingNotification;
import jp.norvemex.mb.mail.transaction.SmsReceiverService;
import jp.norvemex.mb.mail.ui.MessageMainActivity;
import jp.norvemex.mb.mail.ui.RuleListActivity;

public class TextFormatter {
    private static final String TAG = "MessageUtil";
    private static final Pattern pattern;

    public static boolean isModelEM01F() {
        return Build.MODEL.contains("EM01F");
    }

    public static boolean isModel101DL() {
        return Build.MODEL.contains("101DL");
    }

    public static boolean isModel101K() {
        return Build.MODEL.contains("101K");
    }

    public static boolean isAirplaneModeOn(Context context) {
        // A missing setting reads as 0, which counts as airplane mode off.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static long getLatestUnreadTime(Context context) {
        long j = -1;
        // Returns the first projected column of the newest unread message in a folderType 1
        // folder, or -1 when there is none or the query fails.
        Cursor query = ContentHelper.query(context, context.getContentResolver(), MailContract.Message2.allSecurityMessageListUri, MailContract.Message2.idColumns, "(flagRead = 0 and (folderId IN (select _id from Folder where folderType = 1 )))", (String[]) null, "timeStamp desc limit 1");
        if (query != null) {
            try {
                if (query.moveToFirst()) {
                    j = query.getLong(0);
                }
            } finally {
                query.close();
            }
        }
        return j;
    }

    public static boolean isAndroidPOrLater() {
        return Build.VERSION.SDK_INT >= 28;
    }

    public static boolean isAndroidQOrLater() {
        return Build.VERSION.SDK_INT >= 29;
    }

    public static boolean isAndroidROrLater() {
        return Build.VERSION.SDK_INT >= 30;
    }

    public static boolean isAndroidSOrLater() {
        return Build.VERSION.SDK_INT >= 31;
    }

    public static NetworkInfo getActiveNetworkInfo2(ConnectivityManager connectivityManager) {
        return findNetworkInfo(connectivityManager, true);
    }

    public static boolean isNetworkRoaming2(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).isNetworkRoaming();
    }

    public static String getFolderName(Activity activity, int i) {
        // Folder type 1 maps to the inbox name, and every other value maps to the sent box.
        return activity.getString(1 == i ? R.string.inbox_folder : R.string.sent_box_folder);
    }

    public static Intent createLauncherIntent(Context context) {
        Intent intent = new Intent(context, MessageMainActivity.class);
        // FLAG_ACTIVITY_RESET_TASK_IF_NEEDED, so an existing task is brought forward in its
        // launcher state.
        intent.addFlags(2097152);
        intent.addCategory("android.intent.category.LAUNCHER");
        intent.setAction("android.intent.action.MAIN");
        return intent;
    }

    public static Drawable getIconDrawable(int i) {
        String[] names = FolderIcons.ICON_NAMES;
        int length = names.length;
        String name;
        // Out-of-range indexes fall back to the last icon.
        if (i >= 0 && i < length - 1) {
            name = names[i];
        } else {
            name = names[length - 1];
        }
        return ResourceManager.getDrawable(name);
    }

    public static void openBackgroundDataSettings(Activity activity, boolean z, int i) {
        Uri uri = Uri.parse("package:" + activity.getApplicationContext().getPackageName());
        Intent intent = new Intent("android.settings.IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS", uri);
        // FLAG_ACTIVITY_REORDER_TO_FRONT. z selects a for-result launch with request code i.
        intent.addFlags(131072);
        if (IntentUtil.canHandle(activity, intent)) {
            if (z) {
                activity.startActivityForResult(intent, i);
            } else {
                activity.startActivity(intent);
            }
        } else {
            // When no activity can handle the settings intent, a long toast explains the manual
            // steps instead.
            makeToast(activity, activity.getResources().getString(R.string.enable_other_permission_step), 1).show();
        }
    }

    public static Dialog createDispatchFolderDialog(final Activity activity, final int i, final int i2, final long j, final ArrayList<String> arrayList, final int i3, boolean z) {
        return new AlertDialog.Builder(activity).setIcon(ResourceManager.getDrawableId("ic_dialog_question", z)).setTitle(R.string.alert_dialog_title).setMessage(R.string.dispatch_folder).setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // OK opens the rule list for folder j with the addresses, using request code i2,
                // and then removes dialog i.
                Intent intent = new Intent(activity, RuleListActivity.class);
                intent.putExtra("folder_id", j);
                intent.putStringArrayListExtra("extra_key_add_rule_address_list", arrayList);
                activity.startActivityForResult(intent, i2);
                activity.removeDialog(i);
            }
        }).setNegativeButton(R.string.alert_dialog_Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Cancel removes the dialog, shows the move result and finishes the calling
                // activity.
                activity.removeDialog(i);
                TextFormatter.showMoveToast(activity, j, i3);
                activity.finish();
            }
        }).create();
    }

    public static Dialog createAddRuleDialog(final Activity activity, final int i, final int i2, long j, final long j2, int i3, final ArrayList<String> arrayList, boolean z) {
        String str;
        AlertDialog.Builder icon = new AlertDialog.Builder(activity).setIcon(ResourceManager.getDrawableId("ic_dialog_question", z)).setTitle(R.string.confirm_add_rule_title);
        Object[] objArr = new Object[2];
        objArr[0] = Long.valueOf(j);
        objArr[1] = FolderCache.getFolderName(activity, j2);
        // i3 equal to 1 selects the recipient-rule wording, and any other value selects the sender
        // wording. Both messages are formatted with j and the name of folder j2.
        if (i3 == 1) {
            str = activity.getString(R.string.confirm_add_recipient_rule_message, objArr);
        } else {
            str = activity.getString(R.string.confirm_add_sender_rule_message, objArr);
        }
        return icon.setMessage(str).setPositiveButton(R.string.confirm_add_rule_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                Intent intent = new Intent(activity, RuleListActivity.class);
                intent.putExtra("folder_id", j2);
                intent.putStringArrayListExtra("extra_key_add_rule_address_list", arrayList);
                activity.startActivityForResult(intent, i2);
                activity.removeDialog(i);
            }
        }).setNegativeButton(R.string.confirm_add_rule_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                activity.removeDialog(i);
            }
        }).create();
    }

    public static ProgressDialog createSortProgressDialog(Activity activity, boolean z) {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setIcon(ResourceManager.getDrawableId("ic_dialog_processing", z));
        progressDialog.setTitle(R.string.sort_folder_progress_dialog_title);
        progressDialog.setMessage(activity.getString(R.string.sort_folder_wait));
        // Style 0 is ProgressDialog.STYLE_SPINNER. The dialog cannot be dismissed by back while
        // sorting runs.
        progressDialog.setProgressStyle(0);
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    public static boolean isMidiOrAmrFile(String str) {
        // Matching ignores case, so ".MID" counts, and null gives false.
        return str != null && (str.toLowerCase().endsWith(".mid") || str.toLowerCase().endsWith(".midi") || str.toLowerCase().endsWith(".amr"));
    }

    public static Dialog createSpamConfirmDialog(Context context, Runnable runnable, Runnable runnable2, DialogInterface.OnCancelListener onCancelListener) {
        return buildSpamConfirmDialog(context, runnable, runnable2, onCancelListener, false);
    }

    public static Dialog buildSpamConfirmDialog(final Context context, final Runnable runnable, final Runnable runnable2, DialogInterface.OnCancelListener onCancelListener, boolean z) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.spam_box_confirm_dialog_layout, null);
        builder.setIcon(ResourceManager.getDrawableId("ic_dialog_question", z));
        builder.setTitle(R.string.confirm);
        builder.setView(view);
        builder.setOnCancelListener(onCancelListener);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.enable_spam_folder);
        checkBox.setButtonDrawable(ResourceManager.getDrawable("checkbox_background"));
        // The positive button runs the second Runnable and the negative button runs the first.
        // Either button saves the "don't ask again" choice when the box is ticked, but cancelling
        // does not save it. Null Runnables are skipped.
        builder.setPositiveButton(R.string.save_message_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if (checkBox.isChecked()) {
                    new ProfileSettingManager(context).setSpamConfirmDialog(false);
                }
                if (runnable2 != null) {
                    runnable2.run();
                }
            }
        });
        builder.setNegativeButton(R.string.save_message_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if (checkBox.isChecked()) {
                    new ProfileSettingManager(context).setSpamConfirmDialog(false);
                }
                if (runnable != null) {
                    runnable.run();
                }
            }
        });
        return builder.create();
    }

    public static boolean isAppInForeground(Context context) {
        for (ActivityManager.RunningTaskInfo next : ((ActivityManager) context.getSystemService("activity")).getRunningTasks(Integer.MAX_VALUE)) {
            // Only tasks rooted in this package that also have an enabled flag for their task id
            // count as foreground.
            if (next.baseActivity.getPackageName().equals(context.getPackageName()) && DecoreMailApp.getEnabledFlag(next.id) != null) {
                return true;
            }
        }
        return false;
    }

    public static void styleDialogPanels(Context context, Dialog dialog) {
        if (dialog instanceof AlertDialog) {
            Resources resources = context.getResources();
            // getIdentifier returns 0 when the platform has no such id, so each lookup is skipped
            // rather than failing.
            int identifier = resources.getIdentifier("android:id/titleDivider", (String) null, (String) null);
            if (identifier != 0) {
                View findViewById = dialog.findViewById(identifier);
                if (findViewById != null) {
                    findViewById.setBackgroundDrawable(ResourceManager.getDrawable("dialog_divider_background"));
                }
            }
            String[] strArr = {"topPanel", "contentPanel", "customPanel", "buttonPanel"};
            ArrayList arrayList = new ArrayList();
            for (int i = 0; i < 4; i++) {
                int identifier2 = resources.getIdentifier("android:id/" + strArr[i], (String) null, (String) null);
                if (identifier2 != 0) {
                    View findViewById2 = dialog.findViewById(identifier2);
                    // A visibility of 0 is View.VISIBLE. Hidden panels are left out so that they
                    // don't take the top or bottom background.
                    if (findViewById2 != null && findViewById2.getVisibility() == 0) {
                        arrayList.add(findViewById2);
                    }
                }
            }
            Drawable drawable = ResourceManager.getDrawable("popup_top");
            Drawable drawable2 = ResourceManager.getDrawable("popup_full");
            Drawable drawable3 = ResourceManager.getDrawable("popup_center");
            Drawable drawable4 = ResourceManager.getDrawable("popup_bottom");
            // Visible panels were collected in top-to-bottom order, and their backgrounds are
            // chosen by count. One panel is full, two are top and bottom, and more use top, then
            // center, then bottom. For example, four visible panels get top, center, center,
            // bottom.
            int size = arrayList.size();
            if (size == 1) {
                ((View) arrayList.get(0)).setBackgroundDrawable(drawable2);
            } else if (size == 2) {
                ((View) arrayList.get(0)).setBackgroundDrawable(drawable);
                ((View) arrayList.get(1)).setBackgroundDrawable(drawable4);
            } else if (size > 2) {
                ((View) arrayList.get(0)).setBackgroundDrawable(drawable);
                for (int i2 = 1; i2 < size - 1; i2++) {
                    ((View) arrayList.get(i2)).setBackgroundDrawable(drawable3);
                }
                ((View) arrayList.get(size - 1)).setBackgroundDrawable(drawable4);
            }
            // These are DialogInterface.BUTTON_NEGATIVE, BUTTON_NEUTRAL and BUTTON_POSITIVE. Only
            // buttons that exist and are visible get the custom background.
            int[] iArr = {-2, -3, -1};
            new LinearLayout.LayoutParams(-2, -2, 1.0f).setMargins(2, 2, 0, 0);
            for (int i3 = 0; i3 < 3; i3++) {
                View button = ((AlertDialog) dialog).getButton(iArr[i3]);
                if (button != null && button.getVisibility() == 0) {
                    button.setBackgroundDrawable(ResourceManager.getDrawable("dialog_button_background"));
                }
            }
            int identifier3 = resources.getIdentifier("android:id/select_dialog_listview", (String) null, (String) null);
            if (identifier3 != 0) {
                ListView listView = (ListView) dialog.findViewById(identifier3);
                if (listView != null) {
                    listView.setSelector(ResourceManager.getDrawable("dialog_select_list_selector"));
                }
            }
        }
    }

    public static boolean isSupported() {
        return true;
    }

    public static void resendFailedMail(Context context) {
        resendMessages(context, "status = 4 AND msg_type = 1");
    }

    public static void resendFailedSms(Context context) {
        resendMessages(context, "status = 4 AND msg_type = 2");
    }

    public static void resendAllFailed(Context context) {
        resendMessages(context, "status = 4");
    }

    private static void resendMessages(Context context, String str) {
        // Nothing is resent while a backup or restore is in progress; the method returns before
        // querying.
        if (new ProfileSettingManager(context).isBackupRestoreOngoing()) {
            Log.v(TAG, "Backup or Restore is ongoing, do not resend currently.");
            return;
        }
        Cursor query = ContentHelper.query(context, context.getContentResolver(), MailContract.Message2.allMessageUri, new String[]{"_id", "msg_type"}, str, (String[]) null, (String) null);
        if (query != null) {
            try {
                // Pending ids are looked up only when the query has rows; with zero rows the loop
                // below never runs, so the list is never read.
                List<Long> list = query.getCount() > 0 ? getPendingMessageIds(context) : null;
                while (query.moveToNext()) {
                    long j = query.getLong(0);
                    // Messages already queued are not sent again.
                    if (list.contains(Long.valueOf(j))) {
                        continue;
                    }
                    int i2 = query.getInt(1);
                    Uri withAppendedId = ContentUris.withAppendedId(MailContract.Message2.allMessageUri, j);
                    // On Android 14 and later, SMS rows go to RetryScheduler instead of a service
                    // start. This path skips the retry-alarm cancel at the end of the loop.
                    if (i2 == 2 && isAndroid14OrLater()) {
                        RetryScheduler.getInstance(context).scheduleInBackground(withAppendedId, i2);
                        continue;
                    }
                    Intent intent;
                    // msg_type 2 goes to SmsReceiverService. Every other type is sent as mail
                    // through MailService, which also gets the id as the mail_id extra.
                    if (i2 == 2) {
                        intent = new Intent("jp.norvemex.mb.decoremail.transaction.SEND_SMS", withAppendedId, context, SmsReceiverService.class);
                    } else {
                        intent = new Intent("jp.norvemex.mb.decoremail.SEND_MAIL", withAppendedId, context, MailService.class);
                        intent.putExtra("mail_id", ContentUris.parseId(withAppendedId));
                    }
                    ServiceStarter.startService2(context, intent);
                    if (Log.isLoggable("Mail.transaction", 2)) {
                        Log.v(TAG, "Resending message: " + withAppendedId);
                    }
                    // The pending retry alarm is cancelled only after the send intent has been
                    // handed to the service.
                    RetryScheduler.getInstance(context).cancelRetryAlarm(withAppendedId, i2, false);
                }
            } finally {
                query.close();
            }
        }
    }

    public static boolean hasUnsentMessages(Context context) {
        // Any row of type 6 whose status is none of the listed values counts as unsent. A null
        // cursor means false.
        Cursor query = context.getContentResolver().query(MessageUris.contentUri, (String[]) null, "type=6 AND status!=3 AND status!=2 AND status!=4 AND status!=5 AND status!=6 AND status!=-1", (String[]) null, (String) null);
        if (query == null) {
            return false;
        }
        try {
            return query.getCount() > 0;
        } finally {
            query.close();
        }
    }

    public static int getSmsAndMmsCount(Context context) {
        // Without READ_SMS, or on any query failure, the count is 0.
        if (!PermissionUtil.hasPermission(context, "android.permission.READ_SMS")) {
            return 0;
        }
        Cursor cursor = null;
        Cursor cursor2 = null;
        try {
            cursor2 = context.getContentResolver().query(Uri.parse("content://sms"), (String[]) null, (String) null, (String[]) null, (String) null);
            // Only MMS rows whose m_type is 132 or 128 are counted.
            cursor = context.getContentResolver().query(Uri.parse("content://mms"), (String[]) null, "m_type = 132 OR m_type = 128", (String[]) null, (String) null);
            int i = 0;
            if (cursor2 != null) {
                i = 0 + cursor2.getCount();
            }
            if (cursor != null) {
                i += cursor.getCount();
            }
            return i;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return 0;
        } finally {
            if (cursor2 != null) {
                cursor2.close();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static FileInfo getDocumentMediaInfo(Context context, Uri uri) {
        FileInfo fileInfo = null;
        try {
            if (DocumentsContract.isDocumentUri(context, uri)) {
                if (isDownloadsDocument(uri)) {
                    String documentId = DocumentsContract.getDocumentId(uri);
                    fileInfo = queryMediaInfo(context, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(documentId).longValue()));
                } else if (isMediaDocumentUri(uri)) {
                    // The document id has the form "type:id", e.g. "image:42" queries row 42 of
                    // the external images table.
                    String[] split = DocumentsContract.getDocumentId(uri).split(":");
                    String str = split[0];
                    Uri uri2 = null;
                    if ("image".equals(str)) {
                        uri2 = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(str)) {
                        uri2 = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(str)) {
                        uri2 = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }
                    fileInfo = queryMediaInfo(context, Uri.withAppendedPath(uri2, split[1]));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception caught while get MediaInfo", e);
        }
        return fileInfo;
    }

    public static void clearAllNewArrivedFlags(Context context) {
        clearNewArrivedFlags(context, (String) null);
    }

    public static void clearNewArrivedFlags(Context context, String str) {
        String str2;
        // An empty or null filter clears the new-arrived flag on all messages, and a non-empty
        // filter is ANDed with the flag condition.
        if (TextUtils.isEmpty(str)) {
            str2 = "flagNewArrived = 1";
        } else {
            str2 = "flagNewArrived = 1 AND " + str;
        }
        ContentValues contentValues = new ContentValues(1);
        contentValues.put("flagNewArrived", 0);
        ContentHelper.update(context, context.getContentResolver(), MailContract.Message2.allMessageUri, contentValues, str2, (String[]) null);
        // With no extra filter, every flag was cleared and the notification is cancelled
        // unconditionally. With a filter, it is cancelled only if no message still carries the
        // flag.
        if (TextUtils.isEmpty(str)) {
            MessagingNotification.cancelNotification(context, 230);
        } else {
            Cursor query = context.getContentResolver().query(MailContract.Message2.allSecurityMessageListUri, new String[]{"_id"}, "flagNewArrived = 1", (String[]) null, (String) null);
            if (query != null) {
                try {
                    if (query.getCount() == 0) {
                        MessagingNotification.cancelNotification(context, 230);
                    }
                } finally {
                    query.close();
                }
            }
        }
        sendDialogFinishWithTypeOne(context);
    }

    public static boolean isPrimaryUser(Context context) {
        LogUtil.traceOut(TAG, "isOwner");
        UserManager userManager = (UserManager) context.getSystemService("user");
        boolean z = true;
        if (userManager != null) {
            long serialNumberForUser = userManager.getSerialNumberForUser(android.os.Process.myUserHandle());
            // Serial number 0 is treated as the owner user. Without a UserManager the result stays
            // true.
            if (0 != serialNumberForUser) {
                z = false;
            }
            LogUtil.debug(TAG, "userSerialNumber:" + serialNumberForUser);
        }
        LogUtil.traceIn(TAG, "isOwner: isOwner = " + z);
        return z;
    }

    public static boolean hasDeviceQuirk() {
        return isShModel() || isLegacyModel() || isModel101K() || isModel101F() || isModel202K() || isModel301F();
    }

    public static boolean isLegacyModel() {
        String str = Build.MODEL;
        return str.contains("003P") || str.contains("101P");
    }

    private static int getAttachmentType(Attachment attachment) {
        return MimeTypeUtils.isImage(attachment.mimeType, attachment.displayName) ? 0
                : MimeTypeUtils.isAudio(attachment.mimeType, attachment.displayName) ? 1
                : MimeTypeUtils.isVideo(attachment.mimeType, attachment.displayName) ? 2
                : MimeTypeUtils.isText(attachment.mimeType, attachment.displayName) ? 3 : 4;
    }

    public static void adjustDialogForMultiWindow(Activity activity, Dialog dialog) {
        // This runs only on Android N or later in multi-window mode. Each standard panel loses its
        // minimum height and becomes match_parent wide and wrap_content high.
        if ((dialog instanceof AlertDialog) && isNougatOrLater() && activity.isInMultiWindowMode()) {
            String[] strArr = {"topPanel", "contentPanel", "customPanel", "buttonPanel"};
            for (int i = 0; i < 4; i++) {
                int identifier = activity.getResources().getIdentifier("android:id/" + strArr[i], (String) null, (String) null);
                if (identifier != 0) {
                    View findViewById = dialog.findViewById(identifier);
                    if (findViewById != null) {
                        findViewById.setMinimumHeight(0);
                        findViewById.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
                    }
                }
            }
        }
    }

    public static void setDialogTitle(Activity activity, AlertDialog.Builder builder, int i, int i2) {
        // Outside multi-window the stock icon and title are used. Inside it, a custom title view
        // carries the same title (i) and icon (i2).
        if (!isNougatOrLater() || !activity.isInMultiWindowMode()) {
            builder.setIcon(i2);
            builder.setTitle(i);
            return;
        }
        View inflate = LayoutInflater.from(activity).inflate(R.layout.custom_dialog_title_layout, null);
        ((TextView) inflate.findViewById(R.id.dialog_title)).setText(i);
        ((ImageView) inflate.findViewById(R.id.icon)).setImageResource(i2);
        builder.setCustomTitle(inflate);
    }

    public static void finishIfTaskModeChanged(Activity activity, boolean z) {
        // The activity finishes when its task's stored state flag no longer matches z. If it was
        // the task root, it is relaunched with the same intent so the task is not left empty.
        if (z != DecoreMailApp.getStateFlag(Integer.valueOf(activity.getTaskId())).booleanValue()) {
            activity.finish();
            if (activity.isTaskRoot()) {
                activity.startActivity(activity.getIntent());
            }
        }
    }
}
