package tasks;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

final class FailureListenerHolder implements CompletionRegistrar {

    @GuardedBy("mLock")
    @Nullable private ResultListener listener;
    private final Executor executor;
    private final Object lock = new Object();

    public FailureListenerHolder(Executor executor, ResultListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public void dispatch(Task task) {
        if (task.isSuccessful() || task.isCanceled()) {
            return;
        }

        synchronized (lock) {
            if (listener == null) {
                return;
            }
        }
        executor.execute(new ErrorRunnable(this, task));
    }

    @Override
    public void removeListener() {
        synchronized (lock) {
            listener = null;
        }
    }

    static ResultListener getListener(FailureListenerHolder holder) {
        return holder.listener;
    }

    static Object getLock(FailureListenerHolder holder) {
        return holder.lock;
    }
}
