package ru.talvovan.app_288000025839;

import static app.job.PortalSessionTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000025839.StandIn.waitFor;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.contacts.CatalogManager;
import app.contacts.Element;
import app.db.Database;
import app.forum.HistoryLoader;
import app.menu.MenuItem2;
import app.messages.SearchResultFragment;
import app.ui.ExtrasHelper;
import app.ui.ServerUrls;
import portalstub.PortalData;

/** The feeds and a channel's page as anna uses them against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ForumsJobTest {

    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void readWriteAndCommentInAChannel() throws Exception {
        ContactsMainMenuActivity launcher = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        waitFor(() -> !HistoryLoader.loadGroups().isEmpty() && ServerUrls.getForumMessagePostUrl().contains("127.0.0.1"));
        launcher.openTab("forums_fragment_code", null, false, false, "test");
        View root = launcher.getWindow().getDecorView();
        waitFor(() -> shows(root, "Новости портала"));

        // the channel opens on its posts, which the server sends as forum records
        ListView feeds = launcher.findViewById(R.id.channelsListView);
        feeds.performItemClick(feeds.getChildAt(0), 0, 0);
        Intent pageIntent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(OneElementActivity.class.getName(), pageIntent.getComponent().getClassName());
        ActivityController<OneElementActivity> pageShown = Robolectric.buildActivity(OneElementActivity.class, pageIntent).setup();
        BaseActivity page = pageShown.get();
        View pageRoot = page.getWindow().getDecorView();
        waitFor(() -> shows(pageRoot, "Вышла новая версия приложения.") && shows(pageRoot, "Это канал новостей портала"));
        // and the feeds section shows the latest one with its date
        waitFor(() -> {
            View row = feeds.getAdapter().getView(0, null, feeds);
            return shows(row, "Новая версия") && ((TextView) row.findViewById(R.id.channelsItemDate)).length() > 0;
        });

        // a post's ⋮ menu acts on that post: Петров's, not pinned, can't go up
        ArrayList<View> found = new ArrayList<>();
        pageRoot.findViewsWithText(found, "Вышла новая версия приложения.", View.FIND_VIEWS_WITH_TEXT);
        View postRow = found.get(0);
        while (postRow.findViewById(R.id.oneForumMsgContentMenuImg) == null) postRow = (View) postRow.getParent();
        postRow.findViewById(R.id.oneForumMsgContentMenuImg).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View postMenu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertTrue(shows(postMenu, "Удалить из избранного") && clickRow(postMenu, "Подвинуть выше"));
        assertEquals("Нельзя подвинуть выше", ShadowToast.getTextOfLatestToast());

        // a new post from the channel's page, which the form hides until it closes
        page.findViewById(R.id.forumWriteBtn).performClick();
        Intent writeIntent = shadowOf(page).getNextStartedActivity();
        pageShown.pause().stop();
        OneForumMessageActivity write = Robolectric.buildActivity(OneForumMessageActivity.class, writeIntent).setup().get();
        ((TextView) write.findViewById(R.id.oneForumMessageText)).setText("Привет всем в канале");
        TextView topic = write.findViewById(R.id.oneForumMessageSubjectValue);
        assertFalse(topic.isEnabled()); // a new post goes under the channel's title, whatever the field holds
        topic.setText("Встреча в пятницу");
        write.findViewById(R.id.oneForumMessageSaveBtnTxt).performClick();
        PortalData.Channel news = standIn.data.channel(5001);
        waitFor(() -> news.posts.size() == 3 && write.isFinishing() && serverRecords() == 3);
        PortalData.Post post = news.posts.get(2);
        assertEquals("Новости портала", post.subject);
        assertEquals("Привет всем в канале", post.text);
        pageShown.restart().resume();
        waitFor(() -> shows(pageRoot, "Привет всем в канале"));

        // a comment to it (the form as the first commit reads its extras: action 1 and the message answered)
        Intent commentIntent = new Intent(page, OneForumMessageActivity.class);
        ExtrasHelper.putIntExtraValue(commentIntent, "forum_action_type", 1);
        ExtrasHelper.putStringExtraValue(commentIntent, "bundle_param_element", "9:5001");
        ExtrasHelper.putIntExtraValue(commentIntent, "forum_msg_ser_id", post.serId);
        ExtrasHelper.putIntExtraValue(commentIntent, "forum_msg_num_id", post.numId);
        pageShown.pause().stop();
        OneForumMessageActivity comment = Robolectric.buildActivity(OneForumMessageActivity.class, commentIntent).setup().get();
        ((TextView) comment.findViewById(R.id.oneForumMessageText)).setText("Согласна, отличная новость");
        comment.findViewById(R.id.oneForumMessageSaveBtnTxt).performClick();
        waitFor(() -> news.posts.size() == 4 && comment.isFinishing() && serverRecords() == 4);
        assertEquals(post, news.posts.get(3).parent);
        pageShown.restart().resume();
        // (an answer to anna's post is stored with priority 2, so it is pinned above the rows shown)
        ListView posts = (ListView) ((ViewGroup) page.findViewById(R.id.forumListContainer)).getChildAt(0);
        waitFor(() -> inFeed(posts, "Согласна, отличная новость"));
        // the server's records took the place of the copies stored on posting
        waitFor(() -> Database.queryInt("SELECT COUNT(*) FROM FORUM_MESSAGES WHERE FORUM_ID=5001", 0) == 4
                && Database.queryInt("SELECT COUNT(*) FROM FORUM_MESSAGES WHERE MSG_SERID=0", -1) == 0);

        // the global search's forums tab finds the comment by a word of it and opens the channel at it
        launcher.openMainMenu();
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView menu = launcher.findViewById(R.id.mainMenuList);
        for (int i = 0; i < menu.getExpandableListAdapter().getGroupCount(); i++) {
            if (!"Поиск".equals(((MenuItem2) menu.getExpandableListAdapter().getGroup(i)).getTitle())) continue;
            int position = menu.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(i));
            menu.setSelection(position);
            shadowOf(Looper.getMainLooper()).idle();
            menu.performItemClick(menu.getChildAt(position - menu.getFirstVisiblePosition()), position, 0);
        }
        GlobalSearchActivity search = Robolectric.buildActivity(GlobalSearchActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        View forums = searchTab(search, 2);
        ((TextView) forums.findViewById(R.id.searchResultEdit)).setText("отличная");
        ListView results = forums.findViewById(R.id.searchResultListView);
        waitFor(() -> shows(results, "отличная новость") && !shows(results, "}"));
        for (int i = 0; i < results.getChildCount(); i++)
            if (shows(results.getChildAt(i), "Согласна")) clickRow(results.getChildAt(i), "Новости портала");
        Intent atComment = shadowOf(search).getNextStartedActivity();
        assertEquals(String.valueOf(news.posts.get(3).numId), atComment.getStringExtra("forum_msg_num_id"));
        View atCommentRoot = Robolectric.buildActivity(OneElementActivity.class, atComment).setup().get()
                .getWindow().getDecorView();
        waitFor(() -> shows(atCommentRoot, "Согласна, отличная новость"));
        // the users' tab names Петров as the channel's records name him
        View users = searchTab(search, 0);
        ((TextView) users.findViewById(R.id.searchResultEdit)).setText("Петров");
        ListView people = users.findViewById(R.id.searchResultListView);
        waitFor(() -> people.getAdapter().getCount() == 1 && ((TextView) people.getAdapter().getView(0, null, people)
                .findViewById(R.id.globalSearchItemResultCaption)).getText().toString().equals("Петров"));

        // a community's "Канал" tab shows what is stored for it; the server's history is asked, and a post offered,
        // only for a channel
        ((TextView) users.findViewById(R.id.searchResultEdit)).setText("Редакция");
        waitFor(() -> people.getAdapter().getCount() == 1 && shows(people, "Редакция"));
        clickRow(people, "Редакция");
        OneElementActivity community = Robolectric.buildActivity(OneElementActivity.class,
                shadowOf(search).getNextStartedActivity()).setup().get();
        assertEquals("4:3002", community.getIntent().getStringExtra("bundle_param_element"));
        TabLayout tabs = community.findViewById(R.id.oneElementTabLayout);
        tabs.getTabAt(1).getCustomView().performClick();
        waitFor(() -> shows(community.getWindow().getDecorView(), "В канале пока нет сообщений"));
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shows(community.getWindow().getDecorView(), "Старые форумы не поддерживаются, 3002:4"));
        assertEquals(View.GONE, community.findViewById(R.id.forumWriteBtn).getVisibility());
    }

    @Test
    public void leaveKeepingTheSubscriptionJoinAgainAndUnsubscribe() {
        ContactsMainMenuActivity launcher = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        waitFor(() -> !HistoryLoader.loadGroups().isEmpty());
        launcher.openTab("forums_fragment_code", null, false, false, "test");
        waitFor(() -> shows(launcher.getWindow().getDecorView(), "Новости портала"));
        ListView feeds = launcher.findViewById(R.id.channelsListView);
        PortalData.Channel news = standIn.data.channel(5001);
        Element channel = CatalogManager.findElement(5001, 9);

        // leaving with "Оставить подписку на канал" ticked: anna follows the channel still, it stays in the feeds
        rowMenu(feeds, "Покинуть канал");
        Dialog leave = ShadowDialog.getLatestDialog();
        assertTrue(((CheckBox) leave.findViewById(R.id.talvovanEntityJoinActionSubscriptionCheckBox)).isChecked());
        leave.findViewById(R.id.talvovanEntityJoinActionDialogBtnOk).performClick();
        waitFor(() -> !news.members.contains(1001) && !HistoryLoader.isMember(channel));
        assertTrue(news.followers.contains(1001));
        waitFor(() -> feeds.getVisibility() == View.VISIBLE && feeds.getAdapter().getCount() == 1);

        // its row menu joins it again
        rowMenu(feeds, "Вступить в канал");
        ShadowDialog.getLatestDialog().findViewById(R.id.talvovanEntityJoinActionDialogBtnOk).performClick();
        waitFor(() -> news.members.contains(1001) && HistoryLoader.isMember(channel));

        // unsubscribing takes it off the feeds section
        rowMenu(feeds, "Отписаться от канала");
        clickRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Да");
        waitFor(() -> !news.followers.contains(1001) && feeds.getVisibility() == View.GONE);
    }

    /** Clicks this item of the menu of the feeds section's first row. */
    private static void rowMenu(ListView feeds, String item) {
        feeds.getChildAt(0).findViewById(R.id.channelsItemMenu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(item, clickRow(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), item));
    }

    /** The page of the search's tab of this type, selected. */
    private static View searchTab(GlobalSearchActivity search, int type) {
        ((TabLayout) search.findViewById(R.id.globalSearchTabLayout)).getTabAt(type).select();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : search.getSupportFragmentManager().getFragments())
            if (f instanceof SearchResultFragment && ((SearchResultFragment) f).getSearchType() == type) return f.getView();
        return null;
    }

    /** Whether a row of the channel's feed, shown or scrolled off, shows this text. */
    private static boolean inFeed(ListView posts, String text) {
        for (int i = 0; i < posts.getAdapter().getCount(); i++)
            if (shows(posts.getAdapter().getView(i, null, posts), text)) return true;
        return false;
    }

    /** Channel 5001's posts stored from the server's records. */
    private static int serverRecords() {
        return Database.queryInt("SELECT COUNT(*) FROM FORUM_MESSAGES WHERE FORUM_ID=5001 AND MSG_SERID>0", 0);
    }

    /** Clicks the row of a popup menu that shows this text. */
    static boolean clickRow(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            for (View row = v; row != null; row = row.getParent() instanceof View ? (View) row.getParent() : null)
                if (row.hasOnClickListeners()) return row.performClick();
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (clickRow(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }
}
