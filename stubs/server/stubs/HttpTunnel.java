/*
 * Stand-in for the vendor's HTTP tunnel (/tunnel) spoken by HttpTunnelConnection: sessions keyed
 * by the "id" request header; the first POST (with x-host/x-port) opens a TCP connection, POST
 * bodies are written to it, and GET long-polls (header "timeout", ms) return what it sent back.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class HttpTunnel implements HttpHandler {
    private final StubServers owner;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    private final class Session implements Runnable {
        final String id;
        final Socket socket;
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        boolean closed;

        Session(String id, Socket socket) {
            this.id = id;
            this.socket = socket;
        }

        @Override
        public void run() {
            byte[] b = new byte[4096];
            try (InputStream in = socket.getInputStream()) {
                int n;
                while ((n = in.read(b)) > 0) {
                    synchronized (this) {
                        buffer.write(b, 0, n);
                        notifyAll();
                    }
                }
            } catch (IOException ignored) {
                // connection dropped or closed by stop()
            }
            close();
            owner.log("tunnel " + id + ": target connection closed");
        }

        void close() {
            synchronized (this) {
                closed = true;
                notifyAll();
            }
            StubServers.closeQuietly(socket);
        }
    }

    HttpTunnel(StubServers owner) {
        this.owner = owner;
    }

    void closeAll() {
        for (Session s : new ArrayList<>(sessions.values())) {
            s.close();
        }
        sessions.clear();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String id = ex.getRequestHeaders().getFirst("id");
        if (id == null) {
            StubServers.respond(ex, 400, "text/plain", "missing id header\n".getBytes());
        } else if (ex.getRequestMethod().equals("POST")) {
            post(ex, id);
        } else if (ex.getRequestMethod().equals("GET")) {
            get(ex, id);
        } else {
            StubServers.respond(ex, 405, null, null);
        }
    }

    private void post(HttpExchange ex, String id) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String host = ex.getRequestHeaders().getFirst("x-host");
        String port = ex.getRequestHeaders().getFirst("x-port");
        Session s = sessions.get(id);
        if (host != null && port != null && (s == null || s.closed)) {
            Socket sock = new Socket();
            sock.setTcpNoDelay(true);
            try {
                sock.connect(new InetSocketAddress(owner.tunnelTarget(host), Integer.parseInt(port.trim())), 10000);
            } catch (IOException | IllegalArgumentException e) {
                sock.close();
                owner.log("tunnel " + id + ": cannot connect to " + host + ":" + port + ": " + e);
                StubServers.respond(ex, 502, null, null);
                return;
            }
            s = new Session(id, sock);
            sessions.put(id, s);
            StubServers.daemon(s, "stub-tunnel-" + id);
            owner.log("tunnel " + id + ": opened to " + host + ":" + port + " for " + ex.getRequestHeaders().getFirst("x-user"));
        }
        if (s == null) {
            owner.log("tunnel " + id + ": POST for unknown session");
            StubServers.respond(ex, 404, null, null);
            return;
        }
        try {
            synchronized (s.socket) {
                s.socket.getOutputStream().write(body);
                s.socket.getOutputStream().flush();
            }
        } catch (IOException e) {
            s.close();
            owner.log("tunnel " + id + ": write failed: " + e);
            StubServers.respond(ex, 503, null, null);
            return;
        }
        owner.log("tunnel " + id + ": POST " + body.length + " bytes");
        StubServers.respond(ex, 200, null, null);
    }

    private void get(HttpExchange ex, String id) throws IOException {
        Session s = sessions.get(id);
        if (s == null) {
            StubServers.respond(ex, 503, null, null);
            return;
        }
        long timeout = 30000;
        try {
            timeout = Long.parseLong(ex.getRequestHeaders().getFirst("timeout").trim());
        } catch (RuntimeException noHeader) {
            // keep the default
        }
        byte[] data;
        boolean gone;
        synchronized (s) {
            long end = System.currentTimeMillis() + Math.max(0, timeout);
            try {
                for (long left = end - System.currentTimeMillis();
                     s.buffer.size() == 0 && !s.closed && left > 0;
                     left = end - System.currentTimeMillis()) {
                    s.wait(left);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            data = s.buffer.toByteArray();
            s.buffer.reset();
            gone = data.length == 0 && s.closed;
        }
        if (data.length > 0) {
            owner.log("tunnel " + id + ": GET " + data.length + " bytes");
            StubServers.respond(ex, 200, "application/octet-stream", data);
        } else if (gone) {
            sessions.remove(id, s);
            owner.log("tunnel " + id + ": session closed (503)");
            StubServers.respond(ex, 503, null, null);
        } else {
            StubServers.respond(ex, 204, null, null);
        }
    }
}
