package app.messages;

import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import app.contacts.CatalogManager;
import app.contacts.Element;
import app.db.Database;
import app.db.SqlUtils;
import app.io.StringUtils;
import app.ui.Log2;

import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.R;

/**
 * The dialogs section of the main screen: one row per user the user has personal messages with (the latest
 * message and the unread count, from MSGS and the pushed MSG_PUSH); a tap opens the messages with that user.
 */
public class MessagesHistoryFragment extends MainSectionFragment {

    private static final String TAG = "MessagesHistory";

    // catalog of users
    private static final int USERS_CATALOG = 2;

    private final ArrayList<DialogItem> dialogs = new ArrayList<DialogItem>();
    private DialogsAdapter adapter;

    public MessagesHistoryFragment() {
        super(ChatUtils.getDialogsTabKey(), "messagesHistoryFragment");
    }

    public static MessagesHistoryFragment newInstance() {
        return withTabName(new MessagesHistoryFragment());
    }

    //-------------------------------------
    //	Lifecycle
    //-------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflateSection(inflater, container, R.layout.messages_history_fragment_layout,
                R.id.messagesHistoryListView, R.id.messagesHistoryEmptyLayout);
        adapter = new DialogsAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openDialog(adapter.getItem(position));
            }
        });
        notifyHost("create");
        return root;
    }

    @Override
    public String getScreenName() {
        return ChatUtils.getDialogsTabKey();
    }

    @Override
    public String describe() {
        return "MessagesHistoryFragment";
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) {
            return true;
        }
        switch (msg.what) {
            case 1:     // CATALOGS_LOADED: names of the users
            case 3:     // CATALOG_CHANGED
            case 56:    // RM_MESSAGES_CHANGED
            case 60:    // RM_NOTIFICATIONS_CHANGED: pushed messages
            case 101:   // RM_SENDING_MESSAGES_CHANGED
            case 105:   // RM_USER_MESSAGE_SEND_DONE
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

    /** A conversation: the other user, the latest message and the number of incoming messages not read. */
    public static class DialogItem {
        public final int userId;
        public String userName = "";
        public String text = "";
        public int date;
        public int unreadCount;

        public DialogItem(int userId) {
            this.userId = userId;
        }

        public Element getUser() {
            return CatalogManager.getElement(userId, USERS_CATALOG);
        }

        /** The user's name from the catalog, else the name the push carried, else the id. */
        public String getTitle() {
            Element user = getUser();
            if (user != null && !user.isAnonymous()) {
                return user.getDisplayName();
            }
            return StringUtils.isEmpty(userName) ? String.valueOf(userId) : userName;
        }
    }

    /** The user's conversations, the latest first. */
    public static ArrayList<DialogItem> loadDialogs() {
        HashMap<Integer, DialogItem> byUser = new HashMap<Integer, DialogItem>();
        // stored messages: the latest of each user (deleted ones have status 3)
        Cursor cur = null;
        try {
            cur = Database.query(SqlUtils.Msgs.selectLatestPerUser());
            if (cur != null && cur.moveToFirst()) {
                do {
                    int userId = cur.getInt(2);
                    if (userId <= 0) continue;
                    DialogItem item = new DialogItem(userId);
                    item.date = cur.getInt(3);
                    item.text = StringUtils.orDefault(cur.getString(7), "");
                    byUser.put(userId, item);
                } while (cur.moveToNext());
            }
        } catch (Exception e) {
            Log2.error(TAG, "loadDialogs messages", e);
        } finally {
            if (cur != null) cur.close();
        }
        // pushed messages not loaded yet: newer than the stored ones, or from users with none stored
        cur = null;
        try {
            cur = Database.query(SqlUtils.MsgPush.selectLatestPerUser());
            if (cur != null && cur.moveToFirst()) {
                do {
                    int userId = cur.getInt(2);
                    if (userId <= 0) continue;
                    DialogItem item = byUser.get(userId);
                    if (item == null) {
                        item = new DialogItem(userId);
                        byUser.put(userId, item);
                    }
                    int date = cur.getInt(3);
                    if (date > item.date) {
                        item.date = date;
                        item.text = StringUtils.orDefault(cur.getString(4), "");
                    }
                    item.userName = StringUtils.orDefault(cur.getString(5), "");
                } while (cur.moveToNext());
            }
        } catch (Exception e) {
            Log2.error(TAG, "loadDialogs pushes", e);
        } finally {
            if (cur != null) cur.close();
        }
        ArrayList<DialogItem> result = new ArrayList<DialogItem>(byUser.values());
        for (DialogItem item : result) {
            // announced by push but maybe not loaded yet: at least that many are unread
            int unread = countRows(SqlUtils.Msgs.selectUnreadForUser(item.userId));
            int pushed = countRows(SqlUtils.MsgPush.selectUnreadByUser(item.userId));
            item.unreadCount = Math.max(unread, pushed);
        }
        Collections.sort(result, new Comparator<DialogItem>() {
            @Override
            public int compare(DialogItem a, DialogItem b) {
                if (a.date != b.date) return a.date > b.date ? -1 : 1;
                return a.userId - b.userId;
            }
        });
        return result;
    }

    private static int countRows(String sql) {
        Cursor cur = null;
        try {
            cur = Database.query(sql);
            return cur != null ? cur.getCount() : 0;
        } catch (Exception e) {
            Log2.error(TAG, "countRows " + sql, e);
            return 0;
        } finally {
            if (cur != null) cur.close();
        }
    }

    /** Reads the conversations again and shows them, or the empty state. */
    @Override
    public void reload() {
        ArrayList<DialogItem> loaded = loadDialogs();
        dialogs.clear();
        dialogs.addAll(loaded);
        showRows(adapter, dialogs.isEmpty());
    }

    private void openDialog(DialogItem item) {
        BaseActivity activity = getMainActivity();
        if (item == null || activity == null) return;
        Log2.info(TAG, "open dialog with " + item.userId);
        BaseActivity.openMessages(activity, item.userId);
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
    }

    private class DialogsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return dialogs.size();
        }

        @Override
        public DialogItem getItem(int position) {
            return position >= 0 && position < dialogs.size() ? dialogs.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            DialogItem item = getItem(position);
            return item != null ? item.userId : position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            RowViews row;
            if (view == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.messages_history_item_layout, parent, false);
                row = new RowViews();
                row.avatar = (ImageView) view.findViewById(R.id.messagesHistoryItemAvatar);
                row.name = (TextView) view.findViewById(R.id.messagesHistoryItemName);
                row.date = (TextView) view.findViewById(R.id.messagesHistoryItemDate);
                row.text = (TextView) view.findViewById(R.id.messagesHistoryItemText);
                row.unread = (TextView) view.findViewById(R.id.messagesHistoryItemUnread);
                view.setTag(row);
            } else {
                row = (RowViews) view.getTag();
            }
            DialogItem item = getItem(position);
            if (item == null) return view;

            Drawable avatar = null;
            try {
                avatar = Element.createDrawable(item.getUser());
            } catch (Exception e) {
                Log2.warn(TAG, "avatar of " + item.userId + ": " + e.getMessage());
            }
            row.avatar.setImageDrawable(avatar);
            row.avatar.setVisibility(avatar != null ? View.VISIBLE : View.INVISIBLE);

            row.name.setText(item.getTitle());
            row.name.setTypeface(null, item.unreadCount > 0 ? Typeface.BOLD : Typeface.NORMAL);
            row.date.setText(StringUtils.formatDate(item.date, true));
            row.text.setText(StringUtils.toPlainText(item.text).replace('\n', ' '));
            row.unread.setText(String.valueOf(item.unreadCount));
            row.unread.setVisibility(item.unreadCount > 0 ? View.VISIBLE : View.GONE);
            return view;
        }
    }
}
