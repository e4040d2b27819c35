/*
 * Exercises media transfer between the MIDlet's user and bob, a second account logged in over a
 * plain socket, through the stubs' HTTP file store. Setup logs both in and closes the online
 * notice; tests run in name order, and each returns to the same roster screen for the next. Offers
 * are read from bob's XMPP stream, files are fetched with Buddy.download, and a postcard body is
 * decoded as three UTF strings. The last test swaps the file store URL for unreachable or silent
 * ones and restores it in finally.
 */
package alnomex;

import static alnomex.Phone.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.AppSettings;
import unnamed.ChatView;
import unnamed.MidiPostcard;
import unnamed.ProgressDialog;
import unnamed.RosterList;

/** Media files between two users through the file store: a postcard sent, files offered, loaded and refused. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MediaTest {
    /**
     * Shared by all tests; toRoster compares by identity, so each test must come back to this same
     * object.
     */
    static RosterList roster;
    static Buddy bob;

    @BeforeClass
    public static void start() throws Exception {
        bob = aliceAndBob();
        roster = app.roster;
        bob.send("<presence/>");
        closeOnlineNotice("Bob");
    }

    @AfterClass
    public static void end() throws Exception {
        bob.close();
        shutdown();
    }

    /** Send postcard... to Bob with the first image, the second melody and this text. */
    static void sendPostcard(String text) {
        // Row 0 of the roster is selected as the postcard's target.
        roster.setSelectedIndex(0, true);
        press("Send postcard...");
        waitFor("Choose postcard image:");
        // the melody list is filled and its first row selected after it is shown
        pressAndWait("OK");
        waitFor("Choose postcard music:");
        // Row 1 is the second melody, whose key the first test decodes as scale.
        select(1);
        type(text);
        press("OK");
    }

    private static void toRoster() {
        waitUntil("the roster", () -> current() == roster);
    }

    /** The loaded file is shown before the loading thread is done with it; the load ends when currentMessage is cleared. */
    private static void loadEnded() {
        waitUntil("the end of the load", () -> app.currentMessage == null);
    }

    @Test
    public void a_postcardSentThenOfferedBackAndLoaded() throws Exception {
        sendPostcard("Happy birthday!");
        String offer = bob.expect("</description></iq>");
        toRoster();
        assertTrue(offer, offer.contains("id='receivefile'") && offer.contains("contenttype='binary/postcard'")
);
        String id = offer.substring(offer.indexOf("<file id='") + 10, offer.indexOf("'", offer.indexOf("<file id='") + 10));
        byte[] card = Buddy.download(id, stubs.httpPort());
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(card));
        // The body is three writeUTF strings in order: image key, melody key, then the text given
        // to sendPostcard.
        assertEquals("sun", in.readUTF());
        assertEquals("scale", in.readUTF());
        assertEquals("Happy birthday!", in.readUTF());

        // The same bytes are offered back, so the MIDlet's loader must read the format its own
        // sender wrote.
        bob.offer("alice@chat.test", "card.card", "binary/postcard", card, "Back to you", stubs.httpPort());
        assertShows("Back to you");
        String fields = text(current());
        assertTrue(fields, fields.contains("Attachment is: Postcard") && fields.contains("File: card.card")
            && fields.contains("Size: " + card.length));
        press("Load");
        waitUntil("the postcard", () -> current() instanceof MidiPostcard);
        MidiPostcard postcard = (MidiPostcard) current();
        assertTrue(text(postcard).contains("Happy birthday!"));
        // The loaded card shows its image as item 0, 96 pixels wide, and holds a player for the
        // melody.
        assertEquals(96, ((ImageItem) postcard.get(0)).getImage().getWidth());
        assertNotNull(postcard.player);
        loadEnded();
        press("Back");
        toRoster();
    }

    @Test
    public void b_imageOfferedAndLoadedIntoTheChat() throws Exception {
        byte[] png = Files.readAllBytes(Path.of("src/main/resources/online.png"));
        bob.offer("alice@chat.test", "dot.png", "image/png", png, "a photo", stubs.httpPort());
        assertShows("Attachment is: Photo");
        press("Load");
        // The loaded image is appended as the last item of the chat form.
        waitUntil("the image in the chat", () -> current() instanceof ChatView
            && ((Form) current()).get(((Form) current()).size() - 1) instanceof ImageItem);
        loadEnded();
        press("Hide");
        toRoster();
    }

    @Test
    public void c_failedAndCancelledTransfers() throws Exception {
        // the offer of an empty file carries size 0 and is ignored
        bob.offer("alice@chat.test", "empty.png", "image/png", new byte[0], "nothing", stubs.httpPort());
        // A three-byte file that is refused with Cancel must lead back to the roster.
        bob.offer("alice@chat.test", "dot.png", "image/png", new byte[] {1, 2, 3}, "refused", stubs.httpPort());
        assertShows("refused");
        press("Cancel");
        toRoster();

        // Saved here and restored in finally, because storeFtUrl changes the URL for the rest of
        // the run.
        String ftUrl = AppSettings.getFtUrl();
        // A free port that listens but never answers: a connection to it succeeds, and no reply
        // ever comes.
        try (ServerSocket dead = new ServerSocket(0)) {
            bob.offer("alice@chat.test", "dot.png", "image/png", new byte[] {1, 2, 3}, "too late", stubs.httpPort());
            assertShows("too late");
            // Port 1 refuses connections, so loading the offered file fails and shows the error
            // dialog.
            AppSettings.storeFtUrl("http://127.0.0.1:1/files");
            press("Load");
            waitFor("Cannot receive Media Message");
            assertShows("There was trouble while receiving Media Message. Details: ");
            toRoster();

            // With the same refusing URL, the upload fails outright and the result screen reports
            // it.
            sendPostcard("lost");
            assertShows("Sending FAILED.");
            toRoster();

            AppSettings.storeFtUrl("http://127.0.0.1:" + dead.getLocalPort() + "/files");
            sendPostcard("cancelled");
            // Accepting the connection lets the upload send its body with no answer, so the
            // progress dialog stays up until Cancel.
            dead.accept();
            waitUntil("the progress dialog", () -> current() instanceof ProgressDialog);
            assertEquals("Sending media message", current().getTitle());
            assertShows("Progress: 100");
            press("Cancel");
            toRoster();
        } finally {
            AppSettings.storeFtUrl(ftUrl);
        }
        // The text of the failed postcard must never appear in an upload line of the stub log.
        assertFalse(stubs.log().stream().anyMatch(l -> l.contains("upload") && l.contains("lost")));
    }
}
