/*
 * Source that pushes items to a SubscribingObserver once subscribed.
 */
package galsatra;

public interface ObservableSource<T> {
    void subscribe(SubscribingObserver<? super T> o);
}
