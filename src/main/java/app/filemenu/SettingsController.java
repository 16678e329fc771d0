package app.filemenu;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import app.contacts.Element;
import app.io.StringUtils;
import app.job.AppLog;
import app.job.Session;
import app.ui.EditSettingsHelper;
import app.ui.HomepageConfig;
import app.ui.Log2;
import app.ui.PreferenceStore;
import app.ui.ServerUrls;
import app.ui.TextSizeHelper;
import app.ui.UserAgentHelper;

import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.BlacklistActivity;
import ru.talvovan.app_288000025839.ContactsMainMenuActivity;
import ru.talvovan.app_288000025839.WebAppUrlActivity;
import ru.talvovan.app_288000025839.WebRegisterUserActivity;

/**
 * The logic of the settings screen: the user's own settings (start section, home page, silent hours, start of the
 * working day, error report offer) kept per user in PreferenceStore and read by the app through the static getters,
 * and the entries to the account (login/registration), the blacklist, the tech info and the About screen.
 */
public class SettingsController {

    public interface AboutAction {
        void run();
    }

    public interface TechInfoAction {
        void run();
    }

    public interface PendingNoticeAction {
        void run();
    }

    private static final String TAG = "ASRC";

    /** Request code of the registration/login page started for a result. */
    public static final int REQUEST_REGISTER_USER = 2101;

    /** PreferenceStore section of the user's settings. */
    public static final String SECTION = "app_settings";
    private static final String KEY_START_PAGE = "start_page";
    private static final String KEY_USE_HOMEPAGE = "use_homepage";
    private static final String KEY_HOMEPAGE_SOURCE = "homepage_source";
    private static final String KEY_SILENT_MODE = "silent_mode";
    private static final String KEY_SILENT_START = "silent_start";
    private static final String KEY_SILENT_END = "silent_end";
    private static final String KEY_WORKDAY_START = "workday_start_hour";
    private static final String KEY_SHOW_REPORT_DIALOG = "show_report_dialog";

    /** Home page sources (HomepageConfig.localizeValue names them). */
    public static final String HOMEPAGE_FROM_ADMIN = "INI_HOMEPAGE_FROM_ADMIN_VALUE";
    public static final String HOMEPAGE_APPLICATION = "INI_HOMEPAGE_APPLICATION_VALUE";

    // silent hours by default: 23:00 - 07:00, in minutes of the day
    private static final int DEFAULT_SILENT_START = 23 * 60;
    private static final int DEFAULT_SILENT_END = 7 * 60;
    private static final int DEFAULT_WORKDAY_START = 9;
    private static final int FIRST_WORKDAY_HOUR = 5;
    private static final int LAST_WORKDAY_HOUR = 12;

    // the start sections: fragment codes of the main screen and their names
    private static final String[] START_CODES = {"contacts_fragment_code", "messages_history_fragment_code",
            "forums_fragment_code", "services_fragment_code", "all_marks_fragment_code", "startpage_fragment_code"};
    private static final String[] START_NAMES = {"Контакты", "Диалоги", "Каналы", "Сервисы", "Пометки",
            "Домашняя страница"};

    private final BaseActivity activity;
    private final AboutAction aboutAction;
    private final TechInfoAction techInfoAction;
    private final PendingNoticeAction pendingNoticeAction;

    private Spinner startPageSpinner;
    private LinearLayout homePageTotalLayout;
    private CheckBox homePageCheckBox;
    private Spinner homePageSpinner;
    private LinearLayout homePageSpinnerLayout;
    private CheckBox silentModeCheckBox;
    private TextView silentModeStart;
    private TextView silentModeEnd;
    private Spinner startTimeSpinner;
    private TextView accountText;
    private CheckBox showReportDialogCheckBox;
    private TextView elementSettingsLink;

    private final ArrayList<String> startCodes = new ArrayList<String>();
    // the start section the spinner shows: the user's choice, else the portal's start page
    private String shownStartCode = null;
    private final ArrayList<String> homepageSources = new ArrayList<String>();
    // the home page source the spinner shows
    private String shownHomepageSource = null;
    private boolean updating = false;
    private boolean settingsLinkRequested = false;

    public SettingsController(BaseActivity activity, AboutAction aboutAction, TechInfoAction techInfoAction,
            PendingNoticeAction pendingNoticeAction) {
        this.activity = activity;
        this.aboutAction = aboutAction;
        this.techInfoAction = techInfoAction;
        this.pendingNoticeAction = pendingNoticeAction;
    }

    //-------------------------------------
    //	The user's settings, for the rest of the app
    //-------------------------------------

    /** The fragment code of the section the main screen starts with; null when the user has not chosen one. */
    public static String getStartPage() {
        String code = PreferenceStore.getString(SECTION, KEY_START_PAGE, "", true);
        return StringUtils.isEmpty(code) ? null : code;
    }

    /** Whether the user wants the home page (when the portal gives one). */
    public static boolean isHomepageEnabled() {
        return PreferenceStore.getBoolean(SECTION, KEY_USE_HOMEPAGE, true, true);
    }

    /** Which home page the user wants: HOMEPAGE_FROM_ADMIN (the standard one) or HOMEPAGE_APPLICATION. */
    public static String getHomepageSource() {
        return PreferenceStore.getString(SECTION, KEY_HOMEPAGE_SOURCE, HOMEPAGE_FROM_ADMIN, true);
    }

    public static boolean isSilentModeOn() {
        return PreferenceStore.getBoolean(SECTION, KEY_SILENT_MODE, false, true);
    }

    /** Start of the silent hours, minutes from midnight. */
    public static int getSilentStart() {
        return StringUtils.parseInt(PreferenceStore.getString(SECTION, KEY_SILENT_START, "", true), DEFAULT_SILENT_START);
    }

    /** End of the silent hours, minutes from midnight. */
    public static int getSilentEnd() {
        return StringUtils.parseInt(PreferenceStore.getString(SECTION, KEY_SILENT_END, "", true), DEFAULT_SILENT_END);
    }

    /** Whether now is within the user's silent hours (the start may be after the end: the hours span midnight). */
    public static boolean isSilentTime() {
        if (!isSilentModeOn()) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        int start = getSilentStart(), end = getSilentEnd();
        return start <= end ? minutes >= start && minutes < end : minutes >= start || minutes < end;
    }

    /** The hour the user's working day starts (the time of "tomorrow morning" reminders). */
    public static int getWorkdayStartHour() {
        int hour = StringUtils.parseInt(PreferenceStore.getString(SECTION, KEY_WORKDAY_START, "", true), DEFAULT_WORKDAY_START);
        return (hour < 0 || hour > 23) ? DEFAULT_WORKDAY_START : hour;
    }

    /** Whether an error offers to send the log report. */
    public static boolean isReportDialogEnabled() {
        return PreferenceStore.getBoolean(SECTION, KEY_SHOW_REPORT_DIALOG, true, true);
    }

    static String formatMinutes(int minutes) {
        return String.format("%02d:%02d", (minutes / 60) % 24, minutes % 60);
    }

    //-------------------------------------
    //	Views
    //-------------------------------------

    public void bindViews(LinearLayout totalLayout, TextView myInformationCaption, TextView elementSettingsLinkCaption,
            Spinner startPageSpinner, TextView startPageCaption, LinearLayout homePageTotalLayout,
            CheckBox homePageCheckBox, TextView homePageCaption, CheckBox silentModeCheckBox,
            TextView silentModeCaption, TextView silentModeTextAbout, TextView silentModeTextBefore,
            TextView silentModeStart, TextView silentModeTextBetween, TextView silentModeEnd, TextView startTimeText,
            Spinner startTimeSpinner, ImageView startTimeSpinnerImg, LinearLayout accountLayout,
            LinearLayout techLayout, ImageView accountImg, ImageView techImg, ImageView aboutImg,
            TextView accountText, TextView techText, TextView aboutText, ImageView startPageSpinnerImg,
            LinearLayout startPageSpinnerLayout, CheckBox showReportDialogCheckBox, TextView showReportDialogText,
            ScrollView scrollView, Spinner homePageSpinner, ImageView homePageSpinnerImg,
            LinearLayout homePageSpinnerLayout, LinearLayout blackListLayout, ImageView blackListImg,
            TextView blackListText) {
        this.startPageSpinner = startPageSpinner;
        this.homePageTotalLayout = homePageTotalLayout;
        this.homePageCheckBox = homePageCheckBox;
        this.homePageSpinner = homePageSpinner;
        this.homePageSpinnerLayout = homePageSpinnerLayout;
        this.silentModeCheckBox = silentModeCheckBox;
        this.silentModeStart = silentModeStart;
        this.silentModeEnd = silentModeEnd;
        this.startTimeSpinner = startTimeSpinner;
        this.accountText = accountText;
        this.showReportDialogCheckBox = showReportDialogCheckBox;
        this.elementSettingsLink = elementSettingsLinkCaption;

        View[] labels = {myInformationCaption, elementSettingsLinkCaption, startPageCaption, homePageCaption,
                silentModeCaption, silentModeTextBefore, silentModeStart, silentModeTextBetween, silentModeEnd,
                startTimeText, accountText, techText, aboutText, showReportDialogText, blackListText, homePageCheckBox,
                silentModeCheckBox, showReportDialogCheckBox};
        for (View label : labels) {
            if (label != null) {
                TextSizeHelper.applyFontRecursive(label, activity);
                TextSizeHelper.applyMediumTextSize(label);
            }
        }
        if (silentModeTextAbout != null) {
            TextSizeHelper.applyFontRecursive(silentModeTextAbout, activity);
            TextSizeHelper.applySmallTextSize(silentModeTextAbout);
        }

        // my data: the user's own page; the portal settings of the user's element
        if (myInformationCaption != null) {
            myInformationCaption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Element self = Session.getUserElement();
                    if (self != null) {
                        BaseActivity.showUserInfo(activity, self);
                    }
                }
            });
        }
        if (elementSettingsLinkCaption != null) {
            elementSettingsLinkCaption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openElementSettings();
                }
            });
        }

        setupStartPage(startPageSpinnerImg, startPageSpinnerLayout);
        setupHomePage(homePageSpinnerImg);
        setupSilentMode();
        setupStartTime(startTimeSpinnerImg);

        if (showReportDialogCheckBox != null) {
            showReportDialogCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    if (!updating) {
                        PreferenceStore.putBoolean(SECTION, KEY_SHOW_REPORT_DIALOG, checked, true);
                    }
                }
            });
        }
        if (showReportDialogText != null && showReportDialogCheckBox != null) {
            showReportDialogText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showReportDialogCheckBox.toggle();
                }
            });
        }

        View.OnClickListener accountClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAccount();
            }
        };
        setClick(accountClick, accountLayout, accountImg, accountText);

        View.OnClickListener techClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (techInfoAction != null) {
                    techInfoAction.run();
                }
            }
        };
        setClick(techClick, techLayout, techImg, techText);

        View.OnClickListener aboutClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (aboutAction != null) {
                    aboutAction.run();
                }
            }
        };
        setClick(aboutClick, aboutImg, aboutText);
        if (aboutText != null && aboutText.getParent() instanceof View && aboutText.getParent() != totalLayout) {
            ((View) aboutText.getParent()).setOnClickListener(aboutClick);
        }

        View.OnClickListener blacklistClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.startActivityLogged(activity, new Intent(activity, BlacklistActivity.class), "asa:blacklist");
            }
        };
        setClick(blacklistClick, blackListLayout, blackListImg, blackListText);

        refresh();
    }

    private static void setClick(View.OnClickListener listener, View... views) {
        for (View view : views) {
            if (view != null) {
                view.setOnClickListener(listener);
            }
        }
    }

    private ArrayAdapter<String> createAdapter(ArrayList<String> names) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, names) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextSizeHelper.applyFontRecursive(view, activity);
                TextSizeHelper.applyMediumTextSize(view);
                return view;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    private static void openOnClick(final Spinner spinner, View... views) {
        if (spinner == null) {
            return;
        }
        setClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spinner.performClick();
            }
        }, views);
    }

    private void setupStartPage(ImageView spinnerImg, LinearLayout spinnerLayout) {
        if (startPageSpinner == null) {
            return;
        }
        openOnClick(startPageSpinner, spinnerImg, spinnerLayout);
        startPageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (updating || position < 0 || position >= startCodes.size()) {
                    return;
                }
                // the spinner reports its first selection too: only a change is the user's choice
                String code = startCodes.get(position);
                if (!code.equals(shownStartCode)) {
                    shownStartCode = code;
                    PreferenceStore.putString(SECTION, KEY_START_PAGE, code, true);
                    Log2.info(TAG, "start page " + code);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void setupHomePage(ImageView spinnerImg) {
        if (homePageCheckBox != null) {
            homePageCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    if (!updating) {
                        PreferenceStore.putBoolean(SECTION, KEY_USE_HOMEPAGE, checked, true);
                        updateHomePageViews();
                    }
                }
            });
        }
        if (homePageSpinner != null) {
            openOnClick(homePageSpinner, spinnerImg);
            homePageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // the spinner reports its first selection too: only a change is the user's choice
                    if (!updating && position >= 0 && position < homepageSources.size()
                            && !homepageSources.get(position).equals(shownHomepageSource)) {
                        shownHomepageSource = homepageSources.get(position);
                        PreferenceStore.putString(SECTION, KEY_HOMEPAGE_SOURCE, shownHomepageSource, true);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    private void setupSilentMode() {
        if (silentModeCheckBox != null) {
            silentModeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    if (!updating) {
                        PreferenceStore.putBoolean(SECTION, KEY_SILENT_MODE, checked, true);
                        updateSilentViews();
                    }
                }
            });
        }
        if (silentModeStart != null) {
            silentModeStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickTime(KEY_SILENT_START, getSilentStart());
                }
            });
        }
        if (silentModeEnd != null) {
            silentModeEnd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickTime(KEY_SILENT_END, getSilentEnd());
                }
            });
        }
    }

    private void pickTime(final String key, int minutes) {
        if (!BaseActivity.isActive(activity)) {
            return;
        }
        new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                PreferenceStore.putString(SECTION, key, String.valueOf(hourOfDay * 60 + minute), true);
                updateSilentViews();
            }
        }, (minutes / 60) % 24, minutes % 60, true).show();
    }

    private void setupStartTime(ImageView spinnerImg) {
        if (startTimeSpinner == null) {
            return;
        }
        ArrayList<String> hours = new ArrayList<String>();
        for (int hour = FIRST_WORKDAY_HOUR; hour <= LAST_WORKDAY_HOUR; hour++) {
            hours.add(formatMinutes(hour * 60));
        }
        startTimeSpinner.setAdapter(createAdapter(hours));
        openOnClick(startTimeSpinner, spinnerImg);
        startTimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!updating && position >= 0) {
                    PreferenceStore.putString(SECTION, KEY_WORKDAY_START, String.valueOf(FIRST_WORKDAY_HOUR + position), true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /** Shows the stored settings and the account state again. */
    public void refresh() {
        updating = true;
        try {
            fillStartPages();
            updateHomePageViews();
            if (silentModeCheckBox != null) {
                silentModeCheckBox.setChecked(isSilentModeOn());
            }
            updateSilentViews();
            if (startTimeSpinner != null) {
                int index = getWorkdayStartHour() - FIRST_WORKDAY_HOUR;
                if (index >= 0 && index < startTimeSpinner.getCount()) {
                    startTimeSpinner.setSelection(index);
                }
            }
            if (showReportDialogCheckBox != null) {
                showReportDialogCheckBox.setChecked(isReportDialogEnabled());
            }
        } finally {
            updating = false;
        }
        updateAccountView();
    }

    private void fillStartPages() {
        if (startPageSpinner == null) {
            return;
        }
        boolean hasHomepage = HomepageConfig.hasHomepage();
        startCodes.clear();
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < START_CODES.length; i++) {
            if (i == START_CODES.length - 1 && !hasHomepage) {
                continue;
            }
            startCodes.add(START_CODES[i]);
            names.add(START_NAMES[i]);
        }
        startPageSpinner.setAdapter(createAdapter(names));
        String chosen = getStartPage();
        if (chosen == null) {
            // the portal's start page: a fragment code or a section name
            chosen = HomepageConfig.startPage;
            if (chosen != null && !startCodes.contains(chosen)) {
                chosen = ContactsMainMenuActivity.codeOfSection(chosen);
            }
        }
        int index = Math.max(chosen != null ? startCodes.indexOf(chosen) : -1, 0);
        shownStartCode = startCodes.get(index);
        startPageSpinner.setSelection(index);
    }

    private void updateHomePageViews() {
        boolean hasHomepage = HomepageConfig.hasHomepage();
        if (homePageTotalLayout != null) {
            homePageTotalLayout.setVisibility(hasHomepage ? View.VISIBLE : View.GONE);
        }
        boolean enabled = isHomepageEnabled();
        if (homePageCheckBox != null) {
            homePageCheckBox.setChecked(enabled);
        }
        if (homePageSpinner != null) {
            homepageSources.clear();
            homepageSources.add(HOMEPAGE_FROM_ADMIN);
            if (HomepageConfig.getHomepageApp() != null) {
                homepageSources.add(HOMEPAGE_APPLICATION);
            }
            ArrayList<String> names = new ArrayList<String>();
            for (String source : homepageSources) {
                names.add(HomepageConfig.localizeValue(source));
            }
            homePageSpinner.setAdapter(createAdapter(names));
            int index = Math.max(homepageSources.indexOf(getHomepageSource()), 0);
            shownHomepageSource = homepageSources.get(index);
            homePageSpinner.setSelection(index);
            homePageSpinner.setEnabled(enabled);
        }
        if (homePageSpinnerLayout != null) {
            homePageSpinnerLayout.setVisibility(enabled && homepageSources.size() > 1 ? View.VISIBLE : View.GONE);
        }
    }

    private void updateSilentViews() {
        boolean on = isSilentModeOn();
        if (silentModeStart != null) {
            silentModeStart.setText(formatMinutes(getSilentStart()));
            silentModeStart.setEnabled(on);
        }
        if (silentModeEnd != null) {
            silentModeEnd.setText(formatMinutes(getSilentEnd()));
            silentModeEnd.setEnabled(on);
        }
    }

    //-------------------------------------
    //	Account
    //-------------------------------------

    private void updateAccountView() {
        if (accountText == null) {
            return;
        }
        String login = Session.getLogin();
        String error = Session.getLastErrorText();
        String text;
        if (Session.isLoggedIn() && !StringUtils.isEmpty(login)) {
            text = String.format("Учетная запись: %s", login);
        } else if (!StringUtils.isEmpty(error)) {
            text = String.format("Ошибка входа: %s", error);
        } else if (!StringUtils.isEmpty(login)) {
            text = String.format("Вход: %s…", login);
        } else {
            text = "Войти или зарегистрироваться";
        }
        accountText.setText(text);
    }

    /** Opens the registration/login page; what it stores is then used to start the session. */
    private void openAccount() {
        if (!BaseActivity.isActive(activity)) {
            return;
        }
        if (Session.isLoggedIn() && pendingNoticeAction != null) {
            // the items not yet sent stay with the current account
            pendingNoticeAction.run();
        }
        Intent intent = new Intent(activity, WebRegisterUserActivity.class);
        intent.putExtra("web_app_title_param", "Учетная запись");
        // the portal's area, as the other portal forms name it (area=portal)
        String url = AppLog.resolveUrl(ServerUrls.getWebRegistrationUrl()).replace("__AREA__", "portal");
        intent.putExtra("web_app_start_url_param", url);
        intent.putExtra("web_app_tag_for_log_param", "webReg");
        intent.putExtra("web_app_need_token_param", false);
        intent.putExtra("web_app_back_is_arrow_param", true);
        intent.putExtra("web_app_register_user_param", true);
        BaseActivity.startActivityForResultLogged(activity, intent, REQUEST_REGISTER_USER, "asa:account");
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_REGISTER_USER) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            Log2.info(TAG, "registration done, starting the session");
            // the page stored the credentials (BaseActivity.storeCredentials): log in with them
            Session session = Session.getInstance();
            session.stop();
            if (!session.start()) {
                Toast.makeText(activity, "Не удалось войти: логин не сохранен", Toast.LENGTH_LONG).show();
            }
        }
        updateAccountView();
    }

    //-------------------------------------
    //	The portal settings of the user's element
    //-------------------------------------

    private void openElementSettings() {
        final Element self = Session.getUserElement();
        if (self == null || settingsLinkRequested) {
            return;
        }
        final String url = EditSettingsHelper.buildSettingsUrl(self);
        if (StringUtils.isEmpty(url)) {
            return;
        }
        settingsLinkRequested = true;
        activity.setProgressVisible(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final HashMap<String, String> result = requestSettingsLink(url);
                BaseActivity.runOnUi(activity, new Runnable() {
                    @Override
                    public void run() {
                        settingsLinkRequested = false;
                        activity.setProgressVisible(false);
                        showElementSettings(self, result);
                    }
                });
            }
        }, "settingsLink").start();
    }

    private static HashMap<String, String> requestSettingsLink(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            UserAgentHelper.applyUserAgent(connection);
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("error", "Неправильный код ответа = " + code);
                return map;
            }
            return EditSettingsHelper.parseEditSettings(StringUtils.readStream(connection.getInputStream()));
        } catch (Exception e) {
            Log2.warn(TAG, String.format("settings link %s: %s", url, e.getMessage()));
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("error", "Не удалось сделать запрос на сервер" + Session.describeFailure(""));
            return map;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void showElementSettings(Element self, HashMap<String, String> result) {
        if (!BaseActivity.isActive(activity)) {
            return;
        }
        String error = result.get("error");
        String href = result.get("settings_href");
        if (StringUtils.isEmpty(error) && "ok".equals(result.get("result")) && !StringUtils.isEmpty(href)) {
            Intent intent = new Intent(activity, WebAppUrlActivity.class);
            intent.putExtra("web_app_title_param", "Настройки");
            intent.putExtra("web_app_start_url_param", EditSettingsHelper.getHideLeftSide(href));
            intent.putExtra("web_app_tag_for_log_param", "elementSettings");
            intent.putExtra("web_app_element_ids_param", self.getKey());
            intent.putExtra("web_app_back_is_arrow_param", true);
            BaseActivity.startActivityLogged(activity, intent, "asa:element_settings");
            return;
        }
        Toast.makeText(activity, StringUtils.isEmpty(error) ? "Настройки недоступны" : error, Toast.LENGTH_LONG).show();
    }

    //-------------------------------------
    //	Lifecycle
    //-------------------------------------

    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 10:    // RM_CURRENT_USER_ONLINE_STATUS_CHANGED
            case 12:    // RM_USER_AUTHORIZED
            case 42:    // NET_ONLINE
            case 44:    // NET_STATUS
            case 46:    // NET_OFFLINE
                updateAccountView();
                break;
            case 190:   // RM_HOMEPAGE_INFO_CHANGED
                refresh();
                break;
            default:
                break;
        }
        return false;
    }

    public void pause() {
    }

    public void resume() {
        refresh();
    }
}
