/*
 * Keeps the game's current screen in one shared static byte and maps it to the Displayable shown
 * on the MIDlet's Display. Callers set state and then call showScreen, or pass a command string to
 * handleCommand, which acts on the current state. A command may release GameScreen's world, map
 * and battle views, reset progress tables, switch to a LoadingScreen under the pre-loading state,
 * or end the MIDlet. Both midlet and display must be assigned before either method runs, because
 * neither method checks them.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ScreenRouter {

	/**
	 * The state values are not contiguous: 1, 3 and 7 have no named constant, yet handleCommand
	 * still has a branch for the raw value 7.
	 */
	public static final byte STATE_STARTLOGO = 0;
	public static final byte STATE_TITLE = 2;
	public static final byte STATE_HELP = 4;
	public static final byte STATE_MAINMENU = 5;
	public static final byte STATE_SAVELOAD = 6;
	public static final byte STATE_SHOP = 9;
	public static final byte STATE_PRE_LOADING = 8;
	/**
	 * Every writer sets this first and only then calls showScreen or setCurrent, so the new screen
	 * is chosen from the updated value.
	 */
	public static byte state;

	/**
	 * midlet is used only for notifyDestroyed on exit, and display for every setCurrent call.
	 */
	public static MIDlet midlet;
	public static Display display;

	// display the screen corresponding to the current state (called everytime
	// state changes)
	public static void showScreen(Object o) {

		// The argument is ignored. LogoScreen and the help TextScreen are built anew on each call,
		// while the other screens come from their getInstance methods.
		switch (state) {
		case STATE_STARTLOGO:
			display.setCurrent(new LogoScreen());
			break;
		case STATE_SHOP:
			display.setCurrent(ShopScreen.getInstance());
			break;
		case STATE_TITLE:
			display.setCurrent(TitleScreen.getInstance());
			break;
		case STATE_MAINMENU:
			display.setCurrent(GameScreen.getInstance());
			break;
		case STATE_SAVELOAD:
			display.setCurrent(SaveLoadScreen.getInstance());
			break;

		case STATE_HELP:
			// Leaving this screen is handled by the STATE_HELP branch of handleCommand, which goes
			// back to the title.
			display.setCurrent(new TextScreen("帮助", "使用说明",
					"本业务为离线应用，体会精彩的情节，经历火爆的PK，控制主角在游戏中不断升级成长，最终打败邪恶的BOSS。\n上下左右键控制行走,"
							+ " 在游戏过程中点击屏幕左下方小图标可打开菜单\n"
							+ "进入战斗界面后,可以添加相应的技能到列表中,每一回合可使用的技能数量与主角当前速度一致,添加完毕按'开始'按键开始战斗\n"
							+ "技能说明:\n"
							+ "无动作:无攻击力,无防御力\n"
							+ "基本攻击:基本伤害,不消耗仙力\n"
							+ "防御:提高自身防御50%,无攻击力\n"
							+ "招式:当主角达到一定级别时自动获得,增加对敌人的伤害,并根据招式的威力消耗相应的仙力\n"
							+ "道具:在战斗中可使用道具补充体力和仙力 \n本游戏由示例网络提供。\n电子邮箱：service@publisher.example\n客服电话：010-00000000"));
			break;
		case STATE_PRE_LOADING:
			// Nothing is shown here, because handleCommand puts the LoadingScreen on the display
			// itself.
			break;
		}
	}

	// handle a command issued in the current state
	public static void handleCommand(String command) {
		// command is dereferenced in the title, help, main-menu, save/load and 7 branches, so it
		// must not be null there. An unmatched string does nothing.
		switch (state) {
		case STATE_PRE_LOADING:

			break;
		case STATE_STARTLOGO:
			break;
		case STATE_TITLE:

			// "start" and "load" both drop the title resources and the old game objects before
			// loading. They differ only in the label given to LoadingScreen.
			if (command.equals("start")) {
				TitleScreen.getInstance().release();
				GameScreen.world = null;
				GameScreen.mapView = null;
				GameScreen.battleView = null;
				GameScreen.release();
				// State moves to pre-loading before the loading screen appears, so commands that
				// arrive during loading hit the empty branch.
				state = STATE_PRE_LOADING;
				display.setCurrent(new LoadingScreen("开始游戏"));
			}

			if (command.equals("load")) {
				TitleScreen.getInstance().release();
				GameScreen.release();
				GameScreen.world = null;
				GameScreen.mapView = null;
				GameScreen.battleView = null;
				state = STATE_PRE_LOADING;
				display.setCurrent(new LoadingScreen("载入游戏"));
			}
			if (command.equals("help")) {
				state = STATE_HELP;
				showScreen(null);
			}
			if (command.equals("exit")) {
				midlet.notifyDestroyed();
			}

			break;
		case STATE_HELP:

			if (command.equals("返回")) {
				state = STATE_TITLE;
				showScreen(null);
			}
			break;
		case STATE_MAINMENU:

			// Besides freeing the game, this resets SaveLoadScreen, ItemTable and GameProgress, so
			// the next start begins from reset tables.
			if (command.equals("backtotitle")) {
				GameScreen.release();
				GameScreen.world = null;
				GameScreen.mapView = null;
				GameScreen.battleView = null;
				SaveLoadScreen.reset();
				ItemTable.reset();
				GameProgress.reset();
				
				state = STATE_TITLE;
				showScreen(null);
			}

			if (command.equals("menu")) {
				state = STATE_SAVELOAD;
				showScreen(null);
			}

			break;
		case STATE_SAVELOAD:

			// Saving keeps the live game objects. Loading, below, frees them and calls gc first so
			// memory is available for the new game.
			if (command.equals("save")) {
				state = STATE_PRE_LOADING;
				display.setCurrent(new LoadingScreen("保存游戏"));
			}
			if (command.equals("load")) {
				GameScreen.release();
				GameScreen.world = null;
				GameScreen.mapView = null;
				GameScreen.battleView = null;
				System.gc();
				state = STATE_PRE_LOADING;
				display.setCurrent(new LoadingScreen("载入游戏"));

			}
			if (command.equals("exit")) {
				midlet.notifyDestroyed();
			}
			break;
		case STATE_SHOP:
			break;
		// "restart" performs the same teardown as "backtotitle". "main" returns to the main-menu
		// screen without releasing anything.
		case 7:

			if (command.equals("restart")) {
				
				GameScreen.release();
				GameScreen.world = null;
				GameScreen.mapView = null;
				GameScreen.battleView = null;
				SaveLoadScreen.reset();
				ItemTable.reset();
				GameProgress.reset();
				state = STATE_TITLE;
				showScreen(null);

			}
			if (command.equals("main")) {
				state = STATE_MAINMENU;
				showScreen(null);
			}
			break;
			
		}
	}
}
