package ringtone.maker.third.task;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

class BlockingRejectedHandler implements RejectedExecutionHandler {
    BlockingRejectedHandler() {
    }

    /**
     * This runs once the pool is at its maximum size and TaskQueue has refused the task. put()
     * bypasses that refusal; an interrupt becomes a rejection.
     */
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        // Put the rejected task straight into the queue instead of dropping it
        try {
            executor.getQueue().put(r);
        } catch (InterruptedException e) {
            throw new RejectedExecutionException(e);
        }
    }
}
