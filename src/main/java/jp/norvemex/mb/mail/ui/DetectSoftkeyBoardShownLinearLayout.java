/*
 * Guesses whether the soft keyboard is showing from the layout's size and reports each resize to a
 * listener as shown or hidden. On Nougat or later it compares the window's visible frame height
 * with portraitRatio times the root view height. Earlier versions compare the new height with a
 * ratio of the screen height measured in the constructor: 0.66 in landscape, 0.75 otherwise.
 */
package jp.norvemex.mb.mail.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

import mail.util.MessageUtil;

public class DetectSoftkeyBoardShownLinearLayout extends LinearLayout {

    private static float portraitRatio = 0.75f;
    private static float landscapeRatio = 0.66f;

    private int screenHeight;
    /**
     * Read once at construction and not updated afterwards.
     */
    private int orientation = getResources().getConfiguration().orientation;
    private boolean keyboardShown;

    private SoftkeyBoardListener listener;

    public DetectSoftkeyBoardShownLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenHeight = metrics.heightPixels;
    }

    public boolean isKeyboardShown() {
        return keyboardShown;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        float ratio = (orientation == Configuration.ORIENTATION_LANDSCAPE) ?
                      landscapeRatio : portraitRatio;
        if (MessageUtil.isNougatOrLater()) {
            Rect rect = new Rect();
            getWindowVisibleDisplayFrame(rect);
            int rootHeight = rect.bottom - rect.top;
            keyboardShown = rootHeight < portraitRatio * getRootView().getHeight();
        } else {
            // Example: a 1920 px tall portrait screen gives a threshold of 1440, so a height of
            // 1200 counts as shown.
            keyboardShown = h < ratio * screenHeight;
        }

        // Callbacks are posted to run later on the view's message queue and tolerate a null
        // listener; every resize fires one of the two callbacks, even when the state has not
        // changed.
        post(keyboardShown? new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onKeyboardShown();
                }
            }
        } : new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onKeyboardHidden();
                }
            }
        });
    }

    public void setOnSoftkeyBoardShownListener(SoftkeyBoardListener listener) {
        this.listener = listener;
    }

    public interface SoftkeyBoardListener {
        public void onKeyboardShown();
        public void onKeyboardHidden();
    }
}
