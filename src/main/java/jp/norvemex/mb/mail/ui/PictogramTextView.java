/*
 * Same wrapping as the edit-text variant, for a TextView: restoring saved state, context-menu
 * actions and setTextNoReplacePictogram run with the shared PictogramInputFilter for this context
 * turned off. The filter is turned back on right after the base call, so it ends up enabled even
 * if it was off beforehand.
 */
package jp.norvemex.mb.mail.ui;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 픽토 변환 기능을 해제한 TextView 대행 클래스
 */
public class PictogramTextView extends TextView {
    public PictogramTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        PictogramInputFilter.getInstance(getContext()).setEnabled(false);
        super.onRestoreInstanceState(state);
        PictogramInputFilter.getInstance(getContext()).setEnabled(true);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // Context-menu actions such as copy or select run with the filter off; the base method's
        // result is returned unchanged.
        PictogramInputFilter.getInstance(getContext()).setEnabled(false);
        boolean rslt = super.onTextContextMenuItem(id);
        PictogramInputFilter.getInstance(getContext()).setEnabled(true);
        return rslt;
    }

    public final void setTextNoReplacePictogram(CharSequence sequence) {
        PictogramInputFilter.getInstance(getContext()).setEnabled(false);
        setText(sequence);
        PictogramInputFilter.getInstance(getContext()).setEnabled(true);
    }
}
