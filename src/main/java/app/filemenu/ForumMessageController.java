package app.filemenu;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;


import app.contacts.CatalogManager;
import app.contacts.Element;
import app.db.Database;
import app.db.SqlUtils;
import app.io.StringUtils;
import app.ui.ForumPostTask;
import app.ui.Log2;
import app.ui.NewsParser;
import app.ui.TextSizeHelper;
import ru.talvovan.app_288000025839.BaseActivity;

/**
 * The logic of OneForumMessageActivity: writes a new message to a forum, or an answer to one of its messages
 * (plainly or quoting it), and posts it over HTTP (ForumPostTask); the screen closes once the server took it.
 */
public class ForumMessageController implements View.OnClickListener {

    /** Closes the screen after a successful post. */
    public interface CloseListener {
        void onClose();
    }

    public static final int ACTION_NEW = 0;
    public static final int ACTION_REPLY = 1;
    public static final int ACTION_QUOTE = 2;

    private static final String TAG = "FMRC";

    private final BaseActivity activity;
    private final CloseListener closeListener;
    private final int actionType;
    private final Element forum;
    private final int sourceSerId;
    private final int sourceNumId;
    private final boolean importantAtStart;
    private final int sourcePostId;
    private final int attachedSerId;
    private final int attachedNumId;

    private CheckBox importantCheckBox;
    private TextView subjectCaption;
    private EditText subjectEdit;
    private EditText messageEdit;
    private TextView saveButton;

    private ForumPostTask runningTask = null;

    /**
     * @param actionType   {@link #ACTION_NEW}, {@link #ACTION_REPLY} or {@link #ACTION_QUOTE}
     * @param elementNum   / elementSer: the forum's element id and catalog
     * @param sourceSerId  / sourceNumId: the message answered (reply and quote)
     * @param flagA        non-zero: the message starts marked important
     * @param flagB        the portal id of the answered post when known (sent as parent_id), else 0
     * @param attachSerId  / attachNumId: a message whose text is quoted in the new one (0 for none)
     */
    public ForumMessageController(BaseActivity activity, CloseListener closeListener, int actionType,
                                  int elementNum, int elementSer, int sourceSerId, int sourceNumId,
                                  int flagA, int flagB, int attachSerId, int attachNumId) {
        this.activity = activity;
        this.closeListener = closeListener;
        this.actionType = actionType == ACTION_REPLY || actionType == ACTION_QUOTE ? actionType : ACTION_NEW;
        this.forum = elementNum > 0 && elementSer > 0 ? CatalogManager.getElement(elementNum, elementSer) : null;
        this.sourceSerId = sourceSerId;
        this.sourceNumId = sourceNumId;
        this.importantAtStart = flagA != 0;
        this.sourcePostId = flagB;
        this.attachedSerId = attachSerId;
        this.attachedNumId = attachNumId;
    }

    public String getTitle() {
        switch (actionType) {
            case ACTION_REPLY:
                return "Ответ на сообщение";
            case ACTION_QUOTE:
                return "Ответ с цитатой";
            default:
                return forum != null ? forum.getTitle() : "Новое сообщение";
        }
    }

    public boolean isReply() {
        return actionType != ACTION_NEW;
    }

    public void bindViews(CheckBox importantCheckBox, TextView subjectCaption, EditText subjectEdit, EditText messageEdit,
                          ScrollView attachmentsScroll, ViewGroup attachmentsPanel, TextView saveButton) {
        this.importantCheckBox = importantCheckBox;
        this.subjectCaption = subjectCaption;
        this.subjectEdit = subjectEdit;
        this.messageEdit = messageEdit;
        this.saveButton = saveButton;

        importantCheckBox.setText("Важное сообщение");
        importantCheckBox.setChecked(importantAtStart);
        subjectCaption.setText("Тема:");

        String[] source = isReply() ? readMessage(sourceSerId, sourceNumId) : null;
        if (source != null && !StringUtils.isEmpty(source[0])) {
            subjectEdit.setText(source[0].startsWith("Re: ") ? source[0] : "Re: " + source[0]);
        } else if (forum != null && !isReply()) {
            subjectEdit.setText(forum.getTitle());
            subjectEdit.setEnabled(false); // a new post goes under the channel's title (ForumPostTask)
        }
        String quoted = null;
        if (actionType == ACTION_QUOTE && source != null) quoted = source[1];
        if (attachedNumId > 0) {
            String[] attached = readMessage(attachedSerId, attachedNumId);
            if (attached != null) quoted = attached[1];
        }
        if (!StringUtils.isEmpty(quoted)) {
            messageEdit.setText(String.format("[quote]%s[/quote]\n", quoted));
            messageEdit.setSelection(messageEdit.getText().length());
        }
        messageEdit.setHint("Текст сообщения");

        saveButton.setText(isReply() ? "Ответить" : "Отправить");
        saveButton.setTextColor(Color.WHITE);
        saveButton.setBackgroundColor(Color.parseColor("#00B300"));
        int p = TextSizeHelper.dpToPx(8, activity);
        saveButton.setPadding(p * 2, p, p * 2, p);
        saveButton.setOnClickListener(this);

        // nothing here picks pictures to attach, so the attachments strip stays hidden
        if (attachmentsScroll != null) attachmentsScroll.setVisibility(View.GONE);
        if (forum == null) {
            Toast.makeText(activity, "Необходимо задать канал", Toast.LENGTH_LONG).show();
            saveButton.setEnabled(false);
        }
    }

    // the subject and text of a stored message, null when it is not stored
    private static String[] readMessage(int serId, int numId) {
        if (numId <= 0) return null;
        Cursor c = null;
        try {
            c = Database.query(SqlUtils.ForumMessages.selectByMessageId(serId, numId));
            if (c == null || !c.moveToFirst()) return null;
            NewsParser.ParsedMessage parsed = new NewsParser.ParsedMessage();
            parsed.parse(c.getInt(8), 2, c.getString(15));
            return new String[]{c.getString(14), parsed.getText()};
        } catch (Exception e) {
            Log2.error(TAG, "readMessage " + serId + ":" + numId, e);
            return null;
        } finally {
            if (c != null) c.close();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == saveButton) send();
    }

    /** Checks the form and posts the message; false when there is nothing to post or a post is running. */
    public boolean send() {
        if (runningTask != null || forum == null) return false;
        String text = messageEdit.getText().toString().trim();
        if (text.length() == 0) {
            Toast.makeText(activity, "Введите текст сообщения", Toast.LENGTH_LONG).show();
            return false;
        }
        boolean reply = isReply();
        ForumPostTask task = new ForumPostTask(forum, text, reply, importantCheckBox.isChecked(), false,
                reply ? Math.max(0, sourcePostId) : 0, reply ? sourceSerId : -1, reply ? sourceNumId : -1,
                null, null);
        String subject = subjectEdit.getText().toString().trim();
        if (reply && subject.length() > 0) task.subject = subject;
        runningTask = task;
        saveButton.setEnabled(false);
        task.execute();
        return true;
    }

    public boolean handleMessage(Message msg) {
        if (msg == null || msg.what != 160 || !(msg.obj instanceof ForumPostTask.PostResult)) return false;
        ForumPostTask.PostResult result = (ForumPostTask.PostResult) msg.obj;
        if (runningTask == null || result.topic != forum) return false;
        runningTask = null;
        if (!BaseActivity.isActive(activity)) return true;
        if (result.error != null) {
            saveButton.setEnabled(true);
            Toast.makeText(activity, result.error, Toast.LENGTH_LONG).show();
            return true;
        }
        Toast.makeText(activity, "Сообщение отправлено", Toast.LENGTH_SHORT).show();
        if (closeListener != null) closeListener.onClose();
        return true;
    }
}
