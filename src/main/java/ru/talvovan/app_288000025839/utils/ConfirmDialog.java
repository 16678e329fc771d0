package ru.talvovan.app_288000025839.utils;

import android.graphics.Color;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The description of a confirmation dialog that DialogActivity.showDialog shows: its caption, text, buttons
 * (result code to title, in the order given) and whether it offers "do not show again" (kept in PreferenceStore).
 */
public class ConfirmDialog {

    /** Result codes of the buttons; -1 is also the result when the dialog is closed or cancelled. */
    public static final int BUTTON_OK = 1;
    public static final int BUTTON_YES = 2;
    public static final int BUTTON_CANCEL = -1;
    public static final int BUTTON_NO = -3;

    /** Called with the code of the button pressed, or -1 when the dialog was closed without an answer. */
    public interface ConfirmCallback {
        void onResult(ConfirmDialog dialog, int result);
    }

    public String caption;
    public String message;

    // result code -> title, in the order the buttons are shown
    private final LinkedHashMap<Integer, String> buttons = new LinkedHashMap<>();

    private boolean rememberChoice = false;
    private String prefsSection = null;
    private String prefsKey = null;

    public ConfirmDialog(String caption, String message, int button1, int button2) {
        this.caption = caption;
        this.message = message;
        addButton(button1);
        addButton(button2);
    }

    public ConfirmDialog(String caption, String message, int button1, int button2, int button3) {
        this(caption, message, button1, button2);
        addButton(button3);
    }

    private void addButton(int code) {
        buttons.put(code, defaultTitle(code));
    }

    /** The title a button has unless setButtonTitle changes it. */
    public static String defaultTitle(int code) {
        switch (code) {
            case BUTTON_OK: return "OK";
            case BUTTON_YES: return "Да";
            case BUTTON_NO: return "Нет";
            case BUTTON_CANCEL: return "Отмена";
            default: return String.valueOf(code);
        }
    }

    /** The background colour of a button: positive green, negative red, cancel grey. */
    public static int getButtonColor(Integer code) {
        if (code == null) return Color.parseColor("#9E9E9E");
        switch (code) {
            case BUTTON_OK:
            case BUTTON_YES: return Color.parseColor("#4CAF50");
            case BUTTON_NO: return Color.parseColor("#E53935");
            default: return Color.parseColor("#9E9E9E");
        }
    }

    /** The buttons (result code to title) in the order they are shown. */
    public HashMap<Integer, String> getButtons() {
        return buttons;
    }

    /** Renames a button of the dialog; a code the dialog does not have adds a button. */
    public void setButtonTitle(int code, String title) {
        buttons.put(code, title != null ? title : defaultTitle(code));
    }

    /** Whether the dialog shows the "do not show again" check box. */
    public boolean hasDoNotShowAgain() {
        return rememberChoice && prefsSection != null && prefsKey != null;
    }

    public void setRememberChoice(boolean rememberChoice) {
        this.rememberChoice = rememberChoice;
    }

    /** PreferenceStore section of the "show this dialog" flag. */
    public String getSettingsSection() {
        return prefsSection;
    }

    /** PreferenceStore key of the "show this dialog" flag. */
    public String getSettingsKey() {
        return prefsKey;
    }

    public void setPrefsSection(String section) {
        this.prefsSection = section;
    }

    public void setPrefsKey(String key) {
        this.prefsKey = key;
    }

    @Override
    public String toString() {
        return String.format("ConfirmDialog(\"%s\", \"%s\", %s)", caption, message, buttons.keySet());
    }
}
