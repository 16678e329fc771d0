/*
 * One-shot global-layout callback that refreshes the forum list after a layout pass. It
 * unregisters itself first, then branches on the setter's configChanged flag. A changed
 * configuration triggers a full reload, routed through the adapter's update cycle when an adapter
 * exists. An unchanged configuration re-lays out the list and reloads from cache.
 */
package app.messages;

import android.view.View;
import android.view.ViewTreeObserver;

class ConfigLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final ContentLayoutSetter setter;
    final View contentView;

    ConfigLayoutListener(ContentLayoutSetter layoutSetter, View view) {
        setter = layoutSetter;
        contentView = view;
    }

    @Override
    public void onGlobalLayout() {
        if (contentView != null) {
            // Removing the listener before doing the work keeps later layout passes from repeating
            // the reload.
            contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }

        if (setter.configChanged) {
            boolean handled = false;
            if (setter.fragment.adapter != null) {
                setter.fragment.adapter.beginUpdate("onConfigurationChanged");
                handled = true;
                // ConfigClickListener, queued here, does the same re-layout and reload as the
                // fallback branch below.
                setter.fragment.adapter.runAfterUpdate(new ConfigClickListener(this));
                setter.fragment.adapter.notifyDataSetChanged();
            }

            if (!handled) {
                if (setter.fragment.listView != null) {
                    setter.fragment.listView.forceLayout();
                }

                setter.fragment.reloadData(false, "onConfigurationChanged");
            }
        } else {
            if (setter.fragment.listView != null) {
                setter.fragment.listView.forceLayout();
            }

            setter.fragment.reloadFromCache("onConfigurationChanged");
        }
    }
}
