package tasks;

import java.util.concurrent.Executor;

final class ExecutorHolder {
    /** Runs a listener on the thread that completes the task. */
    static final Executor executor = Runnable::run;

    private ExecutorHolder() {
    }
}
