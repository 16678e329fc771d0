/*
 * A movement method for text views that opens the link under a short tap and leaves other touches
 * to arrow-key movement. One shared instance serves every widget, so the press start time and the
 * fallback activity are shared state, reset by attach. On touch down over a link the event is
 * consumed and its time recorded. On touch up the link opens only if the press was shorter than
 * the system long-press timeout.
 */
package app.ui;

import android.content.Context;
import android.content.ContextWrapper;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

import app.db.Database;
import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.utils.EditTextWithKeyPrelistener;

public class LinkTouchMovement extends ArrowKeyMovementMethod {
    private static LinkTouchMovement instance;
    private long downTime=0;
    private static long LONG_PRESS_TIMEOUT=ViewConfiguration.getLongPressTimeout();
    private static BaseActivity activity=null;

    /**
     * Returns the single shared instance, creating it on first use. Clears the recorded press time
     * and remembers the activity to use when the widget's own context does not lead to one.
     */
    public static LinkTouchMovement attach(BaseActivity for_activity){
        if(instance==null){
            instance=new LinkTouchMovement();
        }
        instance.downTime=0;
        activity=for_activity;
        return instance;
    }

    /**
     * Walks the chain of wrapped base contexts until it meets a BaseActivity; returns null once
     * the chain reaches a context that is not a wrapper.
     */
    private static BaseActivity activityOf(Context context){
        while(context instanceof ContextWrapper){
            if(context instanceof BaseActivity){
                return (BaseActivity)context;
            }
            context=((ContextWrapper)context).getBaseContext();
        }
        return null;
    }


    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {

        // EditTextWithKeyPrelistener
        // for textView it is null
        EditTextWithKeyPrelistener editText=null;

        boolean editable=widget!=null && widget instanceof EditTextWithKeyPrelistener;
        if(editable){
            editText=(EditTextWithKeyPrelistener)widget;
        }

        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_DOWN) {

            if(action == MotionEvent.ACTION_DOWN){
                downTime=System.currentTimeMillis();
            }

            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts the touch point into layout coordinates by removing padding and adding
            // scroll, then finds the character offset under it.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);
            if(link.length==0){
                // A touch away from any link still ends an editable widget's touch on release,
                // before normal handling.
                if( action == MotionEvent.ACTION_UP && editText!=null){
                    editText.finishTouch();
                }
                return super.onTouchEvent(widget, buffer, event);
            }


            if (action == MotionEvent.ACTION_UP) {

                // A press held at least as long as the long-press timeout opens nothing and is
                // consumed.
                if(System.currentTimeMillis()-downTime>= LONG_PRESS_TIMEOUT){

                    if(editText!=null) {
                        editText.finishTouch();
                    }
                    return true;
                }

                BaseActivity target=activityOf(widget.getContext());
                if(target==null){
                    target=activity;
                }
                if(target==null) {
                    return super.onTouchEvent(widget, buffer, event);
                }

                if(editText!=null && !editText.isLinkClickAllowed()) {
                    editText.finishTouch();
                    return super.onTouchEvent(widget, buffer, event);
                }

                // Picks the first span whose range covers the offset, with both ends inclusive;
                // for a tap at offset 10, a span from 4 to 10 matches.
                URLSpan chosenSpan = null;
                for (int i = 0; i < link.length; i++) {
                    URLSpan span = link[i];
                    int start_position = buffer.getSpanStart(span);
                    int end_position = buffer.getSpanEnd(span);

                    if (start_position <= off && end_position >= off) {
                        chosenSpan = span;
                        break;
                    }
                }
                String url=chosenSpan!=null ? chosenSpan.getURL():null;
                if(url!=null){
                    // URLs with the app prefix, or recognised as page URLs, are kept; all others
                    // are rewritten by Database.resolveAppUrl before opening.
                    if( !url.startsWith("TalvovanAppUrlPrefix") && !UrlRouter.isPageUrl(url)) {
                        url = Database.resolveAppUrl(url);
                    }
                }


                boolean success=UrlClickHandler.openUrl(url,target,null,-1,-1,false);
                // If opening fails, the event goes to default handling instead of being consumed.
                if(!success) {
                    return super.onTouchEvent(widget, buffer, event);
                }
                return true;
            }else{
                return true;
            }
        }
        else {
            return super.onTouchEvent(widget, buffer, event);
        }
    }

}
