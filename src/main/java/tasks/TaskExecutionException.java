package tasks;

/** Thrown by a continuation to fail the following task with its cause. */
public class TaskExecutionException extends RuntimeException {
    public TaskExecutionException(Exception cause) {
        super(cause);
    }
}
