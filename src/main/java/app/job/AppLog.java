package app.job;

import java.util.HashSet;

/**
 * The app's shared state and helpers that the code reaches through one name, and the value types of the protocol.
 */
public final class AppLog {

    private AppLog() {
    }

    /** A pair of ints that names one object: catalog and element, server and number, chat and message. */
    public static class ElementId {
        public int first;
        public int second;

        public ElementId(int first, int second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ElementId)) return false;
            ElementId other = (ElementId) o;
            return first == other.first && second == other.second;
        }

        @Override
        public int hashCode() {
            return 31 * first + second;
        }

        @Override
        public String toString() {
            return first + ":" + second;
        }

        /** A set of pairs. */
        public static class CacheStore extends HashSet<ElementId> {
        }
    }
}
