/*
 * Starts the system share chooser with optional text, subject and images, and reports the outcome
 * in a ShareResult. Each image path is loaded as a bitmap, compressed and written to a temporary
 * file whose URI is attached to the share intent. The first image that fails stops the loop, and
 * then no chooser is shown. Success is whatever BaseActivity.startChooserIntent returns.
 */
package app.ui;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.util.ArrayList;

import app.io.StringUtils;
import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.utils.CameraUtils;

public class ShareHelper {
    /**
     * Starts as not successful with an empty message; only a non-empty message is stored, and
     * storing one also forces success back to false.
     */
    public static class ShareResult{
        public boolean success=false;
        public String message="";

        public void setMessage(String message) {
            if(message!=null && message.length()>0){
                this.message = message;
                this.success=false;
            }
        }
    }
    public static ShareResult share(
            BaseActivity activity,
            String chooserTitle,
            String someTitle,
            String someText,
            ArrayList<String> someImagePaths,
            String source
            ){

        ShareResult result=new ShareResult();

        if(activity==null){
            result.setMessage("no activity");
            return result;
        }

        boolean hasText=!StringUtils.isEmpty(someText);
        boolean hasImage=someImagePaths!=null && someImagePaths.size()!=0;

        // Text or at least one image path is required; an empty text with an empty list returns at
        // once, with a message and no intent built.
        if(!hasText && !hasImage){
            result.setMessage("no params provided");
            return result;
        }

        try{

            androidx.core.app.ShareCompat.IntentBuilder shareIntentBuilder = androidx.core.app.ShareCompat.IntentBuilder.from(activity);
            String chooserTitleSafe=StringUtils.orDefault(chooserTitle,"Поделиться");
            shareIntentBuilder.setChooserTitle(chooserTitleSafe);

            if(hasText){
                shareIntentBuilder.setText(someText);
                shareIntentBuilder.setType("text/*");
            }

            if(!StringUtils.isEmpty(someTitle)) {
                shareIntentBuilder.setSubject(someTitle);
            }

            String taskMessage=null;
            if(someImagePaths!=null && someImagePaths.size()>0){
                Bitmap bitmap=null;
                int imagesReallySent=0;
                ContentResolver contentResolver=null;
                // The loop also ends as soon as taskMessage is set, including from the catch
                // block. Null or empty paths are skipped without counting as failures, so a list
                // holding only empty paths attaches nothing.
                for(int i=0;i<someImagePaths.size() && taskMessage==null;i++){
                    String path=someImagePaths.get(i);
                    if(path!=null && path.length()>0){
                        try{
                            bitmap= ImageLoader.loadBitmap(null,path);
                            if(bitmap==null){
                                taskMessage=path;
                                break;
                            }

                            if(contentResolver==null) {
                                contentResolver = activity.getContentResolver();
                            }
                            if(contentResolver==null){
                                taskMessage=" no content resolver";
                                break;
                            }

                            Uri uri = CameraUtils.saveToTempFile(CameraUtils.compressBitmap(bitmap));
                            if(uri==null){
                                taskMessage="no temporary file for "+path;
                                break;
                            }
                            shareIntentBuilder.addStream(uri);

                            imagesReallySent++;

                        }catch(Exception ex){
                            Log2.logException(ex);
                            taskMessage=path+"<<"+ex.getMessage();
                        }
                    }
                }
                // For example, with text and two images that both succeed, the type ends as
                // image/jpeg.
                if(taskMessage==null && imagesReallySent>0) {
                    // если был хоть один снимок
                    shareIntentBuilder.setType("image/jpeg");
                }

            }

            // Any image failure yields a message carrying the failing path or reason, and no
            // chooser is started.
            if(taskMessage!=null){
                result.setMessage("error when getting image "+taskMessage);
            }else{
                Intent intent = shareIntentBuilder.getIntent();

                // Разрешает получателю читать изображение
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                result.success= BaseActivity.startChooserIntent(activity, intent,"sharehelper>" + StringUtils.orDefault(source,"(?)"));
            }
        }catch(Exception ex){
            // Failures while building or starting the intent are logged and their message is
            // stored, which keeps success false.
            Log2.logException(ex);
            result.setMessage(ex.getMessage());
        }

        return result;
    }
}
