/*
 * Runs a shop screen where the player buys items from a level-based stock or sells items from the
 * bag. getInstance releases GameScreen and builds a single instance, whose constructor loads
 * stock, four MenuList columns and images, then starts one loop thread. While busy, that thread
 * steps the menu animations, and on every pass it draws through a Graphics captured in the first
 * paint. The columns are: 0, mode (index 2 leaves); 1, category; 2, item; 3, action.
 * selectedColumn tracks the focused column, and keyPressed moves between columns through
 * moveSelection. destroyShop stops the loop and clears the static state, so the next getInstance
 * builds a new shop.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;

public class ShopScreen extends Canvas implements Runnable, AlertListener {
	private static ShopScreen instance = null;
	private static Thread thread = null;
	private static boolean running = false;
	private static boolean loaded = false;
	/**
	 * Captured in the first paint call. Until it is set, renderFrame only requests repaints.
	 */
	private static Graphics graphics = null;
	/**
	 * While true, keyPressed ignores keys and run uses short frames. updateSprites sets it from
	 * the animation results, and the SMS threads hold it true while sending.
	 */
	public static boolean busy = true;
	public static LayerManager layers = null;
	public static MenuList[] sprites = null;
	public static Image background[] = null;
	private static Image rightTile = null;
	private static Image leftTile = null;
	public static TextBox infoBox = null;
	private static BitmapFont digitFont = null;
	private static int keyCode;
	/**
	 * Index into sprites of the focused column, 0 to 3.
	 */
	private static int selectedColumn = 0;
	private static ShopStock shopData = null;
	/**
	 * Given to ShopStock at construction, so it must be set before getInstance creates the
	 * instance.
	 */
	public static String startLevel = "1";
	/**
	 * Set by hideScene and cleared by showScene. While true, renderFrame only clears the screen to
	 * black.
	 */
	private boolean overlayHidden = false;

	public ShopScreen() {
		System.gc();
		System.out.println("Shop init->" + Runtime.getRuntime().freeMemory());
		init();
	}

	public static void initShop() {
		System.gc();
		System.out.println("Free:" + Runtime.getRuntime().freeMemory());
		// Only the mode column starts animating here. moveSelection shows and animates columns 1
		// to 3 when they are entered.
		sprites = new MenuList[4];

		sprites[0] = new MenuList("SHOP_TOP");
		sprites[0].startAnimation(10, true);

		sprites[1] = new MenuList("SHOP_LEFT");

		sprites[2] = new MenuList("MENU_MIDDLE");

		sprites[3] = new MenuList("SHOP_RIGHT");

		infoBox = new TextBox();

		infoBox.setup(13, 124, 150, 60, 0xffffffff, false);
		infoBox.setEnabled(true);

		System.gc();
		System.out.println("Free:" + Runtime.getRuntime().freeMemory());
	}

	private void init() {
		this.setFullScreenMode(true);
		int w = getWidth();
		// 17 * 12 = 204, the height of the 176x204 frame that renderFrame draws. The view window
		// adds 30 to it.
		int h = 17 * 12;
		shopData = new ShopStock(startLevel);
		initShop();
		try {
			digitFont = new BitmapFont(Image.createImage("/pic/num.png"), 6, 7,
					new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8',
							'9' });
			// Takes a 34x34 corner of bg5.png and splits it into 17x17 pieces, which are used as
			// the frame tiles in Utils.drawFrame.
			Image[] imgs = ImageUtils.split(
					ImageUtils.crop(Image.createImage("/pic/bg5.png"), 0, 0, 34, 34), 0,
					0, 2, 2, 17, 17);
			background = imgs;

			leftTile = ImageUtils.loadTile("/pic/tile24-12.png", 11, 1, 24, 12, 9);
			rightTile = ImageUtils.loadTile("/pic/tile24-12.png", 11, 1, 24, 12, 10);

		} catch (IOException e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
		}

		layers = new LayerManager();
		layers.setViewWindow(0, 0, w, h + 30);

		// the shop is loaded
		loaded = true;
		busy = true;
		// Starts a thread only when none exists. destroyShop nulls the thread, so a rebuilt shop
		// starts its own.
		if (thread == null) {
			running = true;

			// start the shop's looping thread
			thread = new Thread(this);
			thread.start();
			System.out.println("thread started");
		}

		System.gc();
	}

	public void destroyShop() {
		// Clearing running ends run's loop after the current pass. Clearing instance makes
		// getInstance build a fresh shop. sprites must still be set here, because it is iterated.
		running = false;
		loaded = false;
		shopData = null;
		background = null;
		leftTile = null;
		rightTile = null;
		digitFont = null;

		for (int i = 0; i < sprites.length; i++) {
			sprites[i].release();
		}
		sprites = null;
		infoBox = null;
		layers = null;
		graphics = null;
		thread = null;
		instance = null;
		selectedColumn = 0;
		System.gc();
		System.out.println("Shop destory->" + Runtime.getRuntime().freeMemory());
	}

	public static void sleepMillis(long millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles only the six moves between adjacent columns; any other pair does nothing. Moving
	 * right shows and animates the target column and sets busy so run steps it. Moving left hides
	 * the column being left. Entering column 2 also shows infoBox.
	 */
	private void moveSelection(int oldColumn, int newColumn) {
		if (oldColumn == 1 && newColumn == 2) {
			sprites[1].setFocused(false);
			sprites[2].setFocused(true);
			selectedColumn = newColumn;
			sprites[2].visible = true;
			infoBox.visible = true;
			sprites[2].startAnimation(10, true);
			busy = true;
		} else if (oldColumn == 2 && newColumn == 1) {
			sprites[1].setFocused(true);
			sprites[2].setFocused(false);
			selectedColumn = newColumn;
			sprites[2].visible = false;
			infoBox.visible = false;
		} else if (oldColumn == 2 && newColumn == 3) {
			sprites[3].setFocused(true);
			sprites[2].setFocused(false);
			selectedColumn = newColumn;
			sprites[3].visible = true;
			sprites[3].startAnimation(10, true);
			busy = true;
		} else if (oldColumn == 3 && newColumn == 2) {
			sprites[2].setFocused(true);
			sprites[3].setFocused(false);
			selectedColumn = newColumn;
			sprites[3].visible = false;
		} else if (oldColumn == 0 && newColumn == 1) {
			sprites[1].setFocused(true);
			selectedColumn = newColumn;
			sprites[1].visible = true;
			sprites[1].startAnimation(10, true);
			busy = true;
		} else if (oldColumn == 1 && newColumn == 0) {
			sprites[1].setFocused(false);
			selectedColumn = newColumn;
			sprites[1].visible = false;
		}
	}

	/**
	 * Uses the selected category id to fill the item column from the player's bag, including item
	 * types, then refreshes the info text.
	 */
	private void fillOwnedItems() {
		int index = sprites[1].getSelectedId();
		String sCateNames[] = GameScreen.world.player.bag.getNames(index, 0);
		int iCateIds[] = GameScreen.world.player.bag.getIds(index, 0);
		int type[] = GameScreen.world.player.bag.getTypes(index, 0);
		sprites[2].setItems(iCateIds.length, sCateNames, iCateIds);
		sprites[2].setItemTypes(type);
		showItemInfo();
	}

	/**
	 * An id of -1 means the item column is empty. In buy mode (index 0) the full price is shown;
	 * otherwise half, as the sell refund: a price of 25 shows 12.
	 */
	private void showItemInfo() {
		int itemId = sprites[2].getSelectedId();
		if (itemId == -1) {
			infoBox.setText("没有物品");
			return;
		}
		Item item = ItemTable.getItem(itemId);
		StringBuffer sb = new StringBuffer();
		sb.append(item.description);
		if (sprites[0].getSelectedIndex() == 0) {
			sb.append("<br>价格:").append(item.price);
		} else {
			sb.append("<br>价格:").append(item.price / 2);
		}
		infoBox.setText(sb.toString());
	}

	private void fillShopItems() {
		int index = sprites[1].getSelectedId();
		String sCateNames[] = shopData.getNames(index, 0);
		int iCateIds[] = shopData.getIds(index, 0);
		sprites[2].setItems(iCateIds.length, sCateNames, iCateIds);
		showItemInfo();
	}

	/**
	 * The # and * keys are handled in any column before the column switch.
	 */
	public void keyPressed(int code) {
		if (busy)
			return;

		keyCode = code;
		if (keyCode == Canvas.KEY_POUND) {
			hideScene();
			// This is the experience still needed to level up. For example, with level 3,
			// expOffset 0 and exp 350: 400 + 0 - 350 = 50. On success exp rises by 49, leaving 1
			// point to earn.
			final int level = (GameScreen.world.player.level + 1) * 100 + GameScreen.world.player.expOffset - GameScreen.world.player.exp;

			if (level <= 1) {
				MessageAlert confirmAlert = new MessageAlert("提示",
						"请战斗一次升过本级后再购买本功能", null, AlertType.ALARM,
						this);
				confirmAlert.setTimeout(Alert.FOREVER);
				confirmAlert.setListener(this);
				ScreenRouter.display.setCurrent(confirmAlert, this);
			} else {
				// Sending runs on its own thread, so the key handler returns at once. busy stays
				// true until the result alert is set.
				Thread t = new Thread() {
					public void run() {
						busy = true;
						if (Utils.sendSms("SMS_SHORT_CODE", "TJ-000-" + Config.productId
								+ "-12-" + Config.channelId + "-"
								+ (GameScreen.world.player.level + 100))) {
							GameScreen.world.player.exp += level - 1;
							MessageAlert confirmAlert = new MessageAlert(
									"提示",
									"购买成功，现在只需在战斗中获得1个经验值即可升级，请在升级后回来再次增加经验值哦",
									null, AlertType.ALARM, ShopScreen.this);
							confirmAlert.setTimeout(Alert.FOREVER);
							confirmAlert.setListener(ShopScreen.this);
							ScreenRouter.display.setCurrent(confirmAlert, ShopScreen.this);
						} else {
							MessageAlert confirmAlert = new MessageAlert("提示", "发送短信失败", null,
									AlertType.ALARM, ShopScreen.this);
							confirmAlert.setTimeout(Alert.FOREVER);
							confirmAlert.setListener(ShopScreen.this);
							ScreenRouter.display.setCurrent(confirmAlert, ShopScreen.this);
						}
						busy = false;
					}

				};
				t.start();
			}
			return;
		} else if (keyCode == Canvas.KEY_STAR) {
			// Unlike the # path, hideScene runs inside the new thread. A successful send adds 1000
			// money.
			Thread t = new Thread() {
				public void run() {
					hideScene();
					busy = true;
					if (Utils.sendSms("SMS_SHORT_CODE", "TJ-000-" + Config.productId
							+ "-12-" + Config.channelId + "-2")) {
						GameScreen.world.player.money += 1000;

						MessageAlert confirmAlert = new MessageAlert("提示",
								"兑换成功，游戏中金钱增加1000", null,
								AlertType.ALARM, ShopScreen.this);
						confirmAlert.setTimeout(Alert.FOREVER);
						confirmAlert.setListener(ShopScreen.this);
						ScreenRouter.display.setCurrent(confirmAlert, ShopScreen.this);
					} else {
						MessageAlert confirmAlert = new MessageAlert("提示", "发送短信失败", null,
								AlertType.ALARM, ShopScreen.this);
						confirmAlert.setTimeout(Alert.FOREVER);
						confirmAlert.setListener(ShopScreen.this);
						ScreenRouter.display.setCurrent(confirmAlert, ShopScreen.this);
					}
					busy = false;
				}
			};
			t.start();
			return ;
		}
		// Column 0 scrolls horizontally (4/6 or -3/-4), while the other columns scroll vertically
		// (2/8 or -1/-2).
		switch (selectedColumn) {
		case 0:
			switch (keyCode) {
			case Canvas.KEY_NUM4:
			case -3:
				sprites[0].selectPrevious();
				break;
			case Canvas.KEY_NUM6:
			case -4:
				sprites[0].selectNext();
				break;
			case Canvas.KEY_NUM5:
			case -7: // right
			case -5: // enter
				// Index 2 in the mode column, or key -6, frees the shop, sets Config.resumeMode to
				// 1 and returns to the main-menu screen.
				if (sprites[0].getSelectedIndex() == 2) {
					destroyShop();
					Config.resumeMode = 1;
					ScreenRouter.state = ScreenRouter.STATE_MAINMENU;
					ScreenRouter.showScreen(null);
				} else {
					moveSelection(0, 1);
				}
				break;
			case -6: // left
				destroyShop();
				Config.resumeMode = 1;
				ScreenRouter.state = ScreenRouter.STATE_MAINMENU;
				ScreenRouter.showScreen(null);
				break;
			}
			break;
		case 1:
			switch (keyCode) {
			case Canvas.KEY_NUM2:
			case -1:
				sprites[1].selectPrevious();
				break;
			case Canvas.KEY_NUM8:
			case -2:
				sprites[1].selectNext();
				break;
			case Canvas.KEY_NUM5:
			case -5: // enter
			case -7: // right
				// Mode 0 fills the items from shop stock and mode 1 from the bag. Mode 2 never
				// gets here, because column 0 leaves the shop on it.
				int mode = sprites[0].getSelectedIndex();
				if (mode == 0) {
					fillShopItems();
				}
				if (mode == 1)
					fillOwnedItems();

				moveSelection(1, 2);
				break;
			case -6: // left
				moveSelection(1, 0);
				break;
			}
			break;
		case 2:
			switch (keyCode) {
			case Canvas.KEY_NUM2:
			case -1:
				sprites[2].selectPrevious();
				showItemInfo();
				break;
			case Canvas.KEY_NUM8:
			case -2:
				sprites[2].selectNext();
				showItemInfo();
				break;
			case Canvas.KEY_NUM5:
			case -5: // enter
			case -7: // right
				// The action column opens only when an item is selected.
				if (sprites[2].getSelectedIndex() != -1) {
					moveSelection(2, 3);
				}
				break;
			case -6: // left
				moveSelection(2, 1);
				break;
			}
			break;
		case 3:
			switch (keyCode) {
			case Canvas.KEY_NUM2:
			case -1:
				sprites[3].selectPrevious();
				break;
			case Canvas.KEY_NUM8:
			case -2:
				sprites[3].selectNext();
				break;
			case Canvas.KEY_NUM5:
			case -5: // enter
			case -7: // right
				// Action 0 confirms the trade. Buying deducts the price and adds the item only if
				// the money covers it. Selling removes the item and refunds half, rounded down (25
				// gives 12), then reloads the list.
				if (sprites[3].getSelectedIndex() == 0) {
					int mode = sprites[0].getSelectedIndex();
					int itemId = sprites[2].getSelectedId();
					Item weapon = ItemTable.getItem(itemId);
					if (mode == 0) {
						if (GameScreen.world.player.money >= weapon.price) {
							GameScreen.world.player.money -= weapon.price;
							GameScreen.world.player.bag.add(itemId);
						} else {
							infoBox.setText("金钱不足");
						}
					}
					if (mode == 1) {
						GameScreen.world.player.bag.remove(itemId);
						GameScreen.world.player.money += weapon.price / 2;
						fillOwnedItems();
					}
				}
				// falls through: leave the action column after confirming
			case -6: // left
				moveSelection(3, 2);
				break;
			}
			break;
		}
	}

	/**
	 * Opened sprites are skipped. Each remaining sprite overwrites busy, so the value that stays
	 * comes from the last such sprite.
	 */
	private void updateSprites() {
		for (int i = 0; i < sprites.length; i++) {
			if (!sprites[i].opened)
				busy = sprites[i].stepAnimation();
		}
	}

	/**
	 * Draws straight onto the captured Graphics from the loop thread. The repaint calls at the end
	 * put each frame on screen, while paint itself only captures.
	 */
	private void renderFrame() throws Exception {

		if (graphics == null) {
			repaint();
			serviceRepaints();
			return;
		}
		if (overlayHidden) {
			graphics.setColor(0x00);
			graphics.fillRect(0, 0, getWidth(), getHeight());
			return;
		}

		// y centres the 204-high frame. For a height of 264, y is 30. After showScene translates
		// by (32, 30), fillRect at (-32, -30) covers the whole screen.
		int y = (getHeight() - 204) / 2;
		if (!overlayHidden)
			showScene();
		graphics.setColor(0);
		graphics.fillRect(-32, -y, getWidth(), getHeight());
		graphics.setFont(Config.font);
		// Returns early if destroyShop cleared running during the frame, before the released
		// images are used.
		if (!running)
			return;
		Utils.drawFrame(graphics, 0, 0, 176, 204, 0x00D52649, background);
		layers.paint(graphics, 0, 0);

		graphics.drawString("按#键可以快速", getWidth() / 2 - 32, 60, Graphics.TOP
				| Graphics.HCENTER);
		graphics.drawString("增加经验值，每次1元", getWidth() / 2 - 32, 80,
				Graphics.TOP | Graphics.HCENTER);
		graphics.drawString("按*键兑换1000游戏", getWidth() / 2 - 32, 100,
				Graphics.TOP | Graphics.HCENTER);
		graphics.drawString("中的金钱，每次1元", getWidth() / 2 - 32, 120,
				Graphics.TOP | Graphics.HCENTER);
		

		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i] != null && sprites[i].visible) {
				sprites[i].paintFrame(graphics);
				if (sprites[i].opened)
					sprites[i].paintContent(graphics);
			}
		}
		if (infoBox != null && infoBox.visible) {
			infoBox.paintFrame(graphics);
			if (infoBox.opened)
				infoBox.paintContent(graphics);
		}
		digitFont.drawString(graphics, String.valueOf(GameScreen.world.player.money), 85, 192);
		if (!running)
			return;
		// Positions are in translated coordinates. With y = 30, the left tile lands at screen x
		// 13, y 247, and the * and # marks land at screen y 10.
		graphics.drawImage(leftTile, -19, 187 + y, 0);
		graphics.drawImage(rightTile, 171, 187 + y, 0);

		graphics.setFont(Font.getDefaultFont());
		graphics.setColor(0x00FF0000);
		graphics.drawString("*", -22, 10 - y, Graphics.TOP | Graphics.LEFT);
		graphics.drawString("#", getWidth() - 42, 10 - y, Graphics.TOP
				| Graphics.RIGHT);
		repaint();
		serviceRepaints();
	}

	/**
	 * Targets 50 ms frames while idle and 2 ms frames while animating, subtracting the time spent
	 * drawing: a 20 ms idle frame sleeps 30 ms. Exceptions from renderFrame are swallowed so the
	 * loop keeps going.
	 */
	public void run() {
		long s = 0;
		while (running && loaded) {
			long st = System.currentTimeMillis();

			if (!busy) {
				s = 50;// sleep 1/20 second per frame while idle
				if (!running)
					return;
			} else {

				s = 2;// short frames while the menus animate
				updateSprites();
			}

			try {
				renderFrame();
			} catch (Exception e1) {
			}
			long tpf = System.currentTimeMillis() - st;
			if (tpf < s) {
				sleepMillis(s - tpf);
			}
		}
	}

	/**
	 * Only the first call does anything: it stores g and applies the centring translation. Later
	 * frames come from renderFrame.
	 */
	public void paint(Graphics g) {
		if (graphics == null) {
			graphics = g;
			showScene();
		}
	}

	/**
	 * GameScreen is released on every call, even when the instance already exists.
	 */
	public synchronized static Displayable getInstance() {
		GameScreen.release();
		if (instance == null) {
			instance = new ShopScreen();
		}
		return instance;
	}

	/**
	 * Maps taps in 60x40 screen corners to keys: bottom-left to -6, bottom-right to -7, top-left
	 * to *, and top-right to #.
	 */
	public void pointerReleased(int _x, int _y) {
		if (Utils.inRect(_x, _y, 0, getHeight() - 40, 60, getHeight())) {
			keyPressed(-6);
		} else if (Utils.inRect(_x, _y, getWidth() - 60, getHeight() - 40,
				getWidth(), getHeight())) {
			keyPressed(-7);
		} else if (Utils.inRect(_x, _y, 0, 0, 60, 40)) {
			keyPressed(Canvas.KEY_STAR);
		} else if (Utils.inRect(_x, _y, getWidth() - 60, 0, getWidth(), 40)) {
			keyPressed(Canvas.KEY_POUND);
		}
	}

	/**
	 * The translation is applied only while translateY is below y, so repeated calls do not stack.
	 * With y = 30 the first call moves to 30 and later calls skip. If y is 0 or less, no
	 * translation is applied.
	 */
	public void showScene() {
		if (graphics != null) {
			int y = (getHeight() - 204) / 2;
			if (graphics.getTranslateY() < y) {
				System.out.println("aaaaaa+" + graphics.getTranslateY());
				graphics.translate(32, y);
			}
		}
		overlayHidden = false;
	}

	/**
	 * Moves the translation back to the origin, so the black fill in renderFrame covers the screen
	 * from (0, 0).
	 */
	public void hideScene() {
		if (graphics != null) {
			System.out.println("bbbbbbb+" + graphics.getTranslateY());
			if (graphics.getTranslateY() >= 1) {
				System.out.println("bbbbbbb");
				graphics.translate(-graphics.getTranslateX(),
						-graphics.getTranslateY());
			}
		}
		overlayHidden = true;
	}

	/**
	 * Re-applies the centring translation, clears overlayHidden and makes this shop canvas current
	 * again.
	 */
	public void returnToTitle() {
		showScene();
		ScreenRouter.display.setCurrent(this);
	}
}
