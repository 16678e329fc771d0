/*
 * Failure callback for a report send; it makes the send-report link visible again and hides its
 * image container.
 */
package ru.talvovan.app_288000025839;

class SendLogsFailure implements Runnable {
    final SendLogsClickListener listener;
    SendLogsFailure(SendLogsClickListener listenerArg) {
        listener = listenerArg;
    }
    @Override public void run() {
        DialogActivity.setSendLogsState(false, listener.logsView, listener.logsLayout);
    }
}
