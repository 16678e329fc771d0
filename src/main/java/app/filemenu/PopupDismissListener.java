/*
 * Clears the menu's shared popup reference when the popup closes, so MenuOpenListener starts fresh
 * next time.
 */
package app.filemenu;

import android.widget.PopupWindow;

class PopupDismissListener implements PopupWindow.OnDismissListener {

	final MenuOpenListener listener;

	PopupDismissListener(MenuOpenListener listener) {
		this.listener = listener;
	}

	@Override
	public void onDismiss() {
		listener.fileMenu.popup = null;
	}
}
