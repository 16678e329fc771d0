package app.job;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import app.io.StringUtils;
import app.ui.Log2;
import app.ui.Rc4Cipher;

/**
 * Writes packet data. When listener is set, every byte written goes through it. quietDepth above
 * zero silences logging.
 */
public class PacketOutputStream extends DataOutputStream {
    public String logTag = "=o>";
    private final int chunkSize;
    private byte[] scratch;
    public int quietDepth;
    public Rc4Cipher listener;

    public PacketOutputStream(OutputStream out)
    {
        super(out);
        chunkSize = 256;
        scratch = new byte[256];
        quietDepth = 0;
    }

    private void writeLeInt(int value) throws IOException
    {
        scratch[0] = (byte)(value >>> 0 & 0xFF);
        scratch[1] = (byte)(value >>> 8 & 0xFF);
        scratch[2] = (byte)(value >>> 16 & 0xFF);
        scratch[3] = (byte)(value >>> 24 & 0xFF);
        write(scratch, 0, 4);
        if (quietDepth <= 0) {
            Log2.debug(logTag, "sz" + String.valueOf(value));
        }
    }

    public void logPacket(byte cmd, int offset, int length, byte[] data) {
        if (quietDepth > 0) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        if (cmd > 0) {
            sb.append(ProtocolUtils.commandName(cmd));
        }
        if (length > 0) {
            StringUtils.DumpUtils.appendDump(sb, data, offset, length, 40);
        }
        Log2.debug(logTag, sb.toString());
    }

    /**
     * Sends bytes 0 to size whatever the cursor, and leaves the cursor at 0.
     */
    public void writeBuffer(PacketBuffer buffer, String caption) throws IOException
    {
        buffer.setPosition(0);
        if (quietDepth <= 0) {
            Log2.debug(logTag, PacketBuffer.describe(buffer, caption));
        }
        write(buffer.getBuffer(), 0, buffer.getSize());
    }

    /**
     * Emits six little-endian ints in the order c, d, a, b, c, d. Raising quietDepth stops each
     * int from being logged again.
     */
    public void writeQuad(int a, int b, int c, int d) throws IOException {

        if (quietDepth <= 0) {
            Log2.debug(logTag, String.format("CIPM(%d,%d,%d,%d,%d,%d)", c, d, a, b, c, d));
        }
        quietDepth++;
        writeLoggedInt(c);
        writeLoggedInt(d);
        writeLoggedInt(a);
        writeLoggedInt(b);
        writeLoggedInt(c);
        writeLoggedInt(d);
        quietDepth--;
    }

    public void writeLoggedByte(byte value) throws IOException {
        logByte(value);
        write(value);
    }

    public void logByte(byte value) {
        logPacket(value, 0, 0, null);
    }

    public void writeLoggedInt(int value) throws IOException {

        if (quietDepth <= 0) {
            Log2.debug(logTag, "d" + String.valueOf(value));
        }
        // Raised so writeLeInt skips its own log line. finally keeps the depth balanced if the
        // write throws.
        quietDepth++;
        try {
            writeLeInt(value);
        } finally {
            quietDepth--;
        }
    }

    public void write(int value) throws IOException {
        if (listener != null)
        {
            scratch[0] = (byte)value;
            listener.applyInPlace(scratch, 0, 1);
            value = scratch[0];
        }
        // DataOutputStream hands this straight to the wrapped stream, so the byte is not
        // transformed twice.
        super.write(value);
    }

    public void write(byte[] data, int offset, int length) throws IOException {
        if (listener == null)
        {
            super.write(data, offset, length);
            return;
        }
        // Transformed output goes through scratch in pieces of at most 256 bytes, its length.
        int pos = 0;
        while (pos < length)
        {
            int chunk = Math.min(256, length - pos);
            listener.applyToOutput(data, scratch, offset + pos, chunk);
            super.write(scratch, 0, chunk);
            pos += chunk;
        }
    }

}
