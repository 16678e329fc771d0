/*
 * Builds a yes/no prompt for a channel action and hands the answer to
 * ChannelActionConfirmCallback, which keeps a reference to this listener and reads its fields when
 * the user confirms.
 */
package app.messages;

import android.view.View;

import app.contacts.Element;
import app.forum.HistoryLoader;
import app.ui.JoinActionDialog;

// Channel context menu listener.
class ChannelActionClickListener implements View.OnClickListener {
	final ChannelsFragment fragment;
	final Element element;
	final String action;
	final boolean subscribe;

	ChannelActionClickListener(ChannelsFragment fragment, Element element, String action, boolean subscribe) {
		this.fragment = fragment;
		this.element = element;
		this.action = action;
		this.subscribe = subscribe;
	}

	/**
	 * The prompt joins the action text and the channel name, so action "Leave" on a channel named
	 * "News" gives "Leave News?"; the current group membership goes to the dialog alongside the
	 * subscribe flag.
	 */
	@Override
	public void onClick(View ignored) {
		boolean inGroup = HistoryLoader.isInGroup(element);
		String message = String.format("%s %s?", action, element.getName());
		JoinActionDialog.showJoinDialog(fragment.getMainActivity(), message, subscribe, inGroup, new ChannelActionConfirmCallback(this));
	}
}
