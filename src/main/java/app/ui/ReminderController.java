package app.ui;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.contacts.Element;
import app.filemenu.SettingsController;
import app.forum.OnlineStore;
import app.io.StringUtils;
import app.job.ProtocolUtils;
import app.job.StatusRequest;
import ru.talvovan.app_288000025839.BaseActivity;

/**
 * Edits the reminder set on an object (a user, catalog 2): its date and time and its text. The reminders are the
 * server object of sub-type 36, keyed by the object's id (the time in unix seconds, "0" for none) and "xmsg" + id
 * (the text); a change is stored and sent by OnlineStore. Works with or without views bound.
 */
public class ReminderController {

    private final BaseActivity activity;
    private int objectId = -1;
    private int catId = 2;
    /** The time of the reminder in milliseconds; 0 when none is set. */
    private long time = 0L;
    private String text = "";

    private LinearLayout dateLayout;
    private TextView dateText;
    private LinearLayout timeLayout;
    private TextView timeText;
    private EditText textInput;
    private ImageView alarmImage;
    private TextView stateText;
    private LinearLayout quickLayout;

    public ReminderController(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * The views: the date and the time (each a clickable row with its text), the text of the reminder, the alarm
     * icon, a line telling the reminder set, and a row the quick choices (in an hour, tomorrow, in a week) go into.
     * Any of them may be null.
     */
    public void bind(LinearLayout dateLayout, TextView dateText, LinearLayout timeLayout, TextView timeText,
                     EditText textInput, ImageView alarmImage, TextView stateText, LinearLayout quickLayout) {
        this.dateLayout = dateLayout;
        this.dateText = dateText;
        this.timeLayout = timeLayout;
        this.timeText = timeText;
        this.textInput = textInput;
        this.alarmImage = alarmImage;
        this.stateText = stateText;
        this.quickLayout = quickLayout;

        View.OnClickListener pickDate = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate();
            }
        };
        View.OnClickListener pickTime = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime();
            }
        };
        if (dateLayout != null) dateLayout.setOnClickListener(pickDate);
        if (dateText != null) dateText.setOnClickListener(pickDate);
        if (timeLayout != null) timeLayout.setOnClickListener(pickTime);
        if (timeText != null) timeText.setOnClickListener(pickTime);
        if (alarmImage != null) {
            Drawable d = ResourceUtils.loadDrawable("@drawable;vmg_alarm");
            if (d != null) alarmImage.setImageDrawable(d);
        }
        TextSizeHelper.applyMediumTextSize(dateText);
        TextSizeHelper.applyMediumTextSize(timeText);
        TextSizeHelper.applyMediumTextSize(textInput);
        TextSizeHelper.applyMediumTextSize(stateText);
        addQuickChoices();
        showState();
    }

    /** The object the reminder is set on: its id and catalog (2: a user). */
    public void setObject(int objectId, int catId) {
        this.objectId = objectId;
        this.catId = catId;
    }

    /** Shows a reminder (time in milliseconds or unix seconds, 0 for none) without storing it. */
    public void setReminder(long time, String text) {
        this.time = toMillis(time);
        this.text = text != null ? text : "";
        if (textInput != null) textInput.setText(this.text);
        showState();
    }

    /** Reads the stored reminder of the object. */
    public void load() {
        OnlineStore.OnlineItem item = getStore();
        if (item == null || objectId < 0) return;
        long stored = StringUtils.parseLongOr(item.getValueOr(getKey(), ""), 0L);
        String storedText = StringUtils.fieldAt(item.getValueOr("xmsg" + getKey(), ""));
        setReminder(stored, storedText);
    }

    public long getTime() {
        return time;
    }

    public String getText() {
        if (textInput != null) text = textInput.getText().toString();
        return text;
    }

    public boolean hasReminder() {
        return time > 0L;
    }

    /** Stores the reminder shown; false (and a notice) when no time is chosen or it has passed. */
    public boolean save() {
        OnlineStore.OnlineItem item = getStore();
        if (item == null || objectId < 0) {
            notice("Объект напоминания не задан");
            return false;
        }
        if (time <= 0L) {
            notice("Выберите дату и время напоминания");
            return false;
        }
        if (time <= System.currentTimeMillis()) {
            notice("Время напоминания уже прошло");
            return false;
        }
        String key = getKey();
        item.beginBatch();
        try {
            item.setValue(key, String.valueOf(time / 1000L));
            item.setValue("xmsg" + key, StringUtils.encode(getText()));
        } finally {
            item.endBatch();
        }
        return true;
    }

    /** Removes the reminder of the object. */
    public void cancel() {
        OnlineStore.OnlineItem item = getStore();
        time = 0L;
        text = "";
        if (textInput != null) textInput.setText("");
        showState();
        if (item == null || objectId < 0) return;
        String key = getKey();
        item.beginBatch();
        try {
            item.setValue(key, "0");
            item.setValue("xmsg" + key, "");
        } finally {
            item.endBatch();
        }
    }

    //-------------------------------------
    //	Internals
    //-------------------------------------

    private OnlineStore.OnlineItem getStore() {
        return OnlineStore.getItem(ProtocolUtils.combineBytes(3, StatusRequest.OBJECT_TYPE_REMINDER));
    }

    /** The key of the object in the reminders: a user's id, "catId:id" for another catalog. */
    private String getKey() {
        return catId == 2 ? String.valueOf(objectId) : Element.makeKey(catId, objectId);
    }

    private static long toMillis(long time) {
        if (time <= 0L) return 0L;
        return time < 100000000000L ? time * 1000L : time;
    }

    private void notice(String message) {
        if (BaseActivity.isActive(activity)) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
    }

    /** The chosen time, else the next full hour (the start of the pickers). */
    private Calendar current() {
        Calendar c = Calendar.getInstance();
        if (time > 0L) {
            c.setTimeInMillis(time);
        } else {
            c.add(Calendar.HOUR_OF_DAY, 1);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
        }
        return c;
    }

    private void pickDate() {
        if (!BaseActivity.isActive(activity)) return;
        final Calendar c = current();
        new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                c.set(Calendar.YEAR, year);
                c.set(Calendar.MONTH, month);
                c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                time = c.getTimeInMillis();
                showState();
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void pickTime() {
        if (!BaseActivity.isActive(activity)) return;
        final Calendar c = current();
        new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                c.set(Calendar.HOUR_OF_DAY, hourOfDay);
                c.set(Calendar.MINUTE, minute);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                time = c.getTimeInMillis();
                showState();
            }
        }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
    }

    /** Buttons that set the time at once: in an hour, tomorrow at the start of the working day, in a week. */
    private void addQuickChoices() {
        if (quickLayout == null || activity == null) return;
        quickLayout.removeAllViews();
        addQuickChoice("Через час", 0);
        addQuickChoice("Завтра в " + SettingsController.getWorkdayStartHour() + ":00", 1);
        addQuickChoice("Через неделю", 2);
    }

    private void addQuickChoice(String caption, final int kind) {
        Button button = new Button(activity);
        button.setText(caption);
        button.setAllCaps(false);
        TextSizeHelper.applySmallTextSize(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar c = Calendar.getInstance();
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                if (kind == 0) {
                    c.add(Calendar.HOUR_OF_DAY, 1);
                } else if (kind == 1) {
                    c.add(Calendar.DAY_OF_YEAR, 1);
                    c.set(Calendar.HOUR_OF_DAY, SettingsController.getWorkdayStartHour());
                    c.set(Calendar.MINUTE, 0);
                } else {
                    c.add(Calendar.DAY_OF_YEAR, 7);
                }
                time = c.getTimeInMillis();
                showState();
            }
        });
        quickLayout.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
    }

    private void showState() {
        Date when = time > 0L ? new Date(time) : null;
        if (dateText != null) {
            dateText.setText(when != null ? new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(when) : "Выбрать дату");
        }
        if (timeText != null) {
            timeText.setText(when != null ? new SimpleDateFormat("HH:mm", Locale.getDefault()).format(when) : "Выбрать время");
        }
        if (stateText != null) {
            stateText.setText(when != null ? "Напоминание: " + StringUtils.formatDate(time) : "Без напоминания");
        }
        if (alarmImage != null) {
            alarmImage.setAlpha(when != null ? 1.0f : 0.3f);
        }
    }
}
