/*
 * Holds static, mutable game state shared across the package: dealer seat, round wind, bonus and
 * streak counters, win and deal-in tallies, running maxima, four seat scores that start at 10000,
 * and switches for pause, mute, sound and debug. Two language bytes sit beside three message
 * arrays of three entries each, English first. Every field starts at its declared value when the
 * class loads.
 */
package com.quadalio.MJFairyLand;

final class Settings {
   public static int dealerSeat = 0;
   public static int bonus = 0;
   public static int roundWind = 0;
   public static int dealerStreak = 0;
   public static int totalWins = 0;
   public static int selfDrawWins = 0;
   public static int dealIns = 0;
   public static int maxDealerStreak = 0;
   public static int maxPoints = 0;
   public static int seat0Points = 10000;
   public static int seat1Points = 10000;
   public static int seat2Points = 10000;
   public static int seat3Points = 10000;
   public static boolean paused = false;
   public static boolean muted = false;
   public static boolean debugMode = false;
   public static int courseIndex = 0;
   public static byte state = 0;
   public static boolean soundOn = true;
   public static byte language = 0;
   public static byte loadedLanguage = 0;
   public static boolean dirty = false;
   public static boolean enabled;
   public static String[] successMessages = new String[]{"Transaction Succeeded.", "\u4ed8\u8cbb\u6210\u529f!", "\u4ed8\u8d39\u6210\u529f!"};
   public static String[] failureMessages = new String[]{"Transaction Failed!", "\u4ed8\u8cbb\u5931\u6557!", "\u4ed8\u8d39\u5931\u8d25!"};
   public static String[] processingMessages = new String[]{"Processing....", "\u8cc7\u6599\u50b3\u9001\u4e2d...", "\u8d44\u6599\u4f20\u9001\u4e2d..."};
}
