/*
 * Supplies the calling thread's ThreadLocalRandom, checked non-null, so each thread gets its own
 * generator.
 */
package random2;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import intrinsics.Require;
import random.RandomSource;

public final class RandomProvider extends RandomSource {

    @Override
    public Random getRandom() {
        ThreadLocalRandom current = ThreadLocalRandom.current();
        Require.checkValue(current, "current()");
        return current;
    }
}
