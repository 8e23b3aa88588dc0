/*
 * SMS compose screen in simple mode: ComposeActivity runs with compose type 2 and simple mode on,
 * and MessageMainActivity is opened on top at creation so that a cancelled return from it also
 * ends composing.
 */
package jp.norvemex.mb.mail.simpleui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import mail.util.LogUtil;

import jp.norvemex.mb.mail.ui.ComposeActivity;
import jp.norvemex.mb.mail.ui.MessageMainActivity;

/**
 * SMS作成画面
 *
 */
public class SimpleSMSComposeActivity extends ComposeActivity {
	@Override
	protected Boolean getDefaultSimpleMode() {
		return true;
	}

	@Override
	protected int getComposeType() {
		return 2;
	}
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	LogUtil.traceOut("==SimpleSMSComposeActivity==", "onCreate");

        // Request code 4096 is matched in onActivityResult; the parent compose setup in
        // super.onCreate is complete before this launch.
        startActivityForResult(new Intent(this, MessageMainActivity.class).putExtra("not_launch_from_main_entry", true), 4096);

    	LogUtil.traceIn("==SimpleSMSComposeActivity==", "onCreate");
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// createBackCallback runs for every result, before the request code is checked.
    	createBackCallback();
        switch (requestCode) {
        case 4096:
        	// Only RESULT_CANCELED finishes; RESULT_OK leaves the compose screen open, and this
        	// code is never passed to the parent.
        	if(resultCode == Activity.RESULT_CANCELED){
            	finish();
        	}
        	break;
        default:
        	super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
