package jp.norvemex.mb.mail.transaction;

import android.content.Context;
import android.content.Intent;

import limits.AttachmentSizeLimit;

import mail.util.LogUtil;
import mail.util.MessageUtil;

import jp.norvemex.mb.mail.DecoreMailApp;

public class PrivilegedSmsReceiver extends SmsReceiver {

    private static final String TAG = "==PrivilegedSmsReceiver==";
    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.traceOut(TAG, "onReceive");

        LogUtil.debug(TAG, "action : " + intent.getAction());
        // Receives only when DecoreMailApp.useBackgroundTasks is true, the device is not an unsupported Sharp
        // model, and this is the default SMS app. Otherwise it only logs.
        if (!DecoreMailApp.useBackgroundTasks) {
            LogUtil.debug(TAG, "Not owner, abort: " + intent);
        } else if (!AttachmentSizeLimit.isSharpSupported() && MessageUtil.isShModel()) {
            LogUtil.debug(TAG, "do not try to receive SMS while running on sharp device.");
        } else if (MessageUtil.isDefaultSmsApp(context)) {
            onReceiveWithPrivilege(context, intent, true);
        } else {
            LogUtil.debug(TAG, "S!Mail is not set as default message app, abort: " + intent);
        }
           LogUtil.traceIn(TAG, "onReceive");
    }
}
