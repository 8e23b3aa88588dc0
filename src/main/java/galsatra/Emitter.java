/*
 * Observer that can also ask whether its consumer has cancelled.
 */
package galsatra;

public interface Emitter<T> extends Observer<T> {
    boolean isCancelled();
}
