package app.menu;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import app.filemenu.FontSettings;
import app.ui.TextSizeHelper;

import ru.talvovan.app_288000025839.R;

/**
 * List of the users to invite (InviteUsersToTalvovanCommunityActivity): each e-mail or id, the result of its
 * invitation once sent ("true" / "false" in results) and a remove button whose tag is the user.
 */
public class UserListAdapter extends BaseAdapter {

    private final Activity activity;
    private final List<String> users;
    private final HashMap<String, String> results;
    private final View.OnClickListener removeListener;

    public UserListAdapter(Activity activity, List<String> users, HashMap<String, String> results,
                           View.OnClickListener removeListener) {
        this.activity = activity;
        this.users = users;
        this.results = results;
        this.removeListener = removeListener;
    }

    @Override
    public int getCount() {
        return users != null ? users.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        if (users == null || position < 0 || position >= users.size()) return null;
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private static final class Holder {
        TextView name;
        TextView status;
        ImageView remove;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Holder holder;
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.user_list_item_layout, parent, false);
            holder = new Holder();
            holder.name = (TextView) view.findViewById(R.id.userListItemName);
            holder.status = (TextView) view.findViewById(R.id.userListItemStatus);
            holder.remove = (ImageView) view.findViewById(R.id.userListItemRemove);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }
        String user = (String) getItem(position);
        if (user == null) return view;

        TextSizeHelper.applyTextSize(holder.name, FontSettings.getNameSize());
        holder.name.setText(user);

        // the result of the invitation: none before sending
        String result = null;
        if (results != null) {
            synchronized (results) {
                result = results.get(user);
            }
        }
        if (result == null) {
            holder.status.setVisibility(View.GONE);
        } else {
            boolean sent = "true".equals(result);
            holder.status.setVisibility(View.VISIBLE);
            holder.status.setText(sent ? R.string.user_list_invite_sent : R.string.user_list_invite_failed);
            holder.status.setTextColor(sent ? Color.parseColor("#00B300") : Color.parseColor("#E53935"));
            TextSizeHelper.applyTextSize(holder.status, FontSettings.getCompanySize());
        }

        holder.remove.setTag(user);
        holder.remove.setOnClickListener(removeListener);
        return view;
    }
}
