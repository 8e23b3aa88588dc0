package dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import records.MessageIntentRecord;

/**
 * Room implementation of MessageIntentDao, written by hand in the form Room generates.
 */
public final class MessageIntentDaoImpl implements MessageIntentDao {
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<MessageIntentRecord> __insertionAdapterOfMessageIntentRecord;
    private final EntityDeletionOrUpdateAdapter<MessageIntentRecord> __deletionAdapterOfMessageIntentRecord;

    public MessageIntentDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfMessageIntentRecord = new EntityInsertionAdapter<MessageIntentRecord>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `MessageIntent` (`id`,`intent_byteArray`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, MessageIntentRecord value) {
                stmt.bindLong(1, value.id);
                if (value.intentData == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindBlob(2, value.intentData);
                }
            }
        };
        this.__deletionAdapterOfMessageIntentRecord = new EntityDeletionOrUpdateAdapter<MessageIntentRecord>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `MessageIntent` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, MessageIntentRecord value) {
                stmt.bindLong(1, value.id);
            }
        };
    }

    @Override
    public void insert(MessageIntentRecord record) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfMessageIntentRecord.insert(record);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(MessageIntentRecord record) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __deletionAdapterOfMessageIntentRecord.handle(record);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Returns null when no row has this id.
     */
    @Override
    public MessageIntentRecord findById(int id) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM MessageIntent WHERE id = ?", 1);
        _statement.bindLong(1, id);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfIntentData = CursorUtil.getColumnIndexOrThrow(_cursor, "intent_byteArray");
            MessageIntentRecord _result = null;
            if (_cursor.moveToFirst()) {
                _result = new MessageIntentRecord();
                _result.id = _cursor.getInt(_cursorIndexOfId);
                _result.intentData = _cursor.getBlob(_cursorIndexOfIntentData);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
