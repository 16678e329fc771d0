/*
 * Stand-in launcher (see README): not the portal's files server. It starts Debian's lighttpd with mod_webdav on
 * 127.0.0.1, on a port chosen at run time, with a generated config: Basic auth from the seed's users (a user's own
 * folder is only the user's, a folder two users share only theirs) and a temporary root holding the folders the
 * app's RootPaths and OtherUserPublicFilesFragment name (users/<id>, users/<min>c/<max>, departments/<id>, files).
 */
package portalstub;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Stream;

/** lighttpd serving the WebDAV files storage, and the TALVOVAN_SETTINGS tags that point the app at it. */
public class WebDavServer {

    private final Path dir;
    private final Path root;
    private final int port;
    private final Process process;

    public WebDavServer(PortalData data) throws Exception {
        dir = Files.createTempDirectory("portal-webdav");
        root = Files.createDirectories(dir.resolve("root"));
        StringBuilder users = new StringBuilder();
        // the rules of auth.require: a user's own folder, the folder of two users; the rest is every user's
        Set<String> access = new LinkedHashSet<>();
        for (PortalData.User u : data.users()) {
            users.append(u.login).append(':').append(u.password).append('\n');
            Files.createDirectories(root.resolve("users/" + u.id));
            access.add(require("/users/" + u.id + "/", "user=" + u.login));
            for (PortalData.User k : data.knownUsers(u)) {
                if (k.id == u.id) continue;
                PortalData.User a = u.id < k.id ? u : k, b = u.id < k.id ? k : u;
                Files.createDirectories(root.resolve("users/" + a.id + "c/" + b.id));
                access.add(require("/users/" + a.id + "c/" + b.id + "/", "user=" + a.login + "|user=" + b.login));
            }
        }
        for (PortalData.Community c : data.communities()) Files.createDirectories(root.resolve("departments/" + c.id));
        Files.createDirectories(root.resolve("files"));
        Files.write(dir.resolve("users.txt"), users.toString().getBytes(StandardCharsets.UTF_8));
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        String conf = "server.modules = (\"mod_auth\", \"mod_authn_file\", \"mod_webdav\")\n"
                + "server.document-root = \"" + root + "\"\n"
                + "server.bind = \"127.0.0.1\"\n"
                + "server.port = " + port + "\n"
                + "server.errorlog = \"" + dir.resolve("error.log") + "\"\n"
                + "webdav.activate = \"enable\"\n"
                + "auth.backend = \"plain\"\n"
                + "auth.backend.plain.userfile = \"" + dir.resolve("users.txt") + "\"\n"
                + "auth.require = (" + String.join("", access) + require("/", "valid-user") + ")\n";
        Files.write(dir.resolve("lighttpd.conf"), conf.getBytes(StandardCharsets.UTF_8));
        process = new ProcessBuilder("/usr/sbin/lighttpd", "-D", "-f", dir.resolve("lighttpd.conf").toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("lighttpd.out").toFile()).start();
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
                break;
            } catch (IOException e) {
                if (!process.isAlive() || System.currentTimeMillis() > end) {
                    String log = new String(Files.readAllBytes(dir.resolve("lighttpd.out")), StandardCharsets.UTF_8);
                    stop();
                    throw new IOException("lighttpd did not start on port " + port + ": " + log, e);
                }
                Thread.sleep(50);
            }
        }
    }

    // one rule of auth.require (the first rule whose path prefixes the request's is used)
    private static String require(String path, String who) {
        return "\"" + path + "\" => (\"method\" => \"basic\", \"realm\" => \"Talvovan files\", \"require\" => \"" + who + "\"),\n";
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + port + "/";
    }

    /** The folder the storage serves (its files as the server holds them). */
    public File getRoot() {
        return root.toFile();
    }

    /**
     * The storage as RootPaths reads it from TALVOVAN_SETTINGS: its WebDAV URL, the public path links are written
     * with (the Windows WebDAV form of the same share) and the folder names.
     */
    public String settingsTags() {
        return "<WEBDAV_STORAGES><storage><url>" + getBaseUrl() + "</url><public_path>\\\\127.0.0.1@" + port
                + "\\DavWWWRoot\\</public_path></storage></WEBDAV_STORAGES>"
                + "<WEBDAV_USERS_FOLDER>users</WEBDAV_USERS_FOLDER><WEBDAV_DEPARTMENTS_FOLDER>departments</WEBDAV_DEPARTMENTS_FOLDER>"
                + "<WEBDAV_FILES_FOLDER>files</WEBDAV_FILES_FOLDER>";
    }

    public void stop() {
        process.destroy();
        try {
            process.waitFor();
            try (Stream<Path> all = Files.walk(dir)) {
                all.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        } catch (Exception ignored) {
        }
    }
}
