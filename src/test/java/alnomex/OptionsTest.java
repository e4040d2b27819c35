/*
 * Walks the three option forms in one session, then restarts the MIDlet to check what was
 * persisted. The Account and Network forms are saved with Ok. The Notifications form is saved once
 * with Ok, then changed again and left with Cancel. The checks after the restart can therefore
 * tell Ok from Cancel: nothing set before Cancel may come back.
 */
package alnomex;

import static alnomex.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.Test;

/** Options...: Ok saves, Cancel keeps the old values, and the saved values come back after a restart. */
public class OptionsTest {
    @AfterClass
    public static void end() {
        shutdown();
    }

    @Test
    public void optionsAreSavedAndSurviveARestart() throws Exception {
        bootToWelcome();
        press("Options...");
        waitFor("Options");
        select(0);
        Form account = (Form) waitFor("Account settings");
        // Field 1 is the login and field 3 the password, the same indexes Phone.login uses.
        fill((TextField) account.get(1), "alice@chat.test");
        fill((TextField) account.get(3), "secret");
        press("Ok");

        waitFor("Options");
        select(1);
        Form notifications = (Form) waitFor("Notifications settings");
        ((ChoiceGroup) notifications.get(0)).setSelectedFlags(new boolean[] {false, true, false});
        ((ChoiceGroup) notifications.get(2)).setSelectedIndex(3, true);
        press("Ok");

        waitFor("Options");
        select(1);
        notifications = (Form) waitFor("Notifications settings");
        assertArrayEquals(new boolean[] {false, true, false}, flags((ChoiceGroup) notifications.get(0)));
        ((ChoiceGroup) notifications.get(0)).setSelectedFlags(new boolean[] {true, true, true});
        ((ChoiceGroup) notifications.get(1)).setSelectedIndex(0, true);
        ((ChoiceGroup) notifications.get(2)).setSelectedIndex(0, true);
        // Waits until Play has been handled, since a melody can take seconds to start and a sooner
        // Cancel could overtake it.
        pressAndWait("Play");
        press("Cancel");

        waitFor("Options");
        select(2);
        Form network = (Form) waitFor("Network settings");
        ((ChoiceGroup) network.get(0)).setSelectedIndex(1, true);
        press("Ok");
        waitFor("Options");
        press("Close");
        welcome();
        exit();

        bootToWelcome();
        assertEquals("alice@chat.test", app.settings.login);
        assertEquals("secret", app.settings.password);
        assertFalse(app.settings.notifySound);
        assertTrue(app.settings.notifyVibration);
        assertFalse(app.settings.notifyOnline);
        assertFalse(app.settings.checkGmail);
        assertEquals(3, app.settings.soundType);
        assertTrue(app.settings.useWap);
        press("Options...");
        waitFor("Options");
        select(0);
        assertEquals("alice@chat.test", ((TextField) ((Form) waitFor("Account settings")).get(1)).getString());
    }

    /**
     * Copies the group's selection into an array sized to its row count, so it can be compared
     * with assertArrayEquals.
     */
    private static boolean[] flags(ChoiceGroup group) {
        boolean[] flags = new boolean[group.size()];
        group.getSelectedFlags(flags);
        return flags;
    }
}
