package intrinsics;

/** Null checks on values handed over by other code. */
public final class Require {
    private Require() {
    }

    public static void checkValue(Object value, String expression) {
        if (value == null) throw new NullPointerException(expression + " must not be null");
    }
}
