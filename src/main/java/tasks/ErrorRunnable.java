/*
 * Runs on the holder's executor and passes the task's exception, after Checks.notNull, to the
 * failure listener. It does nothing if the listener was removed first.
 */
package tasks;

import util.Checks;

final class ErrorRunnable implements Runnable {

    final FailureListenerHolder owner;
    final Task result;

    ErrorRunnable(FailureListenerHolder holder, Task task) {
        owner = holder;
        result = task;
    }

    @Override
    public final void run() {
        synchronized (FailureListenerHolder.getLock(owner)) {
            if (FailureListenerHolder.getListener(owner) != null) {
                FailureListenerHolder.getListener(owner).setException(Checks.notNull(result.getException()));
            }
        }
    }
}
