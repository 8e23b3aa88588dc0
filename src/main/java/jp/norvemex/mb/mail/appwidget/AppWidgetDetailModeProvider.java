/*
 * Drives the detail-mode home screen widget by turning widget lifecycle callbacks into intents for
 * AppWidgetUpdateService. onUpdate asks the service for a detail-mode update and, on Android S or
 * later, registers one configuration-change receiver on the application context. onDisabled tells
 * the service that the detail widgets are gone and unregisters that receiver. The receiver stores
 * the last orientation in a static field and asks for a refresh only when the orientation value
 * changes and at least one detail widget exists. onEnabled and onDisabled register and unregister
 * the profile preference listener as a pair.
 */
package jp.norvemex.mb.mail.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;

import mail.util.LogUtil;
import mail.util.MessageUtil;
import mail.util.ServiceStarter;

import app.prefs.ProfileSettingManager;

public class AppWidgetDetailModeProvider extends AppWidgetProvider {
    private static final String TAG = AppWidgetDetailModeProvider.class.getSimpleName();

    // Refreshes the detail mode widget when the orientation changes.
    private static class ConfigurationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.traceOut(TAG, "mConfigurationReceiver#onReceive()");
            LogUtil.debug(TAG, "intent: " + intent);

            // Other actions fall through to the trace log and do nothing.
            if (Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction())) {
                int orientation = context.getResources().getConfiguration().orientation;
                // Only a change in the orientation value counts; other configuration changes leave
                // the value equal and are ignored.
                if (sOrientation != orientation) {
                    sOrientation = orientation;
                    LogUtil.debug(TAG, "sOrientation " + sOrientation);

                    // With no detail widget placed, the service is not started at all.
                    if (isAppWidgetDetailModeEnabled(context)) {
                        Intent i = new Intent(context, AppWidgetUpdateService.class);
                        i.setAction(AppWidgetUpdateService.l);
                        ServiceStarter.startService2(context, i);
                    }
                }
            }
            LogUtil.traceIn(TAG, "mConfigurationReceiver#onReceive()");
        }
    }

    /**
     * Static, so every receiver instance shares it; starting at UNDEFINED makes the first
     * configuration broadcast count as a change.
     */
    private static int sOrientation = Configuration.ORIENTATION_UNDEFINED;

    /**
     * Returns true when AppWidgetManager reports at least one widget id bound to this provider; an
     * empty id array gives false.
     */
    public static boolean isAppWidgetDetailModeEnabled(Context context) {
        LogUtil.traceOut(TAG, "isAppWidgetDetailModeEnabled()");
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, AppWidgetDetailModeProvider.class));
        boolean isEnabled = ids.length > 0;
        LogUtil.traceIn(TAG, "isAppWidgetDetailModeEnabled() - " + isEnabled);
        return isEnabled;
    }

    /**
     * Static because the system creates a new provider instance for each broadcast, so the
     * receiver registered in one onUpdate must still be reachable in a later onDisabled.
     */
    private static BroadcastReceiver mConfigurationReceiver;

    @Override
    public void onDisabled(Context context) {
        LogUtil.traceOut(TAG, "onDisabled()");

        // onDisabled runs when the last detail widget is removed, which balances the registration
        // done in onEnabled.
        ProfileSettingManager.unregisterPrefsListener();

        Intent intent = new Intent(context, AppWidgetUpdateService.class);
        intent.setAction(AppWidgetUpdateService.i);
        ServiceStarter.startService2(context, intent);

        // Only S or later registers the receiver in onUpdate; the null check covers a disable that
        // arrives with nothing registered.
        if (MessageUtil.isAndroidSOrLater()) {
            if (mConfigurationReceiver != null) {
                context.getApplicationContext().unregisterReceiver(mConfigurationReceiver);
                mConfigurationReceiver = null;
            }
        }
        LogUtil.traceIn(TAG, "onDisabled()");
    }

    @Override
    public void onEnabled(Context context) {
        LogUtil.traceOut(TAG, "onEnabled()");

        ProfileSettingManager.registerPrefsListener();
        LogUtil.traceIn(TAG, "onEnabled()");
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        LogUtil.traceOut(TAG, "onUpdate()");

        Intent intent = new Intent(context, AppWidgetUpdateService.class);
        intent.setAction(AppWidgetUpdateService.g);
        ServiceStarter.startService2(context, intent);

        if (MessageUtil.isAndroidSOrLater()) {
            // The null check keeps repeated onUpdate calls from registering a second receiver; the
            // application context lets the registration outlive this short-lived provider
            // instance.
            if (mConfigurationReceiver == null) {
                mConfigurationReceiver = new ConfigurationReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
                boolean android14OrLater = MessageUtil.isAndroid14OrLater();
                Context applicationContext = context.getApplicationContext();
                // From Android 14 on the receiver is registered with the explicit not-exported
                // flag; older releases use the two-argument overload.
                if (android14OrLater)
                    applicationContext.registerReceiver(mConfigurationReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                else applicationContext.registerReceiver(mConfigurationReceiver, filter);
            }
        }
        LogUtil.traceIn(TAG, "onUpdate()");
    }
}
