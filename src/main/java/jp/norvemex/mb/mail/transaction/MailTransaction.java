/*
 * Brings up a network for a mail transaction, runs the subclass's work in execute2 and records the
 * outcome in a content-provider row. startMailConnectivity tries Wi-Fi first and falls back to
 * startMobileDataConnectivity; each path registers a network callback and waits for it up to 60
 * seconds from connectStartTime. The callbacks set networkState and wake the thread waiting on
 * networkReadyLock, while ensureRouteToHost resolves a host on a separate thread and waits on
 * routeLock. stateLock guards the creation, notification and clearing of both wait monitors, and
 * onTimeout both cancels and wakes any waiter. execute maps exceptions to resultState, can rerun
 * itself over mobile data through retryOnMobile, and otherwise reports failure through onFailed
 * and updateRecordStatus.
 */
package jp.norvemex.mb.mail.transaction;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;

import app.reservation.TransactionResult;
import app.mail.mime.FolderHandle;
import cache.CacheCleaner;
import app.database.StorageUsage;
import app.prefs.ProfileSettingManager;
import app.prefs.TestConfig;
import v4.MessageUris;
import imap.ImapStoreFactory;
import auth.AuthException;
import store.ErrorException;
import mail.MailStore;
import store.RetryableException;
import backend.AttachmentSizeLimit;
import transport.TransportException;
import mail.util.AddressUtil;
import mail.util.LogUtil;
import mail.util.MailLog;
import mail.util.MessageUtil;
import mail.util.NetworkUtil;
import mail.util.SubscriberHelper;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

import jp.norvemex.mb.mail.DecoreMailApp;
import jp.norvemex.mb.mail.provider.MailContract;

/**
 * Abstract base class for mail transactions.
 */
public abstract class MailTransaction extends Transaction {

    /**
     * Receives service-state changes from API level 31 on; startListening registers it only when
     * MessageUtil.isAndroidSOrLater() is true.
     */
    public class ServiceStateCallback extends TelephonyCallback implements TelephonyCallback.ServiceStateListener {

        @Override // android.telephony.TelephonyCallback.ServiceStateListener
        public void onServiceStateChanged(ServiceState serviceState) {
            LogUtil.traceOut("==MailTransaction==", "onServiceStateChanged");
            // Runs on the main executor given at registration; handleServiceState may stop
            // listening and cancel the transaction from here.
            MailTransaction.this.handleServiceState(serviceState);
            LogUtil.traceIn("==MailTransaction==", "onServiceStateChanged");
        }
    }

    /**
     * Registered by requestNetwork(false). onAvailable binds the process to the network, sets
     * networkState to 2 so isMobileNetworkReady becomes true, and wakes waitNetworkReady. onLost
     * unbinds and cancels with status 2.
     */
    private class MobileNetworkCallback extends ConnectivityManager.NetworkCallback {

        @Override // android.net.ConnectivityManager.NetworkCallback
        public void onAvailable(Network network) {
            MailLog.logDebug("Mail.transaction", "mobile network available");
            MessageUtil.bindToNetwork(MailTransaction.this.connectivityManager, network);
            // networkReadyLock is read under stateLock because waitNetworkReady creates and clears
            // it under the same lock; when nobody is waiting it is null and setting the state is
            // enough, since requestNetwork checks isNetworkReady before each wait.
            synchronized (MailTransaction.this.stateLock) {
                MailTransaction.this.networkState = 2;
                if (MailTransaction.this.networkReadyLock != null) {
                    synchronized (MailTransaction.this.networkReadyLock) {
                        MailLog.logVerbose("Mail.transaction", "MobileCallback, notify waiting Network ready!");
                        MailTransaction.this.networkReadyLock.notifyAll();
                    }
                }
            }
        }

        @Override // android.net.ConnectivityManager.NetworkCallback
        public void onLost(Network network) {
            MailLog.logDebug("Mail.transaction", "mobile network lost");
            // Both callbacks are removed and the process binding is cleared before cancelling, so
            // the lost network is not used again.
            MailTransaction.this.unregisterCallbacks();
            MailTransaction.this.onTimeout(2);
        }
    }

    /**
     * Resolves the host of a URI off the waiting thread. ensureRouteToHost calls cancel once its
     * wait ends, so a result that arrives later is neither logged nor signalled.
     */
    private class RouteToHostThread extends Thread {
        private boolean cancelled = false;
        private String uriString;

        public RouteToHostThread(String uri) {
            this.uriString = uri;
        }

        public void cancel() {
            this.cancelled = true;
        }

        @Override // java.lang.Thread, java.lang.Runnable
        public void run() {
            Uri baseUri = Uri.parse(this.uriString);
            if (!this.cancelled) {
                // Returns -1 only after three failed lookups, which take at least 0 + 1 + 2 = 3
                // seconds of back-off.
                int hostAddressInt = MailTransaction.this.lookupHostAddress(baseUri.getHost());
                // Hide the user credentials before logging the uri
                String hidden = "***:***";
                if (this.uriString != null && this.uriString.indexOf("//") > 0) {
                    if (this.uriString.lastIndexOf("@") > 0) {
                        hidden = this.uriString.substring(0, this.uriString.indexOf("//")) + "//***:***" + this.uriString.substring(this.uriString.lastIndexOf("@"));
                    }
                }
                MailLog.logVerbose("Mail.transaction", "ensureRouteToHost " + hidden + ", the IP address int in network byte order " + hostAddressInt);
                if (!this.cancelled) {
                    // An unknown host cancels through onTimeout, which also notifies routeLock, so
                    // the waiting ensureRouteToHost wakes on failure as well as on success.
                    if (hostAddressInt == -1) {
                        MailLog.logVerbose("Mail.transaction", "ensureRouteToHost cannot establish route for " + hidden + ": Unknown host");
                        MailTransaction.this.onTimeout(2);
                        return;
                    }
                    synchronized (MailTransaction.this.stateLock) {
                        if (MailTransaction.this.routeLock != null) {
                            synchronized (MailTransaction.this.routeLock) {
                                MailLog.logVerbose("Mail.transaction", "ensureRouteToHost success establish route to " + hostAddressInt + " for " + hidden);
                                MailTransaction.this.routeLock.notifyAll();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Same as the mobile callback, but registered by requestNetwork(true) and sets networkState to
     * 1, which makes isWifiNetwork true.
     */
    private class WifiNetworkCallback extends ConnectivityManager.NetworkCallback {

        @Override // android.net.ConnectivityManager.NetworkCallback
        public void onAvailable(Network network) {
            MailLog.logDebug("Mail.transaction", "wifi network available");
            MessageUtil.bindToNetwork(MailTransaction.this.connectivityManager, network);
            synchronized (MailTransaction.this.stateLock) {
                MailTransaction.this.networkState = 1;
                if (MailTransaction.this.networkReadyLock != null) {
                    synchronized (MailTransaction.this.networkReadyLock) {
                        MailLog.logVerbose("Mail.transaction", "WiFiCallback, notify waiting Network ready!");
                        MailTransaction.this.networkReadyLock.notifyAll();
                    }
                }
            }
        }

        @Override // android.net.ConnectivityManager.NetworkCallback
        public void onLost(Network network) {
            MailLog.logDebug("Mail.transaction", "wifi network lost");
            MailTransaction.this.unregisterCallbacks();
            MailTransaction.this.onTimeout(2);
        }
    }

    /**
     * True only when the info is non-null, available and connected; the verbose log says which of
     * these checks failed.
     */
    private boolean isWifiConnected() {
        String msg;
        NetworkInfo info = MessageUtil.getActiveNetworkInfo(this.connectivityManager);
        if (info == null || !info.isAvailable()) {
            msg = "WiFi is unavailable";
        } else if (info.isConnected()) {
            MailLog.logVerbose("Mail.transaction", "WiFi is connected");
            return true;
        } else {
            msg = "wifi state: " + info.getState();
        }
        MailLog.logVerbose("Mail.transaction", msg);
        return false;
    }

    /**
     * -1 while no network is ready, 1 after the Wi-Fi callback fired, 2 after the mobile callback
     * fired; written on callback threads and read on the transaction thread.
     */
    protected int networkState = -1;

    /**
     * Cancelled by finishWithStore and finishWithFolder, whichever runs first.
     */
    protected Timer timer;
    /**
     * Row inserted by createRecord. It is null when no row was made or after a status passing
     * MessageUtil.isSendingStatus was written; from then on updateRecordStatus writes nothing and
     * onTimeout skips its cancel step.
     */
    private Uri rowUri = null;

    /**
     * Makes the state check and setState in onFailed one step, so concurrent failures record only
     * one outcome.
     */
    private final Object lock = new Object();
    private PhoneStateListener phoneStateListener;

    private long connectStartTime;
    /**
     * Non-null only while ensureRouteToHost is waiting; set and cleared under stateLock.
     */
    private Object routeLock;
    @TargetApi(31)
    private ServiceStateCallback telephonyCallback;
    private TelephonyManager telephonyManager;

    protected static void logError(Throwable e) {
        MailLog.logErrorWithThrowable("Mail.transaction", e.getMessage(), e);
    }

    /**
     * Tries up to three times, sleeping 0, 1 and then 2 seconds before each attempt; an
     * interrupted sleep is ignored. On Wi-Fi or VPN a timer cancels the transaction with
     * onTimeout(2) if a lookup outlasts the profile's Wi-Fi DNS timeout, and the finally block
     * cancels that timer after every attempt, successful or not.
     */
    private int lookupHostAddress(String name) {
        Timer hostLookupTimer = null;
        for (int i = 0; i <= 2; i++) {
            try {
                try {
                    Thread.sleep(((long) i) * 1000);
                } catch (InterruptedException e) {
                }
                // Cancel the transaction when the lookup takes too long on Wi-Fi or VPN
                if (isWifiNetwork() || NetworkUtil.isVpnConnected(this.context)) {
                    LogUtil.debug("==MailTransaction==", "Wifi TCP/DNS timer set");
                    hostLookupTimer = new Timer("Wifi TCP/DNS timer");
                    hostLookupTimer.schedule(new TimerTask() {

                        @Override // java.util.TimerTask, java.lang.Runnable
                        public void run() {
                            LogUtil.debug("==MailTransaction==", "DISCONNECTION_CANCEL_REQUEST");
                            MailTransaction.this.onTimeout(2);
                        }
                    }, new ProfileSettingManager(this.context).getWifiDnsTimeout());
                }
                byte[] headIp = InetAddress.getByName(name).getAddress();
                // IPv4 address packed into an int in network byte order
                int intIpAddr = ((headIp[3] & 255) << 24) | (headIp[2] & 255) << 16 | (headIp[1] & 255) << 8 | (headIp[0] & 255);
                return intIpAddr;
            } catch (UnknownHostException ex) {
                MailLog.logErrorWithThrowable("Mail.transaction", "lookupHost for " + name + " failed", ex);
            } finally {
                if (hostLookupTimer != null) {
                    hostLookupTimer.cancel();
                    hostLookupTimer = null;
                }
            }
        }
        return -1;
    }

    private ConnectivityManager connectivityManager;
    private ContentResolver contentResolver;

    public MailTransaction(Context context, int transactionGroup) {
        super(context, transactionGroup);
        // key stays null unless createRecord inserts a row.
        this.key = null;
        this.contentResolver = context.getContentResolver();
        this.connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
        this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private MobileNetworkCallback mobileCallback;
    private WifiNetworkCallback wifiCallback;

    /**
     * Unregisters whichever callbacks are set and nulls them, so a second call skips them, then
     * clears the process network binding; an IllegalArgumentException from unregistering is
     * ignored.
     */
    private void unregisterCallbacks() {
        try {
            if (this.wifiCallback != null) {
                this.connectivityManager.unregisterNetworkCallback(this.wifiCallback);
                this.wifiCallback = null;
            }
            if (this.mobileCallback != null) {
                this.connectivityManager.unregisterNetworkCallback(this.mobileCallback);
                this.mobileCallback = null;
            }
            MessageUtil.bindToNetwork(this.connectivityManager, null);
        } catch (IllegalArgumentException e) {
        }
    }

    private WifiManager.WifiLock wifiLock;

    /**
     * The lock is not reference counted, so one release undoes any number of acquires.
     */
    private void releaseWifiLock() {
        if (this.wifiLock != null && this.wifiLock.isHeld()) {
            MailLog.logVerbose("Mail.transaction", "releaseWifiLock");
            this.wifiLock.release();
        }
    }

    /**
     * Registers the callback, then blocks until a callback marks the network ready or 60000 ms
     * have passed since connectStartTime, which the caller sets. Time already spent counts: if
     * connectStartTime was 15 s ago, the wait is at most 45 s. A wait cut short, for example by
     * onTimeout, loops back with the time still left.
     */
    private void requestNetwork(boolean isWifi) {
        NetworkRequest request;
        ConnectivityManager.NetworkCallback callback;
        if (isWifi) {
            MailLog.logDebug("Mail.transaction", "request wifi network");
            // Transport 0 is TRANSPORT_CELLULAR, and capability 0 is NET_CAPABILITY_MMS.
            request = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
            this.wifiCallback = new WifiNetworkCallback();
            callback = this.wifiCallback;
        } else {
            MailLog.logDebug("Mail.transaction", "request mobile network");
            request = new NetworkRequest.Builder().addTransportType(0).addCapability(0).build();
            this.mobileCallback = new MobileNetworkCallback();
            callback = this.mobileCallback;
        }
        this.connectivityManager.requestNetwork(request, callback);
        // Wait at most 60 seconds from the connection start for the network
        while (!isNetworkReady()) {
            long remaining = 60000L - (SystemClock.elapsedRealtime() - this.connectStartTime);
            if (remaining <= 0L) {
                break;
            }
            waitNetworkReady(remaining);
        }
    }

    /**
     * Deletes every row of the server-storage table first so only the newest usage snapshot
     * remains, then inserts one built from the folder result and stamped with the current
     * wall-clock time.
     */
    private void insertResultRecord(TransactionResult result) {
        this.context.getContentResolver().delete(MailContract.ServerStorage.contentUri, null, null);
        StorageUsage usage = new StorageUsage();
        usage.usedStorage = result.getUsedStorage();
        usage.totalStorage = result.getTotalStorage();
        usage.actualMails = result.getActualMails();
        usage.maxMails = result.getMaxMails();
        usage.timeStamp = System.currentTimeMillis();
        usage.insert2(this.context);
    }

    /**
     * Only states MessageUtil.isSendingStatus accepts are stored; any other value throws
     * IllegalArgumentException.
     */
    private void setState(int state) {
        if (!MessageUtil.isSendingStatus(state)) {
            throw new IllegalArgumentException("Bad state: " + state);
        }
        this.info.setState(state);
    }

    /**
     * True while startMobileDataConnectivity brings up mobile data, so handleServiceState ignores
     * service changes in that window.
     */
    private boolean mobileStarting;
    private Object networkReadyLock;
    /**
     * The values 2 and 3 make onFailed clear MailService.active and cancel notification 221.
     */
    protected int status2;
    private Object stateLock = new Object();

    /**
     * A fresh monitor is published under stateLock so a callback that fires afterwards finds it
     * and notifies. isNetworkReady is checked again while holding the monitor: a callback that set
     * the state earlier is seen here, and a later one has to wait for this thread to enter wait
     * before it can notify. The monitor is cleared on every exit; an interrupt ends the wait
     * quietly and any other Throwable is rethrown.
     */
    private void waitNetworkReady(long timeout) {
        Object readyLock;
        synchronized (this.stateLock) {
            readyLock = this.networkReadyLock = new Object();
        }
        try {
            synchronized (readyLock) {
                if (!isNetworkReady()) {
                    this.networkReadyLock.wait(timeout);
                }
            }
            synchronized (this.stateLock) {
                this.networkReadyLock = null;
            }
        } catch (InterruptedException e) {
            synchronized (this.stateLock) {
                this.networkReadyLock = null;
            }
        } catch (Throwable th) {
            synchronized (this.stateLock) {
                this.networkReadyLock = null;
                throw th;
            }
        }
        MailLog.logVerbose("Mail.transaction", "waitNetworkReady done");
        checkRunnable();
    }

    /**
     * The lock is created once in high-performance mode and is not reference counted, so repeated
     * acquires need only one release.
     */
    private void acquireWifiLock() {
        if (this.wifiLock == null) {
            this.wifiLock = ((WifiManager) this.context.getSystemService("wifi")).createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "MailTransaction");
            this.wifiLock.setReferenceCounted(false);
        }
        MailLog.logVerbose("Mail.transaction", "acquireWifiLock");
        this.wifiLock.acquire();
    }

    /**
     * Acts only once mobile data is up (networkState 2) and not while it is being started. If the
     * info from MessageUtil.getActiveNetworkInfo2 is missing, unavailable or disconnected, it
     * stops listening and cancels with onTimeout(2) whatever the service state. If that network is
     * fine, being out of service (state other than 0, ServiceState.STATE_IN_SERVICE) is only
     * logged.
     */
    private void handleServiceState(ServiceState state) {
        LogUtil.flowOut("==MailTransaction==", "cancelTransaction");
        if (!this.mobileStarting && isMobileNetworkReady()) {
            boolean serviceOn = state.getState() == 0;
            NetworkInfo linfo = MessageUtil.getActiveNetworkInfo2(this.connectivityManager);
            if (linfo == null || !linfo.isAvailable() || !linfo.isConnected()) {
                LogUtil.debug("Mail.transaction", (serviceOn ? "Mobile in service, but" : "Mobile out of service,") + " mobile mms is unavailable. Transaction active network type is mobile mms, cancel transaction!");
                stopListening();
                onTimeout(2);
            } else if (!serviceOn) {
                LogUtil.debug("Mail.transaction", "Mobile out of service, but mobile mms is OK, abort cancel transaction!");
            }
        }
        LogUtil.flowIn("==MailTransaction==", "cancelTransaction");
    }

    /**
     * A positive contentKey limits deletion to rows of that type with that content id; zero or a
     * negative key deletes every row of the type.
     */
    public static void removeTransactions(Context context, int type, long contentKey) {
        ContentResolver resolver = context.getContentResolver();
        if (contentKey > 0) {
            resolver.delete(MessageUris.CONTENT_URI, "type=? AND content_id=?", new String[]{String.valueOf(type), String.valueOf(contentKey)});
        } else {
            resolver.delete(MessageUris.CONTENT_URI, "type=?", new String[]{String.valueOf(type)});
        }
    }

    /**
     * Skipped when the Wi-Fi test account is active. Otherwise it throws code 13 when not
     * subscribed, and code 14 when the identity no longer matches: from Android Q on the cached
     * local number is checked against the phone, and before that the subscriber id is checked
     * against the saved address. execute treats 13 and 14 as reasons to retry on mobile.
     */
    private void checkAccountChanged() throws AuthException {
        if (TestConfig.getInstance(this.context).isWifiTestAccountActive()) {
            return;
        }
        if (!SubscriberHelper.isSubscribed(this.context)) {
            throw new AuthException(13, "Wifi account info not acquired!");
        } else if (MessageUtil.isAndroidQOrLater()) {
            if (!AddressUtil.matchesLocalPhone(this.context, AddressUtil.getCachedLocalNumber(this.context))) {
                throw new AuthException(14, "MSISDN changed!");
            }
        } else if (!SubscriberHelper.matchesSavedAddress(this.context, MessageUtil.getSubscriberId2(this.context))) {
            throw new AuthException(14, "IMSI changed!");
        }
    }

    /**
     * Type 0 creates no row, leaving rowUri and key null, so status updates and the cancel step in
     * onTimeout are skipped. Any other type inserts a row with status 0 and, when a content key
     * exists, the content id; the row URI's string becomes key.
     */
    protected void createRecord(int type) {
        if (type != 0) {
            ContentValues values = new ContentValues(3);
            values.put("type", Integer.valueOf(type));
            values.put("status", 0);
            if (this.info.getContentKey() != null) {
                values.put("content_id", Long.valueOf(this.info.getContentId()));
            }
            this.rowUri = this.contentResolver.insert(MessageUris.CONTENT_URI, values);
            this.key = this.rowUri.toString();
        }
    }

    protected boolean isNetworkReady() {
        return this.networkState != -1;
    }

    protected boolean isMobileNetworkReady() {
        return this.networkState == 2;
    }

    protected boolean isWifiNetwork() {
        return this.networkState == 1;
    }

    /**
     * checkRunnable runs before any connection is made. The folder is opened read-write, and the
     * cache directory is cleaned afterwards.
     */
    protected MailStore openInbox(String account) {
        checkRunnable();
        MailStore inbox = ImapStoreFactory.create(this, account, this.context).selectFolder("INBOX");
        inbox.open(MailStore.OpenMode.READ_WRITE, null);
        CacheCleaner.clean(this.context.getCacheDir());
        return inbox;
    }

    /**
     * Close failures are swallowed, so a failing close does not replace an exception already in
     * flight.
     */
    protected void closeStore(MailStore store) {
        try {
            store.close();
        } catch (Exception e) {
        }
    }

    protected void reportStatus(int status) {
        updateRecordStatus(status);
    }

    /**
     * Under lock, a state that already passes isSendingStatus means an outcome was recorded, and
     * nothing more happens. Otherwise the state becomes 4 while isRunning() is true, else the
     * given status, which must itself pass isSendingStatus or setState throws. onFailure and the
     * row update then run outside the lock with the original status; for example onFailed(5, null)
     * while still running stores state 4 but writes 5 to the row.
     */
    protected void onFailed(int status, String desc) {
        int i = this.status2;
        if (i == 2 || i == 3) {
            MailService.active = false;
            MessagingNotification.cancelNotification(this.context, 221);
        }
        boolean failed = true;
        synchronized (this.lock) {
            if (MessageUtil.isSendingStatus(this.info.getState())) {
                failed = false;
            } else {
                setState(isRunning() ? 4 : status);
            }
        }
        if (failed) {
            onFailure(status, desc);
            reportStatus(status);
        }
    }

    /**
     * Writes status, progress and max progress, plus the content id when known. Once a status
     * passes isSendingStatus the row URI is dropped, so later updates and the cancel step in
     * onTimeout leave the row alone.
     */
    protected final void updateRecordStatus(int status) {
        if (this.rowUri != null) {
            ContentValues values = new ContentValues();
            values.put("status", Integer.valueOf(status));
            values.put("max_progress", Integer.valueOf(this.info.getMaxProgress()));
            values.put("progress", Integer.valueOf(this.info.getProgress()));
            if (this.info.getContentKey() != null) {
                values.put("content_id", Long.valueOf(this.info.getContentId()));
            }
            this.contentResolver.update(this.rowUri, values, null, null);
            if (MessageUtil.isSendingStatus(status)) {
                this.rowUri = null;
            }
        }
    }

    /**
     * cleanup runs first; a transaction that is still running is then failed with status 4.
     */
    protected void onCancelRequest() {
        MailLog.logVerbose("Mail.transaction", "onCancelRequested");
        cleanup();
        if (isRunning()) {
            onFailed(4, null);
        }
    }

    protected void onHandledError() {
    }

    protected abstract void cleanup();

    protected abstract void execute2() throws AuthException;

    protected String getErrorMessage(AuthException e) {
        return e.getMessage();
    }

    protected void onFailure(int status, String desc) {
    }

    /**
     * Returns false when already on mobile, so a failure there is reported rather than retried.
     * Otherwise it resets status and networkState, sets mobileRetry so startMailConnectivity skips
     * Wi-Fi, and reruns execute synchronously inside the current call.
     */
    protected boolean retryOnMobile() {
        if (isMobileNetworkReady()) {
            return false;
        }
        MailLog.logVerbose("Mail.transaction", "retryWithMobileData");
        this.mobileRetry = true;
        this.status = 0;
        this.networkState = -1;
        execute();
        return true;
    }

    protected void saveInbox(MailStore store) {
        // Replaces the stored server-storage snapshot with the INBOX folder result.
        insertResultRecord(store.getFolderResult("INBOX"));
    }

    /**
     * Uses TelephonyCallback on the main executor from API 31 on and the legacy PhoneStateListener
     * before that; each object is created once and reused on later calls.
     */
    protected void startListening() {
        MailLog.logVerbose("Mail.transaction", "startListenDataStateChange");
        if (MessageUtil.isAndroidSOrLater()) {
            if (this.telephonyCallback == null) {
                this.telephonyCallback = new ServiceStateCallback();
            }
            this.telephonyManager.registerTelephonyCallback(this.context.getMainExecutor(), this.telephonyCallback);
        } else {
            if (this.phoneStateListener == null) {
                this.phoneStateListener = new PhoneStateListener() {

                    @Override // android.telephony.PhoneStateListener
                    public void onServiceStateChanged(ServiceState serviceState) {
                        MailTransaction.this.handleServiceState(serviceState);
                    }
                };
            }
            this.telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
        }
    }

    /**
     * connectStartTime is set before requestNetwork, so the 60-second budget starts here. Wi-Fi is
     * tried only when authentication is not needed, this is not a mobile retry and Wi-Fi is
     * connected. Data Saver aborts with code 12, and the account check can throw 13 or 14 before
     * any network is requested. If Wi-Fi does not become ready, its callback is removed and mobile
     * data is tried, which restarts the clock.
     */
    protected void startMailConnectivity() throws AuthException {
        MailLog.logVerbose("Mail.transaction", "startMailConnectivity");
        startListening();
        this.connectStartTime = SystemClock.elapsedRealtime();
        if (!SubscriberHelper.needsAuthentication(this.context) && !this.mobileRetry && isWifiConnected()) {
            if (MessagingNotification.notifyDataSaverOn(this.context, false, false)) {
                MailLog.logVerbose("Mail.transaction", "startMailConnectivity: Data Saver is ON. Abort");
                throw new AuthException(12, "Cannot establish connectivity");
            }
            checkAccountChanged();
            acquireWifiLock();
            requestNetwork(true);
            if (isWifiNetwork()) {
                return;
            }
            unregisterCallbacks();
        }
        startMobileDataConnectivity();
    }

    /**
     * Returns 0 only when the mobile callback set networkState to 2 within 60 seconds; otherwise
     * it throws AuthException code 12, which execute maps to resultState 5.
     */
    protected int startMobileDataConnectivity() {
        try {
            LogUtil.traceOut("Mail.transaction", "startMobileDataConnectivity");
            this.connectStartTime = SystemClock.elapsedRealtime();
            // Set before the request so handleServiceState ignores service changes while the
            // mobile network comes up.
            this.mobileStarting = true;
            if (MessagingNotification.notifyDataSaverOn(this.context, true, false)) {
                LogUtil.debug("Mail.transaction", "startMobileDataConnectivity: Data Saver is ON. Abort");
                throw new AuthException(12, "Cannot establish connectivity");
            }
            requestNetwork(false);
            this.mobileStarting = false;
            if (isMobileNetworkReady()) {
                LogUtil.traceIn("Mail.transaction", "startMobileDataConnectivity");
                return 0;
            }
            throw new AuthException(12, "Cannot establish connectivity");
        } catch (AuthException e) {
            // Propagated to the caller without being declared
            throw sneakyThrow(e);
        }
    }

    protected void stopListening() {
        MailLog.logVerbose("Mail.transaction", "stopListenDataStateChange");
        // From API 31 on only the TelephonyCallback is unregistered; before that the legacy
        // listener is switched to LISTEN_NONE.
        if (MessageUtil.isAndroidSOrLater()) {
            ServiceStateCallback serviceStateCallback = this.telephonyCallback;
            if (serviceStateCallback != null) {
                this.telephonyManager.unregisterTelephonyCallback(serviceStateCallback);
                return;
            }
            return;
        }
        PhoneStateListener phoneStateListener2 = this.phoneStateListener;
        if (phoneStateListener2 != null) {
            this.telephonyManager.listen(phoneStateListener2, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Cancels only when the row exists and either no status has been set yet or the new status is
     * 1, which can override an earlier one. For example, a second onTimeout(2) does not cancel
     * again. Either way it then wakes any thread in waitNetworkReady or ensureRouteToHost, so a
     * blocked transaction thread returns and sees the cancel.
     */
    @Override // jp.norvemex.mb.mail.transaction.Transaction
    public void onTimeout(int status) {
        if (this.rowUri != null && (this.status == 0 || status == 1)) {
            MailLog.logVerbose("Mail.transaction", "doCancel, cancle type " + status);
            this.status = status;
            onCancelRequest();
        }
        synchronized (this.stateLock) {
            if (this.networkReadyLock != null) {
                synchronized (this.networkReadyLock) {
                    MailLog.logVerbose("Mail.transaction", "doCancel, notify waiting Network changed!");
                    this.networkReadyLock.notifyAll();
                }
            }
            if (this.routeLock != null) {
                synchronized (this.routeLock) {
                    MailLog.logVerbose("Mail.transaction", "doCancel, notify ensure route to host canceled!");
                    this.routeLock.notifyAll();
                }
            }
        }
    }

    /**
     * Stops service-state listening, releases the Wi-Fi lock and removes the network callbacks
     * along with the process binding.
     */
    protected void stopMailConnectivity() {
        MailLog.logVerbose("Mail.transaction", "stopMailConnectivity");
        stopListening();
        releaseWifiLock();
        stopMobileDataConnectivity();
    }

    protected int transactionType;

    @Override // jp.norvemex.mb.mail.transaction.Transaction
    public int getType() {
        return this.transactionType;
    }

    /**
     * Status execute passes to onFailed: 3 by default, 6 for a RetryableException on Wi-Fi, and 5
     * for AuthException code 12.
     */
    protected int resultState;

    protected void stopMobileDataConnectivity() {
        LogUtil.traceOut("Mail.transaction", "stopMobileDataConnectivity");
        unregisterCallbacks();
        LogUtil.traceIn("Mail.transaction", "stopMobileDataConnectivity");
    }

    @Override // jp.norvemex.mb.mail.transaction.Transaction
    public boolean handleEvent(int event, long contentKey) {
        // Matches when the event equals the type and either the transaction has no content key or
        // its content id equals contentKey.
        return event == getType() && (this.info.getContentKey() == null || this.info.getContentId() == contentKey);
    }

    /**
     * Makes finishWithStore and finishWithFolder act only on the first call; execute resets it.
     */
    protected boolean finished;
    /**
     * Once set by retryOnMobile, startMailConnectivity goes straight to mobile data.
     */
    private boolean mobileRetry;

    @Override // jp.norvemex.mb.mail.transaction.Transaction
    public void execute() {
        // resultState and finished are reset here because retryOnMobile re-enters this method.
        this.resultState = 3;
        this.finished = false;
        boolean retryOnMobile = false;
        String desc = null;
        try {
            execute2();
        } catch (RetryableException e) {
            logError(e);
            desc = e.getMessage();
            if (isWifiNetwork()) {
                this.resultState = 6;
            }
        } catch (ErrorException e2) {
            logError(e2);
            retryOnMobile = true;
        } catch (AuthException e5) {
            logError(e5);
            int code = e5.getCode();
            // Code 10 keeps its message as the failure description; codes 13 and 14 ask for a
            // mobile retry.
            if (code == 10) {
                desc = getErrorMessage(e5);
            } else if (code == 12) {
                this.resultState = 5;
            } else if (code == 14 || code == 13) {
                retryOnMobile = true;
            }
        } catch (TransportException e3) {
            logError(e3);
            retryOnMobile = true;
        } catch (Exception e4) {
            logError(e4);
            onHandledError();
        } finally {
            // cleanup runs on every path before the outcome is decided.
            cleanup();
        }
        // Only when isRunning() is false: an ErrorException, a TransportException, AuthException
        // 13 or 14, or a cancel tries a mobile rerun. If that rerun is refused or not wanted,
        // resultState is reported. For example, a TransportException on Wi-Fi reruns on mobile;
        // the same exception on mobile fails with resultState 3.
        if (!isRunning()) {
            if (retryOnMobile || isCancelled()) {
                if (retryOnMobile()) {
                    return;
                }
            }
            onFailed(this.resultState, desc);
        }
    }

    /**
     * Cancels the timer and disconnects the store once; disconnect errors are logged and not
     * thrown.
     */
    protected void finishWithStore(MailStore store) {
        if (!this.finished) {
            this.finished = true;
            Timer timer2 = this.timer;
            if (timer2 != null) {
                timer2.cancel();
            }
            if (store != null) {
                try {
                    store.disconnect(false);
                } catch (Exception e) {
                    logError(e);
                }
            }
        }
    }

    /**
     * Cancels the timer and closes the folder once; close errors are logged and not thrown.
     */
    protected void finishWithFolder(FolderHandle folder) {
        if (!this.finished) {
            this.finished = true;
            Timer timer2 = this.timer;
            if (timer2 != null) {
                timer2.cancel();
            }
            if (folder != null) {
                try {
                    folder.close();
                } catch (Exception e) {
                    logError(e);
                }
            }
        }
    }

    /**
     * Blocks the caller until the lookup thread resolves the host or onTimeout fires. The thread
     * is then cancelled and routeLock cleared on every exit path, and checkRunnable runs unless a
     * Throwable other than InterruptedException escaped.
     */
    protected void ensureRouteToHost(String smtpUri) {
        synchronized (this.stateLock) {
            this.routeLock = new Object();
        }
        RouteToHostThread ensureRouteThread = new RouteToHostThread(smtpUri);
        try {
            synchronized (this.routeLock) {
                // Started under the lock, so its notify cannot come before the wait. There is no
                // timeout here. Only the thread's success or onTimeout, which the thread itself
                // calls on an unknown host, ends the wait.
                ensureRouteThread.start();
                this.routeLock.wait();
            }
            ensureRouteThread.cancel();
            synchronized (this.stateLock) {
                this.routeLock = null;
            }
        } catch (InterruptedException e) {
            ensureRouteThread.cancel();
            synchronized (this.stateLock) {
                this.routeLock = null;
            }
        } catch (Throwable th) {
            ensureRouteThread.cancel();
            synchronized (this.stateLock) {
                this.routeLock = null;
                throw th;
            }
        }
        checkRunnable();
    }

    /**
     * Picks the Wi-Fi IMAP URI when the current network is Wi-Fi, or when a VPN is up and the
     * subscriber both needs authentication and is subscribed; otherwise it picks the regular one.
     * Credentials are masked before logging.
     */
    public String getImapUri() {
        LogUtil.traceOut("==MailTransaction==", "getImapUri");
        AttachmentSizeLimit backend = ((DecoreMailApp) this.context.getApplicationContext()).getMailBackend();
        boolean wifi = false;
        if (SubscriberHelper.isAuthenticationRequired(this.context)) {
            if (SubscriberHelper.isSubscribed(this.context)) {
                wifi = true;
            }
        }
        String uri = (!NetworkUtil.isVpnConnected(this.context) || !wifi) && !isWifiNetwork() ? backend.getImapUri() : backend.getWifiImapUri();
        LogUtil.traceIn("==MailTransaction==", "getImapUri : " + maskCredentials(uri));
        return uri;
    }

    /**
     * Same choice as getImapUri, made for the SMTP URI.
     */
    public String getSmtpUri() {
        LogUtil.traceOut("==MailTransaction==", "getSmtpUri");
        AttachmentSizeLimit backend = ((DecoreMailApp) this.context.getApplicationContext()).getMailBackend();
        boolean wifi = false;
        if (SubscriberHelper.isAuthenticationRequired(this.context)) {
            if (SubscriberHelper.isSubscribed(this.context)) {
                wifi = true;
            }
        }
        String uri = (!NetworkUtil.isVpnConnected(this.context) || !wifi) && !isWifiNetwork() ? backend.getSmtpUri() : backend.getWifiSmtpUri();
        LogUtil.traceIn("==MailTransaction==", "getSmtpUri : " + maskCredentials(uri));
        return uri;
    }

    protected String uriString;

    // Hides the user credentials of a uri for logging
    private static String maskCredentials(String uri) {
        if (uri != null && uri.indexOf("//") > 0 && uri.lastIndexOf("@") > 0) {
            return uri.substring(0, uri.indexOf("//")) + "//***:***" + uri.substring(uri.lastIndexOf("@"));
        }
        // null, and a URI without "//" after its first character or without "@", are returned
        // unchanged.
        return uri;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original checked exception is thrown
        // unchanged; the RuntimeException return type only lets callers write throw
        // sneakyThrow(e).
        throw (T) thrown;
    }
}
