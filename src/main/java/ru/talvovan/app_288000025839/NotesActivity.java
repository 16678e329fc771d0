/*
 * Hosts the notes screen by building a NotesController and binding the layout's tab host, tab
 * strips, notes list, paged sector view and dot indicator to it. Four callbacks route the
 * controller's requests back here: screen size, opening a note entry, opening a note by id, and
 * element clicks. Configuration changes, resume and incoming messages are forwarded to the
 * controller; a warning is logged if it is absent. Opening an entry branches on its content type:
 * an unsupported format shows a toast, a link opens through ACTION_VIEW, and other notes start
 * OneNoteActivity with the id.
 */
package ru.talvovan.app_288000025839;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;

import androidx.viewpager2.widget.ViewPager2;

import app.listeners.ElementClickListener;
import app.callbacks.PointProvider;
import app.contacts.Element;
import app.filemenu.NotesController;
import app.io.StringUtils;
import app.menu.NoteEntry;
import app.ui.ExtrasHelper;
import app.ui.Log2;

import ru.talvovan.app_288000025839.utils.VerticalViewPager;

public class NotesActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Read from "tab_name" in onCreate and written back in saveState. getTabName does not use it.
     */
    private String tabName;

    private NotesController notesController;

    /**
     * Fixed tab key returned by getTabName.
     */
    public static String getAllNotesTab() {
        return "all_notes";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = getInflater(this);
        View v = inflater.inflate(R.layout.activity_noteslist, null);
        setContentView(v);

        Bundle extras = getStateBundle(savedInstanceState);
        if (extras != null) {
            // Stays null when there is no bundle; saveState then writes "" instead.
            tabName = ExtrasHelper.getStringOrDefault(extras, "tab_name", "");
        }
        // The controller is created before the views are bound, and its callbacks keep all
        // navigation in this activity.
        this.notesController = new NotesController(this, new PointProvider() {
            @Override
            public Point getPoint() {
                // Computed on each request, so the controller sees the size after a rotation.
                return getScreenSize();
            }
        }, new NotesController.NoteOpenListener() {
            @Override
            public void onOpenNote(NoteEntry note) {
                openNote(note);
            }
        }, new NotesController.OneNoteOpenListener() {
            @Override
            public void onOpenNoteById(int noteId) {
                openOneNote(noteId);
            }
        }, new ElementClickListener() {
            @Override
            public void onElementClick(Element clickedElement, int eventType) {
                openElement(clickedElement, eventType);
            }
        });
        HorizontalScrollView hsvLinesTab = v.findViewById(R.id.horizontalScrollViewForNoteDesktopTabs);
        TabHost host = v.findViewById(R.id.notesTabHost);
        LinearLayout llTabsLayout = v.findViewById(R.id.noteDesktopsTabsLayout);
        HorizontalScrollView hsvTabs = v.findViewById(R.id.noteDesktopsTabsScrollView);
        ListView lvNotes = v.findViewById(R.id.notesDesktopListView);
        LinearLayout llNotesLayout = v.findViewById(R.id.notesDesktopLayout);
        LinearLayout llNotesIndicator = v.findViewById(R.id.notesDesktopDotsLayout);

        ViewPager2 viewPager = v.findViewById(R.id.sectorsViewPager);
        // The pager is prepared by VerticalViewPager.setup before the controller receives it.
        VerticalViewPager.setup(viewPager);

        // Views come straight from findViewById, so a missing id reaches the controller as null.
        notesController.bindViews(host, llTabsLayout, hsvTabs, lvNotes, hsvLinesTab, viewPager, llNotesLayout, llNotesIndicator);
    }

    @Override
    public void updateActionBar() {
        super.updateActionBar();
        setActionBarTitle(StringUtils.getStringRes(this, R.string.action_notes_name));
        applyActionBar();
    }

    @Override
    public String getTabName() {
        // Always the constant all-notes key, whatever tabName was restored.
        return getAllNotesTab();
    }

    @Override
    public String getLogTag() {
        return "NotesActivity";
    }

    @Override
    public boolean handleMessage(Message m) {
        // The base class gets first refusal. The controller only sees messages the base did not
        // handle.
        if (super.handleMessage(m)) {
            return true;
        }
        if (notesController != null) {
            return notesController.handleMessage(m);
        }
        else {
            Log2.warn("oldNotesRepresentationController", "handleMessage");
            return false;
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (notesController != null) {
            // Passed on after the base class has handled the change.
            notesController.onConfigurationChanged(newConfig);
        }
        else {
            Log2.warn("oldNotesRepresentationController", "onConfigurationChanged");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (notesController != null) {
            notesController.onResume();
        }
        else {
            Log2.warn("oldNotesRepresentationController", "onResume");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void saveState(Bundle outState) {
        if (outState != null) {
            try {
                // orDefault turns a null tabName into "", so the key is written whenever the
                // bundle exists. Write errors are ignored.
                ExtrasHelper.putStringValue(outState, "tab_name", StringUtils.orDefault(tabName, ""));
            } catch (Exception ignored) { }
        }
    }

    @Override
    public void close() {
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void openNote(NoteEntry note) {
        if (note != null) {
            String msg = null;
            // Any entry that is not a text type ends here with a toast naming its format. The link
            // test is only reached for text types.
            if (!NoteEntry.isTextType(note.contentType, note.color)) {
                msg = "Формат " + NoteEntry.formatName(note.contentType) + " не поддерживается";
            } else if (NoteEntry.isLinkType(note.contentType, note.color)) {
                try {
                    // The note content is loaded by id, encoded and built into a URL, which is
                    // then parsed into the ACTION_VIEW intent.
                    String content = StringUtils.buildUrl(StringUtils.encode(NoteEntry.loadContent(note.id)));
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(content));
                    startActivityLogged(this, intent, "na:note_url>" + content);
                } catch (Exception ex) {
                    Log2.logException(ex);
                    msg = "Не удалось открыть ссылку \"" + NoteEntry.loadContent(note.id) + "\"";
                }
            } else {
                // Text notes that are not links open in the single-note screen.
                openOneNote(note.id);
            }
            if (msg != null) {
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        }
    }

    public void openOneNote(int noteId) {
        // A negative id starts nothing.
        if (noteId >= 0) {
            Intent intent = new Intent(this, OneNoteActivity.class);
            ExtrasHelper.putIntExtraValue(intent, "note_id", noteId);
            startActivityLogged(this, intent, "na:showOneNote>" + noteId);
        }
    }

}
