package ru.talvovan.app_288000025839.utils;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import androidx.core.app.NotificationCompat;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;

import app.db.Database;
import app.db.SqlUtils;
import app.forum.FavoriteStore;
import app.ui.Log2;
import app.ui.MessageBus;
import app.ui.NotificationHelper;
import ru.talvovan.app_288000025839.ApplicationCustom;

/**
 * Reminder scheduler: keeps one AlarmManager alarm at the next due reminder (mark reminders and periodic
 * reminders from the database); when it fires, shows the due reminders as notifications and sets the next alarm.
 */
public class Alarmer {

    private static final String TAG = "ALARMER";

    private static final String ACTION_FIRE = "ru.talvovan.app_288000025839.ALARMER_FIRE";
    private static final String LAUNCHER_ACTIVITY = "ru.talvovan.app_288000025839.ContactsMainMenuActivity";

    private static final String PREFS_NAME = "alarmer";
    // time (ms) up to which the due reminders have been shown
    private static final String PREF_LAST_CHECK = "last_check_ms";

    // notification channels (NotificationHelper)
    private static final int CID_MARK = 3;
    private static final int CID_NOTE = 7;
    private static final int CID_PERIODIC = 8;

    // MessageBus messages
    private static final int RM_MARKS_CHANGED = 64;
    private static final int RM_REMINDERS_CHANGED = 65;
    private static final int RM_NOTE_REMINDERS_CHANGED = 68;
    private static final int RM_REMINDERS_RELOADED = 70;

    private static boolean callbackAdded = false;

    // reschedules whenever marks or reminders change
    private static final Handler.Callback changesCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case RM_MARKS_CHANGED:
                case RM_REMINDERS_CHANGED:
                case RM_NOTE_REMINDERS_CHANGED:
                case RM_REMINDERS_RELOADED:
                    schedule(ApplicationCustom.getAppContext());
                    break;
                default:
                    break;
            }
            return false;
        }
    };

    /** The receiver of the alarm: shows the due reminders and sets the next alarm. */
    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            fire(context.getApplicationContext());
        }
    }

    /** (Re)schedules the alarm from the current data; called at application start. */
    public static synchronized void start() {
        Context context = ApplicationCustom.getAppContext();
        if (context == null) {
            return;
        }
        if (!callbackAdded) {
            MessageBus.addCallback(changesCallback);
            callbackAdded = true;
        }
        // reminders that fell due before the first start are not announced
        if (getLastCheck(context) == 0L) {
            setLastCheck(context, System.currentTimeMillis());
        }
        schedule(context);
    }

    /** Shows the reminders that fell due since the last check, advances periodic ones, sets the next alarm. */
    static synchronized void fire(Context context) {
        if (context == null) {
            return;
        }
        long now = System.currentTimeMillis();
        long lastCheck = getLastCheck(context);
        boolean marksShown = false;
        boolean notesShown = false;
        try {
            marksShown = showDueMarks(context, lastCheck, now);
            int[] shown = showDuePeriodic(context, now);
            marksShown |= shown[0] > 0;
            notesShown = shown[1] > 0;
        } catch (Exception e) {
            Log2.error(TAG, "fire", e);
        }
        setLastCheck(context, now);
        schedule(context);
        if (marksShown) {
            MessageBus.send(RM_REMINDERS_CHANGED);
        }
        if (notesShown) {
            MessageBus.send(RM_NOTE_REMINDERS_CHANGED);
        }
    }

    /** Sets the alarm at the next reminder after the last check, or cancels it when there is none. */
    static synchronized void schedule(Context context) {
        if (context == null) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        long next = 0L;
        try {
            next = nextReminderTime(getLastCheck(context));
        } catch (Exception e) {
            Log2.error(TAG, "schedule", e);
        }
        PendingIntent alarmIntent = createAlarmIntent(context);
        if (next <= 0L) {
            alarmManager.cancel(alarmIntent);
            Log2.debug(TAG, "no reminders, alarm cancelled");
            return;
        }
        if (Build.VERSION.SDK_INT >= 31 && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, alarmIntent);
        } else if (Build.VERSION.SDK_INT >= 23) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, alarmIntent);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, next, alarmIntent);
        }
        Log2.debug(TAG, "next alarm at " + next);
    }

    // the earliest mark reminder after lastCheck or periodic launch time (ms), 0 if none
    private static long nextReminderTime(long lastCheck) {
        long next = 0L;
        int markTime = SqlUtils.Marks.minRemindAfter((int) (lastCheck / 1000L));
        if (markTime > 0) {
            next = markTime * 1000L;
        }
        Cursor cursor = null;
        try {
            cursor = Database.query(SqlUtils.PeriodicReminders.selectEnabled());
            if (cursor != null && cursor.moveToFirst()) {
                int timeColumn = cursor.getColumnIndex("PR_NEXT_LAUNCH_TIME");
                do {
                    long launch = cursor.getLong(timeColumn);
                    if (launch > 0L && (next == 0L || launch < next)) {
                        next = launch;
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return next;
    }

    // notifies the marks whose reminder time is in (lastCheck, now]
    private static boolean showDueMarks(Context context, long lastCheck, long now) {
        long fromSec = lastCheck / 1000L;
        long toSec = now / 1000L;
        boolean shown = false;
        Cursor cursor = null;
        try {
            cursor = Database.query(SqlUtils.Marks.selectDueRemind());
            if (cursor != null && cursor.moveToFirst()) {
                int serColumn = cursor.getColumnIndex("MRK_SERID");
                int numColumn = cursor.getColumnIndex("MRK_NUMID");
                int catColumn = cursor.getColumnIndex("MRK_CAT_ID");
                int elColumn = cursor.getColumnIndex("MRK_EL_ID");
                int remindColumn = cursor.getColumnIndex("MRK_DATEREMIND");
                int textColumn = cursor.getColumnIndex("MRK_TEXT");
                do {
                    long remind = cursor.getLong(remindColumn);
                    if (remind <= fromSec || remind > toSec) {
                        continue;
                    }
                    String tag = buildTag(
                            String.format("%d:%d", cursor.getInt(catColumn), cursor.getInt(elColumn)),
                            String.format("mark=%d:%d", cursor.getInt(serColumn), cursor.getInt(numColumn)),
                            "mark");
                    // the reminder's own text when it has one, else the mark's
                    String remindText = FavoriteStore.getReminderText(cursor.getInt(serColumn), cursor.getInt(numColumn));
                    notify(context, CID_MARK, tag, remindText != null ? remindText : cursor.getString(textColumn),
                            remind * 1000L);
                    shown = true;
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return shown;
    }

    // notifies the periodic reminders due by now and moves them to their next launch;
    // returns {mark/other reminders shown, note reminders shown}
    private static int[] showDuePeriodic(Context context, long now) {
        int[] shown = new int[2];
        // rows are read first: the table is updated afterwards
        ArrayList<String[]> due = new ArrayList<>();
        ArrayList<Long> launches = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = Database.query(SqlUtils.PeriodicReminders.selectEnabled());
            if (cursor != null && cursor.moveToFirst()) {
                int idColumn = cursor.getColumnIndex("PR_OBJECT_ID");
                int typeColumn = cursor.getColumnIndex("PR_OBJECT_TYPE");
                int minitelColumn = cursor.getColumnIndex("PR_ELEMENT_MINITEL");
                int captionColumn = cursor.getColumnIndex("PR_CAPTION");
                int timeColumn = cursor.getColumnIndex("PR_NEXT_LAUNCH_TIME");
                int valueColumn = cursor.getColumnIndex("PR_PERIODIC_VALUE");
                do {
                    long launch = cursor.getLong(timeColumn);
                    if (launch <= 0L || launch > now) {
                        continue;
                    }
                    due.add(new String[] {cursor.getString(idColumn), cursor.getString(typeColumn),
                            cursor.getString(minitelColumn), cursor.getString(captionColumn),
                            cursor.getString(valueColumn)});
                    launches.add(launch);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        for (int i = 0; i < due.size(); i++) {
            String[] row = due.get(i);
            long launch = launches.get(i);
            boolean isNote = "note".equals(row[1]);
            notify(context, isNote ? CID_NOTE : CID_PERIODIC, buildTag(row[2], row[0], row[1]), row[3], launch);
            shown[isNote ? 1 : 0]++;
            long next = nextLaunch(row[4], launch, now);
            Database.execSql(SqlUtils.PeriodicReminders.updateLaunch(row[0], row[1], next, now));
        }
        return shown;
    }

    /**
     * The first launch after now of a periodic reminder last due at launch. The period is read from
     * PR_PERIODIC_VALUE: {"unit":"minute|hour|day|week|month|year","count":n} (count defaults to 1).
     * Returns 0 (the reminder is then disabled) when the value does not name a period.
     */
    static long nextLaunch(String periodicJson, long launch, long now) {
        int field;
        int count;
        try {
            JSONObject json = new JSONObject(periodicJson);
            count = json.optInt("count", 1);
            String unit = json.optString("unit", "");
            if ("minute".equals(unit)) {
                field = Calendar.MINUTE;
            } else if ("hour".equals(unit)) {
                field = Calendar.HOUR_OF_DAY;
            } else if ("day".equals(unit)) {
                field = Calendar.DAY_OF_MONTH;
            } else if ("week".equals(unit)) {
                field = Calendar.WEEK_OF_YEAR;
            } else if ("month".equals(unit)) {
                field = Calendar.MONTH;
            } else if ("year".equals(unit)) {
                field = Calendar.YEAR;
            } else {
                return 0L;
            }
        } catch (Exception e) {
            return 0L;
        }
        if (count < 1) {
            return 0L;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(launch);
        // keeps the time of day; after a long pause the steps restart from now
        for (int i = 0; i < 1000 && calendar.getTimeInMillis() <= now; i++) {
            calendar.add(field, count);
        }
        if (calendar.getTimeInMillis() <= now) {
            calendar.setTimeInMillis(now);
            calendar.add(field, count);
        }
        return calendar.getTimeInMillis();
    }

    // the tag that AlarmPanelUtils reads back from the shown notifications
    private static String buildTag(String minitel, String objectId, String objectType) {
        return String.format("minitel=%s,objid=%s,objtype=%s", minitel, objectId, objectType);
    }

    private static void notify(Context context, int cid, String tag, String text, long when) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        String message = text == null ? "" : text;
        // attachments come first in a mark's text: only the text is shown
        if (message.startsWith("[attachments]")) {
            int end = message.indexOf("[/attachments]");
            message = end >= 0 ? message.substring(end + "[/attachments]".length()) : "";
        }
        message = message.trim();
        if (message.length() == 0) {
            message = "<без текста>";
        }
        Intent intent = new Intent().setClassName(context, LAUNCHER_ACTIVITY);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, cid, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, NotificationHelper.getChannelId(cid, false))
                        .setSmallIcon(android.R.drawable.ic_popup_reminder)
                        .setContentTitle(NotificationHelper.getChannelName(cid))
                        .setContentText(message)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setWhen(when)
                        .setShowWhen(true)
                        .setCategory(NotificationCompat.CATEGORY_REMINDER)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                        .setAutoCancel(true)
                        .setContentIntent(contentIntent);
        try {
            notificationManager.notify(tag, cid, builder.build());
        } catch (Exception e) {
            Log2.error(TAG, "notify " + tag, e);
        }
    }

    private static PendingIntent createAlarmIntent(Context context) {
        Intent intent = new Intent(context, Receiver.class);
        intent.setAction(ACTION_FIRE);
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static long getLastCheck(Context context) {
        return prefs(context).getLong(PREF_LAST_CHECK, 0L);
    }

    private static void setLastCheck(Context context, long time) {
        prefs(context).edit().putLong(PREF_LAST_CHECK, time).apply();
    }
}
