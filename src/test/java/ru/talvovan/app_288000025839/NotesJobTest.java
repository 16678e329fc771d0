package ru.talvovan.app_288000025839;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000025839.StandIn.idle;
import static ru.talvovan.app_288000025839.StandIn.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.db.Database;
import app.forum.NoteManager;
import app.job.PortalSessionTest;
import app.job.Session;

/** Notes: the portal's desk and notes on the notes screen; a note made or deleted here reaches the portal. */
@RunWith(RobolectricTestRunner.class)
public class NotesJobTest {

    @Rule
    public final StandIn standIn = new StandIn();

    /** NoteManager keeps the catalogs -10 and -11 it found first and the notes deleted since its last load. */
    @Before
    @After
    public void forgetNoteCatalogs() {
        NoteManager.mainStore = null;
        NoteManager.deskStore = null;
        NoteManager.pendingIds = null;
    }

    @Test
    public void theNotesOfThePortalAreShownAndANoteMadeOrDeletedReachesIt() {
        Robolectric.buildActivity(ContactsMainMenuActivity.class).setup();
        waitFor(Session::isOnline);
        // nothing in the app names a way to the notes screen: it is started as its own screen
        NotesActivity notes = Robolectric.buildActivity(NotesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NotesActivity.class)).setup().get();
        TabHost tabs = notes.findViewById(R.id.notesTabHost);
        tabs.setCurrentTabByTag("list"); // the tab "Списком"
        ListView list = notes.findViewById(R.id.notesDesktopListView);
        waitFor(() -> shows(list, "Покупки") && shows(list, "Звонки"));

        // a note's menu: delete, confirmed
        longClickRow(list, "Покупки");
        clickMenuItem("Удалить");
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        confirm.findViewById(2).performClick();
        waitFor(() -> standIn.data.note(1001, 101).deleted);
        waitFor(() -> !shows(list, "Покупки"));
        assertTrue(shows(list, "Звонки"));

        // a new note is sent and listed
        int id = NoteManager.createNote(3, 0, 0, 1, 1);
        waitFor(() -> standIn.data.note(1001, id) != null);
        assertEquals("Новая заметка", standIn.data.note(1001, id).name);
        waitFor(() -> shows(list, "Новая заметка"));

        // a note's card, and its history
        longClickRow(list, "Звонки");
        clickMenuItem("Открыть");
        Intent card = shadowOf(notes).getNextStartedActivity();
        assertEquals(OneNoteActivity.class.getName(), card.getComponent().getClassName());
        Activity one = Robolectric.buildActivity(OneNoteActivity.class, card).setup().get();
        assertTrue(PortalSessionTest.shows(one.getWindow().getDecorView(), "Позвонить Петру в понедельник"));
        one.findViewById(R.id.oneNoteArchiveBtn).performClick();
        Intent history = shadowOf(one).getNextStartedActivity();
        assertEquals(NoteArchiveActivity.class.getName(), history.getComponent().getClassName());
        assertEquals(102, app.ui.ExtrasHelper.getIntOrDefault(history.getExtras(), "note_id", -1));
        Robolectric.buildActivity(NoteArchiveActivity.class, history).setup();
    }

    @Test
    public void aDeletedNoteKeepsItsLastVersionInItsHistory() {
        Robolectric.buildActivity(ContactsMainMenuActivity.class).setup();
        waitFor(Session::isOnline);
        waitFor(() -> Database.queryInt("SELECT COUNT(*) FROM NOTES", 0) == 2
                && Database.queryInt("SELECT COUNT(*) FROM SEROBJ WHERE SO_SUB_TYPE=66", 0) == 1);
        NoteManager.removeNote(102);
        waitFor(() -> standIn.data.note(1001, 102).deleted);
        waitFor(() -> Database.queryInt("SELECT COUNT(*) FROM NOTES", 0) == 1);

        Intent history = new Intent(RuntimeEnvironment.getApplication(), NoteArchiveActivity.class);
        app.ui.ExtrasHelper.putIntExtraValue(history, "note_id", 102);
        Activity archive = Robolectric.buildActivity(NoteArchiveActivity.class, history).setup().get();
        waitFor(() -> PortalSessionTest.shows(archive.getWindow().getDecorView(), "Звонки"));
        assertFalse(standIn.data.note(1001, 101).deleted);
    }

    @Test
    public void anRtfNoteShowsItsColours() {
        standIn.data.writeNote(1001, 103, 0, "3", "Цвета",
                "{\\rtf1{\\colortbl;\\red0\\green0\\blue255;}\\cf1 Синий\\cf0  и чёрный}", 0, false);
        Robolectric.buildActivity(ContactsMainMenuActivity.class).setup();
        waitFor(Session::isOnline);
        waitFor(() -> Database.queryInt("SELECT COUNT(*) FROM NOTES", 0) == 3);
        Intent card = new Intent(RuntimeEnvironment.getApplication(), OneNoteActivity.class);
        app.ui.ExtrasHelper.putIntExtraValue(card, "note_id", 103);
        TextView text = Robolectric.buildActivity(OneNoteActivity.class, card).setup().get().findViewById(R.id.oneNoteText);
        Spanned shown = (Spanned) text.getText();
        ForegroundColorSpan[] colours = shown.getSpans(0, shown.length(), ForegroundColorSpan.class);
        assertEquals("Синий и чёрный", shown.toString().trim());
        assertEquals(1, colours.length);
        assertEquals(0xFF0000FF, colours[0].getForegroundColor());
        assertEquals("Синий", shown.subSequence(shown.getSpanStart(colours[0]), shown.getSpanEnd(colours[0])).toString());
    }

    /** Long-clicks the row of the list that shows text, as a long tap does. */
    private static void longClickRow(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (shows(row, text)) {
                int position = list.getFirstVisiblePosition() + i;
                assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position)));
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Clicks the row of the popup menu shown last that shows text. */
    private static void clickMenuItem(String text) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no menu", popup);
        View row = clickable(popup.getContentView(), text);
        assertNotNull("no menu item " + text, row);
        row.performClick();
        idle();
    }

    private static View clickable(View v, String text) {
        if (!shows(v, text)) return null;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = clickable(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return v.hasOnClickListeners() ? v : null;
    }

    private static boolean shows(View v, String text) {
        return PortalSessionTest.shows(v, text);
    }
}
