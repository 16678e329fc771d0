/*
 * Delivers the task through onComplete while holding the holder's lock. Delivery is skipped if the
 * listener was removed meanwhile.
 */
package tasks;

final class SuccessRunnable implements Runnable {

    final SuccessListenerHolder owner;
    final Task result;

    SuccessRunnable(SuccessListenerHolder holder, Task task) {
        owner = holder;
        result = task;
    }

    @Override
    public final void run() {
        synchronized (SuccessListenerHolder.getLock(owner)) {
            if (SuccessListenerHolder.getListener(owner) != null) {
                SuccessListenerHolder.getListener(owner).onComplete(result);
            }
        }
    }
}
