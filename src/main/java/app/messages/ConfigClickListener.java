/*
 * Deferred step of the configuration-change refresh: ConfigLayoutListener queues it on the adapter
 * with runAfterUpdate, and onClick forces a list re-layout, then does a full data reload.
 */
package app.messages;

import android.view.View;

class ConfigClickListener implements View.OnClickListener {

    final ConfigLayoutListener listener;

    ConfigClickListener(ConfigLayoutListener configLayoutListener) {
        listener = configLayoutListener;
    }

    @Override
    public void onClick(View view) {
        if (listener.setter.fragment.listView != null) {
            listener.setter.fragment.listView.forceLayout();
        }

        listener.setter.fragment.reloadData(false, "onConfigurationChanged");
    }
}
