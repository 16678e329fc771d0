/*
 * Shows the blacklisted users in a ListView, with an empty-state view, a clear-all row and a popup
 * menu for each user. The owner constructs it with the activity and then calls bindViews, which
 * stores the views and runs setupViews to load the list, build the adapter and style the controls.
 * refreshItems fills the items list from UserUtils.blacklistIds through CatalogManager and refills
 * it in place on resume and on message code 153; updateVisibility then switches between the list
 * and the empty view. The removal actions do not refresh the list themselves; it changes on the
 * next refresh.
 */
package app.filemenu;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import app.contacts.CatalogManager;
import app.contacts.CategoryRef;
import app.contacts.Element;
import app.io.StringUtils;
import app.job.Session;
import app.menu.BlacklistAdapter;
import app.ui.WebErrorUtils;
import app.ui.ListViewHelper;
import app.ui.PopupMenuHelper;
import app.ui.PopupMenuHelper.MenuItem2;
import app.ui.ResourceUtils;
import app.ui.TextSizeHelper;

import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.DialogActivity;
import ru.talvovan.app_288000025839.R;
import ru.talvovan.app_288000025839.utils.ConfirmDialog;
import ru.talvovan.app_288000025839.utils.ConfirmDialog.ConfirmCallback;
import ru.talvovan.app_288000025839.utils.UserUtils;

public class UserListPanel {
    private BlacklistAdapter adapter;
    private LinearLayout clearContainer;
    private TextView clearButton;
    private BaseActivity activity;
    private LinearLayout emptyView;
    private LinearLayout footerContainer;
    /**
     * Given to the adapter in setupViews, then cleared and refilled in place by refreshItems; the
     * field itself is never reassigned.
     */
    private ArrayList<Element> items = new ArrayList<Element>();
    private ListView listView;
    private LinearLayout listContainer;
    private TextView titleView;

    public void onStart() {
    }


    /**
     * Reloads the list each time the host resumes, posting the change to the UI thread.
     */
    public void onResume() {
        refreshItems(true);
    }

    public void onPause() {

    }

    public void onStop() {
    }

    /**
     * Codes 3 and 86 only redraw the existing rows, while 153 reloads the blacklist; false is
     * returned on every path.
     */
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 3:
            case 86:
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return false;
            case 153:
                refreshItems(true);
                break;
        }

        return false;
    }

    /**
     * Builds the new list separately first, from a copy of blacklistIds, so later changes to that
     * collection do not affect this pass; null ids are skipped.
     */
    private void refreshItems(boolean updateUI) {

        ArrayList<Element> users = new ArrayList<Element>();
        ArrayList<Integer> ids = new ArrayList<Integer>();
        if (UserUtils.blacklistIds != null) {
            ids.addAll(UserUtils.blacklistIds);
        }
        if (ids.size() > 0) {
            for (Integer id : ids) {
                if (id != null) {
                    users.add(CatalogManager.getElement(id, 2));
                }
            }
        }

        // With updateUI, replacing items, notifying the adapter and updating visibility all run
        // together in one Runnable through runOnUi. setupViews passes false because the adapter
        // does not exist yet at that point.
        if (updateUI) {

            BaseActivity.runOnUi(activity, new Runnable() {

                @Override
                public void run() {
                    items.clear();
                    items.addAll(users);
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    updateVisibility();

                }
            });
        } else {
            items.clear();
            items.addAll(users);
            updateVisibility();
        }
    }

    /**
     * notEmpty controls the empty view and the list. The clear-all row needs at least two entries,
     * so it stays hidden when there is exactly one user. Each view may be null.
     */
    private void updateVisibility() {
        final boolean notEmpty = items.size() > 0;
        final boolean hasItems = items.size() > 1;
        if (emptyView != null) {
            emptyView.setVisibility(notEmpty ? View.GONE : View.VISIBLE);
        }

        if (clearContainer != null) {
            clearContainer.setVisibility(hasItems ? View.VISIBLE : View.GONE);
        }

        if (listContainer != null) {
            listContainer.setVisibility(notEmpty ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Order matters: items are loaded before the adapter is built, so the first bind already has
     * rows, and updateVisibility runs last, after every view is set up.
     */
    private void setupViews() {

        refreshItems(false);
		// The adapter gets three click handlers. Each returns early for a view without a tag and
		// acts only when the tag has the expected type; the first two also require
		// isUserAuthorized.
		adapter = new BlacklistAdapter(activity, items, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                 if (v ==null) {
                     return;
                 }
                if (v.getTag() == null) {
                    return;
                }
				// A row tagged with an Element opens that user's profile.
				if (v.getTag() instanceof Element) {
                    if (BaseActivity.isUserAuthorized(activity)) {

                        BaseActivity.showUserInfo(activity,(Element) v.getTag());
                    }
				}

			}
		}, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                 if (v ==null) {
                     return;
                 }

                if (v.getTag() == null) {
                    return;
                }
				// A CategoryRef tag supplies the user id for the messages screen.
				if (v.getTag() instanceof CategoryRef) {
                    if (BaseActivity.isUserAuthorized(activity)) {

                        BaseActivity.openMessages(activity,((CategoryRef) v.getTag()).getId());
                    }
				}

			}
		}, new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                 if (v ==null) {
                     return;
                 }

                if (v.getTag() == null) {
                    return;
                }
                // Builds a popup menu for the user held in the CategoryRef tag.
                if (v.getTag() instanceof CategoryRef) {

                    final CategoryRef category = (CategoryRef)v.getTag();
                    final int userId = category.getId();

                    // This local list hides the items field; it holds menu entries, not users.
                    ArrayList<MenuItem2> items = new ArrayList<PopupMenuHelper.MenuItem2>();

                    // The removal entry appears only while the user is still blacklisted, and the
                    // count is checked again at click time because it may have changed while the
                    // menu was open.
                    if (UserUtils.getBlacklistCount(category.getId()) > 0) {
                        items.add(new MenuItem2("@drawable;vmg_empty;vmg_context_menu_black_list", "Убрать из черного списка", new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {

                                if (UserUtils.getBlacklistCount(category.getId()) > 0) {

                                    DialogActivity.showDialog(activity,
                                            new ConfirmDialog("\"Черный список\"", "Убрать пользователя из черного списка?", 2, -3),
                                            new ConfirmCallback() {

                                                @Override
                                                public void onResult(ConfirmDialog dialog, int action) {

                                                    // Only action code 2, the first code given to the
                                                    // dialog, removes the user; any other result leaves
                                                    // the blacklist as it is.
                                                    if (action == 2) {

                                                        UserUtils.setBlacklisted(category.getId(), false);

                                                    }
                                                }

                                            }, false);

                                }


                            }
                        }));
                    }
                    items.add(new MenuItem2("@drawable;vmg_empty;vmg_new_messages", StringUtils.getStringRes(R.string.action_messages_name), new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {

                            BaseActivity.openMessages(activity, category.getId());


                        }
                    }));

                    if (category.hasForum()) {
                        items.add(new MenuItem2("@drawable;vmg_empty;vmg_forums_white", StringUtils.getStringRes(R.string.action_show_user_forum), new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {

                                BaseActivity.openForum(activity, category);

                            }
                        }));
                    }


                    items.add(new MenuItem2("@drawable;vmg_empty;vmg_main_menu_item_marks_group", StringUtils.getStringRes(R.string.action_show_user_marks), new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {

                            BaseActivity.openMarks(activity, category, false);

                        }
                    }));

                    items.add(new MenuItem2("@drawable;vmg_empty;vmg_context_menu_info", StringUtils.getStringRes(R.string.action_show_user_info),new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {

                            BaseActivity.showUserInfo(activity, category);

                        }
                    }));

                    // There is no complaint entry for an id of 0 or below or for the current user;
                    // the click handler repeats the same check when tapped.
                    boolean canComplain = userId > 0 && userId != Session.getCurrentUserId();

                    if (canComplain) {

                        items.add(new MenuItem2("@drawable;vmg_empty;vmg_context_menu_complaint", StringUtils.getStringRes(R.string.action_user_complain), new OnClickListener() {

                            @Override
                            public void onClick(View arg0) {

                                if (userId > 0 && userId != Session.getCurrentUserId()) {

                                    UserUtils.openComplaint(activity, category, true, null, "ms_user");

                                }

                            }
                        }));

                    }

                    // The popup is placed using the full screen size and the activity's top and
                    // bottom insets.
                    Point size = activity.getScreenSize();

                    int width = size.x;
                    int height = size.y;

                    PopupMenuHelper.showMenu(items, activity, v, width, height, activity.getTopInset(), activity.getBottomInset(), false);

                }

            }
        });
        // Turns off transcript auto-scroll, keeps scrollbars visible and removes the dividers
        // between rows.
        if (listView != null) {

            listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
            listView.setScrollbarFadingEnabled(false);
            listView.setDivider(null);
            ListViewHelper.setupListView(listView, activity, true);
            listView.setAdapter(adapter);

        }
        if (clearButton != null) {
            {

                // The copy made through getConstantState().newDrawable().mutate() means the
                // recoloring affects only this button, not other users of the same drawable
                // resource.
                Drawable back = ResourceUtils.getDrawable(activity, R.drawable.create_talvovan_community_btn_more_rounded);
                if (back != null) {
                    Drawable newDrawable = back.getConstantState().newDrawable().mutate();
                    WebErrorUtils.setBackgroundSafe(clearButton, newDrawable);

                    // The second copy comes from the button's current background and is cast to
                    // GradientDrawable, so the resource must be a shape drawable for setColor to
                    // work.
                    newDrawable = clearButton.getBackground().getConstantState().newDrawable().mutate();
                    ((GradientDrawable) newDrawable).setColor(ResourceUtils.getColor(activity, R.color.talvovanNavigationColor));

                    WebErrorUtils.setBackgroundSafe(clearButton, newDrawable);
                }

                TextSizeHelper.applyFontRecursive(clearButton, activity);
                clearButton.setTextColor(Color.parseColor("#FFFFFF"));
                TextSizeHelper.applyTextSize(clearButton, FontSettings.getTextSize());
                clearButton.setTypeface(clearButton.getTypeface(), Typeface.BOLD);
            }
            // One handler serves both the button and the row around it, so a tap anywhere in the
            // row asks for confirmation before clearing the whole blacklist.
            OnClickListener onClearClick = new OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    DialogActivity.showDialog(activity,
                            new ConfirmDialog("\"Черный список\"", "Убрать всех пользователей из черного списка?", 2, -3),
                            new ConfirmCallback() {

                                @Override
                                public void onResult(ConfirmDialog dialog, int action) {

                                    if (action == 2) {

                                        UserUtils.clearBlacklist();


                                    }
                                }

                            }, false);
                }
            };

            clearButton.setOnClickListener(onClearClick);

            if (clearContainer != null) {
                clearContainer.setOnClickListener(onClearClick);
            }
            // 5dp in pixels gives padding of 20dp on the left and right and 5dp on top and bottom,
            // e.g. 40 and 10 pixels at a density of 2.
            int px = TextSizeHelper.dpToPx(5.0F, activity);
            clearButton.setPadding(px * 4, px, px * 4, px);
        }
        // Stays 0 when there is no title view, so the footer gets no padding.
        int textPadding = 0;


        if (titleView != null) {

            TextSizeHelper.applyFontRecursive(titleView, activity);
            TextSizeHelper.applyTextSize(titleView, FontSettings.getTextSize());
            titleView.setIncludeFontPadding(false);
            TextSizeHelper.setDefaultPadding(titleView,activity);
            // The title's text size in pixels, after the font settings above, becomes the footer
            // padding on all four sides.
            textPadding = (int) titleView.getTextSize();
        }
        if (footerContainer != null) {
            footerContainer.setPadding(textPadding, textPadding, textPadding, textPadding);
            footerContainer.setBackground(null);
        }
        updateVisibility();

    }

    /**
     * Stores the inflated views and configures them at once; any of them may be null and is then
     * skipped. Each call builds a new adapter and applies the styling again.
     */
    public void bindViews(LinearLayout listContainer, LinearLayout clearContainer, TextView clearButton, ListView listView, LinearLayout emptyView, LinearLayout footerContainer, TextView titleView) {
        this.listContainer = listContainer;
        this.clearContainer = clearContainer;
        this.clearButton = clearButton;
        this.listView = listView;
        this.emptyView = emptyView;
        this.footerContainer = footerContainer;
        this.titleView = titleView;
        setupViews();

    }

    /**
     * Only stores the activity; nothing is loaded until bindViews.
     */
    public UserListPanel(BaseActivity activity) {
        this.activity = activity;
    }

}
