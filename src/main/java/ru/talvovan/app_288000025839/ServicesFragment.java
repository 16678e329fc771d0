package ru.talvovan.app_288000025839;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import app.contacts.CatalogManager;
import app.contacts.Element;
import app.ui.SubscribeHelper;
import app.forum.ForumCache.AttentionEvent;
import app.io.StringUtils;
import app.menu.ServiceListAdapter;
import app.messages.MainSectionFragment;
import app.job.Session;
import app.ui.Log2;
import app.ui.PreferenceStore;

import ru.talvovan.app_288000025839.utils.ConfirmDialog;

/**
 * The apps section of the main screen: the services (elements with an app_url) the user has added, in the order
 * the user keeps; a tap opens the service, the row menu moves or removes it, a button adds new ones.
 */
public class ServicesFragment extends MainSectionFragment {

    private static final String TAG = "ServicesFragment";

    /** Tab key of the apps section of the main screen ("apps" in app links). */
    public static final String TAB_ID = "main:services";

    // the user's order of the services: "cat:id;cat:id;..."
    private static final String PREFS_SECTION = "services";
    private static final String PREFS_ORDER = "order";

    private final List<Object> items = new ArrayList<Object>();
    private ServiceListAdapter adapter;

    public ServicesFragment() {
        super(TAB_ID, "servicesFragment");
    }

    public static ServicesFragment newInstance() {
        return withTabName(new ServicesFragment());
    }

    public static String getTabId() {
        return TAB_ID;
    }

    //-------------------------------------
    //	Services of the user
    //-------------------------------------

    /** The user's services: service elements linked with the user's own element, in the user's order. */
    public static ArrayList<Element> loadServices() {
        ArrayList<Element> result = new ArrayList<Element>();
        Element user = Session.getUserElement();
        if (user == null) return result;
        HashSet<Element> linked = new HashSet<Element>(user.getLinks().toHashSet());
        linked.addAll(user.getInLinks().toHashSet());
        ArrayList<Element> services = new ArrayList<Element>();
        for (Element e : linked) {
            if (Element.isService(e) && !e.isDeleted()) services.add(e);
        }
        // those in the stored order first, the others after them by name
        HashMap<String, Element> byKey = new HashMap<String, Element>();
        for (Element e : services) byKey.put(e.getKey(), e);
        for (String key : readOrder()) {
            Element e = byKey.remove(key);
            if (e != null) result.add(e);
        }
        ArrayList<Element> rest = new ArrayList<Element>(byKey.values());
        Collections.sort(rest, Element.getByNameComparator());
        result.addAll(rest);
        return result;
    }

    private static ArrayList<String> readOrder() {
        ArrayList<String> keys = new ArrayList<String>();
        String stored = PreferenceStore.getString(PREFS_SECTION, PREFS_ORDER, "", true);
        for (String key : stored.split(";")) {
            if (key.trim().length() > 0) keys.add(key.trim());
        }
        return keys;
    }

    private void saveOrder() {
        StringBuilder sb = new StringBuilder();
        for (Object item : items) {
            if (!(item instanceof AttentionEvent)) continue;
            AttentionEvent e = (AttentionEvent) item;
            if (sb.length() > 0) sb.append(';');
            sb.append(Element.makeKey(e.catId, e.elId));
        }
        PreferenceStore.putString(PREFS_SECTION, PREFS_ORDER, sb.toString(), true);
    }

    /** The row of a service: its ids, its app name (else its name), and itself as the forum of its events. */
    private static AttentionEvent toEvent(Element service) {
        String title = service.getProperty("app_name", "");
        if (StringUtils.isEmpty(title)) title = service.getDisplayName();
        return new AttentionEvent(service.getCatalogId(), service.getId(), title, service);
    }

    private static Element elementOf(Object item) {
        if (!(item instanceof AttentionEvent)) return null;
        AttentionEvent e = (AttentionEvent) item;
        return CatalogManager.getElement(e.elId, e.catId);
    }

    //-------------------------------------
    //	Lifecycle
    //-------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflateSection(inflater, container, R.layout.services_fragment_layout, R.id.servicesListView,
                R.id.servicesEmptyLayout);
        Button addButton = (Button) root.findViewById(R.id.servicesAddButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null) return;
                BaseActivity.startActivityLogged(getActivity(), new Intent(getActivity(), AddApplicationActivity.class), "apps:add");
            }
        });
        BaseActivity activity = getMainActivity();
        if (activity != null) {
            adapter = new ServiceListAdapter(activity, items, rowClickListener, moveListener, removeListener,
                    imageClickListener, this);
            listView.setAdapter(adapter);
        }
        notifyHost("create");
        return root;
    }

    @Override
    public String getScreenName() {
        return TAB_ID;
    }

    @Override
    public String describe() {
        return "ServicesFragment";
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) {
            return true;
        }
        switch (msg.what) {
            case 1:     // CATALOGS_LOADED
            case 3:     // CATALOG_CHANGED: the user's links, the services' names
            case 65:    // RM_REMINDERS_CHANGED: alarms of the services
            case 76:    // RM_FORUM_READ_INFO
            case 99:    // RM_FORUM_MESSAGES_CHANGED
            case 155:   // RM_FORUM_ENTITY_ENTRY_ACTION_COMPLETED
                reload();
                break;
            default:
                break;
        }
        return false;
    }

    //-------------------------------------
    //	Data
    //-------------------------------------

    /** Reads the user's services again and shows them, or the empty state. */
    @Override
    public void reload() {
        items.clear();
        for (Element service : loadServices()) {
            items.add(toEvent(service));
        }
        refreshList();
    }

    private void refreshList() {
        showRows(adapter, items.isEmpty());
    }

    // a row: opens the service
    private final View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Element service = elementOf(v.getTag());
            BaseActivity activity = getMainActivity();
            if (service == null || activity == null) return;
            BaseActivity.openApplication(service, activity);
        }
    };

    // a row's picture: the service's page
    private final View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Element service = elementOf(v.getTag());
            BaseActivity activity = getMainActivity();
            if (service == null || activity == null) return;
            BaseActivity.showUserInfo(activity, service);
        }
    };

    // up (0) or down (1) by one row, kept as the user's order
    private final ServiceListAdapter.MoveListener moveListener = new ServiceListAdapter.MoveListener() {
        @Override
        public void onMove(AttentionEvent e, int direction) {
            int from = items.indexOf(e);
            int to = direction == 0 ? from - 1 : from + 1;
            if (from < 0 || to < 0 || to >= items.size()) return;
            Collections.swap(items, from, to);
            saveOrder();
            refreshList();
        }
    };

    // removal asks first, then leaves the service on the server
    private final ServiceListAdapter.RemoveListener removeListener = new ServiceListAdapter.RemoveListener() {
        @Override
        public void onRemove(final AttentionEvent e, int uid) {
            final BaseActivity activity = getMainActivity();
            final Element service = elementOf(e);
            if (activity == null || service == null) return;
            ConfirmDialog dialog = new ConfirmDialog(getString(R.string.services_title),
                    getString(R.string.services_remove_confirm, e.title), ConfirmDialog.BUTTON_YES, ConfirmDialog.BUTTON_CANCEL);
            DialogActivity.showDialog(activity, dialog, new ConfirmDialog.ConfirmCallback() {
                @Override
                public void onResult(ConfirmDialog d, int result) {
                    if (result != ConfirmDialog.BUTTON_YES) return;
                    Log2.info(TAG, "remove service " + service.getKey());
                    items.remove(e);
                    saveOrder();
                    refreshList();
                    SubscribeHelper.changeServiceMembership(service, activity, false, null, false);
                }
            }, false);
        }
    };
}
