package app.ui;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/** The app's messaging service: pushes go to PushTokenManager; a new token is saved and registered. */
public class PushMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        PushTokenManager.onPushReceived(message.getData(), this);
    }

    @Override
    public void onNewToken(String token) {
        PushTokenManager.saveToken(token);
        PushTokenManager.registerTokenTask();
    }
}
