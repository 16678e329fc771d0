package tasks;

import java.util.concurrent.Executor;

/**
 * The result of an asynchronous operation, completed through a {@link CompletionSource}.
 */
public abstract class Task<TResult> {

    public abstract boolean isComplete();

    public abstract boolean isSuccessful();

    public abstract boolean isCanceled();

    public abstract TResult getResult();

    public abstract Exception getException();

    public abstract Task<TResult> addSuccessListener(Executor executor, CancelListener<? super TResult> listener);

    public abstract Task<TResult> addFailureListener(Executor executor, ResultListener listener);

    public abstract Task<TResult> addCanceledListener(Executor executor, TerminalListener listener);

    public abstract Task<TResult> addOnCompleteListener(SuccessListener<TResult> listener);

    /** Runs {@code continuation} on this task's outcome; the returned task follows the task it returns. */
    public abstract <TContinuationResult> Task<TContinuationResult> continueWithTask(Executor executor, Continuation continuation);
}
