/*
 * Locates built-in and removable external storage and checks its state and writability.
 * getStorageDirectory(true) goes to getExternalDir, which uses the primary external directory when
 * that is itself removable and otherwise the path from getStoragePath; getStorageDirectory(false)
 * returns the primary directory only when it is built in. getStoragePath tries environment
 * variables first, then asks StorageManager through public or reflected methods chosen by platform
 * level. The other helpers report mount state, writability, a non-primary removable volume and
 * granted URI access.
 */
package mail.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.List;

public class StorageUtil {
    public static File getStorageDirectory(Context context, boolean external) {
        if (external) {

            return getExternalDir(context);
        } else {

            return getPrimaryStorageDir();
        }
    }

    /**
     * The first removable volume's path wins; null results when none is found or any step throws,
     * the exception being logged.
     */
    private static String findRemovablePath(Context context) {
        String sdCardPath = null;
        try {
            // getDirectory returns null for an unmounted volume, and the resulting exception lands
            // in the catch, giving null.
            if (MessageUtil.isAndroidROrLater()) {
                StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                List<StorageVolume> storageVolumes = sm.getStorageVolumes();
                for (StorageVolume storageVolume : storageVolumes) {
                    if (storageVolume.isRemovable()) {
                        String sdCardPathTmp = storageVolume.getDirectory().getPath();

                        sdCardPath = sdCardPathTmp;
                        break;
                    }
                }
            } else if (MessageUtil.isNougatOrLater()) {
                StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                List<StorageVolume> storageVolumes = sm.getStorageVolumes();
                for (StorageVolume storageVolume : storageVolumes) {
                    if (storageVolume.isRemovable()) {
                        // getPath is called reflectively here because it is not in the public
                        // StorageVolume API on this platform range.
                        Method getPath = StorageVolume.class.getMethod("getPath");
                        String sdCardPathTmp = (String) getPath.invoke(storageVolume);

                        sdCardPath = sdCardPathTmp;
                        break;
                    }
                }
            } else {
                StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                // Before Nougat even the volume list comes from a reflected getVolumeList, read
                // one element at a time through java.lang.reflect.Array.
                Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
                Method getVolumeList = sm.getClass().getMethod("getVolumeList");
                Method getPath = storageVolumeClazz.getMethod("getPath");
                Method isRemovable = storageVolumeClazz.getMethod("isRemovable");
                Object result = getVolumeList.invoke(sm);
                if (result != null) {
                    final int len = Array.getLength(result);
                    for (int i = 0; i < len; i++) {
                        Object storageVolumeElement = Array.get(result, i);
                        String sdCardPathTmp = (String) getPath.invoke(storageVolumeElement);
                        boolean removable = (Boolean) isRemovable.invoke(storageVolumeElement);

                        if (removable) {
                            sdCardPath = sdCardPathTmp;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            MailLog.logDebugWithThrowable("ExternalStorageUtil", "error in getExternalStoragePath", e);
        }

        return sdCardPath;
    }

    public static File getExternalDir(Context context) {
        File ret;

        // A removable primary external storage is the card itself; otherwise a secondary path is
        // looked up, and null means none was found.
        if (Environment.isExternalStorageRemovable()) {
            ret = Environment.getExternalStorageDirectory();
        } else {
            String sdCardPath = getStoragePath(context);
            if (sdCardPath == null) {
                ret = null;
            } else {
                ret = new File(sdCardPath);
            }
        }

        return ret;
    }

    public static String getStoragePath(Context context) {
        // Sources are tried in order: REMOVABLE_STORAGE_PATH, then SECONDARY_STORAGE on the models
        // hasSecondaryStorageEnv accepts, then StorageManager; the literal "undefine" counts as
        // unset at every step.
        String sdCardPath = System.getenv("REMOVABLE_STORAGE_PATH");
        if (sdCardPath == null || "undefine".equals(sdCardPath)) {
            if (hasSecondaryStorageEnv()) {
                sdCardPath = System.getenv("SECONDARY_STORAGE");
            }
        }
        if (sdCardPath == null || "undefine".equals(sdCardPath)) {
            sdCardPath = findRemovablePath(context);
        }
        if (sdCardPath != null && !sdCardPath.equals("undefine")) {
            File file = new File(sdCardPath);
            // A candidate is returned only if it names an existing directory.
            if (file.isDirectory() && file.exists()) {
                return sdCardPath;
            }
        }
        return null;
    }

    public static File getPrimaryStorageDir() {
        File ret;
        // Null when the primary external storage is removable, since getExternalDir reports that
        // case.
        if (Environment.isExternalStorageRemovable()) {
            ret = null;
        } else {
            ret = Environment.getExternalStorageDirectory();
        }

        return ret;
    }

    public static boolean hasRemovableSecondary(Context context) {
        boolean hasRemovableSecondary = false;

        // Before Nougat this always reports false; from Nougat on only a removable, non-primary
        // volume counts.
        if (MessageUtil.isNougatOrLater()) {
            StorageManager manager = context.getSystemService(StorageManager.class);
            List<StorageVolume> volumes = manager.getStorageVolumes();
            for (StorageVolume volume : volumes) {
                if (volume.isRemovable() && !volume.isPrimary()) {
                    hasRemovableSecondary = true;
                    break;
                }
            }
        }

        return hasRemovableSecondary;
    }

    public static boolean hasUriPermission(Context context, Uri uri) {
        boolean hasUriPermission = false;
        // False unless MessageUtil.isEnabled() holds and the uri is non-null; the read and write
        // grant flags are passed combined to PermissionUtil.
        if (MessageUtil.isEnabled()) {
            if (uri == null) {
                return false;
            }

            if (PermissionUtil.hasUriPermission(context, uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION)) {
                hasUriPermission = true;
            }
        }

        return hasUriPermission;
    }

    public static boolean isStorageAvailable() {
        String state = Environment.getExternalStorageState();
        // A read-only mount counts as available, while isStorageMounted accepts only a writable
        // mount.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public static boolean canWriteFile(File dir) {
        boolean canWrite;
        if (dir == null) {
            return false;
        }
        // For the primary external directory itself, writability follows the mount state; any
        // other directory is asked through File.canWrite, and null gives false.
        if (Environment.getExternalStorageDirectory().getAbsolutePath().equals(dir.getAbsolutePath())) {
            canWrite = isStorageMounted();
        } else {
            canWrite = dir.canWrite();
        }
        return canWrite;
    }

    private static boolean hasSecondaryStorageEnv() {
        return MessageUtil.isModel402HW() || MessageUtil.isModelSMT231Or403SC() || MessageUtil.isDevice402ZT();
    }
}
