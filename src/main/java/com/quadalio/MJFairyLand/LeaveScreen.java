/*
 * Builds a menu screen whose title and text alignment depend on a mode number, then runs a key
 * loop until an exit key arrives. The constructor wraps a ListBox in a Scene drawn by a
 * TextPainter. paint delegates to that Scene, and to the info panel with the current page when one
 * is set. nextLevel sets a soft-key label, starts the menu with beginEnter, then steps it each
 * frame and passes two keys on to it.
 */
package com.quadalio.MJFairyLand;

import ui.Graphics;
import ui.Level;

public final class LeaveScreen extends Level {
   private LayerRenderer infoPanel;
   private int selection;
   private int exitKey;
   final int titleY;
   private int mode;
   private Scene menu;
   private int menuType;

   public LeaveScreen(int mode) {
      this.titleY = MainScreen.lineHeight;
      this.mode = mode;
      String title = "";
      // menuType goes to setCols, which TextPainter reads as alignment: mode 2 uses 2 (centred),
      // modes 6 and 7 use 1 (no offset), and any other mode keeps 0, which matches no case and
      // also adds no offset.
      switch(this.mode) {
      case 2:
         title = MainScreen.sfxNames[0];
         this.menuType = 2;
         break;
      case 6:
         this.menuType = 1;
         break;
      case 7:
         this.menuType = 1;
         break;
      default:
         break;
      }

      ListBox listBox = ListBox.create(title, null, 0, 0, 168, 180);
      listBox.setColors(16777215, 0);
      listBox.setCols(this.menuType);
      this.menu = Scene.create(null, listBox, new TextPainter(), new Controller(), MainScreen.cursorX + 12 + 24, MainScreen.cursorY + 30, 168, 180);
   }

   @Override
   protected final void paint(Graphics graphics) {
      this.menu.paint(graphics);
      if(this.infoPanel != null) {
         // The page is a whole-number division, e.g. scroll 10 with 5 visible rows gives page 2.
         int page = ((ListBox)this.menu.getList()).getScroll() / ((ListBox)this.menu.getList()).getVisibleRows();
         this.infoPanel.render(graphics, page, MainScreen.cursorX + 240 - 30, MainScreen.cursorY + 30);
      }

   }

   public final void drawFooter(Graphics graphics, int x, int y) {
      setColor(graphics, 5944);
      graphics.fillRect(x, y, 6, 180);
   }

   @Override
   protected final Level nextLevel() throws Exception {
      if(this.mode == 2) {
         this.selection = this.getSoftKey(" ", "\u96e2\u958b");
      } else {
         this.selection = this.getSoftKey(" ", "\u8fd4\u56de");
      }

      // The exit key is 4 when getSoftKey returned 82, and 82 otherwise.
      this.exitKey = this.selection == 82?4:82;
      this.menu.beginEnter();

      while(true) {
         this.runFrame(100L);
         this.menu.step();
         // Key 23 always ends the loop as well, whatever the exit key is.
         if(this.lastKey == this.exitKey || this.lastKey == 23) {
            break;
         }

         switch(this.lastKey) {
         case 19:
            this.menu.handleKey(0);
            break;
         case 20:
            this.menu.handleKey(1);
            break;
         default:
            break;
         }

         this.clearTarget();
      }

      return null;
   }
}
