/*
 * Checks, under Robolectric, how each loaded clip's busy value changes as clips are played,
 * released and stopped. Before each test the media device is set up and the record store is given
 * the application's assets, so clips load from them. After each test every clip is stopped, so
 * nothing still playing carries into the next test.
 */
package ui;

import static org.junit.Assert.assertEquals;

import app.recordstore.RecordStore;
import com.quadalio.MJFairyLand.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Clips stop and play again. */
@RunWith(RobolectricTestRunner.class)
public class DisplayTest {

  @Before
  public void media() {
    Device.media();
    // Clips are read through RecordStore.assets, so it is set before any load.
    RecordStore.assets = RuntimeEnvironment.getApplication().getAssets();
  }

  @After
  public void quiet() {
    Display.stopAll();
  }

  @Test
  public void releaseStopsTheCurrentClipWhichPlaysAgainWhenAsked() {
    Display first = Display.load("act_chow1.mp3");
    Display last = Display.load("act_pong1.mp3");
    first.play(1);
    last.play(0);
    assertEquals(1, first.busy);
    assertEquals(1, last.busy);

    // Only the clip played most recently counts as current: last drops to 0 while first stays 1.
    Display.release();
    assertEquals(1, first.busy);
    assertEquals(0, last.busy);

    last.play(1);
    assertEquals(1, last.busy);
  }

  @Test
  public void stopAllStopsEveryPlayingClip() {
    Display first = Display.load("act_chow1.mp3");
    Display last = Display.load("act_pong1.mp3");
    first.play(0);
    last.play(1);
    Display.stopAll();
    assertEquals(0, first.busy);
    assertEquals(0, last.busy);
  }

  @Test
  public void aMissingClipStaysSilentAndLeavesTheCurrentOne() {
    Display current = Display.load("act_chow1.mp3");
    Display missing = Display.load("no_such_clip.mp3");
    current.play(1);
    // The missing clip fails to play and stays at 0, so current remains the current clip.
    missing.play(1);
    assertEquals(0, missing.busy);
    // Release still stops current, which shows the failed play did not take its place.
    Display.release();
    assertEquals(0, current.busy);
  }
}
