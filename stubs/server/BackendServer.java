// Stand-in for the app's backend REST server and its update server, which cannot be had here: one
// small HTTPS server (JDK only) serving the CSRF form login, the REST calls of BaseService and
// InventoryAPI and the APK listing of the update hosts, from the data file beside it
// (stubs/server/data.txt). Run: java -cp <build dir>/classes server.BackendServer [port] [data] [keystore]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer {

    static final String PASSWORD = "changeit";
    static final String TOKEN_HEADER = "X-CSRF-TOKEN";
    static final String COOKIE = "JSESSIONID";

    static final Pattern SEASONS = Pattern.compile("/rest/v2/mobile/users/(\\d+)/inventory/seasons");
    static final Pattern SEASON_OPEN = Pattern.compile("/rest/v2/mobile/inventory/seasons/(\\d+)/is-open");
    static final Pattern ITEMS = Pattern.compile("/rest/v2/mobile/inventory/items/(classifieds|kaukevas|locations)/add");

    static class Session {
        String token = UUID.randomUUID().toString();
        boolean authenticated;
    }

    final List<String[]> records = new ArrayList<>();
    final Map<String, Session> sessions = new ConcurrentHashMap<>();

    BackendServer(String dataFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                records.add(line.split("\\|", -1));
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        BackendServer backend = new BackendServer(args.length > 1 ? args[1] : "stubs/server/data.txt");
        String keyStoreFile = args.length > 2 ? args[2] : "target/server/server.p12";

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            try {
                backend.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                backend.send(exchange, 500, "text/plain", e.toString());
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Server stand-in listening on https://localhost:" + port + "/");
    }

    void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Session session = sessions.get(cookie(ex));

        // Test hook: POST /__reset forgets the sessions.
        if (method.equals("POST") && path.equals("/__reset")) {
            sessions.clear();
            send(ex, 200, "text/plain", "Reset");
        } else if (method.equals("GET") && path.equals("/login")) {
            // A new session unless the cookie names a known one; a fresh token each time.
            if (session == null) {
                String id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
                session = new Session();
                sessions.put(id, session);
                ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; Path=/; Secure; HttpOnly");
            }
            session.token = UUID.randomUUID().toString();
            ex.getResponseHeaders().set(TOKEN_HEADER, session.token);
            send(ex, 200, "text/html", "<html><body><form method=\"post\" action=\"/loginprocess\">"
                    + "<input name=\"username\"><input name=\"password\" type=\"password\"></form></body></html>");
        } else if (method.equals("POST") && path.equals("/loginprocess")) {
            if (!validToken(ex, session)) {
                send(ex, 403, "text/plain", "Invalid CSRF token");
                return;
            }
            Map<String, String> form = form(body);
            String[] login = first("login");
            session.authenticated = login[1].equals(form.get("username")) && login[2].equals(form.get("password"));
            if (session.authenticated) {
                session.token = UUID.randomUUID().toString();
                ex.getResponseHeaders().set(TOKEN_HEADER, session.token);
                send(ex, 200, "text/plain", "Logged in");
            } else {
                ex.getResponseHeaders().set("Location", "/login?auth=failed");
                send(ex, 302, "text/plain", "");
            }
        } else if (path.startsWith("/rest/")) {
            if (session == null || !session.authenticated || !validToken(ex, session)) {
                send(ex, 403, "text/plain", "Forbidden");
            } else {
                rest(ex, method, path, body);
            }
        } else if (method.equals("GET") && path.endsWith("/")) {
            listing(ex, path);
        } else {
            send(ex, 404, "text/plain", "Not found");
        }
    }

    void rest(HttpExchange ex, String method, String path, String body) throws IOException {
        Matcher m;
        StringBuilder json = new StringBuilder();
        if (method.equals("GET") && path.equals("/rest/v1/mobile/users")) {
            for (String[] u : all("user")) {
                json.append(",{\"id\":").append(u[1]).append(",\"name\":").append(quote(u[2]))
                        .append(",\"pin\":").append(quote(u[3])).append(",\"locationId\":").append(u[4]).append("}");
            }
            sendArray(ex, json);
        } else if (method.equals("GET") && (m = SEASONS.matcher(path)).matches()) {
            String[] user = first("user", m.group(1));
            if (user == null) {
                send(ex, 404, "text/plain", "No such user");
                return;
            }
            for (String[] s : all("season")) {
                if (s[5].equals(user[4])) {
                    json.append(",{\"id\":").append(s[1]).append(",\"seasonStartDate\":").append(quote(s[2]))
                            .append(",\"seasonEndDate\":").append(quote(s[3])).append(",\"customerId\":").append(s[4])
                            .append(",\"locationId\":").append(s[5]).append("}");
                }
            }
            sendArray(ex, json);
        } else if (method.equals("GET") && path.equals("/rest/v2/mobile/inventory/kaukevaproducts")) {
            for (String[] p : all("product")) {
                json.append(",{\"id\":").append(p[1]).append(",\"barcode\":").append(quote(p[2]))
                        .append(",\"name\":").append(quote(p[3])).append(",\"unit\":").append(quote(p[4]))
                        .append(",\"productGroupId\":").append(p[5]).append(",\"price\":").append(p[6]).append("}");
            }
            sendArray(ex, json);
        } else if (method.equals("GET") && path.equals("/rest/v2/mobile/inventory/antellproductgroups")) {
            for (String[] g : all("group")) {
                json.append(",{\"id\":").append(g[1]).append(",\"barcode\":").append(quote(g[2]))
                        .append(",\"name\":").append(quote(g[3])).append("}");
            }
            sendArray(ex, json);
        } else if (method.equals("GET") && (m = SEASON_OPEN.matcher(path)).matches()) {
            String[] s = first("season", m.group(1));
            if (s == null) {
                send(ex, 404, "text/plain", "No such season");
                return;
            }
            LocalDate today = LocalDate.now();
            boolean open = !today.isBefore(LocalDate.parse(s[2])) && !today.isAfter(LocalDate.parse(s[3]));
            send(ex, 200, "application/json", String.valueOf(open));
        } else if (method.equals("POST") && (m = ITEMS.matcher(path)).matches()) {
            // Answers with the guids of the items that carry one.
            for (String item : objects(body)) {
                String guid = field(item, "guid");
                if (guid != null) {
                    json.append(",").append(quote(guid));
                }
            }
            sendArray(ex, json);
        } else if (method.equals("POST") && path.equals("/rest/v2/mobile/devices")) {
            String id = field(body, "id");
            send(ex, 200, "application/json", quote(id == null ? "" : id));
        } else {
            send(ex, 404, "text/plain", "Not found");
        }
    }

    /** An apache-style directory listing of the APKs under the folder, one file a line. */
    void listing(HttpExchange ex, String folder) throws IOException {
        StringBuilder html = new StringBuilder("<html><head><title>Index of " + folder + "</title></head><body>\n<h1>Index of "
                + folder + "</h1>\n<pre><a href=\"../\">../</a>\n");
        boolean found = false;
        for (String[] apk : all("apk")) {
            String name = apk[1].substring(apk[1].lastIndexOf('/') + 1);
            if (apk[1].equals(folder + name)) {
                html.append("<a href=\"").append(name).append("\">").append(name).append("</a>\n");
                found = true;
            }
        }
        if (found) {
            send(ex, 200, "text/html", html.append("</pre></body></html>\n").toString());
        } else {
            send(ex, 404, "text/plain", "Not found");
        }
    }

    boolean validToken(HttpExchange ex, Session session) {
        return session != null && session.token.equals(ex.getRequestHeaders().getFirst(TOKEN_HEADER));
    }

    String cookie(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
            for (String pair : header.split(";")) {
                String[] kv = pair.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(COOKIE)) {
                    return kv[1];
                }
            }
        }
        return "";
    }

    List<String[]> all(String kind) {
        List<String[]> list = new ArrayList<>();
        for (String[] r : records) {
            if (r[0].equals(kind)) {
                list.add(r);
            }
        }
        return list;
    }

    /** The first record of the kind, or the first whose second field is the key. */
    String[] first(String kind, String... key) {
        for (String[] r : all(kind)) {
            if (key.length == 0 || r[1].equals(key[0])) {
                return r;
            }
        }
        return null;
    }

    static Map<String, String> form(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    /** The top-level objects of a JSON array, as text. */
    static List<String> objects(String json) {
        List<String> list = new ArrayList<>();
        int depth = 0, start = 0;
        boolean inString = false;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == '"') inString = false;
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' && depth++ == 0) {
                start = i;
            } else if (c == '}' && --depth == 0) {
                list.add(json.substring(start, i + 1));
            }
        }
        return list;
    }

    /** The value of a string field of a JSON object, or null. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    /** The text as a JSON string literal. */
    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    void sendArray(HttpExchange ex, StringBuilder items) throws IOException {
        send(ex, 200, "application/json", "[" + (items.length() > 0 ? items.substring(1) : "") + "]");
    }

    void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + (type.startsWith("text") ? "; charset=UTF-8" : ""));
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
