/*
 * Splits share, web, drive-letter and plain paths into a root string plus a list of segments, then
 * compares paths or writes them back out. isSubPath builds two FilePath objects whose init calls
 * parse to fill the segments and take the root, and then picks the separator. hasPrefix,
 * remainingSegments and equals treat two segments as equal when they match ignoring case, or when
 * one side's StringUtils.normalize form matches the other. The path builders write the root, add a
 * separator if it lacks one, and join the segments. The parentPathWith family borrows the root and
 * separator of another FilePath instead.
 */
package app.ui;

import app.io.StringUtils;

import java.util.ArrayList;

public class PathUtils {
    public static boolean endsWithSeparator(String path) {
        // A null path gives false, and both forward and back slashes count.
        return path == null ? false : path.endsWith("/") || path.endsWith("\\");
    }

    /**
     * Returns true when child equals parent or lies beneath it, because allowEqual is true; only
     * segments are compared, not roots.
     */
    public static boolean isSubPath(String parent, String child) {
        if (StringUtils.isBlank(parent) || StringUtils.isBlank(child))
            return false;

        FilePath parentPath = new FilePath();
        parentPath.init(parent);

        FilePath childPath = new FilePath();
        childPath.init(child);

        return childPath.hasPrefix(parentPath, true);
    }
    /**
     * Fields are meaningful only after init has filled them.
     */
    public static class FilePath {
        String root,
                fullPath;
        char separator;
        boolean trailingSeparator;
        ArrayList<String> segments;

        /**
         * Blank segments are ignored.
         */
        public void addSegment(String segment) {
            if (StringUtils.isBlank(segment))
                return;
            if (segments == null)
                segments = new ArrayList<String>();
            this.segments.add(segment);
        }

        /**
         * Returns the root prefix and appends every remaining non-empty token to out. For a share,
         * web or drive root, the token right after the prefix (such as a host or share name)
         * becomes part of the root rather than a segment.
         */
        public String parse(String path, ArrayList<String> out) {
            String result = null;
            StringUtils.Tokenizer tk = new StringUtils.Tokenizer(path);

            String lwrcase = path.toLowerCase();

            //root prefixes
            if (path.startsWith("\\\\")) {
                //cifs root path
                tk.skip(2);
                result = String.format("%s%s", "\\\\", tk.nextToken());
            } else if (lwrcase.startsWith("https://")) {
                // web path
                tk.skip(8);
                result = String.format("%s%s", "https://", tk.nextToken());
            } else if (lwrcase.startsWith("http://")) {
                // web path
                tk.skip(7);
                result = String.format("%s%s", "http://", tk.nextToken());
            } else if (path.length() >= 2 && StringUtils.isLetter(path.charAt(0),false) && (path.charAt(1) == ':')) {
                //windows case
                char sep = path.length() > 2 ? path.charAt(2) : '\0';
                // A drive letter followed by any other character, such as "C:x", is given no root,
                // so result stays null and becomes "".
                if (sep == '\\' || sep == '/' || sep == '\0') {
                    // The root length is 3 for "C:\dir" and 2 for a bare "C:".
                    int rootLen = Math.min(3, path.length());
                    tk.skip(rootLen);
                    result = String.format("%s%s", path.substring(0, rootLen), tk.nextToken());
                }
            }
            while (!tk.isAtEnd()) {
                String segment = tk.nextToken();
                // Empty tokens are dropped, so the segment list never holds an empty string.
                if (segment.equals(""))
                    continue;
                if (out != null)
                    out.add(segment);
            }
            // Paths without a recognised prefix get "" as their root, never null.
            if (result == null)
                result = "";
            return result;
        }

        public String getName() {
            return getLastSegment(false);
        }

        /**
         * Returns "" when there are no segments.
         */
        public String getLastSegment(boolean encode) {
            if (segments == null || segments.size() <= 0)
                return "";
            String name = segments.get(segments.size() - 1);
            return encode ? StringUtils.normalize(name) : name;
        }

        public String getPath() {
            return buildPath(false);
        }

        /**
         * The separator is added after the root only if the root lacks one, and the segments are
         * joined with no trailing separator. encodeUrl chooses between encodeSegment and normalize
         * for each segment.
         */
        public String buildPath(boolean encodeUrl) {
            String result = root;
            if (!endsWithSeparator(result))
                result = String.format("%s%s", StringUtils.normalize(result), separator);
            int segCount = segmentCount();
            for (int i = 0; i < segCount; i++) {
                result = encodeUrl ? String.format("%s%s", result, StringUtils.encodeSegment(segments.get(i))) :
                        String.format("%s%s", result, StringUtils.normalize(segments.get(i)));
                if (i != segCount - 1)
                    result = String.format("%s%s", result, separator);
            }
            return result;
        }

        /**
         * Like buildPath, but it skips the last segment and ends each remaining segment with the
         * separator, so the result always ends with one.
         */
        public String getParentPath() {
            String result = root;
            if (!endsWithSeparator(result))
                result = String.format("%s%s", StringUtils.normalize(result), separator);
            int segCount = segmentCount();
            for (int i = 0; i < segCount - 1; i++) {
                result = String.format("%s%s", String.format("%s%s", result, StringUtils.normalize(segments.get(i))), separator);
            }
            return result;
        }

        /**
         * okhttp's Request.Builder.url throws IllegalArgumentException for text that is not an
         * http or https URL, so drive and share paths fail here.
         */
        public String getEncodedPath() {
            String path = buildPath(false);
            return new okhttp3.Request.Builder().url(path).build().url().toString();
        }

        /**
         * Takes the root and separator from duplicate but the segments from this path, written
         * without normalizing, and ends each with duplicate's separator.
         */
        public String parentPathWith(FilePath duplicate) {
            String result = duplicate.root;
            if (!endsWithSeparator(result))
                result = String.format("%s%s", result, duplicate.separator);
            int segCount = segmentCount();
            for (int i = 0; i < segCount - 1; i++) {
                result = String.format("%s%s%s", result, segments.get(i), duplicate.separator);
            }
            return result;
        }

        /**
         * Returns null when from is null, when the roots differ (compared case-sensitively), when
         * from is longer, or when any leading segment differs. Otherwise it returns the segments
         * past from's count, so equal paths give an empty list.
         */
        public ArrayList<String> remainingSegments(FilePath from) {
            if (from == null)
                return null;
            // The root test is exact.
            if (!root.equals(from.root)) {
                return null;
            }

            int count = segmentCount();
            int fromCount = from.segmentCount();
            if (count < fromCount)
                return null;

            boolean except = false;
            for (int i = 0; i < fromCount; i++) {
                String segThis = segments.get(i);
                String segOther = from.segments.get(i);
                boolean equals = segThis.equalsIgnoreCase(segOther);
                if (!equals)
                    equals = StringUtils.normalize(segThis).equalsIgnoreCase(segOther);
                if (!equals)
                    equals = StringUtils.normalize(segOther).equalsIgnoreCase(segThis);
                if (!equals) {
                    except = true;
                    break;
                }
            }
            if (except)
                return null;

            ArrayList<String> out = new ArrayList<String>();
            for (int i = fromCount;  i < count; i++)
                out.add(segments.get(i));

            return out;
        }

        public String buildRelativePath(FilePath from) {
            // Adds the last segment back to the parent part, and adds a trailing separator only
            // when the original text ended with one.
            String result = parentPathWith(from);
            int count = segmentCount();
            if (count > 0)
                result = String.format("%s%s", result, segments.get(count-1));

            if (this.trailingSeparator)
                result = String.format("%s%s", result, from.separator);

            return result;
        }

        /** This path written with base's root and separator (a listing href resolved against the server URL). */
        public String getRelativePath(FilePath base) {
            return buildRelativePath(base);
        }

        /** The same path for showing and for requests: base's root, this path's segments as they are. */
        public String getDisplayPath(FilePath base) {
            return buildRelativePath(base);
        }

        /** Whether this path lies below base (so its parent is still inside base). */
        public boolean hasParent(FilePath base) {
            return isUnder(base);
        }

        /** The folder holding this path, written with base's root and a trailing separator. */
        public String getParent(FilePath base) {
            return parentPathWith(base);
        }

        public boolean isUnder(FilePath from) {
            return hasPrefix(from, false);
        }

        /**
         * allowEqual decides whether a path with the same number of segments counts as lying below
         * from. Roots are not compared.
         */
        public boolean hasPrefix(FilePath from, boolean allowEqual) {
            int fromCount = from.segmentCount(),
                    thisCount = segmentCount();
            if (allowEqual) {
                if (thisCount < fromCount)
                    return false;
            } else {
                if (thisCount <= fromCount)
                    return false;
            }
            for (int i = 0; i < fromCount; i++) {
                String segThis = segments.get(i);
                String segOther = from.segments.get(i);

                boolean equals = segThis.equalsIgnoreCase(segOther);
                if (!equals)
                    equals = StringUtils.normalize(segThis).equalsIgnoreCase(segOther);
                if (!equals)
                    equals = StringUtils.normalize(segOther).equalsIgnoreCase(segThis);
                if (!equals)
                    return false;
            }
            return true;
        }

        /**
         * Clears the segments in place so one FilePath can be reused, and parse runs before the
         * separator is chosen because parse never reads it.
         */
        public void init(String path) {
            fullPath = path;
            separator = '\0';
            trailingSeparator = endsWithSeparator(path);
            if (segments != null)
                segments.clear();
            else
                segments = new ArrayList<String>();
            root = parse(fullPath, this.segments);
            separator = path.indexOf("\\") > -1 ? '\\' : '/';
        }

        public int segmentCount() {
            // Safe to call before init, when segments is still null.
            return ((segments == null) || (segments.size() == 0)) ? 0 : segments.size();
        }

        /**
         * Compares only the segments, using the same loose matching as hasPrefix; root, separator
         * and trailingSeparator are ignored.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            FilePath second = (FilePath) o;
            if (segmentCount() != second.segmentCount()) {
                return false;
            }
            boolean except = false;
            for (int i = 0; i < segmentCount(); i++) {
                String segThis = segments.get(i);
                String segOther = second.segments.get(i);
                boolean equals = segThis.equalsIgnoreCase(segOther);
                if (!equals)
                    equals = StringUtils.normalize(segThis).equalsIgnoreCase(segOther);
                if (!equals)
                    equals = StringUtils.normalize(segOther).equalsIgnoreCase(segThis);
                if (!equals) {
                    except = true;
                    break;
                }
            }
            if (except)
                return false;
            return true;
        }

    }
}
