/*
 * Draws the visible slice of a ListBox's lines. drawTextBlock adds the box position to the start
 * and calls drawLine for each visible row, placing row n at n times the line spacing below the
 * top. drawLine shifts x by the getCols alignment, then draws plain text when getRows is 0,
 * outlined text when it is 1, and nothing for any other value.
 */
package com.quadalio.MJFairyLand;

import ui.Graphics;
import ui.Level;

public final class TextPainter {

   private void drawLine(Graphics graphics, String text, ListBox box, int x, int y) {
        // 1 = left, 2 = centred, 4 = right aligned
        switch(box.getCols()) {
        case 1:
            break;
        case 2:
            x += (box.getWidth() - Level.textWidth(Level.getFont(), text)) / 2;
            break;
        case 4:
            x += box.getWidth() - Level.textWidth(Level.getFont(), text);
        }

        switch(box.getRows()) {
        case 0:
            Level.setColor(graphics, box.getTextColor());
            Level.drawText(graphics, text, x, y);
            return;
        case 1:
            Level.drawOutlinedText(graphics, text, x, y, box.getBackColor(), box.getTextColor());
        default:
        }
   }

   public final void drawTextBlock(Graphics graphics, ListBox box, int item, int x, int y, int width, int height) {
      int left = x + box.getPosX();
      int top = y + box.getPosY();
      String[] lines = box.getLines();

      for(int row = 0; row < box.getVisibleRows(); ++row) {
         if(box.getScroll() + row < lines.length) {
            this.drawLine(graphics, lines[box.getScroll() + row], box, left, top + row * box.getLineSpacing());
         }
      }

      Level.setColor(graphics, box.getTextColor());
   }
}
