/*
 * Runs the analytics setting screen under Robolectric and checks two things: its check box and
 * interval field write the default shared preferences, and GoogleAnalyticsManager.sendHitsIfDue
 * logs an event only when its monthly or test interval is due. events() reads logged events back
 * from ShadowLog's FirebaseAnalytics tag and keeps the first word of each message. setUp drops the
 * manager's static instance and clears the log before each test. As a result, the singleton is
 * rebuilt on the test's own application and events() sees only that test's output.
 */
package jp.norvemex.mb.mail.ui;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import jp.norvemex.mb.mail.R;
import mail.util.GoogleAnalyticsManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The analytics test switch and interval screen, and the events GoogleAnalyticsManager logs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GoogleAnalyticsSettingActivityTest {
    /**
     * Default shared preferences of the test's application. The screen and the manager both read
     * and write their keys here, so the tests read it to see what a click or a send stored and
     * write to it to steer the manager.
     */
    private SharedPreferences prefs;

    @Before public void setUp() {
        // the manager keeps the first context it sees; each test has its own application
        ReflectionHelpers.setStaticField(GoogleAnalyticsManager.class, "instance", null);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Cleared so that events() returns only what this test logs.
        ShadowLog.clear();
    }

    /**
     * Each FirebaseAnalytics message starts with the event name followed by a space, so
     * "custom_event ..." yields "custom_event". Every message is assumed to hold a space.
     */
    private static List<String> events() {
        List<String> names = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            names.add(item.msg.substring(0, item.msg.indexOf(' ')));
        }
        return names;
    }

    @Test public void switchAndIntervalAreStored() {
        GoogleAnalyticsSettingActivity activity =
                Robolectric.buildActivity(GoogleAnalyticsSettingActivity.class).setup().get();
        CheckBox box = activity.findViewById(R.id.cb_use_test_duration);
        ViewGroup field = activity.findViewById(R.id.test_duration_setting_field);
        TextView current = activity.findViewById(R.id.current_duration);
        // The screen opens with the switch off and the interval field hidden.
        assertFalse(box.isChecked());
        assertEquals(View.GONE, field.getVisibility());

        // Turning the switch on stores ga_enable_testing and shows the field. The field displays
        // the interval in effect, 2592000, before anything is typed.
        box.performClick();
        assertTrue(prefs.getBoolean("ga_enable_testing", false));
        assertEquals(View.VISIBLE, field.getVisibility());
        assertEquals("2592000", current.getText().toString());

        EditText input = activity.findViewById(R.id.test_duration);
        input.setText("3600");
        // The Set button has no id used here, so findButton finds it as the field's first
        // non-CheckBox button.
        findButton(field).performClick();
        assertEquals(3600L, prefs.getLong("ga_test_duration", 0));
        assertEquals("3600", current.getText().toString());

        // input that is no number is ignored
        input.setText("soon");
        // "soon" does not parse as a number, so the earlier 3600 stays stored.
        findButton(field).performClick();
        assertEquals(3600L, prefs.getLong("ga_test_duration", 0));

        // A second click turns the switch off, stores false and hides the field again.
        box.performClick();
        assertFalse(prefs.getBoolean("ga_enable_testing", true));
        assertEquals(View.GONE, field.getVisibility());
    }

    /**
     * Depth-first search for the first Button under the group. CheckBox is itself a Button
     * subclass, so it is skipped explicitly. Returns null when the tree holds no other button.
     */
    private static Button findButton(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && !(child instanceof CheckBox)) return (Button) child;
            if (child instanceof ViewGroup) {
                Button found = findButton((ViewGroup) child);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * One manager serves both schedules. The monthly send writes ga_last_sent_time, and the test
     * schedule keeps ga_test_last_sent_time.
     */
    @Test public void eventsAreLoggedOnlyWhenDue() {
        GoogleAnalyticsManager manager = GoogleAnalyticsManager.getInstance(RuntimeEnvironment.getApplication());
        // first run: the monthly event is due at once, then not again within 30 days
        manager.sendHitsIfDue();
        assertEquals(List.of("custom_event"), events());
        // A positive last-sent time is what keeps the second call silent.
        assertTrue(prefs.getLong("ga_last_sent_time", 0) > 0);
        ShadowLog.clear();
        manager.sendHitsIfDue();
        assertTrue(events().isEmpty());

        // the test interval sends only while the switch is on
        Robolectric.buildActivity(GoogleAnalyticsSettingActivity.class).setup().get()
                .<CheckBox>findViewById(R.id.cb_use_test_duration).performClick();
        // The test schedule has its own last-sent time, so an event is due at once even though the
        // monthly one was just logged.
        manager.sendHitsIfDue();
        assertEquals(List.of("custom_event"), events());
        ShadowLog.clear();
        manager.sendHitsIfDue();
        assertTrue("interval not yet over", events().isEmpty());
        // Resetting the test time alone would make the test interval due again. Turning the switch
        // off in the same commit shows the switch holds it back, while the monthly interval is
        // still running.
        prefs.edit().putLong("ga_test_last_sent_time", 0).putBoolean("ga_enable_testing", false).commit();
        manager.sendHitsIfDue();
        assertTrue("switch off", events().isEmpty());
    }
}
