/*
 * Observer that first receives a Disposable to cancel the subscription.
 */
package galsatra;

import io.reactivex.disposables.Disposable;

public interface SubscribingObserver<T> {
    void onSubscribe(Disposable d);
    void onNext(T t);
    void onError(Throwable e);
    void onComplete();
}
