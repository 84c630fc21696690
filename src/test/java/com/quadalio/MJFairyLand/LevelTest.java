/*
 * Tests Level's touch handling through Probe, a subclass that can reach Level's protected statics.
 * Hit rectangles, the active layer, the swipe direction and the touch flags are all static, so
 * @After resets them, and no test sees another's state. The shuffle and wrapping tests use Level's
 * public statics directly.
 */
package com.quadalio.MJFairyLand;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ui.Level;

/** Level's touch rules (hit rectangles, swipes), its shuffle and its text wrapping. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LevelTest {

  /** Reaches Level's protected touch state. */
  static class Probe extends Level {
    int hit(int layer, int x, int y) {
      // The layer is set before the lookup because findHitIndex only matches rows tagged with
      // activeLayer.
      activeLayer = layer;
      return findHitIndex(x, y);
    }

    /** As GameCanvas reports them: down is a drag, move a press, then up. */
    int swipe(int x0, int y0, int x1, int y1) {
      // The calls come in GameCanvas's order; the swipe is measured from the drag point to the
      // release point.
      onDrag(x0, y0);
      onPress(x1, y1);
      onRelease(x1, y1);
      return swipeDirection;
    }

    static void setRects(int[][] rects) {
      hitRects = rects;
    }

    static void clear() {
      hitRects = null;
      activeLayer = 0;
      swipeDirection = 0;
      hitIndex = -1;
      // These are the resting values clear restores, with hitIndex -1.
      pressed = dragged = released = false;
    }
  }

  private final Probe probe = new Probe();

  @After
  public void clear() {
    Probe.clear();
  }

  @Test
  public void findHitIndexMatchesInsideRowsOfTheActiveLayerOnly() {
    Probe.setRects(null);
    // 999 means no match, including when there are no rows at all.
    assertEquals("no rows", 999, probe.hit(0, 15, 15));
    // A row is {x, y, width, height, layer}. Both rows cover 10..30 on each axis, and only
    // strictly inside points hit them: 15 hits, while 10 and 30 miss.
    Probe.setRects(new int[][] {{10, 10, 20, 20, 1}, {10, 10, 20, 20, 0}});
    assertEquals(1, probe.hit(0, 15, 15));
    assertEquals(0, probe.hit(1, 15, 15));
    assertEquals("other layer", 999, probe.hit(2, 15, 15));
    assertEquals("left edge", 999, probe.hit(0, 10, 15));
    assertEquals("right edge", 999, probe.hit(0, 30, 15));
    assertEquals("top edge", 999, probe.hit(0, 15, 10));
    assertEquals("bottom edge", 999, probe.hit(0, 15, 30));
  }

  @Test
  public void swipeTakesTheLongerAxisAndTiesGoVertical() {
    // dx 40 and dy -10, so horizontal wins: 4 is right, 3 left, 2 down and 1 up.
    assertEquals("right", 4, probe.swipe(100, 100, 140, 90));
    assertEquals("left", 3, probe.swipe(100, 100, 60, 110));
    assertEquals("down", 2, probe.swipe(100, 100, 110, 140));
    assertEquals("up", 1, probe.swipe(100, 100, 90, 60));
    // |dx| equals |dy| here, and vertical is chosen.
    assertEquals("tie", 2, probe.swipe(100, 100, 120, 120));
    assertEquals("no move", 1, probe.swipe(100, 100, 100, 100));
  }

  @Test
  public void shuffleLeavesASingleValueAlone() {
    int[] one = {7};
    Level.shuffle(one);
    assertArrayEquals(new int[] {7}, one);
  }

  @Test
  public void wrapTextBreaksAtStarsAndAtTheWidth() {
    assertArrayEquals(new String[] {"Ready", "Go"}, Level.wrapText("Ready*Go", 1000));
    // one space short of "aaa bbb ccc"
    int width = Level.textWidth(Level.getFont(), "aaa bbb") + Level.textWidth(Level.getFont(), "ccc");
    // "ccc" does not fit after "aaa bbb ", so it starts the second line, and the first line keeps
    // its trailing space.
    assertArrayEquals(new String[] {"aaa bbb ", "ccc ddd"}, Level.wrapText("aaa bbb ccc ddd", width));
    width = Level.textWidth(Level.getFont(), "well-kn");
    // The width fits "well-" but not "well-known", so the break falls after the hyphen.
    assertArrayEquals(new String[] {"well-", "known"}, Level.wrapText("well-known", width));
  }
}
