/*
 * Draws a drawable inside text as a square sized from the paint's text size, shifted one pixel
 * right, with two extra pixels of width reserved around it. getSize sets the drawable's bounds and
 * draw places the drawable using those bounds, so the layout must measure the span before drawing
 * it.
 */
package jp.norvemex.mb.mail.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

public class DrawableSpan extends DynamicDrawableSpan {
    private Drawable drawable;
    private int offset;

    public DrawableSpan(Drawable model,
                        int verticalAlignment) {
        super(verticalAlignment);
        this.drawable = model;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * The canvas is translated so the drawable's bottom edge sits on the baseline under
     * ALIGN_BASELINE, or on the descent line otherwise. For example, with y=40, descent 5 and a
     * bounds height of 26, transY is 40+5-26=19.
     */
    public void draw(Canvas canvas, CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, Paint paint) {
        Drawable b = drawable;
        canvas.save();
        int transY = y;
        if (mVerticalAlignment != ALIGN_BASELINE) {
            transY += paint.getFontMetricsInt().descent;
        }

        transY -= b.getBounds().height();
        float offsetX = 1;
        
        canvas.translate(x + offsetX, transY);
        b.draw(canvas);
        canvas.restore();
    }

    public Drawable getDrawable() {
        return drawable;
    }

    /**
     * The width is the text size minus the descent. For example, text size 32 and descent 7 give a
     * 25x25 square and a reported width of 27, which leaves room for the one-pixel shift in draw.
     * Filling fm with the paint's own metrics keeps the line height as the text would have it.
     */
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable d = drawable;
        Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
        int width = (int)paint.getTextSize() - fontMetricsInt.descent;
 
        d.setBounds(new Rect(0, 0, width, width));
        if (fm != null) {
            paint.getFontMetricsInt(fm);
        }               
        return width + 2;
    }
}
