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
        reader.setDaemon(true);
        reader.start();
        send("<stream:stream to='chat.test' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'>");
        send("<iq id='logon' type='set'><query xmlns='jabber:iq:auth'><username>" + jid + "</username><password>"
            + password + "</password><resource>buddy</resource></query></iq>");
        expect("id='logon'");
    }

    public void send(String xml) throws Exception {
        out.write(xml.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Waits until the server has sent this text; returns all received so far and forgets it. */
    public String expect(String text) {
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
        received.setLength(0);
        return all;
    }

    public void close() throws Exception {
        socket.close();
    }
}
