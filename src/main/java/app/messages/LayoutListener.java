/*
 * Refreshes the chat list once, on the first global layout pass after it is registered. The
 * relayout flag of its LayoutRefreshTask chooses the refresh: either a full adapter rebuild with a
 * list reload, or a lighter relayout of the list held in the task's AppConfig.
 */
package app.messages;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Delays chat refresh until the activity view tree reports a layout pass.
 */
class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Supplies the relayout flag and the AppConfig whose list is refreshed.
     */
    final LayoutRefreshTask refreshTask;
    final View contentView;

    LayoutListener(LayoutRefreshTask refreshTask, View contentView) {
        this.refreshTask = refreshTask;
        this.contentView = contentView;
    }

    @Override
    public void onGlobalLayout() {
        // Unregistering first makes the listener fire once; otherwise every later layout pass
        // would refresh the list again.
        if (contentView != null) {
            contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
        if (refreshTask.relayout) {
            if (refreshTask.appConfig.adapter != null) {
                refreshTask.appConfig.adapter.rebuildItems();
                refreshTask.appConfig.adapter.notifyDataSetChanged();
            }
            refreshTask.appConfig.listView.forceLayout();
            refreshTask.appConfig.listView.requestLayout();
            refreshTask.appConfig.reloadList("onConfigurationChanged");
        } else {
            refreshTask.appConfig.listView.forceLayout();
            refreshTask.appConfig.relayoutList("onConfigurationChanged");
        }
    }
}
