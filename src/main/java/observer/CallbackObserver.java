/*
 * Observer that forwards each event to one of four callbacks and is itself the Disposable handed
 * to the subscribe callback. The AtomicReference holds the upstream Disposable; storing the
 * DISPOSED marker means terminated or cancelled, after which onNext and onComplete do nothing and
 * onError goes to the global handler. onSubscribe must come first, and a failing onNext callback
 * cancels upstream and turns into onError.
 */
package observer;

import galsatra.SubscribingObserver;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import io.reactivex.disposables.Disposable;

import io.reactivex.exceptions.CompositeException;
import io.reactivex.exceptions.Exceptions;

import io.reactivex.internal.disposables.DisposableHelper;

import io.reactivex.plugins.RxJavaPlugins;

import java.util.concurrent.atomic.AtomicReference;

/*
 * 各通知を渡された処理に委譲するobserver
 */
public final class CallbackObserver<T> extends AtomicReference<Disposable> implements SubscribingObserver<T>, Disposable {

    // onNext処理
    final Consumer<? super T> onNextConsumer;

    // onError処理
    final Consumer<? super Throwable> onErrorConsumer;

    // onComplete処理
    final Action onCompleteAction;

    // onSubscribe処理
    final Consumer<? super Disposable> onSubscribeConsumer;

    public CallbackObserver(Consumer<? super T> onNext, Consumer<? super Throwable> onError, Action onComplete,
            Consumer<? super Disposable> onSubscribe) {
        this.onNextConsumer = onNext;
        this.onErrorConsumer = onError;
        this.onCompleteAction = onComplete;
        this.onSubscribeConsumer = onSubscribe;
    }

    @Override
    public void onComplete() {
        if (!isDisposed()) {
            // Marked disposed before the callback runs, so a reentrant event is dropped.
            lazySet(DisposableHelper.DISPOSED);
            try {
                onCompleteAction.run();
            } catch (Throwable ex) {
                Exceptions.throwIfFatal(ex);
                RxJavaPlugins.onError(ex);
            }
        }
    }

    @Override
    public void onNext(T value) {
        if (!isDisposed()) {
            try {
                onNextConsumer.accept(value);
            } catch (Throwable ex) {
                Exceptions.throwIfFatal(ex);
                get().dispose();
                // Upstream is cancelled first so no further values arrive after the error is
                // reported.
                onError(ex);
            }
        }
    }

    @Override
    public boolean isDisposed() {
        return get() == DisposableHelper.DISPOSED;
    }

    @Override
    public void dispose() {
        DisposableHelper.dispose(this);
    }

    @Override
    public void onSubscribe(Disposable d) {
        // Only the first Disposable is stored; setOnce returns false for a later one and the
        // callback is skipped.
        if (DisposableHelper.setOnce(this, d)) {
            try {
                onSubscribeConsumer.accept(this);
            } catch (Throwable ex) {
                Exceptions.throwIfFatal(ex);
                d.dispose();
                onError(ex);
            }
        }
    }

    @Override
    public void onError(Throwable t) {
        if (!isDisposed()) {
            // Marked disposed before the callback so a second terminal event takes the global path
            // below.
            lazySet(DisposableHelper.DISPOSED);
            try {
                onErrorConsumer.accept(t);
            } catch (Throwable ex) {
                Exceptions.throwIfFatal(ex);
                // Both the original error and the callback's failure are kept for the global
                // handler.
                RxJavaPlugins.onError(new CompositeException(t, ex));
            }
        } else {
            // Errors after termination go to the global handler instead of being lost.
            RxJavaPlugins.onError(t);
        }
    }
}
