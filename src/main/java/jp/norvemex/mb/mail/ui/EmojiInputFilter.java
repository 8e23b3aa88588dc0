package jp.norvemex.mb.mail.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;

import java.util.HashMap;

import mail.util.MessageUtil;

// Input filter that swaps certain pairs of Emoji and sanitizes the entered text.

public class EmojiInputFilter implements InputFilter {

    private EmojiTextFilter sanitizer;

    // Hash map of Emoji to the Emoji they are swapped with
    private static final HashMap<String,String> emojiSwaps = new HashMap<String,String>();

    static {
        // Each pair is mapped both ways, so swapping twice restores the text.
        emojiSwaps.put("\uD83D\uDE35","\uD83D\uDE32");
        emojiSwaps.put("\uD83D\uDE32","\uD83D\uDE35");
        emojiSwaps.put("\uD83D\uDC93","\uD83D\uDC97");
        emojiSwaps.put("\uD83D\uDC97","\uD83D\uDC93");
    }

    private boolean supported;
    private boolean enabled;

    /**
     * This is a singleton. The context of the first call is the one kept.
     */
    private static EmojiInputFilter instance;

    private EmojiInputFilter(Context context) {
        sanitizer = EmojiTextFilter.getInstance(context);

        //Enable filter only on the supported models
        supported = MessageUtil.isModel201K() || MessageUtil.isModel202K();
        enabled = supported;
    }

    public static EmojiInputFilter getInstance(Context context) {
        if (instance == null) {
            instance = new EmojiInputFilter(context);
        }
        return instance;
    }

    /**
     * On non-special devices, any non-empty text counts as having spans. On special devices only a
     * SpannableString is checked for DrawableSpans, and other types count as having none.
     */
    private static boolean hasGifSpans(CharSequence s) {
        boolean isPresent = false;
        if (!TextUtils.isEmpty(s)) {
            if (!MessageUtil.isSpecialLayoutDevice()) {
                isPresent = true;
            } else {
                if (s instanceof SpannableString) {
                    SpannableString ss = (SpannableString) s;
                    DrawableSpan[] gifSpans = ss.getSpans(0, ss.length(),
                            DrawableSpan.class);
                    isPresent = (gifSpans.length > 0);
                }
            }
        }

        return isPresent;
    }

    /*
     * Swap each Emoji found in the hash map with its partner.
     *
     * Each Emoji is a surrogate pair of two chars. After a replacement
     * the scan skips past the replaced pair.
     */
    private CharSequence swapEmojis(CharSequence inputString) {
        CharSequence charToReturn = inputString;

        if (supported && enabled) {
            if (!TextUtils.isEmpty(inputString)) {
                SpannableStringBuilder builder = new SpannableStringBuilder(inputString);
                // The loop stops one char before the end so i + 2 stays in range. Replacements are
                // two chars, so builder and input indexes stay aligned. The extra i++ skips the
                // second half of the replaced pair.
                for (int i = 0; i < (inputString.length()-1); i++) {
                    String pair = inputString.subSequence(i, i + 2).toString();
                    if (emojiSwaps.containsKey(pair)) {
                        builder.replace(i, i + 2, emojiSwaps.get(pair));
                        i++;
                    }
                 }
                charToReturn = builder;
            }
        }

        return charToReturn;
    }

    /**
     * Set enabled.
     *
     * @param value true for on, false for off
     */
    public void setEnabled(boolean value) {
        // This can never turn the filter on for an unsupported model.
        this.enabled = value && supported;
    }

    /**
     * This method is called when the buffer is going to replace the specified range of content
     * with the specified source CharSequence.
     *
     * Return the CharSequence that this filter should replace the original
     * source range with... If null is returned, it means this filter
     * is not interested in mutating the source text -- the original source text
     * will be preserved if there are other filters chained after this one.
     *
     * @param source The character string that is intended to replace the original
     *         source range.
     * @param start The starting index of the range that will be replaced.
     * @param end The ending index (exclusive) of the range to be replaced.
     * @param dest The character buffer that contains the character
     *          sequence that will be replaced.
     * @param dstart The starting index of the range in buffer.
     * @param dend The ending index (exclusive) of the range to be replaced.
     * @return The character string that should be inserted into the original
     *         buffer, or null to leave the original string unchanged.
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        // Delete invalid spans
        if (dest != null && dend - dstart > 0) {
            // DrawableSpans in the range being replaced are removed from dest first.
            if (dest instanceof Editable) {
                DrawableSpan[] imageSpans = dest.getSpans(dstart, dend, DrawableSpan.class);
                for (DrawableSpan span : imageSpans) {
                    ((Editable) dest).removeSpan(span);
                }
            }
        }

        CharSequence originalSequence = source;
        CharSequence newSequence = null;

        // Convert only if there are characters to compare
        if (!TextUtils.isEmpty(originalSequence)) {
            // Convert the text of any supported pictograms to spans
            CharSequence swapSequence = PictogramManager.toPictogramSpans(originalSequence.subSequence(start,end));
            // toPictogramSpans is given the start..end range. When it returns null the plain
            // start..end text is used.
            if (swapSequence == null) {
                 swapSequence = originalSequence.subSequence(start,end);
            }

            // Swap the paired Emoji
            CharSequence swappedSequence = swapEmojis(swapSequence);

            // Sanitize the sequence, looking for unsupported Emoji and invalid characters
            newSequence = this.sanitizer.sanitize(swappedSequence);
        }

        // Return the new sequence if the original sequence has been modified
        boolean changed;
        // Non-special devices compare plain text, so span-only changes count as unchanged. Special
        // devices return the new text only if it carries DrawableSpans. Returning null keeps the
        // source as typed.
        if (!MessageUtil.isSpecialLayoutDevice()) {
            changed = !TextUtils.isEmpty(originalSequence) && newSequence != null
                    && !originalSequence.toString().equals(newSequence.toString());
        } else {
            changed = hasGifSpans(newSequence);
        }
        return changed ? newSequence : null;
    }

}
