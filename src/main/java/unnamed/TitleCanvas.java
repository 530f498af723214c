/*
 * Runs the title screen as stages chosen by the state field. Stage 0 shows the background, a
 * four-row menu and drifting clouds. Stage 1 slides the story panel in from the left. Stage 2
 * scrolls the wrapped story text upward and then issues the start command. A Timer made in
 * showNotify ticks every 50 ms to advance the current stage, while paint and keyPressed branch on
 * the same state. getInstance keeps one shared instance until destroy frees it.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TitleCanvas extends Canvas {

    private static TitleCanvas instance;
    /**
     * This is the highlighted menu row, from 0 to 3, starting on row 1; paint draws its bar at y =
     * 240 + 13 * selectedOption, which gives 253 for row 1.
     */
    private int selectedOption = 1;
    private int state = 0;
    private Timer timer;
    private Font font;
    private int wrapWidth;
    private int backgroundColor;
    private int textX;
    private int textBaseY;
    private Image background, button;
    private Image[] clouds;
    /**
     * Four clouds share the two cloud images, with cloud i using image i % 2.
     */
    private int[] cloudX, cloudSpeed, cloudStartX;
    private int scrollOffset;
    private Image storyImage;
    private String[] storyLines;

    public static synchronized TitleCanvas getInstance() { // singleton access

        if (instance == null) {
            instance = new TitleCanvas();
        }
        return instance;
    }

    public void destroy() { // releases the title screen resources
        MusicPlayer.release();
        font = null;
        timer.cancel();
        timer = null;
        font = null;
        background = null;
        storyImage = null;
        button = null;
        clouds = null;
        cloudSpeed = null;
        cloudStartX = null;
        storyLines = null;
        // Clearing the singleton makes the next getInstance call build a new screen and reload its
        // images.
        instance = null;
        System.gc();

        System.out.println("Title destory->" + Runtime.getRuntime().freeMemory());
    }

    public TitleCanvas() {
        super();
        System.gc();
        System.out.println("Title init->" + Runtime.getRuntime().freeMemory());
        button = ImageUtils.loadImage("/pic/button1_72x13.png"); // menu buttons
        background = null;
        background = ImageUtils.loadImage("/pic/bg1.png");
        clouds = new Image[2];

        Image cloudImg;

        cloudImg = ImageUtils.loadImage("/pic/cloud.png");
        // The cloud sheet holds two strips 27 pixels wide: one 9 pixels high at the top and one 10
        // pixels high below it.
        clouds[0] = ImageUtils.cropImage(cloudImg, 0, 0, 27, 9);
        clouds[1] = ImageUtils.cropImage(cloudImg, 0, 9, 27, 10);

        cloudImg = null;

        setFullScreenMode(true);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        cloudX = new int[4];
        cloudSpeed = new int[4];
        cloudStartX = new int[4];

        // Clouds start past the right edge, offset by 0, 50, 90 and 140 pixels so they enter one
        // after another, and they return to these positions after they leave on the left.
        cloudStartX[0] = getWidth();
        cloudStartX[1] = getWidth() + 50;
        cloudStartX[2] = getWidth() + 90;
        cloudStartX[3] = getWidth() + 140;
        cloudX[0] = getWidth();
        cloudX[1] = getWidth() + 50;
        cloudX[2] = getWidth() + 90;
        cloudX[3] = getWidth() + 140;
        cloudSpeed[0] = 1;
        cloudSpeed[1] = 1;
        cloudSpeed[2] = 1;
        cloudSpeed[3] = 1;

        textX = 17;
        textBaseY = 157 + font.getHeight();
        backgroundColor = 0x00000000;
        wrapWidth = 105;

        String storyText = "  中原大地山灵水秀，人气鼎盛，为正派诸家牢牢占据。其中尤以“青云门”、“天音寺”、和“焚香谷”为三大支柱，是为领袖。 这个故事，便是从青云山脚下的草庙村开始的...";

        storyLines = TextUtils.wrapText(storyText, wrapWidth);

        System.gc();

    }

    public void showNotify() { // starts the animation timer when the screen is shown

        // Cancelling the old timer first leaves only one task ticking when the screen is shown
        // again.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();

        TimerTask task = new TimerTask() {

            public void run() {
                switch (state) {
                    case 0:
                        int imgIndex = 0;
                        // Each cloud moves left until its x is at or below minus its image width,
                        // then goes back to its start position.
                        for (int i = cloudX.length - 1; i >= 0; i--) {
                            imgIndex = i % 2;
                            if (cloudX[i] > -clouds[imgIndex].getWidth()) {
                                cloudX[i] -= cloudSpeed[i];
                                repaint();
                            } else {
                                cloudX[i] = cloudStartX[i];
                                repaint();
                            }
                        }
                        break;

                    case 1:
                        // Adds 12 per tick and caps the value at 12. For example, a panel 60 wide
                        // starts at -60 and reaches 12 on the sixth tick, and the seventh tick
                        // enters stage 2.
                        if (scrollOffset < 12) {
                            scrollOffset += 12;
                            if (scrollOffset >= 12) {
                                scrollOffset = 12;
                            }
                        } else {
                            state++;
                            button = null;
                        }
                        repaint();
                        break;

                    case 2:
                        // Scrolling goes on until the bottom of the text block rises to y 35. With
                        // font height 12 and five lines, textBaseY falls by 2 per tick from 169 to
                        // -25, which takes 97 ticks or about 4.9 seconds.
                        if ((textBaseY + storyLines.length * font.getHeight()) > 35) {
                            textBaseY -= 2;
                            repaint();
                        } else { // the story has finished scrolling, start the game
                            timer.cancel();
                            state++;
                            ScreenManager.handleCommand("start");
                        }
                        break;
                }
            }
        };

        timer.schedule(task,/*
                 * delay argument in milliseconds (1/1000 second)
                 */50,/*
                 * period between events in milliseconds
                 */50);
    }

    public void hideNotify() {
    }

    public void paint(Graphics g) {
        g.setFont(Settings.font);
        switch (state) {
            case 0:
                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xffffff);
                g.fillRect(84, 240 + selectedOption * 13, 72, 12);
                g.drawImage(button, 84, 240, Graphics.TOP | Graphics.LEFT);

                drawClouds(g);
                break;

            case 1:
                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(button, 84, 240, Graphics.TOP | Graphics.LEFT);
                g.drawImage(storyImage, scrollOffset + 32, 82, Graphics.TOP | Graphics.LEFT);
                break;

            case 2:
                // Limits drawing to a window inside the panel that starts at (44, 113), so story
                // lines show only inside it as they scroll.
                g.setClip(32 + 12, 74 + 39, storyImage.getWidth(), storyImage.getHeight() - 62);
                g.setColor(backgroundColor);
                g.fillRect(0, 0, getWidth(), 204);
                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(storyImage, 32 + 12, 74 + 8, Graphics.TOP | Graphics.LEFT);
                for (int i = 0; i < storyLines.length; i++) {
                    g.drawString(storyLines[i], textX + 32, textBaseY + font.getHeight() * i + 64, Graphics.TOP | Graphics.LEFT);
                }
                break;
        }
    }

    public void keyPressed(int key) {

        switch (state) {
            case 0:
                switch (key) {
                    // KEY_NUM2 or key code -1 moves the highlight up, and KEY_NUM8 or -2 moves it
                    // down, clamped to rows 0 to 3; -5 and -6 confirm the row.
                    case Canvas.KEY_NUM2:
                    case -1:

                        selectedOption--;
                        if (selectedOption < 0) {
                            selectedOption = 0;
                        }
                        break;

                    case Canvas.KEY_NUM8:
                    case -2:
                        selectedOption++;
                        if (selectedOption > 3) {
                            selectedOption = 3;
                        }
                        break;

                    case -5:
                    case -6:
                        switch (selectedOption) {
                            case 0:
                                // Row 0 loads the story panel and drops the cloud data, which
                                // later stages do not draw. The panel starts at minus its width,
                                // so its right edge is at x 32.
                                storyImage = ImageUtils.loadImage("/pic/bg3.png");
                                cloudX = null;
                                clouds = null;
                                cloudStartX = null;
                                cloudSpeed = null;
                                scrollOffset = -storyImage.getWidth();
                                state++;
                                repaint();
                                break;

                            case 1:

                                // Row 1 loads a saved game only if the record exists; otherwise
                                // the highlight jumps to row 0 and the screen repaints at once.
                                byte[] data = RecordStoreUtil.loadRecord("save", "savedata");

                                if (data == null) {
                                    selectedOption = 0;
                                    repaint();
                                    serviceRepaints();
                                } else {
                                    ScreenManager.handleCommand("load");
                                    data = null;

                                }
                                break;

                            case 2:
                                ScreenManager.handleCommand("help"); // show help screen
                                break;

                            case 3:
                                ScreenManager.handleCommand("exit"); // exits game
                                break;
                        }
                        break;
                }
                break;

            // In stages 1 and 2 any key skips the rest of the story and starts the game.
            case 1:
                timer.cancel();
                button = null;
                ScreenManager.handleCommand("start");
                break;

            case 2:
                timer.cancel();
                button = null;
                ScreenManager.handleCommand("start");
                break;
        }
    }

    private void drawClouds(Graphics g) {
        g.drawImage(this.clouds[0], this.cloudX[0], 60, Graphics.TOP | Graphics.LEFT);
        g.drawImage(this.clouds[1], this.cloudX[1], 40, Graphics.TOP | Graphics.LEFT);
        g.drawImage(this.clouds[0], this.cloudX[2], 68, Graphics.TOP | Graphics.LEFT);
        g.drawImage(this.clouds[1], this.cloudX[3], 80, Graphics.TOP | Graphics.LEFT);
    }
}
