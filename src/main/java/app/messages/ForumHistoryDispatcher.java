/*
 * Runnable posted to the UI thread that passes a prepared Message to the handleMessage of the
 * task's fragment when run.
 */
package app.messages;

import android.os.Message;

class ForumHistoryDispatcher implements Runnable {
    final ForumHistoryTask task;
    final Message message;

    ForumHistoryDispatcher(ForumHistoryTask task, Message message) {
        this.task = task;
        this.message = message;
    }

    @Override
    public void run() {
        task.fragment.handleMessage(message);
    }
}
