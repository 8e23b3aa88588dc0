package text;

/**
 * Read access to the characters of a text.
 */
public interface CharSource {
    int length();

    char charAt(int index);
}
