// Stand-in for the ad SDK's app information helper (not served), read by the crash reporter.
package app.log;

import android.content.Context;

public final class AppInfo {
    private AppInfo() {
    }

    public static String getAppName(Context context) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }
}
