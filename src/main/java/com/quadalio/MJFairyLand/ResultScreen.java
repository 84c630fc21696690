/*
 * Shows five statistics rows until the player leaves. paint draws each label from layouts through
 * panel, and beside it the value at the same index in values. nextLevel redraws every 200 ms until
 * lastKey is 23 or the exit key is pressed, then returns null.
 */
package com.quadalio.MJFairyLand;

import ui.Graphics;
import ui.Level;

public final class ResultScreen
        extends Level {

    private int backKey;
    private int[] values;
    private int exitCode;
    private int[][] layouts;
    private TextLayout panel;

    public ResultScreen(int mode, int wins, int selfDraws, int dealIns, int dealerStreaks, int maxPoints)
            throws Exception {
        // Row i of layouts labels values[i], and paint places both at y 54 + i * 30.
        this.values = new int[]{wins, selfDraws, dealIns, dealerStreaks, maxPoints};

        String[] glyphs = {"下", "主", "作", "動", "台", "啟", "單", "回", "多",
                "始", "定", "對", "戲", "排", "摸", "操", "放", "數", "明",
                "更", "榜", "槍", "樂", "法", "牌", "玩", "畫", "繼", "續",
                "胡", "自", "莊", "行", "衝", "設", "話", "說", "載", "返",
                "連", "遊", "選", "閉", "開", "關", "離", "音", "最", "高"};

        // each row lists indexes into the glyph table above
        this.layouts = new int[][]{{29, 24, 17}, {30, 14, 17}, {16, 21, 17}, {39, 31, 17}, {47, 48, 4, 17}};
    }

    @Override
    protected final void paint(Graphics graphics) {
        int i;
        for (i = 0; i < this.layouts.length; ++i) {
            this.panel.
                    drawAligned
                            (graphics, this.layouts[i], MainScreen.cursorX + 36,
                                    MainScreen.cursorY + 54 + i * 30, 96,
                                    24,
                                    12);
        }

        int x;
        int value;
        for (i = 0; i < this.values.length; ++i) {
            int digitCount;
            // Rows 3 and 4 get five digits and start 12 pixels further right, at x 162 instead of
            // 150.
            if (i > 2) {
                digitCount = 5;
                x = 12;
            } else {
                digitCount = 4;
                x = 0;
            }

            value = this.values[i];
            x += 150;
            MahjongScreen.drawScoreDigits(graphics, value, x, 54 + i * 30, digitCount);
        }

    }

    @Override
    protected final Level nextLevel()
            throws Exception {
        this.backKey = getSoftKey(" ", "返回");
        // The exit key is 4 when the back soft key is 82, and 82 otherwise.
        this.exitCode = this.backKey == 82 ? 4 : 82;

        while (true) {
            this.runFrame(200L);
            if (this.lastKey == 23
                    || this.keyCode == this.exitCode) {
                return null;
            }
            this.clearTarget();
        }
    }
}
