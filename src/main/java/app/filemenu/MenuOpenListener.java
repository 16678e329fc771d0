/*
 * Builds and shows the file menu popup under an anchor view each time the menu button is clicked.
 * Rows come from fileMenu.getItem by index, get their border flags set here and are added through
 * fileMenu.addItem, whose returned widths decide the popup width. The measured height is stored in
 * fileMenu so that SizeChangeListener can grow or shrink it as rows toggle. The popup reference in
 * fileMenu is shared with MenuItemClickListener, which dismisses it, and with
 * PopupDismissListener, which clears it.
 */
package app.filemenu;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import androidx.appcompat.widget.LinearLayoutCompat;

import app.contacts.Element;
import app.job.Session;
import app.menu.MenuAdapter;
import app.ui.LayoutHelper;
import app.ui.PreferenceStore;
import app.ui.ResourceUtils;

import java.util.ArrayList;

import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.R;

class MenuOpenListener implements View.OnClickListener {

	final FileMenu fileMenu;
	final BaseActivity activity;

	MenuOpenListener(FileMenu fileMenu, BaseActivity activity) {
		this.fileMenu = fileMenu;
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// Any popup still open is dismissed and forgotten first, so only one menu exists at a
		// time.
		BaseActivity.dismissPopup(fileMenu.popup);
		fileMenu.popup = null;
		ScrollView scrollView = new ScrollView(fileMenu.activity);
		scrollView.setScrollbarFadingEnabled(false);
		scrollView.setFillViewport(true);
		LinearLayout layout = new LinearLayout(fileMenu.activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		// One size listener and one click listener serve every row of this popup.
		final SizeChangeListener setSizeListener = new SizeChangeListener(this);
		final MenuItemClickListener itemClickListener = new MenuItemClickListener(this);
		LayoutHelper.initDimensions(fileMenu.activity);
		int padding = LayoutHelper.smallPadding;
		// width tracks the widest row reported by addItem; it stays 0 if no row is added, and the
		// popup then falls back to WRAP_CONTENT.
		int width = 0;
		int contentWidth = 0;
		MenuAdapter.Item item = fileMenu.getItem(0);
		if (item != null) {
			item.hasSiblingBelow = false;
			item.isMidRow = true;
			item.isFirstRow = false;
			contentWidth = fileMenu.addItem(fileMenu.activity, layout, item, itemClickListener, setSizeListener, padding);
			if (contentWidth > 0)
				width = contentWidth;
		}
		/** Создать папку */
		item = fileMenu.getItem(1);
		if (item != null) {
			item.hasSiblingBelow = true;
			item.isMidRow = false;
			item.isFirstRow = false;
			contentWidth = fileMenu.addItem(fileMenu.activity, layout, item, itemClickListener, setSizeListener, padding);
			if (contentWidth > width)
				width = contentWidth;
		}
		/** Просмотр папки загрузок */
		item = fileMenu.getItem(2);
		if (item != null) {
			item.hasSiblingBelow = false;
			item.isMidRow = false;
			item.isFirstRow = false;
			contentWidth = fileMenu.addItem(fileMenu.activity, layout, item, itemClickListener, setSizeListener, padding);
			if (contentWidth > width)
				width = contentWidth;
		}
		/** Показывать дату и размер файла */
		item = fileMenu.getItem(9);
		if (item != null) {
			item.hasSiblingBelow = false;
			item.isMidRow = true;
			item.isFirstRow = false;
			// The check mark shows the same preference that MenuItemClickListener flips for depth
			// 9.
			item.checked = PreferenceStore.getBoolean("WEBDAV_PUBLIC_FILES_SETTINGS_INI_SECTION", "SHOW_DATE_AND_SIZE_TAG", false, true);
			contentWidth = fileMenu.addItem(fileMenu.activity, layout, item, itemClickListener, setSizeListener, padding);
			if (contentWidth > width)
				width = contentWidth;
		}
		/** Сортировка */
		item = fileMenu.getItem(16);
		// The sorting row holds items 10 to 15 as children, and only the child whose index minus
		// 10 equals fileMenu.sortMode is checked, so sortMode 2 checks item 12. The first child is
		// flagged as the first row, and the last is not flagged as a mid row.
		if (item != null) {
			item.hasSiblingBelow = true;
			item.isMidRow = false;
			item.isFirstRow = false;
			ArrayList<MenuAdapter.Item> children = new ArrayList<>();
			MenuAdapter.Item child = fileMenu.getItem(10);
			if (child != null) {
				child.hasSiblingBelow = false;
				child.isMidRow = true;
				child.isFirstRow = true;
				child.checked = (fileMenu.sortMode == 0);
				children.add(child);
			}
			child = fileMenu.getItem(11);
			if (child != null) {
				child.hasSiblingBelow = true;
				child.isMidRow = true;
				child.isFirstRow = false;
				child.checked = (fileMenu.sortMode == 1);
				children.add(child);
			}
			child = fileMenu.getItem(12);
			if (child != null) {
				child.hasSiblingBelow = true;
				child.isMidRow = true;
				child.isFirstRow = false;
				child.checked = (fileMenu.sortMode == 2);
				children.add(child);
			}
			child = fileMenu.getItem(13);
			if (child != null) {
				child.hasSiblingBelow = true;
				child.isMidRow = true;
				child.isFirstRow = false;
				child.checked = (fileMenu.sortMode == 3);
				children.add(child);
			}
			child = fileMenu.getItem(14);
			if (child != null) {
				child.hasSiblingBelow = true;
				child.isMidRow = true;
				child.isFirstRow = false;
				child.checked = (fileMenu.sortMode == 4);
				children.add(child);
			}
			child = fileMenu.getItem(15);
			if (child != null) {
				child.hasSiblingBelow = true;
				child.isMidRow = false;
				child.isFirstRow = false;
				child.checked = (fileMenu.sortMode == 5);
				children.add(child);
			}
			item.children = children;
			contentWidth = fileMenu.addItem(fileMenu.activity, layout, item, itemClickListener, setSizeListener, padding);
			if (contentWidth > width)
				width = contentWidth;
		}
		// Badge action rows appear only in view mode 2 and for a positive user role.
		if (fileMenu.viewMode == 2 && fileMenu.userRole > 0) {
			ArrayList<MenuAdapter.Item> children = new ArrayList<>();
			MenuAdapter.Item child;
			// item 8 goes first when the role matches the session, otherwise last
			boolean share = (fileMenu.userRole == Session.getRole());
			if (share) {
				child = fileMenu.getItem(8);
				if (child != null) {
					children.add(child);
				}
				else
					share = false;
			}
			child = fileMenu.getItem(3);
			if (child != null) {
				children.add(child);
			}
			child = fileMenu.getItem(4);
			if (child != null) {
				children.add(child);
			}
			child = fileMenu.getItem(5);
			Element badge = null;
			if (child != null) {
				badge = child.badge;
				children.add(child);
			}
			child = fileMenu.getItem(6);
			// Item 6 is skipped when it carries the same badge as item 5, so one badge does not
			// get two rows.
			if (child != null && (badge == null || !badge.equals(child.badge))) {
				children.add(child);
			}
			child = fileMenu.getItem(7);
			if (child != null) {
				children.add(child);
			}
			if (!share) {
				child = fileMenu.getItem(8);
				if (child != null) {
					children.add(child);
				}
			}
			int childCount = children.size();
			for (int i = 0; i < childCount; i++) {
				child = children.get(i);
				// Flags follow position. With three children, row 0 gets hasSiblingBelow false and
				// isMidRow true, row 1 gets both true, and row 2 gets hasSiblingBelow true and
				// isMidRow false.
				child.hasSiblingBelow = (i > 0);
				child.isMidRow = (i < childCount - 1);
				child.isFirstRow = false;
				contentWidth = fileMenu.addItem(fileMenu.activity, layout, child, itemClickListener, setSizeListener, padding);
				if (contentWidth > width)
					width = contentWidth;
			}
		}
		layout.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Current height starts at the full measured height, and SizeChangeListener later adds or
		// subtracts row heights from it.
		fileMenu.measuredHeight = layout.getMeasuredHeight();
		fileMenu.currentHeight = fileMenu.measuredHeight;
		// contentWidth is replaced by the measured layout width, which places the popup below.
		contentWidth = layout.getMeasuredWidth();
		fileMenu.contentWidth = contentWidth;
		scrollView.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.setLayoutParams(new LinearLayoutCompat.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
		scrollView.addView(layout);
		Point size = fileMenu.activity.getScreenSize();
		int screenWidth = size.x;
		int screenHeight = size.y;
		Rect viewRect = new Rect();
		fileMenu.anchorView.getGlobalVisibleRect(viewRect);
		int viewBottom = viewRect.bottom;
		int visibleHeight = fileMenu.measuredHeight;
		// The popup is cut to the space below the anchor. With a 1920-pixel screen, anchor bottom
		// 1500 and menu height 600, the visible height becomes 420 and the ScrollView scrolls the
		// rest.
		if (viewBottom + fileMenu.measuredHeight > screenHeight) {
			visibleHeight = screenHeight - viewBottom;
		}
		fileMenu.popup = new PopupWindow(fileMenu.activity);
		fileMenu.popup.setContentView(scrollView);
		fileMenu.popup.setBackgroundDrawable(ResourceUtils.getColorDrawable(fileMenu.activity, R.color.colorPrimary));
		fileMenu.popup.setWidth(width > 0 ? width : ViewGroup.LayoutParams.WRAP_CONTENT);
		fileMenu.popup.setHeight(visibleHeight);
		fileMenu.popup.setFocusable(true);
		fileMenu.popup.setClippingEnabled(false);
		fileMenu.popup.setOnDismissListener(new PopupDismissListener(this));
		scrollView.forceLayout();
		// The x offset right-aligns the menu with the anchor. An anchor right edge of 1000 and a
		// content width of 300 put the popup's left edge at 700, just under the anchor's bottom
		// edge.
		fileMenu.popup.showAtLocation(fileMenu.anchorView, Gravity.LEFT | Gravity.TOP, viewRect.right - contentWidth, viewRect.bottom);
	}
}
