/*
 * Checks, under Robolectric with native graphics so pixels are really drawn, that drawing a sprite
 * frame copies exactly that frame's region of the image to the given point and leaves every other
 * pixel of the canvas as it was.
 */
package ui;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import app.recordstore.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Sprite cuts frames {width, height, x, y} out of its image. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpriteTest {

  @Test
  public void drawingAFramePutsItsRegionOfTheImageAtThePoint() throws Exception {
    RecordStore.assets = RuntimeEnvironment.getApplication().getAssets();
    // Frame 1 is 50 wide and 24 high, cut from x 30, y 12 of the image.
    Sprite sprite = Sprite.load("j_loading", new short[][] {{186, 36, 0, 0}, {50, 24, 30, 12}}, null);
    byte[] png = RecordStore.readPngBytes("j_loading.png");
    Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
    Bitmap screen = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
    Graphics grx = new Graphics();
    grx.setCanvas(new Canvas(screen));

    // Frame 1 placed at (5, 7) covers screen x 5..54 and y 7..30.
    sprite.draw(grx, 1, 5, 7);

    for (int y = 0; y < 40; y++) {
      for (int x = 0; x < 60; x++) {
        boolean inside = x >= 5 && x < 55 && y >= 7 && y < 31;
        // For example, screen pixel (5, 7) must match image pixel (30, 12); outside the frame the
        // fresh bitmap's value 0 must remain.
        int expected = inside ? image.getPixel(30 + x - 5, 12 + y - 7) : 0;
        assertEquals("pixel " + x + "," + y, expected, screen.getPixel(x, y));
      }
    }
  }
}
