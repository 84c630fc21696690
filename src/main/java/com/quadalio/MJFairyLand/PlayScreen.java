/*
 * Runs a pick-three-of-five role selection screen ahead of a mahjong match. The constructor
 * presets the slots according to the start state. nextLevel first drops the five figures in with
 * updateBounce, then polls input every 100 ms and routes each hit through handleInput, which uses
 * serveRole and updateSlot to move roles in and out of the three entries of slotRoles. roleTimers
 * serves both as each figure's sprite frame and as the countdown serveRole runs before seating a
 * role, so paint shows the same state the slot logic works on. Confirming with all three slots
 * full shuffles the chosen roles, loads their sprites and passes them to a new MahjongScreen; the
 * back key or the back button returns to the main menu instead.
 */
package com.quadalio.MJFairyLand;

import ui.Display;
import ui.Graphics;
import ui.Level;

public final class PlayScreen extends Level {
    /**
     * Frame index per role for figure sprites 11 to 15. A press sets it to 3, serveRole counts it
     * up to 9 before seating the role, and 0 is the resting frame.
     */
    private int[] roleTimers = new int[5];
    /**
     * Role most recently pressed, or -1 before any press; pressing a different role drops the
     * raised frames of unseated roles.
     */
    private int lastRole = -1;

    /**
     * Marker position per role (not per slot), drawn with sprite 17 for each seated role.
     */
    private int[][] slotOffsets;
    /**
     * One clip per role from goSoundFiles, loaded only in start states 0 and 3, the only states in
     * which updateSlot plays them.
     */
    private Display[] goClips;
    /**
     * Vertical offsets of the five figures, negative while above their rest position; updateBounce
     * raises each one to 0 in turn, from left to right.
     */
    private int[] bounceOffsets;
    /**
     * Extra y for the role panel: 0 while a role is held, 24 after release.
     */
    private int panelOffsetY;
    /**
     * Three slots, each holding a role 0 to 4 or -1 when empty; a role sits in at most one slot
     * because updateSlot searches before it fills.
     */
    private int[] slotRoles;
    private boolean gameDone;
    private boolean returnToMenu;
    /**
     * Non-null only while menu assets load in nextLevel, and paint then draws only this.
     */
    private ProgressBar loadingScreen;
    /**
     * Set when the third slot fills and cleared on any removal or reset; it gates the confirm
     * button and stops serveRole's countdown.
     */
    private boolean allSlotsFilled;
    /**
     * Sprite index of the role panel, 65 plus the role last hit; it stays 0 until a role is
     * touched, so paint skips the panel.
     */
    private int roleCode;
    /**
     * Set in start states 1 and 2 when role 3 or 4 is touched; the next press anywhere clears it
     * unless Settings.dirty is set.
     */
    private boolean showHint;
    /**
     * Counts down once per paint from 4; while above 0 it blanks the highlight and shrinks the
     * corner buttons.
     */
    private int hintTimer;
    private final String[] goSoundFiles;
    /**
     * False until every figure has dropped in, and role and button hits are ignored until then.
     */
    private boolean bounceSettled;

    // Returns 1 if the role is already in a slot, 4 if it was removed from its slot,
    // 3 if it was put into a free slot, 0 otherwise.
    private int updateSlot(int role, boolean toggle) {
        for(int slot = 0; slot < 3; ++slot) {
            if (this.slotRoles[slot] == role) {
                if (toggle) {
                    // Removing any role means the slots can no longer all be full.
                    this.slotRoles[slot] = -1;
                    System.out.println(" checkInList delete role" + role);
                    this.allSlotsFilled = false;
                    return 4;
                }

                System.out.println(" checkInList find role" + role);
                return 1;
            }
        }

        // Reached only when the role is in no slot. With toggle false this loop changes nothing
        // and the method returns 0, so updateSlot(role, false) is a pure membership test.
        for(int freeSlot = 0; freeSlot < 3; ++freeSlot) {
            if (this.slotRoles[freeSlot] == -1 && toggle) {
                // The go clip plays only in start states 0 and 3, matching where the constructor
                // loads goClips.
                switch(MainScreen.getStartState()) {
                    case 0:
                        if (MainScreen.sfxOn) {
                            this.goClips[role].play(1);
                        }
                        break;
                    case 1:
                    case 2:
                    default:
                        break;
                    case 3:
                        if (MainScreen.sfxOn) {
                            this.goClips[role].play(1);
                        }
                }

                System.out.println(" LMain.sayAction=" + MainScreen.sfxOn);
                // Fills the first free slot from the left, e.g. slots {2, -1, 4} put the new role
                // in slot 1.
                this.slotRoles[freeSlot] = role;
                if (this.slotRoles[0] != -1 && this.slotRoles[1] != -1 && this.slotRoles[2] != -1) {
                    this.allSlotsFilled = true;
                }

                return 3;
            }
        }

        return 0;
    }

    @Override
    protected final Level nextLevel() throws Exception {
        Display.release();
        // With music on, clears all five shared sound entries and loads background track 1 from
        // its first frame.
        if (MainScreen.musicOn) {
            for(int soundIdx = 0; soundIdx < 5; ++soundIdx) {
                MahjongScreen.sounds[soundIdx] = null;
            }

            MahjongScreen.sounds[1] = Display.load(MainScreen.bgmFiles[1]);
            MahjongScreen.sounds[1].setFrame(0);
        }

        // Drop-in intro with one updateBounce step per 10 ms frame; with the starting offsets this
        // takes 38 steps (7, 8, 8, 8 and 7 per figure).
        while(!this.bounceSettled) {
            this.updateBounce();
            this.runFrame(10L);
        }

        // Main loop at 100 ms per frame. returnToMenu is checked before the next frame, so a back
        // request leaves on the following pass.
        while(!this.gameDone) {
            if (this.returnToMenu) {
                Display.release();
                return new MainMenuScreen(0);
            }

            this.runFrame(100L);
            // Only keyCode 4 has any effect, inside handleReturnBreak.
            if (keyCode != 0 || lastKey != 0) {
                this.handleReturnBreak();
            }

            this.clearTarget();
            if (hitIndex != INVALID) {
                this.handleInput();
            }
        }

        Display.release();
        // Randomizes the slot order for the match, e.g. {1, 3, 0} may become {0, 1, 3}.
        Level.shuffle(this.slotRoles);

        // Each role owns three consecutive sprite entries starting at 20 + role * 3, and the slot
        // position picks which of the three to load. Example: shuffled {4, 0, 2} loads 32, 21 and
        // 28.
        for(int loadIndex = 0; loadIndex < 3; ++loadIndex) {
            try {
                MainScreen.loadSprite(MahjongScreen.sprites, loadIndex + 20 + this.slotRoles[loadIndex] * 3, AssetTable.imageNames[loadIndex + 20 + this.slotRoles[loadIndex] * 3], AssetTable.spriteFrames[loadIndex + 20 + this.slotRoles[loadIndex] * 3], null);
            } catch (Exception loadError) {
                System.out.println("returnLGame EX=" + loadError);
                // A failed load stops loading the rest, and the match still starts.
                break;
            }
        }

        // Every new match starts at game state 0 (resetGame).
        MahjongScreen.gameState = 0;
        // Menu asset group 3 is loaded behind a progress bar only if the sprite at
        // helpMenuItems[2] is not loaded yet.
        if (MahjongScreen.sprites[MainScreen.helpMenuItems[2]] == null) {
            try {
                this.loadingScreen = new ProgressBar(this, 10, "Loading...");
                MainScreen.loadMenuAssets(3, this.loadingScreen);
                this.loadingScreen.complete();
                // Leaves the finished bar up for 200 ms; clearing loadingScreen afterwards lets
                // paint draw the screen again.
                sleep(200L);
                this.loadingScreen = null;
            } catch (Exception loadError) {
                System.out.println("e=" + loadError);
            }
        }

        return new MahjongScreen(this.slotRoles);
    }

    private void handleReturnBreak() throws Exception {
        // Key code 4 requests a return to the main menu, which nextLevel acts on at its next loop
        // pass.
        if (keyCode == 4) {
            System.out.println("returnBreak = true;");
            this.returnToMenu = true;
        }

    }

    private void serveRole(int role) {
        // Role not seated: its frame counts up one step per 100 ms frame until 9, then it is
        // seated. From a press (frame 3) that takes 6 frames; from resetSlots (frame 0) it takes
        // 9.
        if (this.updateSlot(role, false) == 0) {
            while(!this.allSlotsFilled) {
                if (this.roleTimers[role] >= 9) {
                    this.updateSlot(role, true);
                    return;
                }

                this.roleTimers[role] = this.roleTimers[role] + 1;
                this.runFrame(100L);
            }

            // Reached when all slots filled before this role could be seated, so its figure
            // returns to the rest frame.
            this.roleTimers[role] = 0;
        } else if (this.updateSlot(role, false) == 1) {
            this.roleTimers[role] = 0;
            this.updateSlot(role, true);
        }

    }

    private void handleInput() throws Exception {
        // While the hint shows, a press only dismisses it and no target is handled.
        if (!Settings.dirty && this.showHint && (dragged || pressed)) {
            this.showHint = false;
        } else {
            // Hits are ignored until the drop-in finishes, but selectedId and hitIndex are still
            // updated below.
            if (this.bounceSettled) {
                // Hit indices follow hitRects: 0 to 4 are the figures, 5 the random pick, 6 back
                // and 7 confirm.
                switch(hitIndex) {
                    case 0:
                        // A press on an unseated role raises its figure to frame 3. If it differs
                        // from the last pressed role, the other unseated figures drop back to
                        // frame 0.
                        if (dragged || pressed) {
                            if (this.updateSlot(0, false) == 0) {
                                this.roleTimers[0] = 3;
                                if (this.lastRole != 0) {
                                    this.lastRole = 0;
                                    this.clearOtherRoles(0);
                                }
                            }
                        }

                        // Release toggles the role through serveRole and lowers the panel; while
                        // the role is held, the panel sits 24 pixels higher.
                        if (released) {
                            this.serveRole(0);
                            this.panelOffsetY = 24;
                        } else {
                            this.panelOffsetY = 0;
                        }

                        // Panel sprite for role 0; roles 1 to 4 use 66 to 69.
                        this.roleCode = 65;
                        break;
                    case 1:
                        if (dragged || pressed) {
                            if (this.updateSlot(1, false) == 0) {
                                this.roleTimers[1] = 3;
                                if (this.lastRole != 1) {
                                    this.lastRole = 1;
                                    this.clearOtherRoles(1);
                                }
                            }
                        }

                        if (released) {
                            this.serveRole(1);
                            this.panelOffsetY = 24;
                        } else {
                            this.panelOffsetY = 0;
                        }

                        this.roleCode = 66;
                        break;
                    case 2:
                        if (dragged || pressed) {
                            if (this.updateSlot(2, false) == 0) {
                                this.roleTimers[2] = 3;
                                if (this.lastRole != 2) {
                                    this.lastRole = 2;
                                    this.clearOtherRoles(2);
                                }
                            }
                        }

                        if (released) {
                            this.serveRole(2);
                            this.panelOffsetY = 24;
                        } else {
                            this.panelOffsetY = 0;
                        }

                        this.roleCode = 67;
                        break;
                    case 3:
                        // Roles 3 and 4 can be picked only in start states 0 and 3; in states 1
                        // and 2, touching them shows the hint instead.
                        switch(MainScreen.getStartState()) {
                            case 0:
                                if (dragged || pressed) {
                                    if (this.updateSlot(3, false) == 0) {
                                        this.roleTimers[3] = 3;
                                        if (this.lastRole != 3) {
                                            this.lastRole = 3;
                                            this.clearOtherRoles(3);
                                        }
                                    }
                                }

                                if (released) {
                                    this.serveRole(3);
                                    this.panelOffsetY = 24;
                                } else {
                                    this.panelOffsetY = 0;
                                }

                                this.roleCode = 68;
                                break;
                            case 1:
                                // When neither flag is set, this falls through to case 2, which
                                // checks the same flags and does nothing.
                                if (dragged || pressed) {
                                    this.showHint = true;
                                    break;
                                }
                            case 2:
                                if (dragged || pressed) {
                                    this.showHint = true;
                                }
                                break;
                            case 3:
                                if (dragged || pressed) {
                                    if (this.updateSlot(3, false) == 0) {
                                        this.roleTimers[3] = 3;
                                        if (this.lastRole != 3) {
                                            this.lastRole = 3;
                                            this.clearOtherRoles(3);
                                        }
                                    }
                                }

                                if (released) {
                                    this.serveRole(3);
                                    this.panelOffsetY = 24;
                                } else {
                                    this.panelOffsetY = 0;
                                }

                                this.roleCode = 68;
                        }
                        break;
                    case 4:
                        switch(MainScreen.getStartState()) {
                            case 0:
                                if (dragged || pressed) {
                                    if (this.updateSlot(4, false) == 0) {
                                        this.roleTimers[4] = 3;
                                        if (this.lastRole != 4) {
                                            this.lastRole = 4;
                                            this.clearOtherRoles(4);
                                        }
                                    }
                                }

                                if (released) {
                                    this.serveRole(4);
                                    this.panelOffsetY = 24;
                                } else {
                                    this.panelOffsetY = 0;
                                }

                                this.roleCode = 69;
                                break;
                            case 1:
                                if (dragged || pressed) {
                                    this.showHint = true;
                                    break;
                                }
                            case 2:
                                if (dragged || pressed) {
                                    this.showHint = true;
                                }
                                break;
                            case 3:
                                if (dragged || pressed) {
                                    if (this.updateSlot(4, false) == 0) {
                                        this.roleTimers[4] = 3;
                                        if (this.lastRole != 4) {
                                            this.lastRole = 4;
                                            this.clearOtherRoles(4);
                                        }
                                    }
                                }

                                if (released) {
                                    this.serveRole(4);
                                    this.panelOffsetY = 24;
                                } else {
                                    this.panelOffsetY = 0;
                                }

                                this.roleCode = 69;
                        }
                        break;
                    case 5:
                        // Random pick: empties the slots and seats three distinct roles.
                        if (released) {
                            this.resetSlots();
                        }

                        selectedId = -1;
                        break;
                    case 6:
                        if (released) {
                            this.returnToMenu = true;
                            selectedId = -1;
                        }
                        break;
                    case 7:
                        // Confirm ends the loop in nextLevel only when all slots are full.
                        if (released && this.allSlotsFilled) {
                            this.gameDone = true;
                            selectedId = -1;
                        }
                        break;
                    default:
                }
            }

            // Release clears the highlight. Otherwise the hit target stays highlighted, which
            // paint uses for buttons 5, 6 and 7.
            if (released) {
                selectedId = -1;
                this.panelOffsetY = 24;
            } else {
                selectedId = hitIndex;
            }

            // Consumes the hit so the next frame does not process it again.
            hitIndex = INVALID;
        }
    }

    private void resetSlots() {
        // Role indices 0 to 4, shuffled so that the first three give three distinct random roles.
        int[] indices = new int[5];
        this.allSlotsFilled = false;

        for(int idx = 0; idx < 5; ++idx) {
            if (idx < 3) {
                this.slotRoles[idx] = -1;
            }

            this.roleTimers[idx] = 0;
            indices[idx] = idx;
        }

        Level.shuffle(indices);
        // Each serveRole runs its figure through 9 frames of runFrame(100L) before seating it.
        this.serveRole(indices[0]);
        this.serveRole(indices[1]);
        this.serveRole(indices[2]);
    }

    private void updateBounce() {
        if (!this.bounceSettled) {
            // Finds the first figure still off its rest position and moves only that one, so the
            // figures land one at a time from the left.
            int waveIndex = 0;

            while(true) {
                if (waveIndex < 5) {
                    if (this.bounceOffsets[waveIndex] == 0) {
                        ++waveIndex;
                        continue;
                    }

                    // Within one 36-pixel step of rest, the figure snaps to 0; otherwise it moves
                    // down 36. Example: -239 goes -203, -167, -131, -95, -59, -23, then 0.
                    if (this.bounceOffsets[waveIndex] >= -36) {
                        this.bounceOffsets[waveIndex] = 0;
                    } else {
                        this.bounceOffsets[waveIndex] = this.bounceOffsets[waveIndex] < 0 ? this.bounceOffsets[waveIndex] + 36 : 0;
                    }

                    // Figure 4 is zeroed last, so its offset reaching 0 means all figures have
                    // settled.
                    this.bounceSettled = this.bounceOffsets[4] == 0;
                    break;
                }

                // Reached only when all offsets are already 0.
                return;
            }
        }

    }

    private void clearOtherRoles(int keepRole) {
        for(int slot = 0; slot < 5; ++slot) {
            // Seated roles keep their frame; every other role except keepRole goes back to frame
            // 0.
            if (this.updateSlot(slot, false) == 0 && slot != keepRole) {
                this.roleTimers[slot] = 0;
            }
        }

    }

    public PlayScreen() throws Exception {
        this.activeLayer = 70;
        // Eight targets in hitIndex order: the five figures, then the buttons at 5, 6 and 7 that
        // handleInput handles. Each entry ends with 70, the value set in activeLayer.
        this.hitRects = new int[][]{{16, 114, 61, 135, 70}, {100, 132, 61, 135, 70}, {202, 138, 61, 135, 70}, {304, 132, 61, 135, 70}, {388, 114, 61, 135, 70}, {16, 272, 81, 69, 70}, {385, 272, 81, 69, 70}, {171, 271, 138, 49, 70}};
        this.hintTimer = 4;
        this.goSoundFiles = new String[]{"go1.mp3", "go2.mp3", "go3.mp3", "go4.mp3", "go5.mp3"};
        this.slotOffsets = new int[][]{{-2, -21}, {86, -8}, {186, 0}, {287, -8}, {374, -21}};
        // The start offsets lift each figure well above rest, and updateBounce brings them down in
        // 36-pixel steps.
        this.bounceOffsets = new int[]{-239, -257, -263, -257, -239};
        this.panelOffsetY = 24;
        this.slotRoles = new int[3];

        // All slots start empty (-1).
        for(int idx = 0; idx < this.slotRoles.length; ++idx) {
            this.slotRoles[idx] = -1;
        }

        // Start states 0 and 3 load the per-role go clips and start with empty slots. States 1 and
        // 2 pre-seat roles 0, 1 and 2 at frame 3 and mark the slots full.
        switch(MainScreen.getStartState()) {
            case 0:
                this.goClips = new Display[this.goSoundFiles.length];

                for(int clipIdx = 0; clipIdx < this.goSoundFiles.length; ++clipIdx) {
                    this.goClips[clipIdx] = Display.load(this.goSoundFiles[clipIdx]);
                }
                break;
            case 1:
                for(int slotIdx = 0; slotIdx < this.slotRoles.length; ++slotIdx) {
                    this.slotRoles[slotIdx] = slotIdx;
                    this.roleTimers[slotIdx] = 3;
                }

                this.allSlotsFilled = true;
                break;
            case 2:
                for(int slotIdx = 0; slotIdx < this.slotRoles.length; ++slotIdx) {
                    this.slotRoles[slotIdx] = slotIdx;
                    this.roleTimers[slotIdx] = 3;
                }

                this.allSlotsFilled = true;
                break;
            case 3:
                this.goClips = new Display[this.goSoundFiles.length];

                for(int roleIdx = 0; roleIdx < this.goSoundFiles.length; ++roleIdx) {
                    this.goClips[roleIdx] = Display.load(this.goSoundFiles[roleIdx]);
                }
                break;
            default:
                break;
        }

        this.gameDone = false;
        this.returnToMenu = false;
    }

    @Override
    protected final void paint(Graphics g) {
        if (this.loadingScreen != null) {
            this.loadingScreen.draw(g);
        } else {
            MainMenuScreen.drawBackground(g, 3);
            // Panel for the last touched role, drawn 24 pixels lower once it is released.
            if (this.roleCode > 0) {
                MahjongScreen.sprites[this.roleCode].draw(g, 0, 154, 262 + this.panelOffsetY);
            }

            MahjongScreen.sprites[2].draw(g, 0, 0, 264);
            // Sprite 18 is drawn before each figure. Figures 11 to 15 use their roleTimers entry
            // as frame and are lifted by their bounceOffsets.
            MahjongScreen.sprites[18].draw(g, 0, 18, 217);
            MahjongScreen.sprites[11].draw(g, this.roleTimers[0], -14, 104 + this.bounceOffsets[0]);
            MahjongScreen.sprites[18].draw(g, 0, 102, 235);
            MahjongScreen.sprites[12].draw(g, this.roleTimers[1], 70, 122 + this.bounceOffsets[1]);
            MahjongScreen.sprites[18].draw(g, 0, 204, 241);
            MahjongScreen.sprites[13].draw(g, this.roleTimers[2], 172, 128 + this.bounceOffsets[2]);
            MahjongScreen.sprites[18].draw(g, 0, 306, 235);
            MahjongScreen.sprites[14].draw(g, this.roleTimers[3], 274, 122 + this.bounceOffsets[3]);
            MahjongScreen.sprites[18].draw(g, 0, 390, 217);
            MahjongScreen.sprites[15].draw(g, this.roleTimers[4], 358, 104 + this.bounceOffsets[4]);
            // The confirm button appears only when all three slots are full, using 62 while it is
            // the highlighted target.
            if (this.allSlotsFilled) {
                if (selectedId == 7) {
                    MahjongScreen.sprites[62].draw(g, 0, 171, 289);
                } else {
                    MahjongScreen.sprites[61].draw(g, 0, 171, 289);
                }
            }

            for(int slotIdx = 0; slotIdx < 3; ++slotIdx) {
                if (this.slotRoles[slotIdx] != -1) {
                    // Markers are placed by role, not by slot index: role 2 in any slot uses (186,
                    // 0).
                    MahjongScreen.sprites[17].draw(g, 0, this.slotOffsets[this.slotRoles[slotIdx]][0], this.slotOffsets[this.slotRoles[slotIdx]][1]);
                }
            }

            // The first four paints decrement this, so the factor below goes 0.4, 0.6 and 0.8,
            // then stays at 1.0. Clearing selectedId keeps the buttons unhighlighted during that
            // time.
            if (this.hintTimer > 0) {
                --this.hintTimer;
                selectedId = -1;
            }

            // Start states 0 and 3 draw the random-pick button (64 when highlighted); states 1 and
            // 2 draw hint sprite 56 instead, with Settings.language as its frame.
            switch(MainScreen.getStartState()) {
                case 0:
                    if (selectedId == 5) {
                        MahjongScreen.sprites[64].drawTransformed(g, 0, 16, 283, 0.0F, 1.0F - this.hintTimer * 0.2F, 1.0F - this.hintTimer * 0.2F, 61.0F, 307.0F);
                    } else {
                        MahjongScreen.sprites[63].drawTransformed(g, 0, 16, 283, 0.0F, 1.0F - this.hintTimer * 0.2F, 1.0F - this.hintTimer * 0.2F, 61.0F, 307.0F);
                    }
                    break;
                case 1:
                    if (this.showHint) {
                        MahjongScreen.sprites[56].draw(g, Settings.language, 107, 82);
                    }
                    break;
                case 2:
                    if (this.showHint) {
                        MahjongScreen.sprites[56].draw(g, Settings.language, 107, 82);
                    }
                    break;
                case 3:
                    if (selectedId == 5) {
                        MahjongScreen.sprites[64].drawTransformed(g, 0, 16, 283, 0.0F, 1.0F - this.hintTimer * 0.2F, 1.0F - this.hintTimer * 0.2F, 61.0F, 307.0F);
                    } else {
                        MahjongScreen.sprites[63].drawTransformed(g, 0, 16, 283, 0.0F, 1.0F - this.hintTimer * 0.2F, 1.0F - this.hintTimer * 0.2F, 61.0F, 307.0F);
                    }
                    break;
                default:
                    break;
            }

            // Back button, 60 while highlighted, drawn with the same factor around (419, 307).
            if (selectedId == 6) {
                MahjongScreen.sprites[60].drawTransformed(g, 0, 385, 283, 0.0F, 1.0F - this.hintTimer * 0.2F, 1.0F - this.hintTimer * 0.2F, 419.0F, 307.0F);
            } else {
                MahjongScreen.sprites[59].drawTransformed(g, 0, 385, 283, 0.0F, 1.0F - this.hintTimer * 0.2F, 1.0F - this.hintTimer * 0.2F, 419.0F, 307.0F);
            }

            setColor(g, 0);
            // Fills everything right of x = 480 over the full height with colour 0.
            g.fillRect(480, 0, screenWidth - 480, screenHeight);
        }
    }
}
