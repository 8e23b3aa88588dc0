/*
 * Lets a producer written against the Emitter interface run inside RxJava's Observable.create. The
 * default subscribe wraps RxJava's emitter in an Emitter that forwards every callback and reports
 * cancellation from isDisposed, so the producer can poll isCancelled and stop.
 */
package galsatra;

import io.reactivex.ObservableEmitter;

public interface ObservableOnSubscribe<T> extends io.reactivex.ObservableOnSubscribe<T> {
    /**
     * Implementers put the producing loop here; an InterruptedException passes out through the
     * default method.
     */
    void subscribe(Emitter<T> e) throws InterruptedException;

    /**
     * Runs this producer for RxJava's Observable.create; a disposed subscription reads as
     * cancelled.
     */
    @Override
    default void subscribe(ObservableEmitter<T> e) throws Exception {
        subscribe(new Emitter<T>() {
            @Override
            public boolean isCancelled() {
                return e.isDisposed();
            }

            @Override
            public void onComplete() {
                e.onComplete();
            }

            @Override
            public void onNext(T t) {
                e.onNext(t);
            }

            @Override
            public void onError(Throwable t) {
                e.onError(t);
            }
        });
    }
}
