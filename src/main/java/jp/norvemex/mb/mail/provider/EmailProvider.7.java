package jp.norvemex.mb.mail.provider;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import mail.util.GroupAddressCache;
import mail.util.MessageUtil;
import app.resources2.ResourceManager;
import app.rule.RuleManager;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.db.MessageDbWrapper;
import jp.norvemex.mb.mail.ui.PictogramManager;

import v4.ImportException;

public class EmailProvider extends ContentProvider {
    public static final Uri CONTENT_URI = Uri.parse("content://decoremail");

    /**
     * Passed to updateThreadFlags after threads are merged, so the surviving thread's flags are
     * recomputed from its full set of messages.
     */
    private static final ChangeFlags ALL_CHANGED = new ChangeFlags(true, null);

    private SQLiteDatabase database;

    private static HashMap<String, String> messageProjectionMap;
    private static HashMap<String, String> extAppMessageProjectionMap;
    private static HashMap<String, String> addressProjectionMap;
    private static HashMap<String, String> folderProjectionMap;
    private static HashMap<String, String> canonicalProjectionMap;
    private static HashMap<String, String> groupProjectionMap;

    private static final String[] TABLE_NAMES = new String[]{
        "Message",
        "Attachment",
        "Body",
        "ServerStorag",
        "Address",
        "RecentRecipient",
        "Folder",
        "Threads",
        "recent_pictograms",
        "CanonicalAddress",
        "DeliveryReport",
        "Rules",
        "Template",
        "MailGroup",
        "GroupAddressMap",
        "IndividualRingtone",
        "MyEmoji",
        "DecorePicture",
        "SecretAddress"
    };

    private boolean initialized = false;

    private class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Maps an old folder _id to the Folder _id it became in this database. Filled by
         * migrateFolders.
         */
        private HashMap<Long, Long> idMap = new HashMap<Long, Long>();
        /**
         * Set when storage runs out during migration. Every per-row loop checks it and stops, and
         * migrateOldMmsSmsDatabase then keeps the old file and parts.
         */
        boolean cancelled = false;
        private Context context;

        /**
         * Two pairs are equal when both the group id and the address id match.
         * updateGroupAddressMap depends on this through ArrayList.contains.
         */
        private class GroupAddressPair {
            public long first;
            public long addressId;
            @Override
            public boolean equals(Object o) {
                boolean ret = false;
                if (o instanceof GroupAddressPair) {
                    GroupAddressPair temp = (GroupAddressPair) o;
                    ret = this.first == temp.first && this.addressId == temp.addressId;
                }
                return ret;
            }
        }

        /**
         * Equality compares only address and groupType, never threadId. Keys for different threads
         * with the same recipients and type therefore count as equal.
         */
        private class CompositeKey {
            public long threadId;
            public String address;
            public int groupType;
            @Override
            public boolean equals(Object o) {
                boolean ret = false;
                if (o != null && o instanceof CompositeKey) {
                    CompositeKey temp = (CompositeKey) o;
                    ret = TextUtils.equals(this.address, temp.address) && this.groupType == temp.groupType;
                }
                return ret;
            }
            /**
             * Leaves out threadId, matching equals, so equal keys from this helper fall into the
             * same HashMap entry. mergeDuplicateThreads depends on that.
             */
            @Override
            public int hashCode() {
                final int prime = 31;
                int result = 1;
                result = prime * result + DatabaseHelper.this.hashCode();
                result = prime * result + ((address == null) ? 0 : address.hashCode());
                result = prime * result + groupType;
                return result;
            }
            private DatabaseHelper getOuterType() {
                return DatabaseHelper.this;
            }
        }

        /**
         * The progress number counts from 1, so the last row reports total of total.
         */
        private void sendProgressBroadcast(String action, int progress, int total) {
            Intent intent = new Intent("jp.norvemex.mb.mail.provider.PREINSTALL_COPY_OLD_DATA_PROCESS");
            intent.putExtra("migrate_message", context.getString(R.string.migrate_database_message, action, progress, total));
            // On Android 14 and later, naming the package limits delivery to this app's own
            // receivers.
            if (MessageUtil.isAndroid14OrLater()) {
                intent.setPackage(context.getPackageName());
            }
            context.sendBroadcast(intent);
        }

        // Throws when the update state reports that there is no room left for the migration.
        private void checkStorageSpace() throws ImportException {
            final long free = MessageUtil.getUpdateState(EmailProvider.this.getContext());
            if (free == 2L) {
                throw new ImportException();
            }
        }

        /**
         * Copies every old rule of folder oldGroupId into Rules under groupId, always with
         * ruler_type 0.
         */
        private void migrateRules(SQLiteDatabase db, SQLiteDatabase oldDb, long groupId, long oldGroupId) {
            Cursor cursor = oldDb.query("rule", null, "rule_folder_id = " + oldGroupId, null, null, null, null);
            if (cursor != null) {
                boolean saveFlg = false;
                try {
                    while (cursor.moveToNext()) {
                        String addr  = cursor.getString(cursor.getColumnIndex("rule_recipients_address"));
                        ContentValues values = new ContentValues(3);
                        values.put("ruler_folderId", groupId);
                        values.put("ruler_type", 0);
                        values.put("rule_recipients_address", addr);
                        long result = db.insert("Rules", "", values);
                        // insert returns -1 on failure. Only a row that was actually stored
                        // counts.
                        if (result != -1) {
                            saveFlg = true;
                        }
                    }
                } finally {
                    cursor.close();
                }
                // Rules are reloaded only if at least one row went in, so a folder with no rules
                // costs no reload.
                if (saveFlg) {
                    RuleManager.getInstance(context).loadRules();
                }
            }
        }

        private void updateCanonicalAddressTypes(SQLiteDatabase newDb) {
            ContentValues values = new ContentValues(1);
            values.put("mime_type", 0);
            newDb.update("CanonicalAddress", values, "mime_type != 0", null);
            values.put("mime_type", 1);
            newDb.update("CanonicalAddress", values, "address is not null and address like '%@%'", null);
        }

        // Copies the data of the old mmssms.db into this database and removes the old file afterwards.
        private void migrateOldMmsSmsDatabase(SQLiteDatabase newDb) {
            File oldDatabaseFile = EmailProvider.this.getContext().getDatabasePath("mmssms.db");
            // Without the old file there is nothing to migrate, and nothing gets deleted.
            if (!oldDatabaseFile.exists()) {
                return;
            }
            SQLiteDatabase oldDb = null;
            Cursor oldCursor = null;
            Cursor msgCursor = null;
            try {
                // The old database is only read. It is removed further down, and only after a run
                // that was not cancelled.
                oldDb = SQLiteDatabase.openDatabase(EmailProvider.this.getContext().getDatabasePath("mmssms.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);

                // Each step below calls checkStorageSpace per row. Low storage in any of them
                // jumps straight to the catch block and skips everything after it, including
                // updateSnippets.
                migrateRecentRecipients(newDb , oldDb);
                migratePictograms(newDb, oldDb);
                migrateFolders(newDb, oldDb);
                // Type 2 messages go with the sms rows and type 1 messages with the pdu rows.
                ArrayList<MessageDbWrapper> lWrapper = loadMessagesOfType(newDb, 2);
                ArrayList<MessageDbWrapper> list = loadMessagesOfType(newDb, 1);

                msgCursor = oldDb.query("sms", null, null, null, null, null, null);
                if (msgCursor != null) {
                    int count = msgCursor.getCount();
                    int progress = 1;
                    while (msgCursor.moveToNext()) {
                        if (cancelled) {
                            break;
                        }
                        checkStorageSpace();
                        integrateSms(newDb, oldDb, msgCursor, lWrapper, false);
                        sendProgressBroadcast(context.getString(R.string.menu_compose_new_sms), progress, count);
                        progress++;
                    }
                }
                oldCursor = oldDb.query("pdu", null, null, null, null, null, null);
                if (oldCursor != null) {
                    int count = oldCursor.getCount();
                    int progress = 1;
                    while (oldCursor.moveToNext()) {
                        if (cancelled) {
                            break;
                        }
                        checkStorageSpace();
                        integrateMms(newDb, oldDb, oldCursor, list, false);
                        sendProgressBroadcast(ResourceManager.getString("menu_compose_new_email"), progress, count);
                        progress++;
                    }
                }
                updateSnippets(newDb);
                EmailProvider.this.refreshThreadsAfterUpgrade(newDb);
            } catch (ImportException e) {
                Intent intent = new Intent("jp.norvemex.mb.mail.provider.PREINSTALL_COPY_OLD_DATA_LOW_STORAGE");
                if (MessageUtil.isAndroid14OrLater()) {
                    intent.setPackage(EmailProvider.this.getContext().getPackageName());
                }
                EmailProvider.this.getContext().sendBroadcast(intent);
                cancelled = true;
            } finally {
                if(msgCursor != null) {
                    msgCursor.close();
                }
                if(oldCursor != null) {
                    oldCursor.close();
                }
                if(oldDb != null && oldDb.isOpen()) {
                    oldDb.close();
                }
            }
            // A cancelled run leaves the old data in place. Only a full run deletes it.
            if (cancelled) {
                return;
            }
            oldDatabaseFile.delete();

            deleteOldParts();
        }

        /**
         * Every positive _id gets type 0x01. Only the ids -1, -2 and -3 get their own type; any
         * other negative id is left as it was.
         */
        private void updateFolderTypes(SQLiteDatabase newDb) {
            ContentValues values = new ContentValues(1);
            values.put("folderType", 0x01);
            newDb.update("Folder", values, "_id > 0", null);
            values.put("folderType", 0x01);
            newDb.update("Folder", values, "_id= -1", null);
            values.put("folderType", 0x02);
            newDb.update("Folder", values, "_id= -2", null);
            values.put("folderType", 0x03);
            newDb.update("Folder", values, "_id= -3", null);
        }

        private void migratePictograms(SQLiteDatabase newDb, SQLiteDatabase oldDb) throws ImportException {
            // A text not found in the carrier map is stored with a null icon_id.
            HashMap<String, Integer> messageHashMap = PictogramManager.getCarrierMap();
            Set<String> set = new HashSet<String>();
            Cursor cursor2 = null;
            try {
                // Texts already in the new table are collected first so the old rows do not add
                // them a second time.
                cursor2 = newDb.query("recent_pictograms", new String[]{"icon_text"}, null, null, null, null, null);
                if (cursor2 != null) {
                    while (cursor2.moveToNext()) {
                        set.add(cursor2.getString(0));
                    }
                }
            } finally {
                if (cursor2 != null) {
                    cursor2.close();
                }
            }

            Cursor cursor = oldDb.query("recent_pictograms", new String[] {
                "icon_text",
                "group_id",
                "last_used_time"
            }, null, null, null, null, null);
            try {
                if (cursor != null) {
                    int total = cursor.getCount();
                    int progress = 1;
                    while (cursor.moveToNext()) {
                        checkStorageSpace();
                        if (cancelled) {
                            break;
                        }
                        String text = cursor.getString(0);
                        if (!set.contains(text)) {
                            ContentValues values = new ContentValues(4);
                            Integer carrierType = messageHashMap.get(text);
                            values.put("icon_id", carrierType);
                            values.put("icon_text", text);
                            values.put("group_id", cursor.getInt(1));
                            values.put("last_used_time", cursor.getLong(2));
                            newDb.insert("recent_pictograms", "", values);
                        }
                        sendProgressBroadcast(context.getString(R.string.recent_used_pictograms), progress, total);
                        progress++;
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        /**
         * Moves each group membership from oldAddressId to newAddressId. If the group already
         * holds newAddressId, the old row is deleted instead, so no group lists the same address
         * twice.
         */
        private void updateGroupAddressMap(SQLiteDatabase newDb, long oldAddressId, long newAddressId, ArrayList<GroupAddressPair> gap, ArrayList<Long> removedGroupIds) {
            Iterator<GroupAddressPair> pairs = gap.iterator();
            while (pairs.hasNext()) {
                GroupAddressPair pair = pairs.next();
                if (pair.addressId != oldAddressId ) {
                    continue;
                }
                GroupAddressPair testPair = new GroupAddressPair();
                testPair.first = pair.first;
                testPair.addressId = newAddressId;
                // Relies on GroupAddressPair.equals, which matches on group id and address id.
                if (gap.contains(testPair)) {
                    // Removing through the iterator keeps the loop over gap valid.
                    pairs.remove();
                    newDb.delete("GroupAddressMap", "group_id=" + pair.first + " and address_id=" + oldAddressId, null);
                } else {
                    pair.addressId = newAddressId;
                    ContentValues addressMap = new ContentValues(1);
                    addressMap.put("address_id", newAddressId);
                    newDb.update("GroupAddressMap", addressMap, "group_id=" + pair.first + " and address_id=" + oldAddressId, null);
                }
                // Each touched group is recorded only once, for the later removeEmptyGroups pass.
                if (!removedGroupIds.contains(pair.first)) {
                    removedGroupIds.add(pair.first);
                }
            }
        }

        private void migrateRecentRecipients(SQLiteDatabase newDb, SQLiteDatabase oldDb) throws ImportException {
            Set<String> set = new HashSet<String>();
            Cursor cursor2 = null;
            try {
                cursor2 = newDb.query("RecentRecipient", new String[]{"phone_number"}, null, null, null, null, null);
                if (cursor2 != null) {
                    while (cursor2.moveToNext()) {
                        set.add(cursor2.getString(0));
                    }
                }
            } finally {
                if (cursor2 != null) {
                    cursor2.close();
                }
            }

            Cursor cursor = oldDb.query("recent_recipients", new String[] {
                "phone_number",
                "last_used_time"
            }, null, null, null, null, null);
            try {
                if (cursor != null) {
                    int total = cursor.getCount();
                    int progress = 1;
                    while (cursor.moveToNext()) {
                        checkStorageSpace();
                        if (cancelled) {
                            break;
                        }
                        String text = cursor.getString(0);
                        if (!set.contains(text)) {
                            ContentValues values = new ContentValues(2);
                            values.put("phone_number", text);
                            values.put("last_used_time", cursor.getInt(1));
                            newDb.insert("RecentRecipient", "", values);
                        }
                        sendProgressBroadcast(context.getString(R.string.recent_used_recipients), progress, total);
                        progress++;
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        /**
         * With area set, every group found in gap is checked, not just the ones touched so far.
         */
        private void removeEmptyGroups(SQLiteDatabase newDb, ArrayList<GroupAddressPair> gap, ArrayList<Long> removedGroupIds, boolean area) {
            HashSet<Long> ids = collectGroupIds(gap);
            HashMap<Long, String> map = mapAddressesByThread(ids, gap);

            if (area) {
                removedGroupIds.clear();
                removedGroupIds.addAll(ids);
            }

            for (Long groupId : removedGroupIds) {
                long id = groupId;
                boolean clearFlg = hasDuplicateEntry(map, ids, id);

                if ( clearFlg ) {
                    newDb.beginTransaction();
                    try {
                        newDb.delete("MailGroup", "_id=" + id, null);
                        newDb.setTransactionSuccessful();
                        GroupAddressCache.getInstance(context).removeGroup(id);
                        // Dropping the group from ids and map means the checks for the remaining
                        // groups no longer count it.
                        ids.remove(id);
                        map.remove(id);

                        EmailProvider.this.getContext().getContentResolver().notifyChange(MailContract.Group.securityContentUri, null);
                    } finally {
                        newDb.endTransaction();
                    }
                }
            }
        }

        /**
         * Reuses an existing Folder with the same name, or inserts one with sortOrder set to the
         * old folder_index. It also fills idMap and copies the rules of each folder.
         */
        private void migrateFolders(SQLiteDatabase newDb, SQLiteDatabase oldDb) throws ImportException {
            HashMap<String, Long> newGroupIdByName;

            newGroupIdByName = new HashMap<String, Long>();
            Cursor cursor = newDb.query("Folder", new String[] {"_id", "folderName"}, null, null, null, null, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        newGroupIdByName.put(cursor.getString(1), cursor.getLong(0));
                    }
                } finally {
                    cursor.close();
                }
            }

            Cursor folderCursor = null;
            // An old database without a folder table is treated as having no folders.
            try {
                folderCursor = oldDb.query("folder", null, null, null, null, null, null);
            } catch (SQLiteException e) {
                folderCursor = null;
            }
            if (folderCursor != null) {
                try {
                    int total = folderCursor.getCount();
                    int progress = 1;
                    while (folderCursor.moveToNext()) {
                        checkStorageSpace();
                        if (cancelled) {
                            break;
                        }
                        long id = folderCursor.getLong(folderCursor.getColumnIndex("_id"));
                        String name = folderCursor.getString(folderCursor.getColumnIndex("folder_name"));
                        int type = folderCursor.getInt(folderCursor.getColumnIndex("folder_index"));
                        // Rows with folder_index 0 are skipped. They get no idMap entry and no
                        // rules, but still advance the progress count.
                        if (type != 0) {
                            // The lookup is by name. If several existing folders share a name, the
                            // last one read wins.
                            Long newFolderId = newGroupIdByName.get(getFolderNameOrDefault(name, type));
                            if (newFolderId == null) {
                                ContentValues groupValues = new ContentValues(2);
                                groupValues.put("folderName", getFolderNameOrDefault(name, type));
                                groupValues.put("sortOrder", type);
                                newFolderId = newDb.insert("Folder", "", groupValues);
                            }
                            idMap.put(id, newFolderId);
                            migrateRules(newDb, oldDb, newFolderId, id);
                        }
                        sendProgressBroadcast(context.getString(R.string.user_folder), progress, total);
                        progress++;
                    }
                } finally {
                    folderCursor.close();
                }
            }
        }

        /**
         * Leaves wrapper.threadId unchanged when getOrCreateThreadId returns no cursor or no row.
         */
        private void assignThreadId(SQLiteDatabase newDb, MessageDbWrapper wrapper) {
            Set<String> addrs = wrapper.getRecipientAddresses(context);
            ArrayList<String> addrList = new ArrayList<String>();
            for (String addr : addrs) {
                addrList.add(addr);
            }
            Cursor cursor = EmailProvider.this.getOrCreateThreadId(newDb, addrList, wrapper.folderId == -5L);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        wrapper.threadId = cursor.getLong(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        /**
         * Same reset-then-set order as the CanonicalAddress types. Rows with an '@' also get
         * refined_number copied from phone_number.
         */
        private void updateRecentRecipientTypes(SQLiteDatabase newDb) {
            ContentValues values = new ContentValues(1);
            values.put("mime_type", 0);
            newDb.update("RecentRecipient", values, "mime_type !=  0", null);
            newDb.execSQL("UPDATE RecentRecipient SET refined_number = phone_number, mime_type = 1 where phone_number is not null and phone_number like '%@%'");
        }

        private void deleteOldParts() {
            // getDir creates the directory when it is missing, so an empty directory may be
            // created here only to be deleted.
            File partsDir = context.getDir("parts", Context.MODE_PRIVATE);
            if (partsDir == null) {
                return;
            }
            File[] listFiles = partsDir.listFiles();
            if (listFiles != null) {
                // Only the entries directly inside the directory are removed. File.delete does not
                // remove a directory that still has contents.
                for (File file : listFiles) {
                    file.delete();
                }
            }
            partsDir.delete();
        }

        // Moves the messages of threads that share recipients and type into the first such thread.
        private void mergeDuplicateThreads(SQLiteDatabase newDb, ArrayList<CompositeKey> threads) {
            HashMap<CompositeKey, Set<Long>> seen = new HashMap<CompositeKey, Set<Long>>();
            ArrayList<Integer> toDelete = new ArrayList<Integer>();
            for (int i = 0; i < threads.size(); i++) {
                CompositeKey key = threads.get(i);
                // An equal key is already in the map, so this thread is a duplicate. Its id joins
                // the set of the key seen first, and that key's threadId is the thread that
                // survives.
                if (seen.containsKey(key)) {
                    seen.get(key).add(key.threadId);
                    // Adding at index 0 keeps the indices in descending order. Later positions are
                    // then removed first and earlier indices stay valid. For example, duplicates
                    // at 2 and 5 are removed as 5, then 2.
                    toDelete.add(0, i);
                } else {
                    seen.put(key, new HashSet<Long>());
                }
            }

            if (toDelete.size() > 0) {
                for (Integer i : toDelete) {
                    // intValue selects remove(int index); passing the Integer itself would call
                    // remove(Object).
                    threads.remove(i.intValue());
                }
            }

            Iterator<CompositeKey> iterator = seen.keySet().iterator();
            while (iterator.hasNext()) {
                CompositeKey key = iterator.next();
                Set<Long> newThreads = seen.get(key);
                if (newThreads.size() <= 0) {
                    continue;
                }

                ContentValues values = new ContentValues(1);
                values.put("threadId", key.threadId);
                String where1 = "threadId" + buildInClause(newThreads);
                String where2 = "_id" + buildInClause(newThreads);
                // The messages are moved and the duplicate Threads rows deleted in one
                // transaction. A failure therefore leaves no messages pointing at a deleted
                // thread.
                newDb.beginTransaction();
                try {
                    newDb.update("Message", values, where1, null);
                    newDb.delete("Threads", where2, null);
                    EmailProvider.this.updateThreadFlags(newDb, key.threadId, ALL_CHANGED);
                    newDb.setTransactionSuccessful();
                    EmailProvider.this.getContext().getContentResolver().notifyChange(MailContract.Message2.allSecurityMessageUri, null);
                } finally {
                    newDb.endTransaction();
                }
            }
        }

        /**
         * IF EXISTS lets this run on a schema that is only partly created.
         */
        private void dropAllTables(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS Mailbox");
            db.execSQL("DROP TABLE IF EXISTS Attachment");
            db.execSQL("DROP TABLE IF EXISTS Message");
            db.execSQL("DROP TABLE IF EXISTS Body");
            db.execSQL("DROP TABLE IF EXISTS ServerStorag");
            db.execSQL("DROP TABLE IF EXISTS Address");
            db.execSQL("DROP TABLE IF EXISTS RecentRecipient");
            db.execSQL("DROP TABLE IF EXISTS Folder");
            db.execSQL("DROP TABLE IF EXISTS Threads");
            db.execSQL("DROP TABLE IF EXISTS CanonicalAddress");
            db.execSQL("DROP TABLE IF EXISTS recent_pictograms");
            db.execSQL("DROP TABLE IF EXISTS DeliveryReport");
            db.execSQL("DROP TABLE IF EXISTS Rules");
            db.execSQL("DROP TABLE IF EXISTS Template");
            db.execSQL("DROP TABLE IF EXISTS MailGroup");
            db.execSQL("DROP TABLE IF EXISTS GroupAddressMap");
            db.execSQL("DROP TABLE IF EXISTS IndividualRingtone");
            db.execSQL("DROP TABLE IF EXISTS MyEmoji");
            db.execSQL("DROP TABLE IF EXISTS DecorePicture");
        }

        /**
         * Replaces oldId with newId in each thread's recipient_ids, both in the database and in
         * the in-memory keys.
         */
        private void replaceRecipientInThreads(SQLiteDatabase newDb, long oldId, long newId, ArrayList<CompositeKey> cAll, ArrayList<CompositeKey> cThreads) {
            for (CompositeKey key : cAll) {
                HashSet<Long> recids = parseIdSet(key.address);
                boolean exist = recids.contains(oldId);
                if (exist) {
                    // The set drops duplicates. For example, recipients {3, 7} with oldId 3 and
                    // newId 7 become {7}.
                    recids.remove(oldId);
                    recids.add(newId);
                    String newRecipients = EmailProvider.this.joinIds(recids);
                    // The in-memory key is updated too, so later equality checks on these keys see
                    // the new recipients.
                    key.address = newRecipients;
                    ContentValues values = new ContentValues(1);
                    values.put("recipient_ids", newRecipients);
                    newDb.update("Threads", values, "_id=" + key.threadId, null);

                    // Each changed thread is added to cThreads only once, matched by threadId.
                    int i = 0;
                    for ( ; i < cThreads.size(); i++) {
                        if ( key.threadId == cThreads.get(i).threadId) {
                            break;
                        }
                    }
                    if ( cThreads.size() == i ) {
                        cThreads.add(key);
                    }
                }
            }
        }

        /**
         * Removes a leading quote only when the string does not also end with one. For example,
         * "\"abc" becomes "abc", while "\"abc\"" is returned unchanged. The input must not be
         * null.
         */
        private String stripLeadingQuote(String in) {
            if (in.startsWith("\"") && !in.endsWith("\"")) {
                in = in.substring(1);
            }
            return in;
        }

        /**
         * Drops the indexes on Message.syncServerId and Threads._id before creating the others.
         */
        private void createIndexes(SQLiteDatabase db) {
                db.execSQL(dropIndexSql("Message", "syncServerId"));

                db.execSQL(dropIndexSql("Threads", "_id"));

                db.execSQL(createIndexSql("Address", "msg_id"));

                db.execSQL(createIndexSql("DeliveryReport", "address_id"));

                db.execSQL(createIndexSql("RecentRecipient", "last_used_time"));

                db.execSQL(createIndexSql("recent_pictograms", "last_used_time"));
        }
    }
}
