/*
 * Walks twelve tiles right and three up to 王二叔. The first talk must give item 7, set $gift to 1
 * and move him to pixel (272, 112). A second talk from two tiles down must then take the other
 * branch and give nothing more.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.AnimatedSprite;
import unnamed.MainCanvas;

/** 王二叔's script: a branch on $gift, an item, a variable and an NPC walk. */
public class ScriptTest {
    @Test
    public void theGiftIsGivenOnceAndTheNpcWalksAway() throws Exception {
        Phone.newGame();
        Phone.walk(Phone.RIGHT, 12);
        Phone.walk(Phone.UP, 3);
        Phone.dismissDialogs();
        assertEquals(1, Phone.hero().inventory.getCount(7));
        assertEquals(1, Phone.variable("$gift"));
        AnimatedSprite uncle = MainCanvas.gameMap.npcs[MainCanvas.gameMap.indexOfNpc("王二叔")];
        assertEquals(17 * 16, uncle.getX());
        // 8 * 16 - 16 is 112, one tile above row 8 in pixels.
        assertEquals(8 * 16 - 16, uncle.getY());

        // The second talk takes the "done" branch: no second gift.
        Phone.walk(Phone.DOWN, 2);
        assertEquals(1, Phone.dismissDialogs());
        assertEquals(1, Phone.hero().inventory.getCount(7));
    }
}
