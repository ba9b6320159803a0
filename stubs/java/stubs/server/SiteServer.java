/*
 * Serves every request through handle, which merges a POST body into the query params, logs the
 * request, collapses repeated slashes and finds the site sub-folder with siteOf. It then
 * dispatches on the path, checking access before it serves a payload or site file, and access
 * reads .access.json again on each request. register and unregister match by suffix at any depth,
 * while the other APIs match only relative to the site. Each branch answers through send, which
 * sets the type and exact length; an exception becomes a 500 with its text, and the exchange is
 * always closed. The pool's threads share requests, outboundLinks, registrations and
 * registerCount, which is why these use synchronized or concurrent collections and a synchronized
 * increment.
 */
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the site's Kurogo server, which can't be had here. A small HTTP server (the JDK's
 * com.sun.net.httpserver) on 127.0.0.1 at a free port that serves a site folder (stubs/site)
 * through the app's API paths, in the envelope {"response": payload, "error": null | {code, title,
 * message}}. Payloads come from the folder's kurogo/*.json files, where "{root}" is replaced by
 * the site's root URL (this server's own address for the folder itself) and "{server}" by this
 * server's address; a sub-folder with its own kurogo/ folder is a site of its own. Register,
 * unregister, outbound_link and the login return and login token APIs answer from the request. Any
 * other path serves a file of the folder; a site page names its module and command in the
 * X-Kurogo-Module and X-Kurogo-Command headers. The folder's .access.json guards paths with HTTP
 * Basic auth, a redirect to a login page or the need of the device location (see access).
 */
public class SiteServer {
    public final File siteDir;
    public final HttpServer server;
    public final ExecutorService executor = Executors.newCachedThreadPool();
    /** Sent as X-Kurogo-Device with every hello answer. */
    public final String deviceHeader = UUID.randomUUID().toString();
    /** Every request, as "METHOD /path?query", in arrival order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** The query params of every outbound_link request. */
    public final List<Map<String, String>> outboundLinks = Collections.synchronizedList(new ArrayList<>());
    /** Registered devices: device_id to pass_key. */
    public final Map<String, String> registrations = new ConcurrentHashMap<>();
    public int registerCount;
    public final ObjectMapper mapper = new ObjectMapper();

    public SiteServer(File siteDir) throws IOException {
        this.siteDir = siteDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public static SiteServer start(File siteDir) throws IOException {
        SiteServer siteServer = new SiteServer(siteDir);
        siteServer.server.start();
        return siteServer;
    }

    /** This server's own address, for example "http://127.0.0.1:40123/". */
    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public void handle(HttpExchange exchange) throws IOException {
        try {
            String query = exchange.getRequestURI().getRawQuery();
            if ("POST".equals(exchange.getRequestMethod())) {
                // a form body counts as more query params
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                query = query == null ? body : query + "&" + body;
            }
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            // "//kurogo/hello.json" (which URI reads as host "kurogo") and "/kurogo/hello.json" are
            // the same path
            String path = exchange.getRequestURI().toString().replaceFirst("[?#].*", "")
                    .replaceAll("/+", "/").replaceFirst("^/", "");
            Map<String, String> params = parseQuery(query);
            String site = siteOf(path);
            String api = path.substring(site.length());
            String root = rootUrl() + site;

            if (path.endsWith("/register.json")) {
                register(exchange, params);
            } else if (path.endsWith("/unregister.json")) {
                unregister(exchange, params);
            } else if (api.equals("kurogo/outbound_link.json")) {
                outboundLinks.add(params);
                sendJson(exchange, envelope(mapper.createObjectNode(), null));
            } else if (api.equals("kurogo/login_return.json") || api.equals("kurogo/login_token.json")) {
                loginReturn(exchange, params, root, api.equals("kurogo/login_token.json"));
            } else if (api.equals("kurogo/menus.json")) {
                String menu = params.get("menu");
                apiFile(exchange, site + (menu == null ? "kurogo/menus.json" : "kurogo/menus-" + menu + ".json"), root);
            } else if (api.startsWith("kurogo/") && api.endsWith(".json")) {
                if (api.equals("kurogo/hello.json")) {
                    exchange.getResponseHeaders().add("X-Kurogo-Device", deviceHeader);
                }
                if (access(exchange, path, params)) {
                    apiFile(exchange, path, root);
                }
            } else if (access(exchange, path, params)) {
                siteFile(exchange, path, site);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** The sub-folder ("campus/") of the site that path belongs to, or "" for the folder itself. */
    public String siteOf(String path) {
        int slash = path.indexOf('/');
        return slash > 0 && new File(siteDir, path.substring(0, slash + 1) + "kurogo").isDirectory()
                ? path.substring(0, slash + 1) : "";
    }

    /** Answers with the payload file at path in the site folder, or an error when it is missing. */
    public void apiFile(HttpExchange exchange, String path, String root) throws IOException {
        File file = new File(siteDir, path);
        if (!file.isFile()) {
            sendJson(exchange, envelope(null, error(404, "Not found", "No such API: " + path)));
            return;
        }
        JsonNode node = readJson(file, root);
        // a file that already holds the envelope is sent as it is
        if (node.isObject() && node.has("response") && node.has("error")) {
            sendJson(exchange, node);
        } else {
            sendJson(exchange, envelope(node, null));
        }
    }

    /** A JSON file of the site folder, "{root}" being root and "{server}" this server's address. */
    public JsonNode readJson(File file, String root) throws IOException {
        return mapper.readTree(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                .replace("{root}", root).replace("{server}", rootUrl()));
    }

    /** Gives the device_token a device_id and a pass_key, both computed here and kept. */
    public void register(HttpExchange exchange, Map<String, String> params) throws IOException {
        String token = params.get("device_token");
        if (token == null || token.isEmpty()) {
            sendJson(exchange, envelope(null, error(400, "Registration failed", "device_token is missing")));
            return;
        }
        int count;
        synchronized (this) {
            count = ++registerCount;
        }
        String deviceId = hash(token + ":" + count).substring(0, 16);
        String passKey = hash(deviceHeader + ":" + deviceId + ":" + token).substring(0, 24);
        registrations.put(deviceId, passKey);
        ObjectNode payload = mapper.createObjectNode();
        payload.put("device_id", deviceId);
        payload.put("pass_key", passKey);
        sendJson(exchange, envelope(payload, null));
    }

    /** Forgets a registered device when its device_id and pass_key match; an empty answer. */
    public void unregister(HttpExchange exchange, Map<String, String> params) throws IOException {
        String deviceId = params.get("device_id");
        String passKey = params.get("pass_key");
        if (deviceId == null || passKey == null || !passKey.equals(registrations.get(deviceId))) {
            sendJson(exchange, envelope(null, error(403, "Unregistration failed", "Unknown device_id or pass_key")));
            return;
        }
        registrations.remove(deviceId);
        sendJson(exchange, envelope(mapper.createObjectNode(), null));
    }

    /**
     * The login return API: the result of the login named by the request's _kgologin_* params.
     * returnURL is the page the login came from (or its referer), success is status "success".
     * The login token API (token) logs in again the authority that it names.
     */
    public void loginReturn(HttpExchange exchange, Map<String, String> params, String root, boolean token) throws IOException {
        String action = params.getOrDefault("_kgologin_action", "login");
        boolean success = token ? params.containsKey("_kgologin_authority") : "success".equals(params.get("_kgologin_status"));
        String returnUrl = params.get("_kgologin_from_url");
        if (returnUrl == null) {
            returnUrl = params.get("_kgologin_referer_url");
        }
        ObjectNode payload = mapper.createObjectNode();
        payload.put("action", action);
        payload.put("success", success);
        payload.put("authority", params.get("_kgologin_authority"));
        payload.put("returnURL", returnUrl);
        if (success && !token && "login".equals(action) && params.containsKey("_kgologin_authority")) {
            payload.put("loginTokenAPI", root + "kurogo/login_token.json?_kgologin_authority="
                    + params.get("_kgologin_authority"));
        }
        sendJson(exchange, envelope(payload, null));
    }

    /**
     * Applies the rules of the folder's .access.json to the paths that start with their key:
     * {"realm", "user", "password"} asks for HTTP Basic auth, {"login": url} redirects a request
     * without a session cookie to that login page and starts the session, {"location": true}
     * answers a request without lat and lon with the API error 9 (the device location is needed).
     * Answers a refused request itself and returns false.
     */
    public boolean access(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
        File file = new File(siteDir, ".access.json");
        if (!file.isFile()) {
            return true;
        }
        JsonNode rules = readJson(file, rootUrl());
        for (Iterator<Map.Entry<String, JsonNode>> it = rules.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> rule = it.next();
            JsonNode r = rule.getValue();
            if (!path.startsWith(rule.getKey())) {
                continue;
            }
            String user = r.path("user").asText() + ":" + r.path("password").asText();
            if (r.has("realm") && !("Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)))
                    .equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + r.path("realm").asText() + "\"");
                send(exchange, 401, "text/html; charset=utf-8",
                        "<html><head><title>Unauthorized</title></head><body>Unauthorized</body></html>".getBytes(StandardCharsets.UTF_8));
                return false;
            }
            if (r.has("location") && !(params.containsKey("lat") && params.containsKey("lon"))) {
                sendJson(exchange, envelope(null, error(9, null, "This site needs the device location")));
                return false;
            }
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            if (r.has("login") && (cookie == null || !cookie.contains("session="))) {
                exchange.getResponseHeaders().set("Set-Cookie", "session=" + UUID.randomUUID() + "; Path=/");
                exchange.getResponseHeaders().set("Location", r.path("login").asText());
                send(exchange, 302, "text/plain", "Found".getBytes(StandardCharsets.UTF_8));
                return false;
            }
        }
        return true;
    }

    /** Serves a file of the site folder; a folder serves its index.html. */
    public void siteFile(HttpExchange exchange, String path, String site) throws IOException {
        File file = new File(siteDir, path);
        if (file.isDirectory()) {
            file = new File(file, "index.html");
        }
        if (path.contains("..") || file.getName().startsWith(".") || !file.isFile()) {
            send(exchange, 404, "text/html; charset=utf-8",
                    "<html><head><title>Not found</title></head><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getName();
        String type = name.endsWith(".html") ? "text/html; charset=utf-8"
                : name.endsWith(".png") ? "image/png"
                : name.endsWith(".json") ? "application/json"
                : name.endsWith(".css") ? "text/css"
                : name.endsWith(".js") ? "application/javascript"
                : name.endsWith(".pdf") ? "application/pdf"
                : "application/octet-stream";
        // "<root>module/command.html", as FragmentRoutes.parse reads a site page URL
        String[] segments = new File(siteDir, site).toPath().relativize(file.toPath()).toString().split("/");
        if (name.endsWith(".html") && segments.length > 1) {
            exchange.getResponseHeaders().set("X-Kurogo-Module", segments[0]);
            exchange.getResponseHeaders().set("X-Kurogo-Command", segments[1].replaceFirst("\\.[^.]*$", ""));
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        send(exchange, 200, type, bytes);
    }

    public ObjectNode envelope(JsonNode payload, JsonNode error) {
        ObjectNode node = mapper.createObjectNode();
        node.set("response", payload);
        node.set("error", error);
        return node;
    }

    public ObjectNode error(int code, String title, String message) {
        ObjectNode node = mapper.createObjectNode();
        node.put("code", code);
        node.put("title", title);
        node.put("message", message);
        return node;
    }

    public void sendJson(HttpExchange exchange, JsonNode node) throws IOException {
        send(exchange, 200, "application/json", mapper.writeValueAsBytes(node));
    }

    public void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The query's params, decoded; "name[]" counts as "name" and the last value wins. */
    public static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            params.put(name.replace("[]", ""), value);
        }
        return params;
    }

    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
