/*
 * Plays a splash animation of 50 timed frames and then returns. nextLevel loads the sprites and
 * centres them, then advances step once per frame, raising stage to 1 at step 29 and to 2 at step
 * 44. paint reads step and stage to choose which frames to draw and where. A walker figure follows
 * a fixed path the whole time, a banner slides in from stage 1, and a logo steps through frames in
 * stage 2, with an optional scroll strip when bit 0 of flags is set. A key press jumps straight to
 * the final frame.
 */
package com.quadalio.MJFairyLand;

import ui.Graphics;
import ui.Level;
import ui.Sprite;

public final class LoadingScreen
        extends Level {

    /**
     * One row for each step, 45 rows covering steps 0 to 44, each holding {sprite frame 1 to 6, x
     * offset from centerX, y offset from centerY}; paint clamps step to 44, so the last pose holds
     * once the path ends.
     */
    private static final int[][] animFrames =
            new int[][]{
                    {1, -60, -12}, {1, -42, -6}, {1, -24, 6}, {2, -6, 18}, {1, 0, 12}, {3, 6, 6},
                    {1, 12, 12}, {2, 18, 18}, {1, 24, 12}, {3, 30, 6},
                    {1, 36, 12}, {2, 42, 18}, {1, 48, 12}, {3, 54, 6},
                    {1, 60, 12}, {2, 66, 18}, {1, 66, 12}, {3, 66, 6},
                    {1, 66, 12}, {2, 66, 18}, {4, 60, 12}, {5, 54, 6},
                    {6, 48, -6}, {6, 54, 0}, {6, 48, -6}, {6, 54, 0}, {6, 48, -6},
                    {5, 54, 6}, {4, 60, 12}, {2, 66, 18}, {1, 48, 12},
                    {3, 36, 6}, {1, 24, 12}, {2, 12, 18},
                    {1, 6, 12}, {2, -12, 18}, {1, -12, 12}, {3, -12, 6}, {1, -12, 12}, {2,
                    -12, 18},
                    {1, -12, 0}, {1, -6, -18}, {3, 0, -30}, {1, 19, -12}, {1, 19, 3}};
    /**
     * Banner offsets for the seven steps from step 29, with x shrinking from 162 to 0 and y always
     * 0, so the banner slides left into place; step 31 gives index 2 and draws it 84 pixels right
     * of centerX.
     */
    private static final int[][] offsets =
            new int[][]{{162, 0}, {126, 0}, {84, 0}, {42, 0}, {18, 0}, {6, 0},
                    {0, 0}};
    private Sprite scrollSprite;
    private Sprite sprite;
    /**
     * paint draws sprites only while this is true, which is only during nextLevel's loop.
     */
    private boolean drawing;
    /**
     * Only bit 0 is read: when set, nextLevel loads scrollSprite and paint draws it in stage 2.
     */
    private byte flags;
    /**
     * 0 before step 29, 1 from step 29 and 2 from step 44; it decides which layers paint adds on
     * top of the walker.
     */
    private int stage;
    private int step;
    /**
     * Top-left position that centres frame 0 of sprite; every frame is drawn relative to it.
     */
    private int centerX;
    private int centerY;

    public LoadingScreen(byte flags) {
        this.flags = flags;
    }

    public LoadingScreen() {
        this((byte) 0);
    }

    @Override
    protected final void paint(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, Level.getScreenWidth(), Level.getScreenHeight());
        int frame;
        if (this.drawing) {
            switch (this.stage) {
                case 0:
                    break;
                case 2:
                    // Logo index is step - 44 clamped to 4: step 46 gives 2, drawn as sprite frame
                    // 9, and step 49 gives 4, drawn as frame 11.
                    if (this.step - 44 > 4) {
                        frame = 4;
                    } else {
                        frame = this.step - 44;
                    }

                    Sprite logo = this.sprite;
                    int logoFrame = frame + 7;
                    int logoX = this.centerX + 144;
                    int logoY = this.centerY + 18;
                    logo.drawFrame(graphics, logoFrame, logoX, logoY);

                    if ((this.flags & 1) > 0) {
                        this.scrollSprite.drawFrame(graphics, frame, this.centerX + 108, this.centerY + 36);
                    }
                    // stage 2 also draws the sliding banner of stage 1
                case 1:
                    // Index into offsets is step - 29 clamped to 6, so after a key skip to step 49
                    // the banner sits at its final offset 0.
                    if (this.step - 29 > offsets.length - 1) {
                        frame = offsets.length - 1;
                    } else {
                        frame = this.step - 29;
                    }

                    Sprite banner = this.sprite;
                    int bannerX = this.centerX + offsets[frame][0];
                    int bannerBaseY = this.centerY;
                    banner.drawFrame(graphics, 0, bannerX, offsets[frame][1] + bannerBaseY);
                    break;
                default:
                    // Any other stage draws only the cleared background, with no walker.
                    return;
            }

            // Stage 0 arrives here too, so the walker is drawn in every stage; the clamp to 44
            // keeps the index inside animFrames.
            if (this.step > 44) {
                frame = 44;
            } else {
                frame = this.step;
            }

            Sprite walker = this.sprite;
            int pose = animFrames[frame][0];
            int walkX = this.centerX + animFrames[frame][1];
            int walkBaseY = this.centerY;
            walker.drawFrame(graphics, pose, walkX, animFrames[frame][2] + walkBaseY);
        }

    }

    @Override
    protected final Level nextLevel()
            throws Exception {
        this.setBackground(16777215);
        // paint uses frame 0 for the banner, frames 1 to 6 for the walker poses and frames 7 to 11
        // for the logo; frame 0's size also sets the centring below.
        this.sprite = Sprite.load("j_loading.png",
                new short[][]{{186, 36, 0, 0}, {6, 6, 192, 1},
                        {8, 6, 199, 2}, {6, 8, 208, 0},
                        {9, 12, 191, 8}, {10, 16, 191, 24},
                        {16, 30, 207, 8}, {18, 8, 0, 48},
                        {18, 8, 24, 48}, {18, 8, 47, 48},
                        {18, 8, 71, 48}, {18, 8, 95, 48}},
                (int[])null);

        // Example: a 480-wide screen and a 186-wide frame 0 give centerX (480 - 186) / 2 = 147.
        this.centerX = (this.screenWidth - this.sprite.frameWidth(0)) / 2;
        this.centerY = (this.screenHeight - this.sprite.frameHeight(0)) / 2;

        if ((this.flags & 1) > 0) {
            // Five frames, 0 to 4, matching the clamped logo index that paint passes to this
            // sprite.
            this.scrollSprite = Sprite.load("j_loading_sc" + ".png",
                    new short[][]{
                            {78, 18, 0, 0},
                            {78, 18, 0, 18},
                            {78, 18, 0, 36},
                            {78, 18, 0, 54},
                            {78, 18, 0, 72}}
                    , (int[])null);
        }
        this.drawing = true;
        // 100 ms per frame while the walker moves, 250 ms from step 44, and 2000 ms on the last
        // tick so the finished picture stays up.
        int delay = 100;

        for (int tick = 0; tick < 50; ++tick) {

            // any key skips to the last frame
            if (this.keyCode != 0) {
                this.clearTarget();
                // Forcing tick and step to 49 with stage 2 makes this the last tick: the delay
                // becomes 2000 and every index in paint clamps to its final value.
                tick = 49;
                this.step = 49;
                this.stage = 2;
            }

            switch (this.step) {
                case 29:
                    this.stage = 1;
                    break;
                case 44:
                    this.stage = 2;
                    delay = 250;
                default:
                    break;
            }

            if (tick == 49) {
                delay = 2000;
            }

            // step is advanced only after the frame runs, so each frame is painted with the step
            // and stage set on this tick.
            this.runFrame(delay);
            ++this.step;
        }

        // paint touches sprite only while drawing is true, so drawing is cleared before the sprite
        // is dropped.
        this.drawing = false;
        this.sprite = null;
        return null;
    }
}
