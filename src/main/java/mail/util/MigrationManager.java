package mail.util;

import android.content.Context;

import app.prefs.ProfileSettingManager;

/**
 * Step of the migration to the other messaging app. The step is kept in the settings (by ordinal) so
 * that the migration screen can be rebuilt after a restart; any step but NONE means a migration is
 * ongoing.
 */
public final class MigrationManager {

    public enum LockMode {
        NONE,
        SEND_GET_RCS_STATUS_BEFORE_BACKUP,
        BACKUP_ONGOING,
        SEND_GET_RCS_STATUS_AFTER_BACKUP,
        RECEIVE_RESPONSE_RCS_STATUS,
        SEND_RESTORE_REQUEST,
        RECEIVE_RESPONSE_RESTORE,
        RECEIVE_RESPONSE_NOTIFY_PROGRESS,
        RECEIVE_RESPONSE_FINISH_RESTORE,
        SEND_RESTORE_CANCEL_REQUEST,
        SEND_RESTORE_CANCEL_REQUEST_ON_TIMEOUT,
        RECEIVE_RESPONSE_CANCEL,
        RECEIVE_RESPONSE_CANCEL_BY_TIMEOUT,
        ERROR,
        BUSY,
        SEND_RESTORE_CANCEL_REQUEST_ON_FORCE_STOP
    }

    private MigrationManager() {
    }

    public static void setLockMode(Context context, LockMode mode) {
        ProfileSettingManager settings = ProfileSettingManager.getInstance(context);
        settings.setMigrationStatus(mode.ordinal());
        settings.setMigrationOngoing(mode != LockMode.NONE);
    }

    public static LockMode getLockMode(Context context) {
        int status = ProfileSettingManager.getInstance(context).getMigrationStatus();
        LockMode[] modes = LockMode.values();
        return status >= 0 && status < modes.length ? modes[status] : LockMode.NONE;
    }
}
