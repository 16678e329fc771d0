/*
 * Wraps a success listener and forwards any finished task to it on the given executor. The
 * listener is read and cleared under one lock, and SuccessRunnable rechecks it under that lock.
 * removeListener therefore stops any delivery that has not yet run.
 */
package tasks;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

final class SuccessListenerHolder implements CompletionRegistrar {

    @GuardedBy("mLock")
    @Nullable private SuccessListener listener;
    private final Executor executor;
    private final Object lock = new Object();

    public SuccessListenerHolder(Executor executor, SuccessListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public void dispatch(Task task) {
        // This early check avoids queuing work for a removed listener. The check is repeated when
        // the runnable runs.
        synchronized (lock) {
            if (listener == null) {
                return;
            }
        }
        executor.execute(new SuccessRunnable(this, task));
    }

    @Override
    public void removeListener() {
        synchronized (lock) {
            listener = null;
        }
    }

    static SuccessListener getListener(SuccessListenerHolder holder) {
        return holder.listener;
    }

    static Object getLock(SuccessListenerHolder holder) {
        return holder.lock;
    }
}
