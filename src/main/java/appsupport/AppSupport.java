package appsupport;

/** Base of the deprecated {@code compat.LegacyAppCompat}. */
public class AppSupport {
}
