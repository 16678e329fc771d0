/*
 * Hands out increasing int ids under a class lock, restarting at 0 on reaching Integer.MAX_VALUE,
 * and builds transfer names such as "download_<millis>_<id>".
 */
package app.ui;

public class IdGenerator {
    public static int counter;

    public synchronized static int nextId() {
        counter = counter + 1;
        if (counter >= Integer.MAX_VALUE) {
            counter = 0;
        }
        return counter;
    }

    public static String buildTransferName(boolean download) {
        return String.format("%s_%d_%d", download ? "download" : "upload", System.currentTimeMillis(), nextId());
    }
}
