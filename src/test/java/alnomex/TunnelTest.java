/*
 * Runs the XMPP session through the HTTP tunnel of the stub servers. The first test gives the
 * update answer a server name that only the tunnel resolves, so a Socket mode login has to fall
 * back to the tunnel. The second starts a separate stub set as the tunnel, points the update
 * answer's HTTP server at it, turns on useWap and chats with bob through it. It then stops the
 * tunnel during a poll and checks that the HTTP error reaches Check new mail and the feedback
 * text. Finally it checks that a later failed connect ends the tunnel connection's threads.
 */
package alnomex;

import static alnomex.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Properties;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.StubServers;
import unnamed.ChatView;
import unnamed.HttpTunnelConnection;
import unnamed.RosterList;

/** The session through the HTTP tunnel: HTTP mode, the fallback from Socket mode, and a failing tunnel. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TunnelTest {
    /**
     * Held in a field so that end can stop it after the second test.
     */
    static StubServers tunnel;

    @AfterClass
    public static void end() {
        tunnel.stop();
        shutdown();
    }

    private static boolean tunnelled() {
        // True once the main stubs log a tunnel line saying a connection was opened.
        return stubs.log().stream().anyMatch(l -> l.startsWith("tunnel ") && l.contains("opened to"));
    }

    @Test
    public void a_socketModeFallsBackToTheTunnel() throws Exception {
        // the phone cannot reach chat.test, the name the update answer gives; the tunnel can
        startStubs("update.mainserver", "chat.test", "tunnel.chat-name", "chat.test");
        RosterList roster = login("alice@chat.test", "alice");
        assertTrue(current() instanceof RosterList);
        assertTrue(tunnelled());
        assertTrue(text(roster).contains("Bob"));
        press("Disconnect");
        welcome();
        exit();
        // The main stubs are stopped here, because the second test starts a new set.
        stubs.stop();
    }

    @Test
    public void b_httpModeChatsUntilTheTunnelFails() throws Exception {
        Properties config = new Properties();
        config.setProperty("xmpp.port", "0");
        config.setProperty("http.port", "0");
        tunnel = StubServers.start(config);
        startStubs("update.httpserver", "http://127.0.0.1:" + tunnel.httpPort() + "/tunnel");
        boot();
        welcome();
        // Set directly before Connect so that this session goes over HTTP.
        app.settings.useWap = true;
        press("Connect");
        waitUntil("the roster", () -> current() instanceof RosterList);
        // The tunnel must log a connection opened to the main stubs' XMPP port for user1, the
        // Tunnel-User the JAD gives.
        assertTrue(tunnel.log().stream().anyMatch(l -> l.contains("opened to 127.0.0.1:" + stubs.xmppPort() + " for user1")));

        try (Buddy bob = new Buddy(stubs.xmppPort(), "bob@chat.test", "bob")) {
            bob.send("<presence/>");
            closeOnlineNotice("Bob");
            bob.send("<message type='chat' to='alice@chat.test'><body>via the tunnel?</body></message>");
            waitUntil("the chat view", () -> current() instanceof ChatView && text(current()).contains("via the tunnel?"));
            press("Reply");
            type("yes");
            press("OK");
            bob.expect("<body>yes</body>");
            // stopped while it holds the phone's poll, the tunnel fails that request; a poll that
            // reached it during the stop would get the clean "Session closed" (503) instead
            waitUntil("the tunnel to hold a poll", () -> Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> t.getKey().getState() == Thread.State.TIMED_WAITING
                && Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().equals("stubs.HttpTunnel") && f.getMethodName().equals("get"))));
            tunnel.stop();
        }
        waitUntil("the HTTP error", () -> app.settings.lastHttpError != null);
        press("Hide");
        waitUntil("the roster", () -> current() instanceof RosterList);
        press("Check new mail");
        assertShows("Something wrong happened or bad network coverage.");
        press("OK");
        waitUntil("the roster", () -> current() instanceof RosterList);
        press("Feedback...");
        Form feedback = (Form) waitFor("Feedback");
        fill((TextField) feedback.get(1), "tunnel broke");
        press("Send");
        waitUntil("the feedback", () -> stubs.log().stream().anyMatch(l -> l.contains("tunnel broke")));
        String posted = stubs.log().stream().filter(l -> l.contains("tunnel broke")).findFirst().get();
        // The feedback post must carry the MIDlet's last HTTP error inside [HTTP-ERR=...].
        assertTrue(posted, posted.contains("[HTTP-ERR=" + app.settings.lastHttpError + "]"));

        // a first request that fails ends both of the tunnel's threads
        waitUntil("the roster", () -> current() instanceof RosterList);
        press("Disconnect");
        welcome();
        // Clearing the captured console ensures that the FINALLY line found next comes from this
        // connect.
        console.setLength(0);
        press("Connect");
        waitUntil("the failed request", () -> console.indexOf("FINALLY: cli2ser") >= 0);
        // Waits until no thread's stack holds a frame of a class nested in HttpTunnelConnection,
        // whose names follow the outer name and a $.
        waitUntil("the tunnel's threads to end", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t ->
            Arrays.stream(t.getStackTrace()).anyMatch(f -> f.getClassName().startsWith(HttpTunnelConnection.class.getName() + "$"))));
    }
}
