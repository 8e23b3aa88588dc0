/*
 * Handles secret address-book change intents in the background: onHandleIntent runs on the
 * IntentService worker thread and refreshes secret addresses through SecretManager only for the
 * jp.norvemex contacts-changed action.
 */
package jp.norvemex.mb.mail.secret;

import android.app.IntentService;
import android.content.Intent;

import mail.util.LogUtil;
import mail.util.MessageUtil;

import jp.norvemex.mb.mail.transaction.MessagingNotification;

import app.device.SecretManager;

/**
 * シークレットのアドレス表変更通知のバックグラウンド処理サービス
 */
public class SecretService extends IntentService {
    /**
     * コンストラクタ
     */
    public SecretService() {
        super("SecretService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LogUtil.traceOut("SecretService", "onHandleIntent() - intent: " + intent);

        // Oreo 以降はフォアグラウンドサービスとして実行
        if (MessageUtil.isOreoOrLater()) {
            // Promotion to foreground with notification id 1000 comes before any work, as Android
            // expects it promptly from a service launched with startForegroundService.
            startForeground(1000, MessagingNotification.createForegroundServiceNotification(this));
        }

        if ("jp.norvemex.mb.policy.intent.action.SECRET_CONTACTS_CHANGED".equals(intent.getAction())) {
            SecretManager.updateSecretAddressesIfNeed();
        }

        LogUtil.traceIn("SecretService", "onHandleIntent()");
    }
}
