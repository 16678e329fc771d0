/*
 * Calls cancel on the holder's listener while holding the holder's lock. It does nothing if
 * removeListener has already cleared the listener.
 */
package tasks;

final class OnCanceledRunnable implements Runnable {

    final CancelListenerHolder owner;

    OnCanceledRunnable(CancelListenerHolder holder) {
        owner = holder;
    }

    @Override
    public final void run() {
        synchronized (CancelListenerHolder.getLock(owner)) {
            if (CancelListenerHolder.getListener(owner) != null) {
                CancelListenerHolder.getListener(owner).cancel();
            }
        }
    }
}
