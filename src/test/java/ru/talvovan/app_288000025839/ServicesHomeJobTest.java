package ru.talvovan.app_288000025839;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000025839.StandIn.waitFor;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.contacts.CatalogManager;
import app.job.PortalSessionTest;
import app.job.Session;

/** The apps section, the home section and the web screens, from the launcher, logged in as anna. */
@RunWith(RobolectricTestRunner.class)
public class ServicesHomeJobTest {

    @Rule
    public final StandIn standIn = new StandIn();
    private ContactsMainMenuActivity launcher;

    @Before
    public void launchLoggedIn() {
        standIn.tcp.addTalvovanSettings(standIn.http.homepageTags());
        launcher = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        waitFor(() -> Session.isOnline() && CatalogManager.findElement(6001, 4) != null
                && CatalogManager.findElement(6001, 4).loaded);
    }

    @Test
    public void theAppsSectionListsAnnasServiceOpensItAndAddsAnother() {
        launcher.openTab("services_fragment_code", null, false, false, "test");
        waitFor(() -> shows(launcher, "Календарь"));

        // "Добавить": the services anna has not added, a tap asks, "Да" adds it at the portal
        launcher.findViewById(R.id.servicesAddButton).performClick();
        Intent add = shadowOf(launcher).getNextStartedActivity();
        assertEquals(AddApplicationActivity.class.getName(), add.getComponent().getClassName());
        AddApplicationActivity adding = Robolectric.buildActivity(AddApplicationActivity.class, add).setup().get();
        waitFor(() -> shows(adding, "Задачи") && shows(adding, "Опросы"));
        assertFalse(shows(adding, "Календарь"));
        View row = viewWithText(adding.findViewById(R.id.addApplicationAvailableAppsListView), "Задачи");
        while (!(row.getTag() instanceof app.menu.ApplicationItem)) row = (View) row.getParent();
        row.performClick();
        clickDialogButton("Да");
        waitFor(() -> standIn.data.service(6002).users.contains(1001));
        waitFor(() -> !shows(adding, "Задачи"));

        // the portal's new link brings it into the apps section
        waitFor(() -> shows(launcher, "Задачи"));

        // a tap on a service opens its page in the app
        View service = viewWithText(launcher.findViewById(R.id.servicesListView), "Календарь");
        while (!(service.getTag() instanceof app.forum.ForumCache.AttentionEvent)) service = (View) service.getParent();
        service.performClick();
        Intent page = shadowOf(launcher).getNextStartedActivity();
        assertEquals(WebAppUrlActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(standIn.data.appUrl(standIn.data.service(6001)), page.getStringExtra("web_app_start_url_param"));
    }

    @Test
    public void theHomeSectionShowsThePortalsHomePageAndItsLinksOpen() {
        launcher.openTab("startpage_fragment_code", null, false, false, "test");
        waitFor(() -> viewWithText(launcher.findViewById(R.id.mainFragmentContainer), "Календарь") != null);
        assertNotNull(viewWithText(launcher.findViewById(R.id.mainFragmentContainer), "Сервисы"));

        // a link opened in the app: the service's page on the portal
        View link = viewWithText(launcher.findViewById(R.id.mainFragmentContainer), "Календарь");
        while (!(link.getTag() instanceof app.home.HomeLink)) link = (View) link.getParent();
        link.performClick();
        Intent page = shadowOf(launcher).getNextStartedActivity();
        assertEquals(WebAppUrlActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("web_app_start_url_param").startsWith(standIn.data.appUrl(standIn.data.service(6001))));
    }

    private static boolean shows(android.app.Activity a, String text) {
        return PortalSessionTest.shows(a.getWindow().getDecorView(), text);
    }

    private static View viewWithText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Clicks the button with that caption in the app's dialog on screen. */
    private static void clickDialogButton(String caption) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        View button = viewWithText(dialog.getWindow().getDecorView(), caption);
        assertNotNull("no button " + caption, button);
        button.performClick();
    }
}
