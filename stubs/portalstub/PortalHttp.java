/*
 * Stand-in for the portal's servers (see README): the HTTP side, on 127.0.0.1 with a port chosen at run time.
 * It serves the registration page and the endpoints the app's jobs call, answering them from PortalData; the app
 * reaches it through its REALTY_URLS settings (settingsTags()).
 */
package portalstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** The HTTP side of the stand-in. */
public class PortalHttp {

    /** One endpoint; what it throws is answered with 500. */
    private interface Endpoint {
        void handle(HttpExchange ex) throws IOException;
    }

    /** A part of a multipart/form-data body. */
    static final class Part {
        final String filename;
        final String type;
        final byte[] data;

        Part(String filename, String type, byte[] data) {
            this.filename = filename;
            this.type = type;
            this.data = data;
        }

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** The user's placeholders, filled by AppLog.resolveUrl: the stand-in takes user_id as the caller. */
    private static final String WHO = "user_id=__USER_ID__&session_id=__SESSION_ID__";
    private static final Pattern NOTIFICATION = Pattern.compile("\"(\\w+)\"\\s*:\\s*(-?\\d+)");

    private final PortalData data;
    private final HttpServer server;
    /** The addresses the app reaches only over https (ServerUrls.getLogsUrl makes its address https). */
    private final HttpsServer secure;
    private final SSLContext tls;

    public PortalHttp(PortalData data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serve("/registration", this::registrationPage);
        serve("/register", this::register);
        serve("/catalog-structure", this::catalogStructure);
        serve("/basic-info", this::basicInfo);
        serve("/element-info", this::elementInfo);
        serve("/user/status", this::onlineStatuses);
        serve("/wall/post", this::postMessage);
        serve("/wall/comment", this::postComment);
        serve("/util/get.faces", this::faces);
        serve("/mitigate", this::changeNotificationState);
        serve("/upload", this::sendFiles);
        serve("/files/", this::file);
        serve("/solrsearch", this::solrSearch);
        serve("/get-feed", this::feedMessages);
        serve("/can-view", this::checkViewRights);
        serve("/join", this::joinEntity);
        serve("/follow", this::subscribe);
        serve("/add-app", this::addApp);
        serve("/org/add", this::createCommunity);
        serve("/org/set-unique-name", this::changeName);
        serve("/org/invite", this::inviteUsers);
        serve("/catalog-info", this::catalogInfo);
        serve("/elinfo", this::resolveIdentifier);
        serve("/complain", this::complain);
        serve("/app", this::appPage);
        serve("/channel/new", this::newChannelPage);
        serve("/channel/create", this::createChannel);
        serve("/token", this::pushToken);
        server.start();
        data.setHttpBase(getBaseUrl());
        tls = selfSignedTls();
        secure = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(tls));
        serve(secure, "/logs", this::keepReport);
        secure.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The REALTY_URLS tags that point the app's HTTP requests at this server. */
    public String settingsTags() {
        String b = getBaseUrl();
        return tag("url_for_web_registration", b + "/registration")
                + tag("talvovan_url_for_get_catalog_structure", b + "/catalog-structure?minitel=__MINITEL__")
                + tag("talvovan_url_for_get_catalog_minitel_info", b + "/basic-info?minitels=__MINITELS_TO_GET__")
                + tag("talvovan_url_for_get_element_info", b + "/element-info?minitels=__MINITELS__")
                + tag("url_for_communications_online_statuses", b + "/user/status?user_guid=__USER_STATUS_GUID__")
                + tag("talvovan_url_for_change_notification_state", b + "/mitigate?" + WHO)
                + tag("url_for_send_files", b + "/upload?" + WHO)
                + tag("solrsearch", b + "/solrsearch")
                + tag("talvovan_url_for_get_feed_messages", b + "/get-feed?feed=__FEED_MINITEL__")
                + tag("talvovan_url_for_check_view_rights_for_feed", b + "/can-view?channel=__CHANNEL_MINITEL__&" + WHO)
                + tag("join_talvovan_entity_url", b + "/join?minitel=__MINITEL__&join=__JOIN_VALUE__&subscribe=__SUBSCRIBE_VALUE__&" + WHO)
                + tag("talvovan_subscribe_community", b + "/follow?subject_id=__SUBJECT_ID__&type=__TYPE__&follow=__FOLLOW_VALUE__&" + WHO)
                + tag("talvovan_add_app", b + "/add-app?subject_id=__SUBJECT_ID__&follow=__FOLLOW_VALUE__&" + WHO)
                + tag("talvovan_create_community", b + "/org/add?" + WHO)
                + tag("talvovan_change_community_unique_name", b + "/org/set-unique-name?" + WHO + "&for=__COMMUNITY_ID__&name=__NAME__")
                + tag("talvovan_invite_users_to_community", b + "/org/invite?" + WHO)
                + tag("talvovan_url_for_get_catalog_info", b + "/catalog-info?minitel=__MINITEL__")
                + tag("talvovan_identifier_resolve", b + "/elinfo?" + WHO)
                + tag("complain_url", b + "/complain?" + WHO)
                + tag("logs_url", "https://127.0.0.1:" + secure.getAddress().getPort() + "/logs")
                + tag("talvovan_url_for_create_new_channel", b + "/channel/new?" + WHO)
                + tag("token", b + "/token?user_id=%d&session_id=%d")
                + tag("talvovan_url_for_talvovan_forum_message_post", b + "/wall/post?" + WHO)
                + tag("talvovan_url_for_talvovan_forum_comment_post", b + "/wall/comment?" + WHO)
                + tag("url_for_get_subjects_for_post_material", b + "/util/get.faces?user_guid=__USER_ID__");
    }

    /**
     * The TALVOVAN_SETTINGS tags of the seed's home page: HOMEPAGE_JSON as HomepageConfig.applyJson reads it (a
     * link's address that is a path is on this server); empty when the seed has none.
     */
    public String homepageTags() {
        if (data.homepageTitle().isEmpty()) return "";
        StringBuilder links = new StringBuilder();
        for (String[] l : data.homeLinks()) {
            links.append(links.length() > 0 ? "," : "").append('{').append(field("name", l[0])).append(',')
                    .append(field("href", l[1].startsWith("/") ? getBaseUrl() + l[1] : l[1]))
                    .append(",\"open_in_app\":").append(intOf(l[2], 0)).append('}');
        }
        return "<HOMEPAGE_JSON>{\"enabled\":true,\"use_homepage\":true,\"homepage_type\":\"links\","
                + field("homepage_title", data.homepageTitle()) + ",\"homepage_links\":[" + links + "]}</HOMEPAGE_JSON>";
    }

    private static String tag(String key, String url) {
        return "<" + key + ">" + url + "</" + key + ">";
    }

    /**
     * The TLS context of the https side: its own certificate for 127.0.0.1, made by the JDK's keytool at start. A
     * host that trusts the stand-in (the start command, the tests) takes its socket factory as the default one.
     */
    public SSLContext getTls() {
        return tls;
    }

    private static SSLContext selfSignedTls() throws IOException {
        File store = File.createTempFile("portalstub", ".p12");
        try {
            store.delete();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "portalstub", "-alias", "portal",
                    "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2")
                    .redirectErrorStream(true).start();
            readBytes(keytool.getInputStream());
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, "portalstub".toCharArray());
            }
            KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            km.init(keys, "portalstub".toCharArray());
            TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tm.init(keys);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(km.getKeyManagers(), tm.getTrustManagers(), null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            store.delete();
        }
    }

    public void stop() {
        secure.stop(0);
        server.stop(0);
    }

    /** Registers an endpoint; it runs holding the data's lock, so that it reads one state of it. */
    private void serve(String path, Endpoint endpoint) {
        serve(server, path, endpoint);
    }

    private void serve(HttpServer server, String path, Endpoint endpoint) {
        server.createContext(path, ex -> {
            try {
                synchronized (data) {
                    endpoint.handle(ex);
                }
            } catch (IOException | RuntimeException e) {
                try {
                    reply(ex, 500, "text/plain; charset=utf-8", String.valueOf(e));
                } catch (IOException | RuntimeException ignored) {
                    // the answer had begun
                }
            } finally {
                ex.close();
            }
        });
    }

    /** The page the app opens for registration: its script posts the form and hands the answer to the app. */
    private void registrationPage(HttpExchange ex) throws IOException {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Регистрация</title></head><body>"
                + "<form id=\"f\"><input name=\"email\" type=\"email\" placeholder=\"E-mail\">"
                + "<input name=\"password\" type=\"password\" placeholder=\"Пароль\">"
                + "<input name=\"first\" placeholder=\"Имя\"><input name=\"last\" placeholder=\"Фамилия\">"
                + "<button>Зарегистрироваться</button></form><script>"
                + "document.getElementById('f').onsubmit=function(e){e.preventDefault();"
                + "fetch('/register',{method:'POST',body:new URLSearchParams(new FormData(this))})"
                + ".then(function(r){return r.text();}).then(function(t){"
                + "if(window.TalvovanApp)TalvovanApp.postMessage(t);else document.body.textContent=t;});};"
                + "</script></body></html>";
        reply(ex, 200, "text/html; charset=utf-8", page);
    }

    /** POST email, password, first, last: the registration's JSON answer, as WebRegisterUserActivity reads it. */
    private void register(HttpExchange ex) throws IOException {
        Map<String, String> form = parseForm(readBody(ex.getRequestBody()));
        String email = form.getOrDefault("email", "").trim();
        String password = form.getOrDefault("password", "");
        String json;
        if (email.isEmpty() || !email.contains("@") || password.isEmpty()) {
            json = "{\"error_code\":1,\"error_text\":\"Укажите e-mail и пароль\"}";
        } else if (data.register(email, password, form.getOrDefault("first", ""), form.getOrDefault("last", "")) == null) {
            json = "{\"error_code\":2,\"error_text\":\"Этот e-mail уже зарегистрирован\"}";
        } else {
            json = "{\"error_code\":0,\"error_text\":\"\",\"data\":{\"email\":\"" + escape(email) + "\",\"pwd\":\""
                    + escape(password) + "\"}}";
        }
        reply(ex, 200, "application/json; charset=utf-8", json);
    }

    // ---- catalog ----

    /**
     * GET ?minitel=1:id (UserCatalog.StructureTask): the organisation's members (root), its communities
     * (departments) and its organisations (branches), each with its members.
     */
    private void catalogStructure(HttpExchange ex) throws IOException {
        int[] key = minitel(query(ex).get("minitel"));
        PortalData.Community org = key == null || key[0] != 1 ? null : data.community(1, key[1]);
        if (org == null) {
            json(ex, "{\"result\":\"organization not found\"}");
            return;
        }
        StringBuilder sb = new StringBuilder("{\"result\":\"ok\",\"root\":");
        userIds(sb, org.members);
        sb.append(",\"fired\":[],\"departments\":{");
        childMembers(sb, org.id, 4);
        sb.append("},\"branches\":{");
        childMembers(sb, org.id, 1);
        json(ex, sb.append("},\"groups\":{}}"));
    }

    private void childMembers(StringBuilder sb, int parentId, int catId) {
        int n = 0;
        for (PortalData.Community c : data.childrenOf(parentId)) {
            if (c.catId != catId) continue;
            if (n++ > 0) sb.append(',');
            sb.append(q(c.minitel())).append(':');
            userIds(sb, c.members);
        }
    }

    private static void userIds(StringBuilder sb, List<Integer> ids) {
        sb.append('[');
        for (int i = 0; i < ids.size(); i++) sb.append(i > 0 ? "," : "").append(q("2:" + ids.get(i)));
        sb.append(']');
    }

    /** GET ?minitels=a,b (UserCatalog.MinitelInfoTask): the names, unique name and photo of each known element. */
    private void basicInfo(HttpExchange ex) throws IOException {
        StringBuilder sb = new StringBuilder("{\"result\":\"ok\",\"infos\":{");
        int n = 0;
        for (String id : split(query(ex).get("minitels"))) {
            String fields = elementFields(id);
            if (fields == null) continue;
            if (n++ > 0) sb.append(',');
            sb.append(q(id)).append(":{").append(fields).append('}');
        }
        json(ex, sb.append("}}"));
    }

    /**
     * GET ?minitels=a,b (ElementInfoCache.FetchInfoTask): each known element's content, names and date added;
     * the result tells when some of them are not (any more) there.
     */
    private void elementInfo(HttpExchange ex) throws IOException {
        StringBuilder infos = new StringBuilder();
        boolean missing = false;
        for (String id : split(query(ex).get("minitels"))) {
            String fields = elementFields(id);
            if (fields == null) {
                missing = true;
                continue;
            }
            if (infos.length() > 0) infos.append(',');
            infos.append(q(id)).append(":{").append(fields).append('}');
        }
        json(ex, "{\"result\":" + q(missing ? "deleted or hidden item found" : "ok") + ",\"infos\":{" + infos + "}}");
    }

    /** GET &talvovan_uniqname=name (ElementRequestTask, a link "@name"): the id of the element of that unique name. */
    private void resolveIdentifier(HttpExchange ex) throws IOException {
        PortalData.Community c = data.communityByUniqueName(query(ex).getOrDefault("talvovan_uniqname", ""));
        json(ex, c == null ? "{\"status\":\"false\",\"error\":\"element not found\"}"
                : "{\"status\":\"true\"," + field("talvovan_id", c.minitel()) + "}");
    }

    /** What the portal says about an element (a user, channel, community or organisation), as JSON fields; null if unknown. */
    private String elementFields(String minitel) {
        int[] k = minitel(minitel);
        if (k == null) return null;
        if (k[0] == 2) {
            PortalData.User u = data.user(k[1]);
            if (u == null) return null;
            // the names go as name_0/name_1; the app puts them back into the content as <name0>/<name1>
            return field("name", u.fullName()) + "," + field("name_0", u.firstName) + "," + field("name_1", u.lastName)
                    + "," + field("el_content", "") + "," + field("el_dateadd", date(u.created));
        }
        if (k[0] == 9) {
            PortalData.Channel c = data.channel(k[1]);
            if (c == null) return null;
            return field("name", c.name) + "," + field("name_0", c.name) + "," + field("el_content", "")
                    + "," + field("el_dateadd", date(c.created));
        }
        PortalData.Community c = k[0] == 1 || k[0] == 4 ? data.community(k[0], k[1]) : null;
        if (c == null) return null;
        String photo = photoUrl(c);
        StringBuilder content = new StringBuilder("<unique_name>" + c.uniqueName + "</unique_name>");
        if (!c.description.isEmpty()) content.append("<description>").append(c.description).append("</description>");
        PortalData.Community parent = c.parentId > 0 ? data.community(-1, c.parentId) : null;
        if (parent != null) content.append("<talvovan_parent_group>").append(parent.minitel()).append("</talvovan_parent_group>");
        if (!photo.isEmpty()) content.append("<photo_url>").append(photo).append("</photo_url>");
        return field("name", c.title) + "," + field("name_0", c.title) + "," + field("unique_name", c.uniqueName)
                + (photo.isEmpty() ? "" : "," + field("photo_url", photo)) + "," + field("el_content", content.toString())
                + "," + field("el_dateadd", date(c.created));
    }

    /**
     * GET ?minitel=cat:id (InfoFragment, the catalog info): the items of an element's information tab, each a
     * caption and a value (ElementInfoCache.parseInfoSets); no items for an element the stand-in does not know.
     */
    private void catalogInfo(HttpExchange ex) throws IOException {
        int[] k = minitel(query(ex).get("minitel"));
        List<String> items = new ArrayList<>();
        PortalData.User u = k != null && k[0] == 2 ? data.user(k[1]) : null;
        PortalData.Channel ch = k != null && k[0] == 9 ? data.channel(k[1]) : null;
        PortalData.Community c = k != null && (k[0] == 1 || k[0] == 4) ? data.community(k[0], k[1]) : null;
        PortalData.Service s = k != null && u == null && ch == null && c == null ? data.service(k[1]) : null;
        if (u != null) {
            infoItem(items, "Имя", u.fullName());
            infoItem(items, "E-mail", u.login);
        } else if (ch != null) {
            infoItem(items, "Канал", ch.name);
            infoItem(items, "Подписчики", String.valueOf(ch.followers.size()));
        } else if (c != null) {
            infoItem(items, c.catId == 1 ? "Организация" : "Сообщество", c.title);
            infoItem(items, "Адрес", c.uniqueName);
            if (!c.description.isEmpty()) infoItem(items, "Описание", c.description);
            infoItem(items, "Участники", String.valueOf(c.members.size()));
        } else if (s != null) {
            infoItem(items, "Сервис", s.name);
            infoItem(items, "Пользователи", String.valueOf(s.users.size()));
        }
        json(ex, "{\"infoItems\":[" + String.join(",", items) + "]}");
    }

    private static void infoItem(List<String> items, String caption, String value) {
        items.add("{\"customId\":" + items.size() + ",\"infoValues\":{" + field("item_caption_tag", caption) + ","
                + field("item_value_tag", value) + "}}");
    }

    private String photoUrl(PortalData.Community c) {
        PortalData.Upload up = c.photoId > 0 ? data.upload(c.photoId) : null;
        return up == null ? "" : fileUrl(up);
    }

    // ---- users' state ----

    /**
     * GET ?user_guid=id (CommunicationStatus.StatusFetchTask): the user's communications; the stand-in knows the
     * e-mail (the login), online while the user has a session with the portal.
     */
    private void onlineStatuses(HttpExchange ex) throws IOException {
        PortalData.User u = data.user(intOf(query(ex).get("user_guid"), 0));
        if (u == null) {
            json(ex, "{\"error\":\"user not found\"}");
            return;
        }
        json(ex, "{\"status\":{\"fields\":{\"email\":{" + field("value", u.login) + ",\"is_online\":"
                + data.isOnline(u.id) + "}}}}");
    }

    /**
     * POST multipart "notifications" = {"id":status,...} (NotificationUploader): records the user's answers (status
     * 2 accept, 3 decline, -42 ignore, 1 read); {"status":true}, or false with the errors.
     */
    private void changeNotificationState(HttpExchange ex) throws IOException {
        PortalData.User u = caller(ex);
        Part p = multipart(ex).get("notifications");
        StringBuilder errors = new StringBuilder();
        if (u == null) {
            errors.append(field("user", "invalid user"));
        } else if (p == null) {
            errors.append(field("notifications", "no notifications"));
        } else {
            Matcher m = NOTIFICATION.matcher(p.text());
            int n = 0;
            while (m.find()) {
                n++;
                String id = m.group(1);
                int status = Integer.parseInt(m.group(2));
                if (status != 1 && status != 2 && status != 3 && status != -42) {
                    errors.append(errors.length() > 0 ? "," : "").append(field(id, "unknown status"));
                } else if (!id.matches("\\d{1,9}") || !data.answerNotification(u.id, Integer.parseInt(id), status,
                        intOf(query(ex).get("session_id"), 0))) {
                    errors.append(errors.length() > 0 ? "," : "").append(field(id, "unknown notification"));
                }
            }
            if (n == 0) errors.append(field("notifications", "no notifications"));
        }
        json(ex, errors.length() == 0 ? "{\"status\":true}" : "{\"status\":false,\"errors\":{" + errors + "}}");
    }

    /**
     * POST multipart action=register|unregister, token, last_token (ServerRequestTokenWorker): the device's push token
     * in place of its last one, or the last one taken back; {"status":true}, or false with the error.
     */
    private void pushToken(HttpExchange ex) throws IOException {
        PortalData.User u = caller(ex);
        Map<String, Part> form = multipart(ex);
        String action = form.containsKey("action") ? form.get("action").text() : "";
        String token = form.containsKey("token") ? form.get("token").text() : "";
        String last = form.containsKey("last_token") ? form.get("last_token").text() : "";
        boolean register = action.equals("register");
        String error = u == null ? "invalid user" : register && token.isEmpty() ? "no token"
                : !register && !action.equals("unregister") ? "unknown action" : null;
        if (error == null) data.setPushToken(u.id, register ? token : "", last);
        // a registration also gives the user's auth token for the portal's pages (ServerRequestTokenWorker keeps it)
        String auth = register && u != null ? "," + field("auth_token", data.authToken(u.id)) : "";
        json(ex, error == null ? "{\"status\":true" + auth + "}" : "{\"status\":false," + field("error", error) + "}");
    }

    // ---- files ----

    /** POST multipart "file0" (AttachJob, StartPageEditor): keeps the file; its URL as files[0].full, status 0. */
    private void sendFiles(HttpExchange ex) throws IOException {
        PortalData.User u = caller(ex);
        Part f = multipart(ex).get("file0");
        if (u == null) {
            json(ex, "{\"status\":1,\"error\":\"invalid user\"}");
        } else if (f == null || f.data.length == 0) {
            json(ex, "{\"status\":2,\"error\":\"no file\"}");
        } else {
            PortalData.Upload up = data.keep(u.id, name(f), typeOf(f), f.data);
            json(ex, "{\"status\":0,\"files\":[{" + field("name", up.name) + "," + field("full", fileUrl(up)) + "}]}");
        }
    }

    /** POST multipart (Log2.sendReport): the header, type and report as one text, and each log file, kept as uploads. */
    private void keepReport(HttpExchange ex) throws IOException {
        Map<String, Part> form = multipart(ex);
        int userId = intOf(text(form, "user_id"), 0);
        String report = text(form, "header") + "\n" + text(form, "type") + "\n" + text(form, "report");
        data.keep(userId, "report", "text/plain; charset=utf-8", report.getBytes(StandardCharsets.UTF_8));
        for (Part f : form.values()) if (f.filename != null) data.keep(userId, name(f), typeOf(f), f.data);
        reply(ex, 200, "text/plain; charset=utf-8", "ok");
    }

    /** GET /files/id/name: an uploaded file. */
    private void file(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().split("/");
        PortalData.Upload up = path.length > 2 ? data.upload(intOf(path[2], 0)) : null;
        if (up == null) {
            reply(ex, 404, "text/plain; charset=utf-8", "no such file");
        } else {
            reply(ex, 200, up.type, up.data);
        }
    }

    private String fileUrl(PortalData.Upload up) {
        try {
            return getBaseUrl() + "/files/" + up.id + "/" + URLEncoder.encode(up.name, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String name(Part f) {
        return f.filename == null || f.filename.isEmpty() ? "file" : f.filename;
    }

    /** The part's type; a part whose type is not a MIME type (a file path) is typed by its file name. */
    private static String typeOf(Part f) {
        if (f.type != null && f.type.matches("[a-z]+/[-+.\\w]+")) return f.type;
        String n = name(f).toLowerCase();
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        return "application/octet-stream";
    }

    // ---- search and forums ----

    /**
     * GET ?word&limit&offset[&mode][&root_group] (ManageForumsView.SearchTask/SearchPageTask): the subjects
     * (channels, communities, organisations; mode=subjects) and/or users whose name holds the word, a page of them.
     */
    private void solrSearch(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        String word = q.getOrDefault("word", "").trim().toLowerCase();
        if (word.isEmpty()) {
            json(ex, "{\"error\":\"empty word\"}");
            return;
        }
        String mode = q.getOrDefault("mode", "");
        boolean subjects = !mode.equals("users"), users = !mode.equals("subjects");
        int[] rootKey = minitel(q.get("root_group"));
        PortalData.Community root = rootKey == null ? null : data.community(rootKey[0], rootKey[1]);
        if (rootKey != null && root == null) {
            json(ex, "{\"error\":\"root group not found\"}");
            return;
        }
        List<String> found = new ArrayList<>();
        if (subjects && root == null) {
            for (PortalData.Channel c : data.channels())
                if (c.name.toLowerCase().contains(word))
                    found.add(searchItem(c.minitel(), c.name, "Подписчиков: " + c.followers.size(), ""));
        }
        if (subjects) {
            for (PortalData.Community c : data.communities())
                if ((root == null || c.parentId == root.id)
                        && (c.title.toLowerCase().contains(word) || c.uniqueName.toLowerCase().contains(word)))
                    found.add(searchItem(c.minitel(), c.title, "Участников: " + c.members.size(), photoUrl(c)));
        }
        if (users) {
            for (PortalData.User u : data.users())
                if ((root == null || root.members.contains(u.id)) && u.fullName().toLowerCase().contains(word))
                    found.add(searchItem(u.minitel(), u.fullName(), "", ""));
        }
        int offset = Math.max(0, intOf(q.get("offset"), 0));
        int limit = Math.max(1, intOf(q.get("limit"), 30));
        StringBuilder sb = new StringBuilder("{\"numfound\":" + found.size() + ",\"data\":[");
        for (int i = offset; i < found.size() && i < offset + limit; i++) sb.append(i > offset ? "," : "").append(found.get(i));
        json(ex, sb.append("]}"));
    }

    private static String searchItem(String minitel, String name, String subname, String avatar) {
        return "{" + field("id", minitel) + "," + field("name", name) + "," + field("subname", subname) + ","
                + field("avatar", avatar) + "," + field("forum", "") + "}";
    }

    /**
     * GET ?feed=9:id&count&before&skip (the open feed: UnauthForumLoader via ForumApi.buildUrl): the channel's
     * posts older than before (skipping skip of those at before), newest first; is_end when no older ones are left.
     */
    private void feedMessages(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        int[] k = minitel(q.get("feed"));
        PortalData.Channel c = k != null && k[0] == 9 ? data.channel(k[1]) : null;
        if (c == null) {
            json(ex, "{\"status\":false,\"error_text\":\"Канал не найден\"}");
            return;
        }
        int count = Math.min(100, Math.max(1, intOf(q.get("count"), 10)));
        long before = longOf(q.get("before"), System.currentTimeMillis() / 1000L);
        List<PortalData.Post> posts = data.postsBefore(c, before, Math.max(0, intOf(q.get("skip"), 0)));
        StringBuilder sb = new StringBuilder("{\"status\":true,\"is_end\":" + (posts.size() <= count) + ",\"items\":[");
        for (int i = 0; i < posts.size() && i < count; i++) {
            PortalData.Post p = posts.get(i);
            PortalData.User author = data.user(p.authorId);
            sb.append(i > 0 ? "," : "").append("{\"server_id\":").append(p.serId).append(",\"msg_no\":").append(p.numId)
                    .append(",\"date\":").append(p.date).append(",\"sender_id\":").append(p.authorId).append(',')
                    .append(field("name", author != null ? author.fullName() : "")).append(',')
                    .append(field("subject", p.subject)).append(',').append(field("message", p.text))
                    .append(",\"is_important\":").append(p.important).append(",\"replies_count\":")
                    .append(data.repliesCount(c, p)).append('}');
        }
        json(ex, sb.append("]}"));
    }

    /** GET ?channel=cat:id (ForumHistoryTask): whether the user may read it; a closed community only its members. */
    private void checkViewRights(HttpExchange ex) throws IOException {
        PortalData.User u = caller(ex);
        int[] k = minitel(query(ex).get("channel"));
        PortalData.Community c = k != null && (k[0] == 1 || k[0] == 4) ? data.community(k[0], k[1]) : null;
        if (k != null && k[0] == 9 && data.channel(k[1]) != null) {
            json(ex, "{\"can_view\":true}");
        } else if (c != null) {
            json(ex, "{\"can_view\":" + (!c.closed || (u != null && c.members.contains(u.id))) + "}");
        } else {
            json(ex, "{\"can_view\":false,\"error\":\"not found\"}");
        }
    }

    /**
     * GET ?id=&auth_token= (a service's app_url, opened by WebAppUrlActivity with the user's token): the service's
     * page for the token's user; 403 without a token the portal issued.
     */
    private void appPage(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        PortalData.Service s = data.service(intOf(q.get("id"), -1));
        PortalData.User u = data.userOfAuthToken(q.get("auth_token"));
        if (s == null) {
            reply(ex, 404, "text/plain; charset=utf-8", "Сервис не найден");
        } else if (u == null) {
            reply(ex, 403, "text/plain; charset=utf-8", "Войдите на портал");
        } else {
            reply(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                    + s.name + "</title></head><body><h1>" + s.name + "</h1><p>" + u.fullName() + "</p></body></html>");
        }
    }

    /**
     * The form that creates a channel (ManageForumsActivity's "Создать новый канал" opens it in
     * WebAddTalvovanOrgCommunityActivity): its script posts the name and hands the answer to the app.
     */
    private void newChannelPage(HttpExchange ex) throws IOException {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Новый канал</title></head><body>"
                + "<form id=\"f\"><input name=\"name\" placeholder=\"Название канала\"><button>Создать</button></form><script>"
                + "document.getElementById('f').onsubmit=function(e){e.preventDefault();"
                + "fetch('/channel/create'+location.search,{method:'POST',body:new URLSearchParams(new FormData(this))})"
                + ".then(function(r){return r.text();}).then(function(t){"
                + "if(window.TalvovanApp)TalvovanApp.postMessage(t);else document.body.textContent=t;});};"
                + "</script></body></html>";
        reply(ex, 200, "text/html; charset=utf-8", page);
    }

    /** POST name (the new channel form): a channel of the user; {"status":true,"minitel":"9:id"} or error_text. */
    private void createChannel(HttpExchange ex) throws IOException {
        PortalData.User u = caller(ex);
        String name = parseForm(readBody(ex.getRequestBody())).getOrDefault("name", "").trim();
        String error = u == null ? "Пользователь не найден" : name.isEmpty() ? "Укажите название канала" : null;
        if (error != null) {
            membershipAnswer(ex, error);
            return;
        }
        PortalData.Channel c = data.createChannel(u.id, name);
        json(ex, "{\"status\":true," + field("minitel", c.minitel()) + "}");
    }

    // ---- membership ----

    /**
     * GET ?minitel=cat:id&join=1|0&subscribe=1|0 (SubscribeHelper.getJoinUrl): joins or leaves a channel or
     * community; who leaves a channel with subscribe=1 stays its follower.
     */
    private void joinEntity(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        int[] k = minitel(q.get("minitel"));
        membershipAnswer(ex, k == null ? "Элемент не найден"
                : changeMembership(caller(ex), k[0], k[1], "1".equals(q.get("join")), "1".equals(q.get("subscribe"))));
    }

    /**
     * GET ?subject_id&type&follow=1|0 (SubscribeHelper.changeSubscription): follows a channel (a member stays one)
     * or stops following it, or joins or leaves a community.
     */
    private void subscribe(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        PortalData.User u = caller(ex);
        int catId = intOf(q.get("type"), -1), id = intOf(q.get("subject_id"), -1);
        boolean follow = "1".equals(q.get("follow"));
        PortalData.Channel c = catId == 9 ? data.channel(id) : null;
        boolean member = follow && (c == null || u != null && c.members.contains(u.id));
        membershipAnswer(ex, changeMembership(u, catId, id, member, follow));
    }

    /** GET ?subject_id&follow=1|0 (SubscribeHelper.changeServiceMembership): adds or removes a service of the user. */
    private void addApp(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        PortalData.User u = caller(ex);
        PortalData.Service s = data.service(intOf(q.get("subject_id"), -1));
        String error = u == null ? "Пользователь не найден" : s == null ? "Сервис не найден" : null;
        if (error == null) data.setServiceUser(s, u.id, "1".equals(q.get("follow")));
        membershipAnswer(ex, error);
    }

    /**
     * Makes the user a member of (or takes out of) a channel, community or organisation, a channel's follower when
     * follow: null, or the error text.
     */
    private String changeMembership(PortalData.User u, int catId, int id, boolean member, boolean follow) {
        if (u == null) return "Пользователь не найден";
        if (catId == 9) {
            PortalData.Channel c = data.channel(id);
            if (c == null) return "Канал не найден";
            data.setFollower(c, u.id, member, follow);
            return null;
        }
        PortalData.Community c = catId == 1 || catId == 4 ? data.community(catId, id) : null;
        if (c == null) return "Сообщество не найдено";
        if (member && c.closed && !c.members.contains(u.id) && !c.invited.contains(u.id))
            return "Сообщество закрыто: вступить можно по приглашению";
        data.setMember(c, u.id, member);
        return null;
    }

    /** SubscribeHelper's answer: {"status":true}, or false with error_text. */
    private static void membershipAnswer(HttpExchange ex, String error) throws IOException {
        json(ex, error == null ? "{\"status\":true}" : "{\"status\":false," + field("error_text", error) + "}");
    }

    /**
     * The complaint page (complain_url, UserUtils.openComplaint: ?minitel[&source][&message]): GET shows the form
     * about the element, POST text keeps the complaint of the user.
     */
    private void complain(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        PortalData.User u = caller(ex);
        String minitel = q.getOrDefault("minitel", "");
        if ("POST".equals(ex.getRequestMethod())) {
            String text = parseForm(readBody(ex.getRequestBody())).getOrDefault("text", "").trim();
            boolean kept = u != null && !text.isEmpty() && data.complain(u.id, minitel, q.getOrDefault("message", ""), text);
            reply(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>"
                    + (kept ? "Жалоба отправлена" : "Напишите, на что вы жалуетесь") + "</body></html>");
            return;
        }
        String name = minitel;
        int[] k = minitel(minitel);
        if (k != null && k[0] == 2 && data.user(k[1]) != null) name = data.user(k[1]).fullName();
        reply(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Жалоба</title>"
                + "</head><body><p>Жалоба на " + name.replace("&", "&amp;").replace("<", "&lt;") + "</p>"
                + "<form method=\"post\"><textarea name=\"text\"></textarea><button>Отправить</button></form></body></html>");
    }

    // ---- communities ----

    /**
     * POST multipart title, description, is_company, parent_id, closed_community, [photo] (CreateTalvovanCommunityActivity):
     * a new community (or organisation) of the user; {"company":{id, minitel (its unique name), photo_id}} or error.
     */
    private void createCommunity(HttpExchange ex) throws IOException {
        PortalData.User u = caller(ex);
        Map<String, Part> form = multipart(ex);
        String title = text(form, "title").trim();
        int parentId = intOf(text(form, "parent_id"), 0);
        if (u == null) {
            json(ex, "{\"error\":\"invalid user\"}");
        } else if (title.isEmpty()) {
            json(ex, "{\"error\":\"empty title\"}");
        } else if (parentId > 0 && data.community(-1, parentId) == null) {
            json(ex, "{\"error\":\"failed to create community or organization: no parent " + parentId + "\"}");
        } else {
            PortalData.Community c = data.createCommunity("1".equals(text(form, "is_company")) ? 1 : 4, u.id, title,
                    text(form, "description").trim(), Math.max(0, parentId), "1".equals(text(form, "closed_community")));
            Part photo = form.get("photo");
            if (photo != null && photo.data.length > 0) c.photoId = data.keep(u.id, name(photo), typeOf(photo), photo.data).id;
            json(ex, "{\"company\":{" + field("id", String.valueOf(c.id)) + "," + field("minitel", c.uniqueName) + ","
                    + field("photo_id", String.valueOf(c.photoId)) + "}}");
        }
    }

    /** POST ?for=id&name=x (ChangeTalvovanCommunityNameActivity): the owner gives the community a new unique name. */
    private void changeName(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        PortalData.User u = caller(ex);
        PortalData.Community c = data.community(-1, intOf(q.get("for"), -1));
        String error;
        if (u == null || (c != null && c.ownerId != u.id)) error = "invalid user";
        else if (c == null) error = "community not found";
        else error = data.rename(c, q.getOrDefault("name", "").trim());
        json(ex, error == null ? "{\"status\":\"true\"," + field("unique_name", c.uniqueName) + "}"
                : "{\"status\":\"false\"," + field("error", error) + "}");
    }

    /**
     * POST multipart to (community id), from (user id), users (ids, "2:id" or logins, comma-separated)
     * (InviteUsersToTalvovanCommunityActivity): invites each; {"users":{entry:{"result":"true"|"false"}}}.
     */
    private void inviteUsers(HttpExchange ex) throws IOException {
        PortalData.User u = caller(ex);
        Map<String, Part> form = multipart(ex);
        PortalData.Community c = data.community(-1, intOf(text(form, "to"), -1));
        if (u == null || intOf(text(form, "from"), -1) != u.id) {
            json(ex, "{\"error\":\"invalid user\"}");
        } else if (c == null) {
            json(ex, "{\"error\":\"community not found\"}");
        } else if (!c.members.contains(u.id)) {
            json(ex, "{\"error\":\"only members can invite\"}");
        } else {
            StringBuilder sb = new StringBuilder("{\"users\":{");
            int n = 0;
            for (String entry : split(text(form, "users"))) {
                PortalData.User invited = data.findUser(entry);
                boolean ok = invited != null && data.invite(c, invited.id);
                sb.append(n++ > 0 ? "," : "").append(q(entry)).append(":{\"result\":\"").append(ok).append("\"}");
            }
            json(ex, sb.append("}}"));
        }
    }

    // ---- channel posts ----

    /**
     * POST multipart subject (the channel's title), message, is_important (ForumPostTask): a new post of the user in
     * that channel, sent to its followers; {"posted_message":{…}} as ForumManager stores it, or error_text.
     */
    private void postMessage(HttpExchange ex) throws IOException {
        Map<String, Part> form = multipart(ex);
        PortalData.Channel c = data.channelNamed(text(form, "subject").trim());
        post(ex, form, c, null);
    }

    /**
     * POST multipart subject, message, is_important and the post answered: parent_id or action_id (its material
     * id), or server_id and msg_no (ForumPostTask for a reply): the user's comment, as postMessage.
     */
    private void postComment(HttpExchange ex) throws IOException {
        Map<String, Part> form = multipart(ex);
        int parentId = intOf(text(form, form.containsKey("action_id") ? "action_id" : "parent_id"), 0);
        int serId = parentId > 0 ? 0 : intOf(text(form, "server_id"), -1);
        int numId = parentId > 0 ? parentId : intOf(text(form, "msg_no"), -1);
        PortalData.Channel c = data.channelOfPost(serId, numId);
        post(ex, form, c, c == null ? null : data.post(c, numId));
    }

    private void post(HttpExchange ex, Map<String, Part> form, PortalData.Channel c, PortalData.Post parent)
            throws IOException {
        PortalData.User u = caller(ex);
        String message = text(form, "message").trim();
        String error = u == null ? "Пользователь не найден" : c == null ? "Канал не найден"
                : !c.followers.contains(u.id) ? "Вы не подписаны на канал" : message.isEmpty() ? "Пустое сообщение" : null;
        if (error != null) {
            json(ex, "{" + field("error_text", error) + "}");
            return;
        }
        PortalData.Post p = data.addPost(c, u.id, text(form, "subject").trim(), message,
                "1".equals(text(form, "is_important")), parent);
        json(ex, "{\"posted_message\":{\"bizon_material_id\":" + p.numId + "," + field("message", p.text)
                + ",\"server_id\":" + p.serId + ",\"msg_no\":" + p.numId + ",\"date\":" + p.date + "}}");
    }

    /**
     * GET ?user_guid=id (AddBizonMaterialController.LoadAuthorsTask): on whose behalf the user may publish a
     * material: the user, and the communities and organisations the user is a member of.
     */
    private void faces(HttpExchange ex) throws IOException {
        PortalData.User u = data.user(intOf(query(ex).get("user_guid"), 0));
        if (u == null) {
            json(ex, "{\"status\":false," + field("error_text", "Пользователь не найден") + "}");
            return;
        }
        StringBuilder sb = new StringBuilder("{\"status\":true,\"faces\":[{" + field("id", u.minitel()) + ","
                + field("name", u.fullName()) + "}");
        for (PortalData.Community c : data.communities())
            if (c.members.contains(u.id)) sb.append(",{").append(field("id", c.minitel())).append(',').append(field("name", c.title)).append('}');
        json(ex, sb.append("]}"));
    }

    // ---- requests ----

    private PortalData.User caller(HttpExchange ex) throws IOException {
        return data.user(intOf(query(ex).get("user_id"), 0));
    }

    static Map<String, String> query(HttpExchange ex) throws IOException {
        String raw = ex.getRequestURI().getRawQuery();
        return parseForm(raw == null ? "" : raw);
    }

    /** "cat:id" as {cat, id}; null when it is not one. */
    static int[] minitel(String s) {
        if (s == null || !s.trim().matches("\\d{1,9}:\\d{1,9}")) return null;
        String[] p = s.trim().split(":");
        return new int[]{Integer.parseInt(p[0]), Integer.parseInt(p[1])};
    }

    static List<String> split(String list) {
        List<String> items = new ArrayList<>();
        if (list != null) for (String s : list.split(",")) if (!s.trim().isEmpty()) items.add(s.trim());
        return items;
    }

    static int intOf(String s, int def) {
        try {
            return s == null ? def : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static long longOf(String s, long def) {
        try {
            return s == null ? def : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static String text(Map<String, Part> form, String name) {
        Part p = form.get(name);
        return p == null ? "" : p.text();
    }

    /** The parts of a multipart/form-data body, by name. */
    static Map<String, Part> multipart(HttpExchange ex) throws IOException {
        Map<String, Part> parts = new LinkedHashMap<>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) return parts;
        String delimiter = "--" + type.substring(b + 9).split(";")[0].replace("\"", "").trim();
        // one char per byte, so that indexes are byte offsets
        String body = new String(readBytes(ex.getRequestBody()), StandardCharsets.ISO_8859_1);
        int pos = body.indexOf(delimiter);
        while (pos >= 0 && !body.startsWith("--", pos + delimiter.length())) {
            int next = body.indexOf(delimiter, pos + delimiter.length());
            if (next < 0) break;
            String part = body.substring(pos + delimiter.length(), next);
            if (part.startsWith("\r\n")) part = part.substring(2);
            if (part.endsWith("\r\n")) part = part.substring(0, part.length() - 2);
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd >= 0) {
                String head = new String(part.substring(0, headEnd).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                String name = headerValue(head, "(?i)[;\\s]name=\"([^\"]*)\"");
                if (name != null) {
                    parts.put(name, new Part(headerValue(head, "(?i)filename=\"([^\"]*)\""),
                            headerValue(head, "(?im)^content-type:\\s*(\\S+)"),
                            part.substring(headEnd + 4).getBytes(StandardCharsets.ISO_8859_1)));
                }
            }
            pos = next;
        }
        return parts;
    }

    private static String headerValue(String head, String regex) {
        Matcher m = Pattern.compile(regex).matcher(head);
        return m.find() ? m.group(1) : null;
    }

    static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static String readBody(InputStream in) throws IOException {
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }

    static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    // ---- answers ----

    static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c == '\n') sb.append("\\n");
            else if (c == '\r') sb.append("\\r");
            else if (c == '\t') sb.append("\\t");
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }

    /** A JSON string. */
    static String q(String s) {
        return "\"" + escape(s == null ? "" : s) + "\"";
    }

    /** "name":"value". */
    static String field(String name, String value) {
        return q(name) + ":" + q(value);
    }

    static String date(int unixSeconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(unixSeconds * 1000L));
    }

    static void json(HttpExchange ex, CharSequence body) throws IOException {
        reply(ex, 200, "application/json; charset=utf-8", body.toString());
    }

    static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        reply(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
