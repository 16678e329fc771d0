/*
 * Applies a show or hide to one side of a ToggleBar after updateToggle posts it to the button.
 * Showing starts a 250 ms fade-in unless one is already running and sets badge visibility from
 * hasValue. Hiding removes the badge and starts a 250 ms fade-out. The container's tag marks the
 * fade in progress, and ShowEndListener or HideEndListener reads it to set the final visibility.
 */
package app.ui;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

class ToggleRunnable implements Runnable {

    final ToggleBar bar;
    final boolean top;
    final boolean show;
    final boolean invisibleWhenHidden;
    final boolean hasValue;

    ToggleRunnable(
        ToggleBar bar,
        boolean top,
        boolean show,
        boolean invisibleWhenHidden,
        boolean hasValue) {

        this.bar = bar;
        this.top = top;
        this.show = show;
        this.invisibleWhenHidden = invisibleWhenHidden;
        this.hasValue = hasValue;
    }

    @Override
    public void run() {

        if (bar == null ||

            bar.getContainer(top) == null ||
            bar.getButton(top) == null ||
            bar.getIcon(top) == null ||
            bar.getLabel(top) == null ||
            bar.getLabelContainer(top) == null)
            return;

        if (this.show) {

            if (!bar.isShowing(this.top)) {

                // The tag is cleared before the old animation stops, so a hide listener that ends
                // later finds no tag and leaves the container alone.
                bar.getContainer(this.top).setTag(null);
                bar.getContainer(this.top).clearAnimation();

                if (bar.getContainer(this.top).getVisibility() != View.VISIBLE) {

                    Animation animation = new AlphaAnimation(0.0f, 1.0f);
                    animation.setDuration(250);
                    animation.setAnimationListener(new ShowEndListener(this));
                    bar.getContainer(this.top).startAnimation(animation);
                    // Held INVISIBLE during the fade, so isHidden still reports it hidden until
                    // the end listener makes it VISIBLE.
                    bar.getContainer(this.top).setVisibility(View.INVISIBLE);
                    bar.getContainer(this.top).setTag("tag_btn_showing");
                }
            }

            bar.getLabel(this.top).setVisibility(hasValue ? View.VISIBLE : View.GONE);
            bar.getLabelContainer(this.top).setVisibility(hasValue ? View.VISIBLE : View.GONE);
            bar.getIcon(this.top).setVisibility(View.VISIBLE);
            bar.getButton(this.top).setVisibility(View.VISIBLE);
            return;
        }

        //скрываем, если кнопка ещё не скрыта или сейчас показывается
        if (bar == null || bar.isHidden(this.top) && !bar.isShowing(this.top))
            return;

        bar.getLabel(this.top).setVisibility(View.GONE);
        bar.getLabelContainer(this.top).setVisibility(View.GONE);

        Animation showAnimation =
            new AlphaAnimation(1.0f, 0.0f);

        showAnimation.setDuration(250);
        showAnimation.setAnimationListener(new HideEndListener(this));
        bar.getContainer(this.top).startAnimation(showAnimation);

        bar.getContainer(this.top).setTag("tag_btn_hiding");
    }
}
