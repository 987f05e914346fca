/*
 * Runs a doInBackground computation on a thread pool and delivers the result, progress and finish
 * events through a shared Handler. executeOnExecutor moves a PENDING task to RUNNING, calls
 * onPreExecute, stores the parameters in the worker and submits the FutureTask that wraps it. The
 * worker calls doInBackground and posts the result; the future's done hook posts a null result if
 * the worker never ran. The handler then calls finish, which picks onPostExecute or the cancel
 * callback, notifies finish listeners and marks the task FINISHED, so each task runs once.
 */
package ringtone.maker.third.task;

import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public abstract class CustomAsyncTask<Params, Progress, Result> {
    private static final int CORE_POOL_SIZE = 2;
    /**
     * Computed once at class load; for example, 8 CPU entries give 7, and 2 give 2.
     */
    private static final int MAX_POOL_SIZE = Math.max(2, getCpuCount() - 1);
    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger threadCount = new AtomicInteger(1);

        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "CustomAsyncTask #" + this.threadCount.getAndIncrement());
        }
    };
    private static final BlockingQueue<Runnable> POOL_QUEUE = new LinkedBlockingQueue();
    public static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, 1, TimeUnit.SECONDS, POOL_QUEUE, THREAD_FACTORY);
    private static final InternalHandler INTERNAL_HANDLER = new InternalHandler();
    private static volatile Executor sDefaultExecutor = THREAD_POOL_EXECUTOR;
    /**
     * Moves PENDING to RUNNING in executeOnExecutor and to FINISHED at the end of finish; there is
     * no way back to PENDING.
     */
    private volatile Status mStatus = Status.PENDING;
    private final AtomicBoolean mCancelled = new AtomicBoolean();
    /**
     * Set at the start of the worker so done can tell whether a result was already posted and
     * avoid posting a second one.
     */
    private final AtomicBoolean mTaskInvoked = new AtomicBoolean();
    private final Set<OnFinishListener> mFinishListeners = new HashSet();
    private final WorkerCallable<Params, Result> mWorker = new WorkerCallable<Params, Result>() {
        public Result call() {
            CustomAsyncTask.this.mTaskInvoked.set(true);
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            return CustomAsyncTask.this.postResult(CustomAsyncTask.this.doInBackground(this.mParams));
        }
    };
    /**
     * done runs after the worker returns, after it throws, or after a cancel. If the worker
     * already ran, postResultIfNotInvoked does nothing.
     */
    private final FutureTask<Result> mFuture = new FutureTask<Result>(this.mWorker) {
        protected void done() {
            try {
                CustomAsyncTask.this.postResultIfNotInvoked(get());
            } catch (InterruptedException e) {
                Log.w("CustomAsyncTask", e);
            } catch (ExecutionException e2) {
                // An exception from doInBackground is rethrown on the thread that completes the
                // future.
                throw new RuntimeException("An error occured while executing doInBackground()", e2.getCause());
            } catch (CancellationException e3) {
                // Reached when the task is cancelled before a pool thread picks it up, so finish
                // still runs with null and listeners still fire.
                CustomAsyncTask.this.postResultIfNotInvoked(null);
            }
        }
    };

    public interface OnFinishListener {
        void onFinish();
    }

    public enum Status {
        PENDING,
        RUNNING,
        FINISHED,
    }

    private static abstract class WorkerCallable<Params, Result> implements Callable<Result> {
        /**
         * Written by executeOnExecutor before the future is submitted, which makes the values
         * visible to the pool thread that calls call.
         */
        Params[] mParams;

        private WorkerCallable() {
        }
    }

    /**
     * For result messages data holds one element, the result; for progress messages it holds the
     * progress values.
     */
    private static class AsyncTaskResult<Data> {
        final Data[] data;
        final CustomAsyncTask<?, ?, ?> task;

        AsyncTaskResult(CustomAsyncTask<?, ?, ?> task, Data... data) {
            this.task = task;
            this.data = data;
        }
    }

    private static class InternalHandler extends Handler {
        private InternalHandler() {
        }

        public void handleMessage(Message message) {
            AsyncTaskResult result = (AsyncTaskResult) message.obj;
            switch (message.what) {
                case 1:
                    // Result delivered from the worker thread
                    result.task.finish(result.data[0]);
                    return;
                case 2:
                    // Progress update
                    result.task.onProgressUpdate((Object[]) result.data);
                    return;
                default:
                    return;
            }
        }
    }

    public abstract Result doInBackground(Params... paramsArr);

    /**
     * Counts entries named cpu followed by digits, such as cpu0 to cpu7 giving 8, and skips names
     * like cpufreq. Any failure, including a null listing, falls back to the runtime's processor
     * count with a floor of 1.
     */
    private static int getCpuCount() {
        int result;
        try {
            result = new File("/sys/devices/system/cpu/").listFiles(new FileFilter() {
                public boolean accept(File pathname) {
                    return Pattern.matches("cpu[0-9]+", pathname.getName());
                }
            }).length;
        } catch (Exception e) {
            result = Math.max(1, Runtime.getRuntime().availableProcessors());
        }
        return result;
    }

    /**
     * onPreExecute runs on the calling thread before the work is submitted, so it can prepare
     * state that doInBackground reads.
     */
    public final CustomAsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec, Params... params) {
        if (this.mStatus != Status.PENDING) {
            switch (this.mStatus) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task: the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task: the task has already been executed (a task can be executed only once)");
                default:
                    break;
            }
        }
        this.mStatus = Status.RUNNING;
        onPreExecute();
        this.mWorker.mParams = params;
        exec.execute(this.mFuture);
        return this;
    }

    protected void onPreExecute() {
    }

    public void onPostExecute(Result result) {
    }

    /**
     * Returns the same result so the worker can hand it on to the FutureTask as its value.
     */
    private Result postResult(Result result) {
        INTERNAL_HANDLER.obtainMessage(1, new AsyncTaskResult(this, result)).sendToTarget();
        return result;
    }

    private void postResultIfNotInvoked(Result result) {
        if (!this.mTaskInvoked.get()) {
            postResult(result);
        }
    }

    /**
     * The choice depends on the cancel flag, not on whether doInBackground completed, so a result
     * computed after cancel goes to onCancelledResult.
     */
    private void finish(Result result) {
        if (isCancelled()) {
            onCancelledResult(result);
        } else {
            onPostExecute(result);
        }
        for (OnFinishListener listener : this.mFinishListeners) {
            listener.onFinish();
        }
        this.mStatus = Status.FINISHED;
    }

    public void addOnFinishListener(OnFinishListener listener) {
        this.mFinishListeners.add(listener);
    }

    /**
     * The flag is set before the future is cancelled, so a finish that runs after this call takes
     * the cancel path even when the future had already completed.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        this.mCancelled.set(true);
        return this.mFuture.cancel(mayInterruptIfRunning);
    }

    protected void onCancelled() {
    }

    /**
     * By default the result is dropped and only onCancelled is called.
     */
    protected void onCancelledResult(Result result) {
        onCancelled();
    }

    protected void onProgressUpdate(Progress... progressArr) {
    }

    public void removeOnFinishListener(OnFinishListener listener) {
        this.mFinishListeners.remove(listener);
    }

    public final boolean isCancelled() {
        return this.mCancelled.get();
    }
}
