/*
 * Applies a confirmed channel subscription change and, when leaving, first drops the channel from
 * the fragment's visible list.
 */
package app.messages;

import app.contacts.Element;
import app.menu.ListAdapterItems;
import app.ui.SubscribeHelper;

import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.utils.ConfirmDialog;

// Channel subscribe/unsubscribe dialog confirmation callback.
class ChannelUnsubscribeDialogCallback implements ConfirmDialog.ConfirmCallback {
	final ChannelSubscribeClickListener subscribeListener;
	/**
	 * True when the element was in the group as the dialog opened, so confirming means leaving it.
	 */
	final boolean unsubscribing;

	ChannelUnsubscribeDialogCallback(ChannelSubscribeClickListener subscribeListener, boolean unsubscribing) {
		this.subscribeListener = subscribeListener;
		this.unsubscribing = unsubscribing;
	}

	/**
	 * Any result other than 2 returns without touching the list or the subscription.
	 */
	@Override
	public void onResult(ConfirmDialog dialog, int result) {
		if (result != 2) return;
		// The list is scanned only when leaving and the fragment has an adapter; items may be the
		// Element itself or a ListItem wrapping one, and only the first equal item is removed.
		if (unsubscribing && subscribeListener.fragment.adapter != null) {
			for (int i = 0; i < subscribeListener.fragment.items.size(); i++) {
				Object item = subscribeListener.fragment.items.get(i);
				Element unwrapped = null;
				if (item != null) {
					if (item instanceof Element) unwrapped = (Element)item;
					else if (item instanceof ListAdapterItems.ListItem) {
						Object itemValue = ((ListAdapterItems.ListItem)item).value;
						if (itemValue != null && itemValue instanceof Element) unwrapped = (Element)itemValue;
					}
				}
				if (unwrapped != null && unwrapped.equals(subscribeListener.element)) {
					subscribeListener.fragment.items.remove(item);
					break;
				}
			}
			// Runs even when no item matched, which just redraws the unchanged list.
			subscribeListener.fragment.adapter.notifyDataSetChanged();
		}
		// Called whether or not the list was edited, with the inverse flag, so leaving passes
		// false and joining passes true.
		SubscribeHelper.changeSubscription(subscribeListener.element, (BaseActivity) subscribeListener.fragment.getMainActivity(), null, !unsubscribing,
			"\u041a\u0430\u043d\u0430\u043b\u044b", null, true);
	}
}
