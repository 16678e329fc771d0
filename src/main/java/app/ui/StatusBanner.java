/*
 * Shows a text message in a banner container and hides it again after five seconds. showMessage
 * styles and fills the text, schedules the banner's own hide runnable, and posts the visibility
 * change to the container so it runs on that view's queue. An empty or null message cancels the
 * pending hide and hides the banner. The hide runnable simply calls showMessage with an empty
 * string for the same banner.
 */
package app.ui;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;

import app.filemenu.FontSettings;

public class StatusBanner {

    private static StatusBanner instance;
    private long lastShownTime=0;

    public RelativeLayout container=null;
    public TextView textView=null;
    public Activity activity=null;
    public int mode=0;
    public View.OnClickListener clickListener=null;

    private Runnable hideRunnable=null;

    private long now(){
        return Calendar.getInstance().getTimeInMillis();
    }

    public static StatusBanner getInstance(){
        return instance;
    }

    /**
     * Uses the given banner, or else the static instance, and does nothing unless the container,
     * text view and activity are all set.
     */
    public static void showMessage(String message,StatusBanner banner){
        StatusBanner instance_safe=banner;
        if(instance_safe==null){
            instance_safe=StatusBanner.getInstance();
        }
        if(instance_safe==null || instance_safe.container==null || instance_safe.textView==null || instance_safe.activity==null){
            return;
        }
        final StatusBanner bannerRef=instance_safe;
        final boolean visible=message!=null && message.length()>0;
        if(visible){
            TextSizeHelper.applyFontRecursive(instance_safe.textView,instance_safe.activity);
            float scale= FontSettings.getTextSize();
            TextSizeHelper.applyTextSize(instance_safe.textView,scale);
            instance_safe.textView.setText(message);
            TextSizeHelper.setDefaultPadding(instance_safe.textView,instance_safe.activity);
            instance_safe.lastShownTime= instance_safe.now();
            TaskScheduler.schedule(instance_safe.hideRunnable,5000);
        }else{
            TaskScheduler.cancel(instance_safe.hideRunnable);
        }
        instance_safe.container.post(new Runnable() {
            @Override
            public void run() {
                if(bannerRef!=null){
                    if(bannerRef.container!=null && bannerRef.textView!=null){
                        bannerRef.container.setVisibility(visible? View.VISIBLE:View.GONE);
                        bannerRef.textView.setVisibility(visible? View.VISIBLE:View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Each banner gets its own hide runnable, so the delayed hide targets that banner rather than
     * the static instance.
     */
    public StatusBanner(){

        hideRunnable=new Runnable() {
            @Override
            public void run() {
                StatusBanner.showMessage("",StatusBanner.this);
            }
        };

    }

}
