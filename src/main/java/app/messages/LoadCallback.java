package app.messages;

import android.os.Message;

/** Hands the result of a MarkLoader (forum messages loaded from the database) to its forum fragment on the UI thread. */
class LoadCallback implements Runnable {
    final MarkLoader loader;
    final Message message;

    LoadCallback(MarkLoader loader, Message message) {
        this.loader = loader;
        this.message = message;
    }

    @Override
    public void run() {
        if (loader.owner != null) loader.owner.handleMessage(message);
    }
}
