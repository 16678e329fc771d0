package platform;

import random.BoundedIntSource;
import random2.RandomProvider;

/** What the platform offers: here, its thread-local random source. */
public class PlatformSupport {
    public static final PlatformSupport instance = new PlatformSupport();

    public BoundedIntSource defaultRandomSource() {
        return new RandomProvider();
    }
}
