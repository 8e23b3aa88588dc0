// Stand-in for the ad SDK's display helper (not served), used by ad.view.InViewChecker.
package support;

import android.content.Context;

public final class DisplayUtil {
    private DisplayUtil() {
    }

    public static int pxToDp(int px, Context context) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }
}
