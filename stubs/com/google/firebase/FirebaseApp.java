// Stand-in for Firebase (com.google.firebase:firebase-common), which the registries do not serve: only the members the app calls.
package com.google.firebase;

/**
 * The default Firebase app of the process. Without a google-services configuration it carries empty options
 * (no messaging sender id).
 */
public final class FirebaseApp {

    private static FirebaseApp defaultApp;

    private final FirebaseOptions options;

    private FirebaseApp(FirebaseOptions options) {
        this.options = options;
    }

    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) defaultApp = new FirebaseApp(new FirebaseOptions(null));
        return defaultApp;
    }

    public FirebaseOptions getOptions() {
        return options;
    }
}
