package ru.talvovan.app_288000025839;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000025839.StandIn.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.contacts.CatalogManager;
import app.db.Database;
import app.job.Session;
import app.ui.PopupMenuHelper;
import app.ui.Rc4Cipher;

/**
 * The contacts section's job, logged in as anna against the portal stand-in: the group menu's rename, move and
 * "add a contact" (through the users catalogue), the contacts' statuses and public notes, and a bound group's items.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobTest {

    @Rule
    public final StandIn standIn = new StandIn();
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void stopAll() {
        PopupMenuHelper.dismissPopups(null, false);
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
    }

    @Test
    public void groupsAreRenamedMovedAndFilledFromTheMenusAndComeBackAfterALogin() {
        Activity launcher = launch();
        View list = launcher.findViewById(R.id.contactsListView);
        waitFor(() -> shows(list, "Команда портала"));
        assertEquals(List.of("Коллеги", "Друзья", "Команда портала"), groupsShown(list));

        // rename "Коллеги": the dialog of the group menu's row
        click(menuRow(groupMenu(list, "Коллеги"), "Переименовать группу"));
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.contactGroupEditorNameEdit)).setText("Сотрудники");
        rename.findViewById(R.id.contactGroupEditorBtnOk).performClick();
        waitFor(() -> "Сотрудники".equals(standIn.data.user(1001).groups.get(2).name));
        waitFor(() -> shows(list, "Сотрудники"));

        // "Команда портала" one step up and down again, then "Друзья" to the end: each reaches the stand-in
        click(menuRow(groupMenu(list, "Команда портала"), "Переместить группу"));
        click(menuRow(openMenuWith("Выше"), "Выше"));
        waitFor(() -> List.of(2, 4, 3).equals(new ArrayList<>(standIn.data.user(1001).groups.keySet())));
        waitFor(() -> List.of("Сотрудники", "Команда портала", "Друзья").equals(groupsShown(list)));
        click(menuRow(groupMenu(list, "Команда портала"), "Переместить группу"));
        click(menuRow(openMenuWith("Ниже"), "Ниже"));
        waitFor(() -> List.of(2, 3, 4).equals(new ArrayList<>(standIn.data.user(1001).groups.keySet())));
        waitFor(() -> List.of("Сотрудники", "Друзья", "Команда портала").equals(groupsShown(list)));
        click(menuRow(groupMenu(list, "Друзья"), "Переместить группу"));
        click(menuRow(openMenuWith("В конец списка"), "В конец списка"));
        waitFor(() -> List.of(2, 4, 3).equals(new ArrayList<>(standIn.data.user(1001).groups.keySet())));
        waitFor(() -> List.of("Сотрудники", "Команда портала", "Друзья").equals(groupsShown(list)));

        // Ольга out of the contacts (contact menu), then back through the catalogue into the group chosen
        click(menuRow(menuOf(rowButton(list, "Смирнова", R.id.ContactsUserMenuImgBtnLayout)), "Удалить из контактов"));
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Да").performClick();
        waitFor(() -> !standIn.data.user(1001).groups.get(2).members.contains(1003));
        click(menuRow(groupMenu(list, "Друзья"), "Добавить контакт в группу"));
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        ActivityController<UsersCatalogActivity> catalogScreen = Robolectric.buildActivity(UsersCatalogActivity.class, intent);
        screens.add(catalogScreen.setup());
        Activity catalog = catalogScreen.get();
        View people = catalog.findViewById(R.id.usersCatalogListView);
        waitFor(() -> shows(people, "Смирнова"));
        click(menuRow(menuOf(rowButton(people, "Смирнова", R.id.ContactsUserMenuImgBtnLayout)), "Добавить в контакты"));
        waitFor(() -> standIn.data.user(1001).groups.get(3).members.contains(1003));

        // moving Петров offers the named groups after the hint, nothing else
        click(menuRow(menuOf(rowButton(list, "Петров", R.id.ContactsUserMenuImgBtnLayout)), "Переместить в другую группу"));
        Adapter choice = ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.addToContactsDialogGroupSpinner)).getAdapter();
        List<Object> offered = new ArrayList<>();
        for (int i = 1; i < choice.getCount(); i++) offered.add(choice.getItem(i));
        assertEquals(List.of("Сотрудники", "Команда портала", "Друзья"), offered);
        ShadowDialog.getLatestDialog().dismiss();

        // a new login on a fresh device: the list the stand-in holds, Cyrillic intact
        Session.getInstance().stop();
        Database.clearAll();
        CatalogManager.reset();
        Database.Preferences.putString("server_hosts", "127.0.0.1:" + standIn.tcp.getPort());
        BaseActivity.storeCredentials(true, "anna@portal.example", "anna123", 0, "", "");
        View again = launch().findViewById(R.id.contactsListView);
        waitFor(() -> List.of("Сотрудники", "Команда портала", "Друзья").equals(groupsShown(again)));
        waitFor(() -> shows(again, "Смирнова"));
    }

    @Test
    public void aUserWhoConnectsShowsOnlineUntilHeLeavesAndHisPublicNoteOpens() throws Exception {
        // petr is online before anna's first login: its contact list, once parsed, brings his status and note
        Socket petr = connectAs("petr@portal.example", "petr123");
        waitFor(() -> standIn.data.isOnline(1002));
        View list = launch().findViewById(R.id.contactsListView);
        waitFor(() -> shows(list, "1/2"));

        // a long click on his row opens the note the stand-in holds for him
        waitFor(() -> find(list, "Петров").performLongClick());
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "В отпуске до понедельника"));

        petr.close();
        waitFor(() -> shows(list, "0/2"));
        petr = connectAs("petr@portal.example", "petr123");
        waitFor(() -> shows(list, "1/2"));
        petr.close();
    }

    /** Drawn for real: the app's font loads and a dialog's frame is a nine-patch in its colour. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theGroupDialogIsDrawnInItsFrameColours() {
        View list = launch().findViewById(R.id.contactsListView);
        waitFor(() -> shows(list, "Коллеги"));
        click(menuRow(groupMenu(list, "Коллеги"), "Переименовать группу"));
        View caption = ShadowDialog.getLatestDialog().findViewById(R.id.contactGroupEditorCaptionLayout);
        Bitmap drawn = Bitmap.createBitmap(caption.getWidth(), caption.getHeight(), Bitmap.Config.ARGB_8888);
        caption.draw(new Canvas(drawn));
        assertEquals(0xFFE8EAF6, drawn.getPixel(1, caption.getHeight() - 1));
    }

    @Test
    public void aGroupBoundToTheOrganisationOffersItsPages() {
        Activity launcher = launch();
        View list = launcher.findViewById(R.id.contactsListView);
        waitFor(() -> shows(list, "Команда портала"));
        // each item opens the organisation's page on its tab
        String[][] items = {{"Информация о", "Информация"}, {"Канал", "Канал"}, {"Пометки к", "Пометки"}};
        for (String[] item : items) {
            click(menuRow(groupMenu(list, "Команда портала"), item[0]));
            Intent page = shadowOf(launcher).getNextStartedActivity();
            assertNotNull("nothing opened: " + item[0], page);
            assertEquals(OneElementActivity.class.getName(), page.getComponent().getClassName());
            assertEquals("1:3001", page.getStringExtra("bundle_param_element"));
            assertEquals(item[1], page.getStringExtra("one_element_start_fragment"));
            PopupMenuHelper.dismissPopups(null, false);
            ActivityController<OneElementActivity> pageScreen = Robolectric.buildActivity(OneElementActivity.class, page);
            screens.add(pageScreen.setup());
            assertTrue(shows(pageScreen.get().getWindow().getDecorView(), item[1]));
        }
    }

    //-------------------------------------
    //	Helpers
    //-------------------------------------

    /** The group names the contacts list shows, top down (the user's own row left out). */
    static List<String> groupsShown(View list) {
        List<String> names = new ArrayList<>();
        collectGroups(list, names);
        return names;
    }

    private static void collectGroups(View v, List<String> names) {
        if (v.getId() == R.id.contactListGroupLayoutNameText && ((View) v.getParent()).findViewById(
                R.id.contactListGroupLayoutMenuImgBtnLayout).getVisibility() == View.VISIBLE)
            names.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectGroups(((ViewGroup) v).getChildAt(i), names);
    }

    /** Opens a group's menu with its menu button; the popup's content. */
    static View groupMenu(View list, String group) {
        return menuOf(rowButton(list, group, R.id.contactListGroupLayoutMenuImgBtnLayout));
    }

    static View menuOf(View button) {
        List<PopupWindow> before = new ArrayList<>(PopupMenuHelper.openPopups.keySet());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (PopupWindow p : PopupMenuHelper.openPopups.keySet())
            if (!before.contains(p)) return p.getContentView();
        throw new AssertionError("no menu opened");
    }

    /** The open menu (or submenu) that has the row. */
    static View openMenuWith(String caption) {
        for (PopupWindow p : PopupMenuHelper.openPopups.keySet())
            if (find(p.getContentView(), caption) != null) return p.getContentView();
        throw new AssertionError("no open menu has " + caption);
    }

    /** The caption of a menu row, checked to be shown: the row and all around it are visible. */
    static View menuRow(View menu, String caption) {
        TextView row = find(menu, caption);
        assertNotNull("no menu row " + caption, row);
        for (View v = row; v != menu; v = (View) v.getParent())
            assertEquals("hidden: a parent of the row " + caption, View.VISIBLE, v.getVisibility());
        return row;
    }

    static void click(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view with the id in the row of a list that shows the text. */
    static View rowButton(View list, String text, int id) {
        View v = find(list, text);
        assertNotNull("not shown: " + text, v);
        while (v.findViewById(id) == null) v = (View) v.getParent();
        return v.findViewById(id);
    }

    /** Another user's client, as far as its login: the stand-in then has a session of that user. */
    private Socket connectAs(String login, String password) throws Exception {
        Socket socket = new Socket("127.0.0.1", standIn.tcp.getPort());
        DataInputStream in = new DataInputStream(socket.getInputStream());
        in.readByte(); // cmdHello
        in.readByte(); // cmdPublicKey
        byte[] modulus = new byte[Integer.reverseBytes(in.readInt())];
        in.readFully(modulus);
        byte[] key = Rc4Cipher.randomKey();
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(1, modulus), BigInteger.valueOf(65535))));
        OutputStream out = socket.getOutputStream();
        out.write(frame(rsa.doFinal(key)));
        byte[] l = login.getBytes(StandardCharsets.UTF_8), p = password.getBytes(StandardCharsets.UTF_8);
        byte[] credentials = ByteBuffer.allocate(12 + l.length + p.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(5).putInt(l.length).put(l).putInt(p.length).put(p).array();
        byte[] sealed = frame(credentials);
        new Rc4Cipher(key).applyInPlace(sealed, 0, sealed.length);
        out.write(sealed);
        out.flush();
        return socket;
    }

    /** [8 cmdHSK][int length][bytes] */
    private static byte[] frame(byte[] body) {
        return ByteBuffer.allocate(5 + body.length).order(ByteOrder.LITTLE_ENDIAN).put((byte) 8).putInt(body.length)
                .put(body).array();
    }

    private Activity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<ContactsMainMenuActivity> screen = Robolectric.buildActivity(ContactsMainMenuActivity.class, intent);
        screens.add(screen.setup());
        waitFor(Session::isOnline);
        return screen.get();
    }

    static boolean shows(View v, String text) {
        return find(v, text) != null;
    }

    static TextView find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }
}
