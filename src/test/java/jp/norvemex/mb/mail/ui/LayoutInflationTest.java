package jp.norvemex.mb.mail.ui;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import jp.norvemex.mb.mail.R;
import mail.util.GoogleAnalyticsManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Screens of the build start on their layouts, and the views the layouts wire work. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LayoutInflationTest {

    /** The test-period field opens with the check box, and its Set button stores the period. */
    @Test public void analyticsSettingScreen() {
        GoogleAnalyticsSettingActivity a =
                Robolectric.buildActivity(GoogleAnalyticsSettingActivity.class).setup().get();
        ViewGroup field = a.findViewById(R.id.test_duration_setting_field);
        assertEquals(View.GONE, field.getVisibility());

        ((CheckBox) a.findViewById(R.id.cb_use_test_duration)).performClick();
        assertEquals(View.VISIBLE, field.getVisibility());
        TextView current = a.findViewById(R.id.current_duration);
        assertEquals("2592000", current.getText().toString());

        ((EditText) a.findViewById(R.id.test_duration)).setText("60");
        field.getChildAt(field.getChildCount() - 1).performClick();
        assertEquals("60", current.getText().toString());
        assertEquals(60, GoogleAnalyticsManager.getInstance(a).getTestDuration());
    }
}
