// Stand-in for the ad SDK's device helpers (not served; imported under app.log, common and util, joined
// here). No advertising ID is read on this machine: getAdvertisingId gives null.
package common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class AdvertisingIdHelper {
    private AdvertisingIdHelper() {
    }

    public static int dpToPx(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getAdvertisingId(Context context) {
        return null;
    }
}
