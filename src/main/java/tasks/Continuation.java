package tasks;

/** Turns the outcome of one task into another task. */
public interface Continuation {
    Object apply(Task task) throws Exception;
}
