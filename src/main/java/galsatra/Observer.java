/*
 * Callbacks receiving items, an error, or completion from a producer.
 */
package galsatra;

public interface Observer<T> {
    void onComplete();
    void onNext(T t);
    void onError(Throwable e);
}
