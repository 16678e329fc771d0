// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which the registries do not serve:
// only the members the app calls.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The base of the app's messaging service: cloud messaging hands it each message and each new registration token.
 * As in Firebase, both handlers do nothing until the app's service overrides them.
 */
public class FirebaseMessagingService extends Service {

    /** A message arrived. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** The device's registration token changed. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
