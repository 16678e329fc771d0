package ru.talvovan.app_288000025839;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000025839.StandIn.idle;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Calendar;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.contacts.CatalogManager;
import app.db.Database;
import app.filemenu.SettingsController;
import app.job.Session;
import app.menu.MenuItem2;
import app.messages.AllMarksFragment;
import app.ui.NotificationHelper;
import app.ui.PreferenceStore;
import app.ui.PushMessages;
import portalstub.PortalData;
import portalstub.PortalHttp;
import ru.talvovan.app_288000025839.utils.ConfirmDialog;

/**
 * The settings job from the launcher: the settings screen opened from the side menu, its start page, silent hours
 * and report check box changing what the app does where it reads them, and a report reaching the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    private ActivityController<ContactsMainMenuActivity> controller;
    private PortalHttp http;
    private final SSLSocketFactory defaultTls = HttpsURLConnection.getDefaultSSLSocketFactory();

    @Before
    public void startOnAnEmptyDatabase() {
        Database.clearAll();
        CatalogManager.reset();
        controller = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup();
        idle();
    }

    @After
    public void closeAll() {
        if (controller != null) controller.pause().stop().destroy();
        if (http != null) http.stop();
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultTls);
        // the preferences outlive a test: the settings the test chose go back to their defaults
        PreferenceStore.putString(SettingsController.SECTION, "start_page", "", true);
        PreferenceStore.putString(SettingsController.SECTION, "silent_mode", "", true);
        PreferenceStore.putString(SettingsController.SECTION, "show_report_dialog", "", true);
        Session.getInstance().stop();
        Database.clearAll();
        CatalogManager.reset();
    }

    @Test
    public void theSettingsChosenChangeTheStartPageTheMessageChannelAndTheReportLink() {
        ApplicationSettingsActivity settings = openSettingsFromTheMenu();

        // the start page: "Пометки", then the app is started again
        Spinner startPage = settings.findViewById(R.id.appSettingsStartPageSpinner);
        startPage.setSelection(4);
        idle();
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup();
        idle();
        Fragment shown = controller.get().getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer);
        assertTrue("the launcher shows " + shown, shown instanceof AllMarksFragment);

        // silent hours from this minute to the next hour: a new message uses the messages' silent channel
        ((CheckBox) settings.findViewById(R.id.appSettingSilentModeCheckBox)).performClick();
        Calendar now = Calendar.getInstance();
        pickTime(settings, R.id.appSettingsSilentModeStart, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        pickTime(settings, R.id.appSettingsSilentModeEnd, (now.get(Calendar.HOUR_OF_DAY) + 1) % 24, now.get(Calendar.MINUTE));
        assertEquals(NotificationHelper.getChannelId(-300, true), channelOfANewMessage(701));
        // and out of them the usual one
        ((CheckBox) settings.findViewById(R.id.appSettingSilentModeCheckBox)).performClick();
        assertEquals(NotificationHelper.getChannelId(-200, false), channelOfANewMessage(702));

        // the report check box off: an error dialog offers no report
        ((CheckBox) settings.findViewById(R.id.appSettingsShowReportDialogCheckBox)).performClick();
        assertEquals(View.GONE, showErrorDialog().getVisibility());
    }

    @Test
    public void aReportFromAnErrorDialogReachesTheStandIn() throws Exception {
        PortalData data = PortalData.seed();
        http = new PortalHttp(data);
        // the host trusts the stand-in's certificate (the report goes over https)
        HttpsURLConnection.setDefaultSSLSocketFactory(http.getTls().getSocketFactory());
        Database.Preferences.putString("server_hosts", "127.0.0.1:1");
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("EL_ID", 1);
        values.put("EL_CAT_ID", 7);
        values.put("EL_NAME", "REALTY_URLS");
        values.put("EL_CONTENT", "<RVS_SETTINGS_TYPE>REALTY_URLS</RVS_SETTINGS_TYPE>" + http.settingsTags());
        values.put("EL_STATE", 0);
        Database.insert("ELEMENTS", null, values);

        TextView sendLogs = showErrorDialog();
        assertEquals(View.VISIBLE, sendLogs.getVisibility());
        sendLogs.performClick();
        idle();
        ((ImageButton) ShadowDialog.getLatestDialog().findViewById(R.id.sendReportDialogBtnOk)).performClick();

        // SendLogsSuccess: the link gives way to the "sent" mark
        long end = System.currentTimeMillis() + 10000;
        while (sendLogs.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(View.GONE, sendLogs.getVisibility());
        PortalData.Upload report = data.upload(1);
        assertNotNull("the stand-in holds no report", report);
        assertTrue(new String(report.data, "UTF-8").contains("Не удалось сохранить"));
    }

    private ApplicationSettingsActivity openSettingsFromTheMenu() {
        ContactsMainMenuActivity launcher = controller.get();
        launcher.openMainMenu();
        idle();
        ExpandableListView list = launcher.findViewById(R.id.mainMenuList);
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            MenuItem2 item = (MenuItem2) list.getExpandableListAdapter().getGroup(i);
            if (launcher.getString(R.string.main_menu_settings).equals(item.getTitle())) {
                int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(i));
                list.setSelection(position);
                idle();
                list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, i);
            }
        }
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertNotNull("settings not started", started);
        ApplicationSettingsActivity settings = Robolectric.buildActivity(ApplicationSettingsActivity.class, started).setup().get();
        idle();
        return settings;
    }

    private static void pickTime(ApplicationSettingsActivity settings, int viewId, int hour, int minute) {
        settings.findViewById(viewId).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A push of a new personal message from user 1003; the channel of the notification it raises. */
    private static String channelOfANewMessage(int numId) {
        Context context = RuntimeEnvironment.getApplication();
        HashMap<String, String> data = new HashMap<>();
        data.put("senderid", "1003");
        PushMessages.processMessagePush(null, 7, numId, 4, "new_message", null, "Ольга Смирнова", "Привет", data, context);
        idle();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = null;
        for (Notification n : shadowOf(manager).getAllNotifications()) shown = n;
        assertNotNull("no notification", shown);
        return shown.getChannelId();
    }

    /** The app's error dialog over the launcher; its "send report" link. */
    private TextView showErrorDialog() {
        DialogActivity.showDialog(controller.get(), new ConfirmDialog("Ошибка", "Не удалось сохранить", 1, -3), null, true);
        idle();
        return ShadowDialog.getLatestDialog().findViewById(R.id.globalDialogSendLogs);
    }
}
