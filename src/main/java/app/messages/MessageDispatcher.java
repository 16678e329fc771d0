/*
 * Runnable that, when run, passes its stored Message to handleMessage of the history loader's
 * owner.
 */
package app.messages;

import android.os.Message;

/** Передаёт сообщение обработчику загрузчика истории. */
class MessageDispatcher implements Runnable {

    final HistoryLoader outer;
    final Message message;

    MessageDispatcher(HistoryLoader o, Message msg) {
        outer = o;
        message = msg;
    }

    @Override
    public void run() {
        outer.owner.handleMessage(message);
    }
}
