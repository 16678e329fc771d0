package ru.talvovan.app_288000025839;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.contacts.CatalogManager;
import app.contacts.Element;
import app.job.StatusRequest;
import app.ui.ExtrasHelper;
import app.ui.ReminderController;

/**
 * Sets, changes or removes the reminder about an object (a user: extras "objectCatID" 2 and "objectID"): its date,
 * time and text (ReminderController). Finishes after Save (when the reminder could be stored) or Delete.
 */
public class OneReminderActivity extends BaseActivity implements View.OnClickListener {

    private int catId = 2;
    private int objectId = -1;
    private ReminderController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = getInflater(this).inflate(R.layout.activity_one_reminder, null);

        Intent intent = getIntent();
        catId = ExtrasHelper.getIntExtraOrDefault(intent, "objectCatID", 2);
        objectId = ExtrasHelper.getIntExtraOrDefault(intent, "objectID", -1);

        controller = new ReminderController(this);
        controller.setObject(objectId, catId);
        controller.bind(
                (LinearLayout) view.findViewById(R.id.oneReminderDateLayout),
                (TextView) view.findViewById(R.id.oneReminderDateText),
                (LinearLayout) view.findViewById(R.id.oneReminderTimeLayout),
                (TextView) view.findViewById(R.id.oneReminderTimeText),
                (EditText) view.findViewById(R.id.oneReminderText),
                (ImageView) view.findViewById(R.id.oneReminderAlarmImg),
                (TextView) view.findViewById(R.id.oneReminderStateText),
                (LinearLayout) view.findViewById(R.id.oneReminderQuickLayout));
        controller.load();

        TextView objectName = (TextView) view.findViewById(R.id.oneReminderObjectName);
        Element element = CatalogManager.findElement(objectId, catId);
        if (objectName != null) {
            objectName.setText(element != null ? element.getDisplayName() : "");
        }

        bindButton(view, R.id.oneReminderBtnSave);
        bindButton(view, R.id.oneReminderBtnDelete);
        setContentView(view);
    }

    private void bindButton(View view, int id) {
        Button button = (Button) view.findViewById(id);
        if (button != null) button.setOnClickListener(this);
    }

    @Override
    public String getLogTag() {
        return String.format("OneReminderActivity>objectCatID=%d;objectID=%d", catId, objectId);
    }

    @Override
    public void updateActionBar() {
        super.updateActionBar();
        setActionBarTitle("Напоминание");
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) return true;
        // the reminders were changed elsewhere (received from the server)
        if (msg.what == 66 && msg.arg1 == StatusRequest.OBJECT_TYPE_REMINDER && controller != null && !isFinishing()) {
            controller.load();
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.oneReminderBtnSave) {
            if (controller.save()) finish();
        } else if (id == R.id.oneReminderBtnDelete) {
            controller.cancel();
            finish();
        }
    }
}
