package random;

import java.io.Serializable;

import platform.PlatformSupport;

/**
 * Source of random ints below a given bound.
 */
public abstract class BoundedIntSource {

    /**
     * Default instance of {@link BoundedIntSource}.
     */
    public static final SharedSource defaultSource = new SharedSource();

    /**
     * Resolved once, when the class is loaded.
     */
    private static final BoundedIntSource sharedSource = PlatformSupport.instance.defaultRandomSource();

    public static final BoundedIntSource getSharedSource() {
        return sharedSource;
    }

    /**
     * Returns a random int below the given bound.
     */
    public abstract int nextInt2(int i);

    /**
     * Has no state of its own. Each call is delegated to the shared platform source, so every
     * instance, including deserialized ones, uses that source.
     */
    public static final class SharedSource extends BoundedIntSource implements Serializable {
        private SharedSource() {
        }

        @Override
        public int nextInt2(int i) {
            return BoundedIntSource.getSharedSource().nextInt2(i);
        }
    }
}
