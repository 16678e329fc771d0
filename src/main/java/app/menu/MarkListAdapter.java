/*
 * Binds a list of SearchResultItem entries to rows inflated from one_mark_row_layout. getView
 * inflates a row or reuses a recycled one, keeps its child views in a MarkViewHolder stored as the
 * row's tag, and wraps the two MarkActionListener callbacks into click listeners bound to that
 * row's item. It then hands everything to the static fillViewForMark, which sets the visibility,
 * text, icons, colours and listeners of each child view. Rows branch on whether the item is read
 * and whether it is a group; a read item shrinks to a single action strip. Icon animation state is
 * registered through IconAnimations under the host object. After the texts are filled, the visible
 * text lines are shifted vertically so that they sit centred by their baselines.
 */
package app.menu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.contacts.CategoryRef;
import app.contacts.DrawableCache;
import app.contacts.DrawableCache2;
import app.contacts.Element;
import app.filemenu.ElementMarksController;
import app.filemenu.FontSettings;
import app.forum.FavoriteStore;
import app.job.AppLog;
import app.ui.Log2;
import app.ui.DisplayUtils;
import app.ui.IconAnimations;
import app.ui.ResourceUtils;
import app.ui.TextSizeHelper;
import app.ui.WebErrorUtils;
import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.R;

/**
 * Serves its own items list instead of ArrayAdapter's internal storage, so getCount and getItem
 * are overridden to read that list.
 */
public class MarkListAdapter extends ArrayAdapter {
    private final BaseActivity context;
    /**
     * Backing list, held by reference and not copied. Changes made to it by the caller show up on
     * the next getView, and the list must not be null, because getCount calls size() on it.
     */
    private List<SearchResultItem> items;
    /**
     * Invoked with the row's item when the main parts of a row are tapped (text, dates, content
     * area). getView wraps it in a per-row click listener.
     */
    private MarkActionListener primaryListener;
    /**
     * Invoked with the row's item when the icon area (image layout or image view) is tapped.
     */
    private MarkActionListener secondaryListener;
    /**
     * Passed through unchanged to the menu button and its layout, which carry the item as their
     * tag. When this is null, the menu button layout is left unconfigured.
     */
    private View.OnClickListener clickListener;

    private View.OnTouchListener touchListener;
    private View.OnLongClickListener longClickListener;
    private View.OnDragListener dragListener;
    /**
     * Opaque object passed to every IconAnimations.registerTarget call, so that animation
     * registrations are grouped under it.
     */
    private Object host;
    /**
     * True puts the timestamp in the bottom date view and hides the top one; false does the
     * reverse.
     */
    private boolean useBottomDate;


    /**
     * Stores the collaborators only; no view work happens until getView runs.
     */
    public MarkListAdapter(
            BaseActivity context,
            List<SearchResultItem> items,
            View.OnClickListener clickListener,
            MarkActionListener primaryListener,
            MarkActionListener secondaryListener,
            View.OnTouchListener touchListener,
            View.OnLongClickListener longClickListener,
            View.OnDragListener dragListener,
            Object host,
            boolean useBottomDate) {
        // Only the layout resource is given to ArrayAdapter, so its internal list stays empty; the
        // overrides below make the adapter use items instead.
        super(context, R.layout.one_mark_row_layout);

        this.context = context;

        this.clickListener = clickListener;
        this.primaryListener = primaryListener;
        this.secondaryListener = secondaryListener;
        this.touchListener = touchListener;
        this.longClickListener = longClickListener;
        this.dragListener = dragListener;
        this.items = items;
        this.host = host;
        this.useBottomDate = useBottomDate;
    }

    /**
     * Evaluated on each getView call and passed to fillViewForMark, which rechecks the SDK level
     * anyway before calling setElegantTextHeight, a method that TextView has only from API 21.
     */
    private boolean isApi21OrLater() {
        return AppLog.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP);
    }
    /**
     * Static and free of adapter state: every listener, the item list and the flags come in as
     * parameters, so its behaviour depends only on its arguments and the static helpers it calls.
     * It returns at once when holder or item is null. Most holder fields are null-checked before
     * use, so a row layout without some of the ids still binds.
     */
    public static void fillViewForMark(
            Context context,
            final SearchResultItem item,
            MarkViewHolder holder,
            final int position,
            final int count,
            final List<SearchResultItem> items,
            View.OnClickListener primaryListener,
            View.OnClickListener secondaryListener,
            View.OnTouchListener touchListener,
            View.OnDragListener dragListener,
            final View.OnLongClickListener longClickListener,
            View.OnClickListener clickListener,
            Object host,
            boolean useBottomDate,
            boolean isApi21OrLater) {

        Log2.info("MLAFVFM","fillViewForMark>");

        if (holder == null || item == null) return;
        // Row background colour, applied to the action strip, the content layout and the total
        // layout so that all of them match.
        final int bClr = item.getBackgroundColor();
        final boolean isRead = item.isRead;
        // The action strip is shown only for read items; for unread ones it is GONE and keeps its
        // old tag and listener, which are not used while it is hidden.
        if (holder.actionTextLayout != null) {
            holder.actionTextLayout.setVisibility(isRead ? View.VISIBLE : View.GONE);
            if (isRead) {
                holder.actionTextLayout.setTag(item);
                holder.actionTextLayout.setOnClickListener(primaryListener);
                holder.actionTextLayout.setBackgroundColor(bClr);
            }
        }
        // Styles the action text as bold white text on a rounded drawable. The padding is 4 units
        // horizontally and 1 unit vertically, where a unit is 5dp; on a density-2 screen that is
        // 40px by 10px.
        if (holder.actionTextView != null && isRead)  {
            TextView v = holder.actionTextView;
            TextSizeHelper.applyFontRecursive(v,context);
            TextSizeHelper.applyTextSize(holder.actionTextView, FontSettings.getMainTextSize());
            v.setTypeface(v.getTypeface(),Typeface.BOLD);
            holder.actionTextView.setText("Ещё");
            Drawable d = ResourceUtils.getDrawable(context, R.drawable.create_talvovan_community_btn_more_rounded);
            // The background is set only when the drawable resolves, so a missing resource leaves
            // the previous background in place.
            if (d != null) {
                WebErrorUtils.setBackgroundSafe(holder.actionTextView, d);
            }
            int pad = TextSizeHelper.dpToPx(5f, context);
            v.setPadding(4*pad, pad, 4*pad, pad);
            holder.actionTextView.setTextColor(Color.parseColor("#FFFFFF"));
            holder.actionTextView.setTag(item);
            holder.actionTextView.setOnClickListener(primaryListener);
        }
        // Read items hide the whole content layout. Unread items get the item tag, the primary
        // click, and the optional touch, drag and long-click listeners. Each optional listener is
        // attached only when it is non-null, so a recycled row can keep one set on an earlier
        // bind.
        if (holder.contentLayout != null) {
            if (isRead) {
                holder.contentLayout.setVisibility(View.GONE);
            } else {
                holder.contentLayout.setTag(item);
                holder.contentLayout.setOnClickListener(primaryListener);
                holder.contentLayout.setBackgroundColor(bClr);
                if (touchListener != null) {
                    holder.contentLayout.setOnTouchListener(touchListener);
                }
                if (dragListener!=null) {
                    holder.contentLayout.setOnDragListener(dragListener);
                }
                if (longClickListener!=null) {
                    holder.contentLayout.setOnLongClickListener(longClickListener);
                }
                holder.contentLayout.setVisibility(View.VISIBLE);
            }
        }
        // long clicks on the row's parts are reported as long clicks on the content layout
        final LinearLayout contentLayout = holder.contentLayout;
        // Wraps the outer long-click listener so that every child view reports contentLayout as
        // the source, not itself. When there is no outer listener it returns false, so the event
        // is not consumed.
        View.OnLongClickListener longClickListener2 = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                View.OnLongClickListener listener = longClickListener;
                if (listener != null) {
                    return listener.onLongClick(contentLayout);
                }
                return false;
            }
        };
        boolean    isGroup      = item.isGroup;
        // The presence code drives the alarm icons. Any value at or above zero counts as set;
        // values above zero also start the animated registration. For the group overlay, only
        // exactly 1 does.
        final int alarmValue   = item.getPresenceCode();
        boolean alarmIsSet   = alarmValue >= 0;
        // Width of the icon area plus 5dp. Later it becomes the left padding of the separator
        // line, so that the line starts after the icon. It is 0 when the icon area is hidden or
        // missing.
        final int imageLayoutExtraWidth;
        if (holder.imageView != null && holder.imageLayout != null ) {
            // Read items hide the icon and all three badges, and unregister the alarm badge from
            // animation. When registerTarget returns 0, the pivot and rotation are cleared so that
            // a recycled view does not keep a rotated pose.
            if (isRead) {
                holder.imageView.setVisibility(View.GONE);
                holder.imageLayout.setVisibility(View.GONE);
                holder.favoriteImage.setVisibility(View.GONE);
                holder.flagImage.setVisibility(View.GONE);
                holder.alarmImage.setVisibility(View.GONE);
                if (IconAnimations.registerTarget(
                        111,
                        holder.alarmImage,
                        false,
                        "markInListAlarmImg",
                        host)==0) {
                    holder.alarmImage.setPivotX(0);
                    holder.alarmImage.setPivotY(0);
                    holder.alarmImage.setRotation(0);
                }
                imageLayoutExtraWidth = 0;
            } else {
                // Groups get a folder background on the image layout, chosen by isPrivate. Other
                // items clear the background, so a recycled row does not keep a group's folder.
                if (isGroup) {
                    String name = "$user_image;@drawable;vmg_empty_scale=1.0f;" + (item.isPrivate ? "vmg_mark_folder_up_new" : "vmg_mark_folder_new");
                    WebErrorUtils.setBackgroundSafe(holder.imageLayout, ResourceUtils.loadDrawable(name));
                } else {
                    WebErrorUtils.setBackgroundSafe(holder.imageLayout, null);
                }
                holder.imageLayout.setOnClickListener(secondaryListener);
                // This condition is the same as !isGroup here, because isRead is already false in
                // this branch.
                if (!isGroup && ! isRead) {
                    Element contact = item.element;
                    Drawable d2;
                    // CategoryRef elements take their icon from DrawableCache2 and every other
                    // element, null included, from DrawableCache.
                    if (contact!=null && contact instanceof CategoryRef) {
                        d2 = DrawableCache2.getElementDrawable((CategoryRef)contact,true);
                    } else {
                        d2 = DrawableCache.getDrawable(contact, true);
                    }

                    holder.imageView.setImageDrawable(d2);

                    // Favourite state is looked up by the item's peerHigh and peerLow pair and
                    // picks which of the two star drawables is shown.
                    boolean isFavorite = FavoriteStore.isFavorite(item.peerHigh, item.peerLow);
                    // Screen width and height are read once. Each of the three badges is then
                    // capped at a third of them; on a 1080x1920 screen that is 360x640 px.
                    int w = ResourceUtils.getScreenSize().width;
                    int h = ResourceUtils.getScreenSize().height;
                    String tmpline = String.format("@drawable;vmg_favorites_star%s", isFavorite ? "" : "_standard");
                    holder.favoriteImage.setImageDrawable(ResourceUtils.loadDrawable(tmpline));
                    // The flag icon's drawable name comes from ElementMarksController for the
                    // item's statusCode.
                    tmpline = String.format("@drawable;%s", ElementMarksController.getIconName(item.statusCode, false));
                    holder.flagImage.setImageDrawable(ResourceUtils.loadDrawable(tmpline));
                    alarmIsSet = alarmValue >= 0;
                    tmpline = String.format("@drawable;vmg_alarm%s", alarmIsSet ? "" : "_inactive");
                    // A positive code registers the badge as animated and restarts its animation
                    // whenever registration returns a non-negative value. A code of 0 or below
                    // registers it as static and zeroes its pivot and rotation when registration
                    // returns 0.
                    if (alarmValue>0) {
                        int res = IconAnimations.registerTarget(111, holder.alarmImage, true,"markInListAlarmImg", host);
                        if (res >= 0) {
                            BaseActivity.resetAnimation(holder.alarmImage);
                        }
                    } else {
                        int res = IconAnimations.registerTarget(111, holder.alarmImage, false,"markInListAlarmImg", host);
                        if (res == 0) {
                            holder.alarmImage.setPivotX(0);
                            holder.alarmImage.setPivotY(0);
                            holder.alarmImage.setRotation(0);
                        }
                    }
                    // The drawable is set after registration, so the animation restart above
                    // applies to the view before the new image is loaded.
                    holder.alarmImage.setImageDrawable(ResourceUtils.loadDrawable(tmpline));
                    ResourceUtils.setFixedSize(holder.favoriteImage, w/3,h/3);
                    holder.favoriteImage.setVisibility(View.VISIBLE);
                    ResourceUtils.setFixedSize(holder.flagImage, w/3,h/3);
                    holder.flagImage.setVisibility(View.VISIBLE);
                    ResourceUtils.setFixedSize(holder.alarmImage, w/3,h/3);
                    holder.alarmImage.setVisibility(View.VISIBLE);
                } else {
                    // Groups show the item's own built icon and hide all badges. The alarm badge
                    // is unregistered the same way as for read items.
                    holder.imageView.setImageDrawable(item.buildIconDrawable());
                    holder.favoriteImage.setVisibility(View.GONE);
                    holder.flagImage.setVisibility(View.GONE);
                    holder.alarmImage.setVisibility(View.GONE);
                    if (IconAnimations.registerTarget(
                            111,
                            holder.alarmImage,
                            false,
                            "markInListAlarmImg",
                            host)==0) {
                        holder.alarmImage.setPivotX(0);
                        holder.alarmImage.setPivotY(0);
                        holder.alarmImage.setRotation(0);
                    }
                }
                holder.imageView.setOnClickListener(secondaryListener);
                // sizeImageLayout resizes the icon area to a square and returns its side; 5dp more
                // is added here for the separator indent.
                imageLayoutExtraWidth = sizeImageLayout(context, holder.imageLayout, holder.imageView) + TextSizeHelper.dpToPx(5, context);
                // Icon long-clicks go through the forwarding wrapper, so the outer listener sees
                // the content layout as the source.
                if (longClickListener!=null) {
                    holder.imageLayout.setOnLongClickListener(longClickListener2);
                    holder.imageView.setOnLongClickListener(longClickListener2);
                }
                if (touchListener!=null) {
                    holder.imageLayout.setOnTouchListener(touchListener);
                    holder.imageView.setOnTouchListener(touchListener);
                }
                holder.imageView.setVisibility(View.VISIBLE);
                holder.imageLayout.setVisibility(View.VISIBLE);

            }
        } else {
            imageLayoutExtraWidth = 0;
        }
        // The alarm overlay is used only for unread groups. Read items and non-groups unregister
        // it, zero its pivot and rotation on a 0 result, and hide it.
        if (holder.alarmAnimationImage != null) {
            if (isRead || !isGroup) {
                int res = IconAnimations.registerTarget(111, holder.alarmAnimationImage,false, "markInListAlarm", host);
                if (res == 0) {
                    holder.alarmAnimationImage.setPivotX(0);
                    holder.alarmAnimationImage.setPivotY(0);
                    holder.alarmAnimationImage.setRotation(0);
                }
                holder.alarmAnimationImage.setVisibility(View.GONE);
            }  else {
                holder.alarmAnimationImage.setOnClickListener(primaryListener);
                // Only a presence code of exactly 1 shows the overlay. A non-negative registration
                // result makes it visible; a positive result also reloads its drawable and
                // repositions it over the icon.
                if (alarmValue == 1) {
                    int res = IconAnimations.registerTarget(111, holder.alarmAnimationImage, true,
                            "markInListAlarm",
                            host);
                    if (res >= 0) {
                        if (res > 0) {
                            // The scale goes into the drawable name through %s; for a group, 3f
                            // formats as 3.0, giving the name with scale=3.0f.
                            String name = String.format(SET_ALARM_ICON_FORMAT, isGroup ? 3f : 2.625f);
                            holder.alarmAnimationImage.setImageDrawable(ResourceUtils.loadDrawable(name));
                            alignOverlay(holder.alarmAnimationImage, holder.imageView);
                        }
                        holder.alarmAnimationImage.setVisibility(View.VISIBLE);
                    }
                } else {
                    int res = IconAnimations.registerTarget(111, holder.alarmAnimationImage, false, "markInListAlarm",host);
                    if (res == 0) {
                        holder.alarmAnimationImage.setPivotX(0);
                        holder.alarmAnimationImage.setPivotY(0);
                        holder.alarmAnimationImage.setRotation(0);
                    }
                    holder.alarmAnimationImage.setVisibility(View.GONE);
                }
                if (longClickListener!=null) {
                    holder.alarmAnimationImage.setOnLongClickListener(longClickListener2);
                }
                if (touchListener!=null) {
                    holder.alarmAnimationImage.setOnTouchListener(touchListener);
                }
            }
        }
        // Secondary text size, shared by the date and reminder text styling below.
        float scale = FontSettings.getSecondaryTextSize();

        // Exactly one of the two date views can be visible. The unused one is always set to GONE,
        // and the used one shows the timestamp only for unread non-groups.
        if (useBottomDate) {
            if (holder.dateBottomText != null) {
                if (! isRead) {
                    holder.dateBottomText.setOnClickListener(primaryListener);
                    if (!isGroup) {
                        TextSizeHelper.applyTextStyleRecursive(holder.dateBottomText,context,scale);

                        holder.dateBottomText.setText(item.getTimestampText());

                        if (isApi21OrLater && AppLog.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                            holder.dateBottomText.setElegantTextHeight(true);
                        }
                        holder.dateBottomText.setVisibility(View.VISIBLE);
                    } else {
                        holder.dateBottomText.setVisibility(View.GONE);
                    }
                } else {
                    holder.dateBottomText.setVisibility(View.GONE);
                }
            }
            if (holder.dateTopText != null) {
                holder.dateTopText.setVisibility(View.GONE);
            }
        } else {
            if (holder.dateTopText != null) {
                if (! isRead) {
                    holder.dateTopText.setOnClickListener(primaryListener);
                    if (!isGroup) {

                        TextSizeHelper.applyTextStyleRecursive(holder.dateTopText,context,scale);

                        holder.dateTopText.setText(item.getTimestampText());
                        if (isApi21OrLater && AppLog.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                            holder.dateTopText.setElegantTextHeight(true);
                        }

                        holder.dateTopText.setVisibility(View.VISIBLE);
                    } else {
                        holder.dateTopText.setVisibility(View.GONE);
                    }
                } else {
                    holder.dateTopText.setVisibility(View.GONE);
                }
            }
            if (holder.dateBottomText != null) {
                holder.dateBottomText.setVisibility(View.GONE);
            }
        }

        // Records whether the main text ended up visible, so that the baseline centring step below
        // knows which lines to include.
        boolean textIsVisible = false;
        if (holder.textView != null) {
            if (! isRead) {
                TextSizeHelper.applyFontRecursive(holder.textView,context);
                TextSizeHelper.applyTextSize(holder.textView, FontSettings.getMainTextSize());
                // Private items use white text and the others black; the element line below uses
                // white or grey on the same rule.
                holder.textView.setTextColor(item.isPrivate? Color.parseColor("#FFFFFF"):Color.parseColor("#000000"));
                holder.textView.setTypeface(holder.textView.getTypeface(),Typeface.BOLD);
                holder.textView.setSingleLine(true);
                holder.textView.setEllipsize(TextUtils.TruncateAt.END);
                // The preview is built for a width of 1.1 times the main text size in pixels,
                // using the view's current text size and Paint, so that it matches the ellipsized
                // single line.
                float px = TextSizeHelper.toPixels(FontSettings.getMainTextSize(),context);
                float maxPreviewTextWidth = px*1.1F;
                CharSequence t = item.buildPreview(maxPreviewTextWidth, holder.textView.getTextSize(), holder.textView.getPaint());
                holder.textView.setText(t);
                holder.textView.setOnClickListener(primaryListener);
                if (longClickListener!=null) {
                    holder.textView.setOnLongClickListener(longClickListener2);
                }
                if (touchListener!=null) {
                    holder.textView.setOnTouchListener(touchListener);
                }
                if (isApi21OrLater && AppLog.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                    holder.textView.setElegantTextHeight(true);
                }
                holder.textView.setVisibility(View.VISIBLE);
                textIsVisible = true;
            } else {
                holder.textView.setVisibility(View.GONE);
            }
        }
        boolean elementIsVisible = false;
        if (holder.elementTextView != null) {
            if (! isRead) {
                holder.elementTextView.setOnClickListener(primaryListener);
                TextSizeHelper.applyFontRecursive(holder.elementTextView,context);
                TextSizeHelper.applyTextSize(holder.elementTextView, FontSettings.getSecondaryTextSize());
                holder.elementTextView.setTextColor(item.isPrivate? Color.parseColor("#FFFFFF"):Color.parseColor("#767676"));
                holder.elementTextView.setEllipsize(TextUtils.TruncateAt.END);
                // The path text is set only when the item has an element; otherwise the view keeps
                // whatever text it held before.
                if (item.element!=null) {
                    String t = item.getPathText();
                    holder.elementTextView.setText(t);
                }
                holder.elementTextView.setOnClickListener(primaryListener);
                if (longClickListener!=null) {
                    holder.elementTextView.setOnLongClickListener(longClickListener2);
                }
                if (touchListener!=null) {
                    holder.elementTextView.setOnTouchListener(touchListener);
                }
                if (isApi21OrLater && AppLog.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                    holder.elementTextView.setElegantTextHeight(true);
                }
                holder.elementTextView.setVisibility(View.VISIBLE);
                elementIsVisible = true;
            } else {
                holder.elementTextView.setVisibility(View.GONE);
            }
        }
        // The reminder row shows only for unread non-groups whose presence code is 0 or more. The
        // image and text inside it are filled only in that case, and the layout is hidden
        // otherwise.
        boolean isReminderVisible = false;
        if (holder.reminderLayout != null) {
            if (! isRead) {
                holder.reminderLayout.setOnClickListener(primaryListener);
                if (isGroup) {
                    holder.reminderLayout.setVisibility(View.GONE);
                } else {
                    boolean needReminder = alarmIsSet;
                    if (needReminder) {
                        if (holder.reminderImage!=null) {
                            String tmpline = "$user_image;@drawable;vmg_empty_scale=2.5f;vmg_clock_color";
                            holder.reminderImage.setImageDrawable(ResourceUtils.loadDrawable(tmpline));
                            if (longClickListener!=null) {
                                holder.reminderImage.setOnLongClickListener(longClickListener2);
                            }
                            if (touchListener!=null) {
                                holder.reminderImage.setOnTouchListener(touchListener);
                            }
                        }
                        if (holder.reminderText!=null) {

                            TextSizeHelper.applyTextStyleRecursive(holder.reminderText,context,scale);
                            holder.reminderText.setText(item.getReminderText());
                            if (longClickListener!=null) {
                                holder.reminderText.setOnLongClickListener(longClickListener2);
                            }
                            if (touchListener!=null) {
                                holder.reminderText.setOnTouchListener(touchListener);
                            }
                            if (isApi21OrLater && AppLog.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                                holder.reminderText.setElegantTextHeight(true);
                            }
                        }
                    }
                    // The visibility result feeds the centring step, which then includes
                    // reminderText as a third line.
                    holder.reminderLayout.setVisibility(needReminder ? View.VISIBLE : View.GONE);
                    isReminderVisible = needReminder;
                }
                if (longClickListener!=null) {
                    holder.reminderLayout.setOnLongClickListener(longClickListener2);
                }
                if (touchListener!=null) {
                    holder.reminderLayout.setOnTouchListener(touchListener);
                }
            } else {
                holder.reminderLayout.setVisibility(View.GONE);
            }
        }
        // The menu button is INVISIBLE, not GONE, for private groups, so it still takes up its
        // space and the row layout does not shift.
        if (holder.menuButton!=null) {
            if (isRead) {
                holder.menuButton.setVisibility(View.GONE);
            } else {
                holder.menuButton.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_message_menu"));
                holder.menuButton.setTag(item);
                holder.menuButton.setOnClickListener(clickListener);
                boolean hidden = item.isGroup && item.isPrivate;
                holder.menuButton.setVisibility(hidden ? View.INVISIBLE :  View.VISIBLE);
            }
        }
        // The menu button layout is touched only when a click listener exists; otherwise it keeps
        // its previous visibility and tag.
        if (clickListener!=null){
            if (holder.menuButtonLayout!=null) {
                holder.menuButtonLayout.setVisibility(isRead ? View.GONE : View.VISIBLE);
                holder.menuButtonLayout.setTag(item);
                holder.menuButtonLayout.setOnClickListener(clickListener);
            }
        }
        // The total layout gets the font, the primary click and the background in every case, read
        // items included.
        if (holder.totalLayout != null) {
            TextSizeHelper.applyFontRecursive(holder.totalLayout,context);
            holder.totalLayout.setOnClickListener(primaryListener);
            holder.totalLayout.setBackgroundColor(bClr);
        }

        if (holder.bottomLineLayout != null) {
            if (isRead) {
                holder.bottomLineLayout.setVisibility(View.GONE);
            } else {
                // The separator is drawn only for non-private items that are not last. A group
                // also needs the next item to be a group. With count 5, position 4 is hidden as
                // the last row; group rows at position 2 followed by a non-group are hidden too.
                boolean needShow = (! item.isPrivate) && position != count - 1;
                if (needShow) {
                    if (isGroup && position < count - 1) { // a group keeps the line only before another group
                        // position < count - 1 holds here, so get(position + 1) stays in range for
                        // the list whose size was passed as count.
                        SearchResultItem itemNext = items.get(position + 1);
                        if (itemNext != null) {
                            needShow &= itemNext.isGroup;
                        }
                    }
                }
                // The indent is the icon width plus 5dp. With a 52px icon and 5dp equal to 10px,
                // imageLayoutExtraWidth is 62 and the padding is 72px.
                int imageLayoutWidth = imageLayoutExtraWidth + TextSizeHelper.dpToPx(5, context);
                holder.bottomLineLayout.setPadding(imageLayoutWidth, 0, 0, 0); // left, top, right, bottom
                // INVISIBLE keeps the separator's height when it is not drawn, so rows keep the
                // same height whether or not they show a line.
                holder.bottomLineLayout.setVisibility(needShow ? View.VISIBLE : View.INVISIBLE);
                if (needShow) {
                    if (holder.bottomLineTopColor != null) {
                        holder.bottomLineTopColor.setBackgroundColor(Color.parseColor(isGroup ? "#F3F4F7" : "#DEE5EB"));
                    }
                    if (holder.bottomLineBottomColor != null) {
                        holder.bottomLineBottomColor.setBackgroundColor(Color.parseColor(isGroup ? "#F3F4F7" : "#D3D7DD"));
                    }
                }
            }
        }

        if (holder.elementScrollView != null) {
            holder.elementScrollView.setVisibility(isRead ? View.GONE : View.VISIBLE);
            holder.elementScrollView.setOnClickListener(primaryListener);
        }
        // shift the visible text lines so that they sit vertically centered by their baselines
        if (isApi21OrLater && AppLog.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP) && ((ViewGroup)holder.allTextParentLayout)!=null) {
            ArrayList<TextView> textViews = new ArrayList<TextView>();
            if (textIsVisible) {
                textViews.add(holder.textView);
            }
            if (elementIsVisible) {
                textViews.add(holder.elementTextView);
            }
            if (isReminderVisible) {
                textViews.add(holder.reminderText);
            }

            int n = textViews.size();
            if (n > 0) {
                int[] baseLines = new int[n];

                int[] lowerProtrusions = new int[n];

                int maxWidth = 0;
                // The available width is the activity width when the context is an Activity.
                // Otherwise it is 0, and the text views are measured with an AT_MOST 0 width.
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    maxWidth = DisplayUtils.getActivitySize(activity).x;
                }
                int sumProtrusions = 0;
                for (int i = 0; i < n; i++) {
                    TextView tw = textViews.get(i);
                    tw.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                    int height = tw.getMeasuredHeight();
                    baseLines[i] = tw.getBaseline();

                    // lowerProtrusions holds the part of each line below its baseline.
                    // sumProtrusions adds baseline minus that part; for height 40 and baseline 30,
                    // the part below is 10 and the sum grows by 20.
                    lowerProtrusions[i] = (height - baseLines[i]);
                    sumProtrusions += height - 2 * lowerProtrusions[i];
                }

                RelativeLayout parent = (RelativeLayout) holder.allTextParentLayout;
                parent.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The parent's measured height is capped at the screen height. remainToGain is the
                // vertical space left after the lines' above-baseline spans.
                int actualHeight = Math.min(parent.getMeasuredHeight(), ResourceUtils.getScreenSize().height);
                int remainToGain = actualHeight - sumProtrusions;

                // Single line, example: height 40, baseline 30, parent 60. lowerProtrusions is 10
                // and the sum is 20, so remainToGain is 40 and the line's parent moves down by 0.5
                // times (40 - 20), which is 10px.
                if (textViews.size()==1) {
                    float translation = 0.5F * (remainToGain - 2 * lowerProtrusions[0]);
                    View tw1Parent = (View) textViews.get(0).getParent();
                    tw1Parent.setTranslationY(translation);
                } else if (textViews.size()==2) {
                    int baseLineUpper = lowerProtrusions[0];
                    int baseLineLower = lowerProtrusions[1];
                    int baseLineBoth = baseLineUpper + baseLineLower;
                    int better = baseLineBoth * 3/4;
                    if (better < baseLineUpper) {
                        better = baseLineUpper;
                    }
                    // The second and third lines are moved through their grandparent and the first
                    // through its parent, so this step depends on the row layout's nesting.
                    View tw2Parent = (View) textViews.get(1).getParent().getParent();
                    int offset = better - baseLineBoth;
                    tw2Parent.setTranslationY(offset);
                    remainToGain -= better;
                    float translation = 0.5F * remainToGain - 1 * lowerProtrusions[0];
                    View tw1Parent = (View) textViews.get(0).getParent();
                    tw1Parent.setTranslationY(translation);
                } else if  (textViews.size()==3) {
                    int baseLineUpper = lowerProtrusions[0];
                    int baseLineMiddle = baseLineUpper + lowerProtrusions[1];
                    int baseLineLower = lowerProtrusions[1] + lowerProtrusions[2];

                    int better = Math.max(baseLineMiddle, baseLineLower) * 3/4;

                    View tw2Parent = (View) textViews.get(1).getParent().getParent();
                    int offset2 = better - baseLineMiddle;
                    tw2Parent.setTranslationY(offset2);

                    View tw3Parent = (View) textViews.get(2).getParent().getParent();
                    int offset3 = better - baseLineLower;
                    tw3Parent.setTranslationY(offset3);

                    remainToGain -= 2 * better;
                    float translation = 0.5F * remainToGain - 1 * lowerProtrusions[0];
                    View tw1Parent = (View) textViews.get(0).getParent();
                    tw1Parent.setTranslationY(translation);
                }
            }
        }

        Log2.info("MLAFVFM","fillViewForMark<");
    }

    /**
     * Callback that receives the SearchResultItem of the row that was tapped; getView calls it
     * from its own click listeners.
     */
    public static interface MarkActionListener {
        public void onMarkSelected(SearchResultItem item);
    }
    /**
     * Returns an empty string for a null element and the element's display name otherwise.
     */
    public static String contentToString(Element contact) {
        if (contact== null) return "";
        else return contact.getDisplayName();
    }
    /**
     * Cache of one row's child views, filled once by createViewHolder and stored as the row's tag.
     * Any field is null when the inflated layout has no view with that id.
     */
    public static final class MarkViewHolder {
        ImageView imageView;
        ImageView favoriteImage;
        ImageView flagImage;
        ImageView alarmImage;
        ImageView reminderImage;
        ImageView alarmAnimationImage;
        LinearLayout actionTextLayout;
        TextView actionTextView;

        LinearLayout reminderLayout;
        TextView dateTopText;
        TextView dateBottomText;
        TextView reminderText;
        HorizontalScrollView elementScrollView;

        TextView textView;
        TextView elementTextView;
        ImageView menuButton;
        RelativeLayout menuButtonLayout;
        LinearLayout totalLayout;
        LinearLayout contentLayout;
        RelativeLayout imageLayout;
        LinearLayout bottomLineLayout;
        ImageView bottomLineTopColor;
        ImageView bottomLineBottomColor;
        RelativeLayout allTextParentLayout;
    }
    /**
     * Returns null for a null row. Otherwise it looks up every child view by id, once per inflated
     * row, so that reused rows skip the findViewById calls.
     */
    public static MarkViewHolder createViewHolder(View row) {
        if (row== null) return null;
        else {
            MarkViewHolder holder = new MarkViewHolder();
            holder.actionTextLayout = (LinearLayout) row.findViewById(R.id.oneMarkActionTextLayout);
            holder.actionTextView = (TextView) row.findViewById(R.id.oneMarkActionTextView);

            holder.dateTopText = (TextView) row.findViewById(R.id.oneMarkDateModTextTop);
            holder.dateBottomText = (TextView) row.findViewById(R.id.oneMarkDateModTextBottom);
            holder.reminderText = (TextView) row.findViewById(R.id.oneMarkReminderText);

            holder.imageView = (ImageView) row.findViewById(R.id.oneMarkImageView);
            holder.favoriteImage = (ImageView) row.findViewById(R.id.oneMarkFavoriteImg);
            holder.flagImage = (ImageView) row.findViewById(R.id.oneMarkFlagImg);
            holder.alarmImage = (ImageView) row.findViewById(R.id.oneMarkAlarmImg);
            holder.alarmAnimationImage = (ImageView) row.findViewById(R.id.oneMarkAlarmAnimationImage);
            holder.reminderImage = (ImageView) row.findViewById(R.id.oneMarkReminderImg);
            holder.reminderLayout = (LinearLayout) row.findViewById(R.id.oneMarkReminderLayout);
            holder.textView = (TextView) row.findViewById(R.id.oneMarkTextView);
            holder.elementTextView = (TextView) row.findViewById(R.id.oneMarkElementTextView);
            holder.menuButtonLayout = (RelativeLayout) row.findViewById(R.id.oneMarkMenuBtnLayout);
            holder.menuButton = (ImageView) row.findViewById(R.id.oneMarkMenuBtn);
            holder.totalLayout = (LinearLayout) row.findViewById(R.id.oneMarkTotalLayout);
            holder.contentLayout = (LinearLayout) row.findViewById(R.id.oneMarkContentLayout);
            holder.imageLayout = (RelativeLayout) row.findViewById(R.id.oneMarkImageRelativeLay);
            holder.elementScrollView = (HorizontalScrollView) row.findViewById(R.id.oneMarkElementScrollView);
            holder.bottomLineLayout = (LinearLayout) row.findViewById(R.id.oneMarkBottomLineLayout);
            holder.bottomLineTopColor = (ImageView) row.findViewById(R.id.oneMarkBottomLineTopColor);
            holder.bottomLineBottomColor = (ImageView) row.findViewById(R.id.oneMarkBottomLineBottomColor);
            holder.allTextParentLayout = (RelativeLayout) row.findViewById(R.id.oneMarkAllTextParentLayout);

            return holder;
        }
    }

    /**
     * Format for the overlay drawable name; the %s is filled with a float scale.
     */
    private static final String SET_ALARM_ICON_FORMAT = "@drawable;vmg_clock_color_scale=%sf";
    /**
     * Places the overlay centred horizontally over the base, with its bottom flush with the base's
     * bottom. A 60x60 base and a 20x24 overlay give a left margin of 20 and a top margin of 36.
     * The overlay's layout params must be RelativeLayout params, or the cast fails.
     */
    public static void alignOverlay(ImageView ov, ImageView base) {
        if (ov!= null && base != null) {
            base.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int h1 = base.getMeasuredHeight();
            int w1 = base.getMeasuredWidth();
            ov.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int h2 = ov.getMeasuredHeight();
            int w2 = ov.getMeasuredWidth();
            int dx = (w1 - w2)/2;
            RelativeLayout.LayoutParams par2 = (RelativeLayout.LayoutParams) ov.getLayoutParams();
            par2.setMargins(dx, h1 - h2, 0, 0);
            ov.setLayoutParams(par2);
        }
    }

    /**
     * Makes the image layout a square whose side covers the image's diagonal and returns that
     * side. A 30x40 image has a diagonal of 50, so size is 26 and the square is 52x52. It returns
     * 0 when either view is null.
     */
    public static int sizeImageLayout(Context context, RelativeLayout imageLayout, ImageView imageView) {
        if (imageLayout != null && imageView != null) {
            ViewGroup.LayoutParams params2 = imageLayout.getLayoutParams();
            imageView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int h = imageView.getMeasuredHeight();
            int w = imageView.getMeasuredWidth();
            float margin = TextSizeHelper.dpToPx(5f,context);
            // the layout is a square wide enough to hold the image's diagonal
            int korner = (int) Math.sqrt(h * h + w * w);
            int size = (int) (0.5*korner) + 1;
            params2.height = 2*size;
            params2.width = params2.height;
            imageLayout.setLayoutParams(params2);
            return 2*size;
        } else {
            return 0;
        }
    }

    /**
     * False tells ListView not to assume that every row is enabled, so it asks per position;
     * isEnabled is inherited and returns true.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final SearchResultItem item = (SearchResultItem) this.getItem(position);
        if (item==null) return convertView;
        View row = convertView;
        MarkViewHolder holder = null;
        if (row == null) {
            LayoutInflater inflater= BaseActivity.getInflater(this.context);
            row = inflater.inflate(R.layout.one_mark_row_layout, parent, false);
            holder = createViewHolder(row);
            row.setTag(holder);
        } else {
            holder = (MarkViewHolder) row.getTag();
        }

        // Both wrappers are created on every bind and capture this position's item, so a recycled
        // row always reports its current item. They check the adapter's listener fields when
        // clicked, not when they are created.
        View.OnClickListener primaryOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (primaryListener != null) {
                    primaryListener.onMarkSelected(item);
                }
            }
        };
        View.OnClickListener secondaryOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (secondaryListener!= null) {
                    secondaryListener.onMarkSelected(item);
                }
            }
        };
         // Passes the wrapped listeners in place of the raw MarkActionListeners and the list's
         // size as the count used for the separator rule.
         fillViewForMark(
                 this.context,
                 item,
                 holder,
                 position,
                 this.getCount(),
                 this.items,
                 primaryOnClickListener,
                 secondaryOnClickListener,
                 this.touchListener,
                 this.dragListener,
                 this.longClickListener,
                 this.clickListener,
                 this.host,
                 this.useBottomDate,
                 isApi21OrLater());

        return row;
    }
}
