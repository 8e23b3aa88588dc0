/*
 * Shows an info dialog that is not cancelable, while shouldPreventBack returns true; its only
 * button starts the main activity and finishes this one.
 */
package jp.norvemex.mb.mail.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import jp.norvemex.mb.mail.R;
import mail.util.MessageUtil;
import app.resources2.ResourceManager;

public class SetWifiDialogActivity extends CustomDialogActivity {

    @Override
    protected boolean shouldPreventBack() {
        return true;
    }

    @Override
    protected boolean keepsTheme() {
        return false;
    }

    @Override
    protected Dialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(ResourceManager.getDrawableId("ic_dialog_info", isSimpleMode()));
        builder.setTitle(R.string.wifi_account_not_acquire_dialog_title);
        builder.setMessage(ResourceManager.getString("wifi_account_not_acquire_dialog_message"));
        builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The main activity is started from the base context, then this activity finishes
                // so the dialog does not stay behind.
                getBaseContext().startActivity(MessageUtil.getMainActivityIntent(getBaseContext()));
                finish();
            }
        });
        builder.setCancelable(false);
        return builder.create();
    }
}
