package galsatra;

public interface ObservableOnSubscribe<T> {
    /**
     * Runs the producer against the given emitter; it may block, and may be interrupted.
     */
    void subscribe(Emitter<T> e) throws InterruptedException;
}
