/*
 * Links a continuation to a completion source. dispatch runs the continuation on the executor with
 * the finished task, and the task the continuation returns reports back here as a listener. The
 * cancel, result and exception callbacks each forward straight to the completion source.
 */
package tasks;

import java.util.concurrent.Executor;

final class TaskImpl<TResult, TContinuationResult> implements CancelListener<TContinuationResult>,
                                                            ResultListener,
                                                            TerminalListener,
                                                            CompletionRegistrar {

    private final Executor executor;
    private final Continuation continuation;
    private final CompletionSource completionSource;

    public TaskImpl(Executor executor, Continuation continuation, CompletionSource completionSource) {
        this.executor = executor;
        this.continuation = continuation;
        this.completionSource = completionSource;
    }

    @Override
    public final void cancel() {
        completionSource.setCanceled();
    }

    @Override
    public final void setResult(TContinuationResult result) {
        completionSource.setResult(result);
    }

    @Override
    public final void setException(Exception ex) {
        completionSource.setException(ex);
    }

    /**
     * Throws because this object has no listener of its own to detach.
     */
    @Override
    public final void removeListener() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void dispatch(Task previousTask) {
        // The continuation never runs on the calling thread; RunContinuation performs it on this
        // executor.
        executor.execute(new RunContinuation(this, previousTask));
    }

    static Continuation getContinuation(TaskImpl taskImpl) {
        return taskImpl.continuation;
    }

    static CompletionSource getCompletionSource(TaskImpl taskImpl) {
        return taskImpl.completionSource;
    }
}
