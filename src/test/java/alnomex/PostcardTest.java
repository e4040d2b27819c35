/*
 * Walks the postcard composer through its screens in order: image list, melody list, text box and
 * preview. It checks that each Back returns to the previous screen with the choice kept, then
 * decodes the card that bob is offered. Row 2 of the image list comes from the stub file server,
 * so View and the sent card depend on the file store URL. The second test moves the image catalog
 * out of the built classes and points that URL at a refusing port, restoring both in finally.
 */
package alnomex;

import static alnomex.Phone.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.AppSettings;
import unnamed.MidiPostcard;
import unnamed.RosterList;

/** Composing a postcard from the catalogs: thumbnails, View, Play, Preview, Back on each screen, and sending it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PostcardTest {
    static RosterList roster;
    static Buddy bob;

    @BeforeClass
    public static void start() throws Exception {
        bob = aliceAndBob();
        roster = app.roster;
    }

    @AfterClass
    public static void end() throws Exception {
        bob.close();
        shutdown();
    }

    /** A list is filled and its row selected after it is shown: a row chosen by the test waits for that (pressAndWait). */
    private static List list(String title) {
        // A list counts as ready only when its title matches and all three rows are in, because
        // rows are added after it is shown.
        waitUntil(title, () -> current() instanceof List && title.equals(current().getTitle()) && ((List) current()).size() == 3);
        return (List) current();
    }

    @Test
    public void a_composePreviewAndSend() throws Exception {
        roster.setSelectedIndex(0, true);
        press("Send postcard...");
        List images = list("Choose postcard image:");
        assertEquals("Roses (from server)", images.getString(2));
        assertNotNull(images.getImage(2));
        press("Back");
        waitUntil("the roster", () -> current() == roster);

        pressAndWait("Send postcard...");
        list("Choose postcard image:").setSelectedIndex(2, true);
        press("View...");
        Form preview = (Form) waitFor("Roses (from server)- postcard image preview");
        // View fetched the image through the stub server, which logs the download with id roses.
        assertTrue(stubs.log().stream().anyMatch(l -> l.startsWith("file download: id=roses")));
        assertEquals(96, ((ImageItem) preview.get(0)).getImage().getWidth());
        press("Back");
        // Back from the image preview keeps row 2 selected.
        assertEquals(2, list("Choose postcard image:").getSelectedIndex());
        pressAndWait("OK");
        list("Choose postcard music:").setSelectedIndex(2, true);
        pressAndWait("Play");
        // Play on row 2 makes the bells melody the selected sound.
        assertEquals("bells", app.selectedSound.key);
        press("Back");
        list("Choose postcard image:");
        press("OK");
        list("Choose postcard music:");
        // select presses the list's select key, which moves on to the text box.
        select(0);
        type("Roses for you");
        // Back from the text box returns to the melody list, and the text must then be typed
        // again.
        press("Back");
        list("Choose postcard music:");
        select(0);
        type("Roses for you");
        press("Preview");
        waitUntil("the preview", () -> current() instanceof MidiPostcard);
        MidiPostcard card = (MidiPostcard) current();
        assertTrue(text(card).contains("Roses for you"));
        assertEquals(96, ((ImageItem) card.get(0)).getImage().getWidth());
        assertNotNull(card.player);
        press("Back");
        // Back from the preview returns to the text box. The text is typed again, and the second
        // Preview must build a new MidiPostcard.
        type("Roses for you");
        press("Preview");
        waitUntil("the preview", () -> current() instanceof MidiPostcard && current() != card);
        // OK on the preview sends the card, which reaches bob as a file offer.
        press("OK");

        String offer = bob.expect("</description></iq>");
        String id = offer.substring(offer.indexOf("<file id='") + 10, offer.indexOf("'", offer.indexOf("<file id='") + 10));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Buddy.download(id, stubs.httpPort())));
        // The decoded card holds image row 2 (roses), melody row 0 (birthday), then the text.
        assertEquals("roses", in.readUTF());
        assertEquals("birthday", in.readUTF());
        assertEquals("Roses for you", in.readUTF());
        waitUntil("the roster", () -> current() == roster);
    }

    @Test
    public void b_unreadableCatalogAndUnloadableImage() throws Exception {
        // Renaming the built catalog makes the catalog load fail; the rename back in finally
        // restores it even when an assert fails.
        File catalog = new File("target/classes/catimg");
        File moved = new File("target/classes/catimg.moved");
        assertTrue(catalog.renameTo(moved));
        try {
            press("Send postcard...");
            assertShows("Sorry, cannot load catalog.");
            waitUntil("the roster", () -> current() == roster);
        } finally {
            assertTrue(moved.renameTo(catalog));
        }

        String ftUrl = AppSettings.getFtUrl();
        // Port 1 refuses connections, so View on the server image fails while the image list stays
        // up.
        AppSettings.storeFtUrl("http://127.0.0.1:1/files");
        try {
            press("Send postcard...");
            list("Choose postcard image:").setSelectedIndex(2, true);
            press("View...");
            assertShows("Sorry, cannot load image from server :-(");
            list("Choose postcard image:");
        } finally {
            AppSettings.storeFtUrl(ftUrl);
        }
        press("Back");
        waitUntil("the roster", () -> current() == roster);
    }
}
