/*
 * Runs an editor form for start-page settings inside a host activity: a title with an icon, name
 * and URL fields, option checkboxes, a home-page mode (own page, URL or service), a start-page
 * spinner, an optional background image, a text colour and a reorderable list of caption/URL link
 * rows. bindViews must run first, because it stores every widget and then calls setupViews, which
 * styles the widgets, wires listeners and fills both spinners; resetForm then loads the default
 * values, at most once. Leaving goes through saveSettings, which runs validate and collectSettings
 * and asks for confirmation, then starts SaveSettingsTask to upload any background image and post
 * the fields. LoadBackgroundTask builds the page background off the UI thread from the shared
 * fields cachedBackground, backgroundDrawable and backgroundKey. The busy flag mutes click
 * listeners during a reset, and the sending flag blocks a second submission while one is in
 * flight.
 */
package app.filemenu;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import app.contacts.Element;
import app.contacts.HomePage;
import app.db.AccessControl;
import app.io.StringUtils;
import app.job.AppLog;
import app.job.Session;
import app.ui.BaseTask;
import app.ui.ColorPicker;
import app.ui.DisplayUtils;
import app.ui.ImageLoader;
import app.ui.Log2;
import app.ui.NewsParser;
import app.ui.PickedImages;
import app.ui.ResourceLookup;
import app.ui.ResourceUtils;
import app.ui.ScrollHelper;
import app.ui.ServerUrls;
import app.ui.TaskQueueThread;
import app.ui.TextSizeHelper;
import app.ui.UserAgentHelper;
import app.ui.WebErrorUtils;

import org.json.JSONException;
import org.json.JSONObject;

import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.DialogActivity;
import ru.talvovan.app_288000025839.R;
import ru.talvovan.app_288000025839.utils.CameraUtils;
import ru.talvovan.app_288000025839.utils.ConfirmDialog;

public class StartPageEditor {

    /**
     * Tag used for every log call in this class; it is also handed to the camera and gallery
     * helpers.
     */
    private static final String LOG_TAG = "EditAdmSPContr";

    /**
     * Request code handed to the gallery picker; getPickerRequest maps a result carrying this code
     * back to picker kind 1.
     */
    private static final int CHOOSE_PICTURE_ACTION = 115;

    /**
     * Set at the very end of resetForm; once true, later resets return at once, so the defaults
     * are applied at most once per instance.
     */
    private boolean resetDone = false;

    /**
     * Activity given to bindViews; it is used to inflate rows and show toasts and dialogs, and
     * both tasks check it to decide whether to keep going.
     */
    private BaseActivity host = null;
    private ScrollView scrollView = null;
    private LinearLayout contentLayout = null;
    private LinearLayout headerLayout = null;
    private ImageView iconView = null;
    private TextView titleView = null;

    private LinearLayout titleRow = null;
    private EditText nameEdit = null;
    private LinearLayout nameRow = null;
    private TextView nameLabel = null;
    private LinearLayout urlRow = null;
    private EditText urlEdit = null;
    private LinearLayout checkRow = null;
    private CheckBox featureCheck = null;
    private CheckBox notifyCheck = null;
    private CheckBox homePageCheck = null;
    private LinearLayout homePageOptionsRow = null;
    private TextView homePageLabel = null;
    private RadioGroup modeGroup = null;
    private RadioButton ownPageRadio = null;
    private RadioButton urlRadio = null;
    private LinearLayout urlLayout = null;
    private TextView urlHint = null;
    private LinearLayout serviceRow = null;
    private EditText homeUrlEdit = null;
    private RadioButton serviceRadio = null;
    private LinearLayout serviceSpinnerLayout = null;
    private TextView serviceLabel = null;
    private LinearLayout startLayout = null;
    private Spinner serviceSpinner = null;
    private ImageView serviceSpinnerButton = null;

    private LinearLayout serviceSpinnerRow = null;
    private TextView serviceSpinnerCaption = null;
    private LinearLayout pageSpinnerRow = null;
    private Spinner pageSpinner = null;
    private ImageView pageSpinnerButton = null;
    LinearLayout pageCaptionLayout = null;
    TextView pageCaptionLabel = null;
    LinearLayout attachRow = null;
    TextView attachLabel = null;
    LinearLayout bgImageRow = null;
    ImageView bgImageClear = null;
    private LinearLayout checkedRow = null;
    private TextView checkedLabel = null;
    private LinearLayout colorRow = null;
    private TextView colorValue = null;

    private LinearLayout urlsContainer = null;
    private LinearLayout addUrlRow = null;
    private LinearLayout addUrlButtonRow = null;
    private TextView addUrlButton = null;

    /**
     * Stays -1 until the first link row is measured. After that, the measured height of the
     * caption edit sizes the up, down and delete buttons of every later row as squares.
     */
    private int rowHeight = -1;

    /**
     * Starting text colour for labels, checkboxes and radios, applied in setupViews and again for
     * the edit fields in resetForm.
     */
    public static int defaultTextColor = Color.parseColor("#000000");
    /**
     * Image key that LoadBackgroundTask passes to ImageLoader when no picked drawable exists;
     * handleMessage compares incoming keys against it.
     */
    private String backgroundKey = null;
    /**
     * Image picked by the user from the camera or gallery. It wins over backgroundKey when the
     * background is built, and the clear button drops it.
     */
    private BitmapDrawable backgroundDrawable = null;
    /**
     * Last background applied to the scroll view, already sized; prepareBackground reuses it
     * unchanged, so it must be nulled before loadBackground for any change to show.
     */
    private Drawable cachedBackground = null;
    /**
     * Colour chosen in the colour picker; applyTextColor pushes it to the labels.
     */
    private int textColor = defaultTextColor;


    /**
     * Backing list of the service spinner adapter. It is only changed in place (clear/addAll) so
     * the adapter keeps seeing the same object, and spinner positions index into it.
     */
    private ArrayList<Element> serviceItems = new ArrayList<Element>();
    /**
     * Five fixed page captions appended in setupViews; position 0 is enabled only while the
     * home-page checkbox is checked.
     */
    private ArrayList<String> pageItems = new ArrayList<String>();


    /**
     * Kept so reloadServices can call notifyDataSetChanged after refilling serviceItems.
     */
    private ArrayAdapter serviceAdapter = null;

    /**
     * True while resetForm runs; the mode listeners and spinner buttons ignore clicks while it is
     * set.
     */
    private boolean busy = false;
    /**
     * Set by SaveSettingsTask.onPreExecute and cleared in its onPostExecute; saveSettings refuses
     * to start another save while it is true.
     */
    private boolean sending = false;

    /**
     * Inflates one link row, fills it from urlEntry (blank when urlEntry is null), wires its up,
     * down and delete buttons and appends it to urlsContainer. Returns false without adding
     * anything when both urlEntry is null and add is false, when no container is bound, or when
     * the host is not active; for example addUrlRow(null, true) appends a blank row.
     */
    private boolean addUrlRow(HomePage.UrlEntry urlEntry, boolean add) {
        if ((urlEntry == null) && (!add)) {
            return false;
        }

        if (urlsContainer == null) {
            return false;
        }

        if (!BaseActivity.isActive(host)) {
            return false;
        }

        View v = BaseActivity.getInflater(host).inflate(R.layout.startpage_edit_url_layout, null);

        String caption = "";
        String url = "";

        if (urlEntry != null) {
            caption = StringUtils.nonEmptyOr(urlEntry.caption, "");
            url = StringUtils.nonEmptyOr(urlEntry.url, "");
        }

        // Passing the cached rowHeight lets only the first row pay for measuring; a positive
        // result is stored so later rows get the same button size.
        int rh = bindUrlRow(host, v, caption, url, rowHeight);
        if (rh > 0) {
            rowHeight = rh;
        }

        ImageView btn = (ImageView)v.findViewById(R.id.startpageEditUrlBtnUp);
        if (btn != null) {
            // The row view is stored as the button's tag so that moveUrlRow can tell which row was
            // clicked from the button alone; the same is done for the down and delete buttons.
            btn.setTag(v);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view != null) {
                        moveUrlRow(view, 0); // move up
                    }
                }
            });
        }

        btn = (ImageView)v.findViewById(R.id.startpageEditUrlBtnDown);
        if (btn != null) {
            btn.setTag(v);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view != null) {
                        moveUrlRow(view, 1); // move down
                    }
                }
            });
        }

        btn = (ImageView) v.findViewById(R.id.startpageEditUrlBtnDelete);
        if (btn != null) {
            btn.setTag(v);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view != null) {
                        moveUrlRow(view, -1); // delete
                    }
                }
            });
        }

        // Rows are appended at the end, and the child order of urlsContainer is the order of the
        // links.
        urlsContainer.addView(v);

        return true;
    }

    /**
     * Fills the caption and URL edits of a link row and sizes its three buttons as rh×rh squares.
     * When rowSize is negative it measures the caption edit with WRAP_CONTENT specs to get rh. It
     * returns the height it used, -1 for a null view, or the unchanged negative rowSize when the
     * row has no caption edit.
     */
    public static int bindUrlRow(BaseActivity host, View v, String caption, String url, int rowSize) {
        int rh = rowSize;
        if (v == null) {
            return -1;
        }

        EditText editText = (EditText)v.findViewById(R.id.startpageEditUrlUrlCaptionEdit);
        if (editText != null) {
            TextSizeHelper.applyTextStyle(editText, host);

            editText.setBackground(null);
            if (rh < 0) {
                editText.measure(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                rh = editText.getMeasuredHeight();
            }

            editText.setText(caption);
        }

        editText = (EditText)v.findViewById(R.id.startpageEditUrlUrlValueEdit);
        if (editText != null) {
            TextSizeHelper.applyTextStyle(editText, host);

            editText.setBackground(null);
            editText.setText(url);
        }

        // Buttons are resized only for a positive height; if measuring gave 0, they keep the size
        // set by the layout.
        if (rh > 0) {
            ImageView btn = (ImageView)v.findViewById(R.id.startpageEditUrlBtnUp);
            ImageView buttonDown = (ImageView)v.findViewById(R.id.startpageEditUrlBtnDown);
            ImageView buttonDelete = (ImageView)v.findViewById(R.id.startpageEditUrlBtnDelete);
            if (btn != null) {
                ResourceUtils.setFixedSize(btn, rh, rh);
            }

            if (buttonDown != null) {
                ResourceUtils.setFixedSize(buttonDown, rh, rh);
            }

            if (buttonDelete != null) {
                ResourceUtils.setFixedSize(buttonDelete, rh, rh);
            }
        }

        return rh;
    }

    /**
     * Applies textColor to the title, labels, checkboxes and radio buttons; the edit fields keep
     * the colour they were given in resetForm.
     */
    private void applyTextColor() {
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }

        if (nameLabel != null) {
            nameLabel.setTextColor(textColor);
        }

        if (featureCheck != null) {
            featureCheck.setTextColor(textColor);
        }

        if (featureCheck != null) {
            featureCheck.setTextColor(textColor);
        }

        if (notifyCheck != null) {
            notifyCheck.setTextColor(textColor);
        }

        if (homePageCheck != null) {
            homePageCheck.setTextColor(textColor);
        }

        if (homePageLabel != null) {
            homePageLabel.setTextColor(textColor);
        }

        if (ownPageRadio != null) {
            ownPageRadio.setTextColor(textColor);
        }

        if (urlRadio != null) {
            urlRadio.setTextColor(textColor);
        }

        if (urlHint != null) {
            urlRadio.setTextColor(textColor);
        }

        if (serviceRadio != null) {
            serviceRadio.setTextColor(textColor);
        }

        if (serviceLabel != null) {
            serviceLabel.setTextColor(textColor);
        }

        if (serviceSpinnerCaption != null) {
            serviceSpinnerCaption.setTextColor(textColor);
        }

        if (pageCaptionLabel != null) {
            pageCaptionLabel.setTextColor(textColor);
        }

        if (checkedLabel != null) {
            checkedLabel.setTextColor(textColor);
        }
    }

    private void finishActivity() {
        if (host != null) {
            host.finish();
        }
    }

    /**
     * Checks the form before saving. With the home-page box checked, URL mode needs a non-empty
     * home URL and service mode needs a spinner selection inside serviceItems. Then every link row
     * must have both caption and URL filled or both empty. The first failure posts a toast and a
     * scroll to the offending widget on the UI thread and returns false.
     */
    private boolean validate() {
        if ((homePageCheck != null) && (homePageCheck.isChecked())) {
            if ((urlRadio != null) && (urlRadio.isChecked()) && (homeUrlEdit != null)) {
                if (StringUtils.isEmpty(homeUrlEdit.getText().toString())) {
                    BaseActivity.runOnUi(host, new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(host, "Введите URL домашней страницы", Toast.LENGTH_LONG).show();
                            ScrollHelper.scrollToView(scrollView, urlRadio);
                        }
                    });
                    return false;
                }
            }
            if ((serviceRadio != null) && (serviceRadio.isChecked()) && (serviceSpinner != null)) {
                final int nSel = serviceSpinner.getSelectedItemPosition();
                // Fails for -1 (nothing selected) and for a position past the end, which can
                // happen when the list shrinks.
                if ((nSel < 0) || (nSel > serviceItems.size() - 1)) {
                    BaseActivity.runOnUi(host, new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(host, "Выберите стартовый сервис", Toast.LENGTH_LONG).show();
                            ScrollHelper.scrollToView(scrollView, serviceRadio);
                        }
                    });
                    return false;
                }
            }
        }

        if (urlsContainer == null) {
            return true;
        }

        // Link rows are checked in display order, so the toast always points at the topmost bad
        // row.
        for (int i = 0; i < urlsContainer.getChildCount(); ++i) {
            final View rowView = urlsContainer.getChildAt(i);
            if (rowView == null) {
                continue;
            }
            EditText editText = (EditText)rowView.findViewById(R.id.startpageEditUrlUrlCaptionEdit);
            String text = "";
            boolean captionEmpty = false;
            if (editText != null) {
                text = editText.getText().toString();
                captionEmpty = StringUtils.isEmpty(text);
            }

            EditText valueEditText = (EditText)rowView.findViewById(R.id.startpageEditUrlUrlValueEdit);
            text = "";
            boolean urlEmpty = false;
            if (valueEditText != null) {
                text = valueEditText.getText().toString();
                urlEmpty = StringUtils.isEmpty(text);
            }

            // A row with both fields empty passes, as does a row with both filled. For example,
            // caption "News" with an empty URL gives captionEmpty=false and urlEmpty=true, so the
            // message asking for the link value is shown.
            if (captionEmpty != urlEmpty) {
                String message;
                final EditText invalidEditText;
                if (captionEmpty) {
                    message = "Введите название ссылки";
                    invalidEditText = editText;
                } else if (urlEmpty) {
                    message = "Введите значение ссылки";
                    invalidEditText = valueEditText;
                } else {
                    message = "";
                    invalidEditText = null;
                }

                final String messageText = message;
                BaseActivity.runOnUi(host, new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(host, messageText, Toast.LENGTH_LONG).show();
                        ScrollHelper.scrollToView(scrollView, rowView);
                    }
                });

                return false;
            }
        }

        return true;
    }

    /**
     * Returns null; saveSettings treats a null or empty map as nothing to save and returns true
     * straight away.
     */
    private HashMap<String, Object> collectSettings() {
        return null;
    }

    /**
     * Builds the list of services offered in the service spinner: with access granted, it copies
     * the child set that Element.childrenMap holds for the element returned by Element.findByKey.
     * Without access, or with no root or no children, the list is empty. The order comes from a
     * HashSet, so it is not fixed from one load to the next.
     */
    private ArrayList<Element> loadServices() {
        ArrayList<Element>retn = new ArrayList<Element>();
        if (AccessControl.hasAccess()) {
            Element root = Element.findByKey("");
            if (root != null && Element.childrenMap != null) {
                HashSet<Element> childSet = Element.childrenMap.get(root);
                if (childSet != null) {
                    retn.addAll(childSet);
                }
            }
        }

        return retn;
    }

    /**
     * Null-safe check used by the page spinner's isEnabled and by updateServiceVisibility.
     */
    private boolean isHomePageChecked() {
        return (homePageCheck != null) && homePageCheck.isChecked();
    }

    /**
     * Initial setup that bindViews runs once: it sets up the icon, applies text styles and
     * colours, builds both spinner adapters and wires the attach menu, the clear-background
     * button, the colour picker and the add-link button. The URL layout, service radio, service
     * spinner layout and background row start hidden and are shown later by the visibility
     * helpers.
     */
    private void setupViews() {
        if (scrollView != null) {
            scrollView.setScrollbarFadingEnabled(false);
        }

        boolean hasIcon = false;
        if (iconView != null) {
            // Target icon size in pixels; it can shrink below to the bitmap's larger side.
            int iconSize = TextSizeHelper.dpToPx(150, host); // 150dp default size of icons
            try {
                if (AccessControl.hasAccess()) {
                    Drawable dr = null;

                    // The first resource is used as-is; the second is turned into a bitmap and
                    // scaled into a square.
                    if (ResourceLookup.getDrawableId(host, "vmg_branded_application_icon") > 0) {
                        // set new icon as-is to have transparency
                        dr = (Drawable)ResourceUtils.loadDrawable("@drawable;vmg_empty;vmg_branded_application_icon");
                    } else if (ResourceLookup.getDrawableId(host, "branded_application_icon_original") > 0) {
                        Bitmap bmp = ResourceUtils.toBitmap((Drawable) ResourceUtils.loadDrawable("@drawable;branded_application_icon_original"), "branded_application_icon_original", false);
                        if (bmp != null) {
                            int scaledSize = iconSize;
                            // Small bitmaps are not enlarged. For example, a 96×64 bitmap with a
                            // 450px target gives scaledSize 96, so it is scaled to 96×96 and the
                            // view is sized 96. A bitmap with either side at least 450 goes to
                            // 450×450.
                            if (bmp.getWidth() < iconSize && bmp.getHeight() < iconSize) {
                                scaledSize = Math.max(bmp.getWidth(), bmp.getHeight());
                            }

                            bmp = ResourceUtils.scale(bmp, scaledSize, scaledSize);
                            if (bmp != null) {
                                dr = new BitmapDrawable(ResourceUtils.getResources(), bmp);
                                iconSize = scaledSize;
                            }
                        }
                    }

                    if (dr != null) {
                        iconView.setImageDrawable(dr);
                        hasIcon = true;
                    }
                }
            } catch (Exception ex) {
            }

            TextSizeHelper.setImageSize(iconView, iconSize, iconSize);
            if (!hasIcon) {
                iconView.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_empty;vmg_main_menu_item_about"));
            }
            iconView.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        // Attached to the three mode radios; it re-runs updateUrlVisibility so that only the URL
        // field or the service spinner matching the chosen mode is visible.
        View.OnClickListener homeModeListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (busy) {
                    return;
                }

                if (view == null) {
                    return;
                }

                updateUrlVisibility();
            }
        };

        // Attached to the home-page checkbox; it shows or hides the mode options and moves the
        // page spinner off position 0 when the box is unchecked.
        View.OnClickListener homeModeServicesListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (busy) {
                    return;
                }

                if (view == null) {
                    return;
                }

                updateServiceVisibility();
            }
        };

        if (titleView != null) {
            TextSizeHelper.applyTextStyle(titleView, host);
            titleView.setTextColor(StartPageEditor.defaultTextColor);
        }

        if (nameEdit != null) {
            TextSizeHelper.applyTextStyle(nameEdit, host);
            nameEdit.setBackground(null);
        }

        if (nameLabel != null) {
            TextSizeHelper.applyTextStyle(nameLabel, host);
            nameLabel.setTextColor(StartPageEditor.defaultTextColor);
        }

        if (urlEdit != null) {
            TextSizeHelper.applyTextStyle(urlEdit, host);
            urlEdit.setBackground(null);
        }

        if (featureCheck != null) {
            featureCheck.setChecked(false);
            TextSizeHelper.applyTextStyle(featureCheck, host);
            featureCheck.setTextColor(StartPageEditor.defaultTextColor);
        }

        if (notifyCheck != null) {
            notifyCheck.setChecked(false);
            TextSizeHelper.applyTextStyle(notifyCheck, host);
            notifyCheck.setTextColor(StartPageEditor.defaultTextColor);
        }

        if (homePageCheck != null) {
            homePageCheck.setChecked(false);
            TextSizeHelper.applyTextStyle(homePageCheck, host);
            homePageCheck.setTextColor(StartPageEditor.defaultTextColor);
            homePageCheck.setOnClickListener(homeModeServicesListener);
        }

        if (homePageLabel != null) {
            TextSizeHelper.applyTextStyle(homePageLabel, host);
            homePageLabel.setTextColor(StartPageEditor.defaultTextColor);
        }

        if (ownPageRadio != null) {
            TextSizeHelper.applyTextStyle(ownPageRadio, host);
            ownPageRadio.setTextColor(StartPageEditor.defaultTextColor);
            ownPageRadio.setOnClickListener(homeModeListener);
        }

        if (urlRadio != null) {
            TextSizeHelper.applyTextStyle(urlRadio, host);
            urlRadio.setTextColor(StartPageEditor.defaultTextColor);
            urlRadio.setOnClickListener(homeModeListener);
        }

        if (urlLayout != null) {
            urlLayout.setVisibility(View.GONE);
        }

        if (urlHint != null) {
            TextSizeHelper.applyTextStyle(urlRadio, host);
            urlRadio.setTextColor(StartPageEditor.defaultTextColor);
        }

        if (homeUrlEdit != null) {
            TextSizeHelper.applyTextStyle(homeUrlEdit, host);
            homeUrlEdit.setBackground(null);
        }

        if (serviceRadio != null) {
            // Kept hidden until updateServiceVisibility finds at least one service.
            serviceRadio.setVisibility(View.GONE);
            TextSizeHelper.applyTextStyle(serviceRadio, host);
            serviceRadio.setTextColor(StartPageEditor.defaultTextColor);
            serviceRadio.setOnClickListener(homeModeListener);
        }

        if (serviceSpinnerLayout != null) {
            serviceSpinnerLayout.setVisibility(View.GONE);
        }

        if (serviceLabel != null) {
            TextSizeHelper.applyTextStyle(serviceLabel, host);
            serviceLabel.setTextColor(StartPageEditor.defaultTextColor);
        }

        // The size is read once and captured by both adapters, so a font change after setup does
        // not reach the spinner rows.
        final float fontScale = FontSettings.getTextSize();
        final float textSize = fontScale * 1.0F;
        // Refilled in place because the adapter below is built over this same list object.
        serviceItems.clear();
        serviceItems.addAll(loadServices());
        if (serviceSpinner != null) {
            // Every row is drawn as black, single-line, ellipsized text on a transparent
            // background with 5dp padding (10dp on the left). The text is replaced with
            // Element.getTitle(), since the default adapter would show toString().
            serviceAdapter = new ArrayAdapter<Element>(host, android.R.layout.simple_spinner_item, serviceItems) {

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    // The cast to TextView below relies on android.R.layout.simple_spinner_item
                    // being a single TextView.
                    View view = (View) super.getDropDownView(position, convertView, parent);
                    if (view == null) {
                        return convertView;
                    }

                    TextView text = (TextView) view;

                    view.setBackgroundColor(Color.TRANSPARENT);
                    text.setEllipsize(TextUtils.TruncateAt.END);
                    text.setSingleLine(true);
                    int pl = TextSizeHelper.dpToPx(5, host);

                    TextSizeHelper.applyFontRecursive(text, host);
                    text.setPadding(2 * pl, pl, text.getPaddingRight(), pl);
                    TextSizeHelper.applyTextSize(text, textSize);
                    text.setTextColor(Color.BLACK);

                    // The bounds check keeps a stale position from throwing after serviceItems has
                    // been refilled.
                    if (position >= 0 && position < serviceItems.size()) {
                        text.setText(serviceItems.get(position).getTitle());
                    }

                    return view;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = (View) super.getView(position, convertView, parent);
                    if (view == null) {
                        return convertView;
                    }

                    TextView text = (TextView) view;

                    view.setBackgroundColor(Color.TRANSPARENT);
                    text.setEllipsize(TextUtils.TruncateAt.END);
                    text.setSingleLine(true);
                    TextSizeHelper.applyFontRecursive(text, host);
                    TextSizeHelper.applyTextSize(text, textSize);
                    int pl = TextSizeHelper.dpToPx(5, host);
                    text.setPadding(2 * pl, pl, text.getPaddingRight(), pl);
                    text.setTextColor(Color.BLACK);

                    if (position >= 0 && position < serviceItems.size()) {
                        text.setText(serviceItems.get(position).getTitle());
                    }

                    return text;
                }

                @Override
                public boolean isEnabled(int position) {
                    return true;
                }
            };
            serviceSpinner.setAdapter(serviceAdapter);
            // Selecting 0 on an empty list leaves the spinner with no selection, which validate
            // reports.
            serviceSpinner.setSelection(0);
        }

        // The arrow image opens the spinner's dropdown through performClick; clicks are ignored
        // while busy.
        if (serviceSpinnerButton != null) {
            serviceSpinnerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (busy) {
                        return;
                    }

                    if (serviceSpinner != null) {
                        serviceSpinner.performClick();
                    }
                }
            });
        }

        if (serviceSpinnerCaption != null) {
            TextSizeHelper.applyTextStyle(serviceSpinnerCaption, host);
            serviceSpinnerCaption.setTextColor(StartPageEditor.defaultTextColor);
        }

        // Position 0 is the home page, and resetForm selects position 1.
        pageItems.add("Домашняя страница");
        pageItems.add("Контакты");
        pageItems.add("Переписка");
        pageItems.add("Каналы");
        pageItems.add("Сервисы");

        if (pageSpinner != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(host, android.R.layout.simple_spinner_item, pageItems) {

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View view = (View) super.getDropDownView(position, convertView, parent);
                    if (view == null) {
                        return convertView;
                    }

                    TextView text = (TextView) view;

                    view.setBackgroundColor(Color.TRANSPARENT);
                    text.setEllipsize(TextUtils.TruncateAt.END);
                    text.setSingleLine(true);

                    int pl = TextSizeHelper.dpToPx(5, host);
                    TextSizeHelper.applyFontRecursive(text, host);
                    text.setPadding(2 * pl, pl, text.getPaddingRight(), pl);
                    TextSizeHelper.applyTextSize(text, textSize);

                    // Position 0 is drawn gray while it is disabled, that is, while the home-page
                    // box is unchecked.
                    text.setTextColor(isEnabled(position) ? Color.BLACK : Color.GRAY);

                    if (position >= 0 && position < pageItems.size()) {
                        text.setText(pageItems.get(position));
                    }

                    return view;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = (View) super.getView(position, convertView, parent);
                    if (view == null) {
                        return convertView;
                    }

                    TextView text = (TextView) view;

                    view.setBackgroundColor(Color.TRANSPARENT);
                    text.setEllipsize(TextUtils.TruncateAt.END);
                    text.setSingleLine(true);
                    TextSizeHelper.applyFontRecursive(text, host);
                    TextSizeHelper.applyTextSize(text, textSize);
                    int pl = TextSizeHelper.dpToPx(5, host);
                    text.setPadding(2 * pl, pl, text.getPaddingRight(), pl);

                    text.setTextColor(Color.BLACK);

                    if (position >= 0 && position < pageItems.size()) {
                        text.setText(pageItems.get(position));
                    }

                    return text;
                }

                @Override
                public boolean isEnabled(int position) {
                    // Only position 0 depends on the checkbox; every other page can always be
                    // picked.
                    if (position == 0) {
                        return isHomePageChecked();
                    }

                    return true;
                }
            };
            pageSpinner.setAdapter(adapter);
            pageSpinner.setSelection(0);
        }

        if (pageSpinnerButton != null) {
            pageSpinnerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (busy) {
                        return;
                    }

                    if (pageSpinner != null) {
                        pageSpinner.performClick();
                    }
                }
            });
        }

        if (urlsContainer != null) {
            // Existing link rows are cleared here; resetForm later adds the first blank row.
            urlsContainer.removeAllViews();
        }

        if (pageCaptionLabel != null) {
            TextSizeHelper.applyTextStyle(pageCaptionLabel, host);
            pageCaptionLabel.setTextColor(defaultTextColor);
        }

        if (attachRow != null && attachLabel != null) {
            TextSizeHelper.applyTextStyle(attachLabel, host);
            View.OnClickListener attachClick = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Icons in the popup are forced by reflecting into PopupMenu's "mPopup" helper
                    // and calling setForceShowIcon(true). If that fails, the exception is logged
                    // and the menu is shown without icons.
                    final PopupMenu popupMenu = new PopupMenu(host, view, Gravity.BOTTOM);
                    // To show icons in the popup menu :
                    try {
                        for (Field field : PopupMenu.class.getDeclaredFields()) {
                            if ("mPopup".equals(field.getName())) {
                                field.setAccessible(true);
                                Object menuPopupHelper = field.get(popupMenu);
                                Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                                Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                                setForceIcons.invoke(menuPopupHelper, true);
                                break;
                            }
                        }
                    } catch (Exception ex) {
                        Log2.logException(ex);
                    }
                    popupMenu.getMenuInflater().inflate(R.menu.attach_file_messages_menu, popupMenu.getMenu());
                    TextSizeHelper.scaleMenuTitles(popupMenu.getMenu(), host);
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item == null) return true;
                            switch (item.getItemId()) {
                                case R.id.action_camera_attach:
                                    StartPageEditor.this.openCameraPicker();
                                    break;
                                case R.id.action_gallery_attach:
                                    // On API 16 and later, the storage permission is checked
                                    // first; when it is missing, a request is made with code 21,
                                    // and onRequestPermissionsResult opens the gallery once it is
                                    // granted.
                                    if (AppLog.isSdkAtLeast(16)) {
                                        if (androidx.core.content.ContextCompat.checkSelfPermission(host, Manifest.permission.READ_EXTERNAL_STORAGE)
                                                != PackageManager.PERMISSION_GRANTED) {
                                            Log2.debug(LOG_TAG, "need get permissions");
                                            ActivityCompat.requestPermissions(host,
                                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 21);
                                        } else {
                                            StartPageEditor.this.openGallery();
                                        }
                                    }
                                    break;
                            }
                            return true;
                        }
                    });
                    popupMenu.show();
                }
            };

            attachRow.setOnClickListener(attachClick);
            attachLabel.setOnClickListener(attachClick);
        }

        // The row is shown only while a picked image exists. Clearing drops both the picked and
        // the cached drawable, hides the row and rebuilds the background from backgroundKey or the
        // default resource.
        if (bgImageRow != null && bgImageClear != null) {
            bgImageRow.setVisibility(View.GONE);
            View.OnClickListener clear = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    backgroundDrawable = null;
                    cachedBackground = null;
                    updateBackgroundVisibility();
                    loadBackground();
                }
            };

            bgImageClear.setOnClickListener(clear);
        }

        if (colorRow != null && colorValue != null) {
            TextSizeHelper.applyTextStyle(colorValue, host);

            View.OnClickListener colorClick = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The picker opens only when checkedLabel is bound and starts at that label's
                    // current colour; only selButton 0 accepts the colour and re-applies it to
                    // every label.
                    if (checkedLabel != null) {
                        int currentColor = checkedLabel.getCurrentTextColor();
                        ColorPicker.showColorPicker(host, currentColor, new ColorPicker.ColorSelectListener() {
                            @Override
                            public void onColorSelected(int selButton, int selColor) {
                                if (selButton == 0) {
                                    textColor = selColor;
                                    applyTextColor();
                                }
                            }
                        });
                    }
                }
            };

            colorRow.setOnClickListener(colorClick);
            colorValue.setOnClickListener(colorClick);
        }

        if (checkedLabel != null) {
            TextSizeHelper.applyTextStyle(checkedLabel, host);
            checkedLabel.setTextColor(defaultTextColor);
        }

        if (addUrlButtonRow != null && addUrlButton != null) {
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Appends a blank row and scrolls to the add-link row so the new row is
                    // visible just above it.
                    addUrlRow(null, true);
                    ScrollHelper.scrollToView(scrollView, addUrlRow);
                }
            };

            addUrlButtonRow.setOnClickListener(clickListener);

            TextSizeHelper.applyMediumTextSize(addUrlButton);
            addUrlButton.setOnClickListener(clickListener);
        }
    }

    /**
     * The URL layout is shown only while the URL radio is checked, and the service spinner layout
     * only while the service radio is checked and at least one service is loaded.
     */
    private void updateUrlVisibility() {
        boolean urlSel = urlRadio != null ? urlRadio.isChecked() : false;
        boolean serviceSel = serviceRadio != null && serviceItems.size() > 0 && serviceRadio.isChecked();

        if (urlLayout != null) {
            urlLayout.setVisibility(urlSel ? View.VISIBLE : View.GONE);
        }

        if (serviceSpinnerLayout != null) {
            serviceSpinnerLayout.setVisibility(serviceSel ? View.VISIBLE : View.GONE);
        }
    }

    private void updateBackgroundVisibility() {
        if (bgImageRow != null) {
            boolean visible = backgroundDrawable != null;
            bgImageRow.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The options row follows the home-page checkbox, and the service radio is shown only when
     * services exist. When the box is unchecked while the page spinner sits on the disabled
     * position 0, the selection moves to 1.
     */
    private void updateServiceVisibility() {
        boolean checked = isHomePageChecked();
        if (homePageOptionsRow != null) {
            homePageOptionsRow.setVisibility(checked ? View.VISIBLE : View.GONE);
        }

        if (serviceRadio != null) {
            boolean hasServices = serviceItems.size() > 0;
            serviceRadio.setVisibility(hasServices ? View.VISIBLE : View.GONE);
        }

        if ((pageSpinner != null) && (!checked) && (pageSpinner.getSelectedItemPosition() == 0)) {
            pageSpinner.setSelection(1);
        }
    }

    /**
     * Each call starts a separate task; earlier tasks are not cancelled, so the last one to finish
     * sets the background.
     */
    private void loadBackground() {
        new LoadBackgroundTask(this).execute();
    }

    /**
     * Puts the form into its default state once: options off, name and URL cleared, picked
     * background hidden, exactly one blank link row and the page spinner on position 1. busy is
     * held for the whole run and released in finally even if a step throws.
     */
    private void resetForm() {

        if (resetDone) {
            return;
        }

        busy = true;
        try {
            backgroundKey = "";

            if (featureCheck != null) {
                featureCheck.setChecked(false);
            }

            if (notifyCheck != null) {
                notifyCheck.setChecked(false);
            }

            if (homePageCheck != null) {
                homePageCheck.setChecked(false);
            }

            if (homePageCheck != null) {
                homePageCheck.setChecked(false);
            }

            // Called again further down, after the link rows are rebuilt, so the URL and service
            // layouts match the cleared radios.
            updateUrlVisibility();

            if (nameEdit != null) {
                nameEdit.setTextColor(StartPageEditor.defaultTextColor);
                nameEdit.setText(Html.fromHtml(""));
            }

            if (urlEdit != null) {
                urlEdit.setTextColor(StartPageEditor.defaultTextColor);
                urlEdit.setText("");
            }

            if (bgImageRow != null) {
                bgImageRow.setVisibility(View.GONE);
            }

            // Re-applies textColor to the labels, then starts a background reload so that the key
            // set above takes effect.
            applyTextColor();
            loadBackground();

            // Clearing before addUrlRow leaves exactly one blank row, whatever rows were there
            // before.
            if (urlsContainer != null) {
                urlsContainer.removeAllViews();
            }

            addUrlRow(null, true);

            updateUrlVisibility();

            if (pageSpinner != null) {
                pageSpinner.setSelection(1); // selects "contacts"
            }

            // This runs after the spinner is moved to 1, so the position-0 fix-up inside it has
            // nothing to change.
            updateServiceVisibility();

            // Set only when every step above has completed; an exception skips it, so a later
            // reset tries again.
            resetDone = true;
        } finally {
            busy = false;
        }
    }

    /**
     * Handles a row button: direction -1 deletes the row after confirmation, 0 moves it up and 1
     * moves it down. The row comes from the button's tag set in addUrlRow, and any other direction
     * is logged as an error.
     */
    private void moveUrlRow(View btnView, int direction) {
        if (urlsContainer == null) {
            Log2.error(LOG_TAG, "moveUrlView ! no urls layout");
            return;
        }

        if (btnView == null) {
            Log2.error(LOG_TAG, "moveUrlView ! no btnView");
            return;
        }

        Object tagObject = btnView.getTag();
        if (tagObject == null || !(tagObject instanceof View)) {
            Log2.error(LOG_TAG, "moveUrlView ! wrong tag");
            return;
        }

        final View childView = (View) tagObject;
        if (direction == -1) {
            // delete
            ConfirmDialog.ConfirmCallback cb = new ConfirmDialog.ConfirmCallback() {
                @Override
                public void onResult(ConfirmDialog confirm, int buttonPressed) {
                    // Button code 2 confirms. The index is looked up again here because the row
                    // may have left the container while the dialog was open.
                    if (buttonPressed == 2) {
                        int pos = urlsContainer.indexOfChild(childView);
                        if (pos >= 0) {
                            urlsContainer.removeView(childView);
                            if (addUrlRow != null) {
                                addUrlRow.requestFocus();
                            }
                        } else {
                            Log2.error(LOG_TAG, "moveUrlView ! no delete child");
                        }
                    }
                }
            };

            ConfirmDialog dlg = new ConfirmDialog("Стартовая страница", "Удалить ссылку?", 2, -3);
            DialogActivity.showDialog(host, dlg, cb, false);
            return;
        }

        if (direction == 0 || direction == 1) {
            int pos = urlsContainer.indexOfChild(childView);
            if (pos >= 0) {
                // Moves past either end are ignored. For example, in a 4-row list the row at index
                // 3 moving down gets pos 4, which is not below 4, and the row at index 0 moving up
                // gets -1.
                pos = pos + ((direction != 0) ? 1 : -1);
                if (pos >= 0 && pos < urlsContainer.getChildCount()) {
                    // After removeView the later children shift down by one, so inserting at pos
                    // still lands the row one step from where it was. For example, index 1 moving
                    // down is removed and re-added at 2, after the row that used to be at 2.
                    urlsContainer.removeView(childView);
                    urlsContainer.addView(childView, pos);
                }
            } else {
                Log2.error(LOG_TAG, "moveUrlView ! no child to move");
            }

            return;
        }

        Log2.error(LOG_TAG, "moveUrlView ! wrong direction = " + String.valueOf(direction));
    }

    /**
     * Opens the camera through CameraUtils; the result comes back through onActivityResult and
     * getPickerRequest.
     */
    private void openCameraPicker() {
        CameraUtils.openCamera(host, LOG_TAG, "Настройка");
    }

    /**
     * The gallery result comes back to onActivityResult with CHOOSE_PICTURE_ACTION.
     */
    private void openGallery() {
        CameraUtils.openGallery(host, CHOOSE_PICTURE_ACTION, LOG_TAG, false);
    }

    /**
     * Reloads the service list while keeping the current choice. The selected Element is
     * remembered, the list is rebuilt, and the UI update is posted to the UI thread. After the
     * refill the same element is found with indexOf (equals), and the selection falls back to
     * position 0 when it is gone.
     */
    private void reloadServices() {
        Element selected = null;
        if (serviceSpinner != null) {
            int selPos = serviceSpinner.getSelectedItemPosition();
            if (selPos >= 0 && selPos < serviceItems.size()) {
                selected = serviceItems.get(selPos);
            }
        }

        final Element finSelected = selected;
        // The list is built on the calling thread; only the changes to the adapter and spinner are
        // posted to the UI thread.
        final ArrayList<Element> list = loadServices();

        BaseActivity.runOnUi(host, new Runnable() {
            @Override
            public void run() {
                serviceItems.clear();
                serviceItems.addAll(list);
                if (serviceAdapter != null) {
                    serviceAdapter.notifyDataSetChanged();
                }

                updateUrlVisibility();

                int selPos = -1;
                if (finSelected != null) {
                    selPos = serviceItems.indexOf(finSelected);
                }

                if (selPos < 0) {
                    selPos = 0;
                }

                if (serviceSpinner != null) {
                    serviceSpinner.setSelection(selPos);
                }
            }
        });
    }

    /**
     * Returns true when there is nothing to save, so the caller may leave. It returns false when a
     * send is in progress, when validation fails, or after showing the save dialog. In that
     * dialog, button 2 starts SaveSettingsTask, which finishes the activity on success; -3
     * finishes without saving; any other button keeps the user on the page.
     */
    public boolean saveSettings() {
        if (sending) {
            // Toast is shown directly here, so this method must be called on the UI thread.
            Toast.makeText(host, "Идет отправка данных", Toast.LENGTH_LONG).show();
            return false;
        }

        if (!validate()) {
            return false;
        }

        final HashMap<String, Object> settings = collectSettings();
        if (settings == null || settings.size() == 0) {
            return true;
        }

        ConfirmDialog.ConfirmCallback cb = new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onResult(ConfirmDialog confirm, int buttonPressed) {
                if (buttonPressed == 2) {
                    SaveSettingsTask task = new SaveSettingsTask(StartPageEditor.this, settings, true);
                    task.execute();
                } else if (buttonPressed == -3) {
                    finishActivity();
                }
            }
        };

        ConfirmDialog dialog = new ConfirmDialog("Настройка",
                "Вы собираетесь покинуть страницу настроек.\r\nСохранить изменения?",
                2, -3, -1);
        DialogActivity.showDialog(host, dialog, cb, false);

        return false;
    }

    /**
     * Builds the page background on a worker thread and applies it to the scroll view on the UI
     * thread, keeping the result in owner.cachedBackground.
     */
    public static class LoadBackgroundTask extends BaseTask {
        private StartPageEditor owner = null;
        private Drawable background = null;

        public LoadBackgroundTask(StartPageEditor view) {
            super();
            owner = view;
        }

        /**
         * Picks the first source available: cachedBackground, used unchanged; then the picked
         * backgroundDrawable; then a bitmap loaded by backgroundKey; then the app_bg resource. Any
         * source other than the cache is resized to a square whose side is the larger side of the
         * activity; for example, 1080×1920 gives 1920×1920.
         */
        private void prepareBackground() {
            Drawable back = owner.cachedBackground;

            if (back == null) {
                back = owner.backgroundDrawable;
                if (back == null) {
                    // load by key
                    if (owner.backgroundKey != null) {
                        Bitmap bmp = ImageLoader.loadBitmap(null, owner.backgroundKey);
                        if (bmp != null) {
                            back = new BitmapDrawable(owner.host.getResources(), bmp);
                        }
                    }

                    if (back == null) {
                        back = (Drawable) ResourceUtils.getDrawable(owner.host, R.drawable.app_bg);
                    }
                }

                Point display = DisplayUtils.getActivitySize(owner.host);
                int size = Math.max(display.x, display.y);
                back = ResourceUtils.toSizedBitmapDrawable(back, size, size);
            }

            background = back;
        }

        @Override
        public boolean canCancel() {
            // True while the owner exists and its activity is active; both doInBackground and
            // onPostExecute stop early when it is false.
            return (owner != null) && BaseActivity.isActive(owner.host);
        }

        @Override
        protected void onPreExecute() {
            // Opens a progress entry that onPostExecute closes in its finally block.
            TaskQueueThread.beginTaskWith("Загрузка фона", null);
            background = null;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (!canCancel()) {
                return null;
            }

            prepareBackground();

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            try {
                if (!canCancel()) {
                    return;
                }

                if (owner.scrollView != null) {
                    WebErrorUtils.setBackgroundSafe(owner.scrollView, background);
                }

                // Cached so the next load reuses this drawable until something clears
                // cachedBackground.
                owner.cachedBackground = background;
            } finally {
                TaskQueueThread.endTask();
            }
        }

    }

    /**
     * Sends the settings map to the server on a worker thread. If the map holds an image, it is
     * uploaded first, and its returned URL replaces the image entry. Every String value is then
     * posted together with user_id and session_id. Any failure is recorded in errorMessage, and
     * onPostExecute either finishes the activity or offers a retry with the same params.
     */
    public static class SaveSettingsTask extends BaseTask {
        private StartPageEditor owner = null;
        private HashMap<String, Object> params = null;
        private boolean finishOnSuccess = true;
        private String errorMessage = null;
        private String uploadedBackgroundUrl = null;

        public SaveSettingsTask(StartPageEditor owner, HashMap<String, Object> params, boolean finishOnSuccess) {
            this.owner = owner;
            this.params = params;
            this.finishOnSuccess = finishOnSuccess;
        }

        /**
         * Returns the same generic message whatever defVal is.
         */
        private String unknownError(String defVal) {
            return "Неизвестная ошибка";
        }

        /**
         * Only a response that is not valid JSON produces an "error" entry; any JSON object yields
         * an empty map, which doInBackground treats as success.
         */
        private HashMap<String, String> parseResponse2(String response) {
            HashMap<String, String> retn = new HashMap<String, String>();
            try {
                JSONObject obj = new JSONObject(response);

            }
            catch (JSONException ex) {
                String error = "Неправильный формат ответа";
                Log2.error(LOG_TAG, "subscribe error parseResponse()=" + response, ex);
                retn.put("error", error);
            }

            return retn;
        }

        /**
         * Returns true when params has no "userBackgroundImage". Otherwise a BitmapDrawable is
         * scaled so its longer side is at most 1600, encoded as JPEG at quality 100 and posted as
         * one multipart file part. Success needs HTTP 200, status 0 and a non-blank files[0].full,
         * which is stored in uploadedBackgroundUrl. Every other outcome, including a value that is
         * not a BitmapDrawable, sets errorMessage and returns false.
         */
        private boolean uploadBackground() {
            if (!params.containsKey("userBackgroundImage")) {
                return true;
            }

            Object bmp = params.get("userBackgroundImage");
            String error = "Неправильный формат фонового изображения";

            if (bmp instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) bmp).getBitmap();
                if (bitmap == null) {
                    error = "Ошибка преобразования фонового изображения";
                } else {
                    byte[] bytes = null;
                    boolean scaleError = false;
                    try {
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        int maxSize = 1600;
                        // Height is computed before width is overwritten, which keeps the aspect
                        // ratio. For example, 4000×3000 becomes 1600×1200 (1600*3000/4000), and
                        // 1000×2000 becomes 800×1600; integer division truncates.
                        if (Math.max(width, height) > maxSize) {
                            if (width > height) {
                                height = 1600 * height / width;
                                width = 1600;
                            } else {
                                width = 1600 * width / height;
                                height = 1600;
                            }

                            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                        }
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        bytes = stream.toByteArray();
                    } catch (Exception ex) {
                        bytes = null;
                        Log2.logException(ex);
                        Log2.error(LOG_TAG, "exception while scaling img", ex);
                        scaleError = true;
                        error = "Ошибка преобразования изображения";
                    }

                    if (!scaleError) {
                        String urlImg = AppLog.resolveUrl(ServerUrls.getSendFilesUrl());
                        if (StringUtils.isEmpty(urlImg)) {
                            error = "Нет ссылки для отправки изображения";
                        } else {
                            try {
                                URL url = new URL(urlImg);
                                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                                UserAgentHelper.applyUserAgent(conn);
                                conn.setDoOutput(true);
                                conn.setInstanceFollowRedirects(false);
                                conn.setRequestMethod("POST");
                                conn.setUseCaches(false);
                                // The current time in milliseconds makes the boundary differ per
                                // request, which makes it unlikely to occur inside the JPEG bytes.
                                final String boundary = String.format("----bimv%sbgdtre%d", "1.11.77.2", System.currentTimeMillis());
                                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                                DataOutputStream out = new DataOutputStream(conn.getOutputStream());

                                String contentTypeName = "image/jpeg";
                                String extName = "jpg";

                                // Part layout: an opening boundary line, Content-Disposition
                                // naming field file0 with filename bg_image_0.jpg, a Content-Type
                                // line, a blank line, the raw bytes, and then the closing boundary
                                // ending in "--".
                                out.writeBytes(String.format("--%s\r\n", boundary));
                                final String fileUploadContent = String.format("Content-Disposition: form-data; name=\"file0\"; filename=\"%s\"\r\n", String.format("bg_image_0.%s", extName));
                                out.writeBytes(fileUploadContent);

                                out.writeBytes(String.format("Content-Type: %s\r\n\r\n", contentTypeName));

                                out.write(bytes);

                                out.writeBytes(String.format("\r\n--%s--\r\n", boundary));

                                // Responses from the server (code and message)
                                out.flush();
                                out.close();

                                // getResponseCode sends the finished body and blocks until the
                                // status line arrives.
                                int serverResponseCode = conn.getResponseCode();

                                if (serverResponseCode != HttpURLConnection.HTTP_OK) {
                                    String serverResponseMessage = conn.getResponseMessage();
                                    error = String.format("Неправильный код ответа при отправке изображения - %d", serverResponseCode);
                                    Log2.warn(LOG_TAG, String.format("sending bg image error url=%s error=%s response=%s", urlImg, serverResponseMessage, serverResponseCode));
                                    Log2.closeConnection(conn);
                                } else {
                                    String urlMessString = StringUtils.readStream(conn.getInputStream());

                                    HashMap<String, String> map = new HashMap<String, String>();
                                    JSONObject json = new JSONObject(urlMessString);
                                    // The lookups below read path-style keys such as
                                    // "files[0].full" from the map filled here.
                                    NewsParser.flatten(null, json, map);

                                    int status = NewsParser.getInt(map, "status");
                                    String fullPath = NewsParser.getString(map, "files[0].full", null);
                                    if (status == 0 && !StringUtils.isBlank(fullPath)) {
                                        uploadedBackgroundUrl = fullPath;
                                        return true;
                                    }

                                    // On a non-zero status or a missing path, the values of every
                                    // key containing "error" are joined with ", " in HashMap
                                    // order; when nothing matches, a generic format message is
                                    // used instead.
                                    StringBuffer sb = new StringBuffer();
                                    for (Map.Entry<String, String> entry : map.entrySet()) {
                                        String entryKey = entry.getKey();
                                        if (!entryKey.contains("error")) {
                                            continue;
                                        }

                                        if (sb.length() > 0) {
                                            sb.append(", ");
                                        }

                                        sb.append(entry.getValue());
                                    }

                                    error = sb.toString();

                                    if (StringUtils.isBlank(error)) {
                                        error = "Неправильный формат ответа при отправке изображения";
                                    }

                                    Log2.warn(LOG_TAG, String.format("sending bg image error = %s url=%s", error, urlImg));
                                    Log2.warn(LOG_TAG, String.format("sending bg image response with error = %s", urlMessString));
                                }
                            } catch (JSONException ex) {
                                Log2.logException(ex);
                                Log2.error(LOG_TAG, String.format("json exception sending bg image post urlimg=%s", urlImg), ex);
                                error = "Ошибка при отправке изображения на сервер";
                            } catch (IOException ex) {
                                Log2.logException(ex);
                                Log2.error(LOG_TAG, String.format("sending bg image ioexception post urlimg=%s", urlImg), ex);
                                error = "Ошибка при отправке изображения на сервер";
                            } catch (Exception ex) {
                                Log2.logException(ex);
                                Log2.error(LOG_TAG, String.format("sending bg image exception post urlimg=%s", urlImg), ex);
                                error = "Ошибка при отправке изображения на сервер";
                            }
                        }
                    }
                }
            }

            // Reached by every failure branch; the success branch returned true above.
            errorMessage = error;
            return false;
        }

        @Override
        public boolean canCancel() {
            return (owner != null) && BaseActivity.isActive(owner.host);
        }

        @Override
        protected void onPreExecute() {
            TaskQueueThread.beginTaskWith("Отправка данных", null);
            owner.sending = true;
            errorMessage = null;
            uploadedBackgroundUrl = null;
        }

        /**
         * Runs liveness check, image upload, URL lookup, multipart post and response check in that
         * order, stopping at the first failure. It always returns null; the outcome is passed to
         * onPostExecute only through errorMessage, which stays null on success.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            if (!canCancel()) {
                return null;
            }

            if (!uploadBackground()) {
                return null;
            }

            String url = ServerUrls.getChangeHomepageUrl();
            if (StringUtils.isEmpty(url)) {
                errorMessage = "Нет ссылки для отправки данных";
                return null;
            }

            String error = null;

            try {
                URL cUrl = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) cUrl.openConnection();
                UserAgentHelper.applyUserAgent(conn);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("charset", "utf-8");
                conn.setUseCaches(false);
                final String boundary = String.format("----bimv%seasc%d", "1.11.77.2", System.currentTimeMillis());
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

                if (params != null && params.size() > 0) {
                    dos.writeBytes(String.format("--%s\r\n", boundary));
                    String newLine = String.format("\r\n--%s\r\n", boundary);
                    boolean isFirst = true;
                    int paramCount = 0;
                    // Only String values are sent; the image entry is swapped for the uploaded
                    // URL, and other types and null values are dropped. user_id and session_id are
                    // put last, so they replace any entries with the same keys.
                    HashMap<String, String> prms = new HashMap<String, String>();
                    for (Map.Entry<String, Object> entry : params.entrySet()) {
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        String val = null;
                        if (key != null) {
                            if (key.equals("userBackgroundImage")) {
                                val = uploadedBackgroundUrl;
                            } else if (value != null && value instanceof String) {
                                val = (String) value;
                            }

                            if (val != null) {
                                prms.put(key, val);
                            }
                        }
                    }

                    prms.put("user_id", String.valueOf(Session.getUserId()));
                    prms.put("session_id", String.valueOf(Session.getCurrentSession().getSessionId()));

                    for (Map.Entry<String, String> item : prms.entrySet()) {
                        String key = item.getKey();
                        String value = item.getValue();

                        if ((key == null) || (value == null)) {
                            continue;
                        }

                        // The first boundary is written before the loop, so each later part is
                        // preceded by a CRLF, the boundary and a CRLF. With parts a and b the body
                        // is "--B\r\n" a "\r\n" "\r\n--B\r\n" b "\r\n" "\r\n--B--\r\n".
                        if (!isFirst) {
                            dos.writeBytes(newLine);
                        }
                        String contentDisposition = String.format("Content-Disposition: form-data; name=\"%s\"\r\n\r\n", key);
                        dos.writeBytes(contentDisposition);

                        // Values are encoded through StringUtils.getBytes, while writeBytes above
                        // writes only the low byte of each char, so field names must stay ASCII.
                        String valueHelper = (value + "\r\n");
                        byte[] valueBytes = StringUtils.getBytes(valueHelper);
                        dos.write(valueBytes, 0, valueBytes.length);
                        ++paramCount;
                        isFirst = false;
                    }

                    if (paramCount == 0) {
                        errorMessage = "Пустые значения данных";
                        return null;
                    }

                    dos.writeBytes(String.format("\r\n--%s--\r\n", boundary));

                    dos.flush();
                    dos.close();

                    int serverResponseCode = conn.getResponseCode();
                    if (serverResponseCode != HttpURLConnection.HTTP_OK) {
                        errorMessage = "Ошибка соединения с сервером";
                        Log2.warn(LOG_TAG, String.format("error change homepage params code=%d url=%s", serverResponseCode, url));
                        Log2.closeConnection(conn);
                        return null;
                    }

                    String urlMessString = StringUtils.readStream(conn.getInputStream());
                    if (urlMessString == null || urlMessString.length() == 0) {
                        errorMessage = "Не удалось получить ответ";
                        Log2.warn(LOG_TAG, String.format("error change homepage params, empty response, url=%s", url));
                        Log2.closeConnection(conn);
                        return null;
                    }

                    // This local name hides the params field for the rest of this block.
                    HashMap<String, String> params = parseResponse2(urlMessString);
                    String errorString = params.get("error");
                    // Any non-empty error entry is reported with the generic message; the detail
                    // goes to the log only.
                    if (errorString != null && errorString.length() > 0) {
                        errorMessage = unknownError(errorString);
                        Log2.warn(LOG_TAG, String.format("error change homepage params, url=%s, error in response=%s, response=%s", url, errorString, urlMessString));
                        return null;
                    }

                    // Success path: errorMessage is still null, so onPostExecute treats the save
                    // as done.
                    return null;
                } else {
                    error = "Нет данных";
                }
            } catch (IOException ex) {
                // An IOException gets a network-specific message from Session; any other exception
                // gets a generic send error.
                error = "Ошибка отправки" + Session.getNetworkErrorMessage(" - не удалось сделать запрос на сервер");
                Log2.logException(ex);
                Log2.error(LOG_TAG, String.format("ioexception change homepageparams url=%s", url), ex);
            } catch (Exception ex) {
                error = "Ошибка отправки данных";
                Log2.logException(ex);
                Log2.error(LOG_TAG, String.format("exception change homepageparams url=%s", url), ex);
            }

            errorMessage = error;

            return null;
        }

        /**
         * On success it finishes the activity when finishOnSuccess is set. On failure it shows a
         * retry dialog, where button 2 runs a new task with the same params (repeating the image
         * upload) and -3 finishes the activity, dropping the changes.
         */
        @Override
        protected void onPostExecute(Void param) {
            if (!canCancel()) {
                return;
            }

            owner.sending = false;

            TaskQueueThread.endTask();
            if (StringUtils.isEmpty(errorMessage)) {
                if (finishOnSuccess) {
                    owner.finishActivity();
                }
            } else {
                ConfirmDialog.ConfirmCallback cb = new ConfirmDialog.ConfirmCallback() {
                    @Override
                    public void onResult(ConfirmDialog confirm, int buttonPressed) {
                        if (buttonPressed == 2) {
                            SaveSettingsTask task = new SaveSettingsTask(owner, params, finishOnSuccess);
                            task.execute();
                        } else if (buttonPressed == -3) {
                            owner.finishActivity();
                        }
                    }
                };

                ConfirmDialog dialog = new ConfirmDialog("Настройка",
                        String.format("При отправке данных произошла ошибка:\r\n%s\r\nПовторить попытку? (в случае отказа данные будут утеряны)",
                                errorMessage),
                        2, -3);
                DialogActivity.showDialog(owner.host, dialog, cb, true);
            }
        }
    }

    /**
     * Message 3 reloads the service list. Message 86 reloads the background only when its String
     * obj equals backgroundKey and no picked image overrides the key; the cache is cleared first
     * so the new image is actually loaded. The method returns false for every message.
     */
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case 3:
                reloadServices();
                break;
            case 86: {
                Object param = message.obj;
                boolean reload = false;
                if (param instanceof String) {
                    if (((String) param).equals(backgroundKey) && backgroundDrawable == null) {
                        reload = true;
                        cachedBackground = null;
                    }
                }

                if (reload) {
                    loadBackground();
                }
            } break;
        }

        return false;
    }

    /**
     * Turns an activity result into a picker kind: 1 for CHOOSE_PICTURE_ACTION, 2 for request code
     * 12, and -1 for any other code or any result other than RESULT_OK.
     */
    public int getPickerRequest(int requestCode, int resultCode) {
        if (resultCode != Activity.RESULT_OK) {
            return -1;
        }

        if (requestCode == CHOOSE_PICTURE_ACTION) {
            return 1;
        }

        if (requestCode == 12) {
            return 2;
        }

        return -1;
    }

    /**
     * Takes the first image collected from the picker result, decodes it into backgroundDrawable,
     * then clears the cache, reloads the background and shows the clear-background row. If
     * decoding fails, the error is logged and the earlier picked image, if any, stays in place.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        int pickerRequest = getPickerRequest(requestCode, resultCode);
        if (pickerRequest <= 0) {
            return;
        }

        LinkedHashMap<Object, String> pickedImages = new LinkedHashMap<Object, String>();
        String msg = PickedImages.errorMessage(PickedImages.collectImages(
                host,
                pickedImages,
                data,
                pickerRequest == 2,
                12));

        Uri uri = null;
        String imageType = null;
        if (msg.length() == 0) {
            // Only the first entry of the ordered map is used; any further picked images are
            // ignored.
            for (Map.Entry<Object, String> entry : pickedImages.entrySet()) {
                uri = (Uri) entry.getKey();
                imageType = entry.getValue();
                break;
            }

            if (uri == null || imageType == null) {
                msg = "Не удалось получить изображение";
            }
        }

        if (msg.length() > 0) {
            Toast.makeText(host, msg, Toast.LENGTH_LONG).show();
        } else {
            try {
                InputStream iStream = host.getContentResolver().openInputStream(uri);
                Bitmap bmp = BitmapFactory.decodeStream(iStream);
                if (bmp != null) {
                    backgroundDrawable = new BitmapDrawable(host.getResources(), bmp);
                }
            } catch (Exception ex) {
                Log2.logException(ex);
                Log2.warn(LOG_TAG, String.format("error when loading bgdrawable, uri=%s, type=%s", uri == null ? "(null)" : uri.toString(), StringUtils.nonEmptyOr(imageType, "(null)")));
            }

            // The cache is cleared even when decoding failed, so the reload always rebuilds from
            // the current sources.
            cachedBackground = null;
            loadBackground();
            updateBackgroundVisibility();
        }
    }

    public void onBackPressed() {
        if (saveSettings()) {
            finishActivity();
        }
    }

    public void onResume() {
    }

    /**
     * Code 21 matches the request made from the attach menu; when the permission is granted, the
     * gallery opens right away so the user does not have to pick the menu item again.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log2.debug(LOG_TAG, "onRequestPermissionsResult");
        if (requestCode != 21) {
            return;
        }

        Log2.debug(LOG_TAG, "onRequestPermissionsResult code is ok");

        if (AppLog.isSdkAtLeast(16)) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(host, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                openGallery();
            } else {
                Log2.error(LOG_TAG, "onRequestPermissionsResult ! permission denied !");
                Toast.makeText(host, "Нет прав для чтения с карты", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * True only when saveSettings reports nothing to save; otherwise the save dialog decides
     * whether the activity finishes.
     */
    public boolean canLeave() {
        return !saveSettings();
    }

    /**
     * Public entry to resetForm; it has an effect only on the first call per instance.
     */
    public void reset() {
        resetForm();
    }

    /**
     * Must be called before any other method: it stores the activity and every widget of the form,
     * any of which may be null and is then skipped everywhere, and it finishes by running
     * setupViews once.
     */
    public void bindViews(
            BaseActivity activity,
            ScrollView scrollView,
            LinearLayout contentLayout,
            LinearLayout headerLayout,
            ImageView iconView,
            TextView titleView,
            LinearLayout titleRow,
            EditText nameEdit,
            LinearLayout nameRow,
            TextView nameLabel,
            LinearLayout urlRow,
            EditText urlEdit,
            LinearLayout checkRow,
            CheckBox featureCheck,
            CheckBox notifyCheck,
            CheckBox homePageCheck,
            LinearLayout homePageOptionsRow,
            TextView homePageLabel,
            RadioGroup modeGroup,
            RadioButton ownPageRadio,
            RadioButton urlRadio,
            LinearLayout urlLayout,
            TextView urlHint,
            LinearLayout serviceRow,
            EditText homeUrlEdit,
            RadioButton serviceRadio,
            LinearLayout serviceSpinnerLayout,
            TextView serviceLabel,
            LinearLayout startLayout,
            Spinner serviceSpinner,
            ImageView serviceSpinnerButton,
            LinearLayout serviceSpinnerRow,
            TextView serviceSpinnerCaption,
            LinearLayout pageSpinnerRow,
            Spinner pageSpinner,
            ImageView pageSpinnerButton,
            LinearLayout pageCaptionLayout,
            TextView pageCaptionLabel,
            LinearLayout attachRow,
            TextView attachLabel,
            LinearLayout bgImageRow,
            ImageView bgImageClear,
            LinearLayout checkedRow,
            TextView checkedLabel,
            LinearLayout colorRow,
            TextView colorValue,
            LinearLayout urlsContainer,
            LinearLayout addUrlRow,
            LinearLayout addUrlButtonRow,
            TextView addUrlButton) {
        this.host = activity;
        this.scrollView = scrollView;
        this.contentLayout = contentLayout;
        this.headerLayout = headerLayout;
        this.iconView = iconView;
        this.titleView = titleView;
        this.titleRow = titleRow;
        this.nameEdit = nameEdit;
        this.nameRow = nameRow;
        this.nameLabel = nameLabel;
        this.urlRow = urlRow;
        this.urlEdit = urlEdit;
        this.checkRow = checkRow;
        this.featureCheck = featureCheck;
        this.notifyCheck = notifyCheck;
        this.homePageCheck = homePageCheck;
        this.homePageOptionsRow = homePageOptionsRow;
        this.homePageLabel = homePageLabel;
        this.modeGroup = modeGroup;
        this.ownPageRadio = ownPageRadio;
        this.urlRadio = urlRadio;
        this.urlLayout = urlLayout;
        this.urlHint = urlHint;
        this.serviceRow = serviceRow;
        this.homeUrlEdit = homeUrlEdit;
        this.serviceRadio = serviceRadio;
        this.serviceSpinnerLayout = serviceSpinnerLayout;
        this.serviceLabel = serviceLabel;
        this.startLayout = startLayout;
        this.serviceSpinner = serviceSpinner;
        this.serviceSpinnerButton = serviceSpinnerButton;
        this.serviceSpinnerRow = serviceSpinnerRow;
        this.serviceSpinnerCaption = serviceSpinnerCaption;
        this.pageSpinnerRow = pageSpinnerRow;
        this.pageSpinner = pageSpinner;
        this.pageSpinnerButton = pageSpinnerButton;
        this.pageCaptionLayout = pageCaptionLayout;
        this.pageCaptionLabel = pageCaptionLabel;
        this.attachRow = attachRow;
        this.attachLabel = attachLabel;
        this.bgImageRow = bgImageRow;
        this.bgImageClear = bgImageClear;
        this.checkedRow = checkedRow;
        this.checkedLabel = checkedLabel;
        this.colorRow = colorRow;
        this.colorValue = colorValue;
        this.urlsContainer = urlsContainer;
        this.addUrlRow = addUrlRow;
        this.addUrlButtonRow = addUrlButtonRow;
        this.addUrlButton = addUrlButton;
        setupViews();
    }
}
