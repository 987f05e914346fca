/*
 * Runs CustomAsyncTask instances on its own executor and keeps the set of tasks that have not yet
 * finished so cancelAll can reach them. The executor pairs a TaskQueue with a TrackingExecutor:
 * the queue refuses new work while every pool thread is busy, which makes the pool grow toward its
 * maximum, and work refused at the maximum goes straight into the queue through
 * BlockingRejectedHandler.
 */
package ringtone.maker.third.task;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskManager {
    /**
     * On a 4-processor device this gives 3 threads; it never drops below 1.
     */
    private static final int MAX_POOL_SIZE = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
    private final ThreadPoolExecutor mExecutor;
    private final Set<CustomAsyncTask<?, ?, ?>> mRunningTasks;

    public TaskManager() {
        this(1, MAX_POOL_SIZE, 10);
    }

    public TaskManager(int maxCorePoolSize, int maxPool, int keepAliveTime) {
        this.mRunningTasks = new HashSet();
        TaskQueue<Runnable> driverQueue = new TaskQueue();
        this.mExecutor = new TrackingExecutor(maxCorePoolSize, maxPool, (long) keepAliveTime, TimeUnit.SECONDS, driverQueue, new ThreadFactory() {
            private final AtomicInteger threadCount = new AtomicInteger(1);

            public Thread newThread(Runnable runnable) {
                Thread t = new Thread(runnable, "LoadBitmapAsyncTask #" + this.threadCount.getAndIncrement());
                t.setPriority(Thread.MAX_PRIORITY);
                return t;
            }
        });
        this.mExecutor.setRejectedExecutionHandler(new BlockingRejectedHandler());
        // The queue's offer reads the executor, so this link has to be set before the first task
        // is submitted.
        driverQueue.setExecutor(this.mExecutor);
    }

    public <Params, Progress, Result> void execute(CustomAsyncTask<Params, Progress, Result> task) {
        // Passes a null parameter array, so doInBackground receives null.
        execute((CustomAsyncTask) task, null);
    }

    public <Params, Progress, Result> void execute(final CustomAsyncTask<Params, Progress, Result> task, Params... params) {
        // The listener is added before the task starts so that it is in place when finish runs; it
        // removes the task from the running set and then removes itself.
        task.addOnFinishListener(new CustomAsyncTask.OnFinishListener() {
            public void onFinish() {
                TaskManager.this.mRunningTasks.remove(task);
                task.removeOnFinishListener(this);
            }
        });
        this.mRunningTasks.add(task);
        task.executeOnExecutor(this.mExecutor, params);
    }

    public void cancelAll(boolean mayInterruptIfRunning) {
        for (CustomAsyncTask<?, ?, ?> task : this.mRunningTasks) {
            task.cancel(mayInterruptIfRunning);
        }
        this.mRunningTasks.clear();
    }
}
