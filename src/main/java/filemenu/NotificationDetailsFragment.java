package filemenu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.contacts.Element;
import app.ui.TextSizeHelper;

import ru.talvovan.app_288000025839.R;
import ru.talvovan.app_288000025839.TalvovanNotificationsActivity;

/**
 * One notification shown over the pages: its date, sender, whole text and state, the accept/decline answer when
 * it asks for one, and the element it is about.
 */
public class NotificationDetailsFragment extends Fragment implements View.OnClickListener {

    private static final String ARG_ID = "talvovan_notification_id";

    private int notificationId = -1;
    private BizonNotificationsFragmentRepresentationController.Notification notification;

    private TextView dateText;
    private TextView senderText;
    private TextView bodyText;
    private TextView statusText;
    private Button acceptButton;
    private Button declineButton;
    private Button openButton;

    public static NotificationDetailsFragment newInstance(int id) {
        NotificationDetailsFragment fragment = new NotificationDetailsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ID, id);
        fragment.setArguments(args);
        return fragment;
    }

    private BizonNotificationsFragmentRepresentationController controller() {
        if (getActivity() instanceof TalvovanNotificationsActivity) {
            return ((TalvovanNotificationsActivity) getActivity()).representationController;
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            notificationId = args.getInt(ARG_ID, -1);
        }
        View root = inflater.inflate(R.layout.talvovan_notification_details_layout, container, false);
        dateText = (TextView) root.findViewById(R.id.talvovanNotificationDetailsDate);
        senderText = (TextView) root.findViewById(R.id.talvovanNotificationDetailsSender);
        bodyText = (TextView) root.findViewById(R.id.talvovanNotificationDetailsText);
        statusText = (TextView) root.findViewById(R.id.talvovanNotificationDetailsStatus);
        acceptButton = (Button) root.findViewById(R.id.talvovanNotificationDetailsAcceptBtn);
        declineButton = (Button) root.findViewById(R.id.talvovanNotificationDetailsDeclineBtn);
        openButton = (Button) root.findViewById(R.id.talvovanNotificationDetailsOpenBtn);
        Button closeButton = (Button) root.findViewById(R.id.talvovanNotificationDetailsCloseBtn);
        TextSizeHelper.applyFontRecursive(root, getActivity());
        TextSizeHelper.applySmallTextSize(dateText);
        TextSizeHelper.applySmallTextSize(senderText);
        TextSizeHelper.applyMediumTextSize(bodyText);
        TextSizeHelper.applySmallTextSize(statusText);
        acceptButton.setOnClickListener(this);
        declineButton.setOnClickListener(this);
        openButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        // taps on the details must not reach the pages below
        root.setClickable(true);
        reload();
        return root;
    }

    /** Reads the notification again and shows it. */
    public void reload() {
        notification = BizonNotificationsFragmentRepresentationController.findNotification(notificationId);
        if (bodyText == null) {
            return;
        }
        if (notification == null) {
            bodyText.setText("Уведомление удалено");
            dateText.setText("");
            senderText.setText("");
            statusText.setText("");
            acceptButton.setVisibility(View.GONE);
            declineButton.setVisibility(View.GONE);
            openButton.setVisibility(View.GONE);
            return;
        }
        dateText.setText(notification.getDateText());
        String sender = notification.getSenderName();
        senderText.setText(sender.length() > 0 ? "От: " + sender : "");
        bodyText.setText(notification.text);
        String status = notification.getStatusText();
        if (notification.answer.length() > 0 && !notification.canAnswer()) {
            status = status + " (" + notification.answer + ")";
        }
        statusText.setText(status);
        boolean canAnswer = notification.canAnswer();
        acceptButton.setVisibility(canAnswer ? View.VISIBLE : View.GONE);
        declineButton.setVisibility(canAnswer ? View.VISIBLE : View.GONE);
        Element element = notification.getElement();
        openButton.setVisibility(element != null ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        BizonNotificationsFragmentRepresentationController controller = controller();
        if (controller == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.talvovanNotificationDetailsAcceptBtn) {
            controller.answer(notification, BizonNotificationsFragmentRepresentationController.STATUS_ACCEPTED);
        } else if (id == R.id.talvovanNotificationDetailsDeclineBtn) {
            controller.answer(notification, BizonNotificationsFragmentRepresentationController.STATUS_DECLINED);
        } else if (id == R.id.talvovanNotificationDetailsOpenBtn) {
            controller.openElement(notification, id);
        } else {
            controller.closeDetails();
        }
    }
}
