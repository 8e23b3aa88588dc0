/*
 * Claims some horizontal drags the base pager does not intercept. It can also force the page
 * restored from saved state to one recorded earlier through setRecordCurItem.
 */
package jp.norvemex.mb.mail.ui;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public class MessageViewPager extends ViewPager {

    private float lastTouchX;
    private float lastTouchY;

    private int pendingItem = -1;

    public MessageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (super.onInterceptTouchEvent(ev)) {
            return true;
        }
        // Single-finger gestures only. DOWN stores the start point, and a MOVE counts when it has
        // gone more than 50px left and farther left than vertically. Example: start x=300, now
        // x=240, dy=10 gives 60 > 50 and 60 > 10, so the drag is intercepted.
        if (ev.getPointerCount() == 1) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                lastTouchX = ev.getX();
                lastTouchY = ev.getY();
            } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                float deltaX = lastTouchX - ev.getX();
                float deltaY = Math.abs(ev.getY() - lastTouchY);
                if (deltaX > 50 && deltaX > deltaY) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The SavedState field named d is read and rewritten reflectively to pendingItem. Any
        // reflection failure is logged and leaves the saved value as it was.
        if (pendingItem != -1 && state instanceof SavedState) {
            SavedState saved = (SavedState) state;
            try {
                Field f = SavedState.class.getDeclaredField("d");
                f.setAccessible(true);
                int cur = f.getInt(saved);
                if (cur != pendingItem) {
                    f.setInt(saved, pendingItem);
                }
            } catch (Exception e) {
                Log.w("MessageViewPager", e.getLocalizedMessage(), e);
            }
        }
        // Cleared before the restore, so a recorded item applies to one restore only.
        pendingItem = -1;
        super.onRestoreInstanceState(state);
    }

    public void setRecordCurItem(int current) {
        pendingItem = current;
    }
}
