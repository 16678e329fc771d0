package app.home;

/** One link of the organisation's configured home page: where it leads, its caption, how and where it opens. */
public class HomeLink {

    /** Shown on every platform. */
    public static final int VISIBLE_ALL = 0;
    /** Shown on Android only. */
    public static final int VISIBLE_ANDROID = 1;
    /** Not shown here (an iOS-only or hidden link). */
    public static final int VISIBLE_NONE = -1;

    public final String id;
    public final String href;
    public final String name;
    public final boolean openInApp;
    public final int visibility;

    public HomeLink(String id, String href, String name, boolean openInApp, int visibility) {
        this.id = id;
        this.href = href;
        this.name = name;
        this.openInApp = openInApp;
        this.visibility = visibility;
    }

    /** The "show" value of a link: empty or "all" everywhere, "android", or anything else (e.g. "ios") not here. */
    public static int parseVisibility(String show) {
        if (show == null || show.length() == 0 || show.equalsIgnoreCase("all")) return VISIBLE_ALL;
        if (show.equalsIgnoreCase("android")) return VISIBLE_ANDROID;
        return VISIBLE_NONE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof HomeLink)) return false;
        HomeLink other = (HomeLink) o;
        return openInApp == other.openInApp && visibility == other.visibility
                && eq(id, other.id) && eq(href, other.href) && eq(name, other.name);
    }

    @Override
    public int hashCode() {
        return (href == null ? 0 : href.hashCode()) * 31 + (name == null ? 0 : name.hashCode());
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
