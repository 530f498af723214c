/*
 * Starts a new game and checks the start map, the hero's name and tile, one-tile steps, a tree
 * that blocks a held key, and the first NPC's talk script together with the number of dialog pages
 * it shows.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.MainCanvas;
import unnamed.TextUtils;

/** New game, walking and an NPC's dialog on the first map. */
public class MapTest {
    @Test
    public void newGameWalksAndTalksOnTheFirstMap() throws Exception {
        Phone.newGame();
        assertEquals("村庄", MainCanvas.gameMap.mapName);
        assertEquals("云飞", Phone.hero().label);
        assertEquals(5, Phone.tileX());
        assertEquals(8, Phone.tileY());

        Phone.tap(Phone.RIGHT);
        // A single tap moves exactly one 16-pixel tile.
        assertEquals(6, Phone.tileX());
        // A tree stands at column 3 of this row.
        Phone.hold(Phone.LEFT, 1500);
        Phone.sleep(700);
        // Holding left from column 6 stops at column 4, beside the tree at 3. The sleep lets the
        // last step finish before x is read: 4 * 16 = 64.
        assertEquals(4 * 16, Phone.hero().getX());

        // 村民甲 stands at (5, 5): bumping him runs his script, whose dialogs keep the hero still
        // until fire has turned every page.
        Phone.walk(Phone.RIGHT, 1);
        Phone.walk(Phone.UP, 3);
        assertEquals(6, Phone.tileY());
        assertEquals(1, Phone.variable("$talked"));
        // Each dialog page holds two lines wrapped at 140 pixels, so a speech takes its line count
        // divided by 2, rounded up: 5 lines give (5 + 1) / 2 = 3 pages.
        int pages = (TextUtils.wrapText("村民甲：年轻人，村子东边的小路通往野外，那里常有野狼出没，走路一定要小心。受了伤就去铁匠那里买些金创药，别硬撑着。", 140).length + 1) / 2
                + (TextUtils.wrapText("云飞：多谢老伯提醒，我会小心的。", 140).length + 1) / 2;
        assertTrue(pages >= 3);
        assertEquals(pages, Phone.dismissDialogs());
    }
}
