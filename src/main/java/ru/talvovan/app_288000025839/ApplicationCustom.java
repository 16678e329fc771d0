/*
 * Tracks application-wide state from process start: onCreate stores the application context in a
 * static field, starts shared services and registers this class for activity lifecycle callbacks.
 * A static counter of started activities drives isAppInForeground, rising in onActivityStarted and
 * falling in onActivityStopped. Moves of that count between zero and one are logged as foreground
 * and background changes, but not while an activity is being recreated for a configuration change.
 * The move to background also notifies NotificationTexts.
 */
package ru.talvovan.app_288000025839;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import app.contacts.CatalogManager;

import app.db.AccessControl;
import app.db.AppStatus;

import app.job.AppLog;

import app.ui.ConnectivityReceiver;
import app.ui.CrashHandler;
import app.ui.HomepageConfig;
import app.ui.ImageLoader;
import app.ui.Log2;
import app.ui.MessageBus;
import app.ui.NotificationHelper;
import app.ui.NotificationTexts;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import ru.talvovan.app_288000025839.utils.Alarmer;
import ru.talvovan.app_288000025839.utils.CameraUtils;

public class ApplicationCustom extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {
    /**
     * Incremented for each started activity and decremented for each stopped one, so a value above
     * zero means at least one activity is started. Example: two activities start and one stops,
     * which leaves 1, still foreground.
     */
    private static int startedActivityCount = 0;

    /**
     * Copied from the last stopped activity; while an activity is being recreated, this skips both
     * the background report on its stop and the foreground report on the following start.
     */
    private boolean changingConfigurations = false;
    /**
     * Read only on a move to foreground; when it is set, it is cleared and the AppLog jobs are
     * restarted once.
     */
    private boolean pendingForegroundStart = false;

    public static Context appContext;

    public static boolean isAppInForeground() {
        return startedActivityCount > 0;
    }
    
    /**
     * Returns ctx when one is given, otherwise the stored application context, which is null until
     * onCreate has run.
     */
    public static Context resolveContext(Context ctx) {
        if (ctx != null) return ctx;
        return getAppContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Resources.Theme getAppTheme() {
        if (appContext == null) return null;
        return appContext.getTheme();
    }

    @Override
    protected void attachBaseContext(Context base) { super.attachBaseContext(base); MultiDex.install(this); }


    @Override
    public void onCreate() {
        
        super.onCreate();
        
        // Stored first so getAppContext, resolveContext and getAppTheme have a value for
        // everything called after this point.
        appContext = getApplicationContext();
        MessageBus.init();
        ImageLoader.init(appContext);
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext()));                

        Log2.verbose("TRACE", "app start");

        Log2.debug("ACOnCr", "app started");

        Log2.debug("ACOnCr", AppStatus.getVersionInfo());
        Log2.debug("ACOnCr", CatalogManager.describeState());

        registerActivityLifecycleCallbacks(this);

	CameraUtils.init();

	AppLog.startLogging();
        AccessControl.init(appContext);
        AccessControl.refresh(appContext);
        AccessControl.track(appContext, "app_start");
        HomepageConfig.ensureLoaded();
        NotificationHelper.createAllChannels(appContext);
        Alarmer.start();
        ConnectivityReceiver.ensureRegistered();
    }


            
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }
    
    @Override
    public void onActivityStarted(Activity activity) {
        ++startedActivityCount;
        if ((startedActivityCount == 1) && !changingConfigurations) {
            Log2.info("APPCUST", String.format("app -> to foreground isActive=%s", AppLog.isActive()));
            if (pendingForegroundStart) {
                pendingForegroundStart = false;
                try {
                    // Any exception from the restart is swallowed, so it cannot propagate out of
                    // the lifecycle callback.
                    AppLog.restartJobs();
                } catch (Exception e) {}
            }
        }
    }
    
    public void onActivityResumed(Activity activity) {}

    
    @Override
    public void onActivityStopped(Activity activity) {
	if (activity != null) {
            // Set before the decrement, so the check below and the next start both know whether
            // this stop is part of a recreate. A null activity leaves both the count and the flag
            // unchanged.
            changingConfigurations = activity.isChangingConfigurations();
            if ((--startedActivityCount == 0) && !changingConfigurations) {
                Log2.info("APPCUST", String.format("app -> to background isActive=%s", AppLog.isActive()));

                NotificationTexts.onAppBackground("app->bg");
            }
        }
    }
    
    public void onActivityPaused(Activity activity) {
    }
    
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
    
    public void onActivityDestroyed(Activity activity) {
    }

}
