// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which the registries do not serve:
// only the members the app calls, and no network.
package com.google.firebase.messaging;

import android.util.Base64;
import android.util.Log;

import java.security.SecureRandom;

import tasks.CompletionSource;
import tasks.Task;

/**
 * The device's registration with cloud messaging. There is no connection to Google's servers: the token is made on
 * the device (once per process) and upstream messages cannot be delivered.
 */
public final class FirebaseMessaging {

    private static final String TAG = "FirebaseMessaging";

    private static FirebaseMessaging instance;

    private final SecureRandom random = new SecureRandom();
    private String token;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    /** The registration token of this device: a task completed at once with a token made here. */
    public Task<String> getToken() {
        CompletionSource<String> source = new CompletionSource<>();
        source.setResult(currentToken());
        return source.getTask();
    }

    /** Sends an upstream message; without a messaging connection it is dropped (and logged). */
    public void send(RemoteMessage message) {
        if (message == null) return;
        Log.w(TAG, String.format("no messaging connection: upstream message %s to %s dropped",
                message.getMessageId(), message.getTo()));
    }

    // an instance id and a random body, in the shape of real tokens ("<id>:APA91b<body>")
    private synchronized String currentToken() {
        if (token == null) {
            token = randomText(16) + ":APA91b" + randomText(100);
        }
        return token;
    }

    private String randomText(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
