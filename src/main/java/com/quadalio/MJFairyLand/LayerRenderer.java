/*
 * Draws the footer of its LeaveScreen layer at the given position, if one is set.
 */
package com.quadalio.MJFairyLand;

import ui.Graphics;

public final class LayerRenderer {
  private LeaveScreen layer;

  public final void render(Graphics g, int ai, int ax, int ty) {
    if (layer != null)
      layer.drawFooter(g, ax, ty);
  }


}
