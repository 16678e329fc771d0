package app.messages;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.contacts.Element;
import app.forum.ForumCache;
import app.forum.HistoryLoader;
import app.io.StringUtils;
import app.ui.Log2;
import app.ui.PopupMenuHelper;
import app.ui.SubscribeHelper;

import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.ManageForumsActivity;
import ru.talvovan.app_288000025839.R;

/**
 * The feeds section of the main screen: the channels (forums' catalog 9) the user follows, with their latest post
 * and unread counts from {@link ForumCache}; a tap opens the channel, the row menu joins, leaves or unsubscribes.
 */
public class ChannelsFragment extends MainSectionFragment {

    private static final String TAG = "ChannelsFragment";

    /** Tab key of the feeds section of the main screen ("feeds" in app links). */
    public static final String FEEDS_TAB_KEY = "main:feeds";

    /** The rows: the channels (elements) followed. */
    final List<Object> items = new ArrayList<Object>();
    ChannelsAdapter adapter;

    public ChannelsFragment() {
        super(FEEDS_TAB_KEY, "channelsFragment");
    }

    public static ChannelsFragment newInstance() {
        return withTabName(new ChannelsFragment());
    }

    public static String getFeedsTabKey() {
        return FEEDS_TAB_KEY;
    }

    //-------------------------------------
    //	Subscriptions
    //-------------------------------------

    /** Whether the subscribe option subscribes (ElementTabsController's reading): the user does not follow it yet. */
    public static boolean isSubscribed(Element element) {
        return !HistoryLoader.isInGroup(element);
    }

    /** The channels the user follows, those with the latest posts first. */
    public static ArrayList<Element> loadSubscribedChannels() {
        ArrayList<Element> result = new ArrayList<Element>(HistoryLoader.loadGroups());
        Collections.sort(result, new Comparator<Element>() {
            @Override
            public int compare(Element a, Element b) {
                int da = latestDate(a);
                int db = latestDate(b);
                if (da != db) return da > db ? -1 : 1;
                return Element.getSortName(a).compareToIgnoreCase(Element.getSortName(b));
            }
        });
        return result;
    }

    private static int latestDate(Element channel) {
        ForumCache.PostPreview pp = ForumCache.getPostPreview(channel);
        return pp != null ? pp.date : 0;
    }

    //-------------------------------------
    //	Lifecycle
    //-------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflateSection(inflater, container, R.layout.channels_fragment_layout, R.id.channelsListView,
                R.id.channelsEmptyLayout);
        Button findButton = (Button) root.findViewById(R.id.channelsFindButton);
        adapter = new ChannelsAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openChannel(adapter.getElement(position));
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showChannelMenu(adapter.getElement(position), view);
                return true;
            }
        });
        findButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null) return;
                BaseActivity.startActivityLogged(getActivity(), new Intent(getActivity(), ManageForumsActivity.class), "feeds:find");
            }
        });
        notifyHost("create");
        return root;
    }

    @Override
    public String getScreenName() {
        return FEEDS_TAB_KEY;
    }

    @Override
    public String describe() {
        return "ChannelsFragment";
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) {
            return true;
        }
        switch (msg.what) {
            case 1:     // CATALOGS_LOADED
            case 3:     // CATALOG_CHANGED: links of the user
            case 76:    // RM_FORUM_READ_INFO
            case 96:    // RM_PINNED_FORUMS_CHANGED
            case 99:    // RM_FORUM_MESSAGES_CHANGED
            case 106:   // RM_FORUM_MESSAGE_SEND_MODIFY_DONE
            case 155:   // RM_FORUM_ENTITY_ENTRY_ACTION_COMPLETED
            case 163:   // RM_FORUM_READING_SCHEME_CHANGED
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

    /** Reads the followed channels again and shows them, or the empty state. */
    @Override
    public void reload() {
        ArrayList<Element> channels = loadSubscribedChannels();
        items.clear();
        items.addAll(channels);
        showRows(adapter, items.isEmpty());
    }

    private void openChannel(Element channel) {
        BaseActivity activity = getMainActivity();
        if (channel == null || activity == null) return;
        BaseActivity.openForum(activity, channel);
    }

    /** The row menu: open, info, join or leave, unsubscribe. */
    private void showChannelMenu(final Element channel, View anchor) {
        final BaseActivity activity = getMainActivity();
        if (channel == null || activity == null || anchor == null) return;
        ArrayList<PopupMenuHelper.MenuItem2> menuItems = new ArrayList<PopupMenuHelper.MenuItem2>();
        menuItems.add(new PopupMenuHelper.MenuItem2("@drawable;vmg_empty;vmg_forums_white",
                getString(R.string.channels_action_open), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openChannel(channel);
                    }
                }));
        menuItems.add(new PopupMenuHelper.MenuItem2("@drawable;vmg_empty;vmg_context_menu_info",
                getString(R.string.channels_action_info), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BaseActivity.showUserInfo(activity, channel);
                    }
                }));
        boolean member = HistoryLoader.isMember(channel);
        menuItems.add(new PopupMenuHelper.MenuItem2("@drawable;vmg_empty",
                getString(member ? R.string.channels_action_leave : R.string.channels_action_join),
                new ChannelActionClickListener(this, channel,
                        getString(member ? R.string.channels_action_leave : R.string.channels_action_join), !member)));
        menuItems.add(new PopupMenuHelper.MenuItem2("@drawable;vmg_empty;vmg_context_menu_delete",
                getString(R.string.channels_action_unsubscribe), new ChannelSubscribeClickListener(this, channel)));
        Point p = activity.getScreenSize();
        PopupMenuHelper.showMenu(menuItems, activity, anchor, p.x, p.y, activity.getTopInset(), activity.getBottomInset(), false);
    }

    //-------------------------------------
    //	Join / leave
    //-------------------------------------

    /**
     * Joins or leaves a channel on the server (join_talvovan_entity_url), keeping or dropping the subscription;
     * the catalog brings the changed links, the screens are told with RM_FORUM_ENTITY_ENTRY_ACTION_COMPLETED.
     */
    class ChannelSubscribeTask extends SubscribeHelper.MembershipTask {

        ChannelSubscribeTask(Element element, boolean join, boolean subscribe) {
            super(element, element != null ? SubscribeHelper.getJoinUrl(element, join, subscribe) : null, join, subscribe,
                    ChannelsFragment.this.getActivity(), null, null, null, true);
        }

        @Override
        protected void onFinished(String error) {
            reload();
        }
    }

    //-------------------------------------
    //	List
    //-------------------------------------

    private static final class RowViews {
        ImageView avatar;
        TextView name;
        TextView date;
        TextView text;
        TextView unread;
        TextView fresh;
        ImageView menu;
    }

    class ChannelsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return position >= 0 && position < items.size() ? items.get(position) : null;
        }

        Element getElement(int position) {
            Object item = getItem(position);
            return item instanceof Element ? (Element) item : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            final RowViews row;
            if (view == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.channels_item_layout, parent, false);
                row = new RowViews();
                row.avatar = (ImageView) view.findViewById(R.id.channelsItemAvatar);
                row.name = (TextView) view.findViewById(R.id.channelsItemName);
                row.date = (TextView) view.findViewById(R.id.channelsItemDate);
                row.text = (TextView) view.findViewById(R.id.channelsItemText);
                row.unread = (TextView) view.findViewById(R.id.channelsItemUnread);
                row.fresh = (TextView) view.findViewById(R.id.channelsItemNew);
                row.menu = (ImageView) view.findViewById(R.id.channelsItemMenu);
                view.setTag(row);
            } else {
                row = (RowViews) view.getTag();
            }
            final Element channel = getElement(position);
            if (channel == null) return view;

            Drawable avatar = null;
            try {
                avatar = Element.createDrawable(channel);
            } catch (Exception e) {
                Log2.warn(TAG, "avatar of " + channel.getKey() + ": " + e.getMessage());
            }
            row.avatar.setImageDrawable(avatar);
            row.avatar.setVisibility(avatar != null ? View.VISIBLE : View.INVISIBLE);

            int unread = ForumCache.getUnreadCount(channel);
            int fresh = ForumCache.getNewCount(channel);
            row.name.setText(channel.getDisplayName());
            row.name.setTypeface(null, unread > 0 ? Typeface.BOLD : Typeface.NORMAL);

            ForumCache.PostPreview pp = ForumCache.getPostPreview(channel);
            String preview = "";
            if (pp != null) {
                preview = StringUtils.toPlainText(StringUtils.isEmpty(pp.subject) ? pp.content : pp.subject);
            }
            row.text.setText(preview.replace('\n', ' '));
            row.date.setText(pp != null ? StringUtils.formatDate(pp.date, true) : "");

            // unread messages, and among them the new ones (important, or addressed to the user)
            row.unread.setText(String.valueOf(unread));
            row.unread.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
            row.fresh.setText(String.valueOf(fresh));
            row.fresh.setVisibility(fresh > 0 ? View.VISIBLE : View.GONE);

            row.menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showChannelMenu(channel, v);
                }
            });
            return view;
        }
    }
}
