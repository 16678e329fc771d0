/*
 * Provides a developer screen for trying system fonts, text sizes and line spacing on an editable
 * sample text, with buttons that open other diagnostic screens and, in debug builds, wipe the
 * database. The chosen font name, size in sp and extra line spacing are kept in fields.
 * loadSettings fills them from the "fonttests" preferences, and updateFontViews fills any gaps
 * from the current-font label and mirrors the values into the edit boxes. applyFontToSample then
 * pushes them onto the sample field. Watchers and buttons change the fields and reapply them, and
 * ignore flags stop programmatic setText calls from being read back as user input.
 */
package ru.talvovan.app_288000025839;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.db.Database;

import app.io.StringUtils;

import app.job.AppLog;

import app.ui.ConnectivityState;
import app.ui.ExtrasHelper;
import app.ui.Log2;
import app.ui.PreferenceStore;
import app.ui.ResourceUtils;
import app.ui.TextSizeHelper;
import app.ui.WebErrorUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.talvovan.app_288000025839.utils.ConfirmDialog;

public class FontTestActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Static, so every instance shares it; loadSystemFontNames clears and refills it in place, and
     * the chooser's adapter wraps this same list object.
     */
    private static List<String> fontNames = new ArrayList<String>();

    private TextView currentFontNameView;
    private Button setFontButton, setDefFontButton, incSizeButton, decSizeButton;
    private EditText fontSizeEdit;
    private TextView lineSpacingCaption;
    private EditText lineSpacingEdit;
    private Button incLineSpacingButton, decLineSpacingButton;
    private EditText sampleTextField;
    private TextView dpiWidthView;

    private LinearLayout updateLayout;
    private Button updateButton;

    /**
     * A null name or "unknown" means no usable name, and updateFontViews then derives one from the
     * label's typeface.
     */
    private String fontName = null;
    /**
     * Size in sp; zero or less means unset, and updateFontViews then takes the label's current
     * size.
     */
    private float fontSize = 0;
    private float lineSpacing = 0;
    /**
     * Set just before a programmatic setText on fontSizeEdit so its watcher swallows that one
     * change instead of reparsing it.
     */
    private boolean ignoreSizeChange = false;

    /**
     * Same one-shot guard as ignoreSizeChange, for lineSpacingEdit.
     */
    private boolean ignoreSpacingChange = false;
    /**
     * Set when no spacing was stored, so the next updateFontViews copies the label's own extra
     * spacing.
     */
    private boolean resetLineSpacing = false;

    private boolean containsFontName(String name) {
        return indexOfFontName(name) >= 0;
    }

    /**
     * Reloads the font list before every lookup, so the index refers to the list's current order;
     * a null name skips the reload and gives -1.
     */
    private int indexOfFontName(String name) {
        int result = -1;
        if (name != null) {
            loadSystemFontNames();
            result = fontNames.indexOf(name);
        }
        return result;
    }

    /**
     * Returns the key of the first map entry whose typeface equals the given one. A null face, no
     * match, or any reflection failure (which is logged) all give "unknown".
     */
    private String findFontName(Typeface fontFace) {
        String result = "unknown";
        if (fontFace != null) {
            try {
                Typeface defFace = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);

                // the system font map is private, so it is read via reflection
                Field fontsField = Typeface.class.getDeclaredField("sSystemFontMap");
                fontsField.setAccessible(true);
                Map<String, Typeface> fonts = (Map<String, Typeface>)fontsField.get(defFace);

                for (Map.Entry<String, Typeface> entry : fonts.entrySet()) {
                    if (entry.getValue().equals(fontFace)) {
                        result = entry.getKey();
                        break;
                    }
                }
            }
            catch (Exception e) {
                Log2.logException(e);
            }
        }
        return result;
    }

    /**
     * The list is cleared first, so if reflection fails it is left empty or holding only the names
     * added before the failure, and lookups then find no index.
     */
    private void loadSystemFontNames() {
        fontNames.clear();
        try {
            Typeface defFace = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);

            Field fontsField = Typeface.class.getDeclaredField("sSystemFontMap");
            fontsField.setAccessible(true);
            Map<String, Typeface> fonts = (Map<String, Typeface>)fontsField.get(defFace);

            for (Map.Entry<String, Typeface> entry : fonts.entrySet()) {
                fontNames.add(entry.getKey());
            }
        }
        catch (Exception e) {
            Log2.logException(e);
        }
    }

    /**
     * Builds a line such as "DPI=..., SD=..., w=1080 px, h=1920 px" from the density, the scaled
     * density and the x and y of getScreenSize.
     */
    private void updateDpiInfo() {
        if (dpiWidthView != null) {
            String dpiPart = String.format("DPI=%s", String.valueOf(ResourceUtils.getDensityDpi()));
            String sdPart = String.format(", SD=%s", String.valueOf(ResourceUtils.getScaledDensity()));

            Point dpSize = getScreenSize();
            int width = dpSize.x, height = dpSize.y;
            String sizePart = String.format(", w=%d px, h=%d px", width, height);

            dpiWidthView.setText(dpiPart + sdPart + sizePart);
        }
    }

    /**
     * Fills missing values from the current-font label, then shows the name. valuesChanged also
     * rewrites both edit boxes, raising the ignore flags first so their watchers skip those
     * writes. Callers pass false when a box already holds what the user typed, so that text is not
     * overwritten.
     */
    private void updateFontViews(boolean valuesChanged) {
        if (currentFontNameView != null) {
            if (!containsFontName(fontName))
                fontName = findFontName(currentFontNameView.getTypeface());
            if (fontSize <= 0)
                fontSize = TextSizeHelper.pxToSp(currentFontNameView.getTextSize(), this);

            if (resetLineSpacing) {
                resetLineSpacing = false;
                // getLineSpacingExtra exists only from API 16, so on older systems the spacing
                // keeps the value loadSettings parsed.
                if (AppLog.isSdkAtLeast(16))
                    lineSpacing = currentFontNameView.getLineSpacingExtra();
            }
        }

        if (currentFontNameView != null)
            currentFontNameView.setText(fontName);
        if (fontSizeEdit != null && valuesChanged) {
            ignoreSizeChange = true;
            fontSizeEdit.setText((String.valueOf(fontSize)));
        }
        if (lineSpacingEdit != null && valuesChanged) {
            ignoreSpacingChange = true;
            lineSpacingEdit.setText((String.valueOf(lineSpacing)));
        }
    }

    private void loadSettings() {
        // Raised before the fields change; updateFontViews(true) raises it again right before
        // writing the size box.
        ignoreSizeChange = true;
        fontName = PreferenceStore.getString("fonttests",
                "fonttests_name", "", true);
        // An empty stored name becomes null, so updateFontViews replaces it with the label's font
        // name.
        if (fontName.length() == 0)
            fontName = null;
        // A missing or unparsable size gives -1, which updateFontViews treats as unset and
        // replaces with the label's size converted from px to sp.
        fontSize = StringUtils.parseFloat(PreferenceStore.getString("fonttests",
                "fonttests_spsize", "", true), -1);

        String lineSpacingSize = PreferenceStore.getString("fonttests",
                "fonttests_linespacingsize", "", true);
        // Blank stored spacing is marked for reset, so the label's own extra spacing is used
        // instead of the parsed 0.
        resetLineSpacing = lineSpacingSize.trim().length() == 0;
        lineSpacing = StringUtils.parseFloat(lineSpacingSize, 0);
        updateFontViews(true);

        String initText = PreferenceStore.getString("fonttests",
                "fonttests_text", "Test text", true);
        if (sampleTextField != null)
            sampleTextField.setText(initText);
    }

    private void saveSettings() {
        PreferenceStore.putString("fonttests",
                "fonttests_name", StringUtils.valueOrDefault(fontName, ""), true);
        PreferenceStore.putFloat("fonttests",
                "fonttests_spsize", fontSize, true);
        PreferenceStore.putFloat("fonttests",
                "fonttests_linespacingsize", lineSpacing, true);

        PreferenceStore.putString("fonttests",
                "fonttests_text",
                sampleTextField != null ? sampleTextField.getText().toString() : "", true);
    }

    private void applyFontToSample() {
        if (sampleTextField != null) {
            // Typeface.create with a null family name gives the default family.
            Typeface fontFace = Typeface.create(fontName, Typeface.NORMAL);
            sampleTextField.setTypeface(fontFace);
            TextSizeHelper.setTextSizeSp(sampleTextField, fontSize);
            TextSizeHelper.setLineSpacing(sampleTextField, lineSpacing);
        }
    }

    /**
     * Shows a single-choice list over the shared font list with the current font pre-checked.
     * indexOfFontName returns -1 for a name that is not in the list, so no item is checked.
     */
    private void showFontChooser(final Activity activity) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle("Выбрать шрифт");
        alert.setNegativeButton("Отмена", null);

        loadSystemFontNames();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_singlechoice, fontNames);
        int index = indexOfFontName(fontName);

        alert.setSingleChoiceItems(adapter, index, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {
                // Picking an item stores its name and refreshes only the label, because size and
                // spacing are unchanged. It then restyles the sample and closes the dialog,
                // ignoring any errors from dismiss.
                if (index >= 0) {
                    fontName = fontNames.get(index);
                    updateFontViews(false);
                    applyFontToSample();
                }
                try {
                    dialog.dismiss();
                }
                catch (Exception ignored) { }
            }
        });
        alert.show();
    }

    @Override
    public void applyTitle() {
        super.applyTitle();
        setActionBarTitle(StringUtils.getResString(this, R.string.action_font_tests));
        applyActionBar();
    }

    /**
     * Any non-negative ConnectivityState counts as connected and shows the update row; a negative
     * state hides it.
     */
    public void updateLayoutVisibility() {
        int connectivity = ConnectivityState.getState();
        boolean isConnected = connectivity >= 0;

        if (updateLayout != null)
            updateLayout.setVisibility(isConnected ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class gets the message first and a message it handles returns true. Otherwise
        // the what 3 / arg1 7 case refreshes the update row, and the method still returns false.
        if (!super.handleMessage(msg)) {
            if (msg.what == 3 &&
                    msg.arg1 == 7)
            {
                updateLayoutVisibility();
            }
        }
        else
            return true;
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results without an Intent are dropped before any extras are read.
        if (data == null)
            return;

        if (requestCode == 10 &&
                resultCode == Activity.RESULT_OK)
        {
            String selected = ExtrasHelper.getStringExtraOrDefault(data, "chosen_item_fragment", "");
            if (selected.startsWith("base_activity_")) {
                selected = selected.replace("base_activity_", "");
                if (selected.equals("font_test")) {
                    ;
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Refreshes the DPI line so the width and height shown follow rotation and other
        // configuration changes.
        updateDpiInfo();
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_font_tests);

        currentFontNameView = (TextView)findViewById(R.id.activityFontTestCurrFontName);
        dpiWidthView = (TextView)findViewById(R.id.activityFontTestsDPIWidthTextView);

        TextSizeHelper.styleLabel(currentFontNameView);
        TextSizeHelper.styleLabel(dpiWidthView);
        TextSizeHelper.styleLabel(findViewById(R.id.activityFontTestFontNameCaption));
        TextSizeHelper.styleLabel(findViewById(R.id.activityFontTestFontSizeCaption));
        fontSizeEdit = (EditText)findViewById(R.id.activityFontTestFontSizeValue);
        TextSizeHelper.styleLabel(fontSizeEdit);
        setFontButton = (Button)findViewById(R.id.activityFontTestSetFontBtn);
        TextSizeHelper.styleControl(setFontButton);
        setDefFontButton = (Button)findViewById(R.id.activityFontTestSetDefFontBtn);
        TextSizeHelper.styleControl(setDefFontButton);
        incSizeButton = (Button)findViewById(R.id.activityFontTestIncSizeBtn);
        TextSizeHelper.styleControl(incSizeButton);
        decSizeButton = (Button)findViewById(R.id.activityFontTestDecSizeBtn);
        TextSizeHelper.styleControl(decSizeButton);
        lineSpacingCaption = (TextView)findViewById(R.id.activityFontTestLineSpacingCaption);
        TextSizeHelper.styleLabel(lineSpacingCaption);
        lineSpacingEdit = (EditText)findViewById(R.id.activityFontTestLineSpacingValue);
        TextSizeHelper.styleControl(lineSpacingEdit);
        incLineSpacingButton = (Button)findViewById(R.id.activityFontTestIncLineSpacingBtn);
        TextSizeHelper.styleControl(incLineSpacingButton);
        decLineSpacingButton = (Button)findViewById(R.id.activityFontTestDecLineSpacingBtn);
        TextSizeHelper.styleControl(decLineSpacingButton);

        Button vmgButton = (Button)findViewById(R.id.activityFontTestVMG);
        TextSizeHelper.styleControl(vmgButton);
        vmgButton.setOnClickListener(this);
        Button iniButton = (Button)findViewById(R.id.activityFontTestINI);
        TextSizeHelper.styleControl(iniButton);
        iniButton.setOnClickListener(this);
        Button showDBButton = (Button)findViewById(R.id.activityFontTestShowDB);
        TextSizeHelper.styleControl(showDBButton);
        showDBButton.setOnClickListener(this);
        Button clearDBButton = (Button)findViewById(R.id.activityFontTestClearDB);
        TextSizeHelper.styleControl(clearDBButton);
        clearDBButton.setOnClickListener(this);
        // The database-clear button is shown only when AppLog.isDebug() is true.
        clearDBButton.setVisibility(AppLog.isDebug() ? View.VISIBLE : View.GONE);

        updateLayout = (LinearLayout)findViewById(R.id.activityFontTestUpdateLayout);
        updateButton = (Button)findViewById(R.id.activityFontTestUpdate);
        TextSizeHelper.styleControl(updateButton);
        // Starts hidden; onStart and onResume then set its real visibility from the connectivity
        // state.
        updateLayout.setVisibility(View.GONE);

        setFontButton.setOnClickListener(this);
        setDefFontButton.setOnClickListener(this);
        incSizeButton.setOnClickListener(this);
        decSizeButton.setOnClickListener(this);
        incLineSpacingButton.setOnClickListener(this);
        decLineSpacingButton.setOnClickListener(this);
        updateButton.setOnClickListener(this);

        sampleTextField = (EditText)findViewById(R.id.activityFontTestText);
        TextSizeHelper.styleControl(sampleTextField);
        NinePatchDrawable patchDrawable2 = (NinePatchDrawable)ResourceUtils.getDrawable(this, R.drawable.msg_bg_in);
        WebErrorUtils.setBackground(sampleTextField, patchDrawable2);
        // ScrollingMovementMethod lets the sample field scroll text longer than its height.
        sampleTextField.setMovementMethod(new ScrollingMovementMethod());

        fontSizeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                if (ignoreSizeChange)
                    ignoreSizeChange = false;
                else {
                    // Text that fails to parse gives -1. Any value of zero or less becomes 1 and
                    // is written back (recall is true), so typing "0" leaves fontSize at 1 and the
                    // box showing "1.0".
                    fontSize = StringUtils.parseFloat(s.toString(), -1);
                    boolean recall = fontSize <= 0;
                    if (recall)
                        fontSize = 1;
                    updateFontViews(recall);

                    applyFontToSample();
                }
            }
        });

        lineSpacingEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                if (ignoreSpacingChange) {
                    ignoreSpacingChange = false;
                } else {
                    // Unparsable spacing falls back to 0. The box is not rewritten, so the user's
                    // text stays as typed.
                    lineSpacing = StringUtils.parseFloat(s.toString(), 0);
                    updateFontViews(false);

                    applyFontToSample();
                }
            }
        });

        // The settings must be loaded before applyFontToSample, which reads the fields they fill.
        loadSettings();
        applyFontToSample();
        updateDpiInfo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on both pause and stop; onStart and onResume both reload, so the values survive
        // leaving and returning to the screen.
        saveSettings();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadSettings();
        updateLayoutVisibility();
    }

    @Override
    public void onStart ()  {
        super.onStart();
        loadSettings();
        updateLayoutVisibility();
    }

    @Override
    public void onStop() {
        super.onStop();
        saveSettings();
    }

    @Override
    public void onClick(View view) {
        Intent nextIntent;
        switch (view.getId()) {
            case R.id.activityFontTestSetFontBtn:
                showFontChooser(this);
                break;
            case R.id.activityFontTestSetDefFontBtn:
                // Resets the sample's font through TextSizeHelper, then sets the name to
                // "unknown". updateFontViews then replaces that with the label's typeface name,
                // which applyFontToSample applies.
                TextSizeHelper.resetFont(sampleTextField, this);
                fontName = "unknown";
                updateFontViews(false);
                applyFontToSample();
                break;
            case R.id.activityFontTestIncSizeBtn:
                if (fontSizeEdit != null) {
                    // No ignore flag is raised, so the size watcher reparses the new text and
                    // applies it; 14.0 becomes 15.0 and the sample redraws at 15 sp.
                    fontSize += 1;
                    fontSizeEdit.setText(String.valueOf(fontSize));
                }
                break;
            case R.id.activityFontTestDecSizeBtn:
                // Decrements only while the size is above 1.
                if (fontSizeEdit != null && fontSize > 1) {
                    fontSize -= 1;
                    fontSizeEdit.setText(String.valueOf(fontSize));
                }
                break;
            case R.id.activityFontTestIncLineSpacingBtn:
                if (lineSpacingEdit != null) {
                    // Moves in steps of 0.1. As with size, the spacing watcher rereads the written
                    // text and applies it.
                    lineSpacing += 0.1f;
                    lineSpacingEdit.setText(String.valueOf(lineSpacing));
                }
                break;
            case R.id.activityFontTestDecLineSpacingBtn:
                if (lineSpacingEdit != null) {
                    // There is no lower bound here, so repeated presses can make the spacing
                    // negative.
                    lineSpacing -= 0.1f;
                    lineSpacingEdit.setText(String.valueOf(lineSpacing));
                }
                break;
            case R.id.activityFontTestINI:
                nextIntent = new Intent (this, IniContentsActivity.class);
                startActivityLogged(this, nextIntent, "fta:ini");
                break;
            case R.id.activityFontTestShowDB:
                nextIntent = new Intent (this, AndroidDatabaseManager.class);
                startActivityLogged(this, nextIntent, "fta:db");
                break;
            case R.id.activityFontTestVMG:
                nextIntent = new Intent (this, VMGDemoActivity.class);
                startActivityLogged(this, nextIntent, "fta:vmg");
                break;
            case R.id.activityFontTestClearDB:
                // The dialog is given the codes 2 and -3. Only result 2 clears all data, and the
                // process then ends with System.exit(0).
                ConfirmDialog confirm = new ConfirmDialog("База данных", "Удалить все данные из базы данных?",
                        2, -3);
                DialogActivity.showDialog(this, confirm, new ConfirmDialog.ConfirmCallback() {
                    @Override
                    public void onResult(ConfirmDialog dialog, int resultCode) {
                        if (resultCode == 2) {
                            Database.clearAll();
                            System.exit(0);
                        }
                    }
                }, false);
                break;
        }
    }

    @Override
    public String getScreenName() {
        return "FontTestActivity";
    }
}
