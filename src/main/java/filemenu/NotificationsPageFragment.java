package filemenu;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import app.ui.TextSizeHelper;

import ru.talvovan.app_288000025839.R;
import ru.talvovan.app_288000025839.TalvovanNotificationsActivity;

/**
 * One page of the notifications screen: the notifications of one kind, newest first; a tap opens one.
 */
public class NotificationsPageFragment extends Fragment {

    private static final String ARG_TYPE = "talvovan_notification_type";

    private String type = BizonNotificationsFragmentRepresentationController.TYPE_ALL;
    private final ArrayList<BizonNotificationsFragmentRepresentationController.Notification> items =
            new ArrayList<BizonNotificationsFragmentRepresentationController.Notification>();
    private RowsAdapter adapter;
    private ListView listView;
    private TextView emptyText;

    public static NotificationsPageFragment newInstance(String type) {
        NotificationsPageFragment fragment = new NotificationsPageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    public String getType() {
        return type;
    }

    private BizonNotificationsFragmentRepresentationController controller() {
        if (getActivity() instanceof TalvovanNotificationsActivity) {
            return ((TalvovanNotificationsActivity) getActivity()).representationController;
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null && args.getString(ARG_TYPE) != null) {
            type = args.getString(ARG_TYPE);
        }
        View root = inflater.inflate(R.layout.talvovan_notifications_page_layout, container, false);
        listView = (ListView) root.findViewById(R.id.talvovanNotificationsPageListView);
        emptyText = (TextView) root.findViewById(R.id.talvovanNotificationsPageEmptyText);
        TextSizeHelper.applyFontRecursive(emptyText, getActivity());
        TextSizeHelper.applyMediumTextSize(emptyText);
        adapter = new RowsAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BizonNotificationsFragmentRepresentationController controller = controller();
                if (controller != null && position >= 0 && position < items.size()) {
                    controller.openNotification(items.get(position));
                }
            }
        });
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        BizonNotificationsFragmentRepresentationController controller = controller();
        if (controller != null) {
            controller.registerPage(this);
        }
        reload();
    }

    @Override
    public void onStop() {
        BizonNotificationsFragmentRepresentationController controller = controller();
        if (controller != null) {
            controller.unregisterPage(this);
        }
        super.onStop();
    }

    /** Reads the page's notifications again. */
    public void reload() {
        items.clear();
        items.addAll(BizonNotificationsFragmentRepresentationController.loadNotifications(type));
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (emptyText != null && listView != null) {
            boolean empty = items.isEmpty();
            emptyText.setText(String.format("Нет уведомлений «%s»", type));
            emptyText.setVisibility(empty ? View.VISIBLE : View.GONE);
            listView.setVisibility(empty ? View.GONE : View.VISIBLE);
        }
    }

    private static final class RowHolder {
        TextView dateText;
        TextView statusText;
        TextView bodyText;
        TextView senderText;
    }

    private final class RowsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).id;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            RowHolder holder;
            if (view == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.talvovan_notification_item_layout, parent, false);
                holder = new RowHolder();
                holder.dateText = (TextView) view.findViewById(R.id.talvovanNotificationItemDate);
                holder.statusText = (TextView) view.findViewById(R.id.talvovanNotificationItemStatus);
                holder.bodyText = (TextView) view.findViewById(R.id.talvovanNotificationItemText);
                holder.senderText = (TextView) view.findViewById(R.id.talvovanNotificationItemSender);
                TextSizeHelper.applyFontRecursive(view, parent.getContext());
                TextSizeHelper.applySmallTextSize(holder.dateText);
                TextSizeHelper.applySmallTextSize(holder.statusText);
                TextSizeHelper.applyMediumTextSize(holder.bodyText);
                TextSizeHelper.applySmallTextSize(holder.senderText);
                view.setTag(holder);
            } else {
                holder = (RowHolder) view.getTag();
            }
            BizonNotificationsFragmentRepresentationController.Notification n = items.get(position);
            holder.dateText.setText(n.getDateText());
            holder.statusText.setText(n.getStatusText());
            holder.bodyText.setText(n.text);
            holder.bodyText.setTypeface(null, n.status == BizonNotificationsFragmentRepresentationController.STATUS_NEW
                    ? Typeface.BOLD : Typeface.NORMAL);
            String sender = n.getSenderName();
            holder.senderText.setText(sender);
            holder.senderText.setVisibility(sender.length() > 0 ? View.VISIBLE : View.GONE);
            return view;
        }
    }
}
