/*
 * Runs the game's map screen on a singleton GameCanvas: a thread loop driven by Settings.mode
 * updates the player, NPCs, triggers and camera, paints a LayerManager view 204 pixels high, and
 * makes each frame last at least 80 ms. Player and camera positions (viewX, viewY) are shared
 * state that saveTempData, saveGame and the load methods write and read in a fixed field order
 * through RecordStoreUtil. A map switch goes through removeLayers, MapScene.loadMap and
 * appendLayers in that order, and scripted walks build a PathFinder whose walls come from the
 * object layer and from visible sprites. Dialog and text boxes block their caller while reading
 * keys that keyPressed stores when input is off, and the menu, battle and shop entries stop or
 * park the loop before ScreenManager takes over the display.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;

/**
 * 土城传说：游戏主画面类
 * 这个类用于显示游戏画面
 * 包括：地图绘制、精灵对象绘制和移动（移动有动作效果）；脚本数据执行
 */
public class MainCanvas extends GameCanvas implements Runnable
{
    /**
     * Small dot drawn near the bottom of the screen by paintScene; its x position bounces with
     * iconShowOffset.
     */
    private Image dotImage = null;
    /**
     * Static event queue: run calls runAll on it every frame and updateGame only moves the player
     * while it is empty, so loadData must have created it before the thread starts.
     */
    public static EventQueue engine;
    /**
     * Static script runner, rebuilt by loadData and reset again by loadGame.
     */
    public static ScriptRunner scripts;

    /*游戏运行的几种模式(Settings.mode)
    0:回收内存
    1:正常游戏
    3:移动画面
    4:自动移动勇者  从当前位置自动移动到终止点
    6:仅自动移动NPC  从NPC当前位置起始 自动移动到NPC终止点
    7:载入中
     */
    private int pendingNpcIndex=-1;
    /**
     * Frame count of the current step: 0 means idle and a new key read is due, 1 to 3 mean a step
     * is still running in the direction held by the scrolling flags, and 4 ends the step and leads
     * to the encounter check.
     */
    private byte moveStep;
    //地图位移
    private static int viewX;
    /**
     * Together with viewX, the top-left corner of the layer view window in map pixels; static, so
     * the save methods, enterMap and loadScene all work on one camera.
     */
    private static int viewY;
    /**
     * Target column and row for scrollView in mode 3; the view stops once it reaches minCol *
     * tileWidth or minRow * tileHeight.
     */
    private int minCol;
    private int minRow;
    /**
     * Direction flags shared by updateMovement, which repeats the flagged move on each frame of a
     * step, and scrollView, which uses them for the camera pan.
     */
    private boolean scrollingRight;
    private boolean scrollingLeft;
    private boolean scrollingDown;
    private boolean scrollingUp;
    /**
     * Distance in pixels from a view edge at which the camera starts following the sprite.
     */
    private int scrollMarginX;
    private int scrollMarginY;
    /**
     * Latch set after a trigger fires; it stays set while the player stands on any matching
     * trigger and clears only on a frame with none, so a trigger fires once per visit.
     */
    private static boolean eventTriggered = false;
    /**
     * Volatile because it is written by the game thread and by key callbacks; false makes
     * keyPressed store keys instead of acting on them.
     */
    public volatile boolean inputEnabled; //是否允许输入
    /**
     * Singleton held by getInstance and cleared by release.
     */
    private static MainCanvas instance;
    /**
     * Holds the upper layer, the player, the NPCs, the object layer and the ground layer; a lower
     * index is drawn on top.
     */
    private LayerManager layers;
    public static MapScene gameMap;
    /**
     * Created by moveHeroTo or moveNpcTo for modes 4 and 6 and dropped once the mode is back to 1.
     */
    private PathFinder pathFinder;
    /**
     * Holds either getKeyStates bits read by updateMovement or a raw key code stored by keyPressed
     * while input is off; the dialog loops compare it with key codes.
     */
    private volatile int keyState;
    /**
     * Start time of the current frame, also used by startFight as the clock for its encounter
     * delay.
     */
    private long frameStartTime;
    private long frameEndTime;
    /**
     * Time of the last random encounter check or of the last showNotify.
     */
    private long triggerTime;
    /**
     * Loop flag for run; the menu and battle entries clear it so the thread ends after the current
     * frame.
     */
    private boolean running;
    /**
     * Minimum frame length in milliseconds; 80 gives at most 12.5 frames a second.
     */
    private int frameInterval;
    /**
     * Off-screen graphics from getGraphics, translated by initialize so that y 0 is the top of the
     * 204-pixel play area.
     */
    private Graphics graphics;
    private Thread gameThread;
    /**
     * Frame pieces handed to Draw.drawFrame by every message box in this class.
     */
    private Image[] borderImages;
    /**
     * Small system font used only for its height when laying out boxes; the text itself is drawn
     * with Settings.font, set in initialize.
     */
    private Font font;
    /**
     * Face image for the dialog being shown; showDialog loads it when null and clears it when
     * done.
     */
    private Image head;
    private Image iconImage;
    private Image decoImage;
    private int iconShowOffset = 0;//底部圆点图标的横向偏移
    private boolean iconRotDx = true;//偏移方向 true为向右
    /**
     * Lazily creates the one canvas; synchronized so two threads cannot both build it.
     */
    public static synchronized MainCanvas getInstance()
    {
        if (instance == null)
        {
            instance = new MainCanvas();
        }
        return instance;
    }
    /**
     * Passes false so key events still reach keyPressed, switches to full screen and builds
     * resources; the thread is created but not started here.
     */
    private MainCanvas()
    {
        super(false);
        setFullScreenMode(true);
        initialize();
    }
    /**
     * 场景持久化测试
     */
    public void saveTempData()
    {
        // Acts only when the singleton exists. It writes four ints, player x and y then viewX and
        // viewY, encodes them under the name tmpdata and saves them in the tmp store, and
        // loadTempData reads them back in the same order. An exception is printed and not passed
        // on.
        if (instance != null)
        {
            ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
            DataOutputStream dataOutStream = new DataOutputStream(byteOutStream);
            try
            {
                dataOutStream.writeInt(gameMap.player.getX());
                dataOutStream.writeInt(gameMap.player.getY());
                dataOutStream.writeInt(MainCanvas.viewX);
                dataOutStream.writeInt(MainCanvas.viewY);
                byte[] byteBuf = null;
                byteBuf = byteOutStream.toByteArray();
                byte[] encryptedBuf = RecordStoreUtil.encodeRecord("tmpdata", byteBuf);
                RecordStoreUtil.saveRecord("tmp", "tmpdata", encryptedBuf);
                byteBuf = null;
            }
            catch (Exception e)
            {
                System.out.println(e.toString());
            }
            finally
            {
                if (dataOutStream != null)
                {
                    try
                    {
                        dataOutStream.close();
                    }
                    catch (Exception e)
                    {
                    }
                }
                if (byteOutStream != null)
                {
                    try
                    {
                        byteOutStream.close();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }
    }
    /**
     * Restores the player position and the camera from the tmp store; with no record it leaves
     * everything as it is. A short record stops at the failing read, so the player may already
     * have been moved while the view is unchanged.
     */
    public void loadTempData()
    {
        if (instance != null)
        {
            byte[] byteBuf = RecordStoreUtil.loadRecord("tmp", "tmpdata");
            if (byteBuf == null)
            {
                System.out.println("没有临时文件");
                return;
            }
            ByteArrayInputStream byteInStream = null;
            DataInputStream dataInStream = null;
            try
            {
                byteInStream = new ByteArrayInputStream(byteBuf);
                dataInStream = new DataInputStream(byteInStream);
                int rx = dataInStream.readInt();
                int ry = dataInStream.readInt();
                gameMap.player.setPosition(rx, ry);
                MainCanvas.viewX = dataInStream.readInt();
                MainCanvas.viewY = dataInStream.readInt();
                byteBuf = null;
            }
            catch (Exception e)
            {
                System.out.println(e.toString());
            }
            finally
            {
                if (dataInStream != null)
                {
                    try
                    {
                        dataInStream.close();
                    }
                    catch (Exception e)
                    {
                    }
                }
                if (byteInStream != null)
                {
                    try
                    {
                        if (byteInStream != null)
                        {
                            byteInStream.close();
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }
    }
    /**
     * Sets up the loop state (mode 1, 80 ms frames) and loads images; a png that fails to load is
     * only printed, and that image stays null.
     */
    private void initialize()
    {
        layers = new LayerManager();
        Settings.mode = 1;
        gameThread = new Thread(this);
        frameInterval = 80;
        frameEndTime = 0;
        frameStartTime = 0;
        moveStep = 0;
        try
        {
            dotImage = Image.createImage("/pic/dot.png");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        running = true;
        inputEnabled = true;
        graphics = getGraphics();
        // Centres the 204-pixel play area vertically, and the check keeps the shift from being
        // applied twice to the same graphics. Example: a 320-pixel-high screen gives a translate
        // of (320 - 204) / 2 = 58.
        if (graphics.getTranslateY() == 0)
        {
            graphics.translate(0, (getHeight() - 204) / 2);
        }
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        graphics.setFont(Settings.font);
        scrollMarginX = 30;
        scrollMarginY = 30;
        minCol = 0;
        minRow = 0;
        Image border;
        Image icon;
        // Takes the 34 by 34 top-left corner of bg5.png and splits it with the arguments 2, 2, 17,
        // 17 into the frame pieces; release clears entries 0 to 3.
        borderImages = ImageUtils.splitImage(ImageUtils.cropImage(ImageUtils.loadImage("/pic/bg5.png"), 0, 0, 34, 34), 0, 0, 2, 2, 17, 17);
        border = null;
        icon = null;
        head = null;
        try
        {
            iconImage = Image.createImage("/pic/icon.png");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        try
        {
            decoImage = Image.createImage("/pic/too_5.png");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    /**
     * 排列地图对象的绘制顺序
     */
    private void sortLayers()
    {
        // Indices start at 1 because index 0 is the upper layer that appendLayers adds first. In
        // LayerManager a lower index is drawn on top. Each layer is removed before it is inserted
        // again, so that it stands in the manager once.
        int obj1Index = 1;
        int obj2Index = 1;
        // With no NPC array the player keeps its index 1 from appendLayers. Otherwise each NPC's
        // obj2Index counts from 1 the NPCs it stands above (if it is visible) plus one more if it
        // is visible and above the player, so NPCs higher on the map get larger indexes and are
        // drawn under the ones lower down. Example with visible NPCs A at y 50 and B at y 80 and
        // the player at y 60: the order becomes upper layer, B, player, A, then the map layers.
        if (gameMap.npcs == null)
        {
            return;
        }
        for (int i = 0; i < gameMap.npcs.length; i++)
        {
            for (int j = 0; j < gameMap.npcs.length; j++)
            {
                if (i != j && gameMap.npcs[i].getY() < gameMap.npcs[j].getY() && gameMap.npcs[i].isVisible())
                {
                    obj2Index++; //该NPC位于其他NPC上方 应绘制在更下层
                }
            }
            if (gameMap.npcs[i].getY() < gameMap.player.getY() && gameMap.npcs[i].isVisible())
            {
                obj2Index++; //该NPC位于玩家上方 应绘制在玩家下层
            }
            else
            {
                obj1Index++;
            }
            layers.remove(gameMap.npcs[i]);
            layers.insert(gameMap.npcs[i], obj2Index);
            // Reset so the next NPC counts from 1 again, while obj1Index keeps growing across the
            // loop.
            obj2Index = 1;
        }
        // The player goes to 1 plus the number of NPCs that are not above it or are hidden, which
        // puts it just in front of the NPCs standing higher on the map.
        layers.remove(gameMap.player);
        layers.insert(gameMap.player, obj1Index);
        obj1Index = 1;
    }
    /**
     * While input is off, every key code is only stored in keyState for the blocking dialog loops.
     * With input on, only -6 has a case: it is ignored mid-step, otherwise it stops the loop,
     * shows a menu notice, saves the temp data and asks ScreenManager for the menu.
     */
    public void keyPressed(int keyCode)
    {
        if (!inputEnabled)
        {
            keyState = keyCode;
            return;
        }
        switch (keyCode)
        {
            case -6: //左软键
                if (moveStep != 0)
                {
                    break;
                }
                running = false;
                inputEnabled = false;
                // 102 is half of the 204-pixel view height, so the box is centred on the play
                // area; it is flushed straight away because the loop no longer paints.
                Draw.drawFrame(graphics, getWidth() / 2 - (font.getHeight() * 4), 102 - font.getHeight() * 2 - 4, font.getHeight() * 8, font.getHeight() + 14, 2171169, borderImages);
                graphics.setColor(16777215);
                graphics.drawString("进入菜单", getWidth() / 2, 102 - font.getHeight() + 3, Graphics.BOTTOM | Graphics.HCENTER);
                flushGraphics();
                // The temp save lets showNotify put the player and camera back when the map screen
                // returns.
                saveTempData();
                Settings.mode=7;
                ScreenManager.handleCommand("menu");
                break;
        }
    }
    /**
     * 对玩家对象进行移动操作
     */
    private void updateMovement()
    {
        //一次移动分多步完成 继续未完成的移动
        if (moveStep != 0 && moveStep < 4)
        {
            // Continues a step already started: each frame repeats the flagged move, undoes it
            // with stepBack on a hit with the object layer, and pans the camera by gameMap.mode
            // pixels when the player comes within scrollMarginX or scrollMarginY of an edge.
            // Example: with viewX 100 and a player moving left to x 125, 125 < 130 so viewX
            // becomes 100 - mode.
            if (scrollingLeft)
            {
                gameMap.player.moveLeft();
                if (gameMap.player.collidesWith(gameMap.objectLayer, false))
                {
                    gameMap.player.stepBack();
                }
                if (gameMap.player.getX() < viewX + scrollMarginX && viewX > 0)
                {
                    viewX -= gameMap.mode;
                    layers.setViewWindow(viewX, viewY, getWidth(), 204);
                }
            }
            if (scrollingRight)
            {
                gameMap.player.moveRight();
                if (gameMap.player.collidesWith(gameMap.objectLayer, false))
                {
                    gameMap.player.stepBack();
                }
                // The right-edge test fires when the player's right side comes within the margin
                // of the view's right side and the view has not yet reached the map's pixel width.
                // Example: a 240-wide screen, a 16-wide player and viewX 0 start panning once x
                // passes 194.
                if (gameMap.player.getX() > viewX + getWidth() - (scrollMarginX + gameMap.player.getWidth()) && getWidth() + viewX < gameMap.mapCols * gameMap.tileWidth)
                {
                    viewX += gameMap.mode;
                    layers.setViewWindow(viewX, viewY, getWidth(), 204);
                }
            }
            if (scrollingUp)
            {
                gameMap.player.moveUp();
                if (gameMap.player.collidesWith(gameMap.objectLayer, false))
                {
                    gameMap.player.stepBack();
                }
                if (gameMap.player.getY() < viewY + scrollMarginY && viewY > 0)
                {
                    viewY -= gameMap.mode;
                    layers.setViewWindow(viewX, viewY, getWidth(), 204);
                }
            }
            if (scrollingDown)
            {
                gameMap.player.moveDown();
                if (gameMap.player.collidesWith(gameMap.objectLayer, false))
                {
                    gameMap.player.stepBack();
                }
                // The same test on the 204-pixel view height: with viewY 0 and a 32-high player,
                // panning starts once y passes 142.
                if (gameMap.player.getY() > viewY + 204 - (scrollMarginY + gameMap.player.getHeight()) && 204 + viewY < gameMap.mapRows * gameMap.tileHeight)
                {
                    viewY += gameMap.mode;
                    layers.setViewWindow(viewX, viewY, getWidth(), 204);
                }
            }
            moveStep++;
            //一次移动完成后判断是否遇敌
            if (moveStep == 4 && inputEnabled)
            {
                // The fourth frame ends the step, and each finished step with input still on asks
                // startFight for a random encounter, which startFight limits to one check per 2.5
                // seconds.
                startFight(-1);
            }
            return;
        }
        // A finished step or an idle canvas lands here: the flags are cleared and the keys read
        // for a new step.
        moveStep = 0;
        scrollingDown = false;
        scrollingUp = false;
        scrollingRight = false;
        scrollingLeft = false;
        keyState = getKeyStates();
        // Left held with up or down becomes a plain left step facing state 3; these combined
        // checks come before the single-key ones, so left and right win over up and down. When the
        // first move is blocked the flags are cleared, so the rest of that step's four frames move
        // nothing.
        if ((((keyState & GameCanvas.UP_PRESSED) != 0 && (keyState & GameCanvas.LEFT_PRESSED) != 0) || ((keyState & GameCanvas.DOWN_PRESSED) != 0 && (keyState & GameCanvas.LEFT_PRESSED) != 0)) && moveStep == 0)
        {
            gameMap.player.state = 3;//左上或左下
            scrollingLeft = true;
            gameMap.player.moveLeft();
            if (gameMap.player.collidesWith(gameMap.objectLayer, false))
            {
                gameMap.player.stepBack();
                moveStep = 0;
                scrollingDown = false;
                scrollingUp = false;
                scrollingRight = false;
                scrollingLeft = false;
            }
            if (gameMap.player.getX() < viewX + scrollMarginX && viewX > 0)
            {
                viewX -= gameMap.mode;
                layers.setViewWindow(viewX, viewY, getWidth(), 204);
            }
            moveStep++;
            return;
        }
        // Right held with up or down becomes a plain right step facing state 4.
        if ((((keyState & GameCanvas.UP_PRESSED) != 0 && (keyState & GameCanvas.RIGHT_PRESSED) != 0) || ((keyState & GameCanvas.DOWN_PRESSED) != 0 && (keyState & GameCanvas.RIGHT_PRESSED) != 0)) && moveStep == 0)
        {
            gameMap.player.state = 4;//右上或右下
            scrollingRight = true;
            gameMap.player.moveRight();
            if (gameMap.player.collidesWith(gameMap.objectLayer, false))
            {
                gameMap.player.stepBack();
            }
            if (gameMap.player.getX() > viewX + getWidth() - (scrollMarginX + gameMap.player.getWidth()) && getWidth() + viewX < gameMap.mapCols * gameMap.tileWidth)
            {
                viewX += gameMap.mode;
                layers.setViewWindow(viewX, viewY, getWidth(), 204);
            }
            moveStep++;
            return;
        }
        // Up is checked before down, so holding both moves up.
        if (((keyState & GameCanvas.UP_PRESSED) != 0 && moveStep == 0))
        {
            gameMap.player.state = 1; //上
            scrollingUp = true;
            gameMap.player.moveUp();
            if (gameMap.player.collidesWith(gameMap.objectLayer, false))
            {
                gameMap.player.stepBack();
                moveStep = 0;
                scrollingDown = false;
                scrollingUp = false;
                scrollingRight = false;
                scrollingLeft = false;
            }
            if (gameMap.player.getY() < viewY + scrollMarginY && viewY > 0)
            {
                viewY -= gameMap.mode;
                layers.setViewWindow(viewX, viewY, getWidth(), 204);
            }
            moveStep++;
            return;
        }
        if (((keyState & GameCanvas.DOWN_PRESSED) != 0 && moveStep == 0))
        {
            gameMap.player.state = 2;//下
            scrollingDown = true;
            gameMap.player.moveDown();
            if (gameMap.player.collidesWith(gameMap.objectLayer, false))
            {
                gameMap.player.stepBack();
                moveStep = 0;
                scrollingDown = false;
                scrollingUp = false;
                scrollingRight = false;
                scrollingLeft = false;
            }
            if (gameMap.player.getY() > viewY + 204 - (scrollMarginY + gameMap.player.getHeight()) && 204 + viewY < gameMap.mapRows * gameMap.tileHeight)
            {
                viewY += gameMap.mode;
                layers.setViewWindow(viewX, viewY, getWidth(), 204);
            }
            moveStep++;
            return;
        }
        if (((keyState & GameCanvas.LEFT_PRESSED) != 0 && moveStep == 0))
        {
            gameMap.player.state = 3;//左
            scrollingLeft = true;
            gameMap.player.moveLeft();
            if (gameMap.player.collidesWith(gameMap.objectLayer, false))
            {
                gameMap.player.stepBack();
                moveStep = 0;
                scrollingDown = false;
                scrollingUp = false;
                scrollingRight = false;
                scrollingLeft = false;
            }
            if (gameMap.player.getX() < viewX + scrollMarginX && viewX > 0)
            {
                viewX -= gameMap.mode;
                layers.setViewWindow(viewX, viewY, getWidth(), 204);
            }
            moveStep++;
            return;
        }
        if (((keyState & GameCanvas.RIGHT_PRESSED) != 0 && moveStep == 0))
        {
            gameMap.player.state = 4;//右
            scrollingRight = true;
            gameMap.player.moveRight();
            if (gameMap.player.collidesWith(gameMap.objectLayer, false))
            {
                gameMap.player.stepBack();
                moveStep = 0;
                scrollingDown = false;
                scrollingUp = false;
                scrollingRight = false;
                scrollingLeft = false;
            }
            if (gameMap.player.getX() > viewX + getWidth() - (scrollMarginX + gameMap.player.getWidth()) && getWidth() + viewX < gameMap.mapCols * gameMap.tileWidth)
            {
                viewX += gameMap.mode;
                layers.setViewWindow(viewX, viewY, getWidth(), 204);
            }
            moveStep++;
            return;
        }
        // With no key held, setState is called with the current state to re-apply the facing, and
        // the step state is reset.
        if (keyState == 0)
        {
            gameMap.player.setState(gameMap.player.state);
            moveStep = 0;
            scrollingDown = false;
            scrollingUp = false;
            scrollingRight = false;
            scrollingLeft = false;
        }
    }
    /**
     * 更新游戏地图数据
     */
    private void updateGame()
    {
        // Runs only while the event queue is empty and input is on, so queued events and open
        // dialogs freeze the player. After the move it clamps the camera: viewY to at most the map
        // height minus 204 and viewX to at most the map width minus 180 (240 - 60). Example: 30
        // columns of 16 pixels are 480 wide, so viewX stays at or under 300.
        if (engine.isEmpty() && inputEnabled)
        {
            updateMovement();
            if (viewY > gameMap.tileHeight * gameMap.mapRows - 204)
            {
                viewY = gameMap.tileHeight * gameMap.mapRows - 204 - 0;
            }
            if (viewX > gameMap.tileWidth * gameMap.mapCols - (240 - 60))
            {
                viewX = gameMap.tileWidth * gameMap.mapCols - (240 - 60);
            }
            // updateMovement may have started a battle through startFight, which turns input off;
            // nothing else runs this frame then.
            if (!inputEnabled)
            {
                return;
            }
            if (gameMap.npcs != null)
            {
                sortLayers();
                for (byte i = 0; i < gameMap.npcs.length; i++)
                {
                    // Only NPCs whose rectangle overlaps the view window are tested for contact
                    // with the player.
                    if ((viewX + this.getWidth() > gameMap.npcs[i].getX() && gameMap.npcs[i].getX() + gameMap.npcs[i].getWidth() > viewX) && (gameMap.npcs[i].getY() < viewY + 204 && viewY < gameMap.npcs[i].getY() + gameMap.npcs[i].getHeight()))
                    {
                        if (gameMap.player.collidesWith(gameMap.npcs[i], false))
                        {
                            // The touched NPC's frame comes from the player's state: states 1, 2,
                            // 3 and 4 give frames 0, 3, 6 and 9. The player is pushed back and the
                            // step cancelled before onTouch runs.
                            switch (gameMap.player.state)
                            {
                                case 1:
                                    gameMap.npcs[i].setFrame(0);
                                    break;
                                case 2:
                                    gameMap.npcs[i].setFrame(3);
                                    break;
                                case 3:
                                    gameMap.npcs[i].setFrame(6);
                                    break;
                                case 4:
                                    gameMap.npcs[i].setFrame(9);
                                    break;
                            }
                            gameMap.player.stepBack();
                            moveStep = 0;
                            scrollingUp = false;
                            scrollingDown = false;
                            scrollingLeft = false;
                            scrollingRight = false;
                            //通知NPC被触碰
                            gameMap.npcs[i].onTouch();
                        }
                    }
                }
            }
            boolean isRecover = false;
            for (byte i = 0; i < gameMap.triggerCount; i++)
            {
                // Tests a 4 by 4 box at the player's position against trigger i; a triggerDirs
                // value of 0 accepts any facing, and any other value must match player.state.
                if (gameMap.player.checkTrigger(gameMap, gameMap.player.getX(), gameMap.player.getY(), 4, 4, gameMap.triggerX[i], gameMap.triggerY[i]))
                {
                    if (gameMap.player.state == gameMap.triggerDirs[i] || gameMap.triggerDirs[i] == 0)
                    {
                        isRecover = true;//有事件触发
                        if (!eventTriggered)
                        {
                            // Kind 1 fires on contact, kind 2 fires on the fire key, and kind 3
                            // treats triggerNames[i] as a map name and enters that map at 0, 0.
                            switch (gameMap.triggerKinds[i])
                            {
                                case 1:
                                    //真正触碰后触发
                                    gameMap.player.triggerScript(gameMap.triggerNames[i]);
                                    break;
                                case 2:
                                    //按确认键后触发
                                    keyState = getKeyStates();
                                    if ((keyState & FIRE_PRESSED) != 0)
                                    {
                                        gameMap.player.triggerScript(gameMap.triggerNames[i]);
                                    }
                                    else
                                    {
                                        // Not fired yet: no latch, so fire can still be pressed
                                        // while standing here.
                                        continue;
                                    }
                                    // Busy-waits on getKeyStates until fire is released; the game
                                    // thread does nothing else meanwhile.
                                    while ((keyState & FIRE_PRESSED) != 0)
                                    {
                                        //等待确认键松开
                                        keyState = getKeyStates();
                                    }
                                    break;
                                case 3:
                                    enterMap(gameMap.triggerNames[i], 0, 0);
                                    break;
                            }
                            // Every kind, including values with no case, sets the latch and
                            // cancels the current step.
                            eventTriggered = true;
                            moveStep = 0;
                            scrollingDown = false;
                            scrollingUp = false;
                            scrollingRight = false;
                            scrollingLeft = false;
                        }
                    }
                }
            }
            // No trigger matched this frame, so the latch is released and the next contact can
            // fire again.
            if (isRecover == false)
            {
                eventTriggered = false;
            }
            return;
        }
    }
    /**
     * 在画面上平滑的滚动地图
     * @param step int
     */
    private void scrollView(int step)
    {
        // Mode 3 camera pan: moves the view by step pixels in the flagged direction until it meets
        // the map edge or the target minCol or minRow, and returns to mode 1 once every flag is
        // clear. Horizontal flags come first, and vertical panning waits until they clear.
        // Example: minCol 10 with 16-pixel tiles is 160; from viewX 150 with step 4 the view goes
        // to 154 and 158, then 162 is clamped to 160 and the flag clears.
        if (scrollingRight)
        {
            if (viewX + getWidth() < gameMap.tileWidth * gameMap.mapCols)
            {
                viewX += step;
            }
            else
            {
                viewX = gameMap.tileWidth * gameMap.mapCols - getWidth();
                scrollingRight = false;
            }
            if (viewX >= minCol * gameMap.tileWidth)
            {
                viewX = minCol * gameMap.tileWidth;
                scrollingRight = false;
            }
            layers.setViewWindow(viewX, viewY, getWidth(), 204);
        }
        if (scrollingLeft)
        {
            if (viewX > 0)
            {
                viewX -= step;
            }
            else
            {
                viewX = 0;
                scrollingLeft = false;
            }
            if (viewX <= minCol * gameMap.tileWidth)
            {
                viewX = minCol * gameMap.tileWidth;
                scrollingLeft = false;
            }
            layers.setViewWindow(viewX, viewY, getWidth(), 204);
        }
        if (scrollingDown && !scrollingLeft && !scrollingRight)
        {
            if (viewY + 204 < gameMap.tileHeight * gameMap.mapRows)
            {
                viewY += step;
            }
            else
            {
                viewY = gameMap.tileHeight * gameMap.mapRows - 204 - 0;
                scrollingDown = false;
            }
            if (viewY >= minRow * gameMap.tileHeight)
            {
                viewY = minRow * gameMap.tileHeight;
                scrollingDown = false;
            }
            layers.setViewWindow(viewX, viewY, getWidth(), 204);
        }
        if (scrollingUp && !scrollingLeft && !scrollingRight)
        {
            if (viewY > 0)
            {
                viewY -= step;
            }
            else
            {
                viewY = 0;
                scrollingUp = false;
            }
            if (viewY <= minRow * gameMap.tileHeight)
            {
                viewY = minRow * gameMap.tileHeight;
                scrollingUp = false;
            }
            layers.setViewWindow(viewX, viewY, getWidth(), 204);
        }
        if (!scrollingUp && !scrollingDown && !scrollingLeft && !scrollingRight)
        {
            Settings.mode = 1;
        }
    }
    /**
     * Mode 4 step of a scripted hero walk: PathFinder advances along its path, and its spriteX and
     * spriteY become the sprite's top-left corner by taking off half a tile and the sprite's
     * height above one tile. Example: 16-pixel tiles, a 32-high sprite and spriteY 100 give y =
     * 100 - 8 - 16 = 76, so the sprite's bottom tile spans 92 to 108 and is centred on 100.
     */
    private void autoMoveHero()
    {
        // tileX and tileY hold the target column and row here, as set by moveHeroTo.
        pathFinder.update(gameMap.player, gameMap.player.tileX, gameMap.player.tileY, gameMap.player.step);
        gameMap.player.setPosition(pathFinder.spriteX - gameMap.tileWidth / 2, pathFinder.spriteY - gameMap.tileHeight / 2 - (gameMap.player.getHeight() - gameMap.tileHeight));
        // The camera pans along at most one axis per frame, checking up, down, left and right in
        // that order.
        if (gameMap.player.getY() < viewY + scrollMarginY && viewY > 0)
        {
            viewY -= gameMap.mode;
            layers.setViewWindow(viewX, viewY, getWidth(), 204);
        }
        else if (gameMap.player.getY() > viewY + 204 - (scrollMarginY + gameMap.player.getHeight()) && 204 + viewY < gameMap.mapRows * gameMap.tileHeight)
        {
            viewY += gameMap.mode;
            layers.setViewWindow(viewX, viewY, getWidth(), 204);
        }
        else if (gameMap.player.getX() < viewX + scrollMarginX && viewX > 0)
        {
            viewX -= gameMap.mode;
            layers.setViewWindow(viewX, viewY, getWidth(), 204);
        }
        else if (gameMap.player.getX() > viewX + getWidth() - (scrollMarginX + gameMap.player.getWidth()) && getWidth() + viewX < gameMap.mapCols * gameMap.tileWidth)
        {
            viewX += gameMap.mode;
            layers.setViewWindow(viewX, viewY, getWidth(), 204);
        }
        sortLayers(); //对绘制顺序进行调整
        // Once the mode reads 1 again the finder is dropped, so the next moveHeroTo starts a new
        // one.
        if (Settings.mode == 1)
        {
            pathFinder = null;
        }
    }
    /**
     * Mode 6 counterpart of autoMoveHero for the NPC chosen by moveNpcTo, moved at that NPC's own
     * speed while the camera follows it. Without a chosen NPC it prints a notice and returns.
     */
    private void autoMoveNpc()
    {
        if(pendingNpcIndex==-1)
        {
            System.out.println("没有选定的NPC要移动");
            return;
        }
        pathFinder.update(gameMap.npcs[pendingNpcIndex], gameMap.npcs[pendingNpcIndex].tileX, gameMap.npcs[pendingNpcIndex].tileY, gameMap.npcs[pendingNpcIndex].speed);
        gameMap.npcs[pendingNpcIndex].setPosition(pathFinder.spriteX - gameMap.tileWidth / 2, pathFinder.spriteY - gameMap.tileHeight / 2 - (gameMap.npcs[pendingNpcIndex].getHeight() - gameMap.tileHeight));
        if (gameMap.npcs[pendingNpcIndex].getY() < viewY + scrollMarginY && viewY > 0)
        {
            viewY -= gameMap.mode;
            layers.setViewWindow(viewX, viewY, getWidth(), 204);
        }
        else if (gameMap.npcs[pendingNpcIndex].getY() > viewY + 204 - (scrollMarginY + gameMap.npcs[pendingNpcIndex].getHeight()) && 204 + viewY < gameMap.mapRows * gameMap.tileHeight)
        {
            viewY += gameMap.mode;
            layers.setViewWindow(viewX, viewY, getWidth(), 204);
        }
        else if (gameMap.npcs[pendingNpcIndex].getX() < viewX + scrollMarginX && viewX > 0)
        {
            viewX -= gameMap.mode;
            layers.setViewWindow(viewX, viewY, getWidth(), 204);
        }
        else if (gameMap.npcs[pendingNpcIndex].getX() > viewX + getWidth() - (scrollMarginX + gameMap.npcs[pendingNpcIndex].getWidth()) && getWidth() + viewX < gameMap.mapCols * gameMap.tileWidth)
        {
            viewX += gameMap.mode;
            layers.setViewWindow(viewX, viewY, getWidth(), 204);
        }
        sortLayers(); //对绘制顺序进行调整
        // Clearing pendingNpcIndex together with the finder lets the next moveNpcTo choose a new
        // NPC.
        if (Settings.mode == 1)
        {
            pathFinder = null;
            pendingNpcIndex=-1;
        }
    }
    /**
     * Game loop: each pass does the work for Settings.mode, flushes only the modes that painted,
     * runs the event queue and sleeps out the rest of frameInterval. Modes 0 and 7 paint nothing,
     * so a notice box drawn by enterMap or by the menu and battle entries stays on screen.
     * Example: a pass that took 30 ms sleeps 50 ms, and one longer than 80 ms does not sleep.
     */
    public void run()
    {
        System.out.println("Still running");
        while (running)
        {
            frameStartTime = System.currentTimeMillis();
            switch (Settings.mode)
            {
                case 1: //游戏正常运行
                    updateGame();
                    // updateGame may have started a battle, which clears running; painting is then
                    // skipped so the notice box drawn there stays.
                    if (!running)
                    {
                        break;
                    }
                    paintScene(graphics);
                    break;
                case 3: //游戏画面移动
                    scrollView(gameMap.mode);
                    paintScene(graphics);
                    break;
                case 4: //勇者移动
                    autoMoveHero();
                    paintScene(graphics);
                    break;
                case 6: //NPC移动
                    autoMoveNpc();
                    paintScene(graphics);
                    break;
                case 0: //垃圾回收
                    System.gc();
                    break;
                case 7: //载入中
                    try
                    {
                        Thread.yield();
                        Thread.sleep(500);
                    }
                    catch (Exception e)
                    {
                        System.out.println(e.toString());
                    }
                    break;
            }
            // Leaves before flushing or running events once running has been cleared.
            if (!running)
            {
                break;
            }
            //设置画笔颜色为白色
            graphics.setColor(16777215);
            switch (Settings.mode)
            {
                case 1:
                    flushGraphics();
                    break;
                case 3:
                    flushGraphics();
                    break;
                case 4:
                    flushGraphics();
                    break;
                case 6:
                    flushGraphics();
                    break;
            }
            // runAll is called every pass whatever the mode, including while loading.
            engine.runAll();
            frameEndTime = System.currentTimeMillis();
            if (frameEndTime - frameStartTime < frameInterval)
            {
                try
                {
                    Thread.sleep(frameInterval - (frameEndTime - frameStartTime));
                }
                catch (Exception e)
                {
                    System.out.println(e.toString());
                }
            }
        }
    }
    /**
     * Clears the whole screen to black, starting at -offset because the graphics are translated
     * down by offset, then paints the view window at 0, 0. The icon and ten decorations (five on
     * each side, 20 pixels apart) sit in the band above the play area, bottom-aligned at y -15.
     */
    private void paintScene(Graphics g)
    {
        g.setColor(0);
        int offset = (getHeight() - 204) / 2;
        g.fillRect(0, -offset, getWidth(), getHeight());
        layers.paint(g, 0, 0);
        g.drawImage(iconImage, getWidth() / 2, -15, Graphics.BOTTOM | Graphics.HCENTER);
        for (int i = 0; i < 5; i++)
        {
            g.drawImage(decoImage, getWidth() / 2 - 20 - 20 * i, -15, Graphics.BOTTOM | Graphics.RIGHT);
        }
        for (int i = 0; i < 5; i++)
        {
            g.drawImage(decoImage, getWidth() / 2 + 20 + 20 * i, -15, Graphics.BOTTOM | Graphics.LEFT);
        }
        // Moves the dot one pixel per frame between -1 and 11: it counts up to 11, the
        // out-of-range branch turns it round, it counts down to -1, and the cycle repeats.
        if (iconShowOffset <= 10 && iconShowOffset >= 0)
        {
            if(iconRotDx)
            {
                iconShowOffset++;
            }
            else
            {
                iconShowOffset--;
            }
        }
        else
        {
            if(iconShowOffset>=0)
            {
                iconRotDx=false;
                iconShowOffset--;
            }
            else
            {
                iconRotDx=true;
                iconShowOffset++;
            }
        }
        // getHeight() - 16 - offset in translated coordinates is 16 pixels above the bottom of the
        // screen.
        g.drawImage(dotImage, iconShowOffset, getHeight() - 16 - offset, Graphics.TOP | Graphics.LEFT);
    }
    /**
     * Starts the game thread only when it is not alive; running is set first so the loop in run
     * does not exit straight away.
     */
    public void resumeThread()
    {
        if (!gameThread.isAlive())
        {
            running = true;
            gameThread.start();
        }
    }
    /**
     * 保存游戏存档
     */
    public void saveGame()
    {
        // Writes the map name and player name as UTF strings, then player x, y, viewX and viewY as
        // ints, encodes them under savedata and stores them in the save store; loadGame must read
        // the same fields in the same order. An exception is printed and not passed on.
        ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
        DataOutputStream dataOutStream = new DataOutputStream(byteOutStream);
        try
        {
            dataOutStream.writeUTF(gameMap.mapName); //地图名称
            dataOutStream.writeUTF(gameMap.player.name); //玩家名称
            dataOutStream.writeInt(gameMap.player.getX()); //玩家x坐标
            dataOutStream.writeInt(gameMap.player.getY()); //玩家y坐标
            dataOutStream.writeInt(MainCanvas.viewX); //地图卷轴x坐标
            dataOutStream.writeInt(MainCanvas.viewY); //地图卷轴y坐标
            byte[] byteBuf = null;
            byteBuf = byteOutStream.toByteArray();
            byte[] encryptedBuf = RecordStoreUtil.encodeRecord("savedata", byteBuf);
            RecordStoreUtil.saveRecord("save", "savedata", encryptedBuf);
        }
        catch (Exception e)
        {
            System.out.println(e.toString());
        }
        finally
        {
            if (dataOutStream != null)
            {
                try
                {
                    dataOutStream.close();
                }
                catch (Exception e)
                {
                }
            }
            if (byteOutStream != null)
            {
                try
                {
                    byteOutStream.close();
                }
                catch (Exception e)
                {
                }
            }
        }
    }
    /**
     * 读取游戏存档 恢复场景
     */
    public boolean loadGame()
    {
        // Returns false when there is no save record. Otherwise it rebuilds the engine and
        // scripts, resets the variable and command tables, and deletes the tmp store so the next
        // showNotify does not overwrite the loaded position with old temp data.
        byte[] byteBuf = RecordStoreUtil.loadRecord("save", "savedata");
        if (byteBuf == null)
        {
            System.out.println("没有存盘文件");
            return false;
        }
        engine = null;
        scripts = null;
        loadData(); //重新载入引擎数据
        scripts.restoreVariables(); //重设游戏变量表
        scripts.parseCommandTable("script.ini");//重设脚本命令表
        RecordStoreUtil.deleteRecordStore("tmp");//删除临时文件
        ByteArrayInputStream byteInStream = null;
        DataInputStream dataInStream = null;
        try
        {
            byteInStream = new ByteArrayInputStream(byteBuf);
            dataInStream = new DataInputStream(byteInStream);
            String mapName = dataInStream.readUTF();
            // The map is rebuilt from its saved name and loaded at 0, 0; the saved player then
            // replaces whatever loadMap put in player, and its position and the camera come from
            // the record. On any exception it returns false, with engine, scripts and possibly
            // gameMap already replaced.
            gameMap = null;
            gameMap = new MapScene(mapName);
            gameMap.loadMap(mapName, 0, 0);
            String playerName = dataInStream.readUTF();
            gameMap.player = CharacterLoader.loadSave("role", playerName);
            int rx = dataInStream.readInt();
            int ry = dataInStream.readInt();
            gameMap.player.setPosition(rx, ry);
            MainCanvas.viewX = dataInStream.readInt();
            MainCanvas.viewY = dataInStream.readInt();
            System.gc();
            // Layers are not appended here; showNotify adds them when the canvas is shown.
            return true;
        }
        catch (Exception e)
        {
            System.out.println(e.toString());
            return false;
        }
        finally
        {
            if (dataInStream != null)
            {
                try
                {
                    dataInStream.close();
                }
                catch (Exception e)
                {
                }
            }
            if (byteInStream != null)
            {
                try
                {
                    if (byteInStream != null)
                    {
                        byteInStream.close();
                    }
                }
                catch (Exception e)
                {
                }
            }
        }
    }
    /**
     * This removes the current map's layers and must run before loadMap replaces them. Otherwise
     * the old layers would stay in the manager.
     */
    private void removeLayers()
    {
        // Removes the same five kinds of layer that appendLayers adds, reading them from gameMap
        // before it is reloaded.
        layers.remove(gameMap.upperLayer);
        layers.remove(gameMap.player);
        if(gameMap.npcs!=null)
        {
            for (int i = 0; i < gameMap.npcs.length; i++)
            {
                layers.remove(gameMap.npcs[i]);
            }
        }
        layers.remove(gameMap.objectLayer);
        layers.remove(gameMap.groundLayer);
        System.gc();
    }
    /**
     * 地图跳转:NPC判断 埋点处
     * @param mapName String
     * @param rx int
     * @param ry int
     */
    public void enterMap(String mapName, int rx, int ry)
    {
        // Mode 7 parks the loop in its sleep branch, and with input off no key acts while the map
        // is swapped.
        Settings.mode = 7;
        inputEnabled = false;
        //绘制字符提示
        Draw.drawFrame(graphics, getWidth() / 2 - (font.getHeight() * 4), 102 - font.getHeight() * 2 - 4, font.getHeight() * 8, font.getHeight() * 2 + 14, 2171169, borderImages);
        graphics.setColor(16777215);
        graphics.drawString("正在进入", getWidth() / 2, 102 - font.getHeight() + 3, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.drawString(mapName + "地图", getWidth() / 2, 105, Graphics.BOTTOM | Graphics.HCENTER);
        flushGraphics();
        System.gc();
        // NPC state of the old map is saved before its layers are removed and loadMap replaces the
        // scene.
        gameMap.saveNpcs();
        removeLayers(); //地图切换 图层卸载
        System.out.println("before load new map:" + Runtime.getRuntime().freeMemory());
        gameMap.loadMap(mapName, rx, ry);
        // Puts the player scrollMarginX and scrollMarginY in from the view's top-left, then clamps
        // the view to the map. Example: a player at 200, 50 gives a view at 170, 20, and a
        // 320-pixel-wide map on a 240-wide screen caps viewX at 80.
        if (gameMap.player.getX() > scrollMarginX)
        {
            viewX = gameMap.player.getX() - scrollMarginX;
        }
        else
        {
            viewX = 0;
        }
        if (gameMap.player.getY() > scrollMarginY)
        {
            viewY = gameMap.player.getY() - scrollMarginY;
        }
        else
        {
            viewY = 0;
        }
        if (viewY > gameMap.tileHeight * gameMap.mapRows - 204)
        {
            viewY = gameMap.tileHeight * gameMap.mapRows - 204;
        }
        if (viewX > gameMap.tileWidth * gameMap.mapCols - getWidth())
        {
            viewX = gameMap.tileWidth * gameMap.mapCols - getWidth();
        }
        // The new layers are added and the view window set before the mode returns to 1.
        appendLayers(); //加入新图层
        System.gc();
        Settings.mode = 1; //游戏恢复
        inputEnabled = true; //恢复按键操作
    }
    /**
     * Adds the upper layer first and the ground layer last, so the upper layer is drawn over all
     * sprites and the ground under everything; sortLayers later reorders the player and NPCs
     * between them. LayerManager.append first removes a layer that is already present, so calling
     * this again, as showNotify does, does not duplicate layers.
     */
    private void appendLayers()
    {
        layers.append(gameMap.upperLayer);
        layers.append(gameMap.player);
        if(gameMap.npcs!=null)
        {
            for (int i = 0; i < gameMap.npcs.length; i++)
            {
                layers.append(gameMap.npcs[i]);
            }
        }
        layers.append(gameMap.objectLayer);
        layers.append(gameMap.groundLayer);
        layers.setViewWindow(viewX, viewY, getWidth(), 204);
    }
    /**
     * 画面对话:NPC判断 埋点处
     * @param text String
     * @param headname String
     */
    public void showDialog(String text, String headname)
    {
        // Blocks the caller until the player has paged through the text. Input is turned off so
        // keyPressed stores raw key codes in keyState, and the loop first waits until getKeyStates
        // reads 0.
        inputEnabled = false;
        while (keyState != 0)
        {
            keyState = getKeyStates();
        }
        // The speaker name picks a face index and a name prefix: the hero uses its own label and
        // faceIndex, the listed names use fixed indexes, and any other name is looked up as an NPC
        // on the map.
        if (head == null)
        {
            int headindex = -1;
            if (headname.equals("主角"))
            {
                text = gameMap.player.label + "：" + text;
                headindex = gameMap.player.faceIndex;
            }
            else if (headname.equals("张员外"))
            {
                headindex = 0;
                text = headname + "：" + text;
            }
            else if (headname.equals("铁匠"))
            {
                headindex = 4;
                text = headname + "：" + text;
            }
            else if(headname.equals("王二叔"))
            {
                headindex = 4;
                text = headname + "：" + text;
            }
            else if (headname.equals("鬼算子"))
            {
                headindex = 3;
                text = headname + "：" + text;
            }
            else if(headname.equals("小混混"))
            {
                headindex = 3;
                text = headname + "：" + text;
            }
            else if(headname.equals("村民甲"))
            {
                headindex = 1;
                text = headname + "：" + text;
            }
            else if(headname.equals("村民乙"))
            {
                headindex = 2;
                text = headname + "：" + text;
            }
            else if(headname.equals("村民丙"))
            {
                headindex = 0;
                text = headname + "：" + text;
            }
            else
            {
                int index = gameMap.indexOfNpc(headname);
                headindex = gameMap.npcs[index].faceIndex;
                text = gameMap.npcs[index].label + "：" + text;
            }
            // Cuts face headindex out of head_16x16.png as a 16 by 16 tile; head stays set for the
            // rest of the dialog and is cleared at the end.
            Image src = ImageUtils.loadImage("/pic/head_16x16.png");
            head = ImageUtils.cropTile(src, 11, 1, 16, 16, headindex);
            src = null;
        }
        // Every occurrence of the hero's placeholder name in the text is replaced with the
        // player's label.
        text = TextUtils.replaceAll(text, "主角", gameMap.player.label);
        int pageindex = 0;
        // oldindex starts at 1, so the first page, index 0, is drawn at once; after that a page is
        // redrawn only when pageindex changes.
        int oldindex = 1;
        graphics.setColor(255, 255, 255);
        // Each page shows two wrapped lines, so pageindex steps by 2. Example: five lines give
        // pages starting at 0, 2 and 4, and the last page shows one line.
        String[] texts = TextUtils.wrapText(text, getWidth() - 100);
        while (pageindex < texts.length)
        {
            if (oldindex != pageindex)
            {
                Draw.drawFrame(graphics, 5, 204 - font.getHeight() * 2 - 38, getWidth() - 10, font.getHeight() * 2 + 14, 2171169, borderImages);
                graphics.setColor(16777215); //设置前景色
                graphics.drawString(texts[pageindex], 45, 204 - font.getHeight() * 2 - 32, Graphics.TOP | Graphics.LEFT);
                if (pageindex + 1 < texts.length)
                {
                    graphics.drawString(texts[pageindex + 1], 45, 204 - font.getHeight() - 32, Graphics.TOP | Graphics.LEFT);
                }
                graphics.drawImage(head, 27, 204 - font.getHeight() - 32 - font.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                flushGraphics();
            }
            oldindex = pageindex;
            //防止按下A键同时显示多屏文字
            if (inputEnabled)
            {
                inputEnabled = false;
            }
            // -6, -5 and KEY_NUM5 turn the page, and keyState is zeroed so one press moves one
            // page; the loop spins until the last page has been passed.
            if (keyState == -6 || keyState == -5 || keyState == Canvas.KEY_NUM5)
            {
                pageindex += 2;
                keyState = 0;
            }
        }
        head = null;
        // Input comes back only after the last page.
        inputEnabled = true;
    }
    /**
     * 设置英雄移动的目标坐标
     * @param x int
     * @param y int
     */
    public void moveHeroTo(int x, int y)
    {
        // Targets from mapCols or mapRows on become the last column or row, and negative targets
        // become 0.
        if (x >= gameMap.mapCols)
        {
            x = gameMap.mapCols - 1;
        }
        if (x < 0)
        {
            x = 0;
        }
        if (y >= gameMap.mapRows)
        {
            y = gameMap.mapRows - 1;
        }
        if (y < 0)
        {
            y = 0;
        }
        // Current tile: x >> 4 divides the x by 16, and for the row half a tile plus a tile is
        // added to y before the shift, since + binds tighter than >>. Example: tileHeight 16 and y
        // 76 give (76 + 8 + 16) >> 4 = 6. A target equal to the current tile returns without
        // changing the mode.
        int ox = gameMap.player.getX() >> 4;
        int oy = gameMap.player.getY() + gameMap.tileHeight / 2 + gameMap.tileHeight >> 4;
        if (ox == x && oy == y)
        {
            return;
        }
        // The target goes into tileX and tileY, which autoMoveHero passes to PathFinder.update on
        // each frame.
        gameMap.player.tileX = x;
        gameMap.player.tileY = y;
        Settings.mode = 4;
        pathFinder = new PathFinder();
        pathFinder.setMap(gameMap);
        pathFinder.centerOn(gameMap.player);
        // Every non-empty object-layer cell becomes a wall; walls is indexed by column first, then
        // row.
        for (int i = 0; i < gameMap.mapRows; i++)
        {
            for (int j = 0; j < gameMap.mapCols; j++)
            {
                if (gameMap.objectLayer.getCell(j, i) != 0)
                {
                    pathFinder.walls[j][i] =1;
                }
            }
        }
        // Visible NPCs block their tile, with the row taken from Draw.tileRowOf.
        if (gameMap.npcs != null)
        {
            for (int i = 0; i < gameMap.npcs.length; i++)
            {
                if (gameMap.npcs[i].isVisible())
                {
                    pathFinder.walls[Draw.toTile(gameMap.npcs[i].getX())][Draw.tileRowOf(gameMap, gameMap.npcs[i])] = 1;
                }
            }
        }
    }
    /**
     * 设置NPC移动的目标坐标
     * @param index int
     * @param x int
     * @param y int
     */
    public void moveNpcTo(int index, int x, int y)
    {
        // Same clamping as moveHeroTo; index must name an existing NPC, since it is used directly.
        if (x >= gameMap.mapCols)
        {
            x = gameMap.mapCols - 1;
        }
        if (x < 0)
        {
            x = 0;
        }
        if (y >= gameMap.mapRows)
        {
            y = gameMap.mapRows - 1;
        }
        if (y < 0)
        {
            y = 0;
        }
        int ox = gameMap.npcs[index].getX() >> 4;
        int oy = gameMap.npcs[index].getY() + gameMap.tileHeight / 2 + gameMap.tileHeight >> 4;
        if (ox == x && oy == y)
        {
            return;
        }
        gameMap.npcs[index].tileX = x;
        gameMap.npcs[index].tileY = y;
        Settings.mode = 6;
        // pendingNpcIndex tells autoMoveNpc which NPC to walk in mode 6.
        pendingNpcIndex = index;
        pathFinder = new PathFinder();
        pathFinder.setMap(gameMap);
        pathFinder.centerOn(gameMap.npcs[index]);
        for (int i = 0; i < gameMap.mapRows; i++)
        {
            for (int j = 0; j < gameMap.mapCols; j++)
            {
                if (gameMap.objectLayer.getCell(j, i) != 0)
                {
                    pathFinder.walls[j][i] = 1;
                }
            }
        }
        // Other visible NPCs block their tiles; the moving NPC is left out so its own start tile
        // stays open.
        for (int i = 0; i < gameMap.npcs.length; i++)
        {
            if (index != i)
            {
                if (gameMap.npcs[i].isVisible())
                {
                    pathFinder.walls[Draw.toTile(gameMap.npcs[i].getX())][Draw.tileRowOf(gameMap, gameMap.npcs[i])] = 1;
                }
            }
        }
        if (gameMap.player.isVisible())
        {
            // The player's row comes from its bottom edge less half a tile. Example: y 76, height
            // 32 and tileHeight 16 give (76 + 32 - 8) >> 4 = 6, the same row moveHeroTo computes.
            pathFinder.walls[Draw.toTile(gameMap.player.getX())][(gameMap.player.getY() + gameMap.player.getHeight() - gameMap.tileHeight / 2) >> 4] = 1;
        }
    }
    /**
     * 显示纯文字对话框
     * @param text String
     * @param a int
     * @param b int
     * @param c int 对话框宽度 -1为默认宽度
     */
    public void showText(String text, int a, int b, int c)
    {
        // Same blocking, two-line paging as showDialog but with no face and no name prefix; c is
        // the box width and text wraps at c - 20. Example: c of -1 on a 240-wide screen gives a
        // 230-wide box and 210-pixel lines.
        inputEnabled = false;
        while (keyState != 0)
        {
            keyState = getKeyStates();
        }
        int pageindex = 0;
        int oldindex = 1;
        if (a == -1)
        {
            a = 5;
        }
        if (b == -1)
        {
            b = 3;
        }
        if (c == -1)
        {
            c = getWidth() - 10;
        }
        String[] texts = TextUtils.wrapText(text, c - 20);
        while (pageindex < texts.length)
        {
            if (oldindex != pageindex)
            {
                Draw.drawFrame(graphics, 5, 204 - font.getHeight() * 2 - 38, c, font.getHeight() * 2 + 14, 2171169, borderImages);
                graphics.setColor(255, 255, 255); //设置前景色
                graphics.drawString(texts[pageindex], 27, 204 - font.getHeight() * 2 - 32, Graphics.TOP | Graphics.LEFT);
                if (pageindex + 1 < texts.length)
                {
                    graphics.drawString(texts[pageindex + 1], 27, 204 - font.getHeight() - 32, Graphics.TOP | Graphics.LEFT);
                }
                flushGraphics();
            }
            oldindex = pageindex;
            //防止按下A键同时显示多屏文字
            if (inputEnabled)
            {
                inputEnabled = false;
            }
            if (keyState == -6 || keyState == -5 || keyState == Canvas.KEY_NUM5)
            {
                pageindex += 2;
                keyState = 0;
            }
        }
        inputEnabled = true;
    }
    /**
     * Builds a new event queue and script runner, replacing any existing ones, and loads the
     * command table from script.ini and the variables from var.ini.
     */
    public static void loadData()
    {
        engine = new EventQueue();
        scripts = new ScriptRunner();
        scripts.loadCommands("script.ini");
        scripts.loadVariables("var.ini");
    }
    /**
     * 重载地图场景
     * @param mapName String
     * @param heroName String
     */
    public void loadScene(String mapName, String heroName)
    {
        // Parks the loop in mode 7 with input off while the map loads. An existing scene has its
        // layers removed and is reused; otherwise a new MapScene is built.
        inputEnabled = false;
        Settings.mode=7;
        if (gameMap != null)
        {
            removeLayers();
        }
        else
        {
            gameMap = new MapScene(mapName);
        }
        gameMap.loadMap(mapName, 0, 0);
        // A player already on the scene is kept. Otherwise the saved character named heroName is
        // tried first, then a new hero from role.ini, placed at the rolex and roley tile and
        // roledir facing read from the map's section of map.ini.
        if (gameMap.player == null)
        {
            gameMap.player = CharacterLoader.loadSave("role", heroName);
            if (gameMap.player == null)
            {
                System.gc();
                System.out.println("before role loaded :" + Runtime.getRuntime().freeMemory());
                gameMap.player = CharacterLoader.loadHero("role.ini");
                IniFile inifile = new IniFile();
                inifile.loadResource("map.ini");
                gameMap.player.tileX = inifile.getInt(mapName, "rolex");
                gameMap.player.tileY = inifile.getInt(mapName, "roley");
                gameMap.player.state = (byte) inifile.getInt(mapName, "roledir");
                gameMap.player.setPosition(Draw.spriteOffsetX(gameMap.tileWidth, gameMap.player, gameMap.player.tileX),Draw.spriteOffsetY(gameMap.tileHeight, gameMap.player, gameMap.player.tileY));
                gameMap.player.setState(gameMap.player.state);
                inifile = null;
                System.gc();
                System.out.println("after role loaded :" + Runtime.getRuntime().freeMemory());
            }
        }
        // Camera setup as in enterMap; with no player the view starts at 0, 0. Layers are not
        // appended here; showNotify adds them when the canvas is shown.
        if (gameMap.player != null)
        {
            if (gameMap.player.getX() - scrollMarginX > 0)
            {
                viewX = gameMap.player.getX() - scrollMarginX;
            }
            else
            {
                viewX = 0;
            }
            if (gameMap.player.getY() - scrollMarginY > 0)
            {
                viewY = gameMap.player.getY() - scrollMarginY;
            }
            else
            {
                viewY = 0;
            }
            if (viewY > gameMap.tileHeight * gameMap.mapRows - 204)
            {
                viewY = gameMap.tileHeight * gameMap.mapRows - 204 - 0;
            }
            if (viewX > gameMap.tileWidth * gameMap.mapCols - getWidth())
            {
                viewX = gameMap.tileWidth * gameMap.mapCols - getWidth();
            }
        }
        else
        {
            viewX = 0;
            viewY = 0;
        }
        Settings.mode=1;
        inputEnabled = true;
    }
    /**
     * 释放游戏资源
     */
    public static void release()
    {
        // Stops the loop and drops the singleton and its large references, so the next getInstance
        // builds a fresh canvas and thread.
        if (instance != null)
        {
            instance.running = false;
            instance.layers = null;
            instance.borderImages[0] = null;
            instance.borderImages[1] = null;
            instance.borderImages[2] = null;
            instance.borderImages[3] = null;
            instance.graphics = null;
            instance.head = null;
            instance.gameThread = null;
            instance = null;
        }
        System.gc();
    }
    public void removeNpc(int index)
    {
        // Removes the sprite from the layer manager before MapScene drops it; an index outside the
        // array only prints a notice.
        if (index >= 0 && index <= gameMap.npcs.length - 1)
        {
            layers.remove(gameMap.npcs[index]);
            gameMap.removeNpc(index);
        }
        else
        {
            System.out.println("无此NPC");
        }
    }
    /**
     * Reads the start map and hero names from newgame.ini and loads that scene with input on.
     */
    public void newGame()
    {
        IniFile inifile = new IniFile();
        inifile.loadResource("newgame.ini");
        loadScene(inifile.getString("inimap", "name"), inifile.getString("inirole", "name"));
        inifile = null;
        Settings.mode = 1;
        inputEnabled=true;
    }
    /**
     * A fightid of -1 asks for a random encounter, and any other value starts that battle at once.
     * Returns true only when the battle screen has been set.
     */
    public boolean startFight(int fightid)
    {
        int id = -1;
        if(fightid==-1)
        {
            // Random checks are at least 2500 ms apart, timed from triggerTime, which each check
            // and showNotify reset. Example: triggerTime 10000 and a frame at 12000 skip the
            // check; a frame at 12600 checks and sets triggerTime even if randomEnemy returns -1.
            if (frameStartTime - triggerTime > 2500L)
            {
                System.out.println("judge fight");
                triggerTime = System.currentTimeMillis();
                id = gameMap.randomEnemy();
                if (id != -1)
                {
                    // Temp data is saved before the screenState check; with screenState 4 it
                    // returns false without starting a battle.
                    saveTempData();
                    if (ScreenManager.screenState == 4)
                    {
                        return false;
                    }
                    System.gc();
                    inputEnabled = false;
                    Settings.mode = 7;
                    // Clearing running ends the game thread after this frame, and the battle
                    // screen then takes over the display.
                    running = false;
                    Draw.drawFrame(graphics, getWidth() / 2 - (font.getHeight() * 4), 102 - font.getHeight() * 2 - 4, font.getHeight() * 8, font.getHeight() + 14, 2171169, borderImages);
                    graphics.setColor(16777215);
                    graphics.drawString("进入战斗", getWidth() / 2, 102 - font.getHeight() + 3, Graphics.BOTTOM | Graphics.HCENTER);
                    flushGraphics();
                    System.out.println("enemyid " + id);
                    ScreenManager.screenState = 7;
                    ScreenManager.display.setCurrent(new BattleCanvas(id));
                    return true;
                }
            }
            return false;
        }
        else
        {
            id=fightid;
            System.gc();
            saveTempData();
            inputEnabled = false;
            Settings.mode = 7;
            running = false;
            Draw.drawFrame(graphics, getWidth() / 2 - (font.getHeight() * 4), 102 - font.getHeight() * 2 - 4, font.getHeight() * 8, font.getHeight() + 14, 2171169, borderImages);
            graphics.setColor(16777215);
            graphics.drawString("进入战斗", getWidth() / 2, 102 - font.getHeight() + 3, Graphics.BOTTOM | Graphics.HCENTER);
            flushGraphics();
            System.out.println("enemyid " + id);
            ScreenManager.screenState = 7;
            ScreenManager.display.setCurrent(new BattleCanvas(id));
            return true;
        }
    }
    /**
     * 画面显示时恢复场景并启动线程
     */
    public void showNotify()
    {
        // Restores the player and camera saved when the canvas was hidden, adds the layers again,
        // resets the encounter timer so the next check is at least 2.5 seconds away, and starts
        // the thread if it is not alive.
        loadTempData();
        appendLayers(); //加入新图层
        triggerTime = System.currentTimeMillis();
        resumeThread();
        inputEnabled = true;
    }
    /**
     * Saves temp data, passes the shop id to ShopCanvas as a string and asks ScreenManager for
     * screen state 9. running stays true, so the loop keeps sleeping in mode 7 meanwhile.
     */
    public void enterShop(int shopId)
    {
        this.saveTempData();
        inputEnabled = false;
        ShopCanvas.shopId = shopId + "";
        Draw.drawFrame(graphics, getWidth() / 2 - (font.getHeight() * 4), 102 - font.getHeight() * 2 - 4, font.getHeight() * 8, font.getHeight() + 14, 2171169, borderImages);
        graphics.setColor(16777215);
        graphics.drawString("进入商店", getWidth() / 2, 102 - font.getHeight() + 3, Graphics.BOTTOM | Graphics.HCENTER);
        flushGraphics();
        Settings.mode = 7;
        ScreenManager.screenState = 9;
        ScreenManager.showScreen(null);
    }
    /**
     * 画面隐藏时保存临时数据
     */
    public void hideNotify()
    {
        // Input is turned off before the save, so no key acts on the map while it is hidden.
        inputEnabled = false;
        this.saveTempData();
    }
    /**
     * Maps taps in the screen corners to keys, checked bottom-left, bottom-right, top-left, then
     * top-right; the bottom-left one is the -6 that opens the menu, and the others reach
     * keyPressed, which acts only on -6 while input is on.
     */
    public void pointerReleased(int x, int y)
    {
        if (Draw.inRect(x, y, 0, getHeight() - 40, 60, getHeight()))
        {
            keyPressed(-6);
        }
        else if (Draw.inRect(x, y, getWidth() - 60, getHeight() - 40, getWidth(), getHeight()))
        {
            keyPressed(-7);
        }
        else if (Draw.inRect(x, y, 0, 0, 60, 40))
        {
            keyPressed(Canvas.KEY_STAR);
        }
        else if (Draw.inRect(x, y, getWidth() - 60, 0, getWidth(), 40))
        {
            keyPressed(Canvas.KEY_POUND);
        }
    }
}
