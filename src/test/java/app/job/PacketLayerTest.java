package app.job;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.zip.DeflaterOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ui.Rc4Cipher;

@RunWith(RobolectricTestRunner.class)
public class PacketLayerTest {

    @Test
    public void intsAreLittleEndianAndLengthIsPatchedAfterTheBody() {
        PacketBuffer buf = new PacketBuffer();
        buf.writeByte(31);
        buf.markLength();
        buf.writeInts(0x01020304, -2);
        buf.patchLength();
        assertArrayEquals(new byte[]{31, 8, 0, 0, 0, 4, 3, 2, 1, -2, -1, -1, -1},
                java.util.Arrays.copyOf(buf.getBuffer(), buf.getSize()));
        buf.setPosition(1);
        assertEquals(8, buf.readInt());
        assertEquals(0x01020304, buf.readInt());
        assertEquals(-2, buf.readInt());
    }

    @Test
    public void stringsAreUtf8WithBomOrBraceElseWindows1251() {
        PacketBuffer buf = new PacketBuffer();
        buf.writeSizedString("Привет");
        buf.setPosition(0);
        assertEquals("Привет", buf.readSizedString(-1));

        byte[] cp1251 = "Пока".getBytes(Charset.forName("windows-1251"));
        assertEquals("Пока", PacketBuffer.decodeString(cp1251, 0, cp1251.length, true));
        byte[] json = "{\"a\":\"ё\"}".getBytes(StandardCharsets.UTF_8);
        assertEquals("{\"a\":\"ё\"}", PacketBuffer.decodeString(json, 0, json.length, true));
    }

    @Test
    public void bit31OfTheLengthMeansZlib() throws Exception {
        byte[] body = "compressed body".getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
            d.write(body);
        }
        byte[] zipped = z.toByteArray();
        PacketBuffer frame = new PacketBuffer();
        frame.writeInt(zipped.length | 0x80000000);
        frame.writeBytes(zipped);
        frame.writeInt(3);
        frame.writeBytes(new byte[]{7, 8, 9});

        PacketInputStream in = new PacketInputStream(new ByteArrayInputStream(frame.getBuffer(), 0, frame.getSize()));
        PacketBuffer first = new PacketBuffer();
        in.readCompressedInto(first);
        assertArrayEquals(body, java.util.Arrays.copyOf(first.getBuffer(), first.getSize()));
        PacketBuffer second = new PacketBuffer();
        in.readCompressedInto(second);
        assertArrayEquals(new byte[]{7, 8, 9}, java.util.Arrays.copyOf(second.getBuffer(), second.getSize()));
    }

    @Test
    public void rc4OnBothStreamsRestoresTheBytes() throws Exception {
        byte[] key = Rc4Cipher.randomKey();
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        PacketOutputStream out = new PacketOutputStream(wire);
        out.listener = new Rc4Cipher(key);
        out.writeLoggedByte((byte) 31);
        out.writeQuad(1, 2, 3, 4);
        byte[] sent = wire.toByteArray();
        assertEquals(25, sent.length);

        PacketInputStream in = new PacketInputStream(new ByteArrayInputStream(sent));
        in.listener = new Rc4Cipher(key);
        assertEquals(31, in.readLoggedByte(0));
        int[] expected = {3, 4, 1, 2, 3, 4};
        for (int v : expected) assertEquals(v, in.readLeInt());
    }
}
