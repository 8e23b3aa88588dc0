package jp.norvemex.mb.mail.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A horizontal menu strip that tells its owner when it scrolls, so the owner can enable its
 * left and right arrows.
 */
public class ScrollMenu extends HorizontalScrollView {

    public interface OnScrollChangedListener {
        void onScrollChanged();
    }

    private OnScrollChangedListener scrollChangedListener;

    public ScrollMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        scrollChangedListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollChangedListener != null) {
            scrollChangedListener.onScrollChanged();
        }
    }
}
