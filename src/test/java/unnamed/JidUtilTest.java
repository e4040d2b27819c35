/*
 * Checks JidUtil.isAfter: an entry with a higher presence index comes first whatever its name, and
 * at equal presence, names compare ignoring case, so "bob" comes after "Ann"; presenceLabels maps
 * 4 to Online and 0 to Offline.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The roster's order: higher presence first, then by name ignoring case. */
public class JidUtilTest {
    private static JidUtil entry(String name, int presence) {
        JidUtil e = new JidUtil(name, name.toLowerCase() + "@chat.test");
        e.presence = presence;
        return e;
    }

    @Test
    public void onlineBeforeAwayBeforeOfflineThenByName() {
        assertTrue(entry("Ann", 0).isAfter(entry("Zed", 4)));
        assertFalse(entry("Zed", 4).isAfter(entry("Ann", 0)));
        assertTrue(entry("Ann", 2).isAfter(entry("Bob", 3)));
        assertTrue(entry("bob", 4).isAfter(entry("Ann", 4)));
        assertFalse(entry("ann", 4).isAfter(entry("Bob", 4)));
        assertEquals("Online", JidUtil.presenceLabels[4]);
        assertEquals("Offline", JidUtil.presenceLabels[0]);
    }
}
