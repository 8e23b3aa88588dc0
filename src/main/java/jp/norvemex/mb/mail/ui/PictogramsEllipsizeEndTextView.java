/*
 * Shortens its text with an ending ellipsis to fit the lines it is laid out on, once
 * setEllipsizeEnabled(true) has been called. onDraw first lets reapplyOriginalText capture the
 * full text, width and text size, and put the full text back if the width or text size has
 * changed. It then computes the shortened text once and sets it before drawing. The ellipsized
 * flag stops repeated shortening and is cleared by every setText call; setNewText also clears
 * originalTextSaved, so the next draw treats the new text as the original.
 */
package jp.norvemex.mb.mail.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Pictogram TextView
 */
public class PictogramsEllipsizeEndTextView extends TextView {

    private boolean ellipsized;
    private boolean ellipsizeEnabled = false;
    private CharSequence originalText;
    private boolean originalTextSaved;
    private int savedWidth = -1;
    private float savedTextSize = (float)-1.0;

    public PictogramsEllipsizeEndTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void reapplyOriginalText() {
        if (ellipsizeEnabled) {
            if (!originalTextSaved) {
                originalTextSaved = true;
                originalText = getText();
                savedWidth = getWidth();
                savedTextSize = getTextSize();
            }

            // A width or text size change restores the full text; that setText clears ellipsized,
            // so this same draw can shorten again for the new size.
            if (savedWidth != getWidth() || savedTextSize != getTextSize()) {
                savedWidth = getWidth();
                savedTextSize = getTextSize();
                if (originalText != null) {
                    setText(originalText);
                }
            }
        }
    }

    public void setEllipsizeEnabled(boolean ellipsize) {
        ellipsizeEnabled = ellipsize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        reapplyOriginalText();

        // パディングを考慮しない該当箇所の描画可能領域幅を算出
        Layout layout = getLayout();
        if (layout != null) {
            CharSequence srcText = getText();
            CharSequence layoutText = layout.getText();
            if (srcText != null && layoutText != null) {
                int ellipsizeLength = srcText.length();

                if (ellipsizeEnabled && ellipsizeLength > 5) {
                    // The space budget is the view width times the current line count. Example: a
                    // view 300 px wide laid out on 2 lines gives 600 px to TextUtils.ellipsize.
                    int sideWidth = getWidth() * layout.getLineCount();

                    if (sideWidth > 0) {

                        // 列の幅より大きい場合、省略置換
                        CharSequence newText = TextUtils.ellipsize(srcText, getPaint(), sideWidth, TextUtils.TruncateAt.END);

                        if (newText != null && !ellipsized) {
                            // The shortened text is applied only if it is no longer than the
                            // laid-out text; setText clears ellipsized, which is why the flag is
                            // set after it.
                            if (newText.length() <= layoutText.length()) {
                                setText(newText);
                                ellipsized = true;
                            }
                        }
                    }
                }
            }
        }
        super.onDraw(canvas);
    }


    /**
     * 新しいテキストを設定し、原文の通知をとり直す
     *
     * @param text セットするテキスト
     */
    public void setNewText(CharSequence text) {
        setText(text);
        originalTextSaved = false;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        ellipsized = false;
    }
}
