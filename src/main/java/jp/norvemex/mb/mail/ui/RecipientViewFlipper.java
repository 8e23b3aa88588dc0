/*
 * Turns one-finger horizontal swipes into page changes of a ViewFlipper, only while a tab-change
 * listener is set. onInterceptTouchEvent stores the touch-down point and claims the gesture once
 * the finger moves mostly sideways; onTouchEvent then, on lift, moves one page in the swipe's
 * direction and reports the displayed index.
 */
package jp.norvemex.mb.mail.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ViewFlipper;

public class RecipientViewFlipper extends ViewFlipper {

	/**
	 * Recorded in onInterceptTouchEvent and read by onTouchEvent to measure the whole gesture.
	 */
	private float downX;

	private float downY;

	private RecipientTabChangeListener tabChangeListener;

	public RecipientViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRecipientTabChangeListener(RecipientTabChangeListener listener) {
		tabChangeListener = listener;
	}

	// A mainly horizontal move of more than 50px is taken over as a swipe.
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getPointerCount() == 1 && tabChangeListener != null) {

			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				downX = ev.getX();
				downY = ev.getY();
			}
			else if (ev.getAction() == MotionEvent.ACTION_MOVE) {

				float scrollDistanceX = Math.abs(ev.getX() - downX);
				float scrollDistanceY = Math.abs(ev.getY() - downY);

				if (scrollDistanceX > 50 && scrollDistanceX > scrollDistanceY) {
					return true;
				}
			}

		}

		return super.onInterceptTouchEvent(ev);
	}

	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getPointerCount() == 1 && tabChangeListener != null) {

			if (ev.getAction() == MotionEvent.ACTION_UP) {

				float scrollDistanceX = ev.getX() - downX;
				float scrollDistanceY = ev.getY() - downY;

				if (Math.abs(scrollDistanceX) > 50 && Math.abs(scrollDistanceX) > Math.abs(scrollDistanceY)) {

					int index = getDisplayedChild();
					// A negative distance means the finger moved left, which shows the next child;
					// the end pages clamp the move.
					if (scrollDistanceX < 0) {
						if (index < getChildCount() - 1) {
							showNext();
						}
					}
					else {
						if (index > 0) {
							showPrevious();
						}
					}

					// Called even when the page did not change at either end.
					tabChangeListener.onTabChanged2(getDisplayedChild());
					return true;
				}
			}
		}

		return super.onTouchEvent(ev);

	}

	public interface RecipientTabChangeListener {
		public void onTabChanged2(int type);
	}
}
