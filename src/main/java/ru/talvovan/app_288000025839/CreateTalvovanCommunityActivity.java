/*
 * Runs a three-screen flow for creating a community: choose a type, fill in a form, then a
 * completion screen. The screens are three scroll views, and showScreen toggles their visibility.
 * The form is reset each time it is shown, and communityId/communityName are cleared whenever the
 * chooser or the form appears. Tapping OK collects the fields into a parameter map.
 * CreateCommunityTask posts that map, with an optional logo, as multipart form data, parses the
 * JSON reply and, on success, stores the returned id and alias and switches to the completion
 * screen. The logo comes from the camera or the gallery through onActivityResult, which decodes a
 * preview and remembers the image Uri and name for the upload.
 */
package ru.talvovan.app_288000025839;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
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
import androidx.core.content.ContextCompat;

import app.contacts.Element;
import app.db.AccessControl;
import app.filemenu.FontSettings;
import app.forum.HistoryLoader;
import app.io.StringUtils;
import app.job.AppLog;
import app.job.Session;
import app.ui.ServerUrls;
import app.ui.BaseTask;
import app.ui.DisplayUtils;
import app.ui.ExtrasHelper;
import app.ui.LinkMovementFactory;
import app.ui.Log2;
import app.ui.MultipartWriter;
import app.ui.NewsParser;
import app.ui.PickedImages;
import app.ui.ResourceUtils;
import app.ui.TaskQueueThread;
import app.ui.TextSizeHelper;
import app.ui.UserAgentHelper;
import app.ui.WebErrorUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.app_288000025839.utils.CameraUtils;

/**
 * Screen 0 is the type chooser, screen 1 the form and screen 2 the completion view. onCreate binds
 * and styles all views, then hands control to showScreen. The activity listens to clicks on the
 * type tiles, the form buttons and the completion buttons, and dispatches them by view id.
 */
public class CreateTalvovanCommunityActivity extends BaseActivity implements
        View.OnClickListener {

    /**
     * Container of screen 0; it is visible only when showScreen is called with a screen type other
     * than 1 or 2.
     */
    private ScrollView chooseTypeScroll;

    /**
     * Container of screen 1; onBackPressed checks whether it is visible to decide between
     * returning to the chooser and leaving the activity.
     */
    private ScrollView formScroll;

    /**
     * Container of screen 2; it is made visible only by showScreen(2, ...) once a created id and
     * alias are known.
     */
    private ScrollView doneScroll;

    /**
     * Request code for the camera intent; the same value is also handed to
     * CameraUtils.createImageFile and PickedImages.resolve, so the capture file and the result
     * lookup agree.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 5556;

    /**
     * Receives the clickable HTML link that showCreatedCommunity builds from the current alias.
     */
    private TextView doneUrlText;

    private TextView doneChangeNameCaption;

    private TextView doneInviteCaption;

    private Button doneNameChangeButton;

    private Button doneInviteButton;

    private Button doneEndButton;

    /**
     * Request code for the rename screen; a successful result carrying a non-empty new name
     * refreshes the completion texts.
     */
    private static final int REQUEST_CHANGE_NAME = 51;

    /**
     * Request code for the storage-read permission; onRequestPermissionsResult only reacts to this
     * value.
     */
    private static final int REQUEST_PERMISSION_STORAGE_READ = 20;

    /**
     * Extra keys under which the current alias and id are passed to the rename activity.
     */
    private static final String ARG_COMMUNITY_INITIAL_NAME = "community_initial_name";
    private static final String ARG_COMMUNITY_ID = "community_id";

    /**
     * Extra key under which the community id is passed to the invite activity.
     */
    private static final String ARG_COMMUNITY_ID_PARAM = "community_id_param";

    /**
     * Alias of the created community: set from the server's minitel value, or from a rename result
     * through showCreatedCommunity. Entering the chooser or the form resets it to null, and the
     * completion screen is shown only while it is non-empty.
     */
    public String communityName = "";

    /**
     * Server id of the created community, with -1 meaning none yet; the finish button opens a chat
     * only when the value is above zero.
     */
    public int communityId = -1;

    private TextView inOrgTypeText;

    private TextView communityTypeText;

    private TextView newTypeText;

    private LinearLayout inOrgTypeLayout;

    private LinearLayout communityTypeLayout;

    private LinearLayout newTypeLayout;

    private LinearLayout parentLayout;

    private LinearLayout innerOrgLayout;

    /**
     * Spinner offering parent elements; it is shown only when loadParentOptions finds at least one
     * candidate.
     */
    private Spinner parentSpinner;

    /**
     * Created on the first loadParentOptions call and reused afterwards, so parentItems stays the
     * list it is bound to.
     */
    private ParentSpinnerAdapter parentAdapter;

    /**
     * Contact rows that setParticipantFieldsVisible hides in inner-organisation mode, where
     * buildRequestParams also leaves out their values.
     */
    private LinearLayout phoneLayout;

    private LinearLayout emailLayout;

    private LinearLayout siteLayout;

    private TextView parentLabel;

    private TextView innerOrgTitle;

    private TextView nameLabel;

    private TextView descriptionLabel;

    private TextView phoneLabel;

    private TextView emailLabel;

    private TextView siteLabel;

    private TextView logoLabel;

    private TextView participantsLabel;

    private TextView participantsEmptyLabel;

    /**
     * A negative value means not computed yet; spinnerTextSizeValue fills it in on first use.
     */
    private float spinnerTextSize = -1f;

    private EditText nameEditText;

    private EditText descriptionEditText;

    private EditText phoneEditText;

    private EditText emailEditText;

    private EditText siteEditText;

    private TextView logoLoadText;

    private TextView okText;

    private TextView cancelText;

    /**
     * Request code of the gallery chooser intent.
     */
    private static final int REQUEST_PICK_GALLERY = 50;
    /**
     * Values returned by imageSourceFor to tell a gallery result (1) from a camera result (2).
     */
    private static final int REQUEST_ROOT_CODE_GALLERY = 1;
    private static final int REQUEST_ROOT_CODE_CAMERA = 2;

    /**
     * Checking it disables the access radio buttons and selects confirmation; the request then
     * sends closed_community=1 and no free_access value.
     */
    private CheckBox closedCheckBox;

    private RadioButton freeRadioButton;

    private RadioButton confirmationRadioButton;

    private RadioGroup participantsRadioGroup;

    /**
     * Backing list shared with parentAdapter; it is cleared and refilled in place so the adapter
     * always sees the current candidates.
     */
    private ArrayList<Element> parentItems = new ArrayList<Element>();

    /**
     * Labels that updateLabelWidths sets to one common width; they are filled once in onCreate.
     */
    private ArrayList<TextView> fieldLabels = new ArrayList<TextView>();

    /**
     * Font size for labels and inputs; onCreate sets it to baseTextSize times 1, so both sizes
     * start equal.
     */
    private float textSize = 0f;

    private float baseTextSize = 0f;

    private LinearLayout logoPreviewLayout;

    private ImageView logoPreviewImage;

    private TextView deleteLogoText;

    /**
     * Name and Uri of the chosen logo, always set and cleared together; the upload runs only when
     * both are non-null.
     */
    private String logoPath = null;
    private Uri logoUri = null;

    /**
     * Keys of the form parameters; title and full_name both carry the name text.
     */
    private static final String TITLE_KEY = "title";
    private static final String FULL_NAME_KEY = "full_name";

    /**
     * Multipart field names sent to the server; AVATAR_FIELD names the file part of the logo.
     */
    private static final String PHONES_FIELD = "phones";
    private static final String EMAILS_FIELD = "emails";
    private static final String SITE_FIELD = "website";
    private static final String DESCRIPTION_FIELD = "description";
    private static final String PARENT_ID_FIELD = "parent_id";
    private static final String IS_COMPANY_FIELD = "is_company";
    private static final String FREE_ACCESS_FIELD = "free_access";
    private static final String CLOSED_COMMUNITY_FIELD = "closed_community";
    private static final String AVATAR_FIELD = "photo";

    /**
     * Builds a one-line debug string with the current id and alias, with StringUtils.orDefault
     * supplying a fallback text when the alias is null.
     */
    @Override
    public String getStateDescription() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("CreateTalvovanCommunityActivity>"
                        + "currentCommunityId=%d;" + "currentCommunityName=%s", communityId,
                StringUtils.orDefault(communityName, "(null)")));
        return sb.toString();
    }

    /**
     * Binds every view, applies the user's font size and colours, wires the click listeners, then
     * opens the first screen. In inner-organisation mode that is the form typed as TYPE_INNER_ORG;
     * otherwise it is the type chooser.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_talvovan_community);

        // All text sizes in this screen derive from this one font setting read at creation.
        baseTextSize = FontSettings.getTextSize();
        textSize = baseTextSize * 1f;

        chooseTypeScroll = findViewById(R.id.talvovanCreateCommunityChooseTypeScrollView);

        formScroll = findViewById(R.id.talvovanCreateCommunityScrollView);
        // Scroll bars stay visible on the form and the completion screen instead of fading out.
        formScroll.setScrollbarFadingEnabled(false);

        doneScroll = findViewById(R.id.bizonbizonCreateCommunityDoneScrollView);
        doneScroll.setScrollbarFadingEnabled(false);

        doneUrlText = findViewById(R.id.bizonbizonCreateCommunityDoneUrlText);
        TextSizeHelper.applyMediumTextSize(doneUrlText);

        doneChangeNameCaption = findViewById(R.id.bizonbizonCreateCommunityDoneChangeNameCaption);
        TextSizeHelper.applyMediumTextSize(doneChangeNameCaption);

        doneInviteCaption = findViewById(R.id.bizonbizonCreateCommunityDoneInviteCaption);
        TextSizeHelper.applyMediumTextSize(doneInviteCaption);

        doneNameChangeButton = findViewById(R.id.bizonbizonCreateCommunityDoneBtnNameChange);
        TextSizeHelper.applyMediumTextSize(doneNameChangeButton);

        doneInviteButton = findViewById(R.id.bizonbizonCreateCommunityDoneBtnInvite);
        TextSizeHelper.applyMediumTextSize(doneInviteButton);

        doneEndButton = findViewById(R.id.bizonbizonCreateCommunityDoneBtnEnd);
        TextSizeHelper.applyMediumTextSize(doneEndButton);

        doneNameChangeButton.setOnClickListener(this);
        doneInviteButton.setOnClickListener(this);
        doneEndButton.setOnClickListener(this);

        // All three screens start hidden, so only the one chosen by showScreen at the end of
        // onCreate appears.
        chooseTypeScroll.setVisibility(View.GONE);
        formScroll.setVisibility(View.GONE);
        doneScroll.setVisibility(View.GONE);

        inOrgTypeLayout = findViewById(R.id.talvovanCreateCommnunityInOrgType);
        communityTypeLayout = findViewById(R.id.talvovanCreateCommnunityInCommunityType);
        newTypeLayout = findViewById(R.id.talvovanCreateCommnunityNewType);

        // Gives each type tile a private copy of its background recoloured with the primary colour
        // and more vertical padding.
        styleTypeLayout(inOrgTypeLayout);
        styleTypeLayout(communityTypeLayout);
        styleTypeLayout(newTypeLayout);

        inOrgTypeText = findViewById(R.id.talvovanCreateCommnunityInOrgTypeText);
        TextSizeHelper.applyMediumTextSize(inOrgTypeText);

        communityTypeText = findViewById(R.id.talvovanCreateCommnunityInCommunityTypeText);
        TextSizeHelper.applyMediumTextSize(communityTypeText);

        newTypeText = findViewById(R.id.talvovanCreateCommnunityNewTypeText);
        TextSizeHelper.applyMediumTextSize(newTypeText);

        inOrgTypeText.setOnClickListener(this);
        communityTypeText.setOnClickListener(this);
        newTypeText.setOnClickListener(this);

        parentLayout = findViewById(R.id.talvovanCreateCommunityParentLayout);
        // The parent row stays hidden until loadParentOptions finds candidates.
        parentLayout.setVisibility(View.GONE);

        innerOrgLayout = findViewById(R.id.talvovanCreateCommunityInnerOrgLayout);
        innerOrgLayout.setVisibility(View.GONE);

        phoneLayout = findViewById(R.id.talvovanCreateCommunityPhoneLayout);
        emailLayout = findViewById(R.id.talvovanCreateCommunityEmailLayout);
        siteLayout = findViewById(R.id.talvovanCreateCommunitSitelLayout);

        parentSpinner = findViewById(R.id.talvovanCreateCommunityParentSpinner);

        parentLabel = findViewById(R.id.talvovanCreateCommunityParentTextView);
        TextSizeHelper.applyMediumTextSize(parentLabel);

        innerOrgTitle = findViewById(R.id.talvovanCreateCommunityInnerOrgTitleTextView);
        TextSizeHelper.applyMediumTextSize(innerOrgTitle);

        nameLabel = findViewById(R.id.talvovanCreateCommunityNameTextView);
        TextSizeHelper.applyMediumTextSize(nameLabel);

        descriptionLabel = findViewById(R.id.talvovanCreateCommunityDescriptionTextView);
        TextSizeHelper.applyMediumTextSize(descriptionLabel);

        phoneLabel = findViewById(R.id.talvovanCreateCommunityPhoneTextView);
        TextSizeHelper.applyMediumTextSize(phoneLabel);

        emailLabel = findViewById(R.id.talvovanCreateCommunityEmailTextView);
        TextSizeHelper.applyMediumTextSize(emailLabel);

        siteLabel = findViewById(R.id.talvovanCreateCommunitSiteTextView);
        TextSizeHelper.applyMediumTextSize(siteLabel);

        logoLabel = findViewById(R.id.talvovanCreateCommunityLogoTextView);
        participantsLabel = findViewById(R.id.talvovanCreateCommunityParticipantsTextView);
        participantsEmptyLabel = findViewById(R.id.talvovanCreateCommunityParticipantsEmptyTextView);

        innerOrgTitle.setText(StringUtils.fromResource(
                this,
                R.string.create_community_inner_org_description));

        // The order here only affects which label maxLabelWidth measures first; every label listed
        // gets the same final width.
        fieldLabels.add(parentLabel);
        fieldLabels.add(nameLabel);
        fieldLabels.add(descriptionLabel);
        fieldLabels.add(phoneLabel);
        fieldLabels.add(emailLabel);
        fieldLabels.add(siteLabel);
        fieldLabels.add(logoLabel);
        fieldLabels.add(participantsLabel);
        fieldLabels.add(participantsEmptyLabel);
        for (int i = 0; i < fieldLabels.size(); i++) {
            styleLabel(fieldLabels.get(i), textSize);
        }

        styleLabel(innerOrgTitle, textSize);

        styleTextView(inOrgTypeText, baseTextSize, "#FFFFFF");
        styleTextView(communityTypeText, baseTextSize, "#FFFFFF");
        styleTextView(newTypeText, baseTextSize, "#FFFFFF");

        // These colour overrides must run after styleLabel, which sets black; swapping the order
        // would turn the two required-field labels back to black.
        parentLabel.setTextColor(Color.parseColor("#20A648"));
        nameLabel.setTextColor(Color.parseColor("#20A648"));

        nameEditText = findViewById(R.id.talvovanCreateCommunityNameEditText);
        descriptionEditText = findViewById(R.id.talvovanCreateCommunityDescriptionEditText);
        phoneEditText = findViewById(R.id.talvovanCreateCommunityPhoneEditText);
        emailEditText = findViewById(R.id.talvovanCreateCommunityEmailEditText);
        siteEditText = findViewById(R.id.talvovanCreateCommunitSiteEditText);

        // Applies the app font and textSize to each input field.
        TextSizeHelper.applyTextStyleRecursive(nameEditText, this, textSize);
        TextSizeHelper.applyTextStyleRecursive(descriptionEditText, this, textSize);
        TextSizeHelper.applyTextStyleRecursive(phoneEditText, this, textSize);
        TextSizeHelper.applyTextStyleRecursive(emailEditText, this, textSize);
        TextSizeHelper.applyTextStyleRecursive(siteEditText, this, textSize);

        logoLoadText = findViewById(R.id.talvovanCreateCommunityLogoLoadText);
        logoLoadText.setOnClickListener(this);
        styleLabel(logoLoadText, textSize);
        // White is set after styleLabel because styleLabel forces black text.
        logoLoadText.setTextColor(Color.parseColor("#FFFFFF"));

        okText = findViewById(R.id.talvovanCreateCommunityOkText);
        cancelText = findViewById(R.id.talvovanCreateCommunityCancelText);

        // OK gets a green background and Cancel a grey one; both take equal weight in their row.
        styleActionButton(okText, "#00B300");
        styleActionButton(cancelText, "#BFBFBF");

        okText.setOnClickListener(this);
        cancelText.setOnClickListener(this);

        // The logo preview stays hidden until onActivityResult decodes an image; the delete text
        // hides it again.
        logoPreviewLayout = findViewById(R.id.talvovanCreateCommunityLogoPreviewLayout);
        logoPreviewImage = findViewById(R.id.talvovanCreateCommunityLogoPreviewImg);
        deleteLogoText = findViewById(R.id.talvovanCreateCommunityLogoPreviewDeleteText);
        logoPreviewLayout.setVisibility(View.GONE);
        deleteLogoText.setOnClickListener(this);
        styleLabel(deleteLogoText, textSize);

        // The captions depend on inner-organisation mode or an inner-organisation user, the same
        // test buildRequestParams uses to drop the contact fields.
        closedCheckBox = findViewById(R.id.talvovanCreateCommunityParticipantsClosedCheckBox);
        closedCheckBox.setText(StringUtils.fromResource(this,
                AccessControl.isInnerOrgMode() || AccessControl.isInnerOrgUser()
                        ? R.string.create_community_inner_org_participants_caption
                        : R.string.create_community_participants_caption));

        freeRadioButton = findViewById(R.id.talvovanCreateCommunityParticipantsRBtnFree);
        freeRadioButton.setText(StringUtils.fromResource(this,
                AccessControl.isInnerOrgMode() || AccessControl.isInnerOrgUser()
                        ? R.string.create_community_inner_org_participants_free_caption
                        : R.string.create_community_participants_free_caption));

        confirmationRadioButton = findViewById(R.id.talvovanCreateCommunityParticipantsRBtnConfirmation);

        participantsRadioGroup = findViewById(R.id.talvovanCreateCommunityParticipantsRadioGroup);

        // The form starts open, with the access radio buttons enabled.
        closedCheckBox.setChecked(false);
        participantsRadioGroup.setEnabled(true);

        TextSizeHelper.applyFontRecursive(closedCheckBox, this);
        TextSizeHelper.applyTextSize(closedCheckBox, textSize);

        TextSizeHelper.applyFontRecursive(freeRadioButton, this);
        TextSizeHelper.applyTextSize(freeRadioButton, textSize);

        TextSizeHelper.applyFontRecursive(confirmationRadioButton, this);
        TextSizeHelper.applyTextSize(confirmationRadioButton, textSize);

        // Keeps the radio buttons consistent with the checkbox: checking it disables them and
        // selects confirmation, unchecking it enables them again. The listener runs only on a real
        // state change, not when setChecked repeats the current value.
        closedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setParticipantsEnabled(!isChecked);
                if (isChecked) {
                    if (confirmationRadioButton != null) {
                        confirmationRadioButton.setChecked(true);
                    }
                }
            }
        });

        // Widths are measured after all styling above, because the measured label widths depend on
        // the font and size just applied.
        updateLabelWidths();
        styleDoneViews();

        // In inner-organisation mode the chooser is skipped and the form opens at once.
        if (AccessControl.isInnerOrgMode()) {
            showScreen(1, TYPE_INNER_ORG);
        } else {
            showScreen(0, -1);
        }
    }

    /**
     * Sets the fixed Russian title of the screen and the navigation handling provided by
     * BaseActivity.
     */
    @Override
    public void setupToolbar() {
        super.setupToolbar();
        setActionBarTitle("Создать новый канал");
        setupNavigation();
    }

    /**
     * Rotation or other configuration changes alter the screen width, so the label widths are
     * recomputed from the new width.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLabelWidths();
    }

    /**
     * Community type selectors: showScreen uses them to choose the parent source, and
     * getStoredValue uses them to choose a server URL.
     */
    private static final int TYPE_INNER_ORG = 0;
    private static final int TYPE_COMMUNITY = 1;
    private static final int TYPE_NEW = 2;

    /**
     * Back on the form returns to the chooser, except in inner-organisation mode, where the form
     * is the first screen and back leaves the activity. On the chooser or the completion screen,
     * back behaves as the default.
     */
    @Override
    public void onBackPressed() {
        if (formScroll.getVisibility() == View.VISIBLE
                && !AccessControl.isInnerOrgMode()) {
            showScreen(0, -1);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Maps a raw server error to a Russian message for the user by case-insensitive substring
     * match, checked in the order below with the first hit winning. For example, "Error: Empty
     * Title" lowercases to contain "empty title" and yields the missing-title message. Null, empty
     * or unmatched input yields the generic unknown-error text; unmatched text is also logged.
     */
    public static String translateError(String serverError) {
        if (serverError != null && serverError.length() != 0) {
            String lower = serverError.toLowerCase();
            if (lower.contains("invalid user")) {
                return "Неверно задан пользователь";
            }
            if (lower.contains("empty title")) {
                return "Не задано название";
            }
            if (lower.contains("failed to create community or organization")) {
                return "Не удалось создать сообщество";
            }
            Log2.warn("CBCA",
                    String.format(
                            "invalidateErrorText > %s",
                            lower));
        }
        return "Неизвестная ошибка";
    }

    /**
     * Creates a target file, turns it into a content Uri and starts the capture intent with that
     * Uri as output. The result arrives in onActivityResult under REQUEST_IMAGE_CAPTURE. A missing
     * file or Uri ends with a toast and no intent.
     */
    private void openCamera() {
        File capturedFile = null;
        Log2.debug("CBCA", "before openCamera");
        capturedFile = CameraUtils.createImageFile(REQUEST_IMAGE_CAPTURE);
        if (capturedFile == null) {
            Log2.error("CBCA", "! openCamera failed - no file!");
            Toast.makeText(this, "Не удалось создать файл для изображения",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // CameraUtils supplies the Uri handed to the camera app; a null Uri stops here with a
        // toast.
        Uri photoUri = CameraUtils.getUriForFile(capturedFile);
        if (photoUri != null) {
            Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            boolean hasCamera = true;
            // From API 30 the resolveActivity check is skipped, because package visibility rules
            // there can make it return null even when a camera app is installed.
            boolean is30 = AppLog.isSdkAtLeast(30);
            if (!is30) {
                if (takePicture.resolveActivity(getPackageManager()) == null) {
                    hasCamera = false;
                }
            }
            try {
                if (hasCamera) {
                    // EXTRA_OUTPUT makes the camera app write the full image to the given Uri,
                    // which PickedImages.resolve later reads back.
                    takePicture.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    BaseActivity.startActivityForResultLogged(this, takePicture,
                            REQUEST_IMAGE_CAPTURE,
                            "cbca:openCamera");
                } else {
                    Log2.error("CBCA", "! openCamera failed !");
                    Toast.makeText(this, "Не удалось открыть камеру",
                            Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
            }
        } else {
            Log2.error("CBCA", "! openCamera failed - no uri for file!");
            Toast.makeText(this, "Не удалось создать получить ссылку для изображения",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Offers one chooser built from ACTION_GET_CONTENT for any image, plus ACTION_PICK on the
     * media store as an extra initial choice. The result comes back under REQUEST_PICK_GALLERY.
     */
    private void openGallery() {
        Log2.debug("CBCA", "before openGallery");
        Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getContentIntent.setType("image/*");
        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setDataAndType(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                "image/*");
        Intent chooser = Intent.createChooser(getContentIntent, "Выбрать изображение");
        // EXTRA_INITIAL_INTENTS puts the gallery pick intent at the top of the chooser next to the
        // content providers.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickIntent});
        BaseActivity.startActivityForResultLogged(this, chooser, REQUEST_PICK_GALLERY,
                "cbca:openGallery");
    }

    /**
     * Reads the reply JSON into a flat map. The error text comes from "error", falling back to
     * "errors": a string is used as is, a non-empty array or an object is serialised, and an empty
     * array gives "". For {"errors":["x"]}, error is ["x"]. For
     * {"company":{"id":"42","minitel":"club"}}, error is "", id is "42" and minitel is "club".
     * When the text parses, the map holds all four keys; a parse exception is logged and the map
     * is returned with whatever keys were put before it.
     */
    public static HashMap<String, String> parseResponse9(String response) {
        HashMap<String, String> result = new HashMap<String, String>();
        try {
            JSONObject data = new JSONObject(response);
            // The "errors" key is consulted only when "error" is absent.
            Object rawError = NewsParser.optObject(data, "error", null);
            if (rawError == null) {
                rawError = NewsParser.optObject(data, "errors", null);
            }
            String errorText = "";
            if (rawError != null) {
                if (rawError instanceof String) {
                    errorText = StringUtils.orDefault((String) rawError, "");
                } else if (rawError instanceof JSONArray) {
                    JSONArray array = (JSONArray) rawError;
                    if (array.length() > 0) {
                        errorText = array.toString();
                    }
                } else if (rawError instanceof JSONObject) {
                    errorText = ((JSONObject) rawError).toString();
                }
            }
            // The error is stored even when empty, so callers can test its length to detect
            // success.
            result.put("error", errorText);
            // Without a company object, id, minitel and photo_id are all stored as empty strings.
            JSONObject companyData = NewsParser.optJsonObject(data, "company", null);
            if (companyData != null) {
                result.put("id", NewsParser.optString(companyData, "id", ""));
                result.put("minitel", NewsParser.optString(companyData, "minitel", ""));
                result.put("photo_id", NewsParser.optString(companyData, "photo_id", ""));
            } else {
                result.put("id", "");
                result.put("minitel", "");
                result.put("photo_id", "");
            }
        } catch (Exception e) {
            Log2.warnException("CBCA", "error parseResponse()=" + response, e);
        }
        return result;
    }

    /**
     * Shows the link to a community and the rename caption for the given alias. It is used both
     * after creation and after a rename result. A null or empty alias leaves the screen and
     * communityName unchanged.
     */
    public void showCreatedCommunity(String communityAlias) {
        if (communityAlias == null || communityAlias.length() == 0) {
            return;
        }
        communityName = communityAlias;

        // The link target and its visible text are both built from the alias; the visible text
        // leaves out the scheme.
        if (doneUrlText != null) {
            String address = String.format("https://%s/%s", "community.example",
                    communityName);
            String htmlLink = String.format("%s/%s", "community.example", communityName);
            String doneHtml = String.format(
                    "Сообщество и канал успешно созданы и доступны по адресу <u><a href=\"%s\">%s</a></u>",
                    address, htmlLink);
            // Html.fromHtml turns the anchor into a URL span, and the movement method set next is
            // what makes taps on it open the link.
            doneUrlText.setText(Html.fromHtml(doneHtml));
            doneUrlText.setMovementMethod(LinkMovementFactory.create(this));
            doneUrlText.setLinkTextColor(Color.parseColor("#002880"));
            doneUrlText.setLinksClickable(true);
        }

        // The caption shows the current alias in bold, so after a rename it names the new alias.
        if (doneChangeNameCaption != null) {
            String captionHtml = String.format(
                    "Вы можете вместо <b>%s</b> выбрать другое уникальное имя:",
                    communityName);
            doneChangeNameCaption.setText(Html.fromHtml(captionHtml));
        }
    }

    /**
     * Spinner adapter that shows each Element by its title in the platform's simple spinner row,
     * using the app font and a fixed size. Rows in the drop-down wrap onto several lines and get
     * extra vertical padding; the collapsed row only disables ellipsizing.
     */
    public static class ParentSpinnerAdapter extends ArrayAdapter<Element> {

        private float textSize;

        private Context context;

        public ParentSpinnerAdapter(Context context, int textViewResourceId,
                                    ArrayList<Element> options, float textSize) {
            super(context, textViewResourceId, options);
            this.textSize = textSize;
            this.context = context;
        }

        /**
         * Builds one row of the open drop-down list, with a white background, wrapped text and 5dp
         * of vertical padding.
         */
        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {
            Element element = getItem(position);
            // A null item returns the recycled view unchanged, which may itself be null.
            if (element == null) {
                return convertView;
            }
            // A row is inflated only when there is no recycled view; otherwise the given view is
            // restyled.
            if (convertView == null) {
                convertView = BaseActivity.getInflater(context).inflate(
                        android.R.layout.simple_spinner_item, parent, false);
            }
            TextView returnTextView = (TextView) convertView;
            convertView.setBackgroundColor(Color.WHITE);
            // No ellipsis and no single-line limit, so long titles are shown in full inside the
            // drop-down.
            returnTextView.setEllipsize(null);
            returnTextView.setSingleLine(false);
            returnTextView.setText(element.getTitle());
            // Converts 5dp to pixels for the top and bottom padding; the left padding is set to
            // zero and the right one is kept.
            int paddingDp = TextSizeHelper.dpToPx(5f, getContext());
            TextSizeHelper.applyFontRecursive(returnTextView, getContext());
            returnTextView.setPadding(0, paddingDp, returnTextView.getPaddingRight(), paddingDp);
            TextSizeHelper.applyTextSize(returnTextView, textSize);
            return convertView;
        }

        /**
         * Builds the collapsed spinner view showing the selected title; unlike the drop-down row,
         * it keeps its own line setting and padding.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Element element = getItem(position);
            if (element == null) {
                return convertView;
            }
            if (convertView == null) {
                convertView = BaseActivity.getInflater(context).inflate(
                        android.R.layout.simple_spinner_item, parent, false);
            }
            TextView returnTextView = (TextView) convertView;
            returnTextView.setText(element.getTitle());
            convertView.setBackgroundColor(Color.WHITE);
            returnTextView.setEllipsize(null);
            TextSizeHelper.applyFontRecursive(returnTextView, getContext());
            TextSizeHelper.applyTextSize(returnTextView, textSize);
            return convertView;
        }

        /**
         * Every row can be selected.
         */
        @Override
        public boolean isEnabled(int position) {
            return true;
        }
    }

    /**
     * Background task that sends the creation request. onPreExecute clears the results,
     * doInBackground posts the form and fills either errorMessage or createdId and minitel, and
     * onPostExecute applies the outcome on the UI thread. An empty errorMessage at the end means
     * success.
     */
    public static class CreateCommunityTask extends BaseTask {

        /**
         * The activity supplies the ContentResolver for the logo and receives the result in
         * onPostExecute.
         */
        private CreateTalvovanCommunityActivity activity;

        private String url;

        private HashMap<String, String> params;

        private Uri logoUri;

        private String logoFileName;

        private String progressTitle;

        private String actionName;

        /**
         * Empty means success; each failure path stores a user-facing message here.
         */
        private String errorMessage = "";

        /**
         * Id and alias parsed from the reply; they are copied to the activity only on success.
         */
        private int createdId = -1;

        private String minitel = null;

        /**
         * Stores the request inputs; the logo Uri and file name are captured at the moment OK is
         * tapped.
         */
        public CreateCommunityTask(CreateTalvovanCommunityActivity activity,
                                   String url, Uri logoUri, String logoFileName,
                                   HashMap<String, String> params,
                                   String progressTitle, String actionName) {
            this.activity = activity;
            this.url = url;
            this.logoUri = logoUri;
            this.logoFileName = logoFileName;
            this.params = params;
            this.progressTitle = progressTitle;
            this.actionName = actionName;
        }

        /**
         * True while the activity is still active; onPostExecute checks it so no UI is touched
         * after the activity has gone.
         */
        @Override
        public boolean canCancel() {
            return BaseActivity.isActive(activity);
        }

        /**
         * Resets the results so a stale value cannot look like success.
         */
        @Override
        protected void onPreExecute() {
            errorMessage = "";
            createdId = -1;
            minitel = null;
        }

        /**
         * Sends the form as multipart/form-data, streams an optional scaled logo, then checks the
         * HTTP status and the JSON reply. endTask in the finally block runs on every exit path,
         * including the early returns.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            // Progress reporting starts only when a non-empty title was given.
            if (progressTitle != null && progressTitle.length() > 0) {
                TaskQueueThread.beginTask(progressTitle);
            }
            try {
                HttpURLConnection http = (HttpURLConnection) new URL(url)
                        .openConnection();
                UserAgentHelper.applyUserAgent(http);
                http.setDoOutput(true);
                http.setRequestMethod("POST");
                http.setRequestProperty("charset", "utf-8");
                http.setUseCaches(false);
                // The current time in milliseconds makes the boundary vary between requests, so it
                // is unlikely to appear inside the body.
                String boundary = String.format("----bimv%scbca%d",
                        "1.11.77.2",
                        System.currentTimeMillis());
                http.setRequestProperty("Content-Type",
                        "multipart/form-data; boundary=" + boundary);
                DataOutputStream body = new DataOutputStream(
                        http.getOutputStream());
                // A null or empty parameter map stops the request before anything is written.
                if (params == null || params.size() <= 0) {
                    errorMessage = "Не задано ни одно из информационных полей";
                    return null;
                }
                MultipartWriter.writeBoundary(body, boundary);
                // Tells MultipartWriter whether a part has already been written: it is false for
                // the first part and true from then on, and it is also passed to the logo part.
                boolean hasParams = false;
                int paramCount = 0;
                Iterator<Map.Entry<String, String>> it = params.entrySet()
                        .iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> entry = it.next();
                    String key = entry.getKey();
                    String value = entry.getValue();
                    // Entries with a null key or value are skipped. If every entry is skipped,
                    // paramCount stays zero and the request is abandoned below.
                    if (key != null && value != null) {
                        MultipartWriter.writeBinaryField(body,
                                boundary, key, StringUtils.encodeValue(value),
                                hasParams);
                        hasParams = true;
                        paramCount++;
                    }
                }
                if (paramCount == 0) {
                    errorMessage = "Пустые значения в информационных полях - отмена отправки";
                    return null;
                }
                boolean hasPhoto = false;
                // A logo is attached only when both the Uri and the file name are set, the same
                // pair kept in logoUri and logoPath.
                if (logoUri != null && logoFileName != null) {
                    try {
                        ContentResolver cr = activity
                                .getContentResolver();
                        if (cr != null) {
                            InputStream is = cr
                                    .openInputStream(logoUri);
                            String ext = "jpg";
                            Bitmap.CompressFormat quality = Bitmap.CompressFormat.JPEG;
                            // A file name containing "png" in any case picks PNG; anything else
                            // picks JPEG. For example, "logo.PNG" gives png and "photo.jpeg" gives
                            // jpg. The extension only names the uploaded avatar file.
                            if (logoFileName.toLowerCase().contains("png")) {
                                ext = "png";
                                quality = Bitmap.CompressFormat.PNG;
                            }
                            is = DisplayUtils.scaleImageToStream(is, 1600,
                                    quality);
                            // The stream was replaced by DisplayUtils.scaleImageToStream, called
                            // with 1600 and the chosen format; a null result skips the photo part.
                            if (is != null) {
                                // The file part is named "photo" and presented as avatar.png or
                                // avatar.jpg.
                                MultipartWriter.writeStreamPart(body,
                                        boundary,
                                        String.format("Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"",
                                                AVATAR_FIELD,
                                                String.format("avatar.%s", ext)),
                                        logoFileName,
                                        is,
                                        hasParams);
                                hasPhoto = true;
                            }
                        }
                    } catch (Exception ex) {
                        // Any failure while adding the logo is logged, and the request continues
                        // without it, with hasPhoto left false.
                        Log2.logException(ex);
                        Log2.warn("CBCA",
                            "!!! error when adding logo to post request -> "
                                    + ex.getMessage());
                    }
                }
                // The closing boundary ends the body; getResponseCode then completes the exchange
                // and waits for the status.
                MultipartWriter.writeFinalBoundary(body, boundary);
                // Any status other than 200 counts as a connection error, and the body is not
                // read.
                int responseCode = http.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    errorMessage = "Ошибка соединения с сервером";
                    Log2.warn("CBCA",
                            String.format("error code=%d url=%s",
                                    responseCode, url));
                    Log2.logConnectionError(http);
                    return null;
                }
                String response = StringUtils.readAll(http
                        .getInputStream());
                if (response == null || response.length() == 0) {
                    errorMessage = "Не удалось получить ответ";
                    Log2.warn(
                            "CBCA",
                            String.format(
                                    "error %s, empty response, url=%s",
                                    actionName, url));
                    Log2.logConnectionError(http);
                    return null;
                }
                // An error text in the reply is passed through translateError for the toast.
                HashMap<String, String> resultMap = parseResponse9(response);
                String errorInResponse = resultMap.get("error");
                // Only a non-empty error text counts as a failure.
                if (errorInResponse != null && errorInResponse.length() > 0) {
                    errorMessage = translateError(errorInResponse);
                    Log2.warn(
                            "CBCA",
                            String.format(
                                    "error %s, url=%s, error in response=%s, response=%s",
                                    actionName, url, errorInResponse, response));
                    return null;
                }
                // all relevant values must exist
                String currentId = resultMap.get("id");
                minitel = resultMap.get("minitel");
                createdId = StringUtils.parseIntOr(currentId,
                        -1);
                // A missing or non-positive photo_id after a logo was sent is only logged; the
                // community itself still counts as created.
                if (hasPhoto) {
                    String avatarId = resultMap.get("photo_id");
                    if (StringUtils.parseIntOr(avatarId, -1) <= 0) {
                        Log2.warn("CBCA", String
                                .format("error %s, photo for id=%d < 0, not loaded, url=%s",
                                        actionName, createdId, url));
                    }
                }
                // Success requires a non-negative id and a non-empty alias; otherwise the reply is
                // reported as an unknown format.
                if (createdId < 0 || minitel.length() <= 0) {
                    errorMessage = "Неизвестный формат ответа";
                    Log2.warn(
                            "CBCA",
                            String.format(
                                    "error %s, url=%s, wrong response format=%s",
                                    actionName, url, response));
                    return null;
                }
            } catch (IOException e) {
                // An I/O failure anywhere in the exchange gives a send error message, with an
                // optional detail suffix taken from Session.
                Log2.logException(e);
                Log2.warnException("CBCA",
                        String.format("exception sending %s url=%s", actionName,
                                url), e);
                errorMessage = "Ошибка отправки"
                        + Session
                        .detailSuffix(" - не удалось сделать запрос на сервер");
            } finally {
                TaskQueueThread.endTask();
            }
            // Reaching this line through the try block leaves errorMessage empty, which
            // onPostExecute treats as success.
            return null;
        }

        /**
         * When the activity is still active, success copies the alias and id into it and shows the
         * completion screen, and failure shows the error as a long toast.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (canCancel()) {
                if (errorMessage.length() == 0) {
                    activity.communityName = minitel;
                    activity.communityId = createdId;
                    activity.showScreen(2, -1);
                } else {
                    Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
    }

    /**
     * Dispatches every click listener in this activity by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.talvovanCreateCommnunityInOrgTypeText:
            case R.id.talvovanCreateCommnunityInCommunityTypeText:
            // The three type tiles all open the form. typeForViewId returns -1 for the new-type
            // tile, so for that tile no parent list is loaded and the parent row stays hidden.
            case R.id.talvovanCreateCommnunityNewTypeText: {
                showScreen(1, typeForViewId(view.getId()));
                break;
            }
            // Removing the logo clears the preview and both logo fields, so the next OK sends no
            // photo part.
            case R.id.talvovanCreateCommunityLogoPreviewDeleteText: {
                if (logoPreviewLayout != null) {
                    logoPreviewLayout.setVisibility(View.GONE);
                    if (logoPreviewImage != null) {
                        logoPreviewImage.setImageDrawable(null);
                    }
                }
                if (logoLoadText != null) {
                    logoLoadText.setVisibility(View.VISIBLE);
                }
                // Both fields are cleared together, keeping the rule that the task sees either
                // both or neither.
                logoPath = null;
                logoUri = null;
                break;
            }
            // Cancel closes the activity without sending anything.
            case R.id.talvovanCreateCommunityCancelText: {
                finish();
                break;
            }
            // Shows a popup with camera and gallery entries anchored to the upload text.
            case R.id.talvovanCreateCommunityLogoLoadText: {
                PopupMenu popup = new PopupMenu(this, view, Gravity.TOP);
                // force the popup menu to show item icons
                try {
                    // Uses reflection to find PopupMenu's private mPopup helper and call
                    // setForceShowIcon(true) on it. Any failure is logged and the menu is shown
                    // without icons.
                    final Field[] fields = PopupMenu.class
                            .getDeclaredFields();
                    for (final Field field : fields) {
                        if ("mPopup".equals(field.getName())) {
                            field.setAccessible(true);
                            final Object menuPopupHelper = field.get(popup);
                            final Class<?> classPopupHelper = Class
                                    .forName(menuPopupHelper.getClass()
                                            .getName());
                            final Method setForceIcons = classPopupHelper
                                    .getMethod("setForceShowIcon",
                                            boolean.class);
                            setForceIcons.invoke(menuPopupHelper, true);
                            break;
                        }
                    }
                } catch (final Exception exc) {
                    Log2.logException(exc);
                }
                // Inflates the attach menu, then scales its titles to the app font.
                popup.getMenuInflater().inflate(R.menu.attach_file_messages_menu,
                        popup.getMenu());
                TextSizeHelper.scaleMenuTitles(popup.getMenu(), this);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item == null) {
                            return true;
                        }
                        switch (item.getItemId()) {
                            case R.id.action_camera_attach: {
                                openCamera();
                                break;
                            }
                            case R.id.action_gallery_attach: {
                                // The gallery entry acts only from API 16, where
                                // READ_EXTERNAL_STORAGE is a runtime-checked permission; below
                                // that, choosing it does nothing.
                                if (AppLog.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
                                    if (ContextCompat.checkSelfPermission(
                                            CreateTalvovanCommunityActivity.this,
                                            Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                        Log2.debug("OUMF",
                                                "need get permissions");
                                        // Without the permission, a request is made;
                                        // onRequestPermissionsResult opens the gallery once it is
                                        // granted.
                                        ActivityCompat.requestPermissions(
                                                CreateTalvovanCommunityActivity.this,
                                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                                REQUEST_PERMISSION_STORAGE_READ);
                                    } else {
                                        openGallery();
                                    }
                                }
                                break;
                            }
                        }
                        return true;
                    }
                });
                popup.show();
                break;
            }
            case R.id.talvovanCreateCommunityOkText: {
                // The create URL is always taken through TYPE_INNER_ORG, whatever type tile opened
                // the form. A missing URL stops with a toast.
                String apiPath = getStoredValue(TYPE_INNER_ORG);
                if (apiPath == null || apiPath.length() == 0) {
                    Toast.makeText(this,
                            "Нет ссылки для создания сообщества",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // AppLog.withBaseUrl turns the stored path into the full request URL.
                String url = AppLog.withBaseUrl(apiPath);
                HashMap<String, String> params = buildRequestParams();
                // The task receives the logo Uri and name as they are now; later changes to the
                // preview do not affect a request already started.
                new CreateCommunityTask(this, url, logoUri, logoPath, params,
                        "Создание сообщества", "create community").execute();
                break;
            }
            // Opens the rename screen with the current alias and id; its result returns under
            // REQUEST_CHANGE_NAME.
            case R.id.bizonbizonCreateCommunityDoneBtnNameChange: {
                Intent intent = new Intent(this,
                        ChangeTalvovanCommunityNameActivity.class);
                ExtrasHelper.putString(intent,
                        ARG_COMMUNITY_INITIAL_NAME, communityName);
                ExtrasHelper.putInt(intent,
                        ARG_COMMUNITY_ID, communityId);
                BaseActivity.startActivityForResultLogged(this, intent,
                        REQUEST_CHANGE_NAME, "cbca:bizonbizonCreateCommunityDoneBtnNameChange");
                break;
            }
            // Opens the invite screen for the created community id; no result is expected.
            case R.id.bizonbizonCreateCommunityDoneBtnInvite: {
                Intent intent = new Intent(this,
                        InviteUsersToTalvovanCommunityActivity.class);
                ExtrasHelper.putInt(intent,
                        ARG_COMMUNITY_ID_PARAM, communityId);
                BaseActivity.startActivityLogged(this, intent,
                        "cbca:btn_invite");
                break;
            }
            case R.id.bizonbizonCreateCommunityDoneBtnEnd: {
                // A chat is opened only for a positive id and a non-null intent; the activity
                // finishes in every case.
                if (communityId > 0) {
                    Intent intent = BaseActivity.buildChatIntent(this, communityId,
                            4,
                            false, "");
                    if (intent != null) {
                        BaseActivity.startActivityLogged(this, intent, "cbca:created>" + communityId);
                    }
                }
                finish();
                break;
            }
        }
    }

    /**
     * Handles only the storage-read request, and only from API 16. It checks the permission state
     * again instead of reading grantResults, and opens the gallery on success or shows a toast
     * otherwise.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_PERMISSION_STORAGE_READ
                || !AppLog.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            openGallery();
        } else {
            Toast.makeText(this,
                    "Не удалось получить права для чтения файлов",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a type constant to a ServerUrls getter; any other value returns null. Only
     * TYPE_INNER_ORG is used in this file.
     */
    public static String getStoredValue(int type) {
        switch (type) {
            case TYPE_INNER_ORG:
                return ServerUrls.getCreateCommunityUrl();
            case TYPE_COMMUNITY:
                return ServerUrls.getChangeUniqueNameUrl();
            case TYPE_NEW:
                return ServerUrls.getInviteUsersUrl();
        }
        return null;
    }

    /**
     * Returns the form to its initial state: the parent row hidden, text fields empty, closed
     * unchecked, free access selected and no logo. Each view is null-checked before use.
     */
    public void resetForm() {
        if (parentLayout != null) {
            parentLayout.setVisibility(View.GONE);
        }
        if (nameEditText != null) {
            nameEditText.setText("");
        }
        if (descriptionEditText != null) {
            descriptionEditText.setText("");
        }
        if (phoneEditText != null) {
            phoneEditText.setText("");
        }
        if (emailEditText != null) {
            emailEditText.setText("");
        }
        if (siteEditText != null) {
            siteEditText.setText("");
        }
        // Unchecking fires the checkbox listener only when the box was checked; that listener
        // re-enables the radio buttons before free access is selected below.
        if (closedCheckBox != null) {
            closedCheckBox.setChecked(false);
        }
        if (freeRadioButton != null) {
            freeRadioButton.setChecked(true);
        }
        if (logoPreviewLayout != null) {
            logoPreviewLayout.setVisibility(View.GONE);
            if (logoPreviewImage != null) {
                logoPreviewImage.setImageDrawable(null);
            }
        }
        if (logoLoadText != null) {
            logoLoadText.setVisibility(View.VISIBLE);
        }
        // Clears both logo fields together, as the delete action does.
        logoPath = null;
        logoUri = null;
    }

    /**
     * Collects parent candidates and shows them in the spinner. With innerOrg, they are the
     * session's in-link elements whose catalog id is 1. Otherwise, they are the keys of
     * HistoryLoader.syncStamps, excluding catalog ids 1 and 2. Duplicates are dropped with
     * contains, which relies on Element equality. When at least one candidate exists, the parent
     * row is shown and the first entry is selected; with none, the row keeps whatever visibility
     * it had, which is hidden after resetForm.
     */
    public void loadParentOptions(boolean innerOrg) {
        ArrayList<Element> candidates = new ArrayList<Element>();
        // No candidates are added when there is no current session.
        if (innerOrg) {
            if (Session.getCurrent() != null) {
                for (Element project : Session.getCurrent().getInLinks().getAll()) {
                    if (project == null) {
                        continue;
                    }
                    if (project.getCatalogId() == 1
                            && !candidates.contains(project)) {
                        candidates.add(project);
                    }
                }
            }
        } else {
            if (HistoryLoader.syncStamps != null) {
                // Iterates over a HashSet copy of the keys, so the order of the spinner entries is
                // not defined.
                HashSet<Element> all = new HashSet<Element>(
                        HistoryLoader.syncStamps.keySet());
                for (Element candidate : all) {
                    if (candidate == null) {
                        continue;
                    }
                    int type = candidate.getCatalogId();
                    // Elements with catalog id 1 or 2 are left out of the list for a community
                    // parent.
                    if (type == 1
                            || type == 2) {
                        continue;
                    }
                    if (!candidates.contains(candidate)) {
                        candidates.add(candidate);
                    }
                }
            }
        }
        // The first call binds a new adapter to parentItems; later calls refill the same list and
        // notify the adapter.
        if (parentAdapter == null) {
            parentItems.clear();
            parentItems.addAll(candidates);
            parentAdapter = new ParentSpinnerAdapter(this,
                    android.R.layout.simple_spinner_item, parentItems,
                    spinnerTextSizeValue());
            parentSpinner.setAdapter(parentAdapter);
        } else {
            parentItems.clear();
            parentItems.addAll(candidates);
            parentAdapter.notifyDataSetChanged();
        }
        // Only a non-empty list reveals the parent row and resets the selection to the first
        // entry.
        if (parentItems != null && parentItems.size() > 0) {
            if (parentLayout != null) {
                parentLayout.setVisibility(View.VISIBLE);
            }
            if (parentSpinner != null) {
                parentSpinner.setSelection(0);
            }
        }
    }

    /**
     * Returns false when the checkbox is not bound.
     */
    public boolean isClosedChecked() {
        if (closedCheckBox != null) {
            return closedCheckBox.isChecked();
        }
        return false;
    }

    /**
     * Returns false when the radio button is not bound; buildRequestParams then sends
     * free_access=0.
     */
    public boolean isFreeChecked() {
        if (freeRadioButton != null) {
            return freeRadioButton.isChecked();
        }
        return false;
    }

    /**
     * Maps a type tile id to its type constant; the new-type tile and any other id give -1.
     */
    public int typeForViewId(int viewId) {
        switch (viewId) {
            case R.id.talvovanCreateCommnunityInOrgTypeText: {
                return TYPE_INNER_ORG;
            }
            case R.id.talvovanCreateCommnunityInCommunityTypeText: {
                return TYPE_COMMUNITY;
            }
            default: {
                return -1;
            }
        }
    }

    /**
     * Builds the form parameters from the inputs. Values are trimmed, a null text is skipped and
     * an empty text is sent as empty. For example, an open community chosen by a regular user,
     * with free access selected and no parent, sends title, full_name, description, phones,
     * emails, website, is_company=0, closed_community=0 and free_access=1.
     */
    public HashMap<String, String> buildRequestParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        String title = textOf(nameEditText);
        putIfNotNull(params, TITLE_KEY, title);
        // The name field is sent a second time as full_name.
        putIfNotNull(params, FULL_NAME_KEY, textOf(nameEditText));
        putIfNotNull(params, DESCRIPTION_FIELD, textOf(descriptionEditText));

        // Contact fields are sent only outside inner-organisation mode and for
        // non-inner-organisation users.
        if (!AccessControl.isInnerOrgMode()
                && !AccessControl.isInnerOrgUser()) {
            putIfNotNull(params, PHONES_FIELD, textOf(phoneEditText));
            putIfNotNull(params, EMAILS_FIELD, textOf(emailEditText));
            putIfNotNull(params, SITE_FIELD, textOf(siteEditText));
        }

        // is_company and closed_community are always present, so the map handed to the task is
        // never empty.
        putIfNotNull(params, IS_COMPANY_FIELD, "0");

        // A negative parent id means no parent and leaves out parent_id.
        int parentId = selectedParentId();
        if (parentId >= 0) {
            putIfNotNull(params, PARENT_ID_FIELD, String.valueOf(parentId));
        }

        // A closed community sends only closed_community=1; an open one also sends free_access
        // from the radio choice.
        if (isClosedChecked()) {
            putIfNotNull(params, CLOSED_COMMUNITY_FIELD, "1");
        } else {
            putIfNotNull(params, CLOSED_COMMUNITY_FIELD, "0");
            putIfNotNull(params, FREE_ACCESS_FIELD, isFreeChecked() ? "1" : "0");
        }

        return params;
    }

    /**
     * Stores the pair only when the map, the key and the value are all non-null.
     */
    public void putIfNotNull(HashMap<String, String> params, String key,
                             String value) {
        if (params == null) {
            return;
        }
        if (key != null && value != null) {
            params.put(key, value);
        }
    }

    /**
     * Enables or disables each child of the radio group one by one; enabling a ViewGroup itself
     * does not change its children.
     */
    public void setParticipantsEnabled(boolean enabled) {
        if (participantsRadioGroup == null) {
            return;
        }
        for (int i = 0; i < participantsRadioGroup
                .getChildCount(); i++) {
            participantsRadioGroup.getChildAt(i).setEnabled(enabled);
        }
    }

    /**
     * Returns the trimmed text of the field, or null for a missing view, a missing editable or any
     * exception while reading it.
     */
    public String textOf(EditText editText) {
        if (editText == null) {
            return null;
        }
        try {
            Editable editable = editText.getEditableText();
            if (editable == null) {
                return null;
            }
            return StringUtils.trimText(editable.toString());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * For regular users, returns the id of the selected spinner element, but only while the parent
     * row is visible; otherwise it returns -1. In inner-organisation mode, or for an
     * inner-organisation user, it returns Session.getCompanyId() without looking at the spinner.
     */
    public int selectedParentId() {
        if (!AccessControl.isInnerOrgMode()
                && !AccessControl.isInnerOrgUser()) {
            if (parentLayout != null
                    && parentLayout.getVisibility() == View.VISIBLE
                    && parentSpinner != null
                    && parentSpinner.getSelectedItem() != null) {
                Element selected = (Element) parentSpinner
                        .getSelectedItem();
                if (selected != null) {
                    return selected.getId();
                }
            }
            return -1;
        }
        // Inner-organisation requests always take the session's company as parent.
        return Session.getCompanyId();
    }

    /**
     * Computes the spinner size once as 85% of the font setting and caches it; for example, 20
     * gives 17.
     */
    public float spinnerTextSizeValue() {
        if (spinnerTextSize < 0f) {
            spinnerTextSize = FontSettings.getTextSize() * 0.85f;
        }
        return spinnerTextSize;
    }

    /** Returns 1 for a gallery result, 2 for a camera result, -1 otherwise. */
    public int imageSourceFor(int requestCode, int resultCode) {
        // A cancelled or failed result gives -1 before the request code is even checked.
        if (resultCode != RESULT_OK) {
            return -1;
        }
        if (requestCode == REQUEST_PICK_GALLERY) {
            return REQUEST_ROOT_CODE_GALLERY;
        }
        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            return REQUEST_ROOT_CODE_CAMERA;
        }
        return -1;
    }

    /**
     * Caps the label width at 9/24 of the screen width minus 10dp on each side, then gives every
     * label the widest measured width up to that cap. For example, 1080 px wide with 10dp equal to
     * 30 px gives 405 - 60 = 345.
     */
    public void updateLabelWidths() {
        int screenWidth = getScreenSize().x;
        int paddingDp = TextSizeHelper.dpToPx(10f, this);
        // Integer arithmetic: the multiplication comes before the division, so the fraction is
        // kept until the final truncation.
        int maxWidth = (screenWidth * 9 / 24) - paddingDp * 2;
        int labelWidth = maxLabelWidth(maxWidth);
        for (int i = 0; i < fieldLabels.size(); i++) {
            setViewWidth(fieldLabels.get(i), labelWidth);
        }
    }

    /**
     * Keeps a running maximum of the measured widths and stops as soon as it reaches the cap. For
     * example, widths 120, 300 and 400 with a cap of 345 give 120, then 300, then 345 and a break.
     * A result of zero or less falls back to the cap.
     */
    public int maxLabelWidth(int maxWidth) {
        int result = 0;
        for (int i = 0; i < fieldLabels.size(); i++) {
            int width = measureWidth(fieldLabels.get(i));
            if (width > result) {
                result = width;
            }
            if (result >= maxWidth) {
                result = maxWidth;
                break;
            }
        }
        // If nothing measured wider than zero, for example before any layout or with null labels,
        // every label gets the full cap.
        if (result <= 0) {
            result = maxWidth;
        }
        return result;
    }

    /**
     * Measures the view and returns its measured width; a null view counts as 0.
     */
    public int measureWidth(TextView view) {
        if (view == null) {
            return 0;
        }
        view.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        return view.getMeasuredWidth();
    }

    /**
     * Changes only the width of existing layout params; a view without params is left as it is.
     */
    public void setViewWidth(TextView view, int width) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            params.width = width;
            view.setLayoutParams(params);
        }
    }

    /**
     * Replaces the tile background with a mutated copy, so recolouring it cannot change other
     * views that share the same drawable, and adds 11.5dp of top and bottom padding. Any
     * exception, such as a null or non-gradient background, leaves the tile unstyled.
     */
    public void styleTypeLayout(LinearLayout layout) {
        if (layout == null) {
            return;
        }
        try {
            Drawable background = layout.getBackground();
            // The copy made through the constant state plus mutate() is what keeps the shared
            // resource from being recoloured.
            Drawable mutable = background.getConstantState().newDrawable()
                    .mutate();
            int color = ResourceUtils.getColor(this, R.color.colorPrimary);
            ((GradientDrawable) mutable).setColor(color);
            WebErrorUtils.setBackgroundSafe(layout, mutable);
            int extraDp = TextSizeHelper.dpToPx(11.5f, this);
            layout.setPadding(layout.getPaddingLeft(), extraDp,
                    layout.getPaddingRight(), extraDp);
        } catch (Exception e) {
        }
    }

    /**
     * Styles OK and Cancel alike: the label font, a rounded background whose copy is recoloured,
     * centred white text, 10dp vertical padding and layout weight 1, so the two share their row
     * equally.
     */
    public void styleActionButton(TextView view, String colorHex) {
        if (view == null || colorHex == null) {
            return;
        }
        styleLabel(view, textSize);
        Drawable background = ResourceUtils.getDrawable(this,
                R.drawable.create_talvovan_community_btn_more_rounded);
        // Both the plain background and its recoloured copy are set only when the drawable
        // resource loads.
        if (background != null) {
            WebErrorUtils.setBackgroundSafe(view, background);
            Drawable mutable = view.getBackground().getConstantState().newDrawable()
                    .mutate();
            ((GradientDrawable) mutable).setColor(Color.parseColor(colorHex));
            WebErrorUtils.setBackgroundSafe(view, mutable);
        }
        view.setGravity(Gravity.CENTER);
        // New layout params replace any from XML, with wrap_content size and weight 1.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.weight = 1f;
        int paddingDp = TextSizeHelper.dpToPx(10f, this);
        view.setPadding(0, paddingDp, 0, paddingDp);
        view.setLayoutParams(params);
        // White is applied last because styleLabel above sets black.
        view.setTextColor(Color.parseColor("#FFFFFF"));
    }

    /**
     * Gives a button the app font, textSize, a rounded background recoloured to colorHex and white
     * text. adjustPadding picks the other rounded drawable and sets vertical padding of -30.
     * weight adds layout weight 1 to fresh wrap_content params.
     */
    public void styleButton(Button button, String colorHex, boolean weight,
                            boolean adjustPadding) {
        if (button == null || colorHex == null) {
            return;
        }
        TextSizeHelper.applyFontRecursive(button, this);
        TextSizeHelper.applyTextSize(button, textSize);
        button.setAllCaps(false);
        Drawable background = ResourceUtils
                .getDrawable(this,
                        adjustPadding ? R.drawable.create_talvovan_community_btn_rounded
                                : R.drawable.create_talvovan_community_btn_more_rounded);
        if (background != null) {
            WebErrorUtils.setBackgroundSafe(button, background);
            Drawable mutable = button.getBackground().getConstantState()
                    .newDrawable().mutate();
            ((GradientDrawable) mutable).setColor(Color.parseColor(colorHex));
            WebErrorUtils.setBackgroundSafe(button, mutable);
        }
        // The vertical padding is changed only in the adjustPadding case; otherwise the drawable's
        // padding stays.
        if (adjustPadding) {
            button.setPadding(0, -30, 0, -30);
        }
        button.setGravity(Gravity.CENTER);
        // Without weight, the button keeps the layout params it already had.
        if (weight) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.weight = 1f;
            button.setLayoutParams(params);
        }
        button.setTextColor(Color.parseColor("#FFFFFF"));
        button.setIncludeFontPadding(false);
    }

    /**
     * Applies the app font and the given size, then black text; callers wanting another colour
     * must set it afterwards.
     */
    public void styleLabel(TextView view, float size) {
        if (view == null) {
            return;
        }
        TextSizeHelper.applyTextStyleRecursive(view, this, size);
        view.setTextColor(Color.parseColor("#000000"));
    }

    /**
     * Colours the text after styleLabel, so colorHex wins over the black that styleLabel sets.
     */
    public void styleTextView(TextView view, float size, String colorHex) {
        styleLabel(view, size);
        view.setTextColor(Color.parseColor(colorHex));
    }

    /**
     * Sets the fixed Russian texts and the styling of the completion screen. The link and caption
     * texts are filled later by showCreatedCommunity.
     */
    public void styleDoneViews() {
        if (doneUrlText != null) {
            styleLabel(doneUrlText, baseTextSize);
        }
        if (doneChangeNameCaption != null) {
            styleLabel(doneChangeNameCaption, baseTextSize);
        }
        if (doneInviteCaption != null) {
            styleLabel(doneInviteCaption, baseTextSize);
            doneInviteCaption.setText("Пригласите в сообщество и канал первых участников:");
        }
        if (doneNameChangeButton != null) {
            TextSizeHelper.applyTextStyleRecursive(doneNameChangeButton, this, baseTextSize);
            doneNameChangeButton.setTextColor(Color.parseColor("#FFFFFF"));
            doneNameChangeButton.setText("Выбрать");
            doneNameChangeButton.setAllCaps(false);
        }
        if (doneInviteButton != null) {
            TextSizeHelper.applyTextStyleRecursive(doneInviteButton, this, baseTextSize);
            doneInviteButton.setTextColor(Color.parseColor("#FFFFFF"));
            doneInviteButton.setText("Пригласить");
            doneInviteButton.setAllCaps(false);
        }
        if (doneEndButton != null) {
            TextSizeHelper.applyTextStyleRecursive(doneEndButton, this, baseTextSize);
            // styleButton re-applies textSize, which equals baseTextSize here, and adds the green
            // rounded background.
            styleButton(doneEndButton, "#00B300", false, false);
            doneEndButton.setText("Завершить создание сообщества");
        }
    }

    /**
     * Switches between the chooser (0), the form (1) and the completion screen (2); any other
     * value acts as 0. The form is reset and prepared for the given type, and the stored id and
     * alias are cleared for screens 0 and 1.
     */
    public void showScreen(int screenType, int communityType) {
        // The form is always reset first, so a previous attempt's fields and logo do not carry
        // over.
        if (screenType == 1) {
            resetForm();
            if (AccessControl.isInnerOrgMode()) {
                if (parentLayout != null) {
                    parentLayout.setVisibility(View.GONE);
                }
                if (innerOrgLayout != null) {
                    innerOrgLayout.setVisibility(View.VISIBLE);
                }
                setParticipantFieldsVisible(false);
            } else {
                if (innerOrgLayout != null) {
                    innerOrgLayout.setVisibility(View.GONE);
                }
                setParticipantFieldsVisible(true);
                // TYPE_INNER_ORG takes parents from the session's in-links and TYPE_COMMUNITY from
                // the sync list; any other type leaves the parent row hidden after the reset.
                if (communityType == TYPE_INNER_ORG) {
                    loadParentOptions(true);
                } else if (communityType == TYPE_COMMUNITY) {
                    loadParentOptions(false);
                }
            }
            // Clearing these makes a later showScreen(2, ...) do nothing until a new creation
            // succeeds.
            communityId = -1;
            communityName = null;
            chooseTypeScroll.setVisibility(View.GONE);
            formScroll.setVisibility(View.VISIBLE);

        } else if (screenType == 2) { // конец
            // CreateCommunityTask sets both values just before asking for this screen; without
            // them, the current screen stays as it is.
            if (communityId >= 0
                    && communityName != null
                    && communityName.length() > 0) {
                chooseTypeScroll.setVisibility(View.GONE);
                formScroll.setVisibility(View.GONE);
                showCreatedCommunity(communityName);
                doneScroll.setVisibility(View.VISIBLE);
            }
            // The early return keeps the completion view from being hidden by the shared line at
            // the end.
            return;
        } else { // выбор типа
            // Returning to the chooser also forgets any created community.
            communityId = -1;
            communityName = null;
            chooseTypeScroll.setVisibility(View.VISIBLE);
            formScroll.setVisibility(View.GONE);
        }
        // Reached for screens 0 and 1 only; both hide the completion view.
        doneScroll.setVisibility(View.GONE);
    }

    /**
     * Shows or hides the phone, email and site rows together.
     */
    public void setParticipantFieldsVisible(boolean visible) {
        if (phoneLayout != null) {
            phoneLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (emailLayout != null) {
            emailLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (siteLayout != null) {
            siteLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Handles two kinds of results: a rename, and an image from the gallery or the camera. A
     * rename with RESULT_OK and a non-empty name refreshes the completion texts. An image result
     * is resolved to a Uri and a name, decoded into a scaled preview, and then stored as the logo
     * to upload.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Rename results return before any image handling; a cancelled rename or a null intent
        // changes nothing.
        if (requestCode == REQUEST_CHANGE_NAME) {
            if (intent == null || resultCode != RESULT_OK) {
            } else {
                String newName = ExtrasHelper.getString(intent,
                        "new_community_name", "");
                // An empty new name leaves the old alias shown.
                if (newName.length() > 0) {
                    showCreatedCommunity(newName);
                }
            }
            return;
        }

        // gallery/camera
        int requestRoot = imageSourceFor(requestCode, resultCode);
        // Cancelled results and unknown request codes stop here.
        if (requestRoot <= 0) {
            return;
        }

        // PickedImages.resolve fills this map with the image Uri as key and its file name as
        // value.
        HashMap<Object, String> fileInfo = new HashMap<Object, String>();

        boolean isCameraRequest = requestRoot == REQUEST_ROOT_CODE_CAMERA;
        // The camera flag and the capture request code tell the resolver to read back the file
        // written through EXTRA_OUTPUT rather than the returned intent data.
        int fileUriState = PickedImages.resolve(this, fileInfo, intent, isCameraRequest,
                REQUEST_IMAGE_CAPTURE);
        // A negative state means no image could be obtained, and a toast reports it.
        if (fileUriState < 0) {
            Toast.makeText(this,
                    "Не удалось получить изображение",
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Takes the first entry of the map as the picked image; a null Uri or name stops without
        // changes.
        Uri lastUri = (Uri) fileInfo.keySet().iterator().next();
        String fileName = fileInfo.get(lastUri);
        if (lastUri == null || fileName == null) {
            return;
        }

        try {
            ContentResolver cr = this.getContentResolver();
            // Decodes the whole image from the Uri only for the on-screen preview; the upload
            // reads the Uri again and scales it in the task.
            Bitmap bitmap = BitmapFactory.decodeStream(cr
                    .openInputStream(lastUri));
            // The longer screen side is the limit for the preview. For example, a 4000x3000 photo
            // on a 1080x2340 screen becomes 2340x1755, since 3000*2340/4000 = 1755.
            int maxSize = Math.max(
                    ResourceUtils.getScreenSize().height,
                    ResourceUtils.getScreenSize().width);
            int height = bitmap.getHeight();
            int width = bitmap.getWidth();
            // Only images larger than the limit are scaled, keeping their aspect ratio with
            // integer division.
            if (Math.max(height, width) > maxSize) {
                int nh;
                int nw;
                if (width > height) {
                    nw = maxSize;
                    nh = (height * maxSize) / width;
                } else {
                    nw = (width * maxSize) / height;
                    nh = maxSize;
                }
                Bitmap resized = Bitmap.createScaledBitmap(bitmap, nw, nh, true);
                bitmap = resized;
            }
            // The logo fields and the preview change only after a successful decode; any exception
            // in this block leaves the previous logo in place.
            if (bitmap != null) {
                BitmapDrawable drawable = new BitmapDrawable(getResources(),
                        bitmap);
                // Name and Uri are set together, which is the pair CreateCommunityTask needs
                // before it uploads a photo.
                logoPath = fileName;
                logoUri = lastUri;
                if (logoLoadText != null) {
                    logoLoadText.setVisibility(View.GONE);
                }
                if (logoPreviewLayout != null) {
                    if (logoPreviewImage != null) {
                        logoPreviewImage.setImageDrawable(drawable);
                    }
                    logoPreviewLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ex) {
        }
    }
}
