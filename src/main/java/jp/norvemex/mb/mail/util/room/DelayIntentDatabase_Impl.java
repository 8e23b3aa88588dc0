/*
 * Implements DelayIntentDatabase for Room at schema version 1, with one DelayIntent table whose
 * uid values SQLite assigns and whose intent_byteArray column holds a blob. createOpenHelper gives
 * Room callbacks that create, drop and verify that table. onOpen records the open database and
 * starts change tracking before the user callbacks run. The DAO is created lazily, once per
 * database object.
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

import dao.DelayIntentDao;
import dao.DelayIntentDaoImpl;

import java.util.HashMap;
import java.util.HashSet;

public final class DelayIntentDatabase_Impl extends DelayIntentDatabase {
    /**
     * Volatile so that the unlocked check in getDelayIntentDao sees an instance published by
     * another thread.
     */
    private volatile DelayIntentDao intentDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // The delegate gets version 1. Room compares the two hashes passed after it with the one
        // stored in room_master_table to decide whether the file's schema matches this code.
        RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // AUTOINCREMENT makes SQLite hand out uid values that are never reused, even after
                // rows are deleted.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `DelayIntent` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `intent_byteArray` BLOB)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Row 42 stores the identity hash of the schema just created; it must equal the
                // first hash given to RoomOpenHelper below.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '50eeda963821ead3510d20f8f8795129')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `DelayIntent`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                // Runs each callback registered on the builder, in order, once the tables exist.
                if (DelayIntentDatabase_Impl.this.mCallbacks != null) {
                    int _size = DelayIntentDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((RoomDatabase.Callback) DelayIntentDatabase_Impl.this.mCallbacks.get(_i)).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // mDatabase and the invalidation tracker are set before the callbacks run, so the
                // callbacks can already use the database.
                DelayIntentDatabase_Impl.this.mDatabase = _db;
                DelayIntentDatabase_Impl.this.internalInitInvalidationTracker(_db);
                if (DelayIntentDatabase_Impl.this.mCallbacks != null) {
                    int _size = DelayIntentDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((RoomDatabase.Callback) DelayIntentDatabase_Impl.this.mCallbacks.get(_i)).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Room's FTS sync triggers are dropped before a migration runs.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            protected void validateMigration(SupportSQLiteDatabase _db) {
                // Expected shape: uid is an INTEGER, not null, at primary key position 1, and
                // intent_byteArray is a nullable BLOB outside the key. If the table read from the
                // file differs, opening fails with IllegalStateException.
                HashMap<String, TableInfo.Column> _columnsDelayIntent = new HashMap<>(2);
                _columnsDelayIntent.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1));
                _columnsDelayIntent.put("intent_byteArray", new TableInfo.Column("intent_byteArray", "BLOB", false, 0));
                TableInfo _infoDelayIntent = new TableInfo("DelayIntent", _columnsDelayIntent, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
                TableInfo _existingDelayIntent = TableInfo.read(_db, "DelayIntent");
                if (!_infoDelayIntent.equals(_existingDelayIntent)) {
                    throw new IllegalStateException("Migration didn't properly handle DelayIntent(jp.norvemex.mb.mail.util.room.DelayIntent).\n Expected:\n" + _infoDelayIntent + "\n Found:\n" + _existingDelayIntent);
                }
            }
        }, "50eeda963821ead3510d20f8f8795129", "ab1714dbe5ff312cf93b0bd76a32a367");
        return config.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build());
    }

    @Override
    public void clearAllTables() {
        // Throws if called on the main thread.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // The delete runs inside a transaction. endTransaction in the finally block rolls it
            // back if execSQL throws before setTransactionSuccessful.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `DelayIntent`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Only DelayIntent is observed; the empty maps mean there are no shadow tables and no
        // views.
        return new InvalidationTracker(this, new HashMap<>(0), new HashMap<>(0), "DelayIntent");
    }

    /**
     * Double-checked locking: the common path reads the volatile field without a lock, and the
     * synchronized block ensures only one DelayIntentDaoImpl is created.
     */
    @Override
    public DelayIntentDao getDelayIntentDao() {
        if (intentDao != null) {
            return intentDao;
        }
        DelayIntentDao delayIntentDao;
        synchronized (this) {
            if (intentDao == null) {
                intentDao = new DelayIntentDaoImpl(this);
            }
            delayIntentDao = intentDao;
        }
        return delayIntentDao;
    }
}
