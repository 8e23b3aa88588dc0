/*
 * Wraps a GNAdView so that resume(), location updates and reload() are dropped once destroy() has
 * run. reload() also swallows any IllegalArgumentException thrown by the parent.
 */
package jp.co.privonia.gnadsdk.banner;

import android.content.Context;
import android.location.Location;

/**
 * Wrapper that ignores further calls once it has been destroyed.
 */
public class GNAdViewWrapper extends GNAdView {
    private boolean released;
    public GNAdViewWrapper(Context context, AdSettings adSettings, AdConfig adConfig) {
        super(context, adSettings, adConfig);
    }

    @Override
    public void resume() {
        if (!released) {
            super.resume();
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // The flag is set after super.destroy(), so a second destroy() call still reaches the
        // parent.
        released = true;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (!released) {
            super.onLocationChanged(location);
        }
    }

    @Override
    public void reload() {
        if (!released) {
            try {
                super.reload();
            } catch (IllegalArgumentException e) {
            }
        }
    }
}
