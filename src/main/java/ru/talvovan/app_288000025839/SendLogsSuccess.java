/*
 * Success callback for a report send; it hides the send-report link and shows its image container.
 */
package ru.talvovan.app_288000025839;

class SendLogsSuccess implements Runnable {
    final SendLogsClickListener listener;
    SendLogsSuccess(SendLogsClickListener listenerArg) {
        listener = listenerArg;
    }
    @Override
    public void run() {
        DialogActivity.setSendLogsState(true, listener.logsView, listener.logsLayout);
    }
}
