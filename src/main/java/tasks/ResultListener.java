package tasks;

/** Receives the exception of a task that failed. */
public interface ResultListener {
    void setException(Exception ex);
}
