package ru.talvovan.app_288000025839;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000025839.StandIn.idle;
import static ru.talvovan.app_288000025839.StandIn.waitFor;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import app.db.Database;
import app.job.AppLog;
import app.job.Session;
import app.messages.ChannelsFragment;
import app.ui.PushMessagingService;
import app.ui.PushTokenManager;
import app.ui.UrlRouter;

/** Pushes through the app's messaging service, and the device's push token registered at the portal. */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {

    @Rule
    public final StandIn standIn = new StandIn();
    private ActivityController<ContactsMainMenuActivity> controller;

    @Before
    public void logIn() {
        // the device is online: its network is validated (work waiting for a connection runs)
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // androidx.work:work-testing is not served: a WorkManager that runs work on the calling thread, as its helper's
        Executor direct = Runnable::run;
        WorkManagerImpl.setDelegate(new WorkManagerImpl(RuntimeEnvironment.getApplication(),
                new Configuration.Builder().setExecutor(direct).setTaskExecutor(direct).build(),
                new WorkManagerTaskExecutor(direct), true));
        // anna has used the app before: it holds the portal's settings (the REALTY_URLS element of its catalog)
        ContentValues settings = new ContentValues();
        settings.put("EL_ID", 1);
        settings.put("EL_CAT_ID", 7);
        settings.put("EL_NAME", "REALTY_URLS");
        settings.put("EL_CONTENT", "<RVS_SETTINGS_TYPE>REALTY_URLS</RVS_SETTINGS_TYPE>" + standIn.http.settingsTags());
        settings.put("EL_STATE", 0);
        settings.put("OPERATION_INCREMENT_ID", 0);
        Database.insert("ELEMENTS", null, settings);
        controller = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup();
        waitFor(Session::isOnline);
    }

    @After
    public void forgetWorkManager() {
        WorkManagerImpl.setDelegate(null);
    }

    @Test
    public void aPushRaisesANotificationWhoseTapOpensItsSection() {
        ContactsMainMenuActivity launcher = controller.get();
        PushMessagingService service = Robolectric.buildService(PushMessagingService.class).create().get();
        // one for another user of the device is dropped
        service.onMessageReceived(push("m1", "1002", "Для Петра"));
        service.onMessageReceived(push("m2", "1001", "Новый пост в канале"));
        NotificationManager manager = (NotificationManager) launcher.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        idle();
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Новый пост в канале", shadowOf(shown.get(0)).getContentText().toString());

        // the tap goes through NotificationResponseActivity to the main screen, which opens the feeds
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(NotificationResponseActivity.class.getName(), tap.getComponent().getClassName());
        NotificationResponseActivity trampoline = Robolectric.buildActivity(NotificationResponseActivity.class, tap)
                .setup().get();
        Intent main = shadowOf(trampoline).getNextStartedActivity();
        assertEquals(ContactsMainMenuActivity.class.getName(), main.getComponent().getClassName());
        controller.newIntent(main);
        waitFor(() -> launcher.getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer)
                instanceof ChannelsFragment);
    }

    @Test
    public void afterTheLoginTheDevicesTokenIsRegisteredAndANewOneReplacesIt() {
        Session.getInstance().login("anna@portal.example", "anna123");
        waitFor(Session::isOnline);
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        waitFor(() -> standIn.data.pushTokensOf(1001).equals(Collections.singletonList(token)));
        waitFor(() -> token.equals(PushTokenManager.getLastRegisteredToken()));
        // the registration's answer gives the user's auth token for the portal's pages
        waitFor(() -> AppLog.getAuthToken().equals(standIn.data.authToken(1001)));
        // which the portal's pages get: a service's page opened in the app loads with it
        Intent service = new Intent(RuntimeEnvironment.getApplication(), WebAppUrlActivity.class)
                .putExtra("web_app_start_url_param", standIn.data.appUrl(standIn.data.service(6001)));
        WebAppUrlActivity web = Robolectric.buildActivity(WebAppUrlActivity.class, service).setup().get();
        waitFor(() -> String.valueOf(shadowOf((android.webkit.WebView) web.findViewById(R.id.webAppUrlWebView)).getLastLoadedUrl())
                .contains("auth_token=" + standIn.data.authToken(1001)));

        Robolectric.buildService(PushMessagingService.class).create().get().onNewToken("renewed:APA91btoken");
        waitFor(() -> standIn.data.pushTokensOf(1001).equals(Collections.singletonList("renewed:APA91btoken")));
    }

    /** A push of a link as the portal sends it: action "notify" with the link, title and text. */
    private static RemoteMessage push(String id, String recipient, String text) {
        return new RemoteMessage.Builder("device").setMessageId(id)
                .addData("message_id", id)
                .addData("recipientid", recipient)
                .addData("action", "notify")
                .addData("url_to", UrlRouter.buildSectionUrl("feeds"))
                .addData("title", "Новости портала")
                .addData("message", text)
                .build();
    }
}
