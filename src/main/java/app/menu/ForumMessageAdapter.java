/*
 * A ListView adapter that turns a list of ForumMessage entries into rows of one_forum_msg_layout.
 * getView inflates a row or reuses one and keeps its child views in a ViewHolder. It then sets the
 * avatars, the date band, the bubble background and its margin, and hands the rest to
 * ForumMessage.bind along with the width left over. The reference and search indexes from the
 * constructor decide each message's reference flags and whether it gets the highlighted
 * background. Expanded-tag strings, image-link texts and a one-shot after-notify listener are kept
 * on the adapter and persist from one getView or notify call to the next.
 */
package app.menu;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.method.MovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import app.contacts.Element;
import app.filemenu.FontSettings;
import app.io.StringUtils;
import app.job.AppLog;
import app.job.AppLog.ElementId;
import app.messages.BaseMarksFragment;
import app.ui.Log2;
import app.ui.ResourceUtils;
import app.ui.TextSizeHelper;
import app.ui.UrlClickHandler;
import app.ui.WebErrorUtils;

import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.R;
import ru.talvovan.app_288000025839.utils.FixedLineNumberLayout;
import ru.talvovan.app_288000025839.utils.FlowLayout;
import ru.talvovan.app_288000025839.utils.TextViewWithPostfix;

/**
 * Rows come from the layout passed to the base adapter; most of each row's content is filled in by
 * ForumMessage.bind, and this class handles the row frame around it.
 */
public class ForumMessageAdapter extends BaseMessageAdapter
{
    /**
     * Held by reference: getCount and getItem read this list directly, so the owner's changes show
     * only after notifyDataSetChanged.
     */
    private ArrayList<ForumMessage> messages;
    /**
     * Ids of messages matched by a search; isHighlighted reads its size with no null check, so it
     * must be set before any row is drawn.
     */
    private ElementId.CacheStore searchIndex;
    /**
     * Maps a message id to the store of its references; may be null, and an entry counts only when
     * its store is non-empty.
     */
    private HashMap<ElementId, ElementId.CacheStore> referenceIndex;
    private View.OnClickListener userClickListener;
    private View.OnClickListener nameClickListener;
    private View.OnClickListener secondaryClickListener;
    private StateListener stateListener;

    private LayoutInflater inflater;
    private BaseMarksFragment forumHelper;
    private final BaseActivity activity;
    /**
     * Computed once at class load: 25dp minus ForumMessage's left and right insets, for example 50
     * - 4 - 6 = 40 px; getView subtracts it from contentWidth before sizing content.
     */
    private static int sideMargin = TextSizeHelper.dpToPx(25, null) - ForumMessage.leftInset - ForumMessage.rightInset;
    /**
     * Two 5dp paddings; added to the summed avatar and quote heights to give each row's minimum
     * height.
     */
    public static int minHeightPadding = TextSizeHelper.dpToPx(5, null) * 2;
    /**
     * Static, so it is shared by every adapter instance: the summed left and right padding of each
     * background nine-patch, keyed by drawable resource id and filled the first time that drawable
     * is used.
     */
    public static HashMap<Integer, Integer> paddingCache = new HashMap<>();
    /**
     * Half the left padding of each background nine-patch, keyed like paddingCache; getView uses
     * it as a negative left margin and adds it back to the content width.
     */
    public static HashMap<Integer, Integer> insetCache = new HashMap<>();

    /**
     * Splits text with StringUtils.Tokenizer and adds each token to target, for example "a b" adds
     * "a" and "b". A null set, a null text or blank text returns at once. The loop ends only when
     * nextToken yields a blank string, so the tokenizer must return one once its input is used up.
     */
    public static void addTokens(HashSet<String> target, String text)
    {
        if(null == target || null == text || 0 >= text.trim().length()) return;

        StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(text);

        for(String word;;)
        {
            word = tokenizer.nextToken();
            // The blank token that ends the loop is not added, so blank entries never reach
            // target.
            if(0 >= word.trim().length()) return;
            target.add(word);
        }
    }

    private int lastPosition = -1;
    private View.OnClickListener replyClickListener;
    private View.OnClickListener quoteClickListener;
    private View.OnClickListener avatarClickListener;
    private View.OnClickListener linkClickListener;
    private View.OnLongClickListener longClickListener;
    public ListView listView = null;
    /**
     * Usable row width in pixels, assigned by the owner; getView starts its width budget from this
     * minus sideMargin, so it should be set before rows are drawn.
     */
    public int contentWidth = 0;
    /**
     * -1 means not yet measured; the quote image is measured on the first row that shows it, and
     * that height is reused for every later row.
     */
    private int cachedLineHeight = -1;

    /**
     * Called from updateMessage only when ForumMessage.update reports a change; does nothing if no
     * listener was given.
     */
    private void notifyStateChanged(boolean is_important)
    {
        if(null != stateListener)
            stateListener.onStateChanged(is_important);
    }

    /**
     * True only when referenceIndex holds a non-empty store for (address, id); a null map, an
     * empty map, a missing key or an empty store all give false. The lookup builds a fresh
     * ElementId, so it matches only if ElementId compares by value.
     */
    private boolean hasReferences(int address, int id)
    {
        if(null == referenceIndex) return false;
        if(0 == referenceIndex.size()) return false;
        ElementId.CacheStore stored = referenceIndex.get(new ElementId(address, id));
        if(null == stored) return false;
        return (0 != stored.size());
    }

    /**
     * Stores the listeners, indexes, movement method and helper for later getView and bind calls,
     * and fetches an inflater from the parent activity. The message list and both indexes are kept
     * by reference.
     */
    public ForumMessageAdapter(BaseActivity parent,
                               ArrayList<ForumMessage> messages,
                               View.OnClickListener nameClickListener,
                               View.OnClickListener userClickListener,
                               View.OnClickListener replyClickListener,
                               View.OnClickListener quoteClickListener,
                               View.OnClickListener secondaryClickListener,
                               View.OnClickListener avatarClickListener,
                               View.OnClickListener linkClickListener,
                               View.OnLongClickListener longClickListener,
                               ElementId.CacheStore searchIndex,
                               HashMap<ElementId, ElementId.CacheStore> referenceIndex,
                               StateListener stateListener,
                               View.OnClickListener actionClickListener,
                               View.OnLongClickListener actionLongListener,
                               MovementMethod movementMethod,
                               BaseMarksFragment forumHelper)
    {
        super(parent, R.layout.one_forum_msg_layout);

        activity = parent;

        this.nameClickListener = nameClickListener;
        this.userClickListener = userClickListener;
        this.replyClickListener = replyClickListener;
        this.quoteClickListener = quoteClickListener;
        this.secondaryClickListener = secondaryClickListener;
        this.avatarClickListener = avatarClickListener;
        this.linkClickListener = linkClickListener;
        this.longClickListener = longClickListener;

        expandedTags.clear();
        this.messages = messages;
        this.searchIndex = searchIndex;
        this.referenceIndex = referenceIndex;
        this.stateListener = stateListener;
        this.actionClickListener = actionClickListener;
        this.actionLongClickListener = actionLongListener;
        this.movementMethod = movementMethod;
        this.forumHelper = forumHelper;

        inflater = BaseActivity.getInflater(parent);
    }

    /**
     * Returning false makes ListView ask isEnabled for each position instead of treating every row
     * as selectable.
     */
    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }

    /**
     * Cached child views of one row, stored as the row's tag so a reused row skips every
     * findViewById. ForumMessage is in the same package and receives the whole holder in bind, so
     * it can reach the package-private fields as well as the public actualLayout.
     */
    public static final class ViewHolder
    {
        ImageView userImage;
        RelativeLayout reposterLayout;
        ImageView reposterImage;
        ImageView repostIcon;
        LinearLayout dateLayout;
        LinearLayout mainLayout;
        public LinearLayout actualLayout;
        LinearLayout lastLineLayout;
        ImageView quoteImage;
        TextView dateText;
        LinearLayout contentTotalView;
        //top line
        LinearLayout contentTopLine;
        TextView senderName;
        ImageView talvovanLinkImage;
        ImageView pinnedImage;
        ImageView favoriteImage;
        ImageView menuImage;
        ImageView dummyMenu;
        ImageButton menuButton;
        //quote view
        LinearLayout quoteView;
        ImageView quoteLineImage;
        LinearLayout quoteContent;
        TextView quoteTimeValue;
        TextView quoteTextValue;
        LinearLayout quoteContentTopLine;
        TextView quoteSenderName;
        FlowLayout quoteAttachments;
        FixedLineNumberLayout quoteFiles;
        LinearLayout standardContentLayout;
        TextViewWithPostfix standardContentText;
        LinearLayout standardClosedLayout;
        TextView standardClosedText;
        TextView standardClosedLink;
        ImageView standardDummyImage;
        LinearLayout standardMoreLayout;
        ImageView standardMoreImage;
        FlowLayout standardAttachments;
        FixedLineNumberLayout standardFiles;

        LinearLayout specialContentLayout;
            LinearLayout specialTypeDateLayout;
                ImageView specialTypeDateIcon;
                TextView specialTypeText;
                TextView specialDateText;
                ImageView specialTitleImage;
                TextView specialTitleText;
            TextViewWithPostfix specialContentText;
            LinearLayout specialClosedLayout;
                TextView specialClosedText;
                TextView specialClosedLink;
                ImageView specialDummyImage;
                RelativeLayout specialMoreLayout;
                ImageView specialMoreImage;
            LinearLayout specialCommentLayout;
                TextView specialCommentText;

        //answer view
        LinearLayout answerView;
        ImageView answerLineImage;
        LinearLayout answerContent;
        TextView answerTextValue;
    }

    /**
     * Filled by imagesListener and read by getItemText; each value is the tagged image-link string
     * for one message id.
     */
    private HashMap<ElementId, String> itemTexts = new HashMap<>();

    /**
     * Created on the first getView and then shared by every row; it opens links through
     * UrlClickHandler with this activity.
     */
    private LinkListener linkListener = null;
    /**
     * Created on the first getView and shared by every row; it writes to itemTexts.
     */
    private ImagesListener imagesListener = null;

    /**
     * Returns the text that imagesListener stored for the message. For two links a and b this is
     * "<img_url_0>a</img_url_0><img_url_1>b</img_url_1><img_count>2</img_count>". It returns null
     * for a null id or when no links were reported.
     */
    public String getItemText(ElementId msgId)
    {
        if(null == msgId) return null;
        return itemTexts.get(msgId);
    }

    public interface LinkListener
    {
        void onLinkClick(String link);
    }

    public interface ImagesListener
    {
        /**
         * The adapter's implementation ignores a negative address or id, and drops the stored text
         * when links is null or empty.
         */
        void onImagesReady(int address, int id, ArrayList<String> links);
    }

    public interface StateListener
    {
        /**
         * Receives the message's importance after updateMessage sees a change.
         */
        void onStateChanged(boolean isImportant);
    }

    /**
     * A message is highlighted when its (address, id) is in searchIndex; an empty index returns
     * false before any lookup.
     */
    public boolean isHighlighted(ForumMessage msg)
    {
        if(null == msg) return false;
        if(0 == searchIndex.size()) return false;
        return searchIndex.containsId(msg.address, msg.id);
    }

    @Override
    public int getCount()
    {
        return messages.size();
    }

    /**
     * Returns null and logs a warning for a position outside the list, for example pos=5 with size
     * 5, instead of throwing.
     */
    @Override
    public Object getItem(int position)
    {
        if(0 <= position && position < messages.size()) return messages.get(position);

        Log2.warn("OFMA", String.format("getItem !!! pos=%d size=%d", position, messages.size()));

        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A null here means either an out-of-range position or a null entry in the list; only the
        // first case is logged again, and both return convertView unchanged, which may itself be
        // null.
        ForumMessage message = (ForumMessage)getItem(position);
        if(null == message)
        {
            if(0 > position || position >= messages.size())
                Log2.warn("OFMA", String.format("getItem=null !!! pos=%d size=%d", position, messages.size()));

            return convertView;
        }

        View rowView;
        ViewHolder holder;

        // On a new row, the layout is inflated with attachToRoot false so that ListView adds the
        // row itself. Every child view is then looked up once and stored in the holder.
        if(convertView == null)
        {
            rowView = inflater.inflate(R.layout.one_forum_msg_layout, parent, false);

            //INIT VIEWS
            ImageView userImage = (ImageView)rowView.findViewById(R.id.oneForumMsgUserImage);
            RelativeLayout reposterLayout = (RelativeLayout)rowView.findViewById(R.id.oneForumMsgReposterLayout);
            ImageView reposterImage = (ImageView)rowView.findViewById(R.id.oneForumMsgReposterImage);
            ImageView repostIcon = (ImageView)rowView.findViewById(R.id.oneForumMsgRepostIconImage);
            LinearLayout dateLayout = (LinearLayout)rowView.findViewById(R.id.oneForumMsgDateLayout);
            LinearLayout mainLayout = (LinearLayout)rowView.findViewById(R.id.oneForumMsgMainLayout);
            LinearLayout actualLayout = (LinearLayout)rowView.findViewById(R.id.oneForumMsgActualLayout);
            LinearLayout lastLineLayout = (LinearLayout)rowView.findViewById(R.id.oneForumMsgLastLineLayout);
            ImageView quoteImage = (ImageView)rowView.findViewById(R.id.oneForumMsgQuoteImg);
            TextView dateText = (TextView)rowView.findViewById(R.id.oneForumMsgDate);
            LinearLayout contentTotalView = (LinearLayout)rowView.findViewById(R.id.oneForumMsgContentTotalView);
            LinearLayout contentTopLine = (LinearLayout)rowView.findViewById(R.id.oneForumMsgContentTopLine);
            TextView senderName = (TextView)rowView.findViewById(R.id.oneForumMsgContentSenderName);
            ImageView talvovanLinkImage = (ImageView)rowView.findViewById(R.id.oneForumMsgContentImgTalvovanLink);
            ImageView pinnedImage = (ImageView)rowView.findViewById(R.id.oneForumMsgContentImgPinned);
            ImageView favoriteImage = (ImageView)rowView.findViewById(R.id.oneForumMsgContentImgFavorite);
            ImageView menuImage = (ImageView)rowView.findViewById(R.id.oneForumMsgContentMenuImg);
            ImageView dummyMenu = (ImageView)rowView.findViewById(R.id.oneForumMsgDummyMenu);
            ImageButton menuButton = (ImageButton)rowView.findViewById(R.id.oneForumMsgContentMenuBtn);
            LinearLayout quoteView = (LinearLayout)rowView.findViewById(R.id.oneForumMsgContentQuoteView);
            ImageView quoteLineImage = (ImageView)rowView.findViewById(R.id.oneForumMsgContentQuoteLineImg);
            LinearLayout quoteContent = (LinearLayout)rowView.findViewById(R.id.oneForumMsgContentQuoteContent);
            LinearLayout quoteContentTopLine = (LinearLayout)rowView.findViewById(R.id.oneForumMsgContentQuoteContentTopLine);
            TextView quoteSenderName = (TextView)rowView.findViewById(R.id.oneForumMsgContentQuoteSenderName);
            TextView quoteTimeValue = (TextView)rowView.findViewById(R.id.oneForumMsgContentQuoteTimeValue);
            TextView quoteTextValue = (TextView)rowView.findViewById(R.id.oneForumMsgContentQuoteTextValue);
            FlowLayout quoteAttachments = (FlowLayout)rowView.findViewById(R.id.oneForumMsgContentQuoteAttachments);
            FixedLineNumberLayout quoteFiles = (FixedLineNumberLayout)rowView.findViewById(R.id.oneForumMsgContentQuoteFiles);
            LinearLayout standardContentLayout = (LinearLayout)rowView.findViewById(R.id.oneForumMsgStandardContentLayout);
            TextViewWithPostfix standardContentText = (TextViewWithPostfix)rowView.findViewById(R.id.oneForumMsgStandardContentTextView);
            LinearLayout standardClosedLayout = (LinearLayout)rowView.findViewById(R.id.oneForumMsgStandardContentClosedMaterialLay);
            TextView standardClosedText = (TextView)rowView.findViewById(R.id.oneForumMsgStandardContentClosedMaterialText);
            TextView standardClosedLink = (TextView)rowView.findViewById(R.id.oneForumMsgStandardContentClosedMaterialLink);
            ImageView standardDummyImage = (ImageView)rowView.findViewById(R.id.oneForumMsgStandardContentDummyImgView);
            LinearLayout standardMoreLayout = (LinearLayout)rowView.findViewById(R.id.oneForumMsgStandardContentMoreLay);
            ImageView standardMoreImage = (ImageView)rowView.findViewById(R.id.oneForumMsgStandardContentMsgMoreImg);
            FlowLayout standardAttachments = (FlowLayout)rowView.findViewById(R.id.oneForumMsgStandardContentAttachmentsLayout);
            FixedLineNumberLayout standardFiles = (FixedLineNumberLayout)rowView.findViewById(R.id.oneForumMsgStandardContentFilesLayout);
            LinearLayout specialContentLayout = (LinearLayout)rowView.findViewById(R.id.oneForumMsgSpecialContentLayout);
            LinearLayout specialTypeDateLayout = (LinearLayout)rowView.findViewById(R.id.oneForumMsgSpecialContentTypeDateLayout);
            ImageView specialTypeDateIcon = (ImageView)rowView.findViewById(R.id.oneForumMsgSpecialContentTypeDateIcon);
            TextView specialTypeText = (TextView)rowView.findViewById(R.id.oneForumMsgSpecialContentTypeText);
            TextView specialDateText = (TextView)rowView.findViewById(R.id.oneForumMsgSpecialContentDateText);
            ImageView specialTitleImage = (ImageView)rowView.findViewById(R.id.oneForumMsgSpecialContentTitleImage);
            TextView specialTitleText = (TextView)rowView.findViewById(R.id.oneForumMsgSpecialContentTitleText);
            TextViewWithPostfix specialContentText = (TextViewWithPostfix)rowView.findViewById(R.id.oneForumMsgSpecialContentTextView);
            LinearLayout specialClosedLayout = (LinearLayout)rowView.findViewById(R.id.oneForumMsgSpecialContentClosedMaterialLay);
            TextView specialClosedText = (TextView)rowView.findViewById(R.id.oneForumMsgSpecialContentClosedMaterialText);
            TextView specialClosedLink = (TextView)rowView.findViewById(R.id.oneForumMsgSpecialContentClosedMaterialLink);
            ImageView specialDummyImage = (ImageView)rowView.findViewById(R.id.oneForumMsgSpecialContentDummyImgView);
            RelativeLayout specialMoreLayout = (RelativeLayout)rowView.findViewById(R.id.oneForumMsgSpecialContentMoreLay);
            ImageView specialMoreImage = (ImageView)rowView.findViewById(R.id.oneForumMsgSpecialContentMsgMoreImg);
            LinearLayout specialCommentLayout = (LinearLayout)rowView.findViewById(R.id.oneForumMsgSpecialContentCommentLay);
            TextView specialCommentText = (TextView)rowView.findViewById(R.id.oneForumMsgSpecialContentCommentText);
            LinearLayout answerView = (LinearLayout)rowView.findViewById(R.id.oneForumMsgContentAnswerView);
            ImageView answerLineImage = (ImageView)rowView.findViewById(R.id.oneForumMsgContentAnswerLineImg);
            LinearLayout answerContent = (LinearLayout)rowView.findViewById(R.id.oneForumMsgContentAnswerContent);
            TextView answerTextValue = (TextView)rowView.findViewById(R.id.oneForumMsgContentAnswerTextValue);

            //INIT HOLDER
            holder = new ViewHolder();
            holder.userImage = userImage;
            holder.reposterLayout = reposterLayout;
            holder.reposterImage = reposterImage;
            holder.repostIcon = repostIcon;
            holder.dateLayout = dateLayout;
            holder.mainLayout = mainLayout;
            holder.actualLayout = actualLayout;
            holder.lastLineLayout = lastLineLayout;
            holder.quoteImage = quoteImage;
            holder.dateText = dateText;
            holder.contentTotalView = contentTotalView;
            holder.contentTopLine = contentTopLine;
            holder.senderName = senderName;
            holder.talvovanLinkImage = talvovanLinkImage;
            holder.pinnedImage = pinnedImage;
            holder.favoriteImage = favoriteImage;
            holder.menuImage = menuImage;
            holder.dummyMenu = dummyMenu;
            holder.menuButton = menuButton;
            holder.quoteView = quoteView;
            holder.quoteLineImage = quoteLineImage;
            holder.quoteContent = quoteContent;
            holder.quoteContentTopLine = quoteContentTopLine;
            holder.quoteSenderName = quoteSenderName;
            holder.quoteTimeValue = quoteTimeValue;
            holder.quoteTextValue = quoteTextValue;
            holder.quoteAttachments = quoteAttachments;
            holder.quoteFiles = quoteFiles;
            holder.standardContentLayout = standardContentLayout;
            holder.standardContentText = standardContentText;
            holder.standardClosedLayout = standardClosedLayout;
            holder.standardClosedText = standardClosedText;
            holder.standardClosedLink = standardClosedLink;
            holder.standardDummyImage = standardDummyImage;
            holder.standardMoreLayout = standardMoreLayout;
            holder.standardMoreImage = standardMoreImage;
            holder.standardAttachments = standardAttachments;
            holder.standardFiles = standardFiles;
            holder.specialContentLayout = specialContentLayout;
            holder.specialTypeDateIcon = specialTypeDateIcon;
            holder.specialTypeDateLayout = specialTypeDateLayout;
            holder.specialTypeText = specialTypeText;
            holder.specialDateText = specialDateText;
            holder.specialTitleImage = specialTitleImage;
            holder.specialTitleText = specialTitleText;
            holder.specialContentText = specialContentText;
            holder.specialClosedLayout = specialClosedLayout;
            holder.specialClosedText = specialClosedText;
            holder.specialClosedLink = specialClosedLink;
            holder.specialDummyImage = specialDummyImage;
            holder.specialMoreLayout = specialMoreLayout;
            holder.specialMoreImage = specialMoreImage;
            holder.specialCommentLayout = specialCommentLayout;
            holder.specialCommentText = specialCommentText;
            holder.answerView = answerView;
            holder.answerLineImage = answerLineImage;
            holder.answerContent = answerContent;
            holder.answerTextValue = answerTextValue;

            // Reused rows read the holder back from this tag, so convertView must be a row this
            // adapter inflated, or the cast fails.
            rowView.setTag(holder);
        }
        else
        {
            rowView = convertView;
            holder = (ViewHolder)rowView.getTag();
        }

        // The width budget for bind: it starts at contentWidth minus sideMargin and loses the
        // avatar width and the bubble padding below. For example, 1000 - 40 - 96 - 30 + 8 = 842.
        int available_width = contentWidth - sideMargin;
        // onReference checks the message this one refers to (refAddress, refId); byReference
        // checks this message's own id. Both are written onto the message before bind runs.
        boolean onReference = hasReferences(message.refAddress, message.refId);
        boolean byReference = hasReferences(message.address, message.id);

        message.onReference = onReference;
        message.byReference = byReference;

        ImageView userImage = holder.userImage;
        View senderName = holder.senderName;
        View reposterLayout = holder.reposterLayout;
        ImageView reposterImage = holder.reposterImage;
        ImageView repostIcon = holder.repostIcon;

        // Sums the heights of avatar, reposter image and quote image; it becomes the row's minimum
        // height together with minHeightPadding.
        int extra_height = 0;

        // With avatars off, the avatar is hidden, and the reposter views are hidden only when all
        // three were found in the layout.
        if(!ForumMessage.avatarsEnabled())
        {
            if(null != userImage) userImage.setVisibility(View.GONE);
            if(null != reposterLayout && null != reposterImage && null != repostIcon)
            {
                reposterLayout.setVisibility(View.GONE);
                reposterImage.setVisibility(View.GONE);
                repostIcon.setVisibility(View.GONE);
            }
        }
        else
        {
            Element user;

            // Messages with an author show the author's avatar and, for reposts, the reposter
            // overlay; all other messages show the sender's avatar.
            if(message.hasAuthor())
            {
                user = message.getAuthor();
                Drawable drawable;

                // A custom avatar is loaded only when avatarIndex is non-negative and the user is
                // known; a null load result leaves the drawable null. Otherwise the element is
                // logged and the default avatar is used.
                if(0 <= message.avatarIndex && null != user)
                {
                    String caption = message.avatarCaption();
                    Element.AvatarResult result = Element.loadAvatar(message.avatarKey, true, true, null, message.avatarKey, caption, new ElementId(user.getCatalogId(), user.getId()));
                    drawable = null != result ? result.drawable : null;
                }
                else
                {
                    AppLog.logElement(user);
                    drawable = Element.defaultAvatar(user);
                }

                // The user is stored as the image's tag, and may be null; with no user, the
                // "empty_source" drawable is shown. The width and height reported by
                // ResourceUtils.getScreenSize are taken as the avatar's size: the width leaves the
                // width budget and the height joins the minimum row height.
                if(null != userImage)
                {
                    Drawable emptyDrawable = ResourceUtils.loadDrawable("empty_source");
                    userImage.setTag(user);
                    if(null == user) drawable = emptyDrawable;
                    available_width -= ResourceUtils.getScreenSize().width;
                    extra_height += ResourceUtils.getScreenSize().height;
                    userImage.setImageDrawable(drawable);
                    if(null != avatarClickListener) userImage.setOnClickListener(avatarClickListener);
                }

                // The reposter overlay is set up only for reposts and only when its layout, image
                // and icon all exist.
                if(message.isRepost() && null != reposterLayout && null != reposterImage && null != repostIcon)
                {
                    if(null != longClickListener)
                    {
                        reposterLayout.setOnLongClickListener(longClickListener);
                        reposterImage.setOnLongClickListener(longClickListener);
                        repostIcon.setOnLongClickListener(longClickListener);
                    }

                    if(null != avatarClickListener)
                    {
                        reposterLayout.setOnClickListener(avatarClickListener);
                        reposterImage.setOnClickListener(avatarClickListener);
                        repostIcon.setOnClickListener(avatarClickListener);
                    }

                    Element element = message.reposter.getElement();
                    Drawable drawable1;

                    if(0 <= message.avatarIndex && null != element)
                    {
                        // Gender 2 selects the "female" caption variant and 1 selects "male"; any
                        // other value passes an empty string.
                        byte gender = message.reposter.gender;
                        String caption = message.avatarCaptionFor(gender == 2 ? "female" : gender == 1 ? "male" : "");
                        Element.AvatarResult result = Element.loadAvatar(message.reposter.avatarKey, true, true, null, message.reposter.avatarKey, caption, new ElementId(element.getCatalogId(), element.getId()));
                        drawable1 = null != result ? result.drawable : null;
                    }
                    else
                    {
                        AppLog.logElement(element);
                        drawable1 = Element.defaultAvatar(element);
                    }

                    Drawable emptyDrawable = ResourceUtils.loadDrawable("empty_source");
                    if(null == element) drawable1 = emptyDrawable;

                    // All three reposter views carry the reposter as their tag, so the shared
                    // click and long-click listeners know whom they act on.
                    reposterLayout.setTag(message.reposter);
                    reposterImage.setTag(message.reposter);
                    repostIcon.setTag(message.reposter);

                    int avatar_w = ResourceUtils.getScreenSize().width;
                    int max_w = avatar_w;
                    int max_h = ResourceUtils.getScreenSize().height;


                    // The compound assignment scales by three quarters and truncates back to int,
                    // for example 97 * .75 = 72.75 gives 72.
                    max_w *= .75f;
                    max_h *= .75f;

                    ResourceUtils.setFixedSize(reposterImage, max_w, max_h);
                    reposterImage.setImageDrawable(drawable1);

                    // The repost icon is half the reposter image. With a 96x96 avatar, the image
                    // is 72x72 and the icon 36x36. left_m is (96 - 72 - 18) / 2 = 3 and top_m is
                    // 72 - 36 = 36, so the icon sits over the lower half of the image.
                    int s_w = max_w / 2;
                    int s_h = max_h / 2;

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.height = s_h;
                    params.width = s_w;

                    int left_m = avatar_w - max_w - s_w / 2;
                    left_m /= 2;

                    int top_m = max_h - s_h;

                    params.setMargins(left_m, top_m, 0, 0);

                    repostIcon.setLayoutParams(params);

                    // The reposter image adds its own height to the row's minimum height, on top
                    // of the avatar.
                    extra_height += max_h;
                }

            }
            else
            {
                user = message.getSender();
                Drawable drawable;

                if(0 <= message.avatarIndex && null != user)
                {
                    String caption = message.avatarCaption();
                    Element.AvatarResult result = Element.loadAvatar(message.avatarKey, true, true, null, message.avatarKey, caption, new ElementId(user.getCatalogId(), user.getId()));
                    drawable = null != result ? result.drawable : null;
                }
                else
                {
                    AppLog.logElement(user);
                    drawable = Element.defaultAvatar(user);
                }

                if(null != userImage)
                {
                    Drawable emptyDrawable = ResourceUtils.loadDrawable("empty_source");
                    if(null != user) userImage.setTag(user);
                    else drawable = emptyDrawable;
                    available_width -= ResourceUtils.getScreenSize().width;
                    extra_height += ResourceUtils.getScreenSize().height;
                    userImage.setImageDrawable(drawable);
                    if(null != avatarClickListener) userImage.setOnClickListener(avatarClickListener);
                }
            }

            // The sender name carries the same user tag and avatar listener as the avatar image,
            // so tapping either one behaves the same.
            if(null != senderName)
            {
                senderName.setTag(user);
                senderName.setOnClickListener(avatarClickListener);
            }

            // Visibility is set for every message, not only for reposts, so a reused row that
            // showed a repost hides the overlay again.
            if(null != reposterLayout)
                reposterLayout.setVisibility(message.isRepost() ? View.VISIBLE : View.GONE);
        }

        //DATE
        View dateLayout = holder.dateLayout;
        TextView dateText = holder.dateText;

        // The date text is styled and filled only when showDate is set; otherwise the whole date
        // band is hidden and its old text stays unseen.
        if(null != dateLayout && null != dateText)
        {
            if(message.showDate)
            {
                TextSizeHelper.applyFontRecursive(dateText, null);
                TextSizeHelper.applyTextSize(dateText, FontSettings.getCaptionTextSize());
                dateText.setTextColor(Color.parseColor("#FFFFFF"));
                dateText.setText(StringUtils.formatDate(message.date, true));
                TextSizeHelper.setDefaultPadding(dateText, null);
                dateText.setVisibility(View.VISIBLE);
            }

            dateLayout.setVisibility(message.showDate ? View.VISIBLE : View.GONE);
        }

        //ACTUAL
        View actualLayout = holder.actualLayout;

        if(null != actualLayout)
        {
            WebErrorUtils.setBackground(actualLayout, null);

            // An important message overrides the normal background; the search highlight picks the
            // matching highlighted variant in both cases.
            boolean highlighted = isHighlighted(message);
            int backDrawableId = highlighted ? R.drawable.search_incoming1 : R.mipmap.incoming;
            if(message.isImportant()) backDrawableId = highlighted ? R.drawable.search_incoming_forum_important : R.mipmap.incoming_forum_important;

            // The cast requires every one of these four resources to be a nine-patch; its padding
            // sets the content width below.
            NinePatchDrawable backDrawable = (NinePatchDrawable)ResourceUtils.getDrawable(activity, backDrawableId);

            WebErrorUtils.setBackground(actualLayout, backDrawable);

            Integer paddingH = paddingCache.get(backDrawableId);
            // On the first use of a drawable its padding is read and cached. With left 20 and
            // right 16, paddingH is 36 and the inset is 10. If getPadding returns false, nothing
            // is cached and the lookup repeats on the next row.
            if(null == paddingH)
            {
                Rect padding = new Rect();
                if(backDrawable.getPadding(padding))
                {
                    paddingH = Math.abs(padding.left) + Math.abs(padding.right);
                    paddingCache.put(backDrawableId, paddingH);

                    insetCache.put(backDrawableId, Math.abs(padding.left) / 2);
                }
            }

            boolean has_hma = (null == paddingH ? false : true);

            Integer insetH = insetCache.get(backDrawableId);
            boolean has_h = (null == insetH ? false : true);

            // A negative left margin of insetH pulls the bubble left into its own transparent
            // edge; the cast requires actualLayout's parent to be a LinearLayout.
            if(has_h)
            {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)actualLayout.getLayoutParams();

                params.setMargins(
                        -insetH,
                        params.topMargin,
                        params.rightMargin,
                        params.bottomMargin);

                actualLayout.setLayoutParams(params);
            }

            // The padding leaves the width budget and the inset is added back, because the
            // negative margin above gives the bubble that many pixels.
            int aw = available_width;

            aw -= has_hma ? paddingH : 0;
            aw += has_h ? insetH : 0;

            Log2.debug("TEST_MARGIN", String.format("aw=%d", aw));

            if(null == linkListener)
                linkListener = new LinkListener()
                {
                    @Override
                    public void onLinkClick(String url)
                    {
                        UrlClickHandler.openUrl(url, activity, null, -1, -1, false);
                    }
                };

            // Keeps the message's image links as tagged text, keyed by message id
            if(null == imagesListener)
                imagesListener = new ImagesListener()
                {
                    @Override
                    public void onImagesReady(int address, int id, ArrayList<String> links)
                    {
                        // Negative ids are ignored, so no entry is ever stored under a negative
                        // address or id.
                        if(0 > address || 0 > id) return;

                        ElementId msgId = new ElementId(address, id);

                        // An empty or null list removes the stored text, so getItemText returns
                        // null rather than stale links.
                        if(null == links || 0 == links.size())
                        {
                            itemTexts.remove(msgId);
                            return;
                        }

                        StringBuilder builder = new StringBuilder();

                        for(int i = 0; i < links.size(); i++)
                        {
                            String tag = String.format("img_url_%d", i);
                            builder.append(String.format("<%s>%s</%s>", tag, links.get(i), tag));
                        }

                        builder.append(String.format("<%s>%d</%s>", "img_count", links.size(), "img_count"));

                        itemTexts.put(msgId, builder.toString());
                    }
                };

            // bind fills the content views using the width budget aw. It also receives
            // expandedTags and the shared listeners, so the expanded state of messages persists
            // from one row binding to the next.
            message.bind(holder, aw,
                    userClickListener,
                    replyClickListener,
                    quoteClickListener,
                    linkClickListener,
                    expandedTags,
                    actionClickListener,
                    actionLongClickListener,
                    movementMethod,
                    linkListener,
                    imagesListener,
                    forumHelper);

            View contentTotalView = holder.contentTotalView;
            if(null != contentTotalView)
            {
                // A String tag left on contentTotalView after bind is read as a list of tags to
                // add to expandedTags. Clearing the tag stops the same list from being added again
                // when the row is reused.
                Object tag = contentTotalView.getTag();
                if(null != tag && tag instanceof String)
                {
                    String list = (String)tag;
                    addTokens(expandedTags, list);
                    contentTotalView.setTag(null);
                }
            }
        }

        //MAIN LAYOUT
        View mainLayout = holder.mainLayout;

        if(null != mainLayout)
        {
            // Reads as suspended OR (neither unread nor marked). While AppLog is suspended, every
            // row is transparent; otherwise unread or marked rows get the tinted background.
            if(AppLog.isSuspended() || !message.isUnread() && !message.isMarked())
                mainLayout.setBackgroundColor(Color.TRANSPARENT);
            else mainLayout.setBackgroundColor(Color.parseColor("#E9FCEB"));
        }

        //QUOTE IMAGE
        ImageView quoteImage = holder.quoteImage;

        if(null != quoteImage)
        {
            quoteImage.setTag(message);
            quoteImage.setOnClickListener(replyClickListener);

            // The quote button shows only on messages that quote another and have no author; its
            // tag is the message, so replyClickListener knows which message was tapped.
            boolean visible = message.hasQuote() && !message.hasAuthor();
            quoteImage.setVisibility(visible ? View.VISIBLE : View.GONE);
            if(visible)
            {
                if(0 > cachedLineHeight)
                {
                    quoteImage.measure(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    cachedLineHeight = quoteImage.getMeasuredHeight();
                }

                extra_height += cachedLineHeight;
            }
        }

        // For example, a 96 px avatar plus a 40 px quote image plus 20 px of padding gives a
        // minimum height of 156.
        if(null != mainLayout)
            mainLayout.setMinimumHeight(extra_height + minHeightPadding);

        return rowView;
    }

    /**
     * Counts logBindStep calls since the last logUnbindAll; isBinding reports whether it is above
     * zero.
     */
    private int bindCount = 0;

    public void logBindStep(String message)
    {
        // Pre-increments the counter, so the first step after a reset logs 1; a null message is
        // logged as "(null)".
        Log2.debug("fadapter", String.format("bu->%d > %s", ++bindCount, StringUtils.orDefault(message, "(null)")));
    }

    public void logUnbindAll(String message)
    {
        bindCount = 0;
        Log2.debug("fadapter", String.format("du->0 > %s", StringUtils.orDefault(message, "(null)")));
    }

    public boolean isBinding()
    {
        return (0 < bindCount);
    }

    private MovementMethod movementMethod;
    /**
     * Public and shared with ForumMessage.bind; it grows from the tag strings that getView
     * collects, and nothing in this class removes entries after construction.
     */
    public HashSet<String> expandedTags = new HashSet<>();

    private View.OnClickListener actionClickListener;
    private View.OnLongClickListener actionLongClickListener;

    /**
     * One-shot: notifyDataSetChanged runs it once and then clears it.
     */
    private View.OnClickListener afterNotifyListener = null;

    public void setAfterNotifyListener(View.OnClickListener listener)
    {
        this.afterNotifyListener = listener;
    }

    /** Starts binding all rows anew (after a configuration change). */
    public void beginUpdate(String reason)
    {
        // Resets bindCount to zero through logUnbindAll, so isBinding reports false until
        // logBindStep runs again.
        logUnbindAll(reason);
    }

    /** Runs the listener once, after the next notifyDataSetChanged. */
    public void runAfterUpdate(View.OnClickListener listener)
    {
        // Replaces any listener still pending, so only the most recent one runs.
        setAfterNotifyListener(listener);
    }

    /**
     * Writes each value followed by CRLF, in the set's iteration order, which HashSet leaves
     * unspecified. For example {"a", "b"} gives "a\r\nb\r\n" or "b\r\na\r\n"; a null or empty set
     * gives "".
     */
    public static String joinLines(HashSet<String> list)
    {
        StringBuilder sb = new StringBuilder();

        if(null != list && 0 < list.size())
        {
            Iterator<String> values =  list.iterator();
            String value;

            while(values.hasNext())
            {
                value = values.next();
                sb.append(String.format("%s\r\n", value));
            }
        }

        return sb.toString();
    }

    /**
     * Does nothing while AppLog is suspended or for a null message. stateListener hears the
     * message's importance only when update returns true.
     */
    public void updateMessage(ForumMessage message, boolean onlyDraft)
    {
        if(AppLog.isSuspended()) return;

        if(null == message) return;

        boolean s = message.update(onlyDraft);
        if(s) notifyStateChanged(message.isImportant());
    }

    @Override
    public void notifyDataSetChanged()
    {
        super.notifyDataSetChanged();

        // The field is cleared before the listener runs, so a listener that registers another or
        // calls notifyDataSetChanged again runs only once; onClick receives a null view.
        if(null != afterNotifyListener)
        {
            View.OnClickListener listener = afterNotifyListener;
            afterNotifyListener = null;
            listener.onClick(null);
        }
    }
}
