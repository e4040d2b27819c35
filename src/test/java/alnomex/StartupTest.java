/*
 * Checks the start sequence across three boots in one JVM. Disagree on the licence ends the
 * program. Agree leads to an update check against a local socket that takes the request and hangs
 * up, which gives the connection warning and then the welcome screen. A third boot does not show
 * the licence, because the earlier Agree was kept.
 */
package alnomex;

import static alnomex.Phone.*;
import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Displayable;

import org.junit.AfterClass;
import org.junit.Test;

/** Licence, update check, welcome screen and Exit, from the program's own start. */
public class StartupTest {
    @AfterClass
    public static void end() {
        shutdown();
    }

    /**
     * Accepts and closes every later connection on a daemon thread; when the server socket closes,
     * the exception ends the loop.
     */
    private static void hangUpAll(ServerSocket server) {
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    server.accept().close();
                }
            } catch (java.io.IOException closed) {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    @Test
    public void licenceThenUpdateCheckThenWelcome() throws Exception {
        boot();
        waitFor("License");
        press("Disagree");
        waitUntil("the program to end", () -> !running());

        // an update server that takes the request and hangs up without an answer
        try (ServerSocket update = new ServerSocket(0)) {
            // With stubs null, boot takes its update URL from the phone.update property.
            stubs = null;
            System.setProperty("phone.update", "http://127.0.0.1:" + update.getLocalPort());
            boot();
            waitFor("License");
            press("Agree");
            // Holding the first request open keeps the check screen up long enough for waitFor to
            // see it.
            try (Socket request = update.accept()) {
                waitFor("Checking for the new version...");
            }
            hangUpAll(update);
            Displayable warning = waitFor("Warning");
            assertTrue(text(warning).contains("The connection to server was not successfull"));
            press("Close");
            Displayable welcome = welcome();
            assertTrue(commands(welcome).containsAll(java.util.List.of("Connect", "Options...", "Update", "Feedback...", "Exit")));
            exit();

            boot();
            Displayable first = waitFor("Checking for the new version...", "License", "Warning");
            assertNotEquals("License", first.getTitle());
        } finally {
            System.clearProperty("phone.update");
        }
    }
}
