/*
 * Sizes and styles the views of a menu row, and of paired icons or labels, in pixels taken from a
 * shared set of static dimensions. Each row and icon entry point calls initDimensions first, which
 * fills each dimension once from a fixed dp value and keeps it for the process. The four applyRow
 * variants only choose defaults and forward to applyRowLayout. applyRowLayout places a badge-sized
 * middle icon and a main icon, gives the text its weight, padding and bold single-line style, and
 * chooses between a divider line and top padding for the row content.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.filemenu.FontSettings;

public class LayoutHelper {
    /**
     * Each dimension is in pixels, and -1 means not computed yet. initDimensions fills only the
     * fields that are still negative, so a non-negative value assigned before the first layout
     * call is kept.
     */
    public static int iconMargin = -1;
    public static int smallPadding = -1;
    public static int iconSize = -1;
    public static int badgeSize = -1;
    public static int badgeBottomMargin = -1;
    public static int textEndPadding = -1;
    public static int rowPadding = -1;
    public static int dividerHeight = -1;

    /**
     * Plain row with no button layout, more icon, corner icon or checkbox, and without forced top
     * padding; it forwards through applyRowFull.
     */
    public static void applyRow(LinearLayout line, LinearLayout content, ImageView icon, ImageView middleIcon, TextView text, Context context, boolean showDivider, boolean halfTopPadding, boolean halfBottomPadding) {
        applyRowFull(line, content, icon, middleIcon, text, null, null, null, context, showDivider, halfTopPadding, halfBottomPadding, false);
    }

    /**
     * Icon offset is 0, and noSpacing and smallMiddleIcon are both true. The middle icon is
     * therefore half a badge and sits at iconMargin with no extra shift.
     */
    public static void applyRowCompact(LinearLayout line, LinearLayout content, ImageView icon, ImageView middleIcon, TextView text, Context context, boolean showDivider, boolean halfTopPadding, boolean halfBottomPadding, boolean forceTopPadding) {
        applyRowLayout(line, content, icon, middleIcon, text, null, null, null,
                context, showDivider, halfTopPadding, halfBottomPadding, forceTopPadding, 0, true, true, null);
    }

    /**
     * Standard spacing: icon offset 0 and a full-size middle icon shifted by iconSize - badgeSize.
     * No checkbox.
     */
    public static void applyRowFull(LinearLayout line, LinearLayout content, ImageView icon, ImageView middleIcon, TextView text, LinearLayout btnLayout, ImageView moreIcon, ImageView cornerIcon, Context context, boolean showDivider, boolean halfTopPadding, boolean halfBottomPadding, boolean forceTopPadding) {
        applyRowLayout(line, content, icon, middleIcon, text, btnLayout, moreIcon, cornerIcon,
                context, showDivider, halfTopPadding, halfBottomPadding, forceTopPadding, 0, false, false, null);
    }

    public static void applyRowCustomSpacing(LinearLayout line, LinearLayout content, ImageView icon, ImageView middleIcon, TextView text, LinearLayout btnLayout, ImageView moreIcon, ImageView cornerIcon, Context context, boolean showDivider, boolean halfTopPadding, boolean halfBottomPadding, boolean forceTopPadding, int iconOffset, boolean noSpacing, boolean smallMiddleIcon) {
        applyRowLayout(line, content, icon, middleIcon, text, btnLayout, moreIcon, cornerIcon,
                context, showDivider, halfTopPadding, halfBottomPadding, forceTopPadding, iconOffset, noSpacing, smallMiddleIcon, null);
    }

    /**
     * Any view argument may be null, and its step is then skipped. Dimensions are read only after
     * initDimensions has run.
     */
    public static void applyRowLayout(LinearLayout line, LinearLayout content, ImageView icon, ImageView middleIcon, TextView text, LinearLayout btnLayout, ImageView moreIcon, ImageView cornerIcon, Context context, boolean showDivider, boolean halfTopPadding, boolean halfBottomPadding, boolean forceTopPadding, int iconOffset, boolean noSpacing, boolean smallMiddleIcon, CheckBox checkbox) {
        int middleIconSize;
        boolean middleIconVisible;
        initDimensions(context);

        // Top padding keeps the rounding remainder, while bottom padding takes the rounded-down
        // half. With rowPadding 31, halfPadding is 15, a half top padding is 16 and a half bottom
        // padding is 15.
        int halfPadding = rowPadding / 2;
        int topPadding = rowPadding;
        if (halfTopPadding) {
            topPadding -= halfPadding;
        }
        int bottomPadding = rowPadding;
        if (halfBottomPadding) {
            bottomPadding = halfPadding;
        }

        // Setup middle icon
        if (middleIcon != null) {
            if (smallMiddleIcon) {
                middleIconSize = badgeSize / 2;
            } else {
                middleIconSize = badgeSize;
            }

            ViewGroup.MarginLayoutParams mlp = new LinearLayout.LayoutParams(middleIconSize, middleIconSize);
            int middleLeftMargin = iconMargin;
            // Without noSpacing the middle icon is pushed along by the difference between icon and
            // badge. For example, iconMargin 20 + iconSize 40 - badgeSize 25 gives 35 px.
            if (!noSpacing) {
                middleLeftMargin += iconSize - badgeSize;
            }
            mlp.setMargins(middleLeftMargin, 0, 0, badgeBottomMargin);
            // Visibility is read as the caller left it. A hidden middle icon still gets its layout
            // params, but the main icon then keeps its normal margin.
            middleIconVisible = middleIcon.getVisibility() == View.VISIBLE;
            middleIcon.setLayoutParams(mlp);
        } else {
            middleIconVisible = false;
        }

        // Setup first icon
        if (icon != null) {
            ViewGroup.MarginLayoutParams lp2 = new LinearLayout.LayoutParams(iconSize, iconSize);
            int iconLeftMargin;
            int iconRightMargin = smallPadding + iconOffset;
            // With a visible middle icon the main icon gets a negative start margin. With
            // badgeSize 25, iconMargin 20, smallPadding 10 and iconOffset 0, it is -25 - 20 + 5 =
            // -40 px.
            if (middleIconVisible) {
                iconLeftMargin = (-badgeSize - iconMargin) + (iconRightMargin / 2);
            } else {
                iconLeftMargin = iconMargin;
            }
            lp2.setMargins(iconLeftMargin, 0, iconRightMargin, 0);
            icon.setLayoutParams(lp2);
        }

        // Setup text
        if (text != null) {
            boolean hasLeftIcon;

            // A visible more icon takes precedence over a visible checkbox. Either one clears the
            // text padding and counts as a left icon, which drops the textEndPadding gap below.
            if (moreIcon != null && moreIcon.getVisibility() == View.VISIBLE) {
                hasLeftIcon = true;
                moreIcon.setPadding(smallPadding, 0, 0, 0);
                text.setPadding(0, 0, 0, 0);
            } else if (checkbox != null && checkbox.getVisibility() == View.VISIBLE) {
                hasLeftIcon = true;
                checkbox.setPadding(smallPadding, 0, smallPadding, 0);
                text.setPadding(0, 0, 0, 0);
            } else {
                hasLeftIcon = false;
            }

            LinearLayout.LayoutParams lpTextBtn;
            LinearLayout.LayoutParams lpStartStartHW;

            if (btnLayout != null) {
                // -1 is MATCH_PARENT, so with weight 1 the button layout takes the width left over
                // by the row's other children.
                lpTextBtn = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(-1, -1));
                lpTextBtn.weight = 1.0f;

                // Setup corner icon
                if (cornerIcon == null || cornerIcon.getVisibility() != View.VISIBLE) {
                    if (hasLeftIcon) {
                        btnLayout.setPadding(0, 0, 0, 0);
                    } else {
                        btnLayout.setPadding(0, 0, textEndPadding, 0);
                    }

                } else if (!cornerIcon.hasOnClickListeners()) {
                    cornerIcon.setPadding(smallPadding, cornerIcon.getPaddingTop(), smallPadding, cornerIcon.getPaddingBottom());
                }

                btnLayout.setLayoutParams(lpTextBtn);
                btnLayout.setVisibility(View.VISIBLE);

                // Beside a more icon or checkbox, the text wraps its content (-2 is WRAP_CONTENT)
                // and takes no weight.
                if (hasLeftIcon) {
                    lpStartStartHW = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(-2, -2));
                    lpStartStartHW.weight = 0.0f;
                    text.setLayoutParams(lpStartStartHW);
                }

            } else {
                if (cornerIcon == null || cornerIcon.getVisibility() != View.VISIBLE) {
                    if (!hasLeftIcon) {
                        text.setPadding(0, 0, textEndPadding, 0);
                    }

                } else if (!cornerIcon.hasOnClickListeners()) {
                    cornerIcon.setPadding(smallPadding, cornerIcon.getPaddingTop(), smallPadding, cornerIcon.getPaddingBottom());
                }

                lpTextBtn = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(-1, -2));
                lpTextBtn.weight = 1.0f;
                text.setLayoutParams(lpTextBtn);
            }

            text.setTextColor(Color.parseColor("#FFFFFF"));
            TextSizeHelper.applyTextStyle(text, context);
            // Style 1 is Typeface.BOLD, applied on top of the typeface set by applyTextStyle. The
            // size then comes from FontSettings, and long text is cut to one line ending in an
            // ellipsis.
            text.setTypeface(text.getTypeface(), 1);
            TextSizeHelper.applyTextSize(text, FontSettings.getTextSize());
            text.setSingleLine(true);
            text.setEllipsize(TextUtils.TruncateAt.END);
        }

        // Setup divider line
        boolean skipTopPadding;
        if (line != null) {
            // A shown divider carries the top spacing as its own bottom margin. The content's top
            // padding is dropped so the spacing is not doubled.
            if (showDivider) {
                skipTopPadding = true;
                ViewGroup.MarginLayoutParams mlp = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(-1, dividerHeight));
                mlp.setMargins(0, 0, 0, topPadding);
                line.setBackgroundColor(Color.parseColor("#9ba8bf"));
                line.setLayoutParams(mlp);
            } else {
                skipTopPadding = false;
            }

            // 0 and 8 are View.VISIBLE and View.GONE, so the line takes no space unless it is a
            // divider.
            int visibility = skipTopPadding ? 0 : 8;
            line.setVisibility(visibility);
        } else {
            skipTopPadding = false;
        }
        // forceTopPadding zeroes the content's top padding even without a divider. Bottom padding
        // is applied in every case.
        if (forceTopPadding) {
            skipTopPadding = true;
        }
        if (content != null) {
            content.setPadding(0, skipTopPadding ? 0 : topPadding, 0, bottomPadding);
        }
    }

    /**
     * Lines two labels up as one block as wide as the wider of them (at most the container's inner width): the
     * narrower label gets the difference as its end margin.
     */
    public static void alignLabels(LinearLayout container, TextView first, TextView second) {
        // If either label is null, nothing changes. Example: label widths 120 and 80 in a
        // container 100 px wide inside its padding give width 100, so the end margins are 0 and
        // 20.
        if (first == null || second == null) return;
        int firstWidth = labelWidth(first);
        int secondWidth = labelWidth(second);
        int width = Math.max(firstWidth, secondWidth);
        // A container that has not been laid out yet reports width 0, and the wider label's width
        // is then used uncapped.
        if (container != null && container.getWidth() > 0) {
            width = Math.min(width, container.getWidth() - container.getPaddingLeft() - container.getPaddingRight());
        }
        // Clamped at 0 because the cap can make width smaller than a label's own width.
        setEndMargin(first, Math.max(0, width - firstWidth));
        setEndMargin(second, Math.max(0, width - secondWidth));
    }

    // the width the label's text needs on one line, with its paddings (0 when it is not shown)
    private static int labelWidth(TextView label) {
        if (label.getVisibility() == View.GONE) return 0;
        CharSequence text = label.getText();
        float textWidth = text == null ? 0f : label.getPaint().measureText(text, 0, text.length());
        return (int) Math.ceil(textWidth) + label.getPaddingLeft() + label.getPaddingRight();
    }

    private static void setEndMargin(View view, int margin) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Views whose layout params have no margins are left untouched. Otherwise the start, top
        // and bottom margins are reset to 0 along with the end margin.
        if (!(lp instanceof ViewGroup.MarginLayoutParams)) return;
        ((ViewGroup.MarginLayoutParams) lp).setMargins(0, 0, margin, 0);
        view.setLayoutParams(lp);
    }

    /**
     * Each field is converted with the context of the first call that finds it negative. Later
     * calls, with any context, reuse the stored pixels.
     */
    public static void initDimensions(Context context) {
        if (iconMargin < 0) {
            iconMargin = TextSizeHelper.dpToPx(10.0f, context);
        }
        if (smallPadding < 0) {
            smallPadding = TextSizeHelper.dpToPx(5.0f, context);
        }
        if (iconSize < 0) {
            iconSize = TextSizeHelper.dpToPx(20.0f, context);
        }
        if (badgeSize < 0) {
            badgeSize = TextSizeHelper.dpToPx(12.5f, context);
        }
        if (badgeBottomMargin < 0) {
            badgeBottomMargin = TextSizeHelper.dpToPx(2.1f, context);
        }
        if (textEndPadding < 0) {
            textEndPadding = TextSizeHelper.dpToPx(25.0f, context);
        }
        if (rowPadding < 0) {
            rowPadding = TextSizeHelper.dpToPx(15.0f, context);
        }
        if (dividerHeight < 0) {
            dividerHeight = TextSizeHelper.dpToPx(1.0f, context);
        }
    }

    public static void layoutIcons(Context context, ImageView leftIcon, ImageView rightIcon, boolean smallRightIcon) {
        ViewGroup.MarginLayoutParams mlp;
        boolean rightIconVisible;
        int leftMargin;

        initDimensions(context);

        if (rightIcon != null) {
            // The small right icon is half a badge, with a start margin of three quarters of a
            // badge and a doubled bottom margin. For example, badgeSize 24 gives a 12 px icon at
            // 18 px.
            if (smallRightIcon) {
                mlp = new LinearLayout.LayoutParams(badgeSize / 2, badgeSize / 2);
                leftMargin = badgeSize * 3 / 4;
                mlp.setMargins(leftMargin, 0, 0, badgeBottomMargin * 2);
            } else {
                mlp = new LinearLayout.LayoutParams(badgeSize, badgeSize);
                // The full-size badge ends where the left icon's area ends: iconMargin + iconSize
                // - badgeSize.
                leftMargin = (iconMargin + iconSize) - badgeSize;
                mlp.setMargins(leftMargin, 0, 0, badgeBottomMargin);
            }

            if (rightIcon.getVisibility() == View.VISIBLE) {
                rightIconVisible = true;
            } else {
                rightIconVisible = false;
            }
            rightIcon.setLayoutParams(mlp);
        } else {
            rightIconVisible = false;
        }

        if (leftIcon != null) {
            mlp = new LinearLayout.LayoutParams(iconSize, iconSize);
            int leftMarginNew;
            int rightMargin;

            // A visible right icon gives the left icon a negative start margin: -iconMargin +
            // badgeSize/4 for the small badge (-14 with iconMargin 20 and badgeSize 24), or
            // -badgeSize - iconMargin + smallPadding/2 for the full one. The right margin is
            // smallPadding in every case.
            if (rightIconVisible) {
                if (smallRightIcon) {
                    leftMarginNew = (-iconMargin) + (badgeSize / 4);
                    rightMargin = smallPadding;
                } else {
                    leftMarginNew = (-badgeSize - iconMargin) + (smallPadding / 2);
                    rightMargin = smallPadding;
                }
            } else {
                leftMarginNew = iconMargin;
                rightMargin = smallPadding;
            }

            mlp.setMargins(leftMarginNew, 0, rightMargin, 0);
            leftIcon.setLayoutParams(mlp);
        }
    }
}
