/*
 * Reads a database cursor row and skin markup to build an initial-values XML string, and pulls the
 * plain text of an event message out of skin markup. Both methods rely on TagParser to get element
 * text and attributes from tag-formatted strings, and on StringUtils for tokenizing and plain-text
 * conversion.
 */
package app.io;

import android.database.Cursor;

import app.forum.CenteredImageSpan;

import java.util.HashMap;

public class Codec {

    public static String buildInitValues(final Cursor cursor) {
        cursor.getInt(5);
        HashMap<String, String> tags1 = TagParser.parseTagValues(cursor.getString(11));
        String tmp = tags1.get("skin");
        String skin = tmp == null ? "" : CenteredImageSpan.getSkinByDocType(tmp);
        StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(skin);
        tmp = tokenizer.readUntil("<edit ");
        tokenizer.readUntil(">");
        String result = tokenizer.readUntil("</edit>");
        if (tmp.length() == 0) {
            return "";
        }
        HashMap<String, String> resultTags = new HashMap<String, String>();
        String tmp1;
        tmp1 = TagParser.getElementText(result, "initvalues", "");
        TagParser.mergeAttributes(resultTags, tmp1);
        tmp = tags1.get("initvalues");
        TagParser.mergeAttributes(resultTags, tmp);
        tmp = cursor.getString(11);
        TagParser.mergeAttributes(resultTags, tmp);
        return TagParser.mapToXml(resultTags);
    }

    /**
     * The text of the skin element chooses which element holds the message; for example EVENT_WORD
     * reads the word element. Any other skin name converts the whole skin text to plain text.
     */
    public static String extractEventText(String skin) {
        String skinText = skin;
        String msgText = "";
        if (skinText == null || skinText.length() <= 0) {
            return msgText;
        }
        String skinName = TagParser.getElementText(skinText, "skin", "");
        String elemName = "";
        switch (skinName) {
            case "EVENT_QUIZ":
                elemName = "qwest";
                break;
            case "EVENT_WORD":
                elemName = "word";
                break;
            case "EVENT_HTMLTEXT":
                elemName = "HTMLTEXT";
                break;
            case "EVENT_DIALOG_YESNO":
                elemName = "DIALOGMSG";
                break;
        }
        if (elemName.length() > 0) {
            skinText = TagParser.getElementText(skinText, elemName, "");
        }
        msgText = StringUtils.toPlainText(skinText);
        return msgText;
    }
}
