/*
 * Caps its height with a dimension resource. Measurement replaces the parent's height spec with an
 * AT_MOST spec at the smaller of that resource and the parent's size, or at the resource alone
 * when the parent leaves height unspecified.
 */
package jp.norvemex.mb.mail.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.widget.NestedScrollView;

import jp.norvemex.mb.mail.R;

public class MaxHeightScrollView extends NestedScrollView {

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int maxHeight = getContext().getResources()
                .getDimensionPixelSize(R.dimen.thread_message_joint_composer_max_height);
        final int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Example: a 300px cap under an EXACTLY 200px parent spec gives AT_MOST 200, and under an
        // UNSPECIFIED spec gives AT_MOST 300.
        final int limit = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? maxHeight : Math.min(maxHeight, parentHeight);
        final int newHeightSpec = MeasureSpec.makeMeasureSpec(limit, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, newHeightSpec);
    }
}
