/*
 * Test helper that acts as a second chat user over a raw socket. The constructor connects, opens
 * an XMPP stream and logs on with iq auth, returning only after the logon reply. Tests then send
 * raw XML and wait for text in what the server sent. A daemon thread appends everything received
 * to a shared buffer, which expect polls and then empties. offer runs the file-offer exchange,
 * including an HTTP upload, and download fetches a stored file.
 */
package alnomex;

import static org.junit.Assert.fail;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** A second user: a few lines of XMPP over a plain socket to the stand-in chat service. */
public final class Buddy implements AutoCloseable {
    private final Socket socket;
    private final OutputStream out;
    private final StringBuffer received = new StringBuffer();

    public Buddy(int port, String jid, String password) throws Exception {
        socket = new Socket("127.0.0.1", port);
        out = socket.getOutputStream();
        Thread reader = new Thread(() -> {
            try (InputStream in = socket.getInputStream()) {
                byte[] b = new byte[4096];
                for (int n; (n = in.read(b)) > 0; ) {
                    received.append(new String(b, 0, n, StandardCharsets.UTF_8));
                }
            } catch (Exception closed) {
            }
        });
        // As a daemon, the reader blocked on the socket does not keep the JVM alive after the
        // tests end.
        reader.setDaemon(true);
        reader.start();
        send("<stream:stream to='chat.test' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'>");
        send("<iq id='logon' type='set'><query xmlns='jabber:iq:auth'><username>" + jid + "</username><password>"
            + password + "</password><resource>buddy</resource></query></iq>");
        // The logon reply carries the iq id 'logon', so waiting for it makes the server's
        // acceptance part of constructing a Buddy.
        expect("id='logon'");
    }

    public void send(String xml) throws Exception {
        out.write(xml.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Waits until the server has sent this text; returns all received so far and forgets it. */
    public String expect(String text) {
        // Gives the server 20 seconds, polling every 50 ms, before the test fails with everything
        // received so far.
        long end = System.currentTimeMillis() + 20000;
        while (received.indexOf(text) < 0) {
            if (System.currentTimeMillis() > end) {
                fail("buddy did not receive " + text + "; got: " + received);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        String all = received.toString();
        // Emptying the buffer means a later expect only matches newer text, so the same marker can
        // be awaited again.
        received.setLength(0);
        return all;
    }

    /** Offers a file to a user as the program does: a file id from the server, the upload, then sentfile. */
    public void offer(String to, String name, String contentType, byte[] data, String text, int httpPort) throws Exception {
        send("<iq id='sendfile' to='" + to + "' type='get'><wannasendfile/></iq>");
        String reply = expect("</id>");
        // The file id is the text between the first <id> and </id> in everything received up to
        // the reply.
        String id = reply.substring(reply.indexOf("<id>") + 4, reply.indexOf("</id>"));
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + httpPort
            + "/files?id=" + id + "&name=" + name).openConnection();
        // With output enabled, HttpURLConnection sends the request as a POST carrying the file
        // bytes.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", contentType);
        c.getOutputStream().write(data);
        if (c.getResponseCode() != 200) {
            fail("upload failed");
        }
        // Only after the upload succeeds does the sentfile iq tell the recipient the file id, its
        // content type and the text.
        send("<iq type='get' id='sentfile' to='" + to + "' contenttype='" + contentType + "'><id>" + id + "</id><data>"
            + text + "</data></iq>");
    }

    /** Downloads a file from the file store. */
    public static byte[] download(String id, int httpPort) throws Exception {
        try (InputStream in = new java.net.URL("http://127.0.0.1:" + httpPort + "/files?id=" + id).openStream()) {
            return in.readAllBytes();
        }
    }

    public void close() throws Exception {
        socket.close();
    }
}
