package app.ui;

import app.forum.MainSubscr;

/**
 * Base of the stores that keep received protocol data (MainSubscr and the ReceiveStore subscriptions): changes are
 * announced once, shortly after a batch of them, by one call of {@link #onNotifyDone()} on the TaskScheduler thread.
 */
public class BaseStore {

    /** How long changes are collected before the store is told (ms). */
    private static final int NOTIFY_DELAY_MS = 100;
    /** The delay of the idle pass after a reply (as MainSubscr schedules it itself). */
    private static final int IDLE_DELAY_MS = 70;

    private final Runnable notifyTask = new Runnable() {
        @Override
        public void run() {
            runNotifyDone();
        }
    };

    /** The store's data changed: onNotifyDone runs once after the changes of the next NOTIFY_DELAY_MS. */
    public void notifyChanged() {
        TaskScheduler.schedule(notifyTask, NOTIFY_DELAY_MS);
    }

    /** Runs the store's notification as soon as the task thread is free. */
    public void process() {
        TaskScheduler.post(notifyTask);
    }

    /** Runs the store's notification, then announces what (a MessageBus message with this store as obj). */
    public void post(final int what) {
        TaskScheduler.post(new Runnable() {
            @Override
            public void run() {
                runNotifyDone();
                MessageBus.send(what, 0, 0, BaseStore.this);
            }
        });
    }

    /** A reply arrived: the stores look for new received data shortly (MainSubscr's idle pass). */
    public static void update() {
        TaskScheduler.schedule(MainSubscr.idleTask, IDLE_DELAY_MS);
    }

    private void runNotifyDone() {
        try {
            onNotifyDone();
        } catch (Exception e) {
            Log2.error("BaseStore", getClass().getSimpleName() + ".onNotifyDone", e);
        }
    }

    /** Called (on the task thread) after the store's data changed; subclasses reload and tell the screens. */
    protected void onNotifyDone() {
    }
}
