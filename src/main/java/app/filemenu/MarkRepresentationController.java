package app.filemenu;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import app.callbacks.PointProvider;
import app.contacts.CatalogManager;
import app.contacts.Element;
import app.forum.FavoriteStore;
import app.io.TagParser;
import app.job.AppLog;
import app.ui.FlagMenu;
import app.ui.ImageLoader;
import app.ui.Log2;
import app.ui.PickedImages;
import app.ui.ReminderDialog;
import app.ui.ResourceUtils;

import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.R;
import ru.talvovan.app_288000025839.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000025839.utils.FlowLayout;

/**
 * The controller of the mark editor (MarkEditActivity): one mark's text with its pictures, flag colour, reminder and
 * its repeat, saved to the local marks store (sent later) or deleted; a search in the text, the panel of a due
 * reminder (put it off, turn it off), the mark's favourite link and its marked object, a jump to the global search.
 */
public class MarkRepresentationController {

    private static final String TAG = "MarkRepresentation";

    /** The user asked to search the whole app for a text. */
    public interface GlobalSearchListener {
        void onGlobalSearch(String searchText);
    }

    /** The mark was saved (deleted 0) or deleted (1) with its flag, reminder and change time (unix seconds). */
    public interface MarkChangeListener {
        void onMarkChanged(int deleted, int markFlag, int reminder, long dateModify);
    }

    /** The editor is done: the host closes. */
    public interface FinishListener {
        void onFinish();
    }

    /** The host's own back action (nothing left for the editor to close). */
    public interface BackListener {
        void onBack();
    }

    /** The mark with local markIncrementId changed: the host returns it as its result. */
    public interface ModifyResultListener {
        void onModifyResult(int markIncrementId);
    }

    /** Options of the host's menu (MarkEditActivity.fillOptionIds). */
    public static final int OPTION_FOLDER = 10022;
    public static final int OPTION_ELEMENT_MARKS = 10023;
    public static final int OPTION_ADD_IMAGE = 10024;
    public static final int OPTION_CLOSE = 10025;

    /** Request codes of the picture picker and of the permission to read pictures. */
    public static final int REQUEST_PICK_IMAGES = 4111;
    public static final int REQUEST_READ_IMAGES = 4112;

    /** Repeats of the reminder by spinner position (R.array.mark_edit_periods), as Alarmer reads them. */
    private static final String[] PERIOD_UNITS = {"", "day", "week", "month", "year"};
    private static final int[] PERIOD_FIELDS = {0, Calendar.DAY_OF_MONTH, Calendar.WEEK_OF_YEAR, Calendar.MONTH,
            Calendar.YEAR};

    private static final int MAX_IMAGES = 10;
    private static final String ATTACHMENTS_OPEN = "[attachments]";
    private static final String ATTACHMENTS_CLOSE = "[/attachments]";
    /** Alarmer's notification ids of mark reminders, once and repeated (removed when the reminder is put off). */
    private static final int[] MARK_NOTIFICATION_IDS = {3, 8};

    private final BaseActivity activity;
    private final GlobalSearchListener globalSearchListener;
    private final MarkChangeListener markChangeListener;
    private final FinishListener finishListener;
    private final BackListener backListener;
    private final ModifyResultListener modifyResultListener;
    private final PointProvider pointProvider;
    private final Handler handler = new Handler(Looper.getMainLooper());

    // the mark: local id, server ids, the marked element (catalog, id), folder
    private int incrementId;
    private int serId;
    private int numId;
    private final int elementId;
    private final int elementType;
    private int folderId;
    private int dateModify;

    // the values being edited and those stored
    private int flag;
    private int reminder;
    private String periodUnit = "";
    private String reminderText;
    private String bodyText;
    private final ArrayList<String> attachments = new ArrayList<>();
    private int savedFlag;
    private int savedReminder;
    private String savedPeriodUnit = "";
    private String savedReminderText;
    private String savedText;

    private FavoriteStore.MarkInfo link;
    private boolean finished = false;
    private boolean actionBarEnabled = false;
    private boolean keyboardShown = false;

    // search in the text
    private boolean searchMode = false;
    private String searchQuery = "";
    private final ArrayList<Integer> matches = new ArrayList<>();
    private int matchIndex = -1;

    // views
    private LinearLayout flagLayout;
    private ImageView flagImg;
    private TextView flagText;
    private LinearLayout reminderLayout;
    private ImageView reminderImg;
    private TextView reminderTextView;
    private EditTextWithKeyPrelistener textEdit;
    private ScrollView scrollView;
    private LinearLayout alarmLayout;
    private ImageView alarmImg;
    private TextView alarmCaption;
    private ScrollView attachmentsScrollView;
    private FlowLayout attachmentsLayout;
    private LinearLayout addImgLayout;
    private Spinner periodSpinner;
    private Spinner flagSpinner;
    private RelativeLayout textLayout;
    private EditText searchEdit;
    private LinearLayout searchLayout;
    private LinearLayout searchNavigationLayout;
    private ImageView searchNavigationPrev;
    private ImageView searchNavigationNext;
    private TextView searchNavigationText;
    private LinearLayout bottomBtnLayout;
    private LinearLayout favoriteLayout;
    private ImageView favoriteImg;
    private LinearLayout goToMessageLayout;
    private TextView actionBarName;
    private TextView actionBarSubtitle;

    public MarkRepresentationController(BaseActivity activity, int markIncrementId, int markSerId, int markNumId,
                                        int markElementId, int markElementType, int markFlag, int markReminder,
                                        String markPeriodicReminder, int markDateModify, String markText,
                                        int markFolderId, GlobalSearchListener globalSearchListener,
                                        MarkChangeListener markChangeListener, FinishListener finishListener,
                                        BackListener backListener, ModifyResultListener modifyResultListener,
                                        PointProvider pointProvider) {
        this.activity = activity;
        this.incrementId = markIncrementId;
        this.serId = markSerId;
        this.numId = markNumId;
        this.elementId = markElementId;
        this.elementType = markElementType;
        this.flag = Math.max(markFlag, 0);
        this.reminder = Math.max(markReminder, 0);
        this.periodUnit = periodUnitOf(markPeriodicReminder);
        this.dateModify = markDateModify;
        this.folderId = markFolderId;
        this.globalSearchListener = globalSearchListener;
        this.markChangeListener = markChangeListener;
        this.finishListener = finishListener;
        this.backListener = backListener;
        this.modifyResultListener = modifyResultListener;
        this.pointProvider = pointProvider;
        splitText(markText);
    }

    //-------------------------------------
    //	Start
    //-------------------------------------

    /** Reads the mark from the store (the values it was opened with may be older) and keeps them as the saved ones. */
    public void init() {
        link = FavoriteStore.loadMark(incrementId, serId, numId);
        if (link.active) {
            if (link.incrementId > 0) incrementId = link.incrementId;
            serId = link.element.first;
            numId = link.element.second;
            flag = Math.max(link.flag, 0);
            reminder = Math.max(link.reminder, 0);
            String stored = FavoriteStore.getMarkText(incrementId);
            if (stored != null) splitText(stored);
            if (periodUnit.length() == 0) {
                periodUnit = periodUnitOf(FavoriteStore.getPeriodicReminder(serId, numId));
            }
        } else {
            Log2.warn(TAG, "init: mark " + incrementId + " " + serId + ":" + numId + " is not stored");
        }
        reminderText = FavoriteStore.getReminderText(serId, numId);
        savedFlag = flag;
        savedReminder = reminder;
        savedPeriodUnit = periodUnit;
        savedReminderText = reminderText;
        savedText = composeText();
    }

    /** The views of activity_mark_edit_layout; any of them may be missing. */
    public void bindViews(LinearLayout markFlagLayout, ImageView markFlagImg, TextView markFlagText,
                          ImageView markFlagDropdownImg, LinearLayout markReminderLayout, ImageView markReminderImg,
                          TextView markReminderText, ImageView markReminderDropdownImg,
                          EditTextWithKeyPrelistener markTextEdit, ScrollView scrollView, Button saveBtn,
                          Button deleteBtn, Button cancelBtn, LinearLayout markAlarmCancelLayout,
                          ImageView markAlarmImg, TextView alarmCaption, TextView markAlarmProlongBtn,
                          TextView markAlarmCancelBtn, ScrollView attachmentsWrapScrollView,
                          FlowLayout attachmentsLayout, LinearLayout addImgLayout, Spinner foreverSpinner,
                          Spinner flagSpinner, RelativeLayout markTextEditLayout, EditText markSearchEdit,
                          LinearLayout searchLayout, ImageView searchBtnDefault, LinearLayout searchNavigationLay,
                          ImageView searchNavigationPrev, ImageView searchNavigationNext,
                          TextView searchNavigationText, LinearLayout searchCloseLay, ImageView searchClose,
                          LinearLayout markSearchLayout, ImageView markSearchImg, ImageView markEditSearchBtn,
                          TextView addImgBtn, LinearLayout bottomBtnLayout, LinearLayout goFavoriteLayout,
                          ImageView goFavoriteImg, LinearLayout goToMessageLayout, TextView goToMessageBtn) {
        this.flagLayout = markFlagLayout;
        this.flagImg = markFlagImg;
        this.flagText = markFlagText;
        this.reminderLayout = markReminderLayout;
        this.reminderImg = markReminderImg;
        this.reminderTextView = markReminderText;
        this.textEdit = markTextEdit;
        this.scrollView = scrollView;
        this.alarmLayout = markAlarmCancelLayout;
        this.alarmImg = markAlarmImg;
        this.alarmCaption = alarmCaption;
        this.attachmentsScrollView = attachmentsWrapScrollView;
        this.attachmentsLayout = attachmentsLayout;
        this.addImgLayout = addImgLayout;
        this.periodSpinner = foreverSpinner;
        this.flagSpinner = flagSpinner;
        this.textLayout = markTextEditLayout;
        this.searchEdit = markSearchEdit;
        this.searchLayout = searchLayout;
        this.searchNavigationLayout = searchNavigationLay;
        this.searchNavigationPrev = searchNavigationPrev;
        this.searchNavigationNext = searchNavigationNext;
        this.searchNavigationText = searchNavigationText;
        this.bottomBtnLayout = bottomBtnLayout;
        this.favoriteLayout = goFavoriteLayout;
        this.favoriteImg = goFavoriteImg;
        this.goToMessageLayout = goToMessageLayout;

        if (textEdit != null) {
            textEdit.setText(bodyText);
            textEdit.setKeyPreListener(new EditTextWithKeyPrelistener.KeyPreListener() {
                @Override
                public boolean onKeyPreIme(EditTextWithKeyPrelistener view, int keyCode, KeyEvent event) {
                    // the back key closes the keyboard; the text stops being edited with it
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        view.clearFocus();
                    }
                    return false;
                }
            });
            textEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (searchMode && searchQuery.length() > 0) {
                        findMatches(false);
                        applySearchViews();
                    }
                }
            });
        }
        MarksPresenter.setClick(textLayout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (textEdit != null) BaseActivity.showKeyboard(activity, textEdit);
            }
        });

        setupFlagViews(markFlagDropdownImg);
        setupReminderViews(markReminderDropdownImg);
        setupPeriodSpinner();
        setupSearchViews(searchBtnDefault, searchCloseLay, searchClose, markSearchLayout, markSearchImg,
                markEditSearchBtn);

        MarksPresenter.setClick(markAlarmProlongBtn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prolongReminder();
            }
        });
        MarksPresenter.setClick(markAlarmCancelBtn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                turnOffReminder();
            }
        });
        View.OnClickListener addImage = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestImages();
            }
        };
        MarksPresenter.setClick(addImgLayout, addImage);
        MarksPresenter.setClick(addImgBtn, addImage);
        MarksPresenter.setClick(saveBtn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (save()) finish();
            }
        });
        MarksPresenter.setClick(deleteBtn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete();
            }
        });
        MarksPresenter.setClick(cancelBtn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        View.OnClickListener toggleFavorite = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFavorite();
            }
        };
        MarksPresenter.setClick(favoriteLayout, toggleFavorite);
        MarksPresenter.setClick(favoriteImg, toggleFavorite);
        View.OnClickListener openMarked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMarkedObject();
            }
        };
        MarksPresenter.setClick(goToMessageLayout, openMarked);
        MarksPresenter.setClick(goToMessageBtn, openMarked);

        updateFlagViews();
        updateReminderViews();
        updateLinkViews();
        showAttachments();
        applySearchViews();
    }

    /** Opens the search in the text on searchText (the marks list searched for it). */
    public void applySearchText(String searchText) {
        if (searchText == null || searchText.trim().length() == 0) return;
        setSearchMode(true);
        if (searchEdit != null) {
            searchEdit.setText(searchText);
            searchEdit.setSelection(searchEdit.getText().length());
        }
        searchQuery = searchText.trim();
        // the text is laid out before the first match can be scrolled to
        handler.post(new Runnable() {
            @Override
            public void run() {
                findMatches(true);
                applySearchViews();
            }
        });
    }

    //-------------------------------------
    //	Action bar
    //-------------------------------------

    /** The name and subtitle views of the host's action bar. */
    public void bindActionBarViews(TextView name, TextView subtitle) {
        actionBarName = name;
        actionBarSubtitle = subtitle;
    }

    public void setActionBarEnabled(boolean enabled) {
        actionBarEnabled = enabled;
    }

    /** The marked element's name and the mark's flag or change time. */
    public void refreshActionBar() {
        if (!actionBarEnabled) return;
        Element element = getElement();
        String name = element != null ? element.getDisplayName() : null;
        if (actionBarName != null) {
            actionBarName.setText(name != null && name.length() > 0 ? name : activity.getString(R.string.mark_edit_title));
        }
        if (actionBarSubtitle != null) {
            if (dateModify > 0) {
                actionBarSubtitle.setText(activity.getString(R.string.mark_edit_subtitle_changed, formatTime(dateModify)));
            } else {
                actionBarSubtitle.setText(flagTitle(flag));
            }
        }
    }

    //-------------------------------------
    //	Host events
    //-------------------------------------

    /** Data of an element shown here: the mark's picture links (img_url_N) when id is the mark. */
    public String getInfoForId(AppLog.ElementId id) {
        if (id == null || id.first != serId || id.second != numId) return null;
        StringBuilder data = new StringBuilder();
        for (int i = 0; i < attachments.size(); i++) {
            TagParser.appendElement(data, "img_url_" + i, attachments.get(i));
        }
        return data.toString();
    }

    /** Pictures picked for the mark. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICK_IMAGES || resultCode != Activity.RESULT_OK || data == null) return;
        Map<Object, String> picked = new LinkedHashMap<>();
        int result = PickedImages.collectImages(activity, picked, data, false, requestCode);
        if (result != 0) {
            Toast.makeText(activity, PickedImages.errorMessage(result), Toast.LENGTH_LONG).show();
            return;
        }
        int index = attachments.size();
        for (Map.Entry<Object, String> e : picked.entrySet()) {
            if (attachments.size() >= MAX_IMAGES) break;
            if (!(e.getKey() instanceof Uri)) continue;
            byte[] bytes = ElementMarksController.readBytes(activity, (Uri) e.getKey(), TAG);
            if (bytes == null) continue;
            // stored among the attachments to send, as the marks list's add panel does
            String url = ImageLoader.storeWithRandomId("MARKS", elementType, elementId, incrementId, index++,
                    e.getValue(), bytes);
            attachments.add(url);
        }
        showAttachments();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_READ_IMAGES) return;
        boolean granted = grantResults != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (granted) {
            openImagePicker();
        } else {
            Toast.makeText(activity, R.string.mark_edit_no_permission, Toast.LENGTH_LONG).show();
        }
    }

    public void onStart() {
        refreshActionBar();
    }

    /** The reminder may have fallen due and the link changed meanwhile. */
    public void onResume() {
        updateReminderViews();
        updateLinkViews();
        refreshActionBar();
    }

    /** The keyboard is about to close: the buttons and the reminder panel come back. */
    public void onBeforeKeyboardHide(int flags) {
        keyboardShown = false;
        MarksPresenter.setVisible(bottomBtnLayout, true);
        updateAlarmPanel();
    }

    /** The keyboard is about to open: the buttons and the reminder panel make room for the text. */
    public void onBeforeKeyboardShow(int flags) {
        keyboardShown = true;
        MarksPresenter.setVisible(bottomBtnLayout, false);
        MarksPresenter.setVisible(alarmLayout, false);
    }

    /** The screen turned: the pictures are sized again. */
    public void onConfigurationChanged(Configuration newConfig) {
        showAttachments();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) updateAlarmPanel();
    }

    /** Back: closes the search, else asks to save the changes, else goes back. */
    public void onBackPressed() {
        if (searchMode) {
            setSearchMode(false);
            return;
        }
        if (isModified()) {
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.mark_edit_save_confirm)
                    .setPositiveButton(R.string.mark_edit_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (save()) finish();
                        }
                    })
                    .setNegativeButton(R.string.mark_edit_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            goBack();
                        }
                    })
                    .setNeutralButton(R.string.mark_edit_cancel, null)
                    .show();
            return;
        }
        goBack();
    }

    public void onBackIconClick() {
        onBackPressed();
    }

    /** Bus messages: the mark deleted elsewhere closes the editor; reminders and loaded pictures refresh. */
    public boolean handleMessage(Message msg) {
        if (msg == null || finished) return false;
        switch (msg.what) {
            case 64:  // RM_MARKS_CHANGED
                if (!FavoriteStore.loadMark(incrementId, serId, numId).active) {
                    Toast.makeText(activity, R.string.mark_edit_not_found, Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
            case 65:  // RM_REMINDERS_CHANGED
                updateAlarmPanel();
                break;
            case 86:  // RM_DOWNLOAD_COMPLETE: pictures may have come
                showAttachments();
                break;
            case 97:  // RM_FAVORITE_MESSAGES_IN_FORUM_CHANGED
                updateLinkViews();
                break;
            default:
                break;
        }
        return false;
    }

    public boolean postRunnable(Runnable runnable) {
        return runnable != null && handler.post(runnable);
    }

    //-------------------------------------
    //	Options of the host's menu
    //-------------------------------------

    public boolean isOptionVisible(int optionId) {
        switch (optionId) {
            case OPTION_FOLDER:
                return folderId > 0 && hasElement();
            case OPTION_ELEMENT_MARKS:
                return hasElement();
            case OPTION_ADD_IMAGE:
                return attachments.size() < MAX_IMAGES;
            case OPTION_CLOSE:
                return true;
            default:
                return false;
        }
    }

    /** The caption of one of this editor's options; null for the others. */
    public String getOptionCaption(int optionId) {
        switch (optionId) {
            case OPTION_FOLDER:
                return activity.getString(R.string.mark_edit_option_folder);
            case OPTION_ELEMENT_MARKS:
                return activity.getString(R.string.mark_edit_option_element_marks);
            case OPTION_ADD_IMAGE:
                return activity.getString(R.string.mark_edit_option_add_image);
            case OPTION_CLOSE:
                return activity.getString(R.string.mark_edit_option_close);
            default:
                return null;
        }
    }

    /** True when the option was one of this editor's. */
    public boolean processOptionClick(int optionId) {
        switch (optionId) {
            case OPTION_FOLDER:
            case OPTION_ELEMENT_MARKS:
                // the marks page of the element opens on this mark (its folder, when it has one)
                if (hasElement()) BaseActivity.showElementMarks(activity, elementId, elementType, false);
                return true;
            case OPTION_ADD_IMAGE:
                requestImages();
                return true;
            case OPTION_CLOSE:
                onBackPressed();
                return true;
            default:
                return false;
        }
    }

    //-------------------------------------
    //	Flag
    //-------------------------------------

    private void setupFlagViews(ImageView dropdown) {
        if (flagSpinner != null) {
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity, R.array.mark_edit_flags,
                    android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            flagSpinner.setAdapter(adapter);
            flagSpinner.setSelection(Math.min(flag, adapter.getCount() - 1), false);
            flagSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position != flag) {
                        flag = position;
                        updateFlagViews();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        View.OnClickListener chooseFlag = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flagSpinner != null) {
                    flagSpinner.performClick();
                    return;
                }
                FlagMenu.showFlagMenu(activity, v, new View.OnClickListener() {
                    @Override
                    public void onClick(View item) {
                        Object tag = item.getTag();
                        flag = tag instanceof Integer ? (Integer) tag : 0;
                        updateFlagViews();
                    }
                });
            }
        };
        MarksPresenter.setClick(flagLayout, chooseFlag);
        MarksPresenter.setClick(flagImg, chooseFlag);
        MarksPresenter.setClick(dropdown, chooseFlag);
    }

    private void updateFlagViews() {
        if (flagImg != null) {
            flagImg.setImageDrawable(ResourceUtils.loadDrawable("@drawable;" + ElementMarksController.getIconName(flag, false)));
        }
        if (flagText != null) flagText.setText(flagTitle(flag));
        if (flagSpinner != null && flagSpinner.getSelectedItemPosition() != flag
                && flag < flagSpinner.getCount()) {
            flagSpinner.setSelection(flag, false);
        }
        refreshActionBar();
    }

    private String flagTitle(int value) {
        String[] titles = activity.getResources().getStringArray(R.array.mark_edit_flags);
        return titles[value >= 0 && value < titles.length ? value : 0];
    }

    //-------------------------------------
    //	Reminder and its repeat
    //-------------------------------------

    private void setupReminderViews(ImageView dropdown) {
        View.OnClickListener chooseReminder = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReminderDialog.showSimpleReminderDialog(activity, now(), reminderText, reminder > 0,
                        new ReminderDialog.ReminderCallback() {
                            @Override
                            public void onResult(int result, int timeSeconds, String text) {
                                if (result == ReminderDialog.RESULT_DELETE) {
                                    reminder = 0;
                                    periodUnit = "";
                                    reminderText = null;
                                } else {
                                    reminder = Math.max(timeSeconds, 0);
                                    reminderText = text;
                                }
                                updateReminderViews();
                            }
                        });
            }
        };
        MarksPresenter.setClick(reminderLayout, chooseReminder);
        MarksPresenter.setClick(reminderImg, chooseReminder);
        MarksPresenter.setClick(dropdown, chooseReminder);
    }

    private void setupPeriodSpinner() {
        if (periodSpinner == null) return;
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity, R.array.mark_edit_periods,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        periodSpinner.setAdapter(adapter);
        periodSpinner.setSelection(periodPosition(periodUnit), false);
        periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String unit = position >= 0 && position < PERIOD_UNITS.length ? PERIOD_UNITS[position] : "";
                if (unit.equals(periodUnit)) return;
                periodUnit = unit;
                if (unit.length() > 0 && reminder <= 0) {
                    // a repeat needs a first time: one period from now
                    reminder = (int) (nextLaunch(now() * 1000L) / 1000L);
                }
                updateReminderViews();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void updateReminderViews() {
        if (reminderImg != null) {
            reminderImg.setAlpha(reminder > 0 ? 1.0f : 0.4f);
        }
        if (reminderTextView != null) {
            reminderTextView.setText(reminder > 0
                    ? activity.getString(R.string.mark_edit_reminder_at, formatTime(reminder))
                    : activity.getString(R.string.mark_edit_reminder_none));
        }
        if (periodSpinner != null) {
            int position = periodPosition(periodUnit);
            if (periodSpinner.getSelectedItemPosition() != position) periodSpinner.setSelection(position, false);
            periodSpinner.setEnabled(reminder > 0);
        }
        updateAlarmPanel();
    }

    /** The panel of a due reminder: shown while the stored reminder's time has come. */
    private void updateAlarmPanel() {
        boolean due = savedReminder > 0 && savedReminder <= now() && reminder == savedReminder;
        if (!due && serId >= 0 && numId >= 0 && reminder == savedReminder && periodUnit.equals(savedPeriodUnit)) {
            due = FavoriteStore.getMarkRank(serId, numId) > 0;
        }
        MarksPresenter.setVisible(alarmLayout, due && !keyboardShown);
        if (due && alarmCaption != null) {
            alarmCaption.setText(activity.getString(R.string.mark_edit_alarm_due,
                    formatTime(savedReminder > 0 ? savedReminder : now())));
        }
        if (due && alarmImg != null) {
            BaseActivity.startAlarmAnimation(alarmImg);
        }
    }

    /** Puts the due reminder off to a time chosen in the reminder dialog; stored at once. */
    private void prolongReminder() {
        ReminderDialog.showSimpleReminderDialog(activity, now(), reminderText, false,
                new ReminderDialog.ReminderCallback() {
                    @Override
                    public void onResult(int result, int timeSeconds, String text) {
                        if (result != ReminderDialog.RESULT_SET) return;
                        storeReminder(Math.max(timeSeconds, 0));
                    }
                });
    }

    /** Turns the due reminder off (and its repeat); stored at once. */
    private void turnOffReminder() {
        periodUnit = "";
        storeReminder(0);
    }

    private void storeReminder(int time) {
        reminder = time;
        if (FavoriteStore.updateMark(getElement(), serId, numId, null, null, time)) {
            savedReminder = time;
            storePeriod();
            savedPeriodUnit = periodUnit;
            cancelDueNotification();
            dateModify = now();
            if (markChangeListener != null) markChangeListener.onMarkChanged(0, savedFlag, time, dateModify);
            if (modifyResultListener != null) modifyResultListener.onModifyResult(incrementId);
        } else {
            Toast.makeText(activity, R.string.mark_edit_save_failed, Toast.LENGTH_LONG).show();
        }
        updateReminderViews();
    }

    /** The repeat of the reminder goes to the periodic reminders (first repeat one period after the reminder). */
    private void storePeriod() {
        String json = "";
        long next = 0;
        if (periodUnit.length() > 0 && reminder > 0) {
            try {
                json = new JSONObject().put("unit", periodUnit).put("count", 1).toString();
            } catch (Exception e) {
                Log2.warn(TAG, "period " + e.getMessage());
            }
            next = nextLaunch(reminder * 1000L);
        }
        FavoriteStore.setPeriodicReminder(serId, numId, elementType, elementId, previewText(), json, next);
    }

    /** The first launch of the repeat after from (ms), past now. */
    private long nextLaunch(long from) {
        int position = periodPosition(periodUnit);
        if (position <= 0) return 0;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(from);
        long now = System.currentTimeMillis();
        do {
            calendar.add(PERIOD_FIELDS[position], 1);
        } while (calendar.getTimeInMillis() <= now);
        return calendar.getTimeInMillis();
    }

    /** The reminder's notification, if Alarmer shows one, goes once the reminder is put off or turned off. */
    private void cancelDueNotification() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        String tag = String.format(Locale.US, "minitel=%s,objid=%s,objtype=%s", Element.makeKey(elementType, elementId),
                FavoriteStore.markObjectId(serId, numId), FavoriteStore.MARK_OBJECT_TYPE);
        try {
            for (int id : MARK_NOTIFICATION_IDS) {
                manager.cancel(tag, id);
            }
        } catch (Exception e) {
            Log2.warn(TAG, "cancel notification " + e.getMessage());
        }
    }

    private static String periodUnitOf(String periodicJson) {
        if (periodicJson == null || periodicJson.trim().length() == 0) return "";
        try {
            String unit = new JSONObject(periodicJson).optString("unit", "");
            return periodPosition(unit) > 0 ? unit : "";
        } catch (Exception e) {
            return "";
        }
    }

    private static int periodPosition(String unit) {
        for (int i = 1; i < PERIOD_UNITS.length; i++) {
            if (PERIOD_UNITS[i].equals(unit)) return i;
        }
        return 0;
    }

    //-------------------------------------
    //	Text and pictures
    //-------------------------------------

    /** Splits a mark's text into its pictures ([attachments]url…[/attachments] first) and its own text. */
    private void splitText(String text) {
        attachments.clear();
        String body = text != null ? text : "";
        if (body.startsWith(ATTACHMENTS_OPEN)) {
            int end = body.indexOf(ATTACHMENTS_CLOSE);
            if (end >= 0) {
                String links = body.substring(ATTACHMENTS_OPEN.length(), end);
                for (String url : links.split("\n")) {
                    if (url.trim().length() > 0) attachments.add(url.trim());
                }
                body = body.substring(end + ATTACHMENTS_CLOSE.length());
            }
        }
        bodyText = body;
    }

    /** The mark's text as stored: the pictures' block, then the text typed. */
    private String composeText() {
        String body = textEdit != null && textEdit.getText() != null ? textEdit.getText().toString() : bodyText;
        body = body != null ? body.trim() : "";
        if (attachments.isEmpty()) return body;
        StringBuilder sb = new StringBuilder(ATTACHMENTS_OPEN);
        for (int i = 0; i < attachments.size(); i++) {
            if (i > 0) sb.append('\n');
            sb.append(attachments.get(i));
        }
        return sb.append(ATTACHMENTS_CLOSE).append(body).toString();
    }

    private String previewText() {
        String body = textEdit != null && textEdit.getText() != null ? textEdit.getText().toString() : bodyText;
        body = body != null ? body.trim() : "";
        return body.length() > 100 ? body.substring(0, 100) : body;
    }

    /** Thumbnails of the pictures, a quarter of the screen wide; tapping one offers to take it off the mark. */
    private void showAttachments() {
        MarksPresenter.setVisible(attachmentsScrollView, !attachments.isEmpty());
        MarksPresenter.setVisible(addImgLayout, attachments.size() < MAX_IMAGES);
        if (attachmentsLayout == null) return;
        attachmentsLayout.removeAllViews();
        if (attachments.isEmpty()) return;
        int width = 0;
        Point size = pointProvider != null ? pointProvider.getPoint() : null;
        if (size != null) width = size.x;
        int side = width > 0 ? width / 4 : dp(72);
        AppLog.ElementId key = new AppLog.ElementId(serId, numId);
        for (final String url : new ArrayList<>(attachments)) {
            ImageView thumb = new ImageView(activity);
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(side, side);
            params.setMargins(dp(2), dp(2), dp(2), dp(2));
            thumb.setLayoutParams(params);
            Bitmap bitmap = null;
            try {
                bitmap = ImageLoader.loadBitmap(key, url);
            } catch (Exception e) {
                Log2.warn(TAG, "thumbnail " + e.getMessage());
            }
            if (bitmap != null) {
                thumb.setImageBitmap(bitmap);
            } else {
                // not loaded yet: RM_DOWNLOAD_COMPLETE shows it
                thumb.setImageResource(android.R.drawable.ic_menu_gallery);
            }
            thumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmRemoveImage(url);
                }
            });
            attachmentsLayout.addView(thumb);
        }
    }

    private void confirmRemoveImage(final String url) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.mark_edit_remove_image)
                .setPositiveButton(R.string.mark_edit_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        attachments.remove(url);
                        showAttachments();
                    }
                })
                .setNegativeButton(R.string.mark_edit_no, null)
                .show();
    }

    /** Pictures need the permission to read them before the picker opens. */
    private void requestImages() {
        if (attachments.size() >= MAX_IMAGES) return;
        boolean granted = Build.VERSION.SDK_INT >= 33 || ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!granted && Build.VERSION.SDK_INT >= 23) {
            activity.requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_IMAGES);
            return;
        }
        openImagePicker();
    }

    private void openImagePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.mark_edit_pick_images)),
                    REQUEST_PICK_IMAGES);
        } catch (Exception e) {
            Log2.warn(TAG, "openImagePicker " + e.getMessage());
        }
    }

    //-------------------------------------
    //	Search in the text
    //-------------------------------------

    private void setupSearchViews(ImageView globalSearchBtn, LinearLayout closeLayout, ImageView closeBtn,
                                  LinearLayout openLayout, ImageView openImg, ImageView runBtn) {
        View.OnClickListener openSearch = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearchMode(true);
                if (searchEdit != null) BaseActivity.showKeyboard(activity, searchEdit);
            }
        };
        MarksPresenter.setClick(openLayout, openSearch);
        MarksPresenter.setClick(openImg, openSearch);
        View.OnClickListener closeSearch = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearchMode(false);
            }
        };
        MarksPresenter.setClick(closeLayout, closeSearch);
        MarksPresenter.setClick(closeBtn, closeSearch);
        MarksPresenter.setClick(runBtn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runSearch();
            }
        });
        MarksPresenter.setClick(globalSearchBtn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = searchEdit != null && searchEdit.getText() != null
                        ? searchEdit.getText().toString().trim() : "";
                if (globalSearchListener != null) globalSearchListener.onGlobalSearch(text);
            }
        });
        MarksPresenter.setClick(searchNavigationPrev, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveMatch(-1);
            }
        });
        MarksPresenter.setClick(searchNavigationNext, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveMatch(1);
            }
        });
        if (searchEdit != null) {
            searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                            || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        runSearch();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    private void setSearchMode(boolean on) {
        searchMode = on;
        if (!on) {
            searchQuery = "";
            matches.clear();
            matchIndex = -1;
            clearHighlights();
            if (searchEdit != null) BaseActivity.hideKeyboard(activity, searchEdit);
        }
        applySearchViews();
    }

    private void runSearch() {
        searchQuery = searchEdit != null && searchEdit.getText() != null ? searchEdit.getText().toString().trim() : "";
        findMatches(true);
        applySearchViews();
        if (searchEdit != null) BaseActivity.hideKeyboard(activity, searchEdit);
    }

    /** The places of the query in the text (any case), highlighted; scroll: to the first. */
    private void findMatches(boolean scroll) {
        matches.clear();
        matchIndex = -1;
        clearHighlights();
        if (textEdit == null || searchQuery.length() == 0) return;
        Editable text = textEdit.getText();
        if (text == null) return;
        String haystack = text.toString().toLowerCase(Locale.getDefault());
        String needle = searchQuery.toLowerCase(Locale.getDefault());
        int from = 0;
        int at;
        while ((at = haystack.indexOf(needle, from)) >= 0) {
            matches.add(at);
            text.setSpan(new BackgroundColorSpan(Color.YELLOW), at, at + needle.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            from = at + needle.length();
        }
        if (!matches.isEmpty()) {
            matchIndex = 0;
            if (scroll) scrollToMatch();
        }
    }

    private void clearHighlights() {
        if (textEdit == null || textEdit.getText() == null) return;
        Editable text = textEdit.getText();
        for (BackgroundColorSpan span : text.getSpans(0, text.length(), BackgroundColorSpan.class)) {
            text.removeSpan(span);
        }
    }

    private void moveMatch(int step) {
        if (matches.isEmpty()) return;
        matchIndex = (matchIndex + step + matches.size()) % matches.size();
        scrollToMatch();
        applySearchViews();
    }

    private void scrollToMatch() {
        if (textEdit == null || scrollView == null || matchIndex < 0 || matchIndex >= matches.size()) return;
        Layout layout = textEdit.getLayout();
        if (layout == null) return;
        int line = layout.getLineForOffset(matches.get(matchIndex));
        int y = layout.getLineTop(line) + textEdit.getTotalPaddingTop();
        View view = textEdit;
        // the text's top within the scrolled content
        while (view != null && view != scrollView) {
            y += view.getTop();
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        scrollView.smoothScrollTo(0, Math.max(0, y - dp(48)));
    }

    private void applySearchViews() {
        MarksPresenter.setVisible(searchLayout, searchMode);
        boolean searched = searchMode && searchQuery.length() > 0;
        MarksPresenter.setVisible(searchNavigationLayout, searched);
        if (searchNavigationText != null && searched) {
            searchNavigationText.setText(matches.isEmpty()
                    ? activity.getString(R.string.mark_edit_search_not_found)
                    : activity.getString(R.string.mark_edit_search_position, matchIndex + 1, matches.size()));
        }
        MarksPresenter.setEnabled(searchNavigationPrev, matches.size() > 1);
        MarksPresenter.setEnabled(searchNavigationNext, matches.size() > 1);
    }

    //-------------------------------------
    //	Favourite and the marked object
    //-------------------------------------

    private void updateLinkViews() {
        link = FavoriteStore.loadMark(incrementId, serId, numId);
        boolean linked = link.found;
        MarksPresenter.setVisible(favoriteLayout, linked);
        if (favoriteImg != null) {
            favoriteImg.setImageResource(link.marked ? android.R.drawable.btn_star_big_on
                    : android.R.drawable.btn_star_big_off);
            favoriteImg.setContentDescription(activity.getString(link.marked ? R.string.mark_edit_favorite
                    : R.string.mark_edit_not_favorite));
        }
        MarksPresenter.setVisible(goToMessageLayout, linked || hasElement());
    }

    private void toggleFavorite() {
        if (link == null || !link.found) return;
        FavoriteStore.setFavorite(serId, numId, !link.marked);
        updateLinkViews();
    }

    /** Opens what the mark marks: the chat or the channel of its message, else the element's page. */
    private void openMarkedObject() {
        if (link != null && link.found && "msgs_with_user".equals(link.type) && elementType == 2 && elementId > 0) {
            BaseActivity.openMessages(activity, elementId);
        } else if (link != null && link.found && "feed_msgs".equals(link.type) && hasElement()) {
            BaseActivity.openForum(activity, elementId, elementType);
        } else if (hasElement()) {
            BaseActivity.openElement(activity, elementId, elementType);
        }
    }

    //-------------------------------------
    //	Save, delete, close
    //-------------------------------------

    private boolean isModified() {
        if (finished) return false;
        return flag != savedFlag || reminder != savedReminder || !periodUnit.equals(savedPeriodUnit)
                || !sameText(reminderText, savedReminderText) || !composeText().equals(savedText);
    }

    /** Stores the edited mark; false (with a message) when it has nothing in it or cannot be stored. */
    private boolean save() {
        String text = composeText();
        if (text.length() == 0) {
            Toast.makeText(activity, R.string.mark_edit_empty_text, Toast.LENGTH_LONG).show();
            return false;
        }
        if (!isModified()) return true;
        if (!FavoriteStore.saveMark(incrementId, text, flag, reminder)) {
            Toast.makeText(activity, R.string.mark_edit_save_failed, Toast.LENGTH_LONG).show();
            return false;
        }
        if (!sameText(reminderText, savedReminderText)) {
            FavoriteStore.setReminderText(getElement(), serId, numId, reminderText);
        }
        if (!periodUnit.equals(savedPeriodUnit) || reminder != savedReminder) {
            storePeriod();
        }
        if (reminder != savedReminder) cancelDueNotification();
        savedFlag = flag;
        savedReminder = reminder;
        savedPeriodUnit = periodUnit;
        savedReminderText = reminderText;
        savedText = text;
        dateModify = now();
        Toast.makeText(activity, R.string.mark_edit_saved, Toast.LENGTH_SHORT).show();
        if (markChangeListener != null) markChangeListener.onMarkChanged(0, flag, reminder, dateModify);
        if (modifyResultListener != null) modifyResultListener.onModifyResult(incrementId);
        return true;
    }

    private void confirmDelete() {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.mark_edit_delete_confirm)
                .setPositiveButton(R.string.mark_edit_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        delete();
                    }
                })
                .setNegativeButton(R.string.mark_edit_no, null)
                .show();
    }

    private void delete() {
        int deletedId = incrementId;
        finished = true;
        if (!FavoriteStore.deleteMark(deletedId)) {
            finished = false;
            Toast.makeText(activity, R.string.mark_edit_save_failed, Toast.LENGTH_LONG).show();
            return;
        }
        cancelDueNotification();
        Toast.makeText(activity, R.string.mark_edit_deleted, Toast.LENGTH_SHORT).show();
        if (markChangeListener != null) markChangeListener.onMarkChanged(1, flag, 0, now());
        if (modifyResultListener != null) modifyResultListener.onModifyResult(deletedId);
        if (finishListener != null) finishListener.onFinish();
    }

    private void finish() {
        finished = true;
        hideKeyboard();
        if (finishListener != null) finishListener.onFinish();
    }

    private void goBack() {
        finished = true;
        hideKeyboard();
        if (backListener != null) backListener.onBack();
    }

    //-------------------------------------
    //	Helpers
    //-------------------------------------

    private Element getElement() {
        return hasElement() ? CatalogManager.getElement(elementId, elementType) : null;
    }

    private boolean hasElement() {
        return elementId > 0 && elementType > 0;
    }

    private void hideKeyboard() {
        if (textEdit != null) BaseActivity.hideKeyboard(activity, textEdit);
        if (searchEdit != null) BaseActivity.hideKeyboard(activity, searchEdit);
    }

    private static boolean sameText(String a, String b) {
        return (a != null ? a : "").equals(b != null ? b : "");
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    private static String formatTime(int seconds) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(seconds * 1000L));
    }

    private int dp(int value) {
        return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

}
