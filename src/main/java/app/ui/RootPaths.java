package app.ui;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.contacts.CatalogManager;
import app.io.TagParser;

/**
 * Configuration of the WebDAV file storages: which server roots exist, how a link in a message maps to a storage
 * and a path inside it, and the folder names of the public files tree. Read from the settings element content.
 */
public class RootPaths {

    private static final String LOG_TAG = "ROOTPATHS";

    // tags of the settings content (CatalogManager.loadSettings())
    static final String TAG_STORAGES = "WEBDAV_STORAGES";
    static final String TAG_STORAGE = "storage";
    static final String TAG_URL = "url";
    static final String TAG_PUBLIC_PATH = "public_path";
    static final String TAG_USERS_FOLDER = "WEBDAV_USERS_FOLDER";
    static final String TAG_DEPARTMENTS_FOLDER = "WEBDAV_DEPARTMENTS_FOLDER";
    static final String TAG_FILES_FOLDER = "WEBDAV_FILES_FOLDER";

    static final String DEFAULT_USERS_FOLDER = "users";
    static final String DEFAULT_DEPARTMENTS_FOLDER = "departments";
    static final String DEFAULT_FILES_FOLDER = "files";

    private static volatile List<StorageConfig> storages = new ArrayList<>();
    private static volatile String usersFolderName = DEFAULT_USERS_FOLDER;
    private static volatile String departmentsFolderName = DEFAULT_DEPARTMENTS_FOLDER;
    private static volatile String filesFolderName = DEFAULT_FILES_FOLDER;

    private static boolean loaded = false;
    private static String loadedContent = null;

    /** Result of {@link #matchPath(String)}; storageIndex is -1 when several storages serve the path. */
    public static class PathMatch {
        public final boolean matched;
        public final String path;
        public final int storageIndex;

        PathMatch(boolean matched, String path, int storageIndex) {
            this.matched = matched;
            this.path = path;
            this.storageIndex = storageIndex;
        }
    }

    /** One storage: its WebDAV root URL and the prefixes under which its files appear in links. */
    public static class StorageConfig {
        private final String url;
        private final ParsedPath urlParsed;
        private final ArrayList<String> publicPaths = new ArrayList<>();
        private final ArrayList<ParsedPath> publicParsed = new ArrayList<>();

        StorageConfig(String url) {
            this.url = url;
            this.urlParsed = ParsedPath.parse(url);
        }

        void addPublicPath(String publicPath) {
            ParsedPath parsed = ParsedPath.parse(publicPath);
            if (parsed.root.length() == 0)
                return;
            publicPaths.add(publicPath);
            publicParsed.add(parsed);
        }

        /** WebDAV root URL of the storage. */
        public String getPath() {
            return url;
        }

        // the prefix links are written with: the first public path, else the WebDAV URL
        String getPublicPath() {
            return publicPaths.size() > 0 ? publicPaths.get(0) : url;
        }

        // number of prefix segments matched (+1 for the root), or -1 when the path is not in this storage
        int matchLength(ParsedPath path) {
            int best = prefixLength(urlParsed, path, false);
            for (int i = 0; i < publicParsed.size(); i++) {
                best = Math.max(best, prefixLength(publicParsed.get(i), path, false));
            }
            return best;
        }

        // segments of path below this storage's prefix, or null when the path is not in this storage
        List<String> relativeSegments(ParsedPath path) {
            int best = -1;
            ParsedPath bestPrefix = null;
            int len = prefixLength(urlParsed, path, false);
            if (len > best) {
                best = len;
                bestPrefix = urlParsed;
            }
            for (int i = 0; i < publicParsed.size(); i++) {
                len = prefixLength(publicParsed.get(i), path, false);
                if (len > best) {
                    best = len;
                    bestPrefix = publicParsed.get(i);
                }
            }
            if (bestPrefix == null)
                return null;
            return path.segments.subList(bestPrefix.segments.size(), path.segments.size());
        }
    }

    /** A path split into its root ("https://host", "\\\\host", "c:" or "" when relative) and segments. */
    static final class ParsedPath {
        String root = "";
        final ArrayList<String> segments = new ArrayList<>();
        boolean trailingSeparator = false;

        static ParsedPath parse(String path) {
            ParsedPath result = new ParsedPath();
            if (path == null)
                return result;
            String s = path.trim();
            String lower = s.toLowerCase(Locale.ROOT);
            String rest;
            boolean decode = false;
            int schemeEnd = lower.indexOf("://");

            if (s.startsWith("\\\\") || s.startsWith("//")) {
                // UNC path: \\host\share\...
                rest = s.substring(2);
                int end = indexOfSeparator(rest, 0);
                result.root = "\\\\" + (end < 0 ? rest : rest.substring(0, end)).toLowerCase(Locale.ROOT);
                rest = end < 0 ? "" : rest.substring(end);
            } else if (lower.startsWith("file:")) {
                decode = true;
                rest = stripQuery(s.substring(5));
                if (rest.startsWith("///")) {
                    rest = rest.substring(3);
                    if (rest.length() >= 2 && Character.isLetter(rest.charAt(0)) && rest.charAt(1) == ':') {
                        result.root = rest.substring(0, 2).toLowerCase(Locale.ROOT);
                        rest = rest.substring(2);
                    }
                } else if (rest.startsWith("//")) {
                    rest = rest.substring(2);
                    int end = indexOfSeparator(rest, 0);
                    result.root = "\\\\" + (end < 0 ? rest : rest.substring(0, end)).toLowerCase(Locale.ROOT);
                    rest = end < 0 ? "" : rest.substring(end);
                }
            } else if (schemeEnd > 0 && isScheme(lower.substring(0, schemeEnd))) {
                // web URL: scheme://host[:port]/...
                decode = true;
                rest = stripQuery(s.substring(schemeEnd + 3));
                int end = rest.indexOf('/');
                String host = end < 0 ? rest : rest.substring(0, end);
                result.root = lower.substring(0, schemeEnd) + "://" + host.toLowerCase(Locale.ROOT);
                rest = end < 0 ? "" : rest.substring(end);
            } else if (s.length() >= 2 && Character.isLetter(s.charAt(0)) && s.charAt(1) == ':') {
                // windows drive path
                result.root = lower.substring(0, 2);
                rest = s.substring(2);
            } else {
                rest = s;
            }

            result.trailingSeparator = rest.endsWith("/") || rest.endsWith("\\");
            int pos = 0;
            while (pos <= rest.length()) {
                int end = indexOfSeparator(rest, pos);
                if (end < 0)
                    end = rest.length();
                String segment = rest.substring(pos, end);
                if (decode)
                    segment = Uri.decode(segment);
                if (segment.length() > 0 && !segment.equals("."))
                    result.segments.add(segment);
                pos = end + 1;
            }
            return result;
        }

        private static boolean isScheme(String scheme) {
            for (int i = 0; i < scheme.length(); i++) {
                char c = scheme.charAt(i);
                if (!Character.isLetterOrDigit(c) && c != '+' && c != '-' && c != '.')
                    return false;
            }
            return scheme.length() > 0;
        }

        private static String stripQuery(String s) {
            int end = s.length();
            int q = s.indexOf('?');
            if (q >= 0)
                end = q;
            int h = s.indexOf('#');
            if (h >= 0 && h < end)
                end = h;
            return s.substring(0, end);
        }

        private static int indexOfSeparator(String s, int from) {
            for (int i = from; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '/' || c == '\\')
                    return i;
            }
            return -1;
        }
    }

    /** True when at least one storage is configured. */
    public static boolean isEnabled() {
        return storages.size() > 0;
    }

    /**
     * Finds the storage a link points into. Not matched when no storage holds the link; storageIndex -1 when
     * several storages hold it equally well (the opener has to check all of them).
     */
    public static PathMatch matchPath(String url) {
        String path = stripBrackets(url);
        if (path == null || path.length() == 0)
            return new PathMatch(false, url, -1);

        ParsedPath parsed = ParsedPath.parse(path);
        if (parsed.root.length() == 0)
            return new PathMatch(false, path, -1);

        List<StorageConfig> list = storages;
        int best = -1;
        int bestIndex = -1;
        boolean ambiguous = false;
        for (int i = 0; i < list.size(); i++) {
            int len = list.get(i).matchLength(parsed);
            if (len < 0)
                continue;
            if (len > best) {
                best = len;
                bestIndex = i;
                ambiguous = false;
            } else if (len == best) {
                ambiguous = true;
            }
        }
        if (bestIndex < 0)
            return new PathMatch(false, path, -1);
        return new PathMatch(true, path, ambiguous ? -1 : bestIndex);
    }

    /** The path written with the storage's public prefix (the form links use), or null if not in that storage. */
    public static String resolvePublicPath(String path, int storageIndex) {
        StorageConfig storage = getStorage(storageIndex);
        if (storage == null || path == null)
            return null;
        ParsedPath parsed = ParsedPath.parse(stripBrackets(path));
        if (parsed.root.length() == 0)
            return null;
        List<String> segments = storage.relativeSegments(parsed);
        if (segments == null)
            return null;
        return joinPath(storage.getPublicPath(), segments, parsed.trailingSeparator);
    }

    /** The link (public form) converted to its URL on the storage's WebDAV root, or null if not in that storage. */
    public static String convertToRootPath(String url, int storageIndex) {
        StorageConfig storage = getStorage(storageIndex);
        if (storage == null || url == null)
            return null;
        ParsedPath parsed = ParsedPath.parse(stripBrackets(url));
        if (parsed.root.length() == 0)
            return null;
        List<String> segments = storage.relativeSegments(parsed);
        if (segments == null)
            return null;
        return joinPath(storage.getPath(), segments, parsed.trailingSeparator);
    }

    /** Turns a path on a WebDAV root back into the public form used in links; unknown paths stay as they are. */
    public static String resolvePath(String path) {
        if (path == null)
            return "";
        ParsedPath parsed = ParsedPath.parse(stripBrackets(path));
        List<StorageConfig> list = storages;
        StorageConfig best = null;
        int bestLength = -1;
        for (int i = 0; i < list.size(); i++) {
            StorageConfig storage = list.get(i);
            // hrefs of a listing carry no host: then only the segments are compared
            int len = prefixLength(storage.urlParsed, parsed, true);
            if (len > bestLength) {
                bestLength = len;
                best = storage;
            }
        }
        if (best == null)
            return path;
        List<String> segments = new ArrayList<>(parsed.segments.subList(best.urlParsed.segments.size(), parsed.segments.size()));
        // hrefs without a host are not decoded by parse()
        if (parsed.root.length() == 0)
            for (int i = 0; i < segments.size(); i++)
                segments.set(i, Uri.decode(segments.get(i)));
        return joinPath(best.getPublicPath(), segments, parsed.trailingSeparator);
    }

    /** Re-reads the configuration from the settings element, only when its content changed unless forced. */
    public static synchronized void reloadSettings(boolean force) {
        String content;
        try {
            content = CatalogManager.loadSettings();
        } catch (Exception e) {
            Log2.warn(LOG_TAG, "reloadSettings: settings not readable: " + e);
            return;
        }
        if (content == null)
            content = "";
        if (!force && loaded && content.equals(loadedContent))
            return;

        ArrayList<StorageConfig> list = new ArrayList<>();
        String storagesText = TagParser.getElementText(content, TAG_STORAGES, "");
        if (storagesText != null && storagesText.length() > 0) {
            TagParser parser = new TagParser(storagesText);
            while (parser.nextTag()) {
                if (!parser.matchesTag(TAG_STORAGE))
                    continue;
                StorageConfig storage = parseStorage(parser.readValue());
                if (storage != null)
                    list.add(storage);
            }
        }

        usersFolderName = folderName(content, TAG_USERS_FOLDER, DEFAULT_USERS_FOLDER);
        departmentsFolderName = folderName(content, TAG_DEPARTMENTS_FOLDER, DEFAULT_DEPARTMENTS_FOLDER);
        filesFolderName = folderName(content, TAG_FILES_FOLDER, DEFAULT_FILES_FOLDER);
        storages = list;
        loaded = true;
        loadedContent = content;
        Log2.info(LOG_TAG, String.format(Locale.ROOT, "reloadSettings: storages=%d root=%s",
                list.size(), list.size() > 0 ? list.get(0).getPath() : "(none)"));
    }

    /** The root of the public files tree (the first storage), or null when none is configured. */
    public static StorageConfig getRootConfig() {
        return getStorage(0);
    }

    /** WebDAV URL of the public files tree root, or null when none is configured. */
    public static String getRootPath() {
        StorageConfig root = getRootConfig();
        return root == null ? null : root.getPath();
    }

    /** How many storages are configured. */
    public static int getStorageCount() {
        return storages.size();
    }

    /** WebDAV root URL of the storage storageIndex, or null. */
    public static String getStoragePath(int storageIndex) {
        StorageConfig storage = getStorage(storageIndex);
        return storage == null ? null : storage.getPath();
    }

    public static String getDepartmentsFolderName() {
        return departmentsFolderName;
    }

    public static String getFilesFolderName() {
        return filesFolderName;
    }

    public static String getUsersFolderName() {
        return usersFolderName;
    }

    private static StorageConfig getStorage(int index) {
        List<StorageConfig> list = storages;
        return (index >= 0 && index < list.size()) ? list.get(index) : null;
    }

    private static StorageConfig parseStorage(String text) {
        if (text == null)
            return null;
        String url = null;
        ArrayList<String> publicPaths = new ArrayList<>();
        TagParser parser = new TagParser(text);
        while (parser.nextTag()) {
            if (parser.getTagName() == null || parser.getTagName().startsWith("/"))
                continue;
            boolean isUrl = parser.matchesTag(TAG_URL);
            boolean isPublic = parser.matchesTag(TAG_PUBLIC_PATH);
            String value = unescape(parser.readValue()).trim();
            if (value.length() == 0)
                continue;
            if (isUrl && url == null)
                url = value;
            else if (isPublic)
                publicPaths.add(value);
        }
        if (url == null || ParsedPath.parse(url).root.length() == 0) {
            Log2.warn(LOG_TAG, "storage without a valid url skipped: " + text);
            return null;
        }
        StorageConfig storage = new StorageConfig(url);
        for (int i = 0; i < publicPaths.size(); i++) {
            storage.addPublicPath(publicPaths.get(i));
        }
        return storage;
    }

    private static String folderName(String content, String tag, String defValue) {
        String value = TagParser.getElementText(content, tag, null);
        if (value == null)
            return defValue;
        value = unescape(value).trim();
        int start = 0;
        int end = value.length();
        while (start < end && (value.charAt(start) == '/' || value.charAt(start) == '\\'))
            start++;
        while (end > start && (value.charAt(end - 1) == '/' || value.charAt(end - 1) == '\\'))
            end--;
        value = value.substring(start, end);
        return value.length() > 0 ? value : defValue;
    }

    // number of prefix segments matched (+1 when the roots are compared and equal), or -1
    static int prefixLength(ParsedPath prefix, ParsedPath path, boolean allowRelative) {
        boolean rootCompared = true;
        if (allowRelative && path.root.length() == 0) {
            rootCompared = false;
        } else if (prefix.root.length() == 0 || !prefix.root.equalsIgnoreCase(path.root)) {
            return -1;
        }
        int count = prefix.segments.size();
        if (path.segments.size() < count)
            return -1;
        for (int i = 0; i < count; i++) {
            if (!prefix.segments.get(i).equalsIgnoreCase(path.segments.get(i)))
                return -1;
        }
        return rootCompared ? count + 1 : count;
    }

    // base followed by the segments, separated as base is (backslashes for UNC/drive paths)
    static String joinPath(String base, List<String> segments, boolean trailingSeparator) {
        if (segments == null || segments.size() == 0)
            return base;
        char separator = (base.indexOf('\\') >= 0 && base.indexOf("://") < 0) ? '\\' : '/';
        boolean encode = base.indexOf("://") >= 0;
        int end = base.length();
        while (end > 0 && (base.charAt(end - 1) == '/' || base.charAt(end - 1) == '\\'))
            end--;
        StringBuilder sb = new StringBuilder(base.substring(0, end));
        for (int i = 0; i < segments.size(); i++) {
            sb.append(separator).append(encode ? Uri.encode(segments.get(i)) : segments.get(i));
        }
        if (trailingSeparator)
            sb.append(separator);
        return sb.toString();
    }

    private static String stripBrackets(String url) {
        if (url == null)
            return null;
        String s = url.trim();
        if (s.length() >= 2 && s.charAt(0) == '<' && s.charAt(s.length() - 1) == '>')
            s = s.substring(1, s.length() - 1).trim();
        return s;
    }

    private static String unescape(String value) {
        if (value == null)
            return "";
        if (value.indexOf('&') < 0)
            return value;
        return value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }
}
