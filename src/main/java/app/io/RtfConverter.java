/*
 * Converts RTF markup into bracket tags such as [b], [size=12] and [color=#FF0000], keeping only
 * plain text at the first group level. convert first reads the \colortbl into a list of hex
 * colors. It then walks the source with nextToken, which classes each position as an opening
 * brace, a closing brace, a control word or one piece of text, including decoded escapes. Control
 * words go to applyTag, which returns the tag text with updated open-size, open-color and
 * open-highlight counts; convert carries these into the next call and closes any tags still open
 * at the end.
 */
package app.io;

import java.util.ArrayList;
import java.util.List;

public class RtfConverter {

    /**
     * Used both for the line break written for \par and for trimming one trailing break in
     * convert, so both follow the running JVM's line.separator property.
     */
    private static final String lineSeparator = System.getProperty("line.separator");

    /**
     * True at a brace, a backslash or whitespace; these characters end a control word in
     * nextToken. An index past the end gives false here, although isWhitespaceAt alone would
     * report true.
     */
    private static boolean isSpecialAt(int index, String text) {
        boolean result = false;
        if (index < text.length()) {
            result = isOpenBraceAt(index, text);
            if (!result) {
                result = isCloseBraceAt(index, text);
                if (!result) {
                    result = charEquals(index, text, "\\");
                    if (!result) {
                        result = isWhitespaceAt(index, text);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Appends subj count times; a count of zero returns text unchanged. convert uses it to close
     * tags left open at the end.
     */
    private static String repeatAppend(int count, String subj, String text) {
        StringBuilder result = new StringBuilder(text);
        for (int i = 0; i < count; i++) {
            result.append(subj);
        }
        return result.toString();
    }

    /**
     * An index outside the table gives an empty string, so a missing color yields a tag such as
     * [color=] rather than an exception.
     */
    private static String getColorAt(int colorIndex, List<String> colors) {
        String result = "";
        if (null != colors && colors.size() > 0 && colorIndex >= 0 && colorIndex < colors.size()) {
            result = colors.get(colorIndex);
        }
        return result;
    }

    /**
     * Finds subj in one color entry and parses the characters up to the next backslash: in
     * \red255\green0, subj \red gives 255. A blank entry or a missing component gives 0.
     */
    private static int parseColorComponent(String subj, String colorEntry) {
        int result = 0;
        if (colorEntry.trim().length() == 0) {
            return result;
        }
        int startIndex = colorEntry.indexOf(subj);
        if (startIndex >= 0) {
            String tmp = colorEntry.substring(startIndex + subj.length());
            int componentTagEnd = tmp.indexOf("\\");
            if (componentTagEnd >= 0) {
                tmp = tmp.substring(0, componentTagEnd);
            }
            result = StringUtils.parseIntOrDefault(tmp, 0);
        }
        return result;
    }

    /**
     * Reads only the first {\colortbl group up to its first closing brace and splits it at
     * semicolons. Each lowercased entry becomes a #RRGGBB string, so a list index matches the RTF
     * color number used by cf and highlight. For {\colortbl ;\red255\green0\blue0;} the blank
     * first entry becomes #000000 and entry 1 becomes #FF0000. With no table, or a brace right
     * after the keyword, the list is empty.
     */
    private static List<String> parseColorTable(String text) {
        List<String> result = new ArrayList<String>();
        if (text.trim().length() == 0) {
            return result;
        }
        String mock = "{\\colortbl";
        int tableStart = text.indexOf(mock);
        if (tableStart >= 0) {
            String tmp = text.substring(tableStart + mock.length());
            int tableEnd = tmp.indexOf("}");
            if (tableEnd > 0) {
                tmp = tmp.substring(0, tableEnd);
                StringUtils.Tokenizer t = new StringUtils.Tokenizer(tmp);
                while (!t.isExhausted()) {
                    String nextPart = t.readUntil(";").toLowerCase().trim();
                    String nextColor = toHexColor(
                            parseColorComponent("\\red", nextPart),
                            parseColorComponent("\\green", nextPart),
                            parseColorComponent("\\blue", nextPart)
                    );
                    result.add(nextColor);
                }
            }
        }
        return result;
    }

    /**
     * Compares the single character at index with subj; an empty text or an index past the end
     * gives false.
     */
    private static boolean charEquals(int index, String text, String subj) {
        boolean result = false;
        if (text.length() > 0 && index < text.length()) {
            result = Character.toString(text.charAt(index)).equals(subj);
        }
        return result;
    }

    private static boolean isCloseBraceAt(int index, String text) {
        return charEquals(index, text, "}");
    }

    private static boolean isOpenBraceAt(int index, String text) {
        return charEquals(index, text, "{");
    }

    private static boolean isHexEscapeAt(int index, String text) {
        boolean result = false;
        if (index < text.length()) {
            result = charEquals(index, text, "\\");
            if (result && index < text.length() - 1) {
                result = charEquals(index + 1, text, "'");
                if (result) {
                    return index < text.length() - 3;
                }
            }
        }
        return result;
    }

    /**
     * Reads the two hex digits after \' as one byte and decodes it with windows-1251, so \'e0
     * yields one character. Non-hex digits make parseInt throw, which leaves found false;
     * nextToken then emits an apostrophe and skips only the backslash and the apostrophe.
     */
    private static EscapeResult parseHexEscape(int index, String text) {
        EscapeResult result = new EscapeResult(false, 0, "");
        if (!isHexEscapeAt(index, text)) {
            return result;
        }
        try {
            byte b = (byte) (Integer.parseInt(text.substring(index + 2, index + 2 + 2), 16) & 0xFF);
            byte[] bytes = new byte[]{b};
            result.value = new String(bytes, "windows-1251");
            result.found = true;
        } catch (Exception ex) {
        }
        return result;
    }

    private static boolean isUnicodeEscapeAt(int index, String text) {
        boolean result = false;
        if (index < text.length()) {
            result = charEquals(index, text, "\\");
            if (result && index < text.length() - 1) {
                result = charEquals(index + 1, text, "u");
                if (result) {
                    if (index < text.length() - 2) {
                        result = "-0123456789".contains(Character.toString(text.charAt(index + 2)));
                    } else {
                        result = false;
                    }
                }
            }
        }
        return result;
    }

    private static boolean isSimpleEscapeAt(int index, String text) {
        return index < text.length()
                && charEquals(index, text, "\\")
                && !isHexEscapeAt(index, text)
                && index + 1 < text.length();
    }

    private static boolean isTextEscapeAt(int index, String text) {
        boolean result = false;
        if (charEquals(index, text, "\\") && index < text.length() - 1) {
            result = !"\\'{}-_".contains(Character.toString(text.charAt(index + 1)));
            if (result && charEquals(index + 1, text, "u") && index < text.length() - 2) {
                result = !"-0123456789".contains(Character.toString(text.charAt(index + 2)));
            }
        }
        return result;
    }

    private static EscapeResult parseDecimalEscape(int index, String text) {
        EscapeResult result = new EscapeResult(false, 0, "");
        if (!isUnicodeEscapeAt(index, text)) {
            return result;
        }
        int count = 0;
        StringBuilder unicodeCode = new StringBuilder();
        String unknown = "?";
        while ("-0123456789".contains(Character.toString(text.charAt(index + 2 + count)))) {
            unicodeCode.append(Character.toString(text.charAt(index + 2 + count)));
            ++count;
        }
        if (count > 0) {
            unknown = Character.toString(text.charAt(index + 2 + count));
            count += 3;
        }
        result.length = count;
        try {
            result.value = Character.toString((char) Integer.valueOf(unicodeCode.toString()).intValue());
            result.found = true;
        } catch (Exception ex) {
            if (count > 0) {
                result.found = true;
                result.value = unknown;
            }
        }
        return result;
    }

    /**
     * Returns the integer after param only when tagName starts with param; cf2 with cf gives 2. A
     * different prefix, a non-numeric remainder or blank input gives -1, which callers treat as no
     * match.
     */
    private static int parseIntParam(String param, String tagName) {
        int result = -1;
        if (param.trim().length() == 0 || tagName.trim().length() == 0) {
            return result;
        }
        int paramStart = tagName.indexOf(param);
        if (paramStart == 0) {
            tagName = tagName.substring(paramStart + param.length());
            result = StringUtils.parseIntOrDefault(tagName, -1);
        }
        return result;
    }

    /**
     * Maps one control word, which includes its numeric parameter, to output text and returns the
     * size, color and highlight depths after it. For words it does not know, applied stays false
     * and convert writes nothing. The incoming counts are copied into the result and changed only
     * there.
     */
    private static TagResult applyTag(String tagName, List<String> colors,
                                      int openedSizeTags, int openedFontTags, int openedHighlightTags) {
        TagResult result = new TagResult(false, tagName, openedSizeTags, openedFontTags, openedHighlightTags);
        String outputTag = "";
        if (tagName.equals("b")) {
            result.applied = true;
            outputTag = "[b]";
        } else if (tagName.equals("b0")) {
            result.applied = true;
            outputTag = "[/b]";
        } else if (tagName.equals("i")) {
            result.applied = true;
            outputTag = "[i]";
        } else if (tagName.equals("i0")) {
            result.applied = true;
            outputTag = "[/i]";
        } else if (tagName.equals("ul")) {
            result.applied = true;
            outputTag = "[u]";
        } else if (tagName.equals("ul0") | tagName.equals("ulnone")) {
            result.applied = true;
            outputTag = "[/u]";
        } else if (tagName.equals("strike")) {
            result.applied = true;
            outputTag = "[s]";
        } else if (tagName.equals("strike0")) {
            result.applied = true;
            outputTag = "[/s]";
        } else if (tagName.equals("par")) {
            result.applied = true;
            outputTag = lineSeparator;
        }
        // For unknown words text still holds the control word itself, which is harmless because
        // applied stays false.
        if (outputTag.length() > 0) {
            result.text = outputTag;
        }
        if (result.applied) {
            return result;
        }
        // fs gives the size in half-points, so fs24 becomes [size=12]. An open size tag is closed
        // first, which keeps sizeDepth at 0 or 1: fs24 then fs20 emits [size=12] and later
        // [/size][size=10].
        int arg = parseIntParam("fs", tagName);
        if (arg >= 0) {
            result.applied = true;
            result.text = String.format("[size=%d]", arg / 2);
            if (result.sizeDepth > 0) {
                result.text = "[/size]" + result.text;
                --result.sizeDepth;
            }
            ++result.sizeDepth;
            return result;
        }
        // cf0 only closes an open color and then falls through to the highlight check, which fails
        // for this name and returns with applied set. Any other number looks up the color table,
        // closing a previous color first as for sizes.
        arg = parseIntParam("cf", tagName);
        if (arg >= 0) {
            result.applied = true;
            if (arg == 0) {
                result.text = "";
                if (result.colorDepth > 0) {
                    result.text = "[/color]";
                    --result.colorDepth;
                }
            } else {
                result.text = String.format("[color=%s]", getColorAt(arg, colors));
                if (result.colorDepth > 0) {
                    result.text = "[/color]" + result.text;
                    --result.colorDepth;
                }
                ++result.colorDepth;
                return result;
            }
        }
        // Works like cf but writes bgcolor tags; highlight0 closes an open one. Reopening closes
        // first, so this depth also stays at 0 or 1.
        arg = parseIntParam("highlight", tagName);
        if (arg < 0) {
            return result;
        }
        result.applied = true;
        if (arg == 0) {
            result.text = "";
            if (result.highlightDepth > 0) {
                result.text = "[/bgcolor]";
                --result.highlightDepth;
            }
        } else {
            result.text = String.format("[bgcolor=%s]", getColorAt(arg, colors));
            if (openedHighlightTags > 0) {
                result.text = "[/bgcolor]" + result.text;
                --result.highlightDepth;
            }
            ++result.highlightDepth;
        }
        return result;
    }

    /**
     * Reads one token at index and returns its kind with the position just after it: 1 for an
     * opening brace, 2 for a closing brace, 3 for a control word, 4 for one text character or
     * decoded escape. Past the end it returns kind 4 with empty text and the same position.
     */
    private static Token nextToken(String text, int index) {
        Token result = new Token(index, 4, "");
        if (index >= text.length()) {
            return result;
        }
        if (isOpenBraceAt(index, text)) {
            ++result.position;
            result.text = "{";
            result.kind = 1;
        } else if (isCloseBraceAt(index, text)) {
            ++result.position;
            result.text = "}";
            result.kind = 2;
        } else if (isTextEscapeAt(index, text)) {
            result.kind = 3;
            StringBuilder value = new StringBuilder();
            // The name runs to the next brace, backslash or whitespace. One delimiting whitespace
            // character is consumed, as RTF defines, while a brace or backslash is left for the
            // next call; \fs24 Hello gives fs24 and resumes at H.
            int j = index + 1;
            while (j <= text.length() - 1) {
                if (isSpecialAt(j, text)) {
                    if (isWhitespaceAt(j, text)) {
                        ++j;
                    }
                    break;
                }
                value.append(text.charAt(j));
                ++j;
            }
            result.position = j;
            result.text = value.toString();
        } else if (isHexEscapeAt(index, text)) {
            EscapeResult escape = parseHexEscape(index, text);
            result.text = escape.value;
            if (escape.found) {
                // A decoded \'hh escape spans four characters.
                index += 4;
            } else {
                result.text = "'";
                index += 2;
            }
            result.position = index;
        } else if (isUnicodeEscapeAt(index, text)) {
            EscapeResult escape = parseDecimalEscape(index, text);
            result.text = escape.value;
            if (escape.found) {
                index += escape.length;
            }
            result.position = index;
        } else if (isSimpleEscapeAt(index, text)) {
            result.text = Character.toString(text.charAt(index + 1));
            result.position = index + 2;
        } else {
            // Any other character, including whitespace and raw line breaks, is a one-character
            // text token; convert drops those below a space.
            result.text = Character.toString(text.charAt(index));
            result.position = index + 1;
        }
        return result;
    }

    /**
     * Counts empty text or an index past the end as whitespace; otherwise true for any character
     * that trim removes, which includes control characters as well as spaces.
     */
    private static boolean isWhitespaceAt(int index, String text) {
        return text.length() <= 0 ||
                index >= text.length() ||
                Character.toString(text.charAt(index)).trim().length() == 0;
    }

    /**
     * Formats each component as two uppercase hex digits, so 255, 0, 0 gives #FF0000.
     */
    private static String toHexColor(int r, int g, int b) {
        return String.format("#%02X%02X%02X", r, g, b);
    }

    /**
     * Builds the output in one pass, moving position to each token's end. The three open-tag
     * counts live here and go in and out of applyTag, so tags can be closed before they are
     * reopened and again at the end.
     */
    public static String convert(String source) {
        StringBuilder output = new StringBuilder();
        String text = source;
        List<String> colorTable = parseColorTable(text);
        int openedSizeTags = 0;
        int openedFontTags = 0;
        int openedHighlightTags = 0;
        int openedGroups = 0;
        int closedGroups = 0;
        int position = 0;
        while (position < text.length()) {
            Token nextToken = nextToken(text, position);
            switch (nextToken.kind) {
                case 1:// {
                    ++openedGroups;
                    break;
                case 2:// }
                    ++closedGroups;
                    break;
                case 3:// control word
                    TagResult applied = applyTag(nextToken.text, colorTable, openedSizeTags, openedFontTags, openedHighlightTags);
                    if (applied.applied) {
                        output.append(applied.text);
                    }
                    openedSizeTags = applied.sizeDepth;
                    // openedFontTags carries the color depth between applyTag calls.
                    openedFontTags = applied.colorDepth;
                    openedHighlightTags = applied.highlightDepth;
                    break;
                case 4:
                    // Text is kept only while exactly one group is open, which skips nested groups
                    // such as the font and color tables and anything outside the outer braces.
                    // Characters below a space are dropped, so line breaks in the output come only
                    // from \par.
                    if (openedGroups - closedGroups == 1 && nextToken.text.charAt(0) >= ' ') {
                        output.append(nextToken.text);
                    }
                    break;
            }
            position = nextToken.position;
        }
        String result = output.toString();
        // A final \par would leave a trailing line break; only one is removed.
        if (result.endsWith(lineSeparator)) {
            result = result.substring(0, result.length() - lineSeparator.length());
        }
        // Each count is 0 or 1, so at most one closing tag of each kind is appended: sizes first,
        // then colors, then highlights.
        result = repeatAppend(openedSizeTags, "[/size]", result);
        result = repeatAppend(openedFontTags, "[/color]", result);
        result = repeatAppend(openedHighlightTags, "[/bgcolor]", result);
        return result;
    }

    private static RtfConverter instance = new RtfConverter();

    /**
     * Private, so other classes cannot create instances; conversion goes through the static
     * convert.
     */
    private RtfConverter() {

    }

    /**
     * Result of nextToken: kind is 1 to 4 as set there, position is where the next token starts,
     * and text is the brace, the control word or the characters to output.
     */
    private static class Token {
        int kind;
        int position;
        String text;

        public Token(int _position, int _kind, String _text) {
            position = _position;
            kind = _kind;
            text = _text;
        }
    }

    /**
     * length is set only by parseDecimalEscape; nextToken advances \' escapes by fixed steps
     * instead.
     */
    private static class EscapeResult {
        boolean found;
        int length;
        String value;

        public EscapeResult(boolean _found, int _length, String _value) {
            found = _found;
            length = _length;
            value = _value;
        }
    }

    /**
     * The depths are the open size, color and highlight counts after the tag, which convert copies
     * back before reading the next token.
     */
    private static class TagResult {
        boolean applied;
        int colorDepth;
        int highlightDepth;
        int sizeDepth;
        String text;

        public TagResult(boolean _applied, String _text, int _sizeDepth, int _colorDepth, int _highlightDepth) {
            applied = _applied;
            text = _text;
            sizeDepth = _sizeDepth;
            colorDepth = _colorDepth;
            highlightDepth = _highlightDepth;
        }
    }
}
