/*
 * Base for migration fragments. onCreate caches the host MigrationActivity as activity and
 * context, so subclasses must call super.onCreate before using either. The fragment then offers
 * helpers for view lookup, finishing the host, launching the companion app, and registering
 * receivers through the host.
 */
package jp.norvemex.mb.mail.ui.migration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import mail.util.LogUtil;
import mail.util.MessageUtil;

public class MigrationBaseFragment extends Fragment {

    /**
     * Implemented by the host activity to hear the fragment's migration events.
     */
    public interface Callbacks {
        void onAuthenticationRequired();

        void onCancelled();

        void onCopyConfirmed();

        void onMigrationFinished();
    }

    protected MigrationActivity activity;

    protected Context context;

    protected String logTag = "==BaseFragment==";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws ClassCastException when the host is not a MigrationActivity.
        this.activity = (MigrationActivity) getActivity();
        this.context = this.activity;
    }

    public final <T extends View> T findView(int viewId, View rootView) {
        return rootView.findViewById(viewId);
    }

    public void finishActivity() {
        this.activity.finish();
    }

    protected Context getAppContext() {
        return this.activity.getApplicationContext();
    }

    public ColorStateList getColorStateList2(int color) {
        LogUtil.flowOut(this.logTag, "getColorStateList");
        // A null theme resolves the color state list without theme attributes.
        ColorStateList colors = getResources().getColorStateList(color, null);
        LogUtil.flowIn(this.logTag, "getColorStateList");
        return colors;
    }

    public void openPlusMessage() {
        LogUtil.flowOut(this.logTag, "openPlusMessage");
        Intent mainActivity = new Intent();
        mainActivity.setClassName("jp.norvemex.mb.plusmessage", "jp.norvemex.mb.plusmessage.SplashScreenActivity");
        mainActivity.setAction("android.intent.action.MAIN");
        mainActivity.addCategory("android.intent.category.LAUNCHER");
        mainActivity.addCategory("android.intent.category.APP_MESSAGING");
        mainActivity.addCategory("android.intent.category.DEFAULT");
        // The class name is set explicitly, so exactly that activity is started.
        mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mainActivity);
        LogUtil.flowIn(this.logTag, "openPlusMessage");
    }

    /**
     * Android 14 and later take the flag form; older versions use the two-argument call.
     */
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (MessageUtil.isAndroid14OrLater()) {
            // 4 = Context.RECEIVER_NOT_EXPORTED
            return this.activity.registerReceiver(receiver, filter, 4);
        }
        return this.activity.registerReceiver(receiver, filter);
    }

    protected void unregisterReceiver(BroadcastReceiver receiver) {
        // Throws IllegalArgumentException for a receiver that is not registered; callers catch it.
        this.activity.unregisterReceiver(receiver);
    }
}
