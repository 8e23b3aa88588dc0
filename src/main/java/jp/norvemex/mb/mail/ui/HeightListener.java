/*
 * Global-layout callback that keeps the fragment's layout container near the scroll height
 * captured by AdBinder, then reveals the ad container once the ad has loaded. The captured height
 * never changes. lastMinHeight keeps the same minimum from being applied again on every layout
 * pass, so a reveal is delayed only on the pass that changed it.
 */
package jp.norvemex.mb.mail.ui;

import android.view.View;
import android.view.ViewTreeObserver;

class HeightListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final int height;
    int lastMinHeight;
    final AdBinder binder;

    HeightListener(AdBinder binder,int height) {
        this.binder = binder;
        this.height = height;
    }

    @Override
    public void onGlobalLayout() {
        int layoutHeight = binder.fragment.layoutContainer.getMeasuredHeight();
        boolean postShow = false;
        if (!binder.fragment.attachmentsOpen) {
            if (layoutHeight < height) {
                // Matches only a container height strictly between height minus two paddings and
                // height minus one padding. Example: height 1000, padding 20 matches 961 to 979
                // and sets a 980 minimum.
                if (binder.padding * 2 + layoutHeight > height
                        && layoutHeight + binder.padding < height) {
                    int min = height - binder.padding;
                    if (lastMinHeight != min) {
                        lastMinHeight = min;
                        binder.fragment.layoutContainer.setMinimumHeight(lastMinHeight);
                        postShow = true;
                    }
                }
            }
        }
        if (binder.fragment.adLoaded) {
            if (binder.fragment.adContainer.getVisibility() == View.INVISIBLE) {
                // After the minimum has just changed, the reveal waits 10 ms in ShowRunnable,
                // which rechecks both conditions.
                if (postShow) {
                    binder.fragment.adContainer.postDelayed(new ShowRunnable(this), 10);
                } else {
                    binder.fragment.adContainer.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
