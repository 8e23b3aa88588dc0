package jp.norvemex.mb.mail.ui;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;

/**
 * Turns pictogram text typed or pasted into a field into pictogram spans. Switched off while text
 * that is already converted is set or restored. A singleton, like EmojiInputFilter.
 */
public class PictogramInputFilter implements InputFilter {

    private static PictogramInputFilter instance;

    private boolean enabled = true;

    private PictogramInputFilter() {
    }

    public static synchronized PictogramInputFilter getInstance(Context context) {
        if (instance == null) {
            instance = new PictogramInputFilter();
        }
        return instance;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns null, keeping the input as typed, when disabled or when it holds no pictogram.
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (!enabled || start == end) {
            return null;
        }
        return PictogramManager.toPictogramSpans(source.subSequence(start, end));
    }
}
