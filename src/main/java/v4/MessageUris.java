package v4;

import android.net.Uri;

/**
 * Contract of EmailTransactionStatusProvider: the MailTransactionStatus table (_id, type, status,
 * max_progress, progress, content_id). Appending an id addresses one row.
 */
public final class MessageUris {
    public static final Uri CONTENT_URI = Uri.parse("content://jp.norvemex.mb.decoremail.mail_transaction_status");

    private MessageUris() {
    }
}
