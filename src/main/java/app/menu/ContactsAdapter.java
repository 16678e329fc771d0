package app.menu;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import app.contacts.CategoryRef;
import app.contacts.Element;
import app.contacts.ElementRegistry;
import app.filemenu.FontSettings;
import app.job.AppLog;
import app.job.Session;
import app.messages.BaseMarksFragment;
import app.ui.IconAnimations;
import app.ui.NameFormatter;
import app.ui.ResourceUtils;
import app.ui.TextSizeHelper;

import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.R;

/**
 * The contacts tab's list: the user's contact groups (catalog -1, the root group -1000 holding the user) with
 * their users, sorted by name, optionally only the online ones. Rows carry the users' ids in their tags.
 */
public class ContactsAdapter extends BaseExpandableListAdapter {

    private static final int ROOT_GROUP_ID = -1000;

    private final BaseActivity activity;
    private final List<Element> groups;
    /** Tag: "userId;groupId". */
    private final OnClickListener contactMenuListener;
    /** Tag: the group element. */
    private final OnClickListener groupMenuListener;
    /** Tags of the following three: the user id. */
    private final OnLongClickListener contactLongClickListener;
    private final OnClickListener contactClickListener;
    private final OnClickListener photoClickListener;
    private final boolean showInContactsStatus;
    private final HashMap<String, Drawable> avatarCache;
    private final OnClickListener inContactsClickListener;
    /** Registers the rows' animations, so that they stop with it. */
    private final BaseMarksFragment owner;

    private boolean hideOffline = false;
    private final HashMap<Element, ArrayList<Element>> children = new HashMap<>();
    private final HashMap<Element, UserRow> rows = new HashMap<>();

    /** What a user row shows, kept until the user changes. */
    private static final class UserRow {
        String name;
        String company;
        String color;
        String statusSpec;
        Drawable avatar;
    }

    private static final class GroupViews {
        LinearLayout rootLayout;
        ImageView indicator;
        TextView nameText;
        TextView countText;
        RelativeLayout unreadLayout;
        TextView unreadText;
        RelativeLayout menuBtnLayout;
        ImageView menuBtn;
        TabViewHolder badge = new TabViewHolder();
    }

    private static final class UserViews {
        LinearLayout rootLayout;
        LinearLayout infoLayout;
        LinearLayout infoDivider;
        LinearLayout orgLayout;
        TextView nameText;
        TextView companyText;
        ImageView photo;
        ImageView statusImage;
        ImageView alarmImage;
        ImageView typingImage;
        RelativeLayout inContactsLayout;
        ImageView inContactsImage;
        RelativeLayout unreadLayout;
        TextView unreadText;
        RelativeLayout menuBtnLayout;
        ImageView menuBtn;
        TabViewHolder badge = new TabViewHolder();
    }

    public ContactsAdapter(BaseActivity activity, List<Element> groups, OnClickListener contactMenuListener,
                           OnClickListener groupMenuListener, OnLongClickListener contactLongClickListener,
                           OnClickListener contactClickListener, OnClickListener photoClickListener,
                           boolean showInContactsStatus, HashMap<String, Drawable> avatarCache,
                           OnClickListener inContactsClickListener, BaseMarksFragment owner) {
        this.activity = activity;
        this.groups = groups != null ? groups : new ArrayList<Element>();
        this.contactMenuListener = contactMenuListener;
        this.groupMenuListener = groupMenuListener;
        this.contactLongClickListener = contactLongClickListener;
        this.contactClickListener = contactClickListener;
        this.photoClickListener = photoClickListener;
        this.showInContactsStatus = showInContactsStatus;
        this.avatarCache = avatarCache;
        this.inContactsClickListener = inContactsClickListener;
        this.owner = owner;
        rebuildChildren();
        attachEmptyView();
    }

    /** The owner's list shows its "no contacts" text while the list is empty. */
    private void attachEmptyView() {
        View root = owner != null ? owner.getCachedView() : null;
        if (root == null) {
            return;
        }
        View list = root.findViewById(R.id.contactsListView);
        View empty = root.findViewById(R.id.contactsListEmptyText);
        if (list instanceof ExpandableListView && empty != null) {
            ((ExpandableListView) list).setEmptyView(empty);
        }
    }

    //-------------------------------------
    //	Data
    //-------------------------------------

    /** Shows only the online users (and the user itself). */
    public void setHideOffline(boolean hide) {
        if (hideOffline == hide) {
            return;
        }
        hideOffline = hide;
        notifyDataSetChanged();
    }

    /**
     * Users changed (names, pictures, statuses): an Element, a collection of them, or null for all users.
     * Their rows are made anew.
     */
    public void onUsersChanged(Object changed) {
        synchronized (rows) {
            if (changed instanceof Element) {
                rows.remove(changed);
            } else if (changed instanceof Collection) {
                for (Object o : (Collection<?>) changed) {
                    rows.remove(o);
                }
            } else {
                rows.clear();
            }
        }
    }

    /** The list is built again: the groups' users and the users' rows (their names may have changed). */
    @Override
    public void notifyDataSetChanged() {
        synchronized (rows) {
            rows.clear();
        }
        rebuildChildren();
        super.notifyDataSetChanged();
    }

    private void rebuildChildren() {
        HashMap<Element, ArrayList<Element>> built = new HashMap<>();
        int selfId = Session.getUserId();
        for (Element group : new ArrayList<>(groups)) {
            if (group == null) {
                continue;
            }
            ArrayList<Element> users = new ArrayList<>();
            for (Element e : group.getLinks().toSet()) {
                if (e == null || e.isDeleted() || e.getCatalogId() != 2) {
                    continue;
                }
                if (hideOffline && e.getId() != selfId && !isOnline(e)) {
                    continue;
                }
                users.add(e);
            }
            Collections.sort(users, new ElementRegistry.ByNameComparator());
            built.put(group, users);
        }
        synchronized (children) {
            children.clear();
            children.putAll(built);
        }
    }

    private static boolean isOnline(Element user) {
        return user instanceof CategoryRef && ((CategoryRef) user).isOnline();
    }

    private ArrayList<Element> usersOf(int groupPosition) {
        Element group = (Element) getGroup(groupPosition);
        if (group == null) {
            return null;
        }
        synchronized (children) {
            return children.get(group);
        }
    }

    @Override
    public boolean isEmpty() {
        return groups.isEmpty();
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        ArrayList<Element> users = usersOf(groupPosition);
        return users != null ? users.size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        if (groupPosition < 0 || groupPosition >= groups.size()) {
            return null;
        }
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        ArrayList<Element> users = usersOf(groupPosition);
        if (users == null || childPosition < 0 || childPosition >= users.size()) {
            return null;
        }
        return users.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        Element group = (Element) getGroup(groupPosition);
        return group != null ? group.getId() : groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        Element user = (Element) getChild(groupPosition, childPosition);
        return user != null ? user.getId() : childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    //-------------------------------------
    //	Group rows
    //-------------------------------------

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView;
        GroupViews h;
        if (view == null || !(view.getTag() instanceof GroupViews)) {
            view = BaseActivity.getInflater(activity).inflate(R.layout.contactlist_group_layout, parent, false);
            h = new GroupViews();
            h.rootLayout = (LinearLayout) view.findViewById(R.id.contactListGroupLayout);
            h.indicator = (ImageView) view.findViewById(R.id.contactListGroupLayoutIndicatorImg);
            h.nameText = (TextView) view.findViewById(R.id.contactListGroupLayoutNameText);
            h.countText = (TextView) view.findViewById(R.id.contactListGroupLayoutCountText);
            h.unreadLayout = (RelativeLayout) view.findViewById(R.id.contactListGroupLayoutUnreadMsgsLayout);
            h.unreadText = (TextView) view.findViewById(R.id.contactListGroupLayoutUnreadMsgsText);
            h.menuBtnLayout = (RelativeLayout) view.findViewById(R.id.contactListGroupLayoutMenuImgBtnLayout);
            h.menuBtn = (ImageView) view.findViewById(R.id.contactListGroupLayoutMenuImgBtn);
            h.badge.key = "CELA.CONTACTS_UNREAD_GROUP_MSGS_ICON_TAG";
            h.badge.badgeView = h.unreadLayout;
            h.badge.countView = h.unreadText;
            h.badge.payload = activity;
            view.setTag(h);
        } else {
            h = (GroupViews) view.getTag();
        }

        Element group = (Element) getGroup(groupPosition);
        if (group == null) {
            return view;
        }
        boolean isRoot = group.getId() == ROOT_GROUP_ID;
        ArrayList<Element> users = usersOf(groupPosition);
        int shown = users != null ? users.size() : 0;

        TextSizeHelper.applyFontRecursive(h.nameText, activity);
        TextSizeHelper.applyTextSize(h.nameText, FontSettings.getGroupSize());
        h.nameText.setText(isRoot ? activity.getString(R.string.contacts_own_group_caption) : group.getDisplayName());

        TextSizeHelper.applyFontRecursive(h.countText, activity);
        TextSizeHelper.applyTextSize(h.countText, FontSettings.getCompanySize());
        h.countText.setText(isRoot ? "" : countText(group, shown));
        h.countText.setVisibility(isRoot ? View.GONE : View.VISIBLE);

        h.indicator.setImageDrawable(ResourceUtils.loadDrawable(isExpanded ? "@drawable;vmg_arrow_up" : "@drawable;vmg_arrow_down"));
        h.indicator.setVisibility(isRoot ? View.INVISIBLE : View.VISIBLE);

        // the root group (the user) has no menu
        h.menuBtnLayout.setTag(group);
        h.menuBtn.setTag(group);
        h.menuBtnLayout.setOnClickListener(isRoot ? null : groupMenuListener);
        h.menuBtn.setOnClickListener(isRoot ? null : groupMenuListener);
        h.menuBtn.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_menu_dots_icon"));
        h.menuBtnLayout.setVisibility(isRoot || groupMenuListener == null ? View.INVISIBLE : View.VISIBLE);

        bindUnreadBadge(h.badge, group, group.getCounter(Element.COUNTER_UNREAD));

        h.rootLayout.setBackgroundColor(Color.parseColor("#E6E9F0"));
        return view;
    }

    /** "online/all" of a group's users, or only the count when the offline ones are hidden. */
    private String countText(Element group, int shown) {
        int total = 0;
        int online = 0;
        for (Element e : group.getLinks().toSet()) {
            if (e == null || e.isDeleted() || e.getCatalogId() != 2) {
                continue;
            }
            total++;
            if (isOnline(e)) {
                online++;
            }
        }
        if (total == 0) {
            return "";
        }
        return hideOffline ? String.valueOf(shown) : String.format("%d/%d", online, total);
    }

    //-------------------------------------
    //	User rows
    //-------------------------------------

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView;
        UserViews h;
        if (view == null || !(view.getTag() instanceof UserViews)) {
            view = BaseActivity.getInflater(activity).inflate(R.layout.contactlist_user_layout, parent, false);
            h = new UserViews();
            h.rootLayout = (LinearLayout) view.findViewById(R.id.contactListUserLayout);
            h.infoLayout = (LinearLayout) view.findViewById(R.id.contactListUserInfoLayout);
            h.infoDivider = (LinearLayout) view.findViewById(R.id.contactListUserInfoDivider);
            h.orgLayout = (LinearLayout) view.findViewById(R.id.ContactsUserOrgLayout);
            h.nameText = (TextView) view.findViewById(R.id.ContactsUserName);
            h.companyText = (TextView) view.findViewById(R.id.ContactsUserCompany);
            h.photo = (ImageView) view.findViewById(R.id.ContactsUserPhoto);
            h.statusImage = (ImageView) view.findViewById(R.id.ContactsUserStatus);
            h.alarmImage = (ImageView) view.findViewById(R.id.ContactsUserAlarmAnimationImg);
            h.typingImage = (ImageView) view.findViewById(R.id.ContactsUserTypingAnimationImg);
            h.inContactsLayout = (RelativeLayout) view.findViewById(R.id.ContactsUserInContactsStatusLayout);
            h.inContactsImage = (ImageView) view.findViewById(R.id.ContactsUserInContactsStatusImage);
            h.unreadLayout = (RelativeLayout) view.findViewById(R.id.ContactsUserUnreadMsgsAnimationLayout);
            h.unreadText = (TextView) view.findViewById(R.id.ContactsUserUnreadMsgsAnimationText);
            h.menuBtnLayout = (RelativeLayout) view.findViewById(R.id.ContactsUserMenuImgBtnLayout);
            h.menuBtn = (ImageView) view.findViewById(R.id.ContactsUserMenuImgBtn);
            h.badge.key = "CELA.CONTACTS_UNREAD_USER_MSGS_ICON_TAG";
            h.badge.badgeView = h.unreadLayout;
            h.badge.countView = h.unreadText;
            h.badge.payload = activity;
            view.setTag(h);
        } else {
            h = (UserViews) view.getTag();
        }

        Element group = (Element) getGroup(groupPosition);
        Element user = (Element) getChild(groupPosition, childPosition);
        if (group == null || user == null) {
            return view;
        }
        UserRow row = rowOf(user);
        Integer userId = Integer.valueOf(user.getId());
        String menuTag = String.format("%d;%d", user.getId(), group.getId());
        int textColor = Color.parseColor(row.color);

        // picture and presence
        h.photo.setImageDrawable(row.avatar);
        h.photo.setTag(userId);
        h.photo.setOnClickListener(photoClickListener);
        h.photo.setOnLongClickListener(contactLongClickListener);
        if (row.statusSpec != null && !AppLog.isCompactMode()) {
            h.statusImage.setImageDrawable(ResourceUtils.loadDrawable(row.statusSpec));
            h.statusImage.setVisibility(View.VISIBLE);
        } else {
            h.statusImage.setVisibility(View.GONE);
        }
        bindAlarm(h.alarmImage, user.getCounter(Element.COUNTER_ALARMS) > 0);
        bindTyping(h.typingImage, user instanceof CategoryRef && ((CategoryRef) user).hasTyping());
        bindUnreadBadge(h.badge, user, user.getCounter(Element.COUNTER_UNREAD));

        // names
        TextSizeHelper.applyFontRecursive(h.nameText, activity);
        TextSizeHelper.applyTextSize(h.nameText, FontSettings.getNameSize());
        h.nameText.setText(row.name);
        h.nameText.setTextColor(textColor);
        TextSizeHelper.applyFontRecursive(h.companyText, activity);
        TextSizeHelper.applyTextSize(h.companyText, FontSettings.getCompanySize());
        h.companyText.setText(row.company);
        h.companyText.setTextColor(textColor);
        h.companyText.setVisibility(row.company.length() > 0 ? View.VISIBLE : View.GONE);

        View[] clickable = {h.nameText, h.companyText, h.orgLayout, h.infoLayout};
        for (View v : clickable) {
            v.setTag(userId);
            v.setOnClickListener(contactClickListener);
            v.setOnLongClickListener(contactLongClickListener);
        }

        // "in contacts" mark, for lists of users that are not all contacts
        boolean showMark = showInContactsStatus && user.getId() != Session.getUserId();
        if (showMark) {
            boolean inContacts = user instanceof CategoryRef && ((CategoryRef) user).isInContacts();
            h.inContactsImage.setImageDrawable(ResourceUtils.loadDrawable(String.format("@drawable;vmg_empty_scale=2f;%s",
                    inContacts ? "vmg_check_in_contacts" : "vmg_check_not_in_contacts")));
            h.inContactsLayout.setTag(userId);
            h.inContactsImage.setTag(userId);
            h.inContactsLayout.setOnClickListener(inContactsClickListener);
            h.inContactsImage.setOnClickListener(inContactsClickListener);
        }
        h.inContactsLayout.setVisibility(showMark ? View.VISIBLE : View.GONE);

        h.menuBtn.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_menu_dots_icon"));
        h.menuBtnLayout.setTag(menuTag);
        h.menuBtn.setTag(menuTag);
        h.menuBtnLayout.setOnClickListener(contactMenuListener);
        h.menuBtn.setOnClickListener(contactMenuListener);
        h.menuBtnLayout.setVisibility(contactMenuListener != null ? View.VISIBLE : View.GONE);

        h.infoDivider.setVisibility(isLastChild ? View.GONE : View.VISIBLE);
        h.rootLayout.setBackgroundColor(Color.parseColor("#F3F4F7"));
        h.infoLayout.setPadding(TextSizeHelper.dpToPx(10, activity), 0, 0, 0);
        return view;
    }

    private UserRow rowOf(Element user) {
        UserRow row;
        synchronized (rows) {
            row = rows.get(user);
        }
        if (row != null) {
            return row;
        }
        row = new UserRow();
        String name = NameFormatter.getShortName(user);
        row.name = name != null && name.length() > 0 ? name : user.getTitle();
        String company = NameFormatter.getOrgName(user);
        row.company = company != null ? company : "";
        row.color = Element.getColorHex(user);
        if (user instanceof CategoryRef) {
            CategoryRef.UserInfo info = ((CategoryRef) user).userInfo;
            row.statusSpec = StatusTextUtils.statusIconUrl(info != null ? info.name : "offline", false);
        }
        row.avatar = avatarOf(user);
        synchronized (rows) {
            rows.put(user, row);
        }
        return row;
    }

    private Drawable avatarOf(Element user) {
        String key = user.getAvatarKey();
        if (avatarCache != null && key != null) {
            synchronized (avatarCache) {
                Drawable d = avatarCache.get(key);
                if (d != null) {
                    return d;
                }
            }
        }
        Element.AvatarResult result = user instanceof CategoryRef
                ? ((CategoryRef) user).createAvatarInfo(null)
                : user.getAvatarResult(null, true, false);
        if (result == null) {
            return ResourceUtils.loadDrawable(CategoryRef.getDefaultAvatarKey());
        }
        if (result.cacheable && avatarCache != null && key != null && result.drawable != null) {
            synchronized (avatarCache) {
                avatarCache.put(key, result.drawable);
            }
        }
        return result.drawable;
    }

    //-------------------------------------
    //	Animations
    //-------------------------------------

    /** The badge blinks (IconAnimations 333 counts the tagged element's unread messages) while there are any. */
    private void bindUnreadBadge(TabViewHolder badge, Element element, int unread) {
        if (badge.badgeView == null || badge.countView == null) {
            return;
        }
        badge.badgeView.setTag(element);
        if (unread > 0) {
            IconAnimations.registerTarget(333, badge, true, "contactsListUnread", owner);
        } else {
            IconAnimations.registerTarget(333, badge, false, "contactsListUnread", owner);
            badge.countView.setText("");
            badge.badgeView.setVisibility(View.GONE);
        }
    }

    private void bindAlarm(ImageView alarmImage, boolean alarm) {
        if (alarmImage == null) {
            return;
        }
        if (alarm) {
            if (IconAnimations.registerTarget(111, alarmImage, true, "contactInListAlarm", owner) > 0) {
                int offset = TextSizeHelper.dpToPx(3.0f, activity);
                alarmImage.setImageDrawable(ResourceUtils.loadDrawable(String.format(
                        "@drawable;vmg_alarm_scale=%d*ALIGN=TL|offsetx=%d|offsety=%d", 3, offset, offset)));
            }
            alarmImage.setVisibility(View.VISIBLE);
        } else {
            if (IconAnimations.registerTarget(111, alarmImage, false, "contactInListAlarm", owner) == 0) {
                alarmImage.setPivotX(0);
                alarmImage.setPivotY(0);
                alarmImage.setRotation(0);
            }
            alarmImage.setVisibility(View.GONE);
        }
    }

    private void bindTyping(ImageView typingImage, boolean typing) {
        if (typingImage == null) {
            return;
        }
        if (typing) {
            if (IconAnimations.registerTarget(222, typingImage, true, "contactInListTyping", owner) > 0) {
                typingImage.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_pencil"));
            }
            typingImage.setVisibility(View.VISIBLE);
        } else {
            if (IconAnimations.registerTarget(222, typingImage, false, "contactInListTyping", owner) == 0) {
                typingImage.setTranslationX(0.0f);
            }
            typingImage.setVisibility(View.GONE);
        }
    }
}
