// Stand-in for the ad SDK's banner view (jp.co.privonia.gnadsdk.banner.GNAdView; the SDK is not served
// and an ad service is not rebuilt). An empty FrameLayout: it loads nothing, shows no ad and sends
// nothing, so the slot it fills stays empty.
package jp.co.privonia.gnadsdk.banner;

import android.content.Context;
import android.location.Location;
import android.widget.FrameLayout;

public class GNAdView extends FrameLayout {
    public GNAdView(Context context, AdSettings adSettings, AdConfig adConfig) {
        super(context);
    }

    public void resume() {
    }

    public void destroy() {
        removeAllViews();
    }

    public void reload() {
    }

    public void startAdLoop() {
    }

    public void onLocationChanged(Location location) {
    }
}
