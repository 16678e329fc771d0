/*
 * Runs from the list view's queue and scrolls the fragment's list to a pending message, a stored
 * position or the last row. It clears the pending position and always calls finishScroll, even if
 * scrolling throws. After that it posts a logging step.
 */
package app.messages;

import ru.talvovan.app_288000025839.BaseActivity;

class ScrollToBottomRunnable implements Runnable {
    final ScrollToBottomTask task;

    ScrollToBottomRunnable(ScrollToBottomTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            if (task.fragment.listView != null && task.fragment.adapter != null) {
                int count = task.fragment.adapter.getCount();
                boolean msgToScrollToExists = task.fragment.pendingScrollPosition >= 0;
                // A pending position of 5 scrolls to row 5; with none pending and 10 rows, the
                // target is row 9.
                int scrollPosition = msgToScrollToExists ? task.fragment.pendingScrollPosition : count - 1;
                boolean requestFocus = task.requestFocus;
                if (requestFocus) {
                    // No focus request while the activity is busy
                    BaseActivity baseActivity = task.fragment.getMainActivity();
                    // A busy activity cancels the focus request, but scrolling still happens.
                    if (baseActivity != null && baseActivity.isBusy) {
                        requestFocus = false;
                    }
                }

                if (requestFocus) {
                    this.task.fragment.listView.requestFocusFromTouch();
                }

                // Reset pending position
                task.fragment.pendingScrollPosition = -1;

                // Scroll to saved position if exists
                if ((task.fragment.storedX > 0) && (task.fragment.storedY > 0)
                        || (task.fragment.storedOffset > 0)) {


                    // A stored offset, or a stored X and Y that are both positive, takes priority
                    // over the other branches.
                    task.fragment.scrollTo(scrollPosition, task.fragment.storedPosition, "scrollToBottom storedPosition");

                    task.fragment.logScrollEvent("scrollToBottom " + task.reason);
                }
                // Scroll to message if needed
                else if (msgToScrollToExists) {
                    task.fragment.scrollTo(scrollPosition, 0, "scrollToBottom msgToScrollToExists");

                }
                // Scroll to bottom
                else {
                    task.fragment.scrollTo(scrollPosition, task.fragment.listView.getYForScrollingToBottom(), "scrollToBottom toBottom");
                }
            }
        } finally {
            // finishScroll runs on every path, even when no list view or adapter is present.
            task.fragment.finishScroll("scrollToBottom");
        }

        if (task.fragment.listView != null) {
            task.fragment.listView.post(new ScrollToBottomPostRunnable(this));
        }
    }
}
