package ru.talvovan.app_288000025839;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000025839.StandIn.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.contacts.CatalogManager;
import app.db.Database;
import app.filemenu.FileMenuState;
import app.job.Session;
import app.ui.RootPaths;
import app.ui.UrlClickHandler;
import portalstub.PortalData;
import portalstub.PortalStub;
import portalstub.WebDavServer;

/** The WebDAV files job against lighttpd with mod_webdav (WebDavServer) beside the portal's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WebDavJobTest {

    private PortalStub tcp;
    private WebDavServer webdav;

    @Before
    public void startStandIn() throws Exception {
        // what a previous class's session still wrote is gone before this start (static state outlives a test):
        // its store tasks, on the app's shared threads, end first
        Thread.sleep(1000);
        Database.clearAll();
        CatalogManager.reset();
        PortalData data = PortalData.seed();
        tcp = new PortalStub(data);
        webdav = new WebDavServer(data);
        tcp.addTalvovanSettings(webdav.settingsTags());
        Database.Preferences.putString("server_hosts", "127.0.0.1:" + tcp.getPort());
    }

    @After
    public void stopAll() {
        Session.getInstance().stop();
        tcp.stop();
        webdav.stop();
        Session.getInstance().ownElement = null;
        CatalogManager.reset();
        Database.clearAll();
        RootPaths.reloadSettings(true); // no storage any more
        FileMenuState.setCredentials("", "");
    }

    @Test
    public void theFilesSharedWithAUserAreKeptOnTheServerAndALinkOpensItsFolder() throws Exception {
        BaseActivity.storeCredentials(true, "anna@portal.example", "anna123", 0, "", "");
        ContactsMainMenuActivity launcher = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        waitFor(() -> Session.isOnline() && RootPaths.isEnabled() && shows(launcher.getWindow().getDecorView(), "Петров"));
        click(find(launcher.getWindow().getDecorView(), "Петров")); // the contact: the page of Пётр
        OtherUserActivity page = Robolectric.buildActivity(OtherUserActivity.class, next(launcher)).setup().get();
        View screen = page.getWindow().getDecorView();
        click(find(screen, "Файлы")); // the page's files tab: the folder Anna shares with Пётр
        waitFor(() -> shows(screen, "В папке нет файлов"));
        File shared = new File(webdav.getRoot(), "users/1001c/1002");

        click(page.findViewById(R.id.webdavPublicFilesMenuBtn));
        click(find(popup(), "Создать папку"));
        answer("Отчёты");
        waitFor(() -> new File(shared, "Отчёты").isDirectory() && shows(screen, "Отчёты"));

        click(page.findViewById(R.id.webdavPublicFilesUploadFileImg));
        Intent picker = next(page);
        File picked = new File(RuntimeEnvironment.getApplication().getFilesDir(), "план.txt");
        Files.write(picked.toPath(), "план работ".getBytes(StandardCharsets.UTF_8));
        shadowOf(page).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitFor(() -> new File(shared, "план.txt").isFile() && shows(screen, "план.txt"));

        click(rowMenu(screen, "план.txt"));
        click(find(popup(), "Переименовать"));
        answer("план-2.txt");
        waitFor(() -> new File(shared, "план-2.txt").isFile() && !new File(shared, "план.txt").exists()
                && shows(screen, "план-2.txt"));

        click(rowMenu(screen, "план-2.txt"));
        click(find(popup(), "Копировать"));
        click(find(screen, "Отчёты"));
        waitFor(() -> shows(screen, "В папке нет файлов"));
        click(find(screen, "Вставить"));
        waitFor(() -> new File(shared, "Отчёты/план-2.txt").isFile() && shows(screen, "план-2.txt"));

        click(find(screen, "план-2.txt")); // downloaded and opened
        assertEquals("Открыть файл", next(page).getStringExtra(Intent.EXTRA_TITLE));
        click(page.findViewById(R.id.webdavPublicFilesMenuBtn));
        click(find(popup(), "Загруженные файлы"));
        Activity loads = Robolectric.buildActivity(WebDavDownloadedFilesActivity.class, next(page)).setup().get();
        waitFor(() -> shows(loads.getWindow().getDecorView(), "план-2.txt"));

        click(rowMenu(screen, "план-2.txt"));
        click(find(popup(), "Удалить файл"));
        click(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Да"));
        waitFor(() -> !new File(shared, "Отчёты/план-2.txt").exists() && shows(screen, "В папке нет файлов"));

        // a link to Пётр's own folder (as a message carries it): Anna's credentials are refused there, so the app
        // asks for others; with Пётр's the folder opens, and so does the link clicked again
        Files.write(new File(webdav.getRoot(), "users/1002/резюме.txt").toPath(), new byte[]{1});
        String link = webdav.getBaseUrl() + "users/1002/";
        UrlClickHandler.handleClick(link, page, page.findViewById(R.id.webdavPublicFilesListView), 0, 0);
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.webdavEnterCredentialsLoginText) != null);
        assertEquals("Нет доступа: проверьте логин и пароль", ShadowToast.getTextOfLatestToast());
        Dialog credentials = ShadowDialog.getLatestDialog();
        ((EditText) credentials.findViewById(R.id.webdavEnterCredentialsLoginText)).setText("petr@portal.example");
        ((EditText) credentials.findViewById(R.id.webdavEnterCredentialsPasswordText)).setText("petr123");
        click(credentials.findViewById(R.id.webdavEnterCredentialsBtnOk));
        for (int i = 0; i < 2; i++) {
            if (i > 0) UrlClickHandler.handleClick(link, page, page.findViewById(R.id.webdavPublicFilesListView), 0, 0);
            Activity folder = Robolectric.buildActivity(WebDavPublicFilesActivity.class, next(page)).setup().get();
            waitFor(() -> shows(folder.getWindow().getDecorView(), "резюме.txt"));
        }
    }

    // ---- acting as a user ----

    /** The next activity the activity started (waiting for it). */
    private static Intent next(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void click(View v) {
        assertNotNull(v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The item menu button of the row showing name. */
    private static View rowMenu(View screen, String name) {
        View v = find(screen, name);
        while (v.getId() != R.id.oneWebdavResTotalLayout) v = (View) v.getParent();
        return v.findViewById(R.id.oneWebdavResMenuBtnLayout);
    }

    private static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Types text into the latest name dialog and presses OK. */
    private static void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) findEdit(dialog.getWindow().getDecorView())).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View findEdit(View v) {
        if (v instanceof EditText) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findEdit(((ViewGroup) v).getChildAt(i));
                if (f != null) return f;
            }
        return null;
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    private static boolean shows(View v, String text) {
        return find(v, text) != null;
    }
}
