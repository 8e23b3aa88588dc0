/*
 * Shows an OK/Cancel dialog built from a layout with a radio button, and returns the user's choice
 * to the caller as a result Intent. The radio reference is captured when the dialog is shown and
 * dropped when it is dismissed, so OK only acts while the dialog is up. When deleting is chosen
 * and MessageUtil reports unsent messages, a second dialog (id 1) is shown instead of a result.
 * Otherwise the activity finishes with RESULT_OK and the boolean extra delete_server_mail.
 */
package jp.norvemex.mb.mail.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;

import jp.norvemex.mb.mail.R;
import app.resources2.ResourceManager;
import mail.util.MessageUtil;

public class DeleteServerMailDialogActivity extends CustomDialogActivity {      

    /**
     * Set in onDialogShown and cleared in onDialogDismissed; null means no dialog is on screen.
     */
    private RadioButton deleteMailRadio;

    @Override
    protected Dialog createDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setIcon(ResourceManager.getDrawableId("alert_dialog_icon", isSimpleMode()));
        dialogBuilder.setTitle(R.string.alert_dialog_title);
        View content = LayoutInflater.from(this).inflate(R.layout.delete_server_mail_dialog_activity, null);
        dialogBuilder.setView(content);

        dialogBuilder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    confirmDelete();
                }
            });
        // Cancel and the back-key cancel below both finish without calling setResult, so the
        // caller gets no RESULT_OK from them.
        dialogBuilder.setNegativeButton(R.string.alert_dialog_Cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                finish();
            };
        });

        return dialogBuilder.create();
    }

    @Override
    protected void onDialogDismissed() {
        deleteMailRadio = null;
    }

    @Override
    protected void onDialogShown(Dialog dialog) {
        deleteMailRadio = (RadioButton) dialog.findViewById(R.id.delete_mail);
    }

    public void confirmDelete() {
        // A click that arrives after the dialog was dismissed finds no radio and is ignored.
        if (deleteMailRadio == null) {
            return;
        }
        // Only the delete choice is checked against unsent messages; with the radio unchecked the
        // result is returned at once.
        if (deleteMailRadio.isChecked() && MessageUtil.hasUnsentMessages(this)) {
            showDialog(1);
        } else {
            Intent intent = new Intent();
            intent.putExtra("delete_server_mail", deleteMailRadio.isChecked());
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Example: rotation leaves the retained object non-null and the dialog stays; a restore
        // after process death gives null, and a launch marked from_view_message then closes.
        if (savedInstanceState != null && getIntent().getBooleanExtra("from_view_message", false)
                && getLastNonConfigurationInstance() == null) {
            finish();
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 1) {
            return MessageUtil.createDialog(this);
        } else {
            return super.onCreateDialog(id);
        }
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (id == 1) {
            reshowOnDismiss(dialog);
        }
        super.onPrepareDialog(id, dialog);
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Lets onCreate(..) tell a configuration change from a restart of a killed process.
        return new Object();
    }
}
