/*
 * Runs one HTTP request per start on a new thread: start stores the URL, payload and content type
 * in fields, and run reads them. A non-null payload selects a POST upload, and null selects a
 * download. All progress and result events reach the listener on the transfer thread, not the
 * caller's. cancel sets a flag that run checks between 512-byte chunks and after the response
 * code, and closes the connection so a blocked read or write ends.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Moves a media file to or from the file server (AppSettings.getFtUrl()) on its own thread.
 * Sending reports 10 (Long percent), 0 (done) or -2 (failed); receiving reports 20 (Long percent),
 * 1 (a Hashtable with "data" and "Content-Type") or -3 (the details).
 */
public final class MediaTransfer implements Runnable {
    private ClientListener listener;
    private String url;
    private byte[] data;
    private String contentType;
    private HttpConnection connection;
    private boolean cancelled;

    public MediaTransfer(ClientListener listener) {
        this.listener = listener;
    }

    public void send(String fileId, byte[] data, String fromJid, String toJid, String mode, String contentType, String fileName, String description) {
        // The URL is the file server address with the file id, both JIDs, the file name and the
        // mode added as query parameters, unencoded.
        start(AppSettings.getFtUrl() + "?id=" + fileId + "&from=" + fromJid + "&to=" + toJid + "&name=" + fileName + "&mode=" + mode, data, contentType);
    }

    public void receive(String fileId, String user) {
        if (AppSettings.getFtUrl() == null) {
            // Without a known file server no URL can be built, so receive fails at once and no
            // thread starts.
            throw new IllegalStateException("No file server known");
        }
        start(AppSettings.getFtUrl() + "?id=" + fileId + "&user=" + user, null, null);
    }

    private synchronized void start(String url, byte[] data, String contentType) {
        this.url = url;
        this.data = data;
        this.contentType = contentType;
        cancelled = false;
        new Thread(this).start();
    }

    public synchronized void cancel() {
        cancelled = true;
        try {
            connection.close();
        } catch (Throwable ex) {
        }
    }

    public void run() {
        // The direction is chosen once, from whether start was given data, and decides the event
        // codes used later, including -2 or -3 on failure.
        boolean sending = data != null;
        try {
            connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
            if (sending) {
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", contentType);
                OutputStream out = connection.openOutputStream();
                // The payload is written in 512-byte chunks. For 1300 bytes, the chunks are 0-511,
                // 512-1023 and 1024-1299, the last of 276 bytes.
                for (int off = 0; off < data.length && !cancelled; off += 512) {
                    out.write(data, off, Math.min(512, data.length - off));
                    // The percent counts the bytes written so far, capped at the length. For 1300
                    // bytes the events carry 39, 78 and 100.
                    listener.handleEvent(10, new Long((off + 512L >= data.length ? data.length : off + 512L) * 100 / data.length));
                }
                out.close();
            }
            int code = connection.getResponseCode();
            // Cancellation is checked before the status code, so a cancelled transfer reports
            // "Cancelled" even when the server answered 200.
            if (cancelled || code != HttpConnection.HTTP_OK) {
                throw new Exception(cancelled ? "Cancelled" : "HTTP code " + code);
            }
            if (sending) {
                listener.handleEvent(0, null);
                return;
            }
            // getLength is -1 when the server sends no length; progress events are then skipped,
            // but the download still completes.
            long length = connection.getLength();
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            for (int n; (n = in.read(buffer)) != -1 && !cancelled; ) {
                bytes.write(buffer, 0, n);
                if (length > 0) {
                    listener.handleEvent(20, new Long(bytes.size() * 100L / length));
                }
            }
            if (cancelled) {
                throw new Exception("Cancelled");
            }
            Hashtable result = new Hashtable();
            result.put("data", bytes.toByteArray());
            // The content type is added only when the server sent one, so the listener must allow
            // the key to be absent.
            if (connection.getType() != null) {
                result.put("Content-Type", connection.getType());
            }
            listener.handleEvent(1, result);
        } catch (Throwable ex) {
            // The failure event carries the exception message, or its toString when the message is
            // null.
            listener.handleEvent(sending ? -2 : -3, ex.getMessage() != null ? ex.getMessage() : ex.toString());
        } finally {
            try {
                connection.close();
            } catch (Throwable ex) {
            }
        }
    }
}
