/*
 * Static helpers the screens share: point-in-rectangle tests, pixel-to-tile conversion, placing
 * sprites on a tile grid, a layered dialog frame, multi-line text, five arrow shapes and a
 * blocking SMS send. The methods keep no state between calls. Each drawing helper sets the
 * Graphics color itself, so the color left on g afterwards is the last one that helper used.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Static drawing, tile and messaging helpers shared by the screens.
 */
public class Draw
{
    /**
     * right and bottom are edges, not a width and height: the point must lie in [left, right) x
     * [top, bottom).
     */
    public static boolean inRect(int px, int py, int left, int top, int right, int bottom)
    {
        return px >= left && px < right && py >= top && py < bottom;
    }

    /**
     * Pixels to tiles for 16-pixel tiles.
     */
    public static int toTile(int px)
    {
        // Shifting right by 4 divides by 16 and rounds toward negative infinity. So 37 gives tile
        // 2, and -1 gives tile -1 rather than 0.
        return px >> 4;
    }

    /**
     * The row under the sprite's feet, half a tile above its bottom edge.
     */
    public static int tileRowOf(MapScene map, Sprite sprite)
    {
        // The shift divides by 16 whatever map.tileHeight is; tileHeight only sets the half-tile
        // lift. With tileHeight 16, y 64 and height 32, the row is (64 + 32 - 8) >> 4 = 5.
        return (sprite.getY() + sprite.getHeight() - map.tileHeight / 2) >> 4;
    }

    public static int spriteOffsetX(int tileWidth, Sprite sprite, int col)
    {
        // Only the column and the tile width count: column 3 of 16-pixel tiles gives x = 48.
        return col * tileWidth;
    }

    /**
     * Puts the sprite's bottom tile on the row, so a taller sprite extends upward: row 5 of 16-pixel
     * tiles and a height of 32 give y = 80 - 16 = 64.
     */
    public static int spriteOffsetY(int tileHeight, Sprite sprite, int row)
    {
        return row * tileHeight - (sprite.getHeight() - tileHeight);
    }

    /**
     * 绘制带边框的对话框背景
     */
    public static void drawFrame(Graphics g, int x, int y, int width, int height, int fillColor, Image[] corners)
    {
        // The outer border is drawn in black.
        g.setColor(0);
        // A 1-pixel outer border is drawn and filled unless fillColor is -1, then three nested
        // inset borders follow. With a width of 100, the outer rectangle spans x to x + 99.
        g.drawRect(x, y, width - 1, height - 1);
        if (fillColor != -1)
        {
            g.setColor(fillColor);
            // The fill starts one pixel inside the border, so it covers width - 2 by height - 2
            // pixels and leaves the border visible.
            g.fillRect(x + 1, y + 1, width - 2, height - 2);
        }
        g.setColor(7566195);
        g.drawRect(x + 2, y + 2, width - 5, height - 5);
        g.drawRect(x + 4, y + 4, width - 9, height - 9);
        g.setColor(2171169);
        // This color goes on the border between the two at insets 2 and 4, so the three nested
        // rectangles alternate colors.
        g.drawRect(x + 3, y + 3, width - 7, height - 7);
        // Corners are drawn last so they cover the inset borders. The array needs at least four
        // images, in the order top-left, top-right, bottom-left, bottom-right, each anchored at
        // the 2-pixel inset.
        if (corners != null)
        {
            g.drawImage(corners[0], x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
            g.drawImage(corners[1], x + width - 2, y + 2, Graphics.TOP | Graphics.RIGHT);
            g.drawImage(corners[2], x + 2, y + height - 2, Graphics.BOTTOM | Graphics.LEFT);
            g.drawImage(corners[3], x + width - 2, y + height - 2, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Draws text from (x, y) in the current font, one line per "<br>"-separated part. A lineHeight
     * of 0 uses the font height. The flag is accepted for the callers and changes nothing.
     */
    public static void drawText(Graphics g, String text, int color, int x, int y, int lineHeight, boolean flag)
    {
        if (lineHeight == 0)
        {
            lineHeight = g.getFont().getHeight();
        }
        g.setColor(color);
        int line = 0;
        int start = 0;
        int end;
        // Each "<br>" ends a line, and start then skips its four characters. "a<br>b" draws a at y
        // and b at y + lineHeight. A trailing "<br>" still draws an empty last line, and text must
        // not be null.
        while ((end = text.indexOf("<br>", start)) != -1)
        {
            g.drawString(text.substring(start, end), x, y + line * lineHeight, Graphics.TOP | Graphics.LEFT);
            line++;
            start = end + 4;
        }
        g.drawString(text.substring(start), x, y + line * lineHeight, Graphics.TOP | Graphics.LEFT);
    }

    /**
      * Direction 0 is a filled box, 1 up, 2 down, 3 pointing left, 4 pointing right.
      */
    public static void drawArrow(Graphics g, byte direction, int x, int y, int width, int height, int color)
    {
        // Any direction outside 0 to 4 matches no case and draws nothing. Each triangle case
        // outlines in black with three lines, then fills a triangle inset by one pixel so the
        // outline stays visible. width / 2 and height / 2 use integer division.
        switch (direction) {
        case 0:
            g.setColor(0);
            // drawRect covers width + 1 by height + 1 pixels, so the fill of width - 1 by height -
            // 1, starting one pixel in, sits exactly inside the border.
            g.drawRect(x, y, width, height);
            g.setColor(color);
            g.fillRect(x + 1, y + 1, width - 1, height - 1);
            break;
        case 1:
            g.setColor(0);
            g.drawLine(x, y + height, x + width / 2, y);
            g.drawLine(x + width / 2, y, x + width, y + height);
            g.drawLine(x + width, y + height, x, y + height);
            g.setColor(color);
            g.fillTriangle(x + 1, y + height - 1, x + width / 2, y + 1, x + width - 1, y + height - 1);
            break;
        case 2:
            g.setColor(0);
            g.drawLine(x, y, x + width, y);
            g.drawLine(x + width, y, x + width / 2, y + height);
            g.drawLine(x + width / 2, y + height, x, y);
            g.setColor(color);
            g.fillTriangle(x + 1, y + 1, x + width - 1, y + 1, x + width / 2, y + height - 1);
            break;
        case 3:
            g.setColor(0);
            g.drawLine(x, y + height / 2, x + width, y);
            g.drawLine(x + width, y, x + width, y + height);
            g.drawLine(x + width, y + height, x, y + height / 2);
            g.setColor(color);
            g.fillTriangle(x + 1, y + height / 2, x + width - 1, y + 1, x + width - 1, y + height - 1);
            break;
        case 4:
            g.setColor(0);
            g.drawLine(x, y, x + width, y + height / 2);
            g.drawLine(x + width, y + height / 2, x, y + height);
            g.drawLine(x, y + height, x, y);
            g.setColor(color);
            g.fillTriangle(x + 1, y + 1, x + width - 1, y + height / 2, x + 1, y + height - 1);
        }
    }

    /**
     * Sends a paid SMS through the phone's messaging API and returns true only when it was sent.
     * It blocks, so callers run it on a worker thread.
     */
    public static boolean sendSms(String number, String text)
    {
        MessageConnection connection = null;
        try
        {
            connection = (MessageConnection) Connector.open("sms://" + number);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            connection.send(message);
            return true;
        }
        catch (Exception e)
        {
            // Any failure during open, build or send is printed and reported as false, so the
            // caller can show its own message.
            System.out.println(e.toString());
            return false;
        }
        finally
        {
            // The connection is closed after success and failure alike. A failure while closing is
            // ignored, so it cannot change the result already returned.
            try
            {
                if (connection != null)
                {
                    connection.close();
                }
            }
            catch (Exception e)
            {
            }
        }
    }
}
