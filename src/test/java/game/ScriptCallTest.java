package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A break inside a called script: after the dialog the called script ends, then its caller goes on. */
public class ScriptCallTest {
    @Test
    public void theCallerResumesAfterTheCalledScriptEnds() throws Exception {
        Phone.newGame();
        Phone.hero().triggerScript("outer.gps");
        assertEquals(0, Phone.variable("$steps"));
        assertEquals(1, Phone.dismissDialogs());
        assertEquals(11, Phone.variable("$steps"));
    }
}
