/*
 * Builds MahjongScreen directly and sets its private fields by reflection, then runs the private
 * runAiTurn once and reads the outcome fields back. The statics these tests touch (playerFlags,
 * flowers, sfxOn) outlive a test, so each is reset in a finally block, even when the turn throws.
 */
package com.quadalio.MJFairyLand;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An AI turn on hands set up for it: the claims on its discard and the flower wins. */
@RunWith(RobolectricTestRunner.class)
public class MahjongScreenTest {

  private final MahjongScreen screen;

  public MahjongScreenTest() throws Exception {
    screen = new MahjongScreen();
  }

  /**
   * Sets the field when value is non-null and returns its current value, so passing null only
   * reads it.
   */
  private Object field(String name, Object value) throws Exception {
    Field field = MahjongScreen.class.getDeclaredField(name);
    field.setAccessible(true);
    if (value != null) field.set(screen, value);
    return field.get(screen);
  }

  private void call(String name) throws Exception {
    Method method = MahjongScreen.class.getDeclaredMethod(name);
    method.setAccessible(true);
    method.invoke(screen);
  }

  @Test
  public void aKongClaimIsNotTakenOverByTheNextSeatsChow() throws Exception {
    int[] loose = {10, 12, 14, 16, 18, 20, 22, 24, 26, 30, 31, 32, 33, 34, 35, 36};
    // hands is indexed [slot][seat], with 17 slots; every seat gets the same 16 loose tiles.
    int[][] hands = new int[17][4];
    for (int seat = 0; seat < 4; seat++)
      for (int i = 0; i < 16; i++) hands[i][seat] = loose[i];
    // seat 1 is ready and lets go of the 5 it drew; seat 2, next in turn, holds 3 and 4; seat 3
    // holds three 5s
    hands[16][1] = 5;
    hands[0][2] = 3;
    hands[1][2] = 4;
    hands[0][3] = hands[1][3] = hands[2][3] = 5;
    field("hands", hands);
    field("currentSeat", 1);
    field("tileDrawn", 1);
    field("wallLeft", 40);
    // Sound effects are off while the turn runs.
    MainScreen.sfxOn = false;
    // The flag marks seat 1 as ready, as the setup comment says.
    MahjongScreen.playerFlags[1][1] = 1;
    try {
      call("runAiTurn");
    } finally {
      MahjongScreen.playerFlags[1][1] = 0;
      MainScreen.sfxOn = true;
    }
    // Seat 3's kong claim is kept even though seat 2, next in turn, could chow.
    assertEquals("kong", 2, field("pendingAction", null));
    assertEquals(3, field("pendingSeat", null));
  }

  @Test
  public void sevenFlowersWinFromTheSeatThatDrawsTheEighth() throws Exception {
    // Only the first two wall entries are set.
    int[] wall = new int[145];
    wall[0] = 1;
    wall[1] = 40;
    field("wall", wall);
    field("wallLeft", 40);
    field("currentSeat", 1);
    // The finally block also clears seat 1's count, since the draw can change it.
    MahjongScreen.flowers[0][3] = 7;
    try {
      call("runAiTurn");
    } finally {
      MahjongScreen.flowers[0][1] = MahjongScreen.flowers[0][3] = 0;
    }
    assertEquals("winner", 3, field("winnerSeat", null));
    // claimFrom names the seat that drew, which pays the win.
    assertEquals("payer", 1, field("claimFrom", null));
  }
}
