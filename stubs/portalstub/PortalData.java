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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Users, their contact groups, channels with their posts, and the personal messages sent through the stand-in. */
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

        User(int id, String login, String password, String firstName, String lastName) {
            this.id = id;
            this.login = login;
            this.password = password;
            this.firstName = firstName;
            this.lastName = lastName;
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

        Group(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** A channel (catalog 9 element) and the users who follow it. */
    public static class Channel {
        public final int id;
        public final String name;
        public final List<Integer> followers = new ArrayList<>();

        Channel(int id, String name) {
            this.id = id;
            this.name = name;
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

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<Integer, Channel> channels = new LinkedHashMap<>();
    private final List<Message> messages = new ArrayList<>();
    /** The contact group a newly registered user gets (seed line "newuser-group|id|name|member,..."). */
    private Group newUserGroup;
    private int nextUserId = 2000;
    private int nextMessageNum = 1;

    /** The seed shipped with the stand-in. */
    public static PortalData seed() throws IOException {
        PortalData data = new PortalData();
        try (InputStream in = PortalData.class.getResourceAsStream("/portalstub/seed.txt")) {
            if (in == null) throw new IOException("portalstub/seed.txt is not on the classpath");
            data.load(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
        }
        return data;
    }

    /** Lines "user|id|login|password|first|last", "group|owner|id|name|member,member", "channel|id|name|follower,..". */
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
                    channels.put(c.id, c);
                    break;
                }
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
}
