/*
 * Shows a dialog warning that Data Saver is on, with Cancel and a button that opens background
 * data settings through MessageUtil. Either button, or cancelling the dialog, finishes the
 * activity. While the activity exists, a receiver registered in onCreate and unregistered in
 * onDestroy watches Data Saver changes. It closes the warning once background data is no longer
 * restricted for this app.
 */
package jp.norvemex.mb.mail.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Html;

import app.resources2.ResourceManager;

import mail.util.MessageUtil;

import jp.norvemex.mb.mail.R;

public class DataSaverOnWarningDialogActivity extends CustomDialogActivity {

	@Override
	protected boolean shouldPreventBack() {
		return false;
	}

	@Override
	protected Dialog createDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(ResourceManager.getDrawableId("ic_dialog_info"));
		builder.setTitle(R.string.data_saver_on_title);
		builder.setMessage(Html.fromHtml(getString(R.string.data_saver_on_dialog_text)));
		builder.setNegativeButton(R.string.alert_dialog_Cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The activity finishes right after opening settings, so returning from them does
				// not show the warning again.
				MessageUtil.openBackgroundDataSettings(DataSaverOnWarningDialogActivity.this, false, -1);
				finish();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});

		return builder.create();
	}

	/**
	 * A disabled or whitelisted status means background data works for this app again, so the
	 * warning closes; an enabled status leaves it open.
	 */
	private BroadcastReceiver dataSaverReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED
					.equals(intent.getAction())) {
				ConnectivityManager cm = (ConnectivityManager) context
						.getSystemService(CONNECTIVITY_SERVICE);
				int dataSaverStatus = cm.getRestrictBackgroundStatus();

				if (dataSaverStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED
						|| dataSaverStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED) {
					finish();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		IntentFilter dataSaverFilter = new IntentFilter(
				ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED);
		// Android 14 and later take an export flag at registration; NOT_EXPORTED blocks other apps
		// while this system broadcast still arrives.
		if(MessageUtil.isAndroid14OrLater()){
			registerReceiver(dataSaverReceiver, dataSaverFilter, RECEIVER_NOT_EXPORTED);
		}else {
			registerReceiver(dataSaverReceiver, dataSaverFilter);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; leaving the receiver registered would leak the
		// activity.
		unregisterReceiver(dataSaverReceiver);
	}
}
