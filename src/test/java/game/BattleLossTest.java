/*
 * Plays from a new game: menu steps on the map, then a fight lost with the hero at 1 hp. It checks
 * that a failed revive leaves hp at 0 and the script sees $fightresult 0. It then checks that
 * loading from the title puts the hero back at the start tile with full hp.
 */
package game;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

import unnamed.LoadingCanvas;
import unnamed.MenuCanvas;
import unnamed.TitleCanvas;

/** A lost fight: the paid revive is refused here, # goes to the title, and the title loads the save. */
public class BattleLossTest {
    @Test
    public void aLostFightGoesBackToTheTitle() throws Exception {
        Phone.newGame();
        Phone.press(Phone.LEFT_SOFT);
        Phone.idle(MenuCanvas.class);
        Phone.choose(MenuCanvas.class, Phone.RIGHT);
        Phone.choose(MenuCanvas.class, Phone.RIGHT);
        Phone.choose(MenuCanvas.class, Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitOnMap();

        // One hp makes the loss quick. The loop waits out phase 1, the fighting phase, and 4 is
        // the phase the loss leaves.
        Phone.hero().hp = 1;
        Phone.fightTheBandit();
        while (Phone.phase() == 1) {
            Phone.fightRound();
        }
        assertEquals(4, Phone.phase());

        // Fire on the loss screen tries the paid revive. The send fails here, so an Alert with the
        // failure text appears and hp stays 0.
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(Alert.class);
        assertEquals("发送短信失败", ((Alert) Phone.screen()).getString());
        assertEquals(0, Phone.hero().hp);
        // Dismissing the alert returns to the battle, still in phase 4.
        Phone.command();
        Phone.waitFor("the battle again", 5000, new Phone.Condition() {
            public boolean holds() throws Exception {
                return !(Phone.screen() instanceof Alert) && Phone.phase() == 4;
            }
        });
        assertEquals(0, Phone.variable("$fightresult"));

        // The pound key leaves the lost battle for the title screen.
        Phone.press(Phone.POUND);
        Phone.waitForScreen(TitleCanvas.class);
        // 读取 is the title's first highlight; a save exists, so it loads the game.
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(LoadingCanvas.class);
        Phone.waitOnMap();
        assertEquals(5, Phone.tileX());
        assertEquals(8, Phone.tileY());
        assertEquals(100, Phone.hero().hp);
    }
}
