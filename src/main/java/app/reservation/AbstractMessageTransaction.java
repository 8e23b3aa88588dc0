/*
 * Shared base for mail transactions that work on a server store. loadFolder starts connectivity,
 * resolves the IMAP URI and requests a route to its host, and cleanup later finishes the store
 * held in the folder field and stops connectivity. deleteMessage flags one message deleted and
 * expunges, finishing the store before any failure leaves the method. The constructor fetches the
 * rule manager on a background thread, so messageDb stays null until that thread has run.
 */
package app.reservation;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import app.database.ContentHelper;
import app.rule.RuleManager;

import auth.AuthException;
import mail.MailStore;
import mail.MessageState;
import mail.RemoteMessage;

import transport.TransportException;

import jp.norvemex.mb.mail.db.MessageDbWrapper;
import jp.norvemex.mb.mail.provider.MailContract;
import jp.norvemex.mb.mail.transaction.FolderRepository;
import jp.norvemex.mb.mail.transaction.MailTransaction;

public abstract class AbstractMessageTransaction extends MailTransaction {
    protected MailStore folder;
    public RuleManager messageDb;
    protected final FolderRepository state = this.info;

    public AbstractMessageTransaction(final Context context, int transactionId) {
        super(context, transactionId);
        new Thread(new Runnable() {
            @Override
            public void run() {
                AbstractMessageTransaction.this.messageDb = RuleManager.getInstance(context.getApplicationContext());
            }
        }).start();
    }

    /**
     * Each catch branch calls finishWithStore before leaving. An AuthException is rethrown only
     * for reason 10, 11 or 1; with any other reason, for example 3, the method returns normally
     * with the store already finished.
     */
    protected void deleteMessage(MailStore folder, RemoteMessage msg) {
        try {
            folder.setFlags(msg, new MessageState[]{MessageState.DELETED}, true);
            // On success the store is left open; only the failure paths finish it here.
            folder.expunge();
        } catch (AuthException hui) {
            finishWithStore(folder);
            int reason = hui.getReason();
            if (reason != 10
                    && reason != 11
                    && reason != 1) {
                return;
            }
            // sneakyThrow lets the checked exception pass through a method that declares none.
            throw sneakyThrow(hui);
        } catch (TransportException hui2) {
            finishWithStore(folder);
            throw sneakyThrow(hui2);
        } catch (Exception hui3) {
            // Any other exception propagates once the store is finished.
            finishWithStore(folder);
            throw sneakyThrow(hui3);
        }
    }

    protected void checkStatus() {
        checkRunnable();
    }

    /** True while the device has a connected network. */
    protected boolean checkConnection() {
        NetworkInfo network = ((ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /** Marks the server copy of a fully downloaded message as read. */
    protected void updateServerMessage(MailStore store, RemoteMessage msg) {
        store.setFlags(msg, new MessageState[]{MessageState.SEEN}, true);
    }

    protected void syncFolder(MailStore store) {
        saveInbox(store);
    }

    /**
     * Connectivity is started first, and the route request uses the URI just stored in uriString,
     * so the two later steps depend on this order.
     */
    protected void loadFolder() throws AuthException {
        startMailConnectivity();
        this.uriString = getImapUri();
        ensureRouteToHost(this.uriString);
    }

    /**
     * Only fields with text are copied, so null or empty fields leave their columns unchanged. If
     * only htmlContent is set, the values hold one entry and the update writes just that column on
     * body rows whose body_messageKey equals recordId. When every field is empty, no update is
     * sent.
     */
    protected void updateMessageBody(MessageDbWrapper message) {
        ContentValues body = new ContentValues();
        if (!TextUtils.isEmpty(message.textContent)) {
            body.put("textContent", message.textContent);
        }
        if (!TextUtils.isEmpty(message.htmlContent)) {
            body.put("htmlContent", message.htmlContent);
        }
        if (!TextUtils.isEmpty(message.textReply)) {
            body.put("textReply", message.textReply);
        }
        if (!TextUtils.isEmpty(message.htmlReply)) {
            body.put("htmlReply", message.htmlReply);
        }
        if (!TextUtils.isEmpty(message.introText)) {
            body.put("introText", message.introText);
        }
        if (body.size() > 0) {
            ContentHelper.update(this.context,
                    this.context.getContentResolver(), MailContract.Body.bodyAllUri, body,
                    "body_messageKey=" + message.recordId, null);
        }
    }

    @Override
    protected void cleanup() {
        // Finishes the store held in the folder field and then stops the connectivity that
        // loadFolder started.
        finishWithStore(this.folder);
        stopMailConnectivity();
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the original throwable is thrown unchanged. The
        // RuntimeException return type lets callers write throw sneakyThrow(e), which the compiler
        // accepts as ending the branch.
        throw (T) thrown;
    }
}
