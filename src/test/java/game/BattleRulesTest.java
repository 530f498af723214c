/*
 * Starts the fight with the hero just short of level 2. Each rule is checked by pressing keys on
 * the battle screen and reading its private fields through Phone.field: a skill's mp cost and
 * refund, how items fill the two slots and come back, the damage range of one round, and the stats
 * after the level-up the win brings.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The damage, mp and level-up rules, in the fight with 小混混 (level 1: hp 40, att 12, def 4). */
public class BattleRulesTest {
    @Test
    public void damageSkillsAndLevelUpFollowTheRules() throws Exception {
        Phone.newGame();
        // The next level needs (1 + 1) * 100 + 0 = 200, so 190 plus the win's 30 crosses it.
        Phone.hero().exp = 190;
        Phone.fightTheBandit();

        // 剑气 costs 8 mp: with 5 the slot says so and keeps the mp.
        Phone.hero().mp = 5;
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals("法力不足", ((String[]) Phone.field(Phone.screen(), "slotLabels"))[0]);
        assertEquals(5, Phone.hero().mp);
        Phone.hero().mp = 40;
        // With 40 mp the same choice is accepted and 8 mp is taken at once: 40 - 8 = 32.
        Phone.press(Phone.FIRE);
        assertEquals(32, Phone.hero().mp);
        // The left soft key steps back over the empty second slot, then clears the skill and
        // refunds it.
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(40, Phone.hero().mp);

        // The item tab lists 金创药 and 回神丹: the only 回神丹 leaves the list, and the next
        // confirm takes 金创药. The left soft key gives both back.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        String[] labels = (String[]) Phone.field(Phone.screen(), "slotLabels");
        assertEquals("回神丹", labels[0]);
        assertEquals("金创药", labels[1]);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        // Item 6 is back to the single 回神丹 the new hero holds, so clearing a slot returns what it
        // held.
        assertEquals(1, Phone.hero().inventory.getCount(6));
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);

        // One attack: 25 - 4 / 2, or 25 - (4 + 2) / 2 on a defending enemy.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.fightRound();
        int enemyHp = ((Integer) Phone.field(Phone.screen(), "enemyHp")).intValue();
        // Attack 25 against defense 4 gives 25 - 4 / 2 = 23 with integer division. A defending
        // enemy's defense rises by 2, giving 25 - 6 / 2 = 22.
        assertTrue("enemy hp " + enemyHp, enemyHp == 40 - 23 || enemyHp == 40 - 22);
        // The enemy: nothing when defending, 12 - 6 / 2 for a bite, 12 + 10 - 6 / 2 for 猛击.
        int hp = Phone.hero().hp;
        // The hero's defense is 6: a bite does 12 - 3 = 9, 猛击 does 12 + 10 - 3 = 19, and a
        // defending enemy does 0.
        assertTrue("hero hp " + hp, hp == 100 || hp == 100 - 9 || hp == 100 - 19);

        // Each remaining round presses fire twice before fightRound resolves it, until the phase
        // leaves 1.
        while (Phone.phase() == 1) {
            Phone.press(Phone.FIRE);
            Phone.press(Phone.FIRE);
            Phone.fightRound();
        }
        assertEquals(3, Phone.phase());
        // 190 + 30 crosses 200: level 2, stats raised and refilled, and 旋风斩 (level 2) learned.
        assertEquals(2, Phone.hero().level);
        assertEquals(220, Phone.hero().exp);
        // expBase becomes the old threshold, 200, so the next level needs (2 + 1) * 100 + 200 =
        // 500.
        assertEquals(200, Phone.hero().expBase);
        // The level-up raises max hp from 100 to 120, max mp from 40 to 60, attack from 25 to 35
        // and defense from 6 to 16, and it refills hp.
        assertEquals(120, Phone.hero().maxHp);
        assertEquals(120, Phone.hero().hp);
        assertEquals(60, Phone.hero().maxMp);
        assertEquals(35, Phone.hero().attack);
        assertEquals(16, Phone.hero().defense);
        // Skill id 5 is the skill just learned, found in the last slot of skillIds.
        assertEquals(5, Phone.hero().skillIds[Phone.hero().skillIds.length - 1]);
    }
}
