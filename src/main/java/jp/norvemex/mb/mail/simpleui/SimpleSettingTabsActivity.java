/*
 * Settings screen that forces the simple-mode setting to true instead of reading it, then opens
 * MessageMainActivity for a result once SettingActivity has been built and finishes when that
 * screen returns cancelled.
 */
package jp.norvemex.mb.mail.simpleui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import mail.util.LogUtil;

import jp.norvemex.mb.mail.ui.MessageMainActivity;
import jp.norvemex.mb.mail.ui.SettingActivity;

/**
 * 設定画面
 *
 */
public class SimpleSettingTabsActivity extends SettingActivity {
	@Override
	protected Boolean readSimpleModeSetting() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	LogUtil.traceOut("==SimpleSettingTabsActivity==", "onCreate");

		// Request code 4096 is the one handled in onActivityResult below.
		startActivityForResult(new Intent(this, MessageMainActivity.class).putExtra("not_launch_from_main_entry", true), 4096);

    	LogUtil.traceIn("==SimpleSettingTabsActivity==", "onCreate");
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Unlike the other simple screens, no createBackCallback call comes before the request
        // code is checked.
        switch (requestCode) {
        case 4096:
        	if(resultCode == Activity.RESULT_CANCELED){
            	// RESULT_CANCELED closes settings as well; other results leave it open, and code
            	// 4096 is never passed to SettingActivity.
            	finish();
        	}
        	break;
        default:
        	super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
