/*
 * Reads one compressed inbound packet of type 32, parses it into a ClockState, and hands it to
 * MainSubscr. It then replies with byte 30 followed by that record's fields, either at once when
 * autoFlush is set or on a later execute call.
 */
package app.job;

import java.io.IOException;

import app.forum.MainSubscr;
import app.ui.Log2;

public class BufferedPacket extends Job {
	private AppLog.ClockState buffer2=new AppLog.ClockState();

	private boolean autoFlush;

	public BufferedPacket(boolean autoConfirm) {
		autoFlush=autoConfirm;
	}

	private void sendBuffer(Session session) throws IOException {
		// Nothing is sent once an error code is set.
		if (errorCode!=0) {
			return;
		}
		session.getOutput().writeLoggedByte((byte)30);
		session.getOutput().writeQuad(buffer2.date, 0, buffer2.serId, buffer2.numId);
		session.getOutput().flush();
	}

	public AppLog.ClockState getBuffer2() {
		return buffer2;
	}

	public int getLength() {
		return buffer2.numId;
	}

	public int getOffset() {
		return buffer2.serId;
	}

	@Override
	public void execute(Session session) throws IOException {
		// After the first call has set type to 32, any later execute only sends the reply, without
		// reading again.
		if (type==32) {
			sendBuffer(session);
			return;
		}
		type=32;
		session.getInput().readCompressedInto(buffer);
		buffer.setPosition(0);
		buffer2.parse(buffer);
		Log2.verbose("<i=", PacketBuffer.describe(buffer, buffer2.getKind()));
		MainSubscr.onRIPMRcvData(this);
		if (autoFlush) {
			sendBuffer(session);
		}
	}

}
