/*
 * Shows the blacklist screen: onCreate inflates the layout, looks up seven views and hands them to
 * a UserListPanel. The panel then receives the activity's start, resume, pause and stop callbacks
 * and any message the base class leaves unhandled. The panel is only assigned in onCreate, so each
 * forwarding method checks it for null and logs a warning in its place.
 */
package ru.talvovan.app_288000025839;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.filemenu.UserListPanel;

import app.ui.Log2;

public class BlacklistActivity extends BaseActivity implements
        View.OnClickListener {

    /**
     * Assigned once in onCreate and never cleared here; it is null only before onCreate runs,
     * which is why every forwarding method guards it.
     */
    private UserListPanel representationController;

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        setActionBarTitle("Черный список");
        setupNavigation();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class gets the first chance at each message; the panel only sees messages for
        // which the base returned false.
        boolean result= super.handleMessage(msg);
        if (result) {
            return result;
        }
        if (representationController != null) {
            return representationController.handleMessage(msg);
        } else {
            // With no panel an unhandled message falls through to return false, so the caller
            // treats it as not consumed.
            Log2.warn("blacklistRepresentationController", "handleMessage");
        }
        return false;
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = getInflater(this);
        // Inflated with no parent and installed as the whole content view before any lookups, so
        // the lookups below search only this tree.
        View content = inflater.inflate(R.layout.activity_blacklist, null);
        setContentView(content);
        // If the layout lacks one of these IDs, findViewById returns null and that null is handed
        // to bindViews as is.
        LinearLayout activityBlacklistMainLayout= (LinearLayout) content.findViewById(R.id.activityBlacklistMainLayout);
        LinearLayout activityBlacklistMainClearListLayout= (LinearLayout) content.findViewById(R.id.activityBlacklistMainClearListLayout);
        TextView activityBlacklistMainClearListCaptionText= (TextView) content.findViewById(R.id.activityBlacklistMainClearListCaptionText);
        ListView activityBlacklistUsersListView= (ListView) content.findViewById(R.id.activityBlacklistUsersListView);
        LinearLayout activityBlacklistNoUsersTotalLayout= (LinearLayout) content.findViewById(R.id.activityBlacklistNoUsersTotalLayout);
        LinearLayout activityBlacklistNoUsersCaptionLayout= (LinearLayout) content.findViewById(R.id.activityBlacklistNoUsersCaptionLayout);
        TextView activityBlacklistNoUsersCaptionText= (TextView) content.findViewById(R.id.activityBlacklistNoUsersCaptionText);

        // The panel is built only after all seven views are found, and bindViews takes them in
        // exactly this order.
        representationController = new UserListPanel(this);
        representationController.bindViews(
                activityBlacklistMainLayout,
                activityBlacklistMainClearListLayout,
                activityBlacklistMainClearListCaptionText,
                activityBlacklistUsersListView,
                activityBlacklistNoUsersTotalLayout,
                activityBlacklistNoUsersCaptionLayout,
                activityBlacklistNoUsersCaptionText
                );
    }

    @Override
    public void onPause() {
        // Each lifecycle override runs the activity's own handling first and only then forwards
        // the same event to the panel.
        super.onPause();
        if (representationController != null) {
            representationController.onPause();
        } else {
            Log2.warn("blacklistRepresentationController", "onPause");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (representationController != null) {
            representationController.onResume();
        } else {
            Log2.warn("blacklistRepresentationController", "onResume");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (representationController != null) {
            representationController.onStart();
        } else {
            Log2.warn("blacklistRepresentationController", "onStart");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (representationController != null) {
            representationController.onStop();
        } else {
            Log2.warn("blacklistRepresentationController", "onStop");
        }
    }

    @Override
    public void saveState(Bundle savedInstanceState) {
    }

    @Override
    public String getDebugInfo() {
        return "BlacklistActivity";
    }
}
