/*
 * Runnable that, when run, passes a prepared Message to the handleMessage of the loader task's
 * fragment.
 */
package app.messages;

import android.os.Message;

class MessageDelivery implements Runnable {
    final UnauthForumLoader task;
    final Message message;

    MessageDelivery(UnauthForumLoader task, Message message) {
        this.task = task;
        this.message = message;
    }

    @Override
    public void run() {
        task.fragment.handleMessage(message);
    }
}
