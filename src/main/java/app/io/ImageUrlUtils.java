/*
 * Builds and reads a marker of the form ||BimViewerInfo:RVSID=ser:num;imgindex=index; that rides
 * on the end of a value. The two with... methods fill in TEMPLATE's placeholders, starting from
 * TEMPLATE when given null. The other methods find the marker, parse its numbers back out (with -1
 * when missing or unparsable) or remove it.
 */
package app.io;

import app.job.AppLog;

public class ImageUrlUtils {

    private static final String TEMPLATE = "||BimViewerInfo:RVSID=__SERID__:__NUMID__;imgindex=__BIMIMGINDEX__;";

    /**
     * A negative index leaves __BIMIMGINDEX__ in place; withImageIndex(null, 3) ends in
     * imgindex=3;.
     */
    public static String withImageIndex(final String _value, int imgIndex) {
        String value = _value;
        if (null == value) {
            value = TEMPLATE;
        }
        String res = value;
        if (imgIndex >= 0) {
            res = res.replace("__BIMIMGINDEX__", String.valueOf(imgIndex));
        }
        return res;
    }

    /**
     * Either id can be skipped by passing a negative value; withSerIdAndNumId(null, 12, 7) gives
     * ||BimViewerInfo:RVSID=12:7;imgindex=__BIMIMGINDEX__;.
     */
    public static String withSerIdAndNumId(final String _value, int serId, int numId) {
        String value = _value;
        if (null == value) {
            value = TEMPLATE;
        }
        String res = value;
        if (serId >= 0) {
            res = res.replace("__SERID__", String.valueOf(serId));
        }
        if (numId >= 0) {
            res = res.replace("__NUMID__", String.valueOf(numId));
        }
        return res;
    }

    /**
     * Returns the marker and everything after it, or null when there is no marker; stripInfo
     * returns the part before it.
     */
    public static String extractInfo(String value) {
        if (null != value && value.length() != 0) {
            final int startIndex = value.indexOf("||BimViewerInfo:");
            if (startIndex >= 0) {
                return value.substring(startIndex);
            }
        }
        return null;
    }

    public static int parseImageIndex(String value) {
        if (null == value || value.length() == 0) {
            return -1;
        }

        // Unlike extractInfo and stripInfo, this requires the marker at the very start of the
        // value.
        if (!value.startsWith("||BimViewerInfo:")) {
            return -1;
        }
        StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(value);
        tokenizer.readUntil("imgindex=");
        String indexInfo = tokenizer.readUntil(";");
        return StringUtils.parseIntOrDefault(indexInfo, -1);
    }

    /**
     * For ||BimViewerInfo:RVSID=12:7;imgindex=3; the text between RVSID= and the first semicolon
     * is 12:7, which is split at the colon into 12 and 7. A placeholder still in place gives -1
     * for that id through parseIntOrDefault's default.
     */
    public static AppLog.ElementId parseIds(String value) {
        final AppLog.ElementId result = new AppLog.ElementId(-1, -1);
        if (null == value || value.length() == 0) {
            return result;
        }

        if (value.startsWith("||BimViewerInfo:")) {
            String idData;
            String serIdStr;
            String numIdStr;
            StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(value);
            tokenizer.readUntil("RVSID=");
            idData = tokenizer.readUntil(";");
            tokenizer = new StringUtils.Tokenizer(idData);
            serIdStr = tokenizer.readUntil(":");
            numIdStr = tokenizer.readUntil(";");
            result.first = StringUtils.parseIntOrDefault(serIdStr, -1);
            result.second = StringUtils.parseIntOrDefault(numIdStr, -1);
        }
        return result;
    }

    public static String stripInfo(String value) {
        if (null == value || value.length() == 0) {
            return value;
        }

        final int startIndex = value.indexOf("||BimViewerInfo:");
        if (startIndex < 0) {
            return value;
        }

        value = value.substring(0, startIndex);
        return value;
    }

}
