/*
 * Tracks whether the phone has cellular service and whether Wi-Fi is connected, and acts only when
 * either changes. init builds the single instance that getInstance returns; if
 * DecoreMailApp.useBackgroundTasks is false it registers nothing and both flags stay false.
 * Otherwise a TelephonyCallback on Android S and later, or a PhoneStateListener before that, feeds
 * handleServiceStateChange, and a connectivity receiver updates wifiConnected. On a transition,
 * InServiceListener instances may hear of lost service, and StateReceiverService is started with a
 * matching action, from a background thread and only if failed messages exist.
 */
package mail.util;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;

import java.util.HashSet;

import jp.norvemex.mb.mail.DecoreMailApp;
import jp.norvemex.mb.mail.transaction.StateReceiverService;

public class ServiceStateManager {
    private static ServiceStateManager instance;

    private Context context;
    /**
     * Holds the last raw state; inService and wifiConnected below keep the previous condition so
     * repeated reports of the same state change nothing.
     */
    private int serviceState;
    private boolean inService;
    private boolean wifiConnected;

    /**
     * Created only on the Android S path, where TelephonyCallback exists.
     */
    @TargetApi(31)
    private TelephonyStateCallback telephonyCallback;

    private PhoneStateListener phoneListener;

    /**
     * A set, so a listener added twice is kept once and called once per loss.
     */
    private HashSet<InServiceListener> listeners = new HashSet<>();

    private ServiceStateManager(Context context) {
        LogUtil.flowOut("==ServiceStateManager==", "ServiceStateManager");
        this.context = context;

        // Returning here leaves no callback or receiver registered, so the state flags never
        // change.
        if (!DecoreMailApp.useBackgroundTasks) {
            LogUtil.flowIn("==ServiceStateManager==", "ServiceStateManager");
            return;
        }

        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (MessageUtil.isAndroidSOrLater()) {
            if (telephonyCallback == null) {
                telephonyCallback = new TelephonyStateCallback();
            }

            // Callbacks arrive through the main executor, on the main thread.
            manager.registerTelephonyCallback(this.context.getMainExecutor(), telephonyCallback);
        } else {
            if (phoneListener == null) {
                phoneListener = new PhoneStateListener() {
                    @Override
                    public void onServiceStateChanged(ServiceState serviceState) {
                        handleServiceStateChange(serviceState);
                    }
                };
            }

            manager.listen(phoneListener, PhoneStateListener.LISTEN_SERVICE_STATE);
        }

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        if (MessageUtil.isAndroid14OrLater()) {
            // On Android 14 and later the receiver is registered as not exported, so other apps'
            // broadcasts cannot reach it.
            this.context.registerReceiver(wifiReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(wifiReceiver, filter);
        }
        LogUtil.flowIn("==ServiceStateManager==", "ServiceStateManager");
    }

    public static ServiceStateManager getInstance() {
        if (instance == null) {
            // Calling before init fails here instead of returning null.
            throw new IllegalStateException("Uninitialized.");
        }

        return instance;
    }

    public static void init(Context context) {
        // Later calls keep the first instance and ignore their context.
        if (instance == null) {
            instance = new ServiceStateManager(context);
        }
    }

    private void startStateService(final Intent intent) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                // The failed-message check runs on a new thread; without failed messages no
                // service is started.
                if (MessageUtil.hasFailedMessages(context)) {
                    ServiceStarter.startService2(context, intent);
                }
            }
        };

        thread.start();
    }

    private void handleServiceStateChange(ServiceState serviceState) {
        LogUtil.flowOut("==ServiceStateManager==", "startStateReceiverService");
        Intent intent;

        // Every state is stored, but only moves into or out of STATE_IN_SERVICE act: from the
        // initial state, IN_SERVICE, OUT_OF_SERVICE, OUT_OF_SERVICE acts twice, once on gaining
        // service and once on losing it.
        this.serviceState = serviceState.getState();
        if (this.serviceState == ServiceState.STATE_IN_SERVICE) {
            if (!inService) {
                inService = true;
                intent = new Intent(context, StateReceiverService.class);
                intent.setAction("jp.norvemex.mb.decoremail.transaction.IN_SERVICE_STATE");
                startStateService(intent);

                MailLog.logVerbose("Mail.app", "Service state changes to in service. WiFi connected: " + wifiConnected);
            }
        } else {
            if (inService) {
                inService = false;
                // Listeners hear of the loss before the service starts, and the out-of-service
                // intent carries the current Wi-Fi state.
                for (InServiceListener listener : listeners) {
                    listener.onServiceLost();
                }

                intent = new Intent(context, StateReceiverService.class);
                intent.putExtra("wifi_connected", wifiConnected);
                intent.setAction("jp.norvemex.mb.decoremail.transaction.OUT_SERVICE_STATE");
                startStateService(intent);

                MailLog.logVerbose("Mail.app", "Service state changes to out of service. "
                        + " WiFi connected: " + wifiConnected);
            }
        }
        LogUtil.flowIn("==ServiceStateManager==", "startStateReceiverService");
    }

    public int getServiceState() {
        return serviceState;
    }

    public void addListener(InServiceListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(InServiceListener listener) {
        listeners.remove(listener);
    }


    public interface InServiceListener {
        void onServiceLost();
    }

    public class TelephonyStateCallback extends TelephonyCallback implements TelephonyCallback.ServiceStateListener {
        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            LogUtil.traceOut("==ServiceStateManager==", "onServiceStateChanged");
            handleServiceStateChange(serviceState);
            LogUtil.traceIn("==ServiceStateManager==", "onServiceStateChanged");
        }
    }

    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent serviceIntent;
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                // Only Wi-Fi network info counts; a missing extra or another network type is
                // ignored.
                if (networkInfo != null && ConnectivityManager.TYPE_WIFI == networkInfo.getType()) {
                    if (networkInfo.isAvailable() && networkInfo.isConnected()) {
                        // Repeated connected broadcasts are dropped, so the service starts once
                        // per connection.
                        if (wifiConnected) {
                            return;
                        }
                        wifiConnected = true;

                        serviceIntent = new Intent(ServiceStateManager.this.context, StateReceiverService.class);
                        serviceIntent.putExtra("in_service", inService);
                        serviceIntent.setAction("jp.norvemex.mb.decoremail.transaction.WIFI_CONNECTED");
                        startStateService(serviceIntent);

                        MailLog.logVerbose("Mail.app", "Wifi state change to be connected. "
                                + "Service state in service: " + inService);
                    } else {
                        if (!wifiConnected) {
                            return;
                        }
                        wifiConnected = false;

                        // Losing Wi-Fi while cellular service remains only clears the flag;
                        // listeners and the service are told only when both are gone.
                        if (inService) {
                            return;
                        }
                        for (InServiceListener listener : listeners) {
                            listener.onServiceLost();
                        }

                        serviceIntent = new Intent(ServiceStateManager.this.context, StateReceiverService.class);
                        serviceIntent.setAction("jp.norvemex.mb.decoremail.transaction.OUT_SERVICE_STATE");
                        startStateService(serviceIntent);

                        MailLog.logVerbose("Mail.app", "Wifi state change to be disconnected. "
                                + "Service state in service: " + inService);
                    }
                }
            }
        }
    };
}
