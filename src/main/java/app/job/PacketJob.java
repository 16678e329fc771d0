/*
 * Sends one packet built in sendBuffer and reads the server's reply header. The init methods lay
 * out a first byte, a length int at offset 1 and six header ints: location ser/num ids, objID,
 * mType, last-seen seconds and session number. The payload starts at offset 29. execute writes the
 * buffer, reads the reply type, copies any server error and updates subscriptions. buildPacket
 * rebuilds the header from the reply ids for serialization.
 */
package app.job;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import app.forum.MainSubscr;
import app.io.StringUtils;
import app.ui.AutoAwayManager;
import app.ui.Log2;

@SuppressWarnings("unused")
public class PacketJob extends Job {
    public int sessionNum = 0;
    public ReplyHeader reply = new ReplyHeader();
    /**
     * Persisted as the "tagWLR" entry by saveToMap and loadFromMap.
     */
    public boolean wlrEnabled = true;
    /**
     * Holds the output of the last buildPacket call.
     */
    private PacketBuffer serializeBuffer;

    protected PacketBuffer sendBuffer = new PacketBuffer();
    private int mType;
    private int objID;

    /**
     * When set, the reply's ids are passed to MainSubscr.addIgnoredKey.
     */
    private boolean logPackets = false;

    @Override
    public void appendDescription(StringBuilder sb) {
        if (mType != 0) sb.append("mType=").append(mType).append(',');
        if (objID != 0) sb.append("objID=").append(objID).append(',');
        if (locSerID != 0) sb.append("locSerID=").append(locSerID).append(',');
        if (locNumID != 0) sb.append("locNumID=").append(locNumID).append(',');
        super.appendDescription(sb);
    }

    public PacketJob() {
        this.type = (byte) 31;
        this.mType = 0;
        this.objID = 0;
    }

    public PacketJob(int mType, int objID) {
        this.type = (byte) 31;
        this.mType = mType;
        this.objID = objID;
    }

    /**
     * The size at offset 1 counts the 24 header bytes plus the text. Example: a size of 30 reads 6
     * bytes of text.
     */
    public String readSendText() throws UnsupportedEncodingException, EOFException {
        PacketBuffer buffer = getSendBuffer();
        buffer.setPosition(1);
        int size = buffer.readInt();
        buffer.skip(24);
        return buffer.readSizedString(size - 24);
    }

    public int getMessageGroup() {
        return ProtocolUtils.lowByte(mType);
    }

    /**
     * The capacity drops the first byte and the length int. The six header ints are replaced using
     * reply ids and the user id, with mType and objID for group 4. Payload bytes from offset 29
     * are copied after them. Example: a 35-byte sendBuffer yields 30 bytes, 24 header plus 6
     * payload.
     */
    public byte[] buildPacket() {
        serializeBuffer = new PacketBuffer(sendBuffer.getSize() - 5);
        PacketBuffer buffer = serializeBuffer;
        buffer.setPosition(0);
        if (mType == 4 || ProtocolUtils.lowByte(mType) == 4) {
            buffer.writeInts(new int[]{reply.serID, reply.numID, Session.getUserId(),
                    mType, reply.msgTypeOrDate, objID
            });
        } else {
            buffer.writeInts(new int[]{reply.serID, reply.numID, Session.getUserId(),
                    reply.msgTypeOrDate, reply.msgTypeOrDate, sessionNum
            });
        }
        sendBuffer.setPosition(29);
        buffer.writeBytesRange(
                sendBuffer.getBuffer(),
                sendBuffer.getPosition(),
                sendBuffer.remaining()
        );
        buffer.setPosition(0);
        return buffer.remainingBytes();
    }

    public int getMType() {
        return mType;
    }

    public int getObjID() {
        return objID;
    }

    public PacketBuffer getSendBuffer() {
        return sendBuffer;
    }

    /**
     * Same read as readSendText, but any failure is logged and gives "".
     */
    public String getSendText() {
        PacketBuffer buffer = getSendBuffer();
        String text;
        try {
            buffer.setPosition(1);
            int size = buffer.readInt();
            buffer.skip(24);
            text = buffer.readSizedString(size - 24);
        } catch (Exception e) {
            Log2.error("NJOS", this + " getSendText error", e);
            text = "";
        }
        return text;
    }

    /**
     * Copies the bytes unchanged and writes no header, so the bytes must already form a full
     * packet.
     */
    public void initFromRaw(int type, int mType, int objID, int locSerID, int locNumID, byte[] bytes) {
        this.type = (byte) type;
        this.mType = mType;
        this.objID = objID;
        this.locSerID = locSerID;
        this.locNumID = locNumID;
        sendBuffer.reset();
        sendBuffer.writeBytes(bytes);
        sendBuffer.setPosition(0);
    }

    public void initWithData(int objID, int mType, byte[] data) {
        initForSend(objID, mType);
        sendBuffer.writeBytes(data);
        sendBuffer.patchLength();
    }

    /**
     * The length is marked but not patched, so the caller must patch it after adding the payload,
     * as initWithData does. locSerID and locNumID must be set beforehand, because their current
     * values are written.
     */
    public void initForSend(int objID, int mType) {
        this.mType = mType;
        this.objID = objID;
        sendBuffer.writeFirstByte(31);
        sendBuffer.markLength();
        sendBuffer.writeInt(this.locSerID);
        sendBuffer.writeInt(this.locNumID);
        sendBuffer.writeInt(objID);
        sendBuffer.writeInt(mType);
        sendBuffer.writeInt(AutoAwayManager.getLastSeenSeconds());
        sendBuffer.writeInt(sessionNum);
    }

    public void initWithText(int objID, int mType, String text) {
        this.mType = mType;
        this.objID = objID;
        sendBuffer.writeFirstByte(31);
        sendBuffer.markLength();
        sendBuffer.writeInt(this.locSerID);
        sendBuffer.writeInt(this.locNumID);
        sendBuffer.writeInt(objID);
        sendBuffer.writeInt(mType);
        sendBuffer.writeInt(AutoAwayManager.getLastSeenSeconds());
        sendBuffer.writeInt(sessionNum);
        // writeString here; initWithEncodedText writes the same text with writeUtf8String instead.
        sendBuffer.writeString(text);
        sendBuffer.patchLength();
    }

    public void initWithEncodedText(int objID, int mType, String text) {
        this.mType = mType;
        this.objID = objID;
        sendBuffer.writeFirstByte(31);
        sendBuffer.markLength();
        sendBuffer.writeInt(this.locSerID);
        sendBuffer.writeInt(this.locNumID);
        sendBuffer.writeInt(objID);
        sendBuffer.writeInt(mType);
        sendBuffer.writeInt(AutoAwayManager.getLastSeenSeconds());
        sendBuffer.writeInt(sessionNum);
        try {
            if (false) throw (UnsupportedEncodingException) null;
            sendBuffer.writeUtf8String(text);
        } catch (UnsupportedEncodingException e) {
            Log2.logException(e);
        }
        sendBuffer.patchLength();
    }

    /**
     * Writes first byte 34 and four ints with no length marker; the mType and objID fields are
     * left unchanged.
     */
    public void initCommand(int objID, int mType) {
        sendBuffer.writeFirstByte(34);
        sendBuffer.writeInt(this.locSerID);
        sendBuffer.writeInt(this.locNumID);
        sendBuffer.writeInt(objID);
        sendBuffer.writeInt(mType);
    }

    @Override
    boolean handleReply(Session ses, byte msgType, byte expectedMsgType)
            throws ProtocolException, IOException {
        // Type 30 reads the header and, for type-31 jobs, stores the reply's date as the session's
        // last message date. Type 0x01 clears the reply error. Every other type goes to the base
        // handling.
        switch (msgType) {
            case 30:
                readHeader(ses, reply);
                if (type == 31) {
                    int dot = reply.msgTypeOrDate;
                    if (logPackets) MainSubscr.addIgnoredKey(reply.serID, reply.numID);
                    Session.setLastMessageDate(dot);
                }
                return true;
            case 0x01:
                if (reply != null) reply.errCode = 0;
                return true;
            default:
                return super.handleReply(ses, msgType, expectedMsgType);
        }
    }

    @Override
    public void execute(Session session) throws ProtocolException, IOException, InterruptedException {
        super.execute(session);
        sendBuffer.patchLength();
        session.getOutput().writeBuffer(sendBuffer, description);
        session.getOutput().flush();
        byte msgType = session.getInput().readLoggedByte(0);
        // A false result skips copying the server error and the subscription updates; the base
        // handling may already have set errorCode.
        if (!handleReply(session, msgType, (byte) 30)) return;
        // The server's error is copied only when no local error is already set.
        if (reply != null)
            if (errorCode == 0 && reply.errCode != 0)
                errorCode = reply.errCode;
        MainSubscr.update();
        MainSubscr.processShortMsg2(this);
    }

    @Override
    public void loadFromMap(HashMap<String, String> map) {
        super.loadFromMap(map);
        // Any non-empty stored value enables it, and a missing entry disables it.
        wlrEnabled = !StringUtils.isEmpty(map.get("tagWLR"));
    }

    @Override
    public void saveToMap(HashMap<String, String> map) {
        super.saveToMap(map);
        if (wlrEnabled) map.put("tagWLR", "true");
    }
}
