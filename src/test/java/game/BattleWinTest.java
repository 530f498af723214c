/*
 * Wins the scripted fight from a new game, using one potion on the way. It checks the money,
 * experience and any drop, then the script's win branch after the hero returns to the map.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.ItemDatabase;

/** The scripted fight with 小混混, won: rewards, the return to the map and the script's branch. */
public class BattleWinTest {
    @Test
    public void aWonFightPaysAndReturnsToTheMap() throws Exception {
        Phone.newGame();
        int money = Phone.hero().money;
        int potions = Phone.hero().inventory.getCount(5);
        Phone.fightTheBandit();
        // Round one: a potion from the item tab, then an attack.
        Phone.walk(Phone.RIGHT, 3);
        // Fire on the potion takes it from the inventory at once, before fightRound resolves the
        // round.
        Phone.press(Phone.FIRE);
        assertEquals(potions - 1, Phone.hero().inventory.getCount(5));
        Phone.walk(Phone.LEFT, 3);
        Phone.press(Phone.FIRE);
        Phone.fightRound();
        while (Phone.phase() == 1) {
            Phone.press(Phone.FIRE);
            Phone.press(Phone.FIRE);
            Phone.fightRound();
        }
        assertEquals(3, Phone.phase());
        // dropItemId is -1 when nothing dropped. Any drop must be 回神丹, which raises item 6 from
        // the one the hero holds to 2.
        int drop = ((Integer) Phone.field(Phone.screen(), "dropItemId")).intValue();
        assertEquals(money + 20, Phone.hero().money);
        assertEquals(30, Phone.hero().exp);
        if (drop != -1) {
            assertEquals("回神丹", ItemDatabase.getItem(drop).name);
            assertEquals(2, Phone.hero().inventory.getCount(6));
        }

        Phone.press(Phone.FIRE);
        Phone.dismissDialogs();
        // After the last dialog the win branch has run: $fightresult is 1, $beat is 1 and the hero
        // stands at tile (13, 6).
        assertEquals(1, Phone.variable("$fightresult"));
        assertEquals(1, Phone.variable("$beat"));
        assertEquals(13, Phone.tileX());
        assertEquals(6, Phone.tileY());
    }
}
