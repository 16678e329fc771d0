package random;

import java.util.Random;

/**
 * This class wraps a [Random] instance and delegates [nextInt2] to it.
 */
public abstract class RandomSource extends BoundedIntSource {
    public abstract Random getRandom();

    /**
     * Returns a value in [0, i). Random.nextInt throws IllegalArgumentException when i is not
     * positive.
     */
    @Override
    public int nextInt2(int i) {
        return getRandom().nextInt(i);
    }
}
