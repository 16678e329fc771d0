/*
 * Looks up the main activity's content view and attaches a LayoutListener to its view tree. The
 * chat refresh that relayout selects then waits for the next layout pass instead of running at
 * once.
 */
package app.messages;

import android.view.View;
import android.view.Window;

import app.ui.Log2;

/**
 * Registers global layout listener and refreshes chat after orientation change.
 */
class LayoutRefreshTask implements Runnable {
    final AppConfig appConfig;
    final boolean relayout;

    LayoutRefreshTask(AppConfig appConfig, boolean relayout) {
        this.appConfig = appConfig;
        this.relayout = relayout;
    }

    @Override
    public void run() {
        // Stays null when the lookup throws; the error is logged, no listener is attached and no
        // refresh happens.
        View contentView = null;
        try {
            Window window = appConfig.getMainActivity().getWindow();
            contentView = window.getDecorView().findViewById(android.R.id.content);
        } catch (Exception e) {
            Log2.logException(e);
            Log2.error("BasAct", "setGlobalLayoutListener get contentView error");
        }
        if (contentView != null) {
            // The listener keeps a reference to this task to read relayout and appConfig when
            // layout fires.
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(this, contentView));
        }
    }
}
