/*
 * Measures and draws rows of glyph indices from a sprite sheet. Each glyph is placed after the
 * previous glyph's width plus a fixed gap, and a row can be aligned inside a box.
 */
package com.quadalio.MJFairyLand;

import ui.Graphics;
import ui.Sprite;

public final class TextLayout {
  private int gap;
  private Sprite glyphs;
  private boolean proportional;

  private int measureGlyph(int i) {
    return glyphs.frameWidth(i);
  }

  /**
   * When proportional is false the widths are summed; otherwise the first glyph's width is used
   * for every glyph. Gaps come only between glyphs, so widths 8, 8 and 10 with gap 2 give 26 + 4 =
   * 30.
   */
  private int measureString(int ai[]) {
    int i = 0;
    if (!proportional) {
      for (int j = 0; j < ai.length; j++)
        i += measureGlyph(ai[j]);

    } else {
      i = measureGlyph(ai[0]) * ai.length;
    }
    return i += gap * (ai.length - 1);
  }

  public final int glyphHeight() {
    return glyphs.frameHeight(0);
  }

  public final void drawGlyphs(Graphics g, int ai[], int tx, int ty)
  {
    int i = 0;
    for (int j = 0; j < ai.length; j++)
    {
      glyphs.draw(g, ai[j], tx + i, ty);
      i += measureGlyph(ai[j]) + gap;
    }

  }

  /**
   * k places the row inside the i by j box at (tx, ty): left, centre or right across, and top,
   * middle or bottom down. Code 9 keeps the corner, and unknown codes draw at (-1, -1). Centring a
   * 30-wide row across a 100-wide box at tx 10 gives 10 + 50 - 15 = 45.
   */
  public final void drawAligned(Graphics g, int ai[], int tx, int ty,
      int i, int j, int k) {
    int l = measureString(ai);
    int i1 = glyphHeight();
    switch (k) {
    case 1:
    case 3:
      ty = (j / 2 + ty) - i1 / 2;
      break;

    case 2:
      tx = (i / 2 + tx) - l / 2;
      ty = (j / 2 + ty) - i1 / 2;
      break;

    case 4:
    case 6:
      tx = tx + i - l;
      ty = (j / 2 + ty) - i1 / 2;
      break;

    case 8:
    case 10:
      tx = (i / 2 + tx) - l / 2;
      break;

    case 9:
      break;

    case 12:
      tx = tx + i - l;
      break;

    case 16:
    case 18:
      tx = (i / 2 + tx) - l / 2;
      ty = ty + j - i1;
      break;

    case 17:
      ty = ty + j - i1;
      break;

    case 20:
      tx = tx + i - l;
      ty = ty + j - i1;
      break;

    default:
      ty = -1;
      tx = -1;
      break;
    }
    drawGlyphs(g, ai, tx, ty);
  }
}
