package app.io;

import java.util.HashMap;
import java.util.Map;

/**
 * A forward-only scanner over source: nextTag moves pos to each '>' in turn. There is no nesting
 * model and no entity or escape handling.
 */
public class TagParser {
	public boolean selfClosing = false;
	public String text = ""; // Chars between this tag and previous one.
	
	private String source;
	private String tagName;
	private String attrText;
	private Map<String, String> attributes;
	
	public TagParser(String source) {
		this.source = source;
	}
	
	/**
	 * Copies tag values parsed from <code>addString</code> to <code>oldMap</code>. Arg 1 return value.
	 * @param oldMap - map to copy to.
	 * @param addString - string with tag:value elements.
	 * @return Arg 1.
	 */
	public static HashMap<String, String> mergeAttributes(HashMap<String, String> oldMap, String addString) {
		// Returns oldMap as is when either argument is null. addString is read as a run of
		// elements, with each tag name becoming a key. Existing keys are overwritten.
		if (oldMap == null || addString == null) {return oldMap;}
		for (Map.Entry<String, String> attr: new TagParser(addString).readAttributes().entrySet()) {
			oldMap.put(attr.getKey(), attr.getValue());
		}
		return oldMap;
	}
	
	/**
	 * Builds a string with integer embedded XML element
	 * @param buffer - builder to append to
	 * @param tag - tag to write
	 * @param value - integer embedded in tag
	 * @return Arg 1
	 */
	public static StringBuilder appendIntElement(StringBuilder buffer, String tag, int value) {
		// The value is appended without escaping.
		buffer.append('<');
		buffer.append(tag);
		buffer.append('>');
		buffer.append(value);
		buffer.append("</");
		buffer.append(tag);
		buffer.append('>');
		return buffer;
	}
	
	/**
	 * Builds a string with string embedded XML element
	 * @param buffer - builder to append to
	 * @param tag - tag to write
	 * @param value - string to embed
	 * @return Arg 1
	 */
	public static StringBuilder appendElement(StringBuilder buffer, String tag, String value) {
		buffer.append('<');
		buffer.append(tag);
		buffer.append('>');
		buffer.append(value);
		buffer.append("</");
		buffer.append(tag);
		buffer.append('>');
		return buffer;
	}
	
	private Map<String, String> buildAttributes() {
		Map<String, String> result = new HashMap<String, String>();
		parseAttributes((HashMap<String, String>)result);
		return result;
	}
	
	/**
	 * Gets value from tag embedded int, ie 42 from [yourtag]42[/yourtag]
	 * @param source - source xml
	 * @param tag - name of tag
	 * @param defValue - returned in case of errors or no tag found
	 * @return Value from tag embedded int or <code>defValue</code> 
	 */
	public static int getIntTag(String source, String tag, int defValue) {
		// A missing element, an empty element and a non-numeric value all yield defValue.
		int result = defValue;
		try {
			String val = getElementText(source, tag, null);
			if (val == null || val.length() <= 0) {throw new Exception();}
			result = Integer.parseInt(val);
		} catch (Exception e) {}
		return result;
	}
	
	/**
	 * Parses the integer value returned by <code>getNestedValue(source, tag, attr, null)</code>.
	 * @param source - source xml
	 * @param tag - first marker
	 * @param attr - second marker
	 * @param defValue - value returned in case of no value found or other errors
	 * @return Integer value or <code>defValue</code>
	 */
	public static int getIntAttribute(String source, String tag, String attr, int defValue) {
		int result = defValue;
		try {
			String val = getNestedValue(source, tag, attr, null);
			if (val == null || val.length() <= 0) {throw new Exception();}
			result = Integer.parseInt(val);
		} catch (Exception e) {}
		return result;
	}
	
	/**
	 * Tags named exactly as listed are skipped. Every other element is stored by name, and a later
	 * duplicate overwrites an earlier one.
	 */
	public static HashMap<String, String> parseTagValues(String source) {
		HashMap<String, String> result = new HashMap<String, String>();
		TagParser parser = new TagParser(source);
		while (parser.nextTag()) {
			if (parser.matchesTag("edit", "/edit", "root", "/root", "xml")) {continue;}
			String value = parser.readValue();
			result.put(parser.getTagName(), value);
		}
		return result;
	}
	
	/**
	 * Finds value of the first embedded tag with the given name.
	 * @param source - source to find tag in
	 * @param tagName - name of tag
	 * @param defValue - value to return on errors
	 * @return Value of named tag or <code>defValue</code>
	 */
	public static String getElementText(String source, String tagName, String defValue) {
		// Only the first "<tagName" followed by a space or '>' counts, so a longer name with the
		// same prefix is passed over. Without its closing tag, defValue is returned. Any
		// exception, including one from a null source, also gives defValue.
		try {
			String result = defValue;
			int pos = 0;
			int opStart;
			int opEnd;
			int opClose;
			while (pos < source.length()) {
				opStart = source.indexOf("<" + tagName, pos);
				if (opStart < 0) {break;}
				pos = opStart + tagName.length() + 1;
				// Check for '>' or attributes.
				if (source.charAt(pos) == ' ') {
					opEnd = source.indexOf('>', pos);
				} else if (source.charAt(pos) != '>') {
					continue;
				} else {
					opEnd = pos;
				}
				opClose = source.indexOf("</" + tagName + ">", opEnd + 1);
				// This holds whenever the closing tag was found; "<a></a>" yields an empty string.
				if (opClose >= opEnd + 1) {
					result = source.substring(opEnd + 1, opClose);
				}
				break;
			}
			return result;
		} catch (Exception e) {return defValue;}
	}
	
	/**
	 * Converts map contents to xml-like representation. Not for special character escaping.
	 * @param map
	 * @return xml string without parent tag
	 */
	public static String mapToXml(HashMap<String,String> map) {
		// A null map gives an empty string. Entry order follows the HashMap and is not fixed.
		StringBuilder result = new StringBuilder();
		if (map != null) {
			for (Map.Entry<String, String> entry: map.entrySet()) {
				result.append("<");
				result.append(entry.getKey());
				result.append(">");
				result.append(entry.getValue());
				result.append("</");
				result.append(entry.getKey());
				result.append(">");
			}
		}
		return result.toString();
	}
	
	/**
	 * Reads a value with the tokenizer: skips to <code>firstTag</code>, then reads up to <code>secondTag</code>.
	 * @param source - source xml
	 * @param firstTag - first marker
	 * @param secondTag - second marker
	 * @param defValue - value to return on error
	 * @return Value read or <code>defValue</code>
	 */
	public static String getNestedValue(String source, String firstTag, String secondTag, String defValue) {
		// A negative tokenizer position after either step is taken to mean the marker was not
		// found.
		StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(source);
		tokenizer.nextToken(firstTag);
		if (tokenizer.position < 0) {return defValue;}
		String result = tokenizer.nextToken(secondTag);
		if (tokenizer.position < 0) {return defValue;}
		return result;
	}
	
	/**
	 * Converts from Key-Value map to xml
	 * @param map
	 * @return xml
	 */
	public static StringBuilder toElements(Map<String, String> map) {
		StringBuilder result = new StringBuilder();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			appendElement(result, entry.getKey(), entry.getValue());
		}
		return result;
	}
	
	/**
	 * Needs attrText set by nextTag. Names are lower-cased while values keep their case, and a
	 * repeated name keeps the last value.
	 */
	public void parseAttributes(HashMap<String, String> map) {
		int idxCur = 0, idxEq, idxValue, idxEnd, idxDecl = 0; // end of local name, start and end of attribute value, start of declaration.
		char[] attr = attrText.toCharArray();
		while (idxCur < attr.length) {
			idxDecl = skipSpaces(idxCur, attr);
			idxEq = findNameEnd(idxDecl + 1, attr);
			char c;
			
			// A name with no '=', or with '=' as the last character, is stored with an empty
			// value, for example "checked" or "a=".
			if (idxEq >= attr.length || (c = attr[idxEq]) == ' ' ||
					(idxEq + 1 >= attr.length && c == '=')) {
				idxCur = idxEq + 1;
				map.put(attrText.substring(idxDecl, idxEq).toLowerCase(), "");
				continue;
			}
			idxValue = idxEq + 1;
			c = attr[idxValue];
			// Quoted values end at the matching quote, or at the end of the text if unclosed.
			// Unquoted values end at the next space.
			if (c == '\'' || c == '"') {
				idxEnd = indexOfChar(++idxValue, c, attr);
			} else {
				idxEnd = findValueEnd(idxValue, attr);
			}
			map.put(attrText.substring(idxDecl, idxEq).toLowerCase(), attrText.substring(idxValue, idxEnd));
			idxCur = idxEnd + 1;
		}
	}
	
	/**
	 * Consumes the rest of source through nextTag, keying each element's value by its tag name.
	 */
	public Map<String, String> readAttributes() {
		HashMap<String, String> result = new HashMap<String, String>();
		readAllInto(result);
		return result;
	}
	
	/**
	 * Cached for the current tag; nextTag resets the cache to null.
	 */
	public Map<String, String> getAttributes() {
		if (attributes == null) {attributes = buildAttributes();}
		return attributes;
	}
	
	public String getAttribute(String key, String defValue) {
		String result = defValue;
		if (attributes == null) {getAttributes();}
		if ((result = attributes.get(key)) == null) {result = defValue;}
		return result;
	}
	
	public String getTagName() {
		return tagName;
	}
	
	/**
	 * Self-closing tags take their "value" attribute. Otherwise the text runs to the first
	 * "</tagName>", so a nested element of the same name ends it early. Without a closing tag the
	 * rest of source is taken and pos moves past the end, so the next nextTag returns false.
	 */
	public String readValue() {
		String result;
		if (selfClosing) {
			return getAttribute("value", "");
		} else {
			int tagEnd = source.indexOf("</" + tagName + ">", pos + 1);
			if (tagEnd < 0) {
				tagEnd = source.length();
			}
			result = source.substring(pos + 1, tagEnd);
			// Moves pos onto the closing '>'. In "<a>x</a>", pos goes from 2 to 4 + 2 + 1 = 7.
			pos = tagEnd + 2 + tagName.length();
		}
		return result;
	}
	
	/**
	 * Starting at -1 makes the first search begin at index 0.
	 */
	int pos = -1; // Index of closing '>'
	int tagStart = -1; // Index of opening '<'
	int spaceIndex = -1;
	int tagEnd = -1; // Index of closing '>', or of the '/' or '?' before it in self-closing tags
	
	// WARNING: Call readValue should read text between tags
	// and flush all inner tags within readValue.
	public boolean nextTag() {
		if (source == null) {return false;}
		attributes = null;
		tagStart = source.indexOf('<', pos + 1);
		if (tagStart < 0) {return false;}
		// Text before the first tag is never captured, since pos is still -1 at that point.
		text = pos > -1 && tagStart > pos + 1 ? source.substring(pos + 1, tagStart) : "";
		tagEnd = source.indexOf('>', tagStart + 1);
		if (tagEnd < 0) {return false;}
		pos = tagEnd;
		char c;
		selfClosing = '/' == (c = StringUtils.charAt(source, tagEnd - 1)) || '?' == c; // charAt(source, tagEnd) == '>'
		// Drops the '/' or '?' so it is not part of the name; "<br/>" gives tagName "br".
		if (selfClosing) {tagEnd--;}
		tagName = source.substring(tagStart + 1, tagEnd);
		// Only a space separates the name from attributes; a tab or newline stays in the name.
		spaceIndex = tagName.indexOf(' '); // Some attributes might occur.
		if (spaceIndex < 0) {attrText = "";} 
		else {
			attrText = tagName.substring(spaceIndex + 1);
			tagName = tagName.substring(0, spaceIndex);
		}
		return true;
	}
	
	/**
	 * Exact, case-sensitive comparison.
	 */
	public boolean matchesTag(String... tags) {
		if (tags == null || tagName == null) {return false;}
		for (int i = 0; i < tags.length; i++) {
			if (tagName.equals(tags[i])) {return true;}
		}
		return false;
	}
	
	/**
	 * readValue consumes each closing tag, so only opening and self-closing tags become keys. A
	 * repeated tag keeps the last value.
	 */
	public void readAllInto(Map<String,String> map) {
		while (nextTag()) {
			String value = readValue();
			map.put(tagName, value);
		}
	}
	
	/**
	 * These four helpers return attr.length when no stopping character is found.
	 */
	public int skipSpaces(int idxCur, char[] attr) {
		for (; idxCur < attr.length; idxCur++) {
			if (attr[idxCur] != ' ') {return idxCur;}
		}
		return attr.length;
	}

	public int findNameEnd(int idxCur, char[] attr) {
		for (; idxCur < attr.length; idxCur++) {
			if (attr[idxCur] == ' ' || attr[idxCur] == '=') {return idxCur;}
		}
		return attr.length;
	}

	public int indexOfChar(int idxCur, char c, char[] attr) {
		for (; idxCur < attr.length; idxCur++) {
			if (attr[idxCur] == c) {return idxCur;}
		}
		return attr.length;
	}

	public int findValueEnd(int idxCur, char[] attr) {
		for (; idxCur < attr.length; idxCur++) {
			if (attr[idxCur] == ' ') {return idxCur;}
		}
		return attr.length;
	}
	
}
