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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;

/** The TCP side of the stand-in; {@link PortalHttp} is the HTTP side. */
public class PortalStub {

    static final int CMD_OK = 1, CMD_ERR = 2, CMD_END = 3, CMD_PUBLIC_KEY = 6, CMD_HSK = 8, CMD_HELLO = 0x52;
    static final int CMD_CIPM = 30, CMD_SIPM = 31, CMD_RIPM = 32;
    /** Object ids (base type + subtype << 8) as the app combines them. */
    static final int OBJ_CONTACTS = 3 + (1 << 8), OBJ_STATUS = 1, OBJ_NOTE = 2, OBJ_CATALOG = 9 + (1006 << 8);
    /** Forum records (MessagesSyncTask, ForumMessageSync). */
    static final int OBJ_FORUM = 9 + (104 << 8), FORUM_HISTORY = 104;
    /** Personal messages: base type 4, subtype 0. */
    static final int OBJ_MESSAGE = 4;
    /** The portal's notifications to a user (CenteredImageSpan). */
    static final int OBJ_NOTIFICATIONS = 9 + (50 << 8);
    /** The user's marks (MarkStore), notes (NoteManager) and note colours (an online object NoteManager writes). */
    static final int OBJ_MARKS = 4 + (62 << 8), OBJ_NOTES = 4 + (61 << 8), OBJ_NOTE_COLORS = 3 + (66 << 8);
    /** Dates in mark and note records are seconds since 2010-01-01. */
    static final int DATE_BASE = 1262304000;
    static final int ERR_LOGIN = 11, ERR_VERSION = 10;
    static final int PROTOCOL_VERSION = 5;

    private final PortalData data;
    private final ServerSocket server;
    private final KeyPair rsa;
    private final Map<Integer, Connection> online = new ConcurrentHashMap<>();
    private volatile boolean running = true;
    /** The settings the portal gives every user (REALTY_URLS): its HTTP side's addresses. */
    private volatile String settingsContent = "";
    /** The tags of the TALVOVAN_SETTINGS element (catalog 7): the home page, the WebDAV storages. */
    private final StringBuilder talvovanSettings = new StringBuilder();
    private int nextSession = 1;

    public PortalStub(PortalData data) throws Exception {
        this.data = data;
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(new RSAKeyGenParameterSpec(1024, BigInteger.valueOf(65535)));
        rsa = gen.generateKeyPair();
        data.addListener(new Changes());
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        data.setLinkListener(this::sendLink);
        data.notificationChanged = this::sendNotificationState;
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

    /** Adds tags to the TALVOVAN_SETTINGS element (catalog 7), e.g. {@link PortalHttp#homepageTags()}. */
    public void addTalvovanSettings(String tags) {
        synchronized (talvovanSettings) {
            talvovanSettings.append(tags);
        }
    }

    public void stop() {
        running = false;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Connection c : online.values()) c.close();
    }

    /** A user's link with an element changed: an online client gets its catalog again, or the link's removal. */
    private void sendLink(int userId, int elId, int catId, boolean linked) {
        Connection c = online.get(userId);
        if (c == null) return;
        try {
            if (linked) {
                byte[] chunk = c.catalogChunk(); // [size][record]
                c.push(java.util.Arrays.copyOfRange(chunk, 4, chunk.length));
            } else {
                c.push(c.unlinkRecord(elId, catId));
            }
        } catch (IOException e) {
            c.close();
        }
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

    /** A personal message as the client's PacketJob.buildPacket lays it out: the last header int is the recipient. */
    static byte[] messageRecord(PortalData.Message m) {
        return new Frame().i(m.serId).i(m.numId).i(m.from).i(m.type).i(m.date).i(m.to).raw(m.body).bytes();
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
                pushStatus(user.id);
                while (running) serveCommand();
            } catch (Exception e) {
                // the client went away
            } finally {
                if (user != null && online.remove(user.id, this)) {
                    data.setOnline(user.id, false);
                    pushStatus(user.id);
                }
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
                    answer(cmd, obj == OBJ_CONTACTS ? sized(contactsRecord()) : statusRecords(body));
                    break;
                }
                case 49: // cmdSubscribe4: statuses and online objects
                    byte[] objects = read(readInt());
                    answer(cmd, new Frame().raw(statusRecords(objects)).raw(objectsChunk(objects)).bytes());
                    break;
                case 34: { // cmdSubscribePM: open a section
                    byte[] b = read(16);
                    cipm(intAt(b, 0), intAt(b, 4), now(), 0, 0, 0);
                    break;
                }
                case 10: case 29: { // plain subscribe: [msgType][offset]
                    byte[] b = read(8);
                    int msgType = intAt(b, 0);
                    answer(cmd, msgType == 1006 ? catalogChunk() : msgType == OBJ_MESSAGE ? historyChunk(intAt(b, 4))
                            : msgType == 50 ? notificationsChunk(intAt(b, 4))
                            : msgType == FORUM_HISTORY ? forumSince(intAt(b, 4)) : storeChunk(msgType, intAt(b, 4)));
                    break;
                }
                case 11: case 36: { // subscribe with stored keys: [msgType][len][pairs]
                    int msgType = readInt();
                    read(readInt());
                    answer(cmd, msgType == 1006 ? catalogChunk() : storeChunk(msgType, 0));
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
            if ((objId == user.id || (mType & 0xFF) == 15) && applyOwn(mType, payload, m)) return;
            if (mType == OBJ_CONTACTS) { // the user's own contact list changed
                data.setGroups(user, parseGroups(decode(payload, 0, payload.length)));
                return;
            }
            Connection to = online.get(objId);
            if (to != null && to != this)
                to.push(mType == OBJ_MESSAGE ? messageRecord(m) : record(m.serId, m.numId, user.id, mType, date, payload));
        }

        /** The user's personal messages, sent and received, from date since on: the answer to its history request. */
        byte[] historyChunk(int since) {
            Frame f = new Frame();
            for (PortalData.Message m : data.messagesOf(user.id, OBJ_MESSAGE, since)) f.raw(sized(messageRecord(m)));
            return f.bytes();
        }

        /** The user's notifications changed since the client's offset (unix seconds), each as a new one. */
        byte[] notificationsChunk(int since) {
            List<PortalData.Notification> list = data.notificationsOf(user.id, since);
            byte[][] recs = new byte[list.size()][];
            for (int k = 0; k < recs.length; k++) recs[k] = notificationRecord(list.get(k), 21);
            return sized(recs);
        }

        /** The user's contact list as ContactsSync parses it: "[ID=g;]Group\n<uid>=\n..." (object 3 + 1<<8). */
        byte[] contactsRecord() {
            StringBuilder sb = new StringBuilder();
            for (PortalData.Group g : user.groups.values()) {
                sb.append("[ID=").append(g.id).append(';').append(g.tags).append(']').append(g.name).append('\n');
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
            synchronized (talvovanSettings) {
                if (talvovanSettings.length() > 0) element(body, 2, 7, "TALVOVAN_SETTINGS",
                        "<RVS_SETTINGS_TYPE>TALVOVAN_SETTINGS</RVS_SETTINGS_TYPE>" + talvovanSettings);
            }
            for (PortalData.Channel c : data.channelsOf(user)) {
                element(body, c.id, 9, c.name, "");
                followerLink(body, c, user.id);
            }
            groupsAndServices(body);
            notesCatalog(body);
            return sized(record(0, 0, user.id, OBJ_CATALOG, now() - 1, body.bytes()));
        }

        /** A record deleting the user's link with an element. */
        byte[] unlinkRecord(int elId, int catId) {
            Frame rec = new Frame().i(user.id).i(2).i(elId).i(catId);
            Frame body = new Frame().raw(new byte[20]);
            body.b(3).b(3).s16(rec.size()).raw(rec.bytes());
            return record(0, 0, user.id, OBJ_CATALOG, now(), body.bytes());
        }

        /**
         * The communities and organisations (catalogs 4 / 1: each linked under its parent, the user's own ones with
         * the user) and the services (catalog 4 elements with an app_url and no feed: the ones the user added linked
         * with the user).
         */
        void groupsAndServices(Frame body) {
            for (PortalData.Community c : data.communities()) {
                PortalData.Community parent = c.parentId > 0 ? data.community(-1, c.parentId) : null;
                element(body, c.id, c.catId, c.title, "<unique_name>" + c.uniqueName + "</unique_name>"
                        + (parent == null ? "" : "<talvovan_parent_group>" + parent.minitel() + "</talvovan_parent_group>"));
                if (parent != null) link(body, c.id, c.catId, parent.id, parent.catId, 1);
                if (c.members.contains(user.id)) link(body, user.id, 2, c.id, c.catId);
            }
            for (PortalData.Service s : data.services()) {
                element(body, s.id, 4, s.name, "<app_url>" + data.appUrl(s) + "</app_url><feed_enabled>0</feed_enabled>");
                if (s.users.contains(user.id)) link(body, user.id, 2, s.id, 4);
            }
        }

        /**
         * Statuses (object 1) and public notes (2) of the users a CounterPacket names: [0][0] then
         * [object][user id][known date] each. A user is "online" while a session of the user is open.
         */
        byte[] statusRecords(byte[] body) {
            Frame f = new Frame();
            for (int pos = 8; pos + 12 <= body.length; pos += 12) {
                int obj = intAt(body, pos);
                PortalData.User u = data.user(intAt(body, pos + 4));
                if (u == null || (obj != OBJ_STATUS && obj != OBJ_NOTE)) continue;
                byte[] r = statusRecord(u, obj);
                f.i(r.length).raw(r);
            }
            return f.bytes();
        }

        /** The contact list a client sent: "[ID=g;tags]name" lines, each followed by "user id=" lines. */
        List<PortalData.Group> parseGroups(String text) {
            List<PortalData.Group> groups = new ArrayList<>();
            PortalData.Group g = null;
            for (String line : text.split("\n")) {
                int close = line.indexOf(']'), eq = line.indexOf('=');
                if (line.startsWith("[ID=") && close > 0) {
                    int semi = line.indexOf(';');
                    g = new PortalData.Group(Integer.parseInt(line.substring(4, semi)), line.substring(close + 1));
                    g.tags = line.substring(semi + 1, close);
                    groups.add(g);
                } else if (g != null && eq > 0) {
                    g.members.add(Integer.parseInt(line.substring(0, eq).trim()));
                }
            }
            return groups;
        }

        void element(Frame body, int elId, int catId, String name, String content) {
            byte[] n = text(name), c = text(content);
            Frame rec = new Frame().i(elId).i(catId).i(n.length).i(c.length).raw(n).raw(c);
            body.b(2).b(2).s16(rec.size()).raw(rec.bytes());
        }

        void link(Frame body, int el1, int cat1, int el2, int cat2) {
            link(body, el1, cat1, el2, cat2, 0);
        }

        /** el2 holds el1; tag 0 links them both ways. */
        void link(Frame body, int el1, int cat1, int el2, int cat2, int tag) {
            Frame rec = new Frame().i(el1).i(cat1).i(el2).i(cat2).i(tag);
            body.b(2).b(3).s16(rec.size()).raw(rec.bytes());
        }

        /** The channel holds its follower: a member both ways, a follower only one way (tag 1). */
        void followerLink(Frame body, PortalData.Channel c, int userId) {
            link(body, userId, 2, c.id, 9, c.members.contains(userId) ? 0 : 1);
        }

        // ---- marks and notes ----

        /** The records of a store's subscription (MarkStore, NoteManager) changed since offset (unix seconds). */
        byte[] storeChunk(int msgType, int offset) {
            Frame f = new Frame();
            if (msgType == OBJ_MARKS)
                for (PortalData.Mark m : data.marksOf(user.id, offset))
                    f.raw(sized(record(m.owner, m.numId, user.id, OBJ_MARKS, m.date, m.body)));
            if (msgType == OBJ_NOTES)
                for (PortalData.Note n : data.notesOf(user.id, true))
                    if (n.date > offset) f.raw(sized(record(n.owner, n.id, user.id, OBJ_NOTES, n.date, noteRecord(n))));
            return f.bytes();
        }

        /** A note as NoteManager reads it: [1][1][0][122 | 124 deleted], id, then date, name, content type, text. */
        byte[] noteRecord(PortalData.Note n) {
            Frame f = new Frame().b(1).b(1).b(0).b(n.deleted ? 124 : 122).i(n.id);
            if (n.deleted) return f.bytes();
            byte[] name = text(n.name), content = text(n.text);
            return f.i(n.date - DATE_BASE).i(name.length).raw(name).b(n.contentType).i(content.length).raw(content).bytes();
        }

        /** The user's desks (catalog -11) and notes (catalog -10), each note linked to its desk. */
        void notesCatalog(Frame body) {
            for (PortalData.Desk d : data.desksOf(user.id)) element(body, d.id, -11, d.name, "");
            for (PortalData.Note n : data.notesOf(user.id, false)) {
                element(body, n.id, -10, n.name, "<color>" + n.color + "</color>");
                link(body, n.id, -10, n.deskId, -11);
            }
        }

        /**
         * The online objects asked for ([len][0][0] then objectId, userId, known date each): the note colours, and
         * the parameter tables (15/sub, the user's by a counter) with their rows kept since the date, "{[rows]}", pushed
         * in one record of object 0 (MainSubscr.rcvObjects, which lets InlineCalendar send).
         */
        byte[] objectsChunk(byte[] b) throws IOException {
            Frame f = new Frame(), tables = new Frame();
            for (int pos = 8; pos + 12 <= b.length; pos += 12) {
                if ((intAt(b, pos) & 0xFF) == 15) {
                    String rows = "{" + data.paramsOf(user.id, intAt(b, pos), intAt(b, pos + 8)) + "}";
                    tables.raw(sized(record(0, 0, user.id, intAt(b, pos), now(), rows.getBytes(StandardCharsets.UTF_8))));
                }
                if (intAt(b, pos) != OBJ_NOTE_COLORS || intAt(b, pos + 4) != user.id) continue;
                StringBuilder sb = new StringBuilder();
                int date = 0;
                for (PortalData.Note n : data.notesOf(user.id, true)) {
                    if (!n.deleted) sb.append('<').append(n.id).append('>').append(n.color).append("</").append(n.id).append(">\n");
                    date = Math.max(date, n.date);
                }
                if (date > intAt(b, pos + 8))
                    f.raw(sized(record(0, 0, user.id, OBJ_NOTE_COLORS, date, text(sb.toString()))));
            }
            if (tables.size() > 0) push(record(0, 0, user.id, 0, now(), tables.bytes()));
            return f.bytes();
        }

        /**
         * What a client sends about the user's own marks, notes, note colours and parameter tables ("{[rows]}"):
         * applied; false for other packets.
         * A new mark (serId 0) is kept under the key of its packet (m), the one the client's acknowledgement gives.
         */
        boolean applyOwn(int mType, byte[] p, PortalData.Message m) throws IOException {
            if (mType == OBJ_MARKS && p.length >= 41) { // [1][1][0][op] ser num cat el private date flag remind folder text
                if (intAt(p, 4) == 0) System.arraycopy(new Frame().i(m.serId).i(m.numId).bytes(), 0, p, 4, 8);
                String text = decode(p, 41, intAt(p, 37));
                data.putMark(new PortalData.Mark(user.id, intAt(p, 4), intAt(p, 8), intAt(p, 24) + DATE_BASE, p[3] == 126,
                        p[28], intAt(p, 29), text, p));
                return true;
            }
            if (mType == OBJ_NOTES && p.length > 8 && (p[3] == 122 || p[3] == 123)) { // id date name type text
                int id = intAt(p, 4), nameLen = intAt(p, 12);
                String name = decode(p, 16, nameLen);
                int type = p[16 + nameLen];
                String content = decode(p, 21 + nameLen, intAt(p, 17 + nameLen));
                PortalData.Note old = data.note(user.id, id);
                data.writeNote(user.id, id, 0, old != null ? old.color : "0", name, content, type, false);
                return true;
            }
            if ((mType & 0xFF) == 15) {
                String rows = decode(p, 0, p.length);
                try {
                    data.putParams(user.id, mType, new JSONArray(rows.substring(1, rows.length() - 1)));
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                return true;
            }
            if (mType == OBJ_NOTE_COLORS) { // a note whose colour the client cleared is deleted
                String colors = decode(p, 0, p.length);
                for (PortalData.Note n : data.notesOf(user.id, false)) {
                    if (!colors.contains("<" + n.id + "></" + n.id + ">")) continue;
                    PortalData.Note gone = data.writeNote(user.id, n.id, n.deskId, n.color, n.name, n.text, n.contentType, true);
                    push(record(gone.owner, gone.id, user.id, OBJ_NOTES, gone.date, noteRecord(gone)));
                }
                return true;
            }
            return false;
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
     * the content carries the post's material id, text and author's name as the portal's posts do.
     */
    byte[] forumRecord(PortalData.Channel c, PortalData.Post p) {
        PortalData.Post parent = p.parent;
        byte[] subject = text(p.subject);
        byte[] content = text("{\"bizon_material_id\":" + p.numId + "," + PortalHttp.field("message", p.text) + ","
                + PortalHttp.field("name", data.user(p.authorId).fullName()) + "}");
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
        public void followerChanged(PortalData.Channel c, int userId) {
            Connection to = online.get(userId);
            if (to == null) return;
            Frame body = new Frame().raw(new byte[20]);
            if (c.followers.contains(userId)) {
                to.element(body, c.id, 9, c.name, "");
                to.followerLink(body, c, userId);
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

    /** A user's status (object 1) or public note (2) record, as the client stores it per user. */
    byte[] statusRecord(PortalData.User u, int obj) {
        String text = obj == OBJ_STATUS ? (data.isOnline(u.id) ? "online" : "offline")
                : u.note.isEmpty() ? "" : "<text>" + u.note + "</text><date>" + u.created + "</date>";
        return record(0, 0, u.id, obj, now(), text(text));
    }

    /** Tells every other connected user that this user's session opened or closed. */
    void pushStatus(int userId) {
        byte[] r = statusRecord(data.user(userId), OBJ_STATUS);
        for (Connection c : online.values()) {
            if (c.user.id == userId) continue;
            try {
                c.push(r);
            } catch (IOException ignored) {
                // that client went away: its own loop ends
            }
        }
    }

    /**
     * Sends a notification's new state to its user's session, when online and not the session that answered (that
     * one learns it from its request's answer).
     */
    private void sendNotificationState(PortalData.Notification n, int bySession) {
        Connection c = online.get(n.userId);
        if (c == null || c.sessionId == bySession) return;
        try {
            c.push(notificationRecord(n, 24));
        } catch (IOException e) {
            c.close();
        }
    }

    /**
     * One notification as CenteredImageSpan reads it: [3 bytes][kind][uid, 16 bytes][sid, 16 bytes][status], then
     * for kind 21 (a notification) its content, for kind 24 (its new state) the answer.
     */
    static byte[] notificationRecord(PortalData.Notification n, int kind) {
        byte[] t = text(kind == 21 ? notificationContent(n) : n.answer());
        Frame body = new Frame().b(0).b(0).b(0).b(kind).raw(fixed(String.valueOf(n.userId)))
                .raw(fixed(String.valueOf(n.id))).i(n.status).i(t.length).raw(t);
        return record(0, 0, n.userId, OBJ_NOTIFICATIONS, kind == 21 ? n.date : n.changed, body.bytes());
    }

    /** The tags of a notification: an invitation is a yes/no dialog, others a text; an answer with its date. */
    static String notificationContent(PortalData.Notification n) {
        String skin = n.communityId > 0 ? "EVENT_DIALOG_YESNO" : "EVENT_HTMLTEXT";
        String tag = n.communityId > 0 ? "DIALOGMSG" : "HTMLTEXT";
        String c = "<skin>" + skin + "</skin><" + tag + ">" + n.text + "</" + tag + "><sender>" + n.senderId
                + "</sender><eventpriority>" + n.priority + "</eventpriority>";
        if (!n.answer().isEmpty())
            c += "<answer>" + n.answer() + "</answer><answer_date>" + n.changed + "</answer_date>";
        return c;
    }

    /** A 16-byte field of ASCII text, zero-padded. */
    static byte[] fixed(String s) {
        byte[] b = new byte[16];
        byte[] a = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(a, 0, b, 0, Math.min(a.length, 16));
        return b;
    }

    /** Starts the stand-in alone: prints its TCP and HTTP ports, then serves until killed. */
    public static void main(String[] args) throws Exception {
        PortalData data = PortalData.seed();
        PortalStub tcp = new PortalStub(data);
        PortalHttp http = new PortalHttp(data);
        tcp.setSettings(http.settingsTags());
        tcp.addTalvovanSettings(http.homepageTags());
        System.out.println("portal stand-in: tcp 127.0.0.1:" + tcp.getPort() + " http " + http.getBaseUrl());
        Thread.currentThread().join();
    }
}
