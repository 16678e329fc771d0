package basesupport;

/** Base of the deprecated {@code compat.LegacyBaseCompat}. */
public class BaseSupport {
}
