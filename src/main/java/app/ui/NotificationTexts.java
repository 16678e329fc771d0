package app.ui;

/** The texts of the app's shown notifications, brought up to date when the app goes to the background. */
public final class NotificationTexts {

    private NotificationTexts() {
    }

    public static void onAppBackground(String reason) {
        Log2.debug("NTEXTS", "refresh on " + reason);
        MessageBus.send(60); // RM_NOTIFICATIONS_CHANGED: the notification owners rebuild their texts
    }
}
