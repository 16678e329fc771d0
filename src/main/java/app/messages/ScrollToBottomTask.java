/*
 * Starts the scroll-to-bottom chain by posting the actual scroll onto the list view's queue. With
 * no list view it ends the scroll at once through finishScroll.
 */
package app.messages;

class ScrollToBottomTask implements Runnable {
    final ForumFragment fragment;
    final boolean requestFocus;
    final String reason;

    ScrollToBottomTask(ForumFragment fragment, boolean requestFocus, String reason) {
        this.fragment = fragment;
        this.requestFocus = requestFocus;
        this.reason = reason;
    }

    @Override
    public void run() {
        if (fragment.listView != null) {
            fragment.listView.post(new ScrollToBottomRunnable(this));
        } else {
            fragment.finishScroll("scrollToBottom");
        }
    }
}
