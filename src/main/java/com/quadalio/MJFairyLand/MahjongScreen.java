/*
 * Plays one hand of four-seat, sixteen-tile mahjong between the player at seat 0 and three
 * computer seats, then scores it and hands control to the next screen. nextLevel owns the control
 * flow: it builds the wall, deals, runs the intro, and then steps through phase, calling runAiTurn
 * for seats 1 to 3 and drawing for seat 0, while handleInput and updateFrame turn touches into
 * discards and claim choices. After each discard, findWinningSeat, canPongFrom, canKongFrom and
 * checkChowOpportunity either raise offers for seat 0, which drawClaimPanel shows, or queue a
 * computer claim in pendingAction. A win goes through declareWin and buildScoreList, which move
 * points in Settings, and paint renders every frame from the same fields.
 */
package com.quadalio.MJFairyLand;

import ui.Display;
import ui.Graphics;
import ui.Level;
import ui.Sprite;

/**
 * Each hand runs on a new instance that nextLevel creates when the previous hand ends, so instance
 * fields start from the constructor values every hand, while static fields such as flowers,
 * playerFlags, the sounds and the match statistics carry over. Hit rectangles are published
 * through Level.hitRects and Level.activeLayer, and touches come back through Level.hitIndex.
 */
public final class MahjongScreen extends Level
{
  /**
   * Shared sound slots: slot 5 holds the discard click, loaded on first use by drawAndDiscard or
   * updateFrame, and slots 2 to 4 hold the music that nextLevel loads for play, match win and
   * match loss.
   */
  public static Display[] sounds;
  /**
   * Voice clips per computer seat: row seat - 1, column the clip number chosen by playClaimVoice.
   * The npc constructor loads six clips for each entry of its list, and leaving for the menu sets
   * the array to null.
   */
  public static Display[][] soundBanks;
  /**
   * Frame of sprite 73 showing the round wind and dealer; advanceRound sets it to roundWind * 4 +
   * dealerSeat and the npc constructor resets it to 0.
   */
  private static int windDealerFrame;
  /**
   * Grouping and counting helper shared by all seats; both constructors replace it, and its
   * patternTable rows hold per-seat results that the code copies into playerFlags.
   */
  private static TileSetAnalyzer analyzer;
  /**
   * Counts scored hands while Settings.debugMode is on; in that mode nextLevel raises unitPoints
   * by bonusTicks times a stake table entry at the start of each hand, and resetGame sets it back
   * to 0.
   */
  private static int bonusTicks;
  /**
   * Character index for computer seats 1, 2 and 3 in that order; it selects their portrait sprites
   * in drawNpcSlots, their voice files and their score board pictures.
   */
  private static int[] npcList;
  /**
   * Sprite table indexed by fixed numbers; for example entries 35 to 43 draw tile faces and backs,
   * 44 and 47 digits, and 80 to 93 the fourteen rules pages.
   */
  public static Sprite[] sprites;
  /**
   * Outer state of nextLevel: 0 resets the match, 1 and 2 enter play, 3 opens the result screen, 5
   * plays a hand, 7 waits for a key after a hand, and 10 returns to the main menu.
   */
  static short gameState = 0;
  // flowers[0][seat] holds the flower count, flowers[1..8][seat] the flower tiles
  public static int[][] flowers = new int[9][4];
  /**
   * Per-seat flags with column 0 holding the seat number. Column 1 is copied from
   * analyzer.patternTable[seat][1] and raises the ready offer and the ready score, column 2 from
   * patternTable[seat][2]; columns 4 and 5 are read here as gates on computer claims and on how a
   * computer seat decides to win.
   */
  static int[][] playerFlags = { { 0, 0, 0, 0, 0, 0 }, { 1, 0, 0, 0, 0, 0 }, { 2, 0, 0, 0, 0, 0 }, { 3, 0, 0, 0, 0, 0 } };
  /**
   * Only tilt[0] is read: with 0 or 1 a computer seat that may win takes the win on a random coin
   * flip, with any other value it declares at once. The constructor sets it to 2.
   */
  static int[] tilt = new int[3];
  /**
   * Match statistics for seat 0 (wins, self-drawn wins, discards another seat won on, longest
   * dealer streak and best hand total) handed to ResultScreen; they are static so they survive the
   * new instance made for every hand, and resetGame clears them.
   */
  private static int winCount = 0;
  private static int selfDrawCount = 0;
  private static int dealInCount = 0;
  private static int playerDealerStreak = 0;
  private static int bestPoints = 0;
  /**
   * Tiles left to draw. dealHands starts it at wall[0] - 16, so 128 for a full wall, and the 64
   * dealt tiles bring it to 64 while wall[0] is 80; it therefore reaches zero with sixteen tiles
   * still in wall, a gap that only applySelfKong widens. drawWallTile marks the hand as a draw
   * when it finds 1 or less.
   */
  private int wallLeft;
  /**
   * Points paid per paying seat: basePoints plus unitPoints times the hand total, set by
   * buildScoreList.
   */
  private int payout;
  /**
   * Number of filled entries in scoreKinds and scoreValues, counting the total that buildScoreList
   * appends last.
   */
  private int scoreCount;
  /**
   * Stake values; resetGame and each hand in nextLevel set them to 1000 and 500 unless
   * Settings.debugMode is on.
   */
  private int basePoints;
  private int unitPoints;
  /**
   * Offers for seat 0, drawn as buttons by drawClaimPanel and accepted by handleInput only while
   * set; handleClaimButton clears all five after any choice.
   */
  private boolean canChow;
  private boolean canReady;
  private boolean canKong;
  private boolean canPong;
  private boolean canWin;
  /**
   * Set when a computer seat draws a flower; the next runAiTurn call only clears it and tileDrawn,
   * so the call after that draws a replacement tile.
   */
  private boolean skipDraw;
  /**
   * Computer claim waiting to be applied by the phase-5 step in nextLevel: 1 pong, 2 kong from a
   * discard, 3 kong from the seat's own tiles, 4 chow. declareWin stores 5 for a computer winner,
   * which no case of that switch applies. A nonzero value also makes paint record currentSeat in
   * lastActor.
   */
  private int pendingAction;
  /**
   * Seat that pays for the win: the discarder on a win from a discard, or -1 on a self-drawn win,
   * when every other seat pays. It is written before each discard is tested, so a win on that tile
   * charges the right seat.
   */
  private int claimFrom;
  /**
   * Seat that won, or the seat holding seven flowers in hasSevenFlowerWin; buildScoreList and the
   * finished screen read its column.
   */
  private int winnerSeat;
  /**
   * Intro counter from 0 to 44 in phase 2 of nextLevel; flowers are replaced when it reaches 31.
   */
  private int introTick;
  /**
   * Seat whose turn it is, 0 to 3; a claim moves it to the claiming seat.
   */
  private int currentSeat;
  /**
   * Hand slot of seat 0 to discard; 16 is the drawn tile and is restored after each discard.
   */
  private int selectedSlot;
  /**
   * 1 while currentSeat holds an extra tile in slot 16 and must act or discard, 0 while a draw or
   * claim is still due. Pong and chow set it to 1 because the claimed meld leaves one tile over;
   * kongs set it to 0 because a replacement draw follows.
   */
  private int tileDrawn;
  /**
   * Set to 5 for each hand; drawClaimPanel shows the offered tile when tileDrawn is 0 or this
   * equals 4.
   */
  private int animSpeed;
  /**
   * Computer seat whose pendingAction is queued; -1 once applied or when the turn passes.
   */
  private int pendingSeat;
  /**
   * Tile just drawn or discarded, read by the win and triplet checks and shown on the claim panel.
   */
  private int lastTile;
  /**
   * Overlay mode for seat 0: 0 play, 1 score board, 2 rules pages; hand and claim input is only
   * taken in mode 0.
   */
  private int menuState;
  /**
   * Set once a win has played its animation; it moves input to the continue button and stops
   * updateFrame.
   */
  private boolean finished;
  /**
   * Set by the continue button; the finished-hand block in nextLevel then starts the next hand.
   */
  private boolean resetRequested;
  /**
   * Action queued for updateFrame; 23 means discard selectedSlot or apply the chosen chow, and
   * updateFrame clears it at the end of every call.
   */
  private int nextAction;
  /**
   * When not null, paint draws only this.
   */
  private ProgressBar overlay;
  /**
   * Makes the hand loop in nextLevel leave for the main menu.
   */
  private boolean exitRequested;
  /**
   * Claim panel buttons: row 0 holds the button frames in display order, row 1 a constant 6.
   * drawClaimPanel rebuilds it when null, and handleClaimButton sets it to null so the next offer
   * gets a fresh list.
   */
  private int[][] claimButtons;
  private int claimButtonCount = 0;
  /**
   * Inner state of the hand loop: 2 intro and deal, 5 normal play, 6 to 9 an offer to seat 0
   * (pong, kong or own-draw options, chow, win on a discard) waiting for a button, 11 a drawn
   * hand, 12 a win, 13 restart. Phases without their own case only tick the clock and run any
   * claim animation.
   */
  private int phase = 2;
  /**
   * Point change per seat for this hand, computed by buildScoreList.
   */
  private int[] pointDeltas = new int[4];
  /**
   * wall[0] is the number of tiles still in the wall and wall[1..wall[0]] the tiles; 144 tiles
   * plus the count slot make 145.
   */
  private int[] wall = new int[145];
  // hands[slot][seat]; -1 and -11 enclose a concealed kong, -10 marks an exposed kong
  private int[][] hands;
  /**
   * Flower matches found by countBonusTiles, reused by the full-set rule in buildScoreList.
   */
  private int bonusMatches;
  /**
   * Winning hand laid out by checkSequenceFit as five groups in slots 0 to 14 and the pair in 15
   * and 16; the pattern checks of buildScoreList read it.
   */
  private int[] sortedHand;
  /**
   * discards[0] is the number of tiles on the table and discards[1..] the tiles in order, so the
   * last discard is discards[discards[0]]; a claim takes it back by lowering the count.
   */
  private int[] discards;
  /**
   * Meld slots per seat; it starts at 0 and only grows by 3, so it stays a multiple of 3, and 15
   * means five melds.
   */
  private int[] handCounts;
  /**
   * Chosen chow as an index into chowTiles of its lower hand tile; -1 when none. handleClaimButton
   * sets 1 to open the choice panel, and the choice buttons replace it with 1, 2 or 3.
   */
  private int pendingKind;
  /**
   * chowTiles[0] is the number of hand tiles that can join the discard, 3 or 4, followed by those
   * tiles in rising order; choice k uses chowTiles[k] and chowTiles[k+1].
   */
  private int[] chowTiles;
  /**
   * kongTiles[0] counts the kong tiles collectKongs found and the following entries list them.
   */
  private int[] kongTiles;
  /**
   * Sum of three dice rolled per hand; seatOffset = (diceTotal - 1) % 4 turns seats into winds for
   * the seat-wind, flower and score-board checks.
   */
  private int diceTotal;
  private int seatOffset;
  /**
   * Parallel scoring lists: each kind is a frame of sprite 78 and each value its points.
   */
  private int[] scoreKinds;
  private int[] scoreValues;
  private int scrollPos;
  /**
   * Per-seat bonus events for buildScoreList: [0] is set for the dealer when ready at the first
   * discard, [1] for a seat with no melds that is ready within the first eight discards.
   */
  private int[][] eventFlags;
  private int animTick;
  /**
   * Reset to 5 by handleClaimButton and lowered by one on each drawClaimPanel call.
   */
  private int hudFade;
  /**
   * 1 once a seat has committed to waiting; a locked seat gets no pong, kong or chow, and
   * drawTable draws a lock icon for it.
   */
  private int[] lockedSeats;
  /**
   * Score display for the finished screen: pointSnapshot starts at each seat's points before the
   * hand and pointPending at its change, and nextLevel moves the change across in steps so the
   * numbers count up or down. Index 4 is not written by buildScoreList.
   */
  private int[] pointSnapshot;
  private int[] pointPending;
  private boolean roundEnded;
  private int endTick;
  private int dice1;
  private int dice2;
  private int dice3;
  /**
   * True while a claim or win animation runs; the hand loop calls playClaimAnimation until it
   * clears.
   */
  private boolean busy;
  /**
   * Actor and source of the running claim animation: lastActorSeat made the claim and lastActor is
   * the seat it came from.
   */
  private int lastActorSeat;
  private int lastActor;
  /**
   * Effect kind passed to drawActionEffect and playClaimVoice: 0 chow, 1 pong, 2 kong from a
   * discard, 4 win on a discard, 6 flower, 7 kong from own tiles, 8 self-drawn win.
   */
  private int animKind;
  /**
   * Progress of the claim animation from 0 to 25; playClaimAnimation steps it and drawActionEffect
   * jumps it forward when the seats involved are ready.
   */
  private int animStep;
  private int turnCount;
  /**
   * Seat 0 pressed ready and is choosing the discard; only discards with recorded waits are
   * accepted.
   */
  private boolean readyMode;
  /**
   * Indexed by tile code 0 to 36: entry [0] is the number of winning tiles left after discarding
   * that tile and [1..] lists them, filled by countWaitingTiles.
   */
  private int[][] waitsByDiscard;
  /**
   * Tile whose waits countWaitingTiles is recording during evaluateReadyDiscards.
   */
  private int readyDiscardTile;
  /**
   * Seat 0's ready is committed after the ready discard; from then its draws are discarded
   * automatically unless they win.
   */
  private boolean readyDeclared;
  private boolean firstRound;
  /**
   * True during animateWait, hiding the drawn tile and the claim panel.
   */
  private boolean forceDraw;
  /**
   * Rounds per match; with 9999 the last-round test in the wait state only fires once roundIndex
   * reaches 9998.
   */
  private int maxRounds;
  /**
   * Number of full dealer rotations, raised by advanceRound when the deal passes seat 3.
   */
  private int roundIndex;
  private boolean matchLost;
  private boolean matchWon;
  /**
   * Frame counter of the match-end animation drawn by drawResultEffect.
   */
  private int finishTick;
  /**
   * Paint frames counted while seat 0 is locked.
   */
  private int lockTicks;
  private int idleTicks;
  private int endDelay;
  /**
   * Top-left corner of the claim panel; the constructor builds the claim button hit rectangles
   * from it and overlayRows.
   */
  private int hudX;
  private int hudY;
  /**
   * Portrait frame for each computer seat, stepped by drawAndDiscard while that seat discards.
   */
  private int[] seatTicks;
  /**
   * Rules page shown, 0 to 13.
   */
  private int rulesPage;
  /**
   * Set by drawActionEffect for the two win effects, so playClaimAnimation steps their opening
   * frames only every fourth frame.
   */
  private boolean fastSpeed;
  /**
   * True until seat 0 touches a hand slot in ready mode; while true, drawHands raises every
   * discard that leaves waits.
   */
  private boolean firstInput;
  /**
   * Horizontal drag on the rules pages, touch position minus start position; reset on release.
   */
  private int dragOffset;
  /**
   * Makes each claim animation play its voice once.
   */
  private boolean animStarted;
  /**
   * State of isReadyToProceed, which gates animations for computer seats.
   */
  boolean holdProceed;
  int introFrames;
  boolean introDone;
  boolean canExit;
  /**
   * Makes the finished hand pause once for 2.5 seconds before the point countdown.
   */
  private boolean firstEntry;
  /**
   * Offsets from (hudX, hudY) of the claim panel buttons, indexed by button frame: 0 pong, 1 kong,
   * 2 ready, 3 win, 4 chow, 5 pass.
   */
  private int[][] overlayRows;

  /**
   * Sets per-hand defaults and the hit rectangles; points and dealer are left alone here, and are
   * set by the npc constructor and resetGame.
   */
  public MahjongScreen() throws Exception
  {
    this.hands = new int[17][4];
    this.bonusMatches = 0;
    this.sortedHand = new int[17];
    this.discards = new int[90];
    this.handCounts = new int[4];
    this.pendingKind = -1;
    this.chowTiles = new int[5];
    this.kongTiles = new int[6];
    this.diceTotal = 0;
    this.seatOffset = 0;
    this.scoreKinds = new int[20];
    this.scoreValues = new int[20];
    this.scrollPos = 0;
    this.eventFlags = new int[4][2];
    this.animTick = 0;
    this.hudFade = 5;
    this.lockedSeats = new int[] { 0, 0, 0, 0 };
    this.pointSnapshot = new int[5];
    this.pointPending = new int[5];
    this.roundEnded = false;
    this.endTick = 0;
    this.dice1 = 0;
    this.dice2 = 0;
    this.dice3 = 0;
    this.busy = false;
    this.lastActorSeat = 0;
    this.lastActor = 0;
    this.animKind = 0;
    this.animStep = 0;
    this.turnCount = 1;
    this.readyMode = false;
    this.waitsByDiscard = new int[37][10];
    this.readyDiscardTile = 0;
    this.readyDeclared = false;
    this.firstRound = true;
    this.forceDraw = false;
    this.maxRounds = 9999;
    this.roundIndex = 0;
    this.matchLost = false;
    this.matchWon = false;
    this.finishTick = 0;
    this.lockTicks = 0;
    this.idleTicks = 0;
    this.endDelay = 10;
    this.hudX = 341;
    this.hudY = 137;
    this.seatTicks = new int[4];
    this.rulesPage = 0;
    this.fastSpeed = false;
    this.firstInput = true;
    this.dragOffset = 0;
    this.animStarted = false;
    this.holdProceed = true;
    this.introFrames = 0;
    this.introDone = false;
    this.canExit = false;
    analyzer = new TileSetAnalyzer();
    // With 2, computer seats take the branches that declare a win without a coin flip.
    tilt[0] = 2;
    this.firstEntry = true;

    this.overlayRows = new int[][] {
      { 9, 18 }, 
      { 93, 18 }, 
      { 9, 71 }, 
      { 93, 71 }, 
      { 40, 9 }, 
      { 40, 106 }, 
      { 0, 0 } };

    // Each hit rectangle below is x, y, width, height and a layer number; the layers 80, 81, 82
    // and 7 match the values this class puts into Level.activeLayer for play, the claim panel, the
    // chow choices and the finished screen.
    Level.activeLayer = 80;

    // Rows 0 to 16 are hand slots 27 pixels wide from x 13 (slot 5 starts at 13 + 5 * 27 = 148;
    // slot 16, the drawn tile, is 35 wide at 445); 17 to 19 the top buttons; 20 to 25 the claim
    // buttons, row 20 + k placed from overlayRows[k]; 26 and 27 the two chow choices for three
    // candidates, 28 to 30 the three for four; 31 the continue button.
    Level.hitRects = new int[][] { 
      { 13, 237, 27, 80, 80 }, 
      { 40, 237, 27, 80, 80 }, 
      { 67, 237, 27, 80, 80 }, 
      { 94, 237, 27, 80, 80 }, 
      { 121, 237, 27, 80, 80 }, 
      { 148, 237, 27, 80, 80 }, 
      { 175, 237, 27, 80, 80 }, 
      { 202, 237, 27, 80, 80 }, 
      { 229, 237, 27, 80, 80 }, 
      { 256, 237, 27, 80, 80 }, 
      { 283, 237, 27, 80, 80 }, 
      { 310, 237, 27, 80, 80 }, 
      { 337, 237, 27, 80, 80 }, 
      { 364, 237, 27, 80, 80 }, 
      { 391, 237, 27, 80, 80 }, 
      { 418, 237, 27, 80, 80 }, 
      { 445, 237, 35, 80, 80 }, 
      { 319, 3, 48, 34, 80 }, 
      { 374, 3, 48, 34, 80 }, 
      { 429, 3, 48, 34, 80 }, 
      
      { this.hudX + this.overlayRows[0][0] - 8, this.hudY + this.overlayRows[0][1] - 3, 
      44, 53, 81 }, { this.hudX + 
      this.overlayRows[1][0] + 2, this.hudY + this.overlayRows[1][1] - 3, 
      44, 53, 81 }, { this.hudX + 
      this.overlayRows[2][0] - 8, this.hudY + this.overlayRows[2][1], 
      44, 53, 81 }, { this.hudX + 
      this.overlayRows[3][0] + 2, this.hudY + this.overlayRows[3][1], 
      44, 53, 81 }, { this.hudX + 
      this.overlayRows[4][0] + 6, this.hudY + this.overlayRows[4][1] - 10, 
      48, 55, 81 }, { this.hudX + 
      this.overlayRows[5][0] + 6, this.hudY + this.overlayRows[5][1] - 21, 
      48, 55, 81 }, 
      
      { 123, 212, 115, 54, 82 }, 
      { 241, 212, 115, 54, 82 }, 
      { 65, 212, 115, 54, 82 }, 
      { 183, 212, 115, 54, 82 }, 
      { 301, 212, 115, 54, 82 }, 
      
      { 226, 279, 146, 38, 7 } };
  }

  /**
   * Starts a new match against the given characters: dealer seat 0, all four seats at 10000
   * points, the settings menu sprites released and six voice clips loaded per character. A failure
   * while releasing sprites or loading voices is printed and construction goes on.
   */
  public MahjongScreen(int[] npcs)
    throws Exception
  {
    this();
    npcList = npcs;
    windDealerFrame = 0;
    Settings.dealerSeat = 0;
    Settings.seat0Points = 10000;
    Settings.seat1Points = 10000;
    Settings.seat2Points = 10000;
    Settings.seat3Points = 10000;
    try
    {
      for (int i = 0; i < MainScreen.settingsMenuItems.length; ++i) {
        sprites[MainScreen.settingsMenuItems[i]] = null;
      }
    }
    catch (Exception localException1)
    {
      System.out.println("LGame.Animations_FL in LGame( int[] NpcList ) e=" + 
        localException1);
    }
    try
    {
      // One row per computer seat, so npcs is read as a list of three characters; a longer list
      // fails on the fourth row and is caught below.
      soundBanks = new Display[3][6];

      for (int j = 0; j < npcs.length; ++j)
        for (int k = 0; k < 6; ++k)
          soundBanks[j][k] = Display.loadSound(MainScreen.actFiles[npcs[j]][k]);
    }
    catch (Exception localException2)
    {
      System.out.println("SPEECH_FL.Sound.create=" + localException2);
    }
  }

  /**
   * Handles a press on a claim button, 20..25: pong, kong, ready, win, chow or pass. It clears
   * every offer, applies the choice and resets the hit index.
   */
  private void handleClaimButton()
  {
    if (this.claimButtons != null) {
      this.claimButtons = null;
    }
    this.lastActorSeat = 0;
    // Pass and ready do not start a claim animation; every other button sets busy so the hand loop
    // runs playClaimAnimation before play continues.
    if ((Level.hitIndex != 25) && (Level.hitIndex != 22))
    {
      this.busy = true;
    }
    this.canReady = false;
    this.canKong = false;
    this.canChow = false;
    this.canPong = false;
    this.canWin = false;

    // Chow: prepareChow either applies the only possible sequence at once or, when several fit,
    // fills chowTiles and leaves the choice to the panel drawn by drawHands.
    if (Level.hitIndex == 24)
    {
      prepareChow(0);
      if (this.chowTiles[0] != 0)
      {
        this.pendingKind = 1;
      }
      else {
        this.pendingKind = -1;
      }
      this.animKind = 0;
      // After a chow applied at once, the grouping is recomputed so the ready offer can appear for
      // the new hand.
      if (this.pendingKind == -1)
      {
        analyzer.clearFlag(this.currentSeat);
        analyzer.chooseBestGrouping(this.currentSeat, this.hands, this.handCounts);
        if (playerFlags[this.currentSeat][1] != 1)
        {
          if (analyzer.patternTable[this.currentSeat][1] == 1) {
            playerFlags[this.currentSeat][1] = 1;
          }
          else if (analyzer.patternTable[this.currentSeat][2] == 1) {
            playerFlags[this.currentSeat][2] = 1;
          }
        }

        if (playerFlags[this.currentSeat][1] == 1) {
          this.canReady = true;
          runFrame(100L);
        }
      }
    }
    else
    {
      // Passing on a discard hands the turn to the seat after the current one, wrapping from 3 to
      // 0.
      if ((Level.hitIndex == 25) && (this.tileDrawn == 0))
      {
        this.currentSeat = (this.currentSeat >= 3 ? 0 : this.currentSeat + 1);
      }
      else if (Level.hitIndex == 20)
      {
        // Pong, followed by the same ready recheck as a chow.
        applyPong(0);
        this.animKind = 1;
        analyzer.clearFlag(this.currentSeat);
        analyzer.chooseBestGrouping(this.currentSeat, this.hands, this.handCounts);
        if (playerFlags[this.currentSeat][1] != 1)
        {
          if (analyzer.patternTable[this.currentSeat][1] == 1) {
            playerFlags[this.currentSeat][1] = 1;
          }
          else if (analyzer.patternTable[this.currentSeat][2] == 1) {
            playerFlags[this.currentSeat][2] = 1;
          }
        }

        if (playerFlags[this.currentSeat][1] == 1) {
          this.canReady = true;
          runFrame(100L);
        }
      }
      else if ((Level.hitIndex == 21) && (this.tileDrawn == 0))
      {
        applyKong(0);
        this.animKind = 2;
      }
      else if ((Level.hitIndex == 21) && (this.tileDrawn == 1))
      {
        applySelfKong(0);
        this.animKind = 7;
      }
      else if ((Level.hitIndex == 22) && (this.tileDrawn == 1))
      {
        this.readyMode = true;
        evaluateReadyDiscards();
        if (this.waitsByDiscard[this.hands[this.selectedSlot][0]][0] == 0)
        {
        }
      }
      else if ((Level.hitIndex == 25) && (this.tileDrawn == 1))
      {
        playerFlags[0][1] = 0;
        analyzer.clearFlag(0);
      }

      // Any of these choices returns to normal play unless the hand has already become a draw
      // (phase 11).
      if (this.phase != 11) {
        this.phase = 5;
      }
      // Win: effect 8 for a self-drawn win, 4 for a win on a discard; declareWin scores the hand
      // and switches to phase 12.
      if (Level.hitIndex == 23)
      {
        if (this.tileDrawn == 1)
          this.animKind = 8;
        else {
          this.animKind = 4;
        }
        declareWin(0);
      }
    }
    // Clears the press so the same button is not handled again on the next pass.
    Level.hitIndex = INVALID;
    this.hudFade = 5;
  }

  /**
   * Tests the last discard for seats 0, 1, 2 and 3 in that order, skipping the discarder, and
   * returns the first seat it completes, or -1. Seat 0 gets a win offer (phase 9) rather than an
   * automatic win; a computer seat is only reported, and the caller decides. canWinWith leaves the
   * discard in slot 16 of each seat it tests.
   */
  private int findWinningSeat()
  {
    this.canWin = false;
    this.lastTile = this.discards[this.discards[0]];
    int seat;
    if ((this.currentSeat != 0) && (canWinWith(0, this.lastTile)))
    {
      this.phase = 9;
      this.canWin = true;
      seat = 0;
    }
    else
    {
      seat = (this.currentSeat != 1) && (canWinWith(1, this.lastTile)) ? 1
        : (this.currentSeat != 2) && (canWinWith(2, this.lastTile)) ? 2
        : (this.currentSeat != 3) && (canWinWith(3, this.lastTile)) ? 3 : -1;
    }
    return seat;
  }

  /**
   * Lists every tile seat currentSeat can make a kong with after a draw, slot 16 included. The
   * first loop finds four concealed copies: counting from slot i onward means only the first copy
   * of a tile sees all four, so each tile is listed once. The second loop finds a pong meld whose
   * fourth copy is among the concealed tiles. An empty wall allows no kong, since a kong is
   * followed by a replacement draw.
   */
  private boolean collectKongs()
  {
    if (this.wallLeft == 0) {
      return false;
    }
    this.kongTiles[0] = 0;
    boolean kongFound = false;

    for (int i = this.handCounts[this.currentSeat]; i <= 14; ++i)
    {
      if (analyzer.countInColumn(this.hands, this.currentSeat, this.hands[i][this.currentSeat], i, 16) == 4)
      {
        this.kongTiles[0] += 1;
        this.kongTiles[this.kongTiles[0]] = this.hands[i][this.currentSeat];
        kongFound = true;
      }
    }
    for (int i = 0; i < this.handCounts[this.currentSeat]; i += 3)
    {
      if ((this.hands[i][this.currentSeat] == this.hands[(i + 1)][this.currentSeat]) && 
        (this.hands[i][this.currentSeat] == this.hands[(i + 2)][this.currentSeat]) && 
        (analyzer.countInColumn(this.hands, this.currentSeat, this.hands[i][this.currentSeat], this.handCounts[this.currentSeat], 16) == 1))
      {
        this.kongTiles[0] += 1;
        this.kongTiles[this.kongTiles[0]] = this.hands[i][this.currentSeat];
        kongFound = true;
      }
    }

    return kongFound;
  }

  /**
   * Same two tests as collectKongs without recording, returning at the first hit; runAiTurn uses
   * it to queue a kong for a computer seat.
   */
  private boolean hasKongCandidate()
  {
    if (this.wallLeft != 0)
    {
      for (int i = this.handCounts[this.currentSeat]; i <= 14; ++i)
      {
        if (analyzer.countInColumn(this.hands, this.currentSeat, this.hands[i][this.currentSeat], this.handCounts[this.currentSeat], 16) == 4)
        {
          return true;
        }
      }
      for (int i = 0; i < this.handCounts[this.currentSeat]; i += 3)
      {
        if ((this.hands[i][this.currentSeat] == this.hands[(i + 1)][this.currentSeat]) && 
          (this.hands[i][this.currentSeat] == this.hands[(i + 2)][this.currentSeat]) && 
          (analyzer.countInColumn(this.hands, this.currentSeat, this.hands[i][this.currentSeat], this.handCounts[this.currentSeat], 16) == 1))
        {
          return true;
        }
      }

      return false;
    }

    return false;
  }

  /**
   * Tests the current seat's 17 tiles, drawn tile included. checkSequenceFit sorts and swaps slots
   * of the column, so the column is copied first and put back afterwards.
   */
  private boolean canWinOnDraw()
  {
    int[] saved = new int[17];
    for (int i = 0; i <= 16; ++i) {
      saved[i] = this.hands[i][this.currentSeat];
    }
    boolean result = checkSequenceFit(this.currentSeat, this.handCounts[this.currentSeat], false);
    for (int i = 0; i <= 16; ++i)
      this.hands[i][this.currentSeat] = saved[i];
    return result;
  }

  /**
   * Only the seat after the discarder may chow, and only suit tiles (below 30). The tile % 10
   * guards keep the sequence in one suit: with rank r from 0 to 8, tile - 2 needs r > 1 and tile +
   * 2 needs r < 7. Example: discard 25 with 23 and 24 concealed sets hasLow2 and hasLow1.
   */
  private boolean checkChowOpportunity()
  {
    int tile = this.discards[this.discards[0]];
    if (tile >= 30) {
      return false;
    }
    int nextSeat = this.currentSeat >= 3 ? 0 : this.currentSeat + 1;

    int hasLow2 = 0;
    int hasLow1 = 0;
    int hasHigh1 = 0;
    int hasHigh2 = 0;
    int hasExact = 0;

    for (int i = this.handCounts[nextSeat]; i < 16; ++i) {
      int candidate = this.hands[i][nextSeat];

      if ((tile % 10 > 1) && (tile - candidate == 2))
        hasLow2 = 1;
      if ((tile % 10 > 0) && (tile - candidate == 1))
        hasLow1 = 1;
      if ((tile % 10 < 8) && (candidate - tile == 1))
        hasHigh1 = 1;
      if ((tile % 10 < 7) && (candidate - tile == 2)) {
        hasHigh2 = 1;
      }
      if (tile == candidate) {
        hasExact = 1;
      }
    }
    // Any of the three shapes tile-2 tile-1 tile, tile-1 tile tile+1 or tile tile+1 tile+2 is
    // enough.
    if (((hasLow2 & hasLow1) != 0) || ((hasLow1 & hasHigh1) != 0) || ((hasHigh1 & hasHigh2) != 0))
    {
      // Discarder 3 makes the player the next seat, who gets the chow offer unless ready is
      // already committed.
      if (this.currentSeat == 3)
      {
        if (this.readyDeclared) {
          return false;
        }
        this.phase = 8;
        this.canChow = true;
        return true;
      }

      // A computer seat holding a copy of the discard does not chow it; flags 2 and 4 both set, or
      // a lock, also block it. Otherwise the chow is queued for the hand loop as pendingAction 4.
      if (hasExact == 0)
      {
        if ((this.currentSeat != 3) && 
          (playerFlags[((this.currentSeat + 1) % 4)][2] == 1) && 
          (playerFlags[((this.currentSeat + 1) % 4)][4] == 1))
        {
          return false;
        }
        if (this.lockedSeats[((this.currentSeat + 1) % 4)] == 1) {
          return false;
        }

        this.pendingAction = 4;
        this.pendingSeat = ((this.currentSeat + 1) % 4);
        return true;
      }
    }

    return false;
  }

  /**
   * Looks for a seat with seven flowers while another seat holds the eighth: the seven-flower seat
   * becomes winnerSeat and wins from the seat that holds it, claimFrom.
   */
  private boolean hasSevenFlowerWin()
  {
    // Takes the first seat with exactly seven flowers; the paying seat is the first one with
    // exactly one.
    for (int i = 0; i < 4; ++i) {
      if (flowers[0][i] != 7) continue;
      int j = 0;
      while (j < 4 && flowers[0][j] != 1) {
        ++j;
      }
      if (j == 4) return false;
      this.winnerSeat = i;
      this.claimFrom = j;
      return true;
    }

    return false;
  }

  /**
   * Counts kong markers over all four seats (-10 for a kong from a discard or an extended pong,
   * -11 for a kong from own tiles); four or more end the hand as a draw in applyKong and
   * applySelfKong. Example: two kongs at seat 1 and one each at seats 2 and 3 give 4.
   */
  private boolean hasEnoughTriplets()
  {
    int triplets = 0;
    for (int i = 0; i < 4; ++i) {
      int exposed = analyzer.countInColumn(this.hands, i, -10, 0, this.handCounts[i]);
      triplets = analyzer.countInColumn(this.hands, i, -11, 0, this.handCounts[i]) + exposed + triplets;
    }
    return triplets >= 4;
  }

  /**
   * For each possible discard from the loose tiles, moves the drawn tile into its place and
   * records the resulting waits in waitsByDiscard. The column is restored after every trial.
   */
  private void evaluateReadyDiscards()
  {
    // Copy of seat 0's 17 slots; every trial starts from it.
    int[] saved = new int[17];
    for (int i = 0; i < 17; ++i) {
      saved[i] = this.hands[i][0];
    }
    for (int i = this.handCounts[0]; i < 17; ++i)
    {
      for (int j = 0; j < 17; ++j) {
        this.hands[j][0] = saved[j];
      }
      this.readyDiscardTile = this.hands[i][0];
      // Discarding slot i is simulated by moving the drawn tile from slot 16 into it, which frees
      // slot 16 for the trial tiles of countWaitingTiles; i = 16 stands for discarding the drawn
      // tile itself.
      this.hands[i][0] = this.hands[16][0];
      analyzer.sortColumnRange(this.hands, 0, this.handCounts[0], 15);
      countWaitingTiles(0);
    }

    for (int i = 0; i < 17; ++i)
      this.hands[i][0] = saved[i];
  }

  /**
   * Builds the scoring list for winnerSeat in scoreKinds and scoreValues, then the payout and
   * point deltas. The last entry always holds the total.
   */
  private void buildScoreList()
  {
    // Copies the melds into sortedHand with kong markers replaced by their tile: a -1 or -10 slot
    // takes the tile after it, a -11 slot the tile before it, which is where applyKong and
    // applySelfKong put the real tile.
    for (int i = 0; i < this.handCounts[this.winnerSeat]; ++i) {
      if ((this.hands[i][this.winnerSeat] == -1) || (this.hands[i][this.winnerSeat] == -10))
      {
        this.sortedHand[i] = this.hands[(i + 1)][this.winnerSeat];
      }
      else if (this.hands[i][this.winnerSeat] == -11)
      {
        this.sortedHand[i] = this.hands[(i - 1)][this.winnerSeat];
      }
      else
      {
        this.sortedHand[i] = this.hands[i][this.winnerSeat];
      }
    }
    // Fills sortedHand from slot handCounts upward with the concealed groups and puts the pair in
    // 15 and 16. It also reorders the hands column, which declareWin restores afterwards.
    checkSequenceFit(this.winnerSeat, this.handCounts[this.winnerSeat], false);
    this.scoreCount = 0;
    // The three special wins (eight flowers, seven flowers while another seat holds the eighth,
    // four kongs) score 8 and skip every other pattern, matching the shortcuts at the top of
    // checkSequenceFit.
    if (flowers[0][this.winnerSeat] == 8)
    {
      this.scoreKinds[this.scoreCount] = 5;
      this.scoreValues[this.scoreCount] = 8;
      this.scoreCount += 1;
    }
    else if ((flowers[0][this.winnerSeat] == 7) && 
      ((flowers[0][0] == 1) || 
      (flowers[0][1] == 1) || 
      (flowers[0][2] == 1) || 
      (flowers[0][3] == 1)))
    {
      this.scoreKinds[this.scoreCount] = 4;
      this.scoreValues[this.scoreCount] = 8;
      this.scoreCount += 1;
    }
    else if (analyzer.countInColumn(this.hands, this.winnerSeat, -10, 0, this.handCounts[this.winnerSeat]) + 
      analyzer.countInColumn(this.hands, this.winnerSeat, -11, 0, this.handCounts[this.winnerSeat]) == 4)
    {
      this.scoreKinds[this.scoreCount] = 10;
      this.scoreValues[this.scoreCount] = 8;
      this.scoreCount += 1;
    }
    else
    {
      // Ordinary wins add one entry per matching pattern. Example: the dealer self-draws with no
      // melds at dealerStreak 0 and nothing else matches: entries kind 16 worth 2 and kind 33
      // worth 1, total 3.
      if (isDealerFirstTurn())
      {
        this.scoreKinds[this.scoreCount] = 1;
        this.scoreValues[this.scoreCount] = 24;
        this.scoreCount += 1;
      }
      // Events from the first discards: the dealer's early ready (16) outranks an early ready
      // without melds (8); otherwise a ready state scores 1, read from playerFlags for computer
      // seats and from readyDeclared for seat 0.
      if (this.eventFlags[this.winnerSeat][0] == 1)
      {
        this.scoreKinds[this.scoreCount] = 3;
        this.scoreValues[this.scoreCount] = 16;
        this.scoreCount += 1;
      }
      else if (this.eventFlags[this.winnerSeat][1] == 1)
      {
        this.scoreKinds[this.scoreCount] = 6;
        this.scoreValues[this.scoreCount] = 8;
        this.scoreCount += 1;
      }
      else if (this.winnerSeat != 0)
      {
        if (playerFlags[this.winnerSeat][1] == 1)
        {
          this.scoreKinds[this.scoreCount] = 27;
          this.scoreValues[this.scoreCount] = 1;
          this.scoreCount += 1;
        }
      }
      else if (this.readyDeclared)
      {
        this.scoreKinds[this.scoreCount] = 27;
        this.scoreValues[this.scoreCount] = 1;
        this.scoreCount += 1;
      }

      // Three of each of the four winds 30 to 33 score 16; otherwise hasWindGap can score 8.
      if (hasWindSet())
      {
        this.scoreKinds[this.scoreCount] = 2;
        this.scoreValues[this.scoreCount] = 16;
        this.scoreCount += 1;
      }
      else if (hasWindGap())
      {
        this.scoreKinds[this.scoreCount] = 7;
        this.scoreValues[this.scoreCount] = 8;
        this.scoreCount += 1;
      }

      // Honour tiles 34 to 36: triplets of all three score 8, at least one of each 4, otherwise 1
      // per triplet of them.
      if (hasAllDragons())
      {
        this.scoreKinds[this.scoreCount] = 8;
        this.scoreValues[this.scoreCount] = 8;
        this.scoreCount += 1;
      }
      else if (hasSomeDragons())
      {
        this.scoreKinds[this.scoreCount] = 14;
        this.scoreValues[this.scoreCount] = 4;
        this.scoreCount += 1;
      }
      else
      {
        int dragonCount = countDragonTriplets();
        if (dragonCount > 0)
        {
          this.scoreKinds[this.scoreCount] = 28;
          this.scoreValues[this.scoreCount] = dragonCount;
          this.scoreCount += 1;
        }
      }
      // Concealed triplets: 5 score 8 and replace the all-triplets check; 4 score 5, 3 score 2,
      // and a hand of only triplets adds 4.
      int tripletCount = countTriplets();
      if (tripletCount == 5)
      {
        this.scoreKinds[this.scoreCount] = 9;
        this.scoreValues[this.scoreCount] = 8;
        this.scoreCount += 1;
      }
      else
      {
        if (tripletCount == 4)
        {
          this.scoreKinds[this.scoreCount] = 12;
          this.scoreValues[this.scoreCount] = 5;
          this.scoreCount += 1;
        }
        else if (tripletCount == 3)
        {
          this.scoreKinds[this.scoreCount] = 20;
          this.scoreValues[this.scoreCount] = 2;
          this.scoreCount += 1;
        }

        if (isAllTriplets())
        {
          this.scoreKinds[this.scoreCount] = 15;
          this.scoreValues[this.scoreCount] = 4;
          this.scoreCount += 1;
        }
      }

      // A hand in one suit scores 8; one suit with honours scores 4.
      if (isFlush())
      {
        this.scoreKinds[this.scoreCount] = 11;
        this.scoreValues[this.scoreCount] = 8;
        this.scoreCount += 1;
      }
      else if (isHalfFlush())
      {
        this.scoreKinds[this.scoreCount] = 13;
        this.scoreValues[this.scoreCount] = 4;
        this.scoreCount += 1;
      }

      // Five sequences score 2.
      if (isMixedTriples())
      {
        this.scoreKinds[this.scoreCount] = 21;
        this.scoreValues[this.scoreCount] = 2;
        this.scoreCount += 1;
      }
      // Winning with the wall counter at zero scores 1.
      if (isWallEmpty())
      {
        this.scoreKinds[this.scoreCount] = 24;
        this.scoreValues[this.scoreCount] = 1;
        this.scoreCount += 1;
      }

      // Five melds (handCounts 15), leaving only the pair concealed, score 1 when self-drawn and 2
      // on a discard.
      if (hasFullHand())
      {
        if (this.claimFrom == -1)
        {
          this.scoreKinds[this.scoreCount] = 18;
          this.scoreValues[this.scoreCount] = 1;
          this.scoreCount += 1;
        }
        else
        {
          this.scoreKinds[this.scoreCount] = 17;
          this.scoreValues[this.scoreCount] = 2;
          this.scoreCount += 1;
        }
      }

      // No melds except kongs from own tiles: 2 when self-drawn, 1 on a discard; a self-draw with
      // exposed melds scores 1.
      if ((isAllConcealed()) && (this.claimFrom == -1))
      {
        this.scoreKinds[this.scoreCount] = 16;
        this.scoreValues[this.scoreCount] = 2;
        this.scoreCount += 1;
      }
      else if (isAllConcealed())
      {
        this.scoreKinds[this.scoreCount] = 31;
        this.scoreValues[this.scoreCount] = 1;
        this.scoreCount += 1;
      }
      else if (this.claimFrom == -1)
      {
        this.scoreKinds[this.scoreCount] = 32;
        this.scoreValues[this.scoreCount] = 1;
        this.scoreCount += 1;
      }

      // One point per flower matching the winner's seat, in either flower set.
      if (countBonusTiles() > 0)
      {
        this.scoreKinds[this.scoreCount] = 29;
        this.scoreValues[this.scoreCount] = this.bonusMatches;
        this.scoreCount += 1;
      }

      // A full set of four flowers scores 1 as kind 19 and takes one point from the flower entry
      // just added, or replaces that entry when it held only 1. Example: flowers 40 to 43 with one
      // match give kind 29 worth 1, which becomes kind 19 worth 1.
      if ((this.bonusMatches > 0) && (hasFullBonusSet()))
      {
        if (this.bonusMatches > 1)
          this.scoreValues[(this.scoreCount - 1)] -= 1;
        else {
          this.scoreCount -= 1;
        }
        this.scoreKinds[this.scoreCount] = 19;
        this.scoreValues[this.scoreCount] = 1;
        this.scoreCount += 1;
      }

      // The dealer bonus is dealerStreak*2+1, and dealerStreak increases after every dealer win or
      // draw.
      if ((this.winnerSeat == Settings.dealerSeat) || (this.claimFrom == Settings.dealerSeat))
      {
        if (Settings.dealerStreak == 0)
        {
          this.scoreKinds[this.scoreCount] = 33;
          this.scoreValues[this.scoreCount] = 1;
        }
        else
        {
          this.scoreKinds[this.scoreCount] = 33;
          this.scoreValues[this.scoreCount] = (Settings.dealerStreak * 2 + 1);
        }

        // playerDealerStreak counts seat 0's consecutive wins as dealer for the statistics; any
        // other outcome that reaches this branch resets it.
        if ((Settings.dealerSeat == 0) && (this.winnerSeat == Settings.dealerSeat))
        {
          playerDealerStreak += 1;
          if (playerDealerStreak > Settings.maxDealerStreak)
            Settings.maxDealerStreak = playerDealerStreak;
        }
        else
        {
          playerDealerStreak = 0;
        }
        this.scoreCount += 1;
        Settings.dealerStreak += 1;
      }

      // A triplet of the round wind and one of the winner's seat wind score 1 each.
      if (hasRoundWind())
      {
        this.scoreKinds[this.scoreCount] = 30;
        this.scoreValues[this.scoreCount] = 1;
        this.scoreCount += 1;
      }
      if (hasSeatWind())
      {
        this.scoreKinds[this.scoreCount] = 35;
        this.scoreValues[this.scoreCount] = 1;
        this.scoreCount += 1;
      }
    }
    int total;
    // With no pattern scored, two zero entries are added so the total slot and the entry before it
    // still exist for drawScoreRows.
    if (this.scoreCount == 0)
    {
      this.scoreKinds[this.scoreCount] = 34;
      this.scoreValues[this.scoreCount] = 0;
      this.scoreCount += 1;
      this.scoreValues[this.scoreCount] = 0;
      this.scoreCount += 1;
      total = 0;
    }
    else
    {
      total = 0;
      // The <= also reads scoreValues[scoreCount], the slot that the total then overwrites.
      for (int i = 0; i <= this.scoreCount; ++i) {
        total += this.scoreValues[i];
      }
      this.scoreValues[this.scoreCount] = total;
      this.scoreCount += 1;
    }
    if (Settings.debugMode) {
      ++bonusTicks;
    }
    // Example: a total of 6 gives 1000 + 500 * 6 = 4000 per paying seat.
    this.payout = this.basePoints;
    this.payout += this.unitPoints * total;

    // A self-drawn win collects the payout from all three others, and a non-dealer winner also
    // collects (dealerStreak * 2 + 1) * unitPoints from the dealer; a win on a discard is paid by
    // the discarder alone. Example with payout 4000, dealerStreak 0 and a self-drawn non-dealer
    // win: winner +12500, dealer -4500, the other two -4000 each.
    for (int i = 0; i < 4; ++i)
    {
      if (i == this.winnerSeat)
      {
        this.pointDeltas[i] = (this.claimFrom == -1 ? this.payout * 3 : this.payout);
        if ((this.claimFrom == -1) && (this.winnerSeat != Settings.dealerSeat))
        {
          this.pointDeltas[i] += (Settings.dealerStreak * 2 + 1) * this.unitPoints;
        }
      }
      else if ((this.claimFrom == -1) || (this.claimFrom == i))
      {
        this.pointDeltas[i] -= this.payout;
        if ((this.claimFrom == -1) && (i == Settings.dealerSeat))
        {
          this.pointDeltas[i] -= (Settings.dealerStreak * 2 + 1) * this.unitPoints;
        }
      }
      else {
        this.pointDeltas[i] = 0;
      }
    }
    // Points before the change, the starting values of the countdown on the finished screen.
    this.pointSnapshot[0] = Settings.seat0Points;
    this.pointSnapshot[1] = Settings.seat1Points;
    this.pointSnapshot[2] = Settings.seat2Points;
    this.pointSnapshot[3] = Settings.seat3Points;

    // No seat pays more than it holds. Example: a seat with 2000 points owing 4000 is cut to
    // -2000.
    if ((this.pointDeltas[0] < 0) && (Settings.seat0Points + this.pointDeltas[0] < 0))
      this.pointDeltas[0] = (-Settings.seat0Points);
    if ((this.pointDeltas[1] < 0) && (Settings.seat1Points + this.pointDeltas[1] < 0))
      this.pointDeltas[1] = (-Settings.seat1Points);
    if ((this.pointDeltas[2] < 0) && (Settings.seat2Points + this.pointDeltas[2] < 0))
      this.pointDeltas[2] = (-Settings.seat2Points);
    if ((this.pointDeltas[3] < 0) && (Settings.seat3Points + this.pointDeltas[3] < 0)) {
      this.pointDeltas[3] = (-Settings.seat3Points);
    }
    // the winner receives exactly what the losers can pay
    int transferred = 0;
    for (int i = 0; i < 4; ++i)
    {
      if (this.pointDeltas[i] <= 0) continue;
      for (int j = 0; j < 4; ++j)
      {
        if ((j == i) || (this.pointDeltas[j] >= 0)) continue;
        // pointDeltas[j] - pointDeltas[j] * 2 is the negated change, the amount seat j pays.
        transferred += (this.pointDeltas[j] - this.pointDeltas[j] * 2);
      }
      this.pointDeltas[i] = transferred;
    }

    this.pointPending[0] = this.pointDeltas[0];
    this.pointPending[1] = this.pointDeltas[1];
    this.pointPending[2] = this.pointDeltas[2];
    this.pointPending[3] = this.pointDeltas[3];

    // Points in Settings change at once; only the display counts down afterwards.
    Settings.seat0Points += this.pointDeltas[0];
    Settings.seat1Points += this.pointDeltas[1];
    Settings.seat2Points += this.pointDeltas[2];
    Settings.seat3Points += this.pointDeltas[3];
    if (Settings.seat0Points < 0) Settings.seat0Points = 0;
    if (Settings.seat1Points < 0) Settings.seat1Points = 0;
    if (Settings.seat2Points < 0) Settings.seat2Points = 0;
    if (Settings.seat3Points < 0) Settings.seat3Points = 0;

    // Seat 0's best hand total is kept both in Settings and for this match's result screen.
    if ((this.winnerSeat == 0) && (total > Settings.maxPoints)) {
      Settings.maxPoints = total;
    }
    if ((this.winnerSeat == 0) && (total > bestPoints))
      bestPoints = total;
  }

  /**
   * True when the dealer wins before any discard or meld at the table.
   */
  private boolean isDealerFirstTurn()
  {
    return (this.winnerSeat == Settings.dealerSeat) && (this.discards[0] <= 0) && (this.handCounts[0] <= 0) && (this.handCounts[1] <= 0) && (this.handCounts[2] <= 0) && (this.handCounts[3] <= 0);
  }

  /**
   * Exactly three of each wind tile 30 to 33 in sortedHand.
   */
  private boolean hasWindSet()
  {
    if (analyzer.countValueForward(this.sortedHand, 30, 0, 16) != 3)
      return false;
    if (analyzer.countValueForward(this.sortedHand, 31, 0, 16) != 3)
      return false;
    if (analyzer.countValueForward(this.sortedHand, 32, 0, 16) != 3)
      return false;
    return analyzer.countValueForward(this.sortedHand, 33, 0, 16) == 3;
  }

  private boolean hasWindGap()
  {
    if (analyzer.indexOfValueRange(this.sortedHand, 5, 30, 0, 16) == -1)
      return false;
    if (analyzer.indexOfValueRange(this.sortedHand, 5, 31, 0, 16) == -1)
      return false;
    if (analyzer.indexOfValueRange(this.sortedHand, 5, 32, 0, 16) == -1)
      return false;
    return analyzer.indexOfValueRange(this.sortedHand, 5, 33, 0, 16) != -1;
  }

  private boolean hasAllDragons()
  {
    return (analyzer.countValueForward(this.sortedHand, 34, 0, 16) == 3) && (analyzer.countValueForward(this.sortedHand, 35, 0, 16) == 3) && (analyzer.countValueForward(this.sortedHand, 36, 0, 16) == 3);
  }

  /**
   * At least one each of tiles 34, 35 and 36.
   */
  private boolean hasSomeDragons()
  {
    return (analyzer.countValueForward(this.sortedHand, 34, 0, 16) != 0) && (analyzer.countValueForward(this.sortedHand, 35, 0, 16) != 0) && (analyzer.countValueForward(this.sortedHand, 36, 0, 16) != 0);
  }

  private int countDragonTriplets()
  {
    int count = 0;
    if (analyzer.countValueForward(this.sortedHand, 34, 0, 16) == 3)
      ++count;
    if (analyzer.countValueForward(this.sortedHand, 35, 0, 16) == 3)
      ++count;
    if (analyzer.countValueForward(this.sortedHand, 36, 0, 16) == 3)
      ++count;
    return count;
  }

  /**
   * Counts triplets among sortedHand's concealed groups, from slot handCounts up to 14, skipping
   * one equal to the discard a win was taken on because that triplet was completed by another
   * seat's tile; each kong from own tiles (-11 marker) adds one more.
   */
  private int countTriplets()
  {
    int count = 0;
    for (int i = this.handCounts[this.winnerSeat]; i < 15; i += 3) {
      if ((this.sortedHand[i] == this.sortedHand[(i + 1)]) && (this.sortedHand[i] == this.sortedHand[(i + 2)]) && (
        (this.claimFrom == -1) || 
        (this.lastTile != this.sortedHand[i])))
        ++count;
    }
    for (int i = 0; i < this.handCounts[this.winnerSeat]; ++i) {
      if (this.hands[i][this.winnerSeat] == -11) ++count;
    }

    return count;
  }

  /**
   * True when each of the five groups in sortedHand is three equal tiles.
   */
  private boolean isAllTriplets()
  {
    for (int i = 0; i < 15; i += 3)
      if ((this.sortedHand[i] != this.sortedHand[(i + 1)]) || 
        (this.sortedHand[i] != this.sortedHand[(i + 2)]))
        return false;
    return true;
  }

  /**
   * Sampling slots 1, 3, ..., 15 is enough: each group of three contains at least one odd slot, a
   * triplet or sequence holds one suit, and slot 15 is in the pair. Honours have suit 3, so a hand
   * starting with one is refused and any honour later fails the comparison.
   */
  private boolean isFlush()
  {
    int suit = this.sortedHand[0] / 10;
    if (suit == 3) return false;
    for (int i = 1; i < 17; i += 2)
      if (this.sortedHand[i] / 10 != suit)
        return false;
    return true;
  }

  /**
   * Takes the suit of the last suit tile found, then accepts only that suit and honours (tile / 10
   * == 3); with no suit tile it returns false.
   */
  private boolean isHalfFlush()
  {
    int suit = -1;
    for (int i = 0; i < 17; ++i)
      if ((this.sortedHand[i] < 30) && (this.sortedHand[i] >= 0))
        suit = this.sortedHand[i] / 10;
    if (suit != -1) {
      for (int i = 0; i < 17; ++i)
        if ((this.sortedHand[i] / 10 != suit) && (this.sortedHand[i] / 10 != 3))
          return false;
      return true;
    }
    return false;
  }

  /**
   * True when no group holds an honour or two equal tiles, so all five groups are sequences.
   */
  private boolean isMixedTriples()
  {
    for (int i = 0; i < 15; i += 3)
      if ((this.sortedHand[i] > 29) || 
        (this.sortedHand[(i + 1)] > 29) || 
        (this.sortedHand[(i + 2)] > 29) || 
        (this.sortedHand[i] == this.sortedHand[(i + 1)]) || 
        (this.sortedHand[i] == this.sortedHand[(i + 2)]) || 
        (this.sortedHand[(i + 1)] == this.sortedHand[(i + 2)]))
        return false;
    return true;
  }

  private boolean hasFullHand()
  {
    return this.handCounts[this.winnerSeat] == 15;
  }

  /**
   * True with no melds, or when every meld is a kong from own tiles, each of which holds one -11
   * marker in its three slots.
   */
  private boolean isAllConcealed()
  {
    if (this.handCounts[this.winnerSeat] == 0)
      return true;
    int count = 0;
    for (int i = 0; i <= this.handCounts[this.winnerSeat]; ++i) {
      if (this.hands[i][this.winnerSeat] == -11)
        ++count;
    }
    return count * 3 == this.handCounts[this.winnerSeat];
  }

  /**
   * The winner's seat matches flower target or target + 4, with target = (winnerSeat + 4 -
   * seatOffset) % 4 + 40. Example: seat 1 with seatOffset 3 gives target 42, so flowers 42 and 46
   * count.
   */
  private int countBonusTiles()
  {
    int target = (this.winnerSeat + 4 - this.seatOffset) % 4 + 40;
    int count = 0;
    for (int i = 0; i < flowers[0][this.winnerSeat]; ++i) {
      if (target == flowers[(i + 1)][this.winnerSeat])
        ++count;
      else if (target + 4 == flowers[(i + 1)][this.winnerSeat])
        ++count;
    }
    this.bonusMatches = count;
    return count;
  }

  /**
   * True when the winner holds all of 40 to 43 or all of 44 to 47.
   */
  private boolean hasFullBonusSet()
  {
    int flower40 = 0;
    int flower41 = 0;
    int flower42 = 0;
    int flower43 = 0;
    int flower44 = 0;
    int flower45 = 0;
    int flower46 = 0;
    int flower47 = 0;
    for (int i = 0; i < flowers[0][this.winnerSeat]; ++i) {
      int flower = flowers[(i + 1)][this.winnerSeat];
      if (40 == flower)
        flower40 = 1;
      else if (41 == flower)
        flower41 = 1;
      else if (42 == flower)
        flower42 = 1;
      else if (43 == flower)
        flower43 = 1;
      else if (44 == flower)
        flower44 = 1;
      else if (45 == flower)
        flower45 = 1;
      else if (46 == flower)
        flower46 = 1;
      else if (47 == flower) {
        flower47 = 1;
      }
    }
    if ((flower40 != 0) && (flower41 != 0) && (flower42 != 0) && (flower43 != 0))
      return true;
    return (flower44 != 0) && (flower45 != 0) && (flower46 != 0) && (flower47 != 0);
  }

  private boolean isWallEmpty()
  {
    return this.wallLeft == 0;
  }

  /**
   * Seat 0 has no voice; kind 8 uses clip 5, other kinds the clip with their own number.
   */
  private void playClaimVoice(int claimKind, int seat)
  {
    if (seat != 0) {
      int sound = claimKind == 8 ? 5 : claimKind;
      if (MainScreen.sfxOn) {
        soundBanks[(seat - 1)][sound].play(1);
      }
    }
  }

  /**
   * Draws the absolute value of a number as five digits with leading zeros, 12 pixels apart (15 in
   * style 4); style 1 adds a leading symbol, 2 and 3 pick digit sets, 0 draws nothing. Only digits
   * 0 to 4 are drawn, so 123456 shows as 23456. Example: 4500 draws 0, 4, 5, 0, 0.
   */
  public static final void drawScoreDigits(Graphics g, int value, int x, int y, int frame)
  {
    int[] digits = new int[6];
    if (value < 0) {
      // value - value * 2 equals -value.
      value -= value * 2;
    }
    digits[5] = (value / 100000);
    value %= 100000;
    digits[4] = (value / 10000);
    value %= 10000;
    digits[3] = (value / 1000);
    value %= 1000;
    digits[2] = (value / 100);
    value %= 100;
    digits[1] = (value / 10);
    digits[0] = (value % 10);

    if (frame == 0) {
      return;
    }

    if (frame == 1)
    {
      sprites[44].draw(g, 10, MainScreen.cursorX + x, MainScreen.cursorY + y);

      for (int i = 4; i >= 0; --i)
        sprites[44].draw(g, digits[i], MainScreen.cursorX + x + (5 - i) * 12, MainScreen.cursorY + y);
    }
    else if (frame == 2)
    {
      for (int i = 4; i >= 0; --i)
        sprites[47].draw(g, digits[i], MainScreen.cursorX + x + (5 - i) * 12, MainScreen.cursorY + y);
    }
    else if (frame == 3)
    {
      for (int i = 4; i >= 0; --i)
        sprites[47].draw(g, digits[i] + 10, MainScreen.cursorX + x + (5 - i) * 12, MainScreen.cursorY + y);
    }
    else if (frame == 4)
      for (int i = 4; i >= 0; --i)
        sprites[51].draw(g, digits[i], MainScreen.cursorX + x + (5 - i) * 15, MainScreen.cursorY + y);
  }

  /**
   * Recursive test that slots depth to 16 of a seat's column form groups of three plus one pair,
   * writing the groups it uses into sortedHand. At each depth it sorts the rest and tries in
   * order: the two lowest tiles as the pair (only while leftOnly is false), three equal tiles, and
   * a sequence whose +1 and +2 tiles are swapped into depth+1 and depth+2. Swaps stay in the
   * column on failure, so callers copy and restore it.
   */
  private boolean checkSequenceFit(int seat, int depth, boolean leftOnly)
  {
    if (flowers[0][seat] == 8)
      return true;
    if ((flowers[0][seat] == 7) && 
      ((flowers[0][0] == 1) || 
      (flowers[0][1] == 1) || 
      (flowers[0][2] == 1) || 
      (flowers[0][3] == 1)))
    {
      return true;
    }
    if (analyzer.countInColumn(this.hands, seat, -10, 0, this.handCounts[seat]) + 
      analyzer.countInColumn(this.hands, seat, -11, 0, this.handCounts[seat]) == 4)
    {
      return true;
    }
    analyzer.sortColumn(this.hands, seat, depth);

    // The pair is tried first; once taken, the recursion continues with leftOnly true and the pair
    // is stored in sortedHand 15 and 16.
    if ((!leftOnly) && (this.hands[depth][seat] == this.hands[(depth + 1)][seat]))
    {
      if ((depth + 2 == 17) || (checkSequenceFit(seat, depth + 2, true)))
      {
        this.sortedHand[15] = this.hands[depth][seat];
        this.sortedHand[16] = this.hands[depth][seat];
        return true;
      }
    }
    // handCounts is a multiple of 3 and the pair takes two slots, so depth 14 only occurs after
    // the pair, holding the last group; its tiles go to sortedHand 12 to 14.
    if ((depth < 15) && (this.hands[depth][seat] == this.hands[(depth + 1)][seat]) && (this.hands[depth][seat] == this.hands[(depth + 2)][seat]))
    {
      if (depth == 14)
      {
        this.sortedHand[12] = 
          (this.sortedHand[13] = 
          (this.sortedHand[14] = this.hands[depth][seat]));
        return true;
      }

      if (checkSequenceFit(seat, depth + 3, leftOnly))
      {
        // After the pair, each group sits two slots further on in the column than its place in
        // sortedHand, so it is written two slots lower. Example: handCounts 0 with the pair at
        // slots 0 and 1 puts the group at slots 2 to 4 into sortedHand 0 to 2.
        if (leftOnly)
        {
          this.sortedHand[(depth - 2)] = 
            (this.sortedHand[(depth - 1)] = 
            (this.sortedHand[depth] = this.hands[depth][seat]));
        }
        else
        {
          this.sortedHand[depth] = 
            (this.sortedHand[(depth + 1)] = 
            (this.sortedHand[(depth + 2)] = this.hands[depth][seat]));
        }
        return true;
      }
    }
    // Sequences are only formed from suit tiles. No tile code ends in 9, so a sequence cannot run
    // into the next suit: rank 7 or 8 finds no matching tile + 1 or tile + 2.
    if (this.hands[depth][seat] < 30)
    {
      int idxPlus1 = analyzer.indexOfValueInColumn(this.hands, seat, 
        this.hands[depth][seat] + 1, depth + 1, 16);
      int idxPlus2 = analyzer.indexOfValueInColumn(this.hands, seat, 
        this.hands[depth][seat] + 2, depth + 1, 16);

      if ((idxPlus1 != -1) && (idxPlus2 != -1))
      {
        if (depth == 14)
        {
          this.sortedHand[12] = this.hands[depth][seat];
          this.sortedHand[13] = (this.hands[depth][seat] + 1);
          this.sortedHand[14] = (this.hands[depth][seat] + 2);
          return true;
        }

        // The found tiles are swapped into depth+1 and depth+2 so the recursion at depth+3 sees
        // only what is left.
        this.hands[idxPlus1][seat] = this.hands[(depth + 1)][seat];
        this.hands[(depth + 1)][seat] = (this.hands[depth][seat] + 1);
        this.hands[idxPlus2][seat] = this.hands[(depth + 2)][seat];
        this.hands[(depth + 2)][seat] = (this.hands[depth][seat] + 2);

        if (checkSequenceFit(seat, depth + 3, leftOnly))
        {
          if (leftOnly)
          {
            this.sortedHand[(depth - 2)] = this.hands[depth][seat];
            this.sortedHand[(depth - 1)] = (this.hands[depth][seat] + 1);
            this.sortedHand[depth] = (this.hands[depth][seat] + 2);
          }
          else
          {
            this.sortedHand[depth] = this.hands[depth][seat];
            this.sortedHand[(depth + 1)] = (this.hands[depth][seat] + 1);
            this.sortedHand[(depth + 2)] = (this.hands[depth][seat] + 2);
          }
          return true;
        }
      }
    }
    return false;
  }

  private boolean hasRoundWind()
  {
    return analyzer.countValueForward(this.sortedHand, Settings.roundWind + 30, 0, 16) == 3;
  }

  /**
   * Exactly three of the winner's seat wind, 30 + (winnerSeat + 4 - seatOffset) % 4.
   */
  private boolean hasSeatWind()
  {
    return analyzer.countValueForward(this.sortedHand, (this.winnerSeat + 4 - this.seatOffset) % 4 + 30, 0, 16) == 3;
  }

  /**
   * Returns the first of hit rectangles 0 to 16 that strictly contains (x, y), or 999; the strict
   * tests mean a point on an edge hits nothing.
   */
  private static int findHandSlotAt(int x, int y) {
    if (Level.hitRects != null) {
      for (int i = 0; i < 17; ++i) {
        if ((x > Level.hitRects[i][0]) && (x < Level.hitRects[i][0] + Level.hitRects[i][2]) && (y > Level.hitRects[i][1]) && (y < Level.hitRects[i][1] + Level.hitRects[i][3]))
          return i;
      }
    }
    return 999;
  }

  public static final void drawBackground(Graphics g) throws Exception
  {
    sprites[19].draw(g, 0, 0, 0);
  }

  /**
   * Draws an enlarged copy of a tile above the touched slot, its left edge clamped to 0..401 to
   * stay on screen.
   */
  private void drawPlayerMarker(Graphics g, int tile, int x, int y)
  {
    int left = x - 26;
    int top = y - 73;
    if (left < 0) {
      left = 0;
    }
    else if (left > 401) {
      left = 401;
    }
    sprites[37].draw(g, 3, left, top);
    sprites[38].draw(g, toSpriteIndex(tile), left + 15, top + 7);
  }

  /**
   * Maps a tile code to a frame of sprite 36: suit codes 0-8, 10-18 and 20-28 to frames 0-26,
   * honours 30-36 to 27-33, flowers 40-47 to 34-41; -1 draws nothing. Example: 23 becomes frame
   * 21.
   */
  private void drawTileFace(Graphics g, int tile, int x, int y, int flags)
  {
    if (tile == -1)
      return;
    if (tile < 10)
    {
      sprites[36].draw(g, tile + 0, x, y + 0); return;
    }if (tile < 20)
    {
      sprites[36].draw(g, tile - 10 + 9, x, y + 0); return;
    }if (tile < 30)
    {
      sprites[36].draw(g, tile - 20 + 18, x, y + 0); return;
    }if (tile < 40)
    {
      sprites[36].draw(g, tile - 30 + 27, x, y + 0); return;
    }if (tile < 50)
      sprites[36].draw(g, tile - 40 + 34, x, y + 0);
  }

  /**
   * Draws the computer hands and seat 0's melds, then lock icons, seat 0's marker and the wall
   * counter.
   */
  private void drawTable(Graphics g)
  {
    drawSeatTwoSlots(g, 0);
    drawSideHand(g, 2);
    drawSeatOneSlots(g, 0);
    drawSideHand(g, 1);
    drawSideHand(g, 3);
    drawSeatThreeSlots(g, 0);

    if (this.lockedSeats[0] == 1)
    {
      sprites[50].draw(g, 0, MainScreen.cursorX + 391, MainScreen.cursorY + 266 - 12);
    }
    if (this.lockedSeats[1] == 1)
    {
      sprites[50].draw(g, 1, MainScreen.cursorX + 347, MainScreen.cursorY + 120);
    }
    if (this.lockedSeats[2] == 1)
    {
      sprites[50].draw(g, 2, MainScreen.cursorX + 139, MainScreen.cursorY + 112);
    }
    if (this.lockedSeats[3] == 1)
    {
      sprites[50].draw(g, 3, MainScreen.cursorX + 30, MainScreen.cursorY + 255);
    }

    // Seat 0's melds along the bottom, 27 pixels per tile plus 3 between groups. The middle slot
    // of a kong from own tiles shows a back with the tile 12 pixels above it, and the -10 slot of
    // other kongs shows the tile before it twice, stacked.
    int xOffset = 0;
    for (int i = 0; i < this.handCounts[0]; ++i)
    {
      if ((i != 0) && (i % 3 == 0)) {
        xOffset += 3;
      }
      if ((i != 0) && (this.hands[(i - 1)][0] == -1))
      {
        drawHandTile(g, -1, MainScreen.cursorX + xOffset + i * 27, MainScreen.cursorY + 320 - 38 - 12, 0);

        drawHandTile(g, this.hands[i][0], MainScreen.cursorX + xOffset + i * 27, MainScreen.cursorY + 320 - 38 - 12 - 12, 0);
      }
      else if (this.hands[i][0] == -10)
      {
        drawHandTile(g, this.hands[(i - 1)][0], MainScreen.cursorX + xOffset + i * 27, MainScreen.cursorY + 320 - 38 - 12, 0);

        drawHandTile(g, this.hands[(i - 1)][0], MainScreen.cursorX + xOffset + i * 27, MainScreen.cursorY + 320 - 38 - 12 - 12, 0);
      }
      else
      {
        drawHandTile(g, this.hands[i][0], MainScreen.cursorX + xOffset + i * 27, MainScreen.cursorY + 320 - 38 - 12, 0);
      }
    }

    sprites[40].draw(g, 43, MainScreen.cursorX + 5 + 60, MainScreen.cursorY + 250 - 12);
    if (Settings.dealerSeat == 0) {
      sprites[76].draw(g, 0, MainScreen.cursorX + 36 + 60 + 10, MainScreen.cursorY + 242 + 10 - 12);
    }

    if (this.wallLeft < 0) {
      this.wallLeft = 0;
    }
    // Two-digit wall counter from frames 10 and up of sprite 47. Example: 47 tiles left draws
    // frames 14 and 17.
    int tenDigit = this.wallLeft / 10;
    int oneDigit = this.wallLeft % 10;

    sprites[47].draw(g, tenDigit + 10, MainScreen.cursorX + 12 + 60 + 10, MainScreen.cursorY + 250 - 12);
    sprites[47].draw(g, oneDigit + 10, MainScreen.cursorX + 24 + 60 + 10, MainScreen.cursorY + 250 - 12);
  }

  /**
   * Kong markers draw a back (frame 42); other codes use toSpriteIndex.
   */
  private void drawFaceTile(Graphics g, int tile, int x, int y)
  {
    if ((tile == -1) || (tile == -11) || (tile == -10))
    {
      sprites[43].draw(g, 42, x, y);
      return;
    }
    sprites[43].draw(g, toSpriteIndex(tile), x, y);
  }

  /**
   * Same code-to-frame mapping as drawTileFace on sprite 39, with markers drawn as backs.
   */
  private void drawHandTile(Graphics g, int tile, int x, int y, int layer)
  {
    if ((tile != -1) && (tile != -11) && (tile != -10))
    {
      if (tile < 10)
      {
        sprites[39].draw(g, tile + 0, x, y + 0); return;
      }if (tile < 20)
      {
        sprites[39].draw(g, tile - 10 + 9, x, y + 0); return;
      }if (tile < 30)
      {
        sprites[39].draw(g, tile - 20 + 18, x, y + 0); return;
      }if (tile < 40)
      {
        sprites[39].draw(g, tile - 30 + 27, x, y + 0); return;
      }if (tile < 50) {
        sprites[39].draw(g, tile - 40 + 34, x, y + 0);
      }
    }
    else {
      sprites[39].draw(g, 42, x, y + 0);
    }
  }

  /**
   * Makes a pong for the seat from the last discard: two matching concealed tiles are swapped into
   * slots handCounts and handCounts+1, the tile at handCounts+2 moves to slot 16 as the tile the
   * seat must now discard, and the three meld slots get the discard. The count grows by 3, the
   * discard leaves the pile, and the seat takes the turn with tileDrawn 1.
   */
  private void applyPong(int seat)
  {
    this.lastTile = this.discards[this.discards[0]];

    for (int i = this.handCounts[seat]; i < 16; ++i) {
      if (this.hands[i][seat] == this.lastTile) {
        this.hands[i][seat] = this.hands[this.handCounts[seat]][seat];
        break;
      }
    }
    for (int i = this.handCounts[seat] + 1; i < 16; ++i) {
      if (this.hands[i][seat] == this.lastTile) {
        this.hands[i][seat] = this.hands[(this.handCounts[seat] + 1)][seat];
        break;
      }
    }
    this.hands[16][seat] = this.hands[(this.handCounts[seat] + 2)][seat];
    this.hands[this.handCounts[seat]][seat] = (this.hands[(this.handCounts[seat] + 1)][seat] = this.hands[(this.handCounts[seat] + 2)][seat] = this.lastTile);

    this.handCounts[seat] += 3;
    analyzer.sortColumnRange(this.hands, seat, this.handCounts[seat], 16);
    this.tileDrawn = 1;

    this.discards[0] -= 1;
    Level.selectedId = -1;
    this.currentSeat = seat;
  }

  private void drawTopButtons(Graphics g)
  {
    // Pressed frames for buttons 17, 18 and 19 while selectedId points at them.
    int active = Level.selectedId == 17 ? 5 : 4;
    sprites[74].draw(g, active, 319, 8);

    active = Level.selectedId == 18 ? 3 : 2;
    sprites[74].draw(g, active, 374, 8);

    active = Level.selectedId == 19 ? 1 : 0;
    sprites[74].draw(g, active, 429, 8);
  }

  /**
   * Draws the melds of computer seat 1, 2 or 3 one tile at a time. Each group is classed as a kong
   * from own tiles (-1 marker, drawn face down with an extra back on the middle tile), a -10 kong
   * (its middle slot uses the tile before it, drawn twice), or an ordinary meld. Seat 1 runs from
   * the last meld tile backwards up the right side; seats 2 and 3 run forward.
   */
  private void drawSideHand(Graphics g, int seat)
  {
    // (handCounts + 1) / 3 equals handCounts / 3 because the count is a multiple of 3.
    int groupCount = (this.handCounts[seat] + 1) / 3;
    int[] groupState = { 0, 0, 0, 0, 0 };
    int offset = 0;
    for (int i = 0; i < groupCount; ++i) {
      if (analyzer.indexOfValueInColumn(this.hands, seat, -1, offset, offset + 2) != -1)
        groupState[i] = -1;
      else if (analyzer.indexOfValueInColumn(this.hands, seat, -10, offset, offset + 2) != -1)
        groupState[i] = -10;
      else {
        groupState[i] = 1;
      }
      offset += 3;
    }

    if (seat == 1)
    {
      int[] tileIndexes = new int[17];
      for (int i = 0; i < 17; ++i)
        tileIndexes[i] = toSpriteIndex(this.hands[i][1]);
      int tileIdx = this.handCounts[seat] - 1;
      for (int i = groupCount - 1; i >= 0; --i) {
        for (int j = 0; j < 3; ++j) {
          if (groupState[i] == -1)
          {
            sprites[42].draw(g, 42, MainScreen.cursorX + 448 - tileIdx * 7, MainScreen.cursorY + 257 - tileIdx * 10);
            if (j == 1)
              sprites[42].draw(g, 42, MainScreen.cursorX + 448 - tileIdx * 7, MainScreen.cursorY + 257 - tileIdx * 10 - 14);
          }
          else if (groupState[i] == -10)
          {
            int idxOffset = 0;
            if (j == 1) {
              idxOffset = 1;
            }
            sprites[42].draw(g, tileIndexes[(tileIdx - idxOffset)], MainScreen.cursorX + 448 - tileIdx * 7, MainScreen.cursorY + 257 - tileIdx * 10);
            if (j == 1)
              sprites[42].draw(g, tileIndexes[(tileIdx - idxOffset)], MainScreen.cursorX + 448 - tileIdx * 7, MainScreen.cursorY + 257 - tileIdx * 10 - 14);
          }
          else if (groupState[i] == 1)
          {
            sprites[42].draw(g, tileIndexes[tileIdx], MainScreen.cursorX + 448 - tileIdx * 7, MainScreen.cursorY + 257 - tileIdx * 10);
          }
          --tileIdx;
        }
      }
    }

    if (seat == 2)
    {
      int[] tileIndexes = new int[17];
      for (int i = 0; i < 17; ++i)
        tileIndexes[i] = toSpriteIndex(this.hands[i][2]);
      int tileIdx = 0;
      for (int i = 0; i < groupCount; ++i) {
        for (int j = 0; j < 3; ++j) {
          if (groupState[i] == -1)
          {
            sprites[40].draw(g, 42, MainScreen.cursorX + 342 - tileIdx * 13, MainScreen.cursorY + 91 + 6);
            if (j == 1)
              sprites[40].draw(g, 42, MainScreen.cursorX + 342 - tileIdx * 13, MainScreen.cursorY + 91 + 6 - 7);
          }
          else if (groupState[i] == -10)
          {
            int idxOffset = 0;
            if (j == 1) {
              idxOffset = 1;
            }
            sprites[40].draw(g, tileIndexes[(tileIdx - idxOffset)], MainScreen.cursorX + 342 - tileIdx * 13, MainScreen.cursorY + 91 + 6);
            if (j == 1)
              sprites[40].draw(g, tileIndexes[(tileIdx - idxOffset)], MainScreen.cursorX + 342 - tileIdx * 13, MainScreen.cursorY + 91 + 6 - 7);
          }
          else if (groupState[i] == 1)
          {
            sprites[40].draw(g, tileIndexes[tileIdx], MainScreen.cursorX + 342 - tileIdx * 13, MainScreen.cursorY + 91 + 6);
          }
          ++tileIdx;
        }
      }
    }

    if (seat == 3)
    {
      int[] tileIndexes = new int[17];
      for (int i = 0; i < 17; ++i)
        tileIndexes[i] = toSpriteIndex(this.hands[i][3]);
      int tileIdx = 0;
      for (int i = 0; i < groupCount; ++i) {
        for (int j = 0; j < 3; ++j) {
          if (groupState[i] == -1)
          {
            sprites[41].draw(g, 42, MainScreen.cursorX + 101 - tileIdx * 7, MainScreen.cursorY + 103 + tileIdx * 10);
            if (j == 1)
              sprites[41].draw(g, 42, MainScreen.cursorX + 101 - tileIdx * 7, MainScreen.cursorY + 103 + tileIdx * 10 - 14);
          }
          else if (groupState[i] == -10)
          {
            int idxOffset = 0;
            if (j == 1) {
              idxOffset = 1;
            }
            sprites[41].draw(g, tileIndexes[(tileIdx - idxOffset)], MainScreen.cursorX + 101 - tileIdx * 7, MainScreen.cursorY + 103 + tileIdx * 10);
            if (j == 1)
              sprites[41].draw(g, tileIndexes[(tileIdx - idxOffset)], MainScreen.cursorX + 101 - tileIdx * 7, MainScreen.cursorY + 103 + tileIdx * 10 - 14);
          }
          else if (groupState[i] == 1)
          {
            sprites[41].draw(g, tileIndexes[tileIdx], MainScreen.cursorX + 101 - tileIdx * 7, MainScreen.cursorY + 103 + tileIdx * 10);
          }
          ++tileIdx;
        }
      }
    }
  }

  /**
   * Seat 0's row on the score board: flowers, then the concealed tiles face up, then the melds
   * with kong tiles stacked 7 pixels higher.
   */
  private void drawMeldRow(Graphics g, int seat, int xPos, int yPos)
  {
    for (int i = 1; i <= flowers[0][seat]; ++i) {
      drawFaceTile(g, flowers[i][seat], Coordinates.scoreRowX[0] + 4 + (i - 1) * 18, Coordinates.scoreRowY[0] + 34);
    }
    for (int i = this.handCounts[seat]; i < 16; ++i) {
      drawFaceTile(g, this.hands[i][seat], Coordinates.scoreRowX[0] + 150 + (i - this.handCounts[seat]) * 18, Coordinates.scoreRowY[0] + 34);
    }
    for (int i = 0; i < this.handCounts[seat]; ++i)
    {
      if ((i != 0) && (this.hands[(i - 1)][seat] == -1))
      {
        drawFaceTile(g, -1, Coordinates.scoreRowX[0] + 150 + 3 + (16 - this.handCounts[seat] + i) * 18, Coordinates.scoreRowY[0] + 34);
        drawFaceTile(g, this.hands[i][seat], Coordinates.scoreRowX[0] + 150 + 3 + (16 - this.handCounts[seat] + i) * 18, Coordinates.scoreRowY[0] + 38 - 7);
      }
      else if (this.hands[i][seat] == -10)
      {
        drawFaceTile(g, this.hands[(i - 1)][seat], Coordinates.scoreRowX[0] + 150 + 3 + (16 - this.handCounts[seat] + i) * 18, Coordinates.scoreRowY[0] + 34);
        drawFaceTile(g, this.hands[(i - 1)][seat], Coordinates.scoreRowX[0] + 150 + 3 + (16 - this.handCounts[seat] + i) * 18, Coordinates.scoreRowY[0] + 34 - 7);
      }
      else
      {
        drawFaceTile(g, this.hands[i][seat], Coordinates.scoreRowX[0] + 150 + 3 + (16 - this.handCounts[seat] + i) * 18, Coordinates.scoreRowY[0] + 34);
      }
    }
  }

  /**
   * Shows one page of the score list, six rows 20 pixels apart. Rows skip entries worth 0 and the
   * last entry, which is the total drawn at the bottom. Example: scoreCount 4 draws entries 0 to 2
   * and the total from entry 3.
   */
  private void drawScoreRows(Graphics g, int seat, int page, int xPos, int yPos)
  {
    int base = page * 6;
    for (int i = base; i < base + 6; ++i) {
      if ((this.scoreValues[i] == 0) || (i > this.scoreCount - 2))
        continue;
      sprites[78].draw(g, this.scoreKinds[i], MainScreen.cursorX + xPos + 111, MainScreen.cursorY + yPos + 131 + i % 6 * 20);
      drawTwoDigits(g, this.scoreValues[i], MainScreen.cursorX + xPos + 341, MainScreen.cursorY + yPos + 131 + i % 6 * 20);
    }
    drawTwoDigits(g, this.scoreValues[(this.scoreCount - 1)], MainScreen.cursorX + xPos + 341, MainScreen.cursorY + yPos + 261);
  }

  /**
   * Makes a kong from the last discard: three copies are swapped to handCounts..handCounts+2 and
   * stored as tile, -10, tile, so the meld takes three slots. tileDrawn 0 makes the seat draw a
   * replacement before it discards.
   */
  private void applyKong(int seat)
  {
    this.lastTile = this.discards[this.discards[0]];

    for (int i = this.handCounts[seat]; i <= 15; ++i) {
      if (this.hands[i][seat] == this.lastTile) {
        this.hands[i][seat] = this.hands[this.handCounts[seat]][seat];
        break;
      }
    }
    for (int i = this.handCounts[seat] + 1; i <= 15; ++i) {
      if (this.hands[i][seat] == this.lastTile) {
        this.hands[i][seat] = this.hands[(this.handCounts[seat] + 1)][seat];
        break;
      }
    }
    for (int i = this.handCounts[seat] + 2; i <= 15; ++i) {
      if (this.hands[i][seat] == this.lastTile) {
        this.hands[i][seat] = this.hands[(this.handCounts[seat] + 2)][seat];
        break;
      }
    }
    this.hands[this.handCounts[seat]][seat] = (this.hands[(this.handCounts[seat] + 2)][seat] = this.lastTile);
    this.hands[(this.handCounts[seat] + 1)][seat] = -10;

    this.handCounts[seat] += 3;
    analyzer.sortColumnRange(this.hands, seat, this.handCounts[seat], 15);
    this.tileDrawn = 0;

    // A fourth kong at this seat records currentSeat in claimFrom before currentSeat becomes the
    // seat; four kongs across the table instead end the hand as a draw and raise dealerStreak.
    int exposed = analyzer.countInColumn(this.hands, seat, -10, 0, this.handCounts[seat]);
    if (analyzer.countInColumn(this.hands, seat, -11, 0, this.handCounts[seat]) + exposed == 4)
    {
      this.claimFrom = this.currentSeat;
    }
    else if (hasEnoughTriplets())
    {
      Settings.dealerStreak += 1;
      this.phase = 11;
      this.animTick = 0;
    }
    this.discards[0] -= 1;
    Level.selectedId = -1;
    this.currentSeat = seat;
  }

  /**
   * Draws the current rules page and its neighbours 480 pixels apart, shifted by the drag, with
   * one dot per page below.
   */
  private void drawRulesPages(Graphics g)
  {
    sprites[46].draw(g, 0, 0, 0);
    if (this.rulesPage != 0) {
      sprites[this.rulesPage + 80 - 1].draw(g, 0, this.dragOffset - 447, 33);
    }
    sprites[this.rulesPage + 80].draw(g, 0, this.dragOffset + 33, 33);
    if (this.rulesPage != 13) {
      sprites[this.rulesPage + 80 + 1].draw(g, 0, this.dragOffset + 513, 33);
    }
    for (int i = 0; i < 14; ++i) {
      sprites[52].draw(g, i == this.rulesPage ? 0 : 1, i * 13 + 151, 260);
    }
  }

  /**
   * Intro frame by tick: ticks 21 to 30 lay out four more backs per seat every three ticks up to
   * sixteen; ticks 31 to 42 show a flower effect for seats 0 to 3 in turn if they hold flowers;
   * the round sprite shrinks over the first ten ticks.
   */
  private void drawIntro(Graphics g, int tick)
  {
    int rows;
    if ((tick >= 21) && (tick <= 23)) {
      rows = 4;
    } else if ((tick >= 24) && (tick <= 26)) {
      rows = 8;
    } else if ((tick >= 27) && (tick <= 29)) {
      rows = 12;
    } else if (tick >= 30) {
      rows = 16;
    } else {
      rows = 0;
    }
    if ((tick >= 21) && (tick <= 100)) {
      for (int i = rows - 1; i >= 0; --i) {
        sprites[42].draw(g, 43, MainScreen.cursorX + 454 + i * -6, MainScreen.cursorY + 241 + i * -9);
      }
      for (int i = 0; i < rows; ++i) {
        sprites[40].draw(g, 43, MainScreen.cursorX + 330 + i * -13, MainScreen.cursorY + 91 + i * 0);
      }
      for (int i = 0; i < rows; ++i) {
        sprites[41].draw(g, 43, MainScreen.cursorX + 98 + i * -6, MainScreen.cursorY + 102 + i * 9);
      }
      for (int i = 0; i < rows; ++i) {
        drawTileFace(g, this.hands[i][0], MainScreen.cursorX + i * 27 + 13, MainScreen.cursorY + 265, 0);
      }
    }
    // flowers drawn during the deal are shown seat by seat
    if ((tick >= 31) && (tick <= 33)) {
      if (flowers[0][0] > 0) {
        drawActionEffect(g, 6, 0, 0, this.animStep);
      }
    } else if ((tick >= 34) && (tick <= 36)) {
      if (flowers[0][1] > 0) {
        drawActionEffect(g, 6, 1, 0, this.animStep);
      }
    } else if ((tick >= 37) && (tick <= 39)) {
      if (flowers[0][2] > 0) {
        drawActionEffect(g, 6, 2, 0, this.animStep);
      }
    } else if ((tick >= 40) && (tick <= 42) && (flowers[0][3] > 0)) {
      drawActionEffect(g, 6, 3, 0, this.animStep);
    }
    try {
      drawNpcSlots(g, npcList);
    } catch (Exception localException) {
      System.out.println("drawGame_npc_r_l_ " + localException);
    }
    // Scale 1 - tick * 0.06 ends at 0.4 at tick 10, at x 6 and y 12, the same size and place paint
    // uses afterwards.
    if (tick >= 11) {
      tick = 10;
    }
    sprites[73].drawTransformed(g, windDealerFrame, 46 - tick * 4, 92 - tick * 8, 0.0F, 1.0F - tick * 0.06F, 1.0F - tick * 0.06F, 0.0F, 0.0F);
  }

  private void drawTwoDigits(Graphics g, int value, int x, int y)
  {
    if (value >= 10) {
      sprites[47].draw(g, value / 10, x, y);
    }
    sprites[47].draw(g, value % 10, x + 12, y);
  }

  /**
   * Draws the claim icon for the first frames and moves animStep forward when the seats involved
   * are ready, so playClaimAnimation can finish the animation.
   */
  private void drawActionEffect(Graphics g, int kind, int actorSeat, int targetSeat, int step)
  {
    // The two win effects (4 and 8) make playClaimAnimation step the opening frames four times
    // slower.
    if ((kind != 4) && (kind != 8)) {
      this.fastSpeed = false;
    } else {
      this.fastSpeed = true;
    }
    if (kind == 6) {
      sprites[72].draw(g, 6, MainScreen.cursorX + MainScreen.effectPositions[actorSeat][0], MainScreen.cursorY + MainScreen.effectPositions[actorSeat][1]);
    }
    // Icon frames of sprite 72 per kind: chow 0, pong 2, kong 1, win on a discard 5, kong from own
    // tiles 1, self-drawn win 4; kind 3 draws none.
    if (step <= 5) {
      if (kind == 0) {
        sprites[72].draw(g, 0, MainScreen.cursorX + MainScreen.effectPositions[actorSeat][0], MainScreen.cursorY + MainScreen.effectPositions[actorSeat][1]);
      } else if (kind == 1) {
        sprites[72].draw(g, 2, MainScreen.cursorX + MainScreen.effectPositions[actorSeat][0], MainScreen.cursorY + MainScreen.effectPositions[actorSeat][1]);
      } else if (kind == 2) {
        sprites[72].draw(g, 1, MainScreen.cursorX + MainScreen.effectPositions[actorSeat][0], MainScreen.cursorY + MainScreen.effectPositions[actorSeat][1]);
      } else if (kind != 3) {
        if (kind == 4) {
          sprites[72].draw(g, 5, MainScreen.cursorX + MainScreen.effectPositions[actorSeat][0], MainScreen.cursorY + MainScreen.effectPositions[actorSeat][1]);
        } else if (kind == 7) {
          sprites[72].draw(g, 1, MainScreen.cursorX + MainScreen.effectPositions[actorSeat][0], MainScreen.cursorY + MainScreen.effectPositions[actorSeat][1]);
        } else if (kind == 8) {
          sprites[72].draw(g, 4, MainScreen.cursorX + MainScreen.effectPositions[actorSeat][0], MainScreen.cursorY + MainScreen.effectPositions[actorSeat][1]);
        }
      }
    }
    // When seat 0 acted, the actor wait is skipped; when seat 0 is the source, the animation ends
    // once past step 14; with Settings.paused and Settings.muted both off it ends from step 5.
    if ((actorSeat == 0) && (step >= 5) && (this.animStep < 14)) {
      this.animStep = 14;
    }
    if ((targetSeat == 0) && (step >= 14)) {
      this.animStep = 26;
    }
    if ((!Settings.paused) && (!Settings.muted) && (step >= 5)) {
      this.animStep = 26;
    }
    // Claims and wins on discards wait at steps 6 to 13 for the actor and 15 to 24 for a computer
    // source, until isReadyToProceed reports them ready.
    if (kind < 5) {
      if ((step > 5) && (step <= 13) && (isReadyToProceed(actorSeat))) {
        this.animStep = 14;
      }
      if ((step > 14) && (step < 25) && (targetSeat != 0) && (isReadyToProceed(targetSeat))) {
        this.animStep = 25;
      }
    }
    if (kind == 7) {
      this.animStep = 25;
    }
    if (kind == 8) {
      if ((this.winnerSeat != 0) && (step > 5) && (step <= 13) && (isReadyToProceed(actorSeat))) {
        this.animStep = 14;
      }
      if (step > 13) {
        this.animStep = 25;
      }
    }
  }

  /**
   * Kong for the seat after its own draw. First choice is four concealed copies: three are swapped
   * to the meld slots, the fourth is replaced by the drawn tile from slot 16, and the slots become
   * -1, tile, -11. Otherwise it extends a pong: the pong's middle slot becomes -10 and the
   * concealed copy is replaced by the drawn tile. When the fourth copy is the drawn tile itself,
   * no swap finds it and slot 16 stops counting once tileDrawn is 0.
   */
  private void applySelfKong(int seat)
  {
    int i = this.handCounts[seat];
    int kongTile;
    boolean found;
    while (true) {
      if (i >= 14) {
        kongTile = -1;
        found = false;
        break;
      }
      if (analyzer.countInColumn(this.hands, seat, this.hands[i][seat], this.handCounts[seat], 16) == 4) {
        kongTile = this.hands[i][seat];
        found = true;
        break;
      }
      ++i;
    }
    if (found) {
      for (int j = this.handCounts[seat]; j < 16; ++j) {
        if (this.hands[j][seat] == kongTile) {
          this.hands[j][seat] = this.hands[this.handCounts[seat]][seat];
          break;
        }
      }
      for (int j = this.handCounts[seat] + 1; j < 16; ++j) {
        if (this.hands[j][seat] == kongTile) {
          this.hands[j][seat] = this.hands[(this.handCounts[seat] + 1)][seat];
          break;
        }
      }
      for (int j = this.handCounts[seat] + 2; j < 16; ++j) {
        if (this.hands[j][seat] == kongTile) {
          this.hands[j][seat] = this.hands[(this.handCounts[seat] + 2)][seat];
          break;
        }
      }
      for (int j = this.handCounts[seat] + 3; j < 16; ++j) {
        if (this.hands[j][seat] == kongTile) {
          this.hands[j][seat] = this.hands[16][seat];
          break;
        }
      }
      this.hands[this.handCounts[seat]][seat] = -1;
      this.hands[(this.handCounts[seat] + 1)][seat] = kongTile;
      this.hands[(this.handCounts[seat] + 2)][seat] = -11;
      this.handCounts[seat] += 3;
    } else {
      for (int j = 0; j <= this.handCounts[seat]; j += 3) {
        if ((this.hands[j][seat] == this.hands[(j + 1)][seat]) && (this.hands[j][seat] == this.hands[(j + 2)][seat]) && (analyzer.countInColumn(this.hands, seat, this.hands[j][seat], this.handCounts[seat], 16) == 1)) {
          kongTile = this.hands[j][seat];
          found = true;
          break;
        }
      }
      if (found) {
        this.hands[(analyzer.indexOfValueInColumn(this.hands, seat, kongTile, 0, this.handCounts[seat] - 2) + 1)][seat] = -10;
        for (int j = this.handCounts[seat]; j <= 15; ++j) {
          if (this.hands[j][seat] == kongTile) {
            this.hands[j][seat] = this.hands[16][seat];
            break;
          }
        }
      }
    }
    analyzer.sortColumnRange(this.hands, seat, this.handCounts[seat], 15);
    this.tileDrawn = 0;
    // wallLeft drops by one here while wall[0] does not, widening the gap between them.
    this.wallLeft -= 1;
    int exposed = analyzer.countInColumn(this.hands, seat, -10, 0, this.handCounts[seat]);
    // Four kongs at this seat set claimFrom to -1, the self-drawn value; four across the table end
    // the hand as a draw.
    if (analyzer.countInColumn(this.hands, seat, -11, 0, this.handCounts[seat]) + exposed == 4) {
      this.claimFrom = -1;
    } else if (hasEnoughTriplets()) {
      Settings.dealerStreak += 1;
      this.phase = 11;
      this.animTick = 0;
    }
  }

  /**
   * Lays discards out in rows of 8, 10, 12, 14, 16 and the rest, each row starting 20 pixels
   * further left and 23 lower, 20 pixels per tile. Example: discard 9 is the first tile of row
   * two, at x 140 and y 145.
   */
  private void drawDiscards(Graphics g)
  {
    int rowStart = 0;
    for (int i = 1; i <= this.discards[0]; ++i) {
      int x;
      int y;
      if (i <= 8) {
        x = 160;
        y = 122;
      } else if (i <= 18) {
        y = 145;
        x = 140;
        rowStart = 8;
      } else if (i <= 30) {
        y = 168;
        x = 120;
        rowStart = 18;
      } else if (i <= 44) {
        y = 191;
        x = 100;
        rowStart = 30;
      } else if (i <= 60) {
        y = 214;
        x = 80;
        rowStart = 44;
      } else {
        y = 237;
        x = 60;
        rowStart = 60;
      }
      if (this.discards[i] < 10) {
        sprites[35].draw(g, this.discards[i] + 0, x + MainScreen.cursorX + (i - 1 - rowStart) * 20, y + MainScreen.cursorY);
      } else if (this.discards[i] < 20) {
        sprites[35].draw(g, this.discards[i] + 9 - 10, x + MainScreen.cursorX + (i - 1 - rowStart) * 20, y + MainScreen.cursorY);
      } else if (this.discards[i] < 30) {
        sprites[35].draw(g, this.discards[i] + 18 - 20, x + MainScreen.cursorX + (i - 1 - rowStart) * 20, y + MainScreen.cursorY);
      } else if (this.discards[i] < 40) {
        sprites[35].draw(g, this.discards[i] + 27 - 30, x + MainScreen.cursorX + (i - 1 - rowStart) * 20, y + MainScreen.cursorY);
      } else if (this.discards[i] < 50) {
        System.out.println("showChupai : no such kind pai");
      }
    }
  }

  /**
   * Backs for seat 3's concealed tiles, one more while it holds a drawn tile and seat 0 has no
   * chow or pong offer.
   */
  private void drawSeatThreeSlots(Graphics g, int count)
  {
    int start = 16;
    if ((this.currentSeat == 3) && (this.tileDrawn == 1) && (!this.canChow) && (!this.canPong))
      start = 17;
    for (int i = this.handCounts[3]; i < start; ++i)
      sprites[41].draw(g, 43, MainScreen.cursorX + 98 - i * 6, MainScreen.cursorY + 102 + i * 9);
  }

  /**
   * Turns the press state from Level into actions: hitIndex is the rectangle touched and released
   * marks the end of a touch. Most actions are only queued in nextAction, pendingKind or flags
   * that updateFrame and nextLevel act on.
   */
  private void handleInput()
    throws Exception
  {
    if ((Level.pressed) && (this.menuState == 2))
    {
      this.dragOffset = (Level.touchX - Level.prevX);
    }
    // A swipe of type 1 that ends in the hand row with nothing selected is mapped back to a slot
    // from its end point.
    if (Level.released)
    {
      if ((Level.swipeDirection == 1) && (Level.prevY > 265) && (Level.selectedId == 999))
        Level.hitIndex = findHandSlotAt(Level.prevX, Level.prevY);
      Level.selectedId = -1;
    }
    if ((this.menuState == 2) && (Level.released))
    {
      // Swipes 3 and 4 turn the rules pages, stopping at pages 0 and 13.
      if (Level.swipeDirection == 3)
      {
        this.rulesPage = (this.rulesPage == 13 ? this.rulesPage : this.rulesPage + 1);
      }
      else if (Level.swipeDirection == 4)
      {
        this.rulesPage = (this.rulesPage == 0 ? this.rulesPage : this.rulesPage - 1);
      }
      Level.swipeDirection = 0;
    }
    switch (Level.hitIndex)
    {
    case 0:
    case 1:
    case 2:
    case 3:
    case 4:
    case 5:
    case 6:
    case 7:
    case 8:
    case 9:
    case 10:
    case 11:
    case 12:
    case 13:
    case 14:
    case 15:
    case 16:
      if ((this.readyMode) && (this.firstInput)) {
        this.firstInput = false;
      }
      // Releasing a concealed slot selects it and queues its discard; meld slots are refused. In
      // ready mode only a tile with recorded waits is discarded, and once ready is committed the
      // selection does not change.
      if ((Level.released) && (this.menuState == 0) && 
        (Level.hitIndex >= this.handCounts[0]) && (!this.finished))
      {
        if (!this.readyDeclared) {
          this.selectedSlot = Level.hitIndex;
        }

        if (this.readyMode)
        {
          for (int i = 0; i <= 16; ++i)
          {
            if (this.waitsByDiscard[this.hands[this.selectedSlot][0]][0] > 0)
            {
              if (!this.readyDeclared) {
                this.nextAction = 23;
              }
              break;
            }
          }
        }
        else if (!this.readyDeclared)
          this.nextAction = 23;
      }
      // While dragging in ready mode the selection follows the finger, so paint previews that
      // tile's waits.
      if (((!Level.dragged) && (!Level.pressed)) || (this.menuState != 0) || 
        (Level.hitIndex < this.handCounts[0]) || (!this.readyMode) || 
        (this.readyDeclared)) {
        break;
      }
      this.selectedSlot = Level.hitIndex;
      break;
    case 17:
      // Score board and rules only open on seat 0's own turn with a drawn tile, outside ready
      // mode.
      if ((Level.released) && (this.phase == 5) && (this.tileDrawn == 1) && (this.currentSeat == 0) && (!this.finished) && (!this.readyMode))
      {
        this.menuState = 1;
        Level.hitIndex = INVALID;
      }
      break;
    case 18:
      if ((Level.released) && (this.phase == 5) && (this.tileDrawn == 1) && (this.currentSeat == 0) && (!this.finished) && (!this.readyMode))
      {
        this.menuState = 2;
        Level.hitIndex = INVALID;
      }
      break;
    case 19:
      // Close: from play it resets the ready state and leaves for the menu; over a page it returns
      // to play.
      if ((Level.released) && (!this.finished))
      {
        if (this.menuState == 0)
        {
          resetRound();
          this.exitRequested = true;
        }
        else
        {
          this.menuState = 0;
        }
        Level.hitIndex = INVALID;
      }
      break;
    case 20:
      // Each claim button responds only while its offer is raised; pass needs any offer.
      if ((Level.released) && (this.canPong) && (this.menuState == 0)) {
        handleClaimButton();
        Level.activeLayer = 80;
      }
      break;
    case 21:
      if ((Level.released) && (this.canKong) && (this.menuState == 0)) {
        handleClaimButton();
        Level.activeLayer = 80;
      }
      break;
    case 22:
      if ((Level.released) && (this.canReady) && (this.menuState == 0)) {
        handleClaimButton();
        Level.activeLayer = 80;
      }
      break;
    case 23:
      if ((Level.released) && (this.canWin) && (this.menuState == 0)) {
        handleClaimButton();
        Level.activeLayer = 80;
      }
      break;
    case 24:
      if ((Level.released) && (this.canChow) && (this.menuState == 0)) {
        handleClaimButton();
        Level.activeLayer = 80;
      }
      break;
    case 25:
      if ((Level.released) && ((this.canWin) || (this.canPong) || (this.canChow) || (this.canKong) || (this.canReady)) && (this.menuState == 0)) {
        handleClaimButton();
        Level.activeLayer = 80;
      }
      break;
    case 26:
      // Chow choices: 26 and 27 pick the first or second sequence from three candidates, 28 to 30
      // one of three sequences from four; nextAction 23 makes updateFrame apply it.
      if ((Level.released) && (this.menuState == 0)) {
        Level.activeLayer = 80;
        this.pendingKind = 1;
        this.nextAction = 23;
      }
      break;
    case 27:
      if ((Level.released) && (this.menuState == 0)) {
        Level.activeLayer = 80;
        this.pendingKind = 2;
        this.nextAction = 23;
      }
      break;
    case 28:
      if ((Level.released) && (this.menuState == 0)) {
        Level.activeLayer = 80;
        this.pendingKind = 1;
        this.nextAction = 23;
      }
      break;
    case 29:
      if ((Level.released) && (this.menuState == 0)) {
        Level.activeLayer = 80;
        this.pendingKind = 2;
        this.nextAction = 23;
      }
      break;
    case 30:
      if ((Level.released) && (this.menuState == 0)) {
        Level.activeLayer = 80;
        this.pendingKind = 3;
        this.nextAction = 23;
      }
      break;
    case 31:
      // Continue after a hand, only once the point countdown has finished and the match is not
      // over.
      if ((Level.released) && (this.finished) && 
        (this.pointPending[0] == 0) && 
        (this.pointPending[1] == 0) && 
        (this.pointPending[2] == 0) && 
        (this.pointPending[3] == 0) && 
        (!this.matchWon) && 
        (!this.matchLost)) {
        this.resetRequested = true;
      }
      break;
    default:
      // Once the match is decided, any other touch leaves.
      if ((this.matchWon) || (this.matchLost))
      {
        this.exitRequested = true;
      }
      break;
    }

    if (Level.released) {
      this.dragOffset = 0;
    }
    // selectedId keeps the touched rectangle so the drawing code can show it pressed.
    Level.selectedId = Level.hitIndex;
    Level.hitIndex = INVALID;
  }

  /**
   * Two 100 ms frames with animTick 12 and 13, a short pause while the caller hides the drawn
   * tile.
   */
  private void animateWait(int frames)
  {
    this.animTick = 12;

    for (int i = 12; i <= 13; ++i) {
      clearTarget();
      runFrame(100L);
      this.animTick += 1;
    }
  }

  /**
   * Draws seat 0's concealed tiles, the drawn tile and, while a chow choice is pending, the choice
   * panel.
   */
  private void drawHands(Graphics g)
  {
    boolean showChowChoice = true;
    for (int i = this.handCounts[0]; i < 16; ++i)
    {
      int yShift = 265;
      // A selected concealed slot is raised to y 250 with an enlarged copy above it, in ready mode
      // only when discarding it leaves waits.
      if ((Level.selectedId == i) && (Level.selectedId >= this.handCounts[0]) && ((Level.dragged) || (Level.pressed) || (this.readyMode)) && 
        (!this.finished) && (this.menuState == 0))
      {
        yShift = 250;
        if ((this.readyMode) && (this.waitsByDiscard[this.hands[i][0]][0] > 0)) {
          drawPlayerMarker(g, this.hands[i][0], MainScreen.cursorX + i * 27, MainScreen.cursorY + 250 + 15);
        }
        else if ((!this.readyMode) && (!this.readyDeclared)) {
          drawPlayerMarker(g, this.hands[i][0], MainScreen.cursorX + i * 27, MainScreen.cursorY + 250 + 15);
        }
      }
      else if ((this.firstInput) && (this.waitsByDiscard[this.hands[i][0]][0] > 0) && (i >= this.handCounts[0]) && (this.readyMode) && (!this.finished) && (this.menuState == 0))
      {
        drawTileFace(g, this.hands[i][0], MainScreen.cursorX + i * 27 + 13, MainScreen.cursorY + 265 - 15, 0);
        continue;
      }
      if (!this.finished)
      {
        drawTileFace(g, this.hands[i][0], MainScreen.cursorX + i * 27 + 13, MainScreen.cursorY + yShift, 0);
      }
      else
      {
        drawTileFace(g, this.hands[i][0], MainScreen.cursorX + i * 27 + 13, yShift + MainScreen.cursorY + 15, 0);
      }
      // Frame numbers for the chow candidates and, in entry 5, the discard; chows hold only suit
      // tiles, so three ranges suffice.
      int[] chowSprites = new int[6];
      chowSprites[5] = this.discards[this.discards[0]];

      for (int t = 1; t < 6; ++t) {
        if (t != 5) {
          chowSprites[t] = this.chowTiles[t];
        }
        if (chowSprites[t] < 10)
        {
          chowSprites[t] += 0;
        }
        else if (chowSprites[t] < 20)
        {
          chowSprites[t] = (chowSprites[t] - 10 + 9);
        }
        else if (chowSprites[t] < 30)
        {
          chowSprites[t] = (chowSprites[t] - 20 + 18);
        }
      }

      // The panel is drawn at the first slot holding chowTiles[pendingKind] and moves input to the
      // choice buttons (layer 82). Three candidates give two choices, four give three; each shows
      // its two hand tiles with the discard between them.
      if ((this.pendingKind > 0) && (showChowChoice) && (this.chowTiles[this.pendingKind] == this.hands[i][0]))
      {
        Level.activeLayer = 82;
        if (this.chowTiles[0] == 3)
        {
          sprites[37].draw(g, 1, MainScreen.cursorX + 123, MainScreen.cursorY + 212);
          sprites[38].draw(g, chowSprites[1], MainScreen.cursorX + 123 + 14, MainScreen.cursorY + 212 + 8);
          sprites[38].draw(g, chowSprites[5], MainScreen.cursorX + 123 + 14 + 29, MainScreen.cursorY + 212 + 8);
          sprites[38].draw(g, chowSprites[2], MainScreen.cursorX + 123 + 14 + 29 + 29, MainScreen.cursorY + 212 + 8);

          sprites[37].draw(g, 1, MainScreen.cursorX + 241, MainScreen.cursorY + 212);
          sprites[38].draw(g, chowSprites[2], MainScreen.cursorX + 241 + 14, MainScreen.cursorY + 212 + 8);
          sprites[38].draw(g, chowSprites[5], MainScreen.cursorX + 241 + 14 + 29, MainScreen.cursorY + 212 + 8);
          sprites[38].draw(g, chowSprites[3], MainScreen.cursorX + 241 + 14 + 29 + 29, MainScreen.cursorY + 212 + 8);
        }
        else if (this.chowTiles[0] == 4)
        {
          sprites[37].draw(g, 1, MainScreen.cursorX + 65, MainScreen.cursorY + 212);
          sprites[38].draw(g, chowSprites[1], MainScreen.cursorX + 65 + 14, MainScreen.cursorY + 212 + 8);
          sprites[38].draw(g, chowSprites[5], MainScreen.cursorX + 65 + 14 + 29, MainScreen.cursorY + 212 + 8);
          sprites[38].draw(g, chowSprites[2], MainScreen.cursorX + 65 + 14 + 29 + 29, MainScreen.cursorY + 212 + 8);

          sprites[37].draw(g, 1, MainScreen.cursorX + 183, MainScreen.cursorY + 212);
          sprites[38].draw(g, chowSprites[2], MainScreen.cursorX + 183 + 14, MainScreen.cursorY + 212 + 8);
          sprites[38].draw(g, chowSprites[5], MainScreen.cursorX + 183 + 14 + 29, MainScreen.cursorY + 212 + 8);
          sprites[38].draw(g, chowSprites[3], MainScreen.cursorX + 183 + 14 + 29 + 29, MainScreen.cursorY + 212 + 8);

          sprites[37].draw(g, 1, MainScreen.cursorX + 301, MainScreen.cursorY + 212);
          sprites[38].draw(g, chowSprites[3], MainScreen.cursorX + 301 + 14, MainScreen.cursorY + 212 + 8);
          sprites[38].draw(g, chowSprites[5], MainScreen.cursorX + 301 + 14 + 29, MainScreen.cursorY + 212 + 8);
          sprites[38].draw(g, chowSprites[4], MainScreen.cursorX + 301 + 14 + 29 + 29, MainScreen.cursorY + 212 + 8);
        }
        showChowChoice = false;
      }
    }

    // The drawn tile at x 448, raised with an enlarged copy while selected.
    if ((this.currentSeat == 0) && (this.tileDrawn == 1) && (!this.forceDraw))
    {
      if ((Level.selectedId == 16) && ((Level.dragged) || (Level.pressed) || (this.readyMode))) {
        drawTileFace(g, this.hands[16][0], MainScreen.cursorX + 448, MainScreen.cursorY + 265 - 15, 0);

        if (((this.readyMode) && (this.waitsByDiscard[this.hands[16][0]][0] >= 1)) || 
          (!this.readyMode))
        {
          drawPlayerMarker(g, this.hands[16][0], MainScreen.cursorX + 448, MainScreen.cursorY + 265);
        }
      }
      else {
        drawTileFace(g, this.hands[16][0], MainScreen.cursorX + 448, MainScreen.cursorY + 265, 0);
      }
    }
  }

  /**
   * Backs for seat 1's concealed tiles, one more while it holds a drawn tile and seat 0 has no
   * chow or pong offer.
   */
  private void drawSeatOneSlots(Graphics g, int count)
  {
    int start = 15;
    if ((this.currentSeat == 1) && (this.tileDrawn == 1) && (!this.canChow) && (!this.canPong))
      start = 16;
    for (int i = start; i >= this.handCounts[1]; --i)
      sprites[42].draw(g, 43, MainScreen.cursorX + 454 + i * -6, MainScreen.cursorY + 241 + i * -9);
  }

  /**
   * Ends the hand with a win for the seat: on a discard the tile becomes the winner's slot 16; on
   * a self-draw claimFrom becomes -1. The column is saved before buildScoreList, whose
   * checkSequenceFit call reorders it, and restored after, so the finished screen shows the hand
   * as held. Phase 12 with busy plays the win animation, then statistics and settings are saved.
   */
  private void declareWin(int seat)
  {
    int[] saved = new int[17];
    if (seat != 0) {
      this.pendingAction = 5;
    }
    this.phase = 12;
    this.busy = true;
    if (this.tileDrawn == 0) {
      this.hands[16][seat] = this.discards[this.discards[0]];
      this.lastTile = this.hands[16][seat];
    } else {
      this.claimFrom = -1;
    }
    for (int i = 0; i < 17; ++i) {
      saved[i] = this.hands[i][seat];
    }
    this.winnerSeat = seat;
    this.currentSeat = seat;
    this.tileDrawn = 1;
    buildScoreList();
    if (this.winnerSeat == 0) {
      ++winCount;
      Settings.totalWins += 1;
      if (this.claimFrom == -1) {
        ++selfDrawCount;
        Settings.selfDrawWins += 1;
      }
    } else if (this.claimFrom == 0) {
      ++dealInCount;
      Settings.dealIns += 1;
    }
    for (int i = 0; i < 17; ++i) {
      this.hands[i][seat] = saved[i];
    }
    MainScreen.syncSettings(true, false);
  }

  /**
   * Draws the offered discard and the panel. The button list is built once per offer in the order
   * chow, pong, kong, ready, win, with ready only on seat 0's own draw before ready is committed;
   * the pass button (frame 5) is drawn on every call.
   */
  private void drawClaimPanel(Graphics g)
  {
    if ((this.lastTile <= 39) && ((this.tileDrawn == 0) || (this.animSpeed == 4))) {
      sprites[37].draw(g, 2, MainScreen.centerX - 13, MainScreen.centerY - 7 + 15);

      drawTileFace(g, this.lastTile, MainScreen.centerX, MainScreen.centerY + 15, 10);
    }

    if (this.claimButtons == null)
    {
      this.claimButtonCount = 0;
      this.claimButtons = new int[2][5];
      for (int i = 0; i < this.claimButtons.length; ++i) {
        for (int j = 0; j < this.claimButtons[i].length; ++j) {
          this.claimButtons[i][j] = -1;
        }
      }
      if (this.canChow)
      {
        this.claimButtons[0][this.claimButtonCount] = 4;
        this.claimButtons[1][this.claimButtonCount] = 6;
        this.claimButtonCount += 1;
      }
      if (this.canPong)
      {
        this.claimButtons[0][this.claimButtonCount] = 0;
        this.claimButtons[1][this.claimButtonCount] = 6;
        this.claimButtonCount += 1;
      }
      if (this.canKong)
      {
        this.claimButtons[0][this.claimButtonCount] = 1;
        this.claimButtons[1][this.claimButtonCount] = 6;
        this.claimButtonCount += 1;
      }
      if ((playerFlags[0][1] == 1) && (this.currentSeat == 0) && (this.tileDrawn == 1) && 
        (!this.readyDeclared))
      {
        this.claimButtons[0][this.claimButtonCount] = 2;
        this.claimButtons[1][this.claimButtonCount] = 6;
        this.claimButtonCount += 1;
      }

      if (this.canWin)
      {
        this.claimButtons[0][this.claimButtonCount] = 3;
        this.claimButtons[1][this.claimButtonCount] = 6;
        this.claimButtonCount += 1;
      }
    }

    if (this.hudFade > 0) {
      this.hudFade -= 1;
    }
    sprites[70].draw(g, 0, this.hudX, this.hudY);

    sprites[71].draw(g, 5, this.hudX + this.overlayRows[5][0], this.hudY + this.overlayRows[5][1]);

    for (int i = 0; i < this.claimButtonCount; ++i) {
      sprites[71].draw(g, this.claimButtons[0][i], this.hudX + this.overlayRows[this.claimButtons[0][i]][0], this.hudY + this.overlayRows[this.claimButtons[0][i]][1]);
    }
  }

  private void drawSeatTwoSlots(Graphics g, int count)
  {
    int start = 16;
    if ((this.currentSeat == 2) && (this.tileDrawn == 1) && (!this.canChow) && (!this.canPong))
      start = 17;
    for (int i = this.handCounts[2]; i < start; ++i)
      sprites[40].draw(g, 43, MainScreen.cursorX + 330 + i * -13, MainScreen.cursorY + 91 + i * 0);
  }

  /**
   * Chow for a computer seat. The three branches match the shapes accepted by
   * checkChowOpportunity: with tile-1 and tile-2 the meld is tile-2, tile, tile-1; with tile-1
   * only, tile-1, tile, tile+1; otherwise tile+1, tile, tile+2. The tile at handCounts+2 moves to
   * slot 16 to be discarded. Example: discard 15 with 13 and 14 concealed gives 13, 15, 14.
   */
  private void applySequence(int seat)
  {
    int tile = this.discards[this.discards[0]];
    boolean rightward = false;
    boolean inward = false;

    for (int i = this.handCounts[seat]; i < 16; ++i) {
      int other = this.hands[i][seat];

      if ((tile % 10 > 1) && (tile - other == 2))
        rightward = true;
      if ((tile % 10 > 0) && (tile - other == 1))
        inward = true;
    }
    if (inward) {
      if (rightward) {
        for (int i = this.handCounts[seat]; i < 16; ++i) {
          if (this.hands[i][seat] == tile - 2) {
            this.hands[i][seat] = this.hands[this.handCounts[seat]][seat];
            break;
          }
        }
        for (int i = this.handCounts[seat] + 1; i < 16; ++i) {
          if (this.hands[i][seat] == tile - 1) {
            this.hands[i][seat] = this.hands[(this.handCounts[seat] + 1)][seat];
            break;
          }
        }
        this.hands[16][seat] = this.hands[(this.handCounts[seat] + 2)][seat];
        this.hands[this.handCounts[seat]][seat] = (tile - 2);
        this.hands[(this.handCounts[seat] + 1)][seat] = tile;
        this.hands[(this.handCounts[seat] + 2)][seat] = (tile - 1);
        this.handCounts[seat] += 3;
      }
      else
      {
        for (int i = this.handCounts[seat]; i < 16; ++i) {
          if (this.hands[i][seat] == tile - 1) {
            this.hands[i][seat] = this.hands[this.handCounts[seat]][seat];
            break;
          }
        }
        for (int i = this.handCounts[seat] + 1; i < 16; ++i) {
          if (this.hands[i][seat] == tile + 1) {
            this.hands[i][seat] = this.hands[(this.handCounts[seat] + 1)][seat];
            break;
          }
        }
        this.hands[16][seat] = this.hands[(this.handCounts[seat] + 2)][seat];
        this.hands[this.handCounts[seat]][seat] = (tile - 1);
        this.hands[(this.handCounts[seat] + 1)][seat] = tile;
        this.hands[(this.handCounts[seat] + 2)][seat] = (tile + 1);
        this.handCounts[seat] += 3;
      }
    }
    else
    {
      for (int i = this.handCounts[seat]; i < 16; ++i) {
        if (this.hands[i][seat] == tile + 1) {
          this.hands[i][seat] = this.hands[this.handCounts[seat]][seat];
          break;
        }
      }
      for (int i = this.handCounts[seat] + 1; i < 16; ++i) {
        if (this.hands[i][seat] == tile + 2) {
          this.hands[i][seat] = this.hands[(this.handCounts[seat] + 1)][seat];
          break;
        }
      }

      this.hands[16][seat] = this.hands[(this.handCounts[seat] + 2)][seat];
      this.hands[this.handCounts[seat]][seat] = (tile + 1);
      this.hands[(this.handCounts[seat] + 1)][seat] = tile;
      this.hands[(this.handCounts[seat] + 2)][seat] = (tile + 2);
      this.handCounts[seat] += 3;
    }
    analyzer.sortColumnRange(this.hands, seat, this.handCounts[seat], 16);
    this.tileDrawn = 1;
    this.discards[0] -= 1;
    Level.selectedId = -1;
    this.currentSeat = seat;
  }

  /**
   * Score board overlay: for each of the four rows a portrait, a seat wind, the dealer mark,
   * flowers, hand and points. Computer concealed tiles and kongs from own tiles are drawn face
   * down. Row k shows wind frame (4 + k - seatOffset) % 4 + 6, so with seatOffset 2 row 0 shows
   * frame 8.
   */
  private void drawScoreBoard(Graphics g)
  {
    sprites[46].draw(g, 0, 0, 0);
    sprites[45].draw(g, 0, Coordinates.scoreRowX[0], Coordinates.scoreRowY[0]);
    sprites[45].draw(g, 1, Coordinates.scoreRowX[0], Coordinates.scoreRowY[0] + 19);
    sprites[45].draw(g, 2, Coordinates.scoreRowX[0], Coordinates.scoreRowY[0] + 19 + 24);
    sprites[45].draw(g, 0, Coordinates.scoreRowX[1], Coordinates.scoreRowY[1]);
    sprites[45].draw(g, 1, Coordinates.scoreRowX[1], Coordinates.scoreRowY[1] + 19);
    sprites[45].draw(g, 2, Coordinates.scoreRowX[1], Coordinates.scoreRowY[1] + 19 + 24);
    sprites[45].draw(g, 0, Coordinates.scoreRowX[2], Coordinates.scoreRowY[2]);
    sprites[45].draw(g, 1, Coordinates.scoreRowX[2], Coordinates.scoreRowY[2] + 19);
    sprites[45].draw(g, 2, Coordinates.scoreRowX[2], Coordinates.scoreRowY[2] + 19 + 24);
    sprites[45].draw(g, 0, Coordinates.scoreRowX[3], Coordinates.scoreRowY[3]);
    sprites[45].draw(g, 1, Coordinates.scoreRowX[3], Coordinates.scoreRowY[3] + 19);
    sprites[45].draw(g, 2, Coordinates.scoreRowX[3], Coordinates.scoreRowY[3] + 19 + 24);
    sprites[75].draw(g, 0, Coordinates.scoreRowX[0] + 6, Coordinates.scoreRowY[0]);
    sprites[75].draw(g, npcList[0] + 1, Coordinates.scoreRowX[1] + 6, Coordinates.scoreRowY[1]);
    sprites[75].draw(g, npcList[1] + 1, Coordinates.scoreRowX[2] + 6, Coordinates.scoreRowY[2]);
    sprites[75].draw(g, npcList[2] + 1, Coordinates.scoreRowX[3] + 6, Coordinates.scoreRowY[3]);
    sprites[75].draw(g, (4 - this.seatOffset) % 4 + 6, Coordinates.scoreRowX[0] + 6, Coordinates.scoreRowY[0] + 16);
    sprites[75].draw(g, (5 - this.seatOffset) % 4 + 6, Coordinates.scoreRowX[1] + 6, Coordinates.scoreRowY[1] + 16);
    sprites[75].draw(g, (6 - this.seatOffset) % 4 + 6, Coordinates.scoreRowX[2] + 6, Coordinates.scoreRowY[2] + 16);
    sprites[75].draw(g, (7 - this.seatOffset) % 4 + 6, Coordinates.scoreRowX[3] + 6, Coordinates.scoreRowY[3] + 16);
    switch (Settings.dealerSeat) {
    case 0:
      sprites[76].draw(g, 0, Coordinates.scoreRowX[0] + 133, Coordinates.scoreRowY[0] + 5);
      break;
    case 1:
      sprites[76].draw(g, 0, Coordinates.scoreRowX[1] + 133, Coordinates.scoreRowY[1] + 5);
      break;
    case 2:
      sprites[76].draw(g, 0, Coordinates.scoreRowX[2] + 133, Coordinates.scoreRowY[2] + 5);
      break;
    case 3:
      sprites[76].draw(g, 0, Coordinates.scoreRowX[3] + 133, Coordinates.scoreRowY[3] + 5);
      break;
    default:
      break;
    }
    for (int seat = 1; seat < 4; ++seat) {
      for (int i = 1; i <= flowers[0][seat]; ++i) {
        drawFaceTile(g, flowers[i][seat], Coordinates.scoreRowX[seat] + 4 + (i - 1) * 18, Coordinates.scoreRowY[seat] + 34);
      }
      for (int i = this.handCounts[seat]; i < 16; ++i) {
        drawFaceTile(g, -1, Coordinates.scoreRowX[seat] + 150 + (i - this.handCounts[seat]) * 18, Coordinates.scoreRowY[seat] + 34);
      }
      for (int i = 0; i < this.handCounts[seat]; ++i) {
        if ((i != 0) && (this.hands[(i - 1)][seat] == -1)) {
          drawFaceTile(g, -1, Coordinates.scoreRowX[seat] + 150 + 3 + (16 - this.handCounts[seat] + i) * 18, Coordinates.scoreRowY[seat] + 34);
          drawFaceTile(g, -1, Coordinates.scoreRowX[seat] + 150 + 3 + (16 - this.handCounts[seat] + i) * 18, Coordinates.scoreRowY[seat] + 34 - 7);
        } else if (this.hands[i][seat] == -10) {
          drawFaceTile(g, this.hands[(i - 1)][seat], Coordinates.scoreRowX[seat] + 150 + 3 + (16 - this.handCounts[seat] + i) * 18, Coordinates.scoreRowY[seat] + 34);
          drawFaceTile(g, this.hands[(i - 1)][seat], Coordinates.scoreRowX[seat] + 150 + 3 + (16 - this.handCounts[seat] + i) * 18, Coordinates.scoreRowY[seat] + 34 - 7);
        } else {
          drawFaceTile(g, this.hands[i][seat], Coordinates.scoreRowX[seat] + 150 + 3 + (16 - this.handCounts[seat] + i) * 18, Coordinates.scoreRowY[seat] + 34);
        }
      }
    }
    drawMeldRow(g, 0, 162, 0);
    drawScoreDigits(g, Settings.seat2Points, Coordinates.scoreRowX[2] + 56, Coordinates.scoreRowY[2] + 21, 1);
    drawScoreDigits(g, Settings.seat3Points, Coordinates.scoreRowX[3] + 56, Coordinates.scoreRowY[3] + 21, 1);
    drawScoreDigits(g, Settings.seat1Points, Coordinates.scoreRowX[1] + 56, Coordinates.scoreRowY[1] + 21, 1);
    drawScoreDigits(g, Settings.seat0Points, Coordinates.scoreRowX[0] + 56, Coordinates.scoreRowY[0] + 21, 1);
  }

  private void drawRoundEnd(Graphics g, int count)
  {
    sprites[77].draw(g, 0, 46, 96);
  }

  /**
   * Chow for seat 0 from the last discard. When one sequence fits, insertHandTile and the three
   * writes build the meld and it is applied at once; when more fit, chowTiles lists the candidates
   * and nothing is applied yet. Example: discard 24 with 22, 23 and 25 concealed gives candidates
   * 22, 23, 25, and a held 26 adds a fourth.
   */
  private void prepareChow(int seat)
  {
    int tile = this.discards[this.discards[0]];

    boolean canSimpleChow;
    if (tile < 30)
    {
      int leftmost = this.handCounts[seat];

      boolean hasLow2 = false;
      boolean hasLow1 = false;
      boolean hasHigh1 = false;
      boolean hasHigh2 = false;

      for (int i = leftmost; i < 16; ++i) {
        int other = this.hands[i][seat];
        if ((tile % 10 > 1) && (tile - other == 2))
          hasLow2 = true;
        if ((tile % 10 > 0) && (tile - other == 1))
          hasLow1 = true;
        if ((tile % 10 < 8) && (other - tile == 1))
          hasHigh1 = true;
        if ((tile % 10 < 7) && (other - tile == 2)) {
          hasHigh2 = true;
        }
      }
      if (hasLow2 && hasLow1)
      {
        if (!hasHigh1) {
          insertHandTile(seat, tile - 2, tile - 1);

          this.hands[this.handCounts[seat]][seat] = (tile - 2);
          this.hands[(this.handCounts[seat] + 1)][seat] = (tile - 1);
          this.hands[(this.handCounts[seat] + 2)][seat] = tile;
          canSimpleChow = true;
        }
        else
        {
          // more than one sequence fits: let the player choose
          this.chowTiles[0] = 3;
          this.chowTiles[1] = (tile - 2);
          this.chowTiles[2] = (tile - 1);
          this.chowTiles[3] = (tile + 1);
          if (hasHigh2) {
            this.chowTiles[0] += 1;
            this.chowTiles[4] = (tile + 2);
          }
          canSimpleChow = false;
        }
      } else if (hasLow1 && hasHigh1)
      {
        if (!hasHigh2) {
          insertHandTile(seat, tile - 1, tile + 1);

          this.hands[this.handCounts[seat]][seat] = (tile - 1);
          this.hands[(this.handCounts[seat] + 1)][seat] = tile;
          this.hands[(this.handCounts[seat] + 2)][seat] = (tile + 1);
          canSimpleChow = true;
        }
        else
        {
          this.chowTiles[0] = 3;
          this.chowTiles[1] = (tile - 1);
          this.chowTiles[2] = (tile + 1);
          this.chowTiles[3] = (tile + 2);
          canSimpleChow = false;
        }
      }
      else {
        if (hasHigh1 && hasHigh2) {
          insertHandTile(seat, tile + 1, tile + 2);

          this.hands[this.handCounts[seat]][seat] = tile;
          this.hands[(this.handCounts[seat] + 1)][seat] = (tile + 1);
          this.hands[(this.handCounts[seat] + 2)][seat] = (tile + 2);
        }
        canSimpleChow = true;
      }
    }
    else {
      canSimpleChow = true;
    }

    // Applying takes the discard off the pile and gives seat 0 the turn with tileDrawn 1, ready to
    // discard.
    if (canSimpleChow) {
      this.handCounts[seat] += 3;
      analyzer.sortColumn(this.hands, seat, this.handCounts[seat]);
      this.tileDrawn = 1;
      this.discards[0] -= 1;
      Level.selectedId = -1;
      this.currentSeat = seat;
      this.phase = 5;
    }
  }

  /**
   * Puts tileID into the seat's slot 16 and tests the 17 tiles. The copy is taken after that
   * write, so slot 16 still holds tileID when the method returns.
   */
  private boolean canWinWith(int seat, int tileID)
  {
    this.hands[16][seat] = tileID;

    int[] saved = new int[17];
    for (int i = 0; i <= 16; ++i)
      saved[i] = this.hands[i][seat];
    boolean result = checkSequenceFit(seat, this.handCounts[seat], false);
    for (int i = 0; i <= 16; ++i)
      this.hands[i][seat] = saved[i];
    return result;
  }

  /**
   * Looks for another seat holding two of the discard, a pong. Seat 0 gets the prompt at once;
   * other seats are queued in pendingAction only if no win is already pending.
   */
  private boolean canPongFrom(int winSeat)
  {
    // The first seat other than the discarder with exactly two copies among its concealed slots is
    // the claimant; a locked claimant cannot pong.
    this.lastTile = this.discards[this.discards[0]];
    int target = 0;

    while (true)
    {
      if (target > 3) {
        target = -1;
        break;
      }
      if ((target != this.currentSeat) && (analyzer.countInColumn(this.hands, target, this.lastTile, this.handCounts[target], 15) == 2))
        break;
      ++target;
    }

    if ((target != -1) && (this.lockedSeats[target] == 1)) {
      return false;
    }
    if (target == 0) {
      this.phase = 6;
      this.canPong = true;
      return true;
    }

    if ((this.canWin) || (target == -1) || (winSeat != -1)) {
      return false;
    }

    if ((this.handCounts[target] == 0) && (playerFlags[target][2] == 1) && (playerFlags[target][4] == 1))
    {
      return false;
    }
    this.pendingAction = 1;
    this.pendingSeat = target;
    return true;
  }

  /**
   * Finds the last seat other than the discarder holding three concealed copies of the discard.
   * Seat 0 is offered both kong and pong (phase 7); a computer seat is queued as pendingAction 2
   * only with no win pending. An empty wall allows no kong.
   */
  private boolean canKongFrom(int winSeat)
  {
    if (this.wallLeft == 0)
      return false;
    this.lastTile = this.discards[this.discards[0]];
    int target = -1;

    for (int i = 0; i <= 3; ++i) {
      target = (i != this.currentSeat) && (analyzer.countInColumn(this.hands, i, this.lastTile, this.handCounts[i], 15) == 3) ? i : target;
    }

    if ((target != -1) && (this.lockedSeats[target] == 1)) {
      return false;
    }
    if (target == 0) {
      this.phase = 7;
      this.canKong = true;
      this.canPong = true;
      return true;
    }

    if ((this.canWin) || (target == -1) || (winSeat != -1)) {
      return false;
    }

    if ((this.handCounts[target] == 0) && (playerFlags[target][2] == 1) && (playerFlags[target][4] == 1))
    {
      return false;
    }
    this.pendingAction = 2;
    this.pendingSeat = target;
    return true;
  }

  /**
   * Returns a score for how many tiles could still complete the seat's hand, and records the waits
   * in ready mode. Trial tiles are the codes 0 to 36, except those ending in 9, that equal or
   * neighbour a concealed tile; each goes into slot 16 and is kept when checkSequenceFit succeeds.
   * The column is restored before each trial and at the end.
   */
  private int countWaitingTiles(int seat)
  {
    int[] candidates = new int[15];
    int[] temp = new int[43];
    int tempIdx = 0;

    for (int i = 0; i < 37; ++i) {
      if (i % 10 >= 9) {
        continue;
      }
      for (int j = this.handCounts[seat]; j < 16; ++j) {
        if ((this.hands[j][seat] + 1 != i) && (this.hands[j][seat] != i) && (this.hands[j][seat] - 1 != i)) {
          continue;
        }
        temp[tempIdx] = i;
        tempIdx++;
        break;
      }
    }

    int[] saved = new int[17];
    for (int i = 0; i < 17; ++i) {
      saved[i] = this.hands[i][seat];
    }
    int candCount = 0;

    for (int i = 0; i < tempIdx; ++i)
    {
      for (int j = 0; j < 17; ++j) {
        this.hands[j][seat] = saved[j];
      }
      this.hands[16][seat] = temp[i];
      if (checkSequenceFit(seat, this.handCounts[seat], false))
      {
        candidates[candCount] = temp[i];
        candCount += 1;
      }
    }

    for (int i = 0; i < 17; ++i) {
      this.hands[i][seat] = saved[i];
    }
    // In ready mode this caches the winning tiles per candidate discard only the first time, so
    // later calls do not append duplicates.
    if ((this.readyMode) && (this.waitsByDiscard[this.readyDiscardTile][0] == 0))
    {
      for (int i = 0; i < candCount; ++i) {
        this.waitsByDiscard[this.readyDiscardTile][(i + 1)] = candidates[i];
        this.waitsByDiscard[this.readyDiscardTile][0] += 1;
      }
    }

    // each waiting tile scores 4 minus the copies already visible
    int score = 0;

    // Example: two waits, one with one copy discarded and two in the hand, the other unseen, score
    // (4 - 1 - 2) + 4 = 5.
    for (int i = 0; i < candCount; ++i) {
      score += 4;
      score = score - analyzer.countValue(this.discards, candidates[i], 1, this.discards[0]) - analyzer.countValue(saved, candidates[i], 0, 16);
    }

    return score;
  }

  /**
   * Same code-to-frame mapping as drawTileFace; negative markers pass through unchanged and codes
   * 50 and above give 0.
   */
  private int toSpriteIndex(int tile)
  {
    int result = 0;

    if (tile < 0)
    {
      result = tile;
    }
    else if (tile < 10)
    {
      result = tile + 0;
    }
    else if (tile < 20)
    {
      result = tile - 10 + 9;
    }
    else if (tile < 30)
    {
      result = tile - 20 + 18;
    }
    else if (tile < 40)
    {
      result = tile - 30 + 27;
    }
    else if (tile < 50)
    {
      result = tile - 40 + 34;
    }

    return result;
  }

  /**
   * Deals 16 tiles each to seats 1, 2 and 3 and then seat 0, each taken from a random wall
   * position.
   */
  private void dealHands()
  {
    this.wallLeft = (this.wall[0] - 16);

    for (int seat = 1; seat < 4; ++seat) {
      for (int pos = 0; pos < 16; ++pos) {
        this.hands[pos][seat] = drawWallTile();
      }
    }

    for (int pos = 0; pos < 16; ++pos)
      this.hands[pos][0] = drawWallTile();
  }

  /**
   * Six frames of 100 ms.
   */
  private void waitShort()
  {
    for (int i = 0; i < 6; ++i)
      runFrame(100L);
  }

  /**
   * One step of a computer seat's turn, called repeatedly by the hand loop: draw a tile, then on a
   * later call win, queue a kong or discard. After its discard, other seats may win, pong, kong or
   * chow; if none is offered or queued, the turn passes on.
   */
  private void runAiTurn()
  {
    if (this.skipDraw)
    {
      this.skipDraw = false;
      this.tileDrawn = 0;
    }
    else if (this.tileDrawn == 0)
    {
      this.tileDrawn = 1;

      this.hands[16][this.currentSeat] = drawWallTile();
      this.lastTile = this.hands[16][this.currentSeat];
      // A flower (40+) is moved into flowers instead of being played.
      if (this.hands[16][this.currentSeat] > 39)
      {
        waitShort();
        flowers[0][this.currentSeat] += 1;
        flowers[flowers[0][this.currentSeat]][this.currentSeat] = this.hands[16][this.currentSeat];
        this.skipDraw = true;
        // Eight flowers win at once; seven while another seat holds the eighth win for the
        // seven-flower seat, paid by that other seat.
        if (flowers[0][this.currentSeat] == 8)
        {
          declareWin(this.currentSeat);
          this.claimFrom = -1;
        }
        else if (hasSevenFlowerWin())
        {
          // As on the player's turn, the seat holding the eighth flower pays: claimFrom stays.
          this.tileDrawn = 0;
          declareWin(this.winnerSeat);
        }

        if (this.wallLeft == 0) {
          this.phase = 11;
          this.animTick = 0;
        }
      }
    }
    else if (canWinOnDraw())
    {
      // A self-drawn win is taken on a coin flip when tilt[0] is 0 or 1 and at once otherwise; a
      // declined win is tested again on the next call, since tileDrawn stays 1.
      if (tilt[0] == 0)
      {
        if (Level.randomRange(0, 1) == 0)
        {
          declareWin(this.currentSeat);
          this.claimFrom = -1;
        }
      }
      else if (tilt[0] == 1)
      {
        if (Level.randomRange(0, 1) == 0)
        {
          declareWin(this.currentSeat);
          this.claimFrom = -1;
        }
      }
      else
      {
        declareWin(this.currentSeat);
        this.claimFrom = -1;
      }
    }
    else if (hasKongCandidate())
    {
      // A possible kong is queued as pendingAction 3 for the hand loop.
      this.pendingAction = 3;
    }
    else
    {
      drawAndDiscard();

      this.lastActor = this.currentSeat;
      // claimFrom is set to the discarder before the win test, so a win on this tile is charged to
      // it.
      this.claimFrom = this.currentSeat;
      int claim = findWinningSeat();
      if ((claim == -1) || (claim == 0))
      {
      }
      else if ((playerFlags[claim][5] == 1) && (playerFlags[claim][1] == 1))
      {
        if (countWaitingTiles(claim) < 6)
        {
          if (countWaitingTiles(claim) == 5)
          {
            if (Level.randomRange(0, 10) % 2 == 0)
            {
              declareWin(claim);
            }
          }
          else if (tilt[0] == 0)
          {
            if (Level.randomRange(0, 1) == 0)
            {
              declareWin(claim);
            }
          }
          else if (tilt[0] == 1)
          {
            if (Level.randomRange(0, 1) == 0)
            {
              declareWin(claim);
            }
          }
          else
          {
            declareWin(claim);
          }
        }
      }
      else if (Level.randomRange(0, 1) == 0)
      {
        declareWin(claim);
      }

      if (this.phase != 12)
      {
        // Without a win, pong and kong are checked before chow; the chow check also runs when seat
        // 3 discarded and seat 0 already has a pong offer, so both appear together.
        boolean nextCanPong = canPongFrom(claim);
        boolean nextCanKong = canKongFrom(claim);
        boolean nextCanChow = ((this.currentSeat == 3) && (this.canPong)) || (!nextCanPong && !nextCanKong) ? checkChowOpportunity() : false;

        // With nothing offered or queued, the next seat draws.
        if ((!this.canChow) && (!this.canKong) && (!this.canPong) && (!this.canWin) && (!this.canReady) && (!nextCanPong) && (!nextCanKong) && (!nextCanChow))
        {
          this.currentSeat = (++this.currentSeat % 4);
          this.pendingSeat = -1;

          this.tileDrawn = 0;
        }
      }
    }
  }

  /**
   * Passes the deal to the next seat and resets dealerStreak; Settings.bonus cycles 0 to 3. After
   * seat 3 deals, the deal returns to seat 0, the round wind advances with 3 wrapping to 0, and
   * roundIndex grows. Example: dealer 3 in wind 1 becomes dealer 0 in wind 2, frame 8.
   */
  private void advanceRound()
  {
    Settings.dealerSeat += 1;
    Settings.dealerStreak = 0;
    Settings.bonus = ((Settings.bonus + 1) % 4);
    if (Settings.dealerSeat >= 4)
    {
      Settings.dealerSeat = 0;
      Settings.roundWind = (Settings.roundWind >= 3 ? 0 : Settings.roundWind + 1);
      this.roundIndex += 1;
    }
    // windDealerFrame = wind*4 + dealer, so 16 frames cover every wind and dealer pair.
    windDealerFrame = (Settings.roundWind * 4 + Settings.dealerSeat);
  }

  /**
   * Discard for a computer seat. Unless the seat is ready, the grouping analysis picks the slot to
   * throw and may mark the seat ready; a ready seat, or a negative choice, throws the drawn tile
   * in slot 16.
   */
  private void drawAndDiscard()
  {
    int discardPos;
    this.lastTile = this.hands[16][this.currentSeat];

    if (playerFlags[this.currentSeat][1] != 1)
    {
      analyzer.sortColumnRange(this.hands, this.currentSeat, this.handCounts[this.currentSeat], 16);
      discardPos = analyzer.chooseBestGrouping(this.currentSeat, this.hands, this.handCounts);

      if (analyzer.patternTable[this.currentSeat][1] == 1)
        playerFlags[this.currentSeat][1] = 1;
      else if (analyzer.patternTable[this.currentSeat][2] == 1)
        playerFlags[this.currentSeat][2] = 1;
    }
    else {
      discardPos = -1;
    }
    if (discardPos < 0) {
      discardPos = 16;
    }
    analyzer.addToBucket(this.currentSeat, this.hands[discardPos][this.currentSeat]);

    // Portrait animation: seatTicks climbs from 3 past 6, one step per frame on even animTick
    // values; an odd value is first made even.
    this.seatTicks[this.currentSeat] = 3;
    while (this.currentSeat != 0)
    {
      if (this.animTick % 2 == 0) {
        this.seatTicks[this.currentSeat] += 1;
      }
      else {
        this.animTick += 1;
      }
      if (this.seatTicks[this.currentSeat] > 6) {
        break;
      }
      runFrame(100L);
    }

    this.seatTicks[this.currentSeat] = 0;

    this.discards[0] += 1;
    try {
      if (sounds[5] == null) {
        sounds[5] = Display.loadSound(MainScreen.bgmFiles[5]);
      }
    }
    catch (Exception localException) {
      System.out.println("LGame.SOUND_FL[5] in setDapai() e=" + localException);
    }
    if (MainScreen.sfxOn) sounds[5].play(1);

    Level.selectedId = -1;
    // The discard goes on the pile and the drawn tile fills its slot; slots handCounts to 15 are
    // then sorted.
    this.discards[this.discards[0]] = this.hands[discardPos][this.currentSeat];

    this.hands[discardPos][this.currentSeat] = this.hands[16][this.currentSeat];
    this.tileDrawn = 0;

    analyzer.sortColumnRange(this.hands, this.currentSeat, this.handCounts[this.currentSeat], 15);
    waitShort();

    // A ready seat with at least one wait is locked and can no longer claim; with none it loses
    // the ready flag.
    if ((playerFlags[this.currentSeat][1] == 1) && (this.lockedSeats[this.currentSeat] == 0))
    {
      if (countWaitingTiles(this.currentSeat) >= 1)
      {
        this.lockedSeats[this.currentSeat] = 1;
      }
      else
      {
        playerFlags[this.currentSeat][1] = 0;
      }
    }
  }

  /**
   * Any flower in a dealt hand goes to that seat's flowers row and is replaced from the wall. It
   * recurses until no flowers remain, because a replacement tile can itself be a flower. Hands are
   * sorted only on the final pass.
   */
  private void replaceFlowers()
  {
    boolean noFlowers = true;
    for (int i = 0; i < 4; ++i)
      for (int j = 0; j < 16; ++j)
        if (this.hands[j][i] > 39)
        {
          flowers[0][i] += 1;
          flowers[flowers[0][i]][i] = this.hands[j][i];
          this.hands[j][i] = drawWallTile();

          noFlowers = false;
        }
    if (noFlowers) {
      analyzer.sortColumnRange(this.hands, 0, 0, 15);
      analyzer.sortColumnRange(this.hands, 1, 0, 15);
      analyzer.sortColumnRange(this.hands, 2, 0, 15);
      analyzer.sortColumnRange(this.hands, 3, 0, 15);
    }
    else {
      replaceFlowers();
    }
  }

  /**
   * Applies seat 0's queued choices: the end of a win animation, a discard or the back key on its
   * own turn, and a chosen chow. handleInput runs just before it in each pass of the hand loop,
   * and nextAction is cleared at the end, so a queued action lasts one pass.
   */
  protected final void updateFrame()
    throws Exception
  {
    switch (gameState)
    {
    case 5:
      // After the win animation, a short pause, then the finished screen and its continue button
      // (layer 7).
      if (this.phase == 12)
      {
        if (!this.busy) {
          runFrame(300L);
          this.finished = true;
          Level.activeLayer = 7;
        }
      }
      else if (this.phase == 5)
      {
        if ((this.currentSeat == 0) && (this.tileDrawn == 1))
        {
          // A committed ready with no win on the drawn tile discards automatically.
          if ((this.readyDeclared) && (!this.canWin))
          {
            this.nextAction = 23;
          }
          // Key 4 closes an open page, or from play leaves for the menu.
          if (Level.lastKey == 4)
          {
            if (this.menuState == 0)
            {
              this.exitRequested = true;
            }
            else if (this.menuState == 1)
            {
              this.menuState = 0;
            }
            else if (this.menuState == 2)
            {
              this.menuState = 0;
            }
          }

          switch (this.nextAction)
          {
          case 23:
            // claimFrom 0 charges seat 0 if another seat wins on this discard.
            this.claimFrom = 0;
            this.discards[0] += 1;
            try
            {
              if (sounds[5] == null) {
                sounds[5] = Display.loadSound(MainScreen.bgmFiles[5]);
              }
            }
            catch (Exception localException2) {
              System.out.println("LGame.SOUND_FL[5] in switch ( discard ) e=" + localException2);
            }
            if (MainScreen.sfxOn) sounds[5].play(1);

            Level.selectedId = -1;
            this.discards[this.discards[0]] = this.hands[this.selectedSlot][0];
            this.turnCount = 1;
            // The ready discard commits ready and locks seat 0 against claims.
            if (this.readyMode) {
              this.readyMode = false;
              this.readyDeclared = true;
              this.lockedSeats[0] = 1;
            }
            analyzer.addToBucket(this.currentSeat, this.hands[this.selectedSlot][this.currentSeat]);

            // The drawn tile fills the discarded slot and slots handCounts to 15 are sorted.
            this.hands[this.selectedSlot][0] = this.hands[16][0];
            this.tileDrawn = 0;

            analyzer.sortColumnRange(this.hands, 0, this.handCounts[0], 15);
            waitShort();
            // An uncommitted ready flag is dropped when the new hand has no waits.
            if ((playerFlags[this.currentSeat][1] == 1) && (!this.readyDeclared) && (countWaitingTiles(this.currentSeat) < 1))
            {
              playerFlags[this.currentSeat][1] = 0;
            }

            this.selectedSlot = 16;
            // Computer seats decide whether to win on this discard as in runAiTurn, except that a
            // winner without flags 5 and 1 also follows tilt[0].
            int chowSeat = findWinningSeat();

            if (chowSeat == -1)
            {
            }
            else if ((playerFlags[chowSeat][5] == 1) && (playerFlags[chowSeat][1] == 1))
            {
              if (countWaitingTiles(chowSeat) < 6)
              {
                if (countWaitingTiles(chowSeat) == 5)
                {
                  if (Level.randomRange(0, 10) % 2 == 0)
                  {
                    declareWin(chowSeat);
                  }
                }
                else if (tilt[0] == 0)
                {
                  if (Level.randomRange(0, 1) == 0)
                  {
                    declareWin(chowSeat);
                  }
                }
                else if (tilt[0] == 1)
                {
                  if (Level.randomRange(0, 1) == 0)
                  {
                    declareWin(chowSeat);
                  }
                }
                else
                {
                  declareWin(chowSeat);
                }
              }
            }
            else if (tilt[0] == 0)
            {
              if (Level.randomRange(0, 1) == 0)
              {
                declareWin(chowSeat);
              }
            }
            else if (tilt[0] == 1)
            {
              if (Level.randomRange(0, 1) == 0)
              {
                declareWin(chowSeat);
              }
            }
            else
            {
              declareWin(chowSeat);
            }

            // With no win or claim, the turn passes from seat 0 to seat 1.
            if ((this.phase != 12) && 
              (!canKongFrom(-1)) && (!canPongFrom(-1)) && (!checkChowOpportunity()))
              this.currentSeat += 1;
            break;
          default:
            break;
          }
        }
      }
      else if ((this.pendingKind != -1) && (this.nextAction == 23))
      {
        // Chosen chow: the hand tiles chowTiles[k] and chowTiles[k+1] are swapped to the meld
        // slots, the tile at handCounts+2 moves to slot 16 for the discard, and the meld is
        // written with the discard in the middle.
        int d = this.discards[this.discards[0]];

        for (int i = this.handCounts[0]; i < 16; ++i) {
          if (this.hands[i][0] == this.chowTiles[this.pendingKind]) {
            this.hands[i][0] = this.hands[this.handCounts[0]][0];
            break;
          }
        }

        for (int i = this.handCounts[0] + 1; i < 16; ++i) {
          if (this.hands[i][0] == this.chowTiles[(this.pendingKind + 1)]) {
            this.hands[i][0] = this.hands[(this.handCounts[0] + 1)][0];
            break;
          }
        }

        this.hands[16][0] = this.hands[(this.handCounts[0] + 2)][0];
        if (d < this.chowTiles[this.pendingKind]) {
          this.hands[this.handCounts[0]][0] = this.chowTiles[this.pendingKind];
          this.hands[(this.handCounts[0] + 1)][0] = d;
          this.hands[(this.handCounts[0] + 2)][0] = this.chowTiles[(this.pendingKind + 1)];
        } else {
          this.hands[this.handCounts[0]][0] = this.chowTiles[this.pendingKind];
          this.hands[(this.handCounts[0] + 1)][0] = d;
          this.hands[(this.handCounts[0] + 2)][0] = this.chowTiles[(this.pendingKind + 1)];
        }

        this.handCounts[0] += 3;

        this.discards[0] -= 1;
        Level.selectedId = -1;
        this.tileDrawn = 1;
        this.currentSeat = 0;

        this.pendingKind = -1;
        this.chowTiles[0] = 0;
        this.phase = 5;

        analyzer.sortColumnRange(this.hands, 0, this.handCounts[0], 16);

        // The ready offer is rechecked for the new hand.
        analyzer.clearFlag(this.currentSeat);
        analyzer.chooseBestGrouping(this.currentSeat, this.hands, this.handCounts);

        if (playerFlags[this.currentSeat][1] != 1)
        {
          if (analyzer.patternTable[this.currentSeat][1] == 1)
            playerFlags[this.currentSeat][1] = 1;
          else if (analyzer.patternTable[this.currentSeat][2] == 1) {
            playerFlags[this.currentSeat][2] = 1;
          }
        }

        if (playerFlags[this.currentSeat][1] == 1) {
          this.canReady = true;
          runFrame(100L);
        }
      }

      clearTarget();
      break;
    default:
      break;
    }

    clearTarget();
    this.nextAction = 0;
  }

  /**
   * Prepares meld slots for a chow by seat 0: shifts slots handCounts to 15 up by one, then swaps
   * the first copy of the first tile value after handCounts into handCounts+1 and the first copy
   * of the second after handCounts+1 into handCounts+2; setting i to 100 ends each search. The
   * caller then writes the three meld slots, and the tile pushed into slot 16 is the one to
   * discard.
   */
  protected final void insertHandTile(int seat, int insertPos, int value)
  {
    for (int i = 16; i > this.handCounts[seat]; --i) {
      this.hands[i][seat] = this.hands[(i - 1)][seat];
    }
    for (int i = this.handCounts[seat] + 1; i < 17; ++i) {
      if (this.hands[i][seat] == insertPos) {
        this.hands[i][seat] = this.hands[(this.handCounts[seat] + 1)][seat];
        i = 100;
      }
    }

    for (int i = this.handCounts[seat] + 2; i < 17; ++i)
      if (this.hands[i][seat] == value) {
        this.hands[i][seat] = this.hands[(this.handCounts[seat] + 2)][seat];
        i = 100;
      }
  }

  /**
   * Draws the frame from the hand's fields: the intro in phase 2, otherwise table, hands, claim
   * effects or panel, then any page, the top buttons and, once finished, the result panel. An
   * exception while drawing skips the rest of the frame.
   */
  @Override
  protected final void paint(Graphics g)
  {
    if (this.overlay != null)
    {
      this.overlay.draw(g);
      return;
    }
    switch (gameState)
    {
    case 5:
      try
      {
        drawBackground(g);

        if (this.phase == 2) {
          drawIntro(g, this.animTick);
        }
        else
        {
          drawDiscards(g);
          drawTable(g);
          drawNpcSlots(g, npcList);
          drawHands(g);

          sprites[73].drawTransformed(g, windDealerFrame, 6, 12, 0.0F, 0.4F, 0.4F, 0.0F, 0.0F);

          if (this.phase == 12)
          {
            // The win voice plays once per animation, guarded by animStarted; claimFrom -1 selects
            // the self-drawn effect.
            if (this.busy) {
              if (this.claimFrom != -1) {
                if (!this.animStarted) {
                  this.animStarted = true;
                  playClaimVoice(4, this.winnerSeat);
                }
                drawActionEffect(g, 4, this.winnerSeat, this.claimFrom, this.animStep);
              } else {
                if (!this.animStarted) {
                  this.animStarted = true;
                  playClaimVoice(8, this.winnerSeat);
                }
                drawActionEffect(g, 8, this.winnerSeat, 0, this.animStep);
              }
            }
          }
          else if (!this.forceDraw)
          {
            if (this.busy) {
              if (!this.animStarted) {
                this.animStarted = true;
                playClaimVoice(this.animKind, this.lastActorSeat);
              }
              drawActionEffect(g, this.animKind, this.lastActorSeat, this.lastActor, this.animStep);
            } else if ((this.readyMode) && (this.waitsByDiscard[this.hands[this.selectedSlot][0]][0] >= 1))
            {
              drawWaitingTiles(g, this.selectedSlot);
            }
            else if (this.phase == 11) {
              drawRoundEnd(g, this.animTick);
            } else if ((this.canKong) || (this.canWin) || (this.canPong) || (this.canChow) || (this.canReady))
            {
              Level.activeLayer = 81;

              drawClaimPanel(g);
            }
          }

          if (this.pendingAction != 0) {
            this.lastActor = this.currentSeat;
          }

          Level.setColor(g, 16711680);
        }
        if (this.lockedSeats[0] == 1) {
          this.lockTicks += 1;
        }

        if (this.menuState == 1)
        {
          drawScoreBoard(g);
        }
        else if (this.menuState == 2) {
          drawRulesPages(g);
        }
        drawTopButtons(g);

        if (this.finished)
        {
          sprites[46].draw(g, 0, 0, 0);
          sprites[77].draw(g, 1, 108, 106);
          sprites[77].draw(g, 3, 108, 27);
          sprites[77].draw(g, 2, 231, 263);

          sprites[45].draw(g, 0, 0, 67);
          sprites[45].draw(g, 2, 0, 86);

          // The winner's tiles start further right with fewer flowers: slotX1 = 150 - (8 -
          // flowers) * 9, e.g. 105 with three flowers; the flowers are drawn leftwards from there.
          int slotX1 = 150 - (8 - flowers[0][this.winnerSeat]) * 9;
          for (int i = flowers[0][this.winnerSeat]; i >= 1; --i) {
            drawFaceTile(g, flowers[i][this.winnerSeat], Coordinates.scoreRowX[0] + slotX1 - 6 - 18 - (flowers[0][this.winnerSeat] - i) * 18, 76);
          }

          // Melds with kong tiles raised; concealed kong markers are drawn as backs.
          for (int i = 0; i < this.handCounts[this.winnerSeat]; ++i)
          {
            if ((this.hands[i][this.winnerSeat] != -1) && (this.hands[i][this.winnerSeat] != -11))
            {
              if ((i != 0) && (this.hands[(i - 1)][this.winnerSeat] == -1))
              {
                drawFaceTile(g, -1, Coordinates.scoreRowX[0] + slotX1 + i * 18, 76);
                drawFaceTile(g, this.hands[i][this.winnerSeat], Coordinates.scoreRowX[0] + slotX1 + i * 18, 69);
              }
              else if (this.hands[i][this.winnerSeat] == -10)
              {
                drawFaceTile(g, this.hands[(i - 1)][this.winnerSeat], Coordinates.scoreRowX[0] + slotX1 + i * 18, 76);
                drawFaceTile(g, this.hands[(i - 1)][this.winnerSeat], Coordinates.scoreRowX[0] + slotX1 + i * 18, 69);
              }
              else
              {
                drawFaceTile(g, this.hands[i][this.winnerSeat], Coordinates.scoreRowX[0] + slotX1 + i * 18, 76);
              }
            }
            else {
              drawFaceTile(g, -1, Coordinates.scoreRowX[0] + slotX1 + i * 18, 76);
            }
          }

          for (int i = this.handCounts[this.winnerSeat]; i < 16; ++i)
          {
            drawFaceTile(g, this.hands[i][this.winnerSeat], Coordinates.scoreRowX[0] + slotX1 + 6 + i * 18, 76);
          }

          // The winning tile from slot 16, set apart from the hand.
          drawFaceTile(g, this.hands[16][this.winnerSeat], slotX1 + Coordinates.scoreRowX[0] + 6 + 6 + 288, 76);

          if (((!Level.dragged) && (!Level.pressed)) || (Level.selectedId != 31))
          {
            sprites[77].draw(g, 4, 226, 279);
          }
          else
          {
            sprites[77].draw(g, 5, 226, 279);
          }

          sprites[47].draw(g, 26, Coordinates.scoreBoxX[3] + 0, Coordinates.scoreBoxY[3] + 0);

          // Frame 24 of sprite 47 is drawn in each score box except the winner's.
          if (this.winnerSeat != 3)
            sprites[47].draw(g, 24, Coordinates.scoreBoxX[3] + 0 + 6, Coordinates.scoreBoxY[3] + 0 + 8);
          sprites[47].draw(g, 25, Coordinates.scoreBoxX[3] + 0 + 6, Coordinates.scoreBoxY[3] + 0 + 35);

          sprites[47].draw(g, 26, Coordinates.scoreBoxX[2] + 0, Coordinates.scoreBoxY[2] + 0 - 40);

          if (this.winnerSeat != 2)
            sprites[47].draw(g, 24, Coordinates.scoreBoxX[2] + 0 + 6, Coordinates.scoreBoxY[2] + 0 + 8 - 40);
          sprites[47].draw(g, 25, Coordinates.scoreBoxX[2] + 0 + 6, Coordinates.scoreBoxY[2] + 0 + 35 - 40);

          sprites[47].draw(g, 26, Coordinates.scoreBoxX[1] + 0, Coordinates.scoreBoxY[1] + 0);

          if (this.winnerSeat != 1)
            sprites[47].draw(g, 24, Coordinates.scoreBoxX[1] + 0 + 6, Coordinates.scoreBoxY[1] + 0 + 8);
          sprites[47].draw(g, 25, Coordinates.scoreBoxX[1] + 0 + 6, Coordinates.scoreBoxY[1] + 0 + 35);

          sprites[47].draw(g, 26, Coordinates.scoreBoxX[0] + 0, Coordinates.scoreBoxY[0] + 0);

          if (this.winnerSeat != 0)
            sprites[47].draw(g, 24, Coordinates.scoreBoxX[0] + 0 + 6, Coordinates.scoreBoxY[0] + 0 + 8);
          sprites[47].draw(g, 25, Coordinates.scoreBoxX[0] + 0 + 6, Coordinates.scoreBoxY[0] + 0 + 35);

          // Pending changes and running totals, both moving toward the final values as nextLevel
          // counts them down.
          drawScoreDigits(g, this.pointPending[1], Coordinates.scoreBoxX[1] + 0 + 27, Coordinates.scoreBoxY[1] + 0 + 7, 2);
          drawScoreDigits(g, this.pointPending[2], Coordinates.scoreBoxX[2] + 0 + 27, Coordinates.scoreBoxY[2] + 0 + 7 - 40, 2);
          drawScoreDigits(g, this.pointPending[3], Coordinates.scoreBoxX[3] + 0 + 27, Coordinates.scoreBoxY[3] + 0 + 7, 2);
          drawScoreDigits(g, this.pointPending[0], Coordinates.scoreBoxX[0] + 0 + 27, Coordinates.scoreBoxY[0] + 0 + 7, 2);

          drawScoreDigits(g, this.pointSnapshot[1], Coordinates.scoreBoxX[1] + 0 + 27, Coordinates.scoreBoxY[1] + 0 + 34, 3);
          drawScoreDigits(g, this.pointSnapshot[2], Coordinates.scoreBoxX[2] + 0 + 27, Coordinates.scoreBoxY[2] + 0 + 34 - 40, 3);
          drawScoreDigits(g, this.pointSnapshot[3], Coordinates.scoreBoxX[3] + 0 + 27, Coordinates.scoreBoxY[3] + 0 + 34, 3);
          drawScoreDigits(g, this.pointSnapshot[0], Coordinates.scoreBoxX[0] + 0 + 27, Coordinates.scoreBoxY[0] + 0 + 34, 3);

          drawScoreRows(g, this.winnerSeat, this.scrollPos, 0, 0);

          // With Settings.bonus back at 0 and start state 1 or 2, an extra panel in the current
          // language is shown.
          if (Settings.bonus == 0) {
            switch (MainScreen.getStartState())
            {
            case 1:
              sprites[56].draw(g, Settings.language, 108, 106);
              break;
            case 2:
              sprites[56].draw(g, Settings.language, 108, 106);
              break;
            default:
              break;
            }
          }
        }

        if ((!this.matchWon) && (!this.matchLost)) {
          break;
        }
        drawResultEffect(g, this.finishTick);
        break;
      } catch (Exception localException3) {
        break;
      }
    default:
      break;
    }

    Level.setColor(g, 0);
    // Clip to the area right of x 480.
    g.setClip(480, 0, screenWidth - 480, screenHeight);
  }

  /**
   * Each character has three sprites, one per seat position, at index npc * 3 + 20 + position; the
   * frame is that seat's discard animation tick.
   */
  public final void drawNpcSlots(Graphics g, int[] NpcList)
    throws Exception
  {
    sprites[(NpcList[0] * 3 + 20 + 0)].draw(g, this.seatTicks[1], 360, 0);
    sprites[(NpcList[1] * 3 + 20 + 1)].draw(g, this.seatTicks[2], 120, -1);
    sprites[(NpcList[2] * 3 + 20 + 2)].draw(g, this.seatTicks[3], 0, 0);
  }

  /**
   * Gate used by drawActionEffect before an animation continues for a computer seat. introDone is
   * set whenever Settings.muted is off; canExit is set at once unless an animation is running
   * while Settings.paused, when holdProceed must be cleared and five more calls made. When both
   * hold, it returns true and resets all four fields for the next wait.
   */
  public final boolean isReadyToProceed(int seat)
  {
    if (!Settings.muted) {
      this.introDone = true;
    }

    if ((this.busy) && (Settings.paused))
    {
      if (this.holdProceed)
      {
        this.canExit = false;
      } else if (this.introFrames < 5)
      {
        ++this.introFrames;
        this.canExit = false;
      } else if (this.introFrames >= 5)
      {
        this.canExit = true;
      }
    }
    else {
      this.canExit = true;
    }

    boolean ready = (this.introDone) && (this.canExit);

    if (ready)
    {
      this.introDone = false;
      this.canExit = false;
      this.holdProceed = true;
      this.introFrames = 0;
    }
    return ready;
  }

  /**
   * Removes a tile at a random position of the wall, closes the gap by shifting the later tiles
   * down, and lowers both wall[0] and wallLeft. With wallLeft at 1 or less beforehand, the hand is
   * marked as a draw (phase 11) and dealerStreak grows, but a tile is still returned.
   */
  protected final int drawWallTile() {
    if (this.wallLeft <= 1)
    {
      Settings.dealerStreak += 1;
      this.phase = 11;
      this.animTick = 0;
      this.tileDrawn = 0;
    }

    int idx = Level.randomRange(0, this.wall[0]) + 1;
    int tile = this.wall[idx];
    this.wall[0] -= 1;
    this.wallLeft -= 1;
    for (int i = idx; i <= this.wall[0]; ++i) {
      this.wall[i] = this.wall[(i + 1)];
    }
    return tile;
  }

  /**
   * Centres the waits of the selected discard: each tile takes 35 pixels, so the start x drops
   * about 17.5 pixels per extra tile, from 227 for one to 87 for nine.
   */
  public final void drawWaitingTiles(Graphics g, int slot) throws Exception
  {
    sprites[37].draw(g, 0, 70, 131);
    int waitCount = this.waitsByDiscard[this.hands[slot][0]][0];
    int x = waitCount == 1 ? 227
      : waitCount == 2 ? 209
      : waitCount == 3 ? 192
      : waitCount == 4 ? 174
      : waitCount == 5 ? 157
      : waitCount == 6 ? 139
      : waitCount == 7 ? 122 : waitCount == 8 ? 104 : waitCount == 9 ? 87 : 0;

    if (this.waitsByDiscard[this.hands[slot][0]][0] >= 1)
    {
      for (int k = 1; k <= this.waitsByDiscard[this.hands[slot][0]][0]; ++k) {
        drawTileFace(g, this.waitsByDiscard[this.hands[slot][0]][k], MainScreen.cursorX + x + (k - 1) * 27 + (k - 1) * 8, MainScreen.cursorY + 141, 10);
      }
    }
  }

  /**
   * Runs the claim or win animation frame by frame until busy clears. For a win it sets actor and
   * source from winnerSeat and claimFrom. Steps 0 to 5 advance every frame, or every fourth in
   * fast mode; step 14 advances to 15; other steps wait for drawActionEffect to jump them, and at
   * 25 or more the animation ends.
   */
  public final void playClaimAnimation()
    throws Exception
  {
    this.busy = true;

    if (this.phase == 12)
    {
      this.lastActorSeat = this.winnerSeat;
      this.lastActor = this.claimFrom;
      this.animKind = 4;
      if (this.claimFrom == -1)
      {
        this.animKind = 8;
        this.lastActor = 0;
      }
    }
    else if (this.animKind == 0) {
      // For a chow the source is the previous seat: (lastActorSeat - 1 + 4) % 4 gives 0 for actor
      // 1 and 3 for actor 0.
      this.lastActor = ((this.lastActorSeat - 1 + 4) % 4);
    }

    if (this.animKind != 7) {
      this.canExit = false;
    }
    int c = 0;
    while (this.busy)
    {
      if (this.animStep < 25)
      {
        if (this.animStep <= 5) {
          ++c;
          if (!this.fastSpeed)
            this.animStep += 1;
          else if ((c % 4 == 0) && (this.fastSpeed)) {
            this.animStep += 1;
          }
        }
        else if (this.animStep == 14)
        {
          this.canExit = false;
          this.animStep += 1;
        }
      }
      else
      {
        this.animStep = 0;
        this.busy = false;
        this.animStarted = false;
        // A self-drawn win holds 200 ms longer.
        if ((this.phase == 12) && (this.claimFrom == -1)) {
          runFrame(200L);
        }
      }
      runFrame(100L);
    }
    clearTarget();
  }

  /**
   * Match-end animation by tick: a loss cycles four shaking frames for 16 ticks then alternates
   * two positions; a win tilts for 8 ticks, plays frames (tick - 4) / 5 with side sparks until
   * tick 22, then bobs. After tick 35 it asks the level to exit.
   */
  public final void drawResultEffect(Graphics g, int tick)
  {
    sprites[46].draw(g, 0, 0, 0);
    int[][] frames = { { 215, 198, 1, 0, 0 }, { 197, 209, 2, 29, 7 }, { 215, 198, 1, 0, 0 }, { 204, 214, 3, -36, 10 } };
    float[] angles = { 0.0F, 16.0F, 0.0F, -16.0F };
    int[] bounce = { -20, 35, 45, 21, 0 };
    if (this.matchLost) {
      if (tick < 16) {
        sprites[49].draw(g, frames[tick % 4][2], MainScreen.cursorX + frames[tick % 4][0], MainScreen.cursorY + frames[tick % 4][1]);
        sprites[49].drawTransformed(g, 0, frames[tick % 4][3] + 131, frames[tick % 4][4] + 15, angles[tick % 4], 1.0F, 1.0F, 250.0F, 128.0F);
      } else if (tick >= 16) {
        sprites[49].draw(g, 1, MainScreen.cursorX + frames[0][0], frames[0][1] + MainScreen.cursorY);
        sprites[49].draw(g, 0, MainScreen.cursorX + 131, MainScreen.cursorY + 15 + tick % 2 * 10);
      }
    } else if (this.matchWon) {
      if (tick < 8) {
        sprites[48].drawTransformed(g, 5, 94, 32, angles[tick % 2 == 0 ? 1 : 3], 1.0F, 1.0F, 242.0F, 121.0F);
        sprites[48].draw(g, 0, MainScreen.cursorX + 151, MainScreen.cursorY + 191);
      } else if (tick < 23) {
        sprites[48].draw(g, (tick - 4) / 5, MainScreen.cursorX + 151, MainScreen.cursorY + 191);
        if ((tick != 9) && (tick != 14) && (tick != 19)) {
          if ((tick == 10) || (tick == 15) || (tick == 20)) {
            sprites[48].draw(g, 4, MainScreen.cursorX + 120 - 12, MainScreen.cursorY + 209 - 5);
            sprites[48].drawFlipped(g, 4, MainScreen.cursorX + 299 + 12, MainScreen.cursorY + 209 - 5, 2);
          }
        } else {
          sprites[48].draw(g, 4, MainScreen.cursorX + 120, MainScreen.cursorY + 209);
          sprites[48].drawFlipped(g, 4, MainScreen.cursorX + 299, MainScreen.cursorY + 209, 2);
        }
        sprites[48].draw(g, 5, MainScreen.cursorX + 94, MainScreen.cursorY + 32 + bounce[(tick - 8) % 5]);
      } else if (tick >= 23) {
        sprites[48].draw(g, 3, MainScreen.cursorX + 151, MainScreen.cursorY + 191);
        sprites[48].draw(g, 5, MainScreen.cursorX + 94, MainScreen.cursorY + 32 - tick % 2 * 10);
      }
    }
    if (tick > 35) {
      this.exitRequested = true;
    }
  }

  /**
   * Starts a match: stakes 1000 and 500, all seats at 10000, first wind, dealer seat 0, and
   * cleared statistics.
   */
  protected final void resetGame()
  {
    bonusTicks = 0;
    this.basePoints = 1000;
    this.unitPoints = 500;

    Settings.seat0Points = 10000;
    Settings.seat1Points = 10000;
    Settings.seat2Points = 10000;
    Settings.seat3Points = 10000;

    Settings.bonus = 0;
    Settings.roundWind = 0;
    Settings.dealerSeat = 0;

    this.maxRounds = 9999;

    this.roundIndex = 0;
    bestPoints = 0;
    playerDealerStreak = 0;
    dealInCount = 0;
    selfDrawCount = 0;
    winCount = 0;
  }

  /**
   * Clears the ready flags (columns 1 and 2) and the locks of all seats; it returns true on every
   * call, which callers test.
   */
  protected final boolean resetRound()
    throws Exception
  {
    for (int seat = 0; seat <= 3; ++seat) {
      for (int f = 1; f <= 2; ++f) {
        playerFlags[seat][f] = 0;
      }
    }
    for (int seat = 0; seat <= 3; ++seat) {
      this.lockedSeats[seat] = 0;
    }
    this.endTick = 0;

    return true;
  }

  /**
   * Outer loop of the level, switching on gameState until a case returns the next Level. State 5
   * sets up and plays a whole hand: roll dice, build the wall, deal, then repeat the phase step,
   * the finished-hand logic, input and updateFrame until the hand leaves.
   */
  @Override
  protected final Level nextLevel()
    throws Exception
  {
    Display.releaseAll();
    if (MainScreen.musicOn)
    {
      for (int i = 0; i < 5; ++i) {
        sounds[i] = null;
      }
      sounds[2] = Display.loadSound(MainScreen.bgmFiles[2]);
      sounds[2].setLoop(0);
    }

    System.gc();
    while (true)
    {
      Level next;
      outer:
      switch (gameState)
      {
      case 0:
        // A new match passes through 0 and 1 into play.
        resetGame();
        gameState = 1;
        continue;
      case 1:
        this.animTick = 0;
        this.phase = 2;
        gameState = 5;
        MainScreen.collectGarbage(-1);
        analyzer.copyFrom(playerFlags);
        continue;
      case 2:
        MainScreen.collectGarbage(-1);
        clearTarget();
        this.animTick = 0;
        gameState = 5;
        continue;
      case 3:
        // Result screen with this match's statistics for seat 0.
        changeLevel(new ResultScreen(7, winCount, selfDrawCount, dealInCount, playerDealerStreak, bestPoints));
        gameState = 10;
        continue;
      case 5:
      {
        if (Settings.debugMode) {
          this.unitPoints += bonusTicks * MainScreen.stakeTable[Settings.courseIndex][4];
        } else {
          this.unitPoints = 500;
          this.basePoints = 1000;
        }
        getSoftKey("\u9078\u55ae", "\u8cc7\u8a0a");

        // seatOffset from the dice; for example values 2, 3 and 4 total 9 and give offset 0.
        this.dice1 = Level.randomRange(0, 6);
        this.dice2 = Level.randomRange(0, 6);
        this.dice3 = Level.randomRange(0, 6);
        this.diceTotal = (this.dice1 + this.dice2 + this.dice3);
        this.seatOffset = ((this.diceTotal - 1) % 4);
        // 136 suit and honour tiles followed by 8 flowers (40..47)
        this.wall[0] = 144;
        // Tile i belongs to kind i / 4; kind / 9 is the suit and kind % 9 the rank, giving code
        // suit * 10 + rank. Example: i = 40 is kind 10, code 11; kinds 27 to 33 give the honours
        // 30 to 36.
        for (int i = 0; i < 136; ++i) this.wall[(i + 1)] = (i / 4 / 9 * 10 + (i / 4 - i / 4 / 9 * 9));
        // Slots 137..144 get 40..47, the flower codes that replaceFlowers and the draw routines
        // move into flowers.
        for (int i = 137; i < 145; ++i) this.wall[i] = (i - 97);

        // Per-hand reset of melds, flowers and offers; the dealer plays first.
        for (int seat = 0; seat < 4; ++seat)
        {
          this.handCounts[seat] = 0;
          flowers[0][seat] = 0;
        }
        this.canReady = false;
        this.skipDraw = false;
        this.canPong = false;
        this.canKong = false;
        this.canWin = false;
        this.canChow = false;
        this.pendingSeat = 0;
        this.tileDrawn = 0;
        this.discards[0] = 0;
        this.animSpeed = 5;
        this.selectedSlot = 16;
        this.currentSeat = Settings.dealerSeat;
        this.chowTiles[0] = 0;
        this.winnerSeat = 0;
        this.claimFrom = 0;
        this.pendingSeat = 0;
        dealHands();
        do
        {
          if (this.exitRequested)
          {
            soundBanks = null;
            next = new MainMenuScreen(0);
            break outer;
          }
          switch (this.phase)
          {
          case 2:
            // The intro runs 44 ticks; flowers dealt at the start are replaced at tick 31, when
            // drawIntro shows them.
            if (this.introTick < 44)
            {
              this.introTick += 1;
              if (this.introTick == 31) {
                replaceFlowers();
              }
            } else {
              this.phase = 5;
              this.animTick = 0;
            }
            this.animTick += 1;
            runFrame(100L);
            break;
          case 3:
            runFrame(100L);
            break;
          case 5:
            // Each pass of phase 5 first does one of: finish an animation, apply a queued computer
            // claim, run one step of a computer turn, or draw for seat 0.
            if (this.busy)
            {
              playClaimAnimation();
            }
            else if (this.pendingAction != 0)
            {
              // 400 ms pause before a computer claim is applied.
              runFrame(400L);
              switch (this.pendingAction)
              {
              case 1:
                this.currentSeat = this.pendingSeat;
                this.pendingSeat = -1;
                applyPong(this.currentSeat);
                this.animKind = 1;
                this.lastActorSeat = this.currentSeat;
                this.busy = true;
                break;
              case 2:
                this.currentSeat = this.pendingSeat;
                this.pendingSeat = -1;
                applyKong(this.currentSeat);
                this.animKind = 2;
                this.lastActorSeat = this.currentSeat;
                this.busy = true;
                break;
              case 3:
                applySelfKong(this.currentSeat);
                this.animKind = 7;
                this.lastActorSeat = this.currentSeat;
                break;
              case 4:
                this.currentSeat = this.pendingSeat;
                this.pendingSeat = -1;
                applySequence(this.currentSeat);
                this.animKind = 0;
                this.lastActorSeat = this.currentSeat;
                this.busy = true;
                break;
              default:
                break;
              }

              this.pendingAction = 0;
            }
            else if (this.currentSeat != 0)
            {
              runAiTurn();
            }
            else if (this.tileDrawn == 0)
            {
              // Seat 0 draws into slot 16; a flower goes to the flowers row, and tileDrawn 0 makes
              // the next pass draw again.
              this.tileDrawn = 1;
              this.hands[16][0] = drawWallTile();
              if (this.hands[16][0] > 39)
              {
                waitShort();
                flowers[0][0] += 1;
                flowers[flowers[0][0]][0] = this.hands[16][0];
                this.tileDrawn = 0;
                if (flowers[0][0] == 8)
                {
                  // Won on the flower just drawn, not on the last discard.
                  this.tileDrawn = 1;
                  declareWin(0);
                  this.claimFrom = -1;
                }
                else if (hasSevenFlowerWin())
                {
                  declareWin(this.winnerSeat);
                }

                if (this.wallLeft == 0) {
                  this.phase = 11;
                  this.animTick = 0;
                }
              }

              this.lastTile = this.hands[16][this.currentSeat];
              // After ready is committed, seat 0's draw is shown briefly and then discarded unless
              // it wins.
              if (this.readyDeclared)
              {
                this.forceDraw = true;
                animateWait(this.lastTile);
                this.forceDraw = false;

                this.canWin = canWinOnDraw();
                clearTarget();

                if (!this.canWin)
                  this.nextAction = 23;
              }
              else
              {
                // Otherwise the kong, win and ready offers are raised; any of them holds play in
                // phase 7 until a button is pressed, unless the drawn tile was a flower.
                this.canKong = collectKongs();
                this.canWin = canWinOnDraw();

                if (playerFlags[this.currentSeat][1] != 1)
                {
                  analyzer.clearFlag(this.currentSeat);
                  analyzer.chooseBestGrouping(this.currentSeat, this.hands, this.handCounts);

                  if (analyzer.patternTable[this.currentSeat][1] == 1)
                    playerFlags[this.currentSeat][1] = 1;
                  else if (analyzer.patternTable[this.currentSeat][2] == 1) {
                    playerFlags[this.currentSeat][2] = 1;
                  }
                }

                if (playerFlags[this.currentSeat][1] == 1) {
                  this.canReady = true;
                }
              }
              if ((this.lastTile < 40) && 
                ((this.canKong) || (this.canWin) || (this.canReady)))
                this.phase = 7;
            }
            if ((this.currentSeat == 0) && (this.tileDrawn == 1)) {
              this.turnCount += 1;
            }
            this.animTick += 1;
            // Early-hand bonuses, only within the first eight discards: the dealer ready at the
            // first discard, or any seat without melds ready.
            if (this.discards[0] <= 8) {
              if ((this.discards[0] == 1) && 
                (playerFlags[Settings.dealerSeat][1] == 1))
              {
                this.eventFlags[Settings.dealerSeat][0] = 1;
              } else {
                for (int seat = 0; seat <= 3; ++seat) {
                  if ((this.handCounts[seat] == 0) && 
                    (playerFlags[seat][1] == 1) && 
                    (this.eventFlags[seat][0] != 1))
                  {
                    this.eventFlags[seat][1] = 1;
                  }
                }
              }
            }
            if (gameState != 10)
              runFrame(100L);
            break;
          case 11:
            // Drawn hand: the animation is let go after ten frames, then the loop waits until
            // Level.hitIndex is 999 and moves to phase 13, which starts a new instance.
            this.animTick = 0;
            clearTarget();
            do {
              runFrame(100L);
              this.animTick += 1;
              if ((this.busy) && (this.animTick > 10))
              {
                this.busy = false;
                this.animStarted = false;
              }
            } while (Level.hitIndex != 999);
            this.phase = 13;
            break;
          case 13:
            if (resetRound()) {
              next = new MahjongScreen();
              break outer;
            }
            break;
          case 15:
            break;
          default:
            this.animTick += 1;
            if (this.busy) {
              playClaimAnimation();
            }
            runFrame(100L);
            break;
          }

          // Finished hand: one 2.5 s pause, then each pass moves every pending change by 10000,
          // 1000 or 100 toward zero. Example: -4500 becomes -3500, -2500, -1500, -500, -400 and so
          // on to 0.
          if (this.finished)
          {
            if (this.firstEntry) {
              runFrame(2500L);
              this.endTick = 0;
              this.firstEntry = false;
              this.idleTicks = 0;
            }
            // count the pending point changes down step by step
            for (int i = 0; i <= 4; ++i) {
              if (this.pointPending[i] < 0)
              {
                if (this.pointPending[i] <= -10000)
                {
                  this.pointPending[i] += 10000;
                  this.pointSnapshot[i] -= 10000;
                }
                else if (this.pointPending[i] <= -1000)
                {
                  this.pointPending[i] += 1000;
                  this.pointSnapshot[i] -= 1000;
                }
                else if (this.pointPending[i] <= -100)
                {
                  this.pointPending[i] += 100;
                  this.pointSnapshot[i] -= 100;
                }
              }
              else if (this.pointPending[i] >= 10000)
              {
                this.pointPending[i] -= 10000;
                this.pointSnapshot[i] += 10000;
              }
              else if (this.pointPending[i] >= 1000)
              {
                this.pointPending[i] -= 1000;
                this.pointSnapshot[i] += 1000;
              }
              else if (this.pointPending[i] >= 100)
              {
                this.pointPending[i] -= 100;
                this.pointSnapshot[i] += 100;
              }

              if (this.pointSnapshot[i] < 0) {
                this.pointSnapshot[i] = 0;
              }
            }

            // When the countdown is done and some seat is at zero, the match ends: won if seat 0
            // holds strictly the most points, lost otherwise, with the matching music.
            if ((this.pointPending[0] == 0) && 
              (this.pointPending[1] == 0) && 
              (this.pointPending[2] == 0) && 
              (this.pointPending[3] == 0))
            {
              if ((Settings.seat0Points == 0) || 
                (Settings.seat1Points == 0) || 
                (Settings.seat2Points == 0) || 
                (Settings.seat3Points == 0))
              {
                if ((Settings.seat0Points > Settings.seat1Points) && 
                  (Settings.seat0Points > Settings.seat2Points) && 
                  (Settings.seat0Points > Settings.seat3Points))
                {
                  if (MainScreen.musicOn) {
                    Display.releaseAll();
                    for (int i = 0; i < 5; ++i) {
                      sounds[i] = null;
                    }
                    sounds[3] = Display.loadSound(MainScreen.bgmFiles[3]);
                    sounds[3].setLoop(1);
                  }
                  resetRound();
                  this.matchWon = true;
                }
                else {
                  if (MainScreen.musicOn) {
                    Display.releaseAll();
                    for (int i = 0; i < 5; ++i) {
                      sounds[i] = null;
                    }
                    sounds[4] = Display.loadSound(MainScreen.bgmFiles[4]);
                    sounds[4].setLoop(1);
                  }
                  resetRound();
                  this.matchLost = true;
                }
              }

              // 46 frames of the match-end animation.
              if ((this.matchLost) || (this.matchWon)) {
                for (int i = 0; i < 46; ++i) {
                  runFrame(100L);
                  this.finishTick += 1;
                }
              }

              // The continue button starts the next hand: back to the menu when Settings.bonus is
              // 0 and the start state is 1 or 2, otherwise a new instance, with the deal passed on
              // unless the dealer won.
              if ((this.resetRequested) && (!this.matchWon) && (!this.matchLost))
              {
                this.finishTick = 0;
                this.matchLost = false;
                this.matchWon = false;
                System.out.println("press zone 31");

                if (resetRound())
                {
                  gameState = 5;
                  System.out.println("press zone 31====re_set()=" + resetRound());

                  switch (MainScreen.getStartState())
                  {
                  case 1:
                    if (Settings.bonus == 0)
                    {
                      next = new MainMenuScreen(0);
                      break outer;
                    }
                    break;
                  case 2:
                    if (Settings.bonus == 0)
                    {
                      next = new MainMenuScreen(0);
                      break outer;
                    }
                    break;
                  default:
                    break;
                  }
                }

                if (this.winnerSeat != Settings.dealerSeat)
                {
                  advanceRound();
                  System.out.println("setXiazhuang()");
                }

                System.out.println("return new LGame();");
                next = new MahjongScreen();
                break outer;
              }

              this.idleTicks += 1;
            }
          }
          // Input and updateFrame follow each phase step; updateFrame stops once the hand is
          // finished.
          if (Level.hitIndex != INVALID) {
            handleInput();
          }
          if (!this.finished)
            updateFrame();
        } while (gameState != 10);
        continue;
      }
      case 7:
      {
        // Wait state after the countdown: the match ends on the last round of dealer 3 without a
        // dealer win, or when a seat has no points; a key press after endDelay then starts the
        // next hand or goes to the result screen.
        if ((this.pointPending[0] == 0) && 
          (this.pointPending[1] == 0) && 
          (this.pointPending[2] == 0) && 
          (this.pointPending[3] == 0))
        {
          if ((this.winnerSeat != Settings.dealerSeat) && (Settings.dealerSeat == 3) && (this.roundIndex == this.maxRounds - 1)) {
            this.roundEnded = true;
          } else if ((Settings.seat0Points <= 0) || 
            (Settings.seat1Points <= 0) || 
            (Settings.seat2Points <= 0) || 
            (Settings.seat3Points <= 0))
          {
            this.roundEnded = true;
          }
          if (this.roundEnded) {
            // firstRound makes the outcome be decided only once.
            if (this.firstRound) {
              this.endDelay = 40;
              if ((Settings.seat0Points > Settings.seat1Points) && 
                (Settings.seat0Points > Settings.seat2Points) && 
                (Settings.seat0Points > Settings.seat3Points))
                this.matchWon = true;
              else {
                this.matchLost = true;
              }
              Settings.dealerStreak = 0;
              this.firstRound = false;
            }
            this.endTick += 1;
          }
          if ((this.idleTicks > this.endDelay) && 
            ((Level.keyCode != 0) || (Level.lastKey != 0)))
          {
            if ((this.matchLost) || (this.matchWon)) {
              for (int i = 0; i < 46; ++i) {
                runFrame(100L);
                this.finishTick += 1;
              }
            }

            this.finishTick = 0;
            this.matchLost = false;
            this.matchWon = false;

            if (resetRound())
            {
              gameState = 5;
            }
            if ((Settings.seat0Points > 0) && 
              (Settings.seat1Points > 0) && 
              (Settings.seat2Points > 0) && 
              (Settings.seat3Points > 0) && 
              ((this.winnerSeat == Settings.dealerSeat) || 
              (Settings.dealerSeat != 3) || 
              (this.roundIndex != this.maxRounds - 1)))
            {
              if (this.winnerSeat != Settings.dealerSeat)
              {
                advanceRound();
              }
              next = new MahjongScreen();
              break;
            }
            this.roundIndex = this.maxRounds;
            gameState = 3;
            resetRound();
          }

          this.idleTicks += 1;
        }
        runFrame(100L);
        continue;
      }
      case 10:
      {
        // Leaving for the menu saves settings and clears the shared flower counts and character
        // list for the next match.
        MainScreen.syncSettings(true, true);
        this.roundIndex = 0;
        resetRound();
        gameState = 0;
        for (int i = 0; i < 4; ++i) {
          flowers[0][i] = 0;
        }
        npcList = null;
        next = new MainMenuScreen(-50);
        break;
      }
      default:
        continue;
      }
      return next;
    }
  }

  @Override
  protected final void onShow()
  {
    // When shown again in state 2 during play, Level.lastKey is set to 82 for the next loop pass.
    if ((getState() == 2) && (gameState == 5)) {
      Level.lastKey = 82;
    }
  }
}
