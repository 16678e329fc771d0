/*
 * Collects a post as BBCode fragments, plain text and list items, and joins them in build. The
 * BBCode part may be wrapped in an attachment tag chosen by attachmentStyle. List items follow the
 * plain text on CRLF-separated lines. The two parts are joined by CRLF or nothing, with BBCode
 * first when attachmentsFirst is set.
 */
package app.ui;

import java.util.ArrayList;

import app.io.StringUtils;

public class PostBuilder {
	private boolean attachmentsFirst;
	private boolean newlineSeparator;
	/**
	 * NONE leaves the BBCode unwrapped, SINGLE wraps it in [attachment], PLURAL in [attachments].
	 * Any other value also leaves it unwrapped.
	 */
	private int attachmentStyle=M_ATTACHMENT_NONE;
	private StringBuilder bbcodeText;
	private StringBuilder plainText;
	private ArrayList<String> listItems;
	private static final int M_ATTACHMENT_NONE=0x00;
	private static final int M_ATTACHMENT_SINGLE=0x01;
	private static final int M_ATTACHMENT_PLURAL=0x02;
	/**
	 * Sets BBCode first, a CRLF divider and no wrapper tag.
	 */
	public static PostBuilder forumPostWithAttachments() {
		final PostBuilder result=new PostBuilder(true,M_ATTACHMENT_NONE);
		return result;
	}
	/**
	 * Sets BBCode first, no divider, and wraps the BBCode in [attachments].
	 */
	public static PostBuilder forumPost() {
		final PostBuilder result=new PostBuilder(true,false,M_ATTACHMENT_PLURAL);
		return result;
	}
	public PostBuilder(boolean attachmentsFirst, int attachmentStyle) {
		this(attachmentsFirst, true, attachmentStyle);
	}
	public PostBuilder(boolean attachmentsFirst, boolean breakLine, int attachmentStyle) {
		this.attachmentsFirst = attachmentsFirst;
		this.newlineSeparator = breakLine;
		this.bbcodeText = new StringBuilder("");
		this.plainText = new StringBuilder("");
		this.listItems = new ArrayList<String>();
		this.attachmentStyle = attachmentStyle;
	}
	public void appendBBCode(String bb) {
		bb = StringUtils.ifNull(bb, "");
		if (bb.length() > 0) {
			bbcodeText.append(bb);
		}
	}
	
	public void appendImage(String link, String image) {
		image = StringUtils.ifNull(image, "");
		if (image.length() == 0) return;
		link = StringUtils.ifNull(link, "");
		String item;
		if (link.length() == 0) {
			item = String.format("[img]%s[/img]", image);
		} else {
			item = String.format("[url=%s][img]%s[/img][/url]", link, image);
		}
		appendBBCode(item);
	}
	
	public void appendPlainText(String plain) {
		plain = StringUtils.ifNull(plain, "");
		if (plain.length() == 0) return;
        this.plainText.append(plain);
	}
	/**
	 * Reads the buffers without clearing them, so build can be called again and returns the same
	 * text.
	 */
	public String build() {
		String plainTextResult = null;
		String bbCodeResult = null;
		if (hasBBCode()) {
			String tag = "";
			switch (attachmentStyle) {
			case M_ATTACHMENT_SINGLE:
				tag = "attachment";
				break;
			case M_ATTACHMENT_PLURAL:
				tag = "attachments";
				break;
			}
			String start = "";
			String end = "";
			if (tag.length() > 0) {
				start = String.format("[%s]", tag);
				end = String.format("[/%s]", tag);
			}
			// массив непустой, получаем основную часть
			bbCodeResult = String.format("%s%s%s", start, bbcodeText.toString(), end);
		}
		if (hasPlainText()) plainTextResult = plainText.toString();
		if (hasListItems()) {
			boolean firstListItem = true;
			// Without plain text the first list item gets no leading CRLF: items x and y give x
			// CRLF y. With plain text A first, they give A CRLF x CRLF y.
			if (plainTextResult == null) {
				plainTextResult = "";
				firstListItem = false;
			}
			for (int i = 0; i < listItems.size(); i++) {
				// сначала перенос, потом следующие элементы спискового типа
				if (firstListItem) {
					plainTextResult = String.format("%s%s", plainTextResult, "\r\n");
					firstListItem = false;
				}
				plainTextResult = String.format("%s%s%s", plainTextResult, i > 0 ? "\r\n" : "", listItems.get(i));
			}
		}
		if (bbCodeResult == null && plainTextResult == null) {
			return "";
		} 
		if (bbCodeResult == null) {
			return plainTextResult;
		}
		if (plainTextResult == null) {
			return bbCodeResult;
		}
		// Example: BBCode [attachments]B[/attachments], text T, divider CRLF and attachmentsFirst
		// set give [attachments]B[/attachments] CRLF T.
		final String divider = newlineSeparator ? "\r\n" : "";
		if (attachmentsFirst) return String.format("%s%s%s", bbCodeResult, divider, plainTextResult);
		return String.format("%s%s%s", plainTextResult, divider, bbCodeResult);
	}
	
	public boolean hasBBCode() {
		return bbcodeText.toString().length() > 0;
	}
	
	public boolean hasListItems() {
		return listItems.size() > 0;
	}
	
	public boolean hasPlainText() {
		return plainText.toString().length() > 0;
	}
	
}
