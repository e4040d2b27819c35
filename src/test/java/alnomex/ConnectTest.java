/*
 * Drives the MIDlet through its connect paths in name order, and each test leaves state for the
 * next. The first boots with no stub servers, so Connect fails at the network. The second starts
 * the stubs and is refused on the wrong password set in the first, then corrects it to the stub's
 * value. The third relies on that saved login to connect with no press.
 */
package alnomex;

import static alnomex.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.RosterList;

/** Connect's errors, Disconnect, Minimize and the automatic connect after start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConnectTest {
    /**
     * Stops the MIDlet if it still runs, and stops the stub servers if the second test started
     * them.
     */
    @AfterClass
    public static void end() {
        shutdown();
    }

    @Test
    public void a_noServerShowsTheConnectionError() throws Exception {
        bootToWelcome();
        // Set on the settings object directly rather than through Options, so no form is needed
        // before Connect.
        app.settings.login = "alice@chat.test";
        app.settings.password = "wrong";
        press("Connect");
        assertShows("Cannot connect to server.");
        press("Disconnect");
        welcome();
        exit();
    }

    @Test
    public void b_wrongPasswordShowsTheLoginError() throws Exception {
        startStubs();
        boot();
        welcome();
        press("Connect");
        assertShows("Sorry, unable to log in. Please check username and password.");
        press("Disconnect");
        welcome();
        press("Options...");
        waitFor("Options");
        select(0);
        // Field 3 of Account settings is the password, as in Phone.login; "alice" is the stub
        // account's password, which the third test needs.
        fill((TextField) ((Form) waitFor("Account settings")).get(3), "alice");
        press("Ok");
        waitFor("Options");
        press("Close");
        welcome();
        exit();
    }

    @Test
    public void c_connectsByItselfAfterStartThenMinimizeAndDisconnect() throws Exception {
        boot();
        welcome();
        long shown = System.currentTimeMillis();
        waitUntil("the roster", () -> current() instanceof RosterList);
        // More than nine seconds must pass between the welcome screen and the roster, so the
        // connect came from the program after start and not from a press.
        assertTrue(System.currentTimeMillis() - shown > 9000);
        press("Minimize");
        // the program asks to go to the background (Display.setCurrent(null), which the emulator ignores)
        waitUntil("the minimize request", () -> app.returnScreen == null);
        // Minimize must keep the session: no disconnected line may reach the stub log before
        // Disconnect.
        assertFalse(stubs.log().stream().anyMatch(l -> l.contains("disconnected")));
        press("Disconnect");
        welcome();
        waitUntil("the logoff", () -> stubs.log().stream().anyMatch(l -> l.contains("disconnected")));
    }
}
