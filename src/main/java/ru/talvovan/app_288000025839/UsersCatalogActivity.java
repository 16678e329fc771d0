package ru.talvovan.app_288000025839;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import app.contacts.CatalogManager;
import app.contacts.CategoryRef;
import app.contacts.ContactsSync;
import app.contacts.Element;
import app.io.StringUtils;
import app.job.Session;
import app.menu.CatalogItem;
import app.menu.ContactListAdapter;
import app.ui.AddToContactsDialog;
import app.ui.ExtrasHelper;
import app.ui.PopupMenuHelper;
import app.ui.UserCatalog;

/**
 * The users catalogue ("Справочник"): the people of the user's organisation by department, group and branch,
 * searchable by name; users are opened or added to the contacts from here. Its data come from UserCatalog.
 */
public class UsersCatalogActivity extends BaseActivity {

    private static final int PAGE_SIZE = 30;
    /** Bus messages: the catalogue structure / the infos of its entries changed, the contact list changed. */
    private static final int RM_CATALOG_STRUCTURE_CHANGED = 187;
    private static final int RM_CATALOG_INFOS_CHANGED = 188;
    private static final int RM_CONTACTLIST_CHANGED = 63;

    private EditText searchEdit;
    private TextView pathText;
    private TextView stateText;
    private ListView listView;
    private ContactListAdapter adapter;
    private final ArrayList<CatalogItem> items = new ArrayList<>();
    private final HashMap<CatalogItem, UserCatalog.Entry> entries = new HashMap<>();
    private final HashMap<String, Drawable> avatars = new HashMap<>();
    /** The opened levels (departments, groups), the last one shown; empty at the top. */
    private final ArrayList<UserCatalog.Entry> path = new ArrayList<>();
    private String query = "";
    /** The contact group the catalogue was opened for (the group menu's "add a contact"): users go there. */
    private Element.ContactGroup chosenGroup;

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        setActionBarTitle(getString(R.string.users_catalog_title));
        setupNavigation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View content = getInflater(this).inflate(R.layout.activity_users_catalog, null);
        setContentView(content);

        searchEdit = (EditText) content.findViewById(R.id.usersCatalogSearchEdit);
        pathText = (TextView) content.findViewById(R.id.usersCatalogPathText);
        stateText = (TextView) content.findViewById(R.id.usersCatalogStateText);
        listView = (ListView) content.findViewById(R.id.usersCatalogListView);

        adapter = new ContactListAdapter(this, items, avatars, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showItemMenu(itemOf(v), v);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openItem(itemOf(v));
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addToContacts(itemOf(v));
            }
        }, null);
        listView.setAdapter(adapter);

        pathText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goUp();
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = StringUtils.trim(s.toString()).toLowerCase();
                if (!text.equals(query)) {
                    query = text;
                    showList();
                }
            }
        });

        Element group = Element.fromId(ExtrasHelper.getStringExtraOrDefault(getIntent(), "users_catalog_group_key", ""));
        chosenGroup = group instanceof Element.ContactGroup ? (Element.ContactGroup) group : null;
        if (StringUtils.isEmpty(UserCatalog.rootId) && Session.getCompanyId() > 0) {
            UserCatalog.rootId = Element.makeKey(1, Session.getCompanyId());
        }
        loadStructure();
    }

    @Override
    public String getDebugInfo() {
        return "UsersCatalogActivity";
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) {
            return true;
        }
        switch (msg.what) {
            case RM_CATALOG_STRUCTURE_CHANGED:
                // the entries are new objects now: start again from the top
                path.clear();
                showList();
                return false;
            case RM_CATALOG_INFOS_CHANGED:
                // names and photos came: UserCatalog has read them into the entries already
                int first = listView.getFirstVisiblePosition();
                showList();
                listView.setSelection(Math.min(first, Math.max(0, items.size() - 1)));
                return false;
            case RM_CONTACTLIST_CHANGED:
                for (CatalogItem item : items) {
                    UserCatalog.Entry e = entries.get(item);
                    if (e != null && !e.hidden && e.getType() != 2) {
                        item.inContacts = hasContactGroupFor(e.id);
                    }
                }
                adapter.notifyDataSetChanged();
                return false;
            default:
                return false;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        if (path.size() > 0 && query.length() == 0) {
            goUp();
            return;
        }
        super.onBackPressed();
    }

    //-------------------------------------
    //	Lists
    //-------------------------------------

    /** Reads the catalogue (and starts its download when it is missing or old), then shows it. */
    private void loadStructure() {
        if (!StringUtils.isEmpty(UserCatalog.rootId)) {
            UserCatalog.loadStructure();
        }
        showList();
    }

    /** Shows the search results, or the entries of the opened level. */
    private void showList() {
        items.clear();
        entries.clear();
        if (UserCatalog.structure == null) {
            setState(StringUtils.isEmpty(UserCatalog.rootId) || !Session.isActive()
                    ? R.string.users_catalog_unavailable : R.string.users_catalog_loading);
            pathText.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
            return;
        }
        if (query.length() > 0) {
            pathText.setVisibility(View.GONE);
            ArrayList<CatalogItem> found = UserCatalog.search(query, 0, PAGE_SIZE);
            if (found != null) {
                items.addAll(found);
            }
            setState(items.isEmpty() ? R.string.users_catalog_nothing_found : 0);
        } else {
            ArrayList<UserCatalog.Entry> level = new ArrayList<>();
            if (path.isEmpty()) {
                // the organisation's departments, groups and branches, then the people directly in it
                ArrayList<UserCatalog.Entry> units = UserCatalog.pageChildren(0, PAGE_SIZE, -1, false, true, null);
                ArrayList<UserCatalog.Entry> people = UserCatalog.pageChildren(0, PAGE_SIZE, -1, true, false, null);
                if (units != null) {
                    level.addAll(units);
                }
                if (people != null) {
                    level.addAll(people);
                }
                pathText.setVisibility(View.GONE);
            } else {
                UserCatalog.Entry parent = path.get(path.size() - 1);
                if (parent.children != null) {
                    level.addAll(parent.children);
                }
                pathText.setText(getString(R.string.users_catalog_up, titleOf(parent)));
                pathText.setVisibility(View.VISIBLE);
            }
            addEntries(level, items.size());
            setState(items.isEmpty() ? R.string.users_catalog_empty : 0);
        }
        adapter.notifyDataSetChanged();
        listView.setSelection(0);
    }

    /** Puts rows for the entries into the list at index. */
    private void addEntries(ArrayList<UserCatalog.Entry> level, int index) {
        if (level == null) {
            return;
        }
        int at = index;
        for (UserCatalog.Entry e : level) {
            if (e == null) {
                continue;
            }
            CatalogItem item;
            if (e.hidden) {
                // the hidden entry holds where the next page starts
                item = new CatalogItem(true, false, "", "", "", -1, -1, -100, e.position, "");
                item.nextOffset = e.position;
            } else {
                // departments and groups are not local elements: their mark tells whether they are in the contacts
                boolean isUser = e.getType() == 2;
                item = new CatalogItem(false, !isUser, titleOf(e), e.nameThird, e.photoUrl,
                        e.getStatus(), e.getType(), -100, at, "");
                item.inContacts = !isUser && hasContactGroupFor(e.id);
                item.isCatalogEntry = true;
                item.fired = e.marked;
                UserCatalog.refreshEntry(e);
            }
            items.add(at++, item);
            entries.put(item, e);
        }
    }

    /** Whether a group of the contact list is bound to the catalogue entry (a department or group). */
    private static boolean hasContactGroupFor(String entryId) {
        ArrayList<Element> groups = new ArrayList<>();
        CatalogManager.getCatalog(-1).copyTo(groups);
        for (Element g : groups) {
            if (g instanceof Element.ContactGroup && !g.isDeleted()) {
                Element linked = ((Element.ContactGroup) g).linked;
                if (linked != null && linked.getKey().equals(entryId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The ids of the users in a department or group of the catalogue (all of them, not only a page). */
    private static ArrayList<Integer> membersOf(UserCatalog.Entry entry) {
        ArrayList<Integer> ids = new ArrayList<>();
        UserCatalog.Structure structure = UserCatalog.structure;
        if (structure == null || entry == null) {
            return ids;
        }
        ArrayList<UserCatalog.Entry> all = new ArrayList<>();
        if (structure.branches != null) {
            all.addAll(structure.branches);
        }
        if (structure.groups != null) {
            all.addAll(structure.groups);
        }
        if (structure.rootEntries != null) {
            all.addAll(structure.rootEntries);
        }
        for (UserCatalog.Entry unit : all) {
            if (unit == null || !entry.id.equals(unit.id) || unit.children == null) {
                continue;
            }
            for (UserCatalog.Entry member : unit.children) {
                if (member != null && member.getType() == 2 && member.getStatus() > 0
                        && !ids.contains(Integer.valueOf(member.getStatus()))) {
                    ids.add(Integer.valueOf(member.getStatus()));
                }
            }
        }
        return ids;
    }

    private static String titleOf(UserCatalog.Entry e) {
        if (!StringUtils.isEmpty(e.nameSecond)) {
            return e.nameSecond;
        }
        if (!StringUtils.isEmpty(e.name)) {
            return e.name;
        }
        return e.id;
    }

    private void setState(int textId) {
        if (textId == 0) {
            stateText.setVisibility(View.GONE);
        } else {
            stateText.setText(textId);
            stateText.setVisibility(View.VISIBLE);
        }
    }

    /** Replaces the "more" row by the next page. */
    private void loadMore(CatalogItem more) {
        int index = items.indexOf(more);
        if (index < 0) {
            return;
        }
        UserCatalog.Entry marker = entries.remove(more);
        items.remove(index);
        if (query.length() > 0) {
            ArrayList<CatalogItem> page = UserCatalog.search(query, more.nextOffset, PAGE_SIZE);
            if (page != null) {
                items.addAll(index, page);
            }
        } else if (marker != null) {
            ArrayList<UserCatalog.Entry> page;
            if (marker.inGroup && marker.parent == null) {
                // the top level's departments, groups and branches
                page = UserCatalog.pageChildren(marker.position, PAGE_SIZE, -1, false, true, null);
            } else if (marker.parent != null && marker.parent.id.equals(UserCatalog.rootId)) {
                // the people directly in the organisation
                page = UserCatalog.pageChildren(marker.position, PAGE_SIZE, -1, true, false, null);
            } else {
                page = UserCatalog.pageChildren(marker.position, PAGE_SIZE, -1, false, false, marker.parent);
            }
            addEntries(page, index);
        }
        adapter.notifyDataSetChanged();
    }

    private void goUp() {
        if (path.isEmpty()) {
            return;
        }
        path.remove(path.size() - 1);
        showList();
    }

    //-------------------------------------
    //	Rows
    //-------------------------------------

    private static CatalogItem itemOf(View v) {
        Object tag = v != null ? v.getTag() : null;
        return tag instanceof CatalogItem ? (CatalogItem) tag : null;
    }

    /** The local element of a user row (made when missing); null for other rows. */
    private static Element userOf(CatalogItem item) {
        if (item == null || item.isMore || item.id != 2 || item.typeId <= 0) {
            return null;
        }
        return CatalogManager.getOrCreateElement(item.typeId, item.id, item.name);
    }

    /** A department or group opens its members, the "more" row the next page, anything else its page. */
    private void openItem(CatalogItem item) {
        if (item == null) {
            return;
        }
        if (item.isMore) {
            loadMore(item);
            return;
        }
        UserCatalog.Entry entry = entries.get(item);
        if (entry != null && item.id != 2 && entry.children != null && entry.children.size() > 0) {
            path.add(entry);
            showList();
            return;
        }
        if (item.typeId > 0 && item.id != 0) {
            openElement(this, item.typeId, item.id);
        }
    }

    private void showItemMenu(final CatalogItem item, View anchor) {
        if (item == null || item.isMore || anchor == null) {
            return;
        }
        ArrayList<PopupMenuHelper.MenuItem2> menu = new ArrayList<>();
        menu.add(new PopupMenuHelper.MenuItem2("@drawable;vmg_empty;vmg_context_menu_info",
                getString(R.string.users_catalog_action_info), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openElement(UsersCatalogActivity.this, item.typeId, item.id);
                    }
                }));
        final Element user = userOf(item);
        if (user != null && user.getId() != Session.getUserId()) {
            menu.add(new PopupMenuHelper.MenuItem2("@drawable;vmg_empty;vmg_new_messages",
                    getString(R.string.users_catalog_action_messages), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openMessages(UsersCatalogActivity.this, user.getId());
                        }
                    }));
            if (!(user instanceof CategoryRef) || !((CategoryRef) user).isInContacts()) {
                PopupMenuHelper.MenuItem2 add = new PopupMenuHelper.MenuItem2("@drawable;vmg_empty;vmg_plus_white",
                        getString(R.string.users_catalog_action_add), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                addToContacts(item);
                            }
                        });
                add.dividerAbove = true;
                menu.add(add);
            }
        }
        Point size = getScreenSize();
        PopupMenuHelper.showMenu(menu, this, anchor, size.x, size.y, getTopInset(), getBottomInset(), false);
    }

    /**
     * A user: asks for the contact group and adds the user there. A department or group: adds its users as a
     * new contact group bound to it.
     */
    private void addToContacts(CatalogItem item) {
        if (item == null || item.isMore) {
            return;
        }
        UserCatalog.Entry entry = entries.get(item);
        if (item.id != 2 && entry != null) {
            if (item.inContacts || !Session.isLoggedIn()) {
                return;
            }
            ArrayList<Integer> members = membersOf(entry);
            if (members.isEmpty() || ContactsSync.addIdUsersToContacts(titleOf(entry), Element.parseId(entry.id),
                    members, getHandler(), null) == null) {
                Toast.makeText(this, R.string.users_catalog_group_not_added, Toast.LENGTH_LONG).show();
            }
            return;
        }
        final Element user = userOf(item);
        if (user == null || user.getId() == Session.getUserId()) {
            return;
        }
        if (user instanceof CategoryRef && ((CategoryRef) user).isInContacts()) {
            return;
        }
        if (chosenGroup != null) {
            ContactsSync.addUserEntityToGroup(user, chosenGroup, getHandler(), null);
            return;
        }
        AddToContactsDialog.showAddToContactsDialog(this, user.getId(), user, null, new AddToContactsDialog.GroupSelectionListener() {
            @Override
            public void onGroupChosen(int which, Element.ContactGroup group, String newGroupName) {
                if (which != 0 || !Session.isLoggedIn()) {
                    return;
                }
                if (group != null) {
                    ContactsSync.addUserEntityToGroup(user, group, getHandler(), null);
                } else if (!StringUtils.isEmpty(newGroupName)) {
                    ContactsSync.addUserEntityToNewGroup(user, newGroupName, getHandler(), null);
                }
            }
        }, 0);
    }
}
