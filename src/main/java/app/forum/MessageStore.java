package app.forum;

import android.content.ContentValues;

import java.io.IOException;

import app.contacts.CatalogManager;
import app.contacts.Element;
import app.db.Database;
import app.db.SqlUtils;
import app.job.AppLog;
import app.job.PacketBuffer;
import app.job.Session;
import app.menu.MessageItem;
import app.messages.MessagesFragment;
import app.ui.PushMessages;
import ru.talvovan.app_288000025839.NotificationResponseActivity;

/**
 * The personal messages (base type 4, subtype 0; MessageBus's RM_MSGSUBSCR_ONLINE names this subscription): the ones
 * other users send, pushed or answered to the history request, and the user's own as sent
 * (MainSubscr.processShortMsg2). Each is kept in MSGS, where the chat and the dialogs section read it; a new incoming
 * one raises the message notification unless its chat is on screen.
 */
public class MessageStore extends ReceiveStore {

	public MessageStore() {
		baseType = 4;
		msgType = 4;
	}

	/** The history request asks for the messages from the newest one kept. */
	@Override
	protected int getSubOffset(int msgT) {
		return Database.queryInt(SqlUtils.Msgs.maxDateSer(), 0);
	}

	/**
	 * The header as PacketJob.buildPacket lays it out (sender, type, date, then the recipient), then the text. A record
	 * without a server key (a send the server refused) is no message.
	 */
	@Override
	protected void processShort(AppLog.ClockState ts, PacketBuffer buf) throws IOException {
		if (ts.objectId != msgType || (ts.serId == 0 && ts.numId == 0) || SqlUtils.Msgs.existsMsg(ts.serId, ts.numId)) return;
		super.processShort(ts, buf);
		boolean outgoing = ts.userId == Session.currentUserId();
		int userId = outgoing ? ts.errCode : ts.userId;
		String text = buf.readRemainingString(true);
		ContentValues values = new ContentValues();
		values.put("MSG_SER_ID", ts.serId);
		values.put("MSG_NUM_ID", ts.numId);
		values.put("MSG_USER_ID", userId);
		values.put("MSG_INCREMENT_ID", Database.queryInt(SqlUtils.Msgs.maxIncrementAll(), 0) + 1);
		values.put("MSG_DIRECTION", outgoing ? MessageItem.DIRECTION_OUTGOING : MessageItem.DIRECTION_INCOMING);
		values.put("MSG_DATE", ts.date);
		values.put("MSG_CONTENT", text);
		values.put("MSG_SERSTATUS", MessageItem.STATUS_DELIVERED);
		values.put("MSG_SERMODSTATUS", 0);
		values.put("OPERATION_INCREMENT_ID", Database.queryInt("SELECT MAX(OPERATION_INCREMENT_ID) FROM MSGS", 0) + 1);
		Database.replace("MSGS", null, values);
		if (!outgoing && !AppLog.isQuietMode() && !NotificationResponseActivity.isTabOpened(MessagesFragment.dialogTag(userId))) {
			Element sender = CatalogManager.getElement(userId, 2); // a sender not in the catalog yet goes unnamed
			PushMessages.showNotification(null, sender != null && !sender.isAnonymous() ? sender.getDisplayName() : "", text, "", userId);
		}
	}

	@Override
	protected void onNotifyDone() {
		super.onNotifyDone();
		AppLog.refreshMessages(0);
	}
}
