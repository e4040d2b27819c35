/*
 * Drives the MIDlet against the stub servers through its startup update check, the newer-version
 * offer and the feedback screen; NAME_ASCENDING makes JUnit run a, b and c in that order, and they
 * share one running app. Test a stops its stubs before it ends, so b starts fresh ones and with a
 * newer version configured. b leaves the app at the welcome screen with login and password set and
 * its stubs still running, which c needs for the feedback post and its email field. c stops those
 * stubs midway to reach the no-connection path, and end shuts everything down once after the last
 * test.
 */
package alnomex;

import static alnomex.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.AppSettings;

/** The update check's answer, the newer-version offer, and feedback. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UpdateTest {
    @AfterClass
    public static void end() {
        shutdown();
    }

    @Test
    public void a_updateAnswerSetsTheServers() throws Exception {
        startStubs("update.backupserver", "127.0.0.2", "update.backupport", "5999",
            "update.backuphttpserver", "http://127.0.0.2:8999/tunnel");
        bootToWelcome();
        assertEquals("Account settings", current().getTitle());
        String main = "127.0.0.1:" + stubs.xmppPort();
        String http = "http://127.0.0.1:" + stubs.httpPort();
        assertEquals(Arrays.asList(main, "127.0.0.2:5999"), app.settings.hosts);
        assertEquals(Arrays.asList(http + "/tunnel", "http://127.0.0.2:8999/tunnel"), app.settings.wapHosts);
        assertEquals(http + "/files", AppSettings.getFtUrl());
        // The update request must reach the stub carrying the app's version 3.1.9 and the JVM's
        // microedition.platform property as the phone model.
        assertTrue(stubs.log().contains("update check: X-version=3.1.9 X-phone-model=" + System.getProperty("microedition.platform")));
        press("Cancel");
        waitFor("Options");
        press("Close");
        welcome();
        exit();
        stubs.stop();
    }

    @Test
    public void b_newerVersionIsOffered() throws Exception {
        // "3.1.10" must count as newer than "3.1.9", so versions are compared part by part as
        // numbers; a plain string comparison would put "3.1.10" first and show no offer.
        startStubs("update.lastversion", "3.1.10", "update.description", "Faster roster");
        boot();
        Form offer = (Form) waitFor("Checking for the new version...");
        // The Update command only appears once the check's answer arrives, so the test polls
        // instead of asserting at once.
        waitUntil("the offer", () -> commands(offer).contains("Update"));
        assertTrue(text(offer).contains("There's a new version available: 3.1.10 (currently you have '3.1.9')"));
        assertTrue(text(offer).contains("Changes in new version: Faster roster"));
        press("Update");
        assertShows("to get the latest version.");
        press("Close");
        waitFor("Checking for the new version...");
        app.settings.login = "alice@chat.test";
        app.settings.password = "alice";
        press("Cancel");
        welcome();
    }

    @Test
    public void c_feedbackIsPosted() throws Exception {
        press("Feedback...");
        Form form = (Form) waitFor("Feedback");
        press("Send");
        assertShows("You did not write anything as feedback text.");
        press("Close");
        waitFor("Feedback");
        Thread.sleep(3500); // past the closed warning's timeout: later timed alerts still close
        ((ChoiceGroup) form.get(0)).setSelectedIndex(2, true);
        fill((TextField) form.get(1), "Roster is slow");
        press("Send");
        waitFor("Thank you!");
        // The post reaches the stub after "Thank you!" is shown, so the log is polled.
        waitUntil("the feedback post", () -> stubs.log().stream().anyMatch(l -> l.contains("Roster is slow")));
        String posted = stubs.log().stream().filter(l -> l.contains("Roster is slow")).findFirst().get();
        assertTrue(posted, posted.contains("email=alice@chat.test") && posted.contains("[Type: I've found a bug!][J2ME][3.1.9]"));
        welcome();

        // With the stubs stopped, the second send must fail to connect; the same form object is
        // reused, and its text field must have been cleared by the successful send.
        stubs.stop();
        press("Feedback...");
        waitFor("Feedback");
        assertEquals("", ((TextField) form.get(1)).getString());
        fill((TextField) form.get(1), "Anyone there?");
        press("Send");
        assertShows("Sorry, cannot connect to internet for sending feedback.");
        press("Close");
        waitFor("Feedback");
        press("Cancel");
        welcome();
    }
}
