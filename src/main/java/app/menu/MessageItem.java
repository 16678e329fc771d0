package app.menu;

import android.text.SpannableStringBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.contacts.Element;
import app.io.StringUtils;
import app.job.AppLog;
import app.job.Session;

/**
 * One personal message of a chat with a user (a MSGS row, a pushed MSG_PUSH one or a local one being sent),
 * with the layout data MessageListAdapter caches for its row.
 */
public class MessageItem {

    // MSG_SERSTATUS values
    public static final int STATUS_FAILED = -1;     // not sent
    public static final int STATUS_SENDING = 0;     // sent, the server has not confirmed it yet
    public static final int STATUS_DELIVERED = 1;   // stored by the server, not read by the receiver
    public static final int STATUS_READ = 2;
    public static final int STATUS_DELETED = 3;

    // MSG_DIRECTION values
    public static final int DIRECTION_INCOMING = 1;
    public static final int DIRECTION_OUTGOING = 2;

    /** The server's serial and number of the message (a local message being sent has chatId 0). */
    public int chatId;
    public int messageId;
    /** The user of the MSGS row (the other side of the chat). */
    public int userId;
    /** The user the chat is with. */
    public int dialogId;
    /** The author: the current user for outgoing messages, the other user for incoming ones. */
    public int senderId;
    public boolean outgoing;
    /** Date of the message, unix seconds. */
    public int textId;
    public String text;
    /** MSG_SERSTATUS: one of the STATUS_ values. */
    public int status;
    /** Below 0 while the message has no server key yet. */
    public int deliveryState;

    private boolean hidden;
    private boolean blocked;
    /** Known from a push only (MSG_PUSH), not stored in MSGS yet. */
    private boolean pushed;
    private boolean highlighted;
    /** Local key of a message being sent. */
    public int localId;

    // forwarded message: its first author and date
    public Element originalAuthor;
    public int originalDate;

    // grouping in the list (set by the loader)
    public boolean showDate;
    public boolean firstInGroup;

    // layout data cached by the adapter for layoutWidth
    private int layoutWidth = -1;
    public int maxContentWidth = -1;
    public int contentWidth = 0;
    public int singleLineWidth = -1;
    public int lineCount = -1;
    public boolean expanded = false;
    public boolean keepExpanded = false;
    public boolean collapsible = false;
    public SpannableStringBuilder formattedText;
    public SpannableStringBuilder formattedQuote;
    public Element quoteSender;
    public AppLog.ElementId quoteMessageId;
    public int quoteDate = -1;
    public ArrayList<FileAttachment> attachments;
    public boolean attachmentsOnly = false;
    public ArrayList<String> imageUrls;
    public boolean hasImages = false;
    public int pendingImageCount = 0;

    /** A file sent with the message ([files_json] block of its text). */
    public static class FileAttachment {
        /** The file's name as shown. */
        public String url;
        /** The URL the file is downloaded from. */
        public String fileName;
        /** The URL of the file's info page (opened instead of the file when given). */
        public String mimeType;
        public int sizeBytes;
        /** The file's extension. */
        public String thumbnailUrl;
        /** The URL that deletes the file. */
        public String extension;
    }

    public MessageItem(int chatId, int messageId, int userId, int dialogId, boolean outgoing, boolean hidden,
                       boolean blocked, int date, String text, int status, boolean pushed) {
        this.chatId = chatId;
        this.messageId = messageId;
        this.userId = userId;
        this.dialogId = dialogId;
        this.outgoing = outgoing;
        this.hidden = hidden;
        this.blocked = blocked;
        this.textId = date;
        this.text = text != null ? text : "";
        this.status = status;
        this.pushed = pushed;
        this.senderId = outgoing ? Session.getCurrentUserId() : userId;
        this.deliveryState = (chatId > 0 || messageId > 0) ? status : -1;
    }

    /** Adapts the cached layout to the text width: a new width drops what was measured for the old one. */
    public void setVersion(int width) {
        if (width == layoutWidth) return;
        layoutWidth = width;
        maxContentWidth = width;
        resetLayout();
    }

    /** Drops the formatted text and the measures, to be made again on the next bind. */
    public void resetLayout() {
        formattedText = null;
        formattedQuote = null;
        lineCount = -1;
        singleLineWidth = -1;
        contentWidth = 0;
    }

    public boolean isHidden() {
        return hidden;
    }

    /** The server blocked the message. */
    public boolean isBlocked() {
        return blocked;
    }

    public boolean isFailed() {
        return status == STATUS_FAILED;
    }

    public boolean isSending() {
        return status == STATUS_SENDING;
    }

    /** An incoming message the user has not read. */
    public boolean isUnread() {
        return !outgoing && status == STATUS_DELIVERED;
    }

    /** Arrived by push during this session and not stored yet. */
    public boolean isNew() {
        return pushed;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    /** The message has its server key. */
    public boolean isRemote() {
        return chatId > 0 || messageId > 0;
    }

    /** Shown in the list: not hidden and with text or files. */
    public boolean isVisibleToUser() {
        return !hidden && (text.length() > 0 || (attachments != null && attachments.size() > 0));
    }

    public boolean isForwarded() {
        return originalAuthor != null;
    }

    /** Marks an unread incoming message read; false when there was nothing to change. */
    public boolean markAsRead() {
        if (!isUnread()) return false;
        status = STATUS_READ;
        deliveryState = STATUS_READ;
        pushed = false;
        return true;
    }

    /** 1 when the message holds only files (the time goes on the last file's line), else 0. */
    public int getLayoutMode() {
        return attachmentsOnly ? 1 : 0;
    }

    /** The time of the message, or with {@code full} its day ("сегодня", "вчера" or the date). */
    public String formatDate(boolean full) {
        if (textId <= 0) return "";
        if (!full) {
            return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(textId * 1000L));
        }
        String day = StringUtils.formatDate(System.currentTimeMillis() / 1000L, textId);
        int comma = day.indexOf(", ");
        if (day.startsWith("сегодня") || day.startsWith("вчера")) {
            return comma > 0 ? day.substring(0, comma) : day;
        }
        return new SimpleDateFormat("d MMMM yyyy", new Locale("ru")).format(new Date(textId * 1000L));
    }

    /** The drawable key of the delivery status icon. */
    public String getStatusIconKey() {
        if (isFailed()) return "@drawable;vmg_status_message_error";
        if (isSending() || deliveryState < 0) return "@drawable;vmg_status_message_sending";
        if (status >= STATUS_READ) return "@drawable;vmg_status_message_read";
        return "@drawable;vmg_status_message_delivered";
    }

    /** The text without quotes, files and markup, cut to 100 characters. */
    public String getPreviewText() {
        String raw = text;
        int quote = raw.indexOf("[quote ");
        int quoteEnd = quote >= 0 ? raw.indexOf("[/quote]", quote) : -1;
        if (quoteEnd > quote) {
            raw = raw.substring(0, quote) + raw.substring(quoteEnd + "[/quote]".length());
        }
        int files = raw.lastIndexOf("[files_json]");
        if (files >= 0) {
            raw = raw.substring(0, files);
        }
        String plain = StringUtils.toPlainText(raw);
        if (plain.length() == 0 && (files >= 0 || (attachments != null && attachments.size() > 0))) {
            return "Файл";
        }
        return plain.length() > 100 ? plain.substring(0, 100) + "…" : plain;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "msg %d:%d user=%d %s status=%d", chatId, messageId, userId,
                outgoing ? "out" : "in", status);
    }
}
