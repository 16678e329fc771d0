/*
 * Bounds checks for a position in a list of a given size, used to decide whether previous or next
 * steps exist. For example, index 2 with size 3 is valid, has a previous item, but has no next
 * one.
 */
package app.ui;

public class IndexChecks {
    public static boolean isValidIndex(int index, int size) {
        return index >= 0 && size > 0 && index < size;
    }

    public static boolean hasPreviousIndex(int index, int size) {
        return isValidIndex(index, size) && index > 0;
    }

    public static boolean hasNextIndex(int index, int size) {
        return isValidIndex(index, size) && index < size - 1;
    }

    public static boolean hasPrevious(int index, int size) {
        return hasPreviousIndex(index, size);
    }

    public static boolean hasNext(int index, int size) {
        return hasNextIndex(index, size);
    }
}
