/*
 * A WebView that calls a listener when a vertical scroll is clamped while scrollY exceeds 100. It
 * also stops parent views from intercepting its touch gestures. The callback stays off until
 * setOverScrolledListener stores a listener and enables it.
 */
package jp.norvemex.mb.mail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class TermsConfirmWebView extends WebView {
	private OverScrolledListener overScrollListener;
	private boolean overScrolledEnabled;

	public TermsConfirmWebView(Context context) {
		super(context);
		overScrolledEnabled = false;
	}

	public TermsConfirmWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		overScrolledEnabled = false;
	}

	public TermsConfirmWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		overScrolledEnabled = false;
	}

	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX,
			boolean clampedY) {
		// For example, scrollY 350 with clampedY true fires the callback, while scrollY 80 does
		// not. The flag keeps the listener from being used before one is set.
		if(scrollY > 100 && clampedY && overScrolledEnabled) {
			overScrollListener.onOverScrolled2();
		}
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event) {
		// Runs on every touch event, so an enclosing scrolling container cannot take the drag away
		// from the WebView.
		requestDisallowInterceptTouchEvent(true);
		return super.onTouchEvent(event);
	}

	public void setOverScrolledListener(OverScrolledListener overScrollListener) {
		this.overScrollListener = overScrollListener;
		this.overScrolledEnabled = true;
	}

	//WebView overscrolled listener interface
	public interface OverScrolledListener {
		public abstract void onOverScrolled2();
	}
}
