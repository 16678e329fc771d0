// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config), which the registries do not serve:
// only the members the app calls.
package com.google.firebase.remoteconfig;

/**
 * The fetch settings of remote config; the app uses the defaults.
 */
public final class FirebaseRemoteConfigSettings {

    private FirebaseRemoteConfigSettings() {
    }

    public static class Builder {

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
