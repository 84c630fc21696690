/*
 * Runs a menu and its sub-screens inside one Level whose screenId picks what is shown: 0 the main
 * panel, 50 options, 51 language choice, 90 statistics and 91 the stage browser. nextLevel loops
 * once every 100 ms and passes key input to checkInput and touch hits to handleTouch. Those
 * handlers change screenId, nextScene, flowState and shared MainScreen and Settings values, and
 * paint draws the screen named by screenId. When the loop ends, nextScene decides whether to
 * return a new Level or to run a sub-level through changeLevel and loop again. The static offsetX
 * and offsetY are shared with drawBackground to slide decorations in.
 */
package com.quadalio.MJFairyLand;

import android.content.Intent;
import android.net.Uri;
import ui.Display;
import ui.Graphics;
import ui.Level;

public final class MainMenuScreen
        extends Level {

    /**
     * Slide-in distances for the background decorations; the constructor sets them for the options
     * screen, and each drawBackground call lowers them by 10 until they reach 0.
     */
    public static int offsetX;
    public static int offsetY;
    private int cancelKey;
    /**
     * Set by nextLevel from cancelKey; in checkInput this key leaves the menu or ends the game
     * flow.
     */
    private int exitCode;
    /**
     * paint draws nothing while this is false; nextLevel sets it, and the options confirm clears
     * it before the menu is rebuilt.
     */
    private boolean active;
    /**
     * paint's fallback branch, used for screen ids that have no drawing of their own, draws only
     * while this is 1.
     */
    private int phase;
    private int pageEnd;
    private int pageStart;
    /**
     * Current screen, copied into activeLayer before each input is handled; the value -50 asks
     * nextLevel to rebuild the menu.
     */
    private int screenId;
    private int pageCount;
    private int pageLimit;
    /**
     * Position in the stage browser, from 0 to 13; drawStageStrip draws sprite 80 + stageIndex.
     */
    private int stageIndex;
    /**
     * Read by nextLevel after its frame loop ends to choose what follows; -1 is mapped to 0, which
     * starts a game.
     */
    private int nextScene;
    /**
     * Horizontal drag distance while a touch is held, added to every stage strip position and
     * reset to 0 on release.
     */
    private int scrollOffset;
    /**
     * Counts menu frames; drawPanel uses it to time the title wobble, and nextLevel resets it when
     * flowState reaches 1.
     */
    private int frameCounter;
    /**
     * Paints left in the opening animation of the main panel buttons.
     */
    private int flashFrames;
    private int originX;
    private int originY;
    /**
     * While this is non-null, paint draws only the progress bar.
     */
    private ProgressBar loadingPanel;
    private boolean showHint;
    /**
     * 0 while the menu runs, 1 to leave the frame loop and act on nextScene, 2 to make nextLevel
     * return null at once.
     */
    private int flowState;

    public MainMenuScreen(int mode)
            throws Exception {
        this.phase = 1;
        this.pageStart = 0;
        this.pageLimit = 4;
        this.active = false;
        this.originX = 0;
        this.originY = 4;
        this.stageIndex = 0;
        this.flashFrames = 4;
        this.scrollOffset = 0;
        // mode becomes both screenId and activeLayer; only mode 50 also starts the background
        // slide below.
        this.screenId = mode;
        activeLayer = mode;

        // Fourteen touch areas, where the row index is the hitIndex case in handleTouch. The first
        // two values match where paint draws that button, and the last matches the screenId
        // showing it: 51 for rows 0 to 2, 50 for rows 7, 8, 11 and 12, 0 for rows 3 to 6 and 13,
        // 90 for row 9 and 91 for row 10.
        this.hitRects =
                new int[][]{{150, 95, 180, 30, 51}, {150, 150, 180, 30, 51},
                        {150, 205, 180, 30, 51}, {11, 270, 101, 75, 0},
                        {130, 270, 101, 75, 0}, {249, 270, 101, 75, 0},
                        {368, 270, 101, 75, 0}, {150, 150, 180, 30, 50},
                        {150, 205, 180, 30, 50}, {388, 272, 69, 69, 90},
                        {388, 272, 69, 69, 91}, {375, 273, 105, 46, 50},
                        {150, 95, 180, 30, 50}, {357, 0, 101, 75, 0},};
        switch (this.screenId) {
            case 2:
                this.originY = 4;
                break;
            case 6:
                this.originY = 4;
                break;
            // Example: offsetY 50 reaches 0 after five background draws, and offsetX 100 after
            // ten.
            case 50:
                offsetX = 100;
                offsetY = 50;
            default:
                break;
        }

        this.pageStart = 0;
        // pageEnd is the smaller of pageCount and pageLimit.
        this.pageEnd = this.pageCount > this.pageLimit
                ? this.pageLimit
                : this.pageCount;

    }

    /**
     * Handles one touch event, where hitIndex names the area touched and pressed and released give
     * the phase. Each handled release changes screenId or nextScene and sets hitIndex to INVALID,
     * and the method always ends by clearing hitIndex so the same event is never handled twice.
     */
    private void handleTouch() {
        int direction;
        // Any touch hides the hint; in start states 2 and 3, once MainScreen.requestDone is set,
        // it also clears loaded, which removes the result message that drawPanel shows.
        switch (MainScreen.getStartState()) {
            case 0:
                this.showHint = false;
                break;
            case 1:
                this.showHint = false;
                break;
            case 2:
                this.showHint = false;
                if (MainScreen.requestDone) {
                    MainScreen.loaded = false;
                }
                break;
            case 3:
                this.showHint = false;
                if (MainScreen.requestDone) {
                    MainScreen.loaded = false;
                }
        }

        // Drag distance since prevX, read by drawStageStrip so the stage images follow the finger.
        if (pressed) {
           this.scrollOffset = touchX - prevX;
        }

        // On the stage browser, a release outside every area (hitIndex 999) after a swipe changes
        // stage: direction 3 moves forward and 4 moves back, clamped to 0..13 so drawStageStrip
        // stays within sprites 79 to 94.
        if (Level.activeLayer == 91 && hitIndex == 999 && released) {
            direction = swipeDirection;
            if (direction == 3) {
                this.stageIndex = this.stageIndex == 13
                        ? this.stageIndex
                        : this.stageIndex + 1;
            } else if (direction == 4) {
                this.stageIndex = this.stageIndex == 0
                        ? this.stageIndex
                        : this.stageIndex - 1;
            }

            // Clearing the direction keeps one swipe from moving more than one stage.
            swipeDirection = 0;
        }

        switch (hitIndex) {
            // Touch areas 0 to 2 set the value Settings.language, which the options and text
            // tables use as an index, then go back to options.
            case 0:
                if (released) {
                    if (Settings.language != 0) {
                        Settings.language = 0;
                    }
                    // activeLayer is left as it is here; nextLevel copies screenId into it before
                    // the next input is handled.
                    this.screenId = 50;
                    hitIndex = INVALID;
                }
                break;
            case 1:
                if (released) {
                    if (Settings.language != 1) {
                        Settings.language = 1;
                    }
                    this.screenId = 50;
                    hitIndex = INVALID;
                }
                break;
            case 2:
                if (released) {
                    if (Settings.language != 2) {
                        Settings.language = 2;
                    }
                    this.screenId = 50;
                    hitIndex = INVALID;
                }
                break;
            case 3:
                if (released) {
                    // -1 makes nextLevel leave its frame loop and map the value to scene 0, which
                    // starts a game.
                    this.nextScene = -1;
                    hitIndex = INVALID;
                }
                break;
            case 4:
                if (released) {
                    this.screenId = 91;
                    hitIndex = INVALID;
                    activeLayer = this.screenId;
                }
                break;
            case 5:
                if (released) {
                    // The third main button acts by start state: states 0 and 3 open statistics,
                    // state 1 opens a store search and state 2 sends a request. drawPanel picks
                    // matching button frames for the same states.
                    switch (MainScreen.getStartState()) {
                        case 0:
                            this.screenId = 90;
                            break;
                        case 1:
                            activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://search?q=pname:\"" + "com.example.MJFairyLand" + "\"")));
                            break;
                        case 2:
                            // Setting loaded with requestDone false makes drawPanel show the
                            // processing message; one frame is run first so the message is on
                            // screen before sendPayment is called.
                            MainScreen.loaded = true;
                            MainScreen.requestDone = false;
                            this.runFrame(100L);
                            MainScreen.sendPayment();
                            break;
                        case 3:
                            this.screenId = 90;
                            break;
                    }
                    hitIndex = INVALID;
                    activeLayer = this.screenId;
                }
                break;
            case 6:
                if (released) {
                    hitIndex = INVALID;
                    activeLayer = this.screenId;
                    // Opens a store search; the menu screen itself stays the same.
                    activity.startActivity(
                            new Intent("android.intent.action.VIEW",
                                    Uri.parse(
                                            "market://search?q=pub:\"Example Studio\"")));
                }
                break;
            case 7:
                if (released) {
                    // Both toggles live in MainScreen, and drawOptions picks the off frames from
                    // them.
                    MainScreen.musicOn = !MainScreen.musicOn;
                    hitIndex = INVALID;
                }
                break;
            case 8:
                if (released) {
                    MainScreen.sfxOn = !MainScreen.sfxOn;
                    hitIndex = INVALID;
                }
                break;
            case 9:
                if (released) {
                    this.screenId = 0;
                    hitIndex = INVALID;
                    activeLayer = this.screenId;
                }
                break;
            case 10:
                if (released) {
                    // Leaving the stage browser also resets it to the first stage.
                    this.stageIndex = 0;
                    this.screenId = 0;
                    hitIndex = INVALID;
                    activeLayer = this.screenId;
                }
                break;
            case 11:
                if (released) {
                    // Confirm on options: settings are synced first, then menu assets are reloaded
                    // only when the chosen language differs from the loaded one, with a progress
                    // bar that paint shows in place of the menu.
                    MainScreen.syncSettings(true, false);

                    try {
                        if (Settings.loadedLanguage != Settings.language) {
                            this.loadingPanel = new ProgressBar(
                                    this,
                                    12,
                                    "Loading...");

                            MainScreen.musicPending = true;
                            Settings.loadedLanguage = Settings.language;
                            MainScreen.loadMenuAssets(1, this.loadingPanel);
                            this.loadingPanel.complete();
                            // Keeps the finished bar visible for one second before paint returns
                            // to the menu.
                            this.sleep(1000L);
                            this.loadingPanel = null;
                        }
                    } catch (Exception e1) {
                        System.out.println("LMenu.doTouchEvent.音效確認 " + e1);
                    }

                    Display.stopAll();
                    this.active = false;
                    // -50 makes nextLevel leave its loop and return a new MainMenuScreen(0), so
                    // the main menu is rebuilt after the settings change.
                    this.screenId = -50;
                    hitIndex = INVALID;
                    activeLayer = this.screenId;
                }
                break;
            case 12:
                if (released) {
                    this.screenId = 51;
                    hitIndex = INVALID;
                    activeLayer = this.screenId;
                }
                break;
            case 13:
                if (released) {
                    this.screenId = 50;
                    Display.stopAll();
                    hitIndex = INVALID;
                    activeLayer = this.screenId;
                }
                break;
            default:
                // Reached for hitIndex 999, a touch outside every area, and for any index without
                // a case.
                System.out.println("doTouchEvent() : no match area");
        }

        if (released) {
            scrollOffset = 0;
        }

        // After a handled release, hitIndex is already INVALID, so the highlight clears; while the
        // finger is still down it holds the area index, and the draw methods show that button's
        // pressed frame.
        selectedId = hitIndex;

        hitIndex = INVALID;
    }

    /**
     * Statistics screen: five labels 36 pixels apart, each with its value drawn in four digits at
     * x 330, from maxPoints at the top to totalWins at the bottom.
     */
    private void drawOverlay(Graphics graphics) {
        MahjongScreen.sprites[79].drawFrame(graphics, 0, 82, 72);
        MahjongScreen.sprites[79].drawFrame(graphics, 1, 82, 108);
        MahjongScreen.sprites[79].drawFrame(graphics, 2, 82, 144);
        MahjongScreen.sprites[79].drawFrame(graphics, 3, 82, 180);
        MahjongScreen.sprites[79].drawFrame(graphics, 4, 82, 216);
        MahjongScreen.drawScoreDigits(graphics, Settings.maxPoints, 330, 72, 4);
        MahjongScreen.drawScoreDigits(graphics, Settings.maxDealerStreak, 330, 108, 4);
        MahjongScreen.drawScoreDigits(graphics, Settings.dealIns, 330, 144, 4);
        MahjongScreen.drawScoreDigits(graphics, Settings.selfDrawWins, 330, 180, 4);
        MahjongScreen.drawScoreDigits(graphics, Settings.totalWins, 330, 216, 4);
    }

    /**
     * Draws the shared backdrop. Style 3 uses sprite 16 as the base and leaves out sprites 1 and
     * 2, while style 1 adds sprites 5 and 6, which slide in sideways by offsetX. Sprites 3 and 4
     * slide by offsetY in every style.
     */
    public static final void drawBackground(Graphics graphics, int style) {
        // The offsets drop before drawing, so offsetX 100 first draws sprite 5 at x 21 - 90 = -69
        // and brings it to x 21 on the tenth call.
        offsetX = offsetX > 0 ? offsetX - 10 : 0;
        offsetY = offsetY > 0 ? offsetY - 10 : 0;
        if (style == 3) {
            MahjongScreen.sprites[16].drawFrame(graphics, 0, 0, 0);
        } else {
            MahjongScreen.sprites[0].drawFrame(graphics, 0, 0, 0);
        }

        if (style != 3) {
            MahjongScreen.sprites[1].drawFrame(graphics, 0, 9, 9);
        }

        if (style == 1) {
            MahjongScreen.sprites[5].drawFrame(graphics, 0, 21 - offsetX, 217);
            MahjongScreen.sprites[6].drawFrame(graphics, 0, 304 + offsetX, 198);
        }

        MahjongScreen.sprites[3].drawFrame(graphics, 0, -32 - offsetY, 213);
        MahjongScreen.sprites[4].drawFrame(graphics, 0, 377 + offsetY, 236);
        if (style != 3) {
            MahjongScreen.sprites[2].drawFrame(graphics, 0, 0, 264);
        }

    }

    private void drawPanel(Graphics graphics, int screen, int index, int frame) {
        int wobble;
        if (screen == 0) {
            // frameCounter % 19 indexes the table, whose only nonzero entries are at 7 and 9, so
            // the title sprite gets 2 and then -2 in that slot for two of every 19 frames and 0
            // the rest of the time.
            wobble = this.frameCounter % 19;
            MahjongScreen.sprites[57].drawTransformed(graphics, 0, 89, 20,
                    (new float[]{0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F,
                            2.0F, 0.0F, -2.0F, 0.0F, 0.0F, 0.0F, 0.0F,
                            0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F})[wobble], 1.0F,
                    1.0F, 237.0F, 155.0F);
            // Message area for the request started by touch area 5: the processing text until
            // requestDone is set, then success or failure according to Settings.dirty, each
            // centred in the 480-pixel layout as (480 - text width) / 2.
            if (MainScreen.loaded) {
                MahjongScreen.sprites[37].drawFrame(graphics, 0, 66, 191);
                graphics.setColor(16777215);
                if (!MainScreen.requestDone) {
                    graphics.drawString(
                            Settings.processingMessages[Settings.language],
                            (480 -
                                    Level.textWidth(Level.getFont(),
                                            Settings.processingMessages[Settings.language]))
                                    / 2, 205, 0);
                } else {
                    // The success or failure message, centered the same way.
                    graphics.drawString(
                            Settings.dirty ? Settings.successMessages[Settings.language] :
                                    Settings.failureMessages[Settings.language],
                            (480 -
                                    Level.textWidth(Level.getFont(),
                                            Settings.dirty ? Settings.successMessages[Settings.language] :
                                                    Settings.failureMessages[Settings.language]))
                                    / 2, 205, 0);
                }
            }

            // For the first paints selectedId is forced to -1, so no button shows pressed.
            // flashFrames is lowered before drawing, so the factor 1 - flashFrames * 0.2 runs 0.4,
            // 0.6, 0.8 and then stays at 1.0.
            if (this.flashFrames > 0) {
                --this.flashFrames;
                selectedId = -1;
            }

            MahjongScreen.sprites[58].drawTransformed(graphics,
                    selectedId == 3 ? 1 : 0, 11, 283, 0.0F,
                    1.0F - this.flashFrames * 0.2F,
                    1.0F - this.flashFrames * 0.2F, 61.0F, 307.0F);
            MahjongScreen.sprites[58].drawTransformed(graphics,
                    selectedId == 4 ? 3 : 2, 130, 283, 0.0F,
                    1.0F - this.flashFrames * 0.2F,
                    1.0F - this.flashFrames * 0.2F, 180.0F, 307.0F);
            // The third button's frames follow the start state the same way handleTouch area 5
            // does: frames 4 and 5 for states 0 and 3, frames 10 and 11 for states 1 and 2.
            switch (MainScreen.getStartState()) {
                case 0:
                    MahjongScreen.sprites[58].drawTransformed(graphics,
                            selectedId == 5 ? 5 : 4, 249, 283, 0.0F,
                            1.0F - this.flashFrames * 0.2F,
                            1.0F - this.flashFrames * 0.2F, 298.0F,
                            307.0F);
                    break;
                case 1:
                    MahjongScreen.sprites[58].drawTransformed(graphics,
                            selectedId == 5 ? 11 : 10, 249, 283, 0.0F,
                            1.0F - this.flashFrames * 0.2F,
                            1.0F - this.flashFrames * 0.2F, 298.0F,
                            307.0F);
                    break;
                case 2:
                    MahjongScreen.sprites[58].drawTransformed(graphics,
                            selectedId == 5 ? 11 : 10, 249, 283, 0.0F,
                            1.0F - this.flashFrames * 0.2F,
                            1.0F - this.flashFrames * 0.2F, 298.0F,
                            307.0F);
                    break;
                case 3:
                    MahjongScreen.sprites[58].drawTransformed(graphics,
                            selectedId == 5 ? 5 : 4, 249, 283, 0.0F,
                            1.0F - this.flashFrames * 0.2F,
                            1.0F - this.flashFrames * 0.2F, 298.0F,
                            307.0F);
            }
            MahjongScreen.sprites[58].drawTransformed(graphics,
                    selectedId == 6 ? 9 : 8, 368, 283, 0.0F,
                    1.0F - this.flashFrames * 0.2F,
                    1.0F - this.flashFrames * 0.2F, 419.0F, 307.0F);
            // Top-right button for touch area 13, which opens options.
            MahjongScreen.sprites[58].drawTransformed(graphics,
                    selectedId == 13 ? 7 : 6, 357, 25, 0.0F,
                    1.0F - this.flashFrames * 0.2F,
                    1.0F - this.flashFrames * 0.2F, 407.0F, 37.0F);
        }

    }

    /**
     * Key input. The cancel key or lastKey 23 syncs settings, except on screens 2 and 6 unless
     * nextScene is 8. The exit key sets flowState 2 so nextLevel returns null, except on screen 0,
     * where flowState 1 with nextScene 5 leaves through the dispatch case that drops the sprites;
     * screen 4 also records nextScene 13.
     */
    private void checkInput() {
        if (this.keyCode == cancelKey || lastKey == 23) {
            if (this.screenId != 2 && this.screenId != 6 || this.getNextScene() == 8) {
                MainScreen.syncSettings(true, false);
            }
        } else if (this.keyCode == exitCode) {
            this.flowState = 2;
            if (this.screenId == 4) {
                this.nextScene = 13;
            } else if (this.screenId == 0) {
                this.flowState = 1;
                this.nextScene = 5;
            }
        }

        clearTarget();
    }

    /**
     * Options screen, where sprite 53 frames come in blocks of three languages. Each frame is base
     * + 3 when pressed + language + 6 when the toggle is off, with base 0 for the language row, 6
     * for music and 18 for sound effects. Example: music off, language 1 and not pressed give 6 +
     * 0 + 1 + 6 = 13.
     */
    private void drawOptions(Graphics graphics) {
        drawBackground(graphics, 2);
        MahjongScreen.sprites[55].drawFrame(graphics,
                selectedId == 12 ? 1 : 0, 150, 95);
        MahjongScreen.sprites[55].drawFrame(graphics,
                selectedId == 7 ? 1 : 0, 150, 150);
        MahjongScreen.sprites[55].drawFrame(graphics,
                selectedId == 8 ? 1 : 0, 150, 205);
        MahjongScreen.sprites[53].drawFrame(graphics,
                0 + (selectedId == 12 ? 3 : 0)
                        + Settings.language, 204, 98);
        MahjongScreen.sprites[53].drawFrame(graphics,
                6 + (selectedId == 7 ? 3 : 0)
                        + Settings.language + (MainScreen.musicOn ? 0
                        : 6), 204, 153);
        MahjongScreen.sprites[53].drawFrame(graphics,
                18 + (selectedId == 8 ? 3 : 0)
                        + Settings.language + (MainScreen.sfxOn ? 0 : 6),
                204, 208);
        MahjongScreen.sprites[2].drawFrame(graphics, 0, 0, 260);
        // The confirm button, touch area 11, is drawn with 1.1 factors while pressed.
        if (selectedId == 11) {
            MahjongScreen.sprites[54].drawTransformed(graphics,
                    Settings.language, 375, 281, 0.0F, 1.1F, 1.1F, 480.0F,
                    320.0F);
        } else {
            MahjongScreen.sprites[54].drawFrame(graphics,
                    Settings.language, 375, 281);
        }

    }

    /**
     * Language screen: three buttons at the positions of touch areas 0 to 2, with label frames 30
     * to 32, plus 3 while pressed.
     */
    private void drawSettings(Graphics graphics) {
        drawBackground(graphics, 2);
        MahjongScreen.sprites[55].drawFrame(graphics,
                selectedId == 0 ? 1 : 0, 150, 95);
        MahjongScreen.sprites[55].drawFrame(graphics,
                selectedId == 1 ? 1 : 0, 150, 150);
        MahjongScreen.sprites[55].drawFrame(graphics,
                selectedId == 2 ? 1 : 0, 150, 205);
        MahjongScreen.sprites[53].drawFrame(graphics,
                30 + (selectedId == 0 ? 3 : 0), 204, 98);
        MahjongScreen.sprites[53].drawFrame(graphics,
                31 + (selectedId == 1 ? 3 : 0), 204, 153);
        MahjongScreen.sprites[53].drawFrame(graphics,
                32 + (selectedId == 2 ? 3 : 0), 204, 208);
        MahjongScreen.sprites[2].drawFrame(graphics, 0, 0, 270);
    }

    /**
     * Draws the current stage image at 33 + scrollOffset and its neighbours 480 pixels to either
     * side, so a drag moves all three together; a neighbour is left out at stages 0 and 13.
     * Fourteen dots 13 pixels apart from x 151 mark the current stage with frame 0.
     */
    private void drawStageStrip(Graphics graphics) {
        if (this.stageIndex != 0) {
            MahjongScreen.sprites[this.stageIndex + 80 - 1].drawFrame(graphics, 0,
                    this.scrollOffset - 447, 33);
        }

        MahjongScreen.sprites[this.stageIndex + 80].drawFrame(graphics, 0,
                this.scrollOffset + 33, 33);
        if (this.stageIndex != 13) {
            MahjongScreen.sprites[this.stageIndex + 80 + 1].drawFrame(graphics, 0,
                    this.scrollOffset + 513, 33);
        }

        for (int i = 0; i < 14; ++i) {
            MahjongScreen.sprites[52].drawFrame(graphics,
                    i == this.stageIndex ? 0 : 1, i * 13 + 151, 260);
        }

    }

    public final int getNextScene() {
        return this.nextScene;
    }

    @Override
    protected final void paint(Graphics graphics) {

        // A progress bar replaces the whole menu while it runs.
        if (this.loadingPanel != null) {
            this.loadingPanel.draw(graphics);
        } else if (this.active) {

            if (this.screenId == 50) {
                this.drawOptions(graphics);
                // The hint overlay appears only in start states 1 and 2.
                switch (MainScreen.getStartState()) {
                    case 1:
                        if (this.showHint) {
                            MahjongScreen.sprites[56].drawFrame(graphics,
                                    Settings.language, 107, 82);
                        }
                        break;
                    case 2:
                        if (this.showHint) {
                            MahjongScreen.sprites[56].drawFrame(graphics,
                                    Settings.language, 107, 82);
                        }
                        break;
                }
            } else if (this.screenId == 51) {
                this.drawSettings(graphics);
            } else if (this.screenId == 0) {
                drawBackground(graphics, 1);
                this.drawPanel(graphics, this.screenId, this.pageStart, this.frameCounter);
            } else if (this.screenId == 91) {
                drawBackground(graphics, 2);
                this.drawStageStrip(graphics);
                MahjongScreen.sprites[selectedId == 10 ? 60 : 59].drawFrame(graphics, 0, 388, 295);
            } else if (this.screenId == 90) {
                drawBackground(graphics, 2);
                this.drawOverlay(graphics);
                MahjongScreen.sprites[selectedId == 9 ? 60 : 59].drawFrame(graphics, 0, 388, 295);
            } else if (this.phase == 1) {
                if (this.screenId == 2) {
                    drawBackground(graphics, 2);
                } else {
                    drawBackground(graphics, 2);
                }

                if (this.screenId == 0 && hitIndex == 3) {
                    this.flowState = 1;
                } else {
                    this.drawPanel(graphics, this.screenId, this.pageStart, this.frameCounter);
                }
            }

            // Fills everything right of x 480 with colour 0, so wider screens show nothing beyond
            // the 480-pixel layout.
            Level.setColor(graphics, 0);
            graphics.fillRect(480, 0, this.screenWidth - 480, this.screenHeight);
        }
    }

    /**
     * Main loop of the menu. Sound is stopped and track 0 loaded. Each pass of the outer loop
     * resets flowState and runs frames until input ends them, then nextScene either returns the
     * next Level or runs a sub-level and loops again.
     */
    @Override
    protected final Level nextLevel()
            throws Exception {
        Level next;
        Display.stopAll();
        // exitCode is 4 when cancelKey is 82, and 82 otherwise.
        this.exitCode = this.cancelKey == 82 ? 4 : 82;
        this.active = true;
        // One slot per entry in bgmFiles; the loop below needs at least five entries.
        MahjongScreen.sounds = new Display[MainScreen.bgmFiles.length];

        for (int i = 0; i < 5; i++) {
            MahjongScreen.sounds[i] = null;
        }

        MahjongScreen.sounds[0] =
                Display.load(MainScreen.bgmFiles[0]);
        if (MainScreen.musicOn && this.screenId == 0) {
            MahjongScreen.sounds[0].setLoopCount(0);
        }

        clearTarget();

        while (true) {
            this.flowState = 0;

            while (this.flowState != 1) {
                // Key 4 returns at once with no next level, before checkInput can see it.
                if (keyCode == 4) {
                    return null;
                }

                if (lastKey != 0 || this.keyCode != 0) {
                    // activeLayer is refreshed before each handler so it matches any screenId
                    // change made by the previous event.
                    Level.activeLayer = this.screenId;
                    this.checkInput();
                    if (this.flowState == 1) {
                        this.frameCounter = 0;
                        break;
                    }

                    if (this.flowState == 2) {
                        return null;
                    }
                }

                if (hitIndex != INVALID) {
                    Level.activeLayer = this.screenId;
                    this.handleTouch();
                    if (this.flowState == 1) {
                        this.frameCounter = 0;
                        break;
                    }

                    if (this.flowState == 2) {
                        return null;
                    }
                }

                // handleTouch sets -1 to start a game and -50 to confirm options; both end the
                // frame loop without going through flowState.
                if (this.nextScene == -1 || this.screenId == -50) {
                    break;
                }

                if (this.screenId == 0) {
                }

                // One frame every 100 ms; frameCounter drives drawPanel's title wobble.
                this.runFrame(100L);
                ++this.frameCounter;
            }

            // Starting from the main panel arrives as -1 and is handled as scene 0.
            if (this.nextScene == -1) {
               this.nextScene = 0;
            }

            // Checked before the dispatch, so a confirm on options always rebuilds the menu
            // whatever nextScene holds.
            if (this.screenId == -50) {
                next = new MainMenuScreen(0);
                return next;
            }

            // Cases that call changeLevel and then continue run that Level and come back to this
            // menu's loop; the other cases return their Level, or null, as the next one.
            switch (this.nextScene) {
                case 0:
                    Display.stopAll();
                    // Game assets are loaded only while the sprite at settingsMenuItems[2] is
                    // still null; a failure is only logged, and PlayScreen is created anyway.
                    if (MahjongScreen.sprites[MainScreen.settingsMenuItems[2]] == null) {
                        try {
                            this.loadingPanel = new ProgressBar(this, 12, "LoadingLGame...");
                            MainScreen.loadMenuAssets(2, this.loadingPanel);
                            this.loadingPanel.complete();
                            this.sleep(200L);
                            this.loadingPanel = null;
                        } catch (Exception e) {
                            System.out.println("LMenu GameProgress e=" + e);
                        }
                    }
                    // 遊戲主畫面
                    next = new PlayScreen();
                    break;
                case 1:
                    changeLevel(new MainMenuScreen(1));
                    if (this.screenId == 0) {
                    }
                    continue;
                case 2:
                    if (this.screenId == 0) {
                        Display.stopAll();
                    }
                    changeLevel(new MainMenuScreen(2));
                    if (this.screenId == 0) {
                    }
                    continue;
                case 3:
                    changeLevel(new ResultScreen(5, Settings.totalWins, Settings.selfDrawWins, Settings.dealIns, Settings.maxDealerStreak, Settings.maxPoints));
                    if (this.screenId == 0) {
                    }
                    continue;
                case 4:
                    showAlert(0, null);
                    continue;
                case 5:
                    MahjongScreen.sprites=null;// 釋放
                    next = null;
                    break;
                case 6:
                    changeLevel(new LeaveScreen(6));
                    continue;
                case 7:
                    changeLevel(new LeaveScreen(7));
                    continue;
                case 8:
                    next = null;
                    break;
                case 9:
                    // Outside options, settings are synced and the loop resumes; on options it
                    // returns a MainMenuScreen with mode -1.
                    if (this.screenId != 50) {
                        MainScreen.syncSettings(true, false);
                    }

                    if (this.screenId == 50) {
                        System.out.println("go to Main menu");

                        next = new MainMenuScreen(-1);
                        break;
                    }
                    continue;
                case 13:
                    next = null;
                    break;
                case 14:
                    next = null;
                    break;
                case 15:
                    if (this.screenId == 0) {
                        Display.stopAll();
                    }
                    changeLevel(new MainMenuScreen(6));
                    continue;
                case 18:
                    // Page bounds are worked out again only once Settings.state reaches 5.
                    if (Settings.state >= 5) {
                        this.pageStart = 0;
                        this.pageEnd = this.pageCount > this.pageLimit
                                ? this.pageLimit
                                : this.pageCount;
                    }
                    continue;
                default:
                    next = null;
                    break;
            }
            return next;
        }
    }
}
