package app.io;

import java.nio.charset.StandardCharsets;

/**
 * String helpers of the app: parsing numbers with defaults, the {@link Tokenizer} cursor and byte dumps.
 */
public final class StringUtils {

    private StringUtils() {
    }

    //-------------------------------------
    //	Numbers
    //-------------------------------------

    /** The int in {@code value} (surrounding blanks allowed), or {@code defaultValue} when there is none. */
    public static int parseInt(String value, int defaultValue) {
        if (value == null) return defaultValue;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    public static int parseIntOrDefault(String value, int defaultValue) {
        return parseInt(value, defaultValue);
    }

    //-------------------------------------
    //	Characters
    //-------------------------------------

    /** The character at {@code index}, or 0 outside the string. */
    public static char charAt(String value, int index) {
        if (value == null || index < 0 || index >= value.length()) return 0;
        return value.charAt(index);
    }

    //-------------------------------------
    //	Tokenizer
    //-------------------------------------

    /**
     * A cursor over a string. {@link #position} is the index of the next unread character; it becomes -1 once a
     * delimiter that was asked for is not found, after the rest of the string has been returned.
     */
    public static class Tokenizer {
        private final String source;
        public int position;

        public Tokenizer(String source) {
            this.source = source == null ? "" : source;
            this.position = 0;
        }

        /** The text up to {@code delimiter}; the cursor moves past it. Without it: the rest, and position -1. */
        public String nextToken(String delimiter) {
            if (isFinished()) {
                position = -1;
                return "";
            }
            int found = source.indexOf(delimiter, position);
            if (found < 0) {
                String rest = source.substring(position);
                position = -1;
                return rest;
            }
            String token = source.substring(position, found);
            position = found + delimiter.length();
            return token;
        }

        public String readUntil(String delimiter) {
            return nextToken(delimiter);
        }

        /** Whether nothing is left to read. */
        public boolean isFinished() {
            return position < 0 || position >= source.length();
        }

        public boolean isExhausted() {
            return isFinished();
        }
    }

    //-------------------------------------
    //	Dumps of binary data, for the protocol log
    //-------------------------------------

    public static final class DumpUtils {
        private DumpUtils() {
        }

        /** Appends " [length]" and the hex of at most {@code max} bytes of {@code data} from {@code offset}. */
        public static void appendDump(StringBuilder sb, byte[] data, int offset, int length, int max) {
            sb.append(" [").append(length).append("]");
            int shown = Math.min(length, max);
            for (int i = 0; i < shown && offset + i < data.length; i++) {
                sb.append(' ').append(Character.forDigit((data[offset + i] >> 4) & 0xF, 16))
                        .append(Character.forDigit(data[offset + i] & 0xF, 16));
            }
            if (shown < length) sb.append(" ...");
        }

        /** The ASCII text of {@code length} bytes from {@code offset}, up to the first zero byte. */
        public static String toAsciiString(byte[] data, int offset, int length) {
            int end = offset;
            while (end < offset + length && data[end] != 0) end++;
            return new String(data, offset, end - offset, StandardCharsets.US_ASCII);
        }
    }
}
