package app.menu;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.MovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

import app.contacts.CatalogManager;
import app.contacts.Element;
import app.db.Database;
import app.db.SqlUtils;
import app.filemenu.FontSettings;
import app.forum.FavoriteStore;
import app.io.StringUtils;
import app.job.AppLog;
import app.messages.BaseMarksFragment;
import app.ui.AvatarCache;
import app.ui.Log2;
import app.ui.NewsParser;
import app.ui.PreferenceStore;
import app.ui.TextSizeHelper;

/**
 * One message of a forum (channel) as the forum list shows it: a row of FORUM_MESSAGES, or an item of the
 * unauthorized feed. Holds the row's values and binds the row view of {@link ForumMessageAdapter}.
 */
public class ForumMessage {

    /** Bubble insets of the row background (px): the list leaves them out of the text width. */
    public static int leftInset = TextSizeHelper.dpToPx(6, null);
    public static int rightInset = TextSizeHelper.dpToPx(4, null);

    /** Lines of a long message shown before "more" expands it. */
    private static final int COLLAPSED_LINES = 10;
    /** Catalog of the portal's users, the senders of forum messages. */
    private static final int USERS_CATALOG = 2;

    // the row's key and place in the forum
    public final int incrementId;
    /** Server series and number of the message (MSG_SERID, MSG_NUMID). */
    public final int address;
    public final int id;
    /** The same pair under the names the loaders and the list's order use. */
    public final int groupA;
    public final int groupB;
    /** The message it answers (PARENT_SERID, PARENT_NUMID); 0 when none. */
    public final int refAddress;
    public final int refId;
    public final int rootAddress;
    public final int rootId;
    public final int forumId;
    public final int forumCatId;
    public final int senderId;
    /** Date of the message, unix seconds. */
    public final int date;
    /** The same date under the names the unauthorized feed pages by and the day groups are made by. */
    public final int timestamp;
    public final int groupKey;
    /** Increment ids of the row and of the operation that stored it; the loaders keep their maximums. */
    public final int rankA;
    public final int rankB;
    /** Made on this device and not yet stored by the server: left out of the maximums. */
    public final boolean hidden;
    public final boolean own;

    public int dateMod;
    public int status;
    public int priority;
    public int flagNew;
    public int repliesCount;
    public String subject;
    public String text;

    public final NewsParser.Repost repost;
    public final NewsParser.OriginalPost original;
    public final String materialId;
    public final String postId;
    public final String postType;
    /** The reposting user; null when the message is no repost. */
    public final Reposter reposter;

    /** 0 or more when the avatar is loaded from {@link #avatarKey}, -1 for the default picture. */
    public int avatarIndex;
    public String avatarKey;

    // set by the list while binding
    public boolean showDate;
    public boolean onReference;
    public boolean byReference;

    private Element sender;
    private Element author;
    private boolean quoteLoaded;
    private String quoteSender;
    private String quoteText;
    private int quoteDate;

    /** The user who reposted a material, as the row's small avatar shows them. */
    public static class Reposter {
        public final String id;
        public final String name;
        /** 1 male, 2 female. */
        public final byte gender;
        public final String avatarKey;
        private final NewsParser.Repost repost;

        Reposter(NewsParser.Repost repost) {
            this.repost = repost;
            this.id = repost.reposterId;
            this.name = repost.reposterName;
            this.gender = repost.reposterGender;
            Element e = repost.getReposterChat();
            this.avatarKey = !StringUtils.isEmpty(repost.reposterAvatarUrl) ? repost.reposterAvatarUrl
                    : e != null ? e.getAvatarKey() : null;
        }

        public Element getElement() {
            return repost.getReposterChat();
        }
    }

    public ForumMessage(int incrementId, int operationIncrementId, int serId, int numId, int forumId,
                        int parentSerId, int parentNumId, int rootSerId, int rootNumId, int senderId,
                        int date, int dateMod, int status, int priority, int flagNew,
                        String subject, String text, boolean local, int forumCatId, boolean own, int repliesCount,
                        NewsParser.Repost repost, NewsParser.OriginalPost original,
                        String materialId, String postId, String postType) {
        this.incrementId = incrementId;
        this.rankA = incrementId;
        this.rankB = operationIncrementId;
        this.address = serId;
        this.id = numId;
        this.groupA = serId;
        this.groupB = numId;
        this.forumId = forumId;
        this.refAddress = parentSerId;
        this.refId = parentNumId;
        this.rootAddress = rootSerId;
        this.rootId = rootNumId;
        this.senderId = senderId;
        this.date = date;
        this.timestamp = date;
        this.groupKey = date;
        this.dateMod = dateMod;
        this.status = status;
        this.priority = priority;
        this.flagNew = flagNew;
        this.subject = subject;
        this.text = text;
        this.hidden = local;
        this.forumCatId = forumCatId;
        this.own = own;
        this.repliesCount = repliesCount;
        this.repost = repost;
        this.original = original;
        this.materialId = materialId;
        this.postId = postId;
        this.postType = postType;
        this.reposter = repost != null ? new Reposter(repost) : null;

        Element shown = hasAuthor() ? getAuthor() : getSender();
        String photo = repost != null ? repost.originalCreatorAvatarUrl
                : original != null ? original.creatorAvatarUrl : null;
        avatarKey = !StringUtils.isEmpty(photo) ? photo : shown != null ? shown.getAvatarKey() : null;
        avatarIndex = StringUtils.isEmpty(avatarKey) ? -1 : 0;
    }

    //-------------------------------------
    //	State
    //-------------------------------------

    /** Whether the forum list shows avatars (a user setting, on by default). */
    public static boolean avatarsEnabled() {
        return PreferenceStore.getBoolean("FORUM_SETTINGS", "show_avatars", true, true);
    }

    /** Key of the message in the list's expanded set. */
    public String getKey() {
        return address + ":" + id;
    }

    public boolean isUnread() {
        return status == 0 && flagNew == 0 && !own;
    }

    /** Read on this device, the server not told yet. */
    public boolean isMarked() {
        return flagNew == 1;
    }

    public boolean isActive() {
        return isUnread();
    }

    public boolean isImportant() {
        return priority > 0;
    }

    public boolean isPinned() {
        return isImportant();
    }

    public boolean isRepost() {
        return repost != null;
    }

    public boolean hasQuote() {
        return refId > 0 && !(refAddress == address && refId == id);
    }

    /** The material has an author of its own (a repost or a news item): the row shows them, not the sender. */
    public boolean hasAuthor() {
        return repost != null || (original != null && getAuthor() != null);
    }

    public Element getAuthor() {
        if (author == null) {
            if (repost != null) author = repost.getOriginalChat();
            else if (original != null) author = original.getChat();
        }
        return author;
    }

    public Element getSender() {
        if (sender == null && senderId > 0) sender = CatalogManager.getElement(senderId, USERS_CATALOG);
        return sender;
    }

    /** Caption of a letter picture of the person the row shows. */
    public String avatarCaption() {
        if (hasAuthor()) {
            String name = repost != null ? repost.getAuthorName() : original.getAuthorName();
            if (!StringUtils.isEmpty(name)) return name;
        }
        Element e = getSender();
        return e != null ? e.getName() : "";
    }

    /** Caption of the reposter's letter picture: their name, else a word for their gender. */
    public String avatarCaptionFor(String gender) {
        if (reposter != null && !StringUtils.isEmpty(reposter.name)) return reposter.name;
        Element e = reposter != null ? reposter.getElement() : null;
        if (e != null && !StringUtils.isEmpty(e.getName())) return e.getName();
        return "female".equals(gender) ? "Пользовательница" : "Пользователь";
    }

    /**
     * Reads the row again: the read and important flags, and unless onlyFlags the text and replies too.
     * Returns whether anything changed.
     */
    public boolean update(boolean onlyFlags) {
        Cursor c = null;
        try {
            c = Database.query(SqlUtils.ForumMessages.selectByMessageId(address, id));
            if (c == null || !c.moveToFirst()) return false;
            boolean changed = false;
            int newStatus = c.getInt(11), newPriority = c.getInt(12), newFlag = c.getInt(13);
            if (newStatus != status || newPriority != priority || newFlag != flagNew) {
                status = newStatus;
                priority = newPriority;
                flagNew = newFlag;
                changed = true;
            }
            if (!onlyFlags) {
                int newMod = c.getInt(10), newReplies = c.getInt(17);
                if (newMod != dateMod || newReplies != repliesCount) {
                    NewsParser.ParsedMessage parsed = new NewsParser.ParsedMessage();
                    parsed.parse(senderId, USERS_CATALOG, c.getString(15));
                    subject = c.getString(14);
                    text = parsed.getText();
                    dateMod = newMod;
                    repliesCount = newReplies;
                    changed = true;
                }
            }
            return changed;
        } catch (Exception e) {
            Log2.error("FMSG", "update " + getKey(), e);
            return false;
        } finally {
            if (c != null) c.close();
        }
    }

    // the quoted (parent) message, read once from the database
    private void loadQuote() {
        if (quoteLoaded) return;
        quoteLoaded = true;
        Cursor c = null;
        try {
            c = Database.query(SqlUtils.ForumMessages.selectByMessageId(refAddress, refId));
            if (c != null && c.moveToFirst()) {
                int quoteSenderId = c.getInt(8);
                quoteDate = c.getInt(9);
                NewsParser.ParsedMessage parsed = new NewsParser.ParsedMessage();
                parsed.parse(quoteSenderId, USERS_CATALOG, c.getString(15));
                quoteText = parsed.getText();
                Element e = CatalogManager.getElement(quoteSenderId, USERS_CATALOG);
                quoteSender = e != null ? e.getName() : "";
            }
        } catch (Exception e) {
            Log2.error("FMSG", "quote of " + getKey(), e);
        } finally {
            if (c != null) c.close();
        }
    }

    //-------------------------------------
    //	Binding
    //-------------------------------------

    /** Fills the row views of the message; width is what is left for its text (px). */
    public void bind(final ForumMessageAdapter.ViewHolder h, int width,
                     View.OnClickListener userClick, View.OnClickListener replyClick, View.OnClickListener quoteClick,
                     View.OnClickListener linkClick, final HashSet<String> expandedTags,
                     View.OnClickListener actionClick, View.OnLongClickListener actionLongClick,
                     MovementMethod movementMethod, final ForumMessageAdapter.LinkListener linkListener,
                     ForumMessageAdapter.ImagesListener imagesListener, BaseMarksFragment forumHelper) {
        android.content.Context ctx = h.actualLayout != null ? h.actualLayout.getContext() : null;
        float textSize = FontSettings.getBodyTextSize();

        // top line: who wrote, the marks and the menu
        if (h.senderName != null) {
            Element shown = hasAuthor() ? getAuthor() : getSender();
            String name = hasAuthor() && repost != null ? repost.getAuthorName()
                    : hasAuthor() ? original.getAuthorName() : shown != null ? shown.getName() : "";
            TextSizeHelper.applyFontRecursive(h.senderName, ctx);
            TextSizeHelper.applyTextSize(h.senderName, FontSettings.getNameSize());
            h.senderName.setTypeface(h.senderName.getTypeface(), Typeface.BOLD);
            h.senderName.setTextColor(Color.parseColor(Element.getColorHex(shown)));
            h.senderName.setText(StringUtils.orDefault(name, ""));
            h.senderName.setTag(shown);
            if (!h.senderName.hasOnClickListeners() && userClick != null) {
                h.senderName.setOnClickListener(userClick);
            }
        }
        setVisible(h.talvovanLinkImage, !StringUtils.isEmpty(materialId));
        if (h.talvovanLinkImage != null) {
            h.talvovanLinkImage.setTag(this);
            h.talvovanLinkImage.setOnClickListener(linkClick);
        }
        setVisible(h.pinnedImage, isImportant());
        setVisible(h.favoriteImage, FavoriteStore.isFavorite(address, id));
        for (View menu : new View[]{h.menuImage, h.menuButton}) {
            if (menu == null) continue;
            menu.setTag(new AppLog.ElementId(address, id));
            menu.setOnClickListener(actionClick);
            menu.setVisibility(actionClick != null ? View.VISIBLE : View.GONE);
        }
        setVisible(h.dummyMenu, false);
        if (h.contentTotalView != null) {
            h.contentTotalView.setTag(null);
            h.contentTotalView.setOnLongClickListener(actionLongClick);
        }
        if (h.actualLayout != null) {
            h.actualLayout.setTag(this);
            h.actualLayout.setOnLongClickListener(actionLongClick);
        }

        bindQuote(h, textSize, quoteClick, ctx);

        boolean special = original != null || repost != null;
        setVisible(h.standardContentLayout, !special);
        setVisible(h.specialContentLayout, special);
        ArrayList<String> images = new ArrayList<String>();
        if (special) {
            bindSpecial(h, width, textSize, movementMethod, linkListener, ctx);
        } else {
            bindStandard(h, width, textSize, expandedTags, movementMethod, images, ctx);
        }
        if (imagesListener != null) imagesListener.onImagesReady(address, id, images);

        // answers
        if (h.answerView != null) {
            boolean answers = repliesCount > 0;
            h.answerView.setVisibility(answers ? View.VISIBLE : View.GONE);
            h.answerView.setTag(this);
            h.answerView.setOnClickListener(replyClick);
            if (answers && h.answerTextValue != null) {
                TextSizeHelper.applyTextSize(h.answerTextValue, FontSettings.getSubtitleTextSize());
                h.answerTextValue.setText(String.format("Ответов: %d", repliesCount));
            }
        }
    }

    private void bindQuote(ForumMessageAdapter.ViewHolder h, float textSize, View.OnClickListener quoteClick,
                           android.content.Context ctx) {
        if (h.quoteView == null) return;
        boolean quoted = hasQuote();
        h.quoteView.setVisibility(quoted ? View.VISIBLE : View.GONE);
        if (!quoted) return;
        loadQuote();
        h.quoteView.setTag(this);
        h.quoteView.setOnClickListener(quoteClick);
        if (h.quoteSenderName != null) {
            TextSizeHelper.applyFontRecursive(h.quoteSenderName, ctx);
            TextSizeHelper.applyTextSize(h.quoteSenderName, FontSettings.getSubtitleTextSize());
            h.quoteSenderName.setText(StringUtils.orDefault(quoteSender, ""));
        }
        if (h.quoteTimeValue != null) {
            TextSizeHelper.applyTextSize(h.quoteTimeValue, FontSettings.getSubtitleTextSize());
            h.quoteTimeValue.setText(StringUtils.formatDate(quoteDate, true));
        }
        if (h.quoteTextValue != null) {
            TextSizeHelper.applyTextSize(h.quoteTextValue, textSize);
            h.quoteTextValue.setMaxLines(2);
            h.quoteTextValue.setEllipsize(TextUtils.TruncateAt.END);
            h.quoteTextValue.setText(quoteText != null
                    ? StringUtils.formatMessage(quoteText, textSize, null, 0, 0, null, null, 2, null, false)
                    : "Сообщение не загружено");
        }
        setVisible(h.quoteAttachments, false);
        setVisible(h.quoteFiles, false);
    }

    private void bindStandard(final ForumMessageAdapter.ViewHolder h, int width, float textSize,
                              final HashSet<String> expandedTags, MovementMethod movementMethod,
                              ArrayList<String> images, android.content.Context ctx) {
        final TextView content = h.standardContentText;
        if (content != null) {
            TextSizeHelper.applyFontRecursive(content, ctx);
            TextSizeHelper.applyTextSize(content, textSize);
            content.setTextColor(Color.BLACK);
            int imageWidth = Math.max(0, width);
            SpannableStringBuilder formatted = StringUtils.formatMessage(StringUtils.orDefault(text, ""), textSize,
                    new HashSet<String>(), imageWidth, imageWidth, images, null, 0, content.getPaint(), true);
            content.setText(formatted);
            content.setLinksClickable(true);
            content.setLinkTextColor(Color.parseColor("#002880"));
            if (movementMethod != null) content.setMovementMethod(movementMethod);
            boolean expanded = expandedTags != null && expandedTags.contains(getKey());
            boolean collapsible = width > 0
                    && TextSizeHelper.countLines(formatted, content.getPaint(), width) > COLLAPSED_LINES;
            content.setMaxLines(collapsible && !expanded ? COLLAPSED_LINES : Integer.MAX_VALUE);
            setVisible(h.standardMoreLayout, collapsible && !expanded);
            if (h.standardMoreLayout != null) {
                h.standardMoreLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (expandedTags != null) expandedTags.add(getKey());
                        content.setMaxLines(Integer.MAX_VALUE);
                        v.setVisibility(View.GONE);
                    }
                });
            }
        }
        setVisible(h.standardClosedLayout, false);
        setVisible(h.standardDummyImage, false);
        setVisible(h.standardAttachments, false);
        setVisible(h.standardFiles, false);
    }

    private void bindSpecial(ForumMessageAdapter.ViewHolder h, int width, float textSize, MovementMethod movementMethod,
                             final ForumMessageAdapter.LinkListener linkListener, android.content.Context ctx) {
        String typeName = repost != null ? repost.getTypeName() : original.getTypeLabel();
        int materialDate = repost != null ? repost.originalDate : original.date;
        String title = repost != null ? repost.originalTitle : original.title;
        String body = repost != null ? repost.originalText : original.text;
        String picture = repost != null ? repost.originalPictureUrl : original.pictureUrl;
        final String url = repost != null ? repost.originalTalvovanUrl : original.talvovanUrl;
        boolean closed = repost != null ? repost.closedNews : original.closedNews;
        boolean shortened = repost != null ? repost.originalTextShortened : original.textShortened;

        if (h.specialTypeText != null) {
            TextSizeHelper.applyTextSize(h.specialTypeText, FontSettings.getSubtitleTextSize());
            h.specialTypeText.setText(typeName);
        }
        if (h.specialDateText != null) {
            TextSizeHelper.applyTextSize(h.specialDateText, FontSettings.getSubtitleTextSize());
            h.specialDateText.setText(StringUtils.formatDate(materialDate > 0 ? materialDate : date, true));
        }
        if (h.specialTitleText != null) {
            TextSizeHelper.applyFontRecursive(h.specialTitleText, ctx);
            TextSizeHelper.applyTextSize(h.specialTitleText, FontSettings.getTitleTextSize());
            h.specialTitleText.setTypeface(h.specialTitleText.getTypeface(), Typeface.BOLD);
            h.specialTitleText.setText(StringUtils.orDefault(title, ""));
            h.specialTitleText.setVisibility(StringUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        }
        bindPicture(h.specialTitleImage, picture);
        if (h.specialContentText != null) {
            TextSizeHelper.applyFontRecursive(h.specialContentText, ctx);
            TextSizeHelper.applyTextSize(h.specialContentText, textSize);
            h.specialContentText.setText(StringUtils.formatMessage(StringUtils.orDefault(body, ""), textSize,
                    null, 0, 0, null, null, 0, h.specialContentText.getPaint(), true));
            if (movementMethod != null) h.specialContentText.setMovementMethod(movementMethod);
            h.specialContentText.setVisibility(closed || StringUtils.isEmpty(body) ? View.GONE : View.VISIBLE);
        }
        View.OnClickListener openMaterial = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (linkListener != null && !StringUtils.isEmpty(url)) linkListener.onLinkClick(url);
            }
        };
        setVisible(h.specialClosedLayout, closed);
        if (closed) {
            if (h.specialClosedText != null) h.specialClosedText.setText("Материал доступен только участникам");
            if (h.specialClosedLink != null) {
                h.specialClosedLink.setText("Открыть на портале");
                h.specialClosedLink.setOnClickListener(openMaterial);
            }
        }
        setVisible(h.specialDummyImage, false);
        boolean more = shortened && !StringUtils.isEmpty(url);
        setVisible(h.specialMoreLayout, more);
        if (h.specialMoreLayout != null) h.specialMoreLayout.setOnClickListener(more ? openMaterial : null);

        // the reposter's own words go under the material
        boolean comment = repost != null && !StringUtils.isEmpty(text);
        setVisible(h.specialCommentLayout, comment);
        if (comment && h.specialCommentText != null) {
            TextSizeHelper.applyTextSize(h.specialCommentText, textSize);
            h.specialCommentText.setText(StringUtils.formatMessage(text, textSize, null, 0, 0, null, null, 0,
                    h.specialCommentText.getPaint(), true));
        }
    }

    private static void bindPicture(ImageView view, String url) {
        if (view == null) return;
        boolean has = !StringUtils.isEmpty(url);
        view.setVisibility(has ? View.VISIBLE : View.GONE);
        if (!has) return;
        Element.AvatarResult picture = AvatarCache.getInstance().buildAvatarEntry(url, false, true, null);
        view.setImageDrawable(picture != null ? picture.drawable : null);
    }

    private static void setVisible(View view, boolean visible) {
        if (view != null) view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
