package app.messages;

import android.os.Message;

/** Hands the result of an UploadMessagesTask to its chat on the UI thread. */
class ResultCallback implements Runnable {
    final UploadMessagesTask task;
    final Message message;

    ResultCallback(UploadMessagesTask task, Message message) {
        this.task = task;
        this.message = message;
    }

    @Override
    public void run() {
        task.appConfig.handleMessage(message);
    }
}
