package app.job;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.zip.InflaterInputStream;

import app.contacts.Element;
import app.io.StringUtils;

/**
 * Growable little-endian byte buffer that builds outgoing packets and parses received ones.
 * position is the shared read and write cursor. size counts the valid bytes. A positive limit caps
 * reads below size.
 */
public class PacketBuffer
{
    private int position;
    private int limit;
    private byte[] buffer;
    private byte[] scratch;      // Shared 8-byte temp buffer for multi-byte writes
    private int size;
    private int lengthMark;
    private final int initialCapacity;
    private byte firstByte;

    public PacketBuffer()
    {
        scratch = new byte[8];
        position = 0;
        limit = -1;
        lengthMark = -1;
        firstByte = (byte)0;
        initialCapacity = 1024;
        buffer = new byte[initialCapacity];
        size = 0;
    }

    public PacketBuffer(int capacity)
    {
        scratch = new byte[8];
        position = 0;
        limit = -1;
        lengthMark = -1;
        firstByte = (byte)0;
        initialCapacity = 1024;
        buffer = new byte[capacity];
        size = 0;
    }

    /**
     * Uses data as the backing array, with size set to its full length so it can be read at once.
     */
    public PacketBuffer(byte[] data) {
        scratch = new byte[8];
        position = 0;
        limit = -1;
        lengthMark = -1;
        firstByte = (byte)0;
        initialCapacity = 1024;
        buffer = data;
        size = data.length;
    }

    /**
     * With checkBom, a leading UTF-8 byte order mark (skipped) or a leading '{' selects UTF-8, and
     * anything else is read as WINDOWS-1251. Without checkBom the bytes are always UTF-8. Any
     * failure is rethrown unchecked.
     */
    public static String decodeString(byte[] data, int offset, int length, boolean checkBom)
    {
        try
        {
            if (length <= 0)
                return "";
            boolean utf8 = false;
            int utf8Start = offset;
            if (checkBom) {
                // This needs at least two bytes, so a lone "{" falls through to WINDOWS-1251.
                if (length > 1 && data[utf8Start] == 123) {          // '{'
                    utf8 = true;
                } else if (length > 2 && data[utf8Start] == -17 && data[utf8Start + 1] == -69 && data[utf8Start + 2] == -65) {
                    utf8 = true;
                    utf8Start += 3;
                    length -= 3;
                }
            }
            if (!utf8 && checkBom)
                return new String(data, offset, length, "WINDOWS-1251");
            return new String(data, utf8Start, length, Charset.forName("UTF-8"));
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    public static String describe(PacketBuffer buffer, String prefix)
    {
        String result = "";
        int pos = buffer.position;
        int cmd = buffer.firstByte;
        // When a command byte was written first, the dump starts after it. The cursor is restored
        // afterwards.
        buffer.setPosition(cmd == 0 ? 0 : 1);
        result = formatDump(prefix, cmd, buffer.buffer, buffer.position, buffer.remaining());
        buffer.setPosition(pos);
        return result;
    }

    public static String formatDump(String prefix, int cmd, byte[] data, int offset, int length) {
        StringBuilder sb = new StringBuilder(prefix);
        if (sb.length() > 0) {
            sb.append(": ");
        }
        if (cmd > 0) {
            sb.append(ProtocolUtils.commandName(cmd));
        }
        if (length > 0) {
            StringUtils.DumpUtils.appendDump(sb, data, offset, length, 40);
        }
        return sb.toString();
    }

    /**
     * A non-positive delta clears the limit, so reads run to size again.
     */
    public int setLimitAhead(int delta) {
        if (delta > 0) {
            limit = position + delta;
        } else {
            limit = -1;
        }
        return limit;
    }

    public void skip(int pos) {
        this.position += pos;
    }


    public void writeByte(int value)
    {
        ensureCapacity(1);
        buffer[position++] = (byte)value;
    }

    public void writeBytes(byte[] data)
    {
        writeBytesRange(data, 0, data.length);
    }

    public void writeBytesRange(byte[] data, int offset, int length)
    {
        ensureCapacity(length);
        System.arraycopy(data, offset, buffer, position, length);
        position += length;
    }

    /**
     * Records the command byte only when it opens the packet. describe relies on it to skip byte
     * 0.
     */
    public void writeFirstByte(int value)
    {
        if (position == 0)
            firstByte = (byte)value;
        writeByte(value);
    }

    // ---- Typed writes ----
    public void writeHeader(int serId, int cmd)
    {
        // 16-byte header: serId little-endian, then eight zero bytes, then cmd alone in the last
        // byte, so the layout differs from writeInt(cmd).
        writeInt(serId);
        writeInt(0);
        writeInt(0);
        scratch[0] = (byte)0;
        scratch[1] = (byte)0;
        scratch[2] = (byte)0;
        scratch[3] = (byte)cmd;
        writeBytesRange(scratch, 0, 4);
    }

    public void writeHeaderFor(Element element)
    {
        if (element == null)
        {
            writeHeader(0, 0);
        } else
        {
            writeHeader(element.getCatalogId(), element.getId());
        }
    }

    public void writeStream(InputStream input) throws IOException
    {
        byte[] scratch = new byte[512];


        int n;
        while ((n = input.read(scratch)) > -1)
        {
            writeBytesRange(scratch, 0, n);
        }
    }

    public void writeQuad(int a, int b, int c, int d)
    {
        scratch[0] = (byte)a;
        scratch[1] = (byte)b;
        scratch[2] = (byte)c;
        scratch[3] = (byte)d;
        writeBytesRange(scratch, 0, 4);
    }

    public void writeInt(int value)
    {
        scratch[0] = (byte)(value >>> 0 & 255);
        scratch[1] = (byte)(value >>> 8 & 255);
        scratch[2] = (byte)(value >>> 16 & 255);
        scratch[3] = (byte)(value >>> 24 & 255);
        writeBytesRange(scratch, 0, 4);
    }

    public void writeInts(int... values)
    {
        for (int i = 0; i < values.length; i++)
        {
            writeInt(values[i]);
        }
    }

    public void writeIntPair(int first, int second) { writeInts(first, second); }

    public void writeIdValue(int id, int value) { writeInts(id, value); }

    public void writeIdValueAt(int id, int owner, int value) { writeInts(id, owner, value); }

    /**
     * Writes a 4-byte length, then writeUtf8String's output, then patches the length in place. The
     * length excludes the prefix: "ab" stores 5 (3 mark bytes plus 2), 9 bytes in all. Null or
     * empty stores 0 with no mark.
     */
    public void writeSizedString(String value)
    {
        int lenPos = position;
        writeInt(0);
        writeUtf8String(value);
        int len = getPosition() - lenPos - 4;
        int endPos = getPosition();
        int savedSize = size;
        // Stepping back to overwrite the prefix must not change size, so size is saved and
        // restored.
        setPosition(lenPos);
        writeInt(len);
        setPosition(endPos);
        size = savedSize;
    }

    public void writeString(String value)
    {
        if (value != null && value.length() != 0)
        {
            ensureCapacity(value.length());
            writeBytes(value.getBytes());
        }
    }

    /**
     * Prefixes a UTF-8 byte order mark so decodeString picks UTF-8 when reading. Null or empty
     * writes nothing.
     */
    public void writeUtf8String(String value)
    {
        if (value != null && value.length() != 0)
        {
            scratch[0] = (byte)-17;
            scratch[1] = (byte)-69;
            scratch[2] = (byte)-65;
            writeBytesRange(scratch, 0, 3);
            byte[] bytes = value.getBytes(Charset.forName("UTF-8"));
            writeBytes(bytes);
        }
    }

    // ---- Low-level buffer ops ----
    public int remaining()
    {
        // A limit of 0 or below counts as unset.
        int end = this.limit > 0 ? this.limit : this.size;
        return end - position;
    }

    /**
     * Reserves a 4-byte placeholder for patchLength. Only one mark is kept at a time.
     */
    public void markLength()
    {
        lengthMark = position;
        writeInt(0);
    }

    public void reset()
    {
        position = 0;
        limit = -1;
        lengthMark = -1;
        firstByte = (byte)0;
        size = 0;
    }

    /**
     * The top bit of the first int marks the rest as compressed. Either way the stream covers
     * bytes 4 up to size, and the cursor is left at 4.
     */
    public InputStream toInputStream() {
        position = 0;
        int size = readInt();
        InputStream in;
        if ((size & 0x80000000) == Integer.MIN_VALUE) {
            in = new ByteArrayInputStream(buffer, 4, this.size - 4);
            InflaterInputStream decomp = new InflaterInputStream(in);
            return decomp;
        } else {
            in = new ByteArrayInputStream(buffer, 4, this.size - 4);
            return in;
        }
    }

    /**
     * Fills the markLength placeholder with the count of bytes written after it: mark at 10 and
     * position 30 store 16. It does nothing without a mark and clears the mark, so it runs once.
     */
    public void patchLength()
    {
        if (lengthMark < 0)
            return;
        int endPos = this.position;
        int savedSize = this.size;
        setPosition(lengthMark);
        writeInt(endPos - 4 - lengthMark);
        this.size = savedSize;
        setPosition(endPos);
        lengthMark = -1;
    }

    public String readRemainingString(boolean useWindows1251) throws UnsupportedEncodingException, EOFException
    {
        return decodeString(buffer, position, remaining(), useWindows1251);
    }

    // ---- Read accessors ----
    public byte[] getBuffer() { return buffer; }
    public byte[] remainingBytes() { return Arrays.copyOfRange(buffer, position, position + remaining()); }

    public int getPosition() { return position; }

    public int getSize() { return size; }

    /**
     * Raises size to position + additional, and doubles the array length until that fits: length
     * 1024, position 1000, additional 100 gives 2048. Only bytes before position are copied into
     * the new array.
     */
    public void ensureCapacity(int additional)
    {
        if (position + additional <= size)
            return;
        int requiredSize = position + additional;
        size = requiredSize;
        if (requiredSize > buffer.length) {
            int newCapacity;
            for (newCapacity = buffer.length; position + additional > newCapacity; newCapacity *= 2);
            byte[] newBuffer = new byte[newCapacity];
            System.arraycopy(buffer, 0, newBuffer, 0, position);
            buffer = newBuffer;
        }
    }

    /**
     * Assumes one command byte, then a 4-byte length, then the body. The stored length excludes
     * both, so size 105 stores 100.
     */
    public void patchSize() {
        int endPos = size;
        setPosition(1);
        writeInt(endPos - 5);
        this.size = endPos;
    }

    /**
     * Replaces the length-prefixed block at offset with text in writeSizedString format. The bytes
     * after the block are shifted to follow it, and size is trimmed to the new end.
     */
    public void writeBlockAt(int offset, String text) {
        setPosition(offset);
        int length = readInt();
        int oldBlockEnd = offset + 4 + length;
        int right = size - offset - 4 - length;

        byte[] rightBlock = null;

        // The tail is copied out first because a longer new block would overwrite it.
        if (right > 0) {
            setPosition(oldBlockEnd);
            rightBlock = readBytes(right);
        }

        setPosition(offset);
        writeSizedString(text);

        if(right > 0 && rightBlock != null) writeBytes(rightBlock);
        size = position;
    }

    // ---- Reads ----
    public byte readByte() {
        ensureAvailable(1);
        return buffer[position++];
    }

    public byte[] readBytes(int size){
        ensureAvailable(size);
        byte[] result = new byte[size];
        System.arraycopy(buffer, position, result, 0, size);
        position += size;
        return result;
    }

    public byte[] readRawBytes4() {
        ensureAvailable(4);
        byte[] data = new byte[4];
        System.arraycopy(buffer, position, data, 0, 4);
        position += 4;
        return data;
    }

    /**
     * Little-endian, matching writeInt.
     */
    public int readInt() {
        ensureAvailable(4);
        int i = position;
        int b3 = buffer[i + 3] & 255;
        int b2 = buffer[i + 2] & 255;
        int b1 = buffer[i + 1] & 255;
        int b0 = buffer[i] & 255;
        int result = (b3 << 24) | (b2 << 16) | (b1 << 8) | b0;
        position = i + 4;
        return result;
    }


    public String readString() {
        return readSizedString(-1);
    }

    /**
     * Fixed 16-byte field, consumed whole whatever the text length.
     */
    public String readFixedString() {
        ensureAvailable(16);
        String value = StringUtils.DumpUtils.toAsciiString(buffer, position, 16);
        position += 16;
        return value;
    }

    /**
     * A negative length reads the 4-byte prefix first, matching writeSizedString's layout.
     */
    public String readSizedString(int length) {
        if (length < 0) {
            length = readInt();
        }
        ensureAvailable(length);
        String str = decodeString(buffer, position, length, true);
        position += length;
        return str;
    }

    /**
     * Little-endian, 0 to 65535. readShort returns the same value without sign extension.
     */
    public final int readUnsignedShort() {
        ensureAvailable(2);
        int i = position;
        int b1 = buffer[i + 1] & 255;
        int b0 = buffer[i] & 255;
        int result = (b1 << 8) | b0;
        position = i + 2;
        return result;
    }

    public int readShort() { return readUnsignedShort(); }

    public void setPosition(int pos) {
        this.position = pos;
    }

    /**
     * Checks against remaining(), so an active limit also ends reads.
     */
    protected void ensureAvailable(int bytes){
        if (remaining() < bytes) {
            throw sneakyThrow(new EOFException());
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the checked exception propagates unchanged. Callers
        // write "throw sneakyThrow(...)" so the compiler sees the path end.
        throw (T) thrown;
    }
}
