/*
 * Stand-in for the portal's servers (see README): their data. Not the real portal: a small seed file
 * (portalstub/seed.txt) plus what clients send while it runs.
 */
package portalstub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Users, their contact groups, channels with their posts, communities and organisations, services, and what clients
 * send through the stand-in: personal messages, uploaded files, membership changes, notification states.
 */
public class PortalData {

    /** A portal user: catalog 2 element. */
    public static class User {
        public final int id;
        public final String login;
        public String password;
        public final String firstName;
        public final String lastName;
        /** The user's contact list: group id -> (group name, member ids). */
        public final LinkedHashMap<Integer, Group> groups = new LinkedHashMap<>();
        /** When the stand-in got the user (unix seconds): seed load or registration. */
        public final int created = now();
        /** The user's public note (status text, seed line "publicnote|user id|text"), "" for none. */
        public String note = "";

        User(int id, String login, String password, String firstName, String lastName) {
            this.id = id;
            this.login = login;
            this.password = password;
            this.firstName = firstName;
            this.lastName = lastName;
        }

        public String fullName() {
            return (firstName + " " + lastName).trim();
        }

        public String minitel() {
            return "2:" + id;
        }
    }

    /** One group of a user's contact list. */
    public static class Group {
        public final int id;
        public final String name;
        public final List<Integer> members = new ArrayList<>();
        /** The group's other fields as the client writes them after its id, e.g. "BINDELEM=1:3001;" (bound group). */
        public String tags = "";

        Group(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** A channel (catalog 9 element): its followers, its members (who follow it too) and its posts, oldest first. */
    public static class Channel {
        public final int id;
        public final String name;
        public final List<Integer> followers = new ArrayList<>();
        public final List<Integer> members = new ArrayList<>();
        public final List<Post> posts = new ArrayList<>();
        public final int created = now();

        Channel(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public String minitel() {
            return "9:" + id;
        }
    }

    /**
     * A post of a channel: its server id (serId = author, numId; numId is also its material id), date (unix
     * seconds), subject and text; a comment names the post it answers (parent), else null.
     */
    public static class Post {
        public final int serId;
        public final int numId;
        public final int authorId;
        public final int date;
        public final String subject;
        public final String text;
        public final boolean important;
        public final Post parent;

        Post(int serId, int numId, int authorId, int date, String subject, String text, boolean important, Post parent) {
            this.serId = serId;
            this.numId = numId;
            this.authorId = authorId;
            this.date = date;
            this.subject = subject;
            this.text = text;
            this.important = important;
            this.parent = parent;
        }
    }

    /** Told what users post and which channels they join or leave, so that the TCP side sends it to them. */
    public interface Listener {
        void posted(Channel c, Post p);

        void followerChanged(Channel c, int userId);
    }

    /**
     * A community (catalog 4) or an organisation (catalog 1), from the seed or created by a user: its members, the
     * users invited to it, its parent (a community or organisation id, 0 for none) and its photo (an upload id, 0).
     */
    public static class Community {
        public final int catId;
        public final int id;
        public String uniqueName;
        public final String title;
        public final String description;
        public final int ownerId;
        public final int parentId;
        public final boolean closed;
        public int photoId;
        public final List<Integer> members = new ArrayList<>();
        public final List<Integer> invited = new ArrayList<>();
        public final int created = now();

        Community(int catId, int id, String uniqueName, String title, String description, int ownerId, int parentId,
                boolean closed) {
            this.catId = catId;
            this.id = id;
            this.uniqueName = uniqueName;
            this.title = title;
            this.description = description;
            this.ownerId = ownerId;
            this.parentId = parentId;
            this.closed = closed;
        }

        public String minitel() {
            return catId + ":" + id;
        }
    }

    /** A service (a catalog element with an app_url) and the users who have added it. */
    public static class Service {
        public final int id;
        public final String name;
        public final List<Integer> users = new ArrayList<>();

        Service(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** A file a client uploaded (send files, a community's photo). */
    public static class Upload {
        public final int id;
        public final int ownerId;
        public final String name;
        public final String type;
        public final byte[] data;

        Upload(int id, int ownerId, String name, String type, byte[] data) {
            this.id = id;
            this.ownerId = ownerId;
            this.name = name;
            this.type = type;
            this.data = data;
        }
    }

    /** A personal message or a channel post, as a client sent it or the seed holds it. */
    public static class Message {
        public final int serId;
        public final int numId;
        public final int from;
        public final int to;
        public final int type;
        public final int date;
        public final byte[] body;

        Message(int serId, int numId, int from, int to, int type, int date, byte[] body) {
            this.serId = serId;
            this.numId = numId;
            this.from = from;
            this.to = to;
            this.type = type;
            this.date = date;
            this.body = body;
        }
    }

    /**
     * A portal notification to a user: its text, sender, priority (6 and up important, 3 to 5 asking an answer),
     * the community it invites to (0: none) and its state as the client's NotificationUploader codes it (0 new,
     * 1 read, 2 accepted, 3 declined, -42 ignored), with the time of the last change.
     */
    public static class Notification {
        public final int id;
        public final int userId;
        public final int senderId;
        public final int priority;
        public final int communityId;
        public final String text;
        public final int date = now();
        public int status;
        public int changed = date;

        Notification(int id, int userId, int senderId, int priority, int communityId, String text) {
            this.id = id;
            this.userId = userId;
            this.senderId = senderId;
            this.priority = priority;
            this.communityId = communityId;
            this.text = text;
        }

        /** The answer as the client words it. */
        public String answer() {
            return status == 2 ? "yes" : status == 3 ? "no" : "";
        }
    }

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<Integer, Channel> channels = new LinkedHashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final Map<Integer, Community> communities = new LinkedHashMap<>();
    private final Map<Integer, Service> services = new LinkedHashMap<>();
    private final Map<Integer, Upload> uploads = new LinkedHashMap<>();
    /** The complaints users sent from the complaint page: user id, element, message ("" for none), text. */
    public final List<String[]> complaints = new ArrayList<>();
    /** The auth tokens issued to users for the portal's pages: token -> user id. */
    private final Map<String, Integer> authTokens = new LinkedHashMap<>();
    private final List<Notification> notifications = new ArrayList<>();
    /** The push tokens of each user's devices. */
    private final Map<Integer, List<String>> pushTokens = new LinkedHashMap<>();
    /** Told of each notification a user's session answered (the TCP side sends its new state to the user). */
    public volatile java.util.function.BiConsumer<Notification, Integer> notificationChanged;
    /** The users who have a session with the stand-in now (PortalStub's connections). */
    private final Set<Integer> online = new HashSet<>();
    private final List<Listener> listeners = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** The contact group a newly registered user gets (seed line "newuser-group|id|name|member,..."). */
    private Group newUserGroup;
    private int nextUserId = 2000;
    private int nextMessageNum = 1;
    private int nextCommunityId = 3000;
    private int nextChannelId = 5000;
    private int nextUploadId = 1;
    /** The home page the portal gives its users (seed "homepage|title"), and its links: caption, address, in app. */
    private String homepageTitle = "";
    private final List<String[]> homeLinks = new ArrayList<>();
    /** The HTTP side's address (PortalHttp), for the pages the catalog names: the services' pages. */
    private volatile String httpBase = "";

    /** The seed shipped with the stand-in. */
    public static PortalData seed() throws IOException {
        PortalData data = new PortalData();
        try (InputStream in = PortalData.class.getResourceAsStream("/portalstub/seed.txt")) {
            if (in == null) throw new IOException("portalstub/seed.txt is not on the classpath");
            data.load(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
        }
        return data;
    }

    /**
     * Lines "user|id|login|password|first|last", "group|owner|id|name|member,member", "channel|id|name|member,..",
     * "post|channel|author|date|subject|text", "community|catalog|id|unique name|title|owner|parent|closed|member,..",
     * "service|id|name|user,..", "homepage|title", "homelink|caption|address|open in the app (1/0)",
     * "publicnote|user|text", "desk|owner|id|name", "note|owner|id|desk|color|name|text",
     * "notification|id|user|sender|priority|community (0: none)|text"; a group line may end with "|tags" (Group.tags).
     */
    void load(BufferedReader reader) throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "user":
                    addUser(Integer.parseInt(f[1]), f[2], f[3], f[4], f[5]);
                    break;
                case "group": {
                    Group g = new Group(Integer.parseInt(f[2]), f[3]);
                    for (String m : f[4].split(",")) if (!m.isEmpty()) g.members.add(Integer.parseInt(m));
                    if (f.length > 5) g.tags = f[5];
                    users.get(Integer.parseInt(f[1])).groups.put(g.id, g);
                    break;
                }
                case "newuser-group": {
                    newUserGroup = new Group(Integer.parseInt(f[1]), f[2]);
                    for (String m : f[3].split(",")) if (!m.isEmpty()) newUserGroup.members.add(Integer.parseInt(m));
                    break;
                }
                case "channel": {
                    Channel c = new Channel(Integer.parseInt(f[1]), f[2]);
                    for (String m : f[3].split(",")) if (!m.isEmpty()) c.followers.add(Integer.parseInt(m));
                    c.members.addAll(c.followers);
                    channels.put(c.id, c);
                    nextChannelId = Math.max(nextChannelId, c.id + 1);
                    break;
                }
                case "post": {
                    Channel c = channels.get(Integer.parseInt(f[1]));
                    int author = Integer.parseInt(f[2]);
                    c.posts.add(new Post(author, nextMessageNum++, author, Integer.parseInt(f[3]), f[4], f[5], false, null));
                    break;
                }
                case "community": {
                    int id = Integer.parseInt(f[2]);
                    Community c = new Community(Integer.parseInt(f[1]), id, f[3], f[4], "", Integer.parseInt(f[5]),
                            Integer.parseInt(f[6]), "1".equals(f[7]));
                    for (String m : f[8].split(",")) if (!m.isEmpty()) c.members.add(Integer.parseInt(m));
                    communities.put(id, c);
                    nextCommunityId = Math.max(nextCommunityId, id + 1);
                    break;
                }
                case "notification": {
                    Notification n = new Notification(Integer.parseInt(f[1]), Integer.parseInt(f[2]),
                            Integer.parseInt(f[3]), Integer.parseInt(f[4]), Integer.parseInt(f[5]), f[6]);
                    notifications.add(n);
                    if (n.communityId > 0) communities.get(n.communityId).invited.add(n.userId);
                    break;
                }
                case "service": {
                    Service sv = new Service(Integer.parseInt(f[1]), f[2]);
                    for (String m : f[3].split(",")) if (!m.isEmpty()) sv.users.add(Integer.parseInt(m));
                    services.put(sv.id, sv);
                    break;
                }
                case "homepage":
                    homepageTitle = f[1];
                    break;
                case "homelink":
                    homeLinks.add(new String[]{f[1], f[2], f[3]});
                    break;
                case "publicnote":
                    users.get(Integer.parseInt(f[1])).note = f[2];
                    break;
                case "desk":
                    desks.add(new Desk(Integer.parseInt(f[1]), Integer.parseInt(f[2]), f[3]));
                    break;
                case "note":
                    writeNote(Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]), f[4], f[5], f[6], 1, false);
                    break;
                default:
                    throw new IOException("unknown seed line: " + line);
            }
        }
    }

    private synchronized User addUser(int id, String login, String password, String first, String last) {
        User u = new User(id, login, password, first, last);
        users.put(id, u);
        nextUserId = Math.max(nextUserId, id + 1);
        return u;
    }

    public synchronized User findByLogin(String login) {
        for (User u : users.values()) if (u.login.equalsIgnoreCase(login)) return u;
        return null;
    }

    public synchronized User user(int id) {
        return users.get(id);
    }

    /** Registers a new user (the registration page), who gets the seed's new-user group. Null when the e-mail is taken. */
    public synchronized User register(String email, String password, String first, String last) {
        if (findByLogin(email) != null) return null;
        User u = addUser(nextUserId, email, password, first, last);
        if (newUserGroup != null) {
            Group g = new Group(newUserGroup.id, newUserGroup.name);
            g.members.addAll(newUserGroup.members);
            u.groups.put(g.id, g);
        }
        return u;
    }

    /** The users a user's client should know: the user and all users in the user's groups. */
    public synchronized List<User> knownUsers(User owner) {
        List<User> known = new ArrayList<>();
        known.add(owner);
        for (Group g : owner.groups.values())
            for (int id : g.members) {
                User u = users.get(id);
                if (u != null && !known.contains(u)) known.add(u);
            }
        return known;
    }

    /** Replaces the user's contact list by the one the user's client sent. */
    public synchronized void setGroups(User u, List<Group> groups) {
        u.groups.clear();
        for (Group g : groups) u.groups.put(g.id, g);
    }

    public synchronized List<Channel> channelsOf(User u) {
        List<Channel> list = new ArrayList<>();
        for (Channel c : channels.values()) if (c.followers.contains(u.id)) list.add(c);
        return list;
    }

    /** Keeps what a client sent; the server's id (serId, numId) of the stored message. */
    public synchronized Message store(int from, int to, int type, int date, byte[] body) {
        Message m = new Message(from, nextMessageNum++, from, to, type, date, body);
        messages.add(m);
        return m;
    }

    public synchronized List<Message> messagesFor(int userId) {
        List<Message> list = new ArrayList<>();
        for (Message m : messages) if (m.to == userId) list.add(m);
        return list;
    }

    /** The messages of a type the user sent or received from date since on, oldest first. */
    public synchronized List<Message> messagesOf(int userId, int type, int since) {
        List<Message> list = new ArrayList<>();
        for (Message m : messages)
            if (m.type == type && (m.to == userId || m.from == userId) && m.date >= since) list.add(m);
        return list;
    }

    static int now() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    // ---- lookups (copies, for the HTTP side) ----

    public synchronized List<User> users() {
        return new ArrayList<>(users.values());
    }

    public synchronized List<Channel> channels() {
        return new ArrayList<>(channels.values());
    }

    public synchronized List<Community> communities() {
        return new ArrayList<>(communities.values());
    }

    public synchronized Channel channel(int id) {
        return channels.get(id);
    }

    /** The community (catalog 4) or organisation (catalog 1) with this id; catId -1 for either. */
    public synchronized Community community(int catId, int id) {
        Community c = communities.get(id);
        return c != null && (catId < 0 || c.catId == catId) ? c : null;
    }

    public synchronized Service service(int id) {
        return services.get(id);
    }

    public synchronized List<Service> services() {
        return new ArrayList<>(services.values());
    }

    public synchronized String homepageTitle() {
        return homepageTitle;
    }

    public synchronized List<String[]> homeLinks() {
        return new ArrayList<>(homeLinks);
    }

    void setHttpBase(String base) {
        httpBase = base;
    }

    /** The address of a service's page (its app_url), on the HTTP side. */
    public String appUrl(Service s) {
        return httpBase + "/app?id=" + s.id;
    }

    /** The communities and organisations whose parent is the given one. */
    public synchronized List<Community> childrenOf(int parentId) {
        List<Community> list = new ArrayList<>();
        for (Community c : communities.values()) if (c.parentId == parentId) list.add(c);
        return list;
    }

    /** A user named by an id, "2:id" or a login; null when there is none. */
    public synchronized User findUser(String text) {
        String t = text == null ? "" : text.trim();
        if (t.startsWith("2:")) t = t.substring(2);
        if (t.matches("\\d{1,9}")) return users.get(Integer.parseInt(t));
        return t.isEmpty() ? null : findByLogin(t);
    }

    /** The posts of a channel for a feed page: newest first, older than before, skipping skip of those at before. */
    public synchronized List<Post> postsBefore(Channel c, long before, int skip) {
        List<Post> list = new ArrayList<>();
        int atBefore = 0;
        for (int i = c.posts.size() - 1; i >= 0; i--) {
            Post p = c.posts.get(i);
            if (p.date > before) continue;
            if (p.date == before && atBefore++ < skip) continue;
            list.add(p);
        }
        list.sort((a, b) -> Integer.compare(b.date, a.date));
        return list;
    }

    // ---- what clients change ----

    /** Makes the user a channel's member (who follows it too), a follower only, or neither; false when nothing changed. */
    public synchronized boolean setFollower(Channel c, int userId, boolean member, boolean follow) {
        if (!(setIn(c.members, userId, member) | setIn(c.followers, userId, member || follow))) return false;
        for (Listener l : listeners) l.followerChanged(c, userId);
        return true;
    }

    public void addListener(Listener l) {
        listeners.add(l);
    }

    /** A new post (parent null) or comment of the user in the channel. */
    public synchronized Post addPost(Channel c, int authorId, String subject, String text, boolean important, Post parent) {
        Post p = new Post(authorId, nextMessageNum++, authorId, now(), subject, text, important, parent);
        c.posts.add(p);
        for (Listener l : listeners) l.posted(c, p);
        return p;
    }

    /** The channel whose name this is, null when there is none. */
    public synchronized Channel channelNamed(String name) {
        for (Channel c : channels.values()) if (c.name.equals(name)) return c;
        return null;
    }

    /** The channel holding the post serId:numId (serId 0: any author), null when there is none. */
    public synchronized Channel channelOfPost(int serId, int numId) {
        for (Channel c : channels.values())
            for (Post p : c.posts) if (p.numId == numId && (serId == 0 || p.serId == serId)) return c;
        return null;
    }

    public synchronized Post post(Channel c, int numId) {
        for (Post p : c.posts) if (p.numId == numId) return p;
        return null;
    }

    public synchronized int repliesCount(Channel c, Post post) {
        int n = 0;
        for (Post p : c.posts) if (p.parent == post) n++;
        return n;
    }

    /**
     * The forum history a client asks for: the channel's last count posts dated up to date (0: any), newest first,
     * or with since all those dated after it.
     */
    public synchronized List<Post> history(Channel c, int date, int count, boolean since) {
        List<Post> list = new ArrayList<>();
        for (int i = c.posts.size() - 1; i >= 0; i--) {
            Post p = c.posts.get(i);
            if (since ? p.date > date : date <= 0 || p.date <= date) list.add(p);
        }
        list.sort((a, b) -> Integer.compare(b.date, a.date));
        return since || list.size() <= count ? list : list.subList(0, Math.max(0, count));
    }

    /** Adds the user to (or removes from) a community's members; an invitation is used up by joining. */
    public synchronized boolean setMember(Community c, int userId, boolean member) {
        if (member) c.invited.remove(Integer.valueOf(userId));
        return linked(setIn(c.members, userId, member), userId, c.id, c.catId, member);
    }

    public synchronized boolean setServiceUser(Service s, int userId, boolean added) {
        return linked(setIn(s.users, userId, added), userId, s.id, 4, added);
    }

    /** Told when a user's link with an element changes (a membership): the TCP side sends it to the user's client. */
    public interface LinkListener {
        void linkChanged(int userId, int elId, int catId, boolean linked);
    }

    private volatile LinkListener linkListener;

    public void setLinkListener(LinkListener listener) {
        linkListener = listener;
    }

    private boolean linked(boolean changed, int userId, int elId, int catId, boolean linked) {
        LinkListener l = linkListener;
        if (changed && l != null) l.linkChanged(userId, elId, catId, linked);
        return changed;
    }

    private static boolean setIn(List<Integer> list, int id, boolean in) {
        if (in == list.contains(id)) return false;
        if (in) list.add(id);
        else list.remove(Integer.valueOf(id));
        return true;
    }

    /** Invites the user to the community; false when the user is a member or invited already. */
    public synchronized boolean invite(Community c, int userId) {
        if (c.members.contains(userId) || c.invited.contains(userId)) return false;
        c.invited.add(userId);
        return true;
    }

    /** A new community (catalog 4) or organisation (catalog 1) of its owner, its first member. */
    public synchronized Community createCommunity(int catId, int ownerId, String title, String description, int parentId,
            boolean closed) {
        int id = nextCommunityId++;
        Community c = new Community(catId, id, "community" + id, title, description, ownerId, parentId, closed);
        communities.put(id, c);
        linked(setIn(c.members, ownerId, true), ownerId, c.id, catId, true);
        return c;
    }

    /** A new channel of its creator, its first follower. */
    public synchronized Channel createChannel(int ownerId, String name) {
        Channel c = new Channel(nextChannelId++, name);
        channels.put(c.id, c);
        c.members.add(ownerId);
        linked(setIn(c.followers, ownerId, true), ownerId, c.id, 9, true);
        return c;
    }

    public synchronized Community communityByUniqueName(String name) {
        for (Community c : communities.values()) if (c.uniqueName.equalsIgnoreCase(name)) return c;
        return null;
    }

    /** Gives the community a new unique name; null when done, else the error as the portal words it. */
    public synchronized String rename(Community c, String name) {
        if (name.length() < 3) return "The unique name is too short";
        if (name.length() > 32) return "The unique name is too long";
        if (!name.matches("[A-Za-z0-9_.-]+")) return "Invalid unique name";
        if (name.matches("\\d+")) return "The unique name is not available";
        Community other = communityByUniqueName(name);
        if (other != null && other != c) return "The unique name is already in use";
        c.uniqueName = name;
        return null;
    }

    /** Keeps an uploaded file. */
    public synchronized Upload keep(int ownerId, String name, String type, byte[] data) {
        Upload u = new Upload(nextUploadId++, ownerId, name, type, data);
        uploads.put(u.id, u);
        return u;
    }

    public synchronized Upload upload(int id) {
        return uploads.get(id);
    }

    /** The user's notifications changed at or after the time (unix seconds). */
    public synchronized List<Notification> notificationsOf(int userId, int since) {
        List<Notification> list = new ArrayList<>();
        for (Notification n : notifications) if (n.userId == userId && n.changed >= since) list.add(n);
        return list;
    }

    /**
     * Records the user's answer (a status code) to one of the user's notifications; accepting an invitation makes
     * the user a member of its community; sessionId: the user's session that answered (0: none). False when the user
     * has no such notification.
     */
    public synchronized boolean answerNotification(int userId, int id, int status, int sessionId) {
        for (Notification n : notifications) {
            if (n.userId != userId || n.id != id) continue;
            n.status = status;
            n.changed = now();
            if (status == 2 && n.communityId > 0) setMember(communities.get(n.communityId), userId, true);
            if (notificationChanged != null) notificationChanged.accept(n, sessionId);
            return true;
        }
        return false;
    }

    /** Registers a device's push token in place of its last one; an empty token takes the last one back. */
    public synchronized void setPushToken(int userId, String token, String lastToken) {
        List<String> list = pushTokens.computeIfAbsent(userId, k -> new ArrayList<>());
        list.remove(lastToken);
        if (!token.isEmpty() && !list.contains(token)) list.add(token);
    }

    public synchronized List<String> pushTokensOf(int userId) {
        return new ArrayList<>(pushTokens.getOrDefault(userId, new ArrayList<>()));
    }

    /** Keeps a user's complaint about an element (minitel "cat:id") or one of its messages. */
    public synchronized boolean complain(int userId, String minitel, String message, String text) {
        return complaints.add(new String[]{String.valueOf(userId), minitel, message, text});
    }

    /** The user's auth token for the portal's pages, issued when the user has none yet. */
    public synchronized String authToken(int userId) {
        for (Map.Entry<String, Integer> e : authTokens.entrySet()) if (e.getValue() == userId) return e.getKey();
        String token = java.util.UUID.randomUUID().toString().replace("-", "");
        authTokens.put(token, userId);
        return token;
    }

    /** The user an auth token was issued to; null for none. */
    public synchronized User userOfAuthToken(String token) {
        Integer id = token == null ? null : authTokens.get(token);
        return id == null ? null : users.get(id);
    }

    /** The TCP side tells when a user's session starts and ends. */
    public synchronized void setOnline(int userId, boolean isOnline) {
        if (isOnline) online.add(userId);
        else online.remove(userId);
    }

    public synchronized boolean isOnline(int userId) {
        return online.contains(userId);
    }

    // ---- marks and notes (what clients send: their marks, notes and note colours) ----

    /** A user's mark as the client last sent it: its key serId:numId, fields, and the record itself (body). */
    public static class Mark {
        public final int owner;
        public final int serId;
        public final int numId;
        public final int date;
        public final boolean deleted;
        public final int flag;
        public final int remind;
        public final String text;
        public final byte[] body;

        Mark(int owner, int serId, int numId, int date, boolean deleted, int flag, int remind, String text, byte[] body) {
            this.owner = owner;
            this.serId = serId;
            this.numId = numId;
            this.date = date;
            this.deleted = deleted;
            this.flag = flag;
            this.remind = remind;
            this.text = text;
            this.body = body;
        }
    }

    /** A desk of a user's notes (catalog -11; 0 is the user's default desk). */
    public static class Desk {
        public final int owner;
        public final int id;
        public final String name;

        Desk(int owner, int id, String name) {
            this.owner = owner;
            this.id = id;
            this.name = name;
        }
    }

    /** A user's note (catalog -10) on a desk: colour, name, text, content type, last change (unix seconds). */
    public static class Note {
        public final int owner;
        public final int id;
        public final int deskId;
        public final String color;
        public final String name;
        public final String text;
        public final int contentType;
        public final int date = now();
        public final boolean deleted;

        Note(int owner, int id, int deskId, String color, String name, String text, int contentType, boolean deleted) {
            this.owner = owner;
            this.id = id;
            this.deskId = deskId;
            this.color = color;
            this.name = name;
            this.text = text;
            this.contentType = contentType;
            this.deleted = deleted;
        }
    }

    private final Map<String, Mark> marks = new LinkedHashMap<>();
    private final List<Desk> desks = new ArrayList<>();
    private final Map<String, Note> notes = new LinkedHashMap<>();

    /** The rows of the users' parameter tables (online objects 15/sub: InlineCalendar's), by owner, table and "IDS". */
    private final Map<String, JSONObject> params = new LinkedHashMap<>();

    /** Keeps the rows of a parameter table a client sent, dated now, in place of those with their ids. */
    public synchronized void putParams(int owner, int mType, JSONArray rows) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i).put("date", now());
            params.put(owner + ":" + mType + ":" + row.optString("IDS"), row);
        }
    }

    /** The user's rows of a parameter table kept after since (unix seconds). */
    public synchronized JSONArray paramsOf(int owner, int mType, int since) {
        JSONArray rows = new JSONArray();
        for (Map.Entry<String, JSONObject> e : params.entrySet())
            if (e.getKey().startsWith(owner + ":" + mType + ":") && e.getValue().optInt("date") > since) rows.put(e.getValue());
        return rows;
    }

    /** Keeps a mark a client sent, in place of the one with its key. */
    public synchronized void putMark(Mark m) {
        marks.put(m.owner + ":" + m.serId + ":" + m.numId, m);
    }

    /** The user's marks (deleted ones too) changed at or after since (unix seconds). */
    public synchronized List<Mark> marksOf(int owner, int since) {
        List<Mark> list = new ArrayList<>();
        for (Mark m : marks.values()) if (m.owner == owner && m.date >= since) list.add(m);
        return list;
    }

    public synchronized List<Desk> desksOf(int owner) {
        List<Desk> list = new ArrayList<>();
        for (Desk d : desks) if (d.owner == owner) list.add(d);
        return list;
    }

    /** The user's notes (deleted ones too when withDeleted). */
    public synchronized List<Note> notesOf(int owner, boolean withDeleted) {
        List<Note> list = new ArrayList<>();
        for (Note n : notes.values()) if (n.owner == owner && (withDeleted || !n.deleted)) list.add(n);
        return list;
    }

    public synchronized Note note(int owner, int id) {
        return notes.get(owner + ":" + id);
    }

    /** Writes (or deletes) a note; a note written anew keeps its desk, a new one goes to the default desk given. */
    public synchronized Note writeNote(int owner, int id, int deskId, String color, String name, String text,
            int contentType, boolean deleted) {
        Note old = notes.get(owner + ":" + id);
        Note n = new Note(owner, id, old != null ? old.deskId : deskId, color, name, text, contentType, deleted);
        notes.put(owner + ":" + id, n);
        return n;
    }
}
