/*
 * Saves the vertical scroll offset beside the ScrollView's own state in a Bundle, keeps it as
 * pending on restore, and applies it at the next layout, when the child has its size again.
 */
package jp.norvemex.mb.mail.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that keeps its vertical position across a saved and restored state, applied once
 * its content has been laid out again.
 */
public class RetainScrollYScrollView extends ScrollView {

    /**
     * -1 means nothing is pending; a saved offset of 0 is still applied.
     */
    private int pendingScrollY = -1;

    public RetainScrollYScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("super", super.onSaveInstanceState());
        state.putInt("scrollY", getScrollY());
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            pendingScrollY = bundle.getInt("scrollY", -1);
            state = bundle.getParcelable("super");
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Scrolling only after the parent lays out the child matters because ScrollView limits
        // scrollTo to the child's height, which is not known before layout.
        super.onLayout(changed, l, t, r, b);
        if (pendingScrollY >= 0) {
            scrollTo(getScrollX(), pendingScrollY);
            pendingScrollY = -1;
        }
    }
}
