package random;

import java.util.Random;

/**
 * Random source that takes its {@link Random} from {@link RandomStorage}.
 */
public final class ThreadLocalRandomSource extends RandomSource {
    private final RandomStorage storage = new RandomStorage();

    @Override
    public Random getRandom() {
        // storage must hold a Random, or the cast throws ClassCastException.
        Object random = storage.get();
        return (Random) random;
    }
}
