/*
 * Turns list selections and key presses into paging of a ListBox or an exit request on a Scene.
 * Scene calls handleSelect from handleKey, and calls handleAction on each pass of its frame loop;
 * both page through the shared scrollUp and scrollDown helpers.
 */
package com.quadalio.MJFairyLand;

import ui.Level;

public final class Controller {
  /**
   * Moves back one page only when the lines are taller than the box and the view is not at the
   * top; e.g. scroll 22 with 11 visible rows goes to 11.
   */
  private void scrollUp(ListBox paged) {
    if (paged.getLines().length * paged.getLineSpacing() > paged.getHeight()
        && paged.getScroll() > 0)
      paged.setScroll(paged.getScroll() - paged.getVisibleRows());
  }

  /**
   * Pages forward only while another page starts before the last line: 20 lines at spacing 18
   * overflow a 200-high box and 11 rows show, so scroll 0 goes to 11 and then stops, since 11 + 11
   * is not below 20.
   */
  private void scrollDown(ListBox paged) {
    if (paged.getLines().length * paged.getLineSpacing() > paged.getHeight()
        && paged.getScroll() + paged.getVisibleRows() < paged.getLines().length)
      paged.setScroll(paged.getScroll() + paged.getVisibleRows());
  }

  public final int rollValue(Level level) {
    return level != null ? level.getSoftKey(" ", " ") : -1;
  }

  public final void handleSelect(int i, ListBox paged, Scene scene) {
    switch (i) {
    case 0:
      scrollUp(paged);
      break;
    case 1:
      scrollDown(paged);
      break;
    }
  }

  public final void handleAction(ListBox paged, Scene scene, int key,
      int keyCode, int roll, int otherRoll) {
    switch (key) {
    case 19:
      scrollUp(paged);
      break;
    case 20:
      scrollDown(paged);
      break;
    case 23:
      scene.requestExit();
      break;
    }
  }
}
