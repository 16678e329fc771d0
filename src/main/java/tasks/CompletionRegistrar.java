package tasks;

/** A listener registered on a task, dispatched once the task completes. */
interface CompletionRegistrar {
    void dispatch(Task task);

    void removeListener();
}
