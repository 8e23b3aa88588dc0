/*
 * A character style that blinks text by making it transparent in every other half-second period.
 * Each draw schedules the next redraw of its TextView, held through a weak reference, so the
 * blinking goes on while the view is alive.
 */
package span;

import android.os.SystemClock;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * Blinking text: shown and hidden in turn every half second while its TextView draws.
 */
public class BlinkSpan extends CharacterStyle implements SpanTarget, UpdateAppearance {
    private static final long PERIOD_MILLIS = 500L;

    private WeakReference<TextView> viewRef;

    public BlinkSpan(TextView view) {
        attachView(view);
    }

    @Override
    public void attachView(TextView view) {
        viewRef = new WeakReference<TextView>(view);
    }

    @Override
    public void start() {
        TextView view = viewRef.get();
        if (view != null) {
            view.invalidate();
        }
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        long now = SystemClock.uptimeMillis();
        // Odd periods hide the text: at uptime 1250 ms, 1250/500 = 2 is even, so it shows; at 1700
        // ms the period is 3, so alpha is 0.
        if ((now / PERIOD_MILLIS) % 2 == 1) {
            paint.setAlpha(0);
        }
        TextView view = viewRef.get();
        if (view != null) {
            // The next draw lands on the next period boundary, for example 500 - 1700 % 500 = 300
            // ms later.
            view.postInvalidateDelayed(PERIOD_MILLIS - now % PERIOD_MILLIS);
        }
    }
}
