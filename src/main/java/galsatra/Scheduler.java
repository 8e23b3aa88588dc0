/*
 * Runs a Runnable on a worker created just for it. schedule asks the subclass for a Worker2, lets
 * any RxJava plugin hook wrap the task, and hands it to that worker with the given delay. The
 * returned handle reads its disposed state from the worker, and the worker is disposed once the
 * task has run, so each call needs its own worker.
 */
package galsatra;

import io.reactivex.disposables.Disposable;
import java.util.concurrent.TimeUnit;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.internal.schedulers.NewThreadWorker;

public abstract class Scheduler {
    /**
     * Read in minutes from the system property, default 15, so the default is 900,000,000,000 ns.
     */
    static final long driftToleranceNanos = TimeUnit.MINUTES.toNanos(Long.getLong("rx2.scheduler.drift-tolerance", 15));

    static final class ScheduledRunnable
    implements Disposable, Runnable
    {
    /**
     * The action as returned by the plugin hook, which may differ from the caller's Runnable.
     */
    final Runnable action;
    final Worker2 worker;
    Thread thread;

    ScheduledRunnable(Runnable action, Worker2 worker) {
        this.action = action;
        this.worker = worker;
    }

    @Override
    public boolean isDisposed()
    {
        return this.worker.isDisposed();
    }

    @Override
    public void dispose()
    {
        if ((this.thread == Thread.currentThread()) && (((Object) this.worker instanceof NewThreadWorker))) {
            ((NewThreadWorker) (Object) this.worker).shutdown();
            return;
        }
        this.worker.dispose();
    }

    @Override
    public void run()
    {
        // Records the running thread so dispose can tell whether it is called from inside the
        // action.
        this.thread = Thread.currentThread();
        try {
            this.action.run();
        } finally {
            // Disposing in finally releases the worker even when the action throws.
            dispose();
            this.thread = null;
        }
    }
    }

    public abstract Worker2 createWorker();

    public Disposable scheduleDirect(Runnable run)
    {
        return schedule(run, 0L, TimeUnit.NANOSECONDS);
    }

    public Disposable schedule(Runnable run, long delay, TimeUnit unit)
    {
        Worker2 w = createWorker();

        Runnable decoratedRun = RxJavaPlugins.onSchedule(run);

        ScheduledRunnable task = new ScheduledRunnable(decoratedRun, w);

        w.scheduleWithDelay(task, delay, unit);

        // Disposing this handle disposes the whole worker created above.
        return task;
    }

    public static abstract class Worker2 implements Disposable
    {
    public Disposable schedule(Runnable run)
    {
        return scheduleWithDelay(run, 0L, TimeUnit.NANOSECONDS);
    }

    public abstract Disposable scheduleWithDelay(Runnable paramRunnable, long paramLong, TimeUnit paramTimeUnit);

    /**
     * Wall-clock time converted down from milliseconds, so SECONDS truncates e.g. 1,500 ms to 1.
     */
    public long now(TimeUnit unit)
    {
        return unit.convert(System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }
    }
}
