package com.quadalio.MJFairyLand;

final class Coordinates {
  static final int padTop[] = { 0, 17, 17, 0 };
  static final int xPositions[] = { 236, 164, 20, 92 };
  static final int yPositions[] = { 108, 373, 270, 5 };
  static final int widths[] = { 262, 204, 48, 106 };
}
