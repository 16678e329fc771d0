package ru.talvovan.app_288000025839;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.ui.AppLinkResolver;
import app.ui.ExtrasHelper;
import app.ui.Log2;
import app.ui.UrlRouter;

/**
 * The trampoline of notification taps (PushNotifications.createContentIntent, extras "npa_start_*"): opens the page
 * or section the notification's link names and finishes. It also keeps the screen shown now (registerScreen /
 * isTabOpened), so that a link to the page already on screen is not opened again.
 */
public class NotificationResponseActivity extends BaseActivity {

    private static final String TAG = "NPA";

    /** Object type of a notification with a link. */
    private static final int OBJ_TYPE_PUSH_URL = 1013;

    private static final Object screenLock = new Object();
    private static String currentScreen = null;
    private static boolean currentScreenHiddenWithApp = true;
    /** The application whose activities are followed (one per process; a test host makes a new one per test). */
    private static Application trackedApp;
    /** The resumed fragment the user sees and the screen it registered (a pager's other tabs start beside it). */
    private static Fragment shownFragment;
    private static String shownScreen;
    private static boolean shownHiddenWithApp;
    private static final FragmentManager.FragmentLifecycleCallbacks shownTracker = new FragmentManager.FragmentLifecycleCallbacks() {
        @Override
        public void onFragmentResumed(FragmentManager fm, Fragment f) {
            synchronized (screenLock) {
                shownFragment = f;
                shownScreen = currentScreen;
                shownHiddenWithApp = currentScreenHiddenWithApp;
            }
        }

        @Override
        public void onFragmentPaused(FragmentManager fm, Fragment f) {
            synchronized (screenLock) {
                if (shownFragment == f) shownFragment = null;
            }
        }

        /** A fragment started while another is shown (a pager's offscreen tab) does not take the screen. */
        @Override
        public void onFragmentStarted(FragmentManager fm, Fragment f) {
            synchronized (screenLock) {
                if (shownFragment == null) return;
                currentScreen = shownScreen;
                currentScreenHiddenWithApp = shownHiddenWithApp;
            }
        }
    };

    //-------------------------------------
    //	The screen shown now
    //-------------------------------------

    /**
     * A screen (its key: a tab key, a dialog or forum tag...) is shown now. clearWhenHidden: it no longer counts as
     * shown while the app is in the background.
     */
    public static void registerScreen(String screenKey, boolean clearWhenHidden) {
        ensureActivityTracking();
        synchronized (screenLock) {
            currentScreen = screenKey;
            currentScreenHiddenWithApp = clearWhenHidden;
        }
        Log2.debug(TAG, String.format("screen \"%s\"", screenKey));
    }

    /** Whether the screen of this key is the one the user sees now. */
    public static boolean isTabOpened(String screenKey) {
        if (screenKey == null) return false;
        synchronized (screenLock) {
            if (!screenKey.equals(currentScreen)) return false;
            return !currentScreenHiddenWithApp || ApplicationCustom.isAppInForeground();
        }
    }

    /**
     * Follows the activities: a resumed one becomes the screen shown (by its key) until its fragments register
     * theirs, so that a screen left for another activity does not stay registered.
     */
    private static void ensureActivityTracking() {
        synchronized (screenLock) {
            Context context = ApplicationCustom.getAppContext();
            if (context == trackedApp || !(context instanceof Application)) return;
            ((Application) context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityResumed(Activity activity) {
                    if (activity instanceof NotificationResponseActivity) return;
                    String key = activity instanceof BaseActivity ? ((BaseActivity) activity).getScreenKey() : null;
                    synchronized (screenLock) {
                        currentScreen = key;
                        currentScreenHiddenWithApp = true;
                    }
                    if (activity instanceof FragmentActivity)
                        ((FragmentActivity) activity).getSupportFragmentManager().registerFragmentLifecycleCallbacks(shownTracker, true);
                }

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    if (activity instanceof FragmentActivity)
                        ((FragmentActivity) activity).getSupportFragmentManager().unregisterFragmentLifecycleCallbacks(shownTracker);
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }
            });
            trackedApp = (Application) context;
            shownFragment = null;
        }
    }

    //-------------------------------------
    //	The tap
    //-------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            try {
                forwardTap(getIntent());
            } catch (Exception e) {
                Log2.logException(e);
                Log2.warn(TAG, "forwardTap " + e.getMessage());
            }
        }
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Opens the link of the tap. When the app shows no screen, or the link needs the main screen (one of its
     * sections, or an element found by a request), the main screen opens it; other pages open over the current
     * screen, unless that page is shown already.
     */
    private void forwardTap(Intent intent) {
        int objType = ExtrasHelper.getIntExtraOrDefault(intent, "npa_start_obj_type", 0);
        String url = ExtrasHelper.getStringExtraOrDefault(intent, "npa_start_notification", "");
        String data = ExtrasHelper.getStringExtraOrDefault(intent, "npa_additional_data", "");
        boolean appShown = !isTaskRoot();
        Log2.info(TAG, String.format("tap type=%d url=\"%s\" data=\"%s\" appShown=%s", objType, url, data, appShown));

        UrlRouter.ParsedUrl pu = (objType == OBJ_TYPE_PUSH_URL && url != null && url.length() > 0)
                ? UrlRouter.parseUrl(url) : null;
        if (pu == null) {
            // nothing to open: the app is brought as it is
            if (!appShown) startMainScreen(null, data, false);
            return;
        }
        if (!appShown || pu.hasNumericEntry) {
            startMainScreen(url, data, appShown);
            return;
        }
        if (pu.isSectionRoute() && pu.section != null) {
            if (AppLinkResolver.checkGlobalSectionOpened(pu.section, url) != 0) return; // shown now, or unknown
            AppLinkResolver.SectionIntentInfo info = AppLinkResolver.resolveSectionInfo(pu.section);
            if (info != null && info.tabIndex == 0) {
                startMainScreen(url, data, true);
                return;
            }
        }
        int res = AppLinkResolver.dispatchInnerLink(url, this, true, null, false, true);
        Log2.info(TAG, String.format("dispatch \"%s\" -> %d", url, res));
    }

    /** Starts the main screen with the link to open (the one in the task is reused and the screens above closed). */
    private void startMainScreen(String url, String data, boolean clearTop) {
        Intent main = new Intent(this, ContactsMainMenuActivity.class);
        if (url != null && url.length() > 0) {
            ExtrasHelper.putStringExtraValue(main, ContactsMainMenuActivity.EXTRA_OWN_URL, url);
        }
        if (data != null && data.length() > 0) {
            ExtrasHelper.putStringExtraValue(main, "npa_additional_data", data);
        }
        int flags = Intent.FLAG_ACTIVITY_SINGLE_TOP;
        if (clearTop) flags |= Intent.FLAG_ACTIVITY_CLEAR_TOP;
        main.addFlags(flags);
        startActivityLogged(this, main, "npa:main_screen");
    }
}
