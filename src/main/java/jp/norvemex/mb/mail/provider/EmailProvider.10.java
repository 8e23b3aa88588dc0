package jp.norvemex.mb.mail.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import jp.norvemex.mb.mail.db.Attachment;
import app.restore.RestoreHelper;
import mail.util.AddressUtil;
import mail.util.MessageUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import jp.norvemex.mb.mail.db.MessageDbWrapper;

public class EmailProvider extends ContentProvider {

    public static final Uri CONTENT_URI = Uri.parse("content://decoremail");
    public static final Uri ICC_URI = Uri.parse("content://decoremail/icc");

    private static final ChangeFlags ALL_CHANGED = new ChangeFlags(true, null);
    private static HashMap<Long, Integer> pendingErrorTypes = null;

    private static final String[] TABLE_NAMES = {"Message", "Attachment", "Body", "ServerStorag", "Address", "RecentRecipient", "Folder", "Threads", "recent_pictograms", "CanonicalAddress", "DeliveryReport", "Rules", "Template", "MailGroup", "GroupAddressMap", "IndividualRingtone", "MyEmoji", "DecorePicture", "SecretAddress"};
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final String[] MESSAGE_COLUMNS;
    private static final String[] ADDRESS_COLUMNS;
    private static HashMap<String, String> messageProjectionMap;
    private static HashMap<String, String> addressProjectionMap;
    private static HashMap<String, String> recipientProjectionMap;
    private static HashMap<String, String> addressProjectionMap2;
    private static HashMap<String, String> deliveryReportProjectionMap;
    private SQLiteDatabase database;
    private boolean initialized = false;

    private class DatabaseHelper extends SQLiteOpenHelper {

        private HashMap<Long, Long> idMap = new HashMap<Long, Long>();
        private Context context;
        boolean aborted = false;
        boolean cancelled = false;
        boolean copyDone = false;

        public void importMessagesFromFile(final SQLiteDatabase db, File file, boolean flag) {
            new RestoreHelper(this.context).importFromFile(this.context, new RestoreHelper.Callback() {
                private ArrayList<MessageDbWrapper> importedMessages;

                @Override
                public void insertDeliveryReport(ContentValues values) {
                    db.insert("DeliveryReport", "", values);
                }

                @Override
                public void setImportedMessages(ArrayList<MessageDbWrapper> messages) {
                    importedMessages = messages;
                }

                @Override
                public Uri importMessage(MessageDbWrapper wrapper) {
                    // Skip messages that were already imported.
                    if (MessageUtil.indexOfDuplicate(DatabaseHelper.this.context, importedMessages, wrapper) != -1) {
                        return null;
                    }
                    DatabaseHelper.this.prepareMessage(db, wrapper);
                    // The message row must exist first, because body, attachment and address rows
                    // are keyed by its id.
                    long messageId = DatabaseHelper.this.insertWrappedMessage(db, wrapper);
                    DatabaseHelper.this.insertBody2(db, wrapper, messageId);
                    // Type 2 messages store only from and to addresses, and their attachments are
                    // not inserted.
                    if (wrapper.messageType == 2) {
                        DatabaseHelper.this.insertMessage(db, wrapper.from, messageId);
                        DatabaseHelper.this.insertMessages(db, wrapper.to, messageId);
                    } else {
                        ArrayList<Attachment> attachments = wrapper.attachments;
                        if (attachments != null) {
                            DatabaseHelper.this.insertAttachments(db, attachments, messageId);
                        }
                        DatabaseHelper.this.insertMessage(db, wrapper.from, messageId);
                        DatabaseHelper.this.insertMessages(db, wrapper.to, messageId);
                        DatabaseHelper.this.insertMessages(db, wrapper.cc, messageId);
                        DatabaseHelper.this.insertMessages(db, wrapper.bcc, messageId);
                        DatabaseHelper.this.insertMessages(db, wrapper.replyTo, messageId);
                    }
                    // Recorded after insertion, so a later copy of the same message in this import
                    // is skipped.
                    if (importedMessages != null) {
                        importedMessages.add(wrapper);
                    }
                    return ContentUris.withAppendedId(MailContract.Messages.CONTENT_URI, messageId);
                }

                @Override
                public void onFinished() {
                    // Runs once after all rows are written. Observers are told only after the
                    // post-import update.
                    EmailProvider.this.updateAfterImport(db);
                    DatabaseHelper.this.context.getContentResolver().notifyChange(EmailProvider.CONTENT_URI, null);
                }
            }, file, flag);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            // Default folders and rules are inserted right after their own tables. Thread triggers
            // are created last, after every table they refer to exists.
            EmailProvider.createMessageTable(database);
            EmailProvider.createBodyTable(database);
            EmailProvider.createAttachmentTable(database);
            EmailProvider.createServerStorageTable(database);
            EmailProvider.createAddressTable(database);
            EmailProvider.createRecentRecipientTable(database);
            EmailProvider.createRecentPictogramsTable(database);
            EmailProvider.createFolderTable(database);
            EmailProvider.insertDefaultFolders(database);
            EmailProvider.createRulesTable(database);
            EmailProvider.insertDefaultRules(database);
            EmailProvider.createThreadsTable(database);
            EmailProvider.createCanonicalAddressTable(database);
            EmailProvider.createDeliveryReportTable(database);
            EmailProvider.createTemplateTable(database);
            EmailProvider.createMailGroupTable(database);
            EmailProvider.createGroupAddressMapTable(database);
            EmailProvider.createIndividualRingtoneTable(database);
            EmailProvider.createMyEmojiTable(database);
            EmailProvider.createDecorePictureTable(database);
            EmailProvider.createSecretAddressTable(database);
            EmailProvider.createThreadTriggers(database);
            // Initialisation and the regroup flag run after the full schema exists on a fresh
            // database.
            EmailProvider.this.initIfNeeded(0);
            setRegroupThreadFlag(true);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            // Each case runs its step and falls through to the next, so an upgrade applies every
            // step from oldVersion onward and stops once newVersion is reached. For example, 40 to
            // 43 runs clearFolderIds, updateThreadSnippets and upgradeMessageNewArrived, then
            // breaks at case 43.
            switch (oldVersion) {
                case 38:
                    if (newVersion<=38) {
                        break;
                    }
                    createIndexes(database);
                case 39:
                    if (newVersion<=39) {
                        break;
                    }
                    upgradeToHasDraft(database);
                case 40:
                    if (newVersion<=40) {
                        break;
                    }
                    clearFolderIds(database);
                case 41:
                    if (newVersion<=41) {
                        break;
                    }
                    updateThreadSnippets(database);
                case 42:
                    if (newVersion<=42) {
                        break;
                    }
                    upgradeMessageNewArrived(database);
                case 43:
                    if (newVersion<=43) {
                        break;
                    }
                    // True only when the upgrade starts at 43. False when this step is reached by
                    // falling through from an earlier version.
                    applyUpgrade(database, oldVersion == 43);
                case 44:
                    if (newVersion<=44) {
                        break;
                    }
                    migrateLegacyData(database);
                    break;
                case 45:
                    break;
                // Versions below 38 or above 45 are not migrated. All tables are dropped and
                // rebuilt, and the method returns before refreshFolders.
                default:
                    Log.e("EmailProvider", "Destroying all old data.");
                    dropAllTables(database);
                    onCreate(database);
                    return;
            }
            // Reached after any break in the cascade. refreshFolders runs only when the target is
            // beyond 45.
            if (newVersion<=45) {
                return;
            }
            refreshFolders(database);
        }

        void registerImportReceiver() {
            // Unregistering first keeps repeated calls from leaving the receiver registered twice.
            unregisterImportReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("jp.norvemex.mb.mail.provider.PREINSTALL_IMPORT_MESSAGES_FROM_STD_MSG_APP_STOP");
            intentFilter.addAction("jp.norvemex.mb.mail.proficer.PREINSTALL_IMPORT_MESSAGE_FROM_STD_MSG_APP_CANCEL");
            // The five-argument overload with a flags value is used only on Android 14 or later.
            if (MessageUtil.isAndroid14OrLater()) {
                this.context.registerReceiver(importReceiver, intentFilter, null, null, 4);
            } else {
                this.context.registerReceiver(importReceiver, intentFilter, null, null);
            }
        }

        void unregisterImportReceiver() {
            // An IllegalArgumentException from a receiver that is not registered is swallowed, so
            // this may be called at any time.
            if (importReceiver != null) {
                try {
                    this.context.unregisterReceiver(importReceiver);
                } catch (IllegalArgumentException illegalArgumentException) {
                }
            }
        }

        void registerCopyReceiver() {
            // Unregistering first keeps repeated calls from leaving the receiver registered twice.
            unregisterCopyReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("jp.norvemex.mb.mail.provider.PREINSTALL_COPY_OLD_DATA_STOP");
            if (MessageUtil.isAndroid14OrLater()) {
                this.context.registerReceiver(copyStopReceiver, intentFilter, null, null, 4);
            } else {
                this.context.registerReceiver(copyStopReceiver, intentFilter, null, null);
            }
        }

        void unregisterCopyReceiver() {
            // An IllegalArgumentException from a receiver that is not registered is swallowed, so
            // this may be called at any time.
            if (copyStopReceiver != null) {
                try {
                    this.context.unregisterReceiver(copyStopReceiver);
                } catch (IllegalArgumentException illegalArgumentException) {
                }
            }
        }

        void updateSnippets(SQLiteDatabase database) {
            // Correlated subquery per Message row. Type 2 takes the first 200 characters of its
            // body text, and type 1 takes the first 200 characters of its subject. Rows of any
            // other type match neither branch, so their snippet becomes NULL.
            database.execSQL("update Message set snippet= (select snippet from  " + (" (select substr(textContent, 1, 200) as snippet from Body join Message as A " + "      on body_messageKey=A._id where A.msg_type=2 and Message._id=A._id" + "    union select substr(subject, 1, 200) as snippet from Message as B " + "      where B.msg_type=1 and Message._id=B._id)" + ")"));
        }

        public void importMessagesFromUri(final SQLiteDatabase db, Uri uri, boolean flag) {
            new RestoreHelper(this.context).importFromUri(this.context, new RestoreHelper.Callback() {
                private ArrayList<MessageDbWrapper> importedMessages;

                @Override
                public void insertDeliveryReport(ContentValues values) {
                    db.insert("DeliveryReport", "", values);
                }

                @Override
                public void setImportedMessages(ArrayList<MessageDbWrapper> messages) {
                    importedMessages = messages;
                }

                @Override
                public Uri importMessage(MessageDbWrapper wrapper) {
                    // Skip messages that were already imported.
                    if (MessageUtil.indexOfDuplicate(DatabaseHelper.this.context, importedMessages, wrapper) != -1) {
                        return null;
                    }
                    DatabaseHelper.this.prepareMessage(db, wrapper);
                    // The message row must exist first, because body, attachment and address rows
                    // are keyed by its id.
                    long messageId = DatabaseHelper.this.insertWrappedMessage(db, wrapper);
                    DatabaseHelper.this.insertBody2(db, wrapper, messageId);
                    // Type 2 messages store only from and to addresses, and their attachments are
                    // not inserted.
                    if (wrapper.messageType == 2) {
                        DatabaseHelper.this.insertMessage(db, wrapper.from, messageId);
                        DatabaseHelper.this.insertMessages(db, wrapper.to, messageId);
                    } else {
                        ArrayList<Attachment> attachments = wrapper.attachments;
                        if (attachments != null) {
                            DatabaseHelper.this.insertAttachments(db, attachments, messageId);
                        }
                        DatabaseHelper.this.insertMessage(db, wrapper.from, messageId);
                        DatabaseHelper.this.insertMessages(db, wrapper.to, messageId);
                        DatabaseHelper.this.insertMessages(db, wrapper.cc, messageId);
                        DatabaseHelper.this.insertMessages(db, wrapper.bcc, messageId);
                        DatabaseHelper.this.insertMessages(db, wrapper.replyTo, messageId);
                    }
                    // Recorded after insertion, so a later copy of the same message in this import
                    // is skipped.
                    if (importedMessages != null) {
                        importedMessages.add(wrapper);
                    }
                    return ContentUris.withAppendedId(MailContract.Messages.CONTENT_URI, messageId);
                }

                @Override
                public void onFinished() {
                    // Runs once after all rows are written. Observers are told only after the
                    // post-import update.
                    EmailProvider.this.updateAfterImport(db);
                    DatabaseHelper.this.context.getContentResolver().notifyChange(EmailProvider.CONTENT_URI, null);
                }
            }, uri, flag);
        }

        // Rethrows any throwable without declaring it.
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
            // The unchecked cast lets a checked exception pass without a throws clause. The
            // declared return type lets callers write "throw rethrow(e)" so the compiler sees the
            // path end.
            throw (T) throwable;
        }

        /**
         * Keys are equal when address and groupType match. threadId does not take part in equality
         * or hashing.
         */
        private class CompositeKey {


            public String address;
            public int groupType;
            public long threadId;

            private DatabaseHelper getOuterType() {
                return DatabaseHelper.this;
            }

            @Override
            public boolean equals(Object o) {
                if (o != null && o instanceof CompositeKey) {
                    final CompositeKey key = (CompositeKey) o;
                    return TextUtils.equals(this.address, key.address) && this.groupType == key.groupType;
                }
                return false;
            }

            @Override
            public int hashCode() {
                // Mixes in the enclosing helper's hash, so equal keys hash alike only within one
                // helper. A null address counts as 0. For example, with helper hash h, address
                // hash a and groupType 1, the result is ((31 + h) * 31 + a) * 31 + 1.
                return ((31 + getOuterType().hashCode()) * 31 + ((this.address == null) ? 0 : this.address.hashCode())) * 31 + this.groupType;
            }
        }

        private class AddressKey {


            public long addressId;
            public String address;

            @Override
            public boolean equals(Object o) {
                // Addresses compare by AddressUtil.isSameNumberByTail, not by exact text.
                // addressId is ignored.
                return o instanceof AddressKey && AddressUtil.isSameNumberByTail(this.address, ((AddressKey) o).address);
            }
        }

        private class GroupAddressPair {


            public long addressId;
            public long first;

            @Override
            public boolean equals(Object o) {
                // Equal only when both first and addressId match.
                boolean equals = false;
                if (o instanceof GroupAddressPair) {
                    equals = (this.first == ((GroupAddressPair) o).first && this.addressId == ((GroupAddressPair) o).addressId);
                }
                return equals;
            }
        }
    }
}
