/*
 * Shows two stages of centered text on a white screen before handing control to ScreenManager. The
 * timer's own thread calls advanceStage, so a stage change and the hand-over happen off the UI
 * thread. The timer is cancelled before the next screen is requested, so no later tick reaches
 * this canvas.
 */
package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The first screen (ScreenManager state 0). A Timer ticks advanceStage through ScheduledTask once
 * a second; after the last stage the timer stops and the title is shown. No logo image exists, so
 * each stage draws plain text.
 */
public class LogoCanvas extends Canvas {
    private static final int STAGE_COUNT = 2;
    private Timer timer;
    private int stage = 0;

    public LogoCanvas() {
        setFullScreenMode(true);
        timer = new Timer();
        timer.schedule(new ScheduledTask(this), 1000, 1000);
    }

    public void advanceStage() {
        stage++;
        // With STAGE_COUNT 2, the first tick moves to stage 1 and repaints. The second tick
        // reaches 2 and leaves for screen state 2.
        if (stage < STAGE_COUNT) {
            repaint();
            return;
        }
        timer.cancel();
        ScreenManager.screenState = 2;
        ScreenManager.showScreen(null);
    }

    public void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.setFont(Settings.font);
        // Stage 0 shows the first string and any later stage the second. The top-center anchor at
        // mid-height puts the text just below the true center.
        g.drawString(stage == 0 ? "示例游戏公司" : "出品", getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }
}
