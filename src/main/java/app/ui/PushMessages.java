package app.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.Map;

import app.db.AccessControl;
import app.db.SqlUtils;
import app.filemenu.SettingsController;
import app.io.StringUtils;
import app.job.AppLog;
import app.job.Session;
import ru.talvovan.app_288000025839.ApplicationCustom;
import ru.talvovan.app_288000025839.ContactsMainMenuActivity;

/**
 * Pushes about personal messages: each is kept in MSG_PUSH until the message itself is loaded, and shown in the
 * user's message notification (tag getNotificationKey(), one per sender).
 */
public final class PushMessages {

    private static final String TAG = "PushMsg";

    private PushMessages() {
    }

    /** The tag of the notifications about new personal messages of the current user. */
    public static String getNotificationKey() {
        return String.format("%d_%s", Session.getUserId(), "userpushmessages");
    }

    /** Whether the push is about a personal message (it has a message type, or is tagged as one, or acts on one). */
    public static boolean isMessagePush(int messageType, String action, String tag) {
        if (tag != null && tag.length() > 0 && tag.equals(getNotificationKey())) return true;
        String a = StringUtils.valueOrDefault(action, "");
        if (a.equals("message") || a.equals("new_message") || isReadAction(a)) return true;
        return messageType >= 0 && a.length() == 0;
    }

    private static boolean isReadAction(String action) {
        return action.equals("read") || action.equals("message_read") || action.equals("remove_message");
    }

    /**
     * Handles a message push: a "read" action clears the message's push and the notification; otherwise the push is
     * remembered (unless the message is here already) and shown. The push is answered in any case.
     */
    public static void processMessagePush(
            String messageId,
            int serId,
            int numId,
            int messageType,
            String action,
            String tag,
            String title,
            String body,
            Map<String, String> data,
            Context context
    ) {
        try {
            boolean hasMessageKey = serId >= 0 && numId >= 0;
            if (isReadAction(StringUtils.valueOrDefault(action, ""))) {
                if (hasMessageKey) SqlUtils.MsgPush.markRead(serId, numId);
                Notifier.cancel(getNotificationKey());
                AppLog.refreshMessages(0);
                return;
            }
            int senderId = StringUtils.toInt(data != null ? data.get("senderid") : null, -1);
            String text = StringUtils.cleanText(StringUtils.valueOrDefault(body, ""));
            String sender = StringUtils.cleanText(StringUtils.valueOrDefault(title, ""));
            if (hasMessageKey) {
                if (SqlUtils.Msgs.existsMsg(serId, numId)) {
                    Log2.info(TAG, String.format("message %d:%d is already received", serId, numId));
                    return;
                }
                if (SqlUtils.MsgPush.existsPush(serId, numId)) {
                    Log2.info(TAG, String.format("message %d:%d is already pushed", serId, numId));
                    return;
                }
                int date = StringUtils.toInt(data != null ? data.get("date") : null, Session.now());
                int notificationId = senderId > 0 ? senderId : 1;
                SqlUtils.MsgPush.insertPush(serId, numId, senderId, date, messageType, text, notificationId, sender);
                AppLog.refreshMessages(0);
            }
            if (AppLog.isQuietMode()) return;
            String url = data != null ? StringUtils.valueOrDefault(data.get("url_to"), "") : "";
            showNotification(context, sender, text, url, senderId > 0 ? senderId : 1);
        } catch (Exception e) {
            Log2.error(TAG, "processMessagePush " + messageId, e);
        } finally {
            PushTokenManager.sendAnswerAsync(messageId, context, false);
        }
    }

    // the notification of the sender's new messages; a tap opens the main screen (and the push's link, if any)
    public static void showNotification(Context context, String title, String text, String url, int notificationId) {
        if (context == null) context = ApplicationCustom.getAppContext();
        if (context == null) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // in the user's silent hours the messages' silent channel
            builder = new NotificationCompat.Builder(context, SettingsController.isSilentTime()
                    ? NotificationHelper.getChannelId(-300, true) : NotificationHelper.getChannelId(-200, false));
        } else {
            builder = new NotificationCompat.Builder(context);
            builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_SOUND);
        }
        boolean darkTheme = AccessControl.isAmoledTheme() || AccessControl.isDarkTheme();
        builder.setSmallIcon(PushNotifications.getSmallIconResId());
        builder.setLargeIcon(PushNotifications.getLargeIcon());
        builder.setColor(Color.parseColor(darkTheme ? "#000000" : "#6C7496"));
        builder.setContentTitle(title.length() > 0 ? title : "Новое сообщение");
        builder.setContentText(text);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setAutoCancel(true);

        Intent intent = new Intent(context, ContactsMainMenuActivity.class);
        if (url.length() > 0) ExtrasHelper.putStringExtraValue(intent, ContactsMainMenuActivity.EXTRA_OWN_URL, url);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        builder.setContentIntent(PendingIntent.getActivity(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        Notification notification = builder.build();
        manager.notify(getNotificationKey(), notificationId, notification);
    }
}
