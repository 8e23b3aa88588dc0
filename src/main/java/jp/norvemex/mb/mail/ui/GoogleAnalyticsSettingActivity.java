/*
 * A settings screen that turns a testing mode on the shared GoogleAnalyticsManager on or off and
 * stores a test duration typed by the user. The checkbox listener writes the enabled flag, shows
 * or hides the duration field, and shows the stored duration or clears the input. setTestDuration
 * parses the input and saves it, leaving every state unchanged when the input is not a number.
 */
package jp.norvemex.mb.mail.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.norvemex.mb.mail.R;
import mail.util.GoogleAnalyticsManager;

public class GoogleAnalyticsSettingActivity extends Activity {
    private CheckBox durationCheckBox;

    private EditText durationInput;
    
    private LinearLayout durationSettingField;

    private TextView currentDurationView;

    private GoogleAnalyticsManager settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.google_analytics_setting);

        durationCheckBox = (CheckBox) findViewById(R.id.cb_use_test_duration);
        durationInput = (EditText) findViewById(R.id.test_duration);
        durationSettingField = (LinearLayout) findViewById(R.id.test_duration_setting_field);
        currentDurationView = (TextView) findViewById(R.id.current_duration);

        // Enables/disables the related settings depending on the isChecked
        // state.
        durationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // This also runs from setChecked in onCreate when the stored state is true, which is
            // why settings is assigned before that call. If the stored state is false, setChecked
            // changes nothing, the listener does not run and the field keeps its layout
            // visibility.
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                durationSettingField.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                settings.setTestingEnabled(isChecked);
                if (isChecked) {
                    currentDurationView.setText(String.valueOf(settings.getTestDuration()));
                } else {
                    durationInput.setText("");
                }
            }
        });

        settings = GoogleAnalyticsManager.getInstance(this);
        durationCheckBox.setChecked(settings.isTestingEnabled());
    }

    /**
     * Stores the valid test duration.
     */
    public void setTestDuration(View view) {
        try {
            long duration = Long.parseLong(durationInput.getText().toString());
            settings.setTestDuration(duration);
            currentDurationView.setText(String.valueOf(duration));
            durationInput.setText("");
        } catch (NumberFormatException e) {
            // Ignores if the user input is invalid.
        }
    }
}
