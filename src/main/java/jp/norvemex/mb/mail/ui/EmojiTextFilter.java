package jp.norvemex.mb.mail.ui;

import android.content.Context;
import android.text.SpannableStringBuilder;

/**
 * Cleans text for display: drops unpaired surrogates and control characters other than line
 * breaks and tabs, keeping any spans of the rest. A singleton, like EmojiInputFilter.
 */
public class EmojiTextFilter {

    private static EmojiTextFilter instance;

    private EmojiTextFilter() {
    }

    public static synchronized EmojiTextFilter getInstance(Context context) {
        if (instance == null) {
            instance = new EmojiTextFilter();
        }
        return instance;
    }

    public CharSequence filter(CharSequence text) {
        return sanitize(text);
    }

    /**
     * Returns the text itself when nothing had to be removed.
     */
    public CharSequence sanitize(CharSequence text) {
        if (text == null) {
            return null;
        }
        SpannableStringBuilder sb = null;
        for (int i = text.length() - 1; i >= 0; i--) {
            char c = text.charAt(i);
            boolean paired = Character.isHighSurrogate(c) ? i + 1 < text.length() && Character.isLowSurrogate(text.charAt(i + 1))
                    : !Character.isLowSurrogate(c) || i > 0 && Character.isHighSurrogate(text.charAt(i - 1));
            boolean control = Character.isISOControl(c) && c != '\n' && c != '\r' && c != '\t';
            if (!paired || control) {
                if (sb == null) {
                    sb = new SpannableStringBuilder(text);
                }
                sb.delete(i, i + 1);
            }
        }
        return sb == null ? text : sb;
    }
}
