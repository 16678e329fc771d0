package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.filemenu.SettingsController;
import ru.talvovan.app_288000025839.R;

/**
 * The dialog that sets the reminder of a mark: when (presets counted from a base time, or a date and time picked)
 * and its text; it can also remove the reminder. The answer goes to a ReminderCallback.
 */
public class ReminderDialog {

    /** Results given to ReminderCallback.onResult. */
    public static final int RESULT_SET = 0;
    public static final int RESULT_DELETE = 1;

    /** The answer: RESULT_SET with the time (unix seconds) and the text (null when empty), or RESULT_DELETE. */
    public interface ReminderCallback {
        void onResult(int result, int timeSeconds, String text);
    }

    // presets other than a number of minutes after the base time
    private static final int TOMORROW_MORNING = -1;
    private static final int NEXT_WEEK = -2;
    private static final int PICK = -3;

    /**
     * Shows the dialog. baseTime (unix seconds, usually now) is what the presets count from; text is the reminder's
     * text so far; canDelete offers to remove the reminder.
     */
    public static void showSimpleReminderDialog(Context context, int baseTime, String text, boolean canDelete,
                                                final ReminderCallback callback) {
        if (context == null || callback == null) return;
        if (context instanceof Activity && ((Activity) context).isFinishing()) return;
        new ReminderDialog(context, baseTime > 0 ? baseTime : (int) (System.currentTimeMillis() / 1000L), text,
                canDelete, callback).show();
    }

    private final Context context;
    private final int baseTime;
    private final String initialText;
    private final boolean canDelete;
    private final ReminderCallback callback;
    private final Calendar chosen = Calendar.getInstance();

    private TextView chosenText;
    private EditText textInput;

    private ReminderDialog(Context context, int baseTime, String text, boolean canDelete, ReminderCallback callback) {
        this.context = context;
        this.baseTime = baseTime;
        this.initialText = text;
        this.canDelete = canDelete;
        this.callback = callback;
        applyPreset(60);
    }

    private void show() {
        int pad = dp(16);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad / 2, pad, 0);

        TextView whenCaption = new TextView(context);
        whenCaption.setText(R.string.reminder_dialog_when);
        root.addView(whenCaption);

        RadioGroup presets = new RadioGroup(context);
        presets.setOrientation(RadioGroup.VERTICAL);
        addPreset(presets, context.getString(R.string.reminder_dialog_in_15_minutes), 15, false);
        addPreset(presets, context.getString(R.string.reminder_dialog_in_hour), 60, true);
        addPreset(presets, context.getString(R.string.reminder_dialog_in_3_hours), 180, false);
        addPreset(presets, context.getString(R.string.reminder_dialog_tomorrow, SettingsController.getWorkdayStartHour()), TOMORROW_MORNING, false);
        addPreset(presets, context.getString(R.string.reminder_dialog_next_week), NEXT_WEEK, false);
        addPreset(presets, context.getString(R.string.reminder_dialog_pick), PICK, false);
        root.addView(presets);

        chosenText = new TextView(context);
        chosenText.setPadding(0, pad / 2, 0, pad / 2);
        root.addView(chosenText);

        textInput = new EditText(context);
        textInput.setHint(R.string.reminder_dialog_text_hint);
        if (initialText != null) {
            textInput.setText(initialText);
        }
        root.addView(textInput, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        updateChosenText();

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.reminder_dialog_title)
                .setView(root)
                .setPositiveButton(R.string.reminder_dialog_set, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = textInput.getText() != null ? textInput.getText().toString().trim() : "";
                        callback.onResult(RESULT_SET, (int) (chosen.getTimeInMillis() / 1000L),
                                text.length() > 0 ? text : null);
                    }
                })
                .setNegativeButton(R.string.reminder_dialog_cancel, null);
        if (canDelete) {
            builder.setNeutralButton(R.string.reminder_dialog_delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.onResult(RESULT_DELETE, 0, null);
                }
            });
        }
        builder.show();
    }

    private void addPreset(RadioGroup group, String title, final int preset, boolean checked) {
        RadioButton button = new RadioButton(context);
        button.setId(View.generateViewId());
        button.setText(title);
        group.addView(button);
        if (checked) {
            group.check(button.getId());
        }
        if (preset == PICK) {
            // the pickers open on every tap, also when the button is already checked
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickDateTime();
                }
            });
            return;
        }
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    applyPreset(preset);
                    updateChosenText();
                }
            }
        });
    }

    private void applyPreset(int preset) {
        chosen.setTimeInMillis(baseTime * 1000L);
        if (preset == TOMORROW_MORNING) {
            chosen.add(Calendar.DAY_OF_MONTH, 1);
            chosen.set(Calendar.HOUR_OF_DAY, SettingsController.getWorkdayStartHour());
            chosen.set(Calendar.MINUTE, 0);
        } else if (preset == NEXT_WEEK) {
            chosen.add(Calendar.DAY_OF_MONTH, 7);
        } else if (preset > 0) {
            chosen.add(Calendar.MINUTE, preset);
        }
        chosen.set(Calendar.SECOND, 0);
        chosen.set(Calendar.MILLISECOND, 0);
    }

    private void pickDateTime() {
        new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                final int pickedYear = year;
                final int pickedMonth = month;
                final int pickedDay = dayOfMonth;
                new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        chosen.set(Calendar.YEAR, pickedYear);
                        chosen.set(Calendar.MONTH, pickedMonth);
                        chosen.set(Calendar.DAY_OF_MONTH, pickedDay);
                        chosen.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        chosen.set(Calendar.MINUTE, minute);
                        chosen.set(Calendar.SECOND, 0);
                        chosen.set(Calendar.MILLISECOND, 0);
                        updateChosenText();
                    }
                }, chosen.get(Calendar.HOUR_OF_DAY), chosen.get(Calendar.MINUTE), true).show();
            }
        }, chosen.get(Calendar.YEAR), chosen.get(Calendar.MONTH), chosen.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void updateChosenText() {
        if (chosenText == null) return;
        String when = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(chosen.getTimeInMillis()));
        chosenText.setText(context.getString(R.string.reminder_dialog_chosen, when));
    }

    private int dp(int value) {
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
