package app.messages;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;

import app.contacts.CatalogManager;
import app.contacts.Element;
import app.db.AccessControl;
import app.db.Database;
import app.db.QueryBuilder;
import app.filemenu.FontSettings;
import app.filemenu.GlobalSearchTabsController;
import app.filemenu.MarksPresenter;
import app.io.StringUtils;
import app.job.AppLog;
import app.job.AppLog.GridSpec;
import app.job.Session;
import app.menu.GlobalSearchItem;
import app.menu.SearchResultItem;
import app.menu.SearchResultsAdapter;
import app.ui.CursorMapper;
import app.ui.CursorSearchTask;
import app.ui.ExtrasHelper;
import app.ui.Log2;
import app.ui.NewsParser;
import app.ui.PreferenceStore;
import app.ui.SearchTask;
import app.ui.TextSizeHelper;

import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.R;

/**
 * A page of the global search (GlobalSearchActivity): as the user types, searches the local database for
 * elements (users, organizations, communities; by category), personal messages, channel messages or marks,
 * optionally only those of one element, and lists them 20 at a time; with no query it lists the recent queries.
 */
public class SearchResultFragment extends BaseMarksFragment {

    private static final String TAG = "GSRF";

    public static final int TYPE_ELEMENTS = 0;
    public static final int TYPE_MESSAGES = 1;
    public static final int TYPE_FORUMS = 2;
    public static final int TYPE_MARKS = 3;

    // arguments and state (the keys GlobalSearchTabsController passes)
    public static final String ARG_TYPE = "search_fragment_type";
    public static final String ARG_SEARCH_STRING = "search_fragment_search_string";
    public static final String ARG_CHECKBOX_STRING = "search_fragment_checkbox_string";
    public static final String ARG_DEFAULT_ELEMENT = "SEARCH_FRAGMENT_DEFAULT_ELEMENT";
    public static final String ARG_TAG = "search_fragment_tag";

    // messages of CursorSearchTask (a batch, the end) and of SearchTask (a phase done)
    private static final int MSG_CURSOR_BATCH = 15221;
    private static final int MSG_CURSOR_DONE = 15222;
    private static final int MSG_PHASE_DONE = 15233;

    // catalogs
    private static final int CAT_ORGANIZATIONS = 1;
    private static final int CAT_USERS = 2;
    private static final int CAT_GROUPS = 4;
    private static final int CAT_FORUMS = 9;
    private static final int CAT_DEPARTMENTS = 10;

    private static final int PAGE_SIZE = 20;
    private static final int BATCH_SIZE = 20;
    private static final int TYPING_DELAY_MS = 400;
    private static final int HISTORY_SIZE = 10;
    private static final String HISTORY_SECTION = "global_search";
    private static final int EXCERPT_LENGTH = 120;
    private static final int EXCERPT_LEAD = 30;
    // GlobalSearchActivity's screen name and the page's tag
    private static final String SCREEN_NAME_PREFIX = "main:globalsearch:";

    /** A check box of the contacts tab: its title and the catalogs it stands for. */
    private static final class Category {
        final int titleRes;
        final int[] catalogs;

        Category(int titleRes, int... catalogs) {
            this.titleRes = titleRes;
            this.catalogs = catalogs;
        }
    }

    private int searchType = TYPE_ELEMENTS;
    private String pageTag = null;
    private String searchString = "";
    private Element scope = null;
    // catalogs of the checked categories; null until the categories are known (all of them)
    private LinkedHashSet<Integer> checkedCatalogs = null;

    private final ArrayList<GlobalSearchItem> results = new ArrayList<GlobalSearchItem>();
    private final ArrayList<GlobalSearchItem> rows = new ArrayList<GlobalSearchItem>();
    private int shownCount = PAGE_SIZE;
    private boolean searching = false;

    // the running search; generation tells its messages from those of searches replaced since
    private int generation = 0;
    private CursorSearchTask cursorTask = null;
    private SearchTask phasedTask = null;
    private int appliedPhase = 0;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private boolean settingText = false;

    private EditText searchEdit;
    private ImageView clearButton;
    private LinearLayout categoriesLayout;
    private TextView scopeText;
    private TextView stateText;
    private ProgressBar progress;
    private ListView listView;
    private SearchResultsAdapter adapter;
    private final HashMap<String, android.graphics.drawable.Drawable> drawableCache = new HashMap<String, android.graphics.drawable.Drawable>();
    private final HashMap<Element, String> avatarKeys = new HashMap<Element, String>();

    private final Runnable delayedSearch = new Runnable() {
        @Override
        public void run() {
            startSearch();
        }
    };

    /** A page of type (0 elements, 1 messages, 2 channels, 3 marks) that starts with the query, categories and element. */
    public static SearchResultFragment newInstance(int type, String searchString, String checkboxString,
                                                   String defaultElementId, String tag) {
        Bundle args = new Bundle();
        ExtrasHelper.putIntValue(args, ARG_TYPE, type);
        ExtrasHelper.putStringValue(args, ARG_SEARCH_STRING, searchString != null ? searchString : "");
        if (!StringUtils.isEmpty(checkboxString)) ExtrasHelper.putStringValue(args, ARG_CHECKBOX_STRING, checkboxString);
        if (!StringUtils.isEmpty(defaultElementId)) ExtrasHelper.putStringValue(args, ARG_DEFAULT_ELEMENT, defaultElementId);
        ExtrasHelper.putStringValue(args, ARG_TAG, tag != null ? tag : GlobalSearchTabsController.getTagForType(type));
        SearchResultFragment fragment = new SearchResultFragment();
        fragment.setArguments(args);
        return fragment;
    }

    //-------------------------------------
    //	What the tabs controller reads
    //-------------------------------------

    /** The query typed. */
    public String getSearchString() {
        return searchString != null ? searchString : "";
    }

    /** The tab: 0 elements, 1 messages, 2 channels, 3 marks. */
    public int getSearchType() {
        return searchType;
    }

    /** The checked categories ("2;1;4" catalog ids) once this page knows them, else checkboxString as given. */
    public String transformCheckbox(String checkboxString) {
        if (searchType != TYPE_ELEMENTS || checkedCatalogs == null) return checkboxString;
        StringBuilder sb = new StringBuilder();
        for (Integer catalog : checkedCatalogs) {
            if (sb.length() > 0) sb.append(';');
            sb.append(catalog);
        }
        return sb.toString();
    }

    //-------------------------------------
    //	Lifecycle
    //-------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyState(getArguments());
        if (savedInstanceState != null) applyState(savedInstanceState);
        if (pageTag == null) pageTag = GlobalSearchTabsController.getTagForType(searchType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.search_result_fragment_layout, container, false);
        searchEdit = (EditText) root.findViewById(R.id.searchResultEdit);
        clearButton = (ImageView) root.findViewById(R.id.searchResultClearBtn);
        categoriesLayout = (LinearLayout) root.findViewById(R.id.searchResultCategoriesLayout);
        scopeText = (TextView) root.findViewById(R.id.searchResultScopeText);
        stateText = (TextView) root.findViewById(R.id.searchResultStateText);
        progress = (ProgressBar) root.findViewById(R.id.searchResultProgress);
        listView = (ListView) root.findViewById(R.id.searchResultListView);

        Context context = inflater.getContext();
        TextSizeHelper.applyTextSize(searchEdit, FontSettings.getNameSize());
        TextSizeHelper.applyTextSize(stateText, FontSettings.getCompanySize());
        TextSizeHelper.applyTextSize(scopeText, FontSettings.getCompanySize());
        searchEdit.setHint(getHintRes());
        setEditText(searchString);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (settingText) return;
                searchString = s.toString();
                updateClearButton();
                uiHandler.removeCallbacks(delayedSearch);
                uiHandler.postDelayed(delayedSearch, TYPING_DELAY_MS);
            }
        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN;
                if (actionId != EditorInfo.IME_ACTION_SEARCH && !enter) return false;
                addToHistory(getSearchString());
                hideKeyboard();
                startSearch();
                return true;
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setQuery("");
            }
        });
        scopeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // search everywhere, not only in the element's objects
                scope = null;
                updateScope();
                startSearch();
            }
        });

        BaseActivity activity = getMainActivity();
        adapter = new SearchResultsAdapter(activity, rows, itemClickListener, avatarClickListener, drawableCache, avatarKeys);
        listView.setAdapter(adapter);

        buildCategories(context);
        updateScope();
        updateClearButton();
        startSearch();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        notifyTextListener(getTabTitle());
    }

    /** State given by the tabs controller (launchTab): applied at once when the page is showing. */
    @Override
    public void setSavedState(Bundle memento) {
        super.setSavedState(memento);
        if (memento != null && isResumed() && searchEdit != null) {
            super.setSavedState(null);
            onRestoreState(memento);
        }
    }

    @Override
    protected void onRestoreState(Bundle state) {
        if (state == null || searchEdit == null) return;
        String oldQuery = getSearchString();
        String oldCheckbox = transformCheckbox("");
        Element oldScope = scope;
        applyState(state);
        setEditText(searchString);
        syncCategories();
        updateScope();
        updateClearButton();
        boolean changed = !oldQuery.equals(getSearchString()) || !oldCheckbox.equals(transformCheckbox(""))
                || (oldScope == null ? scope != null : !oldScope.equals(scope));
        if (changed) startSearch();
    }

    @Override
    public void saveState(Bundle outState) {
        if (outState == null) return;
        ExtrasHelper.putIntValue(outState, ARG_TYPE, searchType);
        ExtrasHelper.putStringValue(outState, ARG_SEARCH_STRING, getSearchString());
        if (checkedCatalogs != null) ExtrasHelper.putStringValue(outState, ARG_CHECKBOX_STRING, transformCheckbox(""));
        ExtrasHelper.putStringValue(outState, ARG_DEFAULT_ELEMENT, scope != null ? scopeKey(scope) : "");
        ExtrasHelper.putStringValue(outState, ARG_TAG, pageTag);
    }

    @Override
    public void onDestroyView() {
        uiHandler.removeCallbacksAndMessages(null);
        stopSearch();
        // messages still queued for the stopped search are dropped; a new view searches again
        generation++;
        searchEdit = null;
        clearButton = null;
        categoriesLayout = null;
        scopeText = null;
        stateText = null;
        progress = null;
        listView = null;
        adapter = null;
        super.onDestroyView();
    }

    @Override
    public String getScreenName() {
        return SCREEN_NAME_PREFIX + pageTag;
    }

    @Override
    public String describe() {
        return String.format("SearchResultFragment{%s q=\"%s\" found=%d}", pageTag, getSearchString(), results.size());
    }

    /** Reads what a bundle (arguments, saved state, state from the controller) holds. */
    private void applyState(Bundle state) {
        if (state == null) return;
        int type = ExtrasHelper.getIntOrDefault(state, ARG_TYPE, searchType);
        if (type >= TYPE_ELEMENTS && type <= TYPE_MARKS) searchType = type;
        if (state.containsKey(ARG_TAG)) pageTag = ExtrasHelper.getStringOrDefault(state, ARG_TAG, pageTag);
        if (state.containsKey(ARG_SEARCH_STRING))
            searchString = StringUtils.orDefault(ExtrasHelper.getStringOrDefault(state, ARG_SEARCH_STRING, ""), "");
        if (state.containsKey(ARG_CHECKBOX_STRING))
            checkedCatalogs = parseCatalogs(ExtrasHelper.getStringOrDefault(state, ARG_CHECKBOX_STRING, ""));
        if (state.containsKey(ARG_DEFAULT_ELEMENT))
            scope = parseScope(ExtrasHelper.getStringOrDefault(state, ARG_DEFAULT_ELEMENT, ""));
    }

    /** The key the tabs controller writes for the default element: "element id:catalog". */
    private static String scopeKey(Element element) {
        return String.format(Locale.US, "%d:%d", element.getId(), element.getCatalogId());
    }

    private static Element parseScope(String key) {
        if (StringUtils.isEmpty(key)) return null;
        AppLog.ElementId id = Element.parseId(key);
        if (id == null || id.first <= 0 || id.second == 0) return null;
        return CatalogManager.getElement(id.first, id.second);
    }

    /** Catalog ids separated by ';' or ','; only those of the categories count; none: all categories. */
    private LinkedHashSet<Integer> parseCatalogs(String text) {
        LinkedHashSet<Integer> all = allCatalogs();
        LinkedHashSet<Integer> result = new LinkedHashSet<Integer>();
        if (text != null) {
            for (String part : text.split("[;,]")) {
                int catalog = StringUtils.parseInt(part.trim(), 0);
                if (all.contains(catalog)) result.add(catalog);
            }
        }
        return result.isEmpty() ? all : result;
    }

    //-------------------------------------
    //	Views
    //-------------------------------------

    private static Category[] getCategories() {
        if (AccessControl.hasStaffAccess()) {
            return new Category[] {
                    new Category(R.string.global_search_category_employees, CAT_USERS),
                    new Category(R.string.global_search_category_departments, CAT_DEPARTMENTS),
                    new Category(R.string.global_search_category_groups, CAT_GROUPS),
                    new Category(R.string.global_search_category_branches, CAT_ORGANIZATIONS)};
        }
        return new Category[] {
                new Category(R.string.global_search_category_users, CAT_USERS),
                new Category(R.string.global_search_category_organizations, CAT_ORGANIZATIONS),
                new Category(R.string.global_search_category_communities, CAT_GROUPS, CAT_DEPARTMENTS)};
    }

    private static LinkedHashSet<Integer> allCatalogs() {
        LinkedHashSet<Integer> all = new LinkedHashSet<Integer>();
        for (Category category : getCategories()) {
            for (int catalog : category.catalogs) all.add(catalog);
        }
        return all;
    }

    private static boolean isChecked(LinkedHashSet<Integer> catalogs, Category category) {
        for (int catalog : category.catalogs) {
            if (catalogs.contains(catalog)) return true;
        }
        return false;
    }

    /** The contacts tab gets a check box per category; a change searches again. */
    private void buildCategories(Context context) {
        if (categoriesLayout == null) return;
        categoriesLayout.removeAllViews();
        if (searchType != TYPE_ELEMENTS) {
            categoriesLayout.setVisibility(View.GONE);
            return;
        }
        if (checkedCatalogs == null) checkedCatalogs = allCatalogs();
        for (final Category category : getCategories()) {
            CheckBox box = new CheckBox(context);
            box.setText(category.titleRes);
            TextSizeHelper.applyTextSize(box, FontSettings.getCompanySize());
            box.setChecked(isChecked(checkedCatalogs, category));
            box.setTag(category);
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    if (settingText) return;
                    onCategoryChanged(category, checked);
                }
            });
            categoriesLayout.addView(box, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        categoriesLayout.setVisibility(View.VISIBLE);
    }

    private void onCategoryChanged(Category category, boolean checked) {
        if (checkedCatalogs == null) checkedCatalogs = allCatalogs();
        for (int catalog : category.catalogs) {
            if (checked) checkedCatalogs.add(catalog);
            else checkedCatalogs.remove(catalog);
        }
        startSearch();
    }

    /** Check boxes as checkedCatalogs says (after a state was applied). */
    private void syncCategories() {
        if (categoriesLayout == null || checkedCatalogs == null) return;
        settingText = true;
        try {
            for (int i = 0; i < categoriesLayout.getChildCount(); i++) {
                View child = categoriesLayout.getChildAt(i);
                if (child instanceof CheckBox && child.getTag() instanceof Category) {
                    ((CheckBox) child).setChecked(isChecked(checkedCatalogs, (Category) child.getTag()));
                }
            }
        } finally {
            settingText = false;
        }
    }

    private void updateScope() {
        if (scopeText == null) return;
        if (scope == null) {
            scopeText.setVisibility(View.GONE);
            return;
        }
        scopeText.setText(getString(R.string.global_search_scope, nameOf(scope, scopeKey(scope))) + "  \u2715");
        scopeText.setContentDescription(getString(R.string.global_search_scope_clear));
        scopeText.setVisibility(View.VISIBLE);
    }

    private void updateClearButton() {
        if (clearButton != null) clearButton.setVisibility(getSearchString().length() > 0 ? View.VISIBLE : View.GONE);
    }

    private void setEditText(String text) {
        if (searchEdit == null) return;
        settingText = true;
        try {
            searchEdit.setText(text != null ? text : "");
            searchEdit.setSelection(searchEdit.getText().length());
        } finally {
            settingText = false;
        }
    }

    /** Puts query into the field and searches it now. */
    private void setQuery(String query) {
        searchString = query != null ? query : "";
        setEditText(searchString);
        updateClearButton();
        startSearch();
    }

    private int getHintRes() {
        switch (searchType) {
            case TYPE_MESSAGES: return R.string.global_search_hint_messages;
            case TYPE_FORUMS: return R.string.global_search_hint_forums;
            case TYPE_MARKS: return R.string.global_search_hint_marks;
            default:
                return AccessControl.hasStaffAccess() ? R.string.global_search_hint_elements_staff
                        : R.string.global_search_hint_elements;
        }
    }

    /** The tab's name (the tag of its tab in the controller's TabHost mode). */
    private String getTabTitle() {
        int resId;
        switch (searchType) {
            case TYPE_MESSAGES: resId = R.string.action_global_search_messages; break;
            case TYPE_FORUMS: resId = R.string.action_global_search_forums; break;
            case TYPE_MARKS: resId = R.string.action_global_search_marks; break;
            default: resId = R.string.action_global_search_elements; break;
        }
        return isAdded() ? getString(resId) : "";
    }

    /** The rows: the recent queries when there is no query, else the results shown so far and "Ещё". */
    private void refreshList() {
        rows.clear();
        String query = getSearchString().trim();
        if (query.length() == 0) {
            ArrayList<String> history = loadHistory(searchType);
            if (!history.isEmpty() && isAdded()) {
                rows.add(GlobalSearchItem.history(searchType, getString(R.string.global_search_history_header), true));
                for (String recent : history) rows.add(GlobalSearchItem.history(searchType, recent, false));
            }
        } else {
            int count = Math.min(shownCount, results.size());
            rows.addAll(results.subList(0, count));
            if (results.size() > count) rows.add(GlobalSearchItem.more(searchType));
        }
        if (adapter != null) adapter.notifyDataSetChanged();
        updateStateText();
    }

    private void updateStateText() {
        if (stateText == null || !isAdded()) return;
        String query = getSearchString().trim();
        String text;
        if (query.length() == 0) {
            text = rows.isEmpty() ? getString(R.string.global_search_enter_query) : "";
        } else if (searching) {
            text = getString(R.string.global_search_in_progress);
        } else if (results.isEmpty()) {
            text = getString(R.string.global_search_nothing_found);
        } else {
            text = getString(R.string.global_search_found_count, results.size());
        }
        stateText.setText(text);
        stateText.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
        if (progress != null) progress.setVisibility(searching ? View.VISIBLE : View.GONE);
    }

    //-------------------------------------
    //	Clicks
    //-------------------------------------

    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v != null ? v.getTag() : null;
            if (!(tag instanceof GlobalSearchItem)) return;
            GlobalSearchItem item = (GlobalSearchItem) tag;
            if (item.isMore) {
                shownCount += PAGE_SIZE;
                refreshList();
            } else if (item.isHistory) {
                if (!item.isHeader) setQuery(item.caption);
            } else {
                openResult(item);
            }
        }
    };

    private final View.OnClickListener avatarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v != null ? v.getTag() : null;
            if (!(tag instanceof GlobalSearchItem)) return;
            GlobalSearchItem item = (GlobalSearchItem) tag;
            BaseActivity activity = getMainActivity();
            if (activity == null || item.elementId == 0 || item.elementType == 0) return;
            BaseActivity.openElement(activity, item.elementId, item.elementType);
        }
    };

    /** Opens what a result is: the element's page, the messages with the user, the channel at the message, the mark. */
    private void openResult(GlobalSearchItem item) {
        BaseActivity activity = getMainActivity();
        if (activity == null) return;
        String query = getSearchString().trim();
        addToHistory(query);
        hideKeyboard();
        Log2.info(TAG, "open " + item);
        switch (item.searchType) {
            case TYPE_MESSAGES:
                if (item.elementId > 0) BaseActivity.openMessages(activity, item.elementId);
                break;
            case TYPE_FORUMS: {
                Intent intent = BaseActivity.buildRepostIntent(activity, item.elementId, item.elementType, false, null,
                        item.objectSerId, item.objectNumId);
                if (intent != null) BaseActivity.startActivityFromFragment(this, intent, "gsearch:open_forum_message");
                break;
            }
            case TYPE_MARKS: {
                if (!(item.data instanceof SearchResultItem)) break;
                SearchResultItem mark = (SearchResultItem) item.data;
                if (mark.element == null) break;
                Intent intent = MarksPresenter.buildMarkEditIntent(activity, mark.element.getCatalogId(),
                        mark.element.getId(), mark.chatId, mark.peerHigh, mark.peerLow, mark.statusCode,
                        mark.reminderTime, mark.timestamp, mark.text, mark.depth, query);
                BaseActivity.startActivityFromFragment(this, intent, "gsearch:open_mark");
                break;
            }
            default:
                if (item.elementId != 0 && item.elementType != 0)
                    BaseActivity.openElement(activity, item.elementId, item.elementType);
                break;
        }
    }

    //-------------------------------------
    //	Recent queries
    //-------------------------------------

    private static ArrayList<String> loadHistory(int type) {
        ArrayList<String> list = new ArrayList<String>();
        String stored = PreferenceStore.getString(HISTORY_SECTION, "history_" + type, "", true);
        if (stored == null) return list;
        for (String line : stored.split("\n")) {
            String query = line.trim();
            if (query.length() > 0 && !list.contains(query)) list.add(query);
        }
        return list;
    }

    /** The query goes first in the tab's recent queries (at most HISTORY_SIZE). */
    private void addToHistory(String query) {
        if (query == null || query.trim().length() == 0) return;
        String q = query.trim().replace('\n', ' ');
        ArrayList<String> history = loadHistory(searchType);
        for (int i = history.size() - 1; i >= 0; i--) {
            if (history.get(i).equalsIgnoreCase(q)) history.remove(i);
        }
        history.add(0, q);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < history.size() && i < HISTORY_SIZE; i++) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(history.get(i));
        }
        PreferenceStore.putString(HISTORY_SECTION, "history_" + searchType, sb.toString(), true);
    }

    //-------------------------------------
    //	Search
    //-------------------------------------

    /** Stops the running search and starts one for the current query, categories and element. */
    private void startSearch() {
        uiHandler.removeCallbacks(delayedSearch);
        stopSearch();
        generation++;
        results.clear();
        shownCount = PAGE_SIZE;
        appliedPhase = 0;
        String query = getSearchString().trim();
        if (query.length() == 0 || !isAdded()) {
            refreshList();
            return;
        }
        RowMapper mapper = new RowMapper(requireContext(), searchType, query, scope);
        searching = true;
        try {
            switch (searchType) {
                case TYPE_ELEMENTS: {
                    LinkedHashSet<Integer> catalogs = checkedCatalogs != null ? checkedCatalogs : allCatalogs();
                    if (catalogs.isEmpty()) {
                        searching = false;
                        break;
                    }
                    startCursorTask(query, buildElementsSql(QueryBuilder.toIntArray(catalogs)), "EL_NAME", mapper);
                    break;
                }
                case TYPE_MESSAGES:
                    if (scope != null && scope.getCatalogId() == CAT_USERS) {
                        phasedTask = new SearchTask.MessageSearchTask(scope.getId(), query, null,
                                newTaskHandler(mapper));
                    } else {
                        startCursorTask(query, buildMessagesSql(0, 0), "MSG_CONTENT", mapper);
                    }
                    break;
                case TYPE_FORUMS:
                    if (scope != null && scope.hasForum()) {
                        phasedTask = new SearchTask.ForumSearchTask(scope, query, null, newTaskHandler(mapper));
                    } else {
                        startCursorTask(query, buildForumSql(0, 0), "SEARCH_TEXT", mapper);
                    }
                    break;
                case TYPE_MARKS:
                    startCursorTask(query, buildMarksSql(scope), "MRK_TEXT", mapper);
                    break;
                default:
                    searching = false;
                    break;
            }
        } catch (Exception e) {
            Log2.error(TAG, "startSearch", e);
            searching = false;
        }
        refreshList();
    }

    private void startCursorTask(String query, String sql, String column, RowMapper mapper) {
        Log2.debug(TAG, "search \"" + query + "\" sql=" + sql);
        cursorTask = new CursorSearchTask(query, sql, column, newTaskHandler(mapper), BATCH_SIZE, 0, mapper);
        cursorTask.start2();
    }

    private void stopSearch() {
        if (cursorTask != null) {
            cursorTask.stop2();
            cursorTask = null;
        }
        if (phasedTask != null) {
            phasedTask.cancel();
            phasedTask = null;
        }
        searching = false;
    }

    /** A handler for one search: its messages count only while no other search replaced it. */
    private Handler newTaskHandler(final RowMapper mapper) {
        final int gen = generation;
        return new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (gen != generation) return true;
                onTaskMessage(msg, mapper);
                return true;
            }
        });
    }

    private void onTaskMessage(Message msg, RowMapper mapper) {
        switch (msg.what) {
            case MSG_CURSOR_BATCH:
                addFound(msg.obj);
                refreshList();
                break;
            case MSG_CURSOR_DONE:
                addFound(msg.obj);
                cursorTask = null;
                searching = false;
                refreshList();
                fireCallback();
                break;
            case MSG_PHASE_DONE:
                if (msg.obj instanceof SearchTask) onPhaseDone((SearchTask) msg.obj, msg.arg2, mapper);
                break;
            default:
                break;
        }
    }

    private void addFound(Object batch) {
        if (!(batch instanceof ArrayList)) return;
        for (Object row : (ArrayList<?>) batch) {
            if (row instanceof GlobalSearchItem) results.add((GlobalSearchItem) row);
        }
    }

    /** A phase (1 local, 2 server) of a search in one user's messages or one channel: its messages are read. */
    private void onPhaseDone(final SearchTask task, final int phase, final RowMapper mapper) {
        final boolean finished = phase >= 2 || task.result != 0;
        final ArrayList<GridSpec> found;
        synchronized (task) {
            found = new ArrayList<GridSpec>(task.results);
        }
        final int gen = generation;
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<GlobalSearchItem> items = mapper.mapFound(found);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (gen != generation || phase < appliedPhase) return;
                        appliedPhase = phase;
                        results.clear();
                        results.addAll(items);
                        if (finished) {
                            searching = false;
                            phasedTask = null;
                        }
                        refreshList();
                        if (finished) fireCallback();
                    }
                });
            }
        }, "gsearch-read");
        reader.start();
    }

    //-------------------------------------
    //	Queries
    //-------------------------------------

    /** Active elements of the catalogs, by name. */
    static String buildElementsSql(int[] catalogs) {
        QueryBuilder qb = new QueryBuilder("ELEMENTS");
        qb.where.put("EL_CAT_ID", catalogs);
        qb.where.put("EL_STATE", Element.STATE_ACTIVE);
        qb.where.put("EL_ID>", 0);
        qb.setOrderBy("EL_NAME COLLATE NOCASE");
        return qb.buildSelect("EL_ID", "EL_CAT_ID", "EL_NAME");
    }

    /** Personal messages not deleted, the latest first; one message when serId/numId are given. */
    static String buildMessagesSql(int serId, int numId) {
        QueryBuilder qb = new QueryBuilder("MSGS");
        if (serId != 0 || numId != 0) {
            qb.where.put("MSG_SER_ID", serId);
            qb.where.put("MSG_NUM_ID", numId);
        } else {
            qb.where.put("MSG_SERSTATUS<", 3);
        }
        qb.setOrderBy("MSG_DATE DESC");
        return qb.buildSelect("MSG_SER_ID", "MSG_NUM_ID", "MSG_USER_ID", "MSG_DATE", "MSG_DIRECTION", "MSG_CONTENT");
    }

    /** Channel messages not deleted, with their subject and text together, the latest first; or one message. */
    static String buildForumSql(int serId, int numId) {
        QueryBuilder qb = new QueryBuilder("FORUM_MESSAGES");
        if (serId != 0 || numId != 0) {
            qb.where.put("MSG_SERID", serId);
            qb.where.put("MSG_NUMID", numId);
        } else {
            qb.where.put("MSG_STATUS", 0);
        }
        qb.setOrderBy("MSG_DATE_MOD DESC");
        return qb.buildSelect("MSG_SERID", "MSG_NUMID", "FORUM_ID", "FORUM_CAT_ID", "MSG_DATE_MOD", "MSG_SEBJECT",
                "MSG_CONTENT", "IFNULL(MSG_SEBJECT, '') || ' ' || IFNULL(MSG_CONTENT, '') AS SEARCH_TEXT");
    }

    /** The user's marks (of one element when given), the latest changed first. */
    static String buildMarksSql(Element element) {
        QueryBuilder qb = new QueryBuilder("MARKS");
        qb.where.put("MRK_SEND_STATUS>", -1);
        if (element != null) {
            qb.where.put("MRK_CAT_ID", element.getCatalogId());
            qb.where.put("MRK_EL_ID", element.getId());
        }
        qb.setOrderBy("MRK_DATEMOD DESC");
        return qb.buildSelect("*");
    }

    private static String nameOf(Element element, String fallback) {
        String name = null;
        try {
            if (element != null && !element.isAnonymous()) name = element.getDisplayName();
        } catch (Exception e) {
            Log2.warn(TAG, "name of " + element + ": " + e.getMessage());
        }
        return StringUtils.isEmpty(name) ? StringUtils.orDefault(fallback, "") : name;
    }

    /** The part of text around the first match of query (lower case), as one line of at most EXCERPT_LENGTH. */
    static String excerpt(String text, String query) {
        String plain = StringUtils.toPlainText(text).replace('\r', ' ').replace('\n', ' ').trim();
        int at = query != null && query.length() > 0 ? plain.toLowerCase().indexOf(query) : -1;
        String prefix = "";
        if (at > EXCERPT_LEAD) {
            int start = plain.lastIndexOf(' ', at - 1);
            if (start < at - EXCERPT_LEAD || start < 0) start = at - EXCERPT_LEAD;
            plain = plain.substring(Math.min(start, plain.length())).trim();
            prefix = "\u2026";
        }
        if (plain.length() > EXCERPT_LENGTH) plain = plain.substring(0, EXCERPT_LENGTH).trim() + "\u2026";
        return prefix + plain;
    }

    /**
     * Turns rows of the search queries (and the messages found by SearchTask) into list rows; runs on the
     * search threads, so it holds the texts it needs.
     */
    private static final class RowMapper implements CursorMapper {
        final int type;
        final String query;
        final Element scope;
        final Element viewer;
        final boolean staff;
        final HashMap<Integer, String> kinds = new HashMap<Integer, String>();
        final String fromMe;

        RowMapper(Context context, int type, String query, Element scope) {
            this.type = type;
            this.query = query.toLowerCase();
            this.scope = scope;
            this.viewer = Session.getUserElement();
            this.staff = AccessControl.hasStaffAccess();
            kinds.put(CAT_USERS, context.getString(staff ? R.string.global_search_kind_employee : R.string.global_search_kind_user));
            kinds.put(CAT_ORGANIZATIONS, context.getString(staff ? R.string.global_search_kind_branch : R.string.global_search_kind_organization));
            kinds.put(CAT_GROUPS, context.getString(staff ? R.string.global_search_kind_staff_group : R.string.global_search_kind_group));
            kinds.put(CAT_DEPARTMENTS, context.getString(R.string.global_search_kind_department));
            kinds.put(CAT_FORUMS, context.getString(R.string.global_search_kind_channel));
            fromMe = context.getString(R.string.global_search_from_me);
        }

        @Override
        public Object mapRow(Cursor c) {
            try {
                switch (type) {
                    case TYPE_ELEMENTS: return mapElement(c);
                    case TYPE_MESSAGES: return mapMessage(c);
                    case TYPE_FORUMS: return mapForumMessage(c);
                    case TYPE_MARKS: return mapMark(c);
                    default: return null;
                }
            } catch (Exception e) {
                Log2.warn(TAG, "mapRow " + type + ": " + e.getMessage());
                return null;
            }
        }

        private static String avatarOf(Element element) {
            String url = element != null ? element.getImageUrl() : null;
            return url != null ? url : "";
        }

        private String withDate(int date, String text) {
            String when = StringUtils.formatDate(date, true);
            return when.length() > 0 ? when + " \u00B7 " + text : text;
        }

        private GlobalSearchItem mapElement(Cursor c) {
            int elId = c.getInt(0);
            int catId = c.getInt(1);
            Element element = CatalogManager.getElement(elId, catId);
            if (element == null || !element.isVisibleTo(viewer, false) || element.isExcluded()) return null;
            // in one element: its members only
            if (scope != null && !scope.equals(element) && !Element.isChildOf(element, scope)) return null;
            String sub = StringUtils.orDefault(kinds.get(catId), "");
            Element parent = element.getParentGroup();
            if (parent != null && !parent.equals(element)) {
                String parentName = nameOf(parent, "");
                if (parentName.length() > 0) sub = sub.length() > 0 ? sub + " \u00B7 " + parentName : parentName;
            }
            return GlobalSearchItem.result(TYPE_ELEMENTS, elId, catId, nameOf(element, c.getString(2)), sub,
                    avatarOf(element));
        }

        private GlobalSearchItem mapMessage(Cursor c) {
            int userId = c.getInt(2);
            if (userId <= 0) return null;
            Element user = CatalogManager.getElement(userId, CAT_USERS);
            int date = c.getInt(3);
            // direction 1: received; the others are the user's own
            boolean mine = c.getInt(4) != 1;
            String text = c.getString(5);
            String line = excerpt(text, query);
            if (mine) line = fromMe + " " + line;
            GlobalSearchItem item = GlobalSearchItem.result(TYPE_MESSAGES, userId, CAT_USERS,
                    nameOf(user, String.valueOf(userId)), withDate(date, line), avatarOf(user));
            item.objectSerId = c.getInt(0);
            item.objectNumId = c.getInt(1);
            item.date = date;
            item.text = text != null ? text : "";
            return item;
        }

        private GlobalSearchItem mapForumMessage(Cursor c) {
            int forumId = c.getInt(2);
            int forumCatId = c.getInt(3);
            if (forumId == 0 || forumCatId == 0) return null;
            Element owner = CatalogManager.getElement(forumId, forumCatId);
            int date = c.getInt(4);
            String subject = StringUtils.orDefault(c.getString(5), "");
            // a post's content may be the portal's JSON: its text is shown
            NewsParser.ParsedMessage parsed = new NewsParser.ParsedMessage();
            parsed.parse(0, 0, StringUtils.orDefault(c.getString(6), ""));
            String content = StringUtils.orDefault(parsed.getText(), "");
            String text = subject.length() > 0 ? subject + "\n" + content : content;
            GlobalSearchItem item = GlobalSearchItem.result(TYPE_FORUMS, forumId, forumCatId,
                    nameOf(owner, Element.makeKey(forumCatId, forumId)), withDate(date, excerpt(text, query)),
                    avatarOf(owner));
            item.objectSerId = c.getInt(0);
            item.objectNumId = c.getInt(1);
            item.date = date;
            item.text = text;
            return item;
        }

        private GlobalSearchItem mapMark(Cursor c) {
            int serId = c.getInt(c.getColumnIndex("MRK_SERID"));
            int numId = c.getInt(c.getColumnIndex("MRK_NUMID"));
            int incrementId = c.getInt(c.getColumnIndex("MRK_INCREMENT_ID"));
            int catId = c.getInt(c.getColumnIndex("MRK_CAT_ID"));
            int elId = c.getInt(c.getColumnIndex("MRK_EL_ID"));
            int dateAdd = c.getInt(c.getColumnIndex("MRK_DATEADD"));
            int dateMod = c.getInt(c.getColumnIndex("MRK_DATEMOD"));
            int color = c.getInt(c.getColumnIndex("MRK_FLAG_COLOR"));
            int remind = c.getInt(c.getColumnIndex("MRK_DATEREMIND"));
            String text = StringUtils.orDefault(c.getString(c.getColumnIndex("MRK_TEXT")), "");
            int folderId = c.getInt(c.getColumnIndex("MRK_FOLDER_ID"));
            if (catId == 0 || elId == 0) return null;
            Element element = CatalogManager.getElement(elId, catId);
            // the same row the marks lists make (FavoriteStore), for the mark editor
            SearchResultItem mark = new SearchResultItem(element, incrementId, text, color, remind, 0, dateAdd,
                    dateMod, 0, Math.max(folderId, 0), false, false, serId, numId);
            GlobalSearchItem item = GlobalSearchItem.result(TYPE_MARKS, elId, catId,
                    nameOf(element, Element.makeKey(catId, elId)), withDate(dateMod, excerpt(text, query)),
                    avatarOf(element));
            item.objectSerId = serId;
            item.objectNumId = numId;
            item.date = dateMod;
            item.text = text;
            item.data = mark;
            return item;
        }

        /** Rows of the messages SearchTask found (server ids and date), read from the database. */
        ArrayList<GlobalSearchItem> mapFound(ArrayList<GridSpec> found) {
            ArrayList<GlobalSearchItem> items = new ArrayList<GlobalSearchItem>();
            for (GridSpec spec : found) {
                if (spec == null) continue;
                GlobalSearchItem item = null;
                String sql = type == TYPE_FORUMS ? buildForumSql(spec.primaryId, spec.secondaryId)
                        : buildMessagesSql(spec.primaryId, spec.secondaryId);
                Cursor c = null;
                try {
                    c = Database.query(sql);
                    if (c != null && c.moveToFirst()) item = (GlobalSearchItem) mapRow(c);
                } catch (Exception e) {
                    Log2.warn(TAG, "mapFound " + spec + ": " + e.getMessage());
                } finally {
                    if (c != null) c.close();
                }
                if (item != null) items.add(item);
            }
            return items;
        }
    }
}
