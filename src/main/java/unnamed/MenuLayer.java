package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu of card images laid out vertically or horizontally, either on one page or split into
 * pages of pageSize items, with one selected index.
 */
public class MenuLayer extends MovingSprite {
  private boolean vertical = true; // orientation of the menu
  private int selectedIndex = 0; // pointer item of the menu
  private String[] menuTexts; // the menu items
  private Image[] cardImages; // images of the menu items
  private int[] menuIds; // the menu items id
  private int itemCount = 5; // number of menu items
  private int pageSize = 5; // size of one page
  private int drawX = 0; // target x position of the first menu card
  private int drawY = 0; // target y position of the menu
  private boolean paged = false; // true, if multiple pages exists
  private int pageIndex = 0; // current page counter
  private int pageCount = 1; // how many pages exist
  private int cellSpace = 0;
  private int offset = 0;
  public int type; // type of the menu
  private int itemWidth = 20;
  private int itemHeight = 20;
  private TextPanel cursor = null; // overlay drawn over the unselected items of a page
  private Image leftArrow = null; // navigation arrow to previous page
  private Image rightArrow = null; // navigation arrow to next page
  public String bgFileName; // image file of the menu items

  /**
   * width and height take the background image's size. computePosition centres cards within them
   * and drawMenu places the right arrow from width.
   */
  public MenuLayer(Image image) {
    super(image);
    super.width = image.getWidth();
    super.height = image.getHeight();
  }

  public void resetSelection() {
    this.pageIndex = 0;
    this.selectedIndex = 0;
  }

  /**
   * loadFromIni passes the INI CellSpace value as offset and the Offset value as cellSpace.
   * setItemSize must run before computePosition, which reads itemWidth and itemHeight.
   */
  private void configure(int offset, int cellSpace, int x, int y, int tileWidth, int tileHeight, boolean isVertical, boolean isVisible, boolean isMultiPage, boolean isSupportAlpha) { // to configure the menu style and position
    this.cellSpace = cellSpace;
    this.offset = offset; // offset of the menu
    setPosition(x, y);
    this.vertical = isVertical; // vertical or horizontal list
    this.paged = isMultiPage; // if it supports multi pages
    this.shown = isVisible;
    setItemSize(tileWidth, tileHeight);
    computePosition();
    if (isMultiPage) { // the page arrows, the same tiles as the shop's
      leftArrow = ImageUtils.loadTile("/pic/tile24-12.png", 11, 1, 24, 12, 9);
      rightArrow = ImageUtils.loadTile("/pic/tile24-12.png", 11, 1, 24, 12, 10);
    }
  }

  /**
   * Returns null if the background image fails to load. Items are filled only for type 1 and type
   * 2 menus. useIniPos chooses the INI X/Y over the x and y arguments.
   */
  public static MenuLayer loadFromIni(String menuName, boolean useIniPos, int x, int y, int width, int height) {
    IniFile MIni = new IniFile();
    MIni.loadResource("Menu.INI"); // obtaining data after reading INI

    String bgFile = MIni.getString(menuName, "BGFile");
    try {
      MenuLayer menu = new MenuLayer(Image.createImage(bgFile));

      int iniPosX = MIni.getInt(menuName, "X"); // x-coordinate and y-coordinate of first card of the menu
      int iniPosY = MIni.getInt(menuName, "Y");
      int offset = MIni.getInt(menuName, "Offset");
      int cellSpace = MIni.getInt(menuName, "CellSpace");
      menu.type = MIni.getInt(menuName, "Type");
      int targetX = MIni.getInt(menuName, "EndX"); // target position of the menu
      int targetY = MIni.getInt(menuName, "EndY");
      int itemWidth = MIni.getInt(menuName, "ItemWidth"); // width and height of the menu item
      int itemHeight = MIni.getInt(menuName, "ItemHeight");

      // Each flag is true only when its INI value is exactly 1.
      boolean isVertical = MIni.getInt(menuName, "IsVertical") == 1 ? true : false; // checks if vertical
      boolean isVisible = MIni.getInt(menuName, "IsVisible") == 1 ? true : false; // checks if visible
      boolean isSupportAlpha = MIni.getInt(menuName, "IsSupportAlpha") == 1 ? true : false; // checks if alpha is supported
      boolean isMultiPage = MIni.getInt(menuName, "IsMultipage") == 1 ? true : false; // checks if multiple pages

      int menuCounter = MIni.getInt(menuName, "MenuNumber"); // No. of menu options
      String itemTextPair = MIni.getString(menuName, "MenuText"); // DelimitedString
      String itemIdPair = MIni.getString(menuName, "MenuID");
      menu.bgFileName = MIni.getString(menuName, "MenuImageName");

      String[] menuTexts = ArrayUtil.parseStringList(itemTextPair); // converts delimited strings to arrays
      int[] menuIds = ArrayUtil.parseIntList(itemIdPair);

      // setTarget must come before configure, because computePosition derives drawX and drawY from
      // targetX and targetY.
      menu.setTarget(targetX, targetY);
      if (useIniPos) {
        menu.configure(cellSpace, offset, iniPosX, iniPosY, itemWidth, itemHeight, isVertical, isVisible, isMultiPage, isSupportAlpha);
      } else {
        menu.configure(cellSpace, offset, x, y, itemWidth, itemHeight, isVertical, isVisible, isMultiPage, isSupportAlpha);
      }
      if (menu.type == 1 || menu.type == 2) menu.setMenu(menuCounter, menuTexts, menuIds);



      return menu;
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }

  }

  /**
   * On a single page, type 1 gets one background tile per index and other types get card 0 in
   * every slot. When paged, only the current page's slots are filled from menuIds.
   */
  private void refreshCards() { // reloads the images of the menu items

    if (!this.paged) { // single page: one image per menu item
      for (int i = 0; i < itemCount; i++) {
        if (type == 1) {
          cardImages[i] = loadBgCardImage(i); // background image to menu items
        } else {
          cardImages[i] = loadCardImage(0);
        }

      }
      return;
    }
    for (int i = 0; i < this.pageSize; i++) {
      // For example, with pageIndex 2 and pageSize 5, items 10 to 14 go into slots 0 to 4.
      int itemIndex = (this.pageIndex * this.pageSize) + i;
      // On a short last page the remaining slots keep the previous page's images. drawMenu stops
      // at menuTexts.length, so those slots are not drawn.
      if (itemIndex >= this.menuTexts.length) {
        return;
      }
      this.cardImages[i] = loadCardImage(this.menuIds[itemIndex]);
    }
  }

  private Image loadCardImage(int id) { // card image corresponding to the id
    return ImageUtils.loadTile("/cards.png", 8, 1, itemWidth, itemHeight, id);
  }

  /**
   * Tile id*2 (vertical) or id (horizontal) is the normal card. drawMenu draws the selected
   * variant from id*2+1 or itemCount+id.
   */
  private Image loadBgCardImage(int id) { // menu background image corresponding to id
    if (vertical) {
      return ImageUtils.loadTile(bgFileName, 2, 1, itemWidth, itemHeight, id * 2);
    } else {
      return ImageUtils.loadTile(bgFileName, itemCount, 1, itemWidth, itemHeight, id);
    }
  }

  /**
   * Rebuilds the cursor overlay so it always matches one item's size.
   */
  public void setItemSize(int tileWidth, int tileHeight) {
    itemWidth = tileWidth; // width and height of the menu card
    itemHeight = tileHeight;
    cursor = new TextPanel();
    cursor.setup(0, 0, itemWidth, itemHeight, 0, true);
  }

  /**
   * pageCount is a rounded-up division, so 12 items with pageSize 5 give 3 pages. For an empty
   * list, selectedIndex -1 makes selectNext and selectPrevious return at once.
   */
  private void updateCount() {
    this.itemCount = this.menuTexts.length;
    if (this.itemCount == 0) {
      this.selectedIndex = -1;
      this.pageCount = 0;
    } else {
      this.selectedIndex = 0;
    }
    this.pageCount = this.itemCount / this.pageSize;
    if (this.itemCount % this.pageSize != 0) {
      this.pageCount++;
    }
    System.out.println("Menu Number:" + this.itemCount);
    updatePage();
  }

  /**
   * The arrays are sized by menuSize, not by the input lengths. Longer inputs make arraycopy
   * throw; the exception is caught and logged and leaves the menu half set. Shorter inputs leave
   * null texts and zero ids that still count as items.
   */
  public void setMenu(int menuSize, String[] menuArray, int[] tagArray) {


    try {
      this.menuTexts = new String[menuSize];
      this.menuIds = new int[menuSize];
      System.arraycopy(menuArray, 0, this.menuTexts, 0, menuArray.length);
      System.arraycopy(tagArray, 0, this.menuIds, 0, tagArray.length);
      if (this.type == 3) {
        prepareIds();
        // Type 3 only keeps one page of card images.
        this.cardImages = new Image[this.pageSize];
      } else {
        this.cardImages = new Image[menuSize];
      }
      updateCount();
      refreshCards();
    } catch (RuntimeException e) {
      e.printStackTrace();
      System.out.println("Load Menu Error!");

    }
  }

  /**
   * Stops at the last item and does not wrap.
   */
  public void selectNext() { // update cursor to next item
    if (selectedIndex == -1) return;
    if (selectedIndex >= menuTexts.length - 1) {
      selectedIndex = menuTexts.length - 1;
    } else {
      selectedIndex++;
    }
    updatePage();
  }

  /**
   * Cards are reloaded only when the page actually changes. A non-paged menu does nothing here.
   */
  private void updatePage() { // switches to the page of the selected item
    int pageStart = 0;
    if (this.paged) {
      pageStart = this.pageIndex;
      this.pageIndex = this.selectedIndex / this.pageSize;
      if (pageStart != this.pageIndex) {
        refreshCards();
      }
    }
  }

  private void prepareIds() {
    for (int i = 0; i < this.menuIds.length; i++) {
    }
  }

  /**
   * Stops at the first item and does not wrap.
   */
  public void selectPrevious() { // select previous option in menu
    if (selectedIndex == -1) return;
    if (selectedIndex > 0) selectedIndex--;
    updatePage();
  }

  /**
   * A card narrower than the menu is centred. For example, width 100 and itemWidth 60 give drawX
   * = targetX + 20.
   */
  private void computePosition() { // location of menu card
    if (super.width > itemWidth) {
      drawX = super.targetX + (super.width - itemWidth) / 2;
    } else {
      drawX = super.targetX;
    }
    drawY = super.targetY + NumberUtil.abs((super.height - itemHeight) / 2);

  }

  /**
   * MIDP treats anchor 0 as TOP|LEFT. A null image is logged and skipped.
   */
  private void drawImage(Graphics graphics, Image image, int x, int y) {
    if (image == null) {
      System.out.println("Draw null Image");
      return;
    }
    graphics.drawImage(image, x, y, 0);
  }

  /**
   * An empty list draws "None". Otherwise, unpaged cards get a highlighted tile on the selected
   * one, and paged cards dim every unselected card and show arrows for earlier or later pages.
   */
  public void drawMenu(Graphics g) { // draws the menu
    int i;
    if (itemCount == 0) { 
      Draw.drawText(g, "None", 0xffffff, drawX, drawY, 0, true);
      return;
    }
    if (!this.paged) {
      for (i = 0; i < this.cardImages.length; i++) {
        if (!(this.cardImages[i] == null)) {
          int x, y;
          if (this.vertical) {
            x = drawX;
            // For example, cellSpace 4, itemHeight 20, offset 2 and i 3 give y = targetY + 4 + 60
            // + 6 = targetY + 70.
            y = this.cellSpace + super.targetY + (i * itemHeight) + (i * this.offset);
          } else {
            x = this.cellSpace + super.targetX + (i * itemWidth) + (i * this.offset);
            y = super.targetY;
          }
          drawImage(g, this.cardImages[i], x, y);
          if (this.selectedIndex == i) {
            if (this.vertical) {
              drawImage(g, ImageUtils.loadTile(this.bgFileName, 2, 1, this.itemWidth, this.itemHeight, (i * 2) + 1), x, y);
            } else {
              drawImage(g, ImageUtils.loadTile(this.bgFileName, this.itemCount, 1, this.itemWidth, this.itemHeight, this.itemCount + i), x, y);
            }
          }
        }
      }
      return;
    }
    for (i = 0; i < this.pageSize; i++) {
      int indexStart = (this.pageIndex * this.pageSize) + i;
      if (indexStart >= this.menuTexts.length) {
        break;
      } else if (!(this.cardImages[i] == null)) {
        int offsetX;
        int offsetY;
        if (this.vertical) {
          offsetX = drawX;
          offsetY = super.targetY + (i * itemHeight);
        } else {
          // Horizontal cards step by itemWidth + 3 from a 3 px start. For example, i 2 and
          // itemWidth 20 give targetX + 9 + 40 = targetX + 49.
          offsetX = super.targetX + ((i * 3) + 3) + (i * itemWidth);
          offsetY = drawY;
        }
        drawImage(g, this.cardImages[i], offsetX, offsetY);
        // The selected card is the only one left without the overlay.
        if (this.selectedIndex != indexStart) {
          this.cursor.posX = offsetX;
          this.cursor.posY = offsetY;
          this.cursor.setFillColor(0x88111111);
          this.cursor.draw(g);
        }
      }
    }
    if (this.pageIndex > 0) {
      // Both arrows sit at the vertical centre minus 6. The right arrow sits 9 px inside the right
      // edge.
      drawImage(g, this.leftArrow, getX(), getY() + (super.height / 2) - 6);
    }
    if (this.pageIndex < this.pageCount - 1) {
      drawImage(g, this.rightArrow, (getX() + super.width) - 9, getY() + (super.height / 2) - 6);
    }
  }

  public int getSelectedIndex() { // returning the index of the selected menu item
    return selectedIndex;
  }
}
