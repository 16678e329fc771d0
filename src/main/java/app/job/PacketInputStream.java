package app.job;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

import app.io.StringUtils;
import app.ui.Log2;
import app.ui.Rc4Cipher;

/**
 * Reads packet data from the wrapped stream. When listener is set, every byte read passes through
 * it. quietDepth above zero silences debug logging.
 */
public class PacketInputStream extends FilterInputStream
{
    public final String logTag = "<i=";
    public int quietDepth;
    public Rc4Cipher listener;
    public byte[] scratch;

    public PacketInputStream(InputStream in)
    {
        super(in);
        quietDepth = 0;
        scratch = new byte[8];
    }

    /**
     * A negative explicitLength means the 4-byte prefix is read first, and zero reads nothing.
     * Lengths flagged by ProtocolUtils.isNegative are compressed: toggleSignFlag gives the byte
     * count, which is read whole and inflated into target.
     */
    public void readPacketInto(PacketBuffer target, int explicitLength) throws IOException
    {
        if (explicitLength < 0)
            explicitLength = readLeInt();
        if (explicitLength == 0) return;
        if (!ProtocolUtils.isNegative(explicitLength))
        {
            readRawInto(target, explicitLength);
            return;
        }
        int compressedLen = ProtocolUtils.toggleSignFlag(explicitLength);
        Log.d(logTag, "START Decompress: " + compressedLen + "b");
        byte[] data = new byte[compressedLen];
        readFully(data);
        try (InputStream byteArrayInputStream = new ByteArrayInputStream(data);
             InputStream inflaterInputStream = new InflaterInputStream(byteArrayInputStream)) {
            target.writeStream(inflaterInputStream);
        } catch (Exception ex) {
            // Inflate errors are logged, not thrown, so target may hold a partial body.
            Log2.error(logTag, "readDecompressedBuf:", ex);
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

    public void logByte(byte value)
    {
        logPacket(value, 0, 0, null);
    }

    public int readLoggedInt() throws IOException {
        int value = readLeInt();
        if (quietDepth <= 0) {
            Log2.debug(logTag, "d" + String.valueOf(value));
        }
        return value;
    }

    /**
     * Reads directly into target's array at its cursor. Capacity is reserved first, so the array
     * is not replaced mid-read.
     */
    public void readRawInto(PacketBuffer target, int size) throws IOException {
        if (size <= 0) {
            return;
        }
        int offset = target.getPosition();
        target.ensureCapacity(size);

        for (int totalRead = 0; totalRead < size; )
        {
            int n = read(target.getBuffer(), target.getPosition(), size - totalRead);
            if (n < 0) break;
            totalRead += n;
            target.skip(n);
        }
        logPacket((byte)0, offset, size, target.getBuffer());
    }

    /**
     * The argument is not used.
     */
    public byte readLoggedByte(int ignored) throws IOException {
        int next = read();
        if (next < 0) throw new EOFException();
        byte value = (byte)next;
        logByte(value);
        return value;
    }

    public int readLeInt() throws IOException
    {
        readFullyRange(scratch, 0, 4);
        // scratch[3] needs no mask because its sign-extended bits are shifted past bit 31.
        return (scratch[3] << 24) | ((scratch[2] & 255) << 16) | ((scratch[1] & 255) << 8) | (scratch[0] & 255);
    }

    // ---- Sized data ----
    public void readSizedInto(PacketBuffer target) throws IOException
    {
        int length = readLeInt();
        if (length <= 0)
            return;
        readRawInto(target, length);
    }

    // ---- Compressed data ----
    public void readCompressedInto(PacketBuffer target) throws IOException
    {
        readPacketInto(target, -1);
    }

    public int read() throws IOException {
        if (listener != null) {
            int next = super.read();
            if (next < 0) return -1;
            scratch[0] = (byte)next;
            listener.applyInPlace(scratch, 0, 1);
            return scratch[0] & 255;
        } else {
            return super.read();
        }
    }

    /**
     * Blocks until length bytes arrive or throws EOFException, so callers never get a short count.
     * The listener transforms the range only once it is complete.
     */
    public int read(final byte[] buf, int offset, int length) throws IOException {
        int totalRead;
        for (totalRead = 0; totalRead < length; ) {
            int bytesRead = super.read(buf, offset + totalRead, length - totalRead);
            if (bytesRead < 0) throw new EOFException();
            totalRead += bytesRead;
        }
        if (listener != null) {
            listener.applyInPlace(buf, offset, length);
        }
        return totalRead;
    }

    public void readFully(byte[] target) throws IOException {
        readFullyRange(target, 0, target.length);
    }

    /**
     * Ends because read above either fills the range or throws.
     */
    public void readFullyRange(byte[] target, int offset, int length) throws IOException {
        int totalRead;
        for (totalRead = 0; totalRead < length; ) {
            int bytesRead = read(target, offset + totalRead, length - totalRead);
            totalRead += bytesRead;
        }
    }
}
