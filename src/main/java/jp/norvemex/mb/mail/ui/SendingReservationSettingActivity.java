/*
 * Edits one setting, whether the sending reservation scheduler checks roaming. The checkbox starts
 * from the scheduler's stored value, and apply writes the checked state back before closing the
 * screen.
 */
package jp.norvemex.mb.mail.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import app.reservation.SendingReservationScheduler;
import jp.norvemex.mb.mail.R;

public class SendingReservationSettingActivity extends CustomStyleActivity {
	CheckBox roamingCheckBox;

	public void apply(View view) {
		SendingReservationScheduler.getInstance(this).setNeedCheckRoaming(roamingCheckBox.isChecked());
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.sending_reservation_setting);
		roamingCheckBox = (CheckBox) findViewById(R.id.cb_check_roaming);
		roamingCheckBox.setChecked(SendingReservationScheduler.getInstance(this).needCheckRoaming());
	}
}
