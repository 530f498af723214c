package unnamed;

import javax.microedition.lcdui.Image;

/**
 *
 * Image User Utils.
 */
public class ImageUtils {

    /**
     * Load image with specif path.
     */
    public static final Image loadImage(String imagePath) {
        // Stays null if the image cannot be created; the error is only printed.
        Image image = null;
        try {
            image = Image.createImage(imagePath);
        } catch (Exception e) {
            System.out.println(e);
        }
        return image;
    }

    /**
     * Shortcut for Image.createImage(Image, x, y, w, h, 0)
     */
    public static final Image cropImage(Image srcImage, int x, int y, int w, int h) {
        Image image = null;

        try {
            image = Image.createImage(srcImage, x, y, w, h, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return image;
    }

    /** 
     *  Split image to multiple image.
     */
    public static final Image[] splitImage(Image source, int x, int y, int columns, int rows, int w, int h)
    {
       Image[] array = new Image[rows*columns];
       int i = 0;
       for (int row = 0; row < rows; row++) {
         for(int column = 0; column < columns; column++) {
         try {
            // Tiles fill the array row by row: row 1, column 2 of a 4-column grid lands at index
            // 6. A failed crop leaves its slot null, and later tiles keep their places.
            array[i] = Image.createImage(source, x + column*w, y + row*h, w, h, 0);
         } catch(Exception e) {
            e.printStackTrace();
         }
         i++;
       }
      }
      return array;
    }

    /**
     * Load an image and cut out the tile with the given index from a grid with the given column count.
     */
    public static final Image loadTile(String path, int columns, int rows, int tileW, int tileH, int tile) {
        return Image.createImage(ImageUtils.loadImage(path), (tile % columns) * tileW, (tile / columns) * tileH, tileW, tileH, 0);
    }

    /**
     * Cut out the tile with the given index from a grid with the given column count.
     */
    public static final Image cropTile(Image source, int columns, int rows, int tileW, int tileH, int tile) {
        // Tile 5 of a 4-column grid is column 1, row 1, cut at (tileW, tileH).
        return Image.createImage(source, (tile % columns) * tileW, (tile / columns) * tileH, tileW, tileH, 0);
    }
}
