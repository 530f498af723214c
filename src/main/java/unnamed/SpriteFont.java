package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws text from a sprite sheet, one frame per character in charList order.
 */
public class SpriteFont { // sprite based font manipulator
  public Sprite sprite; // single game engine sprite
  public int charWidth; // width of each token
  public int charHeight; // height of each token
  public int[] charIndex; // character index

  public SpriteFont(Image image, int charWidth, int charHeight, char[] charList) {
    this.sprite = new Sprite(image, charWidth, charHeight);
    this.charWidth = charWidth;
    this.charHeight = charHeight;
    this.charIndex = new int[128]; // frame index for each character code, -1 if not in the list
    for (int i = 0; i < this.charIndex.length; i++) {
      this.charIndex[i] = -1;
    }
    for (int i = 0; i < charList.length; i++) {
      Character c = new Character(charList[i]);
      // Character.hashCode is the char value, so the table is indexed by character code. A char at
      // 128 or above throws, and a duplicate char keeps its later frame.
      this.charIndex[c.hashCode()] = i;
    }
  }

  public void drawChar(Graphics graphics, char c, int x, int y) {
    int key = new Character(c).hashCode(); // fontValue
    this.sprite.setPosition(x, y);
    if (key >= 0 && key < this.charIndex.length && this.charIndex[key] >= 0) { // only characters that have a frame
      this.sprite.setFrame(this.charIndex[key]);
      this.sprite.paint(graphics);
    }
  }

  /**
   * Every character advances by charWidth, so unmapped characters leave a blank gap.
   */
  public void drawString(Graphics graphics, String str, int x, int y) { // draws a string using drawChar function
    int len = str.length();
    for (int i = 0; i < len; i++) {
      drawChar(graphics, str.charAt(i), this.charWidth * i + x, y);
    }
  }
}
