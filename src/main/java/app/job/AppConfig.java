package app.job;

/** Whether the user has stopped the app's sending (packets then wait in the send queue). */
final class AppConfig {
    private static volatile boolean sendingStopped;

    private AppConfig() {
    }

    static boolean isSendingStopped() {
        return sendingStopped;
    }
}
