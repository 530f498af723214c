/*
 * Drives the game from JUnit tests. It boots the MIDlet inside MicroEmulator's headless host,
 * feeds key codes into the emulated display and polls the game's static state until a condition
 * holds or a timeout fails the test. That state includes the current Displayable and MainCanvas's
 * map, script engine and variables. The game runs on its own threads while every helper blocks the
 * test thread, so each key is followed by a sleep or a waitFor before any state is read. Tests
 * call start or newGame first. Private screen fields such as busy, phase and a battle's
 * inputEnabled are reached by reflection through field.
 */
package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.BattleCanvas;
import unnamed.MainCanvas;
import unnamed.SaveableSprite;
import unnamed.ScreenManager;
import unnamed.Settings;
import unnamed.TitleCanvas;

/**
 * Starts game.ImmMidlet in MicroEmulator's headless host and presses keys through its display, as
 * the phone's keypad does: up -1, down -2, left -3, right -4, fire -5, soft keys -6 / -7.
 */
public class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * These are the character codes of '*' and '#', the same values as MIDP's Canvas.KEY_STAR and
     * KEY_POUND.
     */
    public static final int STAR = 42, POUND = 35;

    /**
     * A poll predicate for waitFor. It may throw, so reflective reads can sit inside it, and any
     * exception leaves the wait at once and fails the test.
     */
    public interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Headless AWT is set before the emulator runs. The MIDlet runs on a resizable 240x320 device,
     * and the game's classes are loaded through the system class loader.
     */
    public static void start() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system", "game.ImmMidlet"});
    }

    /** Title, start, any key to skip the story, then waits until the hero stands on the first map. */
    public static void newGame() throws Exception {
        start();
        // Keys are sent only once the title is current, so none land on the logo.
        waitForScreen(TitleCanvas.class);
        press(UP);
        press(FIRE);
        press(FIRE);
        waitOnMap();
    }

    /**
     * The map counts as ready only when all four hold: MainCanvas is current, Settings.mode is 1,
     * the canvas takes input and the script engine is empty. A map still running a script or a
     * dialog therefore does not pass. It fails after 20 s.
     */
    public static void waitOnMap() throws Exception {
        waitFor("the map", 20000, new Condition() {
            public boolean holds() {
                return screen() instanceof MainCanvas && Settings.mode == 1 && ((MainCanvas) screen()).inputEnabled
                        && MainCanvas.engine.isEmpty();
            }
        });
    }

    public static SaveableSprite hero() {
        return MainCanvas.gameMap.player;
    }

    public static int tileX() {
        // A shift by 4 divides by the 16-pixel tile size: x 144 gives tile 9.
        return hero().getX() >> 4;
    }

    /** The row of the hero's feet. */
    public static int tileY() {
        // The bottom edge minus 16 is the top of the lowest tile the sprite covers. For y 80 and
        // height 32: (80 + 32 - 16) >> 4 = 6.
        return (hero().getY() + hero().getHeight() - 16) >> 4;
    }

    public static Displayable screen() {
        // Gives null until the game has set ScreenManager.display, so conditions can poll from the
        // moment start returns without a NullPointerException.
        return ScreenManager.display == null ? null : ScreenManager.display.getCurrent();
    }

    /** Polls every 20 ms; fails the test when the condition does not hold within the time. */
    public static void waitFor(String what, long millis, Condition condition) throws Exception {
        // The condition is checked before any sleep, so one that already holds returns at once.
        // The deadline is checked only after a failed check, so the wait can overrun by one 20 ms
        // sleep plus the time holds takes.
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; screen " + screen());
            }
            Thread.sleep(20);
        }
    }

    public static void waitForScreen(final Class type) throws Exception {
        waitFor(type.getName(), 20000, new Condition() {
            public boolean holds() {
                // isInstance accepts subclasses too, and a null screen never matches.
                return type.isInstance(screen());
            }
        });
    }

    private static DisplayAccess display() {
        // Fetched afresh on every key rather than cached.
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and holds the key for the given time, then releases it. */
    public static void hold(int keyCode, long millis) throws Exception {
        display().keyPressed(keyCode);
        Thread.sleep(millis);
        display().keyReleased(keyCode);
        // A 200 ms pause after each release gives the game time to handle the key before the
        // caller goes on, so a press takes about 300 ms in all.
        Thread.sleep(200);
    }

    public static void press(int keyCode) throws Exception {
        hold(keyCode, 100);
    }

    /**
     * A press released at once: the game canvas still reads it once, so on the map the hero takes
     * exactly one step of a tile (4 frames of 80 ms). On the map it waits until the hero has stood
     * still for two frames after starting, or was blocked; elsewhere it waits 500 ms.
     */
    public static void tap(int keyCode) throws Exception {
        // The start position is read only on the map; on other screens the hero is never touched.
        boolean onMap = screen() instanceof MainCanvas;
        int x = onMap ? hero().getX() : 0, y = onMap ? hero().getY() : 0;
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        if (!onMap) {
            Thread.sleep(500);
            return;
        }
        long end = System.currentTimeMillis() + 1000;
        // First waits up to 1 s for any movement. A blocked step never moves, so this loop ends at
        // the deadline and the one below returns after a further 170 ms.
        while (System.currentTimeMillis() < end && hero().getX() == x && hero().getY() == y) {
            Thread.sleep(10);
        }
        long still = System.currentTimeMillis();
        // Then waits until the position has been unchanged for 170 ms, just over two 80 ms frames.
        // Every change restarts the clock, so a four-frame step settles about 170 ms after its
        // last frame.
        while (System.currentTimeMillis() - still < 170) {
            if (hero().getX() != x || hero().getY() != y) {
                x = hero().getX();
                y = hero().getY();
                still = System.currentTimeMillis();
            }
            Thread.sleep(10);
        }
    }

    public static void walk(int keyCode, int tiles) throws Exception {
        // Each tile is its own tap, so the hero stops between tiles. A blocked tile still costs
        // about 1.17 s, and the count goes on without error.
        for (int i = 0; i < tiles; i++) {
            tap(keyCode);
        }
    }

    /** Presses fire until the dialogs and text boxes on the map are gone; returns the presses. */
    public static int dismissDialogs() throws Exception {
        int presses = 0;
        // The first 400 ms lets a dialog set off by the last move appear before the check. The
        // check casts screen() to MainCanvas, so this must only be called on the map, and it
        // returns 0 when nothing was open.
        Thread.sleep(400);
        while (!(MainCanvas.engine.isEmpty() && ((MainCanvas) screen()).inputEnabled)) {
            press(FIRE);
            presses++;
            Thread.sleep(300);
            // Each round takes about 600 ms: a 100 ms hold, 200 ms after the release and 300 ms
            // here. The 21st press fails the test.
            if (presses > 20) {
                throw new AssertionError("dialogs do not close");
            }
        }
        return presses;
    }

    /** Chooses the screen's first command, as its soft key does. */
    public static void command() throws Exception {
        // MIDP's Displayable has no public way to list commands, so the emulator's getCommands is
        // called by reflection. A screen with no commands makes elementAt(0) throw
        // ArrayIndexOutOfBoundsException.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Command first = (Command) ((Vector) commands.invoke(screen())).elementAt(0);
        display().commandAction(first, screen());
    }

    public static void sleep(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }

    /** Waits until the screen of that class has ended its slide-in animations. */
    public static void idle(final Class screenClass) throws Exception {
        waitFor(screenClass.getName() + " idle", 10000, new Condition() {
            public boolean holds() throws Exception {
                // field gets the class, so busy is read as a static field. The && skips the read
                // until that screen is current.
                return screenClass.isInstance(screen()) && !((Boolean) field(screenClass, "busy")).booleanValue();
            }
        });
    }

    /** Presses the key on a menu or shop screen and waits for its animations to end. */
    public static void choose(Class screenClass, int keyCode) throws Exception {
        press(keyCode);
        // A key that leaves the screen makes this fail after idle's 10 s.
        idle(screenClass);
    }

    /** Walks from the start to 小混混 at (13, 5), bumps him and turns his dialog into the fight. */
    public static void fightTheBandit() throws Exception {
        walk(RIGHT, 8);
        walk(UP, 3);
        // FIRE is tried up to ten times, 300 ms apart, until the battle shows; waitForScreen still
        // fails the test if it never does.
        for (int i = 0; i < 10 && !(screen() instanceof BattleCanvas); i++) {
            press(FIRE);
            sleep(300);
        }
        waitForScreen(BattleCanvas.class);
        waitForTurn();
    }

    /** 1 choose actions, 2 fight, 3 victory, 4 defeat. */
    public static int phase() throws Exception {
        // Read from whatever screen is current. A screen whose class lacks its own phase field
        // throws NoSuchFieldException, and the value must be a byte to pass the Byte cast.
        return ((Byte) field(screen(), "phase")).intValue();
    }

    /** Waits until the battle takes keys again: the next round, the victory or the defeat. */
    public static void waitForTurn() throws Exception {
        waitFor("the battle's turn", 30000, new Condition() {
            public boolean holds() throws Exception {
                // Any phase but 2, the fight itself, with input on means keys count again. The 30
                // s limit allows for a long round.
                return screen() instanceof BattleCanvas && phase() != 2 && ((Boolean) field(screen(), "inputEnabled")).booleanValue();
            }
        });
    }

    /** The right soft key starts the round with the actions chosen so far. */
    public static void fightRound() throws Exception {
        press(RIGHT_SOFT);
        waitForTurn();
    }

    /** Reads a private field of an object, or of a class when target is a Class. */
    public static Object field(Object target, String name) throws Exception {
        Class type = target instanceof Class ? (Class) target : target.getClass();
        // getDeclaredField looks only at the class itself, so an inherited field throws
        // NoSuchFieldException.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // Static fields are read with a null target. Primitive values come back boxed, hence the
        // Boolean and Byte casts in callers.
        return field.get(target instanceof Class ? null : target);
    }

    public static int variable(String name) {
        return MainCanvas.scripts.getVariable(name);
    }
}
