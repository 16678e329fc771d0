/*
 * Runnable that hooks a ConfigLayoutListener onto the activity's content view, passing along
 * whether the configuration changed, so the forum list is refreshed on the next layout pass. A
 * failure to reach the content view is logged and leaves no listener registered.
 */
package app.messages;

import android.view.View;

import app.ui.Log2;

class ContentLayoutSetter implements Runnable {

    final ForumFragment fragment;
    final boolean configChanged;

    ContentLayoutSetter(ForumFragment forumFragment, boolean changed) {
        fragment = forumFragment;
        configChanged = changed;
    }

    @Override
    public void run() {
        View contentView = null;

        try {
            contentView = fragment.getMainActivity().getWindow().getDecorView().findViewById(android.R.id.content);
        } catch (Exception e) {
            Log2.logException(e);
            Log2.warn("BasAct", "setGlobalLayoutListener get contentView error");
        }

        if (contentView != null) {
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ConfigLayoutListener(this, contentView));
        }

    }
}
