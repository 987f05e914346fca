/*
 * Keeps its own count of tasks in progress, raised before each task runs and lowered after it, and
 * reports it from getActiveCount. TaskQueue reads this count to decide whether to refuse an offer.
 */
package ringtone.maker.third.task;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

class TrackingExecutor extends ThreadPoolExecutor {
    private final AtomicInteger mActiveCount = new AtomicInteger();

    public TrackingExecutor(int corePoolSize, int maxPool, long keepAliveTime, TimeUnit unit, BlockingQueue workQueue, ThreadFactory factory) {
        super(corePoolSize, maxPool, keepAliveTime, unit, workQueue, factory);
    }

    protected void afterExecute(Runnable r, Throwable t) {
        this.mActiveCount.decrementAndGet();
    }

    protected void beforeExecute(Thread t, Runnable r) {
        this.mActiveCount.incrementAndGet();
    }

    public int getActiveCount() {
        return this.mActiveCount.get();
    }
}
