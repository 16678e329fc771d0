package ru.talvovan.app_288000025839;

import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Starts the app as Android would, under Robolectric (the README's start command): creates the Application and,
 * once the manifest names one, the LAUNCHER activity, and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // ApplicationCustom is not in the build yet (see README)
public class LaunchTest {

    @Test
    public void launch() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertNotNull(ctx);
        System.out.println("STARTED " + ctx.getClass().getName() + " for " + ctx.getPackageName());
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        System.out.println(launch == null ? "no LAUNCHER activity in the manifest yet" : "LAUNCHER " + launch.getComponent());
    }
}
