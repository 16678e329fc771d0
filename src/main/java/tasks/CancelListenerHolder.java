/*
 * Wraps a cancel listener so that, when a completed task is canceled, the listener's cancel runs
 * on the given executor. removeListener clears the listener under the lock. The runnable rechecks
 * it under the same lock, so a removal made before the runnable runs stops the call.
 */
package tasks;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

final class CancelListenerHolder implements CompletionRegistrar {

    @GuardedBy("mLock")
    @Nullable private TerminalListener listener;
    private final Executor executor;
    private final Object lock = new Object();

    public CancelListenerHolder(Executor executor, TerminalListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public void dispatch(Task task) {
        // Success and failure outcomes are ignored.
        if (!task.isCanceled()) {
            return;
        }

        synchronized (lock) {
            if (listener == null) {
                return;
            }
        }
        executor.execute(new OnCanceledRunnable(this));
    }

    @Override
    public void removeListener() {
        synchronized (lock) {
            listener = null;
        }
    }

    static TerminalListener getListener(CancelListenerHolder holder) {
        return holder.listener;
    }

    static Object getLock(CancelListenerHolder holder) {
        return holder.lock;
    }
}
