/*
 * Redraws the easy-mode and detail-mode widgets from a started service, off the main thread.
 * onStartCommand maps each action string to a numbered event, and sendWorkEvent posts that event
 * to a WorkHandler running on the service's own HandlerThread, which calls AppWidgetViewBinder.
 * Contact cache invalidations, sender updates and orientation changes also post event 3 to refresh
 * the detail widget. The service stops itself once neither widget kind is placed. onCreate and
 * onDestroy pair the configuration receiver, the cache listener and the worker thread.
 */
package jp.norvemex.mb.mail.appwidget;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import mail.util.LogUtil;
import mail.util.TemplateUtil.BitmapCache;
import mail.util.MessageUtil;

import app.device.SecretManager;
import app.mail.compose.ContactCache;
import jp.norvemex.mb.mail.transaction.MessagingNotification;

public class AppWidgetUpdateService extends Service {
    private static final String TAG = AppWidgetUpdateService.class.getSimpleName();

    /**
     * Action strings shared with the providers and the worker; in onStartCommand f posts event 2,
     * g event 1, k event 4 and l event 3, while h and i run stopSelfIfIdle and j runs
     * updateAppWidgetIfNeed.
     */
    public static String f = "jp.norvemex.mb.decoremail.ACTION_UPDATE_APP_WIDGET_EASY_MODE";
    public static String g = "jp.norvemex.mb.decoremail.ACTION_UPDATE_APP_WIDGET_DETAIL_MODE";
    public static String h= "jp.norvemex.mb.decoremail.ACTION_APP_WIDGET_EASY_MODE_DISABLED";
    public static String i= "jp.norvemex.mb.decoremail.ACTION_APP_WIDGET_DETAIL_MODE_DISABLED";
    public static String j = "jp.norvemex.mb.decoremail.ACTION_UPDATE_APP_WIDGET";
    public static String k= "jp.norvemex.mb.decoremail.ACTION_FORCE_REFRESH_DETAIL_MODE";
    public static String l = "jp.norvemex.mb.decoremail.ACTION_REFRESH_DETAIL_MODE";

    /**
     * The service's own copy of the last orientation, separate from the provider's field; onCreate
     * seeds it, so a broadcast right after start triggers a refresh only if the orientation really
     * differs.
     */
    static int sOrientation = Configuration.ORIENTATION_UNDEFINED;
    static int EventLimit = 999;

    /**
     * Bound to the HandlerThread looper, so all widget rendering runs one event at a time in
     * arrival order, off the main thread.
     */
    private final class WorkHandler extends Handler {
        public WorkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            LogUtil.traceOut(TAG, "WorkHandler#handleMessage() - what: " + message.what);
            // events: -1 stop, 1 update detail mode, 2 update easy mode,
            // 3 refresh detail mode, 4 force refresh detail mode
            switch (message.what) {
                case -1:
                    LogUtil.traceIn(TAG, "WorkHandler#handleMessage() - EVENT_STOP_SELF");
                    stopSelf();
                    break;

                case 1:
                    // Event 1 is a full detail update: contacts are synced and the bitmap cache is
                    // cleared before a forced redraw, while event 3 only redraws.
                    updateAppWidget(false);
                    LogUtil.traceIn(TAG, "WorkHandler#handleMessage()");
                    break;

                case 2:
                    updateAppWidget(true);
                    LogUtil.traceIn(TAG, "WorkHandler#handleMessage()");
                    break;

                case 3:
                    updateAppWidgetDetailMode(false);
                    LogUtil.traceIn(TAG, "WorkHandler#handleMessage()");
                    break;

                case 4:
                    updateAppWidgetDetailMode(true);
                    LogUtil.traceIn(TAG, "WorkHandler#handleMessage()");
                    break;


                default:
                    LogUtil.debug(TAG, "unknown event " + message.what);
                    LogUtil.traceIn(TAG, "WorkHandler#handleMessage()");
                    break;
            }
        }
    }

    /**
     * Handed to AppWidgetViewBinder on each detail update; stopSelfIfIdle and onDestroy remove it
     * from the ContactCache that BitmapCache holds as its current message.
     */
    private ContactCache.MessageCallback mSenderUpdateListener = new ContactCache.MessageCallback() {

        @Override
        public void onSenderUpdate(ContactCache contact) {
            LogUtil.traceOut(TAG, "mSenderUpdateListener#onUpdate()");
            sendWorkEvent(3);
            LogUtil.traceIn(TAG, "mSenderUpdateListener#onUpdate()");
        }
    };

    /**
     * Registered in onCreate and removed in stopSelfIfIdle or onDestroy; any invalidation turns
     * into a non-forced detail refresh.
     */
    private ContactCache.CacheInvalidatedListener mCacheInvalidatedListener = new ContactCache.CacheInvalidatedListener() {
        @Override
        public void onContactCacheInvalidated() {
            LogUtil.traceOut(TAG, "InvalidatedCacheListener#onContactCacheInvalidated()");
            sendWorkEvent(3);
            LogUtil.traceIn(TAG, "InvalidatedCacheListener#onContactCacheInvalidated()");
        }
    };

    WorkHandler workHandler;
    /**
     * Applies the same orientation-change filter as the provider's receiver, but posts event 3
     * straight to the handler instead of starting the service.
     */
    private BroadcastReceiver mConfigurationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.traceOut(TAG, "mConfigurationReceiver#onReceive()");
            LogUtil.debug(TAG, "intent: " + intent);

            if (Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction())) {
                int orientation = context.getResources().getConfiguration().orientation;
                if (sOrientation != orientation) {
                    sOrientation = orientation;
                    Log.d(TAG, "sOrientation " + sOrientation);
                    if(AppWidgetDetailModeProvider.isAppWidgetDetailModeEnabled(getApplicationContext())) {
                        sendWorkEvent(3);
                    }
                }
            }
            LogUtil.traceIn(TAG, "mConfigurationReceiver#onReceive()");
        }
    };


    private void sendWorkEvent(final int event) {
        LogUtil.flowOut(TAG, "sendWorkEvent() - event: " + event);
        // Removing queued messages with the same id first coalesces bursts: three invalidations
        // that arrive before the handler runs leave a single event 3 queued, although an event
        // already being handled is not cancelled.
        workHandler.removeMessages(event);
        workHandler.sendEmptyMessage(event);

        LogUtil.flowIn(TAG, "sendWorkEvent()");
    }


    /**
     * For a detail-mode removal, the sender callback is detached and the current message cleared,
     * so the cache stops calling back into the service; the cache listener is dropped and the
     * service stops only when neither kind remains.
     */
    private void stopSelfIfIdle(boolean isEasyMode) {
        LogUtil.flowOut(TAG, "stopSelfIfIdle() - isEasyMode: " + isEasyMode);

        if (!isEasyMode) {
            BitmapCache bitmapCache = BitmapCache.getInstance();
            ContactCache currentMessage = bitmapCache.getCurrentMessage();
            if (currentMessage != null) {
                currentMessage.unregisterCallback(mSenderUpdateListener);
                bitmapCache.setCurrentMessage(null);
            }
        }

        if (!AppWidgetEasyModeProvider.isAppWidgetEasyModeEnabled(getApplicationContext())
                && !AppWidgetDetailModeProvider.isAppWidgetDetailModeEnabled(getApplicationContext())) {
            ContactCache.unregisterListener(mCacheInvalidatedListener);
            stopSelf();
        }
        LogUtil.flowIn(TAG, "stopSelfIfIdle()");
    }


    private void updateAppWidget(boolean isEasyMode) {
        LogUtil.flowOut(TAG, "updateAppWidget()");

        // Contacts are synced and the bitmap cache emptied before either kind is redrawn, so a
        // full update never reuses cached images.
        SecretManager.initContactsSync();

        BitmapCache.getInstance().clearCache();

        if (isEasyMode) {
            AppWidgetViewBinder.updateAppWidgetEasyMode(this);
        } else {
            updateAppWidgetDetailMode(true);
        }
        LogUtil.flowIn(TAG, "updateAppWidget()");
    }

    private void updateAppWidgetDetailMode(boolean forceRefresh) {
        LogUtil.flowOut(TAG, "updateAppWidgetDetailMode() - force: " + forceRefresh);
        AppWidgetViewBinder.updateAppWidgetDetailMode(this, forceRefresh, mSenderUpdateListener);
        LogUtil.flowIn(TAG, "updateAppWidgetDetailMode()");
    }

    /**
     * Queues one update per widget kind that is present: with both placed, events 2 and 1 are both
     * posted; with none placed, the service stops at once.
     */
    private void updateAppWidgetIfNeed() {
        LogUtil.flowOut(TAG, "updateAppWidgetIfNeed()");

        boolean enableEasyMode = AppWidgetEasyModeProvider.isAppWidgetEasyModeEnabled(getApplicationContext());
        boolean updated = false;
        if (enableEasyMode) {
            sendWorkEvent(2);
            updated = true;
        }

        if(AppWidgetDetailModeProvider.isAppWidgetDetailModeEnabled(getApplicationContext())) {
            sendWorkEvent(1);
            updated = true;
        }
        if (!updated) stopSelf();

        LogUtil.flowIn(TAG, "updateAppWidgetIfNeed()");
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.traceOut(TAG, "onBind()");
        LogUtil.traceIn(TAG, "onBind()");
        return null;
    }

    @Override
    public void onCreate() {
        LogUtil.traceOut(TAG, "onCreate()");

        // The thread gives WorkHandler its looper and lives until onDestroy quits that looper.
        HandlerThread thread = new HandlerThread("AppWidgetUpdateService");
        thread.start();

        workHandler = new WorkHandler(thread.getLooper());


        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        // From Android 14 on the receiver is registered with the explicit not-exported flag; older
        // releases use the two-argument overload.
        if (MessageUtil.isAndroid14OrLater()) registerReceiver(mConfigurationReceiver, filter, RECEIVER_NOT_EXPORTED);
        else registerReceiver(mConfigurationReceiver, filter);

        // Seeding here means only a later orientation change causes a refresh.
        sOrientation = getResources().getConfiguration().orientation;

        ContactCache.registerListener(mCacheInvalidatedListener);
        LogUtil.traceIn(TAG, "onCreate()");
    }

    @Override
    public void onDestroy() {
        LogUtil.traceOut(TAG, "onDestroy()");

        // Same detach as stopSelfIfIdle, so the cache holds no callback into a destroyed service.
        BitmapCache bitmapCache = BitmapCache.getInstance();
        ContactCache currentMessage = bitmapCache.getCurrentMessage();
        if (currentMessage != null) {
            currentMessage.unregisterCallback(mSenderUpdateListener);
            bitmapCache.setCurrentMessage(null);
        }
        // Balances the registration in onCreate; the receiver is registered on every create, so it
        // is unregistered on every destroy.
        unregisterReceiver(mConfigurationReceiver);

        ContactCache.unregisterListener(mCacheInvalidatedListener);

        // Quitting ends the HandlerThread; messages still queued are discarded, not run.
        workHandler.getLooper().quit();

        LogUtil.traceIn(TAG, "onDestroy()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.traceOut(TAG, "onStartCommand()");

        // From Oreo on, the service enters the foreground with notification id 1000 before
        // dispatching; the stopForeground(true) at the end removes it right after the action is
        // queued, usually before the handler has finished.
        if (MessageUtil.isOreoOrLater()) {
            startForeground(1000, MessagingNotification.createForegroundServiceNotification(this));
        }

        // A null intent dispatches nothing but still passes through the foreground steps; unknown
        // actions are ignored.
        if (intent != null) {
            LogUtil.debug(TAG, "intent: " + intent);
            String action = intent.getAction();

            if (f.equals(action)) {
                sendWorkEvent(2);
            } else if (g.equals(action)) {
                sendWorkEvent(1);
            } else if (h.equals(action))
                stopSelfIfIdle(true);
            else if (i.equals(action))
                stopSelfIfIdle(false);
            else if (j.equals(action))
                updateAppWidgetIfNeed();
            else if (k.equals(action))
                sendWorkEvent(4);
            else if (l.equals(action))
                sendWorkEvent(3);
        }

        stopForeground(true);
        LogUtil.traceIn(TAG, "onStartCommand()");
        // NOT_STICKY: if the system kills the service it is not recreated until a new start
        // request arrives.
        return Service.START_NOT_STICKY;
    }

  }
