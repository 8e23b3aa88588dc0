/*
 * Posts a notification when the SIM message store is full, but only if background tasks are
 * allowed and the device has finished setup. Tapping the notification opens ManageSimMessages in a
 * new task.
 */
package jp.norvemex.mb.mail.transaction;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import mail.util.FlagUtil;
import mail.util.LogUtil;
import mail.util.OperatorManager;

import jp.norvemex.mb.mail.DecoreMailApp;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.ui.ManageSimMessages;

public class SimFullReceiver extends BroadcastReceiver{
   @Override
   public void onReceive(Context context, Intent intent) {
       LogUtil.traceOut("SimFullReceiver", "onReceive");
       String action = intent.getAction();
       LogUtil.debug("SimFullReceiver", "action : " + action);

       if (!DecoreMailApp.useBackgroundTasks) {
           LogUtil.traceIn("SimFullReceiver", "onReceive: Not owner, abort: " + intent);
           return;
       }

       // DEVICE_PROVISIONED defaults to 0 here, so a missing setting counts as not set up and no
       // notification is posted. Any action other than SIM_FULL is also ignored.
       if(1 == Settings.Secure.getInt(context.getContentResolver(),
           Settings.Secure.DEVICE_PROVISIONED, 0)
               && "android.provider.Telephony.SIM_FULL".equals(action)) {

           Intent intent_ = new Intent(context, ManageSimMessages.class);
           intent_.setAction(Intent.ACTION_VIEW);
           intent_.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

           // The pending intent uses request code 0 and the flag value from
           // FlagUtil.withImmutableFlag(0), so repeated broadcasts resolve to the same
           // PendingIntent.
           PendingIntent pendingIntents = PendingIntent.getActivity(context, 0,
                   intent_, FlagUtil.withImmutableFlag(0));

           Notification.Builder builder = new Notification.Builder(context);
           builder.setSmallIcon(OperatorManager.getInstance(context).getIconResId("stat_sys_no_sim"));
           builder.setContentTitle(context.getString(R.string.sim_full_title));
           builder.setContentText(context.getString(R.string.sim_full_body));
           builder.setContentIntent(pendingIntents);
           builder.setTicker(context.getString(R.string.sim_full_title));
           // DEFAULT_ALL asks for the default sound, vibration and lights.
           builder.setDefaults(Notification.DEFAULT_ALL);
           MessagingNotification.notifyNotification(context,
                   234,
                   builder.getNotification());
       }
       LogUtil.traceIn("SimFullReceiver", "onReceive");
   }
}
