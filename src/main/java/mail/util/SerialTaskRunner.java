/*
 * Runs submitted tasks one at a time on a single worker thread. Each enqueue pushes onto a locked
 * stack and schedules one drain, and each drain runs the newest pending task, so pending tasks run
 * last-in, first-out.
 */
package mail.util;

import java.util.Stack;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class SerialTaskRunner {
    private final Runnable drainTask = new Runnable() {
        @Override
        public void run() {
            Runnable currentTask = null;
            // The lock covers only the pop, so enqueue can push while a task runs.
            synchronized (pendingTasks) {
                if (!pendingTasks.empty()) {
                    currentTask = pendingTasks.pop();
                }
            }
            if(currentTask != null) {
                currentTask.run();
            }
        }
    };

    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    private final Stack<Runnable> pendingTasks = new Stack<>();

    public void enqueue(Runnable task) {
        synchronized (pendingTasks) {
            pendingTasks.push(task);
        }
        executor.execute(drainTask);
    }
}
