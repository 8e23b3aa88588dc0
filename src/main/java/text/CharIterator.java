package text;

/**
 * Steps through the characters of a text in both directions. next and previous return -1 at
 * either end.
 */
public abstract class CharIterator implements Cloneable {
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public abstract int getEndIndex();

    public abstract int next();

    public abstract int getIndex();

    public abstract int previous();

    public abstract void setIndex(int position);
}
