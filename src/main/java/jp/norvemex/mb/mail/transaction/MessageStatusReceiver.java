/*
 * Forwards MESSAGE_STATUS_RECEIVED broadcasts to SmsReceiverService through
 * SmsReceiver.beginStartingService, with the broadcast's result code added as the "result" extra.
 * Any other action is ignored.
 */
package jp.norvemex.mb.mail.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MessageStatusReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("jp.norvemex.mb.mail.transaction.MESSAGE_STATUS_RECEIVED".equals(intent.getAction())) {
            intent.setClass(context, SmsReceiverService.class);
            intent.putExtra("result", getResultCode());
            SmsReceiver.beginStartingService(context, intent);
        }
    }
}
