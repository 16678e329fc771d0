/*
 * Lays out a text block in a scroll view in one of three ways: in full, as a single collapsed line
 * with an expand button, or expanded to its measured height. It reports which state it chose in an
 * ExpandState. The caller passes the wanted state and the button's click listener. When the text
 * is empty, only the container is hidden; the text view and scroll view are left as they were.
 */
package app.ui;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;


public class TextExpander {
    /**
     * Result of configure: whether there was text, whether the expanded layout was used, and
     * whether the text fit on one line.
     */
    public static class ExpandState{
        public boolean hasText=false;
        public boolean expanded=false;
        public boolean singleLine=false;

    }
    public static ExpandState configure(ScrollView scrollView,
                                         LinearLayout scrollContainer,
                                         TextView textView,
                                         RelativeLayout expandButtonView,
                                         ImageView expandButtonImage,
                                         SpannableStringBuilder spannedText,
                                         boolean needTextExpand,
                                         int desiredWidth,
                                         int desiredHeight,
                                         int desiredRightMargin,
                                         boolean setExpanded,
                                         View.OnClickListener expandListener
                                         ) {
        ExpandState result=new ExpandState();
        // If any view is missing, nothing is touched and all three result flags stay false.
        if (    scrollView==null ||
                scrollContainer==null ||
                textView==null ||
                expandButtonView==null ||
                expandButtonImage==null) {
            return result;
        }

        result.hasText=spannedText!=null &&
                spannedText.length()>0;

        Log2.info("LIVESTATUSTEST",String.format("w=%d h=%d expand=%s",desiredWidth,desiredHeight,setExpanded));
        if (result.hasText) {
            // -2 is the layout-params value for wrap content; only the expanded branch replaces it
            // with a fixed height.
            int heightForScrollView=-2;

            if (needTextExpand) {

                // The width for the text is the wanted width less the container's left padding and
                // the right margin, e.g. 400 - 16 - 48 = 336 px.
                int expandableWidth=desiredWidth-scrollContainer.getPaddingLeft()-desiredRightMargin;
                int lineCount= TextSizeHelper.countLines(spannedText,textView.getPaint(),expandableWidth);
                // Text that fits on one line needs no button, so the right margin moves onto the
                // container as padding instead.
                if(lineCount==1){
                    Log2.info("LIVESTATUSTEST","only one line");
                    textView.setMinLines(0);
                    textView.setMaxLines(1);
                    textView.setEllipsize(null);
                    expandButtonView.setVisibility(View.GONE);
                    textView.setVerticalScrollBarEnabled(false);
                    scrollContainer.setPadding(scrollContainer.getPaddingLeft(),scrollContainer.getPaddingTop(),desiredRightMargin,scrollContainer.getPaddingBottom());
                    textView.setPadding(textView.getPaddingLeft(),textView.getPaddingTop(),0,textView.getPaddingBottom());
                    result.expanded=false;
                    result.singleLine=true;
                }else{

                    // For more than one line, the result reports the state asked for; the button
                    // shows an up arrow when expanded and a down arrow when collapsed, and is
                    // measured so its width is known.
                    result.expanded = setExpanded;

                    expandButtonImage.setImageDrawable(ResourceUtils.loadDrawable(
                            setExpanded ? "@drawable;vmg_info_up" : "@drawable;vmg_info_down"));
                    expandButtonImage.measure(-2, -2);

                    int maxLinesToSet;
                    if (setExpanded) {
                        int expandedHeightAvailable = desiredHeight- textView.getPaddingTop()- textView.getPaddingBottom();
                        // The height for the text is the wanted height less the text view's
                        // vertical padding; the width is the width above less the container's left
                        // padding and the measured button width.
                        int expandedWidthAvailable = expandableWidth- scrollContainer.getPaddingLeft()- expandButtonImage.getMeasuredWidth();

                        TextSizeHelper.LayoutInfo layoutInfo=TextSizeHelper.measureLayout(spannedText,textView.getPaint(),
                                expandedWidthAvailable,expandedHeightAvailable);
                        int textHeight=layoutInfo.lastBottom;
                        int totalLinesCount=layoutInfo.lineCount;

                        Log2.info("LIVESTATUSTEST",String.format("lineCountRes lineCount=%d totalHeight=%d totalLinesHeightIsMore=%s",totalLinesCount,layoutInfo.lastBottom,layoutInfo.truncated));
                        boolean needToShowScrollBars;
                        // A measured height of zero or less keeps wrap content; otherwise the
                        // scroll view gets the text height plus the text view's vertical padding,
                        // e.g. 120 + 8 + 8 = 136 px.
                        if(textHeight<=0){
                            needToShowScrollBars=false;
                            heightForScrollView =-2;
                        }else{
                            needToShowScrollBars=textHeight>expandedHeightAvailable || layoutInfo.truncated;
                            heightForScrollView =textHeight+ textView.getPaddingTop()+ textView.getPaddingBottom();
                        }

                        Log2.info("LIVESTATUSTEST",String.format("heightForScrollView=%d needToShowScrollBars=%s",heightForScrollView,needToShowScrollBars));

                        maxLinesToSet = Integer.MAX_VALUE;

                    } else {
                        maxLinesToSet = 1;
                    }
                    // Both right paddings are zeroed whenever the button is shown, whether
                    // collapsed or expanded.
                    scrollContainer.setPadding(scrollContainer.getPaddingLeft(),scrollContainer.getPaddingTop(),0,scrollContainer.getPaddingBottom());
                    textView.setPadding(textView.getPaddingLeft(),textView.getPaddingTop(),0,textView.getPaddingBottom());
                    textView.setMinLines(0);
                    textView.setMaxLines(maxLinesToSet);
                    // Collapsed shows one line ending in an ellipsis; expanded has no line limit
                    // and shows a vertical scroll bar.
                    textView.setEllipsize(setExpanded ? null : TextUtils.TruncateAt.END);
                    textView.setVerticalScrollBarEnabled(setExpanded);
                    expandButtonImage.setOnClickListener(expandListener);
                    expandButtonView.setVisibility(View.VISIBLE);
                }
            }else{
                // Without expansion, the whole text is shown with no button, and the right margin
                // again goes on the container.
                textView.setMinLines(0);
                textView.setMaxLines(Integer.MAX_VALUE);
                textView.setEllipsize(null);
                expandButtonView.setVisibility(View.GONE);
                textView.setVerticalScrollBarEnabled(false);
                textView.setVerticalScrollBarEnabled(false);
                scrollContainer.setPadding(scrollContainer.getPaddingLeft(),scrollContainer.getPaddingTop(),desiredRightMargin,scrollContainer.getPaddingBottom());
                textView.setPadding(textView.getPaddingLeft(),textView.getPaddingTop(),0,textView.getPaddingBottom());
                result.expanded=false;

            }
            // Set the rich text
            textView.setText(spannedText);

            // The scroll view height is set on every call with text, so a collapsed or single-line
            // call undoes an earlier fixed expanded height.
            ViewGroup.LayoutParams layoutParams = scrollView.getLayoutParams();
            layoutParams.height = heightForScrollView;
            scrollView.setLayoutParams(layoutParams);
        }

        scrollContainer.setVisibility(result.hasText ? View.VISIBLE :View.GONE);

        return result;

    }
}
