/*
 * Shows the stored versions of one board note as a list whose rows expand and collapse. onCreate
 * takes the note id from the saved state or launch bundle, loads the note header through the
 * catalog, attaches an adapter over the shared notes list and then fills it with loadNotes.
 * loadNotes reads the database rows into a separate list and swaps them into the shared list on
 * the UI thread. handleMessage reloads the title and rows when a matching note-change message
 * arrives, and saveState writes the id back so a recreated screen reopens the same note.
 */
package ru.talvovan.app_288000025839;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.contacts.CatalogManager;
import app.contacts.Element;
import app.db.Database;
import app.db.SqlUtils;
import app.io.StringUtils;
import app.menu.NoteArchiveAdapter;
import app.menu.NoteArchiveItem;
import app.menu.NoteEntry;
import app.ui.ExtrasHelper;
import app.ui.ResourceUtils;
import app.ui.TextSizeHelper;

import java.util.ArrayList;
import java.util.List;

public class NoteArchiveActivity extends BaseActivity implements View.OnClickListener {

    /**
     * -1 means no note: loadNote then returns null, and loadNotes still passes -1 to the archive
     * select.
     */
    private int noteId;

    private NoteEntry note = null;
    private NoteArchiveAdapter adapter = null;
    /**
     * Backing list of the adapter. It is only changed in place, by clear and addAll on the UI
     * thread, so the adapter keeps the same reference.
     */
    private List<NoteArchiveItem> notes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = getInflater(this);
        View v = inflater.inflate(R.layout.activity_one_note_view, null);
        setContentView(v);

        // Set before reading the bundle so that a missing bundle or key leaves -1.
        noteId = -1;
        Bundle extras = getStateBundle(savedInstanceState);
        if (extras != null) {
            noteId = ExtrasHelper.getIntOrDefault(extras, "note_id", -1);
        }

        // Loaded before the adapter and the list so that getLogTag and updateActionBar can use it.
        // It stays null for a negative id or an element that is not found.
        note = loadNote(noteId);

        adapter = new NoteArchiveAdapter(this, notes, v1 -> {
            // toggles the item's content and flips its arrow icon
            if (v1 instanceof ImageView) {
                View vHeader = (View) v1.getParent();
                View vParent = vHeader == null ? null : (View) vHeader.getParent();
                if (vParent != null) {
                    LinearLayout llContent = vParent.findViewById(R.id.noteArchiveItemContentLayout);
                    if (llContent != null) {
                        // A visible body is hidden and gets the "_right" icon. A gone or invisible
                        // body is shown and gets the "_down" icon.
                        boolean bShow = llContent.getVisibility() != View.VISIBLE;
                        StringBuilder sbIcon = new StringBuilder();
                        sbIcon.append("@drawable;vmg_contact_group").append(bShow ? "_down" : "_right");
                        // The icon is capped at half the screen in each direction, for example 540
                        // px on a 1080 px wide screen.
                        int maxWidth = (int)(ResourceUtils.getScreenSize().width * 0.5f);
                        int maxHeight = (int)(ResourceUtils.getScreenSize().height * 0.5f);
                        TextSizeHelper.setImageSize((ImageView)v1, maxWidth, maxHeight);
                        ((ImageView)v1).setImageDrawable(ResourceUtils.loadDrawable(sbIcon.toString()));
                        llContent.setVisibility(bShow ? View.VISIBLE : View.GONE);
                    }
                }
            }
        });
        // the list of the note's versions
        android.widget.ListView lvArchive = v.findViewById(R.id.noteArchiveListView);
        // If the layout has no list the adapter is still kept, and later notifications reach
        // nothing.
        if (lvArchive != null) lvArchive.setAdapter(adapter);

        // Called after the adapter is attached so that notifyDataSetChanged updates the visible
        // list.
        loadNotes();
    }

    @Override
    public String getLogTag() {
        StringBuilder sb = new StringBuilder();
        sb.append("NoteArchiveActivity");
        if (note != null) {
            sb.append(">").append(note.getDescription());
        } else {
            // Keeps the tag readable when the note could not be loaded.
            sb.append(">").append("no_info");
        }
        return sb.toString();
    }

    @Override
    public void updateActionBar() {
        super.updateActionBar();
        if (note != null) {
            String title = "История изменений " + note.name;
            // Passes a limit of 20 and the marker "<~>" to StringUtils.ellipsize before the title
            // is set.
            title = StringUtils.ellipsize(title, "<~>", 20);
            setActionBarTitle(title);
        }
        applyActionBar();
    }

    /**
     * Builds a private list from the rows, so the shared list is touched only inside the UI
     * runnable. From each row, column 1 is read as an int and columns 6 and 8 as strings for a
     * NoteArchiveItem.
     */
    private void loadNotes() {
        String sel = SqlUtils.NoteArchive.selectArchived(this.noteId);
        Cursor c = null;
        ArrayList<NoteArchiveItem> items = new ArrayList<>();
        try {
            c = Database.query(sel);
            // A null or empty cursor leaves items empty, so the UI step clears any rows shown
            // before.
            if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                do {
                    items.add(new NoteArchiveItem(c.getInt(1), c.getString(6), c.getString(8)));
                } while (c.moveToNext());
            }
        } finally {
            // The finally block closes the cursor even when the query or a read throws. In that
            // case the exception skips the UI update.
            if (c != null) {
                c.close();
            }
        }
        // The list swap and notify run on the UI thread, where the list view reads the adapter
        // data.
        runOnUi(this, new Runnable() {
            @Override
            public void run() {
                notes.clear();
                notes.addAll(items);

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onClick(View v) {
    }

    public NoteEntry loadNote(int noteId) {
        // Queries the catalog with element type -10 and casts the result to BoardNote. A negative
        // id skips the lookup.
        Element.BoardNote n = noteId >= 0 ? (Element.BoardNote) CatalogManager.getElement(noteId, -10) : null;
        // The color is parsed with a fallback of 0. The entry is built with the activity's noteId
        // field, not the parameter.
        return (noteId < 0 || n == null) ? null : new NoteEntry(this.noteId, StringUtils.parseInt(n.color, 0), n.title, n.contentType);
    }

    @Override
    public boolean handleMessage(Message m) {
        if (super.handleMessage(m)) {
            return true;
        }
        switch (m.what) {
            case 3: {
                int elementType = m.arg1;
                // reload when the shown note has changed
                if (elementType == -10
                && note != null && note.note != null
                && m.obj != null && Element.matches(m.obj, note.note)) {
                    updateActionBar();
                    loadNotes();
                }
            }
            default:
                break;
        }
        // Returns false even after a reload, so the message is not reported as consumed.
        return false;
    }

    @Override
    public void saveState(Bundle outState) {
        if (outState != null) {
            try {
                // A failed write is ignored. The key is then absent, and onCreate falls back to
                // -1.
                ExtrasHelper.putIntValue(outState, "note_id", this.noteId);
            } catch (Exception ignored) { }
        }
    }

}
