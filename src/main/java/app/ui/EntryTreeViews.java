/*
 * Builds Android view rows for a tree of elements and lays them out in up to two vertical columns,
 * with an optional label splitter above and a toggle that shows or hides the second column.
 * buildEntriesWithToggle clears the target layout, adds the label, then passes each root node to
 * addEntryRows. addEntryRows appends one row per node in depth-first order and keeps one running
 * row count shared across all roots. Rows up to the limit go to the left column and later ones go
 * to the right. Every row part carries its element as a tag and uses one shared click listener,
 * and an optional map collects each element's icon view. A CancelCheck is polled between steps so
 * the caller can stop early.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import app.contacts.Element;
import app.contacts.ElementNode;
import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.R;

public class EntryTreeViews {
    /**
     * The scale appended to the icon spec string used by addEntryRows, getIconSpec and
     * measureIconWidth, so all three change together when it changes.
     */
    private static String iconScale = "1.2f";

    /**
     * Appends one row for elNode, then recurses into its children and returns the updated row
     * count. The row's column depends on the count after incrementing: with rowLimitViewColumns 3
     * and countEntiesRows 2 on entry, this row becomes number 3 and goes left, and the next row
     * becomes 4 and goes right. level is only passed on, incremented, to children and does not
     * affect layout.
     */
    public static int addEntryRows(LinearLayout layoutEntiesLeft,
                                   LinearLayout layoutEntiesRight,
                                   ElementNode elNode,
                                   int level,
                                   HashMap<Element, ImageView> imageElements,
                                   int countEntiesRows,
                                   BaseActivity act,
                                   float textSize,
                                   float textSizeNameDescription,
                             int sizeImageForColumnView,
                             int rowLimitViewColumns,
                              View.OnClickListener onClickListenerForRow,
                              CancelCheck cancelCheck) {

        // Each early return gives back the count unchanged, so a skipped node adds no row to the
        // caller's total.
        if (isCancelled(cancelCheck)) {
            return countEntiesRows;
        }

        if(layoutEntiesLeft == null && layoutEntiesRight == null)
        {
            return countEntiesRows;
        }

        if (isCancelled(cancelCheck)) {
            return countEntiesRows;
        }

        if (elNode == null) {
            return countEntiesRows;
        }

        if (isCancelled(cancelCheck)) {
            return countEntiesRows;
        }

// Строим DOM для списка
        LinearLayout innerLayout = new LinearLayout(act);
        innerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        innerLayout.setOrientation(LinearLayout.HORIZONTAL);
        innerLayout.setGravity(Gravity.CENTER_VERTICAL);

        // The 5dp value is used as the icon's horizontal padding and the row's vertical padding,
        // and the 1.5dp value as the icon's vertical padding.
        int iconPivotByAxisPx = TextSizeHelper.dpToPx(5.0f, act );
        int iconSpacingForVerticalPx = TextSizeHelper.dpToPx(1.5f,act);

        Element elem = elNode.getElement();
        LinearLayout eniteText = new LinearLayout(act);
        eniteText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        eniteText.setOrientation(LinearLayout.VERTICAL);
        eniteText.setGravity(Gravity.CENTER_VERTICAL);
        // One colour string is used for both texts, and Color.parseColor throws
        // IllegalArgumentException if it cannot parse it; nothing here catches that.
        String colorNodeText = Element.getColorHex(elem);
        String name = NameFormatter.getShortName(elem);
        NameFormatter.FormatResult detailedDesc = NameFormatter.describeDetailed(elem);
        TextView tvName = new TextView(act);
        TextSizeHelper.applyFontRecursive(tvName,act);
        TextSizeHelper.applyTextSize(tvName,textSize);
        tvName.setTextColor(Color.parseColor(colorNodeText));
        tvName.setText(name);
        // The link movement method makes links inside the name clickable, and they are drawn in a
        // fixed link colour.
        tvName.setMovementMethod(LinkMovementFactory.create(act));
        tvName.setLinkTextColor(Color.parseColor("#002880"));
        String description = detailedDesc.text;
        TextView tvDescription = new TextView(act);
        TextSizeHelper.applyFontRecursive(tvDescription,act);
        TextSizeHelper.applyTextSize(tvDescription,textSizeNameDescription);
        tvDescription.setTextColor(Color.parseColor(colorNodeText));
        tvDescription.setText(description);
        eniteText.addView(tvName);
        eniteText.addView(tvDescription);

        LinearLayout.LayoutParams ivIconParams = null;
        ImageView ivIcon = new ImageView(act);
        // The map is keyed by element, so if the same element appears twice the later icon view
        // replaces the earlier one.
        if(null != imageElements)
            imageElements.put(elem,ivIcon);
        // The drawable may be null; the size branch below checks for that, and setImageDrawable
        // then simply gets null.
        Drawable d = elem.resolveImage(null, "@drawable;vmg_empty_scale=" + EntryTreeViews.iconScale).drawable;
        ivIconParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The icon is resized only when there is no left column and a drawable exists. It is
        // scaled to 6/8 of its bitmap and a left margin pushes it so its right edge sits one pivot
        // from the column width. For example, a 48x48 bitmap with sizeImageForColumnView 60 and a
        // 10px pivot gives a 36x36 icon, a left margin of 60-36-10=14 and a right margin of 10.
        if(layoutEntiesLeft == null && null !=d)
        {
            Bitmap bmp = ResourceUtils.toBitmap(d,"",false);
            float heightImage = (float)bmp.getHeight();
            float widthImage = (float)bmp.getWidth()*6.0f/8.0f;
            ivIconParams.width = (int)widthImage;
            ivIconParams.height = (int)(heightImage*6.0f/8.0f);
            ivIconParams.setMargins((int)(sizeImageForColumnView -widthImage- iconPivotByAxisPx),0, iconPivotByAxisPx,0);
        }
        else
        {
            ivIcon.setPadding(iconPivotByAxisPx, 0, iconPivotByAxisPx, 0);
        }

        if (isCancelled(cancelCheck)) {
            return countEntiesRows;
        }

        // This keeps whichever horizontal padding was set above and only adds the vertical
        // spacing.
        ivIcon.setPadding(ivIcon.getPaddingLeft(), iconSpacingForVerticalPx, ivIcon.getPaddingRight(), iconSpacingForVerticalPx);
        ivIcon.setLayoutParams(ivIconParams);
        ivIcon.setImageDrawable(d);
        innerLayout.addView(ivIcon);
        innerLayout.addView(eniteText);

        // Every part of the row gets the element as its tag, so the shared listener can recover
        // the element from whichever view was tapped.
        ivIcon.setTag(elem);
        ivIcon.setOnClickListener(onClickListenerForRow);
        tvName.setTag(elem);
        tvName.setOnClickListener(onClickListenerForRow);
        tvDescription.setTag(elem);
        tvDescription.setOnClickListener(onClickListenerForRow);
        eniteText.setTag(elem);
        eniteText.setOnClickListener(onClickListenerForRow);
        innerLayout.setTag(elem);
        innerLayout.setOnClickListener(onClickListenerForRow);

        // Отступ сверху и снизу.
        innerLayout.setPadding(innerLayout.getPaddingLeft(), iconPivotByAxisPx, innerLayout.getPaddingRight(), iconPivotByAxisPx);

        // If cancellation is seen while children are being walked, this count from before this
        // node is what gets returned.
        int rowsBefore = countEntiesRows;
// Размечаем на второй или на первый столбец
        if(++countEntiesRows <= rowLimitViewColumns) {
            if (isCancelled(cancelCheck)) {
                // Cancelled before placement, so the row is not added and the count is rolled back
                // by one.
                return countEntiesRows - 1;
            }
            if (layoutEntiesLeft != null) {
                layoutEntiesLeft.addView(innerLayout);
                // Зазор справа от столбца.
                layoutEntiesLeft.setPadding(0, iconPivotByAxisPx, (iconPivotByAxisPx*4), iconPivotByAxisPx);
            }
        }
        else {
            if (isCancelled(cancelCheck)) {
                return countEntiesRows - 1;
            }
            if (layoutEntiesRight != null) {
                // Once any row goes right, the right column gets no top padding and the left
                // column loses its bottom padding.
                layoutEntiesRight.addView(innerLayout);
                // Зазор справа от столбца.
                layoutEntiesRight.setPadding(0, 0, (iconPivotByAxisPx*4), iconPivotByAxisPx);
            }
            if (layoutEntiesLeft != null) {
                layoutEntiesLeft.setPadding(0, iconPivotByAxisPx, (iconPivotByAxisPx*4), 0);
            }
        }

// Обходим детей
        if (isCancelled(cancelCheck)) {
            // The row has already been added here, but the returned count leaves it out.
            return countEntiesRows - 1;
        }
        Iterator<ElementNode> nodesIter = elNode.iterateChildren();
        int childrenLevel = level+1;
        // Depth-first order: children's rows follow their parent's row directly, so a subtree can
        // be split between the two columns.
        while (nodesIter.hasNext()){
            if (isCancelled(cancelCheck)) {
                return rowsBefore;
            }

            ElementNode child = nodesIter.next();
            // The count is passed through each recursive call, so numbering continues across
            // siblings and deeper levels.
            countEntiesRows = addEntryRows(layoutEntiesLeft, layoutEntiesRight, child, childrenLevel, imageElements, countEntiesRows, act, textSize, textSizeNameDescription, sizeImageForColumnView, rowLimitViewColumns, onClickListenerForRow, cancelCheck);
        }
        return countEntiesRows;
    }
    /**
     * Same as buildEntriesWithToggle with initiallyVisible false, so the second column starts
     * hidden whenever the toggle is shown.
     */
    public static int buildEntries(LinearLayout listView,
                            final BaseActivity act,
                            ArrayList<ElementNode> listElementsTree,
                            HashMap<Element, ImageView> imageElements,
                            float textSize,
                            float textSizeNameDescription,
                            int sizeImageForColumnView,
                            View.OnClickListener onClickListenerForRow,
                            int countRowForHidden,
                            String groupLabelRace,
                            CancelCheck cancelCheck) {
        return buildEntriesWithToggle(listView, act, listElementsTree, imageElements, textSize, textSizeNameDescription,
            sizeImageForColumnView, onClickListenerForRow, countRowForHidden, groupLabelRace, cancelCheck, false);
    }

    /**
     * Returns the total number of rows placed. It returns 0 on cancellation, on a null listView,
     * or on a null or empty list.
     */
    public static int buildEntriesWithToggle(LinearLayout listView,
                                   final BaseActivity act,
                                   ArrayList<ElementNode> listElementsTree,
                                   HashMap<Element, ImageView> imageElements,
                                   float textSize,
                                   float textSizeNameDescription,
                                   int sizeImageForColumnView,
                                   View.OnClickListener onClickListenerForRow,
                                   int countRowForHidden,
                                   String groupLabelRace,
                                   CancelCheck cancelCheck,
                                   boolean initiallyVisible) {
        if (isCancelled(cancelCheck)) {
            return 0;
        }

        // Строим DOM дерево для групп

        if(listView ==null)
        {
            return 0;
        }

        // The old views are removed before the empty check, so an empty list still clears the
        // layout.
        listView.removeAllViews();

        if(null == listElementsTree || listElementsTree.size()==0)
            return 0;

// Вывод метки
        if(null != groupLabelRace && groupLabelRace.length() > 0) {
            LinearLayout itemLayoutSplitter = new LinearLayout(act);
            itemLayoutSplitter.setOrientation(LinearLayout.HORIZONTAL);
            itemLayoutSplitter.setGravity(Gravity.CENTER_VERTICAL);
            int iconPivotByAxisPx = TextSizeHelper.dpToPx(5.0f, act);

            TextView labelGroups = new TextView(act);
            TextSizeHelper.applyFontRecursive(labelGroups,act);
            TextSizeHelper.applyTextSize(labelGroups,textSizeNameDescription);
            labelGroups.setText(groupLabelRace);
            labelGroups.setPadding(iconPivotByAxisPx, 0, iconPivotByAxisPx, 0);

            LinearLayout.LayoutParams leftLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            leftLayoutParams.weight = 1;
            leftLayoutParams.setMargins(iconPivotByAxisPx, 0, 0, 0);
            // This height overrides WRAP_CONTENT with 1dp, so the weighted layouts draw as thin
            // lines.
            leftLayoutParams.height = TextSizeHelper.dpToPx(1,act);
            LinearLayout.LayoutParams rightLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rightLayoutParams.weight = 1;
            rightLayoutParams.height = TextSizeHelper.dpToPx(1,act);
            LinearLayout splRightView = new LinearLayout(act);
            splRightView.setLayoutParams(leftLayoutParams);
            splRightView.setBackgroundResource(R.drawable.line_without_shadow);

            LinearLayout splLeftView = new LinearLayout(act);
            splLeftView.setLayoutParams(rightLayoutParams);
            splLeftView.setBackgroundResource(R.drawable.line_without_shadow);

            itemLayoutSplitter.addView(splRightView);
            itemLayoutSplitter.addView(labelGroups);
            itemLayoutSplitter.addView(splLeftView);
            listView.addView(itemLayoutSplitter );
        }

        // This is the number of root nodes, which drives the loop; rowCount below counts all rows,
        // including descendants.
        int countEntiesRows = listElementsTree.size();
        if (isCancelled(cancelCheck)) {
            return 0;
        }

        // Слои для колонок
        LinearLayout layoutEntiesLeft = null;
        LinearLayout layoutEntiesRight = null;
        int rowCount = 0;

// Вывод элементов
        for(int index = 0;index < countEntiesRows;++index) {
            if (isCancelled(cancelCheck)) {
                return 0;
            }

            ElementNode node = listElementsTree.get(index);

            // Добавление второго столбца. (для максимум из двух)
            final int rowLimitViewColumns = countRowForHidden;
            if(layoutEntiesRight == null)
            {
                layoutEntiesRight = new LinearLayout(act);
                layoutEntiesRight.setOrientation(LinearLayout.VERTICAL);
                layoutEntiesRight.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            if(layoutEntiesLeft == null)
            {
                layoutEntiesLeft = new LinearLayout(act);
                layoutEntiesLeft.setOrientation(LinearLayout.VERTICAL);
                layoutEntiesLeft.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }

            rowCount = addEntryRows(layoutEntiesLeft, layoutEntiesRight, node, 0, imageElements, rowCount
                , act, textSize, textSizeNameDescription, sizeImageForColumnView, rowLimitViewColumns, onClickListenerForRow, cancelCheck);
        }

        if (isCancelled(cancelCheck)) {
            return 0;
        }

        // The left column is added before the right one, after any label row.
        listView.addView(layoutEntiesLeft);
        listView.addView(layoutEntiesRight);

        if (isCancelled(cancelCheck)) {
            return 0;
        }

// Добавление кнопки унвертирования, если нужно
        if (rowCount > countRowForHidden) {
            if (isCancelled(cancelCheck)) {
                return 0;
            }

            int iconPivotByAxisPx = TextSizeHelper.dpToPx(5.0f, act );
            LinearLayout itemLayout = new LinearLayout(act);
            itemLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            itemLayout.setOrientation(LinearLayout.HORIZONTAL);
            itemLayout.setGravity(Gravity.CENTER_VERTICAL);
            ImageView ivIcon = new ImageView(act);
            // The tag records only the starting state; the click handler reads the column's actual
            // visibility instead.
            String visibleSwitchString = initiallyVisible ? "visible" : "hidden";
            // Картинка с галочкой
            final ImageView imgToggle = ivIcon;
            imgToggle.setImageDrawable(ResourceUtils.loadDrawable(initiallyVisible ? "@drawable;vmg_empty_scale=1.5f;vmg_info_up" : "@drawable;vmg_empty_scale=1.5f;vmg_info_down"));
            imgToggle.setTag(visibleSwitchString);
            itemLayout.addView(ivIcon);
            layoutEntiesRight.setVisibility(initiallyVisible ? View.VISIBLE : View.GONE);


            final View toggleTarget = layoutEntiesRight;
            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (toggleTarget != null) {
                        // Если скрыта то отобразить, и наоборот
                        boolean shouldShow = (toggleTarget.getVisibility() != View.VISIBLE);
                         // Заменяем картинку
                        ImageView iv = imgToggle;
                        if(iv != null){
                            iv.setImageDrawable(ResourceUtils.loadDrawable(shouldShow ? "@drawable;vmg_empty_scale=1.5f;vmg_info_up" : "@drawable;vmg_empty_scale=1.5f;vmg_info_down"));
                        }
                        // Видимость
                        toggleTarget.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
                    }
                }
            });
            if (isCancelled(cancelCheck)) {
                return 0;
            }

            LinearLayout containerLayout= new LinearLayout(act);
            LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            containerLayout.setOrientation(LinearLayout.HORIZONTAL);
            containerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            containerLayout.setLayoutParams(containerLayoutParams);
            // Зазор от краев экрана слева и справа
            containerLayout.setPadding(iconPivotByAxisPx, 0, iconPivotByAxisPx, 0);
            containerLayout.addView(itemLayout);

            // Добавляем галочку вывода
            listView.addView(containerLayout);
        }
        // rowCount counts every node of every root tree that was placed.
        return rowCount;
    }

    /**
     * Returns the same spec string that addEntryRows resolves for row icons.
     */
    public static String getIconSpec() {
        return "@drawable;vmg_empty_scale=" + EntryTreeViews.iconScale;
    }

    /**
     * Returns the icon bitmap's width plus the 5dp horizontal padding on each side, matching what
     * addEntryRows uses. For example, a 48px bitmap with a 10px pivot gives 68. This value fits
     * the sizeImageForColumnView parameter.
     */
    public static int measureIconWidth(BaseActivity act) {
        int iconPivotByAxisPx = TextSizeHelper.dpToPx(5.0f, act );
        int sizeImage = ResourceUtils.toBitmap(ResourceUtils.loadDrawable("@drawable;vmg_empty_scale=" + EntryTreeViews.iconScale),"",false).getWidth() + iconPivotByAxisPx*2;
        return sizeImage;
    }

    /**
     * Polled many times while views are built; returning true makes the builders stop and return
     * early.
     */
    public interface CancelCheck {
        boolean checkCancelled();
    }

    /**
     * A null check is treated as never cancelled.
     */
    public static boolean isCancelled(CancelCheck cancelCheck) {
        return cancelCheck != null && cancelCheck.checkCancelled();
    }
}
