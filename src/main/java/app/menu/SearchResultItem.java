/*
 * Models one search or chat-list entry and derives what its row shows from the stored fields plus
 * lookups in CatalogManager, Element's shared maps and FavoriteStore. Three kinds behave
 * differently throughout: plain entries keyed by chatId or the peer pair, groups (isGroup) keyed
 * by typeId, and entries flagged isPrivate. Icons are described as semicolon-separated layer
 * strings handed to ResourceUtils.loadDrawable. buildIconDrawable folds status, favorite and
 * reminder state into one such string. Reminder state feeds getPresenceCode, which picks the clock
 * layer, and equals decides identity separately for each kind.
 */
package app.menu;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;

import java.text.SimpleDateFormat;

import app.contacts.CatalogManager;
import app.contacts.Element;
import app.forum.FavoriteStore;
import app.io.StringUtils;
import app.ui.ResourceUtils;
import app.ui.VerticalImageSpan;

import ru.talvovan.app_288000025839.ApplicationCustom;
import ru.talvovan.app_288000025839.R;

public class SearchResultItem {

    public Element element = null;
    /**
     * -1 until set; for plain entries equals treats a matching chatId as the same entry.
     */
    public int chatId = -1;
    public String text = null;
    public int statusCode = -1;
    /**
     * Seconds since the epoch, compared with currentTimeMillis()/1000 in isReminderDue; 0 or less
     * means no one-off reminder.
     */
    public int reminderTime = 0;
    public boolean isRead = false;
    /**
     * Seconds since the epoch; also returned as the counter value of non-group entries when
     * positive.
     */
    public int timestamp = 0;
    public int priority = 0;
    /**
     * For groups, the id looked up with CatalogManager.getElement(typeId, 13) to read status,
     * counters and favorites; equal typeIds make two groups equal.
     */
    public int typeId = 0;

    public boolean isGroup = false;

    public int presence = 0;

    /**
     * The pair is the key for FavoriteStore lookups (favorite, periodic reminder, outgoing flag)
     * and the fallback identity in equals.
     */
    public int peerHigh = 0;
    public int peerLow = 0;

    public String note = "";
    public boolean isPrivate = false;

    /**
     * Used as the group id passed to getContactPath and as the identity of private entries in
     * equals.
     */
    public int depth = 0;

    public int counter = 0;

    /**
     * Counter value for non-group entries whose timestamp is 0 or less.
     */
    public int fallbackValue = 0;

    /**
     * note, presence, isRead and counter are not parameters; they are reset to their defaults on
     * every construction.
     */
    public SearchResultItem(Element element, int chatId, String text, int statusCode, int reminderTime, int priority, int fallbackValue, int timestamp, int typeId, int depth, boolean isGroup, boolean isPrivate, int peerHigh, int peerLow) {

        this.element = element;
        this.chatId = chatId;
        this.text = text;
        this.statusCode = statusCode;
        this.reminderTime = reminderTime;
        this.priority = priority;
        this.fallbackValue = fallbackValue;
        this.timestamp = timestamp;
        this.typeId = typeId;
        this.depth = depth;
        this.isGroup = isGroup;
        this.isPrivate = isPrivate;
        this.note = "";
        this.presence = 0;
        this.peerHigh = peerHigh;
        this.peerLow = peerLow;
        this.isRead = false;
        this.counter = 0;
    }

    /**
     * Returns null for a negative count; any count of zero or more yields the same drawable, since
     * the string has no format arguments.
     */
    public static Drawable scaledIcon(int count) {

        String iconUrl = count >= 0 ?
                String.format("$user_image;@drawable;vmg_empty_scale=4f;vmg_clock_color") :
                null;

        if (iconUrl == null) return null;

        return ResourceUtils.loadDrawable(iconUrl);
    }

    /**
     * Same as scaledIcon but with scale 1f instead of 4f.
     */
    public static Drawable scaledIconSmall(int count) {

        String iconUrl = count >= 0 ?
                String.format("$user_image;@drawable;vmg_empty_scale=1f;vmg_clock_color") :
                null;

        if (iconUrl == null) return null;

        return ResourceUtils.loadDrawable(iconUrl);
    }

    /**
     * Formats as day.month.two-digit-year hour:minute in the default time zone; isReminder does
     * not change the result.
     */
    public static String formatTimestamp(int ts, boolean isReminder) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy HH:mm");
        // The 1000L literal makes the multiplication long, so second values beyond about 2.1
        // million do not overflow int.
        long millis = ts * 1000L;
        return sdf.format(Long.valueOf(millis));
    }

    /**
     * Null or empty text comes back as is. Each leading blank token becomes one space, then the
     * first non-blank token is appended, then the text from one character before the tokenizer
     * position.
     */
    public static String trimWhitespace(String text) {

        if (text == null || text.length() == 0) return text;

        StringUtils.Tokenizer t = new StringUtils.Tokenizer(text);

        String token = t.nextToken();

        StringBuilder sb = new StringBuilder();

        while (!t.isFinished() && StringUtils.trimmed(token).length() == 0) {

            sb.append(" ");

            token = t.nextToken();
        }

        if (StringUtils.trimmed(token).length() > 0) sb.append(token);
        if (t.position > 0) sb.append(text.substring(t.position - 1)); // the rest, from the blank after the word

        return sb.toString();
    }

    /**
     * Codes 1 to 5 choose a colored layer on a 4x-scaled base; any other code returns null. The
     * same mapping appears in buildIconDrawable.
     */
    public static Drawable getStatusDrawable(int statusCode) {
        String statusColor = null;

        switch (statusCode) {
            case 1: statusColor = "vmg_atton_blue"; break;
            case 2: statusColor = "vmg_atton_black"; break;
            case 3: statusColor = "vmg_atton_yellow"; break;
            case 4: statusColor = "vmg_atton_red"; break;
            case 5: statusColor = "vmg_atton_green"; break;
        }

        if (statusColor == null) return null;

        String statusIconUrl = String.format("$user_image;@drawable;vmg_empty_scale=4f;%s", statusColor);

        return ResourceUtils.loadDrawable(statusIconUrl);
    }

    public static String getContactPath(Element item, int itemGroupId) {

        if (item == null) return "";

        StringBuilder line = new StringBuilder();

        Element group = null;

        if (itemGroupId > 0) {

            // getParent is called on the result without a null check, so the id must resolve to an
            // element.
            group = (Element.ContactRef) CatalogManager.getElement(itemGroupId, 13);

            line.append(MarkListAdapter.contentToString(group));

            // walk up the parents until the item itself or the top is reached
            do {

                group = group.getParent();

                // Reaching the root without meeting the item ends the walk; the path then holds
                // every ancestor.
                if (group == null) break;

                line.insert(0, " / ").insert(0, MarkListAdapter.contentToString(group));

            } while (!group.equals(item));

        } else {

            line.append(MarkListAdapter.contentToString(item));
        }

        return line.toString();
    }

    /**
     * depth serves as the group id here.
     */
    public String getPathText() { return getContactPath(this.element, this.depth); }

    /**
     * A one-off time or a non-empty periodic reminder for the peer pair both count; orDefault
     * turns a missing periodic value into "".
     */
    private boolean hasReminder() { return reminderTime > 0 || StringUtils.orDefault(FavoriteStore.getPeriodicReminder(peerHigh, peerLow), "").length() > 0; }

    /**
     * Only one-off reminders can be due; a periodic reminder alone always returns false.
     */
    private boolean isReminderDue() {

        if (reminderTime > 0) {

            long now = System.currentTimeMillis()/1000L;

            if (reminderTime <= now) return true;

            return false;
        }

        return false;
    }

    /**
     * A one-off time wins over a periodic reminder; the labels read "Periodic reminder" and "Not
     * set".
     */
    public String getReminderText() {

        if (hasReminder()) return reminderTime > 0 ? formatTimestamp(reminderTime, true) : "Периодическое напоминание";

        return "Не установлен";
    }

    public String getTimestampText() {

        return formatTimestamp(timestamp, false);
    }

    /**
     * Returns -1 for private entries and for groups without a typeId or stored counter. Plain
     * entries return -1 with no reminder, 1 once due and 0 while pending.
     */
    public int getPresenceCode() {

        if (isPrivate) return -1;

        if (isGroup) {
            if (typeId > 0) {
                Integer code = (Integer) Element.counters.get((Element.ContactRef) CatalogManager.getElement(typeId, 13));
                if (code != null) return code;
                return -1;
            }
            return -1;
        }

        if (!hasReminder()) return -1;

        if (isReminderDue()) return 1;

        return 0;
    }

    /**
     * Colored only for unread, non-private groups (fixed light blue-grey) and unread private
     * groups (app primary color); everything else is transparent.
     */
    public int getBackgroundColor() {

        if (isRead) return 0x00000000; // transparent

        if (!isGroup) return 0x00000000; // transparent

        if (isPrivate) return ResourceUtils.getColor(ApplicationCustom.getAppContext(), R.color.colorPrimary);

        return Color.parseColor("#E1E7F2");
    }

    /**
     * Groups answer from Element.favorites, plain entries from FavoriteStore; private entries are
     * never favorites.
     */
    public boolean isFavorite() {

        if (isPrivate) return false;

        if (isGroup) {
            return typeId > 0 ? Element.favorites.contains((Element.ContactRef) CatalogManager.getElement(typeId, 13)) : false;
        }

        return FavoriteStore.isFavorite(peerHigh, peerLow) ? true : false;
    }

    /**
     * Private groups get only the stretched empty base. Every other entry stacks a status flag at
     * top left, a star at top right and, unless a reminder is due, a clock at bottom left.
     */
    public Drawable buildIconDrawable() {

        String iconUrl = null;

        Float scaleXY1 = 1.28f;

        Float scaleXY2 = 2.0f;

        if (isGroup && isPrivate) {

            iconUrl = String.format("$user_image;@drawable;vmg_empty_scaleXY=%sf|%sf", scaleXY1, scaleXY2);

        } else {

            // Groups override statusCode with the value in Element.statusCodes, or 0 when none is
            // stored, which keeps the default flag.
            int p = statusCode;

            String statusColor = null;

            if (isGroup && typeId > 0) {
                Integer code = (Integer) Element.statusCodes.get((Element.ContactRef) CatalogManager.getElement(typeId, 13));
                if (code != null) p = code;
                else p = 0;
            }

            // Default flag when p is not 1 to 5: white outline for groups, tab flag otherwise.
            statusColor = (isGroup ? "vmg_flag_outline_white" : "vmg_tabs_flag");

            switch (p) {
                case 1: statusColor = "vmg_atton_blue"; break;
                case 2: statusColor = "vmg_atton_black"; break;
                case 3: statusColor = "vmg_atton_yellow"; break;
                case 4: statusColor = "vmg_atton_red"; break;
                case 5: statusColor = "vmg_atton_green"; break;
                default: break;
            }

            // The Float values are inserted with %s, so 1.75f prints as "1.75" and the template
            // appends the literal f.
            Float scale = 1.75f;
            Float scaleXY3 = 2.3650002f;
            Float scaleXY4 = 1.6649601f;
            Float scale1 = 1.95f;
            Float scaleXY5 = 2.635286f;
            Float scaleXY6 = 1.8552413f;
            Float scaleXY7 = 2.2620952f;
            Float scaleXY8 = 1.5925151f;

            String clockColor = null;

            int presence = getPresenceCode();

            // A due reminder (1 or more) leaves clockColor null, so no clock layer is added.
            if (presence >= 1) {

            } else if (presence == 0) {

                // Pending reminder: colored clock.
                clockColor = ";vmg_clock_color";

            } else { // -1

                // No reminder, or any -1 from getPresenceCode, including all groups without a
                // counter: gray clock.
                clockColor = ";vmg_clock_gray";
            }

            boolean isFavorite = isFavorite();

            int offsetX1 = 30;
            int offsetY1 = 5;

            int offsetX2 = -35;
            int offsetY2 = 5;

            String alignment = "ALIGN=TL";

            if (isGroup) {

                alignment = "ALIGN=TL";

                offsetX1 = 30;
                offsetY1 = 5;

                offsetX2 = -35;
                offsetY2 = 5;

                iconUrl = "$user_image;@drawable;vmg_empty";

                iconUrl = iconUrl + String.format("_scaleXY=%sf|%sf;", scaleXY1, scaleXY2);

                // %% prints one percent sign; for p = 4 this adds
                // "vmg_atton_red*scaleXY=2.3650002f|1.6649601f*ALIGN=TL|offsetx=30%|offsety=5%;".
                iconUrl = iconUrl + String.format("%s*scaleXY=%sf|%sf*%s|offsetx=%d%%|offsety=%d%%;", statusColor, scaleXY3, scaleXY4, alignment, offsetX1, offsetY1);

                alignment = "ALIGN=TR";

                // A non-favorite gets the "_all_white" star, a favorite the plain one.
                iconUrl = iconUrl + String.format("vmg_favorites_star%s*scaleXY=%sf|%sf*%s|offsetx=%d%%|offsety=%d%%;", !isFavorite ? "_all_white" : "", scaleXY5, scaleXY6, alignment, offsetX2, offsetY2);

                // The inner format turns %%%% into %%, and the outer format inserts that through
                // %s without reducing it, giving "*ALIGN=BL|offsetx=80%%|offsety=5%%;".
                if (clockColor != null) {

                    alignment = "ALIGN=BL";

                    offsetX1 = 80;
                    offsetY1 = 5;

                    // the clock part keeps doubled percent signs
                    iconUrl = iconUrl + String.format("%s*scaleXY=%sf|%sf%s", clockColor, scaleXY7, scaleXY8, "*" + alignment + "|" + String.format("offsetx=%d%%%%|offsety=%d%%%%", offsetX1, offsetY1) + ";");
                }

            } else {

                // Plain entries use uniform scale factors instead of separate X and Y factors.
                alignment = "ALIGN=TL";

                offsetX1 = 0;
                offsetY1 = 5;

                offsetX2 = 0;
                offsetY2 = 5;

                iconUrl = "$user_image;@drawable;vmg_empty";

                // The base becomes "vmg_empty_scale=1.5f;".
                iconUrl = iconUrl + "_scale=1.5f;";
                iconUrl = iconUrl + String.format("%s*scale=%sf*%s|offsetx=%d%%|offsety=%d%%;", statusColor, scale, alignment, offsetX1, offsetY1);

                alignment = "ALIGN=TR";

                iconUrl = iconUrl + String.format("vmg_favorites_star%s*scale=%sf*%s|offsetx=%d%%|offsety=%d%%;", !isFavorite ? "_all_white" : "", scale1, alignment, offsetX2, offsetY2);

                if (clockColor != null) {

                    alignment = "ALIGN=BL";

                    // The clock text produced here is "*ALIGN=BL|offsetx=50%%|offsety=0%%;".
                    offsetX1 = 50;
                    offsetY1 = 0;

                    // the clock part keeps doubled percent signs
                    iconUrl = iconUrl + String.format("%s*scale=%sf%s", clockColor, scale, "*" + alignment + "|" + String.format("offsetx=%d%%%%|offsety=%d%%%%", offsetX1, offsetY1) + ";");
                }
            }
        }

        return ResourceUtils.loadDrawable(iconUrl);
    }

    /**
     * Only the exact same class can be equal. Groups match on typeId, private entries on depth,
     * and other entries when chatId matches or both peer halves match.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        SearchResultItem that = (SearchResultItem) o;

        if (this.isGroup != that.isGroup) return false;

        if (this.isGroup) {

            return this.typeId == that.typeId;
        }

        if (this.isPrivate != that.isPrivate) return false;

        if (this.isPrivate) {

            return this.depth == that.depth;
        }

        if (this.chatId == that.chatId) return true;

        return this.peerHigh == that.peerHigh && this.peerLow == that.peerLow;
    }

    /**
     * Non-groups return timestamp when positive, else fallbackValue; private groups return 0;
     * other groups ask FavoriteStore for the element with their typeId.
     */
    public int getCounterValue() {

        if (!isGroup) return timestamp > 0 ? timestamp : fallbackValue;

        if (isPrivate) return 0;

        return FavoriteStore.getCounterFor((Element.ContactRef)CatalogManager.getElement(typeId, 13));
    }

    /**
     * Empty text yields "". Text starting with the attachments tag has that block removed; when
     * the block holds content, a picture icon is spanned onto one prefix character.
     */
    public CharSequence buildPreview(float primarySizeDp, float widthInDp, TextPaint textPaint) {

        if (text == null || text.length() == 0) return "";

        // The screen sizes are truncated to int before being passed to formatText.
        int textWidthInDp = (int)(1.0f * ResourceUtils.getScreenSize().textWidth);

        int avatarHeightInDp = (int)(1.0f * ResourceUtils.getScreenSize().avatarHeight);

        boolean isFromMe = FavoriteStore.isOutgoing(peerHigh, peerLow);

        if (text.startsWith("[attachments]")) {

            StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(text);

            tokenizer.skipTo("[attachments]");

            String attachmentsRawText = tokenizer.skipTo("[/attachments]");

            // The display text is everything after the closing tag.
            String displayText = trimWhitespace(tokenizer.rest());

            // An empty attachment block gives plain, unformatted text for incoming entries.
            if (attachmentsRawText.length() <= 0) {

                if (isFromMe) return (SpannableStringBuilder)StringUtils.formatText(String.format("[b]>[/b] %s", displayText), widthInDp, null, textWidthInDp, avatarHeightInDp, null, null, 3, textPaint, false);

                return displayText;
            }

            // The icon covers offset 0 of the two-space incoming prefix, or offset 2 of the
            // outgoing prefix.
            int prefixIndex = isFromMe ? 2 : 0;

            SpannableStringBuilder spBld = (SpannableStringBuilder)StringUtils.formatText(String.format("%s%s", isFromMe ? "[b]>[/b]   " : "  ", displayText), widthInDp, null, textWidthInDp, avatarHeightInDp, null, null, 3, textPaint, false);

            // mutate() on a fresh copy gives this icon its own state, so setBounds does not resize
            // other users of the shared drawable.
            Drawable.ConstantState iconState = ResourceUtils.loadDrawable("@drawable;vmg_picture").getConstantState();

            Drawable iconForTitle = iconState.newDrawable().mutate();

            // If no icon is available, control falls through and the full text, tags included, is
            // formatted below.
            if (iconForTitle != null) {
                // The size is used as pixels as given, truncated to int.
                int iconSizeInPx = (int)primarySizeDp;
                iconForTitle.setBounds(0, 0, iconSizeInPx, iconSizeInPx);

                VerticalImageSpan image = new VerticalImageSpan(iconForTitle, false);
                // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the span.
                spBld.setSpan(image, prefixIndex, prefixIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                return spBld;
            }
        }

        String displayText = trimWhitespace(text);

        if (isFromMe) return (SpannableStringBuilder)StringUtils.formatText(String.format("[b]>[/b] %s", displayText), widthInDp, null, textWidthInDp, avatarHeightInDp, null, null, 3, textPaint, false);

        return (SpannableStringBuilder)StringUtils.formatText(displayText, widthInDp, null, textWidthInDp, avatarHeightInDp, null, null, 3, textPaint, false);
    }
}
