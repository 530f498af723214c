/*
 * Runs IniFile on text built in the test and on the bundled map.ini. Edits in one section must not
 * corrupt the next, the same key name stays separate in each section, and lookups that find
 * nothing return empty values instead of failing.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.IniFile;

/** The ini text that the maps, scripts and saved NPC records are read from and written to. */
public class IniFileTest {
    /** Two sections, each with its own "k", as the saved NPC records hold them. */
    private static IniFile twoSections() {
        // Built from an empty IniFile, so the setString calls create both sections, a before b.
        IniFile ini = new IniFile();
        ini.setString("a", "k", "1");
        ini.setString("b", "k", "2");
        return ini;
    }

    @Test
    public void editsInOneSectionLeaveTheLaterSectionsReadable() {
        IniFile ini = twoSections();
        // A new key, then a longer value, in the first section move the second one.
        ini.setString("a", "new", "x");
        // b is read after each edit, because both a new key and a longer value grow the text
        // before section b.
        assertEquals("2", ini.getString("b", "k"));
        ini.setString("a", "k", "1000");
        assertEquals("2", ini.getString("b", "k"));
        ini.setInt("b", "k", 3);
        assertEquals(3, ini.getInt("b", "k"));
        assertEquals("1000", ini.getString("a", "k"));
        assertEquals("x", ini.getString("a", "new"));
    }

    @Test
    public void aKeyBelongsToItsOwnSection() {
        IniFile ini = twoSections();
        ini.setString("b", "only", "b");
        // A key set only in b is not found through a, and a missing key reads as an empty string.
        assertEquals("", ini.getString("a", "only"));
        // Setting it in the first section adds it there and leaves the second one's value.
        ini.setString("a", "only", "a");
        assertEquals("a", ini.getString("a", "only"));
        assertEquals("b", ini.getString("b", "only"));
    }

    @Test
    public void missingLinesSectionsAndRecordsReadAsEmpty() {
        IniFile ini = new IniFile("map.ini");
        assertTrue(ini.getString("村庄", "mapdat").length() > 0);
        // An index past the last entry gives an empty string, -1 from the int reader and an empty
        // key name.
        assertEquals("", ini.getStringAt("野外", 1000));
        assertEquals(-1, ini.getIntAt("野外", 1000));
        assertEquals("", ini.getKeyAt("野外", 1000));
        assertEquals(0, ini.countValues("no such section"));
        // A record that is not there empties the text that was loaded before.
        assertFalse(ini.loadRecord("npc", "no such record"));
        assertEquals("", ini.getString("村庄", "mapdat"));
        // countValues also drops to 0, which shows the text itself was cleared and not only one
        // lookup.
        assertEquals(0, ini.countValues("村庄"));
    }
}
