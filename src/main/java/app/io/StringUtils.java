package app.io;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.View;

import app.job.AppLog;
import app.ui.ImageLoader;
import app.ui.LinkColorSpan;
import app.ui.VerticalImageSpan;
import ru.talvovan.app_288000025839.ApplicationCustom;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Stack;
import java.util.TimeZone;

/**
 * String helpers of the app: parsing numbers with defaults, the {@link Tokenizer} cursor and byte dumps.
 */
public final class StringUtils {

    private StringUtils() {
    }

    //-------------------------------------
    //	Empty values and defaults
    //-------------------------------------

    /** Whether {@code value} is null or has no characters. */
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNullOrEmpty(String value) {
        return isEmpty(value);
    }

    /** Whether {@code value} is null or only blanks. */
    public static boolean isBlank(String value) {
        return value == null || value.trim().length() == 0;
    }

    /** {@code value}, or {@code defaultValue} when it is null or empty. */
    public static String orDefault(String value, String defaultValue) {
        return isEmpty(value) ? defaultValue : value;
    }

    public static String valueOrDefault(String value, String defaultValue) {
        return orDefault(value, defaultValue);
    }

    public static String stringOrDefault(String value, String defaultValue) {
        return orDefault(value, defaultValue);
    }

    public static String getStringOrDefault(String value, String defaultValue) {
        return orDefault(value, defaultValue);
    }

    public static String getOrDefault(String value, String defaultValue) {
        return orDefault(value, defaultValue);
    }

    public static String ifNull(String value, String defaultValue) {
        return orDefault(value, defaultValue);
    }

    public static String defaultIfNull(String value, String defaultValue) {
        return orDefault(value, defaultValue);
    }

    public static String defaultString(String value, String defaultValue) {
        return orDefault(value, defaultValue);
    }

    public static String nvl(String value, String defaultValue) {
        return orDefault(value, defaultValue);
    }

    public static String nonNull(String value, String defaultValue) {
        return orDefault(value, defaultValue);
    }

    public static String nonEmptyOr(String value, String defaultValue) {
        return orDefault(value, defaultValue);
    }

    public static String getDefaultTitle(String value, String defaultValue) {
        return orDefault(value, defaultValue);
    }

    //-------------------------------------
    //	Comparing
    //-------------------------------------

    /** Equality where two nulls are equal. */
    public static boolean areEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsNullable(String a, String b) {
        return areEqual(a, b);
    }

    public static boolean equalsSafe(String a, String b) {
        return areEqual(a, b);
    }

    public static boolean isDifferent(String a, String b) {
        return !areEqual(a, b);
    }

    /** Equality where null and "" are the same. */
    public static boolean equalsIgnoreEmpty(String a, String b) {
        return orDefault(a, "").equals(orDefault(b, ""));
    }

    //-------------------------------------
    //	Trimming and cleaning
    //-------------------------------------

    /** {@code value} without surrounding blanks; "" for null. */
    public static String trimmed(String value) {
        return value == null ? "" : value.trim();
    }

    public static String trim(String value) {
        return trimmed(value);
    }

    public static String trimText(String value) {
        return trimmed(value);
    }

    public static String normalize(String value) {
        return trimmed(value);
    }

    /** {@code value} trimmed, or null when nothing is left. */
    public static String trimOrNull(String value) {
        String result = trimmed(value);
        return result.length() == 0 ? null : result;
    }

    /** Text typed or received from outside: unified line ends, no control characters, trimmed. */
    public static String cleanText(String value) {
        if (value == null) return "";
        String text = value.replace("\r\n", "\n").replace('\r', '\n');
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= ' ' || c == '\n' || c == '\t') sb.append(c);
        }
        return sb.toString().trim();
    }

    /**
     * {@code text} cut to {@code maxLength} characters by replacing its middle with {@code marker}, so that the
     * beginning and the end stay readable.
     */
    public static String ellipsize(String text, String marker, int maxLength) {
        if (text == null || text.length() <= maxLength) return text;
        if (marker == null) marker = "";
        if (maxLength <= 0) return marker;
        int head = (maxLength + 1) / 2;
        int tail = maxLength - head;
        return text.substring(0, head) + marker + text.substring(text.length() - tail);
    }

    /** The text of HTML or BB-coded markup: tags removed, line breaks kept, entities decoded. */
    public static String toPlainText(String markup) {
        if (markup == null) return "";
        String text = markup.replace("\r\n", "\n");
        text = text.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("(?i)</(p|div|li)>", "\n");
        text = text.replaceAll("<[^>]*>", "");
        text = text.replaceAll("(?i)\\[/?(b|i|u|s|size|color|bgcolor|url|img|quote)([= ][^\\]]*)?\\]", "");
        return decodeEntities(text).trim();
    }

    private static String decodeEntities(String text) {
        if (text.indexOf('&') < 0) return text;
        StringBuilder sb = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int semi = c == '&' ? text.indexOf(';', i) : -1;
            if (semi > i && semi - i <= 10) {
                String entity = text.substring(i + 1, semi);
                String decoded = decodeEntity(entity);
                if (decoded != null) {
                    sb.append(decoded);
                    i = semi + 1;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    private static String decodeEntity(String entity) {
        switch (entity) {
            case "amp": return "&";
            case "lt": return "<";
            case "gt": return ">";
            case "quot": return "\"";
            case "apos": return "'";
            case "nbsp": return " ";
            default: break;
        }
        if (entity.startsWith("#") && entity.length() > 1) {
            try {
                int code = entity.charAt(1) == 'x' || entity.charAt(1) == 'X'
                        ? Integer.parseInt(entity.substring(2), 16) : Integer.parseInt(entity.substring(1));
                return new String(Character.toChars(code));
            } catch (IllegalArgumentException ex) {
                return null;
            }
        }
        return null;
    }

    //-------------------------------------
    //	Characters
    //-------------------------------------

    /** The character at {@code index}, or 0 outside the string. */
    public static char charAt(String value, int index) {
        if (value == null || index < 0 || index >= value.length()) return 0;
        return value.charAt(index);
    }

    /** The first character, or 0 for an empty string. */
    public static char firstChar(String value) {
        return charAt(value, 0);
    }

    public static char leadChar(String value) {
        return firstChar(value);
    }

    /** The last character, or 0 for an empty string. */
    public static char lastChar(String value) {
        return value == null ? 0 : charAt(value, value.length() - 1);
    }

    public static char tailChar(String value) {
        return lastChar(value);
    }

    /** Whether {@code c} is a letter (or, with {@code allowDigits}, a digit). */
    public static boolean isLetter(char c, boolean allowDigits) {
        return Character.isLetter(c) || (allowDigits && Character.isDigit(c));
    }

    /** Appends {@code line} and "\n" ("null" for a null line, as StringBuilder does). */
    public static void appendLine(StringBuilder sb, String line) {
        sb.append(line).append('\n');
    }

    /** The platform line separator. */
    public static String lineSeparator() {
        return System.getProperty("line.separator", "\n");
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

    public static int toInt(String value, int defaultValue) {
        return parseInt(value, defaultValue);
    }

    public static int parseIntOr(String value, int defaultValue) {
        return parseInt(value, defaultValue);
    }

    public static int intOrDefault(String value, int defaultValue) {
        return parseInt(value, defaultValue);
    }

    /** The long in {@code value} (surrounding blanks allowed), or {@code defaultValue} when there is none. */
    public static long toLong(String value, long defaultValue) {
        if (value == null) return defaultValue;
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    public static long toLong(String value) {
        return toLong(value, 0L);
    }

    public static long parseLongOr(String value, long defaultValue) {
        return toLong(value, defaultValue);
    }

    public static long parseLongOrDefault(String value, long defaultValue) {
        return toLong(value, defaultValue);
    }

    /** The float in {@code value} ("," taken as the decimal point), or {@code defaultValue}. */
    public static float parseFloat(String value, float defaultValue) {
        if (value == null) return defaultValue;
        try {
            return Float.parseFloat(value.trim().replace(',', '.'));
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    /** Whether {@code value} is a non-empty run of digits (with an optional leading minus if allowed). */
    public static boolean isNumericId(String value, boolean allowNegative) {
        if (isEmpty(value)) return false;
        int start = allowNegative && value.charAt(0) == '-' ? 1 : 0;
        if (start >= value.length()) return false;
        for (int i = start; i < value.length(); i++) {
            if (value.charAt(i) < '0' || value.charAt(i) > '9') return false;
        }
        return true;
    }

    /** The "first:second" pair in {@code value}; -1 for a part that is missing or not a number. */
    public static AppLog.ElementId parseElementId(String value) {
        Tokenizer tokenizer = new Tokenizer(value);
        int first = parseInt(tokenizer.readUntil(":"), -1);
        int second = tokenizer.isFinished() ? -1 : parseInt(tokenizer.rest(), -1);
        return new AppLog.ElementId(first, second);
    }

    /** The int between {@code start} and {@code end} in {@code source} (see {@link #between}), or the default. */
    public static int extractBetween(String source, String start, String end, int defaultValue) {
        return parseInt(between(source, start, end, null), defaultValue);
    }

    //-------------------------------------
    //	Formatting numbers
    //-------------------------------------

    public static String formatNumber(int value) {
        return Integer.toString(value);
    }

    public static String formatInt(int value) {
        return formatNumber(value);
    }

    /** A badge counter: "" when there is nothing to show, "99+" above 99. */
    public static String formatCount(int count) {
        return formatCountCompact(count, true);
    }

    /** A counter: "" for zero or less; with {@code capped}, "99+" above 99. */
    public static String formatCountCompact(int count, boolean capped) {
        if (count <= 0) return "";
        if (capped && count > 99) return "99+";
        return Integer.toString(count);
    }

    /** A byte count for people: "512 Б", "1,5 КБ", "2,0 МБ", "1,1 ГБ". */
    public static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " Б";
        double value = bytes / 1024.0;
        String[] units = {"КБ", "МБ", "ГБ", "ТБ"};
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.getDefault(), "%.1f %s", value, units[unit]);
    }

    /** Message flag bits for the log: hex value and the numbers of the bits set. */
    public static String typeToString(int flags) {
        StringBuilder sb = new StringBuilder(String.format("0x%X[", flags));
        boolean first = true;
        for (int bit = 0; bit < 32; bit++) {
            if ((flags & (1 << bit)) != 0) {
                if (!first) sb.append(',');
                sb.append(bit);
                first = false;
            }
        }
        return sb.append(']').toString();
    }

    //-------------------------------------
    //	Dates: a time is Unix seconds, or milliseconds when it is too big for seconds (as AppLog.toUnix gives)
    //-------------------------------------

    private static final String DATE_TIME_PATTERN = "dd.MM.yyyy HH:mm";

    private static long toMillis(long time) {
        return time < 100000000000L ? time * 1000L : time;
    }

    /** Date and time of {@code seconds}, "" when there is no time. */
    public static String formatDate(long seconds) {
        if (seconds <= 0) return "";
        return new SimpleDateFormat(DATE_TIME_PATTERN, Locale.getDefault()).format(new Date(toMillis(seconds)));
    }

    /** {@code seconds} relative to now ("сегодня, 10:15", "вчера, 10:15") or, without {@code relative}, in full. */
    public static String formatDate(long seconds, boolean relative) {
        if (!relative) return formatDate(seconds);
        return formatDate(System.currentTimeMillis(), seconds);
    }

    /**
     * {@code seconds} as seen from {@code referenceSeconds}: only the time on the same day, "вчера" for the day
     * before, no year within the same year, the full date otherwise.
     */
    public static String formatDate(long referenceSeconds, long seconds) {
        if (seconds <= 0) return "";
        if (referenceSeconds <= 0) return formatDate(seconds);
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(toMillis(seconds));
        Calendar reference = Calendar.getInstance();
        reference.setTimeInMillis(toMillis(referenceSeconds));
        Date when = date.getTime();
        String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(when);
        if (sameDay(date, reference)) return "сегодня, " + time;
        reference.add(Calendar.DAY_OF_YEAR, -1);
        if (sameDay(date, reference)) return "вчера, " + time;
        if (date.get(Calendar.YEAR) == reference.get(Calendar.YEAR)) {
            return new SimpleDateFormat("dd.MM HH:mm", Locale.getDefault()).format(when);
        }
        return formatDate(seconds);
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * A date text from a server (WebDAV "Tue, 15 Nov 1994 08:12:31 GMT" or ISO 8601 "1994-11-15T08:12:31Z")
     * in the app's format; an unknown text is returned as it is.
     */
    public static String formatDate(String serverDate) {
        if (serverDate == null) return null;
        String text = serverDate.trim();
        String[] patterns = {"EEE, dd MMM yyyy HH:mm:ss zzz", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd HH:mm:ss"};
        for (String pattern : patterns) {
            SimpleDateFormat parser = new SimpleDateFormat(pattern, Locale.US);
            if (pattern.endsWith("'Z'")) parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                Date date = parser.parse(text.replace("+00:00", "+0000"));
                return new SimpleDateFormat(DATE_TIME_PATTERN, Locale.getDefault()).format(date);
            } catch (ParseException ex) {
                // try the next pattern
            }
        }
        return serverDate;
    }

    /** Date and time of {@code seconds}: relative to now if asked, with seconds if asked. */
    public static String formatDateTime(long seconds, boolean relative, boolean withSeconds) {
        if (seconds <= 0) return "";
        if (relative) return formatDate(seconds, true);
        String pattern = withSeconds ? "dd.MM.yyyy HH:mm:ss" : DATE_TIME_PATTERN;
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(toMillis(seconds)));
    }

    /** A log time stamp of {@code millis}. */
    public static String formatTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(millis));
    }

    //-------------------------------------
    //	Resources
    //-------------------------------------

    /** The string resource {@code resId} ("" when it is missing); without a context the application's is used. */
    public static String getString(Context context, int resId) {
        Context ctx = context != null ? context : ApplicationCustom.getAppContext();
        if (ctx == null || resId == 0) return "";
        try {
            return ctx.getString(resId);
        } catch (Resources.NotFoundException ex) {
            return "";
        }
    }

    public static String getString(int resId) {
        return getString(null, resId);
    }

    public static String getStringRes(int resId) {
        return getString(null, resId);
    }

    public static String getStringRes(Context context, int resId) {
        return getString(context, resId);
    }

    public static String getResString(Context context, int resId) {
        return getString(context, resId);
    }

    public static String titleFor(Context context, int resId) {
        return getString(context, resId);
    }

    public static String fromResource(Context context, int resId) {
        return getString(context, resId);
    }

    public static String resolveString(Context context, int resId) {
        return getString(context, resId);
    }

    //-------------------------------------
    //	URLs
    //-------------------------------------

    /** The inner link that opens the "send logs" action instead of a page. */
    private static final String SEND_LOG_URL = "TalvovanSendLogPrefix:send_log";

    public static String getSendLogUrl() {
        return SEND_LOG_URL;
    }

    /** {@code url} without surrounding blanks, quotes or angle brackets and without line breaks or tabs. */
    public static String cleanUrl(String url) {
        if (url == null) return "";
        String result = url.trim();
        while (result.length() >= 2 && ((result.startsWith("<") && result.endsWith(">"))
                || (result.startsWith("\"") && result.endsWith("\"")) || (result.startsWith("'") && result.endsWith("'")))) {
            result = result.substring(1, result.length() - 1).trim();
        }
        return result.replace("\r", "").replace("\n", "").replace("\t", "");
    }

    /** {@code url} cleaned, with "//host" and "www." links made absolute. */
    public static String resolveUrl(String url) {
        String result = cleanUrl(url);
        if (result.startsWith("//")) return "https:" + result;
        if (result.regionMatches(true, 0, "www.", 0, 4)) return "https://" + result;
        return result;
    }

    /** {@code url} trimmed and with a scheme ("https://" is added to a bare "host/path"); "" for null. */
    public static String normalizeUrl(String url) {
        String result = trimmed(url);
        if (result.length() == 0) return result;
        if (result.startsWith("//")) return "https:" + result;
        if (hasScheme(result)) return result;
        return "https://" + result;
    }

    public static String buildUrl(String url) {
        return normalizeUrl(url);
    }

    private static boolean hasScheme(String url) {
        int colon = url.indexOf(':');
        if (colon <= 0) return false;
        if (url.startsWith("://", colon)) return true;
        String scheme = url.substring(0, colon).toLowerCase(Locale.US);
        switch (scheme) {
            case "mailto": case "tel": case "sms": case "geo": case "data": case "about": case "javascript":
            case "intent": case "market": case "file": case "content":
                return true;
            default:
                return scheme.startsWith("talvovan");
        }
    }

    /** "scheme://host[:port]" of {@code url} in lower case, or null when it has none. */
    public static String normalizeOrigin(String url) {
        if (url == null) return null;
        String text = url.trim();
        int schemeEnd = text.indexOf("://");
        if (schemeEnd <= 0) return null;
        int hostStart = schemeEnd + 3;
        int hostEnd = hostStart;
        while (hostEnd < text.length() && "/?#".indexOf(text.charAt(hostEnd)) < 0) hostEnd++;
        String host = text.substring(hostStart, hostEnd);
        int at = host.lastIndexOf('@');
        if (at >= 0) host = host.substring(at + 1);
        if (host.length() == 0) return null;
        return (text.substring(0, schemeEnd) + "://" + host).toLowerCase(Locale.US);
    }

    /** The index of the "?" that starts the query of {@code url}, or -1. */
    public static int indexOfQuery(String url) {
        return url == null ? -1 : url.indexOf('?');
    }

    /** Whether the query of {@code url} has the parameter {@code name}. */
    public static boolean containsParam(String url, String name) {
        return findParam(url, name) >= 0;
    }

    // index of "name" as a parameter in the query of url, or -1
    private static int findParam(String url, String name) {
        if (url == null || isEmpty(name)) return -1;
        int query = url.indexOf('?');
        if (query < 0) return -1;
        int fragment = url.indexOf('#', query);
        int end = fragment < 0 ? url.length() : fragment;
        int start = query + 1;
        while (start < end) {
            int amp = url.indexOf('&', start);
            if (amp < 0 || amp > end) amp = end;
            if (url.startsWith(name, start)) {
                int after = start + name.length();
                if (after == amp || url.charAt(after) == '=') return start;
            }
            start = amp + 1;
        }
        return -1;
    }

    /**
     * {@code url} with the query parameter {@code name}={@code value} (URL-encoded): an existing value is replaced,
     * otherwise the parameter is added before any "#fragment". A null value leaves the url as it is.
     */
    public static String appendParam(String url, String name, String value) {
        if (url == null || isEmpty(name) || value == null) return url;
        String pair = name + "=" + urlEncode(value);
        int existing = findParam(url, name);
        if (existing >= 0) {
            int end = existing;
            while (end < url.length() && url.charAt(end) != '&' && url.charAt(end) != '#') end++;
            return url.substring(0, existing) + pair + url.substring(end);
        }
        int fragment = url.indexOf('#');
        String head = fragment < 0 ? url : url.substring(0, fragment);
        String tail = fragment < 0 ? "" : url.substring(fragment);
        String separator = head.indexOf('?') < 0 ? "?" : (head.endsWith("?") || head.endsWith("&") ? "" : "&");
        return head + separator + pair + tail;
    }

    public static String addParam(String url, String name, String value) {
        return appendParam(url, name, value);
    }

    public static String appendQueryParam(String url, String name, String value) {
        return appendParam(url, name, value);
    }

    /** {@code url} for a log line: without user info and auth token, percent escapes decoded. */
    public static String displayUrl(String url) {
        if (url == null) return "(null)";
        String result = url;
        int schemeEnd = result.indexOf("://");
        if (schemeEnd > 0) {
            int hostStart = schemeEnd + 3;
            int slash = result.indexOf('/', hostStart);
            int at = result.indexOf('@', hostStart);
            if (at > 0 && (slash < 0 || at < slash)) result = result.substring(0, hostStart) + result.substring(at + 1);
        }
        int token = findParam(result, "auth_token");
        if (token >= 0) {
            int end = token;
            while (end < result.length() && result.charAt(end) != '&' && result.charAt(end) != '#') end++;
            result = result.substring(0, token) + "auth_token=***" + result.substring(end);
        }
        return decodePath(result);
    }

    /** Whether {@code url} is "#id": a link to an element by its minitel id. */
    public static boolean isMinitelUrl(String url) {
        return url != null && url.length() > 1 && url.charAt(0) == '#' && isIdText(url.substring(1), false);
    }

    /** Whether {@code url} is "@name": a link to an element by its unique name. */
    public static boolean isTalvovanIdUrl(String url) {
        return url != null && url.length() > 1 && url.charAt(0) == '@' && isTalvovanUniqName(url.substring(1));
    }

    /**
     * Whether {@code value} is a unique name (a letter, then letters, digits, "_", "." or "-"); for a url the first
     * path segment after the host is checked.
     */
    public static boolean isTalvovanUniqName(String value) {
        if (isEmpty(value)) return false;
        String name = value.trim();
        int schemeEnd = name.indexOf("://");
        if (schemeEnd > 0) {
            int slash = name.indexOf('/', schemeEnd + 3);
            if (slash < 0) return false;
            name = name.substring(slash + 1);
            int end = 0;
            while (end < name.length() && "/?#".indexOf(name.charAt(end)) < 0) end++;
            name = name.substring(0, end);
        }
        return name.length() > 0 && name.length() <= 64 && Character.isLetter(name.charAt(0)) && isIdText(name, true);
    }

    private static boolean isIdText(String text, boolean allowDot) {
        if (text.length() == 0) return false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '-' && !(allowDot && c == '.')) return false;
        }
        return true;
    }

    //-------------------------------------
    //	Encoding
    //-------------------------------------

    /** {@code value} encoded for a URL query ("application/x-www-form-urlencoded", UTF-8); "" for null. */
    public static String urlEncode(String value) {
        if (value == null) return "";
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** {@code segment} encoded as one path segment ("%20" for blanks). */
    public static String encodeSegment(String segment) {
        return urlEncode(segment).replace("+", "%20");
    }

    /**
     * {@code text} with the characters that cannot stand in a URL or a stored one-line value (blanks, line breaks,
     * non-ASCII, a "%" that does not start an escape) written as UTF-8 percent escapes; see {@link #decodePath}.
     */
    public static String encode(String text) {
        if (text == null) return "";
        StringBuilder sb = new StringBuilder(text.length());
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            boolean keep = b > 0x20 && b < 0x7F && b != '%';
            if (b == '%' && i + 2 < bytes.length && isHex(bytes[i + 1]) && isHex(bytes[i + 2])) keep = true;
            if (keep) {
                sb.append((char) b);
            } else {
                sb.append('%').append(Character.toUpperCase(Character.forDigit(b >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
            }
        }
        return sb.toString();
    }

    private static boolean isHex(int c) {
        return Character.digit((char) c, 16) >= 0;
    }

    /** {@code value} with its "%XX" escapes (UTF-8) decoded; "+" stays. Broken escapes are kept as they are. */
    public static String decodePath(String value) {
        if (value == null) return "";
        if (value.indexOf('%') < 0) return value;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(value.length());
        StringBuilder sb = new StringBuilder(value.length());
        int i = 0;
        while (i < value.length()) {
            char c = value.charAt(i);
            if (c == '%' && i + 2 < value.length()
                    && isHex(value.charAt(i + 1)) && isHex(value.charAt(i + 2))) {
                bytes.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
                i += 3;
                continue;
            }
            flushBytes(bytes, sb);
            sb.append(c);
            i++;
        }
        flushBytes(bytes, sb);
        return sb.toString();
    }

    private static void flushBytes(ByteArrayOutputStream bytes, StringBuilder sb) {
        if (bytes.size() == 0) return;
        sb.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        bytes.reset();
    }

    /** A stored field text (written with {@link #encode}). */
    public static String fieldAt(String value) {
        return decodePath(value);
    }

    public static String sanitize(String value) {
        return decodePath(value);
    }

    /** A file name from a path or URL for showing: escapes decoded, no trailing separators. */
    public static String toDisplayName(String name) {
        String result = decodePath(name);
        while (result.length() > 1 && (result.endsWith("/") || result.endsWith("\\"))) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * The parameters of a "[quote ...]" tag as "key=value;key=value": quotes and entities removed, pairs separated
     * by blanks, commas or ";" joined with ";".
     */
    public static String decodeParams(String params) {
        if (params == null) return "";
        String text = decodeEntities(params).replace("\"", "").replace("'", "");
        StringBuilder sb = new StringBuilder();
        for (String part : text.split("[\\s,;]+")) {
            if (part.length() == 0) continue;
            if (sb.length() > 0) sb.append(';');
            sb.append(part);
        }
        return sb.toString();
    }

    /** The UTF-8 bytes of {@code value} (none for null). */
    public static byte[] getBytes(String value) {
        return value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] encodeText(String value) {
        return getBytes(value);
    }

    public static byte[] encodeValue(String value) {
        return getBytes(value);
    }

    //-------------------------------------
    //	Substrings
    //-------------------------------------

    /**
     * The text after {@code start} up to {@code end} (up to the end of {@code source} when {@code end} does not
     * follow); {@code defaultValue} when {@code start} is not found.
     */
    public static String between(String source, String start, String end, String defaultValue) {
        if (source == null || start == null) return defaultValue;
        int from = source.indexOf(start);
        if (from < 0) return defaultValue;
        from += start.length();
        int to = isEmpty(end) ? -1 : source.indexOf(end, from);
        return to < 0 ? source.substring(from) : source.substring(from, to);
    }

    public static String substringBetween(String source, String start, String end, String defaultValue) {
        return between(source, start, end, defaultValue);
    }

    //-------------------------------------
    //	Streams
    //-------------------------------------

    /** All of {@code in} as UTF-8 text; the stream is closed. "" for null. */
    public static String readStream(InputStream in) throws IOException {
        if (in == null) return "";
        StringBuilder sb = new StringBuilder();
        Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        try {
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) > 0) sb.append(buffer, 0, count);
        } finally {
            reader.close();
        }
        return sb.toString();
    }

    public static String readAll(InputStream in) throws IOException {
        return readStream(in);
    }

    public static String readToString(InputStream in) throws IOException {
        return readStream(in);
    }

    /** Copies the rest of {@code in} to {@code out}; neither is closed. */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        if (in == null || out == null) return;
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) out.write(buffer, 0, count);
    }

    //-------------------------------------
    //	Stacks saved as text (page histories)
    //-------------------------------------

    /**
     * {@code stack} as text for a Bundle, bottom first: "i" + number for an Integer, "s" + escaped text otherwise,
     * separated by "|". {@link #parseStack} restores it with the same element types.
     */
    public static String stackToString(Stack<?> stack) {
        if (stack == null) return "";
        StringBuilder sb = new StringBuilder();
        for (Object item : stack) {
            if (sb.length() > 0) sb.append('|');
            if (item instanceof Integer) {
                sb.append('i').append(item);
            } else {
                sb.append('s').append(String.valueOf(item).replace("%", "%25").replace("|", "%7C"));
            }
        }
        return sb.toString();
    }

    public static String joinStack(Stack<String> stack) {
        return stackToString(stack);
    }

    public static String formatStack(Stack<Integer> stack) {
        return stackToString(stack);
    }

    /** The stack written by {@link #stackToString}; empty for null or "". */
    @SuppressWarnings("unchecked")
    public static <T> Stack<T> parseStack(String text) {
        Stack<Object> stack = new Stack<>();
        if (isEmpty(text)) return (Stack<T>) stack;
        for (String item : text.split("\\|", -1)) {
            if (item.length() == 0) continue;
            String value = item.substring(1);
            if (item.charAt(0) == 'i') {
                try {
                    stack.push(Integer.valueOf(value));
                } catch (NumberFormatException ex) {
                    // not written by stackToString: dropped
                }
            } else if (item.charAt(0) == 's') {
                stack.push(value.replace("%7C", "|").replace("%25", "%"));
            }
        }
        return (Stack<T>) stack;
    }

    //-------------------------------------
    //	Views and clipboard
    //-------------------------------------

    /** The int kept in the tag of {@code view} (an Integer or a numeric String), or {@code defaultValue}. */
    public static int getIntTag(View view, int defaultValue) {
        Object tag = view == null ? null : view.getTag();
        if (tag instanceof Number) return ((Number) tag).intValue();
        if (tag instanceof String) return parseInt((String) tag, defaultValue);
        return defaultValue;
    }

    /** Puts {@code text} on the clipboard; its length, or -1 when that failed. */
    public static int copyToClipboard(Context context, String text, String label) {
        Context ctx = context != null ? context : ApplicationCustom.getAppContext();
        if (ctx == null || text == null) return -1;
        ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) return -1;
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
        return text.length();
    }

    //-------------------------------------
    //	Message text (BB codes) to styled text
    //-------------------------------------

    private static final String[] BB_TAGS = {"b", "i", "u", "s", "size", "color", "bgcolor", "url", "img"};

    private static final class OpenTag {
        final String name;
        final String arg;
        final int start;

        OpenTag(String name, String arg, int start) {
            this.name = name;
            this.arg = arg;
            this.start = start;
        }
    }

    /**
     * The styled text of a message written with BB codes ([b] [i] [u] [s] [size=N|N%] [color=] [bgcolor=]
     * [url]/[url=] [img]), with links in plain text and smiles.
     *
     * @param text          the message text
     * @param textSize      text size in px; smiles get this height when there is no {@code paint}
     * @param pendingImages collects image urls that are being loaded (the result should then not be cached);
     *                      null with {@code imageUrls} null: a preview, images are not loaded
     * @param maxImageWidth / maxImageHeight: bounds of an inline picture in px (0 or less: none)
     * @param imageUrls     collects the urls of all pictures, in order
     * @param imageInfo     the {@link ImageUrlUtils} info of the message ("||BimViewerInfo:..."), appended to a
     *                      picture's link with its index so that a click opens the viewer; may be null
     * @param maxLines      lines to keep (0 or less: all)
     * @param paint         the paint of the target view, for the smile size; may be null
     * @param clickable     whether links get {@link URLSpan}s
     */
    public static SpannableStringBuilder formatMessage(String text, float textSize, HashSet<String> pendingImages,
            int maxImageWidth, int maxImageHeight, ArrayList<String> imageUrls, String imageInfo, int maxLines,
            TextPaint paint, boolean clickable) {
        String src = text == null ? "" : text.replace("\r\n", "\n").replace('\r', '\n');
        SpannableStringBuilder out = new SpannableStringBuilder();
        ArrayList<OpenTag> open = new ArrayList<>();
        boolean preview = pendingImages == null && imageUrls == null;
        int imageIndex = 0;
        int pos = 0;
        while (pos < src.length()) {
            int lb = src.indexOf('[', pos);
            if (lb < 0) {
                out.append(src, pos, src.length());
                break;
            }
            out.append(src, pos, lb);
            int rb = src.indexOf(']', lb + 1);
            if (rb < 0) {
                out.append(src, lb, src.length());
                break;
            }
            String body = src.substring(lb + 1, rb).trim().toLowerCase(Locale.US);
            boolean closing = body.startsWith("/");
            String name = bbTagName(closing ? body.substring(1).trim() : body);
            boolean known = name != null && (!closing || body.substring(1).trim().equals(name));
            if (!known) {
                out.append('[');
                pos = lb + 1;
                continue;
            }
            if (closing) {
                for (int i = open.size() - 1; i >= 0; i--) {
                    if (open.get(i).name.equals(name)) {
                        for (int j = open.size() - 1; j >= i; j--) applyTag(out, open.remove(j), clickable);
                        break;
                    }
                }
                pos = rb + 1;
                continue;
            }
            String arg = bbTagArg(src.substring(lb + 1, rb).trim(), name);
            if (name.equals("img")) {
                int end = indexOfIgnoreCase(src, "[/img]", rb + 1);
                if (end < 0) {
                    out.append('[');
                    pos = lb + 1;
                    continue;
                }
                String url = src.substring(rb + 1, end).trim();
                if (url.length() > 0) {
                    appendImage(out, url, imageIndex++, preview, pendingImages, imageUrls, imageInfo,
                            maxImageWidth, maxImageHeight, clickable);
                }
                pos = end + "[/img]".length();
                continue;
            }
            open.add(new OpenTag(name, arg, out.length()));
            pos = rb + 1;
        }
        for (int j = open.size() - 1; j >= 0; j--) applyTag(out, open.remove(j), clickable);
        if (clickable) linkPlainUrls(out);
        out = applySmiles(out, paint != null ? paint.getTextSize() * 1.2f : textSize);
        if (maxLines > 0) cutLines(out, maxLines);
        return out;
    }

    public static SpannableStringBuilder formatText(String text, float textSize, HashSet<String> pendingImages,
            int maxImageWidth, int maxImageHeight, ArrayList<String> imageUrls, String imageInfo, int maxLines,
            TextPaint paint, boolean clickable) {
        return formatMessage(text, textSize, pendingImages, maxImageWidth, maxImageHeight, imageUrls, imageInfo,
                maxLines, paint, clickable);
    }

    // the known tag that "body" (lower case, without "/") starts with, or null
    private static String bbTagName(String body) {
        for (String tag : BB_TAGS) {
            if (body.startsWith(tag) && (body.length() == tag.length() || body.charAt(tag.length()) == '='
                    || body.charAt(tag.length()) == ' ')) {
                return tag;
            }
        }
        return null;
    }

    // the "=value" of a tag without quotes, or null
    private static String bbTagArg(String body, String name) {
        String rest = body.substring(name.length()).trim();
        if (!rest.startsWith("=")) return null;
        rest = rest.substring(1).trim();
        if (rest.length() >= 2 && (rest.charAt(0) == '"' || rest.charAt(0) == '\'')
                && rest.charAt(rest.length() - 1) == rest.charAt(0)) {
            rest = rest.substring(1, rest.length() - 1);
        }
        return rest;
    }

    private static void applyTag(SpannableStringBuilder out, OpenTag tag, boolean clickable) {
        int end = out.length();
        if (end <= tag.start) return;
        Object span = null;
        switch (tag.name) {
            case "b": span = new StyleSpan(Typeface.BOLD); break;
            case "i": span = new StyleSpan(Typeface.ITALIC); break;
            case "u": span = new UnderlineSpan(); break;
            case "s": span = new StrikethroughSpan(); break;
            case "size": span = sizeSpan(tag.arg); break;
            case "color": {
                Integer color = parseColor(tag.arg);
                if (color != null) span = new ForegroundColorSpan(color);
                break;
            }
            case "bgcolor": {
                Integer color = parseColor(tag.arg);
                if (color != null) span = new BackgroundColorSpan(color);
                break;
            }
            case "url": {
                String url = isEmpty(tag.arg) ? out.subSequence(tag.start, end).toString().trim() : tag.arg;
                if (clickable && url.length() > 0) span = new LinkColorSpan(url);
                break;
            }
            default: break;
        }
        if (span != null) out.setSpan(span, tag.start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private static Object sizeSpan(String arg) {
        if (isEmpty(arg)) return null;
        String value = arg.trim();
        if (value.endsWith("%")) {
            int percent = parseInt(value.substring(0, value.length() - 1), -1);
            return percent > 0 && percent <= 500 ? new RelativeSizeSpan(percent / 100f) : null;
        }
        int size = parseInt(value.replace("pt", "").replace("px", ""), -1);
        return size > 0 && size <= 200 ? new AbsoluteSizeSpan(size, true) : null;
    }

    private static Integer parseColor(String arg) {
        if (isEmpty(arg)) return null;
        String value = arg.trim();
        if ((value.length() == 6 || value.length() == 8) && isHexText(value)) value = "#" + value;
        try {
            return Color.parseColor(value);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    private static boolean isHexText(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (!isHex(value.charAt(i))) return false;
        }
        return true;
    }

    private static void appendImage(SpannableStringBuilder out, String url, int index, boolean preview,
            HashSet<String> pendingImages, ArrayList<String> imageUrls, String imageInfo,
            int maxWidth, int maxHeight, boolean clickable) {
        int start = out.length();
        if (preview) {
            out.append("Изображение");
            out.setSpan(new StyleSpan(Typeface.ITALIC), start, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return;
        }
        if (imageUrls != null) imageUrls.add(url);
        Bitmap bitmap = ImageLoader.loadBitmap(null, url);
        if (bitmap != null) {
            out.append('\uFFFC');
            Resources res = ApplicationCustom.getAppContext() != null
                    ? ApplicationCustom.getAppContext().getResources() : Resources.getSystem();
            Drawable drawable = new BitmapDrawable(res, bitmap);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            float scale = 1f;
            if (maxWidth > 0 && width > maxWidth) scale = Math.min(scale, maxWidth / (float) width);
            if (maxHeight > 0 && height > maxHeight) scale = Math.min(scale, maxHeight / (float) height);
            drawable.setBounds(0, 0, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)));
            out.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), start, start + 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            // still loading: the link is shown until the picture is there
            if (pendingImages != null) pendingImages.add(url);
            out.append(url);
        }
        if (clickable) {
            String link = imageInfo == null ? url : url + ImageUrlUtils.withImageIndex(imageInfo, index);
            out.setSpan(new LinkColorSpan(link), start, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    // http(s):// and www. links of the plain text that are not inside a link yet
    private static void linkPlainUrls(SpannableStringBuilder out) {
        String text = out.toString();
        int pos = 0;
        while (pos < text.length()) {
            int start = nextUrlStart(text, pos);
            if (start < 0) break;
            int end = start;
            while (end < text.length() && !Character.isWhitespace(text.charAt(end))
                    && "\"<>[]\uFFFC".indexOf(text.charAt(end)) < 0) end++;
            while (end > start && ".,;:!?)'".indexOf(text.charAt(end - 1)) >= 0) end--;
            if (end > start && out.getSpans(start, end, URLSpan.class).length == 0) {
                String url = text.substring(start, end);
                out.setSpan(new LinkColorSpan(normalizeUrl(url)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            pos = Math.max(end, start + 1);
        }
    }

    private static int nextUrlStart(String text, int from) {
        int best = -1;
        for (String prefix : new String[]{"http://", "https://", "www."}) {
            int index = from;
            while ((index = indexOfIgnoreCase(text, prefix, index)) >= 0) {
                if (index == 0 || !Character.isLetterOrDigit(text.charAt(index - 1))) break;
                index++;
            }
            if (index >= 0 && (best < 0 || index < best)) best = index;
        }
        return best;
    }

    // smile pictures, except inside links
    private static SpannableStringBuilder applySmiles(SpannableStringBuilder out, float size) {
        CharSequence smiled = SmileManager.applySmileSpans(out, size);
        SpannableStringBuilder result = smiled instanceof SpannableStringBuilder
                ? (SpannableStringBuilder) smiled : new SpannableStringBuilder(smiled);
        for (URLSpan link : result.getSpans(0, result.length(), URLSpan.class)) {
            int start = result.getSpanStart(link);
            int end = result.getSpanEnd(link);
            for (VerticalImageSpan smile : result.getSpans(start, end, VerticalImageSpan.class)) {
                if (result.getSpanStart(smile) < end && result.getSpanEnd(smile) > start) result.removeSpan(smile);
            }
        }
        return result;
    }

    private static void cutLines(SpannableStringBuilder out, int maxLines) {
        int index = -1;
        for (int line = 0; line < maxLines; line++) {
            index = indexOf(out, '\n', index + 1);
            if (index < 0) return;
        }
        out.delete(index, out.length());
        out.append('\u2026');
    }

    private static int indexOfIgnoreCase(String text, String part, int from) {
        for (int i = Math.max(0, from); i + part.length() <= text.length(); i++) {
            if (text.regionMatches(true, i, part, 0, part.length())) return i;
        }
        return -1;
    }

    private static int indexOf(CharSequence text, char c, int from) {
        for (int i = from; i < text.length(); i++) {
            if (text.charAt(i) == c) return i;
        }
        return -1;
    }

    //-------------------------------------
    //	Tokenizer
    //-------------------------------------

    /**
     * A cursor over a string. {@link #position} is the index of the next unread character; it becomes -1 once a
     * delimiter that was asked for is not found, after the rest of the string has been returned.
     */
    public static class Tokenizer {
        /** Delimiters of {@link #nextToken()}: blanks, line breaks and path separators. */
        private static final String WORD_DELIMITERS = " \t\r\n/\\";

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

        public String nextToken(char delimiter) {
            return nextToken(String.valueOf(delimiter));
        }

        /**
         * The text up to the next blank, line break or path separator, which is skipped (one per call, so two in a
         * row give an empty token). Without one: the rest, and position -1.
         */
        public String nextToken() {
            if (isFinished()) {
                position = -1;
                return "";
            }
            int end = position;
            while (end < source.length() && WORD_DELIMITERS.indexOf(source.charAt(end)) < 0) end++;
            String token = source.substring(position, end);
            position = end < source.length() ? end + 1 : -1;
            return token;
        }

        public String readUntil(String delimiter) {
            return nextToken(delimiter);
        }

        public String readUntil(char delimiter) {
            return nextToken(delimiter);
        }

        /** Moves past {@code delimiter} and returns the text skipped (see {@link #nextToken(String)}). */
        public String skipTo(String delimiter) {
            return nextToken(delimiter);
        }

        public void skipPast(char delimiter) {
            nextToken(delimiter);
        }

        /** The value of a "key=value;" pair, after the key has been read. */
        public String nextValue() {
            return nextToken(';');
        }

        /** The line up to "\n" (a "\r" before it is dropped); the cursor moves past the line break. */
        public String readLine() {
            String line = nextToken('\n');
            return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
        }

        /** Whether nothing is left to read. */
        public boolean isFinished() {
            return position < 0 || position >= source.length();
        }

        public boolean isExhausted() {
            return isFinished();
        }

        public boolean isEnd() {
            return isFinished();
        }

        public boolean isAtEnd() {
            return isFinished();
        }

        public boolean atEnd() {
            return isFinished();
        }

        public boolean isEmpty() {
            return isFinished();
        }

        /** How many characters are left. */
        public int remaining() {
            return isFinished() ? 0 : source.length() - position;
        }

        /** The unread rest; the cursor moves to the end. */
        public String rest() {
            if (isFinished()) return "";
            String rest = source.substring(position);
            position = source.length();
            return rest;
        }

        public String remainder() {
            return rest();
        }

        /** The text from the current position on (read like {@link #rest()}). */
        public String getPosition() {
            return rest();
        }

        /** The next character without moving, or 0 at the end. */
        public char peek() {
            return isFinished() ? 0 : source.charAt(position);
        }

        public char peekChar() {
            return peek();
        }

        /** Moves {@code count} characters on (not past the end). */
        public void skip(int count) {
            if (position < 0) return;
            position = Math.max(0, Math.min(source.length(), position + count));
        }

        /** Moves past {@code prefix} if the unread text starts with it. */
        public void skipPrefix(String prefix) {
            if (!isFinished() && prefix != null && source.startsWith(prefix, position)) position += prefix.length();
        }

        /**
         * The index of the next {@code text}, or -1 (the cursor then stays). With {@code moveTo} the cursor goes
         * to it, with {@code skipOver} past it.
         */
        public int find(String text, boolean moveTo, boolean skipOver) {
            if (isFinished() || text == null) return -1;
            int found = source.indexOf(text, position);
            if (found < 0) return -1;
            if (moveTo) position = skipOver ? found + text.length() : found;
            return found;
        }

        /** The (signed) number at the cursor, which moves past its digits; {@code defaultValue} when none is there. */
        public int readInt(int defaultValue) {
            if (isFinished()) return defaultValue;
            int end = position;
            if (end < source.length() && (source.charAt(end) == '-' || source.charAt(end) == '+')) end++;
            int digits = end;
            while (end < source.length() && Character.isDigit(source.charAt(end))) end++;
            if (end == digits) return defaultValue;
            int value = parseInt(source.substring(position, end), defaultValue);
            position = end;
            return value;
        }

        public int readNumber(int defaultValue) {
            return readInt(defaultValue);
        }

        /** The int in the text up to {@code delimiter} (see {@link #nextToken(String)}), or {@code defaultValue}. */
        public int nextInt(String delimiter, int defaultValue) {
            return parseInt(nextToken(delimiter), defaultValue);
        }

        public int nextInt(char delimiter, int defaultValue) {
            return parseInt(nextToken(delimiter), defaultValue);
        }

        public int nextIntToken(String delimiter, int defaultValue) {
            return nextInt(delimiter, defaultValue);
        }

        public int readInt(char delimiter, int defaultValue) {
            return nextInt(delimiter, defaultValue);
        }

        public int readIntUntil(char delimiter, int defaultValue) {
            return nextInt(delimiter, defaultValue);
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

        /** {@link #appendDump(StringBuilder, byte[], int, int, int)} showing at most 40 bytes, as the protocol log does. */
        public static void appendDump(StringBuilder sb, byte[] data, int offset, int length) {
            appendDump(sb, data, offset, length, 40);
        }

        /** The ASCII text of {@code length} bytes from {@code offset}, up to the first zero byte. */
        public static String toAsciiString(byte[] data, int offset, int length) {
            int end = offset;
            while (end < offset + length && data[end] != 0) end++;
            return new String(data, offset, end - offset, StandardCharsets.US_ASCII);
        }

        /** The bytes as lower-case hex digits, two per byte; "" for null. */
        public static String toHex(byte[] data) {
            if (data == null) return "";
            StringBuilder sb = new StringBuilder(data.length * 2);
            for (byte b : data) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        }
    }
}
