package ringtone.maker.third.task;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

public class TaskQueue<T> extends LinkedBlockingQueue<T> {
    private ThreadPoolExecutor mExecutor;

    /**
     * This must be set before the first offer, since offer reads the executor.
     */
    public void setExecutor(ThreadPoolExecutor executor) {
        this.mExecutor = executor;
    }

    // Refuses to queue while all pool threads are busy, so the executor starts a new thread instead
    public boolean offer(T o) {
        // Example: 3 pool threads, 2 active and 1 queued gives 3 >= 3, so the offer is refused and
        // the pool adds a thread.
        if (this.mExecutor.getActiveCount() + super.size() >= this.mExecutor.getPoolSize() || !super.offer(o)) {
            return false;
        }
        return true;
    }
}
