package app.migration;

import android.os.Environment;

import java.io.File;

/**
 * Configuration of the migration to the other messaging app: where the temporary backup is written,
 * why a migration stopped, and which banners the lists show.
 */
public final class MigrationFileConfig {

    /** Why the migration screen stopped; passed between screens by ordinal. */
    public enum SuspendReason {
        ERROR, BUSY, TIMEOUT, CANCEL_BACKUP, CANCEL_MIGRATION
    }

    /** The two banners of the lists. */
    public enum BannerType {
        MIGRATION, SUPPORT_END
    }

    /** The wording of the support-end banner. */
    public enum NoticeVariant {
        ADV_NOTICE, NOTICE
    }

    /** Directory of the temporary backup file, ending with a separator (shared through the FileProvider). */
    public static final String BACKUP_DIR_PATH =
            Environment.getExternalStorageDirectory().getPath() + File.separator + "DecoreMail" + File.separator;

    public static String backupDir = BACKUP_DIR_PATH;

    public static NoticeVariant noticeVariant = NoticeVariant.NOTICE;

    public static boolean isEligible = true;

    public static boolean showSupportEndBar = false;

    private MigrationFileConfig() {
    }
}
