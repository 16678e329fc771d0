/*
 * Stand-in for the portal's servers (see README): the HTTP side, on 127.0.0.1 with a port chosen at run time.
 * It serves the registration page and answers it from PortalData; the app reaches it through its REALTY_URLS
 * settings.
 */
package portalstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** The HTTP side of the stand-in. */
public class PortalHttp {

    private final PortalData data;
    private final HttpServer server;

    public PortalHttp(PortalData data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/registration", this::registrationPage);
        server.createContext("/register", this::register);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The REALTY_URLS tags that point the app's HTTP requests at this server. */
    public String settingsTags() {
        return "<url_for_web_registration>" + getBaseUrl() + "/registration</url_for_web_registration>";
    }

    public void stop() {
        server.stop(0);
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

    static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toString("UTF-8");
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

    static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
