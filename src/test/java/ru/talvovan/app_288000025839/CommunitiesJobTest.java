package ru.talvovan.app_288000025839;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000025839.StandIn.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.contacts.CatalogManager;
import app.contacts.Element;
import app.forum.HistoryLoader;
import app.job.PortalSessionTest;
import app.job.Session;
import portalstub.PortalData;

/** Communities and channels made by the user, logged in as anna, against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CommunitiesJobTest {

    @Rule
    public final StandIn standIn = new StandIn();
    private ContactsMainMenuActivity launcher;

    @Before
    public void launchLoggedIn() {
        launcher = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        waitFor(() -> Session.isOnline() && HistoryLoader.isMember(CatalogManager.findElement(3002, 4)));
    }

    /** No screen of the first commit starts CreateTalvovanCommunityActivity: it is started here as an activity. */
    @Test
    public void aCommunityCreatedInAnotherIsRenamedGetsInvitationsAndOpens() {
        Activity create = Robolectric.buildActivity(CreateTalvovanCommunityActivity.class).setup().get();
        create.findViewById(R.id.talvovanCreateCommnunityInCommunityTypeText).performClick();
        // the parent picker offers anna's community
        Spinner parents = create.findViewById(R.id.talvovanCreateCommunityParentSpinner);
        int editors = -1;
        for (int i = 0; i < parents.getCount(); i++)
            if (((Element) parents.getItemAtPosition(i)).getId() == 3002) editors = i;
        assertTrue("the picker offers " + parents.getCount() + " elements", editors >= 0);
        parents.setSelection(editors);
        ((TextView) create.findViewById(R.id.talvovanCreateCommunityNameEditText)).setText("Фотоклуб");
        create.findViewById(R.id.talvovanCreateCommunityOkText).performClick();
        waitFor(() -> create.findViewById(R.id.bizonbizonCreateCommunityDoneScrollView).getVisibility() == View.VISIBLE);
        PortalData.Community made = standIn.data.communities().get(standIn.data.communities().size() - 1);
        assertEquals("Фотоклуб", made.title);
        assertEquals(3002, made.parentId);

        // renaming
        create.findViewById(R.id.bizonbizonCreateCommunityDoneBtnNameChange).performClick();
        Intent rename = shadowOf(create).getNextStartedActivity();
        Activity naming = Robolectric.buildActivity(ChangeTalvovanCommunityNameActivity.class, rename).setup().get();
        ((TextView) naming.findViewById(R.id.talvovanChangeCommunityNameEditText)).setText("photoclub");
        naming.findViewById(R.id.talvovanChangeCommunityNameBtnChange).performClick();
        waitFor(() -> "photoclub".equals(made.uniqueName)
                && "photoclub".equals(((ChangeTalvovanCommunityNameActivity) naming).newName)); // its answer handled
        naming.onBackPressed();
        shadowOf(create).receiveResult(rename, shadowOf(naming).getResultCode(), shadowOf(naming).getResultIntent());
        waitFor(() -> PortalSessionTest.shows(create.getWindow().getDecorView(), "photoclub"));

        // inviting two users
        create.findViewById(R.id.bizonbizonCreateCommunityDoneBtnInvite).performClick();
        Activity invite = Robolectric.buildActivity(InviteUsersToTalvovanCommunityActivity.class,
                shadowOf(create).getNextStartedActivity()).setup().get();
        for (String user : new String[]{"petr@portal.example", "olga@portal.example"}) {
            ((TextView) invite.findViewById(R.id.talvovanInviteUsersUserInfo)).setText(user);
            invite.findViewById(R.id.talvovanInviteUsersBtnAdd).performClick();
        }
        invite.findViewById(R.id.talvovanInviteUsersBtnSend).performClick();
        waitFor(() -> made.invited.contains(1002) && made.invited.contains(1003));

        // "Готово" opens the community, which the portal has sent to the app as anna's
        waitFor(() -> HistoryLoader.isMember(CatalogManager.findElement(made.id, 4)));
        create.findViewById(R.id.bizonbizonCreateCommunityDoneBtnEnd).performClick();
        Intent open = shadowOf(create).getNextStartedActivity();
        assertEquals(OneElementActivity.class.getName(), open.getComponent().getClassName());
        Activity page = Robolectric.buildActivity(OneElementActivity.class, open).setup().get();
        waitFor(() -> PortalSessionTest.shows(page.getWindow().getDecorView(), "Фотоклуб"));
    }

    @Test
    public void aChannelMadeOnThePortalsFormOpens() throws Exception {
        launcher.openTab("forums_fragment_code", null, false, false, "test");
        waitFor(() -> launcher.findViewById(R.id.channelsFindButton) != null);
        launcher.findViewById(R.id.channelsFindButton).performClick();
        Activity manage = Robolectric.buildActivity(ManageForumsActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        manage.findViewById(R.id.manageForumsAddBtnLayout).performClick();
        Intent form = shadowOf(manage).getNextStartedActivity();
        assertEquals(WebAddTalvovanOrgCommunityActivity.class.getName(), form.getComponent().getClassName());
        WebAddTalvovanOrgCommunityActivity web = Robolectric.buildActivity(WebAddTalvovanOrgCommunityActivity.class, form)
                .setup().get();

        // what the form's script posts and hands to the app
        Uri page = Uri.parse(form.getStringExtra("web_app_start_url_param"));
        String answer = PortalSessionTest.post(page.getScheme() + "://" + page.getAuthority() + "/channel/create?"
                + page.getEncodedQuery(), "name=" + Uri.encode("Клуб любителей книг"));
        assertTrue(web.createAuthListener().onResponse(answer));
        PortalData.Channel made = standIn.data.channels().get(standIn.data.channels().size() - 1);
        assertEquals("Клуб любителей книг", made.name);
        assertTrue(made.followers.contains(1001));

        Intent open = shadowOf(web).getNextStartedActivity();
        assertEquals(OneElementActivity.class.getName(), open.getComponent().getClassName());
        Activity channel = Robolectric.buildActivity(OneElementActivity.class, open).setup().get();
        waitFor(() -> PortalSessionTest.shows(channel.getWindow().getDecorView(), "Клуб любителей книг"));
    }
}
