package jp.norvemex.mb.mail.ui;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.text.style.ReplacementSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Link movement that hands a tapped link to onSpanClicked with its kind: 0 a link shown as its
 * own address, 1 a link on an image, 2 a link whose text differs from its target. While a text
 * selection is active, taps open no link and the selection is kept.
 */
public class SpanMovementMethod extends LinkMovementMethod {
    private final boolean selectOnTouch;
    private boolean selectionActive;

    /**
     * @param selectOnTouch whether a pressed link is shown selected until it is released
     */
    public SpanMovementMethod(boolean selectOnTouch) {
        this.selectOnTouch = selectOnTouch;
    }

    public void setSelectionActive(boolean active) {
        selectionActive = active;
    }

    protected void onSpanClicked(ClickableSpan span, int linkType, TextView tv) {
        span.onClick(tv);
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (selectionActive) {
            return Touch.onTouchEvent(widget, buffer, event);
        }
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
            ClickableSpan[] links = buffer.getSpans(offset, offset, ClickableSpan.class);
            if (links.length > 0) {
                ClickableSpan link = links[0];
                if (action == MotionEvent.ACTION_UP) {
                    Selection.removeSelection(buffer);
                    onSpanClicked(link, linkType(buffer, link), widget);
                } else if (selectOnTouch) {
                    Selection.setSelection(buffer, buffer.getSpanStart(link), buffer.getSpanEnd(link));
                }
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }

    private static int linkType(Spannable buffer, ClickableSpan link) {
        int start = buffer.getSpanStart(link);
        int end = buffer.getSpanEnd(link);
        if (buffer.getSpans(start, end, ReplacementSpan.class).length > 0) {
            return 1;
        }
        if (link instanceof URLSpan) {
            String url = ((URLSpan) link).getURL();
            String text = buffer.subSequence(start, end).toString();
            if (!(url.equals(text) || url.equals("mailto:" + text) || url.equals("tel:" + text))) {
                return 2;
            }
        }
        return 0;
    }
}
