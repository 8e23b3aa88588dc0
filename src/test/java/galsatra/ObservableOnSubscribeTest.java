package galsatra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.norvemex.mb.mail.backup.ResultSubscriber;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A galsatra producer runs through RxJava as ResultSubscriber joins them: on io, answered on the main thread. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ObservableOnSubscribeTest {
    private final List<String> events = new ArrayList<>();

    private final ResultSubscriber.Listener<Integer> listener = new ResultSubscriber.Listener<Integer>() {
        public void onComplete() { events.add("complete"); }
        public void onError(Throwable error) { events.add("error"); }
        public void onNext(Integer value) { events.add("next " + value + (Looper.myLooper() == Looper.getMainLooper() ? " main" : "")); }
        public void onSubscribe() { events.add("subscribe"); }
    };

    private void idleUntil(CountDownLatch done) throws Exception {
        assertTrue(done.await(5, TimeUnit.SECONDS));
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void valuesAndEndArriveOnMainThread() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        ObservableOnSubscribe<Integer> source = e -> {
            assertNotSame(Looper.getMainLooper().getThread(), Thread.currentThread());
            e.onNext(1);
            e.onComplete();
            done.countDown();
        };
        new ResultSubscriber<>(source, listener).subscribe();
        idleUntil(done);
        assertEquals(List.of("subscribe", "next 1 main", "complete"), events);
    }

    @Test public void disposingCancelsTheRunningProducer() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        ResultSubscriber<Integer> subscriber = new ResultSubscriber<>(e -> {
            started.countDown();
            while (!e.isCancelled()) {
                Thread.onSpinWait();
            }
            cancelled.countDown();
            e.onComplete();
        }, listener);
        subscriber.subscribe();
        assertTrue(started.await(5, TimeUnit.SECONDS));
        subscriber.dispose();
        idleUntil(cancelled);
        assertEquals(List.of("subscribe"), events);
    }
}
