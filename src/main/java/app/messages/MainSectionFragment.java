package app.messages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.io.StringUtils;

import ru.talvovan.app_288000025839.ContactsMainMenuActivity;

/**
 * A list section of the main screen (dialogs, feeds, apps): its list or, without rows, its empty state; the main
 * screen is told of its creation, start and resume under the section's tab name, and each resume reads the rows again.
 */
public abstract class MainSectionFragment extends BaseMarksFragment {

    protected String tabName;
    protected ListView listView;
    protected LinearLayout emptyLayout;

    // the section's events are "<eventPrefix>_create", "_start", "_resume"
    private final String eventPrefix;

    protected MainSectionFragment(String tabName, String eventPrefix) {
        this.tabName = tabName;
        this.eventPrefix = eventPrefix;
    }

    /** The fragment with its tab name in its arguments. */
    protected static <T extends MainSectionFragment> T withTabName(T fragment) {
        Bundle args = new Bundle();
        args.putString("tab_name", fragment.tabName);
        fragment.setArguments(args);
        return fragment;
    }

    /** Reads the rows again and shows them, or the empty state. */
    public abstract void reload();

    /** Inflates the section's layout and finds its list and empty state; the arguments may name another tab. */
    protected View inflateSection(LayoutInflater inflater, ViewGroup container, int layoutId, int listId, int emptyId) {
        Bundle args = getArguments();
        if (args != null) {
            tabName = StringUtils.orDefault(args.getString("tab_name"), tabName);
        }
        View root = inflater.inflate(layoutId, container, false);
        listView = (ListView) root.findViewById(listId);
        emptyLayout = (LinearLayout) root.findViewById(emptyId);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        notifyHost("start");
    }

    @Override
    public void onResume() {
        super.onResume();
        notifyHost("resume");
        reload();
    }

    @Override
    public void onDestroyView() {
        listView = null;
        emptyLayout = null;
        super.onDestroyView();
    }

    protected void notifyHost(String event) {
        if (getActivity() instanceof ContactsMainMenuActivity) {
            ((ContactsMainMenuActivity) getActivity()).notifyTabEvent(tabName, eventPrefix + "_" + event);
        }
    }

    /** Shows the adapter's rows again, or the empty state when there are none. */
    protected void showRows(BaseAdapter adapter, boolean empty) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (listView != null && emptyLayout != null) {
            listView.setVisibility(empty ? View.GONE : View.VISIBLE);
            emptyLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
        }
    }
}
