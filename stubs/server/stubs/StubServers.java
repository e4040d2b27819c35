/*
 * Stand-in for the whole vendor back end: starts the chat service (ChatServer) and one HTTP server
 * with the update check (/update), the feedback form (/feedback), the HTTP tunnel (/tunnel,
 * HttpTunnel) and the media file store (/files, FileStore). Configured by one properties file,
 * logs every event to an in-memory list and to System.out.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServers {
    private final Properties config;
    private final List<String> logLines = new ArrayList<>();
    private final String host;
    private ChatServer chat;
    private HttpServer http;
    private ExecutorService httpPool;
    private HttpTunnel tunnel;
    private FileStore files;

    private StubServers(Properties config) {
        this.config = config;
        this.host = config.getProperty("host", "127.0.0.1").trim();
    }

    /** Starts all services; port 0 in the config picks a free port. */
    public static StubServers start(Properties config) throws IOException {
        StubServers s = new StubServers(config == null ? new Properties() : config);
        try {
            s.startAll();
        } catch (IOException | RuntimeException e) {
            s.stop();
            throw e;
        }
        return s;
    }

    private void startAll() throws IOException {
        files = new FileStore(this, path("files.dir", "stubs/data/files"));
        chat = new ChatServer(this, files, path("users", "stubs/data/users.txt"),
                path("mail.dir", "stubs/data/mail"));
        chat.start(host, intProp("xmpp.port", 5222));

        // Without TCP_NODELAY, headers and body go out as two segments and Nagle's algorithm
        // adds ~40 ms per response; the JDK server reads this property once, at first use.
        if (System.getProperty("sun.net.httpserver.nodelay") == null) {
            System.setProperty("sun.net.httpserver.nodelay", "true");
        }
        httpPool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-http");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress(host, intProp("http.port", 8480)), 50);
        http.setExecutor(httpPool);
        tunnel = new HttpTunnel(this);
        http.createContext("/update", this::update);
        http.createContext("/feedback", this::feedback);
        http.createContext("/tunnel", tunnel);
        http.createContext("/files", files);
        http.createContext("/", ex -> respond(ex, 404, "text/plain", "not found\n".getBytes()));
        http.start();
        log("stubs started: xmpp " + host + ":" + xmppPort() + ", http " + host + ":" + httpPort());
    }

    public int xmppPort() {
        return chat.port();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    /** Closes everything, including client sockets and tunnel sessions. */
    public void stop() {
        if (http != null) {
            http.stop(0);
        }
        if (tunnel != null) {
            tunnel.closeAll();
        }
        if (chat != null) {
            chat.stop();
        }
        if (httpPool != null) {
            httpPool.shutdownNow();
        }
    }

    /** A snapshot copy of the log lines. */
    public List<String> log() {
        synchronized (logLines) {
            return new ArrayList<>(logLines);
        }
    }

    void log(String line) {
        synchronized (logLines) {
            logLines.add(line);
        }
        System.out.println("[stubs] " + line);
    }

    public static void main(String[] args) throws Exception {
        String file = args.length > 0 ? args[0] : "stubs/stubs.properties";
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        }
        StubServers s = start(p);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        String base = "http://" + s.host + ":" + s.httpPort();
        System.out.println("chat (XMPP): " + s.host + ":" + s.xmppPort() + "\nhttp port:   " + s.httpPort());
        for (String path : new String[] {"update", "feedback", "tunnel", "files"}) {
            System.out.println(String.format("%-12s %s/%s", path + ":", base, path));
        }
        Thread.currentThread().join();
    }

    // ---- config helpers ----

    private File path(String key, String def) {
        return new File(config.getProperty(key, def).trim());
    }

    private int intProp(String key, int def) {
        String v = config.getProperty(key);
        return v == null || v.trim().isEmpty() ? def : Integer.parseInt(v.trim());
    }

    /** The tunnel reaches the chat service under its own name (tunnel.chat-name), as inside the vendor's network. */
    String tunnelTarget(String name) {
        return name.equals(prop("tunnel.chat-name", null)) ? host : name;
    }

    private String prop(String key, String def) {
        String v = config.getProperty(key);
        return v == null || v.trim().isEmpty() ? def : v.trim();
    }

    // ---- /update and /feedback ----

    private void update(HttpExchange ex) throws IOException {
        Map<String, String> h = new HashMap<>();
        log("update check: X-version=" + ex.getRequestHeaders().getFirst("X-version")
                + " X-phone-model=" + ex.getRequestHeaders().getFirst("X-phone-model"));
        String base = "http://" + host + ":" + httpPort();
        h.put("X-mainserver", prop("update.mainserver", host));
        h.put("X-mainport", prop("update.mainport", String.valueOf(xmppPort())));
        h.put("X-httpserver", prop("update.httpserver", base + "/tunnel"));
        h.put("X-ft-url", prop("update.ft-url", base + "/files"));
        h.put("X-lastversion", prop("update.lastversion", "3.1.9"));
        for (String k : new String[] {"description", "backupserver", "backupport", "backuphttpserver"}) {
            String v = prop("update." + k, null);
            if (v != null) {
                h.put("X-" + k, v);
            }
        }
        h.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        respond(ex, 200, "text/plain", ("latest version " + h.get("X-lastversion") + "\n").getBytes());
    }

    private void feedback(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            body = URLDecoder.decode(body, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException keepRaw) {
            // not form-encoded: log as is
        }
        log("feedback: email=" + ex.getRequestHeaders().getFirst("email")
                + " message=" + ex.getRequestHeaders().getFirst("message") + " body=" + body);
        respond(ex, 200, "text/plain", "thank you\n".getBytes());
    }

    // ---- shared helpers ----

    static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    static void closeQuietly(java.io.Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException ignored) {
            // closing anyway
        }
    }

    static void respond(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        if (body == null || body.length == 0) {
            ex.sendResponseHeaders(code, -1);
        } else {
            ex.sendResponseHeaders(code, body.length);
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> m = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String part : q.split("&")) {
                int i = part.indexOf('=');
                String k = i < 0 ? part : part.substring(0, i);
                String v = i < 0 ? "" : part.substring(i + 1);
                m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    /** XML escape for text and single- or double-quoted attribute values. */
    static String esc(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder b = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '\'': b.append("&apos;"); break;
                case '"': b.append("&quot;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }
}
