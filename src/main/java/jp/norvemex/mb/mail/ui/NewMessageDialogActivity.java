/*
 * Shows an alert about either a count of newly received messages or mail waiting on the server,
 * based on extras in the launching intent. readIntentExtras sets clickIntent, onServerMail and
 * messageText. createDialog and onDialogShown turn these into the dialog message and the positive
 * button label, and onNewIntent reads them again and shows the dialog once more. Confirming sends
 * clickIntent as a broadcast, while cancelling only finishes. While alive, the activity listens
 * for a finish broadcast whose dialog_type decides whether this kind of dialog closes.
 */
package jp.norvemex.mb.mail.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.transaction.MessagingNotification;
import app.resources2.ResourceManager;
import mail.util.MessageUtil;

/**
 * Dialog that tells the user about newly received messages or about mail
 * waiting on the server.
 */
public class NewMessageDialogActivity extends CustomDialogActivity {
    /**
     * Broadcast sent by handleConfirm when the user confirms; it comes from the click_intent extra
     * and is replaced on each new intent.
     */
    private Intent clickIntent;

    /**
     * Text shown in the dialog, rebuilt by readIntentExtras from the message count.
     */
    private String messageText;

    /**
     * True when message_count is -1, meaning mail on the server rather than received messages; it
     * selects the text, the button label, the confirm path and which finish broadcasts apply.
     */
    private boolean onServerMail = false;

    /**
     * Any count below 1 other than -1, including a missing extra, finishes the activity, but the
     * method goes on to build messageText anyway. Example: count 3 gives the received text with 3,
     * and count -1 gives the on-server text.
     */
    private void readIntentExtras(Intent intent) {
        clickIntent = intent.getParcelableExtra("click_intent");
        int messageCount = intent.getIntExtra("message_count", 0);
        onServerMail = messageCount == -1;

        // There should at least be one new message, or one on server.
        if (messageCount <= 0 && !onServerMail) {
            finish();
        }
        messageText = messageCount == -1
                ? getString(R.string.new_mail_on_server_description)
                : getString(R.string.new_message_received_description_with_count, messageCount);
    }

    /**
     * Closes this dialog when the finish broadcast arrives, if shouldFinishForDialogType agrees.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final int extraDialogType = intent.getIntExtra("dialog_type", 0);
            if ("jp.norvemex.mb.mail.ui.NEW_MESSAGE_DIALOG_FINISH".equals(action)
                    && shouldFinishForDialogType(extraDialogType)) {
                finish();
            }
        }
    };

    /**
     * dialog_type 1 closes only the received-messages dialog, 2 closes only the on-server dialog,
     * and any other value, including the default 0, closes either. Example: type 2 with
     * onServerMail false returns false at the first check.
     */
    private boolean shouldFinishForDialogType(int messageType) {
        if (messageType == 2 && !onServerMail) {
            return false;
        }
        return messageType != 1 || !onServerMail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read message count and intent information from the intent.
        readIntentExtras(getIntent());

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("jp.norvemex.mb.mail.ui.NEW_MESSAGE_DIALOG_FINISH");
        // The receiver lives as long as the activity and is removed in onDestroy. When
        // isAndroid14OrLater is true it is registered with RECEIVER_NOT_EXPORTED, so broadcasts
        // from other apps are not delivered to it.
        if (MessageUtil.isAndroid14OrLater()) {
            registerReceiver(finishReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(finishReceiver, intentFilter);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(finishReceiver);
        super.onDestroy();
    }

    @Override
    protected boolean shouldPreventBack() {
        return true;
    }

    @Override
    protected boolean keepsTheme() {
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Read out the intent extras and recreate the dialog.
        setIntent(intent);
        readIntentExtras(intent);
        showDialogNow();
    }

    @Override
    protected Dialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(ResourceManager.getDrawableId("ic_dialog_receive_mail", isSimpleMode()));
        builder.setTitle(R.string.app_label);
        builder.setMessage(messageText);
        builder.setPositiveButton(onServerMail
                ? R.string.new_message_dialog_download_button_text
                        : R.string.new_message_dialog_read_button_text,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handleConfirm();
                    }
                });
        builder.setNegativeButton(R.string.alert_dialog_Cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        NewMessageDialogActivity.this.finish();
                    }
                });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                NewMessageDialogActivity.this.finish();
            }
        });
        return builder.create();
    }

    @Override
    protected void onDialogShown(Dialog dialog) {
        // Sets the message and button label again from the current fields, so a dialog shown after
        // onNewIntent uses the values just read rather than those it was built with.
        AlertDialog alertDialog = (AlertDialog)dialog;
        alertDialog.setMessage(messageText);
        Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setText(onServerMail
                         ? R.string.new_message_dialog_download_button_text
                         : R.string.new_message_dialog_read_button_text);
    }

    private void handleConfirm() {
        // On the on-server path the notification with id 203 is cancelled first; if the state
        // check below matches, the activity closes with a toast and clickIntent is never
        // broadcast.
        if (onServerMail) {
            MessagingNotification.cancelNotification(this, 203);
            // 2: storage full
            if (MessageUtil.getUpdateState(this) == 2) {
                MessageUtil.makeToast(this,
                        R.string.storage_full_warning, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }

        finish();

        // New-arrival flags are cleared only for received messages, not for mail still on the
        // server.
        if (!onServerMail) {
            MessageUtil.clearAllNewArrivedFlags(this);
        }

        // Setting the package limits the broadcast to receivers inside this app.
        if (MessageUtil.isAndroid14OrLater()) {
            clickIntent.setPackage(getPackageName());
        }
        sendBroadcast(clickIntent);
    }
}
