/*
 * Stand-in for the app's API server (www.tunnel-app.example), which signs users in and commands
 * the VPN servers, so it is not rebuilt. An HTTPS server on 127.0.0.1:443, started by the tests,
 * that answers MainActivity's calls from the request's own values; the exit-IP probes are answered
 * from the tunnel state of the GoBackend stand-in. It knows three servers and one account of each
 * kind (super, select, dedicated).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.config.Config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiServer {
    private static final List<String> SERVERS = List.of(
            "kr01.tunnel-app.example", "kr02.tunnel-app.example", "kr03.tunnel-app.example");
    private static final Map<String, String> LABELS = Map.of(
            "kr01.tunnel-app.example", "서울 1", "kr03.tunnel-app.example", "서울 3");
    /** Full for select users. */
    private static final String FULL = "kr03.tunnel-app.example";
    /** Exit address of each endpoint host (documentation ranges, never called); the relay exits through kr02. */
    private static final Map<String, String> EXITS = Map.of(
            "kr01.tunnel-app.example", "198.51.100.1",
            "kr02.tunnel-app.example", "198.51.100.2",
            "kr03.tunnel-app.example", "198.51.100.3",
            "203.0.113.20", "198.51.100.2");

    private record Account(String password, String kind, int days) {}

    private static final Map<String, Account> ACCOUNTS = Map.of(
            "super1", new Account("super-pass", "super", 30),
            "select1", new Account("select-pass", "select", 14),
            "direct1", new Account("direct-pass", "dedicated", 90));
    private static final String DEDICATED_SERVER = "kr01.tunnel-app.example";

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, String> sessions = new HashMap<>();
    private static final Map<String, Set<String>> assigned = new HashMap<>();
    private static final Map<String, Integer> heartbeats = new HashMap<>();
    private static final Map<String, Integer> ports = new HashMap<>();
    private static final Map<String, String> serverKeys = new HashMap<>();
    private static final Set<String> unreachable = new HashSet<>();
    private static int commandsIssued;
    private static HttpsServer server;

    private interface Call {
        JSONObject answer(JSONObject request) throws JSONException;
    }

    private ApiServer() {
    }

    /** Starts the server once per JVM, with the key in the trust store that the build made. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        // Under Robolectric the JDK's own TLS fails to start once Conscrypt is the first provider.
        SSLContext tls = SSLContext.getInstance("TLS", "Conscrypt");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(tls));
        s.setExecutor(Executors.newCachedThreadPool());
        s.createContext("/api/mobile_login.php", json(ApiServer::login));
        s.createContext("/api/wg_config.php", json(ApiServer::wgConfig));
        s.createContext("/api/wg_peer_status.php", json(request -> {
            int id = request.optInt("command_id");
            return new JSONObject().put("ready", id >= 1 && id <= commandsIssued);
        }));
        s.createContext("/api/session_heartbeat.php", json(request -> session(request, true)));
        s.createContext("/api/session_logout.php", json(request -> session(request, false)));
        for (String path : List.of("/api/ip.php", "/", "/ip")) s.createContext(path, ApiServer::exitIp);
        s.start();
        server = s;
    }

    /** A test's call: traffic to this endpoint host gets no exit address, as over a dead tunnel. */
    public static synchronized void setReachable(String host, boolean reachable) {
        if (reachable) unreachable.remove(host);
        else unreachable.add(host);
    }

    /** The device that holds the user's session, or null. */
    public static synchronized String sessionDevice(String user) {
        return sessions.get(user);
    }

    public static synchronized int heartbeats(String user) {
        return heartbeats.getOrDefault(user, 0);
    }

    private static Account account(JSONObject request) {
        Account account = ACCOUNTS.get(request.optString("username"));
        return account != null && account.password.equals(request.optString("password")) ? account : null;
    }

    private static JSONObject fail(String error) throws JSONException {
        return new JSONObject().put("ok", false).put("error", error);
    }

    private static JSONObject login(JSONObject request) throws JSONException {
        Account account = account(request);
        if (account == null) return fail("아이디 또는 비밀번호가 올바르지 않습니다");
        Set<String> excluded = new HashSet<>();
        JSONArray excludeList = request.optJSONArray("exclude_servers");
        for (int i = 0; excludeList != null && i < excludeList.length(); i++) excluded.add(excludeList.getString(i));
        String prefer = request.optString("prefer_server", "");
        JSONObject answer = new JSONObject().put("ok", true).put("days", account.days);
        String host;
        if (account.kind.equals("super")) {
            host = !prefer.isEmpty() && !excluded.contains(prefer) ? prefer
                    : SERVERS.stream().filter(h -> !excluded.contains(h)).findFirst().orElse(null);
            if (host == null) return fail("사용할 수 있는 회선이 없습니다");
            answer.put("mode", "super");
        } else if (account.kind.equals("select")) {
            if (prefer.isEmpty()) return answer.put("need_pick", true).put("servers", serverList());
            if (!SERVERS.contains(prefer)) return fail("없는 회선입니다: " + prefer);
            if (prefer.equals(FULL)) return fail("회선이 가득 찼습니다: " + prefer);
            host = prefer;
            answer.put("mode", "select").put("user_type", "select");
        } else {
            host = DEDICATED_SERVER;
            answer.put("sticky", true).put("user_type", "direct");
        }
        String user = request.getString("username");
        sessions.put(user, request.optString("device_id"));
        assigned.computeIfAbsent(user, u -> new HashSet<>()).add(host);
        return answer.put("server", host);
    }

    private static JSONArray serverList() throws JSONException {
        JSONArray list = new JSONArray();
        for (String host : SERVERS) {
            JSONObject entry = new JSONObject().put("host", host)
                    .put("code", host.substring(0, 4).toUpperCase()).put("available", !host.equals(FULL));
            if (LABELS.containsKey(host)) entry.put("label", LABELS.get(host));
            list.put(entry);
        }
        return list;
    }

    private static JSONObject wgConfig(JSONObject request) throws JSONException {
        if (account(request) == null) return fail("아이디 또는 비밀번호가 올바르지 않습니다");
        String host = request.optString("server");
        if (!assigned.getOrDefault(request.getString("username"), Set.of()).contains(host)) {
            return fail("배정되지 않은 회선입니다: " + host);
        }
        // Each server's ports lie within its own thousand: kr01 51000–51999, kr02 52000–52999, ...
        int base = 51000 + 1000 * SERVERS.indexOf(host);
        int port = ports.getOrDefault(host, base + 820);
        if (request.optBoolean("refresh_port")) port = base + (port - base + 1) % 1000;
        ports.put(host, port);
        String allowed = "global".equals(request.optString("tunnel_mode")) ? "0.0.0.0/0" : "10.8.0.0/16";
        String config = "[Interface]\n"
                + "PrivateKey = " + newKey() + "\n"
                + "Address = 10.8." + (SERVERS.indexOf(host) + 1) + ".2/32\n"
                + "DNS = 1.1.1.1\n"
                + "MTU = 1280\n"
                + "\n[Peer]\n"
                + "PublicKey = " + serverKeys.computeIfAbsent(host, h -> newKey()) + "\n"
                + "AllowedIPs = " + allowed + "\n"
                + "Endpoint = " + host + ":" + port + "\n";
        return new JSONObject().put("ok", true).put("config", config).put("peer_command_id", ++commandsIssued);
    }

    private static JSONObject session(JSONObject request, boolean keep) throws JSONException {
        if (account(request) == null) return fail("아이디 또는 비밀번호가 올바르지 않습니다");
        String user = request.getString("username");
        String device = request.optString("device_id");
        if (keep) {
            sessions.put(user, device);
            heartbeats.merge(user, 1, Integer::sum);
        } else {
            sessions.remove(user, device);
        }
        return new JSONObject().put("ok", true);
    }

    private static String newKey() {
        byte[] key = new byte[32];
        RANDOM.nextBytes(key);
        return Base64.getEncoder().encodeToString(key);
    }

    private static void exitIp(HttpExchange exchange) throws IOException {
        Config up = GoBackend.upConfig();
        String ip;
        if (up == null) {
            ip = exchange.getRemoteAddress().getAddress().getHostAddress();
        } else {
            String endpoint = up.get("Peer", "Endpoint");
            String host = endpoint.substring(0, endpoint.lastIndexOf(':'));
            synchronized (ApiServer.class) {
                ip = unreachable.contains(host) ? null : EXITS.get(host);
            }
        }
        send(exchange, ip == null ? 503 : 200, ip == null ? new byte[0] : ip.getBytes(StandardCharsets.UTF_8));
    }

    private static HttpHandler json(Call call) {
        return exchange -> {
            JSONObject answer;
            try (InputStream in = exchange.getRequestBody()) {
                JSONObject request = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                synchronized (ApiServer.class) {
                    answer = call.answer(request);
                }
            } catch (JSONException e) {
                send(exchange, 400, new byte[0]);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
        };
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
