/*
 * Shows the contact list tab as an expandable list of contact groups, with an alarms panel and an
 * important-notifications panel above it, and reacts to app-wide messages by reloading the data or
 * repainting rows. Group data flows from GroupManager into the contacts list, which is handed to
 * ContactsAdapter and shown by the ExpandableListView; refreshContacts and invalidateContactsCache
 * refill that list in place. Which groups are collapsed is saved to PreferenceStore on pause and
 * stop, and reapplied on start, on resume and after each rebuilding refresh. Group context menus
 * start move jobs whose PacketJob is held in static soft references, so handleMessage can
 * recognise each job's completion and show a toast when it failed. initViews must run before the
 * list, the panels and the adapter exist, and several callbacks check those fields for null before
 * using them.
 */
package app.messages;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.filemenu.ElementTabsController;
import app.filemenu.FontSettings;

import app.contacts.CatalogManager;
import app.contacts.CategoryRef;
import app.contacts.ContactsSync;
import app.contacts.Element;
import app.contacts.GroupManager;

import app.db.AccessControl;
import app.db.Database;
import app.db.SqlUtils;

import app.job.AppLog;
import app.job.Job;
import app.job.PacketJob;

import app.io.Codec;
import app.io.StringUtils;

import app.menu.ContactsAdapter;
import app.menu.TabViewHolder;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import app.ui.ContactGroupEditor;
import app.ui.DialogFactory;
import app.ui.ExtrasHelper;
import app.ui.IconAnimations;
import app.ui.IndexChecks;
import app.ui.AlarmPanelUtils;
import app.ui.Log2;
import app.ui.MessageBus;
import app.ui.PopupMenuHelper;
import app.ui.PreferenceStore;
import app.ui.ResourceUtils;
import app.ui.RootPaths;
import app.ui.TextSizeHelper;
import app.ui.WebErrorUtils;

import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.TalvovanNotificationsActivity;
import ru.talvovan.app_288000025839.ContactsMainMenuActivity;
import ru.talvovan.app_288000025839.UsersCatalogActivity;

/**
 * Implements View.OnClickListener only for the test button wired up in initViews; list rows get
 * their own listeners through ContactsAdapter.
 */
public class ContactListFragment extends BaseMarksFragment implements View.OnClickListener {
	
	/**
	 * Static soft references to the latest delete and move jobs. Being static, they are shared by
	 * every instance of the fragment, and once the garbage collector clears one, handleMessage can
	 * no longer match that job's completion. The three package-visible ones can be assigned from
	 * other classes in app.messages; movedGroupRef is set only by the move items in
	 * showGroupContextMenu.
	 */
	static SoftReference<PacketJob> deletedGroupRef;
	static SoftReference<PacketJob> deletedContactRef;
	private static SoftReference<PacketJob> movedGroupRef;
	static SoftReference<PacketJob> movedContactRef;
	/**
	 * Groups in display order. This same list object is passed to the adapter, and
	 * invalidateContactsCache clears and refills it rather than replacing it. showGroupContextMenu
	 * and the group long-click listener also look up group indices here.
	 */
	private ArrayList<Element> contacts = new ArrayList<Element>();
	private ExpandableListView contactsListView;
	private ContactsAdapter contactsAdapter;
	/**
	 * Created lazily by invalidateContactsCache on first use; it is the source that contacts is
	 * copied from.
	 */
	private GroupManager contactsCache;
	private LinearLayout preloaderLayout;
	private ImageView preloaderImage;
	private LinearLayout alarmsLayout;
	private ImageView alarmImage;
	private TextView alarmCaption;
	/**
	 * Returned by AlarmPanelUtils.bindAlarmPanel and passed back in on the next call, so the alarm
	 * panel keeps one blink state across updates.
	 */
	private TabViewHolder alarmBlinkState;
	private RelativeLayout alarmAnimationLayout;
	private TextView alarmCountText;
	private LinearLayout notificationsLayout;
	private ImageView notificationsImage;
	private TextView notificationsCaption;
	/**
	 * Created once in updateImportantNotifications and reused; its views, key and payload are
	 * reassigned on every call.
	 */
	private TabViewHolder notificationsBlinkState;
	private RelativeLayout notificationsAnimationLayout;
	private TextView notificationsCountText;
	/**
	 * Makes initViews build views and listeners once per inflated layout; onCreateView resets it
	 * to false before initialising a freshly inflated layout.
	 */
	private boolean viewCreated = false;
	/**
	 * Taken from the arguments or saved state, empty when the key is absent; used as the tab
	 * identifier in notifyTabEvent calls and written back by saveState.
	 */
	private String tabName;
	/**
	 * Static, so one public-note dialog is tracked across all instances; showPublicNoteToast
	 * dismisses any previous one before building the next.
	 */
	private static Dialog toastDialog;
	
	/**
	 * Builds and shows the popup menu for a contact group at anchorView, and returns true only
	 * when the menu was shown. Null anchors, the group keyed -1000 and groups not found in
	 * contacts return false. Items are added in this order: an info section when the group links
	 * to a usable element, a move submenu when the group can move, then rename, add user, delete,
	 * new group, and the catalogue entry when that is enabled.
	 */
	private boolean showGroupContextMenu(final Element group, View anchorView) {
        if (anchorView == null) {
            return false;
        }
		// A group with key -1000 gets no context menu
		if (group.getId() == -1000) {
			return false;
		}
		
		// indexOf relies on Element equality; the index found here decides which move actions
		// appear below.
		int groupIndex = contacts.indexOf(group);
		if (groupIndex < 0) {
			return false;
		}

        Element groupContainer = null;

        // The info section needs a linked element with a catalog id or an id of at least 1, and
        // the link is dropped only when both are below 1. Example: catalogId 0 with id 42 keeps
        // the link; catalogId 0 with id 0 drops it, so hasInfo is false.
        boolean isGroup = group instanceof Element.ContactGroup;
        if (isGroup) {
            Element.ContactGroup cg = (Element.ContactGroup) group;
            groupContainer = cg.linked;
            if (groupContainer != null) {
                int containerStatusPacketId = groupContainer.getCatalogId();
                if (containerStatusPacketId < 1) {
                    int containerStatusDataPacketId = groupContainer.getId();
                    if (containerStatusDataPacketId < 1) {
                        groupContainer = null;
                    }
                }
            }
        }
        boolean hasInfo = groupContainer != null;

        ArrayList<PopupMenuHelper.MenuItem2> menuItems = new ArrayList<PopupMenuHelper.MenuItem2>();
        if (hasInfo) {
            String groupName2 = ElementTabsController.getElementTitle(groupContainer);
            // Copied into a final local so the anonymous listeners below can capture it.
            final Element groupContainer2 = groupContainer;
            menuItems.add(new PopupMenuHelper.MenuItem2(
                    "@drawable;vmg_empty;vmg_context_menu_info",
                    String.format("Информация о %s", groupName2),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View vv) {
                            if (groupContainer2 == null) {
                                return;
                            }
                            BaseActivity.showUserInfo((ContactsMainMenuActivity) getActivity(), groupContainer2);
                        }
                    }
            ));

            menuItems.add(new PopupMenuHelper.MenuItem2(
                    "@drawable;vmg_empty;vmg_forums_white",
                    String.format("Канал %s", groupName2),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View vv) {
                            if (groupContainer2 == null) {
                                return;
                            }
                            BaseActivity.openForum((ContactsMainMenuActivity) getActivity(), groupContainer2);
                        }
                    }
            ));

            menuItems.add(new PopupMenuHelper.MenuItem2(
                    "@drawable;vmg_empty;vmg_main_menu_item_marks_group",
                    String.format("Пометки к %s", groupName2),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View vv) {
                            if (groupContainer2 == null) {
                                return;
                            }
                            BaseActivity.openMarks((ContactsMainMenuActivity) getActivity(), groupContainer2, false);
                        }
                    }
            ));
            // The files item is added only when RootPaths reports it enabled, and it starts a new
            // visual group instead of drawing a divider.
            if (RootPaths.isEnabled()) {
                PopupMenuHelper.MenuItem2 miFiles = new PopupMenuHelper.MenuItem2(
                        "@drawable;vmg_empty;vmg_context_menu_common_files_lowered",
                        String.format("Файлы %s", groupName2),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View vv) {
                                if (groupContainer2 == null) {
                                    return;
                                }
                                BaseActivity.showUserFiles((ContactsMainMenuActivity) getActivity(), groupContainer2, 1, null, null);
                            }
                        }
                );
                miFiles.dividerAbove = false;
                miFiles.startsGroup = true;
                menuItems.add(miFiles);
            }

        }
        // The next item gets a divider only when the info section is absent
        boolean hasCaption = !hasInfo;

        // Move availability comes from the group's position. Index 0 never gets a move submenu,
        // and the to-start and higher items need index 2 or more. Example: index 1 shows the
        // submenu only when hasNextIndex reports a following group, and then offers just the lower
        // and end items; index 3 also offers the to-start and higher items.
        boolean canMoveUp = groupIndex != 0;
        boolean canMoveUpStep = groupIndex > 1;
        boolean canMoveDownStep = IndexChecks.hasNextIndex(groupIndex, contacts.size());
        boolean canMoveToEnd = IndexChecks.hasNextIndex(groupIndex, contacts.size());
        if (canMoveUp) {
            canMoveUp = canMoveUpStep || canMoveDownStep || canMoveToEnd;
        }

        if (canMoveUp) {
            // Collected here but shown only when miMove is clicked, which is why the list is
            // final.
            final ArrayList<PopupMenuHelper.MenuItem2> moveMenuItems = new ArrayList<PopupMenuHelper.MenuItem2>();
            if (canMoveUpStep) {
                final boolean canMoveUpStepF = canMoveUpStep;
                moveMenuItems.add(new PopupMenuHelper.MenuItem2(
                        "@drawable;vmg_empty",
                        StringUtils.getString(ru.talvovan.app_288000025839.R.string.action_move_item_to_list_start),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View vv) {
                                if (group == null) {
                                    return;
                                }
                                if (!canMoveUpStepF) {
                                    return;
                                }
                                // The two flags match the item labels as follows: (true, true) to
                                // the start, (true, false) one place higher, (false, false) one
                                // place lower, (false, true) to the end. A non-null job is stored
                                // in movedGroupRef so that handleMessage can report a failed move
                                // when the job completes.
                                PacketJob mCGPJ = ContactsSync.moveContactsGroup(group, true, true, getHandler(), null);
                                if (mCGPJ != null) {
                                    movedGroupRef = new SoftReference<PacketJob>(mCGPJ);
                                }
                            }
                        }

                ));
            }
            if (canMoveUpStep) {
                final boolean canMoveUpStepF = canMoveUpStep;
                moveMenuItems.add(new PopupMenuHelper.MenuItem2(
                        "@drawable;vmg_empty",
                        StringUtils.getString(ru.talvovan.app_288000025839.R.string.action_move_item_in_list_higher),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View vv) {
                                if (group == null) {
                                    return;
                                }
                                if (!canMoveUpStepF) {
                                    return;
                                }
                                PacketJob mCGPJ = ContactsSync.moveContactsGroup(group, true, false, getHandler(), null);
                                if (mCGPJ != null) {
                                    movedGroupRef = new SoftReference<PacketJob>(mCGPJ);
                                }
                            }
                        }

                ));
            }

            if (canMoveDownStep) {
                final boolean canMoveDownStepF = canMoveDownStep;
                moveMenuItems.add(new PopupMenuHelper.MenuItem2(
                        "@drawable;vmg_empty",
                        StringUtils.getString(ru.talvovan.app_288000025839.R.string.action_move_item_in_list_lower),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View vv) {
                                if (group == null) {
                                    return;
                                }
                                if (!canMoveDownStepF) {
                                    return;
                                }
                                PacketJob mCGPJ = ContactsSync.moveContactsGroup(group, false, false, getHandler(), null);
                                if (mCGPJ != null) {
                                    movedGroupRef = new SoftReference<PacketJob>(mCGPJ);
                                }
                            }
                        }

                ));
            }
            if (canMoveToEnd) {
                final boolean canMoveToEndF = canMoveToEnd;
                moveMenuItems.add(new PopupMenuHelper.MenuItem2(
                        "@drawable;vmg_empty",
                        StringUtils.getString(ru.talvovan.app_288000025839.R.string.action_move_item_to_list_end),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View vv) {
                                if (group == null) {
                                    return;
                                }
                                if (!canMoveToEndF) {
                                    return;
                                }
                                PacketJob mCGPJ = ContactsSync.moveContactsGroup(group, false, true, getHandler(), null);
                                if (mCGPJ != null) {
                                    movedGroupRef = new SoftReference<PacketJob>(mCGPJ);
                                }
                            }
                        }

                ));
            }
            PopupMenuHelper.MenuItem2 miMove = new PopupMenuHelper.MenuItem2(
                    "@drawable;vmg_empty",
                    StringUtils.getString(ru.talvovan.app_288000025839.R.string.action_move_contacts_group_in_list),
                    false,
                    false,
                    true,
                    false,
                    false,
                    false,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View vv) {
                            if (group == null) {
                                return;
                            }

                            if (vv == null) {
                                return;
                            }

                            // The click may come from the item's total layout or from a child
                            // inside it; a child is replaced by its parent, so the submenu is
                            // positioned against the whole item.
                            LinearLayout menuLayout = (LinearLayout) (vv.getId() != ru.talvovan.app_288000025839.R.id.contextMenuItemLayoutTotalLayout ? vv.getParent() : vv);
                            BaseActivity me = getMainActivity();

                            // Screen size and system insets bound where the submenu popup may be
                            // placed.
                            Point xy = me.getScreenSize();
                            int x = xy.x;
                            int y = xy.y;

                            PopupMenuHelper.showMenu(moveMenuItems, me, menuLayout, x, y, me.getTopInset(), me.getBottomInset(), true);
                        }
                    });
            // Without an info section hasCaption is still true, so the move item draws a divider;
            // after an info section it starts a new group instead. Setting hasCaption to true
            // afterwards makes the rename item draw a divider whenever a move item exists.
            miMove.startsGroup = !hasCaption;
            miMove.dividerAbove = hasCaption;
            menuItems.add(miMove);
            hasCaption = true;
        }
        PopupMenuHelper.MenuItem2 miRename = new PopupMenuHelper.MenuItem2(
                "@drawable;vmg_empty",
                StringUtils.getString(ru.talvovan.app_288000025839.R.string.action_rename_contact_group_name),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View vv) {
                        if (group == null) {
                            return;
                        }

                        ContactGroupEditor.showRenameDialog(
                                getMainActivity(),
                                group,
                                null
                        );
                    }
                }
        );
        // With no move item, rename makes the same divider-or-new-group choice from the info
        // section; with a move item it always draws a divider.
        miRename.dividerAbove = hasCaption;
        miRename.startsGroup = !hasCaption;
        menuItems.add(miRename);

        PopupMenuHelper.MenuItem2 miAddUser = new PopupMenuHelper.MenuItem2(
                "@drawable;vmg_empty",
                StringUtils.getString(ru.talvovan.app_288000025839.R.string.action_add_user_contact_to_group_name),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View vv) {
                        if (group == null) {
                            return;
                        }
                        BaseActivity me = getMainActivity();
                        // Adding a user needs a live activity that is a ContactsMainMenuActivity;
                        // in any other case the click does nothing.
                        if (BaseActivity.isActive(me)) {
                            if (me instanceof ContactsMainMenuActivity) {
                                ContactsMainMenuActivity cmma = (ContactsMainMenuActivity) me;
                                cmma.addUserToGroup(
                                        false,
                                        group
                                );
                            }
                        }
                    }
                }
        );
        miAddUser.dividerAbove = true;
        miAddUser.startsGroup = false;
        menuItems.add(miAddUser);

        // Deleting is delegated to GroupDeleteClickListener, which receives this fragment and the
        // group.
        PopupMenuHelper.MenuItem2 miDelete = new PopupMenuHelper.MenuItem2(
                "@drawable;vmg_empty;vmg_context_menu_delete",
                StringUtils.getString(ru.talvovan.app_288000025839.R.string.action_delete_contacts_group_name),
                new GroupDeleteClickListener(this, group)
        );
        miDelete.dividerAbove = true;
        miDelete.startsGroup = false;
        menuItems.add(miDelete);

        PopupMenuHelper.MenuItem2 miNewGroup = new PopupMenuHelper.MenuItem2(
                "@drawable;vmg_empty;vmg_plus_white",
                "Новая группа контактов",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View vv) {
                    }
                }
        );
        miNewGroup.dividerAbove = true;
        miNewGroup.startsGroup = false;
        menuItems.add(miNewGroup);

        if (AccessControl.isCatalogueEnabled()) {
            PopupMenuHelper.MenuItem2 userCatalogue = new PopupMenuHelper.MenuItem2(
                    "@drawable;vmg_empty;vmg_com_app_icon_inverted",
                    "Справочник и добавление контактов",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View vv) {
                            // Even when the catalogue item is shown, clicks while the catalogue is
                            // locked do nothing.
                            if (AccessControl.isCatalogueLocked()) {
                                return;
                            }
                            Intent i = new Intent((ContactsMainMenuActivity) getActivity(), UsersCatalogActivity.class);
                            BaseActivity.startActivityLogged((ContactsMainMenuActivity) getActivity(), i, "cmma:userCatalogueMenuItemClick>app_catalogue");
                        }
                    }
            );
            userCatalogue.dividerAbove = false;
            userCatalogue.startsGroup = true;
            menuItems.add(userCatalogue);
        }

        // The top-level menu is anchored at anchorView and bounded by the screen size and insets;
        // its last argument is false, where the move submenu passes true.
        BaseActivity me = getMainActivity();
        Point xy = me.getScreenSize();
        PopupMenuHelper.showMenu(menuItems, me, anchorView, xy.x, xy.y, me.getTopInset(), me.getBottomInset(), false);
		
        return true;
	}
	
	/**
	 * Constant key for this tab, also returned by getScreenName.
	 */
	public static String getTabKey() {
		return "main:contacts";
	}
	
	/**
	 * Rebuilds the group data while keeping the scroll position. It records the first visible row
	 * and its pixel offset from the list's top padding, reloads the cache and notifies the
	 * adapter. With rebuildContacts it then posts work through runForFragment that notifies again,
	 * reapplies the stored expansion and scrolls back. Example: first visible position 12 whose
	 * top sits 30 px above the padding yields setSelectionFromTop(12, -30).
	 */
	private void refreshContacts(boolean rebuildContacts, String note) {
		int firstVisibleIndex = -1;
		int pos = 0;
		View v;
		if (contactsListView != null) {
			v = contactsListView.getChildAt(0);
			if (v != null) {
				firstVisibleIndex = contactsListView.getFirstVisiblePosition();
				pos = v.getTop() - contactsListView.getPaddingTop();
			}
		}
		
		// When initViews calls this, the adapter and list are still null, so that call changes
		// nothing and the invalidateContactsCache call after it loads the data.
		if (contactsAdapter != null) {
            invalidateContactsCache("CLA.initCatalogs>" + StringUtils.orDefault(note, "(null)"));
			contactsAdapter.notifyDataSetChanged();
		}

		if (rebuildContacts) {
			final int firstVisibleIndex2 = firstVisibleIndex;
			final int pos2 = pos;
			BaseActivity.runForFragment(this, new Runnable() {
				@Override
				public void run() {
					if (contactsAdapter != null) {
						contactsAdapter.notifyDataSetChanged();
						restoreExpandedGroups();
					}
					// -1 means no child row existed when the position was captured, so the scroll
					// is not restored.
					if (firstVisibleIndex2 >= 0) {
						if (contactsListView != null) {
							contactsListView.setSelectionFromTop(firstVisibleIndex2, pos2);
						}
					}
				}
			});
		}
		
	}
	
    /**
     * Reloads GroupManager and copies its groups into contacts in place, clearing first so entries
     * from the previous load do not remain. The note only goes into the log and the reload tag.
     */
    private void invalidateContactsCache(String note) {
		Log2.info(
			"CONTACTS_CHECK", 
			String.format(
				"invalidateContactsCache>%s",
				StringUtils.orDefault(note, "(null)")
			)
		);
    	if (contactsCache==null) {
    		contactsCache = new GroupManager();
    	}
    	contactsCache.reloadContacts("CLA.invalidateContactsCache>" + StringUtils.orDefault(note, "(null)"));
    	contacts.clear();
    	contacts.addAll(contactsCache.getGroups());
	}
	
	/**
	 * Stores the tab name under "tab_name", the same key that initViews, saveState and
	 * onRestoreState use.
	 */
	public static ContactListFragment newInstance(String tabName) {
		Bundle args = new Bundle();
		args.putString("tab_name", tabName);
		ContactListFragment me = new ContactListFragment();
		me.setArguments(args);  
		return me;
	}

	/**
	 * Repaints the list through runForFragment when needed. With checkUserKey false the adapter is
	 * always notified; with it true, only when some visible row matches userKey through
	 * Element.matches, and never when userKey is null. Example: visible rows 4 to 9 with a key
	 * matching row 7 stop the scan at 7 and notify.
	 */
	private void refreshVisibleItems(boolean checkUserKey, Object userKey) {
		final boolean checkUserKey2 = checkUserKey;
		final Object userKey2 = userKey;
		BaseActivity.runForFragment(
			this,
			new Runnable() {
				@Override
				public void run() {
					if (contactsListView == null) {
						return;
					}
					final int firstVisible = contactsListView.getFirstVisiblePosition();
					final int lastVisible = contactsListView.getLastVisiblePosition();
					boolean needUpdate = !checkUserKey2;
					if (!needUpdate) {
						for(int i = firstVisible; i <= lastVisible; i++) {
							// Flat positions cover both group and child rows; each item found is
							// cast to Element.
							Element e = (Element)contactsListView.getItemAtPosition(i);
							needUpdate = userKey2 != null && Element.matches(userKey2, e);
							if (needUpdate) {
								break;
							}
						}
					}
					
					if (needUpdate) {
						if (contactsAdapter != null) {
							contactsAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		);
	}

	/**
	 * Reapplies the saved expansion state. Group 0 is expanded before the loop; each other group
	 * is expanded unless the stored string holds "|id=false|" for its id, so groups never stored
	 * default to expanded, and the -1000 group is left untouched. Example: stored "|18=false|"
	 * does not collapse the group with id 8, because the leading pipe keeps "|8=false|" from
	 * matching inside "|18=false|".
	 */
	private void restoreExpandedGroups() {
		// Stored as "|groupKey=expanded|" entries; only groups stored as collapsed stay collapsed
		String expandKeys = PreferenceStore.getString(
			"ini_section_contacts",
			"ini_expanded_groups_value",
			"",
			true
		);
		
		Log2.info("CLA", "restore:expand>" + expandKeys);
		
		contactsListView.expandGroup(0);
		int groupCount;
		if (contactsListView != null) {
			if (contactsAdapter != null) {
				groupCount = contactsAdapter.getGroupCount();
				Log2.info("CLA", "restore:expand>count=" + groupCount);
				boolean needExpand;
				for (int groupIndex = 0; groupIndex < groupCount; groupIndex++) {
					Element group = (Element)contactsAdapter.getGroup(groupIndex);
					if (group != null) {
						int groupKey = group.getId();
						if (groupKey != -1000) {
							needExpand =
								!(
									expandKeys.length() > 0
									&&
									expandKeys.contains(
										String.format(
											"|%d=%s|",
											groupKey,
											String.valueOf(false)
										)
									)
								);
							if (needExpand) {
								Log2.info("CLA", "restore:expand>group_" + groupIndex);
								contactsListView.expandGroup(groupIndex);
							} else {
								Log2.info("CLA", "restore:collapse>group_" + groupIndex);
								contactsListView.collapseGroup(groupIndex);
							}
						}
					}
				}
				// Reaching the log below means the list view or the adapter was missing.
				return;
			}
		}
		Log2.info("CLA", "restore:!!!no lv or adapter");
	}

	/**
	 * Shows a contact's public note in a dialog and returns true only when one is shown; the
	 * adapter's long-click listener returns this as its consumed flag. Any previous dialog is
	 * dismissed first, even when no new one follows. Nothing is shown for ids of 0 or less, a
	 * missing element, a contact without a public note, empty text, or an empty formatted date.
	 */
	private boolean showPublicNoteToast(int contactId) {
		BaseActivity.dismissDialog(toastDialog);
		toastDialog = null;

		if (contactId <= 0) {
			return false;
		}

		// The looked-up element is cast straight to CategoryRef.
		CategoryRef cr =
			(CategoryRef)CatalogManager.getElement(
				contactId,
				2
			);

		if (cr == null) {
			return false;
		}

		if (!cr.hasPublicNote()) {
			return false;
		}

		CategoryRef.PublicNoteInfo pni =
			cr.publicNote;

		String message = pni.text;
		String date = StringUtils.formatDate(pni.date);

		if (message == null || message.length() <= 0) {
			return false;
		}

		if (date.length() <= 0) {
			return false;
		}

		BaseActivity me = getMainActivity();

		LayoutInflater inflater = BaseActivity.getInflater(me);
		LinearLayout toastLayout = (LinearLayout)inflater.inflate(ru.talvovan.app_288000025839.R.layout.livemsg_toast_layout, null);

		toastDialog = DialogFactory.createDialog(me, toastLayout);
		toastDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		toastDialog.getWindow().setBackgroundDrawable(
			new ColorDrawable(android.graphics.Color.TRANSPARENT)
		);

		LinearLayout liveMsgToastTopLayout = (LinearLayout)toastLayout.findViewById(ru.talvovan.app_288000025839.R.id.liveMsgToastTopLayout);

		WebErrorUtils.setBackgroundSafe(
			liveMsgToastTopLayout,
			(NinePatchDrawable)ResourceUtils.getDrawable(
				me,
				ru.talvovan.app_288000025839.R.mipmap.login_top
			)
		);

		// Padding is converted from dp to pixels: 15 dp under the caption part, then 10 dp at the
		// sides and bottom of the middle part.
		int px = TextSizeHelper.dpToPx(15f, me);
		LinearLayout liveMsgTopCaptionLayout = (LinearLayout)toastLayout.findViewById(ru.talvovan.app_288000025839.R.id.liveMsgToastTopCaptionLayout);
		WebErrorUtils.setBackgroundSafe(
			liveMsgTopCaptionLayout,
			(NinePatchDrawable)ResourceUtils.getDrawable(
				me,
				ru.talvovan.app_288000025839.R.mipmap.login_top_content
			)
		);
		liveMsgTopCaptionLayout.setPadding(0, 0, 0, px);

		px = TextSizeHelper.dpToPx(10f, me);
		LinearLayout liveMsgToastMiddlePartLayout = (LinearLayout)toastLayout.findViewById(ru.talvovan.app_288000025839.R.id.liveMsgToastMiddlePartLayout);
		WebErrorUtils.setBackgroundSafe(
			liveMsgToastMiddlePartLayout,
			(NinePatchDrawable)ResourceUtils.getDrawable(
				me,
				ru.talvovan.app_288000025839.R.mipmap.login_bottom_content
			)
		);
		liveMsgToastMiddlePartLayout.setPadding(px, 0, px, px);

		LinearLayout liveMsgToastBottomLayout = (LinearLayout)toastLayout.findViewById(ru.talvovan.app_288000025839.R.id.liveMsgToastBottomLayout);
		WebErrorUtils.setBackgroundSafe(
			liveMsgToastBottomLayout,
			(NinePatchDrawable)ResourceUtils.getDrawable(
				me,
				ru.talvovan.app_288000025839.R.mipmap.login_bottom
			)
		);

		TextView liveMsgToastCaptionText = (TextView)toastLayout.findViewById(ru.talvovan.app_288000025839.R.id.liveMsgToastCaptionText);
		TextSizeHelper.applyTextStyle(liveMsgToastCaptionText, me);
		liveMsgToastCaptionText.setText("Публичная заметка");

		TextView liveMsgToastDateText = (TextView)toastLayout.findViewById(ru.talvovan.app_288000025839.R.id.liveMsgToastDateText);
		TextSizeHelper.applyTextStyle(liveMsgToastDateText, me);
		liveMsgToastDateText.setText(date);

		ImageView liveMsgToastImg = (ImageView)toastLayout.findViewById(ru.talvovan.app_288000025839.R.id.liveMsgToastImg);
		// The drawable is cloned from its constant state and mutated, so changes to this copy do
		// not reach other users of the same resource.
		liveMsgToastImg.setImageDrawable(
			ResourceUtils.loadDrawable("@drawable;vmg_live").
				getConstantState().newDrawable().mutate()
		);

		TextView liveMsgToastText = (TextView)toastLayout.findViewById(ru.talvovan.app_288000025839.R.id.liveMsgToastText);
		TextSizeHelper.applyTextStyle(liveMsgToastText, me);
		liveMsgToastText.setText(message);
		liveMsgToastText.setMovementMethod(new ScrollingMovementMethod());

		// The close controls and the dismiss listener all clear toastDialog, so the static field
		// does not keep a closed dialog.
		final View.OnClickListener onDismissListener = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				BaseActivity.dismissDialog(toastDialog);
				toastDialog = null;
			}
		};

		ImageButton liveMsgToastBtnOk = (ImageButton)toastLayout.findViewById(ru.talvovan.app_288000025839.R.id.liveMsgToastBtnOk);
		liveMsgToastBtnOk.setOnClickListener(onDismissListener);

        ImageButton liveMsgToastCaptionBtnClose = (ImageButton)toastLayout.findViewById(ru.talvovan.app_288000025839.R.id.liveMsgToastCaptionBtnClose);
        liveMsgToastCaptionBtnClose.setOnClickListener(onDismissListener);

		LinearLayout liveMsgToastBtnsLayout = (LinearLayout)toastLayout.findViewById(ru.talvovan.app_288000025839.R.id.liveMsgToastBtnsLayout);
		// The row of extra buttons is hidden; the dialog is closed through the OK and close image
		// buttons or by dismissing it.
		liveMsgToastBtnsLayout.setVisibility(View.GONE);

		toastDialog.setOnDismissListener(
			new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface arg0) {
					BaseActivity.dismissDialog(toastDialog);
					toastDialog = null;
				}
			}
		);

		toastDialog.show();

		return true;
	}

	/**
	 * Saves expansion as "|id=true|" or "|id=false|" for each group from index 1 upward, skipping
	 * the -1000 group; index 0 is not stored because restoreExpandedGroups expands it. Example:
	 * ids 5 and 8 at indices 1 and 2, with the second collapsed, give "|5=true||8=false|". With no
	 * list or adapter an empty string is written, which restore treats as all expanded.
	 */
	private void storeExpandedGroups() {
		StringBuilder sb = new StringBuilder();
		int groupCount;
		if (contactsListView != null) {
			if (contactsAdapter != null) {
				groupCount = contactsAdapter.getGroupCount();
				for (int groupIndex = 1; groupIndex < groupCount; groupIndex++) {
					Element group = (Element)contactsAdapter.getGroup(groupIndex);
					if (group != null) {
						int groupKey = group.getId();
						if (groupKey != -1000) {
							boolean isExpanded = 
								contactsListView.isGroupExpanded(groupIndex);
							sb.append(
								String.format(
									"|%d=%s|",
									groupKey,
									String.valueOf(isExpanded)
								)
							);
						}
					}
				}
			}
		}
		String expandKeys = sb.toString();
		Log2.info("CLA", "store:expand>" + expandKeys);
		PreferenceStore.putString(
			"ini_section_contacts",
			"ini_expanded_groups_value",
			expandKeys, 
			true
		);
	}

	
	/**
	 * Toggles hiding offline contacts. The check mark flips even when the adapter is missing, but
	 * the preference is saved only together with the adapter change. Other items go to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case ru.talvovan.app_288000025839.R.id.action_hide_offline: {
				boolean keyState = item.isChecked();
				if (contactsAdapter != null) {
					contactsAdapter.setHideOffline(!keyState);

					PreferenceStore.putBoolean("contact_list_settings", "hide_offline_contacts", !keyState, true);
				}
				item.setChecked(!keyState);
				return true;
			}
			default: {
				return super.onOptionsItemSelected(item);
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Saving on pause means the next start or resume restores what the user last saw.
		storeExpandedGroups();
	}

	/**
	 * Builds the notifications panel caption from pending notification rows, reading at most two.
	 * No rows give "", one row gives the event text extracted from its column 1 or the fallback
	 * "<без текста>", and two or more give a generic phrase. Example: three pending rows stop the
	 * loop after the second, with itemIndex at 2. The cursor is closed in finally even when the
	 * query loop throws.
	 */
	public String getImportantNotificationText() {
		Cursor c = null;
		int itemIndex = 0;
		String itemText = null;
		try {
			c = Database.query(
					SqlUtils.UcbMsg.selectPendingIds()
			);
			if (c != null) {
				if (c.getCount() > 0) {
					if (c.moveToFirst()) {
						do {
							if (itemIndex == 0) {
								itemText = c.getString(1);
							}
							itemIndex++;
							if (itemIndex > 1) {
								break;
							}
						} while(
							c.moveToNext()
						);
					}
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		if (itemIndex > 0) {
			if (itemIndex == 1) {
				return StringUtils.orDefault(Codec.extractEventText(itemText), "<без текста>");
			} else {
				return "Есть важные уведомления";
			}
		} else {
			return "";
		}
	}

	/**
	 * Builds view state once per inflated root. Order matters: the groups must be loaded before
	 * the adapter is built from contacts, the adapter must exist before it is attached to the
	 * list, and the panels start hidden until updateAlarms and updateImportantNotifications run.
	 */
	public void initViews(View rootView, Bundle savedInstanceState) {
		if (viewCreated) {
			return;
		}

		if (rootView == null) {
			return;
		}

		// savedInstanceState is given as the alternative source when the arguments do not supply
		// one.
		Bundle args = getArgumentsOr(savedInstanceState);
		if (null != args) {
			tabName = ExtrasHelper.getStringOrDefault(
				args,
				"tab_name",
				""
			);
		}

		refreshContacts(
			false,
			"CLA.onCreateView"
		);
		invalidateContactsCache("CLA.onCreateView");
		contactsAdapter =
			new ContactsAdapter(
				(BaseActivity)getActivity(),
				contacts,
				new ContactContextMenuListener(this),
				new View.OnClickListener() {
					@Override
					public void onClick(View vv) {
						if (vv == null) {
							return;
						}
						Object o = vv.getTag();
						if (o == null) {
							return;
						}
						if (!(o instanceof Element)) {
							return;
						}
						Element group = (Element)o;
						showGroupContextMenu(group, vv);
					}
				},
				new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View vv) {
						// Contact rows carry the contact id as an int tag, -1 when absent, which
						// showPublicNoteToast rejects.
						int contactId =
							StringUtils.getIntTag(vv, -1);

						return
							showPublicNoteToast(contactId);
					}

				},
				new View.OnClickListener() {
					@Override
					public void onClick(View vv) {
						if (vv == null) {
							return;
						}
						int contactId =
							StringUtils.getIntTag(vv, -1);

						// Messages open only for a positive id; the cast expects the host activity
						// to be ContactsMainMenuActivity.
						if (contactId > 0) {
							((ContactsMainMenuActivity)getActivity()).showUserMessages(
								contactId,
								true
							);
						}
					}
				},
				new View.OnClickListener() {
					@Override
					public void onClick(View vv) {
						int contactId;

						contactId =
							StringUtils.getIntTag(vv, -1);

						if (contactId > 0) {
							((ContactsMainMenuActivity)getActivity()).showUserInfo(
								contactId,
								true
							);
						}
					}
				},
				false,
				null,
				null,
				this
			);

		// Restores the saved hide-offline choice, false when never saved.
		boolean hideOffline =
			PreferenceStore.getBoolean(
				"contact_list_settings",
				"hide_offline_contacts",
				false,
				true
			);
		contactsAdapter.setHideOffline(hideOffline);

		contactsListView = (ExpandableListView)rootView.findViewById(ru.talvovan.app_288000025839.R.id.contactsListView);

		// A null indicator removes the default expand arrow from the group headers.
		contactsListView.setGroupIndicator(null);

		contactsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		contactsListView.setAdapter(contactsAdapter);

		contactsListView.setDividerHeight(0);
				
		contactsListView.setOnItemLongClickListener(
			new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(
					AdapterView<?> adapterView,
					View itemView,
					int position,
					long id) {

					// Converts the flat position into a packed one. Only group headers open the
					// menu; child rows return false, so the long click is not consumed.
					long packedPos =
						contactsListView.
						getExpandableListPosition(
							position
						);

					int packedPosType =
						ExpandableListView.
						getPackedPositionType(packedPos);

					int groupIndex =
						ExpandableListView.
						getPackedPositionGroup(packedPos);

					if (packedPosType != ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
						return false;
					}

					if (groupIndex < 0) {
						return false;
					}

					if (groupIndex > contacts.size()) {
						return false;
					}

					Element group = contacts.get(groupIndex);
					if (group == null) {
						return false;
					}

					// The menu is anchored at the menu button area inside the header row.
					return showGroupContextMenu(
						group,
						itemView.findViewById(
							ru.talvovan.app_288000025839.R.id.contactListGroupLayoutMenuImgBtnLayout
						)
					);
				}
			}
		);

		preloaderLayout = (LinearLayout)rootView.findViewById(ru.talvovan.app_288000025839.R.id.contactListActivityPreloaderLayout);
		preloaderImage = (ImageView)rootView.findViewById(ru.talvovan.app_288000025839.R.id.contactListActivityPreloaderImageView);

		// The preloader stays hidden until onLoadingChanged reports loading.
		preloaderLayout.setVisibility(View.GONE);
		BaseActivity.initLoadingImage(preloaderImage);

		alarmsLayout = (LinearLayout)rootView.findViewById(ru.talvovan.app_288000025839.R.id.contactlistAlarmsLayout);
		alarmImage = (ImageView)rootView.findViewById(ru.talvovan.app_288000025839.R.id.contactlistAlarmImage);
		alarmCaption = (TextView)rootView.findViewById(ru.talvovan.app_288000025839.R.id.contactlistAlarmCaption);
        alarmAnimationLayout = (RelativeLayout)rootView.findViewById(ru.talvovan.app_288000025839.R.id.contactlistAlarmAnimationLayout);
        alarmCountText = (TextView)rootView.findViewById(ru.talvovan.app_288000025839.R.id.contactlistAlarmAnimationCountText);

		TextSizeHelper.applyFontRecursive(alarmCaption, getMainActivity());
		alarmCaption.setIncludeFontPadding(false);
		// Sizes scale from FontSettings: the alarm caption uses the group size, both counts use
		// 5/6 of the text size, and the notifications caption uses 0.75 of the group size.
		// Example: a text size of 18 gives counts of size 15.
		TextSizeHelper.applyTextSize(alarmCaption, FontSettings.getGroupSize() * 1.0f);

		TextSizeHelper.applyFontRecursive(alarmCountText, getMainActivity());
		alarmCountText.setIncludeFontPadding(false);
		TextSizeHelper.applyTextSize(alarmCountText, FontSettings.getTextSize() * 5.0f / 6.0f);
		TextSizeHelper.setDefaultPadding(alarmCountText, getMainActivity());
		alarmCountText.setText("0");

		alarmsLayout.setVisibility(View.GONE);

		notificationsLayout = (LinearLayout)rootView.findViewById(ru.talvovan.app_288000025839.R.id.contactlistTalvovanNotificationsLayout);
		notificationsImage = (ImageView)rootView.findViewById(ru.talvovan.app_288000025839.R.id.contactlistTalvovanNotificationsImage);
		notificationsCaption = (TextView)rootView.findViewById(ru.talvovan.app_288000025839.R.id.contactlistTalvovanNotificationsCaption);
		notificationsAnimationLayout = (RelativeLayout)rootView.findViewById(ru.talvovan.app_288000025839.R.id.contactlistTalvovanNotificationsAnimationLayout);
		notificationsCountText = (TextView)rootView.findViewById(ru.talvovan.app_288000025839.R.id.contactlistTalvovanNotificationsCountText);

		TextSizeHelper.applyFontRecursive(notificationsCaption, getMainActivity());
		notificationsCaption.setIncludeFontPadding(false);
		TextSizeHelper.applyTextSize(notificationsCaption, FontSettings.getGroupSize() * 0.75f);
        TextSizeHelper.applyFontRecursive(notificationsCountText, getMainActivity());
        notificationsCountText.setIncludeFontPadding(false);
        TextSizeHelper.applyTextSize(notificationsCountText, FontSettings.getTextSize() * 5.0f / 6.0f);
        TextSizeHelper.setDefaultPadding(notificationsCountText, getMainActivity());
        notificationsCountText.setText("0");
        notificationsLayout.setVisibility(View.GONE);

		// The test button is optional in the layout and is wired only when present.
		Button testButton = (Button)rootView.findViewById(ru.talvovan.app_288000025839.R.id.contactlistButtonTest);
		if (testButton != null) {
			testButton.setOnClickListener(this);
		}

		((ContactsMainMenuActivity)getActivity()).notifyTabEvent(tabName, "contactListActivity_create");

		// Set only after all views and listeners are in place.
		viewCreated = true;
	}

	@Override
	public void onResume() {
		super.onResume();

		// A full rebuild runs first; restoreExpandedGroups then runs here directly and again
		// inside the rebuild's posted runnable, followed by a repaint and both panel updates.
		refreshContacts(
			true, 
			"CLA.onResume"
		);

        ((ContactsMainMenuActivity)getActivity()).notifyTabEvent(tabName, "contactListActivity_resume");

		restoreExpandedGroups();

		refreshVisibleItems(false, null);

		updateAlarms();

		updateImportantNotifications();
	}

	/**
	 * Rebinds the alarm panel on each call and keeps the returned blink state for the next one.
	 */
	public void updateAlarms() {
		alarmBlinkState = AlarmPanelUtils.bindAlarmPanel(
			this,
			null,
			alarmsLayout,
			alarmImage,
			alarmCaption,
			alarmBlinkState,
			alarmAnimationLayout,
			alarmCountText,
			new View.OnClickListener() {
				@Override
				public void onClick(View vv) {
					AlarmPanelUtils.onAlarmsPanelClick(ContactListFragment.this);
				}
			}
		);
	}

	/**
	 * Shows the notifications panel only with a positive count from
	 * BaseActivity.getImportantNotificationsCount. It returns early if any panel view is missing,
	 * as before initViews. The badge is registered with IconAnimations under id 333 with true
	 * while the formatted count is non-empty, and with false and hidden otherwise. All five views
	 * get the same listener that opens the notifications.
	 */
	public void updateImportantNotifications() {
		getMainActivity();
		int ucbCount = BaseActivity.getImportantNotificationsCount();

		if (notificationsLayout == null) {
			return;
		}

		if (notificationsImage == null) {
			return;
		}

		if (notificationsCaption == null) {
			return;
		}

		if (notificationsAnimationLayout == null) {
			return;
		}

		if (notificationsCountText == null) {
			return;
		}

		if (notificationsBlinkState == null) {
			notificationsBlinkState = new TabViewHolder();
		}

		notificationsBlinkState.badgeView =
			notificationsAnimationLayout;
		notificationsBlinkState.countView =
			notificationsCountText;
		notificationsBlinkState.key =
			"CLA.TALVOVAN_IMPORTANT_NOTIFICATIONS_ICON_TAG";
		notificationsBlinkState.payload =
			getMainActivity();

		// Example: a count of 0 registers the badge with false, hides it and hides the whole
		// panel; the caption is still recomputed by querying the database.
		boolean showCount = ucbCount > 0;
		if (showCount) {
			String ucbCountText = StringUtils.formatCount(ucbCount);
			notificationsCountText.setText(ucbCountText);
			if (ucbCountText.length() != 0) {
				IconAnimations.registerTarget(
					333,
					notificationsBlinkState,
					true,
					"talvovanNotifCountBlinnk",
					this
				);
			} else {
				IconAnimations.registerTarget(
					333,
					notificationsBlinkState,
					false,
					"talvovanNotifCountBlinnk",
					this
				);
				notificationsAnimationLayout.setVisibility(View.GONE);
			}
		} else {
			IconAnimations.registerTarget(
				333,
				notificationsBlinkState,
				false,
				"talvovanNotifCountBlinnk",
				this
			);
			notificationsAnimationLayout.setVisibility(View.GONE);
		}

		notificationsCaption.setText(
			getImportantNotificationText()
		);

		notificationsImage.setImageDrawable(
			ResourceUtils.loadDrawable(
				"@drawable;vmg_menu_warning_yellow"
			)
		);

		notificationsLayout.setVisibility(
			showCount ?
				View.VISIBLE :
				View.GONE
		);

		final View.OnClickListener openNotifications = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openImportantNotifications();
			}
		};

		notificationsLayout.setOnClickListener(openNotifications);
		notificationsImage.setOnClickListener(openNotifications);
		notificationsCaption.setOnClickListener(openNotifications);
		notificationsAnimationLayout.setOnClickListener(openNotifications);
		notificationsCountText.setOnClickListener(openNotifications);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		((ContactsMainMenuActivity)getActivity()).notifyTabEvent(tabName, "contactListActivity_start");
		// Reapplies the saved expansion each time the fragment becomes visible.
		restoreExpandedGroups();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Saves the expansion on stop as well as on pause.
		storeExpandedGroups();
	}

	/**
	 * Opens the notifications screen when at least one pending row exists. All rows are counted;
	 * notifId keeps the first row's id only while a single row has been seen, and becomes -1 from
	 * the second row on. Example: ids [7] give count 1, and 7 is passed as an extra; [7, 9] give
	 * count 2 and no id extra, so the screen opens on the whole list. No rows means nothing is
	 * started.
	 */
	public void openImportantNotifications() {
		Intent intent = null;
		Cursor c = null;
		int notifId = -1;
		int notifCount = 0;
		try {
			c = Database.query(
					SqlUtils.UcbMsg.selectPendingIds()
			);
			if (c != null) {
				if (c.getCount() > 0) {
					if (c.moveToFirst()) {
						do {
							if (notifCount == 0) {
								notifId = c.getInt(0);
							} else {
								notifId = -1;
							}
							notifCount++;
						} while (
								c.moveToNext()
						);
					}
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		if (notifCount > 0) {
			intent = new Intent(
					getMainActivity(),
					TalvovanNotificationsActivity.class
			);

			ExtrasHelper.putStringExtraValue(
					intent,
					"talvovan_notification_type",
					"Важные"
			);

			// A single notification is opened directly
			if (notifCount == 1) {
				if (notifId >= 0) {
					ExtrasHelper.putIntExtraValue(
							intent,
							"talvovan_notification_id",
							notifId
					);
				}
			}
		}

		if (intent != null) {
			BaseActivity.startActivityFromFragment(
					this,
					intent,
					"cla:talvovan_notifications"
							+ " id="
							+ notifId
			);
		}
	}

	/**
	 * Writes the tab name, "" when null, under the same key newInstance uses; exceptions from the
	 * helper are ignored.
	 */
	@Override
	public void saveState(Bundle bundle) {
		if (bundle == null) {
			return;
		}
		try {
			ExtrasHelper.putStringValue(
				bundle,
				"tab_name",
				StringUtils.orDefault(
					tabName,
					""
				)
			);
		} catch (Exception ee) {}
	}

	/**
	 * tabName changes only when the key is found; otherwise the current value stays.
	 */
	@Override
	protected void onRestoreState(Bundle bundle) {
		super.onRestoreState(bundle);
		if (bundle == null) {
			return;
		}

		ExtrasHelper.ExtraResult b =
			ExtrasHelper.probeString(
				bundle,
				"tab_name",
				tabName
			);

		if (b != null) {
			if (b.found) {
				tabName = b.value;
			}
		}
	}

	@Override
	public String getScreenName() {
		return getTabKey();
	}

	@Override
	public String describe() {
		return "ContactListActivity";
	}

	@Override
	public String getMessageKey() {
		return "Актуализация данных";
	}

	/**
	 * The superclass gets the message first. Most branches do their work and return false, leaving
	 * the message unconsumed; code 15 returns true for a job it recognises.
	 */
	@Override
	public boolean handleMessage(Message msg) {

		if (super.handleMessage(msg)) {
			return true;
		}

		switch(msg.what) {
			case 9: {

				System.out.println("RM_USER_STATUS_CHANGED");

				Log2.warn(
					"STATUSES",
					"RM_USER_STATUS_CHANGED"
				);

				// Repaints only when a visible row matches msg.obj, then passes msg.obj to the
				// adapter and notifies it in any case.
				refreshVisibleItems(true, msg.obj);

				if (contactsAdapter != null) {
					contactsAdapter.onUsersChanged(
						msg.obj
					);

					contactsAdapter.notifyDataSetChanged();
				}
				return false;
			}
			// A full rebuild happens only when the int array contains -1; other payloads are
			// ignored.
			case 1: {
				if (null != msg.obj) {
					if (msg.obj instanceof int[]) {
						int[] catalogTypes = (int[])msg.obj;
						for(int i = 0; i < catalogTypes.length; i++) {
							if (-1 == catalogTypes[i]) {
								refreshContacts(
									true, 
									"CLA.RM_CATALOGS_LOADED"
								);
								break;
							}
						}
					}
				}
				return false;
			}
			case 65:
			case 66: {
				// Code 66 is handled only with arg1 of 36 or 37; code 65 also refreshes the
				// alarms.
				if (msg.what == 66) {
					if (msg.arg1 != 36
						&&
						msg.arg1 != 37) {
						return false;
					}
				}
				refreshVisibleItems(false, null);
				if (msg.what == 65) {
					updateAlarms();
				}
				return false;
			}
			case 56:
			case 64:
			case 67: {
				refreshVisibleItems(false, null);
				// All three codes repaint; only 64 also refreshes the alarms.
				if (msg.what != 64) {
					return false;
				}
				updateAlarms();
				return false;
			}
			case 63: {
				System.out.println("contactlist changed");
				refreshContacts(true, "CLA.RM_CONTACTLIST_CHANGED");
				return false;
			}
			case 3:
			case 86: {
				// checkUserKey is false, so msg.obj is not used for matching and the list always
				// repaints.
				refreshVisibleItems(false, msg.obj);
				return false;
			}
			case 60: {
				updateAlarms();
				return false;
			}
			case 78: {
				updateImportantNotifications();
				return false;
			}
			case 15: {
				// Only jobs posted with this fragment's handler are considered; any other payload
				// returns false.
				if (!(msg.obj instanceof Job) || ((Job) msg.obj).getHandler() != getHandler()) {
					return false;
				}

				Job jc = (Job) msg.obj;
				boolean success = jc.errorCode == 0;

				// The job is matched with equals against each soft reference in turn. A match
				// consumes the message, and a toast appears only when errorCode is non-zero; a
				// cleared reference cannot match.
				if (movedContactRef != null && movedContactRef.get() != null && movedContactRef.get().equals(jc)) {
					if (!success) {
						Toast.makeText(
							getActivity(),
							String.format(
								"Контакт %s",
								(
									success ?
											"перемещен" :
											"не перемещен"
								)
							),
							Toast.LENGTH_SHORT
						).show();
					}
					return true;
				}

				if (deletedContactRef != null && deletedContactRef.get() != null && deletedContactRef.get().equals(jc)) {
					if (!success) {
						Toast.makeText(
							getActivity(),
							String.format(
								"Контакт %s",
								(
									success ?
											"удален" :
											"не удален"
								)
							),
							Toast.LENGTH_SHORT
						).show();
					}
					return true;
				}

				if (movedGroupRef != null && movedGroupRef.get() != null && movedGroupRef.get().equals(jc)) {
					if (!success) {
						Toast.makeText(
							getActivity(),
							String.format(
								"Группа %s",
								(
									success ?
											"перемещена" :
											"не перемещена"
								)
							),
							Toast.LENGTH_SHORT
						).show();
					}
					return true;
				}

				if (deletedGroupRef != null && deletedGroupRef.get() != null && deletedGroupRef.get().equals(jc)) {
					if (!success) {
						Toast.makeText(
							getActivity(),
							String.format(
								"Группа %s",
								(
									success ?
											"удалена" :
											"не удалена"
								)
							),
							Toast.LENGTH_SHORT
						).show();
					}
					return true;
				}

				return false;
			}
		}

		return false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The inner logTiming call's result is passed as the second argument of the outer call.
		AppLog.logTiming("CLA.onActivityCreated<", AppLog.logTiming("CLA.onActivityCreated>", 0L));
	}

	/**
	 * Test button handler: sets new content on two catalog elements and sends code 9 with them,
	 * the code handleMessage routes to refreshVisibleItems and the adapter's onUsersChanged.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case ru.talvovan.app_288000025839.R.id.contactlistButtonTest: {
				List<Element> changed = new ArrayList<Element>();
				Element contact = CatalogManager.getElement(
					0,
					-1
				);
				contact.setContent(
					"gr 0 changed",
					"",
					0
				);

				Element user = CatalogManager.getElement(
					7,
					2
				);
				user.setContent(
					"user 7 changed",
					"",
					0
				);
				changed.add(contact);
				changed.add(user);
				MessageBus.send(
					9,
					0,
					2,
					changed
				);
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(
			Bundle savedInstanceState
	) {

		super.onCreate(savedInstanceState);

		// Lets the fragment receive onCreateOptionsMenu and onOptionsItemSelected, where the
		// hide-offline toggle is handled.
		setHasOptionsMenu(
			true
		);

	}

    /**
     * Shows or hides the preloader and registers its image with IconAnimations under id 444,
     * passing true while loading. It does nothing before initViews has found both views.
     */
    @Override
    public void onLoadingChanged(boolean isLoading) {

        if (preloaderLayout == null) {
            return;
        }

        if (preloaderImage == null) {
            return;
        }

        if (isLoading) {
            IconAnimations.registerTarget(
                    444,
                    preloaderImage,
                    true,
                    "cla.load->show",
                    this
            );
        } else {
            IconAnimations.registerTarget(
                    444,
                    preloaderImage,
                    false,
                    "cla.load->hide",
                    this
            );
        }

        preloaderLayout.setVisibility(
                isLoading ? View.VISIBLE : View.GONE
        );
    }

    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

    /**
     * A freshly inflated layout is cached, viewCreated is reset and initViews runs on it. When a
     * cached view already exists, removeCachedView is called, and whatever getCachedView then
     * returns is handed back.
     */
    @Override
	public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
		
		View contactlistView;
		if (getCachedView() == null) {
			contactlistView =
					inflater.inflate(
							ru.talvovan.app_288000025839.R.layout.activity_contactlist,
							container,
							false
					);
			viewCreated = false;
			setCachedView(contactlistView);
			
			initViews(
				contactlistView,
				savedInstanceState
			);
		} else {
			removeCachedView();
		}
		
		return getCachedView();
	}
	
}
