/*
 * Drives one logged-on session through the client UI with helpers from Phone; JUnit runs the test
 * methods in name order. Each test leaves the client at the roster and a logged-on buddy, which
 * the next test relies on. start writes a mail file and logs both users on before any test; end
 * closes the buddy's socket and shuts the session down.
 */
package alnomex;

import static alnomex.Phone.*;
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.ChatView;
import unnamed.RosterList;

/** A logged-in session over a socket: roster, presence, messages, subscriptions, the roster menu and mail. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {
    static Path mail;
    static RosterList roster;
    static Buddy bob;

    @BeforeClass
    public static void start() throws Exception {
        mail = Files.createTempDirectory("mail");
        // Each line of the mail file holds an id, a time in milliseconds and a text; this first
        // file holds two messages.
        Files.writeString(mail.resolve("alice.txt"), "1001 1767261600000 Welcome\n1002 1771581600000 Lunch?\n");
        bob = aliceAndBob("mail.dir", mail.toString());
        roster = app.roster;
    }

    @AfterClass
    public static void end() throws Exception {
        bob.close();
        shutdown();
    }

    /**
     * Returns the first row whose text starts with the name, or -1 when there is none.
     */
    private static int row(String name) {
        for (int i = 0; i < roster.size(); i++) {
            if (roster.getString(i).startsWith(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Waits for a row with exactly this text and the status icon at this index. The tests use 0
     * for offline, 2 for away, 3 for busy and 4 for online.
     */
    private static void waitForRow(String text, int icon) {
        waitUntil("roster row " + text, () -> current() == roster && row(text) >= 0
            && roster.getString(row(text)).equals(text) && roster.getImage(row(text)) == app.statusIcons[icon]);
    }

    @Test
    public void a_logonShowsTheRosterWithPresence() throws Exception {
        assertTrue(text(roster).contains("Carol"));
        assertEquals(app.statusIcons[0], roster.getImage(row("Carol")));
        bob.send("<presence/>");
        assertTrue(waitFor("Bob is online").getTitle().equals("Bob is online"));
        press("Close");
        // Once the online notice is closed, the row shows the presence label after the contact
        // name.
        waitForRow("Bob - Online", 4);
        bob.send("<presence><show>away</show><status>at lunch</status></presence>");
        // A status text replaces the presence label in the row, while the icon still follows the
        // show value.
        waitForRow("Bob - at lunch", 2);
        bob.send("<presence><show>dnd</show></presence>");
        waitForRow("Bob - Busy", 3);
        bob.send("<presence type='unavailable'/>");
        waitForRow("Bob - Offline", 0);
        press("Hide offline");
        // With every contact offline, hiding offline contacts leaves no rows, and the command
        // turns into "Show offline".
        waitUntil("offline contacts hidden", () -> roster.size() == 0 && commands(roster).contains("Show offline"));
        press("Show offline");
        waitUntil("offline contacts shown", () -> roster.size() == 2);
        assertTrue(stubs.log().contains("settings from alice@chat.test: 127.0.0.1:" + stubs.xmppPort()));
        assertTrue(stubs.log().contains("lookup answered by alice@chat.test"));
    }

    @Test
    public void b_messagesBothWaysWithSoundAndVibration() throws Exception {
        // Turning vibration on makes the incoming message below trigger both the sound and the
        // vibration.
        app.settings.notifyVibration = true;
        roster.setSelectedIndex(row("Bob"), true);
        press("Send...");
        type("Are you there?");
        press("OK");
        bob.expect("<body>Are you there?</body>");
        waitUntil("the chat view", () -> current() instanceof ChatView && text(current()).contains("Me: \nAre you there?"));
        press("Hide");
        waitUntil("the roster", () -> current() == roster);

        // The console is cleared so the sound and vibration check below only matches output caused
        // by this message.
        console.setLength(0);
        // The vCard result gives the display name that the chat view then shows as the sender.
        bob.send("<iq type='result' id='getvcard' to='alice@chat.test'><vCard><FN>Bob</FN></vCard></iq>");
        bob.send("<message type='chat' to='alice@chat.test'><body>Yes &amp; you?</body></message>");
        waitUntil("the chat view", () -> current() instanceof ChatView && text(current()).contains("Yes & you?"));
        // Each received line starts with a time in hh:mm:ss form before the sender's name.
        assertTrue(text(current()).matches("(?s).*\\d\\d:\\d\\d:\\d\\d Bob: .*"));
        assertTrue(text(current()).contains("Are you there?"));
        waitUntil("the alert sound and the vibration", () -> console.indexOf("PLAYING SOUND!") >= 0
            && console.indexOf("[device] Siemens vibrator") >= 0);
        press("Reply");
        type("Fine");
        press("OK");
        bob.expect("<body>Fine</body>");
        waitUntil("the chat view", () -> current() instanceof ChatView && text(current()).contains("Fine"));
        press("Hide");
        waitUntil("the roster", () -> current() == roster);
    }

    @Test
    public void c_subscriptionRequestsAreAnswered() throws Exception {
        // A presence with a status brings up an online notice, which must be closed before the
        // next step.
        bob.send("<presence><status>gone fishing</status></presence>");
        closeOnlineNotice("Bob");
        // The third user logs on only for this step and is closed when the try block ends.
        try (Buddy carol = new Buddy(stubs.xmppPort(), "carol@chat.test", "carol")) {
            carol.send("<presence to='alice@chat.test' type='subscribe'/>");
            assertShows("carol@chat.test wants to add you as a friend. Add as a friend?");
            press("Yes");
            carol.expect("from='alice@chat.test' type='subscribed'");
            waitForRow("Carol - Offline", 0);
        }
        bob.send("<presence to='alice@chat.test' type='subscribe'/>");
        assertShows("bob@chat.test wants to add you as a friend.");
        press("No");
        bob.expect("type='unsubscribed'");
        waitUntil("the roster", () -> current() == roster);
    }

    @Test
    public void d_rosterMenuReachesTheServer() throws Exception {
        press("Add new friend...");
        Form add = (Form) waitFor("Add friend");
        fill((TextField) add.get(1), "dave@chat.test");
        fill((TextField) add.get(2), "Dave");
        press("Invite friend");
        waitForRow("Dave", 0);
        // Saving after each change lets the fresh RosterList below prove what reached the record
        // store.
        roster.save();

        roster.setSelectedIndex(row("Dave"), true);
        press("Rename contact...");
        Form rename = (Form) waitFor("Rename contact");
        assertEquals("Dave", ((TextField) rename.get(2)).getString());
        fill((TextField) rename.get(2), "David");
        press("Rename");
        waitForRow("David", 0);

        roster.setSelectedIndex(row("David"), true);
        press("Remove & block...");
        assertShows("Remove & block contact: David?");
        press("Remove");
        waitUntil("David removed", () -> current() == roster && row("David") < 0);
        roster.save();
        RosterList saved = new RosterList("", app.statusIcons);
        assertTrue(saved.load());
        assertTrue(text(saved).contains("Bob") && !text(saved).contains("Dav"));

        bob.send("<presence/>");
        closeOnlineNotice("Bob");
        press("My status...");
        Form status = (Form) waitFor("Change my status");
        fill((TextField) status.get(0), "in a meeting");
        ((ChoiceGroup) status.get(1)).setSelectedIndex(1, true);
        press("OK");
        bob.expect("<show>dnd</show><status>in a meeting</status>");
        waitUntil("the roster title", () -> roster.getTitle().endsWith("in a meeting"));
        assertEquals("in a meeting", app.settings.statusText);
    }

    @Test
    public void e_mailIsCheckedOnRequestAndEveryFiveMinutes() throws Exception {
        app.settings.checkGmail = true;
        // Zeroing the session's last check time makes a mail check due, and the next incoming
        // presence starts it.
        app.session.lastMailCheck = 0;
        bob.send("<presence><status>poke</status></presence>");
        assertShows("You have new mail: 2 unread messages in GMail.");
        press("OK");
        waitUntil("the roster", () -> current() == roster);

        // Asked on demand right after a check, the client finds nothing newer and says so.
        press("Check new mail");
        assertShows("You have no new messages in GMail since last check.");
        press("Open Inbox");
        waitFor("Open Google Mail");
        press("Close");
        assertShows("You have no new messages in GMail since last check.");
        press("OK");
        waitUntil("the roster", () -> current() == roster);

        // the next automatic checks stay silent until there is new mail
        long answered = app.settings.lastMailCheck;
        app.session.lastMailCheck = 0;
        bob.send("<presence><status>poke again</status></presence>");
        // A change of the saved check time shows that the automatic check ran, even though it
        // showed nothing.
        waitUntil("the automatic check", () -> app.settings.lastMailCheck != answered);
        long later = System.currentTimeMillis() + 1000;
        // The three new messages are timed one second in the future, so they are newer than any
        // check done so far.
        Files.writeString(mail.resolve("alice.txt"), "1003 " + later + " A\n1004 " + later + " B\n1005 " + later + " C\n");
        app.session.lastMailCheck = 0;
        bob.send("<presence><status>poke</status></presence>");
        assertShows("You have new mail: 3 unread messages in GMail.");
        press("OK");
    }
}
