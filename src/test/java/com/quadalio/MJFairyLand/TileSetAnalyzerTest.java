package com.quadalio.MJFairyLand;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** chooseBestGrouping: the ready flags, the row of the tile to let go, and safe tiles. */
public class TileSetAnalyzerTest {

  /** Cells outside the player's hand; a read out of range would change every result. */
  private static final int FILL = 25;

  /** Rows 7..16: 1,2,3 run, 11,11 pair, 21,22 side by side, 14,16 gapped, 25 alone (row 11). */
  private static final int[] HAND = {22, 11, 3, 16, 25, 1, 14, 21, 11, 2};

  /**
   * Puts the tiles at the bottom of the player's column, rows first..16, so at most 17 tiles fit.
   */
  private static int choose(TileSetAnalyzer analyzer, int player, int... tiles) {
    int[][] hands = new int[17][4];
    for (int[] row : hands) java.util.Arrays.fill(row, FILL);
    // Ten tiles start at row 7, fourteen at row 3.
    int first = 17 - tiles.length;
    for (int i = 0; i < tiles.length; i++) hands[first + i][player] = tiles[i];
    int[] firstIndex = new int[4];
    // Other seats keep first index 0, so their whole column is FILL.
    firstIndex[player] = first;
    return analyzer.chooseBestGrouping(player, hands, firstIndex);
  }

  @Test
  public void readyFlagsCountTheTilesLeftOutsideTheBestGrouping() {
    int[][] cases = { // slot 1, slot 2, tiles
        {1, 0, 33, 11, 1, 15, 11, 2, 3, 11},                     // 2 left
        {1, 0, 1, 2, 3, 5, 5, 22, 22, 33},                       // 5: two pairs
        {1, 0, 1, 2, 3, 5, 5, 22, 23, 33},                       // 5: pair, side by side
        {1, 0, 1, 2, 3, 5, 5, 22, 24, 33},                       // 5: pair, gapped
        {0, 1, 1, 2, 3, 5, 5, 22, 26, 33},                       // 5: pair, singles
        {0, 1, 1, 2, 3, 13, 14, 22, 26, 33},                     // 5: no pair, side by side
        {0, 0, 1, 2, 3, 12, 15, 22, 26, 33},                     // 5: singles only
        {0, 1, 1, 2, 3, 5, 5, 15, 15, 22, 22, 33, 36},           // 8: three pairs
        {0, 1, 1, 2, 3, 5, 5, 15, 15, 22, 23, 33, 36},           // 8: two pairs, side by side
        {0, 1, 1, 2, 3, 5, 5, 15, 15, 22, 24, 33, 36},           // 8: two pairs, gapped
        {0, 1, 1, 2, 3, 5, 5, 13, 14, 22, 24, 33, 36},           // 8: pair, two partials
        {0, 0, 1, 2, 3, 5, 5, 13, 14, 22, 26, 33, 36},           // 8: pair, one partial
        {0, 1, 0, 1, 2, 3, 5, 6, 6, 6, 7, 7, 10, 12, 18, 30},    // 666 77 first, runs upward
        {1, 0, 1, 1, 1, 2, 3, 4, 11, 12, 13, 13, 13, 14, 15, 33}, // runs from the top win
    };
    for (int c = 0; c < cases.length; c++) {
      // A fresh analyzer per case, so flags from the last case cannot leak in.
      TileSetAnalyzer analyzer = new TileSetAnalyzer();
      // Cycling the seat checks that flags land in the player's own row of patternTable.
      int player = c % 4;
      // Drops the two expected slots.
      choose(analyzer, player, java.util.Arrays.copyOfRange(cases[c], 2, cases[c].length));
      assertEquals("case " + c + " slot 1", cases[c][0], analyzer.patternTable[player][1]);
      assertEquals("case " + c + " slot 2", cases[c][1], analyzer.patternTable[player][2]);
    }
  }

  @Test
  public void returnsTheRowOfTheLeastGroupedTile() {
    // Row 11 holds 25, the only tile with no neighbour.
    assertEquals(11, choose(new TileSetAnalyzer(), 2, HAND));
  }

  @Test
  public void aWaryPlayerLetsGoOfATileAReadyOpponentLetGo() {
    TileSetAnalyzer analyzer = new TileSetAnalyzer();
    analyzer.patternTable[0][3] = 1;
    analyzer.patternTable[3][1] = 1;
    analyzer.patternTable[0][1] = 1; // ready too, yet its own bucket does not count
    // Seat 3 is ready, so the tiles it let go count as safe; both are in HAND, 22 at row 7 and 16
    // at row 10.
    analyzer.addToBucket(3, 22);
    analyzer.addToBucket(3, 16);
    analyzer.addToBucket(1, 25); // seat 1 is not ready
    analyzer.addToBucket(0, 25); // the player's own
    assertEquals("16, gapped, is less grouped than 22", 10, choose(analyzer, 0, HAND));

    // Same buckets, but with slot 3 cleared the choice goes back to the lone 25.
    analyzer.patternTable[0][3] = 0;
    assertEquals("not wary", 11, choose(analyzer, 0, HAND));

    analyzer = new TileSetAnalyzer();
    analyzer.patternTable[0][3] = 1;
    analyzer.patternTable[3][1] = 1;
    // 33 is not in HAND, so the wary player falls back to the usual choice.
    analyzer.addToBucket(3, 33);
    assertEquals("no safe tile in hand", 11, choose(analyzer, 0, HAND));
  }
}
