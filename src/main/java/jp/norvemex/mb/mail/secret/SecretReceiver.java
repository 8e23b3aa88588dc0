/*
 * Receives secret-related broadcasts and hands each recognised action to SecretManager, but only
 * while DecoreMailApp.useBackgroundTasks is set. State-change actions call setSecretType and
 * contacts-change actions call startSecretService, passing 0 for the jp.norvemex-prefixed action
 * and 1 for the other prefix; any other action is only logged.
 */
package jp.norvemex.mb.mail.secret;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import mail.util.LogUtil;

import jp.norvemex.mb.mail.DecoreMailApp;

import app.device.SecretManager;

/**
 * シークレット関連の BroadcastReceiver
 */
public class SecretReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.traceOut("SecretReceiver", "onReceive");

        // When the flag is false the intent is logged and dropped, so no SecretManager call is
        // made and the closing trace is skipped.
        if (!DecoreMailApp.useBackgroundTasks) {
            LogUtil.debug("SecretReceiver", "Not owner, abort: " + intent);
            return;
        }

        LogUtil.debug("SecretReceiver", "Received Intent:" + intent);

        String intentAction = intent.getAction();
        LogUtil.debug("SecretReceiver", "action : " + intentAction);

        // Comparing with the constant first means a null action just matches no branch instead of
        // throwing.
        if ("jp.norvemex.mb.policy.intent.action.SECRET_CHANGED".equals(intentAction)) {
            // シークレット状態変化の通知
            SecretManager.setSecretType(0);
        } else if ("com.fujitsu.mobile_phone.policy.intent.action.SECRET_CHANGED".equals(intentAction)) {
            // シークレット状態変化の通知
            SecretManager.setSecretType(1);
        } else if ("jp.norvemex.mb.policy.intent.action.SECRET_CONTACTS_CHANGED".equals(intentAction)) {
            // シークレットアドレス表変更の通知
            SecretManager.startSecretService(0);
        } else if ("com.fujitsu.mobile_phone.policy.intent.action.SECRET_CONTACTS_CHANGED".equals(intentAction)) {
            // シークレットアドレス表変更の通知
            SecretManager.startSecretService(1);
        }

        LogUtil.traceIn("SecretReceiver", "onReceive");
    }
}
