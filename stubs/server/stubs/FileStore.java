/*
 * Stand-in for the media file store used by MediaTransfer (/files): keeps uploaded files in
 * memory and serves them back by id. Preloads every file in the configured directory
 * (id = file name without extension, content type from the extension).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class FileStore implements HttpHandler {
    record Entry(byte[] data, String contentType, String name) {
    }

    private final StubServers owner;
    private final Map<String, Entry> files = new ConcurrentHashMap<>();

    FileStore(StubServers owner, File dir) throws IOException {
        this.owner = owner;
        File[] list = dir.listFiles();
        if (list == null) {
            owner.log("file store: no directory " + dir + ", starting empty");
            return;
        }
        for (File f : list) {
            if (!f.isFile()) {
                continue;
            }
            String n = f.getName();
            int dot = n.lastIndexOf('.');
            String id = dot > 0 ? n.substring(0, dot) : n;
            String ext = dot > 0 ? n.substring(dot + 1).toLowerCase() : "";
            String ct = ext.equals("png") ? "image/png" : ext.equals("jpg") ? "image/jpeg"
                    : ext.equals("mid") ? "audio/midi" : "application/octet-stream";
            files.put(id, new Entry(Files.readAllBytes(f.toPath()), ct, n));
            owner.log("file store: preloaded " + id + " (" + n + ", " + ct + ", " + f.length() + " bytes)");
        }
    }

    Entry get(String id) {
        return id == null ? null : files.get(id);
    }

    boolean contains(String id) {
        return files.containsKey(id);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = StubServers.query(ex);
            String id = q.get("id");
            String method = ex.getRequestMethod();
            if (method.equals("POST") || method.equals("PUT")) {
                byte[] body = ex.getRequestBody().readAllBytes();
                if (id == null || id.isEmpty()) {
                    owner.log("file upload without id rejected");
                    StubServers.respond(ex, 400, "text/plain", "missing id\n".getBytes());
                    return;
                }
                String ct = ex.getRequestHeaders().getFirst("Content-Type");
                if (ct == null || ct.isEmpty()) {
                    ct = "application/octet-stream";
                }
                String name = q.getOrDefault("name", id);
                files.put(id, new Entry(body, ct, name));
                owner.log("file upload: id=" + id + " from=" + q.get("from") + " to=" + q.get("to") + " name="
                        + name + " mode=" + q.get("mode") + " type=" + ct + " size=" + body.length);
                StubServers.respond(ex, 200, "text/plain", "OK\n".getBytes());
            } else if (method.equals("GET")) {
                Entry e = get(id);
                owner.log("file download: id=" + id + " user=" + q.get("user")
                        + (e == null ? " -> 404" : " -> " + e.data().length + " bytes"));
                if (e == null) {
                    StubServers.respond(ex, 404, "text/plain", "no such file\n".getBytes());
                } else {
                    StubServers.respond(ex, 200, e.contentType(), e.data());
                }
            } else {
                StubServers.respond(ex, 405, "text/plain", "method not allowed\n".getBytes());
            }
        } catch (IllegalArgumentException bad) {
            StubServers.respond(ex, 400, "text/plain", "bad request\n".getBytes());
        }
    }
}
