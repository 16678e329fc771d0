package tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * The task that its producer completes with {@link #setResult}, {@link #setException} or {@link #setCanceled};
 * listeners added before or after completion are dispatched once.
 */
public class CompletionSource<TResult> extends Task<TResult> {

    private final Object lock = new Object();
    private final List<CompletionRegistrar> listeners = new ArrayList<>();
    private boolean complete;
    private boolean canceled;
    private TResult result;
    private Exception exception;

    public Task<TResult> getTask() {
        return this;
    }

    public void setResult(TResult result) {
        synchronized (lock) {
            if (complete) throw new IllegalStateException("Task is already complete");
            complete = true;
            this.result = result;
        }
        dispatchAll();
    }

    public void setException(Exception ex) {
        synchronized (lock) {
            if (complete) throw new IllegalStateException("Task is already complete");
            complete = true;
            exception = ex;
        }
        dispatchAll();
    }

    public void setCanceled() {
        synchronized (lock) {
            if (complete) return;
            complete = true;
            canceled = true;
        }
        dispatchAll();
    }

    private void dispatchAll() {
        List<CompletionRegistrar> pending;
        synchronized (lock) {
            pending = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (CompletionRegistrar r : pending) r.dispatch(this);
    }

    private Task<TResult> register(CompletionRegistrar registrar) {
        boolean now;
        synchronized (lock) {
            now = complete;
            if (!now) listeners.add(registrar);
        }
        if (now) registrar.dispatch(this);
        return this;
    }

    @Override
    public boolean isComplete() {
        synchronized (lock) {
            return complete;
        }
    }

    @Override
    public boolean isSuccessful() {
        synchronized (lock) {
            return complete && !canceled && exception == null;
        }
    }

    @Override
    public boolean isCanceled() {
        synchronized (lock) {
            return canceled;
        }
    }

    @Override
    public TResult getResult() {
        synchronized (lock) {
            if (!complete) throw new IllegalStateException("Task is not yet complete");
            if (exception != null) throw new TaskExecutionException(exception);
            return result;
        }
    }

    @Override
    public Exception getException() {
        synchronized (lock) {
            return exception;
        }
    }

    @Override
    public Task<TResult> addSuccessListener(Executor executor, CancelListener<? super TResult> listener) {
        return register(new CompletionRegistrar() {
            @Override
            public void dispatch(Task task) {
                if (task.isSuccessful()) executor.execute(() -> listener.setResult(result));
            }

            @Override
            public void removeListener() {
            }
        });
    }

    @Override
    public Task<TResult> addFailureListener(Executor executor, ResultListener listener) {
        return register(new FailureListenerHolder(executor, listener));
    }

    @Override
    public Task<TResult> addCanceledListener(Executor executor, TerminalListener listener) {
        return register(new CancelListenerHolder(executor, listener));
    }

    @Override
    public Task<TResult> addOnCompleteListener(SuccessListener<TResult> listener) {
        return register(new SuccessListenerHolder(ExecutorHolder.executor, listener));
    }

    @Override
    public <TContinuationResult> Task<TContinuationResult> continueWithTask(Executor executor, Continuation continuation) {
        CompletionSource<TContinuationResult> next = new CompletionSource<>();
        register(new TaskImpl<TResult, TContinuationResult>(executor, continuation, next));
        return next;
    }
}
