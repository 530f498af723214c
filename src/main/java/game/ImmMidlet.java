/*
 * MIDlet entry point that puts the shared Display into ScreenManager and copies the trimmed
 * Console and Channel application properties into Settings when they are present. On the first
 * startApp it registers itself and hands control to ScreenManager in state 0, which shows the logo
 * canvas.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.ScreenManager;
import unnamed.Settings;

public class ImmMidlet extends MIDlet {
    public boolean ready = false;
    private boolean firstStart = true;

    public ImmMidlet() {
        System.gc();
        System.out.println("Midlet init->" + Runtime.getRuntime().freeMemory());
        ScreenManager.display = Display.getDisplay(this); //获得显示实例
        String defaultLabel = null;
        defaultLabel = this.getAppProperty("Console");
        if (defaultLabel != null) {
            Settings.defaultLabel = defaultLabel.trim();
        }
        String defaultValue = null;
        defaultValue = this.getAppProperty("Channel");
        if (defaultValue != null) {
            Settings.defaultValue = defaultValue.trim();
        }

    }

    public void startApp() throws MIDletStateChangeException {
        // startApp is called again after each resume from pause, so this flag keeps later resumes
        // from resetting the game to the logo screen.
        if (firstStart) {
            ScreenManager.midlet = this;
            ScreenManager.screenState = 0;
            firstStart = false;
            ScreenManager.showScreen(null);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) throws
            MIDletStateChangeException {
    }
}
