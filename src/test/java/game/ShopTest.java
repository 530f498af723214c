/*
 * Enters the blacksmith's shop once, then runs its tests in name order because each leaves the top
 * bar where the next begins. The last test's name starts with "then", so it sorts after the rest
 * and leaves to the map. State carries over between tests: the sword bought first stays in the
 * inventory, and the potion sold is gone. Keys go through choose, which waits for the shop's
 * slide-in animations to end.
 */
package game;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.MainCanvas;
import unnamed.ShopCanvas;

/** 铁匠's shop 1; each test starts and ends on the shop's top bar, the last one leaves. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    @BeforeClass
    public static void enterTheShop() throws Exception {
        Phone.newGame();
        Phone.walk(Phone.RIGHT, 4);
        Phone.walk(Phone.UP, 3);
        // FIRE talks to the smith to open the shop, tried up to ten times; idle fails the test if
        // the shop never opens.
        for (int i = 0; i < 10 && !(Phone.screen() instanceof ShopCanvas); i++) {
            Phone.press(Phone.FIRE);
            Phone.sleep(300);
        }
        Phone.idle(ShopCanvas.class);
    }

    private static void keys(int[] keys) throws Exception {
        for (int i = 0; i < keys.length; i++) {
            Phone.choose(ShopCanvas.class, keys[i]);
        }
    }

    @Test
    public void buyingLowersTheMoneyAndAddsTheItem() throws Exception {
        int money = Phone.hero().money;
        // 购买 -> 装备 -> 铁剑 (100) -> 确定
        keys(new int[] {Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE});
        assertEquals(money - 100, Phone.hero().money);
        assertEquals(1, Phone.hero().inventory.getCount(1));
        // Two back presses return from the confirmation to the top bar.
        keys(new int[] {Phone.LEFT_SOFT, Phone.LEFT_SOFT});
    }

    @Test
    public void buyingWithoutEnoughMoneyChangesNothing() throws Exception {
        int money = Phone.hero().money;
        // 购买 -> 装备 -> 大刀 (5000) -> 确定
        keys(new int[] {Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE});
        // The refusal text is in the shop's static message box and is read by reflection.
        assertEquals("金钱不足", Phone.field(ShopCanvas.messageBox, "text"));
        assertEquals(money, Phone.hero().money);
        assertEquals(0, Phone.hero().inventory.getCount(8));
        keys(new int[] {Phone.LEFT_SOFT, Phone.LEFT_SOFT});
    }

    @Test
    public void paidExtrasAreRefusedHere() throws Exception {
        int money = Phone.hero().money;
        int exp = Phone.hero().exp;
        // Both keys start a paid extra that sends a text message. Here the send fails, and an
        // Alert reports it; the Alert's first command closes it. Money and exp must be unchanged.
        int[] extras = {Phone.POUND, Phone.STAR};
        for (int i = 0; i < extras.length; i++) {
            Phone.press(extras[i]);
            Phone.waitForScreen(Alert.class);
            assertEquals("发送短信失败", ((Alert) Phone.screen()).getString());
            Phone.command();
            Phone.idle(ShopCanvas.class);
        }
        assertEquals(money, Phone.hero().money);
        assertEquals(exp, Phone.hero().exp);
    }

    @Test
    public void sellingAddsHalfThePriceAndRemovesOne() throws Exception {
        int money = Phone.hero().money;
        int potions = Phone.hero().inventory.getCount(5);
        // 出售 -> 药品 -> 金创药 (30) -> 确定
        keys(new int[] {Phone.RIGHT, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.FIRE});
        // A sale pays half the 30 price: 15.
        assertEquals(money + 15, Phone.hero().money);
        assertEquals(potions - 1, Phone.hero().inventory.getCount(5));
        // After the two backs, LEFT moves the top bar off 出售, undoing this test's first RIGHT.
        keys(new int[] {Phone.LEFT_SOFT, Phone.LEFT_SOFT, Phone.LEFT});
    }

    @Test
    public void sellingFromAnEmptyCategoryListsNothing() throws Exception {
        // 出售 -> 杂物, which the hero has nothing of
        keys(new int[] {Phone.RIGHT, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE});
        // The third category's list is empty, and a message says so.
        assertEquals(0, ShopCanvas.menus[2].getItemCount());
        assertEquals("没有物品", Phone.field(ShopCanvas.messageBox, "text"));
        // FIRE closes that message before backing out.
        keys(new int[] {Phone.FIRE, Phone.LEFT_SOFT, Phone.LEFT_SOFT, Phone.LEFT});
    }

    @Test
    public void thenLeavingReturnsToTheMapAtTheSamePlace() throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitOnMap();
        assertEquals("村庄", MainCanvas.gameMap.mapName);
        // tileY measures from the hero's feet, so (9, 6) is checked against the row he stands on.
        assertEquals(9, Phone.tileX());
        assertEquals(6, Phone.tileY());
    }
}
