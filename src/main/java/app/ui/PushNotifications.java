/*
 * Recognizes incoming push messages and shows them as system notifications. handlePush routes two
 * kinds of push. One is a per-user push whose command equals getPushTag; it is shown later by a
 * NotificationTask posted to TaskRunner. The other is a "notify" or "remove_notify" action, shown
 * at once through showNotification after forum messages are checked against the database for
 * duplicates. Both paths set the same icons, theme color and high priority. On Android O and later
 * they use a channel id; earlier versions set default lights, vibration and sound instead.
 * handlePush sends an answer for the push id in its finally block, and the task sends another
 * after showing its notification.
 */
package app.ui;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.Map;

import ru.talvovan.app_288000025839.ApplicationCustom;
import ru.talvovan.app_288000025839.ContactsMainMenuActivity;
import ru.talvovan.app_288000025839.NotificationResponseActivity;
import ru.talvovan.app_288000025839.R;

import app.db.AccessControl;
import app.db.SqlUtils;
import app.io.StringUtils;
import app.job.AppLog;
import app.job.Session;

public class PushNotifications {

    /**
     * Builds the large icon from the same resource id as the small icon, through the application
     * context. An exception from getDrawable is logged and leaves dd null for toBitmap.
     */
    public static Bitmap getLargeIcon() {
        Bitmap bmp = null;
        int drawId = PushNotifications.getSmallIconResId(); // большая иконка берется из того же ресурса, что и маленькая
        if (drawId >= 0) {
            final Context context=ApplicationCustom.getAppContext();
            Drawable dd = null;
            try {
                dd = ResourceUtils.getDrawable(context, drawId);
            } catch (Exception e) {
                Log2.logException(e);
                Log2.warn("URLPUSHC", "except getBitmapByObjType for pwu");
            }
            bmp = ResourceUtils.toBitmap(dd, "pwu", false);
        }
        return bmp;
    }

    /**
     * Starts from the default notification icon. In a branded build it tries two named drawables
     * in order and takes the first positive id. A missing context, no match or any exception keeps
     * the default.
     */
    public static int getSmallIconResId() {
        int drawId = R.drawable.vmg_app_icon_for_notifications;
        // в брендированной сборке берем брендированную иконку, если она есть
        if(AccessControl.isBranded()) {
            try {
                Context c = ApplicationCustom.getAppContext();
                if (c != null) {
                    int d = ResourceLookup.getDrawableId(c, "vmg_branded_application_icon");
                    if (d <= 0) d = ResourceLookup.getDrawableId(c, "branded_application_icon_original");
                    if (d > 0) drawId = d;
                }
            } catch (Exception e) {
            }
        }
        return drawId;
    }

    /**
     * Depends on the current session; for example, user id 42 gives "42_userpushwithurl". Only a
     * command equal to this string takes the per-user path.
     */
    public static String getPushTag() {
        return String.format("%d_%s",Session.getUserId(),"userpushwithurl");
    }

    /**
     * Targets NotificationResponseActivity with object type 1013 and ownUrl as extras. When
     * forumNotify is given it adds "msg=<id>;" as additional data. showNotification passes the
     * url_to value as ownUrl.
     */
    public static PendingIntent createContentIntent(
            String ownUrl,
            String pushUrl,
            Context context,
            AppLog.ElementId forumNotify
    ) {
        Intent intent=new Intent(context, NotificationResponseActivity.class);
        ExtrasHelper.putIntExtraValue(intent,"npa_start_obj_type", 1013);
        ExtrasHelper.putStringExtraValue(intent,"npa_start_notification", ownUrl);
        String mainData="";
        if(forumNotify!=null) mainData=String.format("msg=%s;",forumNotify.toString());
        if(mainData.length()>0) {
            ExtrasHelper.putStringExtraValue(intent, "npa_additional_data", mainData);
        }
        // уникальное действие, чтобы каждый PendingIntent был отдельным
        intent.setAction("com.example.app"+Long.toString(System.currentTimeMillis()));
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Android 12 and later require an explicit mutability flag on a PendingIntent.
        PendingIntent pendingIntent=PendingIntent.getActivity(context, 1013, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return pendingIntent;
    }

    /**
     * Returns true when command equals the push tag, whatever compatiblePush is. It also returns
     * true when compatiblePush is set and the action is "notify" or "remove_notify". Example:
     * command null, action "notify", compatiblePush false gives false.
     */
    public static boolean isPushNotification(
        String pushWithAction,
        boolean compatiblePush,
        String command
    ) {
        if(pushWithAction==null&&command==null) return false;
        if(command!=null&&command.equals(getPushTag())) return true;
        if
        (
            compatiblePush&&pushWithAction!=null&&
            (
                pushWithAction.equals("notify")||pushWithAction.equals("remove_notify")
            )
        ) {
            return true;
        }
        return false;
    }
    /**
     * The command is checked first, so a push matching both kinds takes the per-user path. Null or
     * empty data shows nothing, but the answer is still sent.
     */
    public static void handlePush(
        final String pushId,
        final String pushWithAction,
        final String command,
        final String tag1,
        final String threadName,
        final Map<String,String> data,
        final Context context
    ) {
        try {
            if (command != null && command.equals(getPushTag())) {
                if (data != null && data.size() != 0) {
                    // A missing own_url becomes "". Title and text come from tag1 and threadName,
                    // not from data.
                    final String url = StringUtils.ifNull(data.get("own_url"), "");
                    final String title = StringUtils.cleanText(tag1);
                    final String text = StringUtils.cleanText(threadName);
                    // уведомление показывается в фоновой задаче
                    NotificationTask task=new NotificationTask(command, title, text, pushId, url, context, true);
                    TaskRunner.post(task, 0, context);
                }
            } else if (pushWithAction != null && (pushWithAction.equals("notify") || pushWithAction.equals("remove_notify"))) {
                if (data != null && data.size() != 0) {
                    // разбираем, что пришло
                    final String title = StringUtils.cleanText(StringUtils.ifNull(data.get("title"),""));
                    final String text = StringUtils.cleanText(StringUtils.ifNull(data.get("message"),""));
                    final String url = StringUtils.ifNull(data.get("url_to"),""); // to where push has to be leaded
                    // Pushes without unique_notification_tag all share one fixed tag. Since
                    // showNotification always uses id 1, each such push replaces the previous one.
                    final String modifyId = StringUtils.ifNull(data.get("unique_notification_tag"), String.format("%s.%s.notification_tag", "com.example.app", "URLPUSHC"));
                    // plus forum_msg information
                    final int serid = StringUtils.parseInt(data.get("serid"), -1);
                    final int numid = StringUtils.parseInt(data.get("numid"), -1);
                    final int date = StringUtils.parseInt(data.get("date"), 0);
                    final int catid = StringUtils.parseInt(data.get("forum_cat_id"), -1);
                    final int forumElementId = StringUtils.parseInt(data.get("forum_el_id"), -1);
                    AppLog.ElementId forumNotify = null;
                    // Duplicate checks run only when all four ids are positive. For example, serid
                    // 3 with numid 0 skips them, and the notification carries no forum data.
                    if (serid > 0 && numid > 0 && catid > 0 && forumElementId > 0) {
                        forumNotify = new AppLog.ElementId(serid, numid);
                        final boolean existsByKey = SqlUtils.ForumMessages.existsByKey(serid, numid);
                        // A message already stored from the server is not shown again; the finally
                        // block still sends the answer.
                        if (existsByKey) {
                            Log2.warn("URLPUSHC", "no need to add push - msg is already received from server!");
                            return;
                        } else {
                            // Recording the push here makes a repeat of the same serid and numid
                            // stop at this check.
                            final boolean existsPwu = SqlUtils.ForumMsgPush.hasPush(serid, numid);
                            if (existsPwu) {
                                Log2.warn("URLPUSHC", "no need to add push - msg is already received from push!");
                                return;
                            } else {
                                // запоминаем сообщение форума, пришедшее пушем
                                SqlUtils.ForumMsgPush.insertPush(serid, numid, forumElementId, catid, date);
                            }
                        }
                    }
                    // Runs on the calling thread, unlike the per-user path.
                    PushNotifications.showNotification(context, title, text, url, modifyId, forumNotify);
                }
            }
        } finally {
            // Runs on every exit, including the early returns and any exception.
            PushTokenManager.sendAnswerAsync(pushId, context, false);
        }
    }

    /**
     * The NotificationManager comes from the application context, while the builder and content
     * intent use the caller's context.
     */
    private static void showNotification(Context context, final String title, final String text, final String startProc, final String notifyId, AppLog.ElementId forumNotify) {
        final NotificationManager notificationManager=(NotificationManager)ApplicationCustom.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager==null) return;
        final String mTitle=StringUtils.ifNull(title,"");
        final String mText=StringUtils.ifNull(text,"");
        final NotificationCompat.Builder builder;
        final int buildVersion=Build.VERSION.SDK_INT;

        if(buildVersion>=Build.VERSION_CODES.O) {
            final String channelId=NotificationHelper.getChannelId(1013,false);
            // Builder without a channel id is used only below O, where channels do not exist.
            builder=new NotificationCompat.Builder(context,channelId);
        } else {
            builder=new NotificationCompat.Builder(context);
        }

        // Dark and AMOLED themes both get a black accent; others get the blue-grey one.
        final boolean isAmoledTheme=AccessControl.isAmoledTheme()||AccessControl.isDarkTheme();
        final String notificationColor= (isAmoledTheme ? "#000000" : "#6C7496");

        builder.setLargeIcon(PushNotifications.getLargeIcon());
        builder.setSmallIcon(PushNotifications.getSmallIconResId());

        builder.setColor(Color.parseColor(notificationColor));
        builder.setContentTitle(mTitle);
        builder.setContentText(mText);

        builder.setPriority(NotificationCompat.PRIORITY_HIGH);

        // startProc becomes the intent's npa_start_notification extra, and notifyId fills the
        // pushUrl parameter.
        final PendingIntent pendingIntent=createContentIntent(startProc, notifyId, context,forumNotify);
        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);
        if(buildVersion<Build.VERSION_CODES.O) {
            builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_SOUND);
        }

        final android.app.Notification notification=builder.build();
        Notifier.applyIcons(context,notification.contentView, PushNotifications.getSmallIconResId(), PushNotifications.getSmallIconResId());
        // Uses tag notifyId with id 1, while the task path uses id 0 with the push tag, so the two
        // kinds never replace each other.
        notificationManager.notify(notifyId,1,notification);
    }

    /**
     * Holds everything captured at post time and shows a per-user push later. Icon lookup uses the
     * stored context instead of the application context. The notification uses channel -400, and
     * its content intent opens ContactsMainMenuActivity with an own_url extra.
     */
    private static class NotificationTask implements Runnable {
        private String notificationTag;
        private String title;
        private String text;
        private String pushId;
        private String ownUrl;
        private Context context;
        private boolean markAsRead;
        public NotificationTask(String notificationTag, String title, String text, String pushId, String url, Context context,boolean markAsRead) {
            this.notificationTag=notificationTag;
            this.title=title;
            this.text=text;
            this.pushId=pushId;
            this.ownUrl=url;
            this.context=context;
            this.markAsRead=markAsRead;
        }
        /**
         * Same steps as the static getLargeIcon, but resolves the drawable through the task's
         * context.
         */
        public Bitmap loadLargeIcon() {
            Bitmap bmp = null;
            int drawId = getSmallIconResId(); // большая иконка берется из того же ресурса, что и маленькая
            if (drawId >= 0) {
                final Context context=this.context;
                Drawable dd = null;
                try {
                    dd = ResourceUtils.getDrawable(context, drawId);
                } catch (Exception e) {
                    Log2.logException(e);
                }
                bmp = ResourceUtils.toBitmap(dd, "pwu", false);
            }
            return bmp;
        }

        /**
         * Same lookup as the static getSmallIconResId, using the task's context.
         */
        public int getSmallIconResId() {
            int drawId = R.drawable.vmg_app_icon_for_notifications;
            if(AccessControl.isBranded()) {
                try {
                    Context c=this.context;
                    if (c != null) {
                        int d = ResourceLookup.getDrawableId(c, "vmg_branded_application_icon");
                        if (d <= 0) d = ResourceLookup.getDrawableId(c, "branded_application_icon_original");
                        if (d > 0) drawId = d;
                    }
                } catch (Exception e) {
                }
            }
            return drawId;
        }
        @Override
        public void run() {
            // In quiet mode nothing is shown and the task sends no answer, leaving only the one
            // already sent by handlePush.
            if(AppLog.isQuietMode()) return;
            final NotificationManager notificationManager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager==null) return;
            final int buildVersion=Build.VERSION.SDK_INT;
            final NotificationCompat.Builder builder;
            if(buildVersion>=Build.VERSION_CODES.O) {
                final String channelId=NotificationHelper.getChannelId(-400,false);
                builder=new NotificationCompat.Builder(context,channelId);
            } else {
                builder=new NotificationCompat.Builder(context);
            }

            final boolean isAmoledTheme=AccessControl.isAmoledTheme()||AccessControl.isDarkTheme();

            final String notificationColor=(isAmoledTheme ? "#000000" : "#6C7496");
            builder.setLargeIcon(loadLargeIcon());
            builder.setSmallIcon(getSmallIconResId());

            builder.setColor(Color.parseColor(notificationColor));
            builder.setContentTitle(title);
            builder.setContentText(text);

            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            if(buildVersion<Build.VERSION_CODES.O) {
                builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_SOUND);
            }
            final Context context=this.context;
            final Intent intent=new Intent(context, ContactsMainMenuActivity.class);
            ExtrasHelper.putStringExtraValue(intent,"own_url",ownUrl);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Every task notification uses request code 0 and the same action. They therefore
            // share one PendingIntent, and FLAG_UPDATE_CURRENT makes each new own_url replace the
            // extra seen by earlier ones.
            PendingIntent pendingIntent=PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
            builder.setAutoCancel(true);

            final android.app.Notification notification=builder.build();
            Notifier.applyIcons(context,notification.contentView, getSmallIconResId(), getSmallIconResId());

            // The tag is the per-user push tag with id 0, so each new per-user push replaces the
            // one shown before.
            notificationManager.notify(this.notificationTag,0,notification);
            // handlePush creates the task with markAsRead true, so this branch always runs for
            // pushes posted there.
            if(this.markAsRead) {
                PushTokenManager.sendAnswerAsync(pushId, context, false);
            }
        }
    }
}
