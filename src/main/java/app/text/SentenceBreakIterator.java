package app.text;

import java.text.BreakIterator;
import java.util.Locale;

/**
 * Sentence boundaries of a text, through the platform's sentence BreakIterator. Every move
 * returns the boundary offset, or -1 when there is none.
 */
public class SentenceBreakIterator {
    private final BreakIterator iterator;

    private SentenceBreakIterator(Locale locale) {
        iterator = BreakIterator.getSentenceInstance(locale);
    }

    public static SentenceBreakIterator getInstance(Locale locale) {
        return new SentenceBreakIterator(locale);
    }

    public void setText(String text) {
        iterator.setText(text);
    }

    public int first() {
        return iterator.first();
    }

    public int last() {
        return iterator.last();
    }

    public int next() {
        return iterator.next();
    }

    public int previous() {
        return iterator.previous();
    }
}
