package app.job;

/** The server link as the packet layer sees it: ready while the session holds a connection. */
final class Network {
    private static volatile boolean ready;

    private Network() {
    }

    static boolean isReady() {
        return ready;
    }

    static void setReady(boolean value) {
        ready = value;
    }
}
