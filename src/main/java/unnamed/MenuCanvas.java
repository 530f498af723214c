/*
 * Runs the in-game menu on a full-screen canvas with its own thread: run calls updateBusy while an
 * animation is in progress and render on every frame. Key and pointer input goes through
 * keyPressed, which dispatches on the static state number and moves between states via enterState,
 * showing, hiding and recolouring the static submenus and panels. initMenus must build those
 * statics before a canvas is constructed, because initCanvas appends topMenu. Drawing uses the
 * Graphics captured by the first paint call, and destroy resets everything when the loop ends.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;

public class MenuCanvas extends Canvas implements Runnable {

	/**
	 * Both are replaced by create, which nulls thread first.
	 */
	public static MenuCanvas instance = null;
	public static Thread thread = null;

	/**
	 * The run loop continues only while both are true; destroy clears both, and the top menu's
	 * fourth choice and left soft key clear running.
	 */
	private static boolean running = false;
	private static boolean ready = false;

	/**
	 * Graphics kept from the first paint call and drawn on from the menu thread; until it is set,
	 * render only requests repaints.
	 */
	private static Graphics g = null;
	/**
	 * While true, keyPressed ignores keys and run advances animations on 20 ms frames; it starts
	 * true so the opening animation finishes before input is taken.
	 */
	private static boolean busy = true;

	public static LayerManager layerManager = null;

	public static MenuLayer topMenu = null;
	/**
	 * Slots: 0 item categories, 1 items of the chosen category, 2 actions on the chosen item, 3
	 * system choices, 4 equipment slots.
	 */
	public static Menu[] subMenus = null;

	private static Image[] boxImages = null;
	private static Image fillerTile = null;
	private static Image topTile = null;

	public static TextPanel itemPanel = null;
	public static TextPanel statusPanel = null;
	public static TextPanel skillPanel = null;

	private static int key;

	// 5 主菜单, 0-2 物品, 3 系统, 4 装备栏, 7 状态, 8 技能
	private static int state = 5;
	private int works = 0;

	/**
	 * Index into hero.skillIds of the one skill shown. It stays within 3..length-1, so the first
	 * three entries are never listed.
	 */
	private int skillScroll = 3;
	private int counter = 0;

	public MenuCanvas() {

		System.gc();
		System.out.println("Menu init->" + Runtime.getRuntime().freeMemory());
		initCanvas();

	}

	public static void initMenus() {

		System.gc();
		System.out.println("Free:" + Runtime.getRuntime().freeMemory());

		topMenu = MenuLayer.loadFromIni("IMAGEMENU_TOP", true, 0, 0, 0, 0);

		topMenu.configureMove(10,true);

		subMenus = new Menu[5];

		subMenus[4] = new Menu("MENU_EQUIP");

		subMenus[3] = new Menu("MENU_SYS");

		subMenus[0] = new Menu("MENU_LEFT");

		subMenus[2] = new Menu("MENU_RIGHT");

		subMenus[1] = new Menu("MENU_MIDDLE");

		itemPanel = new TextPanel();
		itemPanel.setup(13, 124, 150,60, -1, false);
		itemPanel.setTextMode(true);

		statusPanel = new TextPanel();
		statusPanel.setup(40, 50,100, 120, -1, false);
		statusPanel.setTextMode(true);

		skillPanel = new TextPanel();
		skillPanel.setup(60, 60, 100, 120, -1, false);
		skillPanel.setTextMode(true);

		System.gc();
		System.out.println("Free:" + Runtime.getRuntime().freeMemory());

	}

	public static void clearMenus() {
		topMenu = null;
		subMenus = null;
		statusPanel = null;
		itemPanel = null;

	}

	/**
	 * Frame images come from the top-left 34x34 of bg5.png split into four 17x17 pieces; an
	 * IOException is only logged and leaves them null. The view is the screen width by 234 pixels
	 * (204 plus 30). The thread starts only when the static thread is null, which create ensures.
	 */
	private void initCanvas() {

		this.setFullScreenMode(true);

		int screenWidth = this.getWidth();
		int screenHeight = 204;

		try {

			Image bgImage = Image.createImage("/pic/bg5.png");
			Image cropped = ImageUtils.cropImage(bgImage, 0, 0, 34, 34);
			boxImages = ImageUtils.splitImage(cropped, 0, 0, 2, 2, 17, 17);
			fillerTile = ImageUtils.loadTile("/pic/tile24-12.png",11,1,24,12,9);
			topTile = ImageUtils.loadTile("/pic/tile24-12.png", 11,1,24,12, 10);
			bgImage = null;

		} catch (IOException ex) {
			ex.printStackTrace();
			System.out.println(ex.getMessage());
		}

		layerManager = new LayerManager();
		layerManager.setViewWindow(0, 0, screenWidth, screenHeight + 30);

		layerManager.append(topMenu);

		ready = true;

		busy = true;

		if (thread == null) {
			works = 1;
			running = true;
			thread = new Thread(this);
			thread.start();
			System.out.println("thread started");
		}
		System.gc();
	}

	/**
	 * Stops the loop and returns the menu to its opening setup: top menu back at (13, -12) and
	 * configured as in initMenus, submenus reset, state 5. It runs at the end of run and is also
	 * called directly before saving or loading.
	 */
	public void destroy() {

		running = false;
		ready = false;

		counter = 0;
		works = 0;
		boxImages = null;
		fillerTile = null;
		topTile = null;

		topMenu.resetSelection();
		topMenu.setPosition(13, -12);
		topMenu.configureMove(10,true);

		for (int i = 0; i < subMenus.length; i++) {
			subMenus[i].reset();
		}

		layerManager = null;
		// The kept Graphics shares the emulator's display graphics: its offset goes with the menu.
		if (g != null) {
			g.translate(-g.getTranslateX(), -g.getTranslateY());
		}
		g = null;
		state = 5;

		System.gc();
		System.out.println("Menu destory->" + Runtime.getRuntime().freeMemory());

	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Lines are separated by <br>. Points to the next level are (level + 1) * 100 + expBase - exp;
	 * for level 2, expBase 50 and exp 180 that is 300 + 50 - 180 = 170.
	 */
	private String loadHeroStatus() {

		int hlvl = MainCanvas.gameMap.player.level;
		int expr = MainCanvas.gameMap.player.exp;
		int hp = MainCanvas.gameMap.player.hp;
		int mp = MainCanvas.gameMap.player.mp;
		int money = MainCanvas.gameMap.player.money;
		int atk = MainCanvas.gameMap.player.attack;
		int def = MainCanvas.gameMap.player.defense;

		StringBuffer sb = new StringBuffer();
		sb.append("等级:").append(hlvl).append("<br>");
		sb.append("下一级:").append((MainCanvas.gameMap.player.level + 1) * 100 + MainCanvas.gameMap.player.expBase - expr).append("<br>");
		sb.append("经验:").append(expr).append("<br>");
		sb.append("体:").append(hp).append(" 能:").append(mp).append("<br>");
		sb.append("金钱:").append(money).append("<br>");
		sb.append("攻:").append(atk).append(" 防:").append(def);

		return sb.toString();

	}

	/**
	 * With three or fewer ids there is nothing to list. Otherwise the arrows show whether entries
	 * remain on either side of skillScroll: with five ids, scroll 3 sets only the down arrow and
	 * scroll 4 only the up arrow. The loop covers just index skillScroll.
	 */
	private String loadHeroSkills() {

		int[] skills = MainCanvas.gameMap.player.skillIds;
		if (skills.length <= 3) {
			return "  无绝技";
		}

		skillPanel.downArrow = false;
		skillPanel.upArrow = false;

		if (skillScroll < skills.length - 1) {
			skillPanel.downArrow = true;
		}
		if (skillScroll > 3) {

			skillPanel.upArrow = true;
		}

		StringBuffer sb = new StringBuffer();
		String tag = "SKL";

		for (int i = skillScroll; i < skillScroll + 1; i++) {

			SkillData skill = SkillTable.getSkill(skills[i]);

			sb.append(tag).append(":").append("<br>");
			sb.append("  ").append(skill.name).append("<br>");
			sb.append("  PW:").append(skill.power).append("<br>");
			sb.append("  RP:").append(skill.cost).append("<br>");

		}

		return sb.toString();
	}

	/**
	 * Moves one entry on, never past the last id, and redraws the skill text.
	 */
	private void nextSkill() {
		if (skillScroll < MainCanvas.gameMap.player.skillIds.length - 1) {
			skillScroll++;
		}
		skillPanel.setText(loadHeroSkills());
	}

	/**
	 * Moves one entry back, never below index 3, and redraws.
	 */
	private void previousSkill() {
		if (skillScroll > 3) {
			skillScroll--;
		}
		skillPanel.setText(loadHeroSkills());

	}

	/**
	 * state is set to the target first, so a pair without a branch, such as 7 to 8, changes only
	 * the state. Opening a submenu calls reset(10, true) and sets busy, so keys wait until its
	 * animation ends. In the status pairs the focused panel gets fill 0xffffffff and the other
	 * 0x88888888.
	 */
	private void enterState(int from, int to) {

		state = to;

		if (from == 5 && to == 7) {
			statusPanel.setFillColor(0xffffffff);
			statusPanel.setText(loadHeroStatus());
			skillPanel.setText(loadHeroSkills());
			statusPanel.selected = true;
			skillPanel.selected = true;
			skillPanel.setFillColor(0x88888888);
			subMenus[4].visible = true;
			subMenus[4].setFillColor(0x88888888);
			state = 7;
		}
		// Leaving status, skills or equipment also returns the skill list to its first listed
		// entry.
		if ((from == 7 || from == 8||from == 4) && to == 5) {
			statusPanel.selected = false;
			skillPanel.selected = false;
			subMenus[4].visible = false;
			skillScroll = 3;
			state = to;
		}
		if (from == 5 && to == 3) {
			subMenus[3].setLightTheme(true);
			state = to;
			subMenus[3].visible = true;
			subMenus[3].reset(10,true);
			busy = true;
		}
		if (from == 3 && to == 5) {
			subMenus[3].setLightTheme(false);
			state = to;
			subMenus[3].visible = false;
		}
		
		if (from == 5 && to == 4) {
			subMenus[4].setLightTheme(true);
			state = to;
			subMenus[4].visible = true;
			statusPanel.selected = true;
			statusPanel.setText(loadHeroStatus());
			skillPanel.setText(loadHeroSkills());
			skillPanel.selected = true;
			subMenus[4].reset(10,true);
			busy = true;
		}
		
		if (from == 4 && to == 5) {
			subMenus[4].setLightTheme(false);
			state = to;
			subMenus[4].visible = false;
			statusPanel.selected = false;
		}

		if (from == 0 && to == 1) {
			subMenus[0].setLightTheme(false);
			subMenus[1].setLightTheme(true);
			state = to;
			subMenus[1].visible = true;
			itemPanel.selected = true;
			return;
		}
		if (from == 1 && to == 0) {
			subMenus[0].setLightTheme(true);
			subMenus[1].setLightTheme(false);
			state = to;
			subMenus[1].visible = false;
			itemPanel.selected = false;
			return;
		}

		if (from == 1 && to == 2) {
			subMenus[2].setLightTheme(true);
			subMenus[1].setLightTheme(false);
			state = to;
			subMenus[2].visible = true;
			subMenus[2].reset(10,true);
			busy = true;
			return;
		}
		if (from == 2 && to == 1) {
			subMenus[1].setLightTheme(true);
			subMenus[2].setLightTheme(false);
			state = to;
			subMenus[2].visible = false;
			return;
		}
		if (from == 5 && to == 0) {
			subMenus[0].setLightTheme(true);
			state = to;
			subMenus[0].visible = true;
			subMenus[0].reset(10,true);
			busy = true;
			return;
		}
		if (from == 0 && to == 5) {
			subMenus[0].setLightTheme(false);
			state = to;
			itemPanel.selected = false;
			subMenus[0].visible = false;
			return;
		}

	}

	/**
	 * Fills the item list (subMenus[1]) with the inventory names, ids and counts of the category
	 * selected in subMenus[0], then refreshes the description panel.
	 */
	private void reloadEquips() {
		int i = subMenus[0].getSelectedId();

		String[] texts = MainCanvas.gameMap.player.inventory.getItemNames(i, 0);
		int[] ids = MainCanvas.gameMap.player.inventory.findItemIds(i, 0);
		int[] count = MainCanvas.gameMap.player.inventory.findItemCounts(i, 0);
		subMenus[1].setItems(ids.length, texts, ids);
		subMenus[1].appendItemIds(count);

		showItemInfo();

	}

	/**
	 * A selected id of -1 means the list is empty and shows the no-items text; otherwise the panel
	 * shows the description and price.
	 */
	private void showItemInfo() {
		int selId = subMenus[1].getSelectedId();
		if (selId == -1) {

			itemPanel.setText("没有物品");
			return;
		}

		ItemInfo item = ItemDatabase.getItem(selId);
		
		StringBuffer buf = new StringBuffer();
		buf.append(item.description).append("<br>");
		buf.append("价格:").append(item.value);

		itemPanel.setText(buf.toString());

	}

	/**
	 * Rebuilds the equipment menu: four fixed slot labels with zero ids, then each slot's equipped
	 * name appended and the ids replaced by equipped item ids, which state 4 reads back through
	 * slotAt.
	 */
	private void reloadItems() {

		String[] texts = new String[]{"器:","帽:","衣:","鞋:"};
		int[] ids = new int[4];
		subMenus[4].setItems(4, texts, ids);
		
		subMenus[4].visible = true;
		int itemcount = subMenus[4].getItemCount();
		texts = new String[itemcount];
		ids = new int[itemcount];
		for (int i = 0; i < itemcount; i++) {
			
			texts[i] = MainCanvas.gameMap.player.equipment.nameOf(i);
			ids[i] = MainCanvas.gameMap.player.equipment.slotAt(i);
		}
		subMenus[4].appendItemTexts(texts);
		subMenus[4].setItemIds(ids);
	}

	// -6/-7 为左右软键, -1..-4 为方向键, -5 为确定键
	public void keyPressed(int keyCode) {

		if (busy) {
			return;
		}

		key = keyCode;

		// KEY_NUM2/4/6/8 mirror the arrow keys, and KEY_NUM5 acts as fire.
		switch (state) {

		case 0:
			// 装备选择 分类
			switch (key) {
			
			case -2:
			case KEY_NUM8:
				subMenus[0].selectNext();
				break;
			case -1:
			case KEY_NUM2:
				subMenus[0].selectPrevious();
				break;

			case -6:
				enterState(0, 5);
				break;

			case -7:
			case KEY_NUM5:
			case -5:

				reloadEquips();

				enterState(0, 1);
				break;

			}

			break;

		case 1:

			// 物品选择列表
			switch (key) {

			case -2:
			case KEY_NUM8:
				subMenus[1].selectNext();
				showItemInfo();
				break;

			case -1:
			case KEY_NUM2:
				subMenus[1].selectPrevious();
				showItemInfo();
				break;

			case -6:

				enterState(1, 0);
				break;

			case -7:
			case KEY_NUM5:
			case -5:

				// The action menu opens only when the category has items.
				if (subMenus[1].getItemCount() > 0) {

					enterState(1, 2);
				}

				break;
			}

			break;

		case 2:

			// 物品操作 - 装备 使用 丢弃

			switch (key) {

			case -2:
			case KEY_NUM8:
				subMenus[2].selectNext();

				break;

			case -1:
			case KEY_NUM2:
				subMenus[2].selectPrevious();
				break;

			case -7:
			case KEY_NUM5:
			case -5:

				if (subMenus[1].getItemCount() <= 0) {
					break;
				}

				int idx = subMenus[2].getSelectedIndex();

				int id = subMenus[1].getSelectedId();

				String itemDescription = ItemDatabase.getItem(id).description;
				String itemName = ItemDatabase.getItem(id).name;
				// Equip works only in category 0 and use only in category 1. An item leaves the
				// inventory only on successful equip, after use, or on discard. A successful
				// action returns to the item list, while a rejected one stays in state 2; either
				// way the message replaces the panel text.
				if (idx == 0) {

					if (subMenus[0].getSelectedIndex() == 0) {
						if (MainCanvas.gameMap.player.equipment.equip(id, MainCanvas.gameMap.player)) {
							MainCanvas.gameMap.player.inventory.removeItem(id);
						}
						reloadEquips();
						enterState(2, 1);

						itemDescription = itemName + "已经装备上了";
					} else {
						itemDescription = itemName + "不是装备";
					}

				}
				if (idx == 1) {
					if (subMenus[0].getSelectedIndex() == 1) {
						Inventory.applyItem(id, MainCanvas.gameMap.player);
						MainCanvas.gameMap.player.inventory.removeItem(id);
						reloadEquips();
						enterState(2, 1);
						itemDescription = itemName + "已经使用了";
					} else {
						itemDescription = itemName + "不可使用";
					}

				}
				if (idx == 2) {
					MainCanvas.gameMap.player.inventory.removeItem(id);
					reloadEquips();
					enterState(2, 1);
					itemDescription = itemName + "已经丢弃了";

				}
				itemPanel.selected = true;

				itemPanel.setText(itemDescription);

				break;

			case -6:

				enterState(2, 1);
				break;

			}

			break;

		case 3:

			// 主菜单-系统 - 保存读取

			switch (key) {

			case -6:
				enterState(3, 5);
				break;

			case -2:
			case KEY_NUM8:
				subMenus[3].selectNext();
				break;
			case -1:
			case KEY_NUM2:
				subMenus[3].selectPrevious();
				break;

			case -7:
			case KEY_NUM5:
			case -5:

				int idx = subMenus[3].getSelectedIndex();
				
				if (idx == 0) {
					destroy();
					Settings.mode = 7;
					ScreenManager.handleCommand("save");
				}
				// Load is offered only when a saved record exists; both choices tear the menu down
				// and set mode 7 before passing the command to the screen manager.
				if (idx == 1 && RecordStoreUtil.loadRecord("save", "savedata") != null) {
					destroy();
					Settings.mode = 7;
					ScreenManager.handleCommand("load");
				}

			}
			break;
			
		case 4:
			
			switch (key) {

			case -2:
			case KEY_NUM8:
					subMenus[4].selectNext();
				break;
				
			case -1:
			case KEY_NUM2:
					subMenus[4].selectPrevious();
				break;
				
			case -6:
				enterState(4, 5);
				break;

			// Moves focus straight to the status view by setting state 7, bypassing enterState so
			// the panels stay selected.
			case -4:
			case KEY_NUM6:
				subMenus[4].setLightTheme(false);
				statusPanel.setFillColor(0xffffffff);
				state = 7;
				return;
				
			case -7:
			case -5:
			case KEY_NUM5:
				int idx = subMenus[4].getSelectedIndex();
				int itemId = MainCanvas.gameMap.player.equipment.slotAt(idx);
				// An id of 0 or less means the slot is empty, so nothing is toggled; after a
				// toggle the equipment, item list and status text are all rebuilt.
				if (itemId > 0) {
					MainCanvas.gameMap.player.equipment.toggle(itemId, MainCanvas.gameMap.player);
					reloadItems();
					reloadEquips();
					statusPanel.setText(loadHeroStatus());
				}
			}
			
			break;
			
		case 5:

			// 主菜单
			switch (key) {
			case -3:
			case KEY_NUM4:
				topMenu.selectPrevious();

				break;

			case -4:
			case KEY_NUM6:
				topMenu.selectNext();
				break;

			case -7:
			case -5:
			case KEY_NUM5:
				
				int k = topMenu.getSelectedIndex();

				if (k == 0) {
					enterState(5, 7);
				}
				if (k == 1) {
					enterState(5, 0);
				}
				if (k == 2) {
					enterState(5, 3);
				}
				if (k == 3) {
					running = false;
					ScreenManager.handleCommand("exit");
				}
				
				break;
				
			// The left soft key leaves the menu: the loop stops and screen state 5 is shown with
			// mode 1.
			case -6:
					running = false;
					Settings.mode = 1;
					ScreenManager.screenState = 5;
					ScreenManager.showScreen(null);
					
				break;

			}

			break;

		case 7:

			// 状态

			switch (key) {
			case -6:
				// 退出（到主菜单）

				enterState(7, 5);
				break;

			case -4:
			case KEY_NUM6:

				skillPanel.setFillColor(0xffffffff);
				statusPanel.setFillColor(0x88888888);
				enterState(7, 8);
				break;
				
			// Opens the equipment menu by setting state 4 directly, since enterState has no branch
			// for 7 to 4.
			case -3:
			case KEY_NUM4:
				reloadItems();
				subMenus[4].setLightTheme(true);
				statusPanel.selected = true;
				statusPanel.setFillColor(0x88888888);
				state = 4;
				
				break;
			}

			break;

		case 8:
			// 技能书
			switch (key) {
			case -2:
			case KEY_NUM8:
				nextSkill();
				break;
			case -1:
			case KEY_NUM2:
				previousSkill();
				break;
			case -6:
				enterState(8, 5);
				break;

			case -3:
			case KEY_NUM4:
				
				skillPanel.setFillColor(0x88888888);
				statusPanel.setFillColor(0xffffffff);
				enterState(8, 7);

				break;
				
			}
			break;

		}
	}



	/**
	 * Advances each unfinished submenu, then the top bar; busy takes the result of the last one
	 * advanced and keeps its value when everything is finished.
	 */
	private void updateBusy() {

		for (int i = 0; i < subMenus.length; i++) {
			
			if(!subMenus[i].finished){
			busy = subMenus[i].animate();
			}
		}

		if (!topMenu.finished) {
			busy = topMenu.move();
		}

	}

	private void render() {

		if (g == null) {
			this.repaint();
			this.serviceRepaints();
			return;
		}
		// h centres the 204-pixel frame vertically; on a 320-pixel screen h = 58. The translate to
		// (32, h) applies only while the y offset is below h, so it happens once for the kept
		// Graphics, and destroy undoes it.
		int h = (this.getHeight() - 204) / 2;
		if (g.getTranslateY() < h) {
			g.translate(32, h);
		}

		g.setColor(0);

		// Offsetting by (-32, -h) clears the whole screen in untranslated coordinates.
		g.fillRect(-32,-h,this.getWidth(),this.getHeight());

		g.setFont(Settings.font);

		Draw.drawFrame(g, 0, 0, 176, 204, 1905161, boxImages);

		layerManager.paint(g, 0, 0);

		// The hints use getWidth()/2 - 32 because the 32-pixel translate is added back, centring
		// them: width 240 gives x 88, drawn at 120.
		g.setColor(16777215);
		
		// 提示文字
		g.drawString("提示：", getWidth()/2-32,  60, Graphics.TOP | Graphics.HCENTER);
		g.drawString("在商店内可以", getWidth()/2-32, 80, Graphics.TOP | Graphics.HCENTER);
		g.drawString("快速提高经验值", getWidth()/2-32, 100, Graphics.TOP | Graphics.HCENTER);
		g.drawString("有空去看看哦", getWidth()/2-32, 120, Graphics.TOP | Graphics.HCENTER);
		
		
		g.setColor(0);

		// In state 4, submenu 4 is skipped here and drawn later, above the panels; each menu draws
		// its text only after its animation has finished.
		for (int i = 0; i < subMenus.length; i++) {

			if (i == 4 && state == 4) {
				continue;
			}

			if (subMenus[i] != null && subMenus[i].visible) {
				subMenus[i].draw(g);
				
				if(subMenus[i].finished){
					subMenus[i].drawText(g);
				}
			}
		}

		boolean drawTop = topMenu != null && topMenu.shown && topMenu.finished;

		if (drawTop) {
			topMenu.drawMenu(g);
		}

		if (skillPanel != null && skillPanel.selected && state!=8) {
			skillPanel.draw(g);

			if (skillPanel.finished) {
				
				skillPanel.drawText(g);
			}

		}

		if (statusPanel != null && statusPanel.selected&& state!=7) {

			statusPanel.draw(g);

			if (statusPanel.finished) {
				
				statusPanel.drawText(g);

			}

		}

		if (itemPanel != null && itemPanel.selected) {
			
			itemPanel.draw(g);
			if (itemPanel.finished) {
				
				itemPanel.drawText(g);
			}

		}
		
		if (state == 4  && subMenus[4] != null && subMenus[4].visible) {
			
			subMenus[4].draw(g);
			
			if(subMenus[4].finished){
				subMenus[4].drawText(g);
			}
		}
		
		if (state == 8 && skillPanel != null && skillPanel.selected) {
			skillPanel.draw(g);

			if (skillPanel.finished) {
				
				skillPanel.drawText(g);
			}

		}

		if (state == 7 && statusPanel != null && statusPanel.selected) {
			statusPanel.draw(g);

			if (statusPanel.finished) {
				
				statusPanel.drawText(g);

			}

		}

		
		g.drawImage(fillerTile, -19, 187 + h, 0);
		g.drawImage(topTile, 171, 187 + h, 0);

		this.repaint();
		this.serviceRepaints();
	}

	/**
	 * Each frame sleeps the rest of next: 20 ms while animating, 100 ms when idle. An exception
	 * from render ends the loop, and destroy runs after the loop exits.
	 */
	public void run() {

		int next = 0;
		long start = 0;
		long end = 0;
		long deltaTime = 16;
		long idle = 0;

		works = 2;

		while (running && ready) {
			next = 100;
			start = System.currentTimeMillis();

			if (!busy) {

				if (!running) {
					break;
				}

			} else {
				next = 20;
				updateBusy();
			}

			try {
				render();
			} catch (Exception ex) {
				break;
			}

			end = System.currentTimeMillis();

			idle = end - start;

			if (idle < next) {
				sleep(next - idle);
			}
		}

		destroy();
	}

	public void paint(Graphics g) {
		if (this.g == null) {
			this.g = g;
		}
	}

	public synchronized static Displayable create() {

		MainCanvas.release();
		instance = null;
		thread = null;
		instance = new MenuCanvas();

		return instance;
	}

	/**
	 * Taps in the 60x40 screen corners map to keys: bottom-left to the left soft key (-6),
	 * bottom-right to -7, and the top corners to star and pound, which no state handles.
	 */
	public void pointerReleased(int x, int y) {

		if (Draw.inRect(x, y, 0, this.getHeight() - 40, 60, this.getHeight())) {

			keyPressed(-6);

		} else if (Draw.inRect(x, y, this.getWidth() - 60, this.getHeight() - 40, this.getWidth(), this.getHeight())) {

			keyPressed(-7);

		} else if (Draw.inRect(x, y, 0, 0, 60, 40)) {

			keyPressed(Canvas.KEY_STAR);

		} else if (Draw.inRect(x, y, this.getWidth() - 60, 0, this.getWidth(), 40)) {

			keyPressed(Canvas.KEY_POUND);
		}
	}

}
