package random;

import java.util.Random;

/** One {@link Random} per thread. */
final class RandomStorage extends ThreadLocal<Random> {
    @Override
    protected Random initialValue() {
        return new Random();
    }
}
