package tasks;

/** Receives the result of a task that succeeded. */
public interface CancelListener<TResult> {
    void setResult(TResult result);
}
