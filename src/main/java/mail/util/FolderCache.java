/*
 * Keeps a process-wide map from folder id to folder type and fills it from the folder content
 * provider. It also offers helpers for folder names, user folder sort order, duplicate-name checks
 * and a generic error dialog. The map is loaded lazily: putFolderType and getFolderType call
 * reload when it is empty, while countFolderType and containsFolder read it as it stands. Every
 * method that touches the map is synchronized on the class, so none of them sees reload's
 * clear-and-refill half done. Duplicate-name checks and sort-order computation query the provider
 * directly rather than the cache.
 */
package mail.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Set;

import app.resources2.ResourceManager;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.provider.MailContract;

public class FolderCache {

    // folder id -> folder type
    private static final HashMap<Long, Integer> folderTypes = new HashMap<>();

    public static synchronized void putFolderType(Context context, long id, int type) {
        HashMap<Long, Integer> map = FolderCache.folderTypes;
        // Loading before the put matters: if the new entry went into an empty map first, the map
        // would look loaded and later lookups would skip reload, leaving every other folder
        // missing.
        if (map.size() == 0) {
            reload(context);
        }
        map.put(id, type);
    }

    public static Dialog createErrorDialog(Context context, String errorMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(ResourceManager.getDrawableId("alert_dialog_icon"));
        builder.setTitle(R.string.alert_dialog_title);
        builder.setMessage(errorMessage);
        builder.setNeutralButton(R.string.alert_dialog_ok, null);
        return builder.create();
    }

    /**
     * Ids -1, -2 and -6 map to fixed localized names from resources; any other id is looked up in
     * the folderName column of its row, and the result is null when the query yields no cursor or
     * no row.
     */
    public static String getFolderName(Context context, long id) {
        int strId;
        if (id == -1) {
            strId = R.string.inbox_main_folder;
        } else if (id == -2) {
            strId = R.string.sent_main_folder;
        } else if (id == -6) {
            strId = R.string.ad_inbox_folder;
        } else {
            String[] projection = {
                    "folderName"
            };
            Uri uri = ContentUris.withAppendedId(MailContract.Folder.contentUri, id);
            ContentResolver cr = context.getContentResolver();
            Cursor c = cr.query(uri, projection, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        return c.getString(0);
                    }
                } finally {
                    c.close();
                }
            }
            return null;
        }
        return context.getString(strId);
    }

    /**
     * Reads only what is already cached and never triggers a load, so it returns 0 for every type
     * before the first reload.
     */
    public static synchronized int countFolderType(int folderType) {
        int count = 0;
        HashMap<Long, Integer> map = FolderCache.folderTypes;
        Set<Long> keySet = map.keySet();
        for (long key : keySet) {
            if (map.get(key) == folderType) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns one more than the highest sortOrder among folders of this type with positive ids, or
     * 1 when there are none; for example, existing orders 3 and 7 give 8.
     */
    public static int nextUserFolderOrder(Context context, int folderType) {
        int sortOrder = 1;
        String selection = "folderType= ? and _id > ? ";
        String[] selectionArgs = {
                String.valueOf(folderType),
                "0"
        };
        String sortOrderDesc = "sortOrder desc";
        Cursor c = context.getContentResolver().query(MailContract.Folder.contentUri, null,
                selection, selectionArgs, sortOrderDesc);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    int index = c.getColumnIndex("sortOrder");
                    int maxOrder = c.getInt(index);
                    sortOrder = maxOrder + 1;
                }
            } finally {
                c.close();
            }
        }

        // Rejects any result outside 1..1073741823 inclusive, such as when the stored maximum
        // already sits at the upper bound.
        if (!isLegalUserFolderOrder(sortOrder)) {
            throw new IllegalStateException(sortOrder + "is not a legal user folder order.");
        }
        return sortOrder;
    }

    public static synchronized int getFolderType(Context context, long id) {
        HashMap<Long, Integer> map = FolderCache.folderTypes;
        if (map.size() == 0) {
            reload(context);
        }
        // An uncached id falls back to type 1 for id -6 in ad builds and to 0 otherwise, so
        // callers cannot tell an unknown id from a type-0 folder.
        Integer v = map.get(id);
        if (v != null) {
            return v.intValue();
        } else if (AdFolderUtil.isAdBuild() && id == -6) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * The reserved main-folder check applies only to types 1 and 2 and ignores case and
     * surrounding spaces. The database check compares the raw name exactly, so "Work " and "Work"
     * count as different names.
     */
    public static boolean isFolderNameUsed(Context context, CharSequence folderName, int folderType) {
        String mainFolderName = "";
        switch (folderType) {
            case 1:
                mainFolderName = context.getString(R.string.inbox_main_folder);
                break;
            case 2:
                mainFolderName = context.getString(R.string.sent_main_folder);
                break;
        }
        if (mainFolderName.equalsIgnoreCase(folderName.toString().trim())) {
            return true;
        }

        String selection = "folderType =? and folderName =? ";
        String[] selectionArgs = {
                String.valueOf(folderType),
                folderName.toString()
        };
        Cursor c = context.getContentResolver().query(MailContract.Folder.contentUri,
                null, selection, selectionArgs, null);
        if (c != null) {
            try {
                // Any matching row means the name is taken within this type; the same name under
                // another type does not conflict.
                if (c.getCount() > 0) {
                    return true;
                }
            } finally {
                c.close();
            }
        }
        return false;
    }

    /**
     * Does not load the cache, so it returns false before the first reload even for folders that
     * exist.
     */
    public static synchronized boolean containsFolder(long id) {
        return FolderCache.folderTypes.containsKey(id);
    }

    private static boolean isLegalUserFolderOrder(int order) {
        if (order >= 1) {
            if (order <= 1073741823) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Clearing first removes folders deleted from the provider; if the query returns no cursor the
     * map stays empty and the next lazy lookup tries again.
     */
    public static synchronized void reload(Context context) {
        FolderCache.folderTypes.clear();
        String[] projection = new String[]{
                "_id",
                "folderType"
        };
        Cursor c = context.getContentResolver().query(MailContract.Folder.contentUri,
                projection, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    FolderCache.folderTypes.put(c.getLong(0), c.getInt(1));
                }
            } finally {
                c.close();
            }

            // Outside ad builds the -6 entry is dropped, so getFolderType falls back to 0 for it.
            if (!AdFolderUtil.isAdBuild()) {
                FolderCache.folderTypes.remove(Long.valueOf(-6));
            }
        }
    }

    public static synchronized void removeFolderType(long id) {
        FolderCache.folderTypes.remove(id);
    }
}
