/*
 * Mutable static values that are read across the game; nothing here is final, so any screen can
 * change them.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Global settings. mode is the frame loop's mode (see MainCanvas): 0 gc, 1 play, 3 view scroll,
 * 4 hero auto-walk, 6 NPC auto-walk, 7 loading. defaultLabel and defaultValue come from the JAD
 * properties "Console" and "Channel" and go into the SMS texts.
 */
public class Settings {
    public static int mode = 1;
    /**
     * A small plain system font, created once and shared by the screens that draw text, such as
     * LogoCanvas.
     */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static String defaultLabel = "";
    public static String defaultValue = "";
}
