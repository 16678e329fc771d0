package ru.talvovan.app_288000025839;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.contacts.Element;
import app.filemenu.FontSettings;
import app.io.RtfConverter;
import app.io.StringUtils;
import app.menu.NoteEntry;
import app.ui.ExtrasHelper;
import app.ui.LinkTouchMovement;
import app.ui.Log2;
import app.ui.TextSizeHelper;

/**
 * One note (extra "note_id"): its name, format and text (an RTF note is shown as formatted text, links open in the
 * app); a button opens the note's change history (NoteArchiveActivity).
 */
public class OneNoteActivity extends BaseActivity implements View.OnClickListener {

    private int noteId = -1;
    private NoteEntry note;

    private TextView nameText;
    private TextView infoText;
    private TextView contentText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = getInflater(this).inflate(R.layout.activity_one_note, null);
        setContentView(v);

        Bundle extras = getStateBundle(savedInstanceState);
        if (extras != null) {
            noteId = ExtrasHelper.getIntOrDefault(extras, "note_id", -1);
        }

        nameText = v.findViewById(R.id.oneNoteName);
        infoText = v.findViewById(R.id.oneNoteInfo);
        contentText = v.findViewById(R.id.oneNoteText);
        Button archiveButton = v.findViewById(R.id.oneNoteArchiveBtn);
        archiveButton.setOnClickListener(this);
        TextSizeHelper.applyFontRecursive(v, this);

        showNote();
    }

    // reads the note (its row in NOTES, its element in catalog -10) and shows it
    private void showNote() {
        note = null;
        Element.BoardNote element = noteId >= 0 ? (Element.BoardNote) app.contacts.CatalogManager.getElement(noteId, -10) : null;
        if (element != null) {
            element.refreshState();
            String name = StringUtils.isEmpty(element.title) ? element.getName() : element.title;
            note = new NoteEntry(noteId, StringUtils.parseInt(element.color, 0), name, element.contentType);
        }
        if (note == null) {
            nameText.setText("Заметка не найдена");
            infoText.setVisibility(View.GONE);
            contentText.setText("");
            return;
        }
        nameText.setText(StringUtils.isEmpty(note.name) ? "Без названия" : note.name);
        TextSizeHelper.applyTextSize(nameText, FontSettings.getNameSize());
        infoText.setText(String.format("Формат: %s", NoteEntry.formatName(note.contentType)));
        infoText.setVisibility(View.VISIBLE);

        String content = StringUtils.valueOrDefault(NoteEntry.loadContent(noteId), "");
        try {
            if (note.contentType == 0) content = RtfConverter.convert(content);
        } catch (Exception e) {
            Log2.error("OneNoteActivity", "rtf of note " + noteId, e);
        }
        float textSize = FontSettings.getBodyTextSize();
        contentText.setText(StringUtils.formatMessage(content, textSize, null, 0, 0, null, null, 0,
                contentText.getPaint(), true));
        TextSizeHelper.applyTextSize(contentText, textSize);
        contentText.setMovementMethod(LinkTouchMovement.attach(this));
        updateActionBar();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.oneNoteArchiveBtn && noteId >= 0) {
            Intent intent = new Intent(this, NoteArchiveActivity.class);
            ExtrasHelper.putIntExtraValue(intent, "note_id", noteId);
            startActivityLogged(this, intent, "ona:archive>" + noteId);
        }
    }

    @Override
    public void updateActionBar() {
        super.updateActionBar();
        String title = note != null && !StringUtils.isEmpty(note.name) ? note.name : "Заметка";
        setActionBarTitle(StringUtils.ellipsize(title, "<~>", 30));
        applyActionBar();
    }

    @Override
    public String getLogTag() {
        return "OneNoteActivity>" + (note != null ? note.getDescription() : "no_info");
    }

    @Override
    public boolean handleMessage(Message m) {
        if (super.handleMessage(m)) return true;
        // the note changed (or the notes were loaded again): show it anew
        if ((m.what == 3 && m.arg1 == -10) || m.what == 95) showNote();
        return false;
    }

    @Override
    public void saveState(Bundle outState) {
        if (outState != null) {
            try {
                ExtrasHelper.putIntValue(outState, "note_id", noteId);
            } catch (Exception ignored) { }
        }
    }
}
