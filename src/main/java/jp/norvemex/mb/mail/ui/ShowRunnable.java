/*
 * Delayed reveal posted by HeightListener. It shows the ad container only if the ad is still
 * loaded and the container is still invisible when it runs.
 */
package jp.norvemex.mb.mail.ui;

import android.view.View;

class ShowRunnable implements Runnable {
    final HeightListener listener;

    ShowRunnable(HeightListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.binder.fragment.adLoaded) {
            if (listener.binder.fragment.adContainer.getVisibility() == View.INVISIBLE) {
                listener.binder.fragment.adContainer.setVisibility(View.VISIBLE);
            }
        }
    }
}
