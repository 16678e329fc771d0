package app.filemenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.ui.PreferenceStore;
import app.ui.TextSizeHelper;

/**
 * Text sizes of the UI (dip): the user's font settings for contacts, messages and marks, kept in PreferenceStore,
 * and the general sizes around them. An instance is the controller of FontAdjustmentActivity, which edits one group.
 */
public class FontSettings {

    /** Told when the adjustment screen is done (saved, or left without saving). */
    public interface FinishListener {
        void onFinish();
    }

    private static final String SECTION = "font_settings";

    // FontAdjustmentActivity "font_adjustment_type": 1 = messages, 2 = marks, anything else = contacts
    private static final int TYPE_MESSAGES = 1;
    private static final int TYPE_MARKS = 2;

    private static final float MAX_TEXT_SIZE = 40.0F;
    private static final float MIN_LINE_SPACING = -12.0F;
    private static final float MAX_LINE_SPACING = 24.0F;
    // what one press of - or + changes, dip
    private static final float STEP = 1.0F;
    // icons next to a text are this many times its size (as TextSizeHelper.getBaseSizePx)
    private static final float ICON_TO_TEXT = 1.5F;

    private static final Setting CONTACT_NAME = new Setting("contacts_name_size",
            TextSizeHelper.defaultTextSize, TextSizeHelper.minTextSize, MAX_TEXT_SIZE);
    private static final Setting CONTACT_COMPANY = new Setting("contacts_company_size",
            TextSizeHelper.captionTextSize, TextSizeHelper.minTextSize, MAX_TEXT_SIZE);
    private static final Setting CONTACT_GROUP = new Setting("contacts_group_size",
            TextSizeHelper.titleTextSize, TextSizeHelper.minTextSize, MAX_TEXT_SIZE);
    private static final Setting MESSAGE_TEXT = new Setting("messages_text_size",
            TextSizeHelper.bodyTextSize, TextSizeHelper.minTextSize, MAX_TEXT_SIZE);
    private static final Setting MESSAGE_DATE = new Setting("messages_date_size",
            TextSizeHelper.captionTextSize, TextSizeHelper.minTextSize, MAX_TEXT_SIZE);
    private static final Setting MESSAGE_SPACING = new Setting("messages_line_spacing",
            TextSizeHelper.defaultLineSpacing, MIN_LINE_SPACING, MAX_LINE_SPACING);
    private static final Setting MARK_TEXT = new Setting("marks_text_size",
            TextSizeHelper.bodyTextSize, TextSizeHelper.minTextSize, MAX_TEXT_SIZE);
    private static final Setting MARK_SPACING = new Setting("marks_line_spacing",
            TextSizeHelper.defaultLineSpacing, MIN_LINE_SPACING, MAX_LINE_SPACING);

    //-------------------------------------
    //	General sizes (not user-adjusted)
    //-------------------------------------

    /** Base text size of dialogs, panels and controls. */
    public static float getTextSize() {
        return TextSizeHelper.defaultTextSize;
    }

    /** Title of the action bar and of dialogs. */
    public static float getTitleTextSize() {
        return TextSizeHelper.titleTextSize;
    }

    /** Subtitles, dates and other small print. */
    public static float getSubtitleTextSize() {
        return TextSizeHelper.captionTextSize;
    }

    //-------------------------------------
    //	Contacts (user settings)
    //-------------------------------------

    /** Names in contact-like lists. */
    public static float getNameSize() {
        return CONTACT_NAME.get();
    }

    /** The organisation line under a name. */
    public static float getCompanySize() {
        return CONTACT_COMPANY.get();
    }

    /** Group rows of the contact list (and the alarm/notification rows among them). */
    public static float getGroupSize() {
        return CONTACT_GROUP.get();
    }

    //-------------------------------------
    //	Messages (user settings)
    //-------------------------------------

    /** Message text. */
    public static float getBodyTextSize() {
        return MESSAGE_TEXT.get();
    }

    /** Date and time of a message. */
    public static float getCaptionTextSize() {
        return MESSAGE_DATE.get();
    }

    /** Line spacing of message text, dip (MessageListAdapter applies it with TextSizeHelper.setLineSpacingExtra). */
    public static float getDefaultTextSize() {
        return MESSAGE_SPACING.get();
    }

    //-------------------------------------
    //	Marks (user settings)
    //-------------------------------------

    /** Mark text. */
    public static float getMainTextSize() {
        return MARK_TEXT.get();
    }

    /** Secondary lines of a mark (element name, date, reminder): the mark size scaled as caption to body text. */
    public static float getSecondaryTextSize() {
        float size = MARK_TEXT.get() * TextSizeHelper.captionTextSize / TextSizeHelper.bodyTextSize;
        return Math.max(TextSizeHelper.minTextSize, size);
    }

    //-------------------------------------
    //	Controller of the adjustment screen
    //-------------------------------------

    private final Activity activity;
    private final int type;
    private final FinishListener finishListener;
    // the settings of this screen, with the values being edited
    private final List<Adjuster> adjusters = new ArrayList<Adjuster>();
    private Adjuster contactName, contactCompany, contactGroup;
    private Adjuster textSize, dateSize, lineSpacing;

    private View mainLayout;
    private TextView contactUserName, contactOrgName, contactGroupName;
    private ImageView contactGroupImg;
    private TextView messagesText, messagesDate, marksText;

    public FontSettings(Activity activity, int type, FinishListener finishListener) {
        this.activity = activity;
        this.type = type;
        this.finishListener = finishListener;
        if (type == TYPE_MESSAGES) {
            textSize = add(MESSAGE_TEXT);
            dateSize = add(MESSAGE_DATE);
            lineSpacing = add(MESSAGE_SPACING);
        } else if (type == TYPE_MARKS) {
            textSize = add(MARK_TEXT);
            lineSpacing = add(MARK_SPACING);
        } else {
            contactName = add(CONTACT_NAME);
            contactCompany = add(CONTACT_COMPANY);
            contactGroup = add(CONTACT_GROUP);
        }
    }

    private Adjuster add(Setting setting) {
        Adjuster adjuster = new Adjuster(setting);
        adjusters.add(adjuster);
        return adjuster;
    }

    /**
     * Takes the views of the screen's layout (those of the other types are null) and wires the -/+ buttons,
     * the value fields and the save button. The marks layout passes its -/+ buttons in the messages' places.
     */
    public void bindViews(LinearLayout contactsMainLayout, TextView contactUserName, TextView contactOrgName,
            TextView contactGroupName, ImageView contactGroupImg,
            Button contactUserSizeDecBtn, Button contactUserSizeIncBtn,
            Button contactOrgSizeDecBtn, Button contactOrgSizeIncBtn,
            Button contactGroupSizeDecBtn, Button contactGroupSizeIncBtn,
            LinearLayout messagesMainLayout, LinearLayout messagesMsgLayout,
            TextView messagesText, TextView messagesDate,
            Button messagesTextSizeDecBtn, Button messagesTextSizeIncBtn,
            Button messagesDateSizeDecBtn, Button messagesDateSizeIncBtn,
            Button lineSpacingDecBtn, Button lineSpacingIncBtn,
            LinearLayout marksMainLayout, TextView marksText, Button saveBtn, Button defaultsBtn,
            EditText contactUserSizeValue, EditText contactOrgSizeValue, EditText contactGroupSizeValue,
            EditText messagesTextSizeValue, EditText messagesDateSizeValue, EditText lineSpacingValue,
            EditText marksTextSizeValue, EditText marksLineSpacingValue) {
        this.contactUserName = contactUserName;
        this.contactOrgName = contactOrgName;
        this.contactGroupName = contactGroupName;
        this.contactGroupImg = contactGroupImg;
        this.messagesText = messagesText;
        this.messagesDate = messagesDate;
        this.marksText = marksText;

        if (type == TYPE_MESSAGES) {
            mainLayout = messagesMainLayout;
            textSize.bind(messagesTextSizeDecBtn, messagesTextSizeIncBtn, messagesTextSizeValue);
            dateSize.bind(messagesDateSizeDecBtn, messagesDateSizeIncBtn, messagesDateSizeValue);
            lineSpacing.bind(lineSpacingDecBtn, lineSpacingIncBtn, lineSpacingValue);
        } else if (type == TYPE_MARKS) {
            mainLayout = marksMainLayout;
            textSize.bind(messagesTextSizeDecBtn, messagesTextSizeIncBtn, marksTextSizeValue);
            lineSpacing.bind(lineSpacingDecBtn, lineSpacingIncBtn, marksLineSpacingValue);
        } else {
            mainLayout = contactsMainLayout;
            contactName.bind(contactUserSizeDecBtn, contactUserSizeIncBtn, contactUserSizeValue);
            contactCompany.bind(contactOrgSizeDecBtn, contactOrgSizeIncBtn, contactOrgSizeValue);
            contactGroup.bind(contactGroupSizeDecBtn, contactGroupSizeIncBtn, contactGroupSizeValue);
        }

        // the preview texts keep the font they have in the lists
        if (mainLayout != null)
            TextSizeHelper.applyTypeface(mainLayout, activity);

        if (saveBtn != null) {
            TextSizeHelper.styleControl(saveBtn);
            saveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    save();
                    finish();
                }
            });
        }
        if (defaultsBtn != null) {
            TextSizeHelper.styleControl(defaultsBtn);
            defaultsBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (Adjuster adjuster : adjusters)
                        adjuster.value = adjuster.setting.def;
                    updateViews();
                }
            });
        }

        updateViews();
    }

    public void onStart() {
        updateViews();
    }

    public String getTitle() {
        if (type == TYPE_MESSAGES)
            return "Шрифт сообщений";
        if (type == TYPE_MARKS)
            return "Шрифт пометок";
        return "Шрифт контактов";
    }

    /** Asks whether to save changed values; true when it took the back press over. */
    public boolean handleBackPressed() {
        if (!isModified() || activity == null || activity.isFinishing())
            return false;
        new AlertDialog.Builder(activity)
                .setTitle(getTitle())
                .setMessage("Сохранить изменения?")
                .setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        save();
                        finish();
                    }
                })
                .setNegativeButton("Не сохранять", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNeutralButton("Отмена", null)
                .show();
        return true;
    }

    private boolean isModified() {
        for (Adjuster adjuster : adjusters) {
            if (adjuster.value != adjuster.setting.get())
                return true;
        }
        return false;
    }

    private void save() {
        for (Adjuster adjuster : adjusters)
            adjuster.setting.put(adjuster.value);
    }

    private void finish() {
        if (finishListener != null)
            finishListener.onFinish();
    }

    // Value fields and preview from the values being edited
    private void updateViews() {
        for (Adjuster adjuster : adjusters)
            adjuster.showValue();
        updatePreview();
    }

    private void updatePreview() {
        if (type == TYPE_MESSAGES) {
            TextSizeHelper.setTextSizeDip(messagesText, textSize.value);
            TextSizeHelper.setLineSpacingExtra(messagesText, TextSizeHelper.toPixels(lineSpacing.value, activity), true);
            TextSizeHelper.setTextSizeDip(messagesDate, dateSize.value);
        } else if (type == TYPE_MARKS) {
            TextSizeHelper.setTextSizeDip(marksText, textSize.value);
            TextSizeHelper.setLineSpacingExtra(marksText, TextSizeHelper.toPixels(lineSpacing.value, activity), true);
        } else {
            TextSizeHelper.setTextSizeDip(contactUserName, contactName.value);
            TextSizeHelper.setTextSizeDip(contactOrgName, contactCompany.value);
            TextSizeHelper.setTextSizeDip(contactGroupName, contactGroup.value);
            if (contactGroupImg != null) {
                int iconSize = (int) TextSizeHelper.toPixels(contactGroup.value * ICON_TO_TEXT, activity);
                TextSizeHelper.setImageSize(contactGroupImg, iconSize, iconSize);
            }
        }
    }

    // One setting on the screen: its -/+ buttons and its value field
    private final class Adjuster implements View.OnClickListener, TextWatcher {
        final Setting setting;
        float value;
        private Button decButton, incButton;
        private EditText valueField;
        private boolean ignoreChange = false;

        Adjuster(Setting setting) {
            this.setting = setting;
            this.value = setting.get();
        }

        void bind(Button decButton, Button incButton, EditText valueField) {
            this.decButton = decButton;
            this.incButton = incButton;
            this.valueField = valueField;
            if (decButton != null) {
                TextSizeHelper.styleControl(decButton);
                decButton.setOnClickListener(this);
            }
            if (incButton != null) {
                TextSizeHelper.styleControl(incButton);
                incButton.setOnClickListener(this);
            }
            if (valueField != null) {
                TextSizeHelper.styleControl(valueField);
                valueField.addTextChangedListener(this);
            }
        }

        void showValue() {
            if (valueField == null)
                return;
            ignoreChange = true;
            try {
                valueField.setText(formatValue(value));
            } finally {
                ignoreChange = false;
            }
        }

        @Override
        public void onClick(View v) {
            float next = value;
            if (v == decButton)
                next -= STEP;
            else if (v == incButton)
                next += STEP;
            // steps stay on tenths whatever was typed before
            value = setting.clamp(Math.round(next * 10.0F) / 10.0F);
            showValue();
            updatePreview();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (ignoreChange)
                return;
            // a value being typed may pass out of range ("1" on the way to "14"): only values in range count
            float typed = parseValue(s.toString(), Float.NaN);
            if (!Float.isNaN(typed) && typed >= setting.min && typed <= setting.max) {
                value = typed;
                updatePreview();
            }
        }
    }

    // One stored setting: key in SECTION, default and allowed range
    private static final class Setting {
        final String key;
        final float def;
        final float min;
        final float max;

        Setting(String key, float def, float min, float max) {
            this.key = key;
            this.def = def;
            this.min = min;
            this.max = max;
        }

        float get() {
            return clamp(parseValue(PreferenceStore.getString(SECTION, key, null, true), def));
        }

        void put(float value) {
            PreferenceStore.putFloat(SECTION, key, clamp(value), true);
        }

        float clamp(float value) {
            return value < min ? min : value > max ? max : value;
        }
    }

    private static float parseValue(String text, float def) {
        if (text == null)
            return def;
        try {
            float value = Float.parseFloat(text.trim().replace(',', '.'));
            return Float.isNaN(value) || Float.isInfinite(value) ? def : value;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static String formatValue(float value) {
        if (value == (int) value)
            return String.valueOf((int) value);
        return String.format(Locale.US, "%.1f", value);
    }
}
