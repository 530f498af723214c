/*
 * All the tests share one new game: @BeforeClass starts it once, each test opens the menu through
 * open(), and the @After method brings the map back so every test begins there. The hero carries
 * over from test to test. Tests that change the bag or the equipment therefore undo it, or they
 * work from values read first.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Inventory;
import unnamed.MainCanvas;
import unnamed.MenuCanvas;

/** The in-game menu, opened with the left soft key on the map; each test returns to the map. */
public class MenuTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Phone.newGame();
    }

    private static void open() throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        Phone.idle(MenuCanvas.class);
    }

    @After
    public void backToTheMap() throws Exception {
        // Up to five presses, each followed by a 300 ms pause so the screen can change before the
        // loop checks again.
        for (int i = 0; i < 5 && !(Phone.screen() instanceof MainCanvas); i++) {
            Phone.press(Phone.LEFT_SOFT);
            Phone.sleep(300);
        }
        Phone.waitOnMap();
    }

    @Test
    public void opensFromTheMapAndReturnsToTheSamePlace() throws Exception {
        Phone.walk(Phone.RIGHT, 1);
        // The hero's pixel position must come through the switch to the menu and back unchanged.
        int x = Phone.hero().getX(), y = Phone.hero().getY();
        open();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitOnMap();
        assertEquals(x, Phone.hero().getX());
        assertEquals(y, Phone.hero().getY());
    }

    @Test
    public void theBottomLeftCornerTapWorksAsTheLeftSoftKey() throws Exception {
        ((MainCanvas) Phone.screen()).pointerReleased(10, 310);
        Phone.idle(MenuCanvas.class);
        ((MenuCanvas) Phone.screen()).pointerReleased(10, 310);
        Phone.waitOnMap();
    }

    @Test
    public void statusShowsTheHerosStats() throws Exception {
        open();
        Phone.choose(MenuCanvas.class, Phone.FIRE);
        // The status text splits lines on "<br>", the separator Draw.drawText splits on. Next
        // level 200 is (1 + 1) * 100 + 0.
        String status = (String) Phone.field(MenuCanvas.statusPanel, "text");
        assertEquals("等级:1<br>下一级:200<br>经验:0<br>体:100 能:40<br>金钱:200<br>攻:25 防:6", status);
    }

    @Test
    public void equipThenUnequipRestoresTheStats() throws Exception {
        int defense = Phone.hero().defense;
        open();
        // 物品 -> 装备 -> 布帽 -> 装备
        Phone.choose(MenuCanvas.class, Phone.RIGHT);
        Phone.choose(MenuCanvas.class, Phone.FIRE);
        Phone.choose(MenuCanvas.class, Phone.FIRE);
        Phone.choose(MenuCanvas.class, Phone.FIRE);
        Phone.choose(MenuCanvas.class, Phone.FIRE);
        // Equipping moves item 2 out of the bag into equipment slot 1 and adds its 2 defense.
        assertEquals(defense + 2, Phone.hero().defense);
        assertEquals(0, Phone.hero().inventory.getCount(2));
        assertEquals(2, Phone.hero().equipment.slotAt(1));

        // back to the top, 状态, ← to the slots, the hat's slot, confirm
        Phone.choose(MenuCanvas.class, Phone.LEFT_SOFT);
        Phone.choose(MenuCanvas.class, Phone.LEFT_SOFT);
        Phone.choose(MenuCanvas.class, Phone.LEFT);
        Phone.choose(MenuCanvas.class, Phone.FIRE);
        Phone.choose(MenuCanvas.class, Phone.LEFT);
        Phone.choose(MenuCanvas.class, Phone.DOWN);
        Phone.choose(MenuCanvas.class, Phone.FIRE);
        assertEquals(defense, Phone.hero().defense);
        assertEquals(1, Phone.hero().inventory.getCount(2));
        // Taking it off reverses all three: the defense, the bag count, and slot 1, which reads 0
        // when empty.
        assertEquals(0, Phone.hero().equipment.slotAt(1));
    }

    @Test
    public void aFullBagKeepsTheOldWeaponInItsSlot() throws Exception {
        Inventory bag = Phone.hero().inventory;
        int attack = Phone.hero().attack;
        // Item 8 goes in first so it has a place. Item 7 is then added until addItem stops
        // returning 0, which fills the bag, and added counts how many to remove later.
        bag.addItem(8);
        int added = 0;
        while (bag.addItem(7) == 0) {
            added++;
        }
        // The equipment list is searched for item 8 so the test knows how many down presses reach
        // it.
        int[] equips = bag.findItemIds(1, 0);
        int index = 0;
        while (equips[index] != 8) {
            index++;
        }
        open();
        // 物品 -> 装备 -> 大刀 -> 装备, while 铁剑 holds the weapon slot and the bag cannot take it
        Phone.choose(MenuCanvas.class, Phone.RIGHT);
        Phone.choose(MenuCanvas.class, Phone.FIRE);
        Phone.choose(MenuCanvas.class, Phone.FIRE);
        for (int i = 0; i < index; i++) {
            Phone.choose(MenuCanvas.class, Phone.DOWN);
        }
        Phone.choose(MenuCanvas.class, Phone.FIRE);
        Phone.choose(MenuCanvas.class, Phone.FIRE);
        // The results are read before the cleanup, and the cleanup runs before the asserts, so a
        // failed assert still leaves the bag as it was.
        int slot = Phone.hero().equipment.slotAt(0), swords = bag.getCount(8);
        for (int i = 0; i < added; i++) {
            bag.removeItem(7);
        }
        bag.removeItem(8);
        // The swap is refused: slot 0 still holds item 1, item 8 stays in the bag, and attack is
        // unchanged.
        assertEquals(1, slot);
        assertEquals(1, swords);
        assertEquals(attack, Phone.hero().attack);
    }

    @Test
    public void usingAPotionHealsAndUsesOneUp() throws Exception {
        Phone.hero().hp = 30;
        int potions = Phone.hero().inventory.getCount(5);
        open();
        // 物品 -> 药品 -> 金创药 -> 使用
        Phone.choose(MenuCanvas.class, Phone.RIGHT);
        Phone.choose(MenuCanvas.class, Phone.FIRE);
        Phone.choose(MenuCanvas.class, Phone.DOWN);
        Phone.choose(MenuCanvas.class, Phone.FIRE);
        Phone.choose(MenuCanvas.class, Phone.FIRE);
        Phone.choose(MenuCanvas.class, Phone.DOWN);
        Phone.choose(MenuCanvas.class, Phone.FIRE);
        // From 30 hp, one 金创药 brings the hero to 80, a heal of 50.
        assertEquals(80, Phone.hero().hp);
        assertEquals(potions - 1, Phone.hero().inventory.getCount(5));
    }

    @Test
    public void anEmptyCategoryShowsNoItems() throws Exception {
        open();
        // 物品 -> 杂物, which the new hero has nothing of
        Phone.choose(MenuCanvas.class, Phone.RIGHT);
        Phone.choose(MenuCanvas.class, Phone.FIRE);
        Phone.choose(MenuCanvas.class, Phone.DOWN);
        Phone.choose(MenuCanvas.class, Phone.DOWN);
        Phone.choose(MenuCanvas.class, Phone.FIRE);
        assertEquals("没有物品", Phone.field(MenuCanvas.itemPanel, "text"));
        // With nothing in the category, the item submenu reports -1, the id for no selection.
        assertTrue(MenuCanvas.subMenus[1].getSelectedId() == -1);
    }
}
