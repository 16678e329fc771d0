package app.ui;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import app.forum.ReceiveStore;

/**
 * The app's background task thread: one HandlerThread with a Looper that runs posted and delayed tasks in order.
 * A task is queued at most once: posting it again moves it (and its delay) instead of adding a second run.
 */
public class TaskScheduler {

    private static final String THREAD_NAME = "TaskScheduler";

    private static HandlerThread thread;
    private static Handler handler;

    private TaskScheduler() {
    }

    // starts the thread on first use (and again if it has ended)
    private static synchronized Handler handler() {
        if (thread == null || !thread.isAlive()) {
            thread = new HandlerThread(THREAD_NAME, Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    /** The thread the tasks run on. */
    public static HandlerThread getThread() {
        handler();
        return thread;
    }

    //-------------------------------------
    //	Running now
    //-------------------------------------

    /** Queues the task to run as soon as the thread is free. */
    public static void post(Runnable task) {
        if (task == null) return;
        Handler h = handler();
        h.removeCallbacks(task);
        h.post(task);
    }

    public static void submit(Runnable task) {
        post(task);
    }

    public static void addTask(ReceiveStore store) {
        post(store);
    }

    public static void scheduleRead(ReceiveStore store) {
        post(store);
    }

    /** Queues the store before every other waiting task. */
    public static void addTaskFirst(ReceiveStore store) {
        if (store == null) return;
        Handler h = handler();
        h.removeCallbacks(store);
        h.postAtFrontOfQueue(store);
    }

    //-------------------------------------
    //	Running later
    //-------------------------------------

    /** Runs the task after delayMs; a pending run of the same task is replaced (so the delay starts again). */
    public static void schedule(Runnable task, int delayMs) {
        if (task == null) return;
        Handler h = handler();
        h.removeCallbacks(task);
        h.postDelayed(task, Math.max(0, delayMs));
    }

    public static void postDelayed(Runnable task, int delayMs) {
        schedule(task, delayMs);
    }

    public static void scheduleDelayed(Runnable task, int delayMs) {
        schedule(task, delayMs);
    }

    public static void addTaskDelayed(ReceiveStore store, int delayMs) {
        schedule(store, delayMs);
    }

    /** Runs the task at the time atSeconds, given that it is nowSeconds now (both in seconds of the same clock). */
    public static void scheduleAt(Runnable task, int atSeconds, int nowSeconds) {
        long delayMs = ((long) atSeconds - nowSeconds) * 1000L;
        schedule(task, (int) Math.max(0L, Math.min(delayMs, Integer.MAX_VALUE)));
    }

    /** Whether the task waits in the queue to run. */
    public static boolean isBusy(Runnable task) {
        return task != null && handler().hasCallbacks(task);
    }

    //-------------------------------------
    //	Cancelling
    //-------------------------------------

    /** Drops the task's pending runs (a run already started goes on). */
    public static void cancel(Runnable task) {
        if (task == null) return;
        handler().removeCallbacks(task);
    }

    public static void cancelTask(Runnable task) {
        cancel(task);
    }

    public static void remove(Runnable task) {
        cancel(task);
    }
}
