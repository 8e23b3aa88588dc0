package jp.norvemex.mb.mail.ui;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.database.ContentHelper;
import app.migration.MigrationFileConfig;
import app.restore.MessageNode;
import app.restore.VProperty;
import app.rule.RuleItem;
import app.rule.RuleManager;
import jp.norvemex.mb.mail.backup.BackupService;
import jp.norvemex.mb.mail.backup.RestoreService;
import jp.norvemex.mb.mail.provider.MailContract;
import jp.norvemex.mb.mail.rule.DomainRule;
import jp.norvemex.mb.mail.rule.RecipientRule;
import jp.norvemex.mb.mail.rule.SenderRule;
import jp.norvemex.mb.mail.rule.SubjectRule;
import mail.util.FolderCache;
import mail.util.GroupAddressCache;
import mail.util.MailAutoDelete;
import mail.util.MessageUtil;
import mail.util.MigrationManager;
import mail.util.ServiceStarter;

/**
 * Saves all mail with its settings to a .mbk file in the backup folder, and loads it back. Also holds
 * the settings part of a backup (written by BackupManager, read back by restoreSettings) and the
 * clean-up of the migration to the other messaging app.
 */
public class PreferenceMailSaveLoadActivity extends ListActivity {

    /** Same order as {@link MigrationManager.LockMode}: the settings keep the ordinal. */
    public static final class BackupRestoreState {
        public static final MigrationManager.LockMode SEND_RESTORE_CANCEL_REQUEST_ON_TIMEOUT =
                MigrationManager.LockMode.SEND_RESTORE_CANCEL_REQUEST_ON_TIMEOUT;
    }

    /** Same order as {@link MigrationManager.LockMode}. */
    public static final class MigrationStatus {
        public static final MigrationManager.LockMode SEND_RESTORE_CANCEL_REQUEST_ON_FORCE_STOP =
                MigrationManager.LockMode.SEND_RESTORE_CANCEL_REQUEST_ON_FORCE_STOP;
    }

    private static final String BACKUP_FILE_NAME = "DecoreMail.mbk";
    private static final String TEMP_FILE_NAME = "MsgAppTempFile.mbk";

    /**
     * False from a restore started here until its answer tells it finished (receiver.MailBroadCastReceiver):
     * a list started while it is false and no restore runs tells the user the restore was stopped.
     */
    public static boolean migrationFinished = true;

    /** Each restored folder's id in the backup to its id here, for the messages that follow the settings. */
    private static final Map<Long, Long> restoredFolderIds = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new BackupRestoreAdapter(this, false));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        ((BackupRestoreAdapter) getListAdapter()).setSelectedIndex(position);
        File file = new File(MigrationFileConfig.backupDir, BACKUP_FILE_NAME);
        Intent intent;
        if (position == 0) {
            file.getParentFile().mkdirs();
            intent = new Intent("jp.norvemex.mb.mail.action.REQUEST_BACKUP", null, this, BackupService.class);
        } else {
            intent = new Intent("jp.norvemex.mb.mail.action.REQUEST_RESTORE", null, this, RestoreService.class);
            migrationFinished = false;
        }
        // Cleared by the answer (receiver.MailBroadCastReceiver); still set, the settings screen reports it failed.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(position == 0
                ? "temp_pref_for_resume_state_backup_ongoing" : "temp_pref_for_resume_state_restore_ongoing", true).commit();
        intent.putExtra("jp.norvemex.mb.mail.extra.PACKAGE_NAME", getPackageName());
        intent.putExtra("jp.norvemex.mb.mail.extra.URI_FILE", Uri.fromFile(file).toString());
        ServiceStarter.startService2(this, intent);
    }

    /**
     * Applies the settings node of a backup (preferences, auto-delete limit, recent recipients,
     * folders with their rules, mail groups) and returns the number of messages that follow it.
     */
    public static int restoreSettings(Context context, MessageNode settings) {
        int messageCount = 0;
        restoredFolderIds.clear();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        for (VProperty property : settings.getProperties().values()) {
            String name = property.getName();
            String value = firstValue(property);
            if (value == null || name.startsWith("backup_key_folder") || name.startsWith("backup_key_mail_group")) {
                continue;
            }
            if ("backup_key_message_count".equals(name)) {
                messageCount = Integer.parseInt(value.trim());
            } else if ("pref_key_mail_delete_limit".equals(name)) {
                MailAutoDelete.getInstance(context).setMessageLimit(Integer.parseInt(value.trim()));
            } else if ("backup_key_recent_recipient".equals(name)) {
                ArrayList<String> values = property.getValues();
                if (values.size() >= 3) {
                    ContentValues row = new ContentValues(3);
                    row.put("phone_number", values.get(0));
                    row.put("last_used_time", Long.parseLong(values.get(1)));
                    row.put("type", Integer.parseInt(values.get(2)));
                    ContentHelper.upsert(context, context.getContentResolver(), MailContract.RecentRecipients.contentUri,
                            row, values.get(0), null);
                }
            } else if (!"application_version_code".equals(name)) {
                if ("true".equals(value) || "false".equals(value)) {
                    editor.putBoolean(name, Boolean.parseBoolean(value));
                } else {
                    editor.putString(name, value);
                }
            }
        }
        editor.commit();
        for (MessageNode child : settings.getChildren().values()) {
            if (child.getType() == 6) {
                restoreFolder(context, child);
            } else if (child.getType() == 8) {
                restoreGroup(context, child);
            }
        }
        return messageCount;
    }

    /** The id that a message's folder from the backup has here: its restored folder's, else the same. */
    public static long restoredFolderId(long backupFolderId) {
        Long folderId = restoredFolderIds.get(backupFolderId);
        return folderId == null ? backupFolderId : folderId;
    }

    /** A folder of the same name and type that is already here takes the backup's rules it lacks. */
    private static void restoreFolder(Context context, MessageNode node) {
        ContentValues values = new ContentValues(3);
        int folderType = 0;
        long backupFolderId = -1;
        for (Map.Entry<Integer, VProperty> entry : node.getProperties().entrySet()) {
            String value = firstValue(entry.getValue());
            if (entry.getKey() == 13) {
                backupFolderId = Long.parseLong(value);
            } else if (entry.getKey() == 14) {
                values.put("folderName", value);
            } else if (entry.getKey() == 17) {
                values.put("sortOrder", Integer.parseInt(value));
            } else if (entry.getKey() == 31) {
                folderType = Integer.parseInt(value);
                values.put("folderType", folderType);
            }
        }
        long folderId = -1;
        try (Cursor folder = context.getContentResolver().query(MailContract.Folder.contentUri, new String[] {"_id"},
                "folderName = ? AND folderType = ?", new String[] {values.getAsString("folderName"), String.valueOf(folderType)}, null)) {
            if (folder != null && folder.moveToFirst()) {
                folderId = folder.getLong(0);
            }
        }
        if (folderId < 0) {
            Uri uri = context.getContentResolver().insert(MailContract.Folder.contentUri, values);
            if (uri == null) {
                return;
            }
            folderId = Long.parseLong(uri.getLastPathSegment());
            FolderCache.putFolderType(context, folderId, folderType);
        }
        restoredFolderIds.put(backupFolderId, folderId);
        RuleManager rules = RuleManager.getInstance(context);
        for (VProperty property : node.getProperties().values()) {
            String value = firstValue(property);
            RuleItem rule;
            switch (property.getName()) {
                case "backup_key_folder_rule_sender":
                    rule = new SenderRule(-1, 0, folderId, value);
                    break;
                case "backup_key_folder_rule_subject":
                    rule = new SubjectRule(-1, 1, folderId, value);
                    break;
                case "backup_key_folder_rule_domain":
                    rule = new DomainRule(-1, folderId, value, folderType);
                    break;
                case "backup_key_folder_rule_recipient":
                    rule = new RecipientRule(-1, 3, folderId, value);
                    break;
                default:
                    continue;
            }
            if (!MessageUtil.containsMatch(rule, rules.getRulesByFolder(folderId))) {
                rules.addRule(rule);
            }
        }
    }

    private static void restoreGroup(Context context, MessageNode node) {
        VProperty name = node.getProperties().get(29);
        String groupName = firstValue(name);
        int separator = groupName == null ? -1 : groupName.indexOf(';');
        ContentValues group = new ContentValues(1);
        group.put("name", separator < 0 ? groupName : groupName.substring(separator + 1));
        // A group of that name that is already here is kept as it is.
        try (Cursor existing = context.getContentResolver().query(MailContract.Group.contentUri, new String[] {"_id"},
                "name = ?", new String[] {group.getAsString("name")}, null)) {
            if (existing != null && existing.moveToFirst()) {
                return;
            }
        }
        Uri uri = context.getContentResolver().insert(MailContract.Group.securityContentUri, group);
        if (uri == null) {
            return;
        }
        long groupId = Long.parseLong(uri.getLastPathSegment());
        for (VProperty property : node.getProperties().values()) {
            String value = firstValue(property);
            if (property != name && value != null) {
                int split = value.indexOf(';');
                ContentValues member = new ContentValues(2);
                member.put("group_id", groupId);
                member.put("address", split < 0 ? value : value.substring(split + 1));
                context.getContentResolver().insert(MailContract.GroupAddressMap.contentUri, member);
            }
        }
        GroupAddressCache.getInstance(context).reload();
    }

    private static String firstValue(VProperty property) {
        if (property == null || property.getValues() == null || property.getValues().isEmpty()) {
            return null;
        }
        StringBuilder value = new StringBuilder(property.getValues().get(0));
        for (int i = 1; i < property.getValues().size(); i++) {
            value.append(';').append(property.getValues().get(i));
        }
        return value.toString();
    }

    /** The migration was cut off by a force stop: ask the other app to cancel its restore. */
    public static void cancelOnForceStop(Context context) {
        MigrationManager.setLockMode(context, MigrationStatus.SEND_RESTORE_CANCEL_REQUEST_ON_FORCE_STOP);
        sendCancelRestoreBroadcast(context);
        deleteDataMigrationBackupFile2();
    }

    public static void sendCancelRestoreBroadcast(Context context) {
        Intent cancel = new Intent("jp.norvemex.mb.plusmessage.action.CANCEL_RESTORE");
        cancel.setComponent(new ComponentName("jp.norvemex.mb.plusmessage",
                "jp.norvemex.mb.plusmessage.backup.api.receiver.BackupRestoreReceiver"));
        cancel.putExtra("jp.norvemex.mb.plusmessage.EXTRA_PACKAGE_NAME", context.getPackageName());
        context.sendOrderedBroadcast(cancel, "jp.norvemex.mb.plusmessage.permission.backup_data");
    }

    /** Deletes the migration's temporary backup file and its unfinished part. */
    public static void deleteDataMigrationBackupFile2() {
        new File(MigrationFileConfig.backupDir, TEMP_FILE_NAME).delete();
        new File(MigrationFileConfig.backupDir, TEMP_FILE_NAME + ".parts").delete();
    }

    /** Removes temporary backup files left behind when no migration is running. */
    public static void cleanupBackupFiles(Context context) {
        if (MigrationManager.getLockMode(context) == MigrationManager.LockMode.NONE) {
            deleteDataMigrationBackupFile2();
        }
    }

    /** Forgets the backup, restore and import that were running when a screen went away. */
    public static void removeResumeStateKeys(SharedPreferences prefs) {
        prefs.edit()
                .remove("temp_pref_for_resume_state_backup_ongoing")
                .remove("temp_pref_for_resume_state_restore_ongoing")
                .remove("temp_pref_for_resume_state_import_ongoing")
                .commit();
    }
}
