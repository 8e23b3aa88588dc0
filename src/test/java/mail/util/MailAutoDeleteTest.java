/*
 * Inserts messages through the mail content provider with the auto-delete and limit preferences
 * set. It then reads the subjects back, oldest first, to see which messages stayed.
 */
package mail.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.norvemex.mb.mail.provider.MailContract;

/** With auto delete on, each stored message trims the oldest unlocked ones down to the limit. */
@RunWith(RobolectricTestRunner.class)
public class MailAutoDeleteTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The deleter keeps the first application it saw, with its settings: none before, none left after. */
    @Before @After
    public void reset() {
        ReflectionHelpers.setStaticField(MailAutoDelete.class, "instance", null);
        ReflectionHelpers.setStaticField(MailAutoDelete.class, "queryHandler", null);
    }

    private List<String> subjects() {
        List<String> left = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(MailContract.Message2.allMessageUri,
                new String[] {"subject"}, null, null, "timeStamp asc")) {
            while (c.moveToNext()) {
                left.add(c.getString(0));
            }
        }
        return left;
    }

    private void store(int messages, boolean autoDelete) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pref_key_auto_delete", autoDelete).putInt("message_limit", 2).commit();
        for (int i = 1; i <= messages; i++) {
            ContentValues values = new ContentValues();
            values.put("folderId", -1L);
            values.put("msg_type", 2);
            values.put("subject", "m" + i);
            values.put("timeStamp", 1700000000000L + i);
            // Only m1 is locked, and the timestamps rise with i, so m1 is the oldest.
            values.put("locked", i == 1 ? 1 : 0);
            app.getContentResolver().insert(MailContract.Message2.allMessageUri, values);
        }
    }

    @Test
    public void oldestUnlockedMessagesPastTheLimitAreDeleted() throws Exception {
        store(4, true);
        // Polls up to 200 times at 20 ms, about four seconds, until at most two messages remain.
        for (int i = 0; i < 200 && subjects().size() > 2; i++) {
            Thread.sleep(20);
        }
        // Four messages, limit 2, m1 locked: the oldest unlocked ones, m2 and m3, are deleted,
        // leaving m1 and m4.
        assertEquals(Arrays.asList("m1", "m4"), subjects());
    }

    @Test
    public void nothingIsDeletedWhileAutoDeleteIsOff() {
        // Three messages exceed the limit of 2, yet all of them stay while the switch is off.
        store(3, false);
        assertEquals(Arrays.asList("m1", "m2", "m3"), subjects());
    }
}
