/*
 * Posted last in the scroll chain, it logs the finished scroll-to-bottom together with the task's
 * reason.
 */
package app.messages;

class ScrollToBottomPostRunnable implements Runnable {
    final ScrollToBottomRunnable runnable;

    ScrollToBottomPostRunnable(ScrollToBottomRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        runnable.task.fragment.logEvent("all:scrollToBottom->" + runnable.task.reason);
    }
}
