/*
 * STAND-IN, not the providers' servers: the OAuth sign-in endpoints (authorize, token, profile)
 * of Google, Microsoft, Yahoo, Yandex, Mail.ru and AOL, and the autoconfig service, which cannot be
 * reached here. A JDK HttpsServer on 127.0.0.1:443 with the key of -Dstandins.keystore (PKCS12,
 * password "changeit"; made by build/standins.sh, whose hosts file points the providers' host
 * names at this machine). Every answer is made from what was asked and what it issued:
 * - authorize (GET with redirect_uri and response_type): a code bound to login_hint, sent by a 302
 *   to redirect_uri?code=..; response_type=token (implicit form) sends redirect_uri/#access_token=..
 *   &expires_in=.. instead. Without login_hint it serves a sign-in form that asks for it.
 * - token (POST with grant_type): a code or refresh token it issued buys a new access token
 *   (with refresh_token and expires_in); anything else gets 400.
 * - profile (GET with a token it issued, as Bearer header or access_token/oauth_token parameter):
 *   the token's address in the shape of the asked host; an unknown token gets 401.
 * - autoconfig.thunderbird.net: /v1.1/<domain> is the file of that name in the data folder
 *   (-Dstandins.autoconfig, default stubs/autoconfig), /v1.1/ lists the folder as links.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SignInServer {
    public static final long EXPIRES_IN = 3600;

    private final Map<String, String[]> codes = new ConcurrentHashMap<>(); // code -> {address, redirect_uri}
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>(); // token -> address
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>(); // token -> address
    private final AtomicInteger requests = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();
    private final File autoconfig = new File(System.getProperty("standins.autoconfig", "stubs/autoconfig"));
    private HttpsServer server;
    private ExecutorService executor;

    /**
     * Binds 127.0.0.1:443, waiting up to a minute while another run holds the port. Build it after
     * Robolectric has set up its security providers (a test's @Before), so that both ends agree.
     */
    public static SignInServer start() throws Exception {
        SignInServer s = new SignInServer();
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standins.keystore", "target/standins/server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        for (long deadline = System.currentTimeMillis() + 60000; ; Thread.sleep(500)) {
            try {
                s.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
                break;
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline) throw e;
            }
        }
        s.server.setHttpsConfigurator(new HttpsConfigurator(tls));
        s.server.createContext("/", s::handle);
        s.executor = Executors.newCachedThreadPool();
        s.server.setExecutor(s.executor);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** How many requests were answered since the start. */
    public int requests() {
        return requests.get();
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("sign-in and autoconfig stand-in listening on https://127.0.0.1:443");
    }

    private void handle(HttpExchange ex) throws IOException {
        requests.incrementAndGet();
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            if (host.startsWith("autoconfig.")) {
                autoconfig(ex, path);
            } else if ("POST".equals(ex.getRequestMethod())) {
                q.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                token(ex, q);
            } else if (q.containsKey("redirect_uri") && q.containsKey("response_type")) {
                authorize(ex, q);
            } else {
                profile(ex, host, q);
            }
        } finally {
            ex.close();
        }
    }

    /**
     * Any login_hint is accepted with no password and no client check. The providers' real
     * authorize endpoints authenticate both the user and the client before issuing a code.
     */
    private void authorize(HttpExchange ex, Map<String, String> q) throws IOException {
        String hint = q.get("login_hint"), redirect = q.get("redirect_uri");
        if (hint == null || hint.isEmpty()) {
            StringBuilder page = new StringBuilder("<html><body><form method=\"get\">Address: <input name=\"login_hint\">");
            for (Map.Entry<String, String> e : q.entrySet()) {
                page.append("<input type=\"hidden\" name=\"").append(html(e.getKey())).append("\" value=\"").append(html(e.getValue())).append("\">");
            }
            send(ex, 200, "text/html", page.append("<input type=\"submit\"></form></body></html>").toString());
            return;
        }
        String location;
        if ("token".equals(q.get("response_type"))) {
            String token = issue("at", accessTokens, hint);
            location = redirect + (redirect.endsWith("/") ? "" : "/") + "#access_token=" + token
                    + "&token_type=bearer&expires_in=" + EXPIRES_IN;
        } else {
            String code = newId("code");
            codes.put(code, new String[]{hint, redirect});
            location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code;
        }
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
    }

    private void token(HttpExchange ex, Map<String, String> q) throws IOException {
        String address = null, refresh = null;
        // No client_id or client_secret is checked, unlike the real token endpoints, which
        // authenticate the client. A missing redirect_uri is also accepted, whereas OAuth 2.0
        // requires it when the authorization request carried one.
        if ("authorization_code".equals(q.get("grant_type")) && q.get("code") != null) {
            String[] grant = codes.remove(q.get("code"));
            if (grant != null && (q.get("redirect_uri") == null || q.get("redirect_uri").equals(grant[1]))) {
                address = grant[0];
                refresh = issue("rt", refreshTokens, address);
            }
        } else if ("refresh_token".equals(q.get("grant_type")) && q.get("refresh_token") != null) {
            // A refresh token here stays valid for the server's lifetime and is handed back
            // unchanged on each refresh.
            refresh = q.get("refresh_token");
            address = refreshTokens.get(refresh);
        }
        if (address == null) {
            send(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}");
            return;
        }
        send(ex, 200, "application/json", "{\"access_token\":\"" + issue("at", accessTokens, address)
                + "\",\"token_type\":\"Bearer\",\"expires_in\":" + EXPIRES_IN + ",\"refresh_token\":\"" + refresh + "\"}");
    }

    private void profile(HttpExchange ex, String host, Map<String, String> q) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7)
                : q.getOrDefault("access_token", q.get("oauth_token"));
        // Access tokens here never expire, although expires_in reports 3600 s. Real profile APIs
        // reject an expired token.
        String a = token == null ? null : accessTokens.get(token);
        if (a == null) {
            send(ex, 401, "application/json", "{\"error\":\"invalid_token\"}");
            return;
        }
        String address = json(a), user = json(a.substring(0, Math.max(0, a.indexOf('@'))));
        String body;
        if (host.endsWith("googleapis.com")) {
            body = "{\"emailAddress\":" + address + ",\"messagesTotal\":0,\"threadsTotal\":0}";
        } else if (host.equals("outlook.office.com")) {
            body = "{\"Id\":" + user + ",\"EmailAddress\":" + address + ",\"DisplayName\":" + user + "}";
        } else if (host.endsWith("live.net")) {
            body = "{\"id\":" + user + ",\"name\":" + user + ",\"emails\":{\"preferred\":" + address + ",\"account\":" + address + "}}";
        } else if (host.endsWith("yahooapis.com")) {
            body = "{\"profile\":{\"nickname\":" + user + ",\"emails\":[{\"handle\":" + address + ",\"id\":1,\"primary\":true,\"type\":\"HOME\"}]}}";
        } else if (host.contains("yandex.")) {
            body = "{\"login\":" + user + ",\"default_email\":" + address + ",\"emails\":[" + address + "]}";
        } else {
            send(ex, 404, "text/plain", "no profile here");
            return;
        }
        send(ex, 200, "application/json", body);
    }

    private void autoconfig(HttpExchange ex, String path) throws IOException {
        if (!path.startsWith("/v1.1/")) {
            send(ex, 404, "text/plain", "not found");
        } else if (path.equals("/v1.1/")) {
            String[] names = autoconfig.list();
            if (names == null) names = new String[0];
            Arrays.sort(names);
            StringBuilder page = new StringBuilder("<html><body><h1>Index of /v1.1/</h1><ul>\n");
            for (String n : names) page.append("<li><a href=\"").append(html(n)).append("\">").append(html(n)).append("</a></li>\n");
            send(ex, 200, "text/html", page.append("</ul></body></html>").toString());
        } else {
            String domain = path.substring(6);
            File file = new File(autoconfig, domain);
            if (!domain.matches("[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+") || !file.isFile()) {
                send(ex, 404, "text/plain", "no configuration for " + domain);
            } else {
                send(ex, 200, "text/xml", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
        }
    }

    private String issue(String kind, Map<String, String> store, String address) {
        String id = newId(kind);
        store.put(id, address);
        return id;
    }

    private String newId(String kind) {
        byte[] b = new byte[18];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder(kind).append('.');
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (pair.isEmpty()) continue;
            m.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
