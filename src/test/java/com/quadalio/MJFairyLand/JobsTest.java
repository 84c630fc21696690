/*
 * Plays the game end to end through Device's fake surface, taps and keys, and checks each screen
 * by comparing the posted frame's pixels with sprite frames decoded from the game's own images.
 * Each test writes a saved record, starts the activity, and then waits on screens with await.
 * await polls and, once its deadline passes, saves the failing screen before it asserts. Level,
 * Settings, MainScreen and MahjongScreen keep static state between tests. Tests that change that
 * state (the seeded Random, the dealer seat, the flowers) depend on startMatch, or on the next
 * saved record, to begin a fresh match.
 */
package com.quadalio.MJFairyLand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import app.recordstore.RecordStore;
import ui.Level;

/**
 * One test a job, played through Joymaster with taps and keys; each ends with the game's own
 * quit, the back key on a menu page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobsTest {

  /**
   * Decoded images keyed by asset name, kept for as long as the class is loaded, so each PNG is
   * decoded once however many checks use it.
   */
  private static final Map<String, Bitmap> images = new HashMap<>();
  /**
   * Opaque pixels read back from getPixel carry alpha 0xFF, so the checks OR this 0xRRGGBB value
   * with 0xFF000000 before comparing.
   */
  private static final int TABLE = 0x1E7A3C;
  /**
   * The running activity's controller: quit reads isFinishing from it, and the store check reads
   * its started intents.
   */
  private ActivityController<Joymaster> game;

  /**
   * Whether the screen shows that frame of that sprite with its top-left at (x, y): each of its
   * opaque pixels, or only the one at the screen point given, where other sprites overlap it.
   */
  static boolean shows(Bitmap screen, int sprite, int frame, int x, int y, int... point) throws Exception {
    // Sprite numbers below 57 index AssetTable.imageNames and the rest index MainScreen.levelNames
    // from 0, so 58 is levelNames[1]. levelNames changes with the language, so the same number can
    // name a different image after a switch; the cache is keyed by name, which keeps the two
    // apart.
    String name = sprite < 57 ? AssetTable.imageNames[sprite] : MainScreen.levelNames[sprite - 57];
    Bitmap image = images.get(name);
    if (image == null) {
      byte[] png = RecordStore.readPngBytes(name);
      images.put(name, image = BitmapFactory.decodeByteArray(png, 0, png.length));
    }
    // A frame row is {width, height, x, y} within the image, the layout Sprite uses.
    short[] f = AssetTable.spriteFrames[sprite][frame];
    // The bounds clip the frame to the 480x320 screen. With x = -14 the loop starts at i = 14,
    // skipping the 14 columns that are off screen, and rows are clipped by y the same way.
    for (int i = Math.max(0, -x); i < f[0] && x + i < 480; i++)
      for (int j = Math.max(0, -y); j < f[1] && y + j < 320; j++) {
        // point is {screenX, screenY}; when it is given, every other pixel is skipped.
        if (point.length > 0 && (x + i != point[0] || y + j != point[1])) continue;
        int p = image.getPixel(f[2] + i, f[3] + j);
        // Only fully opaque image pixels are compared, and each must equal the screen pixel
        // exactly. Partly transparent edges blend with what lies beneath them, so they are not
        // checked.
        if (p >>> 24 == 255 && p != screen.getPixel(x + i, y + j)) return false;
      }
    return true;
  }

  /**
   * Checks against a fresh copy of the last posted frame. A check that tests several sprites at
   * one moment takes Device.screen() once and calls the Bitmap form, so all of its comparisons see
   * the same frame.
   */
  static boolean shows(int sprite, int frame, int x, int y, int... point) throws Exception {
    return shows(Device.screen(), sprite, frame, x, y, point);
  }

  interface Check {
    boolean done() throws Exception;
  }

  /**
   * The check runs before any sleep, so a condition that already holds returns at once. The
   * deadline uses wall-clock time, while the 100 ms pauses go through Level.sleep.
   */
  static void await(String what, long ms, Check check) throws Exception {
    long end = System.currentTimeMillis() + ms;
    while (!check.done()) {
      // The screen is saved before the assertion fails, so target/screens/failed.png shows what
      // was on screen when the wait ran out.
      if (System.currentTimeMillis() > end) Device.save(new File("target/screens/failed.png"));
      assertTrue("waited for " + what, System.currentTimeMillis() < end);
      Device.sleep(100);
    }
  }

  /** Writes the saved record in MainScreen.syncSettings's field order. */
  static void saveRecord(boolean music, boolean effects, int language, int wins) throws Exception {
    String name = "com.quadalio.MJFairyLand.jms";
    // The header file gets 22 zero bytes; the fields go into the .data file.
    RuntimeEnvironment.getApplication().openFileOutput(name + ".hdr", 0).write(new byte[22]);
    DataOutputStream out = new DataOutputStream(RuntimeEnvironment.getApplication().openFileOutput(name + ".data", 0));
    // After this leading true, the fields follow RecordStoreTest's order. They are musicOn, volume
    // 5, state 0 and sfxOn, then totalWins. Next come selfDrawWins, dealIns, maxDealerStreak,
    // maxPoints and coins, all 0, and finally language and dirty (false).
    out.writeBoolean(true);
    out.writeBoolean(music);
    out.writeInt(5);
    out.writeByte(0);
    out.writeBoolean(effects);
    out.writeInt(wins);
    out.writeInt(0);
    out.writeInt(0);
    out.writeInt(0);
    out.writeInt(0);
    out.writeInt(0);
    out.writeByte(language);
    out.writeBoolean(false);
    // The fields take 34 bytes (five booleans and bytes, six ints), so 266 zeros pad the record to
    // the 300 bytes that RecordStore.init is given.
    out.write(new byte[300 - out.size()]);
    out.close();
  }

  /** The game's statics live on between tests: each starts from a saved record. */
  @Before
  public void saveDefaults() throws Exception {
    // Music and effects on, language 0, no wins. A test that needs other values calls saveRecord
    // again before Device.start, overwriting these.
    saveRecord(true, true, 0, 0);
  }

  private void startToOptions() throws Exception {
    game = Device.start();
    // Frame Settings.language of sprite 54 is the options button in the current language, so this
    // wait matches whatever language the record set. Startup is slow, hence the 60 s limit.
    await("options screen", 60000, () -> shows(54, Settings.language, 375, 281));
  }

  static boolean menu() throws Exception {
    // Sprite 58, which is levelNames[1], at its menu position.
    return shows(58, 0, 11, 283);
  }

  private void startToMenu() throws Exception {
    startToOptions();
    Device.tap(420, 295);
    await("main menu", 20000, JobsTest::menu);
  }

  private void quit() throws Exception {
    // Key 4 is Android's back key. The wait needs both the activity finishing and Level back in
    // state 0.
    Device.key(4);
    await("quit", 10000, () -> game.get().isFinishing() && Level.getState() == 0);
  }

  /** The exit button of the table's bar. */
  private static void leaveTable() throws Exception {
    Device.tap(453, 20);
    await("main menu", 10000, JobsTest::menu);
  }

  private static void openOpponents() throws Exception {
    // The opponents page is recognised by sprite 63.
    Device.tap(60, 295);
    await("opponents", 20000, () -> shows(63, 0, 16, 283));
  }

  /** Taps each figure once, waiting for its animation. */
  private static void pick(int[][] roles) {
    for (int[] role : roles) {
      // With 150 ms per tap, each figure takes about 1.35 s.
      Device.tap(role[0], role[1]);
      Device.sleep(1200);
    }
  }

  /** From the main menu to the table, with a random pick of three opponents. */
  private void startMatch() throws Exception {
    openOpponents();
    // Lets the game pick three opponents; sprite 61 appears only once three are picked.
    Device.tap(56, 300);
    await("three picked", 10000, () -> shows(61, 0, 171, 289));
    Device.tap(240, 295);
    await("table", 30000, () -> onTable(Device.screen()));
  }

  /** Level's one Random, seeded so that a round is dealt and played the same way each time. */
  static void seed(long seed) throws Exception {
    // Level.random is private and static, so reflection swaps it; a null target is allowed for a
    // static field. It must run before startMatch so that the deal draws from this generator.
    Field random = Level.class.getDeclaredField("random");
    random.setAccessible(true);
    random.set(null, new Random(seed));
  }

  /** The table's green below the player's hand, where no page covers it. */
  static boolean onTable(Bitmap screen) {
    // One pixel is enough because the player's hand never covers it.
    return screen.getPixel(240, 314) == (0xFF000000 | TABLE);
  }

  /** The drawn-game page. */
  static boolean exhausted(Bitmap screen) throws Exception {
    return shows(screen, 77, 0, 46, 96);
  }

  /** The player's drawn tile stands right of the hand only while the game waits for a discard. */
  static boolean drawn(Bitmap screen) {
    // Any colour other than the table's green at (460, 280) means a tile stands there.
    return screen.getPixel(460, 280) != (0xFF000000 | TABLE);
  }

  /** The claim panel, left of its buttons. */
  static boolean offer(Bitmap screen) throws Exception {
    // Sprite 70 placed at (341, 137), compared only at (343, 200).
    return shows(screen, 70, 0, 341, 137, 343, 200);
  }

  /** The result page's title, where the continue button does not cover it. */
  static boolean result(Bitmap screen) throws Exception {
    // Sprite 77 frame 2 placed at (231, 263), compared only at (240, 265).
    return shows(screen, 77, 2, 231, 263, 240, 265);
  }

  @Test
  public void startUpShowsLogoLoadingThenOptionsWithSavedSettings() throws Exception {
    // Music off, effects off, language 1. Sprite 53's row frames are base + language, plus 6 when
    // the row is off. Music's base is 6 and effects' is 18, so the music row with music off in
    // language 1 is 6 + 1 + 6 = 13.
    saveRecord(false, false, 1, 0);
    game = Device.start();
    await("logo", 20000, () -> Device.screen().getPixel(5, 5) == 0xFFFFFFFF);
    // The logo has a white corner, and the loading screen is recognised by this colour at (20,
    // 20).
    await("loading", 30000, () -> Device.screen().getPixel(20, 20) == 0xFFC8642D);
    await("options screen", 30000, () -> shows(54, 1, 375, 281));
    assertTrue(shows(53, 1, 204, 98));
    assertTrue(shows(53, 6 + 1 + 6, 204, 153));
    assertTrue(shows(53, 18 + 1 + 6, 204, 208));
    quit();
  }

  @Test
  public void optionsAreSavedAndReadBackAfterARestart() throws Exception {
    startToOptions();
    // Each row tap toggles one setting. Effects are toggled twice, so they end on and music ends
    // off.
    Device.tap(240, 165);
    await("music off", 5000, () -> shows(53, 6 + 6, 204, 153));
    Device.tap(240, 220);
    await("effects off", 5000, () -> shows(53, 18 + 6, 204, 208));
    Device.tap(240, 220);
    await("effects on", 5000, () -> shows(53, 18, 204, 208));
    Device.tap(240, 110);
    await("language page", 5000, () -> shows(53, 32, 204, 208));
    // On the language page this tap picks language 2, as the later frames 6 + 2 + 6 and 18 + 2
    // show.
    Device.tap(240, 220);
    await("options in Simplified Chinese", 5000, () -> shows(53, 2, 204, 98));
    Device.tap(420, 295);
    await("main menu in Simplified Chinese", 30000, JobsTest::menu);
    // The menu's text images now come from the Simplified Chinese table, so sprites from 57 on
    // resolve to its names.
    assertSame(AssetTable.scTextNames, MainScreen.levelNames);
    quit();

    // No saveDefaults runs before this second start, because @Before runs once per test method.
    // The options screen therefore shows what the first run saved.
    startToOptions();
    assertFalse(MainScreen.musicOn);
    assertTrue(MainScreen.sfxOn);
    assertTrue(shows(53, 6 + 2 + 6, 204, 153));
    assertTrue(shows(53, 18 + 2, 204, 208));
    quit();
  }

  @Test
  public void mainMenuOpensRulesStatsStoreAndOptions() throws Exception {
    // Seven wins, so the stats page shows frame 7 of sprite 51.
    saveRecord(true, true, 0, 7);
    startToMenu();
    Device.tap(180, 295);
    await("rules page 1", 5000, () -> shows(80, 0, 33, 33) && shows(52, 0, 151, 260));
    // A leftward swipe turns to page 2, and the page marker (sprite 52) moves from x 151 to 164.
    Device.swipe(400, 150, 100, 150);
    await("rules page 2", 5000, () -> shows(81, 0, 33, 33) && shows(52, 0, 164, 260));
    Device.swipe(100, 150, 400, 150);
    await("rules page 1 again", 5000, () -> shows(80, 0, 33, 33));
    Device.tap(420, 300);
    await("main menu", 5000, JobsTest::menu);
    Device.tap(300, 295);
    await("stats: 7 wins", 5000, () -> shows(79, 4, 82, 216) && shows(51, 7, 405, 216));
    Device.tap(420, 300);
    await("main menu", 5000, JobsTest::menu);
    Device.tap(418, 295);
    // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity below can take
    // it.
    await("store", 5000, () -> shadowOf(game.get()).peekNextStartedActivity() != null);
    Intent store = shadowOf(game.get()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    assertEquals("market", store.getData().getScheme());
    // This tap is made on the main menu, and the options screen opens in language 0.
    Device.tap(407, 37);
    await("options", 5000, () -> shows(54, 0, 375, 281));
    quit();
  }

  @Test
  public void opponentsArePickedDroppedAndTakenToTheTable() throws Exception {
    startToMenu();
    openOpponents();
    pick(new int[][] {{46, 180}, {130, 200}, {232, 200}});
    // The first figure sits at x = -14, partly off screen. shows clips it and compares it at the
    // single point (16, 224).
    await("three picked", 10000, () -> shows(61, 0, 171, 289) && shows(11, 9, -14, 104, 16, 224)
        && shows(12, 9, 70, 122, 100, 242) && shows(13, 9, 172, 128, 202, 248));
    // Tapping a picked figure again drops it: its frame returns to 0 and the three-picked marker
    // goes away.
    Device.tap(130, 200);
    await("one dropped", 10000, () -> shows(12, 0, 70, 122, 100, 242) && !shows(61, 0, 171, 289));
    Device.tap(56, 300);
    await("random pick", 10000, () -> shows(61, 0, 171, 289));
    Device.tap(425, 300);
    await("main menu", 10000, JobsTest::menu);

    openOpponents();
    pick(new int[][] {{232, 200}, {334, 200}, {418, 180}});
    await("three picked", 10000, () -> shows(61, 0, 171, 289));
    Device.tap(240, 295);
    // Each row gives a seat's x and y and the one screen point checked for that seat.
    int[][] seats = {{360, 0, 370, 80}, {120, -1, 130, 79}, {0, 0, 10, 90}};
    await("table with roles 2, 3 and 4", 30000, () -> {
      Bitmap screen = Device.screen();
      for (int slot = 0; slot < 3; slot++) {
        int found = 0;
        for (int role = 0; role < 5; role++)
          if (shows(screen, 20 + 3 * role + slot, 0, seats[slot][0], seats[slot][1], seats[slot][2], seats[slot][3])) found |= 1 << role;
        // Every slot must show some role, and neither role 0 nor role 1 (mask 0b00011).
        if (found == 0 || (found & 0b00011) != 0) return false;
      }
      return true;
    });
    leaveTable();
    quit();
  }

  @Test
  public void aRoundIsDealtPlayedScoredAndFollowedByTheNext() throws Exception {
    startToMenu();
    // Seed 2 gives a round with at least one claim offer; the loop ends only on an end page after
    // one.
    seed(2);
    startMatch();
    boolean offered = false;
    boolean board = false;
    long end = System.currentTimeMillis() + 300000;
    while (true) {
      assertTrue("round ended", System.currentTimeMillis() < end);
      Bitmap screen = Device.screen();
      boolean won = result(screen);
      boolean draw = exhausted(screen);
      if ((won || draw) && offered) break;
      if (won) {
        // A result page is dismissed with its continue button, a drawn-game page with a tap at its
        // centre.
        Device.tap(299, 298);
      } else if (draw) {
        Device.tap(240, 150);
      } else if (offer(screen)) {
        offered = true;
        // A claim offer is accepted, and offered is set.
        Device.tap(411, 250);
      } else if (drawn(screen)) {
        if (!board) {
          // The score board is opened and closed once, on the player's first turn.
          Device.tap(343, 20);
          await("score board", 5000, () -> shows(44, 10, 56, 257));
          Device.tap(453, 20);
          await("score board closed", 5000, () -> !shows(44, 10, 56, 257));
          board = true;
        }
        Device.tap(460, 280);
        // Tapping the drawn tile discards it. The wait ends when the tile is gone or a claim panel
        // appears.
        await("discard", 5000, () -> !drawn(Device.screen()) || offer(Device.screen()));
      }
      Device.sleep(200);
    }
    if (result(Device.screen())) {
      // A win moves points between seats, so the four totals still add up to 40000. The other
      // assertion checks that seats 0 to 2 did not all stay at 10000.
      assertEquals(40000, Settings.seat0Points + Settings.seat1Points + Settings.seat2Points + Settings.seat3Points);
      assertFalse(Settings.seat0Points == 10000 && Settings.seat1Points == 10000 && Settings.seat2Points == 10000);
    }
    // End pages are dismissed until the table's green shows again.
    await("next round dealt", 30000, () -> {
      Bitmap screen = Device.screen();
      if (result(screen)) Device.tap(299, 298);
      else if (exhausted(screen)) Device.tap(240, 150);
      else return onTable(screen);
      return false;
    });
    leaveTable();
    quit();
  }

  @Test
  public void aSeatAtZeroEndsTheMatchAndTheStatsAreSaved() throws Exception {
    startToMenu();
    seed(3);
    startMatch();
    await("player's turn", 30000, () -> drawn(Device.screen()));
    // A long match: the dealer is seat 2 in the south round and the opponents are almost out.
    // The player holds seven flowers and the others two each: the player's next flower wins, a
    // self-draw that all three pay.
    Settings.dealerSeat = 2;
    Settings.roundWind = 1;
    Settings.seat1Points = Settings.seat2Points = Settings.seat3Points = 100;
    // flowers[0][seat] holds each seat's flower count.
    for (int seat = 0; seat < 4; seat++) MahjongScreen.flowers[0][seat] = 2;
    MahjongScreen.flowers[0][0] = 7;
    boolean won = false;
    long end = System.currentTimeMillis() + 300000;
    while (!menu()) {
      assertTrue("match ended", System.currentTimeMillis() < end);
      Bitmap screen = Device.screen();
      // A win is recognised by sprite 48 frame 5, at either of two heights.
      won |= shows(screen, 48, 5, 94, 32) || shows(screen, 48, 5, 94, 22);
      if (exhausted(screen)) Device.tap(240, 150);
      else if (offer(screen) || drawn(screen)) Device.tap(offer(screen) ? 411 : 460, 250);
      Device.sleep(200);
    }
    assertTrue(won);
    // Both counts were 0 in the record saveDefaults wrote.
    assertEquals(1, Settings.totalWins);
    assertEquals("won by self-draw", 1, Settings.selfDrawWins);
    startMatch();
    // A new match resets the dealer seat and the round wind to 0.
    assertEquals(0, Settings.dealerSeat);
    assertEquals(0, Settings.roundWind);
    leaveTable();
    quit();

    startToMenu();
    Device.tap(300, 295);
    // The wins count appears as the frame number, so one win is frame 1.
    await("stats: 1 win", 5000, () -> shows(51, 1, 405, 216));
    quit();
  }
}
