/*
 * Walks the hero from the start out through the first map's exit and checks the arrival map, tile
 * and layer count. It then paces until an encounter opens the battle screen.
 */
package game;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.game.LayerManager;

import org.junit.Test;

import unnamed.BattleCanvas;
import unnamed.MainCanvas;

/** The door of the first map leads to the field, where walking meets enemies. */
public class FieldTest {
    @Test
    public void theDoorLeadsToTheFieldWhereEnemiesAttack() throws Exception {
        Phone.newGame();
        Phone.walk(Phone.RIGHT, 22);
        Phone.walk(Phone.DOWN, 7);
        Phone.waitOnMap();
        assertEquals("野外", MainCanvas.gameMap.mapName);
        assertEquals(4, Phone.tileX());
        assertEquals(4, Phone.tileY());
        // The field has no NPCs: its upper, hero, object and ground layers alone.
        assertEquals(4, ((LayerManager) Phone.field(Phone.screen(), "layers")).getSize());

        // Four taps right, then four left, repeated, keep the hero within a few tiles. Up to 80
        // taps give encounters many chances before waitForScreen is called.
        for (int i = 0; i < 80 && !(Phone.screen() instanceof BattleCanvas); i++) {
            Phone.tap(i / 4 % 2 == 0 ? Phone.RIGHT : Phone.LEFT);
        }
        Phone.waitForScreen(BattleCanvas.class);
    }
}
