/*
 * Builds and wires the alarm panel that reports due reminders in marks fragments. Each method
 * combines two sources: due marks read from the local database, and active status-bar
 * notifications whose tag holds "minitel=", ",objid=" and ",objtype=" parts. Counting stops as
 * soon as more than one match is known, because callers only care whether there are none, one or
 * several. buildAlarmSummary turns the result into panel text, and the two click handlers either
 * open MarkEditActivity for a single mark or fall back to a list view. bindAlarmPanel sets the
 * badge, icons, animations, summary text and click listener on the panel views. Nothing is cached
 * between calls, so every call re-runs the queries and re-reads the notifications.
 */
package app.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.service.notification.StatusBarNotification;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

import app.contacts.Element;
import app.db.Database;
import app.db.SqlUtils;
import app.filemenu.FontSettings;
import app.forum.FavoriteStore;
import app.io.StringUtils;
import app.job.AppLog;
import app.menu.TabViewHolder;
import app.messages.AllMarksFragment;
import app.messages.BaseMarksFragment;
import app.messages.OtherUserMarksFragment;
import ru.talvovan.app_288000025839.ApplicationCustom;
import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.ContactsMainMenuActivity;
import ru.talvovan.app_288000025839.MarkEditActivity;

public class AlarmPanelUtils {

    /**
     * Returns an empty string when nothing is due, the text of the single match when there is one,
     * or a fixed message for several. With an element, only that element's due marks are queried
     * (catalog id first, then id); with null, all due reminders are queried.
     */
    public static CharSequence buildAlarmSummary(Element element,
                                                 BaseMarksFragment fragment) {
        String markText = null;
        int markCount = 0;
        Cursor cursor = null;
        try {
            cursor = Database.query(element != null
                    ? SqlUtils.Marks.selectDueByCat(element.getCatalogId(), element.getId())
                    : SqlUtils.Marks.selectDueRemind());
            // Reading stops at the second row, so markCount is 1 for a single due mark and 2 for
            // several, however many rows exist.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    // only the first text is shown; a second row only tells that there are several
                    if (markCount != 0) {
                        markCount++;
                        break;
                    }
                    // Column 13 is read as the mark text, the same index the click handlers use.
                    markText = cursor.getString(13);
                    markCount++;
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        NotificationManager notificationManager =
                (NotificationManager) ApplicationCustom.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // getActiveNotifications exists only from API level 23, so older devices count database
        // rows only.
        if (notificationManager != null && AppLog.isSdkAtLeast(23)) {
            StatusBarNotification[] statusBarNotifications = notificationManager.getActiveNotifications();
            if (statusBarNotifications != null && statusBarNotifications.length > 0) {
                for (StatusBarNotification statusBarNotification : statusBarNotifications) {
                    if (statusBarNotification == null) {
                        continue;
                    }
                    String tag = statusBarNotification.getTag();
                    // Only tags carrying all three markers are parsed; any other notification is
                    // ignored.
                    if (tag == null || !tag.contains("minitel=")
                            || !tag.contains(",objid=")
                            || !tag.contains(",objtype=")) {
                        continue;
                    }
                    StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(tag);
                    // The tag is consumed in order: the part before ",objid=" is dropped, the part
                    // up to ",objtype=" becomes the object id, and the remainder becomes the type.
                    tokenizer.readUntil(",objid=");
                    String objId = tokenizer.readUntil(",objtype=");
                    String objType = tokenizer.rest();
                    // When the database found nothing, the first matching notification supplies
                    // the text from column 3 of its periodic reminder row. It is counted even when
                    // that row is missing, so the summary then shows the placeholder text.
                    if (markCount == 0) {
                        String periodicMarkSql = SqlUtils.PeriodicReminders.selectByObject(objId, objType);
                        Cursor periodicCursor = null;
                        try {
                            periodicCursor = Database.query(periodicMarkSql);
                            if (periodicCursor != null && periodicCursor.getCount() > 0
                                    && periodicCursor.moveToFirst()) {
                                markText = periodicCursor.getString(3);
                            }
                        } finally {
                            if (periodicCursor != null) {
                                periodicCursor.close();
                            }
                        }
                        markCount++;
                    } else {
                        markCount++;
                        break;
                    }
                }
            }
        }
        // Stays empty when neither the database nor the notifications gave a match.
        String message = "";
        if (markCount > 0) {
            if (markCount == 1) {
                // A null text becomes a placeholder, so the tokenizer and the replace calls below
                // never see null.
                String text = StringUtils.orDefault(markText, "<без текста>");
                StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(text);
                boolean ok = false;
                // Text that opens with an attachments block is shown without it: everything up to
                // the closing tag is skipped, and ok records that an icon must be put in front.
                if (text.startsWith("[attachments]")) {
                    tokenizer.readUntil("[/attachments]");
                    ok = true;
                }
                message = tokenizer.rest();
                // "\r\n" is replaced first so a Windows line break becomes one space: "a\r\nb"
                // gives "a b", whereas replacing "\r" and "\n" separately would give "a  b".
                message = message.replace("\r\n", " ");
                message = message.replace("\r", " ");
                message = message.replace("\n", " ");
                message = StringUtils.cleanText(message);
                if (ok) {
                    // leading spaces leave room for the attachment icon span
                    message = String.format("%s%s", "  ", message);
                    // mutate() on a new drawable from the constant state gives a private copy, so
                    // the bounds set below do not change other users of the same resource.
                    Drawable drawable = ResourceUtils.loadDrawable("@drawable;vmg_picture").getConstantState().newDrawable().mutate();
                    if (drawable != null) {
                        float textSize = TextSizeHelper.toPixels(FontSettings.getTextSize(),
                                fragment.getMainActivity());
                        float iconSizeFactor = 0.8f;
                        // The icon is a square at 80% of the text size: a 20 px font gives
                        // (int)(20 * 0.8) = 16 px.
                        int iconSize = (int) (textSize * iconSizeFactor);
                        drawable.setBounds(
                                0,
                                0,
                                iconSize,
                                iconSize
                        );
                        SpannableStringBuilder sb = new SpannableStringBuilder(message);
                        VerticalImageSpan span = new VerticalImageSpan(drawable, false);
                        // The span covers index 0 up to 1, the first of the two leading spaces
                        // added above.
                        int spanStart = 0;
                        int spanEnd = 1;
                        int spanFlags = 33;
                        sb.setSpan(span, spanStart, spanEnd, spanFlags);
                        // Only the attachment case returns a spannable; every other path returns
                        // the plain string below.
                        return sb;
                    }
                }
            } else {
                message = "Есть активные напоминания";
            }
        }
        return message;
    }

    /**
     * Acts for one element, identified by the fragment's ids. It opens the editor when exactly one
     * due mark is resolved, refreshes the fragment's list when matches exist but do not resolve to
     * one mark, and does nothing when there are none.
     */
    public static void openAlarmMarkEditor(OtherUserMarksFragment fragment) {
        if (fragment == null) {
            return;
        }
        int catId = fragment.getNumId();
        int markSerIdParam = fragment.getSerId();
        int markSerId = -1;
        int markNumId = -1;
        int markIncrementId = -1;
        int markFlag = -1;
        int markReminder = -1;
        int markDateModify = -1;
        String markText = "";
        String markPeriodicReminder = "";
        boolean markFound = false;
        int markCount = 0;
        Cursor cursor = null;
        try {
            // The fragment's ser id is passed first and its num id second, the same order
            // buildAlarmSummary uses for catalog id and id.
            cursor = Database.query(SqlUtils.Marks.selectDueByCat(markSerIdParam, catId));
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                // the editor is opened directly only when exactly one mark is due
                markFound = true;
                // The first row fills every field, and a second row clears markFound and stops. So
                // markFound stays true only when exactly one row exists.
                do {
                    if (markCount != 0) {
                        markFound = false;
                        break;
                    }
                    markSerId = cursor.getInt(0);
                    markNumId = cursor.getInt(1);
                    markIncrementId = cursor.getInt(2);
                    markFlag = cursor.getInt(11);
                    markReminder = cursor.getInt(12);
                    markDateModify = cursor.getInt(8);
                    markText = cursor.getString(13);
                    // The periodic reminder is looked up separately by the mark's two ids and
                    // passed to the editor with the row's fields.
                    markPeriodicReminder = FavoriteStore.getPeriodicReminder(markSerId, markNumId);
                    markCount++;
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        boolean openEditor = false;
        // A break out of this labeled block skips the final assignment, so openEditor stays false
        // and the list is refreshed instead.
        checkNotifications:
        {
            // Notifications are consulted only when the database found no mark or exactly one.
            if (markCount == 0 || markFound) {
                NotificationManager notificationManager = (NotificationManager) ApplicationCustom.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null && AppLog.isSdkAtLeast(23)) {
                    StatusBarNotification[] statusBarNotifications = notificationManager.getActiveNotifications();
                    if (statusBarNotifications != null && statusBarNotifications.length > 0) {
                        for (StatusBarNotification statusBarNotification : statusBarNotifications) {
                            if (statusBarNotification == null) {
                                continue;
                            }
                            String tag = statusBarNotification.getTag();
                            if (tag == null || !tag.contains("minitel=")
                                    || !tag.contains(",objid=")
                                    || !tag.contains(",objtype=")) {
                                continue;
                            }
                            StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(tag);
                            tokenizer.readUntil("minitel=");
                            tokenizer.readUntil(",objid=");
                            String objId = tokenizer.readUntil(",objtype=");
                            // Only tags whose type is exactly "mark" take part. Any such tag after
                            // a mark is already counted means more than one is active.
                            if (tokenizer.rest().equals("mark")) {
                                if (markCount != 0) {
                                    // more than one active mark: the list is refreshed instead
                                    break checkNotifications;
                                }
                                // The object id, with its "mark=" prefix removed, is parsed into a
                                // ser/num pair, and both ids must be positive before the pending
                                // mark is queried.
                                Element.CountRange countRange = Element.parseKey(objId.replace("mark=", ""));
                                if (countRange != null && countRange.serId > 0 && countRange.numId > 0) {
                                    Cursor cur = null;
                                    try {
                                        cur = Database.query(SqlUtils.Marks.selectPending(countRange.serId, countRange.numId));
                                        if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
                                            markSerId = cur.getInt(0);
                                            markNumId = cur.getInt(1);
                                            markIncrementId = cur.getInt(2);
                                            markFlag = cur.getInt(11);
                                            markReminder = cur.getInt(12);
                                            markDateModify = cur.getInt(8);
                                            markText = cur.getString(13);
                                            // Columns 5 and 4 replace the element ids, so the
                                            // editor opens under the element the notified mark
                                            // belongs to rather than the fragment's own.
                                            catId = cur.getInt(5);
                                            markSerIdParam = cur.getInt(4);
                                            markPeriodicReminder = FavoriteStore.getPeriodicReminder(markSerId, markNumId);
                                            markFound = true;
                                        }
                                    } finally {
                                        if (cur != null) {
                                            cur.close();
                                        }
                                    }
                                }
                                // The notification is counted even when parsing or the query
                                // failed. A second mark notification then breaks out, and an
                                // unresolved first one leaves markFound false, so both cases
                                // refresh the list.
                                markCount++;
                            }
                        }
                    }
                }
            }
            // Reached only without a break: true for one database mark and no mark notification,
            // or for no database mark and one resolved notification.
            openEditor = markFound;
        }
        Intent intent = null;
        if (openEditor) {
            Intent openMarkIntent = new Intent(fragment.getMainActivity(), MarkEditActivity.class);
            // The element key is built from the ids as they stand now, which a resolved
            // notification may have replaced.
            String params = Element.makeKey(markSerIdParam, catId);
            ExtrasHelper.putStringExtraValue(openMarkIntent, "bundle_param_element", params);
            ExtrasHelper.putIntExtraValue(openMarkIntent, "mark_ser_id", markSerId);
            ExtrasHelper.putIntExtraValue(openMarkIntent, "mark_num_id", markNumId);
            ExtrasHelper.putIntExtraValue(openMarkIntent, "mark_increment_id", markIncrementId);
            ExtrasHelper.putIntExtraValue(openMarkIntent, "mark_flag", markFlag);
            ExtrasHelper.putIntExtraValue(openMarkIntent, "mark_reminder", markReminder);
            // A null periodic reminder is sent as an empty string.
            ExtrasHelper.putStringExtraValue(openMarkIntent, "mark_periodic_reminder", StringUtils.orDefault(markPeriodicReminder, ""));
            ExtrasHelper.putIntExtraValue(openMarkIntent, "mark_date_modify", markDateModify);
            ExtrasHelper.putStringExtraValue(openMarkIntent, "mark_text", markText);
            intent = openMarkIntent;
        } else if (markCount > 0) {
            // Reached when something was counted but no single mark was resolved.
            fragment.refreshController();
        }
        if (intent != null) {
            BaseActivity.startActivityFromFragment(fragment, intent, "elem_mark_fragment:alarms_panel_click");
        }
    }

    /**
     * Handles a tap on the panel across all due reminders. Exactly one mark opens the editor;
     * several marks in one element open that element's marks; otherwise an AllMarksFragment
     * reloads, and any other fragment switches its activity to the all-marks tab.
     */
    public static void onAlarmsPanelClick(BaseMarksFragment fragment) {
        if (fragment == null) {
            return;
        }
        int catSerId = -1;
        int catId = -1;
        int markSerId = -1;
        int markNumId = -1;
        int markIncrementId = -1;
        int markFlag = -1;
        int markReminder = -1;
        int markDateModify = -1;
        String markText = "";
        String markPeriodicReminder = "";
        // exactly one due mark
        boolean markFound = false;
        // all due marks belong to the same element
        boolean markExists = false;
        int markCount = 0;
        Cursor cursor = null;
        try {
            cursor = Database.query(SqlUtils.Marks.selectDueRemind());
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    if (markCount == 0) {
                        markSerId = cursor.getInt(0);
                        markNumId = cursor.getInt(1);
                        markIncrementId = cursor.getInt(2);
                        markFlag = cursor.getInt(11);
                        markReminder = cursor.getInt(12);
                        markDateModify = cursor.getInt(8);
                        markText = cursor.getString(13);
                        catId = cursor.getInt(5);
                        // Columns 4 and 5 give the element of the first due mark; every later row
                        // is compared with this pair.
                        catSerId = cursor.getInt(4);
                        markPeriodicReminder = FavoriteStore.getPeriodicReminder(markSerId, markNumId);
                        markFound = true;
                        markExists = true;
                    } else {
                        markFound = false;
                        int rowCatId = cursor.getInt(5);
                        // A row from another element means the marks cannot be shown under one
                        // element, so reading stops there.
                        if (cursor.getInt(4) != catSerId || rowCatId != catId) {
                            markExists = false;
                            break;
                        }
                    }
                    markCount++;
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        boolean openEditor = false;
        checkNotifications:
        {
            // Notifications are skipped only when the rows already span more than one element,
            // since nothing could narrow that down again.
            if (markCount == 0 || markFound || markExists) {
                NotificationManager notificationManager = (NotificationManager) ApplicationCustom.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null && AppLog.isSdkAtLeast(23)) {
                    StatusBarNotification[] statusBarNotifications = notificationManager.getActiveNotifications();
                    if (statusBarNotifications != null && statusBarNotifications.length > 0) {
                        for (StatusBarNotification statusBarNotification : statusBarNotifications) {
                            if (statusBarNotification == null) {
                                continue;
                            }
                            String tag = statusBarNotification.getTag();
                            if (tag == null || !tag.contains("minitel=")
                                    || !tag.contains(",objid=")
                                    || !tag.contains(",objtype=")) {
                                continue;
                            }
                            StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(tag);
                            tokenizer.readUntil("minitel=");
                            String minitel = tokenizer.readUntil(",objid=");
                            String objId = tokenizer.readUntil(",objtype=");
                            if (tokenizer.rest().equals("mark")) {
                                // With no database match, the first mark notification is resolved
                                // to its pending mark, and success sets both flags just as a
                                // single database row would.
                                if (markCount == 0) {
                                    Element.CountRange countRange = Element.parseKey(objId.replace("mark=", ""));
                                    if (countRange != null && countRange.serId > 0 && countRange.numId > 0) {
                                        Cursor cur = null;
                                        try {
                                            cur = Database.query(SqlUtils.Marks.selectPending(countRange.serId, countRange.numId));
                                            if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
                                                markSerId = cur.getInt(0);
                                                markNumId = cur.getInt(1);
                                                markIncrementId = cur.getInt(2);
                                                markFlag = cur.getInt(11);
                                                markReminder = cur.getInt(12);
                                                markDateModify = cur.getInt(8);
                                                markText = cur.getString(13);
                                                catId = cur.getInt(5);
                                                catSerId = cur.getInt(4);
                                                markPeriodicReminder = FavoriteStore.getPeriodicReminder(markSerId, markNumId);
                                                markExists = true;
                                                markFound = true;
                                            }
                                        } finally {
                                            if (cur != null) {
                                                cur.close();
                                            }
                                        }
                                    }
                                } else {
                                    // For later notifications, the minitel part is parsed as an
                                    // element id pair. It must equal the current element;
                                    // otherwise the block is left with markExists false.
                                    AppLog.IdPair idPair = Element.parseIdPair(minitel);
                                    int objSerId = idPair.serId;
                                    int objCatId = idPair.numId;
                                    markExists = objSerId == catSerId && objCatId == catId;
                                    if (!markExists) {
                                        break checkNotifications;
                                    }
                                    // A further mark in the same element rules out opening the
                                    // editor but keeps the element view.
                                    markFound = false;
                                }
                                markCount++;
                            }
                        }
                    }
                }
            }
            // Example: one due row plus a notification for another mark in the same element gives
            // markFound false and markExists true, so that element's marks are shown.
            openEditor = markFound;
        }
        Intent intent = null;
        if (openEditor) {
            Intent openMarkIntent = new Intent(fragment.getMainActivity(), MarkEditActivity.class);
            String params = Element.makeKey(catSerId, catId);
            ExtrasHelper.putStringExtraValue(openMarkIntent, "bundle_param_element", params);
            ExtrasHelper.putIntExtraValue(openMarkIntent, "mark_ser_id", markSerId);
            ExtrasHelper.putIntExtraValue(openMarkIntent, "mark_num_id", markNumId);
            ExtrasHelper.putIntExtraValue(openMarkIntent, "mark_increment_id", markIncrementId);
            ExtrasHelper.putIntExtraValue(openMarkIntent, "mark_flag", markFlag);
            ExtrasHelper.putIntExtraValue(openMarkIntent, "mark_reminder", markReminder);
            ExtrasHelper.putStringExtraValue(openMarkIntent, "mark_periodic_reminder", StringUtils.orDefault(markPeriodicReminder, ""));
            ExtrasHelper.putIntExtraValue(openMarkIntent, "mark_date_modify", markDateModify);
            ExtrasHelper.putStringExtraValue(openMarkIntent, "mark_text", markText);
            intent = openMarkIntent;
        } else if (markExists) {
            // The element's ids are passed as catId, then catSerId, which is the reverse of the
            // makeKey order above.
            BaseActivity.showElementMarks(fragment.getMainActivity(), catId, catSerId, true);
        } else if (fragment instanceof AllMarksFragment) {
            ((AllMarksFragment) fragment).reloadMarks();
        } else {
            HashMap<String, String> extras = new HashMap<>();
            String key = "NEED_TO_SHOW_ACTIVE_REMINDERS";
            String value = String.valueOf(true);
            extras.put(key, value);
            // The cast assumes the fragment's activity is a ContactsMainMenuActivity; any other
            // activity throws ClassCastException here.
            ContactsMainMenuActivity ma = (ContactsMainMenuActivity) fragment.getMainActivity();
            String code = "all_marks_fragment_code";
            String extra = "main_fragm:alarms_panel_click";
            ma.openTab(code, extras, false, true, extra);
        }
        if (intent != null) {
            BaseActivity.startActivityFromFragment(fragment, intent, "main_fragm:alarms_panel_click");
        }
    }

    /**
     * Returns the holder unchanged if any panel view is null, and creates a holder when none is
     * passed in. Otherwise it sets the badge, the bottom icon, the text and the click listener,
     * and returns the holder it filled.
     */
    public static TabViewHolder bindAlarmPanel(BaseMarksFragment fragment,
                                               Element element,
                                               LinearLayout alarmsIconBottomLayout,
                                               ImageView alarmsIconBottom,
                                               TextView alarmsTextBottom,
                                               TabViewHolder holder,
                                               RelativeLayout alarmsIconTopLayout,
                                               TextView alarmsNotificationsCountValue,
                                               View.OnClickListener clickListener) {
        if (alarmsIconBottomLayout == null) {
            return holder;
        }
        if (alarmsIconBottom == null) {
            return holder;
        }
        if (alarmsTextBottom == null) {
            return holder;
        }
        if (alarmsIconTopLayout == null) {
            return holder;
        }
        if (alarmsNotificationsCountValue == null) {
            return holder;
        }

        TabViewHolder h = holder != null ? holder : new TabViewHolder();

        // With an element, the count is that element's counter 3; without one, it is the global
        // attention count.
        int alarmsCount = element != null ? element.getCounter(3) : Element.getAttentionCount();
        h.badgeView = alarmsIconTopLayout;
        h.countView = alarmsNotificationsCountValue;
        // With no element, the key is the bare prefix; with one, it is the prefix followed by ">"
        // and the element's key, so each element gets its own key.
        String alarmsNotificationId = String.format(
                "%s%s",
                "ALARMS_NOTIFICATIONS_ICON_TAG",
                element != null ? String.format(">%s", element.getKey()) : "");
        h.key = alarmsNotificationId;

        boolean showAlarms = alarmsCount > 0;
        if (showAlarms) {
            String countString = StringUtils.formatCount(alarmsCount);
            alarmsNotificationsCountValue.setText(countString);
            // formatCount may return an empty string for a positive count. In that case the badge
            // is hidden and its blink is turned off, although the bottom panel is still shown.
            if (countString.length() != 0) {
                IconAnimations.registerTarget(
                        333,
                        h,
                        true,
                        "contactsAlarmPanelBlink",
                        fragment);
            } else {
                IconAnimations.registerTarget(
                        333,
                        h,
                        false,
                        "contactsAlarmPanelBlink",
                        fragment);
                alarmsIconTopLayout.setVisibility(View.GONE);
            }
        } else {
            IconAnimations.registerTarget(
                    333,
                    h,
                    false,
                    "contactsAlarmPanelBlink",
                    fragment);
            alarmsIconTopLayout.setVisibility(View.GONE);
        }

        // The summary is rebuilt on every bind, which repeats its database queries and
        // notification scan.
        CharSequence mark = buildAlarmSummary(element, fragment);
        alarmsTextBottom.setText(mark);

        if (showAlarms) {
            alarmsIconBottom.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_alarm"));
            IconAnimations.registerTarget(
                    111,
                    alarmsIconBottom,
                    true,
                    "contactsAlarmPanelAlarm",
                    fragment);
            alarmsIconBottom.setVisibility(View.VISIBLE);
            // Only the alarm case starts the icon animation; the other branch resets the icon's
            // pivot and rotation instead.
            BaseActivity.startAlarmAnimation(alarmsIconBottom);
        } else {
            IconAnimations.registerTarget(
                    111,
                    alarmsIconBottom,
                    false,
                    "contactsAlarmPanelAlarm",
                    fragment);
            // Resets the pivot and rotation so an icon left turned by an earlier animation is
            // drawn upright again.
            alarmsIconBottom.setPivotX(0);
            alarmsIconBottom.setPivotY(0);
            alarmsIconBottom.setRotation(0);
        }

        // The whole bottom panel is hidden when no alarms are counted, whatever text the summary
        // produced.
        alarmsIconBottomLayout.setVisibility(showAlarms ? View.VISIBLE : View.GONE);

        // Every view gets the same listener, so a tap anywhere on the panel or badge reaches one
        // handler.
        alarmsIconBottomLayout.setOnClickListener(clickListener);
        alarmsIconBottom.setOnClickListener(clickListener);
        alarmsTextBottom.setOnClickListener(clickListener);
        alarmsIconTopLayout.setOnClickListener(clickListener);
        alarmsNotificationsCountValue.setOnClickListener(clickListener);

        return h;
    }
}
