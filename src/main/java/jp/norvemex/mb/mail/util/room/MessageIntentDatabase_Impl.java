/*
 * Implements MessageIntentDatabase for Room at schema version 1, with one MessageIntent table
 * keyed by id and holding an intent_byteArray blob. createOpenHelper gives Room the callbacks that
 * create, drop and verify that table. onOpen stores the database and starts the invalidation
 * tracker before any user callback. getMessageIntentDao builds its DAO at most once per database
 * object.
 */
package jp.norvemex.mb.mail.util.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import dao.MessageIntentDao;
import dao.MessageIntentDaoImpl;

import java.util.HashMap;
import java.util.HashSet;

public final class MessageIntentDatabase_Impl extends MessageIntentDatabase {
    /**
     * Volatile so that a DAO assigned inside the lock is seen by threads taking the unlocked fast
     * path.
     */
    private volatile MessageIntentDao intentDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // Schema version 1. RoomOpenHelper checks the identity hash kept in room_master_table
        // against the hashes passed after this delegate to detect a schema change.
        RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // id has no AUTOINCREMENT, so it is a plain primary key whose value comes with the
                // inserted row rather than from a counter kept by SQLite.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `MessageIntent` (`id` INTEGER NOT NULL, `intent_byteArray` BLOB, PRIMARY KEY(`id`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The hash written to row 42 must equal the first hash passed to RoomOpenHelper;
                // otherwise Room treats the file as a different schema.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'badefd2b9e07030f0f3a02fdfb52e080')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `MessageIntent`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                // Each registered callback sees onCreate once the new tables exist, in
                // registration order.
                if (MessageIntentDatabase_Impl.this.mCallbacks != null) {
                    int _size = MessageIntentDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((RoomDatabase.Callback) MessageIntentDatabase_Impl.this.mCallbacks.get(_i)).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // Setting mDatabase and starting the tracker first lets the callbacks below run
                // queries on this database.
                MessageIntentDatabase_Impl.this.mDatabase = _db;
                MessageIntentDatabase_Impl.this.internalInitInvalidationTracker(_db);
                if (MessageIntentDatabase_Impl.this.mCallbacks != null) {
                    int _size = MessageIntentDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((RoomDatabase.Callback) MessageIntentDatabase_Impl.this.mCallbacks.get(_i)).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Room's FTS sync triggers are removed before a migration.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            protected void validateMigration(SupportSQLiteDatabase _db) {
                // Expected columns: id is an INTEGER, not null, at primary key position 1, and
                // intent_byteArray is a nullable BLOB outside the key. If the table read from disk
                // does not match, an IllegalStateException stops the open.
                HashMap<String, TableInfo.Column> _columnsMessageIntent = new HashMap<>(2);
                _columnsMessageIntent.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                _columnsMessageIntent.put("intent_byteArray", new TableInfo.Column("intent_byteArray", "BLOB", false, 0));
                TableInfo _infoMessageIntent = new TableInfo("MessageIntent", _columnsMessageIntent, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
                TableInfo _existingMessageIntent = TableInfo.read(_db, "MessageIntent");
                if (!_infoMessageIntent.equals(_existingMessageIntent)) {
                    throw new IllegalStateException("Migration didn't properly handle MessageIntent(jp.norvemex.mb.mail.util.room.MessageIntent).\n Expected:\n" + _infoMessageIntent + "\n Found:\n" + _existingMessageIntent);
                }
            }
        }, "badefd2b9e07030f0f3a02fdfb52e080", "7856159c4dc8343d3b7f2811613894f4");
        return config.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build());
    }

    @Override
    public void clearAllTables() {
        // Calling this on the main thread throws.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // The delete is wrapped in a transaction; endTransaction in the finally block rolls it
            // back unless setTransactionSuccessful was reached.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `MessageIntent`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Tracks changes to MessageIntent only, with no shadow tables and no views.
        return new InvalidationTracker(this, new HashMap<>(0), new HashMap<>(0), "MessageIntent");
    }

    /**
     * Fast path without a lock once the DAO exists; the synchronized block rechecks the field so
     * concurrent first calls share one MessageIntentDaoImpl.
     */
    @Override
    public MessageIntentDao getMessageIntentDao() {
        if (intentDao != null) {
            return intentDao;
        }
        MessageIntentDao messageIntentDao;
        synchronized (this) {
            if (intentDao == null) {
                intentDao = new MessageIntentDaoImpl(this);
            }
            messageIntentDao = intentDao;
        }
        return messageIntentDao;
    }
}
