// Stand-in for the ad SDK's advertising-ID access (not served; the real ID comes from Google Play
// services), read by the crash reporter in app.crashreport. Not the app's mail.util.NetworkUtil.
// Tracking counts as limited and no ID is read.
package app.config;

import android.content.Context;

public final class NetworkUtil {
    private NetworkUtil() {
    }

    public static boolean isTrackingLimited(Context context) {
        return true;
    }

    public static String getAaid(Context context) {
        return "";
    }
}
