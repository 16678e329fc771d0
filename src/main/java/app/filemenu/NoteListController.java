/*
 * Loads one message and its edited versions into a ListView and reloads them when a matching
 * notification arrives. The constructor only stores keys. attachListView sets up the view, creates
 * the adapter over the shared notes list, looks up the owner's catalog element and does the first
 * load. reloadNotes resolves the message key, reads edited rows and then main rows into a local
 * list, and swaps that list into notes on the UI thread. handleMessage starts the same reload.
 */
package app.filemenu;

import android.database.Cursor;
import android.os.Message;
import android.widget.ListView;

import java.util.ArrayList;

import app.contacts.CatalogManager;
import app.contacts.Element;
import app.db.Database;
import app.db.SqlUtils;
import app.job.Session;
import app.menu.ForumMessage;
import app.menu.NoteAdapter;
import app.ui.ListViewHelper;
import app.ui.NewsParser;
import ru.talvovan.app_288000025839.BaseActivity;

public class NoteListController {
    private ListView listView;
    private NoteAdapter adapter;
    private final BaseActivity activity;
    /**
     * Holds the edited-row count from the last load. Because it starts at 0, the first load never
     * takes the early return.
     */
    private int groupId = 0;
    /**
     * Stays null unless both owner ids are non-negative. While it is null, handleMessage reloads
     * on every matching notification, whatever object the message carries.
     */
    private Element element = null;
    private final int ownerId;
    private final int ownerType;
    private final int typeCode;
    private final int number;
    /**
     * May start negative. reloadNotes then looks it up and keeps the result, so the lookup repeats
     * only while it is still negative.
     */
    private int noteKey;
    /**
     * The adapter is built over this list, so its contents are replaced only inside the UI-thread
     * runnable.
     */
    private final ArrayList<ForumMessage> notes = new ArrayList<>();

    public NoteListController(BaseActivity activity, int ownerId, int ownerType, int typeCode, int number, int noteKey) {
        this.activity = activity;
        this.ownerId = ownerId;
        this.ownerType = ownerType;
        this.typeCode = typeCode;
        this.number = number;
        this.noteKey = noteKey;
    }

    /**
     * Creates the adapter before reloadNotes so the UI-thread update has an adapter to notify.
     */
    private void setupList() {
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        listView.setScrollbarFadingEnabled(false);
        listView.setDivider(null);
        ListViewHelper.setupListView(listView, activity, true);
        adapter = new NoteAdapter(activity, notes);
        listView.setAdapter(adapter);
        if (ownerId >= 0 && ownerType >= 0) {
            element = CatalogManager.getElement(ownerId, ownerType);
        }
        reloadNotes();
    }

    public String getTitle() {
        // Type codes 1 to 4 become the letters A to D, and any other code is shown as its number.
        // For example, typeCode 2 with number 15 gives "Сообщение №B15".
        return "Сообщение №"+String.valueOf(typeCode == 1 ? "A" : typeCode == 2 ? "B" : typeCode == 3 ? "C" : typeCode == 4 ? "D" : String.valueOf(typeCode))+String.valueOf(number);
    }

    public void attachListView(ListView listView) {
        this.listView = listView;
        setupList();
    }

    private void reloadNotes() {
        if (noteKey < 0) noteKey = SqlUtils.ForumMessages.incrementIdOf(typeCode, number);
        // If no key can be found, the list is emptied and the adapter is notified directly,
        // without the UI-thread runnable.
        if (noteKey < 0) {
            this.notes.clear();
            if (this.adapter != null) this.adapter.notifyDataSetChanged();
            return;
        }
        ArrayList<ForumMessage> newNotes = new ArrayList<>();
        newNotes.addAll(this.notes);
        // Used as a change marker. With groupId 3 and a count of 3 the method returns early, while
        // a count of 4 reloads. A count of 0 never matches the guard, so every call reloads.
        int editedCount = SqlUtils.ForumEditedMessages.countEdited(noteKey);
        // Nothing changed since the last load
        if (groupId > 0 && groupId == editedCount) return;
        groupId = editedCount;
        newNotes.clear();
        // Compared with each row's author id to mark the user's own messages.
        int myId = Session.getUserId();
        // ForumEditedMessages
        {
            Cursor cursor = null;
            try {
                // Columns are read by position (0 to 2, then 7 to 10), so they depend on the
                // column order of this select.
                cursor = Database.query(SqlUtils.ForumEditedMessages.selectEdited(noteKey));
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    int cId;
                    int cForumIncrementId;
                    int cTopicId;
                    int cAuthorId;
                    int cReadingsCount;
                    String cTopicName;
                    String cContent;
                    do {
                        cId = cursor.getInt(0);
                        cForumIncrementId = cursor.getInt(1);
                        cTopicId = cursor.getInt(2);
                        cAuthorId = cursor.getInt(7);
                        cReadingsCount = cursor.getInt(8);
                        cTopicName = cursor.getString(9);
                        cContent = cursor.getString(10);
                        NewsParser.ParsedMessage parsed = new NewsParser.ParsedMessage();
                        parsed.parse(cAuthorId, 2, cContent);
                        NewsParser.Repost r = null;
                        NewsParser.OriginalPost o = null;
                        if (parsed.repostInfo != null) r = new NewsParser.Repost(parsed.repostInfo);
                        if (parsed.newsInfo != null) o = new NewsParser.OriginalPost(parsed.newsInfo);
                        // The edited entries use -1, ownerId and ownerType, the readings count and
                        // zeros in argument slots that the main rows fill from cursor columns.
                        newNotes.add(new ForumMessage(cId, -1, cForumIncrementId, cTopicId, this.ownerId, 0, 0, 0, 0, cAuthorId, cReadingsCount, 0, 0, 0, 0, cTopicName, parsed.getText(), false, ownerType, cAuthorId == myId, 0, r, o, parsed.talvovanMaterialId,  parsed.talvovanPostId, parsed.talvovanPostType));
                    } while (cursor.moveToNext());
                }
            } finally {
                // Closing in finally releases the cursor even if parsing or building an entry
                // throws.
                if (cursor != null) cursor.close();
            }
        }
        // ForumMessages
        ForumMessage mainNote = null;
        {
            Cursor cursor = null;
            try {
                // If this returns several rows, each row is added and mainNote ends up as the last
                // one.
                cursor = Database.query(SqlUtils.ForumMessages.selectByMessageId(typeCode, number));
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        int fId = cursor.getInt(0);
                        int tId = cursor.getInt(1);
                        int id = cursor.getInt(2);
                        int pId = cursor.getInt(19);
                        int flags = cursor.getInt(3);
                        int optFlags = cursor.getInt(4);
                        int fLvl = cursor.getInt(5);
                        int tLvl = cursor.getInt(6);
                        int mLvl = cursor.getInt(7);
                        int authorId = cursor.getInt(8);
                        int editCTime = cursor.getInt(9);
                        int editLTime = cursor.getInt(10);
                        int pFlags = cursor.getInt(11);
                        int pRating = cursor.getInt(12);
                        int linkSize = cursor.getInt(13);
                        String tName = cursor.getString(14);
                        String dataStr = cursor.getString(15);
                        int readerLvl = cursor.getInt(16);
                        int repliesCount = cursor.getInt(17);
                        NewsParser.ParsedMessage parsed = new NewsParser.ParsedMessage();
                        parsed.parse(authorId, 2, dataStr);
                        NewsParser.Repost r = null;
                        NewsParser.OriginalPost o = null;
                        if (parsed.repostInfo != null) r = new NewsParser.Repost(parsed.repostInfo);
                        if (parsed.newsInfo != null) o = new NewsParser.OriginalPost(parsed.newsInfo);
                        mainNote = new ForumMessage(id, pId, fId, tId, flags, optFlags, fLvl, tLvl, mLvl, authorId, editCTime, editLTime, pFlags, pRating, linkSize, tName, parsed.getText(), false, readerLvl, authorId == myId, repliesCount, r, o, parsed.talvovanMaterialId,  parsed.talvovanPostId, parsed.talvovanPostType);
                        // Main rows are appended after the edited rows, so edited versions appear
                        // first in the list.
                        newNotes.add(mainNote);
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        // Set before the UI-thread swap. It is false when the query returned no main row.
        if (adapter != null) adapter.hasMessage = mainNote != null;
        // newNotes is local to this call, so the queries never touch the list the adapter is
        // showing. Only the swap and the notify run on the UI thread.
        BaseActivity.runOnUi(activity, new Runnable() {
            @Override
            public void run() {
                notes.clear();
                notes.addAll(newNotes);
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        });
    }

    public boolean handleMessage(Message message) {
        boolean consumed = false;
        if (message.what == 3 && message.arg1 == 9) {
            boolean found = true;
            if (element != null) {
                // When an element is known, a null message object, or one that does not match the
                // element, skips the reload.
                if (message.obj == null || !Element.matches(message.obj, element)) {
                    found = false;
                }
            }
            if (found) {
                reloadNotes();
            }
        }
        // Always returns false, so callers never see the message as consumed, even after a reload.
        return consumed;
    }
}
