/*
 * Attaches the fragment's ad view once the scroll view has a measured height. It reserves room for
 * the ad and hands later height corrections to a HeightListener built from the same measurement.
 */
package jp.norvemex.mb.mail.ui;

import android.view.ViewGroup;

class AdBinder implements Runnable {
    final MessageFragment fragment;
    final int padding;

    AdBinder(MessageFragment fragment, int padding) {
        this.fragment = fragment;
        this.padding = padding;
    }

    @Override
    public void run() {
        if (fragment.adView != null) {
            int height = fragment.scrollView.getMeasuredHeight();
            // Example: a 1000px scroll view with padding 20 gives the container a 960px minimum
            // height before the ad view is added.
            fragment.layoutContainer.setMinimumHeight(height - padding * 2);
            fragment.layoutListener = new HeightListener(this,height);
            fragment.layoutContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                    fragment.layoutListener);
            fragment.adParent.addView(fragment.adView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            if (fragment.isResumed() && fragment.host.isMessageVisible(fragment.messageId)) {
                fragment.logAd("Mail.advertisement", "start Ad loop when view bound");
                fragment.adView.startAdLoop();
            }
        }
    }
}
