package dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import entity.DelayIntentEntry;

/**
 * Room implementation of DelayIntentDao, written by hand in the form Room generates.
 */
public final class DelayIntentDaoImpl implements DelayIntentDao {
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<DelayIntentEntry> __insertionAdapterOfDelayIntentEntry;
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public DelayIntentDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfDelayIntentEntry = new EntityInsertionAdapter<DelayIntentEntry>(__db) {
            @Override
            public String createQuery() {
                // uid 0 becomes NULL, so AUTOINCREMENT assigns it.
                return "INSERT OR ABORT INTO `DelayIntent` (`uid`,`intent_byteArray`) VALUES (nullif(?, 0),?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, DelayIntentEntry value) {
                stmt.bindLong(1, value.uid);
                if (value.intentData == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindBlob(2, value.intentData);
                }
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM DelayIntent";
            }
        };
    }

    @Override
    public void insert(DelayIntentEntry entry) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfDelayIntentEntry.insert(entry);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public List<DelayIntentEntry> getAll() {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM DelayIntent", 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
            final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            final int _cursorIndexOfIntentData = CursorUtil.getColumnIndexOrThrow(_cursor, "intent_byteArray");
            final List<DelayIntentEntry> _result = new ArrayList<DelayIntentEntry>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final DelayIntentEntry _item = new DelayIntentEntry();
                _item.uid = _cursor.getInt(_cursorIndexOfUid);
                _item.intentData = _cursor.getBlob(_cursorIndexOfIntentData);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
