package span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.widget.TextView;

/**
 * A marquee: the text of its line moves across the line width. Behavior 1 scrolls it from right
 * to left over and over, behavior 2 moves it back and forth ("alternate").
 */
public class CustomCharacterStyle extends ReplacementSpan2 {
    private static final float PIXELS_PER_SECOND = 60f;
    private static final long FRAME_MILLIS = 50L;

    private final int behavior;

    public CustomCharacterStyle(TextView view, int behavior) {
        super(view);
        this.behavior = behavior;
    }

    public int getBehavior() {
        return behavior;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                     int bottom, Paint paint) {
        int lineWidth = getLineWidth();
        float textWidth = paint.measureText(text, start, end);
        float travelled = SystemClock.uptimeMillis() * PIXELS_PER_SECOND / 1000f;
        float offset;
        if (behavior == 2) {
            // Back and forth between the line start and the point where the text ends at the
            // line end (or starts, for text longer than the line).
            float range = Math.abs(lineWidth - textWidth);
            float phase = range == 0 ? 0 : travelled % (2 * range);
            float shift = phase <= range ? phase : 2 * range - phase;
            offset = lineWidth >= textWidth ? shift : -shift;
        } else {
            offset = lineWidth - travelled % (lineWidth + textWidth);
        }
        canvas.save();
        canvas.clipRect(x, top, x + lineWidth, bottom);
        canvas.drawText(text, start, end, x + offset, y, paint);
        canvas.restore();
        TextView view = viewRef.get();
        if (view != null) {
            view.postInvalidateDelayed(FRAME_MILLIS);
        }
    }
}
