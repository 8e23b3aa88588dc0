/*
 * Draws a horizontal rule in a fixed colour across the line's width, at the vertical middle of its
 * line. When the superclass cannot yet report a positive line width, getLineWidth sets
 * pendingRedraw. After each draw, forceRedraw nudges the text size up and back to force a fresh
 * layout, and it stops once a positive width comes back. getSize gives the span the paint's own
 * font metrics, so the rule takes a normal text line's height.
 */
package jp.norvemex.mb.mail.html.style;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.TypedValue;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import span.ReplacementSpan2;

public class LineSeparatorSpan extends ReplacementSpan2 implements Parcelable {

    private int color;

    private boolean pendingRedraw = false;

    public LineSeparatorSpan(TextView view, int color) {
        super(view);

        this.color = color;
    }

    // Nudges the text size to force a relayout until the line width is known.
    private void forceRedraw() {
        if (pendingRedraw) {
            // viewRef is a weak reference, so the view may already be gone; in that case nothing
            // is done and the flag stays set.
            TextView textView = viewRef.get();
            if (textView != null) {
                float textSize = textView.getTextSize();
                // Setting the size up by 0.1 px and then back leaves the size unchanged but makes
                // the TextView lay out again.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize + 0.1f);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

                // Calling getLineWidth again sets pendingRedraw once more if the width is still
                // zero or less.
                int lineWidth = getLineWidth();
                if (lineWidth > 0) {
                    pendingRedraw = false;
                }
            }
        }
    }

    @Override
    protected int getLineWidth() {
        int lineWidth = super.getLineWidth();
        if (lineWidth <= 0) {
            pendingRedraw = true;
        }
        return lineWidth;
    }

    @Override
    public void attachView(TextView view) {
        this.viewRef = new WeakReference<TextView>(view);
    }

    public int getColor() {
        return this.color;
    }

    protected LineSeparatorSpan(Parcel in) {
        color = in.readInt();
        pendingRedraw = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                     int bottom, Paint paint) {
        canvas.save();
        paint.setColor(this.color);
        // Integer midpoint of the line: top 10 and bottom 25 give 17.
        float cf = (top + bottom) / 2;
        canvas.drawLine(0, cf, getLineWidth(), cf, paint);
        canvas.restore();
        // Runs after drawing, so the first draw with an unknown width draws a zero-length line and
        // then asks for a relayout.
        forceRedraw();
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (fm != null) {
            // Copies the paint's metrics into fm, so the separator line is as tall as a line of
            // text.
            paint.getFontMetricsInt(fm);
        }

        return super.getSize(paint, text, start, end, fm);
    }

    @Override
    public void start() {

        // Only repaints; no layout or state is changed here.
        TextView view = viewRef.get();

        if (view != null) {
            view.invalidate();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the colour and pending flag are parcelled, in the order the Parcel constructor
        // reads them.
        dest.writeInt(color);
        dest.writeByte((byte) (pendingRedraw ? 1 : 0));
    }

    public static final Creator<LineSeparatorSpan> CREATOR = new Creator<LineSeparatorSpan>() {
        @Override
        public LineSeparatorSpan createFromParcel(Parcel in) {
            return new LineSeparatorSpan(in);
        }

        @Override
        public LineSeparatorSpan[] newArray(int size) {
            return new LineSeparatorSpan[size];
        }
    };
}
