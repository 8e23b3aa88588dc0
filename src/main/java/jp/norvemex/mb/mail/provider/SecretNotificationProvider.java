package jp.norvemex.mb.mail.provider;

import android.net.Uri;

/**
 * URIs on which changes of the secret state are announced: the secret mode itself, and the set
 * of secret contacts. Nothing is queried through them; observers only listen.
 */
public final class SecretNotificationProvider {

    public static final Uri secretUri = Uri.parse("content://jp.norvemex.mb.mail.secret/secret");

    public static final Uri secretContactsUri =
            Uri.parse("content://jp.norvemex.mb.mail.secret/secret-contacts");

    private SecretNotificationProvider() {
    }
}
