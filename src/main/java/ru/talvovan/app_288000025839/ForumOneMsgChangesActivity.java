/*
 * Shows the change history of one forum message in a list. onCreate reads the element key and the
 * message serial and number ids from the state bundle and gives them to a NoteListController that
 * fills the list. saveState writes the same keys back, so a recreated activity rebuilds with the
 * same ids. The title and message handling go to the controller after the base class has had its
 * turn.
 */
package ru.talvovan.app_288000025839;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import app.contacts.Element;

import app.filemenu.NoteListController;

import app.job.AppLog;

import app.ui.ExtrasHelper;

public class ForumOneMsgChangesActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Every id starts at -1 and keeps it when there is no bundle or no key. msgFlags is never read
     * from the bundle and stays -1.
     */
    private int elementIndex = -1, elementKind = -1, forumMsgSerId = -1, forumMsgNumId = -1, msgFlags = -1;

    private NoteListController presenter;

    @Override
    public void applyTitle() {
        super.applyTitle();
        setActionBarTitle(presenter.getTitle());
        applyActionBar();
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg))
            return true;

        // Before onCreate creates the controller, messages the base class did not take are logged
        // and reported as unhandled.
        if (presenter != null)
            return presenter.handleMessage(msg);

        AppLog.logNullController("forumOneMsgChangesRepresentationController", "handleMessage");
        return false;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        View contentView = getInflater(this).inflate(R.layout.activity_one_forum_msg_changes_history, null);
        setContentView(contentView);

        final ListView listView = contentView.findViewById(R.id.forumMsgChangesListView);

        elementKind = elementIndex = -1;
        forumMsgSerId = forumMsgNumId = msgFlags = -1;

        Bundle extras = getStateBundle(icicle);
        if (extras != null) {
            // Element.parseId splits the key into kind (first) and index (second).
            AppLog.ElementId parsed = Element.parseId(
                    ExtrasHelper.getStringOrDefault(extras, "bundle_param_element", ""));
            elementKind = parsed.first;
            elementIndex = parsed.second;

            forumMsgSerId = ExtrasHelper.getIntOrDefault(extras, "forum_msg_ser_id", -1);
            forumMsgNumId = ExtrasHelper.getIntOrDefault(extras, "forum_msg_num_id", -1);
        }

        presenter = new NoteListController(this, elementIndex, elementKind, forumMsgSerId, forumMsgNumId, msgFlags);
        presenter.attachListView(listView);
    }

    @Override
    public void saveState(Bundle outState) {
        if (outState == null)
            return;

        // Any exception while writing is swallowed, leaving whichever keys were already written.
        try {
            ExtrasHelper.putString(outState, "bundle_param_element", Element.makeKey(elementKind, elementIndex));
            ExtrasHelper.putInt(outState, "forum_msg_ser_id", forumMsgSerId);
            ExtrasHelper.putInt(outState, "forum_msg_num_id", forumMsgNumId);
        }
        catch (Exception ignored) { }
    }

    @Override
    public String getScreenName() {
        // For example, kind 2, index 5, serial 10 and number 3 give "...element=2:5;msg=10:3".
        return String.format("FontAdjustmentActivity:element=%d:%d;msg=%d:%d", elementKind, elementIndex, forumMsgSerId, forumMsgNumId);
    }
}
