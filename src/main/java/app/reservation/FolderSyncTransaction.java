/*
 * Refreshes the saved state of the server inbox. execute2 starts connectivity, resolves the IMAP
 * URI, requests a route, opens the inbox, saves and closes it, and sets resultState 2; cleanup
 * finishes the store and stops connectivity.
 */
package app.reservation;

import android.content.Context;

import auth.AuthException;
import mail.MailStore;

import jp.norvemex.mb.mail.transaction.MailTransaction;

public class FolderSyncTransaction extends MailTransaction {
    private MailStore folder;

    public FolderSyncTransaction(Context context, int transactionId) {
        super(context, transactionId);
        this.transactionType = 7;
        createRecord(7);
    }

    private boolean syncFolder() {
        folder = openInbox(this.uriString);

        saveInbox(folder);

        closeStore(folder);
        return true;
    }

    @Override
    protected void onCancelRequest() {
        super.onCancelRequest();
        // A cancel that arrives while this transaction is running also removes transactions of the
        // same type through MailTransaction.removeTransactions.
        if (isRunning()) {
            MailTransaction.removeTransactions(this.context, getType(), 0L);
        }
    }

    @Override
    protected void execute2() throws AuthException {
        startMailConnectivity();
        this.uriString = getImapUri();
        ensureRouteToHost(this.uriString);
        if (syncFolder()) {
            this.resultState = 2;
        }
    }

    @Override
    protected void cleanup() {
        finishWithStore(folder);
        stopMailConnectivity();
    }
}
