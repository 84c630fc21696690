/*
 * Groups one player's tiles into melds and returns a row of the shared hands table.
 * chooseBestGrouping reads the player's column from firstIndex[player] to row 16 and sorts it. It
 * scores four orders of markTriplets combined with markSequences or markReverseSequences by
 * summing the flags they write, and keeps the best order. markPairs and markRuns then flag partial
 * groups, a pattern is recorded in patternTable, and the method returns the row of the least
 * grouped tile. Every mark method writes only where a flag is still 0, so whichever runs first
 * claims shared tiles.
 */
package com.quadalio.MJFairyLand;

public final class TileSetAnalyzer {
   /**
    * One row per player with six ints. Column 0 starts as the row number, chooseBestGrouping sets
    * columns 1 and 2 and reads column 3, clearFlag resets column 1, and copyFrom overwrites all
    * six.
    */
   public int[][] patternTable = new int[][]{{0, 0, 0, 0, 0, 0}, {1, 0, 0, 0, 0, 0}, {2, 0, 0, 0, 0, 0}, {3, 0, 0, 0, 0, 0}};
   /**
    * Per-player tile lists of up to 25 entries, appended by addToBucket; only the first
    * layoutSlots[player] entries are read.
    */
   public int[][] matchBuffer = new int[4][25];
   /**
    * Number of used matchBuffer entries per player, which is also the next write index.
    */
   public int[] layoutSlots;

   public TileSetAnalyzer() {
      this.layoutSlots = new int[]{0, 0, 0, 0};
   }

   // Flags equal tiles: triplets of tiles 30 and above (6), other triplets (5), pairs (3).
   private int[] markTriplets(int[] tiles, int[] flags) {
      // Tiles must be sorted so that equal values sit side by side. The length - 3 and length - 2
      // guards keep i + 2 and i + 1 in range. Example: {5, 5, 5, 8, 8, 31, 31, 31} gives flags {5,
      // 5, 5, 3, 3, 6, 6, 6}.
      for(int i = 0; i < tiles.length; ++i) {
         if(i <= tiles.length - 3 && flags[i] == 0 && flags[i + 1] == 0 && flags[i + 2] == 0 && tiles[i] == tiles[i + 1] && tiles[i] == tiles[i + 2] && tiles[i] >= 30) {
            flags[i] = 6;
            flags[i + 1] = 6;
            flags[i + 2] = 6;
         } else if(i <= tiles.length - 3 && flags[i] == 0 && flags[i + 1] == 0 && flags[i + 2] == 0 && tiles[i] == tiles[i + 1] && tiles[i] == tiles[i + 2]) {
            flags[i] = 5;
            flags[i + 1] = 5;
            flags[i + 2] = 5;
         } else if(i <= tiles.length - 2 && flags[i] == 0 && flags[i + 1] == 0 && tiles[i] == tiles[i + 1]) {
            flags[i] = 3;
            flags[i + 1] = 3;
         }
      }

      return flags;
   }

   // Flags ascending runs of three consecutive values (4), scanning forward.
   private int[] markSequences(int[] tiles, int[] flags) {
      // Each unflagged tile below 30 needs a value + 1 and a value + 2 at or after i. In the
      // sorted array a value's copies are contiguous from its first index, so the loops below take
      // the first unflagged copy of each. If markTriplets already flagged both 4s, a 3 finds no
      // free 4 and stays 0.
      for(int i = 0; i < tiles.length - 2; ++i) {
         if(flags[i] == 0 && tiles[i] < 30) {
            int nextCount = this.countValue(tiles, tiles[i] + 1, i, tiles.length - 2);
            int thirdCount = this.countValue(tiles, tiles[i] + 2, i, tiles.length - 1);
            if(nextCount >= 1 && thirdCount >= 1) {
               int nextStart = this.indexOfValue(tiles, tiles[i] + 1, i, tiles.length - 2);
               int thirdStart = this.indexOfValue(tiles, tiles[i] + 2, i, tiles.length - 1);
               boolean nextFree = false;

               int next;
               for(next = nextStart; next < nextStart + nextCount; ++next) {
                  if(flags[next] == 0) {
                     nextFree = true;
                     break;
                  }
               }

               boolean thirdFree = false;

               int third;
               for(third = thirdStart; third < thirdStart + thirdCount; ++third) {
                  if(flags[third] == 0) {
                     thirdFree = true;
                     break;
                  }
               }

               // next and third are valid indices only when the matching flag is true; otherwise
               // the loops have run past the copies.
               if(nextFree && thirdFree) {
                  flags[i] = 4;
                  flags[next] = 4;
                  flags[third] = 4;
               }
            }
         }
      }

      return flags;
   }

   // Flags runs of three consecutive values (4), scanning backward.
   private int[] markReverseSequences(int[] tiles, int[] flags) {
      // Mirrors markSequences from the high end: value - 1 is sought in indices i - 1 down to 1
      // and value - 2 in i - 2 down to 0, taking the last unflagged copy. For {2, 3, 4, 5} it
      // claims 3, 4 and 5 and leaves 2, whereas markSequences claims 2, 3 and 4 and leaves 5.
      for(int i = tiles.length - 1; i > 1; --i) {
         if(flags[i] == 0 && tiles[i] < 30) {
            int prevCount = this.countValueBackward(tiles, tiles[i] - 1, i - 1, 1);
            int firstCount = this.countValueBackward(tiles, tiles[i] - 2, i - 2, 0);
            if(prevCount >= 1 && firstCount >= 1) {
               int prevStart = this.lastIndexOfValue(tiles, tiles[i] - 1, i - 1, 1);
               int firstStart = this.lastIndexOfValue(tiles, tiles[i] - 2, i - 2, 0);
               boolean prevFree = false;

               int prev;
               for(prev = prevStart; prev > prevStart - prevCount; --prev) {
                  if(flags[prev] == 0) {
                     prevFree = true;
                     break;
                  }
               }

               boolean firstFree = false;

               int first;
               for(first = firstStart; first > firstStart - firstCount; --first) {
                  if(flags[first] == 0) {
                     firstFree = true;
                     break;
                  }
               }

               if(prevFree && firstFree) {
                  flags[i] = 4;
                  flags[prev] = 4;
                  flags[first] = 4;
               }
            }
         }
      }

      return flags;
   }

   // Orders tiles by descending flag, moving both arrays together; returns the tiles.
   private int[] sortByFlags(int[] tiles, int[] flags) {
      // For each position from the end toward the front, any later entry with a larger flag is
      // swapped in, and both arrays move together. The last position ends holding a lowest flag,
      // which is what chooseBestGrouping reads. The returned array is the tiles array itself.
      for(int i = tiles.length - 2; i >= 0; --i) {
         for(int j = tiles.length - 1; j >= i + 1; --j) {
            if(flags[i] < flags[j]) {
               int flag = flags[i];
               flags[i] = flags[j];
               flags[j] = flag;
               int tile = tiles[i];
               tiles[i] = tiles[j];
               tiles[j] = tile;
            }
         }
      }

      return tiles;
   }

   // Tries four grouping orders on the player's tiles, keeps the one with the highest
   // flag sum and returns the row of the least grouped tile.
   public final int chooseBestGrouping(int player, int[][] hands, int[] firstIndex) {
      // count is the number of rows from firstIndex[player] to 16 inclusive, so firstIndex 0 gives
      // 17 tiles and firstIndex 3 gives 14. hands is indexed by row first and player second.
      int count = 17 - firstIndex[player];
      int[] flags = new int[count];
      int[] tiles = new int[count];
      int[] altFlags = new int[count];
      int[] work = new int[count];
      int[] original = new int[count];

      for(int row = firstIndex[player]; row <= 16; ++row) {
         tiles[row - firstIndex[player]] = hands[row][player];
      }

      // sortArrayRange sorts tiles in place and returns it, so sorted and tiles are the same
      // array; work and original are separate copies.
      int[] sorted = this.sortArrayRange(tiles, 0, count - 1);

      for(int row = firstIndex[player]; row <= 16; ++row) {
         work[row - firstIndex[player]] = sorted[row - firstIndex[player]];
      }

      for(int row = firstIndex[player]; row <= 16; ++row) {
         original[row - firstIndex[player]] = sorted[row - firstIndex[player]];
      }

      // Strategy 0, sequences before triplets, writes straight into flags, which are kept if no
      // later order scores strictly higher.
      this.markSequences(sorted, flags);
      this.markTriplets(sorted, flags);

      int bestScore = 0;
      for(int k = 0; k < count; ++k) {
         bestScore += flags[k];
      }

      this.markTriplets(work, altFlags);
      this.markSequences(work, altFlags);

      int score = 0;
      for(int k = 0; k < count; ++k) {
         score += altFlags[k];
      }

      byte strategy;
      // Each later strategy must beat the score, so ties keep the earlier one. For {1, 2, 3, 3,
      // 3}, sequences first gives 4, 4, 4 plus a pair 3, 3 for a sum of 18. Triplets first gives
      // three 5s and leaves 1 and 2 unflagged for 15, so strategy 0 stays.
      if(score > bestScore) {
         bestScore = score;
         strategy = 1;
      } else {
         strategy = 0;
      }

      int[] reverseFlags = new int[count];

      for(int row = firstIndex[player]; row <= 16; ++row) {
         work[row - firstIndex[player]] = original[row - firstIndex[player]];
      }

      this.markReverseSequences(work, reverseFlags);
      this.markTriplets(work, reverseFlags);

      score = 0;
      for(int k = 0; k < count; ++k) {
         score += reverseFlags[k];
      }

      if(score > bestScore) {
         bestScore = score;
         strategy = 2;
      }

      score = 0;
      int[] tripletFirstFlags = new int[count];

      for(int row = firstIndex[player]; row <= 16; ++row) {
         work[row - firstIndex[player]] = original[row - firstIndex[player]];
      }

      this.markTriplets(work, tripletFirstFlags);
      this.markReverseSequences(work, tripletFirstFlags);

      for(int k = 0; k < count; ++k) {
         score += tripletFirstFlags[k];
      }

      if(score > bestScore) {
         strategy = 3;
      }

      // For any other strategy, the winning order is replayed into a fresh flags array over tiles
      // refilled from original.
      if(strategy != 0) {
         flags = new int[count];

         for(int row = firstIndex[player]; row <= 16; ++row) {
            sorted[row - firstIndex[player]] = original[row - firstIndex[player]];
         }

         switch(strategy) {
         case 0:
            this.markSequences(sorted, flags);
            this.markTriplets(sorted, flags);
            break;
         case 1:
            this.markTriplets(sorted, flags);
            this.markSequences(sorted, flags);
            break;
         case 2:
            this.markReverseSequences(sorted, flags);
            this.markTriplets(sorted, flags);
            break;
         case 3:
            this.markTriplets(sorted, flags);
            this.markReverseSequences(sorted, flags);
         }
      }

      // Tiles still at 0 after the meld pass may become 2 in markPairs and then 1 in markRuns.
      // Meld flags 4, 5 and 6 stay, because both methods touch only zero flags.
      this.markPairs(sorted, flags);
      this.markRuns(sorted, flags);
      int singles = 0;
      int gapPairs = 0;
      int adjacentPairs = 0;
      int pairs = 0;

      // These counts are tiles, not groups, so pairs == 4 means two equal pairs.
      for(int k = 0; k < count; ++k) {
         switch(flags[k]) {
         case 0:
            ++singles;
            break;
         case 1:
            ++gapPairs;
            break;
         case 2:
            ++adjacentPairs;
            break;
         case 3:
            ++pairs;
         }
      }

      // The number of tiles outside melds decides the pattern. A total of 2 sets column 1; 5 or 8
      // set column 1 or 2 depending on the mix; any other total sets nothing. Example: 17 tiles in
      // five melds leave 2, so column 1 becomes 1.
      if(singles + gapPairs + adjacentPairs + pairs <= 8) {
         if(singles + gapPairs + adjacentPairs + pairs == 2) {
            this.patternTable[player][1] = 1;
         } else if(singles + gapPairs + adjacentPairs + pairs == 5) {
            if(pairs == 4) {
               this.patternTable[player][1] = 1;
            } else if(pairs == 2 && adjacentPairs >= 2) {
               this.patternTable[player][1] = 1;
            } else if(pairs == 2 && gapPairs >= 2) {
               this.patternTable[player][1] = 1;
            } else if(pairs == 2) {
               this.patternTable[player][2] = 1;
            } else if(gapPairs + adjacentPairs >= 2) {
               this.patternTable[player][2] = 1;
            }
         } else if(singles + gapPairs + adjacentPairs + pairs == 8) {
            if(pairs == 6) {
               this.patternTable[player][2] = 1;
            } else if(pairs == 4 && adjacentPairs >= 2) {
               this.patternTable[player][2] = 1;
            } else if(pairs == 4 && gapPairs >= 2) {
               this.patternTable[player][2] = 1;
            } else if(pairs == 2 && adjacentPairs + gapPairs >= 4) {
               this.patternTable[player][2] = 1;
            }
         }
      }

      // ordered is again the sorted array, now led by the highest flags; resultRow is the first
      // row in the player's column holding its last, least grouped tile.
      int[] ordered = this.sortByFlags(sorted, flags);
      int resultRow = this.indexOfValueInColumn(hands, player, ordered[count - 1], firstIndex[player], 16);
      // The block below runs only when column 3 of this player's row is 1 and some other player
      // has column 1 set; otherwise resultRow stands.
      boolean unrestricted = true;
      if(this.patternTable[player][3] == 1) {
         for(int other = 0; other <= 3; ++other) {
            if(other != player && this.patternTable[other][1] == 1) {
               unrestricted = false;
               break;
            }
         }
      }

      if(!unrestricted) {
         int recordedCount = 0;
         // Tile values index a 37-slot mark array, so they must lie in 0..36. recordedCount
         // includes repeats while found counts distinct values, so recordedTiles may end with
         // unused slots.
         int[] recorded = new int[37];

         for(int other = 0; other <= 3; ++other) {
            if(other != player && this.patternTable[other][1] == 1) {
               for(int slot = 0; slot < this.layoutSlots[other]; ++slot) {
                  recorded[this.matchBuffer[other][slot]] = 1;
                  ++recordedCount;
               }
            }
         }

         int[] recordedTiles = new int[recordedCount];
         int found = 0;

         for(int tile = 0; tile < 37; ++tile) {
            if(recorded[tile] == 1) {
               recordedTiles[found] = tile;
               ++found;
            }
         }

         boolean notRecorded = true;

         for(int k = 0; k < found; ++k) {
            if(recordedTiles[k] == hands[resultRow][player]) {
               notRecorded = false;
               break;
            }
         }

         // When the chosen tile is not recorded, the scan runs from the least grouped end of
         // ordered toward the front and switches to the first recorded tile. If none is recorded,
         // resultRow is unchanged.
         if(notRecorded) {
            boolean matched = false;

            for(int k = count - 1; k >= 0; --k) {
               for(int m = 0; m < found; ++m) {
                  if(recordedTiles[m] == ordered[k]) {
                     matched = true;
                     break;
                  }
               }

               if(matched) {
                  resultRow = this.indexOfValueInColumn(hands, player, ordered[k], firstIndex[player], 16);
                  break;
               }
            }
         }
      }

      return resultRow;
   }

   /**
    * Linear scan of from..to inclusive; returns the first match, or -1.
    */
   public final int indexOfValue(int[] values, int value, int from, int to) {
      int index;
      for(index = from; index <= to; ++index) {
         if(values[index] == value) {
            return index;
         }
      }

      index = -1;
      return index;
   }

   /**
    * Scans values from..to inclusive and returns the first matching index, or -1.
    */
   public final int indexOfValueRange(int[] values, int column, int value, int from, int to) {
      int index;
      for(index = from; index <= to; ++index) {
         if(values[index] == value) {
            return index;
         }
      }

      index = -1;
      return index;
   }

   /**
    * Scans rows from..to of one column, or returns -1. chooseBestGrouping always passes a value
    * taken from those same rows, so a row is found there.
    */
   public final int indexOfValueInColumn(int[][] hands, int column, int value, int from, int to) {
      int row;
      for(row = from; row <= to; ++row) {
         if(hands[row][column] == value) {
            return row;
         }
      }

      row = -1;
      return row;
   }

   public final void clearFlag(int player) {
      this.patternTable[player][1] = 0;
   }

   /**
    * A matchBuffer row holds 25 entries, so a 26th add for one player throws
    * ArrayIndexOutOfBoundsException.
    */
   public final void addToBucket(int player, int tile) {
      this.matchBuffer[player][this.layoutSlots[player]] = tile;
      ++this.layoutSlots[player];
   }

   /**
    * source needs at least 4 rows of 6 values; every cell of patternTable is overwritten.
    */
   public final void copyFrom(int[][] source) {
      for(int player = 0; player <= 3; ++player) {
         for(int k = 0; k <= 5; ++k) {
            this.patternTable[player][k] = source[player][k];
         }
      }

   }

   public final void sortColumn(int[][] hands, int column, int from) {
      this.sortColumnRange(hands, column, from, 16);
   }

   /**
    * Exchange sort, ascending, over rows from..to inclusive; only the given column's values move.
    */
   public final void sortColumnRange(int[][] hands, int column, int from, int to) {
      for(int i = from; i < to; ++i) {
         for(int j = i + 1; j < to + 1; ++j) {
            if(hands[i][column] > hands[j][column]) {
               int tile = hands[i][column];
               hands[i][column] = hands[j][column];
               hands[j][column] = tile;
            }
         }
      }

   }

   /**
    * The same exchange sort on a flat array, in place, returning the array it was given.
    */
   public final int[] sortArrayRange(int[] values, int from, int to) {
      for(int i = from; i < to; ++i) {
         for(int j = i + 1; j < to + 1; ++j) {
            if(values[i] > values[j]) {
               int value = values[i];
               values[i] = values[j];
               values[j] = value;
            }
         }
      }

      return values;
   }

   // Flags two adjacent values (2).
   public final int[] markPairs(int[] tiles, int[] flags) {
      // Only tiles below 30 with units digit 1 to 7 start a pair, and the partner is the first
      // unflagged copy of value + 1 at or after i. Example: 14 and 15 become 2, 2.
      for(int i = 0; i < tiles.length - 1; ++i) {
         if(flags[i] == 0 && tiles[i] < 30 && tiles[i] % 10 > 0 && tiles[i] % 10 < 8) {
            int count = this.countValue(tiles, tiles[i] + 1, i, tiles.length - 1);
            if(count >= 1) {
               int start = this.indexOfValue(tiles, tiles[i] + 1, i, tiles.length - 1);
               boolean free = false;

               int partner;
               for(partner = start; partner < start + count; ++partner) {
                  if(flags[partner] == 0) {
                     free = true;
                     break;
                  }
               }

               if(free) {
                  flags[i] = 2;
                  flags[partner] = 2;
               }
            }
         }
      }

      return flags;
   }

   public final int countValue(int[] values, int value, int from, int to) {
      int count = 0;

      for(int index = from; index <= to; ++index) {
         if(values[index] == value) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Returns 0 without scanning when column is outside 0..4.
    */
   public final int countInColumn(int[][] hands, int column, int value, int from, int to) {
      int count = 0;
      if(column < 5 && column >= 0) {
         count = 0;

         for(int row = from; row <= to; ++row) {
            if(hands[row][column] == value) {
               ++count;
            }
         }
      }

      return count;
   }

   // Flags edge pairs and pairs with a one-value gap (1).
   public final int[] markRuns(int[] tiles, int[] flags) {
      for(int i = 0; i < tiles.length - 1; ++i) {
         if(flags[i] == 0) {
            // This groups as (below 30 and units 0) or units 7, so a units-7 tile passes at any
            // value. Such tiles pair with value + 1, and a units-0 tile with no + 1 tries + 2
            // instead.
            if(tiles[i] < 30 && tiles[i] % 10 == 0 || tiles[i] % 10 == 7) {
               int count = this.countValue(tiles, tiles[i] + 1, i, tiles.length - 1);
               if(count >= 1) {
                  int start = this.indexOfValue(tiles, tiles[i] + 1, i, tiles.length - 1);
                  boolean free = false;

                  int partner;
                  for(partner = start; partner < start + count; ++partner) {
                     if(flags[partner] == 0) {
                        free = true;
                        break;
                     }
                  }

                  if(free) {
                     flags[i] = 1;
                     flags[partner] = 1;
                  }
               } else if(tiles[i] % 10 == 0) {
                  count = this.countValue(tiles, tiles[i] + 2, i, tiles.length - 1);
                  if(count >= 1) {
                     int start = this.indexOfValue(tiles, tiles[i] + 2, i, tiles.length - 1);
                     boolean free = false;

                     int partner;
                     for(partner = start; partner < start + count; ++partner) {
                        if(flags[partner] == 0) {
                           free = true;
                           break;
                        }
                     }

                     if(free) {
                        flags[i] = 1;
                        flags[partner] = 1;
                     }
                  }
               }
            } else if(tiles[i] < 30 && tiles[i] % 10 < 7) {
               int count = this.countValue(tiles, tiles[i] + 2, i, tiles.length - 1);
               if(count >= 1) {
                  int start = this.indexOfValue(tiles, tiles[i] + 2, i, tiles.length - 1);
                  boolean free = false;

                  int partner;
                  for(partner = start; partner < start + count; ++partner) {
                     if(flags[partner] == 0) {
                        free = true;
                        break;
                     }
                  }

                  if(free) {
                     flags[i] = 1;
                     flags[partner] = 1;
                  }
               }
            }
         }
      }

      return flags;
   }

   /**
    * Scans downward from from to to inclusive, so from must be the larger index; returns -1 when
    * nothing matches.
    */
   public final int lastIndexOfValue(int[] values, int value, int from, int to) {
      int index;
      for(index = from; index >= to; --index) {
         if(values[index] == value) {
            return index;
         }
      }

      index = -1;
      return index;
   }

   /**
    * Counts matches from index from down to to inclusive; when from is below to, the loop does not
    * run and the count is 0.
    */
   public final int countValueBackward(int[] values, int value, int from, int to) {
      int count = 0;

      for(int index = from; index >= to; --index) {
         if(values[index] == value) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Counts matches upward over from..to inclusive, exactly as countValue does.
    */
   public final int countValueForward(int[] values, int value, int from, int to) {
      int count = 0;

      for(int index = from; index <= to; ++index) {
         if(values[index] == value) {
            ++count;
         }
      }

      return count;
   }
}
