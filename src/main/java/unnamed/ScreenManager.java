/*
 * Static screen state machine for the MIDlet. screenState selects what showScreen puts on the
 * shared Display, and handleCommand reads command strings according to the current state, setting
 * screenState before it switches screens. midlet and display must be assigned before either method
 * is called. Every path that starts a new game, loads a game or returns to the title drops
 * MainCanvas's map, scripts and engine, so the next game starts from fresh data.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ScreenManager {
    public static MIDlet midlet;
    public static Display display;
    public static byte screenState;

    /**
     * States 2, 5 and 9 reuse singleton canvases, states 0 and 4 build new ones, and state 6 calls
     * MenuCanvas.create. Any other value leaves the current screen unchanged. The info argument is
     * not read.
     */
    public static void showScreen(Object info) {
        switch (screenState) {
        case 0:
            display.setCurrent(new LogoCanvas());
            break;
        case 2:
            display.setCurrent(TitleCanvas.getInstance());
            break;
        case 4:
            display.setCurrent(new MessageForm("帮助", "使用说明",
                    "本业务为离线应用，体会精彩的情节，经历火爆的PK，控制主角在游戏中不断升级成长，最终打败邪恶的BOSS。\r\n"
                    + "方向键上下左右或数字键2846控制行走, 左软键在游戏过程中打开主菜单\r\n"
                    +
                    "进入战斗界面后,可以添加相应的技能到列表中,每一回合可使用的技能数量与主角当前速度一致,添加完毕按'开始'按键开始战斗\r\n"
                    + "技能说明:\r\n无动作:无攻击力,无防御力\r\n基本攻击:基本伤害,不消耗仙力\r\n"
                    + "防御:提高自身防御50%,无攻击力\r\n招式:当主角达到一定级别时自动获得,增加对敌人的伤害,并根据招式的威力消耗相应的仙力\r\n"
                    + "道具:在战斗中可使用道具补充体力和仙力 \r\n" +
                    "本游戏由示例游戏公司提供。\r\n电子邮箱：service@support.example\r\n客服电话：000-00000000 "));
            break;
        case 5:
            display.setCurrent(MainCanvas.getInstance());
            break;
        case 6:
            display.setCurrent(MenuCanvas.create());
            break;
        case 9:
            display.setCurrent(ShopCanvas.getInstance());
            break;
        }
    }

    /**
     * Each state compares its own command strings with equals. A code the current state does not
     * know, or any code in an unlisted state, does nothing. A null code throws
     * NullPointerException in the listed states.
     */
    public static void handleCommand(String code) {
        switch (screenState) {
        case 2:
            if (code.equals("start")) {
                TitleCanvas.getInstance().destroy();
                MainCanvas.gameMap = null;
                MainCanvas.scripts = null;
                MainCanvas.engine = null;
                MainCanvas.release();
                // State 8 has no case in showScreen, so the LoadingCanvas is set directly. Its
                // label is what distinguishes the start, load and save paths.
                screenState = 8;
                display.setCurrent(new LoadingCanvas("开始游戏"));

            }
            if (code.equals("load")) {
                TitleCanvas.getInstance().destroy();
                MainCanvas.release();
                MainCanvas.gameMap = null;
                MainCanvas.scripts = null;
                MainCanvas.engine = null;
                screenState = 8;
                display.setCurrent(new LoadingCanvas("载入游戏"));

            }
            if (code.equals("help")) {
                screenState = 4;
                showScreen(null);
            }
            if (code.equals("exit")) {
                midlet.notifyDestroyed();
            }
            break;
        case 4:
            // This state matches the displayed label text itself rather than an ASCII command
            // code.
            if (code.equals("返回")) {
                screenState = 2;
                showScreen(null);
            }
            break;
        case 5:
            if (code.equals("backtotitle")) {
                MainCanvas.release();
                MainCanvas.gameMap = null;
                MainCanvas.scripts = null;
                MainCanvas.engine = null;
                // Returning to the title also clears the menus, items and skill table, so the next
                // start or load rebuilds them.
                MenuCanvas.clearMenus();
                ItemDatabase.clearItems();
                SkillTable.unload();
                screenState = 2;
                showScreen(null);
            }
            if (code.equals("menu")) {
                screenState = 6;
                showScreen(null);
            }
            break;
        case 6:
            if (code.equals("save")) {
                screenState = 8;
                display.setCurrent(new LoadingCanvas("保存游戏"));
            }
            if (code.equals("load")) {
                MainCanvas.release();
                MainCanvas.gameMap = null;
                MainCanvas.scripts = null;
                MainCanvas.engine = null;
                // A collection is requested after the old game's references are dropped and before
                // the loading screen allocates the new game.
                System.gc();
                screenState = 8;
                display.setCurrent(new LoadingCanvas("载入游戏"));
            }

            if (code.equals("exit")) {
                midlet.notifyDestroyed();

            }
            break;
        case 7:
            // restart performs the same full reset as backtotitle in state 5, while main goes back
            // to the game canvas without clearing anything.
            if (code.equals("restart")) {
                MainCanvas.release();
                MainCanvas.gameMap = null;
                MainCanvas.scripts = null;
                MainCanvas.engine = null;
                MenuCanvas.clearMenus();
                ItemDatabase.clearItems();
                SkillTable.unload();
                screenState = 2;
                showScreen(null);
            }

            if (code.equals("main")) {
                screenState = 5;
                showScreen(null);
            }
            break;
        }
    }
}
