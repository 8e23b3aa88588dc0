/*
 * Runs subscriber authentication over a freshly started mobile data connection, trying each
 * configured proxy host in order, or no proxy when none are configured. For each proxy, execute
 * makes up to three attempts five seconds apart, restarting connectivity and checking the route
 * before handing off to execute2. execute2 authenticates with the proxyUri field and reports the
 * outcome through onFailed. The connected field keeps start and stop of connectivity paired, and
 * cleanup always stops it when execute finishes.
 */
package app.reservation;

import android.content.Context;
import android.text.TextUtils;

import auth.AuthException;

import app.mail.mime.SubscriberAuth;

import transport.TransportException;

import jp.norvemex.mb.mail.DecoreMailApp;
import jp.norvemex.mb.mail.transaction.MailTransaction;

import mail.util.MailLog;
import mail.util.MessageUtil;
import mail.util.SubscriberHelper;

public class SubscriberAuthTransaction extends MailTransaction {
    private String proxyUri;
    private boolean connected;

    public SubscriberAuthTransaction(Context context, int endPoint) {
        super(context, endPoint);
        transactionType = 9;
        createRecord(8);
    }

    @Override
    public boolean handleEvent(int eventType, long eventInfo) {
        return false;
    }

    @Override
    public void execute() {
        MailLog.logDebug("SubscriberAuth", "start to process subscriber authentication transaction.");

        Exception exception = null;
        int retryCount;
        try {
            // A null or empty proxy list leaves proxyUri null, so exactly one pass runs without a
            // proxy, and the route check is skipped for an empty proxyUri.
            String[] proxyHosts = ((DecoreMailApp) context.getApplicationContext()).getMailBackend().getProxyHosts();
            // cleared when switching to another proxy would not help
            boolean tryOtherProxy = true;
            int proxyHostIndex = 0;
            do {
                if (proxyHosts != null && proxyHostIndex < proxyHosts.length) {
                    proxyUri = proxyHosts[proxyHostIndex];
                } else {
                    proxyUri = null;
                }
                MailLog.logDebug("SubscriberAuth", "Use proxy URI:" + proxyUri);

                // retryCount runs 0 to 2, giving at most three attempts per proxy.
                retryCount = 0;
                while (retryCount <= 2) {
                    status = 0;
                    
                    // restart mobile data connectivity
                    try {
                        // Stop only acts while connected and start only when not, so calling them
                        // in this order forces a new connection for every attempt; an
                        // AuthException here ends the transaction with status 5.
                        stopMobileConnectivity();
                        startMobileConnectivity();
                    } catch (AuthException e) {
                        onFailed(5, null);
                        return;
                    }
                    
                    if (!TextUtils.isEmpty(proxyUri)) {
                        try {
                            // ensure we can reach to host on this proxy
                            super.ensureRouteToHost(proxyUri);
                        } catch (TransportException e) {
                            MailLog.logDebug("SubscriberAuth",
                                    "Ensure route to host failed, maybe caused by wrong proxy:"
                                            + proxyUri + ", change to other proxy if need.");
                            // A route failure abandons this proxy at once without retries; another
                            // proxy is tried only when MessageUtil.isNoAccountSet returns true.
                            exception = e;
                            if (!MessageUtil.isNoAccountSet()) {
                                MailLog.logDebug("SubscriberAuth",
                                        "Disconnected caused by out of service, do not retry other proxy");
                                tryOtherProxy = false;
                            }
                            break;
                        }
                    }
                    
                    try {
                        // execute2 returns normally whether authentication succeeded or not, since
                        // it reports either outcome itself; only an AuthException reaches the
                        // retry logic.
                        execute2();
                        return;
                    } catch (AuthException e) {
                        MailLog.logError("SubscriberAuth", "perform authentication failed: " + e.getMessage());
                        int errCode = e.getErrorCode();
                        // only error codes 15 and 16 are retried
                        if (errCode != 16
                                && errCode != 15) {
                            onFailed(3, null);
                            return;
                        }
                        // Code 16 keeps retrying on this proxy but rules out moving to the next
                        // one.
                        if (errCode == 16) {
                            MailLog.logDebug("SubscriberAuth", "Current proxy:" + proxyUri
                                    + " is correct, no need to use other proxy.");
                            tryOtherProxy = false;
                        }
                        exception = e;
                        // When isNoAccountSet returns false, all attempts stop here and the stored
                        // exception is thrown after the loop.
                        if (!MessageUtil.isNoAccountSet()) {
                            MailLog.logDebug("SubscriberAuth",
                                    "MessagingException caused by out of service, do not retry");
                            tryOtherProxy = false;
                            break;
                        }
                        // After the third failed attempt on this proxy, control moves on to the
                        // next proxy if one is allowed.
                        if (retryCount >= 2) {
                            MailLog.logDebug("SubscriberAuth",
                                    "Retry max time failed, maybe caused by wrong proxy:"
                                            + proxyUri + ", change to other proxy if need.");
                            break;
                        }
                        try {
                            // An interrupt only cuts the wait short; the retry still happens.
                            Thread.sleep(5000L);
                        } catch (InterruptedException e1) {
                            MailLog.logErrorWithThrowable("SubscriberAuth", "Retry interval is interrupted, do retry immediately", e1);
                        }
                        retryCount++;
                        MailLog.logDebug("SubscriberAuth", "Retry authentication, time "
                                + retryCount);
                        if (!MessageUtil.isNoAccountSet()) {
                            MailLog.logDebug("SubscriberAuth", "out of service, do not retry");
                            tryOtherProxy = false;
                            break;
                        }
                    }
                }
                // Advances to the next proxy; the loop ends when switching is ruled out, no list
                // was configured, or the list is exhausted.
                if (!tryOtherProxy || proxyHosts == null) {
                    break;
                }
                if (++proxyHostIndex >= proxyHosts.length) {
                    break;
                }
            } while (true);
            // Every way out of the loops that does not return has stored an exception, so reaching
            // here always throws, and the catch below reports status 3.
            if (exception != null) {
                throw exception;
            }
        } catch (Exception e) {
            MailLog.logErrorWithThrowable("SubscriberAuth", "Exception occurs when process SubscriberAuthTransaction",
                    e);
            onFailed(3, null);
        } finally {
            // Runs on every exit, including the early returns, so mobile connectivity is never
            // left started.
            cleanup();
        }
    }

    /**
     * Authenticates through the current proxyUri. A non-null result counts as success only if
     * SubscriberHelper.updateSubscriberInfo accepts its account, password and address, and the
     * outcome goes to onFailed as 2 for success or 3 for failure.
     */
    @Override
    protected void execute2() {
        SubscriberAuth subscriberAuth = SubscriberAuth.getInstance(context);
        SubscriberAuth.AccountInfo authResult = subscriberAuth.authenticate(proxyUri);
        boolean isAuthSuccess = (authResult != null) ? SubscriberHelper.updateSubscriberInfo(
                context, authResult.account, authResult.password, authResult.address)
                : false;
        onFailed(isAuthSuccess ? 2 : 3, null);
    }

    @Override
    protected void onFailure(int status, String statusMsg) {
        SubscriberHelper.setWifiFlag(context, false);
    }

    @Override
    protected void cleanup() {
        stopMobileConnectivity();
    }
    
    private void startMobileConnectivity() {
        if (!connected) {
            MailLog.logVerbose("SubscriberAuth", "startMobileConnectivity");
            startListening();
            startMobileDataConnectivity();
            connected = true;
        }
    }
    
    private void stopMobileConnectivity() {
        // Also resets the inherited networkState to -1 once the connection is released; does
        // nothing when not connected.
        if (connected) {
            MailLog.logVerbose("SubscriberAuth", "stopMobileConnectivity");
            stopListening();
            stopMobileDataConnectivity();
            connected = false;
            networkState = -1;
        }
    }
}
