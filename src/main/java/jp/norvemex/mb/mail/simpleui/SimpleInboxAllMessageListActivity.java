/*
 * Simple-mode inbox screen built on InboxAllMessageListActivity with folder id -4 and simple mode
 * forced on. Once the parent has built the list, onCreate opens MessageMainActivity for a result,
 * and a cancelled return closes this screen as well.
 */
package jp.norvemex.mb.mail.simpleui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import mail.util.LogUtil;

import jp.norvemex.mb.mail.ui.InboxAllMessageListActivity;
import jp.norvemex.mb.mail.ui.MessageMainActivity;

/**
 * 受信メール画面
 *
 */
public class SimpleInboxAllMessageListActivity extends InboxAllMessageListActivity {
	@Override
	protected long getIntentFolderId() {
		return -4L;
	}

	@Override
	protected Boolean getDefaultSimpleMode() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	LogUtil.traceOut("==SimpleInboxAllMessageListActivity==", "onCreate");

		// Code 16777216 is the only request this class handles itself; the parent's onCreate has
		// already run, so the list exists underneath.
		startActivityForResult(new Intent(this, MessageMainActivity.class).putExtra("not_launch_from_main_entry", true), 16777216);

    	LogUtil.traceIn("==SimpleInboxAllMessageListActivity==", "onCreate");
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        createBackCallback();
        switch (requestCode) {
        case 16777216:
        	// For example, backing out of MessageMainActivity with RESULT_CANCELED finishes this
        	// list; any other result keeps it open.
        	if(resultCode == Activity.RESULT_CANCELED){
            	finish();
        	}
        	break;
        default:
        	super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
