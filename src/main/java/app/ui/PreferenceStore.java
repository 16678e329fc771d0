package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

import app.job.Session;
import ru.talvovan.app_288000025839.ApplicationCustom;

/**
 * The app's ini-like settings: values kept as text by section and key in the application's SharedPreferences.
 * The last argument of every call says whether the value belongs to the logged-in user (true) or to the device (false).
 */
public class PreferenceStore {

    private static final String PREFS_NAME = "ini_settings";

    private static PreferenceStore instance;

    private SharedPreferences prefs;
    // values kept while no application context exists yet
    private final HashMap<String, String> memory = new HashMap<String, String>();

    private PreferenceStore() {
    }

    public static synchronized PreferenceStore getInstance() {
        if (instance == null) {
            instance = new PreferenceStore();
        }
        return instance;
    }

    //-------------------------------------
    //	Text values
    //-------------------------------------

    public static String getString(String section, String key, String defaultValue, boolean perUser) {
        return getInstance().read(fullKey(section, key, perUser), defaultValue);
    }

    public static void putString(String section, String key, String value, boolean perUser) {
        getInstance().write(fullKey(section, key, perUser), value);
    }

    //-------------------------------------
    //	Typed values (stored as text)
    //-------------------------------------

    public static boolean getBoolean(String section, String key, boolean defaultValue, boolean perUser) {
        String value = getString(section, key, null, perUser);
        if (value == null) {
            return defaultValue;
        }
        value = value.trim();
        if (value.equalsIgnoreCase("true") || value.equals("1")) {
            return true;
        }
        if (value.equalsIgnoreCase("false") || value.equals("0")) {
            return false;
        }
        return defaultValue;
    }

    public static void putBoolean(String section, String key, boolean value, boolean perUser) {
        putString(section, key, value ? "true" : "false", perUser);
    }

    public static void setFlag(String section, String key, boolean value, boolean perUser) {
        putBoolean(section, key, value, perUser);
    }

    public static void putFloat(String section, String key, float value, boolean perUser) {
        putString(section, key, String.valueOf(value), perUser);
    }

    /** Every stored value by its full name ("section/key", "u&lt;userId&gt;/section/key"), sorted by name. */
    public static java.util.TreeMap<String, String> getAllValues() {
        PreferenceStore store = getInstance();
        java.util.TreeMap<String, String> result = new java.util.TreeMap<String, String>();
        synchronized (store) {
            SharedPreferences sp = store.prefs();
            if (sp == null) {
                result.putAll(store.memory);
            } else {
                for (java.util.Map.Entry<String, ?> entry : sp.getAll().entrySet()) {
                    result.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }
        return result;
    }

    //-------------------------------------
    //	Storage
    //-------------------------------------

    // "section/key", or "u<userId>/section/key" for the logged-in user's values
    private static String fullKey(String section, String key, boolean perUser) {
        String name = (section != null ? section : "") + "/" + (key != null ? key : "");
        if (perUser) {
            int userId = 0;
            try {
                userId = Session.getUserId();
            } catch (Exception e) {
                // no session yet: values go to the anonymous user
            }
            name = "u" + userId + "/" + name;
        }
        return name;
    }

    private synchronized SharedPreferences prefs() {
        if (prefs == null) {
            Context context = ApplicationCustom.getAppContext();
            if (context != null) {
                prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                // values written before the context existed
                if (!memory.isEmpty()) {
                    SharedPreferences.Editor editor = prefs.edit();
                    for (String name : memory.keySet()) {
                        editor.putString(name, memory.get(name));
                    }
                    editor.apply();
                    memory.clear();
                }
            }
        }
        return prefs;
    }

    private synchronized String read(String name, String defaultValue) {
        SharedPreferences sp = prefs();
        if (sp == null) {
            return memory.containsKey(name) ? memory.get(name) : defaultValue;
        }
        try {
            return sp.getString(name, defaultValue);
        } catch (ClassCastException e) {
            // a value stored with another type: read it as text
            Object value = sp.getAll().get(name);
            return value != null ? value.toString() : defaultValue;
        }
    }

    private synchronized void write(String name, String value) {
        SharedPreferences sp = prefs();
        if (sp == null) {
            if (value == null) {
                memory.remove(name);
            } else {
                memory.put(name, value);
            }
            return;
        }
        if (value == null) {
            sp.edit().remove(name).apply();
        } else {
            sp.edit().putString(name, value).apply();
        }
    }
}
