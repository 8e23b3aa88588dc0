/*
 * Holds a step index, stored unchanged, for subclasses to adjust and read.
 */
package app.reservation;

public abstract class IndexedPolicy {
    protected int index;

    public IndexedPolicy(int i) {
        this.index = i;
    }
}
