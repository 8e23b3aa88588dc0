package mail.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.text.format.Time;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import jp.norvemex.mb.mail.simpleui.SimpleDraftMessageListActivity;
import jp.norvemex.mb.mail.simpleui.SimpleInboxAllMessageListActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Address and date rules the message lists rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MessageUtilRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** One entry per address: case, spaces and the national or international form do not count. */
    @Test public void addressesAreKeptOncePerAddress() {
        ArrayList<String> list = new ArrayList<>();
        assertTrue(MessageUtil.addUniqueAddress(list, " Alice@Example.com "));
        assertFalse(MessageUtil.addUniqueAddress(list, "alice@example.com"));
        assertTrue(MessageUtil.addUniqueAddress(list, "09012345678"));
        assertFalse(MessageUtil.addUniqueAddress(list, "+81 90-1234-5678"));
        assertFalse(MessageUtil.addUniqueAddress(list, "  "));
        assertEquals(List.of("Alice@Example.com", "09012345678"), list);
        assertEquals(1, MessageUtil.indexOfAddress(list, "090-1234-5678"));
        assertEquals("alice@example.com", AddressUtil.extractAddress("\"Alice\" <alice@example.com>"));
        assertEquals("bob@example.com", AddressUtil.extractAddress("bob@example.com"));
    }

    /** Fixed patterns for the detail formats; the list format drops the year and date when they are today's. */
    @Test public void dateTextFollowsTheListFormat() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            long march5 = 1709644020000L; // 2024-03-05 13:07 UTC
            assertEquals("2024/03/05 13:07", AddressUtil.formatDate(context, march5, 0));
            assertEquals("03/05 13:07", AddressUtil.formatDate(context, march5, 1));
            assertEquals("3/5 13:07", AddressUtil.formatDate(context, march5, 3));
            assertTrue(AddressUtil.formatDate(context, march5, 2).contains("2024"));
            Time now = new Time();
            now.setToNow();
            String today = AddressUtil.formatDate(context, now.toMillis(false), 2);
            assertFalse(today, today.contains(String.valueOf(now.year)));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** The simple draft list is found even when another simple screen's task is listed before it. */
    @Test public void simpleDraftListIsFoundBehindAnotherSimpleTask() throws Exception {
        ActivityManager.RunningTaskInfo inbox = new ActivityManager.RunningTaskInfo();
        inbox.baseActivity = new ComponentName(context, SimpleInboxAllMessageListActivity.class);
        ActivityManager.RunningTaskInfo draft = new ActivityManager.RunningTaskInfo();
        draft.baseActivity = new ComponentName(context, SimpleDraftMessageListActivity.class);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(inbox, draft));
        // Robolectric's timeout only interrupts the test thread, so the lookup runs on its own daemon thread.
        FutureTask<Boolean> found = new FutureTask<>(() -> MessageUtil.isSimpleDraftListActivity(context));
        Thread lookup = new Thread(found);
        lookup.setDaemon(true);
        lookup.start();
        assertTrue(found.get(10, TimeUnit.SECONDS));
    }
}
