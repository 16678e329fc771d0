package ru.talvovan.app_288000025839;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000025839.StandIn.idle;
import static ru.talvovan.app_288000025839.StandIn.waitFor;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The portal's notifications: the contacts section's banner, the notifications screen, reading and answering. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsJobTest {

    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void theServersNotificationsAreShownReadAndAnswered() {
        ContactsMainMenuActivity launcher = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        View banner = launcher.findViewById(R.id.contactlistTalvovanNotificationsLayout);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        assertTrue(shows(banner, "Плановые работы"));

        // the banner opens the important notification
        launcher.findViewById(R.id.contactlistTalvovanNotificationsCaption).performClick();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(TalvovanNotificationsActivity.class.getName(), intent.getComponent().getClassName());
        TalvovanNotificationsActivity screen = Robolectric.buildActivity(TalvovanNotificationsActivity.class, intent)
                .setup().get();
        View root = screen.getWindow().getDecorView();
        waitFor(() -> shows(root.findViewById(R.id.talvovanNotificationsContent), "Плановые работы"));
        screen.findViewById(R.id.talvovanNotificationDetailsCloseBtn).performClick();

        // its row: tapping it reads it, and the server learns so
        clickRow(root, "Плановые работы");
        waitFor(() -> standIn.data.notificationsOf(1001, 0).get(0).status == 1);

        // the invitation, on the page of those that ask an answer: opening reads it; accepting it, just after the
        // read reached the server, makes anna a member
        ((TabLayout) screen.findViewById(R.id.talvovanNotificationsTabLayout)).getTabAt(1).select();
        idle();
        clickRow(root, "Фотоклуб");
        waitFor(() -> screen.findViewById(R.id.talvovanNotificationDetailsAcceptBtn) != null
                && screen.findViewById(R.id.talvovanNotificationDetailsAcceptBtn).getVisibility() == View.VISIBLE);
        waitFor(() -> standIn.data.notificationsOf(1001, 0).get(1).status == 1);
        screen.findViewById(R.id.talvovanNotificationDetailsAcceptBtn).performClick();
        waitFor(() -> standIn.data.community(4, 3101).members.contains(1001));
        assertEquals(2, standIn.data.notificationsOf(1001, 0).get(1).status);
        assertFalse(standIn.data.community(4, 3101).invited.contains(1001));
        waitFor(() -> shows(root.findViewById(R.id.talvovanNotificationsContent), "Принято"));
    }

    @Test
    public void anAnswerGivenElsewhereReachesTheOpenScreen() {
        ContactsMainMenuActivity launcher = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        View banner = launcher.findViewById(R.id.contactlistTalvovanNotificationsLayout);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        TalvovanNotificationsActivity screen = Robolectric.buildActivity(TalvovanNotificationsActivity.class,
                new Intent(launcher, TalvovanNotificationsActivity.class)
                        .putExtra("talvovan_notification_type", "Требуют ответа")).setup().get();
        View root = screen.getWindow().getDecorView();
        waitFor(() -> shows(root, "Фотоклуб"));

        // anna declines on another device: the server sends the new state
        assertTrue(standIn.data.answerNotification(1001, 2, 3, 0));
        waitFor(() -> shows(root, "Отклонено"));
        clickRow(root, "Фотоклуб");
        waitFor(() -> shows(root.findViewById(R.id.talvovanNotificationsContent), "Отклонено"));
        View accept = screen.findViewById(R.id.talvovanNotificationDetailsAcceptBtn);
        assertNotNull(accept);
        assertTrue(accept.getVisibility() != View.VISIBLE);
        assertFalse(standIn.data.community(4, 3101).members.contains(1001));
    }

    /** Taps the row of the shown notifications page that holds the text. */
    private static void clickRow(View root, String text) {
        ListView list = findList(root, text);
        assertNotNull("no row " + text, list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                idle();
                return;
            }
        }
    }

    private static ListView findList(View v, String text) {
        if (v instanceof ListView && v.isShown() && shows(v, text)) return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    static boolean shows(View v, String text) {
        if (v == null || v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }
}
