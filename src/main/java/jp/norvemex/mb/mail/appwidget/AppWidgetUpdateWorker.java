/*
 * Redraws the widgets with WorkManager jobs instead of a long-lived service. WorkerStarter wraps
 * an incoming intent as work input and enqueues it under the intent's action with APPEND, so
 * requests for the same action run in order. doWork either handles an internal event number read
 * from "handler_event" or unpacks the intent and maps its action just as AppWidgetUpdateService
 * does. Each internal event is enqueued as its own unique REPLACE work, so a newer request for an
 * event replaces an unfinished one. Per widget kind, a pending work with a 10000-day delay is kept
 * and cancelled when that kind is disabled.
 */
package jp.norvemex.mb.mail.appwidget;

import android.content.Context;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import mail.util.IntentParcels;
import mail.util.LogUtil;
import mail.util.TemplateUtil.BitmapCache;

import app.mail.compose.ContactCache;
import app.device.SecretManager;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public class AppWidgetUpdateWorker extends Worker {
    private static final String TAG = AppWidgetUpdateWorker.class.getSimpleName();


    /**
     * IntentParcels entry point; the received intent goes straight into startWorker.
     */
    public static class WorkerStarter implements IntentParcels.IntentReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            startWorker(context, intent);
        }
    }

    /**
     * The lambdas stored here capture the first worker that created them, so every later callback
     * calls sendWorkEvent through that first instance and its application context.
     */
    private static ContactCache.MessageCallback sharedSenderUpdateListener;
    private static ContactCache.CacheInvalidatedListener sharedCacheInvalidatedListener;

    final private ContactCache.MessageCallback senderUpdateListener;
    final private ContactCache.CacheInvalidatedListener cacheInvalidatedListener;

    /**
     * Creates an instance of the app widget update worker.
     *
     * @param context   the application's context
     * @param params    the worker's params
     */
    public AppWidgetUpdateWorker(Context context, WorkerParameters params) {
        super(context, params);

        // Both listeners are shared by all worker instances, so they can be unregistered later;
        // both only schedule event 3.
        synchronized (AppWidgetUpdateWorker.class) {
            // Checking under the class lock means concurrent constructors create exactly one
            // listener pair.
            if (sharedSenderUpdateListener == null) {
                sharedSenderUpdateListener = contact -> onSenderUpdate(contact);
                sharedCacheInvalidatedListener = () -> onContactCacheInvalidated();
            }
            senderUpdateListener = sharedSenderUpdateListener;
            cacheInvalidatedListener = sharedCacheInvalidatedListener;
        }
    }

    private static void startSelf(Context context, int event) {
        LogUtil.flowOut(TAG, "startSelf() - event: " + event);

        // The unique work name is the context's class name, "#" and the event, so event 3 always
        // maps to the same name ending in "#3" and newer requests replace older ones; zero delay
        // with no unit means no initial delay.
        scheduleSelfWork(context, event, 0, null, context.getClass().getCanonicalName() + "#" + event);
        LogUtil.flowIn(TAG, "startSelf()");
    }

    private static void scheduleSelfWork(Context context, int event, long duration, TimeUnit timeUnit, String tag) {
        LogUtil.flowOut(TAG, "startSelf() - event: " + event + ", duration: " + duration + ", timeUnit: " + timeUnit);

        WorkManager wmHelper = WorkManager.getInstance(context);

        Data.Builder builder = new Data.Builder();
        builder.putInt("handler_event", event);
        OneTimeWorkRequest.Builder reqBuilder
                = new OneTimeWorkRequest.Builder(AppWidgetUpdateWorker.class)
                .setInputData(builder.build())
                .addTag(tag);

        // A delay is set only when both a positive duration and a unit are given; startSelf passes
        // 0 and null.
        if (duration > 0 && timeUnit != null) {
            reqBuilder.setInitialDelay(duration, timeUnit);
        }

        // REPLACE cancels any unfinished work with the same name, which collapses repeated events
        // much like removeMessages does in the service.
        wmHelper.beginUniqueWork(tag, ExistingWorkPolicy.REPLACE, reqBuilder.build()).enqueue();
        LogUtil.flowIn(TAG, "startSelf()");
    }

    private static void startSelfPendingWork(Context context, boolean isEasyMode) {
        LogUtil.flowOut(TAG, "startSelfPendingWork()");

        // The name ends in "#easy_mode" or "#detail_mode", so each widget kind has at most one
        // pending work.
        String tag = getUniqueNameForPendingWork(context, isEasyMode);

        // long-delayed work that re-schedules itself through event -2
        scheduleSelfWork(context, -2, 10000L, TimeUnit.DAYS, tag);
        LogUtil.flowIn(TAG, "startSelfPendingWork()");
    }

    public static void startWorker(Context context, Intent intent) {
        LogUtil.traceOut(TAG, "startWorker()");
        // The action is both the tag and the unique work name; APPEND queues the request behind
        // earlier unfinished work for the same action instead of replacing it.
        Data data = IntentParcels.wrapIntent(intent);
        OneTimeWorkRequest request
                = new OneTimeWorkRequest.Builder(AppWidgetUpdateWorker.class)
                .setInputData(data)
                .addTag(intent.getAction())
                .build();

        WorkManager.getInstance(context).beginUniqueWork(intent.getAction(), ExistingWorkPolicy.APPEND, request).enqueue();
        LogUtil.traceIn(TAG, "startWorker()");
    }

    private void stopSelf() {
        LogUtil.flowOut(TAG, "stopSelf()");
        LogUtil.flowIn(TAG, "stopSelf()");
    }

    private void stopSelfIfIdle(boolean isEasyMode) {
        LogUtil.flowOut(TAG, "stopSelfIfIdle() - isEasyMode: " + isEasyMode);

        // The disabled kind's pending work is cancelled first, whether or not the other kind
        // remains.
        cancelSelfPendingWork(getApplicationContext(), isEasyMode);

        if (!isEasyMode) {
            BitmapCache bitmapCache = BitmapCache.getInstance();
            ContactCache currentMessage = bitmapCache.getCurrentMessage();
            if (currentMessage != null) {
                currentMessage.unregisterCallback(senderUpdateListener);
                bitmapCache.setCurrentMessage(null);
            }
        }

        // Unlike the service, the cache listener is removed whenever either kind is disabled; the
        // next detail update registers it again.
        ContactCache.unregisterListener(cacheInvalidatedListener);

        if (!AppWidgetEasyModeProvider.isAppWidgetEasyModeEnabled(getApplicationContext())
                && !AppWidgetDetailModeProvider.isAppWidgetDetailModeEnabled(getApplicationContext())) {
            stopSelf();
        }
        LogUtil.flowIn(TAG, "stopSelfIfIdle()");
    }


    private void updateAppWidget(boolean isEasyMode) {
        LogUtil.flowOut(TAG, "updateAppWidget()");

        SecretManager.initContactsSync();

        BitmapCache.getInstance().clearCache();

        if (isEasyMode) {
            AppWidgetViewBinder.updateAppWidgetEasyMode(getApplicationContext());
        } else {
            updateAppWidgetDetailMode(true);
        }
        LogUtil.flowIn(TAG, "updateAppWidget()");
    }

    private void updateAppWidgetDetailMode(boolean forceRefresh) {
        LogUtil.flowOut(TAG, "updateAppWidgetDetailMode() - force: " + forceRefresh);
        // Registering on each detail update ties the cache listener to detail rendering, pairing
        // with the removal in stopSelfIfIdle.
        ContactCache.registerListener(cacheInvalidatedListener);
        AppWidgetViewBinder.updateAppWidgetDetailMode(getApplicationContext(), forceRefresh, senderUpdateListener);
        LogUtil.flowIn(TAG, "updateAppWidgetDetailMode()");
    }

    /**
     * Queues one update per widget kind present, each as its own unique work.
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


    private static void cancelSelfPendingWork(Context context, boolean isEasyMode) {
        LogUtil.flowOut(TAG, "cancelSelfPendingWork()");
        String tag = getUniqueNameForPendingWork(context, isEasyMode);
        // Uses the same name that startSelfPendingWork enqueued under, so only that kind's pending
        // work is cancelled.
        WorkManager.getInstance(context).cancelUniqueWork(tag);
        LogUtil.flowIn(TAG, "cancelSelfPendingWork()");
    }
    private static String getUniqueNameForPendingWork(Context context, boolean isEasyMode) {
        LogUtil.flowOut(TAG, "getUniqueNameForPendingWork() - isEasyMode: " + isEasyMode);
        String tag = context.getClass().getCanonicalName() + "#" + (isEasyMode ? "easy_mode" : "detail_mode");
        LogUtil.flowIn(TAG, "getUniqueNameForPendingWork() - " + tag);
        return tag;
    }

    private void handleMessage(int eventId) {
        LogUtil.flowOut(TAG, "handleMessage() - event: " + eventId);

        // events: -2 re-arm pending work, -1 stop, 1 update detail mode, 2 update easy mode,
        // 3 refresh detail mode, 4 force refresh detail mode
        switch (eventId) {
            case -2:
                Context context = getApplicationContext();
                String easyModeName = getUniqueNameForPendingWork(context, true);
                String detailModeName = getUniqueNameForPendingWork(context, false);
                // scheduleSelfWork also adds the unique name as a tag, so the running work's tags
                // show which kind it was pending for; easy mode is checked first and only one kind
                // is re-armed.
                Set<String> tags = getTags();
                if (tags.contains(easyModeName)) startSelfPendingWork(context, true);
                else if (tags.contains(detailModeName)) startSelfPendingWork(context, false);

                LogUtil.flowIn(TAG, "handleMessage()");
                break;
            case -1:
                stopSelf();
                LogUtil.flowIn(TAG, "handleMessage() - EVENT_STOP_SELF");
                break;
            case 1:
                updateAppWidget(false);
                LogUtil.flowIn(TAG, "handleMessage()");
                break;

            case 2:
                updateAppWidget(true);
                LogUtil.flowIn(TAG, "handleMessage()");
                break;

            case 3:
                updateAppWidgetDetailMode(false);
                LogUtil.flowIn(TAG, "handleMessage()");
                break;

            case 4:
                updateAppWidgetDetailMode(true);
                LogUtil.flowIn(TAG, "handleMessage()");
                break;


            default:
                LogUtil.debug(TAG, "unknown event " + eventId);
                LogUtil.flowIn(TAG, "handleMessage()");
                break;
        }
    }

    private void onSenderUpdate(ContactCache contact) {
        LogUtil.traceOut(TAG, "mSenderUpdateListener#onUpdate()");
        sendWorkEvent(3);
        LogUtil.traceIn(TAG, "mSenderUpdateListener#onUpdate()");
    }

    private void onContactCacheInvalidated() {
        LogUtil.traceOut(TAG, "InvalidatedCacheListener#onContactCacheInvalidated()");
        sendWorkEvent(3);
        LogUtil.traceIn(TAG, "InvalidatedCacheListener#onContactCacheInvalidated()");
    }


    private void sendWorkEvent(final int event) {
        LogUtil.flowOut(TAG, "sendWorkEvent() - event: " + event);
            Context context = getApplicationContext();
            startSelf(context, event);

        LogUtil.flowIn(TAG, "sendWorkEvent()");
    }

    @Override
    public Result doWork() {
        LogUtil.traceOut(TAG, "doWork()");

        Data inputData = getInputData();
        // Integer.MIN_VALUE marks "no internal event", which is safe because events run from -2 to
        // 4; input without "handler_event" is treated as a wrapped intent.
        int eventId = inputData.getInt("handler_event", Integer.MIN_VALUE);
        if (eventId != Integer.MIN_VALUE) {
            handleMessage(eventId);
            LogUtil.traceIn(TAG, "doWork() - Inner event handled.");
        } else {
            Intent intent = IntentParcels.extractIntent(inputData);
            if (intent != null) {
                LogUtil.debug(TAG, "intent: " + intent);
                String action = intent.getAction();

                // For easy- and detail-mode update actions, the matching pending work is armed in
                // addition to queuing the update event.
                if (AppWidgetUpdateService.f.equals(action)) {
                    sendWorkEvent(2);
                    startSelfPendingWork(getApplicationContext(), true);
                } else if (AppWidgetUpdateService.g.equals(action)) {
                    sendWorkEvent(1);
                    startSelfPendingWork(getApplicationContext(), false);
                } else if (AppWidgetUpdateService.h.equals(action))
                    stopSelfIfIdle(true);
                else if (AppWidgetUpdateService.i.equals(action))
                    stopSelfIfIdle(false);
                else if (AppWidgetUpdateService.j.equals(action))
                    updateAppWidgetIfNeed();
                else if (AppWidgetUpdateService.k.equals(action))
                    sendWorkEvent(4);
                else if (AppWidgetUpdateService.l.equals(action))
                    sendWorkEvent(3);
            }
            LogUtil.traceIn(TAG, "doWork()");
        }

        // Success is reported in every case, including a null intent or an unknown action, so
        // WorkManager never retries this work.
        return Result.success();
    }
}
