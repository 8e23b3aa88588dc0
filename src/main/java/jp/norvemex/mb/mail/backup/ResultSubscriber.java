/*
 * Wraps an ObservableOnSubscribe so that its work runs on the io scheduler and its results arrive
 * on the Android main thread, forwarding every event to an optional Listener. Nothing runs until
 * subscribe is called. The Disposable kept from that first call lets dispose stop the work later.
 */
package jp.norvemex.mb.mail.backup;

import io.reactivex.Observable;
import galsatra.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class ResultSubscriber<T> {
    private Listener<T> listener;
    private Observable<T> observable;
    private Disposable subscription;


    public ResultSubscriber(ObservableOnSubscribe<T> observableOnSubscribe, Listener<T> listener) {
        this.listener = listener;
        // Building the chain starts no work; the source runs only when subscribe is called.
        this.observable = Observable.create(observableOnSubscribe).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    private void notifyError(Throwable error) {
        if (listener != null) {
            listener.onError(error);
        }
    }

    private void notifyNext(T t) {
        if (listener != null) {
            listener.onNext(t);
        }
    }

    private void notifyComplete() {
        if (listener != null) {
            listener.onComplete();
        }
    }

    /**
     * The Disposable argument is not passed on; the listener's onSubscribe takes no argument.
     */
    private void notifySubscribe(Disposable disposable) {
        if (listener != null) {
            listener.onSubscribe();
        }
    }

    /**
     * Does nothing before subscribe or after an earlier dispose. The field stays set afterwards,
     * so a later subscribe will not restart the work.
     */
    public void dispose() {
        Disposable disposable = subscription;
        if (disposable != null && !disposable.isDisposed()) {
            subscription.dispose();
        }
    }

    /**
     * Only the first call subscribes, because the stored Disposable blocks repeat subscriptions.
     */
    public void subscribe() {
        if (subscription == null) {
            subscription = observable.subscribe(
                    (value) -> notifyNext(value),
                    (error) -> notifyError(error),
                    () -> notifyComplete(),
                    (disposable) -> notifySubscribe(disposable));
        }
    }

    /**
     * onNext, onError and onComplete arrive on the main thread; onSubscribe runs on the thread
     * that calls subscribe.
     */
    public interface Listener<T> {
        void onComplete();

        void onError(Throwable error);

        void onNext(T t);

        void onSubscribe();
    }

}
