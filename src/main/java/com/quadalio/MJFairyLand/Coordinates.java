/*
 * Holds four parallel coordinate tables; entry n of each X array pairs with entry n of the
 * matching Y array.
 */
package com.quadalio.MJFairyLand;

final class Coordinates {
  static final int scoreRowX[] = { 0, 17, 17, 0 };
  static final int scoreRowY[] = { 236, 164, 20, 92 };
  static final int scoreBoxX[] = { 108, 373, 270, 5 };
  static final int scoreBoxY[] = { 262, 204, 48, 106 };
}
