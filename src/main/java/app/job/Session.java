package app.job;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import app.contacts.CatalogManager;
import app.contacts.CategoryRef;
import app.contacts.ContactManager;
import app.contacts.Element;
import app.db.Database;
import app.forum.CatalogStore;
import app.forum.CenteredImageSpan;
import app.forum.FavoriteStore;
import app.forum.ForumManager;
import app.forum.ForumMessageHandler;
import app.forum.ForumReadSyncTask;
import app.forum.InlineCalendar;
import app.forum.MainSubscr;
import app.forum.MarkStore;
import app.forum.MessageStore;
import app.forum.MessagesSyncTask;
import app.forum.NoteManager;
import app.forum.OnlineStore;
import app.io.StringUtils;
import app.ui.AutoAwayManager;
import app.ui.Log2;
import app.ui.MessageBus;
import app.ui.PushTokenManager;
import app.ui.Rc4Cipher;
import app.ui.RsaCrypto;
import app.ui.TaskQueueThread;
import app.ui.TaskScheduler;
import ru.talvovan.app_288000025839.ApplicationCustom;

/**
 * The user's session with the portal's server: who is logged in (kept across starts), the connection's state and
 * the user's own catalog element. One instance owns the connection: {@link #start()} runs its network thread,
 * which connects, logs in, runs the startup jobs, then executes the queued jobs one at a time and reads the
 * server's pushes between them; after a drop it reconnects (with a growing delay) until {@link #stop()}.
 * A screen that has just stored the credentials (BaseActivity.storeCredentials) calls
 * {@code Session.getInstance().start()}, or {@code Session.getInstance().login(login, password)} when the password
 * was not remembered; the outcome comes as MessageBus NET_STATUS (44), NET_ONLINE (42) or NET_OFFLINE (46), and
 * {@link #getLastError()} / {@link #getLastErrorText()} tell why a login failed.
 *
 * <p>The frames, in order (ints are 32-bit little-endian; "sized string" = int n + n bytes, written as
 * EF BB BF + UTF-8, or no bytes for an empty text; read as UTF-8 after a BOM or before '{', else windows-1251):
 * <ol>
 * <li>TCP connect to the first answering host of the preference {@code server_hosts}
 * ({@code host:port[;host:port...]}, default {@value #DEFAULT_HOSTS}); the server sends {@code [0x52]} (cmdHello).</li>
 * <li>Server: {@code [0x06 cmdPublicKey][int n][n bytes: RSA modulus, big-endian unsigned]}; public exponent
 * 65535, PKCS#1 v1.5 padding.</li>
 * <li>Client: {@code [0x08 cmdHSK][int n][n bytes: RSA(16-byte RC4 key)]}. From here on every byte in both
 * directions is RC4 with that key (one cipher state per direction, each starting from the key).</li>
 * <li>Client: {@code [0x08][int len][int protocolVersion (5)][sized string login][sized string password]}.</li>
 * <li>Server: {@code [0x1E cmdCIPM][int 0][int 0][int serverTime (unix s)][int errCode][int userId][int sessionId]},
 * and when errCode is 0 {@code [int L][sized string minitel]} (L = 4 + its length). errCode 11 or -2: wrong
 * login or password, 10: protocol version, 35: user blocked, 50: update required; after these the session stops.
 * {@code [0x02][int err][int p1][int p2]} or {@code [0x03][int err]} instead of the CIPM also fail the login.</li>
 * <li>Startup commands (see MainSubscr): cmdGetPM4 (50) "get_contacts", "get_own_status", "get_statuses_offline",
 * each answered by data chunks {@code [50][int len (bit 31 = zlib)][bytes]} that the client acks with
 * {@code [0x01]}, ended by {@code [0x1E][6 ints]}. Then the session is online (NET_ONLINE): cmdSubscribe4 (49)
 * and the stores' subscriptions are queued, and the stored unsent jobs are sent again.</li>
 * <li>Online: queued jobs run one at a time (PacketJob 31 answered by {@code [0x1E][6 ints]} or {@code [0x01]};
 * CommandPackets answered like the startup commands). Between jobs the server may push
 * {@code [0x20 cmdRIPM][int len (bit 31 = zlib)][24-byte record header][body]}, acked with
 * {@code [0x1E][serId][numId][date][0][serId][numId]} (a push in the middle of a command is acked after the
 * command's end); {@code [0x03][int err]} ends the session (the client reconnects).</li>
 * </ol>
 */
public class Session {

    /** Network states, as the NET_* bus messages carry them. */
    public static final int NET_OFFLINE = 0;
    public static final int NET_CONNECTING = 1;
    public static final int NET_LOGGING_IN = 2;
    public static final int NET_ONLINE = 3;

    static final String PREFS = "session";
    /** The server list when the preference server_hosts is not set. */
    public static final String DEFAULT_HOSTS = "m.portal.example:7000";
    static final String PREF_HOSTS = "server_hosts";

    private static final String TAG = "SESSION";
    /** How long the idle loop waits for a push before it looks at the queue again (ms). */
    private static final int IDLE_READ_MS = 200;
    /** Read timeout while a command waits for its answer (ms). */
    private static final int READ_TIMEOUT_MS = 300000;
    private static final int MIN_RETRY_MS = 2000;
    private static final int MAX_RETRY_MS = 60000;
    /** How long stop() waits for the network thread to end (ms). */
    private static final int STOP_WAIT_MS = 3000;

    private static Session instance;
    private static volatile int netStatus = NET_OFFLINE;
    private static volatile boolean active;

    /** The session id the server gave at login, as HTTP requests send it. */
    public static String sessionId = "";
    private static volatile int sessionNumber;
    /** The user's own status text, as the server last sent it. */
    public static String statusText = "";
    /** The date of the user's own dnd status. */
    public static volatile long statusDate;
    /** The user's main session on the server (another device's), 0 when none. */
    public static volatile int mainSessionId;
    /** When the session was last online (ms). */
    public static volatile long lastOnlineTime;

    private static final long startTime = System.currentTimeMillis();
    private static volatile int lastMessageDate;
    /** Server time minus local time at login (s). */
    private static volatile int serverTimeOffset;
    private static volatile int lastError;
    private static volatile String lastErrorText = "";
    private static boolean authorizedAnnounced;
    private static final Object STORES_LOCK = new Object();
    private static boolean storesCreated;
    private static int preparedUserId = -1;

    /** The user's own element (catalog 2), loaded with the catalog. */
    public Element ownElement;
    /** Set once every subscription is online after a login (MainSubscr.subscrReadyCheckTask). */
    public volatile boolean onlineDone;

    private final LinkedBlockingQueue<Job> jobs = new LinkedBlockingQueue<>();
    private final ArrayList<BufferedPacket> pendingAcks = new ArrayList<>();
    private volatile Thread thread;
    private volatile ParallelConnector connector;
    private volatile Socket socket;
    private volatile PacketInputStream input;
    private volatile PacketOutputStream output;
    private volatile String loginText;
    private volatile String passwordText;

    public static synchronized Session getInstance() {
        if (instance == null) instance = new Session();
        return instance;
    }

    //-------------------------------------
    //	The logged-in user, kept in the app's preferences
    //-------------------------------------

    static SharedPreferences prefs() {
        return ApplicationCustom.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getLogin() {
        return prefs().getString("login", "");
    }

    public static int getUserId() {
        return prefs().getInt("user_id", 0);
    }

    public static int getAccountId() {
        return getUserId();
    }

    public static int currentUserId() {
        return getUserId();
    }

    public static int getCurrentUserId() {
        return getUserId();
    }

    /** The owner id of the user's own things (its element id), as Element.getOwnerType is compared with. */
    public static int getSelfType() {
        return getUserId();
    }

    public static int getOwnSerID() {
        return getUserId();
    }

    public static int getRole() {
        return getSelfType();
    }

    /** The id the user's sends and subscriptions carry (the logged-in user's id). */
    public static int nextCounter() {
        return getUserId();
    }

    /** The user's portal id text (its "minitel"), as the server names the user's element. */
    public static String getUserMinitel() {
        return prefs().getString("minitel", "");
    }

    public static String getCurrentMinitel() {
        return getUserMinitel();
    }

    /** The id of the user's organisation (0 outside one): the organisation the user's element is linked with. */
    public static int getCompanyId() {
        CategoryRef user = currentUser();
        return user != null && user.organization != null ? user.organization.getId() : 0;
    }

    /** The group a user who is not a real portal user (a guest of an organisation) belongs to (0 for none). */
    public static int getUserGuid() {
        return prefs().getInt("user_guid", 0);
    }

    /** The host prefix of the user's inner organisation portal ("" outside one). */
    public static String getInnerHostPrefix() {
        return prefs().getString("inner_host_prefix", "");
    }

    /** Whether a user has logged in on this device (the session then logs in again by itself). */
    public static boolean isLoggedIn() {
        return getUserId() != 0;
    }

    /** The id of the server session (0 before login). */
    public static int getSessionId() {
        return sessionNumber;
    }

    public static int getSessionNumber() {
        return getSessionId();
    }

    public static Element getUserElement() {
        Session s = getInstance();
        if (s.ownElement == null) onCatalogLoaded();
        return s.ownElement;
    }

    public static Element getCurrentElement() {
        return getUserElement();
    }

    /** The user's own element as a user (catalog 2), or null while the catalog does not hold it. */
    public static CategoryRef currentUser() {
        Element e = getUserElement();
        return e instanceof CategoryRef ? (CategoryRef) e : null;
    }

    public static CategoryRef getCurrent() {
        return currentUser();
    }

    public static CategoryRef getCurrentUserRef() {
        return currentUser();
    }

    /** The logged-in account with its presence, or null when nobody is logged in. */
    public static UserInfo getAccount() {
        UserInfo info = new UserInfo();
        info.load(true);
        return info.isAuthorized() ? info : null;
    }

    public static UserInfo getCurrentUser() {
        return getAccount();
    }

    public static UserInfo getSessionInfo() {
        UserInfo info = new UserInfo();
        info.load(false);
        return info;
    }

    public static Context getContext() {
        return ApplicationCustom.getAppContext();
    }

    /** Called once the catalog is loaded from the database: finds the user's own element in it. */
    public static void onCatalogLoaded() {
        int userId = getUserId();
        getInstance().ownElement = userId == 0 ? null : CatalogManager.findElement(userId, 2);
    }

    /** The logged-in user as the preferences keep it, with its presence once the catalog holds its element. */
    public static class UserInfo {
        public int userId;
        public String login = "";
        public String minitel = "";
        /** The user's presence (from its status), null while unknown. */
        public CategoryRef.UserInfo user;

        /** Reads the stored user; with the element also its presence from the catalog. */
        public void load(boolean withElement) {
            userId = getUserId();
            login = getLogin();
            minitel = getUserMinitel();
            user = null;
            if (withElement && userId != 0) {
                CategoryRef ref = currentUser();
                if (ref != null) user = ref.userInfo;
            }
        }

        public boolean isAuthorized() {
            return userId != 0;
        }

        public String getLogin() {
            return login;
        }

        /** The key the user's own objects are asked for with (the user id). */
        public int getSessionKey() {
            return userId;
        }
    }

    //-------------------------------------
    //	Own status
    //-------------------------------------

    /** Keeps the user's own status text (as the server sent it or as it was changed here). */
    public static void applyStatusText(String text) {
        applyStatusText(text, 0);
    }

    public static void applyStatusText(String text, int date) {
        String value = text == null ? "" : text;
        boolean changed = !value.equals(statusText);
        statusText = value;
        if (date > 0) statusDate = date;
        if (changed) MessageBus.send(10, 0, date, value);
    }

    /**
     * Sends the user's presence (online, or away when AutoAwayManager says so; dnd kept) as the own status,
     * base type 1 (objID = the user id). The reason is only logged.
     */
    public static void sendStatus(String reason) {
        if (!isOnline()) return;
        int userId = getUserId();
        if (userId == 0) return;
        StringBuilder sb = new StringBuilder(AutoAwayManager.isAway() ? "away" : "online");
        if (statusText != null && statusText.toLowerCase().contains("dnd")) sb.append(";dnd");
        sb.append(";auto;c=2;d=").append(now()).append(';');
        PacketJob job = new PacketJob();
        job.description = "status." + reason;
        job.initWithEncodedText(userId, ProtocolUtils.combineBytes(1, 0), sb.toString());
        Log2.info(TAG, "sendStatus(" + reason + ") " + sb);
        getInstance().submit(job);
    }

    /** Announces the current network state again (NET_STATUS) so the screens refresh it. */
    public static void refreshState() {
        int status = netStatus;
        MessageBus.send(44, status, status, null);
    }

    //-------------------------------------
    //	Time
    //-------------------------------------

    /** The server's current time (unix seconds): the local clock corrected by the offset seen at login. */
    public static int now() {
        return (int) (System.currentTimeMillis() / 1000L) + serverTimeOffset;
    }

    public static int currentTime() {
        return now();
    }

    public static int currentStamp() {
        return now();
    }

    /** When this process's session started (ms). */
    public static long getStartTime() {
        return startTime;
    }

    /** The server date of the user's last sent message (from its CIPM). */
    public static int getLastMessageDate() {
        return lastMessageDate;
    }

    public static void setLastMessageDate(int date) {
        if (date > lastMessageDate) lastMessageDate = date;
    }

    //-------------------------------------
    //	Errors
    //-------------------------------------

    /** The code of the last login/connection failure (0 = none). */
    public static int getLastError() {
        return lastError;
    }

    public static String getLastErrorText() {
        return lastErrorText;
    }

    /**
     * The end of a "request failed" message: the given text, or that the server is not reachable (with the last
     * failure's reason) while the session is not connected.
     */
    public static String describeFailure(String fallback) {
        if (!isActive() || isConnected()) return StringUtils.valueOrDefault(fallback, "");
        String reason = lastError != 0 ? " (" + lastErrorText + ")" : "";
        return " - нет соединения с сервером" + reason;
    }

    public static String appendErrorDetails(String fallback) {
        return describeFailure(fallback);
    }

    public static String buildErrorText(String fallback) {
        return describeFailure(fallback);
    }

    public static String debugSuffix(String fallback) {
        return describeFailure(fallback);
    }

    public static String detailSuffix(String fallback) {
        return describeFailure(fallback);
    }

    public static String errorSuffix(String fallback) {
        return describeFailure(fallback);
    }

    public static String getNetworkErrorMessage(String fallback) {
        return describeFailure(fallback);
    }

    //-------------------------------------
    //	Connection state
    //-------------------------------------

    /** Whether the session is started (it then keeps connecting until stopped). */
    public static boolean isActive() {
        return active;
    }

    /** Whether the socket to the server is up. */
    public static boolean isConnected() {
        return netStatus >= NET_LOGGING_IN;
    }

    /** Whether the user is logged in on the server now. */
    public static boolean isOnline() {
        return netStatus == NET_ONLINE;
    }

    public static boolean isRunning() {
        return isOnline();
    }

    public static String netStatusName(int status) {
        switch (status) {
            case NET_OFFLINE: return "offline";
            case NET_CONNECTING: return "connecting";
            case NET_LOGGING_IN: return "logging_in";
            case NET_ONLINE: return "online";
            default: return "status" + status;
        }
    }

    public static String getStateInfo() {
        return String.format("session: active=%s net=%s user=%d", active, netStatusName(netStatus), getUserId());
    }

    /** The jobs waiting in the queue plus the stored messages not yet sent. */
    public static int getPendingCount() {
        return getInstance().jobs.size() + Database.queryInt("SELECT COUNT(*) FROM SEND_BUFF", 0);
    }

    private static void setNetStatus(int status, Object info) {
        int old = netStatus;
        if (old == status && info == null) return;
        netStatus = status;
        Network.setReady(status >= NET_LOGGING_IN);
        if (old == NET_ONLINE || status == NET_ONLINE) lastOnlineTime = System.currentTimeMillis();
        Log2.info(TAG, "net " + netStatusName(old) + " -> " + netStatusName(status) + (info != null ? " " + info : ""));
        MessageBus.send(44, status, old, info);
        if (status == NET_ONLINE && old != NET_ONLINE) MessageBus.send(42, status, old, null);
        else if (status == NET_OFFLINE && old != NET_OFFLINE) MessageBus.send(46, status, old, null);
    }

    //-------------------------------------
    //	The job queue (one queue; the other names are the callers' names for it)
    //-------------------------------------

    public static Session getSendQueue() {
        return getInstance();
    }

    public static Session getSession() {
        return getInstance();
    }

    public static Session getConnection() {
        return getInstance();
    }

    public static Session getSender() {
        return getInstance();
    }

    public static Session getJobQueue() {
        return getInstance();
    }

    public static Session getCurrentSession() {
        return getInstance();
    }

    public static Session queue() {
        return getInstance();
    }

    /** Queues the job for the network thread; false when the session is not connected (the job is not kept). */
    public boolean submit(Job job) {
        if (job == null || !active || !isConnected()) return false;
        if (!jobs.offer(job)) return false;
        if (job.isQueued()) TaskQueueThread.addTask(job);
        return true;
    }

    public boolean enqueue(Job job) {
        return submit(job);
    }

    public boolean send(Job job) {
        return submit(job);
    }

    public boolean sendJob(Job job) {
        return submit(job);
    }

    public boolean offer(Job job) {
        return submit(job);
    }

    //-------------------------------------
    //	The connection, as the jobs use it
    //-------------------------------------

    public PacketInputStream getInput() {
        return input;
    }

    public PacketOutputStream getOutput() {
        return output;
    }

    /** A push read in the middle of a command: it is acked once the command has ended. */
    public void addPacket(BufferedPacket packet) {
        if (packet != null) pendingAcks.add(packet);
    }

    public void addBufferedPacket(BufferedPacket packet) {
        addPacket(packet);
    }

    //-------------------------------------
    //	Start and stop
    //-------------------------------------

    /** Starts the session with the stored credentials; false when no login is stored. */
    public synchronized boolean start() {
        if (StringUtils.isEmpty(credentialLogin())) {
            Log2.warn(TAG, "start: no login stored");
            return false;
        }
        if (active && thread != null && thread.isAlive()) return true;
        active = true;
        lastError = 0;
        lastErrorText = "";
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                runSession();
            }
        }, "Session");
        thread = t;
        t.start();
        return true;
    }

    /** Logs in with these credentials (kept in memory for this process), restarting the connection. */
    public void login(String login, String password) {
        stop();
        loginText = login;
        passwordText = password;
        authorizedAnnounced = false;
        start();
    }

    /** Stops the session: the connection is closed and no reconnection follows (waits shortly for the thread). */
    public synchronized void stop() {
        active = false;
        Thread t = thread;
        thread = null;
        ParallelConnector pc = connector;
        if (pc != null) {
            synchronized (pc.threads) {
                pc.clearThreads();
            }
        }
        closeConnection(socket);
        if (t != null && t != Thread.currentThread()) {
            t.interrupt();
            try {
                t.join(STOP_WAIT_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void restart() {
        stop();
        start();
    }

    private String credentialLogin() {
        String login = loginText;
        return login != null ? login : getLogin();
    }

    private String credentialPassword() {
        String password = passwordText;
        return password != null ? password : prefs().getString("password", "");
    }

    //-------------------------------------
    //	The network thread
    //-------------------------------------

    private boolean isCurrentThread() {
        return active && thread == Thread.currentThread();
    }

    private void runSession() {
        int retryMs = MIN_RETRY_MS;
        String failure = null;
        prepareStores(getUserId());
        while (isCurrentThread()) {
            boolean loggedIn = false;
            Socket mine = null;
            try {
                setNetStatus(NET_CONNECTING, null);
                mine = connect();
                if (mine == null) throw new IOException("no server answered");
                setNetStatus(NET_LOGGING_IN, null);
                handshake();
                int err = login();
                if (err != 0) {
                    lastError = err;
                    lastErrorText = ProtocolUtils.errorMessage(err);
                    if (isFatalLoginError(err)) {
                        Log2.warn(TAG, "login failed, session stopped: " + err + " " + lastErrorText);
                        failure = lastErrorText;
                        active = false;
                        break;
                    }
                    throw new ProtocolException(lastErrorText, err);
                }
                loggedIn = true;
                retryMs = MIN_RETRY_MS;
                lastError = 0;
                lastErrorText = "";
                runStartupJobs();
                goOnline();
                serve();
            } catch (InterruptedException e) {
                break;
            } catch (ProtocolException e) {
                Log2.warn(TAG, "session ended: " + e.code + " " + e.getMessage());
                lastError = e.code;
                lastErrorText = StringUtils.valueOrDefault(e.getMessage(), "");
                if (ProtocolUtils.isLoginError(e.code)) {
                    failure = lastErrorText;
                    active = false;
                }
            } catch (Exception e) {
                if (isCurrentThread()) {
                    Log2.warn(TAG, "connection lost: " + e);
                    lastError = -3;
                    lastErrorText = ProtocolUtils.errorMessage(-3);
                }
            } finally {
                endConnection(mine, loggedIn);
            }
            if (!isCurrentThread()) break;
            try {
                Thread.sleep(retryMs);
            } catch (InterruptedException e) {
                break;
            }
            retryMs = Math.min(retryMs * 2, MAX_RETRY_MS);
        }
        if (failure != null) setNetStatus(NET_OFFLINE, failure);
    }

    /**
     * Cleans up after this thread's connection: the socket is closed, the queued jobs fail, the stores are set
     * back. A thread replaced by a newer one (restart) leaves the queue to it.
     */
    private void endConnection(Socket own, boolean loggedIn) {
        closeConnection(own);
        Thread current = thread;
        if (current != null && current != Thread.currentThread()) return;
        setNetStatus(NET_OFFLINE, null);
        dropJobs();
        if (loggedIn) MainSubscr.onSubscrDropped();
    }

    private static boolean isFatalLoginError(int err) {
        return ProtocolUtils.isLoginError(err) || err == 10 || err == 35 || err == 50;
    }

    /** The server list from the settings: "host:port[;host:port...]". */
    static LinkedHashMap<String, Integer> readHosts() {
        LinkedHashMap<String, Integer> hosts = new LinkedHashMap<>();
        String list = Database.Preferences.getString(PREF_HOSTS, DEFAULT_HOSTS);
        if (StringUtils.isEmpty(list)) list = DEFAULT_HOSTS;
        for (String entry : list.split("[;,\\s]+")) {
            int colon = entry.lastIndexOf(':');
            if (colon <= 0) continue;
            int port = StringUtils.parseInt(entry.substring(colon + 1).trim(), -1);
            if (port > 0 && port < 65536) hosts.put(entry.substring(0, colon).trim(), port);
        }
        return hosts;
    }

    /** Connects to the first server that says hello; the socket, or null when none answered. */
    private Socket connect() {
        ParallelConnector pc = new ParallelConnector();
        connector = pc;
        Socket s = null;
        try {
            if (!pc.connectToFirst(readHosts()) || pc.winner == null) return null;
            ParallelConnector.ConnectAttempt w = pc.winner;
            s = w.socket;
            if (!isCurrentThread()) {
                closeConnection(s);
                return null;
            }
            synchronized (jobs) {
                socket = s;
                input = w.input;
                output = w.output;
            }
            s.setTcpNoDelay(true);
            s.setSoTimeout(READ_TIMEOUT_MS);
            return s;
        } catch (IOException e) {
            Log2.warn(TAG, "connect: " + e);
            closeConnection(s);
            return null;
        } finally {
            connector = null;
        }
    }

    private void closeConnection(Socket s) {
        synchronized (jobs) {
            if (socket == s) socket = null;
        }
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }

    /** Reads the server's RSA key and switches both streams to RC4 with a new key sent under it. */
    private void handshake() throws IOException, ProtocolException {
        byte cmd = input.readLoggedByte(0);
        if (cmd != 6) throw new ProtocolException("expected cmdPublicKey, got " + cmd, 7);
        int len = input.readLeInt();
        if (len <= 0 || len > 4096) throw new ProtocolException("bad public key length " + len, 29);
        byte[] modulus = new byte[len];
        input.readFully(modulus);
        byte[] key = Rc4Cipher.randomKey();
        byte[] sealed;
        try {
            sealed = RsaCrypto.encryptWithRsa(modulus, new PacketBuffer(key));
        } catch (GeneralSecurityException e) {
            throw new ProtocolException("public key: " + e.getMessage(), 29);
        }
        PacketBuffer frame = new PacketBuffer();
        frame.writeFirstByte(8);
        frame.markLength();
        frame.writeBytes(sealed);
        frame.patchLength();
        output.writeBuffer(frame, "handshake");
        output.flush();
        output.listener = new Rc4Cipher(key);
        input.listener = new Rc4Cipher(key);
    }

    /** Sends the credentials; 0 when the server accepted them (user id, session id and minitel kept). */
    private int login() throws IOException, ProtocolException {
        String login = StringUtils.valueOrDefault(credentialLogin(), "");
        PacketBuffer frame = new PacketBuffer();
        frame.writeFirstByte(8);
        frame.markLength();
        frame.writeInt(ProtocolUtils.protocolVersion);
        frame.writeSizedString(login);
        frame.writeSizedString(StringUtils.valueOrDefault(credentialPassword(), ""));
        frame.patchLength();
        output.quietDepth++;
        try {
            output.writeBuffer(frame, "login");
            output.flush();
        } finally {
            output.quietDepth--;
        }
        byte cmd = input.readLoggedByte(0);
        if (cmd == 2) {
            int err = input.readLoggedInt();
            input.readLoggedInt();
            input.readLoggedInt();
            return err != 0 ? err : -1;
        }
        if (cmd == 3) {
            int err = input.readLoggedInt();
            return err != 0 ? err : -1;
        }
        if (cmd != 30) throw new ProtocolException("unexpected answer to login: " + cmd, 7);
        Job.ReplyHeader reply = new Job.ReplyHeader();
        reply.lSerID = input.readLoggedInt();
        reply.lNumID = input.readLoggedInt();
        reply.msgTypeOrDate = input.readLoggedInt();
        reply.errCode = input.readLoggedInt();
        reply.serID = input.readLoggedInt();
        reply.numID = input.readLoggedInt();
        if (reply.errCode != 0) return reply.errCode;
        String minitel = "";
        int len = input.readLeInt();
        if (len > 0) {
            PacketBuffer body = new PacketBuffer();
            input.readRawInto(body, len);
            body.setPosition(0);
            minitel = body.readSizedString(-1);
        }
        onLoggedIn(login, reply.serID, reply.numID, reply.msgTypeOrDate, minitel);
        return 0;
    }

    private void onLoggedIn(String login, int userId, int session, int serverTime, String minitel) {
        sessionNumber = session;
        sessionId = String.valueOf(session);
        if (serverTime > 0) serverTimeOffset = serverTime - (int) (System.currentTimeMillis() / 1000L);
        SharedPreferences.Editor editor = prefs().edit().putInt("user_id", userId).putString("login", login);
        if (!StringUtils.isEmpty(minitel)) editor.putString("minitel", minitel);
        editor.commit();
        Log2.info(TAG, String.format("logged in user=%d session=%d minitel=%s", userId, session, minitel));
        if (userId != preparedUserId) {
            prepareStores(userId);
            MessageBus.send(11, userId, 0, null);
        }
    }

    /** Creates the stores once and sets them up for the user (MainSubscr.onUserChanged) when it changes. */
    private static void prepareStores(int userId) {
        synchronized (STORES_LOCK) {
            if (!storesCreated) {
                storesCreated = true;
                new CatalogStore();
                new OnlineStore();
                new CenteredImageSpan();
                new ForumMessageHandler();
                new ForumReadSyncTask();
                new MessagesSyncTask();
                new ForumManager();
                new NoteManager();
                new MessageStore();
                new MarkStore();
                InlineCalendar.addListener(FavoriteStore.PINNED_MESSAGE_PARAM, null); // the chats' favourites (15/123)
                // a parsed contact list (RM_NET_IDLE, ContactsSync): its users' statuses and notes are asked for and
                // loaded, then subscribed to, as at a login
                MessageBus.addCallback(msg -> {
                    if (msg.what == 50 && isOnline()) getInstance().send(new Job() {
                        @Override
                        public void execute(Session session) throws ProtocolException, IOException, InterruptedException {
                            MainSubscr.getStatusesOffline(session);
                            MainSubscr.startOnlineJob();
                        }
                    });
                    return false;
                });
            }
            if (userId != 0 && userId != preparedUserId) {
                preparedUserId = userId;
                getInstance().ownElement = null;
                ContactManager.reset(); // the current user is found again for the new account
                MainSubscr.onUserChanged();
            }
        }
    }

    /** The offline commands MainSubscr sends before the session counts as online. */
    private void runStartupJobs() throws ProtocolException, IOException, InterruptedException {
        onlineDone = false;
        MainSubscr.startOfflineJob(this);
        flushPendingAcks();
        MainSubscr.getOwnStatusOffline(this);
        flushPendingAcks();
        MainSubscr.getStatusesOffline(this);
        flushPendingAcks();
    }

    private void goOnline() {
        setNetStatus(NET_ONLINE, null);
        if (!authorizedAnnounced) {
            authorizedAnnounced = true;
            MessageBus.send(12, getUserId(), 0, null);
            PushTokenManager.updateToken(ApplicationCustom.getAppContext(), "RM_USER_AUTHORIZED");
        }
        MainSubscr.startOnlineJob();
        SendJobs.resendStored(0, null, "session_online");
    }

    /** Runs the queued jobs and reads the pushes between them until the connection drops or the session stops. */
    private void serve() throws IOException, ProtocolException, InterruptedException {
        long nextReadyCheck = 0;
        while (isCurrentThread()) {
            lastOnlineTime = System.currentTimeMillis();
            Job job = jobs.poll();
            if (job != null) {
                runJob(job);
                continue;
            }
            readPush();
            if (!onlineDone && System.currentTimeMillis() >= nextReadyCheck) {
                nextReadyCheck = System.currentTimeMillis() + 1000L;
                TaskScheduler.post(MainSubscr.subscrReadyCheckTask);
            }
        }
    }

    private void runJob(Job job) throws IOException, ProtocolException, InterruptedException {
        try {
            job.execute(this);
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            // the stream may stand in the middle of a frame: the job fails and the connection is dropped
            Job inner = Job.currentJob;
            if (inner != null && inner != job) failJob(inner, -3);
            failJob(job, e instanceof ProtocolException ? ((ProtocolException) e).code : -3);
            if (e instanceof ProtocolException) throw (ProtocolException) e;
            if (e instanceof IOException) throw (IOException) e;
            throw new IOException("job failed: " + job, e);
        }
        Job.currentJob = job;
        job.dispose();
        flushPendingAcks();
    }

    private static void failJob(Job job, int code) {
        Job.currentJob = job;
        if (job.errorCode == 0) job.setError(code != 0 ? code : -3);
        job.dispose();
    }

    /** Waits a little for a frame from the server; a push (RIPM) is read, processed and acked. */
    private void readPush() throws IOException, ProtocolException {
        Socket s = socket;
        if (s == null) throw new EOFException("connection closed");
        int next;
        s.setSoTimeout(IDLE_READ_MS);
        try {
            next = input.read();
        } catch (SocketTimeoutException e) {
            return;
        } finally {
            s.setSoTimeout(READ_TIMEOUT_MS);
        }
        if (next < 0) throw new EOFException("server closed the connection");
        input.logByte((byte) next);
        switch (next) {
            case 32: {
                BufferedPacket packet = new BufferedPacket(true);
                packet.execute(this);
                MainSubscr.update();
                break;
            }
            case 30: {
                Job.ReplyHeader reply = new Job.ReplyHeader();
                new Job().readHeader(this, reply);
                Log2.debug(TAG, "unexpected " + reply.toShortString());
                break;
            }
            case 3: {
                int code = input.readLoggedInt();
                throw new ProtocolException(ProtocolUtils.errorMessage(code), code);
            }
            default:
                throw new ProtocolException("unexpected frame " + next, 7);
        }
    }

    private void flushPendingAcks() throws IOException {
        if (pendingAcks.isEmpty()) return;
        ArrayList<BufferedPacket> acks = new ArrayList<>(pendingAcks);
        pendingAcks.clear();
        for (BufferedPacket packet : acks) packet.execute(this);
        MainSubscr.update();
    }

    /** The queued jobs of a dropped connection end with an error (their owners resend or resubscribe). */
    private void dropJobs() {
        pendingAcks.clear();
        Job job;
        while ((job = jobs.poll()) != null) failJob(job, -3);
    }
}
