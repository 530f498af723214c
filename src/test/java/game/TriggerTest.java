/*
 * Walks the first map's trigger tiles in one test. A fire-key trigger adds 村民乙 to the map. A
 * step-on trigger, counted by $steps, fires again after the hero steps off its tile and back on.
 * 村民乙's talk then removes him from both the NPC list and the canvas's LayerManager.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.LayerManager;

import org.junit.Test;

import unnamed.MainCanvas;

/** The trigger tiles of the first map: fire-key at (7, 8), step-on at (5, 11). */
public class TriggerTest {
    @Test
    public void fireKeyAndStepOnTriggersRunTheirScripts() throws Exception {
        Phone.newGame();
        Phone.walk(Phone.RIGHT, 2);
        // The pause shows that standing on the fire-key tile alone runs no script.
        Phone.sleep(500);
        assertTrue(MainCanvas.engine.isEmpty());
        assertEquals(-1, MainCanvas.gameMap.indexOfNpc("村民乙"));

        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.dismissDialogs());
        // The sprite object is kept, so the end can check that this very layer was removed.
        Layer villager = MainCanvas.gameMap.npcs[MainCanvas.gameMap.indexOfNpc("村民乙")];

        // From (7, 8), two left and three down reach the step-on tile at (5, 11).
        Phone.walk(Phone.LEFT, 2);
        Phone.walk(Phone.DOWN, 3);
        assertEquals(1, Phone.dismissDialogs());
        assertEquals(1, Phone.variable("$steps"));
        // Off the tile and back on: it fires again.
        Phone.walk(Phone.UP, 1);
        Phone.walk(Phone.DOWN, 1);
        assertEquals(1, Phone.dismissDialogs());
        assertEquals(2, Phone.variable("$steps"));

        // 村民乙 at (9, 10) says his line and leaves: his sprite is gone from the map's layers.
        Phone.walk(Phone.RIGHT, 4);
        assertEquals(1, Phone.dismissDialogs());
        assertEquals(-1, MainCanvas.gameMap.indexOfNpc("村民乙"));
        // layers is private to the map canvas. The loop compares references, so it checks that
        // this sprite object itself is gone.
        LayerManager layers = (LayerManager) Phone.field(Phone.screen(), "layers");
        for (int i = 0; i < layers.getSize(); i++) {
            assertTrue(layers.getLayerAt(i) != villager);
        }
    }
}
