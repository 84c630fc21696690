/*
 * Loading progress screen that draws the shared loading backdrop with an animated sprite and
 * counts completed steps toward a fixed total.
 */
package com.quadalio.MJFairyLand;

import ui.Graphics;
import ui.Level;
import ui.ProgressScreen;

public final class ProgressBar extends ProgressScreen
{

  int frame;  
  long lastFrameTime = System.currentTimeMillis();
  String label;
  int total;
  int shownPercent;
  int done2;
  public ProgressBar(Level level, int total, String label) throws Exception
  {
    super(level, total);
    this.label = label;
    this.total = total;
    shownPercent = 0;
    done2 = 0;
    Level.textWidth(Level.getFont(), label + "100%");
  }

  public final void complete()
  {
    done2 = total;
    refresh();
  }

  /**
   * Counts one step, capped at total. shownPercent rises by at most one per call once the real
   * percentage has reached it, with a refresh each time; e.g. with total 50 each step is worth 2
   * percent, so shownPercent trails behind.
   */
  public final void update(Object o)
  {
    done2++;
    if(done2 > total)
      done2 = total;
    int percent = done2 * 100 / total;
    if(percent >= shownPercent)
    {
      shownPercent++;
      refresh();
    }
  }

  public final void draw(Graphics g)
  {
    Level.drawImage(g, MainScreen.loadingAnim, 0, 0);
    
    // Moves to the next of eight frames once more than 300 ms have passed since the last change,
    // wrapping from 7 back to 0.
    if((System.currentTimeMillis() - lastFrameTime) > 300)
    {
      frame++;
      frame = frame > 7 ? 0 : frame;
      lastFrameTime = System.currentTimeMillis();
    }
    
    MahjongScreen.sprites[10].draw(g, frame, 191, 99);
  }

}
