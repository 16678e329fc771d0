/*
 * Completes a fade-in on a ToggleBar container by applying the final visibility for whichever of
 * the showing or hiding tags is present, then clearing it. A tag matches at most one value, so
 * checking showing first gives the same outcome as HideEndListener.
 */
package app.ui;

import android.view.View;
import android.view.animation.Animation;

class ShowEndListener implements Animation.AnimationListener {

    final ToggleRunnable runnable;

    ShowEndListener(ToggleRunnable runnable) {

        this.runnable = runnable;
    }

    @Override
    public void onAnimationEnd(Animation animation) {

        if (runnable.bar.hasTag(runnable.top, "tag_btn_showing")) {

            // Makes the container visible after ToggleRunnable held it INVISIBLE during the fade.
            runnable.bar.getContainer(runnable.top).setVisibility(View.VISIBLE);
            runnable.bar.getContainer(runnable.top).setTag(null);

        } else if (runnable.bar.hasTag(runnable.top, "tag_btn_hiding")) {

            runnable.bar.getContainer(runnable.top).setVisibility(
                runnable.invisibleWhenHidden ?
                View.INVISIBLE :
                View.GONE);

            runnable.bar.getContainer(runnable.top).setTag(null);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

        // Nothing to do here
    }

    @Override
    public void onAnimationStart(Animation animation) {

        // Nothing to do here
    }
}
