/*
 * Wraps a String as a CharSource. Both methods delegate to it, so an out-of-range index throws as
 * String.charAt does.
 */
package text;

/**
 * CharSource over a String.
 */
public class StringCharSource implements CharSource {
    private final String text;

    public StringCharSource(String text) {
        this.text = text;
    }

    @Override
    public int length() {
        return text.length();
    }

    @Override
    public char charAt(int index) {
        return text.charAt(index);
    }
}
