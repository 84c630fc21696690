package com.quadalio.MJFairyLand;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import ui.Level;

/**
 * The start: Robolectric is the host that creates Joymaster, and this class does the device's
 * part, a 480x320 drawing surface, media that plays, and the user's taps and keys.
 * mvn -q test -Dtest=Device -Dtaps="375,290 130,300" writes target/screens/00.png, 01.png, ...
 * A step is "x,y" (a tap), "x,y>x,y" (a swipe), "key:N" or "wait:ms"; -Dstart and -Dpause set
 * the waits in ms before the first screen and after each step.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {

  /** A SurfaceView whose holder draws into a bitmap, shown once the frame is posted. */
  @Implements(SurfaceView.class)
  public static class Surface extends ShadowSurfaceView {
    /**
     * Drawing goes to frame, and shown changes only on a post, so screen() never sees a half-drawn
     * frame.
     */
    final Bitmap frame = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
    final Bitmap shown = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
    final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
      @Override
      public Canvas lockCanvas() {
        return new Canvas(frame);
      }

      @Override
      public void unlockCanvasAndPost(Canvas canvas) {
        // Locked against screen(), which copies shown from the test thread.
        synchronized (shown) {
          new Canvas(shown).drawBitmap(frame, 0, 0, null);
        }
      }
    };

    @Implementation
    protected SurfaceHolder getHolder() {
      return holder;
    }
  }

  /** Robolectric's MediaPlayer plays any clip, for half a second. */
  public static void media() {
    // Every data source gets a 500 ms clip with no prepare delay.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
  }

  /** Creates Joymaster as Android does, then hands its GameCanvas the surface. */
  static ActivityController<Joymaster> start() {
    media();
    ActivityController<Joymaster> controller = Robolectric.buildActivity(Joymaster.class).setup();
    // Level.canvas is set once setup has created the activity.
    Surface surface = Shadow.extract(Level.canvas);
    // The holder's callbacks are called by hand, created before changed, at the 480x320 size of
    // the bitmaps.
    for (SurfaceHolder.Callback callback : surface.holder.getCallbacks()) {
      callback.surfaceCreated(surface.holder);
      callback.surfaceChanged(surface.holder, PixelFormat.RGBA_8888, 480, 320);
    }
    return controller;
  }

  static void sleep(long ms) {
    Level.sleep(ms);
  }

  static void touch(int action, int x, int y) {
    long now = SystemClock.uptimeMillis();
    // Down time and event time are both now; the last argument is meta state 0.
    Level.canvas.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
  }

  /** The game loop reads input once a 100 ms frame, so the finger stays down 150 ms. */
  static void tap(int x, int y) {
    touch(MotionEvent.ACTION_DOWN, x, y);
    sleep(150);
    touch(MotionEvent.ACTION_UP, x, y);
  }

  /** Level measures a swipe from the down to the last move position. */
  static void swipe(int x1, int y1, int x2, int y2) {
    touch(MotionEvent.ACTION_DOWN, x1, y1);
    sleep(150);
    // One move at the end point is enough, since only the down and last move positions count.
    touch(MotionEvent.ACTION_MOVE, x2, y2);
    sleep(150);
    touch(MotionEvent.ACTION_UP, x2, y2);
  }

  static void key(int code) {
    Level.canvas.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    Level.canvas.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
  }

  /** A copy of the last posted frame. */
  static Bitmap screen() {
    Surface surface = Shadow.extract(Level.canvas);
    synchronized (surface.shown) {
      // A copy, so later posts do not change a screen under test.
      return surface.shown.copy(Bitmap.Config.ARGB_8888, false);
    }
  }

  static void save(File file) throws Exception {
    // target/screens is created on the first save.
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      screen().compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }

  @Test
  public void run() throws Exception {
    start();
    // The default of 16 s gives the logo and loading screens time to pass before 00.png.
    sleep(Long.getLong("start", 16000));
    File dir = new File("target/screens");
    save(new File(dir, "00.png"));
    int n = 0;
    // A missing or blank taps property still saves 00.png. The split then gives one empty step,
    // which is skipped.
    for (String step : System.getProperty("taps", "").trim().split("\\s+")) {
      if (step.isEmpty()) continue;
      if (step.startsWith("key:")) {
        key(Integer.parseInt(step.substring(4)));
      } else if (step.startsWith("wait:")) {
        sleep(Long.parseLong(step.substring(5)));
      } else {
        // Splitting on ',' and '>' gives 4 parts for a swipe. Any other count is taken as a tap on
        // the first two.
        String[] p = step.split("[,>]");
        if (p.length == 4) {
          swipe(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]));
        } else {
          tap(Integer.parseInt(p[0]), Integer.parseInt(p[1]));
        }
      }
      sleep(Long.getLong("pause", 1500));
      // Screens are numbered after each step as 01.png, 02.png and so on; past 99 the names grow
      // to three digits.
      save(new File(dir, String.format("%02d.png", ++n)));
    }
  }
}
