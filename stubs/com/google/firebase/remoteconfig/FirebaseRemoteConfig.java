// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config), which the registries do not serve:
// only the members the app calls, and no network.
package com.google.firebase.remoteconfig;

import java.util.HashMap;
import java.util.Map;

import tasks.CompletionSource;
import tasks.Task;

/**
 * Remote config without a server: it keeps the defaults the app sets; a fetch completes successfully with them and
 * activating makes them the active values.
 */
public final class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> fetched = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    /** The fetch settings change nothing without a server. */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return done(null);
    }

    /** Replaces the default values (each value is kept as its string form). */
    public Task<Void> setDefaultsAsync(Map<String, Object> values) {
        synchronized (this) {
            defaults.clear();
            if (values != null) {
                for (Map.Entry<String, Object> e : values.entrySet()) {
                    if (e.getKey() != null && e.getValue() != null) defaults.put(e.getKey(), String.valueOf(e.getValue()));
                }
            }
        }
        return done(null);
    }

    /** "Fetches" the config: with no server the fetched values are the defaults. */
    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        synchronized (this) {
            fetched.clear();
            fetched.putAll(defaults);
        }
        return done(null);
    }

    /** Makes the last fetched values active; the result tells whether the active values changed. */
    public Task<Boolean> activate() {
        boolean changed;
        synchronized (this) {
            changed = !active.equals(fetched);
            active.clear();
            active.putAll(fetched);
        }
        return done(changed);
    }

    /** The active value of key, else its default, else "". */
    public synchronized String getString(String key) {
        String value = active.get(key);
        if (value == null) value = defaults.get(key);
        return value != null ? value : "";
    }

    private static <T> Task<T> done(T result) {
        CompletionSource<T> source = new CompletionSource<>();
        source.setResult(result);
        return source.getTask();
    }
}
