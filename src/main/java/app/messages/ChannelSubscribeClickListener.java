/*
 * Asks for confirmation before joining or leaving a channel, picking the question from whether the
 * element is already in the group. The answer goes to ChannelUnsubscribeDialogCallback, which
 * receives that same membership flag and performs the list update and the subscription change.
 */
package app.messages;

import android.view.View;

import app.contacts.Element;
import app.forum.HistoryLoader;

import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.DialogActivity;
import ru.talvovan.app_288000025839.utils.ConfirmDialog;

// Channel subscribe/unsubscribe menu listener.
class ChannelSubscribeClickListener implements View.OnClickListener {
	final ChannelsFragment fragment;
	final Element element;

	ChannelSubscribeClickListener(ChannelsFragment fragment, Element element) {
		this.fragment = fragment;
		this.element = element;
	}

	/**
	 * Membership is read once here and frozen into the callback, so a change made while the dialog
	 * is open is not seen when the answer arrives.
	 */
	@Override
	public void onClick(View ignored) {
		boolean inGroup = HistoryLoader.isInGroup(element);
		String message = inGroup ? "\u041e\u0442\u043f\u0438\u0441\u0430\u0442\u044c\u0441\u044f \u043e\u0442 \u043a\u0430\u043d\u0430\u043b\u0430?" : "\u041f\u043e\u0434\u043f\u0438\u0441\u0430\u0442\u044c\u0441\u044f \u043d\u0430 \u043a\u0430\u043d\u0430\u043b?";
		ConfirmDialog dialog = new ConfirmDialog("\u041a\u0430\u043d\u0430\u043b\u044b", message, 2, -1);
		DialogActivity.showDialog((BaseActivity) fragment.getMainActivity(), dialog, new ChannelUnsubscribeDialogCallback(this, inGroup), false);
	}
}
