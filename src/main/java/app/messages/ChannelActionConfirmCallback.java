/*
 * Turns a confirmed join dialog into a ChannelSubscribeTask run on the fragment that owns the
 * originating click listener.
 */
package app.messages;

import app.ui.JoinActionDialog;

// Join dialog confirmation callback that starts the channel task.
class ChannelActionConfirmCallback implements JoinActionDialog.ConfirmListener {
	final ChannelActionClickListener clickListener;

	ChannelActionConfirmCallback(ChannelActionClickListener clickListener) {
		this.clickListener = clickListener;
	}

	/**
	 * The task is an inner class of that fragment, so it is created through s.fragment; the
	 * dialog's remember flag is passed to it unchanged.
	 */
	@Override
	public void onConfirm(boolean remember) {
		ChannelActionClickListener s = clickListener;
		s.fragment.new ChannelSubscribeTask(s.element, s.subscribe, remember).execute();
	}
}
