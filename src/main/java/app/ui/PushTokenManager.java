/*
 * Keeps the device's push token registered through background work and dispatches incoming push
 * payloads. A token update first checks a stored time window, then fetches the token from Firebase
 * Messaging and saves it in preferences. It then enqueues WorkManager jobs: a one-time register
 * request plus a periodic refresh every 180 minutes. Unregistering cancels the periodic job and
 * sends the last registered token for removal. Incoming pushes run through
 * ProcessPushDataRunnable, which checks the session and recipient, then hands each push to
 * PushMessages, to PushNotifications, or to an answer worker. Shared state lives in preference
 * keys and in a few static caches and runnables.
 */
package app.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.db.AccessControl;
import app.db.Database;
import app.io.StringUtils;
import app.job.AppLog;
import app.job.Session;
import ru.talvovan.app_288000025839.ApplicationCustom;
import ru.talvovan.app_288000025839.utils.SenderAnswerForPushWorker;
import ru.talvovan.app_288000025839.utils.ServerRequestTokenWorker;
import ru.talvovan.app_288000025839.utils.UpdateTokenWorker;

public class PushTokenManager {

    /**
     * Created lazily by getUnregisterRunnable and reused after that.
     */
    public static Runnable unregisterRunnable = null;
    /**
     * Cached by getTokenRunnable for the non-boot case only; boot requests get a new runnable each
     * time.
     */
    public static Runnable tokenRefreshRunnable = null;
    /**
     * The one receiver instance registered by startAlarmReceiver. Non-null means registration has
     * already happened.
     */
    public static UpdateTokenAlarmReceiver updateTokenReceiver = null;

    /**
     * Cached until a non-empty value is read. A failed lookup stores "" so the next call tries
     * again.
     */
    private static String cachedGcmSenderId = null;
    /**
     * Set to the token_value preference when fetchToken starts, and to the new token in saveToken.
     */
    private static String cachedToken = null;

    /**
     * pushData and appContext must be set before run. Checks run in a fixed order: push disabled
     * (silent return), missing data, no authorized session, then recipient mismatch. Each
     * rejection after the first ends in the closing EVENT log.
     */
    public static class ProcessPushDataRunnable implements Runnable {

        public Map<String, String> pushData = null;
        public Context appContext = null;

        public void run() {
            String info;
            if (AppLog.isPushDisabled()) {
                return;
            }
            if ((appContext == null) || (pushData == null)) {
                info = "push no valid info";
                Log2.warn("PushKeep", "ProcessPushDataRunnable no valid info to process");
            }
            else {
                boolean wakeup;
                int recipientId;
                Session.UserInfo sessionInfo = new Session.UserInfo();
                sessionInfo.load(false);
                if (!sessionInfo.isAuthorized()) {
                    Log2.warn("PushKeep", "processData no authorized user");
                    info = "push no auth user";
                }
                else {
                    int userId = sessionInfo.userId;
                    if (pushData == null) {
                        return;
                    }
                    String messageId = StringUtils.valueOrDefault(pushData.get("message_id"), "");
                    // A missing or unparseable recipientid becomes -1 and is accepted like a
                    // match. Only a positive id that differs from the session user is rejected,
                    // such as recipientid 17 with user 42.
                    recipientId = StringUtils.toInt(pushData.get("recipientid"), -1);
                    if ((recipientId > 0) && (recipientId != userId)) {
                        Log2.warn(
                            "PushKeep",
                            String.format("processData wrong recipientId=%d u=%d", new Object[]{
                                recipientId,
                                userId
                            })
                        );
                        info = String.format("push wrong recipient=%d u=%d", new Object[]{
                            recipientId,
                            userId
                        });
                    }
                    else {
                        String notificationTag = StringUtils.valueOrDefault(pushData.get("notificationTagValue"), "");
                        String notificationTitle = StringUtils.valueOrDefault(pushData.get("notificationTitleValue"), "");
                        String notificationBody = StringUtils.valueOrDefault(pushData.get("notificationBodyValue"), "");
                        int messageType = StringUtils.toInt(pushData.get("msgtype"), -1);
                        // Action is lower-cased before classification, so PushMessages and
                        // PushNotifications only see lower case.
                        String action = StringUtils.valueOrDefault(pushData.get("action"), "").toLowerCase();
                        String wakeupFlag = StringUtils.valueOrDefault(pushData.get("wakeup"), "");
                        int serId = StringUtils.toInt(pushData.get("serid"), -1);
                        int numId = StringUtils.toInt(pushData.get("numid"), -1);
                        boolean hasUrl = pushData.containsKey("url_to");
                        // The EVENT line carries serid, numid, message id, action and type. "
                        // <wakeup>" is appended when any non-empty wakeup value is present.
                        info = String.format(
                            "push %d:%d msg=%s a=%s mtype=%d%s",
                            new Object[]{
                                serId,
                                numId,
                                messageId,
                                action,
                                messageType,
                                ((wakeupFlag.length() > 0) ? " <wakeup>" : "")
                            }
                        );
                        Log2.info("EVENT", info);
                        if (wakeupFlag.length() > 0) {
                            wakeup = true;
                        }
                        else {
                            wakeup = false;
                        }
                        if (PushMessages.isMessagePush(messageType, action, notificationTag)) {
                            // A message push needs both serid and numid non-negative, or a
                            // non-empty tag. With serid 3, numid -1 and no tag, it is logged as
                            // wrong and falls through to the closing log.
                            if (((serId >= 0) && (numId >= 0)) || notificationTag.length() != 0) {
                                PushMessages.processMessagePush(
                                        messageId,
                                        serId,
                                        numId,
                                        messageType,
                                        action,
                                        notificationTag,
                                        notificationTitle,
                                        notificationBody,
                                        pushData,
                                        appContext
                                );
                                // Handled pushes return here and skip the closing EVENT log. The
                                // handlers get the full map for fields not extracted above.
                                return;
                            }
                            Log2.warn("PushKeep", "processData wrong serid/numid data=" + pushData.toString());
                            info = "push wrong serid/numid";
                        }
                        else if (PushNotifications.isPushNotification(action, hasUrl, notificationTag)) {
                            PushNotifications.handlePush(
                                    messageId,
                                    action,
                                    notificationTag,
                                    notificationTitle,
                                    notificationBody,
                                    pushData,
                                    appContext
                            );
                            return;
                        }
                        else {
                            // Any other push clears the message notification when everythingRead
                            // is "true" in any letter case, and is then answered. A wakeup flag
                            // makes the answer also run a time-checked token update.
                            if (StringUtils.valueOrDefault(pushData.get("everythingRead"), "").toLowerCase().equals("true")) {
                                Notifier.cancel(PushMessages.getNotificationKey());
                            }

                            Log2.warn("PushKeep", "processData unknown type/action > " + pushData.toString());
                            Log2.info("EVENT", "push ? t/a");
                            PushTokenManager.sendAnswerAsync(messageId, appContext, wakeup);
                            return;
                        }
                    }
                }
            }
            // Reached only by the rejected paths, each of which set info above.
            Log2.info("EVENT", info);
        }
    }
    public static class UpdateTokenAlarmReceiver extends android.content.BroadcastReceiver {

        public static PendingIntent alarmIntent = null;

        /**
         * Registers the receiver for the "alarm" action only once per process, tracked through
         * updateTokenReceiver. It then cancels the pending update alarm on every call. Exceptions
         * are logged, so the caller's scheduling continues.
         */
        public static void startAlarmReceiver() {
            try {
                if (updateTokenReceiver == null) {
                    updateTokenReceiver = new UpdateTokenAlarmReceiver();
                    IntentFilter filter = new IntentFilter("alarm");
                    ApplicationCustom.getAppContext().registerReceiver(updateTokenReceiver, filter);
                }
                updateTokenReceiver.cancelAlarm();
            } catch (Exception e) {
                Log2.logException(e);
                Log2.error("PushKeep", "UpdateTokenAlarmReceiver.getInstance except", e);
            }
        }

        public static PendingIntent createAlarmIntent() {
            // The explicit component, the action, request code 0 and the flags make up the
            // PendingIntent identity that AlarmManager.cancel matches against.
            Intent intent = new Intent(ApplicationCustom.getAppContext(), UpdateTokenAlarmReceiver.class);
            intent.setAction("update_token_alarm_receiver_intent");
            AppLog.isSdkAtLeast(23);
            return PendingIntent.getBroadcast(ApplicationCustom.getAppContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        public void cancelAlarm() {
            try {
                // Falls back to a freshly built, equivalent PendingIntent when none was stored.
                PendingIntent pi = alarmIntent == null ? createAlarmIntent() : alarmIntent;
                AlarmManager manager = (AlarmManager) ApplicationCustom.getAppContext().getSystemService(Context.ALARM_SERVICE);
                manager.cancel(pi);
            } catch (Exception e) {
                Log2.logException(e);
                Log2.error("PushKeep", "UpdateTokenAlarmReceiver.cancelReceiver except", e);
            }
        }

        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Both wrappers funnel into enqueueTokenWork with onDeviceBoot false.
     */
    static void unregisterTokenTask() {
        scheduleUnregister();
    }

    static void registerTokenTask() {
        scheduleRegister();
    }

    /**
     * Empty string when no token has been saved.
     */
    public static String getStoredToken() {
        return Database.Preferences.getString("token_value", "");
    }

    public static String getGcmSenderId() {
        if (StringUtils.isEmpty(cachedGcmSenderId)) {
            try {
                com.google.firebase.FirebaseApp app = com.google.firebase.FirebaseApp.getInstance();
                cachedGcmSenderId = app.getOptions().getGcmSenderId();
            }
            catch (Exception e) {
                cachedGcmSenderId = "";
            }
        }
        return cachedGcmSenderId;
    }

    /**
     * The token the unregister path sends as last_token. An empty value means there is nothing to
     * unregister.
     */
    public static String getLastRegisteredToken() {
        return Database.Preferences.getString("last_registered_token_value", "");
    }

    /**
     * Stored as a string in the push_ini store. A parse exception reads as 0.
     */
    public static long getLastSuccessTime() {
        String timeValue = PreferenceStore.getString("push_ini", "push_last_success_time", "", false);
        try {
            return StringUtils.toLong(timeValue, 0L);
        }
        catch (Exception e) {
            return 0L;
        }
    }

    public static String getGcmSenderAddress() {
        String pushId = AccessControl.isTestBuild() || AccessControl.isDevBuild() ?
                "YOUR_ALT_SENDER_ID" : "YOUR_SENDER_ID";
        return String.format("%s@gcm.googleapis.com", pushId);
    }

    public static long getNextAlarmTime() {
        String timeValue = PreferenceStore.getString("push_ini", "push_next_alarm_time", "", false);
        try {
            return StringUtils.toLong(timeValue, 0L);
        }
        catch (Exception e) {
            return 0L;
        }
    }

    public static void setNextAlarmTime(long time) {
        // Zero or negative times are stored as an empty string instead of a number.
        String timeValue = time > 0L ? String.valueOf(time) : "";
        PreferenceStore.putString("push_ini", "push_next_alarm_time", timeValue, false);
    }

    /**
     * Every call after the first returns the same instance, which runs unregisterTokenTask on the
     * calling thread.
     */
    public static Runnable getUnregisterRunnable() {
        if (unregisterRunnable == null) {
            unregisterRunnable = new Runnable() {
                @Override
                public void run() {
                    unregisterTokenTask();
                }
            };
        }
        return unregisterRunnable;
    }

    public static Runnable getTokenRunnable(boolean isBootEvent) {
        // Boot events get a new runnable that fetches with forLoginUser true, which leads to
        // register work flagged on_device_boot. Both kinds do nothing while push is disabled.
        if (isBootEvent) {
            return new Runnable() {
                @Override
                public void run() {
                    if (AppLog.isPushDisabled()) {
                        return;
                    }
                    fetchToken(true);
                }
            };
        }

        if (tokenRefreshRunnable == null) {
            tokenRefreshRunnable = new Runnable() {
                @Override
                public void run() {
                    if (AppLog.isPushDisabled()) {
                        return;
                    }
                    fetchToken(false);
                }
            };
        }
        return tokenRefreshRunnable;
    }

    public static void onPushReceived(Map<String, String> pushData, Context context) {
        // With push disabled, an incoming push unregisters the device instead of being processed.
        if (AppLog.isPushDisabled()) {
            unregisterDevice(context);
            return;
        }
        ProcessPushDataRunnable handler = new ProcessPushDataRunnable();
        handler.pushData = pushData;
        handler.appContext = context;
        // Processing is handed to TaskRunner with argument 0 rather than run inside this call.
        TaskRunner.post(handler, 0, context);
    }

    private static void scheduleRegister() {
        scheduleTokenWork(true);
    }

    private static void scheduleUnregister() {
        scheduleTokenWork(false);
    }

    private static void scheduleTokenWork(boolean register) {
        enqueueTokenWork(register, false);
    }

    /**
     * register true cancels the update alarm, then enqueues a one-time register request followed
     * by the periodic refresh. register false cancels the periodic refresh and, if a token was
     * registered before, enqueues a one-time request to unregister it. Both directions use the
     * ServerRequestTokenWorker unique name with REPLACE, so a newer request of either kind
     * replaces a pending one.
     */
    private static void enqueueTokenWork(boolean register, boolean onDeviceBoot) {
        if (register) {
            try {
                // Register the alarm receiver and cancel any pending alarm
                UpdateTokenAlarmReceiver.startAlarmReceiver();

                // Create constraints
                androidx.work.Constraints constraints = new androidx.work.Constraints.Builder()
                        .setRequiredNetworkType(androidx.work.NetworkType.CONNECTED)
                        .setRequiresBatteryNotLow(false)
                        .setRequiresCharging(false)
                        .build();

                // Create periodic request
                androidx.work.PeriodicWorkRequest periodicRequest = new androidx.work.PeriodicWorkRequest.Builder(
                        UpdateTokenWorker.class,
                        180L,
                        TimeUnit.MINUTES,
                        30L,
                        TimeUnit.MINUTES
                )
                        .setConstraints(constraints)
                        .build();

                // The periodic refresh repeats every 180 minutes and may run within the last 30
                // minutes of each period. Like every request here, it waits for a connected
                // network.
                String periodicWorkName = UpdateTokenWorker.getWorkName();

                // Create register request
                androidx.work.Data registerData = new androidx.work.Data.Builder()
                        .putBoolean("register_token", true)
                        .putString("token", getStoredToken())
                        .putString("last_token", getLastRegisteredToken())
                        .putBoolean("on_device_boot", onDeviceBoot)
                        .build();

                androidx.work.Constraints registerConstraints = new androidx.work.Constraints.Builder()
                        .setRequiredNetworkType(androidx.work.NetworkType.CONNECTED)
                        .setRequiresBatteryNotLow(false)
                        .setRequiresCharging(false)
                        .build();

                // Carries the stored token, the last registered token and the boot flag, all read
                // when the request is built.
                androidx.work.OneTimeWorkRequest registerRequest = new androidx.work.OneTimeWorkRequest.Builder(ServerRequestTokenWorker.class)
                        .setInputData(registerData)
                        .setConstraints(registerConstraints)
                        .build();

                String registerWorkName = ServerRequestTokenWorker.getWorkName();

                // Enqueue register first
                androidx.work.WorkManager workManager = androidx.work.WorkManager.getInstance(ApplicationCustom.getAppContext());
                // The register request is enqueued before the periodic work. The periodic work
                // also uses REPLACE, so each registration restarts its schedule.
                workManager.beginUniqueWork(registerWorkName, androidx.work.ExistingWorkPolicy.REPLACE, registerRequest).enqueue();
                Log2.debug("TOKENTEST", "registerWork added");

                // Enqueue periodic second
                workManager.enqueueUniquePeriodicWork(periodicWorkName, androidx.work.ExistingPeriodicWorkPolicy.REPLACE, periodicRequest);
                Log2.debug("TOKENTEST", "periodicWork added");

            } catch (Exception e) {
            }
        } else {
            try {

                // Register the alarm receiver and cancel any pending alarm
                UpdateTokenAlarmReceiver.startAlarmReceiver();

                // Get work manager
                androidx.work.WorkManager workManager = androidx.work.WorkManager.getInstance(ApplicationCustom.getAppContext());

                // Cancel request for periodic work
                workManager.cancelUniqueWork(UpdateTokenWorker.getWorkName());
            } catch (Exception e) {
                Log2.logException(e);
                Log2.error("PushKeep", "cancelUniqueWork except=" + e.getMessage());
            }

            // Enqueue ServerRequestTokenWorker to unregister the last token
            String lastToken = getLastRegisteredToken();
            // With no earlier registration, only the periodic cancel above happens.
            if (lastToken.length() == 0) {
                return;
            }
            try {
                // Unregistering sends register_token false, an empty token and the last registered
                // token.
                androidx.work.Data registerData = new androidx.work.Data.Builder()
                        .putBoolean("register_token", false)
                        .putString("token", "")
                        .putString("last_token", lastToken)
                        .putBoolean("on_device_boot", onDeviceBoot)
                        .build();

                androidx.work.Constraints registerConstraints = new androidx.work.Constraints.Builder()
                        .setRequiredNetworkType(androidx.work.NetworkType.CONNECTED)
                        .setRequiresBatteryNotLow(false)
                        .setRequiresCharging(false)
                        .build();

                androidx.work.OneTimeWorkRequest registerRequest =
                        new androidx.work.OneTimeWorkRequest.Builder(ServerRequestTokenWorker.class)
                                .setInputData(registerData)
                                .setConstraints(registerConstraints)
                                .build();

                String registerWorkName = ServerRequestTokenWorker.getWorkName();

                // Get work manager
                androidx.work.WorkManager workManager = androidx.work.WorkManager.getInstance(ApplicationCustom.getAppContext());

                // Same unique name and REPLACE policy as the register request.
                workManager.beginUniqueWork(registerWorkName, androidx.work.ExistingWorkPolicy.REPLACE, registerRequest).enqueue();
                Log2.debug("TOKENTEST", "unregisterWork added");

            } catch (Exception e) {
                Log2.logException(e);
                Log2.error("PushKeep", "beginUniqueWork except=" + e.getMessage());
            }
        }
    }

    public static void fetchToken(boolean forLoginUser) {
        // Saving and scheduling happen in the completion listener, after this method has returned.
        Log2.info("PushKeep", String.format("gcmSenderId=%s", getGcmSenderId()));

        cachedToken = getStoredToken();
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new tasks.SuccessListener<String>() {
                    @Override
                    public void onComplete(tasks.Task<String> task) {
                        // On success the token, even an empty one, replaces token_value, and
                        // register work is enqueued with the boot flag when forLoginUser is true.
                        // A failed task only logs and schedules nothing.
                        if (task.isSuccessful()) {
                            String token = StringUtils.valueOrDefault(task.getResult(), "");
                            // The log shows "(hidden)" instead of the token value.
                            Log2.info("PushKeep", String.format("token from task=%s", token.length() > 0 ? "(hidden)" : ""));
                            saveToken(token);
                            if (forLoginUser) {
                                enqueueRegisterOnBoot();
                            }
                            else {
                                registerTokenTask();
                            }
                        }
                        else {
                            Log2.error("PushKeep", "!get token task failed!");
                        }
                    }
                });
    }

    private static void enqueueRegisterOnBoot() {
        enqueueTokenWork(true, true);
    }

    public static void unregisterDevice(Context context) {
        Log2.info("PushKeep", "! unregister token");
        // Clears both stored times first so a later time-checked update is not skipped. It then
        // runs the shared unregister runnable on the calling thread.
        clearTokenState();
        getUnregisterRunnable().run();
    }

    public static void updateToken(Context context, String reason) {
        // Unforced and without the time check, so it always fetches unless push is disabled.
        updateTokenIfNeeded(context, reason, false, false);
    }

    public static void updateTokenIfNeeded(Context context, String reason, boolean forced, boolean checkTime) {
        if (AppLog.isPushDisabled()) {
            return;
        }

        // Foreground state is used only in the log lines.
        boolean isAppInForeground = ApplicationCustom.getAppContext() != null
                && ApplicationCustom.isAppInForeground();

        Log2.info("EVENT",
                String.format(
                        "updToken:app=%s > %s b=%s clt=%s",
                        String.valueOf(isAppInForeground),
                        StringUtils.valueOrDefault(reason, "(null)"),
                        String.valueOf(forced),
                        String.valueOf(checkTime)
                )
        );
        Log2.debug("PushKeep", String.format(
                "updToken:app=%s > %s b=%s clt=%s",
                String.valueOf(isAppInForeground),
                StringUtils.valueOrDefault(reason, "(null)"),
                String.valueOf(forced),
                String.valueOf(checkTime)
                ));

        if (checkTime) {
            long lastSuccess = getLastSuccessTime();
            long nextAlarm = getNextAlarmTime();
            Log2.debug("PushKeep", String.format(
                    "updToken:check l_t=%s, n_a=%s",
                    String.valueOf(lastSuccess),
                    String.valueOf(nextAlarm)
            ));
            // Skips only when both times are set and now is before the next alarm. A nextAlarm one
            // minute ahead with any positive lastSuccess returns here, while a lastSuccess of 0
            // lets the fetch proceed.
            if ((lastSuccess > 0L) && (nextAlarm > 0L) && System.currentTimeMillis() < nextAlarm) {
                Log2.info("EVENT",
                        String.format(
                                "updToken:l_t=%s, n_a=%s => noupdate",
                                String.valueOf(lastSuccess),
                                String.valueOf(nextAlarm)
                        )
                );
                return;
            }
        }

        // forced picks the boot-style runnable, whose fetch enqueues register work with
        // on_device_boot true.
        getTokenRunnable(forced).run();
    }

    public static void saveToken(String token) {
        Database.Preferences.reload();
        Database.Preferences.putString("token_value", token);
        cachedToken = token;
    }

    public static void clearTokenState() {
        // Resetting lastSuccess to 0 turns off the skip in updateTokenIfNeeded until a success
        // time is stored again.
        setLastSuccessTime(0L);
        setNextAlarmTime(0L);
    }

    public static void sendAnswer(String messageId, Context context) {
        if (AppLog.isPushDisabled()) {
            return;
        }
        // Null or empty message ids are not answered.
        if ((messageId == null) || (messageId.length() == 0)) {
            return;
        }

        Log2.info("PushKeep", "send answer " + messageId);
        String result;
        // The answer id is the message id with "-answer" appended, so "m1" gives "m1-answer". Both
        // ids go to the worker.
        String id = messageId + "-answer";

        try {
            // Create input data
            androidx.work.Data inputData = new androidx.work.Data.Builder()
                    .putString("message_id", id)
                    .putString("original_message_id", messageId)
                    .build();

            // Create constraints
            androidx.work.Constraints constraints = new androidx.work.Constraints.Builder()
                    .setRequiredNetworkType(androidx.work.NetworkType.CONNECTED)
                    .setRequiresBatteryNotLow(false)
                    .setRequiresCharging(false)
                    .build();

            // Create work request
            androidx.work.OneTimeWorkRequest workRequest =
                    new androidx.work.OneTimeWorkRequest.Builder(SenderAnswerForPushWorker.class)
                            .setInputData(inputData)
                            .setConstraints(constraints)
                            .build();

            // Enqueue work
            androidx.work.WorkManager.getInstance(ApplicationCustom.getAppContext()).beginWith(workRequest).enqueue();

            // Reaching here means the request was enqueued, not that it was delivered. The work is
            // not unique, so each answer is queued separately.
            result = "send_to_workmanager";
        }
        catch (Exception e) {
            Log2.logException(e);
            // The exception message becomes the logged result, and a null message is logged as
            // "(no message)".
            result = e.getMessage();
        }

        Log2.info("PushKeep",
                String.format("send answer for %s result=\"%s\"",
                        messageId,
                        StringUtils.valueOrDefault(result, "(no message)")));
        Log2.info("EVENT",
            String.format("send answer for %s result=\"%s\"",
                messageId,
                StringUtils.valueOrDefault(result, "(no message)")));
    }

    public static void sendAnswerAsync(final String messageId, final Context context, final boolean needForceUpdate) {
        // Null or empty ids do nothing, and the token update is skipped too. The follow-up update
        // uses the time check, so it does nothing inside the current alarm window.
        if ((messageId != null) && (messageId.length() != 0)) {
            TaskRunner.execute(
                    new Runnable() {
                        @Override
                        public void run() {
                            sendAnswer(messageId, context);
                            if (needForceUpdate) {
                                updateTokenIfNeeded(context, "sendAnswer", false, true);
                            }
                        }
                    },
                    context
            );
        }
    }

    public static void saveLastRegisteredToken(String token) {
        // Null is stored as an empty string, which later makes the unregister path stop before
        // enqueuing anything.
        Database.Preferences
                .putString("last_registered_token_value", StringUtils.valueOrDefault(token, ""));
    }

    public static void setLastSuccessTime(long time) {
        String timeValue = time > 0L ? String.valueOf(time) : "";
        PreferenceStore.putString("push_ini", "push_last_success_time", timeValue, false);
    }
}
