package span;

import android.graphics.Paint;
import android.text.style.ReplacementSpan;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * A replacement span that takes the whole width of a line of the TextView it is attached to.
 * The view is held weakly; getLineWidth is 0 while there is no view or it has not been laid out.
 */
public abstract class ReplacementSpan2 extends ReplacementSpan implements SpanTarget {
    protected WeakReference<TextView> viewRef = new WeakReference<TextView>(null);

    protected ReplacementSpan2() {
    }

    protected ReplacementSpan2(TextView view) {
        viewRef = new WeakReference<TextView>(view);
    }

    protected int getLineWidth() {
        TextView view = viewRef.get();
        if (view == null) {
            return 0;
        }
        return view.getWidth() - view.getTotalPaddingLeft() - view.getTotalPaddingRight();
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        return Math.max(getLineWidth(), 0);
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
}
