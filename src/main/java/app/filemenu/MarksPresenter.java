package app.filemenu;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

import app.contacts.Element;
import app.forum.FavoriteStore;
import app.job.AppLog;
import app.listeners.ElementClickListener;
import app.menu.MarkListAdapter;
import app.menu.SearchResultItem;
import app.menu.TabViewHolder;
import app.messages.BaseMarksFragment;
import app.ui.AlarmPanelUtils;
import app.ui.ExtrasHelper;
import app.ui.Log2;
import app.ui.PreferenceStore;
import app.ui.ResourceUtils;
import app.ui.TextSizeHelper;

import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.MarkEditActivity;
import ru.talvovan.app_288000025839.R;

/**
 * The controller of the list of all the user's marks (the marks tab of the main screen, AllMarksFragment, and
 * AttentionOnActivity): reads the marks from the local database through FavoriteStore and shows them with flag colour,
 * reminder and favourites filters, a text search with previous/next and the panel of due reminders.
 */
public class MarksPresenter {

    private static final String TAG = "MarksPresenter";

    /** View modes: all marks, the latest changed first; marks grouped by the marked object. */
    public static final int VIEW_MODE_LIST = 1;
    public static final int VIEW_MODE_BY_ELEMENT = 2;

    /** Request code of the mark editor started from AttentionOnActivity. */
    public static final int REQUEST_EDIT_MARK = 4101;

    private static final int PAGE_SIZE = 50;
    // flag colours in the order of the colour filter's entries (R.array.all_marks_color_filter), as in FlagMenu
    private static final int[] COLOR_FILTER_VALUES = {0, 1, 5, 2, 3, 4};
    private static final String PREF_SECTION = "marks";
    private static final String PREF_HINT_HIDDEN = "all_marks_hint_hidden";

    protected final BaseActivity activity;
    protected final BaseMarksFragment fragment;
    private final ElementClickListener elementClickListener;

    private int viewMode;
    private int colorFilterValue;
    private int reminderFilterValue;
    private boolean onlyFavorites = false;
    private int pageCount = 1;
    private boolean hasMore = false;
    private boolean allLoaded = false;
    private boolean resumed = false;
    protected int scrollToIncrementId = -1;

    /** The loaded marks; the list shows them and, when more are stored, a "more" row. */
    private final ArrayList<SearchResultItem> marks = new ArrayList<>();
    private final ArrayList<SearchResultItem> rows = new ArrayList<>();
    private final ArrayList<MarkGroup> groups = new ArrayList<>();
    private MarkListAdapter listAdapter;
    private GroupedMarksAdapter groupedAdapter;

    private boolean searchMode = false;
    private String searchQuery = "";
    private final ArrayList<Integer> matches = new ArrayList<>();
    private int matchIndex = -1;

    private TabViewHolder alarmHolder;

    // views; any of them may be missing from a layout
    private LinearLayout alarmsLayout;
    private ImageView alarmIcon;
    private TextView alarmCaption;
    private RelativeLayout alarmAnimationLayout;
    private TextView alarmAnimationCountText;

    private LinearLayout searchLayout;
    private ImageView searchBtn;
    private LinearLayout searchEditLayout;
    private EditText searchText;
    private LinearLayout searchBtnDefaultLayout;
    private ImageView searchBtnDefault;
    private ImageView searchProgress;
    private LinearLayout searchNavigationLayout;
    private TextView searchNavigationText;
    private ImageView searchNavigationNextBtn;
    private ImageView searchNavigationPrevBtn;
    private LinearLayout searchCloseLayout;
    private ImageView searchCloseBtn;

    private LinearLayout dropFiltersLayout;
    private ImageView dropFiltersImg;
    private LinearLayout filterLayout;
    private LinearLayout colorFilterLayout;
    private Spinner colorFilter;
    private ImageView colorFilterImg;
    private LinearLayout reminderFilterLayout;
    private Spinner reminderFilter;
    private ImageView reminderFilterImg;
    private LinearLayout searchBtnLayout;
    private ImageView searchBtnFromFilters;

    private View listLayout;
    private ListView listView;
    private LinearLayout groupedListLayout;
    private ExpandableListView groupedListView;

    protected ScrollView noMarksScrollView;
    private LinearLayout noMarksLayout;
    private LinearLayout noMarksHintLayout;
    private TextView noMarksHintText;
    private TextView noMarksHintHide;
    private TextView noMarksCaption;
    protected TextView noMarksCaptionInvisible;

    private LinearLayout preloaderLayout;
    private ImageView preloaderImage;

    private LinearLayout favoritesLayout;
    private ImageView favoritesButton;

    /** The controller of the marks tab of the main screen (AllMarksFragment). */
    public MarksPresenter(BaseActivity activity, BaseMarksFragment fragment, int viewMode,
                          boolean showActiveReminders, int colorFilterValue, int reminderFilterValue) {
        this.activity = activity;
        this.fragment = fragment;
        this.elementClickListener = null;
        this.viewMode = viewMode == VIEW_MODE_BY_ELEMENT ? VIEW_MODE_BY_ELEMENT : VIEW_MODE_LIST;
        this.colorFilterValue = validColor(colorFilterValue);
        this.reminderFilterValue = showActiveReminders ? FavoriteStore.REMINDER_FILTER_DUE : validReminder(reminderFilterValue);
    }

    /** The controller of AttentionOnActivity; tryOpenReminder starts it on the due reminders. */
    public MarksPresenter(BaseActivity activity, ElementClickListener elementClickListener, boolean tryOpenReminder) {
        this.activity = activity;
        this.fragment = null;
        this.elementClickListener = elementClickListener;
        this.viewMode = VIEW_MODE_LIST;
        this.colorFilterValue = 0;
        this.reminderFilterValue = tryOpenReminder ? FavoriteStore.REMINDER_FILTER_DUE : FavoriteStore.REMINDER_FILTER_ANY;
    }

    /** For the controllers built on this one (ElementMarksController: the marks of one element). */
    protected MarksPresenter(BaseActivity activity, BaseMarksFragment fragment, int colorFilterValue, int reminderFilterValue) {
        this.activity = activity;
        this.fragment = fragment;
        this.elementClickListener = null;
        this.viewMode = VIEW_MODE_LIST;
        this.colorFilterValue = validColor(colorFilterValue);
        this.reminderFilterValue = validReminder(reminderFilterValue);
    }

    //-------------------------------------
    //	Views
    //-------------------------------------

    /** The views of all_marks_fragment_layout. */
    public void bindViews(LinearLayout alarmsLayout, ImageView alarmIcon, TextView alarmCaption,
                          RelativeLayout alarmAnimationLayout, TextView alarmAnimationCountText,
                          LinearLayout searchLayout, ImageView searchBtn, LinearLayout searchEditLayout, EditText searchText,
                          LinearLayout searchBtnDefaultLayout, ImageView searchBtnDefault,
                          ImageView searchProgress, LinearLayout searchNavigationLayout, TextView searchNavigationText,
                          ImageView searchNavigationNextBtn, ImageView searchNavigationPrevBtn,
                          LinearLayout searchCloseLayout, ImageView searchCloseBtn,
                          LinearLayout dropFiltersLayout, ImageView dropFiltersImg, LinearLayout filterLayout,
                          LinearLayout colorFilterLayout, Spinner colorFilter, ImageView colorFilterImg,
                          LinearLayout reminderFilterLayout, Spinner reminderFilter, ImageView reminderFilterImg,
                          LinearLayout searchBtnLayout, ImageView searchBtnFromFilters,
                          LinearLayout listLayout, ListView listView,
                          LinearLayout groupedListLayout, ExpandableListView groupedListView,
                          LinearLayout noMarksLayout, LinearLayout noMarksHintLayout, TextView noMarksHintText,
                          TextView noMarksHintHide, TextView noMarksCaption,
                          LinearLayout preloaderLayout, ImageView preloaderImage,
                          LinearLayout favoritesLayout, ImageView favoritesButton) {
        this.alarmsLayout = alarmsLayout;
        this.alarmIcon = alarmIcon;
        this.alarmCaption = alarmCaption;
        this.alarmAnimationLayout = alarmAnimationLayout;
        this.alarmAnimationCountText = alarmAnimationCountText;
        this.searchLayout = searchLayout;
        this.searchBtn = searchBtn;
        this.searchEditLayout = searchEditLayout;
        this.searchText = searchText;
        this.searchBtnDefaultLayout = searchBtnDefaultLayout;
        this.searchBtnDefault = searchBtnDefault;
        this.searchProgress = searchProgress;
        this.searchNavigationLayout = searchNavigationLayout;
        this.searchNavigationText = searchNavigationText;
        this.searchNavigationNextBtn = searchNavigationNextBtn;
        this.searchNavigationPrevBtn = searchNavigationPrevBtn;
        this.searchCloseLayout = searchCloseLayout;
        this.searchCloseBtn = searchCloseBtn;
        this.dropFiltersLayout = dropFiltersLayout;
        this.dropFiltersImg = dropFiltersImg;
        this.filterLayout = filterLayout;
        this.colorFilterLayout = colorFilterLayout;
        this.colorFilter = colorFilter;
        this.colorFilterImg = colorFilterImg;
        this.reminderFilterLayout = reminderFilterLayout;
        this.reminderFilter = reminderFilter;
        this.reminderFilterImg = reminderFilterImg;
        this.searchBtnLayout = searchBtnLayout;
        this.searchBtnFromFilters = searchBtnFromFilters;
        this.listLayout = listLayout;
        this.listView = listView;
        this.groupedListLayout = groupedListLayout;
        this.groupedListView = groupedListView;
        this.noMarksLayout = noMarksLayout;
        this.noMarksHintLayout = noMarksHintLayout;
        this.noMarksHintText = noMarksHintText;
        this.noMarksHintHide = noMarksHintHide;
        this.noMarksCaption = noMarksCaption;
        this.preloaderLayout = preloaderLayout;
        this.preloaderImage = preloaderImage;
        this.favoritesLayout = favoritesLayout;
        this.favoritesButton = favoritesButton;
        setupViews();
    }

    /** The views of other_user_marks_fragment_layout as AttentionOnActivity shows all marks in it. */
    public void bindViews(LinearLayout baseLayout, LinearLayout listLayout, ListView listView,
                          ScrollView noMarksScrollView, LinearLayout noMarksHintLayout, TextView noMarksHintText,
                          TextView noMarksHintHide, TextView noMarksCaption, TextView noMarksCaptionInvisible,
                          LinearLayout noMarksAddMarkLayout, LinearLayout noMarksLayout, LinearLayout noMarksDummyBottomLayout,
                          LinearLayout filterLayout, ImageView addMarkImg, View unused, LinearLayout sendMarkPanel,
                          LinearLayout searchLayout, LinearLayout searchNavigationLayout,
                          LinearLayout searchCloseLayout, ImageView searchCloseBtn,
                          LinearLayout searchEditLayout, EditText searchText, ImageView searchBtn, ImageView searchProgress,
                          ImageView searchBtnDefault, ImageView searchNavigationPrevBtn, ImageView searchNavigationNextBtn,
                          TextView searchNavigationText,
                          LinearLayout colorFilterLayout, Spinner colorFilter, ImageView colorFilterImg,
                          LinearLayout searchBtnLayout, ImageView searchBtnFromFilters,
                          LinearLayout reminderFilterLayout, Spinner reminderFilter, ImageView reminderFilterImg,
                          LinearLayout preloaderLayout, ImageView preloaderImage) {
        this.listLayout = listLayout;
        this.listView = listView;
        this.noMarksScrollView = noMarksScrollView;
        this.noMarksHintLayout = noMarksHintLayout;
        this.noMarksHintText = noMarksHintText;
        this.noMarksHintHide = noMarksHintHide;
        this.noMarksCaption = noMarksCaption;
        this.noMarksCaptionInvisible = noMarksCaptionInvisible;
        this.noMarksLayout = noMarksLayout;
        this.filterLayout = filterLayout;
        this.searchLayout = searchLayout;
        this.searchNavigationLayout = searchNavigationLayout;
        this.searchCloseLayout = searchCloseLayout;
        this.searchCloseBtn = searchCloseBtn;
        this.searchEditLayout = searchEditLayout;
        this.searchText = searchText;
        this.searchBtn = searchBtn;
        this.searchProgress = searchProgress;
        this.searchBtnDefault = searchBtnDefault;
        this.searchNavigationPrevBtn = searchNavigationPrevBtn;
        this.searchNavigationNextBtn = searchNavigationNextBtn;
        this.searchNavigationText = searchNavigationText;
        this.colorFilterLayout = colorFilterLayout;
        this.colorFilter = colorFilter;
        this.colorFilterImg = colorFilterImg;
        this.searchBtnLayout = searchBtnLayout;
        this.searchBtnFromFilters = searchBtnFromFilters;
        this.reminderFilterLayout = reminderFilterLayout;
        this.reminderFilter = reminderFilter;
        this.reminderFilterImg = reminderFilterImg;
        this.preloaderLayout = preloaderLayout;
        this.preloaderImage = preloaderImage;
        // all marks: nothing to add a mark to
        setVisible(noMarksAddMarkLayout, false);
        setVisible(addMarkImg, false);
        setVisible(sendMarkPanel, false);
        setVisible(baseLayout, true);
        setupViews();
    }

    private void setupViews() {
        Context context = getContext();
        if (context == null) {
            Log2.warn(TAG, "setupViews: no context");
            return;
        }
        setVisible(preloaderLayout, false);

        if (listView != null && activity != null) {
            listAdapter = new MarkListAdapter(activity, rows, menuClickListener, openMarkListener, openElementListener,
                    null, null, null, getHost(), false);
            listView.setAdapter(listAdapter);
        }
        if (groupedListView != null) {
            groupedAdapter = new GroupedMarksAdapter();
            groupedListView.setAdapter(groupedAdapter);
        }

        if (colorFilter != null) {
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, R.array.all_marks_color_filter,
                    android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            colorFilter.setAdapter(adapter);
            colorFilter.setSelection(colorPosition(colorFilterValue), false);
            colorFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    int value = position >= 0 && position < COLOR_FILTER_VALUES.length ? COLOR_FILTER_VALUES[position] : 0;
                    if (value != colorFilterValue) {
                        colorFilterValue = value;
                        onFiltersChanged();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        if (reminderFilter != null) {
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, R.array.all_marks_reminder_filter,
                    android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            reminderFilter.setAdapter(adapter);
            reminderFilter.setSelection(reminderFilterValue, false);
            reminderFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    int value = validReminder(position);
                    if (value != reminderFilterValue) {
                        reminderFilterValue = value;
                        onFiltersChanged();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        View.OnClickListener openColorFilter = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (colorFilter != null) colorFilter.performClick();
            }
        };
        setClick(colorFilterImg, openColorFilter);
        View.OnClickListener openReminderFilter = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reminderFilter != null) reminderFilter.performClick();
            }
        };
        setClick(reminderFilterImg, openReminderFilter);

        View.OnClickListener dropFilters = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dropFilters();
            }
        };
        setClick(dropFiltersLayout, dropFilters);
        setClick(dropFiltersImg, dropFilters);

        View.OnClickListener toggleFavorites = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onlyFavorites = !onlyFavorites;
                onFiltersChanged();
            }
        };
        setClick(favoritesLayout, toggleFavorites);
        setClick(favoritesButton, toggleFavorites);

        View.OnClickListener openSearch = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearchMode(true, true);
            }
        };
        setClick(searchBtn, openSearch);
        setClick(searchBtnLayout, openSearch);
        setClick(searchBtnFromFilters, openSearch);
        View.OnClickListener runSearch = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runSearch();
                hideKeyboard();
            }
        };
        setClick(searchBtnDefaultLayout, runSearch);
        setClick(searchBtnDefault, runSearch);
        View.OnClickListener closeSearch = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearchMode(false, true);
            }
        };
        setClick(searchCloseLayout, closeSearch);
        setClick(searchCloseBtn, closeSearch);
        setClick(searchNavigationNextBtn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveMatch(1);
            }
        });
        setClick(searchNavigationPrevBtn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveMatch(-1);
            }
        });
        if (searchText != null) {
            searchText.setHint(R.string.all_marks_search_hint);
            searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            searchText.setSingleLine(true);
            searchText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (searchMode) runSearch();
                }
            });
            searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                            || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        runSearch();
                        hideKeyboard();
                        return true;
                    }
                    return false;
                }
            });
        }
        // the search runs over the loaded marks at once: nothing to wait for
        setVisible(searchProgress, false);

        if (noMarksHintText != null) noMarksHintText.setText(R.string.all_marks_hint);
        if (noMarksHintHide != null) {
            noMarksHintHide.setText(R.string.all_marks_hint_hide);
            noMarksHintHide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PreferenceStore.putBoolean(PREF_SECTION, PREF_HINT_HIDDEN, true, true);
                    setVisible(noMarksHintLayout, false);
                }
            });
        }

        applySearchViews();
        loadMarks();
    }

    //-------------------------------------
    //	Lifecycle and messages
    //-------------------------------------

    public void start() {
        Log2.debug(TAG, "start");
    }

    public void resume() {
        resumed = true;
        reload();
    }

    public void onResume() {
        resume();
    }

    public void pause() {
        resumed = false;
        hideKeyboard();
    }

    public void onPause() {
        pause();
    }

    public void stop() {
        Log2.debug(TAG, "stop");
        hideKeyboard();
    }

    /** Bus messages: changes of marks, reminders, flags and favourites reload the list; false, to pass them on. */
    public boolean handleMessage(Message msg) {
        if (msg == null) return false;
        switch (msg.what) {
            case 64:  // RM_MARKS_CHANGED
            case 65:  // RM_REMINDERS_CHANGED
            case 67:  // RM_FLAGS_CHANGED
            case 70:  // RM_REMINDERS_RELOADED
            case 97:  // RM_FAVORITE_MESSAGES_IN_FORUM_CHANGED
            case 158: // RM_FOLDERS_FLAGS_CHANGED
            case 159: // RM_FOLDERS_REMINDERS_CHANGED
                // a paused list is read again when it resumes
                if (resumed) reload();
                return false;
            case 60:  // RM_NOTIFICATIONS_CHANGED
                updateAlarms();
                return false;
            case 63:  // RM_CONTACTLIST_CHANGED: names of the marked objects
            case 103: // RM_UPDATE_ANIMATIONS
                refreshRows();
                return false;
            default:
                return false;
        }
    }

    /** The mark editor started from AttentionOnActivity returned: the list is read again, at the edited mark. */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_EDIT_MARK) return;
        if (resultCode == android.app.Activity.RESULT_OK && data != null) {
            scrollToIncrementId = ExtrasHelper.getIntExtraOrDefault(data, "mark_edit_increment_id_param", -1);
        }
        reload();
    }

    /** AttentionOnActivity was started again: marks_try_open_reminder shows the due reminders. */
    public void handleNewIntent(Intent intent) {
        if (intent == null) return;
        if (ExtrasHelper.getBooleanExtraOrDefault(intent, "marks_try_open_reminder", false)) {
            showDueReminders();
        }
    }

    /** Switches the reminder filter to the due reminders and reads the list again. */
    protected void showDueReminders() {
        reminderFilterValue = FavoriteStore.REMINDER_FILTER_DUE;
        if (reminderFilter != null) reminderFilter.setSelection(reminderFilterValue, false);
        onFiltersChanged();
    }

    /** The host switched the search on or off (AttentionOnActivity's action bar). */
    public void applySearchMode(boolean active) {
        setSearchMode(active, false);
    }

    //-------------------------------------
    //	State
    //-------------------------------------

    public int getViewMode() {
        return viewMode;
    }

    public int getColorFilterValue() {
        return colorFilterValue;
    }

    public int getReminderFilterValue() {
        return reminderFilterValue;
    }

    public boolean isSearchMode() {
        return searchMode;
    }

    /** Reads the marks again with the current filters, keeping the pages already shown. */
    public void reload() {
        loadMarks();
        updateAlarms();
    }

    //-------------------------------------
    //	Loading and showing
    //-------------------------------------

    private void loadMarks() {
        int limit = allLoaded ? 0 : pageCount * PAGE_SIZE + 1;
        ArrayList<SearchResultItem> loaded = queryMarks(colorFilterValue, reminderFilterValue, onlyFavorites, limit);
        hasMore = limit > 0 && loaded.size() >= limit;
        if (hasMore) {
            loaded.remove(loaded.size() - 1);
        }
        marks.clear();
        marks.addAll(loaded);
        if (searchMode && searchQuery.length() > 0) {
            findMatches(false);
        }
        showMarks();
    }

    /** The rows for the current filters, at most limit of them (all when limit <= 0); subclasses narrow them. */
    protected ArrayList<SearchResultItem> queryMarks(int colorFilter, int reminderFilter, boolean onlyFavorites, int limit) {
        return FavoriteStore.loadMarks(colorFilter, reminderFilter, onlyFavorites, limit);
    }

    private void showMarks() {
        rows.clear();
        rows.addAll(marks);
        if (hasMore) {
            // the "more" row of the adapter (drawn for an item marked as read)
            SearchResultItem more = new SearchResultItem(null, -1, "", 0, 0, 0, 0, 0, 0, 0, false, false, 0, 0);
            more.isRead = true;
            rows.add(more);
        }
        groups.clear();
        LinkedHashMap<String, MarkGroup> byElement = new LinkedHashMap<>();
        for (SearchResultItem item : marks) {
            String key = item.element != null ? item.element.getCatalogId() + ":" + item.element.getId() : "";
            MarkGroup group = byElement.get(key);
            if (group == null) {
                group = new MarkGroup(item.element);
                byElement.put(key, group);
                groups.add(group);
            }
            group.marks.add(item);
        }
        if (listAdapter != null) listAdapter.notifyDataSetChanged();
        if (groupedAdapter != null) {
            groupedAdapter.notifyDataSetChanged();
            if (groupedListView != null && viewMode == VIEW_MODE_BY_ELEMENT) {
                for (int i = 0; i < groups.size(); i++) {
                    groupedListView.expandGroup(i);
                }
            }
        }
        updateVisibility();
        if (scrollToIncrementId > 0) {
            for (int i = 0; i < marks.size(); i++) {
                if (marks.get(i).chatId == scrollToIncrementId) {
                    scrollToMark(i);
                    break;
                }
            }
            scrollToIncrementId = -1;
        }
    }

    private void refreshRows() {
        if (listAdapter != null) listAdapter.notifyDataSetChanged();
        if (groupedAdapter != null) groupedAdapter.notifyDataSetChanged();
    }

    private boolean filtersActive() {
        return colorFilterValue != 0 || reminderFilterValue != 0 || onlyFavorites;
    }

    private void updateVisibility() {
        boolean empty = marks.isEmpty();
        boolean filtered = filtersActive();
        boolean grouped = viewMode == VIEW_MODE_BY_ELEMENT && groupedListView != null;

        setVisible(listLayout, !empty && !grouped);
        setVisible(listView, !empty && !grouped);
        setVisible(groupedListLayout, !empty && grouped);
        setVisible(groupedListView, !empty && grouped);
        setVisible(noMarksScrollView, empty);
        setVisible(noMarksLayout, empty);

        int caption;
        if (!empty) {
            caption = R.string.all_marks_empty;
        } else if (reminderFilterValue == FavoriteStore.REMINDER_FILTER_DUE && colorFilterValue == 0 && !onlyFavorites) {
            caption = R.string.all_marks_empty_due;
        } else if (onlyFavorites && colorFilterValue == 0 && reminderFilterValue == 0) {
            caption = R.string.all_marks_empty_favorites;
        } else if (filtered) {
            caption = R.string.all_marks_empty_filtered;
        } else {
            caption = R.string.all_marks_empty;
        }
        if (noMarksCaption != null) noMarksCaption.setText(caption);
        if (noMarksCaptionInvisible != null) noMarksCaptionInvisible.setText(caption);
        boolean hintHidden = PreferenceStore.getBoolean(PREF_SECTION, PREF_HINT_HIDDEN, false, true);
        setVisible(noMarksHintLayout, empty && !filtered && !hintHidden);

        // the filter bar is kept while there is something to filter or a filter to drop
        setVisible(filterLayout, !searchMode && (!empty || filtered));
        setVisible(dropFiltersLayout, filtered);
        setVisible(dropFiltersImg, filtered);
        setImage(colorFilterImg, colorFilterValue > 0 ? flagIconName(colorFilterValue) : "vmg_tabs_flag");
        setImage(reminderFilterImg, reminderFilterValue == FavoriteStore.REMINDER_FILTER_DUE ? "vmg_alarm"
                : reminderFilterValue == FavoriteStore.REMINDER_FILTER_SET ? "vmg_clock_color" : "vmg_alarm_inactive");
        setImage(favoritesButton, onlyFavorites ? "vmg_favorites_star" : "vmg_favorites_star_standard");
        applySearchViews();
    }

    /** The panel of due reminders (hosted in a fragment only). */
    private void updateAlarms() {
        if (fragment == null || alarmsLayout == null) return;
        if (alarmAnimationLayout != null) alarmAnimationLayout.setVisibility(View.VISIBLE);
        alarmHolder = AlarmPanelUtils.bindAlarmPanel(fragment, getAlarmsElement(), alarmsLayout, alarmIcon, alarmCaption,
                alarmHolder, alarmAnimationLayout, alarmAnimationCountText, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onAlarmsPanelClick();
                    }
                });
    }

    /** The element whose due reminders the panel counts; null for all of them. */
    protected Element getAlarmsElement() {
        return null;
    }

    /** The due reminders panel was tapped. */
    protected void onAlarmsPanelClick() {
        // the list shows the due reminders unless the panel opens the only one in the editor
        if (reminderFilterValue != FavoriteStore.REMINDER_FILTER_DUE) {
            reminderFilterValue = FavoriteStore.REMINDER_FILTER_DUE;
            if (reminderFilter != null) reminderFilter.setSelection(reminderFilterValue, false);
            pageCount = 1;
            allLoaded = false;
        }
        AlarmPanelUtils.onAlarmsPanelClick(fragment);
    }

    protected void onFiltersChanged() {
        pageCount = 1;
        allLoaded = false;
        loadMarks();
        scrollToMark(0);
    }

    protected void dropFilters() {
        colorFilterValue = 0;
        reminderFilterValue = 0;
        onlyFavorites = false;
        if (colorFilter != null) colorFilter.setSelection(0, false);
        if (reminderFilter != null) reminderFilter.setSelection(0, false);
        onFiltersChanged();
    }

    //-------------------------------------
    //	Search
    //-------------------------------------

    private void setSearchMode(boolean on, boolean fromUser) {
        if (on == searchMode) return;
        searchMode = on;
        if (on) {
            if (searchText != null) {
                searchText.setText("");
                BaseActivity.showKeyboard(getContext(), searchText);
            }
        } else {
            hideKeyboard();
            if (searchText != null) searchText.setText("");
            searchQuery = "";
            matches.clear();
            matchIndex = -1;
        }
        updateVisibility();
        if (fromUser && activity != null && fragment == null) {
            activity.onSearchModeChanged(on);
        }
    }

    private void applySearchViews() {
        setVisible(searchLayout, searchMode);
        setVisible(searchEditLayout, searchMode);
        setVisible(searchCloseLayout, searchMode);
        setVisible(searchCloseBtn, searchMode);
        boolean searched = searchMode && searchQuery.length() > 0;
        setVisible(searchNavigationLayout, searched);
        Context context = getContext();
        if (searchNavigationText != null && searched && context != null) {
            searchNavigationText.setText(matches.isEmpty()
                    ? context.getString(R.string.all_marks_search_not_found)
                    : context.getString(R.string.all_marks_search_position, matchIndex + 1, matches.size()));
        }
        setEnabled(searchNavigationPrevBtn, matches.size() > 1);
        setEnabled(searchNavigationNextBtn, matches.size() > 1);
    }

    private void runSearch() {
        String q = searchText != null && searchText.getText() != null ? searchText.getText().toString().trim() : "";
        searchQuery = q.toLowerCase(Locale.getDefault());
        if (searchQuery.length() > 0 && hasMore && !allLoaded) {
            // a match may be among the marks not shown yet
            allLoaded = true;
            loadMarks();
        }
        findMatches(true);
        applySearchViews();
    }

    private void findMatches(boolean scroll) {
        matches.clear();
        matchIndex = -1;
        if (searchQuery.length() == 0) return;
        for (int i = 0; i < marks.size(); i++) {
            SearchResultItem item = marks.get(i);
            String text = item.text != null ? item.text.toLowerCase(Locale.getDefault()) : "";
            String name = MarkListAdapter.contentToString(item.element).toLowerCase(Locale.getDefault());
            if (text.contains(searchQuery) || name.contains(searchQuery)) {
                matches.add(i);
            }
        }
        if (!matches.isEmpty()) {
            matchIndex = 0;
            if (scroll) scrollToMark(matches.get(0));
        }
    }

    private void moveMatch(int step) {
        if (matches.isEmpty()) return;
        matchIndex = (matchIndex + step + matches.size()) % matches.size();
        scrollToMark(matches.get(matchIndex));
        applySearchViews();
    }

    private void scrollToMark(int index) {
        if (index < 0) return;
        if (viewMode == VIEW_MODE_BY_ELEMENT && groupedListView != null) {
            if (index >= marks.size()) return;
            SearchResultItem item = marks.get(index);
            for (int g = 0; g < groups.size(); g++) {
                int child = groups.get(g).marks.indexOf(item);
                if (child >= 0) {
                    groupedListView.expandGroup(g);
                    groupedListView.setSelectedChild(g, child, true);
                    return;
                }
            }
        } else if (listView != null && index < rows.size()) {
            listView.setSelection(index);
        }
    }

    //-------------------------------------
    //	Actions on a mark
    //-------------------------------------

    private final MarkListAdapter.MarkActionListener openMarkListener = new MarkListAdapter.MarkActionListener() {
        @Override
        public void onMarkSelected(SearchResultItem item) {
            if (item == null) return;
            if (item.isRead) {
                // the "more" row
                pageCount++;
                loadMarks();
                return;
            }
            openMark(item);
        }
    };

    private final MarkListAdapter.MarkActionListener openElementListener = new MarkListAdapter.MarkActionListener() {
        @Override
        public void onMarkSelected(SearchResultItem item) {
            if (item != null && !item.isRead) openElement(item);
        }
    };

    private final View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag instanceof SearchResultItem) showMarkMenu(v, (SearchResultItem) tag);
        }
    };

    /** Opens the mark in the mark editor. */
    protected void openMark(SearchResultItem item) {
        if (activity == null || item.element == null) return;
        Intent intent = buildMarkEditIntent(activity, item.element.getCatalogId(), item.element.getId(), item.chatId,
                item.peerHigh, item.peerLow, item.statusCode, item.reminderTime, item.timestamp, item.text, item.depth,
                searchMode ? searchQuery : "");
        if (fragment != null) {
            BaseActivity.startActivityFromFragment(fragment, intent, "all_marks:open_mark");
        } else {
            BaseActivity.startActivityForResultLogged(activity, intent, REQUEST_EDIT_MARK, "attention_on:open_mark");
        }
    }

    /**
     * The intent of the mark editor (MarkEditActivity) for mark markSerId:markNumId (local incrementId) of element
     * catId:elId with its flag, reminder, change time, text and folder; searchText, if any, is highlighted there.
     */
    public static Intent buildMarkEditIntent(Context context, int catId, int elId, int incrementId, int markSerId,
                                             int markNumId, int flag, int reminder, int dateModify, String text,
                                             int folderId, String searchText) {
        Intent intent = new Intent(context, MarkEditActivity.class);
        ExtrasHelper.putStringExtraValue(intent, "bundle_param_element", Element.makeKey(catId, elId));
        ExtrasHelper.putIntExtraValue(intent, "mark_ser_id", markSerId);
        ExtrasHelper.putIntExtraValue(intent, "mark_num_id", markNumId);
        ExtrasHelper.putIntExtraValue(intent, "mark_increment_id", incrementId);
        ExtrasHelper.putIntExtraValue(intent, "mark_flag", flag);
        ExtrasHelper.putIntExtraValue(intent, "mark_reminder", reminder);
        ExtrasHelper.putStringExtraValue(intent, "mark_periodic_reminder",
                FavoriteStore.getPeriodicReminder(markSerId, markNumId));
        ExtrasHelper.putIntExtraValue(intent, "mark_date_modify", dateModify);
        ExtrasHelper.putStringExtraValue(intent, "mark_text", text != null ? text : "");
        ExtrasHelper.putIntExtraValue(intent, "mark_folder_id", folderId);
        if (searchText != null && searchText.length() > 0) {
            ExtrasHelper.putStringExtraValue(intent, "mark_search_text", searchText);
        }
        return intent;
    }

    /** Opens the page of the marked object. */
    protected void openElement(SearchResultItem item) {
        if (item.element == null) return;
        if (elementClickListener != null) {
            elementClickListener.onElementClick(item.element, marks.indexOf(item));
        } else if (activity != null) {
            activity.openElement(item.element, 0);
        }
    }

    /** Items of a row's menu. */
    protected static final int MENU_EDIT = 1;
    protected static final int MENU_OPEN_ELEMENT = 2;
    protected static final int MENU_ELEMENT_MARKS = 3;

    private void showMarkMenu(View anchor, final SearchResultItem item) {
        if (activity == null || item.isRead) return;
        PopupMenu popup = new PopupMenu(activity, anchor);
        popup.getMenu().add(Menu.NONE, MENU_EDIT, 0, R.string.all_marks_menu_edit);
        if (item.element != null) {
            popup.getMenu().add(Menu.NONE, MENU_OPEN_ELEMENT, 1, R.string.all_marks_menu_open_element);
            popup.getMenu().add(Menu.NONE, MENU_ELEMENT_MARKS, 2, R.string.all_marks_menu_element_marks);
        }
        onPrepareMarkMenu(popup.getMenu(), item);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(android.view.MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case MENU_EDIT:
                        openMark(item);
                        return true;
                    case MENU_OPEN_ELEMENT:
                        openElement(item);
                        return true;
                    case MENU_ELEMENT_MARKS:
                        BaseActivity.showElementMarks(activity, item.element.getId(), item.element.getCatalogId(), false);
                        return true;
                    default:
                        return onMarkMenuItem(menuItem.getItemId(), item);
                }
            }
        });
        popup.show();
    }

    /** Subclasses add their items to (or remove items from) the menu of a row. */
    protected void onPrepareMarkMenu(Menu menu, SearchResultItem item) {
    }

    /** An item that onPrepareMarkMenu added was chosen; true when handled. */
    protected boolean onMarkMenuItem(int itemId, SearchResultItem item) {
        return false;
    }

    //-------------------------------------
    //	Helpers
    //-------------------------------------

    /** The drawable name of a flag colour (1 blue, 2 black, 3 yellow, 4 red, 5 green), as FlagMenu draws them. */
    private static String flagIconName(int flag) {
        return ElementMarksController.getIconName(flag, true);
    }

    private static int validColor(int value) {
        return value >= 0 && value <= 5 ? value : 0;
    }

    private static int validReminder(int value) {
        return value == FavoriteStore.REMINDER_FILTER_SET || value == FavoriteStore.REMINDER_FILTER_DUE
                ? value : FavoriteStore.REMINDER_FILTER_ANY;
    }

    private static int colorPosition(int value) {
        for (int i = 0; i < COLOR_FILTER_VALUES.length; i++) {
            if (COLOR_FILTER_VALUES[i] == value) return i;
        }
        return 0;
    }

    private Context getContext() {
        if (activity != null) return activity;
        if (fragment != null) return fragment.getActivity();
        return listView != null ? listView.getContext() : null;
    }

    /** The owner of the list's icon animations. */
    private Object getHost() {
        return fragment != null ? fragment : activity;
    }

    private void hideKeyboard() {
        if (searchText != null) BaseActivity.hideKeyboard(getContext(), searchText);
    }

    /** View helpers shared with the other marks controllers of this package. */
    static void setVisible(View view, boolean visible) {
        if (view != null) view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    static void setEnabled(View view, boolean enabled) {
        if (view == null) return;
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1.0f : 0.4f);
    }

    static void setClick(View view, View.OnClickListener listener) {
        if (view != null) view.setOnClickListener(listener);
    }

    private static void setImage(ImageView view, String drawableName) {
        if (view != null) view.setImageDrawable(ResourceUtils.loadDrawable("@drawable;" + drawableName));
    }

    /** The marks of one marked object (VIEW_MODE_BY_ELEMENT). */
    private static final class MarkGroup {
        final Element element;
        final ArrayList<SearchResultItem> marks = new ArrayList<>();

        MarkGroup(Element element) {
            this.element = element;
        }
    }

    /** The marks grouped by the marked object: a caption row per object, its marks drawn as in MarkListAdapter. */
    private final class GroupedMarksAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return groups.get(groupPosition).marks.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return groups.get(groupPosition).marks.get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
            int pad = TextSizeHelper.dpToPx(8f, context);
            view.setPadding(pad * 5, pad, pad, pad);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, FontSettings.getMainTextSize());
            view.setTypeface(view.getTypeface(), android.graphics.Typeface.BOLD);
            MarkGroup group = groups.get(groupPosition);
            String name = group.element != null ? MarkListAdapter.contentToString(group.element) : "";
            view.setText(context.getString(R.string.all_marks_group_caption, name, group.marks.size()));
            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                                 ViewGroup parent) {
            View row = convertView;
            if (row == null || !(row.getTag() instanceof MarkListAdapter.MarkViewHolder)) {
                row = BaseActivity.getInflater(parent.getContext()).inflate(R.layout.one_mark_row_layout, parent, false);
                row.setTag(MarkListAdapter.createViewHolder(row));
            }
            final SearchResultItem item = groups.get(groupPosition).marks.get(childPosition);
            ArrayList<SearchResultItem> siblings = groups.get(groupPosition).marks;
            MarkListAdapter.fillViewForMark(parent.getContext(), item, (MarkListAdapter.MarkViewHolder) row.getTag(),
                    childPosition, siblings.size(), siblings,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openMarkListener.onMarkSelected(item);
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openElementListener.onMarkSelected(item);
                        }
                    },
                    null, null, null, menuClickListener, getHost(), false, AppLog.isSdkAtLeast(21));
            return row;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
}
