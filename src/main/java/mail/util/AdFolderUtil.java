/*
 * Manages a special mail folder with the fixed id -6 and the rule attached to it, and classifies
 * messages for it. syncAdFolder compares isAdBuild with whether that folder row exists. It then
 * either inserts the folder plus a rule pointing at it, or deletes the rule, moves the folder's
 * messages to folder -1 and deletes the folder, all as one provider batch. updateAdFolderAsync
 * runs that sync on a new thread. The remaining helpers map folder types to fixed code strings,
 * test sender addresses and run the -6 folder's rules against a single message.
 */
package mail.util;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.ArrayList;

import app.prefs.ProfileSettingManager;
import app.rule.RuleManager;
import jp.norvemex.mb.mail.db.MessageDbWrapper;
import jp.norvemex.mb.mail.provider.MailContract.Folder;
import jp.norvemex.mb.mail.provider.MailContract.Message2;
import jp.norvemex.mb.mail.provider.MailContract.Rules;

public class AdFolderUtil {

    /**
     * Created lazily on the first isAdsEnabled call and kept for the process, built with the
     * context of that first call.
     */
    private static ProfileSettingManager prefs;

    /**
     * Returns immediately with no completion signal; any provider failure is only logged inside
     * syncAdFolder.
     */
    public static void updateAdFolderAsync(final Context context) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                syncAdFolder(context);
            }
        });
        thread.start();
    }
    public static String getFolderCode(Context context, MessageDbWrapper msg) {
        // Folder type comes from FolderCache. Types 1 and 2 each get their own code, and every
        // other type falls back to the default code.
        int type = FolderCache.getFolderType(context, msg.folderId);
        switch (type) {
            case 1:
                return "1042378";
            case 2:
                return "1042374";
            default:
                return "1000000";
        }
    }

    public static boolean hasAdFolder(Context context) {
        ContentResolver resolver = context.getContentResolver();
        String[] projection = { "_id" };
        String selection = "_id = -6";
        // Existence is tested by selecting _id -6 in the folder table; a null cursor is treated as
        // "no folder", and the cursor is closed in finally.
        Cursor cursor = resolver.query(Folder.contentUri, projection, selection, null, null);
        if (cursor != null) {
            try {
                return cursor.getCount() > 0;
            } finally {
                cursor.close();
            }
        }
        return false;
    }

    public static boolean isAdBuild() {
        // Returns true unconditionally; syncAdFolder reads it to choose between the add and remove
        // branches.
        return true;
    }

    public static boolean isAdsEnabled(Context context) {
        if (prefs == null) {
            prefs = new ProfileSettingManager(context);
        }
        return prefs.isAdsDisplay();
    }

    public static boolean isCarrierAddress(String fAddress) {
        if (fAddress.toLowerCase().matches(".*\\@(.*\\.)*mb\\.carrier\\.example$") == true
                || fAddress.toLowerCase().matches(".*\\@(.*\\.)*my\\.carrier\\.example$") == true) {
            return true;
        }
        if (TextUtils.equals(fAddress, "SoftBank")) {
            return true;
        }
        return false;
    }

    /**
     * returns true if one of the addresses is a notice sender address.
     */
    public static boolean containsOshiraseAddress(ArrayList<String> fAddress) {
        for (String addr : fAddress) {
            // Each entry is compared case-insensitively with three fixed notice senders; null
            // entries never match and an empty list gives false.
            if ("mail_pr@oshirasemail.mb.carrier.example".equalsIgnoreCase(addr) == true ||
                    "mail_pr@oshirasemail.mb.carrier-co.example".equalsIgnoreCase(addr) == true ||
                    "sp@oshirasemail.mb.carrier.example".equalsIgnoreCase(addr) == true) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAdRelated(Context context, long folderId, ArrayList<String> fAddress) {
        // Type 2 folders always count; type 1 counts only when no sender is a notice address, e.g.
        // type 1 with one notice sender gives false.
        int type = FolderCache.getFolderType(context, folderId);
        return type == 2 ||
                (type == 1 && containsOshiraseAddress(fAddress) != true);
    }

    public static void moveToAdFolder(Context context, MessageDbWrapper msg) {
        // Apply the rules of the AD folder (-6) to the message.
        RuleManager manager = RuleManager.getInstance(context);
        ArrayList<Long> list = new ArrayList<Long>(1);
        list.add(Long.valueOf(-6L));
        manager.matchRules(list, msg);
    }

    public static void syncAdFolder(Context context) {
        ContentResolver resolver = context.getContentResolver();
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        // When the build flag and the folder's presence already agree, no operation is queued and
        // the provider is not touched.
        if (AdFolderUtil.isAdBuild() == true &&
                AdFolderUtil.hasAdFolder(context) == false) {
            // Ad supported and not already added
            MailLog.logDebug("Advertisement", "Add AD folder support");
            // Add Ad folder
            Long folderId = -6L;
            ContentValues values = new ContentValues(4);
            // The id is set explicitly so that hasAdFolder and the removal branch can find the row
            // by -6.
            values.put("_id", folderId);
            values.put("unreadCount", 0);
            values.put("sortOrder", 1073741824);
            values.put("folderType", 1);
            ops.add(ContentProviderOperation.newInsert(Folder.contentUri).withValues(values)
                    .build());

            // Add Ad rule
            values = new ContentValues(2);
            // The rule row links rule type 4 to folder -6; the removal branch deletes it by the
            // same ruler_folderId.
            values.put("ruler_folderId", folderId);
            values.put("ruler_type", 4);
            ContentProviderOperation.Builder builder =
                    ContentProviderOperation.newInsert(Rules.contentUri).withValues(values);
            ops.add(builder.build());
        } else if (AdFolderUtil.isAdBuild() == false &&
                AdFolderUtil.hasAdFolder(context) == true) {
            MailLog.logDebug("Advertisement", "Remove AD folder support");
            // Remove ad rule, move all ad messages to the top, remove ad folder
            // Delete the rule.
            ops.add(ContentProviderOperation.newDelete(Rules.contentUri)
                    .withSelection("ruler_folderId = -6", null)
                    .build());

            // Move all messages in AD folder to the top folder.
            ops.add(ContentProviderOperation.newUpdate(Message2.allMessageUri)
                    .withValue("folderId", -1L)
                    .withSelection("folderId = -6", null)
                    .build());

            // Finally delete the folder
            Uri uri = Uri.withAppendedPath(Folder.contentUri, String.valueOf(-6L));
            // Queued after the message move so that no message is left with a folderId pointing at
            // the deleted folder.
            ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(uri);
            ops.add(builder.build());
        }

        // Update provider if necessary
        if (ops.size() > 0) {
            try {
                // Failures are logged and swallowed; since hasAdFolder rereads the table, the next
                // sync simply tries again.
                resolver.applyBatch("decoremail", ops);
            } catch (RemoteException e) {
                MailLog.logError("Advertisement", "Updating db failed for RemoteException");
            } catch (OperationApplicationException e) {
                MailLog.logError("Advertisement", "Updating db failed for " +
                        "OperationApplicationException");
            }
        }

    }
}
