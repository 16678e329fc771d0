package tasks;

import java.util.concurrent.Executor;

final class RunContinuation implements Runnable {

    final TaskImpl owner;
    final Task result;

    RunContinuation(TaskImpl taskImpl, Task prevTask) {
        owner = taskImpl;
        result = prevTask;
    }

    /**
     * Applies the continuation to the previous task, then forwards the outcome of the task it
     * returns to owner.
     */
    @Override
    public final void run() {
        Task contTask;
        try {
            contTask = (Task) TaskImpl.getContinuation(owner).apply(result);
        }
        catch (TaskExecutionException ex) {
            // Set the cause of the Task Execution exception to the completion source and return
            if (ex.getCause() instanceof Exception) {
                TaskImpl.getCompletionSource(owner).setException((Exception) ex.getCause());
            }
            else {
                TaskImpl.getCompletionSource(owner).setException(ex);
            }
            return;
        }
        catch (Exception ex) {
            // Set the exception directly to the completion source
            TaskImpl.getCompletionSource(owner).setException(ex);
            return;
        }

        // The continuation must return a task whose outcome is forwarded to this one
        if (contTask == null) {
            owner.setException(new NullPointerException("Continuation returned null"));
            return;
        }

        // Owner receives the success, failure or cancel of contTask through its listener roles, on
        // ExecutorHolder's executor.
        Executor runExecutor = ExecutorHolder.executor;

        contTask.addSuccessListener(runExecutor, owner);

        contTask.addFailureListener(runExecutor, owner);

        contTask.addCanceledListener(runExecutor, owner);
    }
}
