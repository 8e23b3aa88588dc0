/*
 * Checks that two Room databases store marshalled Intent bytes and give them back. The delay queue
 * is built by hand on the file delay.db, then closed and reopened. The message queue comes from
 * getInstance and is looked up by an id the test sets. Each query runs inside offMain, and the
 * results are checked on the test thread.
 */
package jp.norvemex.mb.mail.util.room;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;

import androidx.room.Room;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import entity.DelayIntentEntry;
import mail.util.IntentCodec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import records.MessageIntentRecord;

/** Both intent queues store marshalled intents in Room and give them back (off the main thread, as Room requires). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class IntentDatabasesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Submits the job to a new single-thread executor and blocks on get. A failed assertion or
     * exception inside the job therefore reaches the test wrapped in an ExecutionException.
     */
    private static <T> T offMain(Callable<T> job) throws Exception {
        return Executors.newSingleThreadExecutor().submit(job).get();
    }

    /**
     * Marshals an Intent carrying the action and an int extra under the key n, which the tests
     * read back after unmarshalling.
     */
    private static byte[] intent(String action, int extra) {
        return IntentCodec.marshall(new Intent(action).putExtra("n", extra));
    }

    @Test public void delayQueueKeepsRowsInOrderUntilCleared() throws Exception {
        List<DelayIntentEntry> rows = offMain(() -> {
            DelayIntentDatabase db = Room.databaseBuilder(context, DelayIntentDatabase.class, "delay.db").build();
            for (int i = 1; i <= 2; i++) {
                DelayIntentEntry e = new DelayIntentEntry();
                e.intentData = intent("A" + i, i);
                db.getDelayIntentDao().insert(e);
            }
            db.close();
            // a new instance on the same file sees the rows
            db = Room.databaseBuilder(context, DelayIntentDatabase.class, "delay.db").build();
            // getAll is read before deleteAll, so the returned list still holds both rows after
            // the table is emptied.
            List<DelayIntentEntry> all = db.getDelayIntentDao().getAll();
            db.getDelayIntentDao().deleteAll();
            assertTrue(db.getDelayIntentDao().getAll().isEmpty());
            db.close();
            return all;
        });
        assertEquals(2, rows.size());
        // No uid is set on insert, yet the two rows get different keys. The second row is A2 with
        // extra 2, so getAll returns the rows in insert order.
        assertNotEquals(rows.get(0).uid, rows.get(1).uid);
        Intent second = IntentCodec.unmarshall(rows.get(1).intentData, Intent.CREATOR);
        assertEquals("A2", second.getAction());
        assertEquals(2, second.getIntExtra("n", 0));
    }

    @Test public void messageQueueFindsAndDeletesById() throws Exception {
        MessageIntentDatabase db = MessageIntentDatabase.getInstance(context);
        Object[] found = offMain(() -> {
            MessageIntentRecord r = new MessageIntentRecord();
            r.id = 3;
            r.intentData = intent("SMS", 7);
            db.getMessageIntentDao().insert(r);
            MessageIntentRecord back = db.getMessageIntentDao().findById(3);
            // Id 4 was never inserted, so the lookup gives null. After the delete, id 3 gives null
            // as well.
            MessageIntentRecord none = db.getMessageIntentDao().findById(4);
            db.getMessageIntentDao().delete(back);
            return new Object[] {back, none, db.getMessageIntentDao().findById(3)};
        });
        MessageIntentRecord back = (MessageIntentRecord) found[0];
        assertEquals(3, back.id);
        assertEquals(7, IntentCodec.unmarshall(back.intentData, Intent.CREATOR).getIntExtra("n", 0));
        assertNull(found[1]);
        assertNull(found[2]);
    }
}
