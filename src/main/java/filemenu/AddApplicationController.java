package filemenu;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import app.contacts.CatalogManager;
import app.contacts.Element;
import app.db.Database;
import app.io.StringUtils;
import app.menu.ApplicationItem;
import app.menu.ApplicationListAdapter;
import app.ui.Log2;
import app.ui.SubscribeHelper;

import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.DialogActivity;
import ru.talvovan.app_288000025839.ServicesFragment;
import ru.talvovan.app_288000025839.utils.ConfirmDialog;

/**
 * The logic of "Добавить сервис": the portal's services (catalog elements with an app_url) the user has not added
 * yet, filtered by the search text; a tap adds the service on the server (SubscribeHelper), its picture opens
 * the service's page.
 */
public class AddApplicationController {

    private static final String TAG = "AARC2";

    private final BaseActivity activity;

    private ListView availableList;
    private ListView searchList;
    private LinearLayout nothingLayout;
    private TextView nothingCaption;
    private EditText searchEdit;
    private ImageView clearImage;
    private LinearLayout searchButton;
    private ImageView searchImage;
    private LinearLayout nothingCaptionLayout;
    private LinearLayout preloaderLayout;
    private ImageView preloaderImage;

    private final ArrayList<ApplicationItem> availableItems = new ArrayList<ApplicationItem>();
    private final ArrayList<ApplicationItem> searchItems = new ArrayList<ApplicationItem>();
    private final HashMap<String, Drawable> avatarCache = new HashMap<String, Drawable>();
    private final HashMap<Element, String> avatarKeys = new HashMap<Element, String>();
    private ApplicationListAdapter availableAdapter;
    private ApplicationListAdapter searchAdapter;

    private boolean loading = false;
    private boolean reloadPending = false;
    private String query = "";

    public AddApplicationController(BaseActivity activity) {
        this.activity = activity;
    }

    public void bindViews(ListView availableList, ListView searchList, LinearLayout nothingLayout,
            TextView nothingCaption, EditText searchEdit, ImageView clearImage, LinearLayout searchButton,
            ImageView searchImage, LinearLayout nothingCaptionLayout, LinearLayout preloaderLayout,
            ImageView preloaderImage) {
        this.availableList = availableList;
        this.searchList = searchList;
        this.nothingLayout = nothingLayout;
        this.nothingCaption = nothingCaption;
        this.searchEdit = searchEdit;
        this.clearImage = clearImage;
        this.searchButton = searchButton;
        this.searchImage = searchImage;
        this.nothingCaptionLayout = nothingCaptionLayout;
        this.preloaderLayout = preloaderLayout;
        this.preloaderImage = preloaderImage;

        View.OnClickListener rowClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() instanceof ApplicationItem) {
                    confirmAdd((ApplicationItem) v.getTag());
                }
            }
        };
        View.OnClickListener imageClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() instanceof ApplicationItem) {
                    Element service = elementOf((ApplicationItem) v.getTag());
                    if (service != null) {
                        BaseActivity.showUserInfo(activity, service);
                    }
                }
            }
        };
        availableAdapter = new ApplicationListAdapter(activity, availableItems, rowClick, imageClick, avatarCache, avatarKeys);
        searchAdapter = new ApplicationListAdapter(activity, searchItems, rowClick, imageClick, avatarCache, avatarKeys);
        if (availableList != null) {
            availableList.setAdapter(availableAdapter);
        }
        if (searchList != null) {
            searchList.setAdapter(searchAdapter);
        }

        if (searchEdit != null) {
            searchEdit.setHint("Название сервиса");
            searchEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void afterTextChanged(Editable s) {
                    search(s.toString());
                }
            });
            searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                        search(v.getText().toString());
                        BaseActivity.hideKeyboard(activity, searchEdit);
                        return true;
                    }
                    return false;
                }
            });
        }
        View.OnClickListener searchClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchEdit != null) {
                    search(searchEdit.getText().toString());
                    BaseActivity.hideKeyboard(activity, searchEdit);
                }
            }
        };
        if (searchButton != null) {
            searchButton.setOnClickListener(searchClick);
        }
        if (searchImage != null) {
            searchImage.setOnClickListener(searchClick);
        }
        if (clearImage != null) {
            clearImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (searchEdit != null) {
                        searchEdit.setText("");
                    }
                }
            });
        }
        BaseActivity.initLoadingImage(preloaderImage);
        reload();
    }

    //-------------------------------------
    //	Data
    //-------------------------------------

    /** The portal's services the user has not added yet, sorted by name. */
    public static ArrayList<Element> loadAvailableServices() {
        HashSet<Element> added = new HashSet<Element>(ServicesFragment.loadServices());
        ArrayList<Element> result = new ArrayList<Element>();
        Cursor c = Database.query("SELECT EL_ID, EL_CAT_ID FROM ELEMENTS WHERE EL_CONTENT LIKE '%app_url%'");
        if (c == null) {
            return result;
        }
        try {
            while (c.moveToNext()) {
                Element e = CatalogManager.getElement(c.getInt(0), c.getInt(1));
                if (Element.isService(e) && !e.isDeleted() && !added.contains(e) && !result.contains(e)) {
                    result.add(e);
                }
            }
        } finally {
            c.close();
        }
        Collections.sort(result, Element.getByNameComparator());
        return result;
    }

    /** A row of a service: its app name (else its name) and, when the app name differs, the element's name. */
    static ApplicationItem toItem(Element service) {
        String name = service.getDisplayName();
        String appName = service.getProperty("app_name", "");
        String title = StringUtils.isEmpty(appName) ? name : appName;
        String parent = StringUtils.isEmpty(appName) || appName.equals(name) ? "" : name;
        return new ApplicationItem(service, service.getId(), service.getCatalogId(), title, parent, service.getAvatarKey());
    }

    private static Element elementOf(ApplicationItem item) {
        if (item.getElement() != null) {
            return item.getElement();
        }
        return CatalogManager.getElement(item.getId(), item.getTypeId());
    }

    /** Reads the available services again (in the background) and shows them. */
    public void reload() {
        if (loading) {
            reloadPending = true;
            return;
        }
        loading = true;
        setProgressVisible(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<ApplicationItem> items = new ArrayList<ApplicationItem>();
                try {
                    for (Element service : loadAvailableServices()) {
                        items.add(toItem(service));
                    }
                } catch (Exception e) {
                    Log2.error(TAG, "loading the services", e);
                }
                BaseActivity.runOnUi(activity, new Runnable() {
                    @Override
                    public void run() {
                        loading = false;
                        availableItems.clear();
                        availableItems.addAll(items);
                        setProgressVisible(false);
                        search(query);
                        if (reloadPending) {
                            reloadPending = false;
                            reload();
                        }
                    }
                });
            }
        }, "addApplication").start();
    }

    /** Shows the services whose name holds the text (all of them for an empty text). */
    public void search(String text) {
        query = text != null ? text.trim() : "";
        String lower = query.toLowerCase(Locale.getDefault());
        searchItems.clear();
        if (lower.length() > 0) {
            for (ApplicationItem item : availableItems) {
                if (item.getTitle().toLowerCase(Locale.getDefault()).contains(lower)
                        || item.getParentName().toLowerCase(Locale.getDefault()).contains(lower)) {
                    searchItems.add(item);
                }
            }
        }
        if (clearImage != null) {
            clearImage.setVisibility(query.length() > 0 ? View.VISIBLE : View.GONE);
        }
        updateLists();
    }

    private void updateLists() {
        boolean searching = query.length() > 0;
        if (availableAdapter != null) {
            availableAdapter.notifyDataSetChanged();
        }
        if (searchAdapter != null) {
            searchAdapter.notifyDataSetChanged();
        }
        ArrayList<ApplicationItem> shown = searching ? searchItems : availableItems;
        if (availableList != null) {
            availableList.setVisibility(!searching && !shown.isEmpty() ? View.VISIBLE : View.GONE);
        }
        if (searchList != null) {
            searchList.setVisibility(searching && !shown.isEmpty() ? View.VISIBLE : View.GONE);
        }
        boolean nothing = shown.isEmpty() && !loading;
        if (nothingCaption != null) {
            nothingCaption.setText(searching ? String.format("Сервисы по запросу «%s» не найдены", query)
                    : "Нет сервисов, которые можно добавить");
        }
        if (nothingCaptionLayout != null) {
            nothingCaptionLayout.setVisibility(nothing ? View.VISIBLE : View.GONE);
        }
        if (nothingLayout != null) {
            nothingLayout.setVisibility(nothing ? View.VISIBLE : View.GONE);
        }
    }

    //-------------------------------------
    //	Adding
    //-------------------------------------

    private void confirmAdd(final ApplicationItem item) {
        final Element service = elementOf(item);
        if (service == null || !BaseActivity.isActive(activity)) {
            return;
        }
        ConfirmDialog dialog = new ConfirmDialog("Добавить сервис",
                String.format("Добавить сервис «%s»?", item.getTitle()), ConfirmDialog.BUTTON_YES, ConfirmDialog.BUTTON_CANCEL);
        DialogActivity.showDialog(activity, dialog, new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onResult(ConfirmDialog d, int result) {
                if (result != ConfirmDialog.BUTTON_YES) {
                    return;
                }
                Log2.info(TAG, "add service " + service.getKey());
                setProgressVisible(true);
                SubscribeHelper.changeServiceMembership(service, activity, true, new Runnable() {
                    @Override
                    public void run() {
                        setProgressVisible(false);
                        reload();
                    }
                }, false);
            }
        }, false);
    }

    //-------------------------------------
    //	Screen
    //-------------------------------------

    /** Shows or hides the preloader over the lists. */
    public void setProgressVisible(boolean visible) {
        if (preloaderLayout != null) {
            preloaderLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:     // CATALOGS_LOADED
            case 3:     // CATALOG_CHANGED
            case SubscribeHelper.MSG_ACTION_COMPLETED:
                reload();
                break;
            default:
                break;
        }
        return false;
    }
}
