/*
 * Stand-in for the portal's servers (see README): the binary protocol on TCP and the HTTP endpoints the app calls,
 * on 127.0.0.1 with ports chosen at run time. It speaks the protocol exactly as the app's app/job and app/forum
 * code frames it (app.job.Session documents the order), from the data in PortalData.
 */
package portalstub;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

/** The TCP side of the stand-in; {@link PortalHttp} is the HTTP side. */
public class PortalStub {

    static final int CMD_OK = 1, CMD_ERR = 2, CMD_END = 3, CMD_PUBLIC_KEY = 6, CMD_HSK = 8, CMD_HELLO = 0x52;
    static final int CMD_CIPM = 30, CMD_SIPM = 31, CMD_RIPM = 32;
    /** Object ids (base type + subtype << 8) as the app combines them. */
    static final int OBJ_CONTACTS = 3 + (1 << 8), OBJ_STATUS = 1, OBJ_CATALOG = 9 + (1006 << 8);
    /** Forum records (MessagesSyncTask, ForumMessageSync). */
    static final int OBJ_FORUM = 9 + (104 << 8), FORUM_HISTORY = 104;
    static final int ERR_LOGIN = 11, ERR_VERSION = 10;
    static final int PROTOCOL_VERSION = 5;

    private final PortalData data;
    private final ServerSocket server;
    private final KeyPair rsa;
    private final Map<Integer, Connection> online = new ConcurrentHashMap<>();
    private volatile boolean running = true;
    /** The settings the portal gives every user (REALTY_URLS): its HTTP side's addresses. */
    private volatile String settingsContent = "";
    private int nextSession = 1;

    public PortalStub(PortalData data) throws Exception {
        this.data = data;
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(new RSAKeyGenParameterSpec(1024, BigInteger.valueOf(65535)));
        rsa = gen.generateKeyPair();
        data.addListener(new Changes());
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "portal-stub-accept");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public PortalData getData() {
        return data;
    }

    /** Serves the REALTY_URLS settings element (catalog 7) with these tags, e.g. {@link PortalHttp#settingsTags()}. */
    public void setSettings(String tags) {
        settingsContent = "<RVS_SETTINGS_TYPE>REALTY_URLS</RVS_SETTINGS_TYPE>" + tags;
    }

    public void stop() {
        running = false;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Connection c : online.values()) c.close();
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> new Connection(s).run(), "portal-stub-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private synchronized int newSessionId() {
        return (nextSession++) << 8; // the low byte stays 0: the client dispatches on it
    }

    static int now() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    /** RC4, one state per direction. */
    static final class Rc4 {
        private final int[] s = new int[256];
        private int i, j;

        Rc4(byte[] key) {
            for (int k = 0; k < 256; k++) s[k] = k;
            for (int k = 0, m = 0; k < 256; k++) {
                m = (m + s[k] + (key[k % key.length] & 0xFF)) & 0xFF;
                int t = s[k]; s[k] = s[m]; s[m] = t;
            }
        }

        void apply(byte[] b, int off, int len) {
            for (int k = off; k < off + len; k++) {
                i = (i + 1) & 0xFF;
                j = (j + s[i]) & 0xFF;
                int t = s[i]; s[i] = s[j]; s[j] = t;
                b[k] ^= (byte) s[(s[i] + s[j]) & 0xFF];
            }
        }
    }

    /** Little-endian frame building. */
    static final class Frame {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Frame b(int v) { out.write(v); return this; }

        Frame i(int v) { out.write(v); out.write(v >>> 8); out.write(v >>> 16); out.write(v >>> 24); return this; }

        Frame s16(int v) { out.write(v); out.write(v >>> 8); return this; }

        Frame raw(byte[] b) { out.write(b, 0, b.length); return this; }

        byte[] bytes() { return out.toByteArray(); }

        int size() { return out.size(); }
    }

    /** A text as the client decodes it: UTF-8 after a BOM. */
    static byte[] text(String s) {
        byte[] utf = s.getBytes(StandardCharsets.UTF_8);
        byte[] r = new byte[utf.length + 3];
        r[0] = (byte) 0xEF; r[1] = (byte) 0xBB; r[2] = (byte) 0xBF;
        System.arraycopy(utf, 0, r, 3, utf.length);
        return r;
    }

    /** One record of a data chunk or push: the 24-byte header (serId, numId, userId, objectId, date, errCode) + body. */
    static byte[] record(int serId, int numId, int userId, int objectId, int date, byte[] body) {
        return new Frame().i(serId).i(numId).i(userId).i(objectId).i(date).i(0).raw(body).bytes();
    }

    /** A client connection: handshake, login, then its commands one at a time. */
    final class Connection {
        private final Socket socket;
        private DataInputStream in;
        private OutputStream out;
        private Rc4 inCipher, outCipher;
        private PortalData.User user;
        private int sessionId;

        Connection(Socket socket) {
            this.socket = socket;
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        void run() {
            try {
                in = new DataInputStream(socket.getInputStream());
                out = socket.getOutputStream();
                send(new byte[]{(byte) CMD_HELLO});
                handshake();
                if (!login()) return;
                online.put(user.id, this);
                data.setOnline(user.id, true);
                while (running) serveCommand();
            } catch (Exception e) {
                // the client went away
            } finally {
                if (user != null && online.remove(user.id, this)) data.setOnline(user.id, false);
                close();
            }
        }

        // ---- framing ----

        synchronized void send(byte[] b) throws IOException {
            byte[] copy = b.clone();
            if (outCipher != null) outCipher.apply(copy, 0, copy.length);
            out.write(copy);
            out.flush();
        }

        byte[] read(int n) throws IOException {
            byte[] b = new byte[n];
            in.readFully(b);
            if (inCipher != null) inCipher.apply(b, 0, n);
            return b;
        }

        int readByte() throws IOException {
            int v = in.read();
            if (v < 0) throw new EOFException();
            byte[] b = {(byte) v};
            if (inCipher != null) inCipher.apply(b, 0, 1);
            return b[0] & 0xFF;
        }

        int readInt() throws IOException {
            byte[] b = read(4);
            return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
        }

        static int intAt(byte[] b, int off) {
            return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
        }

        /** [cmdCIPM] + 6 ints. */
        void cipm(int lSer, int lNum, int date, int err, int ser, int num) throws IOException {
            send(new Frame().b(CMD_CIPM).i(lSer).i(lNum).i(date).i(err).i(ser).i(num).bytes());
        }

        /** Answers a command with one data chunk (when there are records) acked by the client, then the CIPM. */
        void answer(int cmd, byte[] records) throws IOException {
            if (records.length > 0) {
                send(new Frame().b(cmd).i(records.length).raw(records).bytes());
                int ack = readByte();
                while (ack == CMD_CIPM) { // the ack of a push sent meanwhile
                    read(24);
                    ack = readByte();
                }
                if (ack != CMD_OK) throw new IOException("chunk not acked: " + ack);
            }
            cipm(0, 0, now(), 0, 0, 0);
        }

        /** [int size][record] for each record, as a chunk carries them. */
        byte[] sized(byte[]... recs) {
            Frame f = new Frame();
            for (byte[] r : recs) f.i(r.length).raw(r);
            return f.bytes();
        }

        /** Pushes a record (RIPM) to this client; it acks with [30][6 ints], read by the command loop. */
        void push(byte[] record) throws IOException {
            send(new Frame().b(CMD_RIPM).i(record.length).raw(record).bytes());
        }

        // ---- session start ----

        void handshake() throws Exception {
            byte[] modulus = ((RSAPublicKey) rsa.getPublic()).getModulus().toByteArray();
            if (modulus[0] == 0) modulus = java.util.Arrays.copyOfRange(modulus, 1, modulus.length);
            send(new Frame().b(CMD_PUBLIC_KEY).i(modulus.length).raw(modulus).bytes());
            if (readByte() != CMD_HSK) throw new IOException("expected cmdHSK");
            byte[] sealed = read(readInt());
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
            byte[] key = c.doFinal(sealed);
            inCipher = new Rc4(key);
            outCipher = new Rc4(key);
        }

        boolean login() throws IOException {
            if (readByte() != CMD_HSK) throw new IOException("expected the login frame");
            byte[] body = read(readInt());
            int version = intAt(body, 0);
            int pos = 4;
            int n = intAt(body, pos);
            String login = decode(body, pos + 4, n);
            pos += 4 + n;
            String password = decode(body, pos + 4, intAt(body, pos));
            if (version != PROTOCOL_VERSION) {
                cipm(0, 0, now(), ERR_VERSION, 0, 0);
                return false;
            }
            PortalData.User u = data.findByLogin(login);
            if (u == null || !u.password.equals(password)) {
                cipm(0, 0, now(), ERR_LOGIN, 0, 0);
                return false;
            }
            user = u;
            sessionId = newSessionId();
            cipm(0, 0, now(), 0, u.id, sessionId);
            byte[] minitel = text(u.minitel());
            send(new Frame().i(4 + minitel.length).i(minitel.length).raw(minitel).bytes());
            return true;
        }

        String decode(byte[] b, int off, int n) {
            if (n >= 3 && b[off] == (byte) 0xEF && b[off + 1] == (byte) 0xBB && b[off + 2] == (byte) 0xBF)
                return new String(b, off + 3, n - 3, StandardCharsets.UTF_8);
            return new String(b, off, n, StandardCharsets.UTF_8);
        }

        // ---- commands ----

        void serveCommand() throws IOException {
            int cmd = readByte();
            switch (cmd) {
                case 50: { // cmdGetPM4: contacts, own status, statuses
                    byte[] body = read(readInt());
                    int obj = body.length >= 12 ? intAt(body, 8) : 0;
                    answer(cmd, obj == OBJ_CONTACTS ? sized(contactsRecord()) : new byte[0]);
                    break;
                }
                case 49: // cmdSubscribe4: statuses and online objects
                    read(readInt());
                    answer(cmd, new byte[0]);
                    break;
                case 34: { // cmdSubscribePM: open a section
                    byte[] b = read(16);
                    cipm(intAt(b, 0), intAt(b, 4), now(), 0, 0, 0);
                    break;
                }
                case 10: case 29: { // plain subscribe: [msgType][offset]
                    byte[] b = read(8);
                    int msgType = intAt(b, 0);
                    answer(cmd, msgType == 1006 ? catalogChunk() : msgType == FORUM_HISTORY ? forumSince(intAt(b, 4)) : new byte[0]);
                    break;
                }
                case 11: case 36: { // subscribe with stored keys: [msgType][len][pairs]
                    int msgType = readInt();
                    read(readInt());
                    answer(cmd, msgType == 1006 ? catalogChunk() : new byte[0]);
                    break;
                }
                case 19: // cmdGetInfoTGuid2: forum history
                    answer(cmd, forumHistory(read(32)));
                    break;
                case 40: case 41: { // cmdGetCataloge: elements the client does not know
                    read(readInt());
                    cipm(0, 0, now(), 0, 0, 0);
                    break;
                }
                case CMD_SIPM:
                    onPacket(read(readInt()));
                    break;
                case CMD_CIPM: // the ack of a push
                    read(24);
                    break;
                case CMD_ERR: // the client acks an error
                    read(4);
                    break;
                default:
                    throw new IOException("unknown command " + cmd);
            }
        }

        /** A PacketJob: [locSer][locNum][objID][mType][lastSeen][sessionNum][payload]; stored, acked, forwarded. */
        void onPacket(byte[] b) throws IOException {
            int locSer = intAt(b, 0), locNum = intAt(b, 4), objId = intAt(b, 8), mType = intAt(b, 12);
            byte[] payload = java.util.Arrays.copyOfRange(b, 24, b.length);
            int date = now();
            PortalData.Message m = data.store(user.id, objId, mType, date, payload);
            cipm(locSer, locNum, date, 0, m.serId, m.numId);
            if (mType == OBJ_CONTACTS) { // the user's own contact list changed
                return;
            }
            Connection to = online.get(objId);
            if (to != null && to != this) to.push(record(m.serId, m.numId, user.id, mType, date, payload));
        }

        /** The user's contact list as ContactsSync parses it: "[ID=g;]Group\n<uid>=\n..." (object 3 + 1<<8). */
        byte[] contactsRecord() {
            StringBuilder sb = new StringBuilder();
            for (PortalData.Group g : user.groups.values()) {
                sb.append("[ID=").append(g.id).append(";]").append(g.name).append('\n');
                for (int id : g.members) sb.append(id).append("=\n");
            }
            return record(0, 0, user.id, OBJ_CONTACTS, now(), text(sb.toString()));
        }

        /** The catalog records (CatalogStore): the user's known users (catalog 2) and the user's channels (catalog 9). */
        byte[] catalogChunk() {
            Frame body = new Frame().raw(new byte[20]);
            List<PortalData.User> known = data.knownUsers(user);
            for (PortalData.User u : known) {
                String content = "<name0>" + u.firstName + "</name0><name1>" + u.lastName + "</name1>";
                element(body, u.id, 2, u.firstName + " " + u.lastName, content);
            }
            if (!settingsContent.isEmpty()) element(body, 1, 7, "REALTY_URLS", settingsContent);
            for (PortalData.Channel c : data.channelsOf(user)) {
                element(body, c.id, 9, c.name, "");
                link(body, user.id, 2, c.id, 9);
            }
            return sized(record(0, 0, user.id, OBJ_CATALOG, now() - 1, body.bytes()));
        }

        void element(Frame body, int elId, int catId, String name, String content) {
            byte[] n = text(name), c = text(content);
            Frame rec = new Frame().i(elId).i(catId).i(n.length).i(c.length).raw(n).raw(c);
            body.b(2).b(2).s16(rec.size()).raw(rec.bytes());
        }

        void link(Frame body, int el1, int cat1, int el2, int cat2) {
            Frame rec = new Frame().i(el1).i(cat1).i(el2).i(cat2).i(0);
            body.b(2).b(3).s16(rec.size()).raw(rec.bytes());
        }

        /** A link's deletion (operation 3 on the links table). */
        void unlink(Frame body, int el1, int cat1, int el2, int cat2) {
            Frame rec = new Frame().i(el1).i(cat1).i(el2).i(cat2);
            body.b(3).b(3).s16(rec.size()).raw(rec.bytes());
        }

        /**
         * cmdGetInfoTGuid2 [104][date][start][count][forum id][0][0][cat id << 24] (ForumMessageSync): the forum's
         * last count posts dated up to date, as forum records.
         */
        byte[] forumHistory(byte[] b) {
            PortalData.Channel c = intAt(b, 0) == FORUM_HISTORY && (b[31] & 0xFF) == 9 ? data.channel(intAt(b, 16)) : null;
            if (c == null) return new byte[0];
            Frame f = new Frame();
            for (PortalData.Post p : data.history(c, intAt(b, 4), intAt(b, 12), false)) {
                byte[] r = forumRecord(c, p);
                f.i(r.length).raw(r);
            }
            return f.bytes();
        }

        /** The subscription to forum records (MessagesSyncTask): the posts of the user's channels dated after date. */
        byte[] forumSince(int date) {
            Frame f = new Frame();
            for (PortalData.Channel c : data.channelsOf(user))
                for (PortalData.Post p : data.history(c, date, 0, true)) {
                    byte[] r = forumRecord(c, p);
                    f.i(r.length).raw(r);
                }
            return f.bytes();
        }
    }

    /**
     * A post as the forum record ForumManager reads: [1][0][0][23, 26 important][15 bytes][kind][forum id][cat id]
     * [root ser][root num][parent ser][parent num][subject][content][operation (1 new, 4 answer)][ref ser][ref num];
     * the content carries the post's material id and text as the portal's posts do.
     */
    byte[] forumRecord(PortalData.Channel c, PortalData.Post p) {
        PortalData.Post parent = p.parent;
        byte[] subject = text(p.subject);
        byte[] content = text("{\"bizon_material_id\":" + p.numId + "," + PortalHttp.field("message", p.text) + "}");
        Frame body = new Frame().b(1).b(0).b(0).b(p.important ? 26 : 23).raw(new byte[15]).b(9).i(c.id).i(9);
        body.i(parent == null ? 0 : parent.serId).i(parent == null ? 0 : parent.numId);
        body.i(parent == null ? 0 : parent.serId).i(parent == null ? 0 : parent.numId);
        body.i(subject.length).raw(subject).i(content.length).raw(content);
        body.b(parent == null ? 1 : 4).i(parent == null ? 0 : parent.authorId).i(parent == null ? 0 : parent.numId);
        return record(p.serId, p.numId, p.authorId, OBJ_FORUM, p.date, body.bytes());
    }

    /** Sends what users change to those online: a new post to the channel's followers, a joined or left channel. */
    final class Changes implements PortalData.Listener {
        @Override
        public void posted(PortalData.Channel c, PortalData.Post p) {
            for (int id : new java.util.ArrayList<>(c.followers)) push(id, forumRecord(c, p));
        }

        @Override
        public void followerChanged(PortalData.Channel c, int userId, boolean follows) {
            Connection to = online.get(userId);
            if (to == null) return;
            Frame body = new Frame().raw(new byte[20]);
            if (follows) {
                to.element(body, c.id, 9, c.name, "");
                to.link(body, userId, 2, c.id, 9);
            } else {
                to.unlink(body, userId, 2, c.id, 9);
            }
            push(userId, record(0, 0, userId, OBJ_CATALOG, now(), body.bytes()));
        }

        private void push(int userId, byte[] record) {
            Connection to = online.get(userId);
            try {
                if (to != null) to.push(record);
            } catch (IOException e) {
                to.close();
            }
        }
    }

    /** Starts the stand-in alone: prints its TCP and HTTP ports, then serves until killed. */
    public static void main(String[] args) throws Exception {
        PortalData data = PortalData.seed();
        PortalStub tcp = new PortalStub(data);
        PortalHttp http = new PortalHttp(data);
        tcp.setSettings(http.settingsTags());
        System.out.println("portal stand-in: tcp 127.0.0.1:" + tcp.getPort() + " http " + http.getBaseUrl());
        Thread.currentThread().join();
    }
}
