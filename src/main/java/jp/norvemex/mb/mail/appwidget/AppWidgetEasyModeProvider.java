/*
 * Drives the easy-mode widget by forwarding its update and disable callbacks to
 * AppWidgetUpdateService as action intents. Unlike the detail-mode provider, it registers no
 * receivers or preference listeners.
 */
package jp.norvemex.mb.mail.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import mail.util.LogUtil;
import mail.util.ServiceStarter;

public class AppWidgetEasyModeProvider extends AppWidgetProvider {
    private static final String TAG = AppWidgetEasyModeProvider.class.getSimpleName();


    /**
     * True when AppWidgetManager reports at least one easy-mode widget id; the service and worker
     * use it to decide whether to keep running.
     */
    public static boolean isAppWidgetEasyModeEnabled(Context context) {
        LogUtil.traceOut(TAG, "isAppWidgetEasyModeEnabled()");
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, AppWidgetEasyModeProvider.class));
        boolean isEnabled = ids.length>0;
        LogUtil.traceIn(TAG, "isAppWidgetEasyModeEnabled() - " + isEnabled);
        return isEnabled;
    }


    @Override
    public void onDisabled(Context context) {
        LogUtil.traceOut(TAG, "onDisabled()");

        // Sent when the last easy-mode widget is removed; the service then decides whether any
        // widget kind is left.
        Intent intent = new Intent(context, AppWidgetUpdateService.class);
        intent.setAction(AppWidgetUpdateService.h);
        ServiceStarter.startService2(context, intent);

        LogUtil.traceIn(TAG, "onDisabled()");
    }

    @Override
    public void onUpdate(Context context,
                         AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        LogUtil.traceOut(TAG, "onUpdate()");

        Intent intent = new Intent(context, AppWidgetUpdateService.class);
        // Each update request leads to a full easy-mode redraw (event 2) in the service.
        intent.setAction(AppWidgetUpdateService.f);
        ServiceStarter.startService2(context, intent);

        LogUtil.traceIn(TAG, "onUpdate()");
    }
}
