package ru.talvovan.app_288000025839;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000025839.StandIn.idle;
import static ru.talvovan.app_288000025839.StandIn.waitFor;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import app.contacts.CatalogManager;
import app.db.Database;
import app.job.PacketBuffer;
import app.job.PacketInputStream;
import app.job.PacketJob;
import app.job.PacketOutputStream;
import app.job.Session;
import app.menu.MenuItem2;
import app.menu.MessageItem;
import app.ui.Rc4Cipher;
import app.ui.RsaCrypto;
import app.ui.UrlClickHandler;

/** The chat with a user: what another user sends through the stand-in, offline and online, reaches anna's screens. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobTest {

    @Rule
    public final StandIn standIn = new StandIn();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @After
    public void stopAll() {
        for (ActivityController<? extends Activity> screen : screens) screen.pause().stop().destroy();
    }

    @Test
    public void messagesOfAnotherUserShowInTheDialogsAndTheChatWithTheNotification() throws Exception {
        screens.add(Robolectric.buildActivity(ContactsMainMenuActivity.class).setup());
        ContactsMainMenuActivity launcher = (ContactsMainMenuActivity) screens.get(0).get();
        waitFor(() -> Session.isOnline() && "Пётр Петров".equals(CatalogManager.getElement(1002, 2).getName()));
        clickMenuItem(launcher, R.string.main_menu_section_dialogs);
        ListView dialogs = launcher.findViewById(R.id.messagesHistoryListView);
        sendAsPetr("Анна, привет! Ты где?"); // pushed to anna, whose dialogs section is on screen
        waitFor(() -> shows(dialogs, "Ты где?") && shows(dialogs, "Петров"));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) launcher.getSystemService(Context.NOTIFICATION_SERVICE));
        waitFor(() -> notifications.getAllNotifications().size() == 1);
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("Петров", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Анна, привет! Ты где?", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // the dialog opens the chat; anna answers, then petr writes while the chat is on screen
        dialogs.performItemClick(dialogs.getChildAt(0), 0, dialogs.getItemIdAtPosition(0));
        Intent chatIntent = shadowOf(launcher).getNextStartedActivity();
        screens.get(0).pause().stop(); // the chat covers the launcher
        screens.add(Robolectric.buildActivity(OtherUserActivity.class, chatIntent).setup());
        Activity chat = screens.get(1).get();
        waitFor(() -> chat.findViewById(R.id.userMessagesListView) != null && shows(chat.findViewById(R.id.userMessagesListView), "Ты где?"));
        laterThan(standIn.data.messagesFor(1001).get(0).date); // each answer in a later second: chat and dialogs order by date
        ((TextView) chat.findViewById(R.id.userMessagesInputText)).setText("Дома, пишу тебе");
        chat.findViewById(R.id.userMessagesSendButton).performClick();
        waitFor(() -> standIn.data.messagesFor(1002).size() == 1);
        PacketBuffer sent = new PacketBuffer(standIn.data.messagesFor(1002).get(0).body); // as petr's client decodes it
        sent.setPosition(0);
        assertEquals("Дома, пишу тебе", sent.readRemainingString(true));
        laterThan(standIn.data.messagesFor(1002).get(0).date);
        sendAsPetr("Отлично, до встречи в [url=@editors]редакции[/url]");
        ListView list = chat.findViewById(R.id.userMessagesListView);
        waitFor(() -> texts(list).size() == 3);
        assertEquals(List.of("<Анна, привет! Ты где?", ">Дома, пишу тебе", "<Отлично, до встречи в [url=@editors]редакции[/url]"), texts(list));
        idle();
        assertSame(shown, notifications.getAllNotifications().get(0)); // the chat the user sees raises none
        // his link to a community by its unique name opens the community's page (as a tap on the link does)
        MessageItem linked = (MessageItem) list.getAdapter().getItem(2);
        waitFor(() -> linked.formattedText != null);
        URLSpan link = linked.formattedText.getSpans(0, linked.formattedText.length(), URLSpan.class)[0];
        UrlClickHandler.openUrl(Database.resolveAppUrl(link.getURL()), (BaseActivity) chat, list, 0, 0, false);
        Intent[] page = new Intent[1];
        waitFor(() -> (page[0] = shadowOf(chat).getNextStartedActivity()) != null);
        assertEquals("4:3002", page[0].getStringExtra("bundle_param_element"));
        // a long press on it shows the link's menu at the press, which the message's menu then replaces
        UrlClickHandler.handleClick(Database.resolveAppUrl(link.getURL()), (BaseActivity) chat, list, 10, 10);
        idle();
        PopupWindow linkMenu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(linkMenu.isShowing() && shows(linkMenu.getContentView(), "Копировать ссылку"));
        list.getChildAt(0).findViewById(R.id.msgContextMenuImg).performClick();
        idle();
        assertFalse(linkMenu.isShowing());
        // his quote written without the quoted message's id is shown
        laterThan(standIn.data.messagesFor(1001).get(1).date);
        sendAsPetr("[quote sender=2:1001]Дома, пишу тебе[/quote]Буду через час");
        waitFor(() -> texts(list).size() == 4);
        idle();
        assertTrue(shows(list, "Буду через час"));
        // on another tab of his page his next message is notified
        TabLayout tabs = chat.findViewById(R.id.oneElementTabLayout);
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        idle();
        laterThan(standIn.data.messagesFor(1001).get(2).date);
        sendAsPetr("Ты видел?");
        waitFor(() -> "Ты видел?".equals(notifications.getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
        screens.remove(1).pause().stop().destroy(); // back to the dialogs: the newest is listed
        screens.get(0).restart().resume();
        waitFor(() -> shows(dialogs, "Ты видел?"));
    }

    /** The history request of a login brings what the app does not hold yet: the message written while it was away, once. */
    @Test
    public void aMessageWrittenWhileTheUserIsOfflineArrivesWithTheNextLoginOnce() throws Exception {
        assertTrue(Session.getInstance().start());
        waitFor(Session::isOnline);
        sendAsPetr("Первое");
        waitFor(() -> incoming().size() == 1);
        Session.getInstance().stop();
        waitFor(() -> !standIn.data.isOnline(1001));
        sendAsPetr("Второе");
        assertTrue(Session.getInstance().start());
        waitFor(() -> incoming().size() == 2);
        assertEquals(List.of("Первое", "Второе"), incoming());
    }

    /** The texts of the incoming messages the app holds, oldest first. */
    private static List<String> incoming() {
        List<String> texts = new ArrayList<>();
        try (Cursor c = Database.query("SELECT MSG_CONTENT FROM MSGS WHERE MSG_USER_ID=1002 AND MSG_DIRECTION=1 ORDER BY MSG_DATE, MSG_NUM_ID")) {
            while (c != null && c.moveToNext()) texts.add(c.getString(0));
        }
        return texts;
    }

    /** Petr's client: a second protocol session with the stand-in, framed as the app's Session frames it. */
    private void sendAsPetr(String text) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", standIn.tcp.getPort())) {
            PacketInputStream in = new PacketInputStream(socket.getInputStream());
            PacketOutputStream out = new PacketOutputStream(socket.getOutputStream());
            assertEquals(0x52, in.readLoggedByte(0));
            assertEquals(6, in.readLoggedByte(0));
            byte[] modulus = new byte[in.readLeInt()];
            in.readFully(modulus);
            byte[] key = Rc4Cipher.randomKey();
            PacketBuffer frame = new PacketBuffer();
            frame.writeFirstByte(8);
            frame.markLength();
            frame.writeBytes(RsaCrypto.encryptWithRsa(modulus, new PacketBuffer(key)));
            frame.patchLength();
            out.writeBuffer(frame, "handshake");
            out.flush();
            out.listener = new Rc4Cipher(key);
            in.listener = new Rc4Cipher(key);
            frame = new PacketBuffer();
            frame.writeFirstByte(8);
            frame.markLength();
            frame.writeInt(5);
            frame.writeSizedString("petr@portal.example");
            frame.writeSizedString("petr123");
            frame.patchLength();
            out.writeBuffer(frame, "login");
            out.flush();
            assertEquals(30, in.readLoggedByte(0));
            in.readRawInto(new PacketBuffer(), 24);
            in.readRawInto(new PacketBuffer(), in.readLeInt()); // petr's minitel
            PacketJob job = new PacketJob();
            job.initWithEncodedText(1001, 4, text);
            out.writeBuffer(job.getSendBuffer(), "message");
            out.flush();
            assertEquals(30, in.readLoggedByte(0)); // stored
            in.readRawInto(new PacketBuffer(), 24);
        }
    }

    /** The chat's rows in order: "<" incoming, ">" outgoing, then the text. */
    private static List<String> texts(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            MessageItem item = (MessageItem) list.getAdapter().getItem(i);
            rows.add((item.outgoing ? ">" : "<") + item.text);
        }
        return rows;
    }

    /** Opens the drawer and clicks the menu row with that caption, as a tap on it does. */
    private static void clickMenuItem(ContactsMainMenuActivity launcher, int captionRes) {
        launcher.openMainMenu();
        idle();
        ExpandableListView menu = launcher.findViewById(R.id.mainMenuList);
        for (int i = 0; i < menu.getExpandableListAdapter().getGroupCount(); i++) {
            MenuItem2 item = (MenuItem2) menu.getExpandableListAdapter().getGroup(i);
            if (item == null || !launcher.getString(captionRes).equals(item.getTitle())) continue;
            int position = menu.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(i));
            menu.setSelection(position);
            idle();
            menu.performItemClick(menu.getChildAt(position - menu.getFirstVisiblePosition()), position, menu.getItemIdAtPosition(position));
            idle();
            return;
        }
        throw new AssertionError("no menu item " + launcher.getString(captionRes));
    }

    private static boolean shows(View v, String text) {
        if (v == null || v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    private static void laterThan(int date) {
        waitFor(() -> System.currentTimeMillis() / 1000 > date);
    }
}
