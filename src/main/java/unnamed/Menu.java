/*
 * Keeps a selection and a scroll offset in the inherited selectedIndex and startIndex fields.
 * Every change to the selection ends in scroll, which moves startIndex just enough to keep the
 * selection on screen and sets the inherited arrow flags. drawText then paints only the rows from
 * startIndex on. setItems resets the selection and drops any count column, so counts must be set
 * after the items.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A list panel read from one section of /ini/Menu.INI: it slides from (X, Y) to (EndX, EndY) and
 * lists MenuNumber texts with their ids, optionally with a count column. An empty list has
 * selected index -1.
 */
public class Menu extends TextPanel {
    private static final int LIGHT_COLOR = 0xffffffff;
    private static final int DIM_COLOR = 0x88888888;
    public boolean visible;
    private int itemCount;
    private String[] texts;
    private int[] ids;
    private int[] counts;

    public Menu(String section) {
        IniFile ini = new IniFile("Menu.INI");
        setup(ini.getInt(section, "EndX"), ini.getInt(section, "EndY"), ini.getInt(section, "Width"), ini.getInt(section, "Height"), DIM_COLOR, false);
        setStart(ini.getInt(section, "X"), ini.getInt(section, "Y"));
        visible = ini.getInt(section, "IsVisible") == 1;
        // The text and id lists must hold at least MenuNumber entries, since drawText,
        // appendItemTexts and getSelectedId index up to itemCount - 1.
        setItems(ini.getInt(section, "MenuNumber"), ArrayUtil.parseStringList(ini.getString(section, "MenuText")), ArrayUtil.parseIntList(ini.getString(section, "MenuID")));
    }

    public void setLightTheme(boolean light) {
        setFillColor(light ? LIGHT_COLOR : DIM_COLOR);
    }

    public void setItems(int count, String[] itemTexts, int[] itemIds) {
        itemCount = count;
        texts = itemTexts;
        ids = itemIds;
        // Clearing counts here keeps a count column from earlier items from pairing with the new
        // ones.
        counts = null;
        selectFirst();
    }

    /**
     * Sets the count column drawn right-aligned beside each item. It needs one entry per item and
     * is cleared by the next setItems.
     */
    public void appendItemIds(int[] itemCounts) {
        counts = itemCounts;
    }

    /**
     * Appends each text to the item text at the same index.
     */
    public void appendItemTexts(String[] more) {
        for (int i = 0; i < itemCount; i++) {
            texts[i] = texts[i] + more[i];
        }
    }

    public void setItemIds(int[] itemIds) {
        ids = itemIds;
    }

    public int getItemCount() {
        return itemCount;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public int getSelectedId() {
        // Returns -1 when the list is empty; otherwise it returns the id at the same index as the
        // selection.
        return selectedIndex == -1 ? -1 : ids[selectedIndex];
    }

    public void selectNext() {
        // An empty list (index -1) stays at -1, and the last item does not wrap to the first.
        if (selectedIndex != -1 && selectedIndex < itemCount - 1) {
            selectedIndex++;
        }
        scroll();
    }

    public void selectPrevious() {
        // Stops at 0 without wrapping; an empty list's -1 also stays as it is.
        if (selectedIndex > 0) {
            selectedIndex--;
        }
        scroll();
    }

    /**
     * Hides the panel, dims it and selects the first item again, for the screen's next opening.
     */
    public void reset() {
        visible = false;
        setLightTheme(false);
        selectFirst();
    }

    private void selectFirst() {
        selectedIndex = itemCount > 0 ? 0 : -1;
        startIndex = 0;
        scroll();
    }

    private int rows() {
        // Each row takes lineHeight plus 2 pixels, and 4 pixels are kept for the border. A height
        // of 64 with lineHeight 12 gives (64 - 4) / 14 = 4 rows.
        return (height - 4) / (lineHeight + 2);
    }

    /**
     * Keeps the selected item among the shown rows and the arrows in step with what is hidden.
     */
    private void scroll() {
        // A selection below the last shown row becomes the last row. With 4 rows, startIndex 0 and
        // selection 5, startIndex becomes 2 and rows 2 to 5 show.
        if (selectedIndex >= startIndex + rows()) {
            startIndex = selectedIndex - rows() + 1;
        }
        // A selection above the first shown row becomes the first row. The -1 check keeps an empty
        // list at startIndex 0.
        if (selectedIndex != -1 && selectedIndex < startIndex) {
            startIndex = selectedIndex;
        }
        upArrow = startIndex > 0;
        downArrow = startIndex + rows() < itemCount;
    }

    /**
     * Draws the shown rows, the selected one on a bar, and the counts right-aligned.
     */
    public void drawText(Graphics g) {
        // Stops at the visible row count or at the end of the list, whichever comes first.
        for (int i = 0; i < rows() && startIndex + i < itemCount; i++) {
            // Rows start 2 pixels below textY and step by lineHeight + 2, the same pitch rows()
            // divides by.
            int y = textY + 2 + (lineHeight + 2) * i;
            if (startIndex + i == selectedIndex) {
                g.setColor(0x3366ff);
                g.fillRect(posX + 2, y, width - 4, lineHeight);
            }
            g.setColor(0);
            g.drawString(texts[startIndex + i], textX, y, Graphics.TOP | Graphics.LEFT);
            if (counts != null) {
                // counts is indexed like texts, so it needs an entry for every item.
                g.drawString(String.valueOf(counts[startIndex + i]), posX + width - 5, y, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }
}
