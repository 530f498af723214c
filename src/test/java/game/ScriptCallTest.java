/*
 * Runs scripts from the hero on the first map and checks the engine's call handling by the $steps
 * counter the scripts add to. newGame runs once for the whole class, so the tests share one game.
 * Each test therefore reads $steps before acting instead of expecting a fixed value.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.MainCanvas;
import unnamed.ScriptRunner;

/** Scripts run from the hero: a break inside a called script, and scripts that end oddly. */
public class ScriptCallTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Phone.newGame();
    }

    /** After the dialog the called script ends, then its caller goes on. */
    @Test
    public void theCallerResumesAfterTheCalledScriptEnds() throws Exception {
        int steps = Phone.variable("$steps");
        Phone.hero().triggerScript("outer.gps");
        // Right after triggerScript, $steps has not moved: the script is held at its dialog until
        // a single FIRE dismisses it. The 11 is what outer.gps and the script it calls add
        // together.
        assertEquals(steps, Phone.variable("$steps"));
        assertEquals(1, Phone.dismissDialogs());
        assertEquals(steps + 11, Phone.variable("$steps"));
    }

    @Test
    public void aMissingLabelScriptOrReturnIsPassedOver() throws Exception {
        int steps = Phone.variable("$steps");
        Phone.hero().triggerScript("odd.gps");
        assertEquals(steps + 1, Phone.variable("$steps"));
        // A depth of 0 means the odd endings left no called script on the stack.
        assertEquals(0, ScriptRunner.stackDepth);
        assertEquals(1, MainCanvas.scripts.runScript("nosuch.gps", "", 0));
    }

    /** A walk to a tile that no path reaches ends where the hero stands. */
    @Test
    public void aWalkIntoATreeEndsInPlace() throws Exception {
        int x = Phone.hero().getX(), y = Phone.hero().getY();
        Phone.hero().triggerScript("walkwall.gps");
        Phone.waitOnMap();
        assertEquals(x, Phone.hero().getX());
        assertEquals(y, Phone.hero().getY());
    }
}
