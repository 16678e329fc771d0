/*
 * Binds chat messages to list rows: each MessageItem becomes one inflated bubble row with its
 * quote, text, file attachments, date or status postfix and mark icons. getView parses the raw
 * BB-code-like text once, pulling out a leading quote block and a trailing files_json block. It
 * formats what remains and caches the results on the item, unless image URLs are still pending.
 * Row widths are derived from availableWidth, which the owner must set before rows are bound.
 * Touches on links go through a custom movement method that resolves which URLSpan was hit. The
 * adapter also keeps a shared selection, a highlight map, per-message image URL strings and a busy
 * counter that other code drives.
 */
package app.menu;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.contacts.CatalogManager;
import app.contacts.CategoryRef;
import app.contacts.DrawableCache2;
import app.contacts.Element;
import app.db.Database;
import app.filemenu.FontSettings;
import app.forum.FavoriteStore;
import app.forum.InlineCalendar;
import app.io.ImageUrlUtils;
import app.io.StringUtils;
import app.job.AppLog;
import app.job.Session;
import app.ui.TalvovanUrls;
import app.ui.FileInfoLinks;
import app.ui.IconAnimations;
import app.ui.LinkMovementFactory;
import app.ui.Log2;
import app.ui.MessageBus;
import app.ui.NewsParser;
import app.ui.ResourceUtils;
import app.ui.TextSizeHelper;
import app.ui.UrlClickHandler;
import app.ui.UrlRouter;
import app.ui.WebErrorUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.R;
import ru.talvovan.app_288000025839.utils.FixedLineNumberLayout;
import ru.talvovan.app_288000025839.utils.FlowLayout;
import ru.talvovan.app_288000025839.utils.TextViewWithPostfix;

/**
 * Adapter over a caller-owned list of MessageItem that builds and recycles one_message_layout rows
 * through MessageViewHolder tags. It also exposes small hooks the screen drives around it: a
 * one-shot notify listener, a pending counter, highlight and selection clearing, and a refresh
 * callback.
 */
public class MessageListAdapter extends BaseMessageAdapter {
    /**
     * Measured height of the "more" fold button, shared by all instances. It is taken from the
     * first collapsible row that needs it, and -1 means not measured yet.
     */
    public static int moreImgHeight = -1;
    /**
     * One-shot hook that runs after the next notifyDataSetChanged and is then cleared.
     */
    public View.OnClickListener notifyClickListener;
    
    private final BaseActivity activity;
    /**
     * The list is held by reference, so changes the caller makes show up on the next
     * notifyDataSetChanged.
     */
    private List<MessageItem> messages;
    /**
     * Set of (chatId, messageId) pairs whose rows get the search-style bubble backgrounds.
     */
    private AppLog.ElementId.CacheStore markedSet;
    private View.OnLongClickListener messageLongClickListener;
    private View.OnClickListener menuClickListener;
    private RefreshCallback refreshCallback;
    private ListView listView;
    private View.OnClickListener senderClickListener;
    private View.OnClickListener attentionClickListener;
    private View.OnClickListener reminderClickListener;
    private View.OnClickListener originalClickListener;
    private int cachedWidthUnused = -1;
    private float cachedScale = -1f;
    /**
     * Status icon size in pixels, computed lazily on the first row that needs a status icon and
     * reused for every later row.
     */
    private int statusIconWidth = -1;
    private int statusIconHeight = -1;
    /**
     * Total row width in pixels that the owner sets. All text, quote and image widths in getView
     * are derived from it, so a value of 0 yields negative widths.
     */
    public int availableWidth = 0;
    /**
     * Per-message image URL strings built by storeImageUrls and read back through getImageUrls.
     */
    private HashMap<AppLog.ElementId, String> imageUrlsByMessage = new HashMap<>();
    
    /**
     * Horizontal inset on the side opposite the bubble: outgoing rows are padded on the left and
     * incoming rows on the right.
     */
    public int ownMessagePadding = 0;
    public int otherMessagePadding = 0;
    public int lastItemBottomPadding = 0;
    /**
     * Width removed from availableWidth before bubble padding is subtracted, equal to the side
     * inset plus 15dp.
     */
    public int contentReservedWidth = 0;
    public float fontSize = 0f;
    public int chatId = 0;
    
    /**
     * Spans added to message texts for highlighting, keyed by the text they were added to, so
     * clearHighlights can remove each one from the right Spannable.
     */
    private HashMap<Spannable, BackgroundColorSpan> highlightSpans = new HashMap<>();
    /**
     * Outstanding-work counter read by isBusy; the increment and decrement calls come from outside
     * this class.
     */
    private int pendingCount = 0;
    
    /**
     * Stores the listeners that each row wires onto its views. It also precomputes paddings in
     * pixels from dp, so a density change needs a new adapter.
     */
    public MessageListAdapter(BaseActivity activity, ListView listView, List<MessageItem> messages,
            AppLog.ElementId.CacheStore markedSet, View.OnLongClickListener messageLongClickListener,
            View.OnClickListener menuClickListener, RefreshCallback refreshCallback, int chatId,
            View.OnClickListener senderClickListener, View.OnClickListener originalClickListener,
            View.OnClickListener attentionClickListener, View.OnClickListener reminderClickListener) {
        super(activity, R.layout.one_message_layout);
        this.activity = activity;
        this.messages = messages;
        this.markedSet = markedSet;
        this.messageLongClickListener = messageLongClickListener;
        this.menuClickListener = menuClickListener;
        this.refreshCallback = refreshCallback;
        this.chatId = chatId;
        this.listView = listView;
        this.senderClickListener = senderClickListener;
        this.attentionClickListener = attentionClickListener;
        this.reminderClickListener = reminderClickListener;
        this.originalClickListener = originalClickListener;
        
        // At 2 px per dp both side insets become 100 px, the last-row bottom padding becomes 10 px
        // and contentReservedWidth becomes 100 + 30 = 130 px.
        ownMessagePadding = otherMessagePadding = TextSizeHelper.dpToPx(50, activity);
        lastItemBottomPadding = TextSizeHelper.dpToPx(5, activity);
        contentReservedWidth = ownMessagePadding + TextSizeHelper.dpToPx(15, activity);
        fontSize = TextSizeHelper.toPixels(FontSettings.getDefaultTextSize(), activity);
        // One holder is shared by all rows, so at most one link selection is live across the whole
        // list.
        selectionHolder = new SelectionHolder();
    }
    
    /**
     * Mutable box for the Spannable that currently holds a link selection. Clearing it means
     * resetting that selection to 0..0 and nulling the field.
     */
    public static final class SelectionHolder {
        Spannable selection;
    }
    
    /**
     * Invoked by handleDeleted when an item changed state and the list needs refreshing.
     */
    public interface RefreshCallback {
        void run();
    }
    
    private SelectionHolder selectionHolder;
    /**
     * Chooses one of eight bubble backgrounds from three flags: direction, first-in-group and
     * search mark. For example, an incoming, first-in-group, unmarked item gets R.mipmap.incoming.
     * A null item returns 0.
     */
    private int getBubbleResId(MessageItem item, boolean isMarked) {
        int backgroundResId = 0;
        if (item != null) {
            boolean incoming = !item.outgoing;
            boolean first = item.firstInGroup;
            backgroundResId = incoming
                    ? (first ? (isMarked ? R.drawable.search_incoming1 : R.mipmap.incoming)
                           : (isMarked ? R.drawable.search_incoming2 : R.mipmap.incoming2))
                    : (first ? (isMarked ? R.drawable.search_outcoming1 : R.mipmap.outcoming)
                           : (isMarked ? R.drawable.search_outcoming2 : R.mipmap.outcoming2));
        }
        return backgroundResId;
    }
    
    /**
     * Top padding in dp for the mark strips beside the bubble: 11 for the first message of a
     * group, 2 for later ones and 0 for null.
     */
    private int getStatusPadding(MessageItem item) {
        int paddingDp = 0;
        if (item != null) {
            paddingDp = item.firstInGroup ? 11 : 2;
        }
        return paddingDp;
    }
    
    /**
     * Builds one attachment row with an extension icon, a name and an optional size, and wires
     * click and long-click handlers. Returns null for a null attachment, and getView skips null
     * rows. The hasPrevious argument is accepted but not read here.
     */
    public static View createFileAttachmentView(final BaseActivity activity, final MessageItem.FileAttachment attachment,
            View.OnLongClickListener longClickListener, boolean hasPrevious) {
        if (attachment == null) return null;
        
        View root = BaseActivity.getInflater(activity).inflate(R.layout.file_attachment_in_list_layout, null);
        ImageView icon = (ImageView) root.findViewById(R.id.fileAttachmentInListExtensionImg);
        TextView name = (TextView) root.findViewById(R.id.fileAttachmentInListFileNameText);
        TextView size = (TextView) root.findViewById(R.id.fileAttachmentInListFileSizeText);
        
        // The icon is looked up through a ResourceUtils resource spec string, with the icon name
        // chosen by WebdavResourceAdapter from the attachment's url field.
        String iconStr = String.format("$user_image;@drawable;vmg_empty_scale=1.5f;%s",
                WebdavResourceAdapter.iconForFile(attachment.url));
        Drawable iconDrawable = ResourceUtils.loadDrawable(iconStr);
        icon.setImageDrawable(iconDrawable);
        
        int sizeWidth = 0;
        // The size label is filled and measured only when a positive byte count is known. Its
        // measured width is then reserved on the right of the name.
        if (attachment.sizeBytes > 0) {
            TextSizeHelper.applyFontRecursive(size, activity);
            TextSizeHelper.applyTextSize(size, FontSettings.getCaptionTextSize());
            size.setText(String.format("(%s)", StringUtils.formatSize(attachment.sizeBytes)));
            size.setTextColor(Color.parseColor("#000000"));
            size.measure(-2, -2);
            sizeWidth = size.getMeasuredWidth();
        } else {
            size.setText("");
        }
        
        // Right padding on the name equal to the size label's width keeps the name text from
        // running under the size label. Without a size it is 0.
        name.setPadding(0, 0, sizeWidth, 0);
        TextSizeHelper.applyFontRecursive(name, activity);
        TextSizeHelper.applyTextSize(name, FontSettings.getBodyTextSize());
        name.setTextColor(Color.parseColor("#000000"));
        name.setText(attachment.url);
        
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Two-step choice: the mimeType field, which getView fills from file_info_url,
                // opens an info page. Otherwise the fileName field, filled from file_url, is
                // opened with a VIEW intent after the auth token is added. If both are empty the
                // click does nothing.
                final String infoUrl = attachment.mimeType;
                if (infoUrl != null && infoUrl.length() > 0) {
                    UrlClickHandler.openUrl(FileInfoLinks.appendInfoUrlMarker(attachment.mimeType), activity,
                            null, -1, -1, false);
                } else {
                    final String fileName = attachment.fileName;
                    if (fileName != null && fileName.length() > 0) {
                        String authUrl = TalvovanUrls.withAuthToken(attachment.fileName);
                        String fileUrl = AppLog.toFileUrl(authUrl);
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(fileUrl));
                        BaseActivity.startActivityLogged(activity, intent, "msglist:file_click");
                    }
                }
            }
        };
        
        // The whole row and the name open the file. Every child, including the icon and size
        // label, forwards long presses to the caller's listener.
        name.setOnClickListener(clickListener);
        root.setOnClickListener(clickListener);
        icon.setOnLongClickListener(longClickListener);
        name.setOnLongClickListener(longClickListener);
        root.setOnLongClickListener(longClickListener);
        size.setOnLongClickListener(longClickListener);
        
        return root;
    }
    
    /**
     * Sets the layout's width to wantedWidth (i2) when it lies strictly between 0 and the limit i,
     * and otherwise sets WRAP_CONTENT; the height ends as WRAP_CONTENT in both visibility cases.
     * It returns the width used: with i=600, i2=250 it sets 250 and returns 250; with i2=700 or
     * i2=0 it wraps and returns 600.
     */
    private int fitLayoutWidth(LinearLayout l, int i, int i2) {
        if (l != null) {
            int i3;
            int i4 = 0;
            if (l.getVisibility() != 8) {
                i4 = -1;
            }
            if (i2 <= 0 || i2 >= i) {
                i3 = -2;
            } else {
                i3 = i2;
                i = i2;
            }
            if (i4 <= 0) {
                i4 = -2;
            }
            l.setLayoutParams(new LinearLayout.LayoutParams(i3, i4));
        }
        return i;
    }
    
    /**
     * Same rule as fitLayoutWidth applied to the attachments container, without a return value.
     * The width is i2 when 0 < i2 < i, else WRAP_CONTENT. The height is WRAP_CONTENT whether or
     * not the panel is gone, and nothing is done when either view is null.
     */
    private void applyAttachmentsWidth(RelativeLayout r, FixedLineNumberLayout f, int i, int i2) {
        if (f != null) {
            if (r != null) {
                int i3 = f.getVisibility() == 8 ? 0 : -1;
                int i4 = (i2 > 0 && i2 < i) ? i2 : -2;
                if (i3 <= 0) {
                    i3 = -2;
                }
                r.setLayoutParams(new LinearLayout.LayoutParams(i4, i3));
            }
        }
    }
    
    /**
     * True for a sending or failed message, and for an outgoing message whose senderId differs
     * from the current session user. False for null and every other case.
     */
    public static boolean needsStatusIcon(MessageItem message) {
        if (message == null) {
            return false;
        }
        if (message.isSending()) {
            return true;
        }
        if (message.isFailed()) {
            return true;
        }
        if (message.outgoing && message.senderId != Session.getCurrentUserId()) {
            return true;
        }
        return false;
    }
    
    @Override
    public int getCount() {
        return messages.size();
    }
    
    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }
    
    /**
     * Packs chatId and messageId into one id. hasStableIds relies on this, and a non-MessageItem
     * position yields 0.
     */
    @Override
    public long getItemId(int position) {
        Object obj = getItem(position);
        if (obj != null && obj instanceof MessageItem) {
            MessageItem item = (MessageItem) obj;
            return AppLog.packKey(item.chatId, item.messageId);
        }
        return 0L;
    }
    
    /**
     * Binds one row in a fixed order. It first sets side padding and menu placement, then resolves
     * marks, then parses and formats the text and quote (cached on the item), then decides folding
     * and postfix, and finally places attachments and the time/status row. Every view state is set
     * on both branches because convertView may carry another message's settings.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MessageItem item = (MessageItem) getItem(position);
        // A null item returns the recycled view unchanged, or null when there is none.
        if (item == null) return convertView;
        
        // Only the last row gets the extra bottom padding.
        boolean isLast = (position == getCount() - 1);
        View view = convertView;
        int currentWidth = availableWidth;
        MessageViewHolder holder = new MessageViewHolder();
        
        // New rows look up every child once and keep them in a MessageViewHolder tag. Recycled
        // rows read that tag back, which assumes every convertView came from this method.
        if (convertView == null) {
            view = BaseActivity.getInflater(activity).inflate(R.layout.one_message_layout, null);
            
            TextViewWithPostfix msgText = (TextViewWithPostfix) view.findViewById(R.id.msgText);
            TextView msgDate = (TextView) view.findViewById(R.id.msgDate);
            LinearLayout msgContentLayout = (LinearLayout) view.findViewById(R.id.messageMainLayout);
            LinearLayout msgTextLayout = (LinearLayout) view.findViewById(R.id.messageTextLayout);
            LinearLayout msgDateLayout = (LinearLayout) view.findViewById(R.id.messageDateLayout);
            RelativeLayout msgTotalLayout = (RelativeLayout) view.findViewById(R.id.messageTotalLayout);
            LinearLayout msgContentMainLayout = (LinearLayout) view.findViewById(R.id.messageContentMainLayout);
            RelativeLayout msgFileAttachmentsRelativeLayout = (RelativeLayout) view.findViewById(R.id.messageFileAttachmentsRelativeLayout);
            FixedLineNumberLayout msgFileAttachmentsPanel = (FixedLineNumberLayout) view.findViewById(R.id.messageFileAttachmentsPanel);
            LinearLayout msgInfoBgLayout = (LinearLayout) view.findViewById(R.id.messageInfoBgLayout);
            LinearLayout msgMoreImgLayout = (LinearLayout) view.findViewById(R.id.messageMoreImgLayout);
            ImageView msgMoreImg = (ImageView) view.findViewById(R.id.messageMoreImg);
            ImageView msgDummyMenuImg = (ImageView) view.findViewById(R.id.msgDummyMenuImg);
            LinearLayout msgContextMenuImgLayout = (LinearLayout) view.findViewById(R.id.msgContextMenuImgLayout);
            ImageView msgContextMenuImg = (ImageView) view.findViewById(R.id.msgContextMenuImg);
            LinearLayout msgDateTimeStatusLayout = (LinearLayout) view.findViewById(R.id.messageFileAttachmentsMsgTimeStatus);
            TextView msgDateTimeStatusDateText = (TextView) view.findViewById(R.id.messageFileAttachmentsMsgTimeTextView);
            ImageView msgDateTimeStatusImg = (ImageView) view.findViewById(R.id.messageFileAttachmentsMsgStatusImg);
            LinearLayout msgOriginalAuthorLayout = (LinearLayout) view.findViewById(R.id.messageOriginalAuthorLayout);
            ImageView msgOriginalAuthorImg = (ImageView) view.findViewById(R.id.messageOriginalAuthorImg);
            TextView msgOriginalAuthorText = (TextView) view.findViewById(R.id.messageOriginalAuthorName);
            TextView msgOriginalSendDateText = (TextView) view.findViewById(R.id.messageOriginalSendDate);
            LinearLayout msgQuoteLayout = (LinearLayout) view.findViewById(R.id.messageContentQuoteView);
            LinearLayout msgQuoteContentTopLine = (LinearLayout) view.findViewById(R.id.messageContentQuoteContentTopLine);
            TextView msgQuoteSenderNameText = (TextView) view.findViewById(R.id.messageContentQuoteSenderName);
            TextView msgQuoteTimeValueText = (TextView) view.findViewById(R.id.messageContentQuoteTimeValue);
            TextView msgQuoteTextValueText = (TextView) view.findViewById(R.id.messageContentQuoteTextValue);
            LinearLayout msgMarkFavoriteLeftLayout = (LinearLayout) view.findViewById(R.id.msgFavoriteImgLeftLayout);
            ImageView msgMarkFavoriteLeft = (ImageView) view.findViewById(R.id.msgFavoriteImgLeft);
            LinearLayout msgMarkFlagLeftLayout = (LinearLayout) view.findViewById(R.id.msgMarkFlagImgLeftLayout);
            ImageView msgMarkFlagLeft = (ImageView) view.findViewById(R.id.msgMarkFlagImgLeft);
            LinearLayout msgMarkReminderLeftLayout = (LinearLayout) view.findViewById(R.id.msgMarkReminderImgLeftLayout);
            ImageView msgMarkReminderLeft = (ImageView) view.findViewById(R.id.msgMarkReminderImgLeft);
            LinearLayout msgMarkFavoriteRightLayout = (LinearLayout) view.findViewById(R.id.msgFavoriteImgRightLayout);
            ImageView msgMarkFavoriteRight = (ImageView) view.findViewById(R.id.msgFavoriteImgRight);
            LinearLayout msgMarkFlagRightLayout = (LinearLayout) view.findViewById(R.id.msgMarkFlagImgRightLayout);
            ImageView msgMarkFlagRight = (ImageView) view.findViewById(R.id.msgMarkFlagImgRight);
            LinearLayout msgMarkReminderRightLayout = (LinearLayout) view.findViewById(R.id.msgMarkReminderImgRightLayout);
            ImageView msgMarkReminderRight = (ImageView) view.findViewById(R.id.msgMarkReminderImgRight);
            FlowLayout msgDummyLeftLayout = (FlowLayout) view.findViewById(R.id.messageMsgDummyLeftLayout);
            RelativeLayout msgMsgTotalLayout = (RelativeLayout) view.findViewById(R.id.messageMsgTotalLayout);
            FlowLayout msgDummyRightLayout = (FlowLayout) view.findViewById(R.id.messageMsgDummyRightLayout);
            LinearLayout msgDummyLeftTotalLayout = (LinearLayout) view.findViewById(R.id.messageMsgDummyLeftTotalLayout);
            LinearLayout msgDummyRightTotalLayout = (LinearLayout) view.findViewById(R.id.messageMsgDummyRightTotalLayout);
            
            holder.dateText = msgDate;
            holder.messageText = msgText;
            holder.mainLayout = msgContentLayout;
            holder.totalLayout = msgTotalLayout;
            holder.contentMainLayout = msgContentMainLayout;
            holder.attachmentsRelativeLayout = msgFileAttachmentsRelativeLayout;
            holder.attachmentsPanel = msgFileAttachmentsPanel;
            holder.dateLayout = msgDateLayout;
            holder.textLayout = msgTextLayout;
            holder.infoBgLayout = msgInfoBgLayout;
            holder.moreImgLayout = msgMoreImgLayout;
            holder.moreImg = msgMoreImg;
            holder.dummyMenuImg = msgDummyMenuImg;
            holder.contextMenuImgLayout = msgContextMenuImgLayout;
            holder.contextMenuImg = msgContextMenuImg;
            holder.timeStatusLayout = msgDateTimeStatusLayout;
            holder.timeStatusText = msgDateTimeStatusDateText;
            holder.timeStatusImg = msgDateTimeStatusImg;
            holder.originalAuthorLayout = msgOriginalAuthorLayout;
            holder.originalAuthorImg = msgOriginalAuthorImg;
            holder.originalAuthorName = msgOriginalAuthorText;
            holder.originalSendDate = msgOriginalSendDateText;
            holder.quoteLayout = msgQuoteLayout;
            holder.quoteTopLine = msgQuoteContentTopLine;
            holder.quoteSenderName = msgQuoteSenderNameText;
            holder.quoteTime = msgQuoteTimeValueText;
            holder.quoteText = msgQuoteTextValueText;
            holder.favoriteLeftLayout = msgMarkFavoriteLeftLayout;
            holder.favoriteLeftImg = msgMarkFavoriteLeft;
            holder.flagLeftLayout = msgMarkFlagLeftLayout;
            holder.flagLeftImg = msgMarkFlagLeft;
            holder.reminderLeftLayout = msgMarkReminderLeftLayout;
            holder.reminderLeftImg = msgMarkReminderLeft;
            holder.favoriteRightLayout = msgMarkFavoriteRightLayout;
            holder.favoriteRightImg = msgMarkFavoriteRight;
            holder.flagRightLayout = msgMarkFlagRightLayout;
            holder.flagRightImg = msgMarkFlagRight;
            holder.reminderRightLayout = msgMarkReminderRightLayout;
            holder.reminderRightImg = msgMarkReminderRight;
            holder.cachedWidth = -1;
            holder.cachedHeight = -1;
            holder.msgTotalLayout = msgMsgTotalLayout;
            holder.dummyLeftLayout = msgDummyLeftLayout;
            holder.dummyRightLayout = msgDummyRightLayout;
            holder.dummyLeftTotalLayout = msgDummyLeftTotalLayout;
            holder.dummyRightTotalLayout = msgDummyRightTotalLayout;
            
            // The tag is the only link from a recycled view to its children, so any other setTag
            // on the row view would break recycling.
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (MessageViewHolder) view.getTag();
        }
        
        // Outgoing rows are inset on the left and right-aligned (Gravity.RIGHT = 5). Incoming rows
        // are inset on the right and left-aligned (Gravity.LEFT = 3).
        int bottomPadding = isLast ? lastItemBottomPadding : 0;
        int rightPadding;
        int leftPadding;
        
        if (item.outgoing) {
            leftPadding = ownMessagePadding;
            holder.mainLayout.setGravity(5);
            holder.infoBgLayout.setGravity(5);
            rightPadding = 0;
        } else {
            rightPadding = otherMessagePadding;
            holder.mainLayout.setGravity(3);
            holder.infoBgLayout.setGravity(3);
            leftPadding = 0;
        }
        
        // Only one of the two mark strips is kept: the left one for outgoing messages and the
        // right one for incoming. Both get the group-dependent top padding.
        holder.dummyLeftTotalLayout.setVisibility(item.outgoing ? View.VISIBLE : View.GONE);
        holder.dummyLeftTotalLayout.setPadding(0, TextSizeHelper.dpToPx(getStatusPadding(item), activity), 0, 0);
        holder.dummyRightTotalLayout.setVisibility(item.outgoing ? View.GONE : View.VISIBLE);
        holder.dummyRightTotalLayout.setPadding(0, TextSizeHelper.dpToPx(getStatusPadding(item), activity), 0, 0);
        holder.dummyLeftLayout.setOneLineMode(true);
        holder.dummyRightLayout.setOneLineMode(true);
        holder.totalLayout.setPadding(leftPadding, 0, rightPadding, bottomPadding);
        
        // Starting width for text before the bubble's own padding is removed. With availableWidth
        // 1000 and contentReservedWidth 130 this is 870.
        int maxWidth = currentWidth - contentReservedWidth;
        holder.messageText.setTextColor(Color.parseColor("#000000"));
        TextSizeHelper.applyFont(holder.messageText, activity);
        TextSizeHelper.applyTextSize(holder.messageText, FontSettings.getBodyTextSize());
        TextSizeHelper.setLineSpacingExtra(holder.messageText, fontSize, true);
        
        // The menu icon carries the item as its tag, so menuClickListener and the long-click
        // forwarder can tell which message was acted on.
        if (holder.contextMenuImg != null && holder.contextMenuImgLayout != null) {
            holder.contextMenuImg.setTag(item);
            holder.contextMenuImg.setBackground(null);
            Drawable menuDrawable = ResourceUtils.loadDrawable("@drawable;vmg_message_menu");
            holder.contextMenuImg.setImageDrawable(menuDrawable);
            holder.contextMenuImgLayout.setTag(item);
            
            if (menuClickListener != null) {
                holder.contextMenuImg.setOnClickListener(menuClickListener);
                holder.contextMenuImgLayout.setOnClickListener(menuClickListener);
                
                // Margins follow the bubble shape. At 2 px per dp and otherMessagePadding 100, an
                // outgoing first message gets a top of about 18 px and a right of 7 px. An
                // incoming first message gets a top of 22 px and a right of 100 - 12 = 88 px. An
                // incoming later message gets a top of 2 px and a right of 90 px.
                RelativeLayout.LayoutParams menuParams = 
                        (RelativeLayout.LayoutParams) holder.contextMenuImgLayout.getLayoutParams();
                if (menuParams == null) {
                    Log2.warn("MENUPARAMS", "params null!");
                } else {
                    int rightMargin;
                    float topMarginDp = 1.0f;
                    if (item.outgoing) {
                        rightMargin = TextSizeHelper.dpToPx(3.5f, activity);
                        if (item.firstInGroup) {
                            topMarginDp = 8.75f;
                        }
                    } else {
                        rightMargin = otherMessagePadding - TextSizeHelper.dpToPx(6.0f, activity);
                        if (item.firstInGroup) {
                            topMarginDp = 11.0f;
                        } else {
                            rightMargin += TextSizeHelper.dpToPx(1.0f, activity);
                        }
                    }
                    menuParams.setMargins(0, TextSizeHelper.dpToPx(topMarginDp, activity), rightMargin, 0);
                    holder.contextMenuImgLayout.setLayoutParams(menuParams);
                }
            }
        }
        
        if (holder.dummyMenuImg != null) {
            holder.dummyMenuImg.setTag(item);
        }
        
        // message long click listener
        final ImageView menuImage = holder.contextMenuImg;
        // Long presses on the bubble are forwarded with the menu icon as the view, so the shared
        // listener finds the item in its tag rather than the pressed view.
        View.OnLongClickListener msgTextLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View unusedView) {
                if (menuImage != null && messageLongClickListener != null) {
                    return messageLongClickListener.onLongClick(menuImage);
                }
                return false;
            }
        };
        
        holder.textLayout.setOnLongClickListener(msgTextLongClickListener);
        // Any touch on the bubble first drops highlights. Returning false lets the long click and
        // other handling proceed.
        holder.textLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View unusedView, MotionEvent unusedEvent) {
                clearHighlights();
                return false;
            }
        });
        
        // The background must be a nine-patch because its padding is read below to shrink the text
        // width.
        int bubbleResId = getBubbleResId(item, isMarkedMessage(item));
        NinePatchDrawable bubble = (NinePatchDrawable) ResourceUtils.getDrawable(activity, bubbleResId);
        WebErrorUtils.setBackgroundSafe(holder.textLayout, bubble);
        Rect bubblePadding = new Rect();
        int extraPadding = TextSizeHelper.dpToPx(7.0f, activity);
        int quoteBaseWidth;
        
        // With maxWidth 870, bubble padding 20 px each side and 7dp = 14 px, this gives maxWidth
        // 830 and quoteBaseWidth 816. Without nine-patch padding quoteBaseWidth stays at 870.
        if (bubble.getPadding(bubblePadding)) {
            maxWidth = maxWidth - Math.abs(bubblePadding.left) - Math.abs(bubblePadding.right);
            quoteBaseWidth = maxWidth - extraPadding;
        } else {
            quoteBaseWidth = maxWidth;
        }
        
        // textWidth is the wrap width for counting lines and for the text view. imageAreaWidth
        // removes a further 14 px in the example: 830-14 = 816 and 816-14 = 802.
        int textWidth = maxWidth - extraPadding;
        int imageAreaWidth = quoteBaseWidth - extraPadding;
        item.setVersion(textWidth);
        
        // The favourite row appears whenever this lookup succeeds. Flag and reminder rows
        // additionally need an active, marked record with an element id.
        boolean markedByUser = InlineCalendar.hasValue(123, item.chatId, item.messageId);
        boolean showFlag = false;
        boolean showReminder = false;
        int attentionColor = 0;
        int reminderState = -1;
        
        // A failure while reading mark data is logged and leaves the row without flag or reminder,
        // instead of failing the bind.
        try {
            FavoriteStore.MarkInfo markInfo;
            if (markedByUser) {
                FavoriteStore.MessageMarkQuery query = new FavoriteStore.MessageMarkQuery(item.chatId, item.messageId, "msgs_with_user");
                markInfo = FavoriteStore.findMark(query);
            } else {
                markInfo = null;
            }
            
            // Color comes from Element.rankByElement and defaults to 0, which shows the gray flag.
            if (markInfo != null && markInfo.active && markInfo.marked && markInfo.elementId != null) {
                showFlag = true;
                showReminder = true;
                
                Integer colorValue = Element.rankByElement.get(markInfo.elementId);
                attentionColor = colorValue != null ? colorValue : 0;
                
                Integer expireValue = Element.expireByElement.get(markInfo.elementId);
                // A positive expiry in seconds that is at or before now gives state 1, a future
                // expiry gives 0, and none gives -1. Math.max with getMarkRank can only raise it.
                // State -1 shows the inactive alarm icon, 0 the plain one and above 0 the animated
                // one.
                if (expireValue != null && expireValue > 0) {
                    reminderState = expireValue <= System.currentTimeMillis() / 1000L ? 1 : 0;
                } else {
                    reminderState = -1;
                }
                
                AppLog.ElementId markedId = markInfo.elementId;
                reminderState = Math.max(reminderState, FavoriteStore.getMarkRank(markedId.first, markedId.second));
            }
        } catch (Exception e) {
            Log2.logException(e);
            Log2.warn("MLA", "markFavoriteInfo");
        }
        
        LinearLayout selectedFavoriteLayout = null;
        ImageView selectedFavoriteImg = null;
        LinearLayout selectedFlagLayout = null;
        ImageView selectedFlagImg = null;
        LinearLayout selectedReminderLayout = null;
        ImageView selectedReminderImg = null;
        FlowLayout selectedDummyLayout = null;
        
        // The strip and icons are picked on the side away from the bubble: the left for outgoing
        // and the right for incoming. Flag and reminder stay null unless mark data allowed them.
        if (markedByUser) {
            if (item.outgoing) {
                selectedDummyLayout = holder.dummyLeftLayout;
                selectedFlagLayout = showFlag ? holder.flagLeftLayout : null;
                selectedFlagImg = showFlag ? holder.flagLeftImg : null;
                selectedReminderLayout = showReminder ? holder.reminderLeftLayout : null;
                selectedReminderImg = showReminder ? holder.reminderLeftImg : null;
                selectedFavoriteLayout = holder.favoriteLeftLayout;
                selectedFavoriteImg = holder.favoriteLeftImg;
            } else {
                selectedDummyLayout = holder.dummyRightLayout;
                selectedFlagLayout = showFlag ? holder.flagRightLayout : null;
                selectedFlagImg = showFlag ? holder.flagRightImg : null;
                selectedReminderLayout = showReminder ? holder.reminderRightLayout : null;
                selectedReminderImg = showReminder ? holder.reminderRightImg : null;
                selectedFavoriteLayout = holder.favoriteRightLayout;
                selectedFavoriteImg = holder.favoriteRightImg;
            }
            
            if (selectedDummyLayout != null) {
                selectedDummyLayout.setMaxLinesCount(3);
            }
        }
        
        // hide non-selected mark layouts
        if (!holder.dummyLeftLayout.equals(selectedDummyLayout)) {
            // Hidden when not selected, because a recycled row may have shown this strip for
            // another message.
            holder.dummyLeftLayout.setVisibility(View.GONE);
        }
        if (!holder.dummyRightLayout.equals(selectedDummyLayout)) {
            holder.dummyRightLayout.setVisibility(View.GONE);
        }
        
        if (!holder.flagLeftLayout.equals(selectedFlagLayout)) {
            holder.flagLeftLayout.setVisibility(View.GONE);
        }
        if (!holder.flagRightLayout.equals(selectedFlagLayout)) {
            holder.flagRightLayout.setVisibility(View.GONE);
        }
        // Unselected reminder icons are also unregistered from animation and have rotation and
        // pivot reset. Otherwise a recycled row could keep spinning or stay rotated.
        if (!holder.reminderLeftImg.equals(selectedReminderImg)) {
            holder.reminderLeftLayout.setVisibility(View.GONE);
            IconAnimations.registerTarget(111, holder.reminderLeftImg, false, "user_msgs_fav_reminder", activity);
            holder.reminderLeftImg.setPivotX(0f);
            holder.reminderLeftImg.setPivotY(0f);
            holder.reminderLeftImg.setRotation(0f);
        }
        if (!holder.reminderRightImg.equals(selectedReminderImg)) {
            holder.reminderRightLayout.setVisibility(View.GONE);
            IconAnimations.registerTarget(111, holder.reminderRightImg, false, "user_msgs_fav_reminder", activity);
            holder.reminderRightImg.setPivotX(0f);
            holder.reminderRightImg.setPivotY(0f);
            holder.reminderRightImg.setRotation(0f);
        }
        
        // The chosen strip becomes visible on the bg_mark_params nine-patch. The other strip was
        // hidden above.
        if (selectedDummyLayout != null) {
            selectedDummyLayout.setVisibility(View.VISIBLE);
            
            int markBgRes = R.mipmap.bg_mark_params;
            NinePatchDrawable markBg = (NinePatchDrawable) ResourceUtils.getDrawable(activity, markBgRes);
            WebErrorUtils.setBackgroundSafe(selectedDummyLayout, markBg);
        }
        
        TextSizeHelper.dpToPx(5.0f, activity);
        
        // Flag/attention row
        if (selectedFlagLayout != null && selectedFlagImg != null) {
            String flagIconName;
            // attentionColor values 1 to 5 map to the blue, black, yellow, red and green flag
            // icons. Every other value, including the default 0, maps to gray.
            switch (attentionColor) {
                case 1:
                    flagIconName = "vmg_atton_blue";
                    break;
                case 2:
                    flagIconName = "vmg_atton_black";
                    break;
                case 3:
                    flagIconName = "vmg_atton_yellow";
                    break;
                case 4:
                    flagIconName = "vmg_atton_red";
                    break;
                case 5:
                    flagIconName = "vmg_atton_green";
                    break;
                default:
                    flagIconName = "vmg_atton_gray";
                    break;
            }
            
            Drawable flagDrawable = ResourceUtils.loadDrawable(
                    String.format("$user_image;@drawable;vmg_empty_scale=4f;%s", flagIconName));
            // A mutated copy of the constant state gives this row its own drawable instance, so
            // later changes to it do not reach other users of the cached drawable.
            selectedFlagImg.setImageDrawable(flagDrawable.getConstantState().newDrawable().mutate());
            
            WebErrorUtils.setBackgroundSafe(selectedFlagImg, null);
            selectedFlagImg.setVisibility(View.VISIBLE);
            selectedFlagImg.setTag(item);
            selectedFlagImg.setOnClickListener(attentionClickListener);
            selectedFlagLayout.setVisibility(View.VISIBLE);
            selectedFlagLayout.setTag(item);
            selectedFlagLayout.setOnClickListener(attentionClickListener);
        }
        
        // Reminder row
        if (selectedReminderLayout != null && selectedReminderImg != null) {
            selectedReminderLayout.setTag(item);
            selectedReminderImg.setTag(item);
            
            // Only a positive state animates, while state 0 shows the active icon standing still.
            // Resetting pivot and rotation undoes the last frame of any earlier animation on a
            // recycled view.
            boolean reminderActive = reminderState > 0;
            String reminderIconName = reminderState >= 0 ? "vmg_alarm" : "vmg_alarm_inactive";
            
            Drawable reminderDrawable = ResourceUtils.loadDrawable(
                    String.format("$user_image;@drawable;vmg_empty_scale=4f;%s", reminderIconName));
            selectedReminderImg.setImageDrawable(reminderDrawable.getConstantState().newDrawable().mutate());
            
            WebErrorUtils.setBackgroundSafe(selectedReminderImg, null);
            if (reminderActive) {
                IconAnimations.registerTarget(111, selectedReminderImg, true, "user_msgs_fav_reminder", activity);
            } else {
                IconAnimations.registerTarget(111, selectedReminderImg, false, "user_msgs_fav_reminder", activity);
                selectedReminderImg.setPivotX(0f);
                selectedReminderImg.setPivotY(0f);
                selectedReminderImg.setRotation(0f);
            }
            
            selectedReminderImg.setVisibility(View.VISIBLE);
            selectedReminderImg.setOnClickListener(reminderClickListener);
            selectedReminderLayout.setVisibility(View.VISIBLE);
            selectedReminderLayout.setOnClickListener(reminderClickListener);
        }
        
        // Favorite row
        if (selectedFavoriteLayout != null && selectedFavoriteImg != null) {
            // The favourite icon and its container open through originalClickListener, with the
            // item as tag.
            selectedFavoriteImg.setVisibility(View.VISIBLE);
            selectedFavoriteLayout.setVisibility(View.VISIBLE);
            WebErrorUtils.setBackgroundSafe(selectedFavoriteImg, null);
            selectedFavoriteImg.setTag(item);
            selectedFavoriteImg.setOnClickListener(originalClickListener);
            selectedFavoriteLayout.setTag(item);
            selectedFavoriteLayout.setOnClickListener(originalClickListener);
        }
        
        // File attachments panel layout params
        int attachPadding = TextSizeHelper.dpToPx(2.0f, activity);
        // Vertical spacing of 2dp between attachment rows.
        holder.attachmentsPanel.setPAD_V(attachPadding);
        
        final RelativeLayout attachmentsRelativeLayout = holder.attachmentsRelativeLayout;
        // After the panel measures, its container width is set again from the item's
        // maxContentWidth and contentWidth. The check that the view is this row's panel ignores
        // callbacks from any other view.
        if (attachmentsRelativeLayout != null && holder.attachmentsPanel != null) {
            final MessageItem measuredItem = item;
            final FixedLineNumberLayout panel = holder.attachmentsPanel;
            holder.attachmentsPanel.setMeasuredListener(new FixedLineNumberLayout.MeasuredListener() {
                @Override
                public void onMeasured(View view) {
                    if (view != null && view == panel) {
                        applyAttachmentsWidth(attachmentsRelativeLayout, panel, 
                                measuredItem.maxContentWidth, measuredItem.contentWidth);
                    }
                }
            });
        }
        
        // Quote content
        SpannableStringBuilder formattedText = item.formattedText;
        SpannableStringBuilder quoteSpan = item.formattedQuote;
        Element quoteSender = item.quoteSender;
        AppLog.ElementId quoteMsgId = item.quoteMessageId;
        int quoteDate = item.quoteDate;
        
        // Parsing runs only when no formatted text is cached on the item. It rebuilds the quote,
        // attachments, image URLs and formatted text from item.text.
        if (formattedText == null) {
            String rawText = item.text;
            HashSet<String> urlSet = new HashSet<>();
            ArrayList<String> imageUrlList = new ArrayList<>();
            
            // Blocked messages get a small, red, underlined italic warning line prepended before
            // formatting.
            if (item.isBlocked()) {
                String blockedWarning = "[i][u][size=70%][color=#a00000]Заблокировано сервером[/color][/size][/u][/i]\r\n";
                rawText = blockedWarning + rawText;
            }
            
            // parse quotes
            if (quoteSpan == null) {
                // Only the first "[quote ...]...[/quote]" pair is handled, and only when no quote
                // is cached yet.
                String quoteTag = "[quote ";
                int quoteStart = rawText.indexOf(quoteTag);
                if (quoteStart >= 0) {
                    int quoteEnd = rawText.indexOf("[/quote]", quoteStart);
                    if (quoteEnd > 0) {
                        int closeBracket = rawText.indexOf("]", quoteStart);
                        // For "ab[quote x]q[/quote]cd", quoteStart is 2, closeBracket 10 and
                        // quoteEnd 12. So quoteContent is "q", paramPart is "x", and the text
                        // becomes "ab" + substring(12+8) = "abcd". The added length 7+1 equals the
                        // 8 characters of "[/quote]".
                        if (closeBracket < quoteEnd) {
                            String quoteContent = rawText.substring(closeBracket + 1, quoteEnd);
                            String paramPart = rawText.substring(quoteStart + quoteTag.length(), closeBracket);
                            rawText = rawText.substring(0, quoteStart) + 
                                           rawText.substring(quoteEnd + quoteTag.length() + 1);
                            
                            // Parameters are split on ";" into msgid=, sender= and date= tokens.
                            // Unknown tokens are ignored.
                            String normalizedParams = StringUtils.decodeParams(paramPart);
                            StringUtils.Tokenizer tok = new StringUtils.Tokenizer(normalizedParams);
                            
                            while (!tok.isAtEnd()) {
                                String token = tok.nextToken(";");
                                if (token.length() > 0) {
                                    if (token.startsWith("msgid=")) {
                                        String idToParse = token.replace("msgid=", "");
                                        AppLog.ElementId parsed = StringUtils.parseElementId(idToParse);
                                        // The quoted message id is kept only when both parts are
                                        // non-negative. A sender needs a positive first part, and
                                        // the date falls back to -1 when it does not parse.
                                        if (parsed.first >= 0 && parsed.second >= 0) {
                                            quoteMsgId = parsed;
                                        }
                                    } else if (token.startsWith("sender=")) {
                                        String senderVal = token.replace("sender=", "");
                                        AppLog.ElementId senderId = StringUtils.parseElementId(senderVal);
                                        if (senderId.first > 0 && senderId.second >= 0) {
                                            quoteSender = CatalogManager.getElement(
                                                senderId.second, senderId.first);
                                        }
                                    } else if (token.startsWith("date=")) {
                                        String dateVal = token.replace("date=", "");
                                        quoteDate = StringUtils.parseInt(dateVal, -1);
                                    }
                                }
                            }
                            
                            // check for files_json in quote
                            if (quoteContent.endsWith("[/files_json]")) {
                                // A quote that ends in a files_json block shows its text, followed
                                // by a line break if any, and then an italic label in place of the
                                // JSON. The label is singular for one file, plural for several and
                                // empty for no files.
                                int filesJsonStart = quoteContent.lastIndexOf("[files_json]");
                                if (filesJsonStart >= 0) {
                                    String textPart = quoteContent.substring(0, filesJsonStart);
                                    if (filesJsonStart > 0) {
                                        textPart = textPart + "\r\n";
                                    }
                                    filesJsonStart += "[files_json]".length();
                                    JSONObject fileJson = NewsParser.parseJsonObject(quoteContent.substring(
                                            filesJsonStart, quoteContent.length() - "[/files_json]".length()).trim());
                                    JSONArray filesArray;
                                    String fileLabel;
                                    if (fileJson != null && (filesArray = NewsParser.optJsonArray(fileJson, "files", null)) != null
                                            && filesArray.length() > 0) {
                                        fileLabel = filesArray.length() == 1 ? "[i]Файл[/i]" : "[i]Файлы[/i]";
                                    } else {
                                        fileLabel = "";
                                    }
                                    quoteContent = textPart + fileLabel;
                                }
                            }
                            
                            float quoteTextSize = holder.quoteText.getTextSize();
                            // Half of imageAreaWidth is passed twice as the size limits for inline
                            // content, e.g. 802/2 = 401 px.
                            int quoteAvailableWidth = imageAreaWidth / 2;
                            CharSequence quoteFormatted = StringUtils.formatMessage(quoteContent, 
                                quoteTextSize, urlSet, quoteAvailableWidth, quoteAvailableWidth, 
                                null, null, -1, holder.quoteText.getPaint(), true);
                            
                            if (quoteFormatted instanceof SpannableStringBuilder) {
                                quoteSpan = (SpannableStringBuilder) quoteFormatted;
                            } else {
                                quoteSpan = new SpannableStringBuilder(quoteFormatted);
                            }
                            
                            // The quote is cached on the item only when formatting reported no
                            // pending URLs. Otherwise the cached fields are reset so the next bind
                            // parses the quote again.
                            if (urlSet.size() > 0) {
                                item.formattedQuote = null;
                                item.quoteDate = -1;
                                item.quoteSender = null;
                                item.quoteMessageId = null;
                            } else {
                                item.formattedQuote = quoteSpan;
                                item.quoteDate = quoteDate;
                                item.quoteSender = quoteSender;
                                item.quoteMessageId = quoteMsgId;
                            }
                        }
                    }
                }
            }
            
            // parse files_json attachments
            ArrayList<MessageItem.FileAttachment> parsedAttachments = null;
            
            // A trailing "[files_json]{...}[/files_json]" block becomes FileAttachment objects and
            // is cut from the text. Entries need a file_name and either a file_url or a
            // file_info_url.
            if (rawText.endsWith("[/files_json]")) {
                int filesJsonStart = rawText.lastIndexOf("[files_json]");
                if (filesJsonStart >= 0) {
                    int filesJsonEnd = rawText.length() - "[/files_json]".length();
                    String filesJsonPart = rawText.substring(
                        filesJsonStart + "[files_json]".length(), filesJsonEnd);
                    filesJsonPart = filesJsonPart.trim();
                    
                    JSONObject fileJson = NewsParser.parseJsonObject(filesJsonPart);
                    if (fileJson != null) {
                        JSONArray filesArray = NewsParser.optJsonArray(fileJson, "files", null);
                        if (filesArray != null) {
                            try {
                                for (int index = 0; index < filesArray.length(); index++) {
                                    JSONObject fileObj = filesArray.getJSONObject(index);
                                    if (fileObj != null) {
                                        String fileExt = NewsParser.optString(fileObj, "file_ext", "");
                                        int fileSize = NewsParser.optInt(fileObj, "file_size", 0);
                                        String fileUrl = NewsParser.optString(fileObj, "file_url", "");
                                        String fileInfoUrl = NewsParser.optString(fileObj, "file_info_url", "");
                                        String fileName = NewsParser.optString(fileObj, "file_name", "");
                                        String fileDelete = NewsParser.optString(fileObj, "file_delete", "");
                                        
                                        if ((fileUrl.length() > 0 || fileInfoUrl.length() > 0) && 
                                                fileName.length() > 0) {
                                            MessageItem.FileAttachment attachObj = new MessageItem.FileAttachment();
                                            // Field mapping as used by createFileAttachmentView:
                                            // url holds the display name, fileName holds file_url,
                                            // mimeType holds file_info_url, thumbnailUrl holds
                                            // file_ext and extension holds file_delete.
                                            attachObj.url = fileName;
                                            attachObj.fileName = fileUrl;
                                            attachObj.mimeType = fileInfoUrl;
                                            attachObj.sizeBytes = fileSize;
                                            attachObj.thumbnailUrl = fileExt;
                                            attachObj.extension = fileDelete;
                                            if (parsedAttachments == null) {
                                                parsedAttachments = new ArrayList<>();
                                            }
                                            parsedAttachments.add(attachObj);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // keep the attachments parsed so far
                            }
                        }
                    }
                    
                    // For "[files_json]...[/files_json]" alone the start is 0, so the message is
                    // attachments-only with empty text. For "hi[files_json]..." the start is 2 and
                    // the text becomes "hi".
                    if (filesJsonStart == 0) {
                        item.attachmentsOnly = true;
                        rawText = "";
                    } else if (filesJsonStart > 0) {
                        item.attachmentsOnly = false;
                        rawText = String.format("%s", rawText.substring(0, filesJsonStart));
                    }
                }
            }
            
            // Base URL for images inside this message, built from its chat and message ids.
            String imgBaseUrl = ImageUrlUtils.withSerIdAndNumId(null, item.chatId, item.messageId);
            float messageTextSize = holder.messageText.getTextSize();
            int messageAvailableWidth = imageAreaWidth / 2;
            CharSequence messageFormatted = StringUtils.formatMessage(rawText, messageTextSize, 
                urlSet, messageAvailableWidth, messageAvailableWidth, imageUrlList, imgBaseUrl, -1, 
                holder.messageText.getPaint(), true);
            
            if (messageFormatted instanceof SpannableStringBuilder) {
                formattedText = (SpannableStringBuilder) messageFormatted;
            } else {
                formattedText = new SpannableStringBuilder(messageFormatted);
            }
            
            // imageUrls and attachments are only replaced when the new lists are non-empty, so
            // earlier values on the item stay otherwise.
            item.hasImages = imageUrlList.size() > 0;
            if (imageUrlList.size() > 0) {
                item.imageUrls = new ArrayList<>();
                item.imageUrls.addAll(imageUrlList);
            }
            
            if (parsedAttachments != null && parsedAttachments.size() > 0) {
                item.attachments = new ArrayList<>();
                item.attachments.addAll(parsedAttachments);
            }
            
            // Rebuilds this message's entry in imageUrlsByMessage, or removes it when no images
            // were found.
            storeImageUrls(item, imageUrlList);
            item.pendingImageCount = urlSet.size();
            
            // Pending URLs block caching, so the text is formatted again on a later bind. Those
            // URLs are also queued in the inherited pendingImageUrls.
            if (urlSet.size() > 0) {
                item.formattedText = null;
            } else {
                item.formattedText = formattedText;
            }
            
            pendingImageUrls.addAll(urlSet);
        }
        
        // Quote views are shown only for a non-empty quote, and every tag and listener below is
        // also set or cleared for the no-quote case.
        boolean hasQuoteContent = quoteSpan != null && quoteSpan.length() > 0;
        
        Drawable sendingIcon = null;
        if (holder.quoteLayout != null) {
            if (hasQuoteContent) {
                // Quote text and time are drawn at 90% of the body and caption sizes.
                float quoteTextSize = FontSettings.getBodyTextSize() * 0.9f;
                float quoteTimeSize = FontSettings.getCaptionTextSize() * 0.9f;
                int quoteColor = MessageColors.quoteTextColor;
                
                if (holder.quoteText != null) {
                    TextSizeHelper.applyFont(holder.quoteText, null);
                    TextSizeHelper.applyTextSize(holder.quoteText, quoteTextSize);
                    holder.quoteText.setLinkTextColor(Color.parseColor("#002880"));
                    holder.quoteText.setTextColor(quoteColor);
                    holder.quoteText.setText(quoteSpan);
                }
                
                if (holder.quoteSenderName != null && quoteSender != null) {
                    TextSizeHelper.applyFont(holder.quoteSenderName, null);
                    holder.quoteSenderName.setTypeface(holder.quoteSenderName.getTypeface(), Typeface.BOLD);
                    TextSizeHelper.applyTextSize(holder.quoteSenderName, quoteTextSize);
                    AppLog.ensureLoaded(quoteSender);
                    holder.quoteSenderName.setText(quoteSender.getTitle());
                    holder.quoteSenderName.setTextColor(quoteColor);
                    
                    // Sender name and top line open the quoted message through
                    // senderClickListener. Their GridSpec tags carry the quoted id parts and date.
                    if (senderClickListener != null && quoteMsgId != null) {
                        if (holder.quoteTopLine != null) {
                            holder.quoteTopLine.setTag(new AppLog.GridSpec(
                                quoteMsgId.first, quoteMsgId.second, quoteDate));
                            holder.quoteTopLine.setOnClickListener(senderClickListener);
                        }
                        holder.quoteSenderName.setTag(new AppLog.GridSpec(
                            quoteMsgId.first, quoteMsgId.second, quoteDate));
                        holder.quoteSenderName.setOnClickListener(senderClickListener);
                    } else {
                        if (holder.quoteTopLine != null) {
                            holder.quoteTopLine.setTag(null);
                            holder.quoteTopLine.setOnClickListener(null);
                        }
                        holder.quoteSenderName.setTag(null);
                        holder.quoteSenderName.setOnClickListener(null);
                    }
                }
                
                // The quote time is shown only for a positive date. It is clickable only when both
                // sender and quoted id are known.
                if (holder.quoteTime != null && quoteDate > 0) {
                    TextSizeHelper.applyFont(holder.quoteTime, null);
                    TextSizeHelper.applyTextSize(holder.quoteTime, quoteTimeSize);
                    holder.quoteTime.setTextColor(quoteColor);
                    String formattedDate = StringUtils.formatDate(item.textId, quoteDate);
                    holder.quoteTime.setText(formattedDate);
                    
                    if (quoteSender != null && quoteMsgId != null) {
                        holder.quoteTime.setTag(new AppLog.GridSpec(
                            quoteMsgId.first, quoteMsgId.second, quoteDate));
                        holder.quoteTime.setOnClickListener(senderClickListener);
                    } else {
                        holder.quoteTime.setTag(null);
                        holder.quoteTime.setOnClickListener(null);
                    }
                }
            }
            
            // The quote body is clickable only when a quoted message id exists. Otherwise tags and
            // listeners are nulled on the recycled views.
            if (hasQuoteContent && quoteMsgId != null) {
                holder.quoteLayout.setTag(new AppLog.GridSpec(quoteMsgId.first, quoteMsgId.second, quoteDate));
                if (holder.quoteText != null) {
                    holder.quoteText.setTag(new AppLog.GridSpec(quoteMsgId.first, quoteMsgId.second, quoteDate));
                }
            } else {
                if (holder.quoteText != null) {
                    holder.quoteText.setTag(null);
                }
                holder.quoteLayout.setTag(null);
            }
            
            View.OnClickListener quoteClickListener = (hasQuoteContent && quoteMsgId != null) ? senderClickListener : null;
            holder.quoteLayout.setOnClickListener(quoteClickListener);
            
            if (holder.quoteText != null) {
                holder.quoteText.setOnClickListener(quoteClickListener);
            }
            
            int quoteVisibility = hasQuoteContent ? View.VISIBLE : View.GONE;
            holder.quoteLayout.setVisibility(quoteVisibility);
        }
        
        // message content
        holder.messageText.setText(formattedText);
        // makeTappable is applied after the new text is set.
        TextSizeHelper.makeTappable(holder.messageText);
        
        // date and status
        String shortDate = item.formatDate(false);
        // The postfix starts with two spaces to keep it apart from the text, and gains a trailing
        // space when a status icon follows.
        String dateText = "  " + shortDate;
        boolean withStatusIcon = needsStatusIcon(item);
        if (withStatusIcon) {
            dateText += " ";
        }
        
        SpannableStringBuilder postfixText = new SpannableStringBuilder(dateText);
        int postfixTextSize = (int) TextSizeHelper.toPixels(FontSettings.getCaptionTextSize(), activity);
        // Flag 34 is Spanned.SPAN_EXCLUSIVE_INCLUSIVE, sizing the whole postfix at the caption
        // size.
        postfixText.setSpan(new AbsoluteSizeSpan(postfixTextSize), 0, dateText.length(), 34);
        
        Drawable statusIcon = null;
        boolean isSending = false;
        
        if (withStatusIcon) {
            // Icon size comes from ResourceUtils at a relative 0.2, separately for width and
            // height.
            if (statusIconWidth < 0) {
                statusIconWidth = (int) ResourceUtils.getRelativeSize(0.2f, true);
            }
            if (statusIconHeight < 0) {
                statusIconHeight = (int) ResourceUtils.getRelativeSize(0.2f, false);
            }
            
            String statusIconKey = item.getStatusIconKey();
            Drawable iconRaw = ResourceUtils.loadDrawable(statusIconKey);
            if (iconRaw != null) {
                // Each row gets its own copy with its own bounds.
                iconRaw = iconRaw.getConstantState().newDrawable().mutate();
                iconRaw.setBounds(0, 0, statusIconWidth, statusIconHeight);
            }
            statusIcon = iconRaw;
            
            // A message that is not failed is treated as still pending when it is sending, or when
            // its delivery state is negative and it is not blocked. It then also carries the
            // sending icon and the animated state.
            if (!item.isFailed()) {
                boolean pending = item.isSending() || (item.deliveryState < 0 && !item.isBlocked());
                if (pending) {
                    String sendingIconKey = "@drawable;vmg_status_message_sending";
                    Drawable sendingRaw = ResourceUtils.loadDrawable(sendingIconKey);
                    if (sendingRaw != null) {
                        sendingRaw = sendingRaw.getConstantState().newDrawable().mutate();
                        sendingRaw.setBounds(0, 0, statusIconWidth, statusIconHeight);
                    }
                    sendingIcon = sendingRaw;
                    isSending = true;
                }
            }
        }
        
        // fold/unfold logic
        boolean isExpanded = item.expanded;
        // lineCount below 0 means not measured yet. It is measured once at textWidth and cached on
        // the item.
        int lineCount = item.lineCount;
        boolean hasImageUrls = item.imageUrls != null && item.imageUrls.size() > 0;
        // Files count as present for attachments-only messages or when the parsed attachment list
        // is non-empty.
        boolean hasFiles = false;
        if (!item.attachmentsOnly) {
            if (item.attachments != null && item.attachments.size() > 0) {
                hasFiles = true;
            }
        } else {
            hasFiles = true;
        }
        
        boolean needFold = false;
        // Expanded items skip the fold check entirely.
        if (!isExpanded) {
            if (lineCount < 0) {
                lineCount = TextSizeHelper.countLines(formattedText, 
                    holder.messageText.getPaint(), textWidth);
                item.lineCount = lineCount;
                if (lineCount == 1) {
                    if (!hasImageUrls && !hasFiles) {
                        item.singleLineWidth = TextSizeHelper.measureTextWidth(formattedText, holder.messageText.getPaint());
                    } else {
                        item.singleLineWidth = -1;
                    }
                }
            }
            
            // 15 or more lines marks the item collapsible, and the text is folded to 10 lines
            // below. For example, 20 lines shows 10 plus the more button.
            if (lineCount >= 15) {
                item.collapsible = true;
                needFold = true;
            }
        }
        
        // A single line leaves room for the date: with singleLineWidth 300, a 10 px gap and
        // textWidth 816, 310 fits, so right padding grows from 14 to 24 px.
        if (lineCount == 1 && item.singleLineWidth > 0) {
            int dateGap = TextSizeHelper.dpToPx(5.0f, activity);
            if (item.singleLineWidth + dateGap <= textWidth) {
                extraPadding += dateGap;
            }
        }
        
        if (holder.contentMainLayout != null) {
            holder.contentMainLayout.setPadding(0, 0, extraPadding, 0);
        }
        
        // keepExpanded overrides folding even for a collapsible item.
        if (item.keepExpanded) {
            needFold = false;
        }
        
        // Both min and max lines are set, because a recycled text view may still carry the other
        // state.
        if (needFold) {
            holder.messageText.setMinLines(1);
            holder.messageText.setMaxLines(10);
        } else {
            holder.messageText.setMinLines(0);
            holder.messageText.setMaxLines(Integer.MAX_VALUE);
        }
        
        // more button layout params
        int moreBtnSize = 0;
        // The more button shows for every collapsible item, folded or not.
        if (holder.moreImgLayout != null) {
            holder.moreImgLayout.setVisibility(item.collapsible ? View.VISIBLE : View.GONE);
            
            if (holder.moreImg != null && item.collapsible) {
                int topPadding = TextSizeHelper.dpToPx(2.0f, activity);
                // The height is measured only once because the static value is shared across rows.
                if (moreImgHeight < 0) {
                    holder.moreImg.measure(-2, -2);
                    moreImgHeight = holder.moreImg.getMeasuredHeight();
                }
                
                LinearLayout.LayoutParams moreParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(-1, -2));
                // A negative top margin of the button's height pulls it up over the text's last
                // lines.
                moreParams.setMargins(0, -moreImgHeight, 0, 0);
                holder.moreImgLayout.setLayoutParams(moreParams);
                holder.moreImgLayout.setPadding(holder.moreImgLayout.getPaddingLeft(), topPadding,
                    holder.moreImgLayout.getPaddingRight(), holder.moreImgLayout.getPaddingBottom());
                moreBtnSize = moreImgHeight + topPadding;
                
                holder.moreImg.setRotation(needFold ? 0f : 180f);
            }
            
            final TextView messageViewCapture = holder.messageText;
            final ImageView moreImgCapture = holder.moreImg;
            final MessageItem clickedItem = item;
            // Toggles between 10 lines and unlimited on the captured item. Clearing keepExpanded
            // makes later binds follow the fold rule again.
            holder.moreImgLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v != null) {
                        if (!clickedItem.collapsible) {
                            return;
                        }
                        boolean wasExpanded = clickedItem.expanded;
                        
                        if (messageViewCapture != null) {
                            if (wasExpanded) {
                                messageViewCapture.setMinLines(1);
                                messageViewCapture.setMaxLines(10);
                            } else {
                                messageViewCapture.setMinLines(0);
                                messageViewCapture.setMaxLines(Integer.MAX_VALUE);
                            }
                        }
                        
                        boolean nowExpanded = !wasExpanded;
                        clickedItem.expanded = nowExpanded;
                        clickedItem.keepExpanded = false;
                        
                        if (moreImgCapture != null) {
                            moreImgCapture.setRotation(nowExpanded ? 180f : 0f);
                        }
                        
                        // Posts the change with this adapter's chatId and the item so listeners
                        // elsewhere can react.
                        MessageBus.send(142, 2, chatId, clickedItem);
                    }
                }
            });
        }
        
        // With files, the date and status move from the text postfix into the separate time/status
        // row.
        boolean showPostfix = !hasFiles;
        holder.messageText.setSelected(false);
        
        // Text/Postfix layout toggling
        int textVisibility = item.attachmentsOnly ? View.GONE : View.VISIBLE;
        holder.messageText.setVisibility(textVisibility);
        // The postfix is reset before it is rebuilt, and refreshPostfix applies either branch.
        holder.messageText.resetPostfix();
        holder.messageText.setMaxAvailableWidth(textWidth);
        holder.messageText.setCorrespondingMsgItem(item);
        holder.messageText.setMoreBtnSize(moreBtnSize);
        
        if (showPostfix) {
            holder.messageText.setPostfixTextSize(postfixTextSize);
            holder.messageText.setPostfixTextColor("#ACB5DD");
            holder.messageText.setPostfixText(postfixText);
            holder.messageText.setStatusIcons(statusIcon,
                        statusIconWidth, statusIconHeight,
                        sendingIcon, isSending);
        } else {
            holder.messageText.hidePostfix();
        }
        holder.messageText.refreshPostfix();
        
        if (holder.messageText.getLayout() != null) {
            Log2.warn("FIRSTLINE", "lay not null");
        }
        
        holder.messageText.setLinksClickable(true);
        final View.OnLongClickListener savedLongClickListener = msgTextLongClickListener;
        // Any link selection from another row is dropped before the new movement method is
        // installed.
        clearSelection();
        // The touch callback maps the touch to a text offset and finds a URLSpan there. A tap
        // opens the span's URL, and a long press selects the last span at that offset and hands
        // the URL to handleClick.
        holder.messageText.setMovementMethod(LinkMovementFactory.create(activity, new LinkMovementFactory.Callback() {
            @Override
            public void onTouch(final LinkMovementFactory.TouchInfo touchInfo, boolean isLong) {
                if (touchInfo == null) return;
                
                float touchX = touchInfo.x;
                float touchY = touchInfo.y;
                Rect visibleRect = new Rect();
                touchInfo.textView.getGlobalVisibleRect(visibleRect);
                
                int x = (int) touchX;
                int y = (int) touchY;
                float rawX = touchInfo.rawX;
                int rawY = (int) touchInfo.rawY;
                // Text coordinates come from rawX and rawY minus the total padding, plus the
                // scroll offset.
                int textX = (int) rawX - touchInfo.textView.getTotalPaddingLeft();
                int textY = rawY - touchInfo.textView.getTotalPaddingTop();
                
                float textXFloat = rawX - touchInfo.textView.getTotalPaddingLeft() * 1.0f;
                textX += touchInfo.textView.getScrollX();
                textY += touchInfo.textView.getScrollY();
                textXFloat += touchInfo.textView.getScrollX() * 1.0f;
                
                Layout textLayout = touchInfo.textView.getLayout();
                int line = textLayout.getLineForVertical(textY);
                int offset = textLayout.getOffsetForHorizontal(line, textXFloat);
                
                URLSpan[] spans = touchInfo.spannable.getSpans(offset, offset, URLSpan.class);
                // Touches outside links clear the shared selection. Long presses are then
                // forwarded to the bubble's long-click handler with a null view.
                if (spans.length == 0) {
                    // No URLSpans: clear and long-click
                    if (selectionHolder != null && selectionHolder.selection != null) {
                        Selection.setSelection(selectionHolder.selection, 0, 0);
                        selectionHolder.selection = null;
                    }
                    if (isLong && savedLongClickListener != null) {
                        savedLongClickListener.onLongClick(null);
                    }
                    return;
                }
                
                // When spans overlap at the offset, each candidate is checked against the
                // horizontal pixel range of its start and end. A reversed or zero end keeps a span
                // when the touch is not left of its start.
                boolean needFinePos = spans.length > 1;
                URLSpan foundSpan = null;
                
                for (int index = 0; index < spans.length; index++) {
                    URLSpan span = spans[index];
                    int spanStart = touchInfo.spannable.getSpanStart(span);
                    if (spanStart <= offset) {
                        int spanEnd = touchInfo.spannable.getSpanEnd(span);
                        if (spanEnd >= offset) {
                            boolean hit = true;
                            
                            if (needFinePos) {
                                double startX = textLayout.getPrimaryHorizontal(spanStart);
                                double endX = textLayout.getPrimaryHorizontal(spanEnd);
                                if (!(endX <= 0.0) && !(endX < startX)) {
                                    double touchPos = textX;
                                    hit = touchPos >= startX && touchPos < endX;
                                } else {
                                    hit = !(textX < startX);
                                }
                            }
                            
                            if (hit) {
                                foundSpan = span;
                                break;
                            }
                        }
                    }
                }
                
                String url = null;
                if (foundSpan != null) {
                    url = foundSpan.getURL();
                    // Convert URLs via Database.toLocalUrl
                    if (url != null && !url.startsWith("TalvovanAppUrlPrefix") && !UrlRouter.isPageUrl(url)) {
                        // URLs that do not start with the literal prefix string and are not page
                        // URLs are mapped through Database.resolveAppUrl.
                        url = Database.resolveAppUrl(url);
                    }
                }
                
                // The previous selection is cleared before acting, so at most one selection
                // exists.
                if (selectionHolder != null && selectionHolder.selection != null) {
                    Selection.setSelection(selectionHolder.selection, 0, 0);
                    selectionHolder.selection = null;
                }
                
                if (!isLong) {
                    UrlClickHandler.openUrl(url, activity, touchInfo.textView, x, y, false);
                } else {
                    // The selection is stored in the shared holder so clearSelection and later
                    // touches can reset it.
                    URLSpan lastSpan = spans[spans.length - 1];
                    int selectionStart = touchInfo.spannable.getSpanStart(lastSpan);
                    int selectionEnd = touchInfo.spannable.getSpanEnd(spans[spans.length - 1]);
                    Selection.setSelection(touchInfo.spannable, selectionStart, selectionEnd);
                    selectionHolder.selection = touchInfo.spannable;
                    UrlClickHandler.handleClick(url, activity, touchInfo.textView, x, y);
                }
            }
        }));
        holder.messageText.setFocusable(true);
        holder.messageText.setLinkTextColor(Color.parseColor("#002880"));
        
        // Date text
        if (item.showDate) {
            // The date header text is set only when shown; the layout's visibility is set for both
            // cases just below.
            TextSizeHelper.applyFont(holder.dateText, activity);
            TextSizeHelper.applyTextSize(holder.dateText, FontSettings.getBodyTextSize());
            String fullDate = item.formatDate(true);
            holder.dateText.setText(fullDate);
            TextSizeHelper.setDefaultPadding(holder.dateText, activity);
            holder.dateText.setVisibility(View.VISIBLE);
        }
        
        // Date layout
        int dateLayoutVisibility = item.showDate ? View.VISIBLE : View.GONE;
        // Visibility is set on both paths because a recycled row may have shown a header before.
        holder.dateLayout.setVisibility(dateLayoutVisibility);
        
        // Background color
        boolean notFailed = !item.isFailed();
        // A green tint marks new, unread or highlighted messages unless sending failed. Otherwise
        // the background is reset to transparent for recycled rows.
        boolean highlighted = item.isNew() || item.isUnread() || item.isHighlighted();
        
        if (notFailed && highlighted) {
            holder.mainLayout.setBackgroundColor(Color.parseColor("#E9FCEB"));
        } else {
            holder.mainLayout.setBackgroundColor(0);
        }
        
        // The info background is always reset to transparent here.
        if (holder.infoBgLayout != null) {
            holder.infoBgLayout.setBackgroundColor(0);
        }
        
        // Original author panel
        int contentWidth;
        // Forwarded messages show the original author's avatar, name and send date. The avatar
        // opens that user's info.
        if (holder.originalAuthorLayout != null && holder.originalAuthorImg != null
                && holder.originalAuthorName != null && holder.originalSendDate != null) {
            boolean isForwarded = item.isForwarded();
            holder.originalAuthorLayout.setVisibility(isForwarded ? View.VISIBLE : View.GONE);
            
            if (isForwarded) {
                AppLog.ensureLoaded(item.originalAuthor);
                Drawable avatar = DrawableCache2.getElementDrawable((CategoryRef) item.originalAuthor, true);
                holder.originalAuthorImg.setImageDrawable(avatar);
                
                final MessageItem clickedOwner = item;
                holder.originalAuthorImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BaseActivity.showUserInfo(activity, clickedOwner.originalAuthor);
                    }
                });
                
                TextSizeHelper.applyFont(holder.originalAuthorName, activity);
                TextSizeHelper.applyTextSize(holder.originalAuthorName, FontSettings.getNameSize());
                holder.originalAuthorName.setText(item.originalAuthor.getTitle());
                
                TextSizeHelper.applyFont(holder.originalSendDate, activity);
                float captionSize = FontSettings.getCaptionTextSize();
                TextSizeHelper.applyTextSize(holder.originalSendDate, captionSize);
                
                String originalDateStr = StringUtils.formatDateTime(item.originalDate, false, false);
                holder.originalSendDate.setText(originalDateStr);
                holder.originalAuthorLayout.measure(-2, -2);
                int authorWidth = holder.originalAuthorLayout.getMeasuredWidth();
                // The author block is measured and fitted to maxContentWidth, and that result is
                // the starting content width.
                contentWidth = fitLayoutWidth(holder.originalAuthorLayout, item.maxContentWidth, authorWidth);
            } else {
                contentWidth = 0;
            }
        } else {
            contentWidth = 0;
        }
        
        // attachments panel
        clearAttachments(holder.attachmentsRelativeLayout, holder.attachmentsPanel);
        // maxAttachmentWidth and lastAttachmentWidth feed the time/status placement below, and -1
        // means no attachment was added.
        int maxAttachmentWidth = -1;
        int lastAttachmentWidth = 0;
        
        if (item.attachments != null && item.attachments.size() > 0) {
            int attachCount = 0;
            
            for (int index = 0; index < item.attachments.size(); index++) {
                MessageItem.FileAttachment attachment = item.attachments.get(index);
                if (attachment == null) continue;
                
                // Long presses on an attachment click the menu icon, which opens the message menu
                // through menuClickListener.
                View attachmentView = createFileAttachmentView(activity, attachment, 
                    new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (menuImage != null) {
                                menuImage.performClick();
                                return true;
                            }
                            return false;
                        }
                    }, attachCount > 0);
                
                if (attachmentView != null) {
                    attachmentView.measure(-2, -2);
                    lastAttachmentWidth = attachmentView.getMeasuredWidth();
                    if (lastAttachmentWidth > maxAttachmentWidth) {
                        maxAttachmentWidth = lastAttachmentWidth;
                    }
                    holder.attachmentsPanel.addView(attachmentView);
                    attachCount++;
                }
            }
            
            // Content width becomes the widest of the author block and the attachment rows.
            if (maxAttachmentWidth > contentWidth) {
                contentWidth = maxAttachmentWidth;
            }
            
            // The container is sized from textWidth and the content width only when at least one
            // row was added.
            if (attachCount > 0) {
                holder.attachmentsPanel.setVisibility(View.VISIBLE);
                applyAttachmentsWidth(holder.attachmentsRelativeLayout, holder.attachmentsPanel, textWidth, contentWidth);
            }
        }
        
        // Stored so the panel's measure callback and the status placement below use the same
        // width.
        item.contentWidth = contentWidth;
        
        // Date/status row layout
        int dateStatusVisibility = showPostfix ? View.GONE : View.VISIBLE;
        // The separate time/status row shows only when the postfix is hidden, which means the
        // message has files.
        holder.timeStatusLayout.setVisibility(dateStatusVisibility);
        
        if (!showPostfix) {
            holder.timeStatusText.setTypeface(holder.messageText.getTypeface());
            holder.timeStatusText.setText(postfixText);
            holder.timeStatusText.setTextColor(Color.parseColor("#ACB5DD"));
            
            // The icon view is hidden when there is neither a status icon nor an active sending
            // icon.
            if (statusIcon == null && (sendingIcon == null || !isSending)) {
                holder.timeStatusImg.setVisibility(View.GONE);
            } else {
                ResourceUtils.setFixedSize(holder.timeStatusImg, statusIconWidth, statusIconHeight);
                if (isSending) {
                    holder.timeStatusImg.setImageDrawable(sendingIcon);
                    IconAnimations.registerTarget(555, holder.timeStatusImg, true, "msg.getstatus", activity);
                } else {
                    IconAnimations.registerTarget(555, holder.timeStatusImg, false, "msg.getstatus", activity);
                    holder.timeStatusImg.setPivotX(0f);
                    holder.timeStatusImg.setPivotY(0f);
                    holder.timeStatusImg.setRotation(0f);
                    holder.timeStatusImg.setImageDrawable(statusIcon);
                }
                holder.timeStatusImg.setVisibility(View.VISIBLE);
            }
            
            // Measure layout
            int unspecifiedSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            // Measured without limits to get the row's natural size for the placement decision.
            holder.timeStatusLayout.measure(unspecifiedSpec, unspecifiedSpec);
            int statusWidth = holder.timeStatusLayout.getMeasuredWidth();
            int statusHeight = holder.timeStatusLayout.getMeasuredHeight();
            
            int statusTopMargin;
            
            // Wide attachments: the status is drawn over the last row (negative top margin) if it
            // fits beside it, else below. With textWidth 800, a last row of 600 and a status of
            // 150, the total is 750, so it goes up.
            if (maxAttachmentWidth >= textWidth) {
                if (lastAttachmentWidth + statusWidth > textWidth) {
                    statusTopMargin = 0;
                } else {
                    statusTopMargin = -statusHeight;
                }
                statusWidth = 0;
            } else if (item.getLayoutMode() == 1) {
                // In layout mode 1, the last row plus the status must be narrower than textWidth.
                // When it is, the status is pulled up and the content may widen to that sum.
                int lastLineWidth = lastAttachmentWidth + statusWidth;
                if (lastLineWidth < textWidth) {
                    statusTopMargin = -statusHeight;
                    if (lastLineWidth > item.contentWidth) {
                        item.contentWidth = lastLineWidth;
                    }
                } else {
                    statusTopMargin = 0;
                    statusWidth = 0;
                }
            } else {
                // Otherwise the free space beside the last row inside min(textWidth, max) decides.
                // With 800, 500 and a last row of 300 the space is 200, and a 150 px status is
                // pulled up.
                if (Math.min(textWidth, maxAttachmentWidth) - lastAttachmentWidth < statusWidth) {
                    statusTopMargin = 0;
                } else {
                    statusTopMargin = -statusHeight;
                }
                statusWidth = 0;
            }
            
            // Only the widening case keeps statusWidth, and the container is then resized to the
            // new contentWidth.
            if (statusWidth > 0) {
                applyAttachmentsWidth(holder.attachmentsRelativeLayout, holder.attachmentsPanel, textWidth, item.contentWidth);
            }
            
            // The chosen top margin is applied only when the row already has RelativeLayout
            // params.
            RelativeLayout.LayoutParams statusParams = (RelativeLayout.LayoutParams) holder.timeStatusLayout.getLayoutParams();
            if (statusParams != null) {
                statusParams.setMargins(0, statusTopMargin, 0, 0);
                holder.timeStatusLayout.setLayoutParams(statusParams);
            }
        }
        
        // Forces a new layout after all the size and margin changes, and drops highlights last.
        holder.totalLayout.requestLayout();
        clearHighlights();
        return view;
    }
    
    /**
     * Returning false lets ListView check per-item enabled state, since not every row is treated
     * as enabled.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }
    
    /**
     * True is valid because getItemId derives the id from chat and message ids.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }
    
    /**
     * Returns the XML-like image list stored for a message, or null for a null id or an unknown
     * message.
     */
    public String getImageUrls(AppLog.ElementId id) {
        return id == null ? null : imageUrlsByMessage.get(id);
    }
    
    /**
     * The listener is cleared before it runs, so one it sets again during onClick stays registered
     * for the next change.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        View.OnClickListener listener = notifyClickListener;
        if (listener != null) {
            notifyClickListener = null;
            listener.onClick(null);
        }
    }
    
    /**
     * An empty marked set answers false without a lookup.
     */
    public boolean isMarkedMessage(MessageItem item) {
        if (item == null) {
            return false;
        }
        return markedSet.size() == 0 ? false : markedSet.contains(item.chatId, item.messageId);
    }
    
    public void incrementPending() {
        pendingCount++;
    }
    
    public void decrementPending() {
        pendingCount--;
    }
    
    public void resetPending() {
        pendingCount = 0;
    }
    
    /**
     * Busy while more increments than decrements have been recorded since the last resetPending.
     */
    public boolean isBusy() {
        return pendingCount > 0;
    }
    
    /** Drops the rows' formatted texts and measures (the width changed), to be made again on the next bind. */
    public void rebuildItems() {
        // Each item's layout state is reset so the next getView measures and formats it again at
        // the new width.
        for (MessageItem item : messages) {
            if (item != null) {
                item.resetLayout();
            }
        }
        // Image URL strings are dropped as well, and storeImageUrls fills them again when rows
        // parse their text.
        imageUrlsByMessage.clear();
    }
    
    /**
     * Removes every recorded highlight span from its text, then forgets all entries.
     */
    public void clearHighlights() {
        if (highlightSpans == null) return;
        
        Iterator<Map.Entry<Spannable, BackgroundColorSpan>> it = highlightSpans.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Spannable, BackgroundColorSpan> entry = it.next();
            
            // Entries with a null text or span are skipped, but still dropped by the clear below.
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            
            Spannable sp = entry.getKey();
            sp.removeSpan(entry.getValue());
        }
        highlightSpans.clear();
    }
    
    /**
     * Registers the one-shot hook that notifyDataSetChanged runs and then clears.
     */
    public void setNotifyClickListener(View.OnClickListener listener) {
        notifyClickListener = listener;
    }
    
    /**
     * Resets the shared link selection to an empty range at 0 and releases it.
     */
    public void clearSelection() {
        if (selectionHolder != null && selectionHolder.selection != null) {
            Selection.setSelection(selectionHolder.selection, 0, 0);
            selectionHolder.selection = null;
        }
    }
    
    /**
     * Calls markAsRead on the item and refreshes only when that reports a change. Returns whether
     * a refresh was requested, and false for null.
     */
    public boolean handleDeleted(MessageItem item) {
        if (item == null) {
            return false;
        }
        
        boolean changed = item.markAsRead();
        if (changed) {
            callRefresh();
            return true;
        }
        return false;
    }
    
    /**
     * Runs the owner's refresh callback when one was given.
     */
    private void callRefresh() {
        if (refreshCallback != null) {
            refreshCallback.run();
        }
    }
    
    /**
     * Stores the URLs under a new ElementId built from chat and message id, replacing any earlier
     * entry. An empty or null list removes the entry.
     */
    private void storeImageUrls(MessageItem item, ArrayList<String> urls) {
        if (item == null) return;
        
        AppLog.ElementId key = new AppLog.ElementId(item.chatId, item.messageId);
        if (urls == null || urls.size() == 0) {
            imageUrlsByMessage.remove(key);
            return;
        }
        
        // Two URLs a and b give
        // "<img_url_0>a</img_url_0><img_url_1>b</img_url_1><img_count>2</img_count>".
        StringBuilder urlsXml = new StringBuilder();
        for (int index = 0; index < urls.size(); index++) {
            String urlKey = String.format("img_url_%d", index);
            urlsXml.append(String.format("<%s>%s</%s>", urlKey, urls.get(index), urlKey));
        }
        
        String imgCountKey = "img_count";
        urlsXml.append(String.format("<%s>%d</%s>", imgCountKey, urls.size(), imgCountKey));
        imageUrlsByMessage.put(key, urlsXml.toString());
    }
    
    /**
     * Empties and hides the panel and resets its container to WRAP_CONTENT. This runs before each
     * bind adds rows, so recycled rows never keep another message's attachments.
     */
    private void clearAttachments(RelativeLayout r, FixedLineNumberLayout f) {
        if (f != null) {
            f.removeAllViews();
            f.setVisibility(View.GONE);
            applyAttachmentsWidth(r, f, -1, -1);
        }
    }
    
    /**
     * Child views of one row, looked up once in getView and kept as the row's tag. cachedWidth and
     * cachedHeight start at -1.
     */
    public static final class MessageViewHolder {
        TextView dateText;
        TextViewWithPostfix messageText;
        LinearLayout mainLayout;
        public RelativeLayout totalLayout;
        LinearLayout contentMainLayout;
        RelativeLayout attachmentsRelativeLayout;
        FixedLineNumberLayout attachmentsPanel;
        LinearLayout dateLayout;
        LinearLayout textLayout;
        LinearLayout moreImgLayout;
        LinearLayout infoBgLayout;
        ImageView moreImg;
        ImageView dummyMenuImg;
        LinearLayout contextMenuImgLayout;
        ImageView contextMenuImg;
        LinearLayout timeStatusLayout;
        TextView timeStatusText;
        ImageView timeStatusImg;
        LinearLayout originalAuthorLayout;
        ImageView originalAuthorImg;
        TextView originalAuthorName;
        TextView originalSendDate;
        LinearLayout quoteLayout;
        LinearLayout quoteTopLine;
        TextView quoteSenderName;
        TextView quoteTime;
        TextView quoteText;
        LinearLayout favoriteLeftLayout;
        ImageView favoriteLeftImg;
        LinearLayout flagLeftLayout;
        ImageView flagLeftImg;
        LinearLayout reminderLeftLayout;
        ImageView reminderLeftImg;
        LinearLayout favoriteRightLayout;
        ImageView favoriteRightImg;
        LinearLayout flagRightLayout;
        ImageView flagRightImg;
        LinearLayout reminderRightLayout;
        ImageView reminderRightImg;
        int cachedWidth;
        int cachedHeight;
        FlowLayout dummyLeftLayout;
        RelativeLayout msgTotalLayout;
        FlowLayout dummyRightLayout;
        LinearLayout dummyLeftTotalLayout;
        LinearLayout dummyRightTotalLayout;
    }
}
