// Stand-in for Firebase (com.google.firebase:firebase-common), which the registries do not serve: only the members the app calls.
package com.google.firebase;

/**
 * The settings of a Firebase app. This build has no google-services configuration, so the values are those the app
 * was created with (none by default).
 */
public final class FirebaseOptions {

    private final String gcmSenderId;

    FirebaseOptions(String gcmSenderId) {
        this.gcmSenderId = gcmSenderId;
    }

    /** The sender id of the project's cloud messaging, or null when none is configured. */
    public String getGcmSenderId() {
        return gcmSenderId;
    }
}
