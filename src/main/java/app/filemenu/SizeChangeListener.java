/*
 * Changes fileMenu.currentHeight by a toggled row's height, adding on expand and subtracting on
 * collapse, then has the menu resize its popup.
 */
package app.filemenu;

import app.menu.MenuAdapter;

class SizeChangeListener implements MenuAdapter.OnToggleListener {

	final MenuOpenListener listener;

	SizeChangeListener(MenuOpenListener listener) {
		this.listener = listener;
	}

	@Override
	public void onToggle(int height, boolean more) {
		if (more)
			listener.fileMenu.currentHeight += height;
		else
			listener.fileMenu.currentHeight -= height;
		listener.fileMenu.updatePopupSize();
	}
}
