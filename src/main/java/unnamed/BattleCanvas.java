/*
 * Runs one turn-based battle screen against an enemy picked by stage id. loadStage reads enemy,
 * skill and role data from ini resources, cuts the sprites and scales the enemy to a level near
 * the player's. A game thread, started from showNotify, repaints about 20 times a second, and in
 * the fight phase it also advances the battle through updateBattle. The phase field drives
 * everything: in phase 1 keyPressed fills one action slot per point of player speed, reserving MP
 * and taking items out of the inventory as slots are filled, and key -7 plans the enemy's actions
 * and enters phase 2. updateBattle plays both action queues step by step, changing
 * MainCanvas.gameMap.player in place, and ends in the victory panel (phase 3, with rewards and
 * level-ups applied) or the defeat panel (phase 4).
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleCanvas extends Canvas
  implements Runnable
{
  private long lastFrameTime;
  private long frameEndTime;
  /**
   * Milliseconds between animation steps in the fight phase: 250 from the constructor, lowered to
   * 50 once either side reaches 0 HP so the exit slide and the last steps play faster.
   */
  private int animDelay;
  /**
   * Target length of one run-loop frame: 1000 / 20 = 50 ms.
   */
  private int frameDelay;
  private Thread gameThread;
  private boolean running;
  /**
   * Which action menu is focused, 0 to 4; the confirm key fills the selected slot according to it,
   * and drawBattleHud moves its highlight square by menuTab times the ground tile width.
   */
  private int menuTab;
  private int pendingState;
  private Font font;
  private SpriteFont digitFont;
  private Image[] skillFrames;
  private Image[] attackerFrames;
  private Image statIcon;
  private Image statBarFrame;
  private Image toolIconFrame;
  private Image[] frameTiles;
  private Image bgTile;
  private Image bambooDecor;
  private Image menuIcon0;
  private Image menuIcon1;
  private Image menuIcon2;
  private Image menuIcon3;
  private Image menuIcon4;
  private Image menuIcon5;
  private Image bottomLeftTile;
  private Image toolIcon0;
  private Image toolIcon1;
  private Image toolIcon2;
  private Image toolIcon3;
  private Image toolIcon4;
  private Image toolIcon5;
  private Image groundTile = null;
  private String[] roleSkillNames;
  /**
   * Holds two kinds of value. From loadStage until the fight ends, it holds each role skill's
   * "power" from roleskill.ini, which the skill damage formula reads. After a win it holds the ids
   * of the skills just learned, or null if none were learned.
   */
  private int[] newSkillIds;
  private int[] roleSkillCosts;
  /**
   * Row in roleSpriteSheet for each role skill entry. Entries 0, 1 and 2 are used by the plain
   * hit, the guard, and the pose shown for items, empty slots and after the player's last slot.
   */
  private int[] roleFrameIndex;
  private int[] roleFrameLength;
  /**
   * First visible row of the three-row slot list, kept so that selectedSlot stays inside the
   * window.
   */
  private int scrollTop;
  private final int visibleRowCount = 3;
  private int selectedSlot;
  private int focusIndex;
  private int focusScrollTop;
  /**
   * Top row of the two-row skill list; it never goes below 3 because entries 0 to 2 are not
   * offered as skills.
   */
  private int listScrollTop;
  private final int partySize = 2;
  private final int visibleSlots = 3;
  private final int columnCount = 2;
  private Image roleSpriteSheet = null;
  private Image skillSheet = null;

  /**
   * The three slot arrays have one entry per queued player action. slotTypes is 0 for empty, 1 for
   * a plain hit, 2 for a guard, 3 for a skill and 4 for an item. For types 1 to 3 slotSkillIds
   * indexes the role skill arrays; for type 4 it holds the item id.
   */
  private String[] slotLabels;

  private int[] slotSkillIds;
  private byte[] slotTypes;
  private int skillCursor;
  private int skillX;
  private int skillY;
  private int playerX;
  private int playerY;
  private int attackerX;
  private int attackerY;
  private Image playerFace;
  private Image enemyFace;
  private int enemyId;
  private int enemyLevel;
  private int enemyHp;
  private int enemyMaxHp;
  private int enemyAttackX;
  private int enemyAttackY;
  private byte enemySpeed;
  private int enemyMp;
  private int enemyAtk;
  private int enemyDef;
  private int enemyMaxMp;
  private String[] enemySkillNames;
  private int[] enemySkillPower;
  private int[] skillMpCost;
  /**
   * Row and frame count of each enemy skill in skillSheet, in the order of the enemy's "skill"
   * list.
   */
  private int[] skillPicIndex;
  private int[] skillFrameLength;
  /**
   * Battle phase: 1 for choosing actions, 2 for the fight, 3 for the victory panel and 4 for the
   * defeat panel. The run loop, paint and keyPressed all switch on it.
   */
  private byte phase;
  private final byte phaseAction = 1;
  private final byte phaseFight = 2;
  private final byte phaseResult = 3;
  private final byte phaseDefeat = 4;
  private int bgScroll;
  /**
   * Set once the player's queued slots have all played, or when either side drops to 0 HP; it
   * hides the player's action label.
   */
  private boolean roundEnded;
  /**
   * Set once the enemy's planned actions have all played, or when either side drops to 0 HP; it
   * hides the enemy's skill label. updateBattle ends the round only when both flags are set.
   */
  private boolean battleEnded;
  private int frameIndex;
  private int slotIndex;
  private int skillIndex;
  private int actionIndex = 0;
  private int rewardExp = 0;
  private int rewardMoney = 0;
  private int dropItemId = 0;
  private int dropRate = 0;
  /**
   * Besides marking a level-up for the result panel, this flag also sets the decor scroll
   * direction in the fight phase, and each new round flips it.
   */
  private boolean leveledUp;
  private int currentSlotKind;
  private int spriteFrame;
  private int skillFrame;
  private int animFrame = 0;
  /**
   * Kind of each planned enemy action: 1 for a plain hit using skill 0, 2 for a guard using skill
   * 1, and 3 for a skill with an MP cost.
   */
  private byte[] actionTypes;
  /**
   * Counts the extra lines on the victory panel. During the fight it also carries the id of the
   * item whose slot is playing, because that slot's skill id is overwritten.
   */
  private int rewardCount = 0;
  private int skillFrameWidth;
  private int skillFrameHeight;
  private int roleFrameWidth;
  private int roleFrameHeight;
  private String currentSlotName = null;
  /**
   * Skill index for each planned enemy action; there is one entry per point of enemy speed.
   */
  private int[] enemyActionSkill;
  private long lastAnimTime = 0L;
  /**
   * keyPressed ignores every key while this is false: during the fight, and while the revive
   * thread is running.
   */
  private boolean inputEnabled = true;
  /**
   * The slot list is drawn only after the first key press, because keyPressed sets this before
   * handling any key.
   */
  private boolean showItemPanel;

  /**
   * MainCanvas.release() runs before any image is loaded. The thread is only created here;
   * showNotify starts it once the canvas is shown.
   */
  public BattleCanvas(int stageId)
  {
    MainCanvas.release();
    setFullScreenMode(true);
    frameEndTime = 0L;
    lastFrameTime = 0L;
    animDelay = 250;
    frameDelay = (1000 / 20);
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    loadStage(stageId);
    running = true;
    gameThread = new Thread(this);
  }

  /**
   * Draws six bamboo images at fixed offsets from (x + 20, y). drawBattleHud calls it again one
   * screen width to the left or right, so the strip wraps while bgScroll moves.
   */
  private void drawDecor(Graphics g, int x, int y) {
    g.drawImage(bambooDecor, x + 20 + 0, y + 0, Graphics.TOP | Graphics.LEFT);
    g.drawImage(bambooDecor, x + 20 + 22, y + 0, Graphics.TOP | Graphics.LEFT);
    g.drawImage(bambooDecor, x + 20 + 85, y + 0, Graphics.TOP | Graphics.LEFT);

    g.drawImage(bambooDecor, x + 20 + 122, y + 12, Graphics.TOP | Graphics.LEFT);
    g.drawImage(bambooDecor, x + 20 + -16, y + 14, Graphics.TOP | Graphics.LEFT);
    g.drawImage(bambooDecor, x + 20 + 160, y + 12, Graphics.TOP | Graphics.LEFT);
  }

  public void paint(Graphics g) {
    // Centres the 204-pixel-tall layout: on a 320-pixel-high screen, baseY = (320 - 204) / 2 = 58.
    int baseY = (getHeight() - 204) / 2;
    // Translates only while the current offset is below baseY, so a Graphics that is already
    // shifted is not shifted again.
    if (g.getTranslateY() < baseY) {
      g.translate(0, baseY);
    }
    g.setColor(0);
    // Starting at -baseY, the fill covers the whole screen, including the bands above and below
    // the layout.
    g.fillRect(0, -baseY, getWidth(), getHeight());
    g.setFont(Settings.font);
    // releaseResources clears running before it nulls the images, so this early return keeps paint
    // away from the released fields.
    if (!running) {
      g.translate(0, -g.getTranslateY());
      return;
    }

    g.setFont(Settings.font);
    drawBattleHud(g);

    switch (phase) {
    case phaseAction:
      g.drawImage(menuIcon5, getWidth(), 204 + baseY, Graphics.BOTTOM | Graphics.RIGHT);
      g.drawImage(bottomLeftTile, 0, 204 + baseY, Graphics.BOTTOM | Graphics.LEFT);

      // Before the fight, the player's pose is left-anchored at playerX and the enemy's is
      // right-anchored at skillX, so they stand apart at the screen edges.
      g.drawImage(attackerFrames[spriteFrame], playerX, playerY, Graphics.TOP | Graphics.LEFT);
      g.drawImage(skillFrames[skillFrame], skillX, skillY, Graphics.TOP | Graphics.RIGHT);

      // The header colour of the slot list changes when tab 4 (slot editing) is focused.
      int selectionColor;
      if (menuTab == 4)
        selectionColor = 3368959;
      else {
        selectionColor = 13421772;
      }
      if (showItemPanel) {
        drawMenuList(g, 43, 52, getWidth() - 80, selectionColor, 10079487, 
          slotLabels, 3, scrollTop, selectedSlot, false, 0, menuIcon4, null);
      }
      switch (menuTab) {
      case 3:
        // Tab 3 shows the names and counts the inventory returns for (2, 0), two rows at a time,
        // scrolled by focusScrollTop and highlighted at focusIndex.
        drawSkillMenuList(g, 13, 160 - font.getHeight() * 2 - menuIcon3.getHeight(), 120, 3368959, 10079487, 
          MainCanvas.gameMap.player.inventory.getItemNames(2, 0), 
          MainCanvas.gameMap.player.inventory.findItemCounts(2, 0), 2, 
          focusScrollTop, focusIndex, false, 0, menuIcon3, null);

        break;
      case 1:
        // Tab 1 lists the role skills with an empty threshold of 3, so entries 0 to 2 are hidden
        // and the list starts at index 3.
        drawMenuList(g, 43, 160 - font.getHeight() * 2 - menuIcon1.getHeight(), 120, 3368959, 10079487, 
          roleSkillNames, 2, 
          listScrollTop, skillCursor, false, 3, menuIcon1, null);
        break;
      case 2:
      }

      break;
    case phaseFight:
      g.drawImage(skillFrames[skillFrame], enemyAttackX, enemyAttackY, Graphics.TOP | Graphics.RIGHT);
      g.drawImage(attackerFrames[spriteFrame], attackerX, attackerY, Graphics.TOP | Graphics.LEFT);

      // While the player's queue is still playing, a white box with the current slot's label is
      // drawn above the player sprite.
      if (!roundEnded) {
        drawPanel(g, attackerX + roleFrameWidth / 2, attackerY - font.getHeight() - 4, 
          font.stringWidth(currentSlotName) + 10, font.getHeight() + 4, 16777215);

        g.setColor(0);
        g.drawString(currentSlotName, attackerX + roleFrameWidth / 2 + 4, attackerY - 2 - font.getHeight(), Graphics.TOP | Graphics.LEFT);
      }

      if (!battleEnded) {
        // The enemy's label box ends just left of the sprite's centre: x = enemyAttackX -
        // skillFrameWidth / 2 - text width, and the width is the text width plus 10.
        drawPanel(g, enemyAttackX - skillFrameWidth / 2 - font.stringWidth(enemySkillNames[skillIndex]), enemyAttackY - font.getHeight() - 4, 
          font.stringWidth(enemySkillNames[skillIndex]) + 10, font.getHeight() + 4, 16777215);

        g.setColor(0);
        g.drawString(enemySkillNames[skillIndex], enemyAttackX - skillFrameWidth / 2 - font.stringWidth(enemySkillNames[skillIndex]) + 4, enemyAttackY - font.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
      }

      // Once both queues are done, the pause is skipped so the end-of-round slide runs at the
      // normal frame rate.
      if ((battleEnded) && (roundEnded)) {
        break;
      }
      // hold the frame so the action labels stay readable
      try {
        Thread.sleep(300L);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }break;
    case phaseResult:
      // The panel fits three fixed lines plus one per rewardCount line; with a drop and a
      // level-up, rewardCount is 2, so the height is five font heights plus 12.
      Draw.drawFrame(g, 10, 51, getWidth() - 10 * 2, font.getHeight() * 3 + 12 + rewardCount * font.getHeight(), 13775177, frameTiles);

      g.setColor(16776960);
      int rewardY = 0;
      g.drawString("战斗胜利!,", getWidth() / 2, 51 + 6 + font.getHeight() * rewardY, Graphics.TOP | Graphics.HCENTER);
      rewardY++;
      g.drawString("得到经验值" + rewardExp + "点", getWidth() / 2, 51 + 6 + font.getHeight() * rewardY, Graphics.TOP | Graphics.HCENTER);
      rewardY++;
      g.drawString("得到金币" + rewardMoney + "枚", getWidth() / 2, 51 + 6 + font.getHeight() * rewardY, Graphics.TOP | Graphics.HCENTER);
      rewardY++;

      // The victory branch sets dropItemId to -1 when no item was won, so the line is skipped.
      if (dropItemId != -1) {
        g.drawString("得到道具" + ItemDatabase.getItem(dropItemId).name, getWidth() / 2, 51 + 6 + font.getHeight() * rewardY, Graphics.TOP | Graphics.HCENTER);
        rewardY++;
      }

      if (leveledUp) {
        g.drawString("升至" + MainCanvas.gameMap.player.level + "级", getWidth() / 2, 51 + 6 + font.getHeight() * rewardY, Graphics.TOP | Graphics.HCENTER);
        rewardY++;
      }

      // newSkillIds is null unless the level-up loop learned at least one skill.
      if (newSkillIds != null) {
        for (int i = 0; i < newSkillIds.length; i++) {
          g.drawString("学会" + SkillTable.getSkill(newSkillIds[i]).name, getWidth() / 2, 51 + 6 + font.getHeight() * rewardY, Graphics.TOP | Graphics.HCENTER);
          rewardY++;
        }
      }
      break;
    case phaseDefeat:
      // The defeat panel has a fixed three-line height; keyPressed handles the confirm and pound
      // keys in this phase.
      Draw.drawFrame(g, 10, 57, getWidth() - 10 * 2, font.getHeight() * 3 + 12, 2171169, frameTiles);

      g.setColor(16777215);
      g.drawString("主角死亡，按确认键满", getWidth() / 2, 57 + 6, Graphics.TOP | Graphics.HCENTER);
      g.drawString("血复活（1元/次），按", getWidth() / 2, 57 + 6 + font.getHeight(), Graphics.TOP | Graphics.HCENTER);
      g.drawString("#键返回主菜单", getWidth() / 2, 57 + 6 + font.getHeight() * 2, Graphics.TOP | Graphics.HCENTER);
    }

    g.setColor(16777215);
    // The emulator hands each paint the same underlying graphics, so the offset is undone here or
    // it would add up from one frame to the next.
    g.translate(0, -g.getTranslateY());
  }

  /**
   * Clamps the value into 0..maxValue, draws the outline and background, then fills the value's
   * share from the right edge. With width 50, max 100 and value 40, the fill is 49 * 40 / 100 = 19
   * pixels wide and starts at x + 31.
   */
  private void drawBarRight(Graphics g, int x, int y, int width, int height, int maxValue, int currentValue, int color)
  {
    if (currentValue < 0) {
      currentValue = 0;
    }
    if (currentValue > maxValue) {
      currentValue = maxValue;
    }

    g.setColor(0);
    g.drawRect(x, y, width, height);
    g.setColor(10027008);
    g.fillRect(x + 1, y + 1, width - 1, height - 1);
    g.setColor(color);
    g.fillRect(x + width - (width - 1) * currentValue / maxValue, y + 1, (width - 1) * currentValue / maxValue, height - 1);
  }

  /**
   * Same clamping and share as drawBarRight, but the fill grows from the left edge at x + 1.
   */
  private void drawBarLeft(Graphics g, int x, int y, int width, int height, int maxValue, int currentValue, int color)
  {
    if (currentValue < 0) {
      currentValue = 0;
    }
    if (currentValue > maxValue) {
      currentValue = maxValue;
    }

    g.setColor(0);
    g.drawRect(x, y, width, height);
    g.setColor(10027008);
    g.fillRect(x + 1, y + 1, width - 1, height - 1);
    g.setColor(color);
    g.fillRect(x + 1, y + 1, (width - 1) * currentValue / maxValue, height - 1);
  }

  private void loadStage(int stageId)
  {
    // The digit sheet is cut into 6x7 glyphs for the characters 0 to 9, and the HUD draws MP and
    // HP numbers with it.
    Image digitSheet = ImageUtils.loadImage("/pic/num.png");
    this.digitFont = new SpriteFont(digitSheet, 6, 7, new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' });

    Image stageTileset = null;

    stageTileset = ImageUtils.loadImage("/pic/bg5.png");

    // The first 34x34 square of bg5.png is split into four 17x17 pieces for Draw.drawFrame; bgTile
    // is then reused for the 58x34 tile that fills the background.
    this.bgTile = ImageUtils.cropImage(stageTileset, 0, 0, 34, 34);
    this.frameTiles = ImageUtils.splitImage(bgTile, 0, 0, 2, 2, 17, 17);
    bgTile = null;
    bgTile = ImageUtils.cropImage(stageTileset, 34, 0, 58, 34);
    stageTileset = null;
    this.toolIconFrame = ImageUtils.cropImage(ImageUtils.loadImage("/pic/tool.png"), 138, 0, 16, 16);

    stageTileset = null;
    stageTileset = ImageUtils.loadImage("/pic/tile24-12.png");
    // Each tool icon loads on its own, so a missing file leaves only that field null and prints
    // the trace while loading goes on.
    try
    {
      this.toolIcon0 = Image.createImage("/pic/too_0.png");
    } catch (IOException e) {
      e.printStackTrace();
    }
    try {
      this.toolIcon1 = Image.createImage("/pic/too_1.png");
    } catch (IOException e) {
      e.printStackTrace();
    }
    try {
      this.toolIcon2 = Image.createImage("/pic/too_2.png");
    } catch (IOException e) {
      e.printStackTrace();
    }
    try {
      this.toolIcon3 = Image.createImage("/pic/too_3.png");
    } catch (IOException e) {
      e.printStackTrace();
    }
    try {
      this.toolIcon4 = Image.createImage("/pic/too_4.png");
    } catch (IOException e) {
      e.printStackTrace();
    }
    try {
      this.toolIcon5 = Image.createImage("/pic/too_5.png");
    } catch (IOException e) {
      e.printStackTrace();
    }
    // Tiles 0 to 8 of the 24x12 sheet become the five tab labels, the two corner images and the
    // two stat-bar pieces drawn by paint and drawBattleHud.
    this.menuIcon0 = ImageUtils.cropTile(stageTileset, 9, 1, 24, 12, 0);
    this.menuIcon1 = ImageUtils.cropTile(stageTileset, 9, 1, 24, 12, 1);
    this.menuIcon2 = ImageUtils.cropTile(stageTileset, 9, 1, 24, 12, 2);
    this.menuIcon3 = ImageUtils.cropTile(stageTileset, 9, 1, 24, 12, 3);
    this.menuIcon4 = ImageUtils.cropTile(stageTileset, 9, 1, 24, 12, 4);
    this.menuIcon5 = ImageUtils.cropTile(stageTileset, 9, 1, 24, 12, 5);
    this.bottomLeftTile = ImageUtils.cropTile(stageTileset, 9, 1, 24, 12, 6);
    this.statBarFrame = ImageUtils.cropTile(stageTileset, 9, 1, 24, 12, 7);
    this.statIcon = ImageUtils.cropTile(stageTileset, 9, 1, 24, 12, 8);
    stageTileset = null;
    this.bambooDecor = ImageUtils.loadImage("/pic/bg_bamboo.png");
    this.groundTile = ImageUtils.loadImage("/pic/bg7.png");
    System.gc();

    IniFile enemyData = new IniFile();
    enemyData.loadResource("enemy.ini");

    // Stats are read from the enemy.ini section named by the stage id; hp and mp are later
    // replaced by their scaled maxima.
    String section = String.valueOf(stageId);
    this.enemyMaxHp = enemyData.getInt(section, "maxhp");
    this.enemyHp = enemyData.getInt(section, "hp");
    this.enemyMp = enemyData.getInt(section, "mp");
    this.enemyMaxMp = enemyData.getInt(section, "maxmp");
    this.enemyAtk = enemyData.getInt(section, "att");
    this.enemyDef = enemyData.getInt(section, "def");
    this.enemySpeed = (byte)enemyData.getInt(section, "speed");
    // The parsed skill id list sets the size of every enemy skill array, so index i refers to the
    // same skill in each array.
    int[] enemySkillIds = ArrayUtil.parseIntList(enemyData.getString(section, "skill"));
    this.enemySkillNames = new String[enemySkillIds.length];
    this.enemySkillPower = new int[enemySkillIds.length];
    this.skillMpCost = new int[enemySkillIds.length];

    this.skillSheet = ImageUtils.loadImage("/pic/" + enemyData.getString(section, "picorigin"));
    int portraitWidth = enemyData.getInt(section, "facewidth");
    int portraitHeight = enemyData.getInt(section, "faceheight");
    int portraitRow = enemyData.getInt(section, "faceindex");
    // Both portraits come from the enemy's sheet at the enemy section's face size: the enemy uses
    // row faceindex and the player uses player.faceIndex.
    this.enemyFace = ImageUtils.cropTile(this.skillSheet, 11, 1, portraitWidth, portraitHeight, portraitRow);

    this.playerFace = ImageUtils.cropTile(this.skillSheet, 11, 1, portraitWidth, portraitHeight, MainCanvas.gameMap.player.faceIndex);
    this.skillSheet = null;

    // The enemy's skill sheet is kept for the whole battle; skill.ini then supplies one frame size
    // for all skills and a section per skill id.
    this.skillSheet = ImageUtils.loadImage("/pic/" + enemyData.getString(section, "skillimg"));
    enemyData.loadResource("skill.ini");

    this.skillFrameWidth = enemyData.getInt("option", "framewidth");
    this.skillFrameHeight = enemyData.getInt("option", "frameheight");

    this.skillPicIndex = new int[enemySkillIds.length];
    this.skillFrameLength = new int[enemySkillIds.length];
    String sectionName;
    for (int i = 0; i < enemySkillIds.length; i++) {
      sectionName = null;
      sectionName = String.valueOf(enemySkillIds[i]);
      this.enemySkillNames[i] = enemyData.getString(sectionName, "name");
      this.enemySkillPower[i] = enemyData.getInt(sectionName, "power");
      this.skillMpCost[i] = enemyData.getInt(sectionName, "reducemp");
      this.skillPicIndex[i] = enemyData.getInt(sectionName, "picindex");
      this.skillFrameLength[i] = enemyData.getInt(sectionName, "imglength");
    }

    // The enemy acts once per point of speed in each round, so both plan arrays are sized by
    // enemySpeed.
    this.enemyActionSkill = new int[this.enemySpeed];
    this.actionTypes = new byte[this.enemySpeed];

    enemyData.clear();
    // roleskill.ini supplies one frame size and a sprite sheet for the player; its arrays are
    // indexed in the order of player.skillIds.
    enemyData.loadResource("roleskill.ini");
    this.roleFrameWidth = enemyData.getInt("option", "framewidth");
    this.roleFrameHeight = enemyData.getInt("option", "frameheight");
    this.roleSkillNames = new String[MainCanvas.gameMap.player.skillIds.length];
    this.newSkillIds = new int[MainCanvas.gameMap.player.skillIds.length];
    this.roleSkillCosts = new int[MainCanvas.gameMap.player.skillIds.length];
    this.roleFrameIndex = new int[MainCanvas.gameMap.player.skillIds.length];
    this.roleFrameLength = new int[MainCanvas.gameMap.player.skillIds.length];
    String sectionName2 = null;
    this.roleSpriteSheet = ImageUtils.loadImage("/pic/" + enemyData.getString("option", "skillimg"));
    for (int i = 0; i < MainCanvas.gameMap.player.skillIds.length; i++) {
      sectionName2 = String.valueOf(MainCanvas.gameMap.player.skillIds[i]);
      this.roleSkillNames[i] = enemyData.getString(sectionName2, "name");
      this.newSkillIds[i] = enemyData.getInt(sectionName2, "power");
      this.roleSkillCosts[i] = enemyData.getInt(sectionName2, "reducemp");
      this.roleFrameIndex[i] = enemyData.getInt(sectionName2, "picindex");
      this.roleFrameLength[i] = enemyData.getInt(sectionName2, "imglength");
    }

    enemyData = null;
    // Slot arrays have one entry per player.speed, so the number of actions per round equals speed.
    this.slotTypes = new byte[MainCanvas.gameMap.player.speed];

    this.slotLabels = new String[MainCanvas.gameMap.player.speed];
    this.slotSkillIds = new int[MainCanvas.gameMap.player.speed];
    // resetTurn loops over the slot and enemy plan arrays, so it must run after they are allocated
    // above.
    resetTurn();

    // enemy level varies around the player's level once past level 2
    if (MainCanvas.gameMap.player.level <= 2)
      this.enemyLevel = MainCanvas.gameMap.player.level;
    else {
      // enemyId briefly holds a random roll. The last two digits pick the level: 0-33 gives +2 on
      // an even roll or +1 on an odd one, 34-66 gives the same level, and 67-99 gives -2 or -1.
      // For example, a roll of 512 gives 12, even, so the enemy is two levels up.
      this.enemyId = NumberUtil.randomInt(1000, 1);
      if (this.enemyId % 100 <= 33) {
        if (this.enemyId % 2 == 0)
          this.enemyLevel = (MainCanvas.gameMap.player.level + 2);
        else
          this.enemyLevel = (MainCanvas.gameMap.player.level + 1);
      }
      else if ((this.enemyId % 100 > 33) && (this.enemyId % 100 < 67))
        this.enemyLevel = MainCanvas.gameMap.player.level;
      else {
        if (this.enemyId % 2 == 0)
          this.enemyLevel = (MainCanvas.gameMap.player.level - 2);
        else {
          this.enemyLevel = (MainCanvas.gameMap.player.level - 1);
        }
      }
    }

    // Each level above 1 adds 10 to attack, defence, max MP and max HP. An enemy at level 5 gains
    // 40 of each.
    this.enemyAtk += (this.enemyLevel - 1) * 10;
    this.enemyDef += (this.enemyLevel - 1) * 10;

    // Current MP and HP start at the new, scaled maxima.
    this.enemyMp = (this.enemyMaxMp += (this.enemyLevel - 1) * 10);
    this.enemyHp = (this.enemyMaxHp += (this.enemyLevel - 1) * 10);
    // From here on enemyId is the stage id again, and the victory branch uses it to find the
    // reward section in enemy.ini.
    this.enemyId = stageId;

    this.phase = phaseAction;
    // Needs skillSheet, roleSpriteSheet and the frame tables loaded above.
    loadBattleSprites();
    this.menuTab = 0;
    this.bgScroll = 0;
    this.inputEnabled = true;
    this.leveledUp = false;
  }

  /**
   * Fills each of the enemySpeed plan entries with a random action. MP is only budgeted here in a
   * local copy; the real deduction happens when the skill's second frame plays.
   */
  private void planEnemyActions()
  {
    int remainingMp = this.enemyMp;
    int i = 0;

    while (i < this.enemySpeed) {
      int roll = NumberUtil.randomInt(100, 1);
      try {
        Thread.sleep(NumberUtil.randomInt(10, 1) + 3);
      }
      catch (Exception e) {
      }
      // A roll up to 20 plans a guard (skill 1) and 21 to 60 a plain hit (skill 0). Anything
      // higher picks a skill from index 2 up, and a skill the remaining MP can't pay for fills no
      // entry, so the loop rolls again.
      if (roll <= 20) {
        this.enemyActionSkill[i] = 1;
        this.actionTypes[i] = 2;
        i++;
      } else if ((roll > 20) && (roll <= 60)) {
        this.enemyActionSkill[i] = 0;
        this.actionTypes[i] = 1;
        i++;
      } else {
        int skill = NumberUtil.randomInt(this.enemySkillNames.length - 2, 1) + 2;
        if (this.skillMpCost[skill] <= remainingMp) {
          this.enemyActionSkill[i] = skill;
          remainingMp -= this.skillMpCost[skill];
          this.actionTypes[i] = 3;
          i++;
        }
      }
    }
  }

  /**
   * Resets both sides to their first pose, skill entry 0, before a round: the enemy's bottom-right
   * corner at (50, 151) and the player's bottom-left at (width - 50, 151).
   */
  private void loadBattleSprites() {
    this.skillFrames = null;
    this.skillIndex = 0;
    this.skillFrame = 0;
    this.skillFrames = ImageUtils.splitImage(this.skillSheet, 0, this.skillFrameHeight * this.skillPicIndex[this.skillIndex], 
      this.skillFrameLength[this.skillIndex], 1, this.skillFrameWidth, this.skillFrameHeight);

    this.skillX = 50;
    this.skillY = (151 - this.skillFrames[this.skillFrame].getHeight());

    this.attackerFrames = null;
    this.currentSlotKind = 0;
    this.spriteFrame = 0;
    this.attackerFrames = ImageUtils.splitImage(this.roleSpriteSheet, 0, this.roleFrameHeight * this.roleFrameIndex[this.currentSlotKind], 
      this.roleFrameLength[this.currentSlotKind], 1, this.roleFrameWidth, this.roleFrameHeight);

    this.playerX = (getWidth() - 50);
    this.playerY = (151 - this.attackerFrames[this.spriteFrame].getHeight());
  }

  /**
   * Called every run-loop frame in phase 2, and once from keyPressed as the fight starts. It
   * either plays one more animation step of both queues or, once both flags are set, runs the
   * end-of-round slide and results.
   */
  private void updateBattle()
  {
	// This branch is not throttled by animDelay, so each slide step happens once per frame.
	if (roundEnded && battleEnded) {
		// On defeat the player sprite moves 12 right and 6 up per frame until it is off the right
		// edge and at or above y 52. From x 110 on a 240-wide screen, that takes 11 frames.
		if (MainCanvas.gameMap.player.hp == 0)
		{
		MainCanvas.scripts.setVariable("$fightresult", 0);
        if (attackerX < getWidth())
        attackerX += 12;
        if (attackerY > 52)
        attackerY -= 6;

       if ((attackerX >= getWidth()) && (attackerY <= 52))
      {
       	phase = phaseDefeat;
       	 MainCanvas.scripts.setVariable("$fightresult", 0);
       		 inputEnabled = true;
      		}
		}
		
		// On victory the enemy sprite slides left and up the same way; rewards are applied once it
		// reaches x 0 and y 52, and only while the player is alive.
		if (this.enemyHp == 0){
			MainCanvas.scripts.setVariable("$fightresult", 1);
			if (enemyAttackX > 0)
				enemyAttackX -= 12;
			if (enemyAttackY > 52)
				enemyAttackY -= 6;

			if ((enemyAttackX <= 0) && (enemyAttackY <= 52) && 
					(MainCanvas.gameMap.player.hp > 0))
			{
				rewardCount = 0;
				this.leveledUp = false;
				this.newSkillIds = null;
				
				IniFile enemyData = new IniFile();
				enemyData.loadResource("enemy.ini");

				String section = String.valueOf(this.enemyId);
				// Experience grows by 10 for each enemy level above 1, just as the enemy's stats
				// did.
				this.rewardExp = enemyData.getInt(section, "exp");
				this.rewardExp += (this.enemyLevel - 1) * 10;
				 
				this.rewardMoney = enemyData.getInt(section, "money");
				this.dropRate = enemyData.getInt(section, "itemrate");
				this.dropItemId = enemyData.getInt(section, "item");
				enemyData.clear();

				MainCanvas.gameMap.player.money += this.rewardMoney;
				// A roll at or below itemrate gives no drop. Otherwise the item is added to the
				// inventory, and the panel gets one more line.
				int roll100 = NumberUtil.randomInt(100, 1);
				
				if (roll100 <= dropRate)
					dropItemId = -1;
				else {
					rewardCount += 1;
					MainCanvas.gameMap.player.inventory.addItem(dropItemId);
			}

				enemyData.loadResource("role.ini");
			 
				// Levels up while the experience reaches (level + 1) * 100 + expBase. Example:
				// level 1, expBase 0, exp 150, reward 100: the threshold is 200, so 50 is left
				// over, exp becomes 200, expBase becomes 200 and the level becomes 2. The next
				// threshold is 500, so the loop stops.
				if (MainCanvas.gameMap.player.exp + rewardExp >= (MainCanvas.gameMap.player.level + 1) * 100 + MainCanvas.gameMap.player.expBase)
				{
					this.leveledUp = true;
					rewardCount += 1;
					int remainingExp = this.rewardExp;
					while (remainingExp + MainCanvas.gameMap.player.exp >= (MainCanvas.gameMap.player.level + 1) * 100 + MainCanvas.gameMap.player.expBase) {
						remainingExp -= (MainCanvas.gameMap.player.level + 1) * 100 + MainCanvas.gameMap.player.expBase - MainCanvas.gameMap.player.exp;
						MainCanvas.gameMap.player.exp += (MainCanvas.gameMap.player.level + 1) * 100 + MainCanvas.gameMap.player.expBase - MainCanvas.gameMap.player.exp;
						MainCanvas.gameMap.player.expBase = ((MainCanvas.gameMap.player.level + 1) * 100 + MainCanvas.gameMap.player.expBase);
						MainCanvas.gameMap.player.level += 1;
						// Max HP and MP are recomputed from role.ini's base plus 10 per level and
						// refilled on every level gained.
						MainCanvas.gameMap.player.maxHp = (enemyData.getInt("主角", "maxhp") + MainCanvas.gameMap.player.level * 10);
						MainCanvas.gameMap.player.hp = MainCanvas.gameMap.player.maxHp;
						MainCanvas.gameMap.player.maxMp = (enemyData.getInt("主角", "maxmp") + MainCanvas.gameMap.player.level * 10);
						MainCanvas.gameMap.player.mp = MainCanvas.gameMap.player.maxMp;
						MainCanvas.gameMap.player.attack += 10;
						MainCanvas.gameMap.player.defense += 10;
						// Speed rises at levels 7, 13, 19 and so on, but the slot arrays are sized
						// in loadStage, so the extra action only appears in the next battle.
						if ((MainCanvas.gameMap.player.level - 1) % 6 == 0)
							MainCanvas.gameMap.player.speed += 1;
						for (int i = 0; i < SkillTable.getSkillCount(); i++) {
							// Every skill at or below the new level whose addSkill call returns true
							// is listed as newly learned and adds one line to the result panel.
							if ((SkillTable.getSkillAt(i).requiredLevel <= MainCanvas.gameMap.player.level) && (MainCanvas.gameMap.player.addSkill(SkillTable.getSkillAt(i).id)))
							{
								rewardCount += 1;
								// The first skill learned creates a one-element array, and each
								// later one grows it by one slot.
								if (this.newSkillIds == null) {
									this.newSkillIds = new int[1];
									this.newSkillIds[0] = SkillTable.getSkillAt(i).id;
								} else {
									this.newSkillIds = ArrayUtil.expandIntArray(this.newSkillIds, 1);
									this.newSkillIds[(this.newSkillIds.length - 1)] = SkillTable.getSkillAt(i).id;
								}
							}

						}

					}
					// rewardExp now holds only the part left after the crossed thresholds, which
					// is what is added below and shown on the panel.
					this.rewardExp = remainingExp;
				} else {
					this.leveledUp = false;
				}
				 
				MainCanvas.gameMap.player.exp += rewardExp;
				phase = phaseResult;
				enemyData = null;

				MainCanvas.scripts.setVariable("$fightresult", 1);

				inputEnabled = true;
			}
		}

		// If both sides are still alive, a new choosing round starts with fresh slots and poses.
		// MP and items spent on the last round are not returned.
		if ((this.enemyHp > 0) && (MainCanvas.gameMap.player.hp > 0)) {
			resetTurn();
			loadBattleSprites();
			phase = phaseAction;
			inputEnabled = true;
			this.leveledUp = (!this.leveledUp);
		}
	} else {
		this.lastFrameTime = System.currentTimeMillis();
		// Decor moves 2 pixels a frame, leftward or rightward by the flag, and resets to 0 after a
		// full screen width.
		if (this.leveledUp) {
			this.bgScroll -= 2;
			if (this.bgScroll < -getWidth())
				this.bgScroll = 0;
		} else {
			this.bgScroll += 2;
			if (this.bgScroll > getWidth())
				this.bgScroll = 0;
		}
		// Animation steps happen only every animDelay ms: every fifth 50 ms frame at the normal
		// 250 ms delay.
		if (this.lastFrameTime - this.lastAnimTime > this.animDelay) {
			this.lastAnimTime = System.currentTimeMillis();

			// Once the enemy queue is done, its last action is held on frame 0 and battleEnded is
			// set.
			if (this.actionIndex >= this.enemyActionSkill.length) {
				this.skillIndex = this.enemyActionSkill[(this.enemyActionSkill.length - 1)];
				this.skillFrame = 0;
				this.battleEnded = true;
			} else {
				this.skillIndex = this.enemyActionSkill[this.actionIndex];
				// Each step shows frame frameIndex of the current enemy action, cutting that
				// skill's frames from the sheet again.
				this.skillFrame = this.frameIndex;

				this.skillFrames = null;
				this.skillFrames = ImageUtils.splitImage(this.skillSheet, 0, this.skillFrameHeight * this.skillPicIndex[this.skillIndex], 
						this.skillFrameLength[this.skillIndex], 1, this.skillFrameWidth, this.skillFrameHeight);
				// For a guard, every frame is replaced with the first one, so the pose stays still
				// for the skill's full frame count.
				if (this.actionTypes[this.actionIndex] == 2) {
					for (int i = 0; i < this.skillFrames.length; i++) {
						this.skillFrames[i] = this.skillFrames[0];
					}
				}
				this.frameIndex += 1;
			}
			this.enemyAttackX = (getWidth() / 2 + 10);
			this.enemyAttackY = (151 - this.skillFrames[this.skillFrame].getHeight());

			// Once the player's queue is done, the pose for entry 2 is cut only on the first such
			// step, and roundEnded stays set.
			if (this.slotIndex >= this.slotSkillIds.length) {
				this.currentSlotKind = 2;
				this.spriteFrame = this.animFrame;

				if (!this.roundEnded) {
					this.attackerFrames = null;
					this.attackerFrames = ImageUtils.splitImage(this.roleSpriteSheet, 0, this.roleFrameHeight * this.roleFrameIndex[this.currentSlotKind], 
							this.roleFrameLength[this.currentSlotKind], 1, this.roleFrameWidth, this.roleFrameHeight);
				}

				this.roundEnded = true;
			} else {
				// On an item slot's first frame the item id is moved into rewardCount, and the
				// slot is switched to entry 2 so its row sets the animation.
				if ((this.slotTypes[this.slotIndex] == 4) && (this.animFrame == 0)) {
					this.rewardCount = this.slotSkillIds[this.slotIndex];
					this.slotSkillIds[this.slotIndex] = 2;
				}
				this.currentSlotName = this.slotLabels[this.slotIndex];
				this.currentSlotKind = this.slotSkillIds[this.slotIndex];
				this.spriteFrame = this.animFrame;

				this.attackerFrames = null;
				this.attackerFrames = ImageUtils.splitImage(this.roleSpriteSheet, 0, this.roleFrameHeight * this.roleFrameIndex[this.currentSlotKind], 
						this.roleFrameLength[this.currentSlotKind], 1, this.roleFrameWidth, this.roleFrameHeight);
				this.animFrame += 1;
			}

			this.attackerX = (getWidth() / 2 - 10);
			this.attackerY = (151 - this.attackerFrames[this.spriteFrame].getHeight());

			// the player's action hits on its second frame
			if ((this.slotIndex < this.slotSkillIds.length) && (this.spriteFrame == 1)) {
				// Plain hit: attack - def / 2 + 10 per level of difference, or attack - (def + def
				// / 2) / 2 against a guarding enemy. With attack 50, defence 40 and equal levels,
				// that is 30, or 20 against a guard. Only positive damage is applied, and enemy HP
				// stops at 0.
				int damage; switch (this.slotTypes[this.slotIndex]) {
				case 1:
					if ((this.actionIndex < this.enemyActionSkill.length) && 
							 (this.actionTypes[this.actionIndex] == 2)) {
						damage = MainCanvas.gameMap.player.attack - (this.enemyDef + this.enemyDef / 2) / 2 + 
								(MainCanvas.gameMap.player.level - this.enemyLevel) * 10;
					} else
						damage = MainCanvas.gameMap.player.attack - this.enemyDef / 2 + (MainCanvas.gameMap.player.level - this.enemyLevel) * 10;

					if (damage > 0) {
						this.enemyHp -= damage;
					}
					if (this.enemyHp > 0) break;
					this.enemyHp = 0;
					break;
				case 4:
					// The item saved in rewardCount on this slot's first frame is applied to the
					// player.
					Inventory.applyItem(this.rewardCount, MainCanvas.gameMap.player);
					break;
				case 3:
					// A skill uses the plain-hit formula plus the skill's power, read from
					// newSkillIds by the slot's role skill index.
					if ((this.actionIndex < this.enemyActionSkill.length) && 
							 (this.actionTypes[this.actionIndex] == 2)) {
						damage = this.newSkillIds[this.currentSlotKind] + MainCanvas.gameMap.player.attack - (this.enemyDef + this.enemyDef / 2) / 2 + 
								(MainCanvas.gameMap.player.level - this.enemyLevel) * 10;
					}
					else {
						damage = this.newSkillIds[this.currentSlotKind] + MainCanvas.gameMap.player.attack - this.enemyDef / 2 + 
								(MainCanvas.gameMap.player.level - this.enemyLevel) * 10;
					}if (damage > 0) {
						this.enemyHp -= damage;
					}
					if (this.enemyHp > 0) break;
					this.enemyHp = 0;
					break;
				case 2:
				}
			}

			// the enemy's action hits on its second frame
			if ((this.actionIndex < this.enemyActionSkill.length) && (this.skillFrame == 1)) {
				int damage;
				// Enemy damage mirrors the player's: its plain hit is lessened by the player's
				// guard (slot type 2) on the same step, and its skills first take their MP cost,
				// which cannot take MP below 0.
				switch (this.actionTypes[this.actionIndex]) {
				case 1:
					if ((this.slotIndex < this.slotSkillIds.length) && 
							 (this.slotTypes[this.slotIndex] == 2)) {
						damage = this.enemyAtk - (MainCanvas.gameMap.player.defense + MainCanvas.gameMap.player.defense / 2) / 2 + 
								(this.enemyLevel - MainCanvas.gameMap.player.level) * 10;
					} else {
						damage = this.enemyAtk - MainCanvas.gameMap.player.defense / 2 + (this.enemyLevel - MainCanvas.gameMap.player.level) * 10;
					}if (damage > 0) {
						MainCanvas.gameMap.player.hp -= damage;
					}
					if (MainCanvas.gameMap.player.hp >= 0) break;
					MainCanvas.gameMap.player.hp = 0;
					break;
				case 3:
					this.enemyMp -= this.skillMpCost[this.skillIndex];
					if (this.enemyMp < 0) {
						this.enemyMp = 0;
					}
					if ((this.slotIndex < this.slotSkillIds.length) && 
							 (this.slotTypes[this.slotIndex] == 2)) {
						damage = this.enemyAtk + this.enemySkillPower[this.skillIndex] - (MainCanvas.gameMap.player.defense + MainCanvas.gameMap.player.defense / 2) / 2 + 
								(this.enemyLevel - MainCanvas.gameMap.player.level) * 10;
					} else {
						damage = this.enemyAtk + this.enemySkillPower[this.skillIndex] - MainCanvas.gameMap.player.defense / 2 + (this.enemyLevel - MainCanvas.gameMap.player.level) * 10;
					}if (damage > 0) {
						MainCanvas.gameMap.player.hp -= damage;
					}
					if (MainCanvas.gameMap.player.hp >= 0) break;
					MainCanvas.gameMap.player.hp = 0;
					break;
				case 2:
				}
			}

			// When the player's current pose has shown all its frames, play moves to the next
			// slot; the enemy queue advances on its own frame count below.
			if (this.animFrame >= this.attackerFrames.length) {
				this.animFrame = 0;
				this.slotIndex += 1;
			}

			if (this.frameIndex >= this.skillFrames.length) {
				this.frameIndex = 0;
				this.actionIndex += 1;
			}
		}

		// Either side at 0 HP ends both queues at once and speeds up the remaining steps.
		if (MainCanvas.gameMap.player.hp <= 0) {
			MainCanvas.gameMap.player.hp = 0;
			this.roundEnded = true;
			this.battleEnded = true;
			this.animDelay = 50;
		}

		if (this.enemyHp <= 0) {
			this.animDelay = 50;
			this.enemyHp = 0;
			this.roundEnded = true;
			this.battleEnded = true;
		}
	}
}

  /**
   * Draws a one-pixel black outline and fills the inside with fillColor.
   */
  private void drawPanel(Graphics g, int x, int y, int width, int height, int fillColor)
  {
    g.setColor(0);
    g.drawRect(x, y, width - 1, height - 1);
    g.setColor(fillColor);
    g.fillRect(x + 1, y + 1, width - 2, height - 2);
  }


  /**
   * Clears every slot to the placeholder label with entry 2 and type 0, and every enemy plan to
   * entry 2 and kind 0. A round played with empty slots only shows poses and does no damage.
   */
  private void resetTurn()
  {
    this.menuTab = 0;
    this.selectedSlot = 0;
    this.scrollTop = 0;
    this.skillCursor = 0;
    this.focusIndex = 0;

    // The skill list's window starts at index 3, matching the lowest selectable skill.
    this.listScrollTop = 3;
    this.focusScrollTop = 0;

    for (int i = 0; i < this.slotLabels.length; i++) {
      this.slotLabels[i] = "无";
      this.slotSkillIds[i] = 2;
      this.slotTypes[i] = 0;
    }
    for (int i = 0; i < this.enemyActionSkill.length; i++) {
      this.enemyActionSkill[i] = 2;
      this.actionTypes[i] = 0;
    }
    this.skillIndex = 0;
    this.currentSlotKind = 0;
  }

  /**
   * Draws a boxed list with an optional icon or text header. Lists with items.length at or below
   * emptyThreshold show a placeholder instead of entries. The highlight fits the selected item's
   * text.
   */
  private void drawMenuList(Graphics g, int x, int y, int width, int headerColor, int selectionColor, String[] items, int visibleCount, int topIndex, int selectedIndex, boolean showNavDown, int emptyThreshold, Image headerIcon, String headerText)
  {
    int top = y;
    int panelHeight = font.getHeight() * visibleCount + menuIcon1.getHeight() + 12;
    g.setColor(16777215);
    g.fillRect(x + 1, top + 1, width - 1, panelHeight - 1);
    g.setColor(0);
    g.drawRect(x, top, width, panelHeight);
    g.setColor(0);
    g.drawRect(x + 2, top + 2, width - 4, panelHeight - 4);
    g.setColor(16777215);
    g.drawRect(x + 1, top + 1, width - 2, panelHeight - 2);

    if (headerIcon != null) {
      g.setColor(headerColor);
      g.fillRect(x + 3, y + 3, width - 5, headerIcon.getHeight() + 2);
      g.drawImage(headerIcon, x + 5, y + 4, Graphics.TOP | Graphics.LEFT);
      top = y + headerIcon.getHeight() + 6;
    } else if (headerText != null) {
      g.setColor(headerColor);
      g.fillRect(x + 3, y + 3, width - 5, font.getHeight() + 2);
      g.setColor(16776960);
      g.drawString(headerText, x + 5, y + 2, Graphics.TOP | Graphics.LEFT);
      top = y + font.getHeight() + 6;
    }

    int rows;
    // Null, empty, or no entries past the threshold count as empty: no rows are drawn, and
    // topIndex is set to the threshold so no up arrow shows.
    if (items == null || items.length == 0 || items.length <= emptyThreshold)
    {
      rows = 0;
      selectedIndex = 0;
      topIndex = emptyThreshold;
    } else {
      // Rows shown are whatever is left after topIndex, capped at visibleCount. With 6 items, top
      // 3 and 2 visible, 2 rows are drawn and the down arrow shows because 3 + 2 < 6.
      rows = items.length - topIndex < visibleCount ? items.length - topIndex : visibleCount;
    }
    int listTop = top;

    if (items == null || items.length == 0 || items.length <= emptyThreshold)
    {
      g.setColor(0);
      g.drawString("无", x + 7, listTop + 2, Graphics.TOP | Graphics.LEFT);
    } else {
      g.setColor(selectionColor);
      g.fillRect(x + 6, listTop + 2 + (selectedIndex - topIndex) * font.getHeight(), font.stringWidth(items[selectedIndex]) + 2, font.getHeight());
      g.setColor(0);

      for (int i = 0; i < rows; i++) {
        g.drawString(items[(topIndex + i)], x + 7, listTop + 2 + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
      }

    }

    g.setColor(13421772);
    g.fillRect(x + width - 10, listTop + 6 + 2, 7, y + panelHeight - listTop - 12 - 7);
    // The up arrow shows only when scrolled past the threshold, and the down arrow only when
    // entries remain below the window.
    if (topIndex > emptyThreshold)
      Draw.drawArrow(g, (byte) 1, x + width - 10, listTop, 6, 6, 16776960);
    if (items != null && items.length != 0 && topIndex + rows < items.length) {
      Draw.drawArrow(g, (byte) 2, x + width - 10, y + panelHeight - 10, 6, 6, 16776960);
    }

    if (showNavDown) {
      Draw.drawArrow(g, (byte) 3, x + 5, listTop + panelHeight / 2 - 3, 6, 6, 16776960);
    }
  }

  /**
   * Same layout and rules as drawMenuList, but the highlight spans the row and values[i] is drawn
   * at the right edge of each row, so values must be at least as long as items.
   */
  private void drawSkillMenuList(Graphics g, int x, int y, int width, int headerColor, int selectionColor, String[] items, int[] values, int visibleCount, int topIndex, int selectedIndex, boolean showNavDown, int emptyThreshold, Image headerIcon, String headerText)
  {
    int top = y;
    int panelHeight = font.getHeight() * visibleCount + menuIcon1.getHeight() + 12;
    g.setColor(16777215);
    g.fillRect(x + 1, top + 1, width - 1, panelHeight - 1);
    g.setColor(0);
    g.drawRect(x, top, width, panelHeight);
    g.setColor(0);
    g.drawRect(x + 2, top + 2, width - 4, panelHeight - 4);
    g.setColor(16777215);
    g.drawRect(x + 1, top + 1, width - 2, panelHeight - 2);

    if (headerIcon != null) {
      g.setColor(headerColor);
      g.fillRect(x + 3, y + 3, width - 5, headerIcon.getHeight() + 2);
      g.drawImage(headerIcon, x + 5, y + 4, Graphics.TOP | Graphics.LEFT);
      top = y + headerIcon.getHeight() + 6;
    } else if (headerText != null) {
      g.setColor(headerColor);
      g.fillRect(x + 3, y + 3, width - 5, font.getHeight() + 2);
      g.setColor(16776960);
      g.drawString(headerText, x + 5, y + 2, Graphics.TOP | Graphics.LEFT);
      top = y + font.getHeight() + 6;
    }

    int rows;
    if (items == null || items.length == 0 || items.length <= emptyThreshold)
    {
      rows = 0;
      selectedIndex = 0;
      topIndex = emptyThreshold;
    } else {
      rows = items.length - topIndex < visibleCount ? items.length - topIndex : visibleCount;
    }
    int listTop = top;

    if (items == null || items.length == 0 || items.length <= emptyThreshold)
    {
      g.setColor(0);
      g.drawString("无", x + 7, listTop + 2, Graphics.TOP | Graphics.LEFT);
    } else {
      g.setColor(selectionColor);
      g.fillRect(x + 6, listTop + 2 + (selectedIndex - topIndex) * font.getHeight(), width - 17, font.getHeight());
      g.setColor(0);

      for (int i = 0; i < rows; i++) {
        g.drawString(items[(topIndex + i)], x + 7, listTop + 2 + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        g.drawString(String.valueOf(values[(topIndex + i)]), x + width - 18, listTop + 2 + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
      }

    }

    g.setColor(13421772);
    g.fillRect(x + width - 10, listTop + 6 + 2, 7, y + panelHeight - listTop - 12 - 7);
    if (topIndex > emptyThreshold)
      Draw.drawArrow(g, (byte) 1, x + width - 10, listTop, 6, 6, 16776960);
    if (items != null && items.length != 0 && topIndex + rows < items.length) {
      Draw.drawArrow(g, (byte) 2, x + width - 10, y + panelHeight - 10, 6, 6, 16776960);
    }

    if (showNavDown) {
      Draw.drawArrow(g, (byte) 3, x + 5, listTop + panelHeight / 2 - 3, 6, 6, 16776960);
    }
  }


  /**
   * Starts the loop only if the thread isn't alive yet, so further showNotify calls don't start it
   * again.
   */
  private void startGameThread()
  {
    if (!gameThread.isAlive()) {
      running = true;
      gameThread.start();
    }
  }

  /**
   * Each pass repaints, and in phase 2 also advances the battle first, then sleeps for the rest of
   * the 50 ms frame. A pass that took 20 ms sleeps 30.
   */
  public void run() {
    while (running) {
      lastFrameTime = System.currentTimeMillis();

      switch (phase) {
      case phaseAction:
        repaint();
        serviceRepaints();
        break;
      case phaseFight:
        updateBattle();
        repaint();
        serviceRepaints();
        break;
      case phaseResult:
        repaint();
        serviceRepaints();
        break;
      case phaseDefeat:
        repaint();
        serviceRepaints();
      }

      frameEndTime = System.currentTimeMillis();
      if (frameEndTime - lastFrameTime < frameDelay)
        try {
          Thread.sleep(frameDelay - (frameEndTime - lastFrameTime));
        }
        catch (Exception e) {
          System.out.println(e.toString());
        }
    }
  }

  /**
   * Keys are handled by phase, then by tab: -4 and -3 change the tab, -2 and -1 move the cursor
   * inside it, -5 or 5 confirms, -6 clears the selected slot, and -7 starts the fight. In phase 3
   * almost any key leaves the battle.
   */
  public void keyPressed(int keyCode)
  {
    if (!inputEnabled) return;
    showItemPanel = true;
    switch (keyCode) {
    case -7:
      switch (phase) {
      case phaseFight:
        break;
      case phaseResult:
        running = false;

        releaseResources();
        ScreenManager.handleCommand("main");
        break;
      case phaseAction:
        inputEnabled = false;
        // Resets both queue positions and flags, and sets lastAnimTime to 0 so the first
        // updateBattle call plays a step at once.
        this.actionIndex = 0;
        this.slotIndex = 0;
        this.frameIndex = 0;
        this.animFrame = 0;
        this.rewardCount = 0;
        this.roundEnded = false;
        this.battleEnded = false;
        this.lastAnimTime = 0L;

        // The enemy plan must be filled before updateBattle reads it. The phase changes last, so
        // the run loop only starts stepping after this first step.
        planEnemyActions();
        updateBattle();
        phase = phaseFight;
      }

      break;
    // Clears the selected slot, giving back reserved MP or the item, then moves the cursor up one
    // slot.
    case -6:
      switch (phase) {
      case phaseFight:
        break;
      case phaseDefeat:
        break;
      case phaseResult:
        running = false;
        releaseResources();
        ScreenManager.handleCommand("main");
        break;
      case phaseAction:
        if (menuTab == 4)
          menuTab = 0;
        // give back what the cleared slot had reserved
        if (slotTypes[selectedSlot] == 3)
          MainCanvas.gameMap.player.mp += roleSkillCosts[slotSkillIds[selectedSlot]];
        if (slotTypes[selectedSlot] == 4) {
        	MainCanvas.gameMap.player.inventory.addItem(slotSkillIds[selectedSlot]);
        }
        // Slot reset to the empty state that resetTurn also uses.
        slotSkillIds[selectedSlot] = 2;
        slotLabels[selectedSlot] = "无";
        slotTypes[selectedSlot] = 0;
        
        selectedSlot -= 1;
        if (selectedSlot < 0) {
          selectedSlot = 0;
        }
        if (selectedSlot < scrollTop) {
          scrollTop -= 1;
          if (scrollTop < 0)
            scrollTop = 0; 
        }
      }
      break;
    // Every confirm first gives back what the selected slot held, so replacing a slot never
    // charges twice. A slot with a 10-MP skill refunds 10 MP before a plain hit is put there.
    case -5:
    case KEY_NUM5:
      switch (phase) {
      case phaseFight:
        break;
      case phaseDefeat:
        // paid revive by SMS
        final Thread revive = new Thread()
        {
          // Keeps a reference to the canvas, which the thread passes to the static helpers below.
          public final BattleCanvas canvas = BattleCanvas.this;
          public void run()
          {
            // Input stays off while the send is in progress, so the keys can't start another
            // revive meanwhile.
            setInputEnabled(canvas, false);
            if (Draw.sendSms("900000", 
              new StringBuffer()
              .append("TJ-000-")
              .append(Settings.defaultValue)
              .append("-12-")
              .append(Settings.defaultLabel)
              .append("-1")
              .toString()))
            {
              // On success the player returns at full HP and the battle screen hands over to the
              // main screen.
              MainCanvas.gameMap.player.hp = MainCanvas.gameMap.player.maxHp;
              setRunning(canvas, false);
              releaseResourcesOf(canvas);
              ScreenManager.handleCommand("main");
            } else {
              // On failure an alert is shown with timeout -2 (Alert.FOREVER), so it stays until
              // dismissed, and then the battle canvas returns.
              Alert alarm = new Alert("提示", "发送短信失败", null, 
                AlertType.ALARM);
              alarm.setTimeout(-2);
              ScreenManager.display.setCurrent(alarm, canvas);
            }
            setInputEnabled(canvas, true);
          }
        };
        revive.start();
        break;
      case phaseResult:
        running = false;
        releaseResources();
        ScreenManager.handleCommand("main");
        break;
      case phaseAction:
        switch (menuTab) {
        case 0:
          if (slotTypes[selectedSlot] == 3)
        	MainCanvas.gameMap.player.mp += roleSkillCosts[slotSkillIds[selectedSlot]];
          if (slotTypes[selectedSlot] == 4)
        	  MainCanvas.gameMap.player.inventory.addItem(slotSkillIds[selectedSlot]);
          // Tab 0 puts a plain hit (entry 0, type 1) in the slot and moves the cursor down, and
          // scrollTop follows. With speed 5, moving from slot 2 to 3 shifts scrollTop from 0 to 1.
          if (selectedSlot < MainCanvas.gameMap.player.speed) {
            slotSkillIds[selectedSlot] = 0;
            slotLabels[selectedSlot] = roleSkillNames[slotSkillIds[selectedSlot]];
            slotTypes[selectedSlot] = 1;

            selectedSlot += 1;
            if (selectedSlot > slotSkillIds.length - 1) {
              selectedSlot = slotSkillIds.length - 1;
            }
            if (selectedSlot > scrollTop + 3 - 1) {
              scrollTop += 1;
              if (scrollTop > slotSkillIds.length - 1)
                scrollTop = slotSkillIds.length - 1;
            }
          }
          break;
        case 1:
          // Only works when there is a role skill past the three fixed entries; the skill's MP is
          // taken when it is put in the slot.
          if ((roleSkillNames != null) && (roleSkillNames.length > 3)) {
            if (slotTypes[selectedSlot] == 3)
            	MainCanvas.gameMap.player.mp += roleSkillCosts[slotSkillIds[selectedSlot]];
            if (slotTypes[selectedSlot] == 4) {
            	MainCanvas.gameMap.player.inventory.addItem(slotSkillIds[selectedSlot]);
            }
            if (roleSkillCosts[skillCursor] <= MainCanvas.gameMap.player.mp) {
              slotSkillIds[selectedSlot] = skillCursor;
              slotLabels[selectedSlot] = roleSkillNames[slotSkillIds[selectedSlot]];
              slotTypes[selectedSlot] = 3;
            MainCanvas.gameMap.player.mp -= roleSkillCosts[skillCursor];

              selectedSlot += 1;
              if (selectedSlot > slotSkillIds.length - 1) {
                selectedSlot = slotSkillIds.length - 1;
              }
              if (selectedSlot > scrollTop + 3 - 1) {
                scrollTop += 1;
                if (scrollTop > slotSkillIds.length - 1)
                  scrollTop = slotSkillIds.length - 1;
              }
            }
            else {
              // A skill the player can't afford leaves the slot empty and shows a shortage label
              // in it.
              slotSkillIds[selectedSlot] = 2;
              slotLabels[selectedSlot] = "法力不足";
              slotTypes[selectedSlot] = 0;
            }
          }
          break;
        // Tab 2 puts a guard (entry 1, type 2) in the slot, and that lessens the enemy's damage on
        // the matching step.
        case 2:
          if (slotTypes[selectedSlot] == 3)
        	MainCanvas.gameMap.player.mp += roleSkillCosts[slotSkillIds[selectedSlot]];
          if (slotTypes[selectedSlot] == 4) {
        	  MainCanvas.gameMap.player.inventory.addItem(slotSkillIds[selectedSlot]);
          }
          if (selectedSlot < MainCanvas.gameMap.player.speed) {
            slotSkillIds[selectedSlot] = 1;
            slotLabels[selectedSlot] = roleSkillNames[slotSkillIds[selectedSlot]];
            slotTypes[selectedSlot] = 2;

            selectedSlot += 1;
            if (selectedSlot > slotSkillIds.length - 1) {
              selectedSlot = slotSkillIds.length - 1;
            }
            if (selectedSlot > scrollTop + 3 - 1) {
              scrollTop += 1;
              if (scrollTop > slotSkillIds.length - 1)
                scrollTop = slotSkillIds.length - 1;
            }
          }
          break;
        case 3:
          if ((MainCanvas.gameMap.player.inventory.getItemNames(2, 0) != null) && 
            (MainCanvas.gameMap.player.inventory.getItemNames(2, 0).length != 0)) {
            if (slotTypes[selectedSlot] == 3)
            	MainCanvas.gameMap.player.mp += roleSkillCosts[slotSkillIds[selectedSlot]];
            if (slotTypes[selectedSlot] == 4)
            	MainCanvas.gameMap.player.inventory.addItem(slotSkillIds[selectedSlot]);
            if (selectedSlot < MainCanvas.gameMap.player.speed) {
              // The id and name are read before removeItem, because the lists are fetched again
              // after the removal and can shrink.
              slotSkillIds[selectedSlot] = MainCanvas.gameMap.player.inventory.findItemIds(2, 0)[focusIndex];
              slotLabels[selectedSlot] = MainCanvas.gameMap.player.inventory.getItemNames(2, 0)[focusIndex];
              MainCanvas.gameMap.player.inventory.removeItem(MainCanvas.gameMap.player.inventory.findItemIds(2, 0)[focusIndex]);
              // The last copy of the last listed item leaves the list, and the cursor with it.
              if (focusIndex > MainCanvas.gameMap.player.inventory.findItemIds(2, 0).length - 1 && focusIndex > 0) {
                focusIndex -= 1;
                if (focusIndex < focusScrollTop)
                  focusScrollTop = focusIndex;
              }
           
              slotTypes[selectedSlot] = 4;

              selectedSlot += 1;
              if (selectedSlot > slotSkillIds.length - 1) {
                selectedSlot = slotSkillIds.length - 1;
              }
              if (selectedSlot > scrollTop + 3 - 1) {
                scrollTop += 1;
                if (scrollTop > slotSkillIds.length - 1)
                  scrollTop = slotSkillIds.length - 1;
              }
            }
          }
          break;
        // Tab 4 clears the selected slot in place, with refunds, without moving the cursor.
        case 4:
          if (slotTypes[selectedSlot] == 3)
        	  MainCanvas.gameMap.player.mp += roleSkillCosts[slotSkillIds[selectedSlot]];
          if (slotTypes[selectedSlot] == 4) {
        	  MainCanvas.gameMap.player.inventory.addItem(slotSkillIds[selectedSlot]);
        	  	
          }
          slotSkillIds[selectedSlot] = 2;
          slotLabels[selectedSlot] = "无";
          slotTypes[selectedSlot] = 0;
          break;
        }
      }break;
    // Moves to the next tab, up to 4. Entering tab 1 puts the skill cursor at 3, and entering tab
    // 3 puts the item cursor back to the top.
    case -4:
      switch (phase) {
      case phaseFight:
        break;
      case phaseDefeat:
        break;
      case phaseAction:
        menuTab += 1;
        if (menuTab > 4) {
          menuTab = 4;
        }

        switch (menuTab) {
		case 1:
			this.skillCursor = 3;
			this.listScrollTop = 3;
			break;
		case 3:
			this.focusIndex = 0;
			this.focusScrollTop = 0;
  	  }
        break;
      case phaseResult:
        running = false;
        releaseResources();
        ScreenManager.handleCommand("main");
      }

      break;
    // Moves to the previous tab, down to 0, with the same cursor resets as -4.
    case -3:
      switch (phase) {
      case phaseFight:
        break;
      case phaseDefeat:
        break;
      case phaseAction:
        menuTab -= 1;
        if (menuTab < 0) {
          menuTab = 0;
        }
        
        switch (menuTab) {
		case 1:
			this.skillCursor = 3;
			this.listScrollTop = 3;
			break;
		case 3:
			this.focusIndex = 0;
			this.focusScrollTop = 0;
  	  }
        break;
      case phaseResult:
        running = false;

        releaseResources();
        ScreenManager.handleCommand("main");
      }

      break;
    // Moves the cursor down in the skill, item or slot list, clamped to the last entry; each
    // list's window scrolls to follow.
    case -2:
      switch (phase) {
      case phaseFight:
        break;
      case phaseDefeat:
        break;
      case phaseResult:
        running = false;

        releaseResources();
        ScreenManager.handleCommand("main");
        break;
      case phaseAction:
        switch (menuTab) {
        case 1:
          skillCursor += 1;
          if (skillCursor > roleSkillNames.length - 1) {
            skillCursor = (roleSkillNames.length - 1);
          }
          // The skill list shows two rows, so the window scrolls once the cursor passes
          // listScrollTop + 1.
          if (skillCursor > listScrollTop + 2 - 1) {
            listScrollTop += 1;
            if (listScrollTop > roleSkillNames.length - 1)
              listScrollTop = (roleSkillNames.length - 1);
          }
          break;
        case 3:
          focusIndex += 1;
          // The item count is fetched again each time, so the clamp follows the inventory after
          // items are taken for slots.
          if (focusIndex > MainCanvas.gameMap.player.inventory.findItemIds(2, 0).length - 1) {
            focusIndex = (MainCanvas.gameMap.player.inventory.findItemIds(2, 0).length - 1);
          }
          if (focusIndex > focusScrollTop + 2 - 1) {
            focusScrollTop += 1;
            if (focusScrollTop > MainCanvas.gameMap.player.inventory.findItemIds(2, 0).length - 1)
              focusScrollTop = (MainCanvas.gameMap.player.inventory.findItemIds(2, 0).length - 1);
          }
          break;
        case 4:
          selectedSlot += 1;
          if (selectedSlot > slotSkillIds.length - 1) {
            selectedSlot = slotSkillIds.length - 1;
          }
          if (selectedSlot > scrollTop + 3 - 1) {
            scrollTop += 1;
            if (scrollTop > slotSkillIds.length - 1)
              scrollTop = slotSkillIds.length - 1;
          }
          break;
        }
      }

      break;
    // Moves the cursor up. The skill list stops at index 3, and the item and slot lists stop at 0.
    case -1:
      switch (phase) {
      case phaseFight:
        break;
      case phaseDefeat:
        break;
      case phaseResult:
        running = false;

        releaseResources();
        ScreenManager.handleCommand("main");
        break;
      case phaseAction:
        switch (menuTab) {
        case 1:
          skillCursor -= 1;
          if (skillCursor < 3) {
            skillCursor = 3;
          }
          if (skillCursor < listScrollTop) {
            listScrollTop -= 1;
            if (listScrollTop < 3)
              listScrollTop = 3;
          }
          break;
        case 3:
          focusIndex -= 1;
          if (focusIndex < 0) {
            focusIndex = 0;
          }
          if (focusIndex < focusScrollTop) {
            focusScrollTop -= 1;
            if (focusScrollTop < 0)
              focusScrollTop = 0;
          }
          break;
        case 4:
          selectedSlot -= 1;
          if (selectedSlot < 0) {
            selectedSlot = 0;
          }
          if (selectedSlot < scrollTop) {
            scrollTop -= 1;
            if (scrollTop < 0)
              scrollTop = 0;
          }
        }
      }break;
    // Key 6 has no effect in any phase.
    case KEY_NUM6:
      switch (phase) {
      case phaseFight:
        break;
      case phaseDefeat:
        break;
      case phaseResult:
        break;
      case phaseAction:
      }break;
    // On the defeat screen it restarts, as the text drawn in phase 4 says.
    case KEY_POUND:
      // Only on the defeat panel; the pound key does nothing in the other phases.
      if (phase == phaseDefeat) {
        running = false;
        releaseResources();
        ScreenManager.handleCommand("restart");
      }
      break;
    }
  }

  /**
   * Called each time the canvas is shown, and the loop thread is started from here.
   */
  public void showNotify() {
    startGameThread();
  }

  /**
   * Stops the loop and drops the images and tables for garbage collection. After this the canvas
   * can't draw a battle again, and paint returns early because running is false.
   */
  private void releaseResources()
  {
    this.gameThread = null;
    this.running = false;

    this.statIcon = null;
    this.statBarFrame = null;
    this.menuIcon0 = null;
    this.menuIcon1 = null;
    this.menuIcon2 = null;
    this.menuIcon3 = null;
    this.menuIcon4 = null;
    this.menuIcon5 = null;
    this.bottomLeftTile = null;
    this.toolIcon0 = null;
    this.toolIcon1 = null;
    this.toolIcon2 = null;
    this.toolIcon3 = null;
    this.toolIcon4 = null;
    this.toolIcon5 = null;
    this.groundTile = null;
    this.bambooDecor = null;
    this.roleSkillNames = null;
    this.newSkillIds = null;
    this.roleSkillCosts = null;
    this.slotLabels = null;
    this.slotSkillIds = null;
    this.playerFace = null;
    this.attackerFrames = null;
    this.roleFrameIndex = null;
    this.roleFrameLength = null;
    this.roleSpriteSheet = null;
    this.slotTypes = null;
    this.enemyFace = null;
    this.enemyActionSkill = null;
    this.enemySkillNames = null;
    this.enemySkillPower = null;
    this.skillFrames = null;
    this.actionTypes = null;
    this.skillPicIndex = null;
    this.skillFrameLength = null;
    this.skillSheet = null;
    this.skillMpCost = null;
    this.digitFont = null;
    this.toolIconFrame = null;
    this.frameTiles = null;
    this.bgTile = null;
    System.gc();
  }
  private void drawBattleHud(Graphics g) {
    // Fills the 204-pixel area with bgTile from the bottom row up. A 34-pixel tile gives rows 5 to
    // 0, and a 240-wide screen gets columns 0 to 4 of the 58-wide tile.
    for (int y = 204 / this.bgTile.getHeight() - 1; y >= 0; y--) {
      for (int x = getWidth() / this.bgTile.getWidth(); x >= 0; x--) {
        g.drawImage(this.bgTile, x * this.bgTile.getWidth(), y * this.bgTile.getHeight(), Graphics.TOP | Graphics.LEFT);
      }
    }
    // Frame drawn around the whole layout from the four corner pieces cut in loadStage.
    Draw.drawFrame(g, 0, 0, getWidth(), 204, -1, this.frameTiles);

    g.drawImage(this.enemyFace, 12, 18, Graphics.TOP | Graphics.LEFT);

    g.drawImage(this.playerFace, getWidth() - 12 - 16, 18, Graphics.TOP | Graphics.LEFT);

    // A 14 by 7 grid of 16-pixel frame tiles covers the 224x112 arena starting at (8, 46).
    for (int y = 0; y < 7; y++) {
      for (int i = 0; i < 14; i++) {
        g.drawImage(this.toolIconFrame, 8 + i * 16, 46 + y * 16, Graphics.TOP | Graphics.LEFT);
      }
    }
    // The decor is drawn once at bgScroll, plus one copy a screen width to the other side whenever
    // it is shifted, so no gap opens.
    drawDecor(g, this.bgScroll, 45);
    if (this.bgScroll > 0)
      drawDecor(g, this.bgScroll - getWidth(), 45);
    if (this.bgScroll < 0) {
      drawDecor(g, this.bgScroll + getWidth(), 45);
    }
    for (int i = 0; i < 5; i++) {
      g.drawImage(this.groundTile, 45 + i * this.groundTile.getWidth(), 158, Graphics.TOP | Graphics.LEFT);
    }
    g.setColor(13775177);
    // The highlight square sits under the focused tab icon, one ground-tile width per tab.
    g.fillRect(49 + this.menuTab * this.groundTile.getWidth(), 164, 22, 22);

    g.drawImage(this.toolIcon0, 51, 163, Graphics.TOP | Graphics.LEFT);
    g.drawImage(this.toolIcon1, 79, 163, Graphics.TOP | Graphics.LEFT);
    g.drawImage(this.toolIcon2, 109, 163, Graphics.TOP | Graphics.LEFT);
    g.drawImage(this.toolIcon3, 138, 163, Graphics.TOP | Graphics.LEFT);
    g.drawImage(this.toolIcon4, 169, 163, Graphics.TOP | Graphics.LEFT);

    g.drawImage(this.menuIcon0, 48, 180, Graphics.TOP | Graphics.LEFT);
    g.drawImage(this.menuIcon1, 78, 180, Graphics.TOP | Graphics.LEFT);
    g.drawImage(this.menuIcon2, 108, 180, Graphics.TOP | Graphics.LEFT);
    g.drawImage(this.menuIcon3, 138, 180, Graphics.TOP | Graphics.LEFT);
    g.drawImage(this.menuIcon4, 168, 180, Graphics.TOP | Graphics.LEFT);

    // The enemy's MP and HP bars fill from the right on the left side; the player's fill from the
    // left on the right side.
    drawBarRight(g, 30, 22, 50, 2, this.enemyMaxMp, this.enemyMp, 16768892);
    drawBarRight(g, 30, 28, 50, 2, this.enemyMaxHp, this.enemyHp, 16165354);
    drawBarLeft(g, 159, 22, 50, 2, MainCanvas.gameMap.player.maxMp, MainCanvas.gameMap.player.mp, 16768892);
    drawBarLeft(g, 159, 28, 50, 2, MainCanvas.gameMap.player.maxHp, MainCanvas.gameMap.player.hp, 16165354);

    g.drawImage(this.statBarFrame, 30, 21, Graphics.BOTTOM | Graphics.LEFT);
    g.drawImage(this.statIcon, 30, 32, Graphics.TOP | Graphics.LEFT);
    g.drawImage(this.statBarFrame, 186, 21, Graphics.BOTTOM | Graphics.LEFT);
    g.drawImage(this.statIcon, 186, 32, Graphics.TOP | Graphics.LEFT);

    this.digitFont.drawString(g, String.valueOf(this.enemyMp), 60, 13);
    this.digitFont.drawString(g, String.valueOf(this.enemyHp), 60, 35);
    // The player's numbers shift left 5 pixels per digit from 179: an HP of 120 starts at x 164.
    this.digitFont.drawString(g, String.valueOf(MainCanvas.gameMap.player.mp), 115 - String.valueOf(MainCanvas.gameMap.player.mp).length() * 5 + 64, 13);
    this.digitFont.drawString(g, String.valueOf(MainCanvas.gameMap.player.hp), 115 - String.valueOf(MainCanvas.gameMap.player.hp).length() * 5 + 64, 35);

    g.drawImage(this.toolIcon5, getWidth() / 2, 16, Graphics.TOP | Graphics.HCENTER);
  }
  /**
   * The four 60×40 corners map to keys: bottom-left −6, bottom-right −7, top-left KEY_STAR,
   * top-right KEY_POUND.
   */
  public void pointerReleased(int x, int y) {
    // KEY_STAR has no case in keyPressed, so a tap on the top-left corner only sets showItemPanel.
    if (Draw.inRect(x, y, 0, getHeight() - 40, 60, getHeight())) {
      keyPressed(-6);
    } else if (Draw.inRect(x, y, getWidth() - 60, getHeight() - 40, getWidth(), getHeight())) {
      keyPressed(-7);
    } else if (Draw.inRect(x, y, 0, 0, 60, 40)) {
      keyPressed(KEY_STAR);
    } else if (Draw.inRect(x, y, getWidth() - 60, 0, getWidth(), 40))
      keyPressed(KEY_POUND);
  }

  /**
   * Static access to the canvas's private state, used by the revive thread.
   */
  public static void setInputEnabled(BattleCanvas battle, boolean enabled)
  {
    battle.inputEnabled = enabled;
  }

  public static void setRunning(BattleCanvas battle, boolean running) {
    battle.running = running;
  }
  public static void releaseResourcesOf(BattleCanvas battle) {
    battle.releaseResources();
  }
}
