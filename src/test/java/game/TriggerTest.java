package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.MainCanvas;

/** The trigger tiles of the first map: fire-key at (7, 8), step-on at (5, 11). */
public class TriggerTest {
    @Test
    public void fireKeyAndStepOnTriggersRunTheirScripts() throws Exception {
        Phone.newGame();
        Phone.walk(Phone.RIGHT, 2);
        Phone.sleep(500);
        assertTrue(MainCanvas.engine.isEmpty());
        assertEquals(-1, MainCanvas.gameMap.indexOfNpc("村民乙"));

        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.dismissDialogs());
        assertTrue(MainCanvas.gameMap.indexOfNpc("村民乙") != -1);

        Phone.walk(Phone.LEFT, 2);
        Phone.walk(Phone.DOWN, 3);
        assertEquals(1, Phone.dismissDialogs());
        assertEquals(1, Phone.variable("$steps"));
        // Off the tile and back on: it fires again.
        Phone.walk(Phone.UP, 1);
        Phone.walk(Phone.DOWN, 1);
        assertEquals(1, Phone.dismissDialogs());
        assertEquals(2, Phone.variable("$steps"));
    }
}
