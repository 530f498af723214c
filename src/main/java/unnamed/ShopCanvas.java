/*
 * Runs an in-game shop screen where the player buys items from a Shop's stock or sells items from
 * the inventory at half price, walking through four menus used as pages: top action choice,
 * category, item list with a description box, and a confirm menu. keyPressed moves between pages
 * through switchPage and changes the player's money and inventory, but only when busy is false. A
 * worker thread started in init steps menu animations, which set busy, and draws each frame with
 * the Graphics captured by the first paint call. The # and * keys start separate threads that send
 * an SMS and, on success, add experience or money. getInstance builds one shared instance; destroy
 * clears the static state so the next call starts fresh.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;

public class ShopCanvas extends Canvas implements Runnable {

	// raw device key codes
	private static final int KEY_UP_ARROW = -1;
	private static final int KEY_DOWN_ARROW = -2;
	private static final int KEY_LEFT_ARROW = -3;
	private static final int KEY_RIGHT_ARROW = -4;
	private static final int KEY_SELECT = -5;
	private static final int KEY_SOFT_LEFT = -6;
	private static final int KEY_SOFT_RIGHT = -7;

	private static ShopCanvas instance = null;
	private static Thread thread = null;
	private static boolean running = false;
	private static boolean loaded = false;
	/**
	 * Set by the first paint call and then drawn into directly from the worker thread; until it
	 * exists render only requests a repaint.
	 */
	private static Graphics graphics = null;

	/**
	 * While true every key press is dropped. The run loop keeps calling updateBusy while it is
	 * set, and the SMS threads hold it true while they run.
	 */
	public static boolean busy = true;

	public static LayerManager layerManager = null;
	public static Menu[] menus = null;
	public static Image[] bgImages = null;
	private static Image arrowRight = null;
	private static Image arrowLeft = null;
	public static TextPanel messageBox = null;
	private static SpriteFont numberFont = null;

	private static int keyCode;

	/**
	 * Index of the active page, which is also the index of its menu in menus: 0 top, 1 category, 2
	 * item list, 3 confirm.
	 */
	private static int currentPage = 0;

	private static Shop shopData = null;
	/**
	 * Read only in init, so it has to be set before getInstance builds a new instance to pick that
	 * shop's stock.
	 */
	public static String shopId = "1";

	public ShopCanvas() {
		Runtime.getRuntime().gc();
		System.out.println("Shop init->" + Runtime.getRuntime().freeMemory());
		this.init();
	}

	/**
	 * Only the top menu is reset here, which makes it the first one shown; switchPage resets the
	 * others when it opens them.
	 */
	public static void initMenus() {
		Runtime.getRuntime().gc();
		System.out.println("Free:" + Runtime.getRuntime().freeMemory());
		menus = new Menu[4];

		menus[0] = new Menu("SHOP_TOP");
		menus[0].reset(10, true);

		menus[1] = new Menu("SHOP_LEFT");

		menus[2] = new Menu("MENU_MIDDLE");

		menus[3] = new Menu("SHOP_RIGHT");

		messageBox = new TextPanel();

		messageBox.setup(13, 124, 150, 60, -1, false);
		messageBox.setTextMode(true);
		Runtime.getRuntime().gc();
		System.out.println("Free:" + Runtime.getRuntime().freeMemory());
	}

	/**
	 * The shop data has to exist before any list is built from it. loaded and running are set
	 * before the thread starts, because the run loop exits as soon as either one is false.
	 */
	private void init() {
		this.setFullScreenMode(true);
		int displayWidth = this.getWidth();
		int bufferHeight = 204;

		shopData = new Shop(shopId);

		this.initMenus();

		// A failed load is only logged, and the fields it would have set stay null.
		try {
			numberFont = new SpriteFont(Image.createImage("/pic/num.png"), 6, 7,
					new char[] { '0', '1', '2', '3', '4',
					'5', '6', '7', '8', '9' });

			// The 34x34 corner of the background is split into a 2x2 grid of 17x17 tiles, which
			// are passed to Draw.drawFrame as the frame pieces.
			Image thickBG = ImageUtils.cropImage(Image.createImage("/pic/bg5.png"), 0, 0, 34,34);
			bgImages = ImageUtils.splitImage(thickBG, 0, 0, 2, 2, 17, 17);

			arrowLeft = ImageUtils.loadTile("/pic/tile24-12.png", 11, 1, 24, 12, 9);
			arrowRight = ImageUtils.loadTile("/pic/tile24-12.png", 11, 1, 24, 12, 10);

		} catch (java.io.IOException ioe) {
			ioe.printStackTrace();
			System.out.println(ioe.getMessage());
		}

		layerManager = new LayerManager();
		// The view is the screen width by 234 pixels, which is the 204-pixel frame plus 30.
		layerManager.setViewWindow(0, 0, displayWidth, bufferHeight + 30);

		loaded = true;

		busy = true;

		if (thread == null) {
			running = true;

			thread = new Thread(this);
			thread.start();
			System.out.println("thread started");
		}

		Runtime.getRuntime().gc();
	}

	/**
	 * Clearing running and loaded ends the run loop at its next check, and clearing instance makes
	 * getInstance build a new canvas. currentPage is static, so it is set back to 0 by hand.
	 */
	public void destroy() {
		running = false;
		loaded = false;

		shopData = null;
		bgImages = null;
		arrowLeft = null;
		arrowRight = null;
		numberFont = null;

		for (int i = 0; i < menus.length; i++) {
			menus[i].reset();
		}

		menus = null;
		messageBox = null;
		layerManager = null;
		// The kept Graphics shares the emulator's display graphics: its offset goes with the shop.
		if (graphics != null) {
			graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
		}
		graphics = null;
		thread = null;
		instance = null;

		currentPage = 0;

		Runtime.getRuntime().gc();
		System.out.println("Shop destory->" + Runtime.getRuntime().freeMemory());
	}

	/**
	 * Any interruption is printed and the call returns early.
	 */
	public static void sleep(long milis) {
		try {
			Thread.sleep(milis);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the six moves between neighbouring pages are handled; any other pair does nothing and
	 * leaves currentPage as it was. Forward moves reset the newly shown menu and set busy, so
	 * input stays blocked until its animation ends. Backward moves only hide a menu. Page 2 also
	 * shows the message box.
	 */
	private void switchPage(int fromIndex, int toIndex) {
		if (fromIndex == 1 && toIndex == 2) {
			menus[1].setLightTheme(false);
			menus[2].setLightTheme(true);
			currentPage = toIndex;
			menus[2].visible = true;
			messageBox.selected = true;
			menus[2].reset(10, true);
			busy = true;
		} else if (fromIndex == 2 && toIndex == 1) {
			menus[1].setLightTheme(true);
			menus[2].setLightTheme(false);
			currentPage = toIndex;
			menus[2].visible = false;
			messageBox.selected = false;
		} else if (fromIndex == 2 && toIndex == 3) {
			menus[3].setLightTheme(true);
			menus[2].setLightTheme(false);
			currentPage = toIndex;
			menus[3].visible = true;
			menus[3].reset(10, true);
			busy = true;
		} else if (fromIndex == 3 && toIndex == 2) {
			menus[2].setLightTheme(true);
			menus[3].setLightTheme(false);
			currentPage = toIndex;
			menus[3].visible = false;
		} else if (fromIndex == 0 && toIndex == 1) {
			menus[1].setLightTheme(true);
			currentPage = toIndex;
			menus[1].visible = true;
			menus[1].reset(10, true);
			busy = true;
		} else if (fromIndex == 1 && toIndex == 0) {
			menus[1].setLightTheme(false);
			currentPage = toIndex;
			menus[1].visible = false;
		}
	}

	/**
	 * Fills the item list from the inventory for the selected category, adds each item's count
	 * through appendItemIds, then refreshes the description. It runs again after a sale so the
	 * list matches the inventory.
	 */
	private void refreshItemList() {
		int cat = menus[1].getSelectedId();
		String names[] = MainCanvas.gameMap.player.inventory.getItemNames(cat, 0);
		int ids[] = MainCanvas.gameMap.player.inventory.findItemIds(cat, 0);
		int nums[] = MainCanvas.gameMap.player.inventory.findItemCounts(cat, 0);
		menus[2].setItems(ids.length, names, ids);
		menus[2].appendItemIds(nums);
		this.showItemInfo();
	}

	/**
	 * An empty list returns -1 and gets the fixed text. When selling, the price is halved with
	 * integer division, so a value of 25 shows 12.
	 */
	private void showItemInfo() {
		int itemId = menus[2].getSelectedId();
		if (itemId == -1) {
			messageBox.setText("没有物品");
			return;
		}
		ItemInfo item = ItemDatabase.getItem(itemId);
		StringBuffer infoStr = new StringBuffer();
		infoStr.append(item.description);
		int menuIdx = menus[0].getSelectedIndex();
		if (menuIdx == 0) {
			infoStr.append("<br>价格:").append(item.value);
		} else {
			infoStr.append("<br>价格:").append(item.value / 2);
		}
		messageBox.setText(infoStr.toString());
	}

	/**
	 * Same as refreshItemList but from the shop's stock, with no counts added.
	 */
	private void refreshShopList() {
		int cat = menus[1].getSelectedId();
		String names[] = shopData.findItemNames(cat, 0);
		int ids[] = shopData.findItemIds(cat, 0);
		menus[2].setItems(ids.length, names, ids);
		this.showItemInfo();
	}

	/**
	 * The # and * keys are checked before the page dispatch, so they work on every page.
	 */
	public void keyPressed(int keyCode) {
		if (busy)
			return;

		ShopCanvas.keyCode = keyCode;

		// experience still needed to reach the next level
		if (ShopCanvas.keyCode == Canvas.KEY_POUND) {
			// Experience still needed to reach the next level. For example, at level 3 with
			// expBase 200 and exp 450 the gap is 400+200-450 = 150.
			final int levelGap = (MainCanvas.gameMap.player.level + 1) * 100
					+ MainCanvas.gameMap.player.expBase - MainCanvas.gameMap.player.exp;
			if (levelGap <= 1) {
				Alert alert = new Alert("提示", "请战斗一次升过本级后再购买本功能", null,
						AlertType.ALARM);
				alert.setTimeout(Alert.FOREVER);
				ScreenManager.display.setCurrent(alert, this);
			} else {
				// The SMS goes out from a new thread so keyPressed returns right away; busy stays
				// true until the thread finishes.
				Thread getItemThread = new Thread() {
					final ShopCanvas shop = ShopCanvas.this;

					public void run() {
						busy = true;
						if (Draw.sendSms("919155", "TJ-000-"
								+ Settings.defaultValue + "-12-"
								+ Settings.defaultLabel + "-"
								+ (MainCanvas.gameMap.player.level + 100))) {

							// Adding gap-1 leaves exactly one point still needed: in the example
							// 450+149 = 599 against a threshold of 600.
							MainCanvas.gameMap.player.exp += levelGap - 1;
							
							Alert alert = new Alert(
									"提示",
									"购买成功，现在只需在战斗中获得1个经验值即可升级，请在升级后回来再次增加经验值哦",
									null, AlertType.ALARM);
							alert.setTimeout(Alert.FOREVER);
							ScreenManager.display.setCurrent(alert, shop);
						} else {
							Alert alert = new Alert("提示", "发送短信失败", null,
									AlertType.ALARM);
							alert.setTimeout(Alert.FOREVER);
							ScreenManager.display.setCurrent(alert, shop);
						}
						busy = false;
					}
				};
				getItemThread.start();
			}

			return;
		}
		
		if(ShopCanvas.keyCode == Canvas.KEY_STAR){
			Thread getItemThread = new Thread(){
				final ShopCanvas shop = ShopCanvas.this;
				
				public void run(){
					busy = true;
					if (Draw.sendSms("919155", "TJ-000-"
							+ Settings.defaultValue +"-12-"
							+ Settings.defaultLabel +"-2")){
						// Only a successful send adds the 1000 money; a failure just shows an
						// alert.
						MainCanvas.gameMap.player.money += 1000;
						
						Alert alert = new Alert("提示", "兑换成功，游戏中金钱增加1000", null,
								AlertType.ALARM);
						alert.setTimeout(Alert.FOREVER);
						ScreenManager.display.setCurrent(alert, shop);
					}else{
						Alert alert = new Alert("提示", "发送短信失败", null,
								AlertType.ALARM);
						alert.setTimeout(Alert.FOREVER);
						ScreenManager.display.setCurrent(alert, shop);
					}
					busy = false;
				}
			};
			getItemThread.start();
			
			return;
		}

		switch (currentPage) {
		case 0: {
			switch (ShopCanvas.keyCode) {
			case KEY_SOFT_RIGHT:
			case KEY_SELECT:
			case Canvas.KEY_NUM5: {
				// Index 2 of the top menu leaves the shop. destroy has to run first, because
				// showScreen may move to another screen.
				if (menus[0].getSelectedIndex() == 2) { // back
					this.destroy();
					Settings.mode = 1;
					ScreenManager.screenState = 5;
					ScreenManager.showScreen(null);
				} else {
					this.switchPage(0, 1);
				}

				break;
			}

			case KEY_SOFT_LEFT: {
				this.destroy();
				Settings.mode = 1;
				ScreenManager.screenState = 5;
				ScreenManager.showScreen(null);
				break;
			}

			case KEY_RIGHT_ARROW:
			case Canvas.KEY_NUM6: {
				menus[0].selectNext();
				break;
			}

			case KEY_LEFT_ARROW:
			case Canvas.KEY_NUM4: {
				menus[0].selectPrevious();
				break;
			}

			default:
				break;
			}

			break;
		}

		case 1: {
			switch (ShopCanvas.keyCode) {
			case KEY_SOFT_RIGHT:
			case KEY_SELECT:
			case Canvas.KEY_NUM5: {
				// Top index 0 lists the shop's stock and index 1 lists the inventory. Index 2
				// never gets here because page 0 leaves the shop for it.
				int menuIdx = menus[0].getSelectedIndex();
				if (menuIdx == 0) {
					this.refreshShopList();
				}
				if (menuIdx == 1) {
					this.refreshItemList();
				}
				this.switchPage(1, 2);
				break;
			}

			case KEY_SOFT_LEFT:
				this.switchPage(1, 0);
				break;

			case KEY_DOWN_ARROW:
			case Canvas.KEY_NUM8: {
				menus[1].selectNext();
				break;
			}

			case KEY_UP_ARROW:
			case Canvas.KEY_NUM2: {
				menus[1].selectPrevious();
				break;
			}

			default:
				break;
			}
			break;
		}

		case 2: {
			switch (ShopCanvas.keyCode) {
			case KEY_SOFT_RIGHT:
			case KEY_SELECT:
			case Canvas.KEY_NUM5: {
				// The confirm page opens only when the list has a selection, since an empty list
				// gives -1.
				if (menus[2].getSelectedIndex() != -1) {
					this.switchPage(2, 3);
				}
				break;
			}

			case KEY_SOFT_LEFT: {
				this.switchPage(2, 1);
				break;
			}

			case KEY_DOWN_ARROW:
			case Canvas.KEY_NUM8: {
				menus[2].selectNext();
				this.showItemInfo();
				break;
			}

			case KEY_UP_ARROW:
			case Canvas.KEY_NUM2: {
				menus[2].selectPrevious();
				this.showItemInfo();
				break;
			}

			default:
				break;
			}
			break;
		}

		case 3: // ok cancel
		{
			switch (ShopCanvas.keyCode) {
			case KEY_SOFT_RIGHT:
			case KEY_SELECT:
			case Canvas.KEY_NUM5: {
				// Only index 0 of the confirm menu makes a trade; any other choice just goes back
				// to the list.
				if (menus[3].getSelectedIndex() == 0) {
					int buyOrSell = menus[0].getSelectedIndex();
					int itemId = menus[2].getSelectedId();
					ItemInfo item = ItemDatabase.getItem(itemId);

					if (buyOrSell == 0) { // buy
						// A purchase leaves the shop's stock as it is, so the list is not rebuilt.
						if (MainCanvas.gameMap.player.money >= item.value) {
							MainCanvas.gameMap.player.money -= item.value;
							MainCanvas.gameMap.player.inventory.addItem(itemId);
						} else {
							messageBox.setText("金钱不足");
						}
					}
					// Selling removes the item and pays half its value with integer division, for
					// example 12 for a value of 25.
					if (buyOrSell == 1) { // sell
						MainCanvas.gameMap.player.inventory.removeItem(itemId);
						MainCanvas.gameMap.player.money += (item.value / 2);
						this.refreshItemList();
					}
				}
				// The list page comes back whether or not a trade was made.
				this.switchPage(3, 2);
				break;
			}

			case KEY_SOFT_LEFT:
				this.switchPage(3, 2);
				break;

			case KEY_DOWN_ARROW:
			case Canvas.KEY_NUM8: {
				menus[3].selectNext();
				break;
			}

			case KEY_UP_ARROW:
			case Canvas.KEY_NUM2: {
				menus[3].selectPrevious();
				break;
			}

			default:
				break;
			}
			break;
		}

		default:
			;
		}
	}

	/**
	 * Only menus whose finished flag is false are stepped. Each step's result overwrites busy, so
	 * after the loop busy comes from the last unfinished menu in array order. If none is
	 * unfinished, busy keeps its value.
	 */
	private void updateBusy() {
		// check if any animations are running
		for (int i = 0; i < menus.length; i++) {
			if (!menus[i].finished)
				busy = menus[i].animate();
		}
	}

	private void render() throws Exception {
		if (graphics == null) {
			this.repaint();
			this.serviceRepaints();
			return;
		}

		int bufferHeight = 204;
		// The 204-pixel frame is centred vertically; a 320-pixel screen gives an extra of 58.
		// Translation adds up on each call, so the check applies the offset only once per
		// Graphics.
		int extra = (this.getHeight() - bufferHeight) / 2;
		if (graphics.getTranslateY() < extra) {
			graphics.translate(32, extra);
		}

		graphics.setColor(0x000000);
		// Drawn in translated coordinates, so starting at (-32, -extra) covers the whole screen.
		graphics.fillRect(-32, -extra, this.getWidth(), this.getHeight());

		graphics.setFont(Settings.font);

		// Stops the frame if destroy ran while the frame was being drawn.
		if (!running)
			return;

		Draw.drawFrame(graphics, 0, 0, 176, 204, 0xD52649, bgImages);

		layerManager.paint(graphics, 0, 0);

		// Subtracting 32 cancels the horizontal translation so each hint line is centred on the
		// screen.
		graphics.drawString("按#键可以快速", this.getWidth() / 2 - 32, 60,Graphics.HCENTER | Graphics.TOP);
		graphics.drawString("增加经验值，每次1元", this.getWidth() / 2 - 32, 80,
				Graphics.HCENTER | Graphics.TOP);
		graphics.drawString("按*键兑换1000游戏", this.getWidth() / 2 - 32, 100,
				Graphics.HCENTER | Graphics.TOP);
		graphics.drawString("中的金钱，每次1元", this.getWidth() / 2 - 32, 120,
				Graphics.HCENTER | Graphics.TOP);

		// draw menus
		for (int i = 0; i < menus.length; i++) {
			if (menus[i] != null && menus[i].visible) {
				menus[i].draw(graphics);

				// Menu text is drawn only after the menu's animation has finished.
				if (menus[i].finished)
					menus[i].drawText(graphics);
			}
		}

		if (messageBox != null && messageBox.selected) {
			messageBox.draw(graphics);

			if (messageBox.finished)
				messageBox.drawText(graphics);
		}

		numberFont.drawString(graphics, String
				.valueOf(MainCanvas.gameMap.player.money), 85, 192);
		if (!running)
			return;
		graphics.drawImage(arrowLeft, -19, 187,
				Graphics.LEFT | Graphics.TOP);
		graphics.drawImage(arrowRight, 171, 187,
				Graphics.LEFT | Graphics.TOP);

		// paint only captures the Graphics, so this repaint just flushes what was drawn above to
		// the screen.
		this.repaint();
		this.serviceRepaints();
	}

	/**
	 * Aims for 2 ms per loop while busy and 50 ms when idle, sleeping for whatever time is left.
	 * For example, an idle frame that took 12 ms sleeps 38. Exceptions from render are discarded
	 * so the loop keeps running.
	 */
	public void run() {
		long startTime = System.currentTimeMillis();
		long endTime = 0;
		long difTime = 0;
		long breakTime = 16;
		while (running && loaded) {
			startTime = System.currentTimeMillis();
			breakTime = 50;
			if (!busy) {
				breakTime = 50;
				if (!running)
					break;
			} else {
				breakTime = 2;
				this.updateBusy();
			}

			try {
				this.render();
			} catch (Exception ex) {

			}

			endTime = System.currentTimeMillis();
			difTime = endTime - startTime;
			if (difTime < breakTime)
				sleep(breakTime - difTime);
		}
	}

	/**
	 * Only the first Graphics is kept; all drawing happens in render on the worker thread.
	 */
	public void paint(Graphics g) {
		if (graphics == null) {
			graphics = g;
		}
	}

	/**
	 * MainCanvas.release is called on every call, even when the existing instance is returned.
	 */
	public synchronized static Displayable getInstance() {
		MainCanvas.release();

		if (instance == null) {
			instance = new ShopCanvas();
		}
		return instance;
	}

	/**
	 * Maps taps in 60x40 corner boxes to keys: bottom left is the left soft key, bottom right the
	 * right soft key, top left * and top right #. Taps go through keyPressed, so they are ignored
	 * while busy.
	 */
	public void pointerReleased(int x, int y) {
		if(Draw.inRect(x, y, 0, (this.getHeight()-40), 60, this.getHeight())){
			keyPressed(KEY_SOFT_LEFT);
		}else if(Draw.inRect(x, y, (this.getWidth()-60), (this.getHeight()-40), this.getWidth(), this.getHeight())){
			keyPressed(KEY_SOFT_RIGHT);
		}else if(Draw.inRect(x, y, 0, 0, 60, 40)){
			keyPressed(Canvas.KEY_STAR);
		}else if(Draw.inRect(x, y, (this.getWidth()-60), 0, this.getWidth(), 40)){
			keyPressed(Canvas.KEY_POUND);
		}
	}
}
