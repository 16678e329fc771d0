package app.ui;

import android.content.Context;

/**
 * Runs the tasks of incoming pushes on the app's background thread (TaskScheduler). The device is kept awake from
 * the moment a task is posted until it has run, so that a push received while the screen is off is handled.
 */
public final class TaskRunner {

    private TaskRunner() {
    }

    /** Runs task on the background thread after delayMs; context (may be null) is used to take the wake lock. */
    public static void post(final Runnable task, int delayMs, Context context) {
        if (task == null) return;
        Runnable awakeTask = new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Exception e) {
                    Log2.error("TaskRunner", "task failed", e);
                } finally {
                    WakeLockManager.removeHolder(this);
                }
            }
        };
        WakeLockManager.addHolder(awakeTask, context);
        TaskScheduler.schedule(awakeTask, delayMs);
    }

    /** Runs task on the background thread as soon as it is free. */
    public static void execute(Runnable task, Context context) {
        post(task, 0, context);
    }
}
