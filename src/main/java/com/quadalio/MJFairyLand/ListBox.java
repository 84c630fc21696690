/*
 * Holds wrapped text lines with a pixel box, colors and a paged scroll offset, for other classes
 * to display. The height and the font-derived line spacing decide how many rows fit, and
 * Controller moves scroll one page at a time.
 */
package com.quadalio.MJFairyLand;

import ui.Level;

public final class ListBox {
  /**
   * Set once in the static block from the framework's font height.
   */
  public static final int lineHeight;
  protected String lines[] = null;
  protected int updates = 0;
  protected int cols = 1;
  protected int rows = 1;
  protected int backColor = 0x454545;
  protected int textColor = 0xffffff;
  protected int posX = 0;
  protected int posY = 0;
  protected int width = 0;
  protected int height = 0;
  protected int scroll = 0;
  protected int visibleRows = 0;
  protected int pad = 0;
  /**
   * Taken when the object is built, while pad is still 0.
   */
  protected int lineSpacing = lineHeight + pad;
  protected Marker listener = null;

  static {
    // The results of these two measurements are discarded; only the font height below is kept.
    Level.textWidth(Level.getFont(), "\u5b57");
    Level.getFont().charWidth('W');
    lineHeight = Level.fontHeight(true);
  }

  protected ListBox() {
  }

  /**
   * Size is set before text because setText wraps at the current width; in the other order the
   * text would wrap at width 0.
   */
  public static final ListBox create(String s, Marker listener1, int i, int j, int k, int l)
  {
    ListBox listbox = new ListBox();
    listbox.setPosition(i, j);
    listbox.setSize(k, l);
    listbox.setText(s);
    listbox.setListener(listener1);
    return listbox;
  }

  public final void update() {
    updates++;
  }

  public final void setCols(int i) {
    cols = i;
  }

  public final void setPosition(int i, int j) {
    posX = i;
    posY = j;
  }

  public final void setListener(Marker listener1) {
    listener = listener1;
  }

  public final void setText(String s) {
    // A null text is wrapped as a single space.
    String s1 = s == null ? " " : s;
    lines = Level.wrapText(s1, width);
    // New text always starts again at the top.
    reset();
  }

  public final void reset() {
    scroll = 0;
  }

  public final void setScroll(int i) {
    scroll = i;
  }

  public final void setSize(int i, int j) {
    width = i;
    height = j;
    // Counts the whole rows that fit: height 200 at spacing 18 gives 11.
    visibleRows = height / lineSpacing;
  }

  public final ListBox getSelf() {
    return this;
  }

  public final void setColors(int i, int j) {
    textColor = i;
    backColor = j;
  }

  public final String[] getLines() {
    return lines;
  }

  public final int getPosX() {
    return posX;
  }

  public final int getPosY() {
    return posY;
  }

  public final int getWidth() {
    return width;
  }

  public final int getHeight() {
    return height;
  }

  public final int getCols() {
    return cols;
  }

  public final int getRows() {
    return rows;
  }

  public final int getBackColor() {
    return backColor;
  }

  public final int getTextColor() {
    return textColor;
  }

  public final int getScroll() {
    return scroll;
  }

  public final int getVisibleRows() {
    return visibleRows;
  }

  public final int getLineSpacing() {
    return lineSpacing;
  }
}
