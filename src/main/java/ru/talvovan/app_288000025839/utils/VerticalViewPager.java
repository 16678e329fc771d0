package ru.talvovan.app_288000025839.utils;

import androidx.viewpager2.widget.ViewPager2;

/**
 * Turns a ViewPager2 into a vertical pager: the pages (the sectors of a notes desk) are swiped up and down.
 */
public final class VerticalViewPager {

    private VerticalViewPager() {
    }

    public static void setup(ViewPager2 pager) {
        if (pager == null) return;
        pager.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
        // the neighbouring sector is laid out in advance, so a swipe shows it at once
        pager.setOffscreenPageLimit(1);
    }

    public static void applyDefaults(ViewPager2 pager) {
        setup(pager);
    }

    public static void applyVerticalScroll(ViewPager2 pager) {
        setup(pager);
    }
}
