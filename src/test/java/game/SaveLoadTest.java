/*
 * Checks that a save comes back on load. It changes the hero's position, stats, items, equipment,
 * skills and a script variable, saves, changes several of them again, loads, and compares two text
 * snapshots. Then it deletes the hero's record store and checks that loading falls back to the
 * menu.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.LoadingCanvas;
import unnamed.MainCanvas;
import unnamed.MenuCanvas;
import unnamed.RecordStoreUtil;

/** 系统 -> 保存, then later 系统 -> 读取 from the menu. */
public class SaveLoadTest {
    private static void system(int option) throws Exception {
        // The left soft key opens the menu. Two RIGHTs and FIRE enter the system page, and option
        // counts the DOWN presses, so 0 stays on 保存 and 1 reaches 读取. Both pass through the
        // loading screen back to the map.
        Phone.press(Phone.LEFT_SOFT);
        Phone.idle(MenuCanvas.class);
        Phone.choose(MenuCanvas.class, Phone.RIGHT);
        Phone.choose(MenuCanvas.class, Phone.RIGHT);
        Phone.choose(MenuCanvas.class, Phone.FIRE);
        for (int i = 0; i < option; i++) {
            Phone.choose(MenuCanvas.class, Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(LoadingCanvas.class);
        Phone.waitOnMap();
    }

    private static String snapshot() {
        // Everything a load must restore goes into one string, so assertEquals shows the first
        // field that differs. Items 1 to 8 and equipment slots 0 to 3 are listed by id.
        StringBuffer s = new StringBuffer();
        s.append(MainCanvas.gameMap.mapName).append(' ').append(Phone.hero().getX()).append(',').append(Phone.hero().getY());
        s.append(" lv").append(Phone.hero().level).append(" exp").append(Phone.hero().exp).append(" base").append(Phone.hero().expBase);
        s.append(" hp").append(Phone.hero().hp).append('/').append(Phone.hero().maxHp);
        s.append(" mp").append(Phone.hero().mp).append('/').append(Phone.hero().maxMp);
        s.append(" att").append(Phone.hero().attack).append(" def").append(Phone.hero().defense).append(" money").append(Phone.hero().money);
        for (int id = 1; id <= 8; id++) {
            s.append(" item").append(id).append('x').append(Phone.hero().inventory.getCount(id));
        }
        for (int slot = 0; slot < 4; slot++) {
            s.append(" slot").append(Phone.hero().equipment.slotAt(slot));
        }
        s.append(" skills").append(Phone.hero().skillIds.length).append(" talked").append(Phone.variable("$talked"));
        return s.toString();
    }

    @Test
    public void loadBringsBackWhatWasSaved() throws Exception {
        Phone.newGame();
        Phone.walk(Phone.RIGHT, 2);
        // Written directly, not played for, so the save holds values of the test's own choosing.
        Phone.hero().money = 345;
        Phone.hero().exp = 77;
        Phone.hero().hp = 64;
        Phone.hero().inventory.addItem(7);
        Phone.hero().inventory.removeItem(2);
        Phone.hero().equipment.equip(2, Phone.hero());
        Phone.hero().addSkill(5);
        MainCanvas.scripts.setVariable("$talked", 3);
        system(0);
        String saved = snapshot();

        Phone.walk(Phone.LEFT, 1);
        Phone.walk(Phone.DOWN, 1);
        // Position, money, item 5 and $talked all change after the save, so a load that restored
        // nothing would fail the compare.
        Phone.hero().money = 0;
        Phone.hero().inventory.removeItem(5);
        MainCanvas.scripts.setVariable("$talked", 9);
        system(1);
        assertEquals(saved, snapshot());

        // A save whose hero record is gone cannot be read: loading ends as with no save, on the
        // menu.
        RecordStoreUtil.deleteRecordStore("role");
        // Same keys as system(1), spelled out because system waits for the map, which never comes
        // back here.
        Phone.press(Phone.LEFT_SOFT);
        Phone.idle(MenuCanvas.class);
        Phone.choose(MenuCanvas.class, Phone.RIGHT);
        Phone.choose(MenuCanvas.class, Phone.RIGHT);
        Phone.choose(MenuCanvas.class, Phone.FIRE);
        Phone.choose(MenuCanvas.class, Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(LoadingCanvas.class);
        Phone.waitForScreen(MenuCanvas.class);
    }
}
