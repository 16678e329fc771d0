package filemenu;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import app.contacts.CatalogManager;
import app.contacts.Element;
import app.db.Database;
import app.forum.CenteredImageSpan;
import app.io.Codec;
import app.io.StringUtils;
import app.io.TagParser;
import app.listeners.ElementClickListener;
import app.ui.ExtrasHelper;
import app.ui.Log2;
import app.ui.TextSizeHelper;

import ru.talvovan.app_288000025839.BaseActivity;

/**
 * The logic of the notifications screen: the portal's notifications kept in the UCBMSG table, on pages by kind
 * ("Важные", "Требуют ответа", "Все") of a ViewPager2 with tabs; a notification opens over the pager with its whole
 * text, its answer buttons (accept/decline, sent by CenteredImageSpan.setUcbMsgStatus) and the element it is about.
 */
public class BizonNotificationsFragmentRepresentationController {

    public interface FragmentManagerProvider {
        FragmentManager getFragmentManager();
    }

    public interface WidthProvider {
        int getWidth();
    }

    private static final String TAG = "BNFRC";

    public static final String TYPE_IMPORTANT = "Важные";
    public static final String TYPE_NEED_ANSWER = "Требуют ответа";
    public static final String TYPE_ALL = "Все";
    static final String[] PAGE_TYPES = {TYPE_IMPORTANT, TYPE_NEED_ANSWER, TYPE_ALL};

    public static final String EXTRA_TYPE = "talvovan_notification_type";
    public static final String EXTRA_ID = "talvovan_notification_id";
    public static final String EXTRA_PAGER_HISTORY = "TALVOVAN_NOTIFICATION_PAGER_HISTORY";

    /** Statuses of a notification (UCB_STATUS). */
    public static final int STATUS_NEW = 0;
    public static final int STATUS_READ = 1;
    public static final int STATUS_ACCEPTED = 2;
    public static final int STATUS_DECLINED = 3;
    public static final int STATUS_IGNORED = -42;
    public static final int STATUS_DELETED = -1001;

    // tabs are fixed when each gets at least this width (px), else they scroll
    private static final int MIN_TAB_WIDTH_DP = 110;
    private static final String DETAILS_TAG = "talvovan_notification_details";

    private final BaseActivity activity;
    private String notificationType;
    private final ArrayList<Integer> pagerHistory = new ArrayList<Integer>();
    private final int contentId;
    private final ElementClickListener elementClickListener;
    private final FragmentManagerProvider fragmentManagerProvider;
    private final WidthProvider widthProvider;

    private LinearLayout headerLayout;
    private TextView headerText;
    private ImageView headerImage;
    private LinearLayout emptyLayout;
    private TextView emptyText;
    private ViewPager2 viewPager;
    private TabLayout tabLayout;

    private final HashSet<NotificationsPageFragment> pages = new HashSet<NotificationsPageFragment>();
    private int detailsId = -1;
    private boolean restoringPage = false;

    public BizonNotificationsFragmentRepresentationController(BaseActivity activity, String notificationType,
            String pagerHistory, int contentId, ElementClickListener elementClickListener,
            FragmentManagerProvider fragmentManagerProvider, WidthProvider widthProvider) {
        this.activity = activity;
        this.notificationType = StringUtils.valueOrDefault(notificationType, "");
        this.contentId = contentId;
        this.elementClickListener = elementClickListener;
        this.fragmentManagerProvider = fragmentManagerProvider;
        this.widthProvider = widthProvider;
        parseHistory(pagerHistory);
    }

    //-------------------------------------
    //	Notifications
    //-------------------------------------

    /** One notification of the portal (a row of UCBMSG). */
    public static class Notification {
        public int id;
        public int status;
        public int priority;
        public int dateAdded;
        public String content = "";
        public String text = "";
        public String sender = "";
        public String answer = "";

        /** The element (a channel, a community...) the notification is about, or null. */
        public Element getElement() {
            int elementId = TagParser.getIntTag(content, "forumid", -1);
            int catId = TagParser.getIntTag(content, "forumcatid", 9);
            if (elementId <= 0 || catId <= 0) {
                return null;
            }
            return CatalogManager.getElement(elementId, catId);
        }

        /** It asks a yes/no answer (a dialog notification, or one of the "need answer" priority). */
        public boolean needsAnswer() {
            String skin = TagParser.getElementText(content, "skin", "");
            return "EVENT_DIALOG_YESNO".equals(skin) || (priority >= 3 && priority < 6);
        }

        /** It still waits for the answer. */
        public boolean canAnswer() {
            return needsAnswer() && (status == STATUS_NEW || status == STATUS_READ);
        }

        public boolean isImportant() {
            return priority >= 6;
        }

        public String getDateText() {
            if (dateAdded <= 0) {
                return "";
            }
            return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(dateAdded * 1000L));
        }

        public String getStatusText() {
            switch (status) {
                case STATUS_NEW:
                    return "Новое";
                case STATUS_READ:
                    return "Прочитано";
                case STATUS_ACCEPTED:
                    return "Принято";
                case STATUS_DECLINED:
                    return "Отклонено";
                case STATUS_IGNORED:
                    return "Пропущено";
                default:
                    return "";
            }
        }

        /** The sender's name: the user of a numeric id, else the text as it is. */
        public String getSenderName() {
            if (StringUtils.isEmpty(sender)) {
                return "";
            }
            if (StringUtils.isNumericId(sender, false)) {
                Element user = CatalogManager.getElement(StringUtils.parseInt(sender, 0), 2);
                String name = user != null ? user.getDisplayName() : null;
                if (!StringUtils.isEmpty(name)) {
                    return name;
                }
            }
            return sender;
        }

        static Notification fromCursor(Cursor c) {
            Notification n = new Notification();
            n.id = c.getInt(c.getColumnIndex("UCB_INCR_ID"));
            n.status = c.getInt(c.getColumnIndex("UCB_STATUS"));
            n.priority = c.getInt(c.getColumnIndex("UCB_PRIORITY"));
            n.dateAdded = c.getInt(c.getColumnIndex("UCB_DATEADD"));
            n.content = StringUtils.valueOrDefault(c.getString(c.getColumnIndex("UCB_CONTENT")), "");
            n.answer = StringUtils.valueOrDefault(c.getString(c.getColumnIndex("UCB_ANSWER")), "");
            n.sender = StringUtils.valueOrDefault(c.getString(c.getColumnIndex("UCB_CREATOR_ID")), "");
            if (StringUtils.isEmpty(n.sender)) {
                n.sender = TagParser.getElementText(n.content, "sender", "");
            }
            n.text = Codec.extractEventText(n.content);
            return n;
        }
    }

    /** The condition of a page's notifications in UCBMSG. */
    static String pageCondition(String type) {
        if (TYPE_IMPORTANT.equals(type)) {
            return "UCB_PRIORITY>=6";
        }
        if (TYPE_NEED_ANSWER.equals(type)) {
            return "UCB_PRIORITY>=3 AND UCB_PRIORITY<6";
        }
        return "1=1";
    }

    /** The notifications of a page, newest first (deleted ones left out). */
    public static ArrayList<Notification> loadNotifications(String type) {
        ArrayList<Notification> result = new ArrayList<Notification>();
        String sql = String.format("SELECT * FROM UCBMSG WHERE %s AND UCB_STATUS<>%d ORDER BY UCB_DATEADD DESC",
                pageCondition(type), STATUS_DELETED);
        Cursor c = Database.query(sql);
        if (c == null) {
            return result;
        }
        try {
            while (c.moveToNext()) {
                result.add(Notification.fromCursor(c));
            }
        } finally {
            c.close();
        }
        return result;
    }

    /** One notification by its id, or null. */
    public static Notification findNotification(int id) {
        Cursor c = Database.query(String.format("SELECT * FROM UCBMSG WHERE UCB_INCR_ID=%d", id));
        if (c == null) {
            return null;
        }
        try {
            return c.moveToFirst() ? Notification.fromCursor(c) : null;
        } finally {
            c.close();
        }
    }

    /** How many new notifications a page holds. */
    public static int countNew(String type) {
        return Database.queryInt(String.format("SELECT COUNT(*) FROM UCBMSG WHERE %s AND UCB_STATUS=%d",
                pageCondition(type), STATUS_NEW), 0);
    }

    //-------------------------------------
    //	Views
    //-------------------------------------

    /** Binds the views: the optional header and empty views, the pager of the pages and its tabs. */
    public void bind(LinearLayout headerLayout, TextView headerText, ImageView headerImage, LinearLayout emptyLayout,
            TextView emptyText, ViewPager2 viewPager, TabLayout tabLayout) {
        this.headerLayout = headerLayout;
        this.headerText = headerText;
        this.headerImage = headerImage;
        this.emptyLayout = emptyLayout;
        this.emptyText = emptyText;
        this.viewPager = viewPager;
        this.tabLayout = tabLayout;
        if (headerText != null) {
            TextSizeHelper.applyFontRecursive(headerText, activity);
            TextSizeHelper.applyMediumTextSize(headerText);
        }
        if (emptyText != null) {
            TextSizeHelper.applyFontRecursive(emptyText, activity);
            TextSizeHelper.applyMediumTextSize(emptyText);
            emptyText.setText("Уведомлений нет");
        }
    }

    /** Sets up the pages, shows the page of the notification type asked for and opens the notification asked for. */
    public void init() {
        if (viewPager == null) {
            Log2.warn(TAG, "init: no pager");
            return;
        }
        viewPager.setAdapter(new FragmentStateAdapter(activity) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                return NotificationsPageFragment.newInstance(PAGE_TYPES[position]);
            }

            @Override
            public int getItemCount() {
                return PAGE_TYPES.length;
            }
        });
        if (tabLayout != null) {
            new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
                @Override
                public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                    tab.setText(getPageTitle(position));
                }
            }).attach();
            updateTabMode();
        }
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                notificationType = PAGE_TYPES[position];
                if (!restoringPage && (pagerHistory.isEmpty() || pagerHistory.get(pagerHistory.size() - 1) != position)) {
                    pagerHistory.add(position);
                }
            }
        });
        selectPage(pageOf(notificationType));
        updateHeader();

        final int id = ExtrasHelper.getIntExtraOrDefault(activity.getIntent(), EXTRA_ID, -1);
        if (id >= 0) {
            // the content view is set after init: open once it is shown
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    showDetails(id);
                }
            });
        }
    }

    static int pageOf(String type) {
        for (int i = 0; i < PAGE_TYPES.length; i++) {
            if (PAGE_TYPES[i].equals(type)) {
                return i;
            }
        }
        return 0;
    }

    /** A tab's title: the page's name and how many new notifications it holds. */
    public String getPageTitle(int position) {
        String type = PAGE_TYPES[position];
        int count = countNew(type);
        return count > 0 ? String.format("%s (%d)", type, count) : type;
    }

    private void selectPage(int position) {
        if (viewPager == null) {
            return;
        }
        restoringPage = true;
        try {
            viewPager.setCurrentItem(position, false);
        } finally {
            restoringPage = false;
        }
        notificationType = PAGE_TYPES[position];
        if (pagerHistory.isEmpty() || pagerHistory.get(pagerHistory.size() - 1) != position) {
            pagerHistory.add(position);
        }
    }

    private void updateTabMode() {
        if (tabLayout == null) {
            return;
        }
        int width = widthProvider != null ? widthProvider.getWidth() : 0;
        int minWidth = TextSizeHelper.dpToPx(MIN_TAB_WIDTH_DP, activity) * PAGE_TYPES.length;
        tabLayout.setTabMode(width > 0 && width < minWidth ? TabLayout.MODE_SCROLLABLE : TabLayout.MODE_FIXED);
    }

    private void updateTabTitles() {
        if (tabLayout == null) {
            return;
        }
        for (int i = 0; i < tabLayout.getTabCount() && i < PAGE_TYPES.length; i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setText(getPageTitle(i));
            }
        }
    }

    private void updateHeader() {
        int important = countNew(TYPE_IMPORTANT);
        if (headerText != null) {
            headerText.setText(important > 0 ? String.format("Важных новых уведомлений: %d", important) : "");
        }
        if (headerLayout != null) {
            headerLayout.setVisibility(important > 0 ? View.VISIBLE : View.GONE);
        }
        if (headerImage != null) {
            headerImage.setVisibility(important > 0 ? View.VISIBLE : View.GONE);
        }
        boolean empty = Database.queryInt(String.format("SELECT COUNT(*) FROM UCBMSG WHERE UCB_STATUS<>%d",
                STATUS_DELETED), 0) == 0;
        if (emptyLayout != null) {
            emptyLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
        }
    }

    /** Reads everything shown again: the pages, their tabs, the header and the open notification. */
    public void refreshAll() {
        for (NotificationsPageFragment page : new ArrayList<NotificationsPageFragment>(pages)) {
            page.reload();
        }
        updateTabTitles();
        updateHeader();
        NotificationDetailsFragment details = findDetails();
        if (details != null) {
            details.reload();
        }
    }

    void registerPage(NotificationsPageFragment page) {
        pages.add(page);
    }

    void unregisterPage(NotificationsPageFragment page) {
        pages.remove(page);
    }

    //-------------------------------------
    //	One notification
    //-------------------------------------

    /** A notification was tapped: it is read now, and it opens over the pages. */
    public void openNotification(Notification notification) {
        if (notification == null) {
            return;
        }
        if (notification.status == STATUS_NEW) {
            CenteredImageSpan.setUcbMsgStatus(notification.id, STATUS_READ, "");
        }
        showDetails(notification.id);
    }

    /** Answers a notification (STATUS_ACCEPTED or STATUS_DECLINED); the answer is sent with the next sync. */
    public void answer(Notification notification, int status) {
        if (notification == null || !notification.canAnswer()) {
            return;
        }
        String answer = status == STATUS_ACCEPTED ? "yes" : "no";
        Log2.info(TAG, String.format("answer %d: %s", notification.id, answer));
        CenteredImageSpan.setUcbMsgStatus(notification.id, status, answer);
        refreshAll();
    }

    /** Opens the element a notification is about. */
    public void openElement(Notification notification, int viewResId) {
        Element element = notification != null ? notification.getElement() : null;
        if (element != null && elementClickListener != null) {
            elementClickListener.onElementClick(element, viewResId);
        }
    }

    private FragmentManager fragmentManager() {
        return fragmentManagerProvider != null ? fragmentManagerProvider.getFragmentManager() : null;
    }

    private NotificationDetailsFragment findDetails() {
        FragmentManager fm = fragmentManager();
        if (fm == null) {
            return null;
        }
        Fragment fragment = fm.findFragmentByTag(DETAILS_TAG);
        return fragment instanceof NotificationDetailsFragment ? (NotificationDetailsFragment) fragment : null;
    }

    /** Shows the notification over the pages (in the content view). */
    public void showDetails(int id) {
        FragmentManager fm = fragmentManager();
        View content = activity.findViewById(contentId);
        if (fm == null || content == null || !BaseActivity.isActive(activity)) {
            Log2.warn(TAG, "showDetails: no content view");
            return;
        }
        if (findNotification(id) == null) {
            Log2.warn(TAG, "showDetails: no notification " + id);
            return;
        }
        detailsId = id;
        fm.beginTransaction()
                .replace(contentId, NotificationDetailsFragment.newInstance(id), DETAILS_TAG)
                .commitAllowingStateLoss();
        content.setVisibility(View.VISIBLE);
    }

    /** Closes the open notification; false when none is open. */
    public boolean closeDetails() {
        NotificationDetailsFragment details = findDetails();
        View content = activity.findViewById(contentId);
        if (content != null) {
            content.setVisibility(View.GONE);
        }
        detailsId = -1;
        if (details == null) {
            return false;
        }
        FragmentManager fm = fragmentManager();
        if (fm != null) {
            fm.beginTransaction().remove(details).commitAllowingStateLoss();
        }
        refreshAll();
        return true;
    }

    //-------------------------------------
    //	Screen
    //-------------------------------------

    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 60:    // RM_NOTIFICATIONS_CHANGED
            case 78:    // RM_UCB_MSG_CHANGED
            case 79:    // RM_UCB_ONE_MSG_STATUS_CHANGED
            case 80:    // RM_UCB_NOTIFICATIONS_RELOADED
                refreshAll();
                break;
            default:
                break;
        }
        return false;
    }

    /** Back: closes the open notification, else returns to the page shown before; false when nothing is left. */
    public boolean onBackPressed() {
        if (closeDetails()) {
            return true;
        }
        if (pagerHistory.size() > 1) {
            pagerHistory.remove(pagerHistory.size() - 1);
            int previous = pagerHistory.remove(pagerHistory.size() - 1);
            selectPage(previous);
            return true;
        }
        return false;
    }

    public void onPagerRefreshed() {
        refreshAll();
    }

    public void onConfigurationChanged() {
        updateTabMode();
        refreshAll();
    }

    /** A new start of the screen: the page and the notification it asks for. */
    public void onNewIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String type = ExtrasHelper.getStringExtraOrDefault(intent, EXTRA_TYPE, "");
        if (!StringUtils.isEmpty(type)) {
            selectPage(pageOf(type));
        }
        int id = ExtrasHelper.getIntExtraOrDefault(intent, EXTRA_ID, -1);
        if (id >= 0) {
            showDetails(id);
        } else {
            refreshAll();
        }
    }

    public void saveState(Bundle state) {
        ExtrasHelper.putStringValue(state, EXTRA_TYPE, StringUtils.valueOrDefault(notificationType, ""));
        ExtrasHelper.putStringValue(state, EXTRA_PAGER_HISTORY, historyText());
    }

    public String getDebugInfo() {
        return String.format("type=%s history=%s details=%d pages=%d", notificationType, historyText(), detailsId,
                pages.size());
    }

    private void parseHistory(String text) {
        pagerHistory.clear();
        if (StringUtils.isEmpty(text)) {
            return;
        }
        for (String part : text.split(",")) {
            int page = StringUtils.parseInt(part.trim(), -1);
            if (page >= 0 && page < PAGE_TYPES.length) {
                pagerHistory.add(page);
            }
        }
    }

    private String historyText() {
        StringBuilder sb = new StringBuilder();
        for (Integer page : pagerHistory) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(page);
        }
        return sb.toString();
    }
}
