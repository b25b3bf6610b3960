/*
 * Runs a seven-entry selection screen where each entry can be bought, upgraded up to level 3 and
 * then launched; when stage is 9 a single fixed entry takes its place. updateInput runs once per
 * tick: it moves targetIndex, spends credits, and on launch copies the chosen stat row of
 * frameBoxes into PlayerEntity before calling setState(80). It calls updateSoftKeys last so the
 * labels match the new state. drawMission then draws only from the same static fields: a diagonal
 * carousel that slides over five ticks of animFrame, a name panel, prices, a credits and rank
 * header, and four stat bars scaled between stored bounds. animStep chooses between the buy/launch
 * row (0) and the upgrade row (1).
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Game extends Canvas implements Runnable {
    private static int[] frameIndices = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 12, 14, 15, 18, 19, 23, 27, 31, 35, 41, 45, 46, 50, 51, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 65};

    private static int[] bonusRange = new int[]{0, 7};

    private static int[] counters;

    private static int[] keyMap;

    private static String altText;

    private static int fontHeight;

    private static FrameSet soundPlayer;

    private static byte[][][] mapData;

    private static short[][][] frameTiles;

    private static short[][] animFrames;

    private static short[] cacheIds;

    private static short[][] labelTable;

    private static boolean dirty2;

    private static String[] menuLabels;

    private static long frameStart;

    public static short autoPauseMillis;

    private static short[] initialHp;

    /**
     * Drawing sheets indexed by slot: drawMission uses 53 for carousel cells (cell 8 is the locked
     * overlay), 54 for the backdrop and 55 for the panel, arrows, frames and bars.
     */
    public static TileMap[] sprites;

    public static int currentStage;

    public static int cursorIndex;

    public static int cursorLimit;

    public static int dialogH;

    public static int cursorX;

    public static int cursorY;

    /**
     * Compared against costs[i]; an entry whose cost is above it gets overlay cell 8 and cannot be
     * bought or launched.
     */
    private static int playerRank;

    private static boolean busy3;

    /**
     * Set back to 0 when the 8192 key leaves this screen.
     */
    private static int scrollPos;

    /**
     * Label ids chosen by updateSoftKeys and passed to drawDecoration at positions 0 and 2; every
     * branch of updateSoftKeys sets the right one to 11.
     */
    private static int leftSoftKey;

    private static int rightSoftKey;

    private static boolean dirty;

    /**
     * Two counts set on launch, from PlayerEntity.dirMap and dirMapAlt for the selected entry, or
     * 4 and 4 when stage is 9.
     */
    private static short[] ammoCounts;

    /**
     * Entry in 0..6 whose data is shown; it changes only when a slide finishes, and then it takes
     * the value of targetIndex.
     */
    private static int selectedIndex;

    /**
     * Entry the carousel is sliding toward; the navigation keys step it with wraparound in 0..6
     * while selectedIndex stays put.
     */
    private static int targetIndex;

    /**
     * Pixels moved per slide tick: +9 toward the previous entry, -9 toward the next; drawMission
     * multiplies it by the ticks already elapsed.
     */
    private static int scrollStep;

    /**
     * Ticks left in the slide, set to 5 on a move and counted down once per updateInput; 0 means
     * idle, and new moves are accepted only at 0.
     */
    private static int animFrame;

    /**
     * Row focus, 0 for buy/launch and 1 for upgrade. It can become 1 only for an owned entry below
     * level 3, and goes back to 0 at level 3 or when a slide ends on an unowned entry.
     */
    private static int animStep;

    /**
     * Minimum playerRank needed to buy or launch each entry.
     */
    private static short[] costs;

    /**
     * Per entry and per level row (level minus one, so rows 0..2), six stats: the first three are
     * summed into one bar and converted into savedAux, maxScrollUp and maxScrollDown; then come
     * damageLevel (plus 20), speedLevel and altSpeedLevel.
     */
    static short[][][] frameBoxes;

    /**
     * Prices per entry: index 0 buys level 1 and index k upgrades from level k to k+1, so each row
     * needs at least three values.
     */
    private static int[][] frameOffsets;

    /**
     * Bounds for the four stat bars; a bar is one third of cell 8's width at its min and full
     * width at its max.
     */
    private static int combinedStatMin;

    private static int fourthStatMin;

    private static int fifthStatMin;

    private static int sixthStatMin;

    private static int combinedStatMax;

    private static int fourthStatMax;

    private static int fifthStatMax;

    private static int sixthStatMax;

    /**
     * Per-entry level: 0 or less means not owned, 1..3 owned, and 3 is the upgrade cap.
     */
    private static byte[] upgradeLevels;

    /**
     * Spent on buying and upgrading; every deduction is preceded by a check that credits covers
     * the price.
     */
    private static int credits;

    /**
     * When 9, the carousel, buying and upgrading are replaced by one fixed entry built from
     * frameBoxes[6][2].
     */
    static int stage;

    // Chooses the soft key labels for the current selection
    private static void updateSoftKeys() {
        // Stage 9 has nothing to buy, so it always gets labels 15 and 11.
        if (stage != 9) {
            if (upgradeLevels[selectedIndex] <= 0) {
                // Unowned entry: label 17 only when both the index-0 price and the rank
                // requirement are met, otherwise 9.
                if (frameOffsets[selectedIndex][0] <= credits && costs[selectedIndex] <= playerRank) {
                    leftSoftKey = 17;
                    rightSoftKey = 11;
                    return;
                } else {
                    leftSoftKey = 9;
                    rightSoftKey = 11;
                    return;
                }

            } else {
                // An owned entry on the buy row shows 15, which goes with the launch branch in
                // updateInput.
                if (animStep == 0) {
                    leftSoftKey = 15;
                    rightSoftKey = 11;
                    return;
                } else if (animStep == 1 && upgradeLevels[selectedIndex] < 3 && credits >= frameOffsets[selectedIndex][upgradeLevels[selectedIndex]]) {
                    rightSoftKey = 11;
                    leftSoftKey = 16;
                    return;
                } else {
                    leftSoftKey = 9;
                    rightSoftKey = 11;
                    return;
                }

            }

        } else {
            leftSoftKey = 15;
            rightSoftKey = 11;
            return;
        }

    }

    /**
     * Per-tick input step: it finishes any slide, then handles at most one of confirm, previous,
     * next or row toggle in that priority, then the separate 8192 key, and refreshes the soft keys
     * last.
     */
    private static void updateInput() {
        // The pre-decrement makes a slide set to 5 end on the fifth call; only then does
        // selectedIndex take targetIndex, so the data panel changes after the cells have moved.
        // Landing on an unowned entry puts the focus back on the buy row.
        if (animFrame > 0 && --animFrame == 0) {
            selectedIndex = targetIndex;
            if (upgradeLevels[selectedIndex] <= 0) {
                animStep = 0;
            }
        }

        if (isTapped(20512L)) {
            if (stage == 9) {
                // (x << 10 << 4) / 16 equals x * 1024 for these short values, and the extra / 2
                // halves it: x = 3 gives 49152 / 16 = 3072, then 1536. Stage 9 always reads
                // frameBoxes[6][2].
                PlayerEntity.savedAux = ((frameBoxes[6][2][0] << 10) << 4) / 16 / 2;
                PlayerEntity.maxScrollUp = ((frameBoxes[6][2][1] << 10) << 4) / 16 / 2;
                PlayerEntity.maxScrollDown = ((frameBoxes[6][2][2] << 10) << 4) / 16 / 2;
                PlayerEntity.damageLevel = frameBoxes[6][2][3] + 20;
                PlayerEntity.speedLevel = frameBoxes[6][2][4];
                PlayerEntity.altSpeedLevel = frameBoxes[6][2][5];
                ammoCounts[0] = 4;
                ammoCounts[1] = 4;
                setState(80);
                stopIfCurrent(32769);
                resetInputState();
            } else if (animStep == 0 && costs[selectedIndex] <= playerRank) {
                if (upgradeLevels[selectedIndex] > 0) {
                    // The stat row is max(0, level - 1), so level 1 reads row 0 and level 3 reads
                    // row 2. These values are not halved as in stage 9, so a first stat of 3
                    // becomes 3072.
                    PlayerEntity.savedAux = ((frameBoxes[selectedIndex][0 >= upgradeLevels[selectedIndex] - 1 ? 0 : upgradeLevels[selectedIndex] - 1][0] << 10) << 4) / 16;
                    PlayerEntity.maxScrollUp = ((frameBoxes[selectedIndex][0 >= upgradeLevels[selectedIndex] - 1 ? 0 : upgradeLevels[selectedIndex] - 1][1] << 10) << 4) / 16;
                    PlayerEntity.maxScrollDown = ((frameBoxes[selectedIndex][0 >= upgradeLevels[selectedIndex] - 1 ? 0 : upgradeLevels[selectedIndex] - 1][2] << 10) << 4) / 16;
                    // Each layer may be absent; when present, its params[3] is kept equal to the
                    // new savedAux.
                    if (Sprite2.uiLayer != null) {
                        Sprite2.uiLayer.params[3] = PlayerEntity.savedAux;
                    }

                    if (Sprite2.hudLayer != null) {
                        Sprite2.hudLayer.params[3] = PlayerEntity.savedAux;
                    }

                    PlayerEntity.damageLevel = frameBoxes[selectedIndex][0 >= upgradeLevels[selectedIndex] - 1 ? 0 : upgradeLevels[selectedIndex] - 1][3] + 20;
                    PlayerEntity.speedLevel = frameBoxes[selectedIndex][0 >= upgradeLevels[selectedIndex] - 1 ? 0 : upgradeLevels[selectedIndex] - 1][4];
                    PlayerEntity.altSpeedLevel = frameBoxes[selectedIndex][0 >= upgradeLevels[selectedIndex] - 1 ? 0 : upgradeLevels[selectedIndex] - 1][5];
                    // Counts come from PlayerEntity.dirMap and dirMapAlt indexed by entry,
                    // narrowed to short.
                    ammoCounts[0] = (short) PlayerEntity.dirMap[selectedIndex];
                    ammoCounts[1] = (short) PlayerEntity.dirMapAlt[selectedIndex];
                    setState(80);
                    stopIfCurrent(32769);
                    resetInputState();
                } else if (frameOffsets[selectedIndex][0] <= credits) {
                    // Buying spends frameOffsets[i][0] and sets level 1; the entry stays selected,
                    // so the next confirm launches it.
                    credits -= frameOffsets[selectedIndex][0];
                    upgradeLevels[selectedIndex] = 1;
                    playTrack(8206, 1);
                }
            } else if (animStep == 1 && upgradeLevels[selectedIndex] > 0 && upgradeLevels[selectedIndex] < 3 && credits >= frameOffsets[selectedIndex][upgradeLevels[selectedIndex]]) {
                credits -= frameOffsets[selectedIndex][upgradeLevels[selectedIndex]];
                upgradeLevels[selectedIndex] += 1;
                playTrack(8216, 1);
            }
        } else if (animStep == 0 && isPrevHeld(32784L) && stage != 9) {
            if (animFrame == 0) {
                // Wraps 0 to 6; with scrollStep +9 the cells drift right and down as drawMission
                // adds (5 - animFrame) * 9.
                if (--targetIndex < 0) {
                    targetIndex = 6;
                }

                scrollStep = 9;
                animFrame = 5;
            }
        } else if (animStep == 0 && isPrevHeld(65600L) && stage != 9) {
            if (animFrame == 0) {
                // Wraps 6 to 0; the negative step moves the cells up and left instead.
                if (++targetIndex >= 7) {
                    targetIndex = 0;
                }

                scrollStep = -9;
                animFrame = 5;
            }
        } else if (upgradeLevels[selectedIndex] > 0 && stage != 9) {
            if (upgradeLevels[selectedIndex] < 3) {
                if (isPrevHeld(131076L)) {
                    if (--animStep < 0) {
                        animStep = 1;
                    }
                } else if (isPrevHeld(262400L)) {
                    if (++animStep > 1) {
                        animStep = 0;
                    }
                }
            } else {
                animStep = 0;
            }
        }

        // Checked apart from the branch above, so it works even mid-slide; both purchase sounds
        // are stopped before setState(60).
        if (isTapped(8192L)) {
            stopIfCurrent(8216);
            stopIfCurrent(8206);
            scrollPos = 0;
            setState(60);
        }

        // Called last so the labels include any level or credit change made this tick.
        updateSoftKeys();
    }

    /**
     * Draws the whole screen from the state updateInput leaves. It changes only drawing state
     * (sprite levels, the frame given to setAnimFrame and the clip), and it sets the clip back to
     * the full 240x320 screen before it returns.
     */
    private static void drawMission(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        selectPage(1);
        // The screen is filled again after selectPage(1); this second fill is what stays under the
        // backdrop.
        graphics.setColor(462609);
        graphics.fillRect(0, 0, 240, 320);
        sprites[54].drawCell(graphics, 0, 240, 0, 0);
        int offsetX = 0;
        int offsetY = 0;
        // The offset grows by scrollStep per elapsed tick: animFrame 5 gives 0 and animFrame 2
        // gives 27 when the step is 9. x and y share one offset because the slots are spaced 45
        // pixels apart along a diagonal.
        if (animFrame > 0) {
            offsetX = (5 - animFrame) * scrollStep;
            offsetY = (5 - animFrame) * scrollStep;
        }

        if (stage != 9) {
            // The cell two before is needed only when sliding toward the previous entry (positive
            // offset), where it comes in from the top left.
            if (offsetX > 0) {
                sprites[53].setCurrentLevel(1);
                // Wraps the index mod 7: selectedIndex 1 gives -1, mapped to 6, and selectedIndex
                // 0 gives -2, mapped to 5.
                int prevPrevIndex = selectedIndex - 2 == -1 ? 6 : (selectedIndex - 2 < -1 ? 5 : selectedIndex - 2);
                sprites[53].drawCell(graphics, prevPrevIndex, offsetX + 62, offsetX + 2, 0);
                // Cell 8 is laid over any entry whose cost exceeds playerRank.
                if (costs[prevPrevIndex] > playerRank) {
                    sprites[53].drawCell(graphics, 8, offsetX + 62, offsetX + 2, 0);
                }
            }

            int prevIndex = selectedIndex - 1 >= 0 ? selectedIndex - 1 : 6;
            // animFrame 1 is the last slide tick, so focus level 0 moves to the target cell then
            // and matches selectedIndex on the next frame.
            if (animFrame > 0 && animFrame < 2 && targetIndex == prevIndex) {
                sprites[53].setCurrentLevel(0);
            } else {
                sprites[53].setCurrentLevel(1);
            }

            sprites[53].drawCell(graphics, prevIndex, offsetX + 107, offsetY + 47, 0);
            if (costs[prevIndex] > playerRank) {
                sprites[53].drawCell(graphics, 8, offsetX + 107, offsetY + 47, 0);
            }

            // On that same tick the centre slot drops to level 1 if a different entry is arriving.
            if (animFrame > 0 && animFrame < 2 && targetIndex != selectedIndex) {
                sprites[53].setCurrentLevel(1);
            } else {
                sprites[53].setCurrentLevel(0);
            }

            sprites[53].drawCell(graphics, selectedIndex, offsetX + 152, offsetY + 92, 0);
            if (costs[selectedIndex] > playerRank) {
                sprites[53].drawCell(graphics, 8, offsetX + 152, offsetY + 92, 0);
            }

            int nextIndex = selectedIndex + 1 >= 7 ? 0 : selectedIndex + 1;
            if (animFrame > 0 && animFrame < 2 && targetIndex == nextIndex) {
                sprites[53].setCurrentLevel(0);
            } else {
                sprites[53].setCurrentLevel(1);
            }

            sprites[53].drawCell(graphics, nextIndex, offsetX + 197, offsetY + 137, 0);
            if (costs[nextIndex] > playerRank) {
                sprites[53].drawCell(graphics, 8, offsetX + 197, offsetY + 137, 0);
            }

            sprites[53].setCurrentLevel(1);
            // Wraps mod 7 from the other side: selectedIndex 5 gives 7, mapped to 0, and 6 gives
            // 8, mapped to 1. At rest this slot starts at x 242, past the right edge, and shows
            // only when the offset is negative.
            int nextNextIndex = selectedIndex + 2 == 7 ? 0 : (selectedIndex + 2 > 7 ? 1 : selectedIndex + 2);
            sprites[53].drawCell(graphics, nextNextIndex, offsetX + 242, offsetY + 182, 0);
            if (costs[nextNextIndex] > playerRank) {
                sprites[53].drawCell(graphics, 8, offsetX + 242, offsetY + 182, 0);
            }
        } else {
            // Stage 9 shows only cell 7 in the centre slot at level 0, with no neighbours.
            sprites[53].setCurrentLevel(0);
            sprites[53].drawCell(graphics, 7, offsetX + 152, offsetY + 92, 0);
        }

        // The panel is centred horizontally on cell 36's width, and later elements reuse panelX.
        int panelX = (240 - sprites[55].getCellWidth(36)) / 2;
        sprites[55].drawCell(graphics, 36, panelX, 8, 0);
        if (stage != 9) {
            // The panel top is measured up from the bottom: 320 minus the heights of cells 46, 43,
            // 38 and 0 and a 16-pixel margin, so taller art moves it up. The bars and labels below
            // all build on this same value.
            sprites[55].drawCell(graphics, 39, panelX, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16, 0);
            // Centres arrow cells 6 and 7 vertically in the panel row, whose height is that of
            // cell 38.
            int arrowOffsetY = (sprites[55].getCellHeight(38) - sprites[55].getCellHeight(6)) / 2;
            sprites[55].drawCell(graphics, 6, 2 * sprites[55].getCellWidth(6) + panelX, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + arrowOffsetY, 0);
            sprites[55].drawCell(graphics, 7, sprites[55].getCellWidth(38) + panelX - 2 * sprites[55].getCellWidth(6), 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + arrowOffsetY, 0);
        } else {
            sprites[55].drawCell(graphics, 39, panelX, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16, 0);
        }

        sprites[55].drawCell(graphics, 43, panelX, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + sprites[55].getCellHeight(38) + 4, 0);
        // Cell 46 appears only when the focused row has an action, buying an unowned entry or an
        // upgrade row below level 3; it does not test credits or rank.
        if (stage != 9 && (animStep == 0 && upgradeLevels[selectedIndex] <= 0 || animStep == 1 && upgradeLevels[selectedIndex] < 3)) {
            sprites[55].drawCell(graphics, 46, (240 - sprites[55].getCellWidth(46)) / 2, 320 - sprites[55].getCellHeight(46) - 4, 0);
        }

        // Cells 1 and 0 appear only when an upgrade is possible (owned, below level 3): cell 0
        // just above the panel, cell 1 below cell 43.
        if (upgradeLevels[selectedIndex] > 0 && upgradeLevels[selectedIndex] < 3 && stage != 9) {
            sprites[55].drawCell(graphics, 1, sprites[55].getCellWidth(41) / 2 + sprites[55].getCellWidth(0), 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + sprites[55].getCellHeight(38) + 4 + sprites[55].getCellHeight(43) + sprites[55].getCellHeight(0) + 4, 0);
            sprites[55].drawCell(graphics, 0, sprites[55].getCellWidth(41) / 2 + sprites[55].getCellWidth(0), 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 - sprites[55].getCellHeight(0) - 4, 0);
        }

        // Stat values shown by the bars for the current selection
        int combinedStat;
        int fourthStat;
        short fifthStat;
        short sixthStat;
        if (stage != 9) {
            // Uses the same max(0, level - 1) row as the launch code, so the bars show the stats
            // the entry would launch with; an unowned entry (level 0) shows row 0.
            combinedStat = frameBoxes[selectedIndex][0 >= upgradeLevels[selectedIndex] - 1 ? 0 : upgradeLevels[selectedIndex] - 1][0] + frameBoxes[selectedIndex][0 >= upgradeLevels[selectedIndex] - 1 ? 0 : upgradeLevels[selectedIndex] - 1][1]
                    + frameBoxes[selectedIndex][0 >= upgradeLevels[selectedIndex] - 1 ? 0 : upgradeLevels[selectedIndex] - 1][2];
            fourthStat = frameBoxes[selectedIndex][0 >= upgradeLevels[selectedIndex] - 1 ? 0 : upgradeLevels[selectedIndex] - 1][3];
            fifthStat = frameBoxes[selectedIndex][0 >= upgradeLevels[selectedIndex] - 1 ? 0 : upgradeLevels[selectedIndex] - 1][4];
            sixthStat = frameBoxes[selectedIndex][0 >= upgradeLevels[selectedIndex] - 1 ? 0 : upgradeLevels[selectedIndex] - 1][5];
        } else {
            // Stage 9 uses the converted and halved values and the +20 from updateInput rather
            // than raw row values; the bar bounds are shared, so these bars are scaled against the
            // same min and max.
            combinedStat = ((frameBoxes[6][2][0] << 10) << 4) / 16 / 2 + ((frameBoxes[6][2][1] << 10) << 4) / 16 / 2
                    + ((frameBoxes[6][2][2] << 10) << 4) / 16 / 2;
            fourthStat = frameBoxes[6][2][3] + 20;
            fifthStat = frameBoxes[6][2][4];
            sixthStat = frameBoxes[6][2][5];
        }

        graphics.setColor(16711680);
        // Buy row: for an unowned entry it prints the rank requirement (only if not met), then the
        // price one fontHeight lower; 70 + getPageChecksum(108) places the number after glyph 108.
        if (animStep == 0) {
            setAnimFrame(0);
            sprites[55].drawCell(graphics, 40, panelX, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16, 0);
            if (upgradeLevels[selectedIndex] <= 0 && stage != 9) {
                if (costs[selectedIndex] > playerRank) {
                    drawText(graphics, new StringBuffer().append(getPageText(112)).append(" ").append(costs[selectedIndex]).toString(), 70, 320 - 2 * fontHeight - 4 - 2, 0);
                }

                drawGlyphAt(graphics, 108, 70, 320 - 2 * fontHeight - 4 - 2 + fontHeight, 0);
                drawText(graphics, new StringBuffer().append(" ").append(frameOffsets[selectedIndex][0]).append(" ").append(getPageText(110)).toString(), 70 + getPageChecksum(108), 320 - 2 * fontHeight - 4 - 2 + fontHeight, 0);
            }
        } else {
            setAnimFrame(0);
            if (animStep == 1 && upgradeLevels[selectedIndex] < 3) {
                // The upgrade row title is glyph 114 at level 1 and 115 at level 2; the price is
                // frameOffsets[i][level], the one updateInput charges.
                drawGlyphAt(graphics, 114 + (upgradeLevels[selectedIndex] - 1), 70, 320 - 2 * fontHeight - 4 - 2, 0);
                drawGlyphAt(graphics, 108, 70, 320 - 2 * fontHeight - 4 - 2 + fontHeight, 0);
                drawText(graphics, new StringBuffer().append(" ").append(frameOffsets[selectedIndex][upgradeLevels[selectedIndex]]).append(" ").append(getPageText(110)).toString(), 70 + getPageChecksum(108), 320 - 2 * fontHeight - 4 - 2 + fontHeight, 0);
            }
        }

        // The name's text frame depends on the row: 1 on the buy row, 0 on the upgrade row.
        if (animStep == 0) {
            setAnimFrame(1);
        } else {
            setAnimFrame(0);
        }

        if (stage != 9) {
            // Anchor 17 is HCENTER | TOP, so the name is centred on the panel's midpoint; the
            // glyph is 100 + selectedIndex, or 107 for stage 9.
            drawGlyphAt(graphics, 100 + selectedIndex, panelX + sprites[55].getCellWidth(38) / 2, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + (sprites[55].getCellHeight(38) - fontHeight) / 2, 17);
        } else {
            drawGlyphAt(graphics, 107, panelX + sprites[55].getCellWidth(38) / 2, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + (sprites[55].getCellHeight(38) - fontHeight) / 2, 17);
        }

        setAnimFrame(0);
        // Header: credits at x 20 after glyph 109, the rank text from x 150, both centred
        // vertically in cell 36's height at y 8.
        drawGlyphAt(graphics, 109, 20, 8 + (sprites[55].getCellHeight(36) - fontHeight) / 2, 0);
        drawText(graphics, new StringBuffer().append(" ").append(credits).toString(), 20 + getPageChecksum(109), 8 + (sprites[55].getCellHeight(36) - fontHeight) / 2, 0);
        drawText(graphics, new StringBuffer().append(" ").append(getPageText(113)).append(" ").append(":").toString(), 150, 8 + (sprites[55].getCellHeight(36) - fontHeight) / 2, 0);
        drawText(graphics, new StringBuffer().append("   ").append(playerRank).toString(), 150 + getPageChecksum(113) + lookupIndex("  "), 8 + (sprites[55].getCellHeight(36) - fontHeight) / 2, 0);
        graphics.setColor(255);
        // Each bar shows the current value; on the upgrade row the next level is drawn behind it
        if (animStep == 1) {
            setAnimFrame(1);
            // The clip must be reset before each frame cell, since the bar before it left the clip
            // narrowed to that bar's width.
            graphics.setClip(0, 0, 240, 320);
            // The first bar sits 22 pixels below the top of cell 43; the others follow at +25, +50
            // and +75.
            sprites[55].drawCell(graphics, 45, 7, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + sprites[55].getCellHeight(38) + 4 + 22, 0);
            sprites[55].drawCell(graphics, 44, panelX, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + sprites[55].getCellHeight(38) + 4, 0);
            // The preview reads row upgradeLevels[i], one above the current row, and is drawn only
            // if that upgrade is affordable.
            if (upgradeLevels[selectedIndex] < 3 && credits >= frameOffsets[selectedIndex][upgradeLevels[selectedIndex]]) {
                int upgradeValue = frameBoxes[selectedIndex][upgradeLevels[selectedIndex]][0] + frameBoxes[selectedIndex][upgradeLevels[selectedIndex]][1] + frameBoxes[selectedIndex][upgradeLevels[selectedIndex]][2];
                // Width runs from a third of cell 8's width at the minimum to its full width at
                // the maximum, and the divisor is at least 1 so equal bounds do not divide by
                // zero. Example: width 60, min 10, max 30, value 20 gives (60 + 2*60*10/20) / 3 =
                // 40.
                int upgradeWidth = (sprites[55].getCellWidth(8) + 2 * sprites[55].getCellWidth(8) * (upgradeValue - combinedStatMin) / (1 >= combinedStatMax - combinedStatMin ? 1 : combinedStatMax - combinedStatMin)) / 3;
                // Cell 9 is drawn through a clip of the preview width; cell 8 for the current
                // value is drawn over it next, so only the gain stays visible.
                graphics.setClip(7, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + sprites[55].getCellHeight(38) + 4 + 22, upgradeWidth, sprites[55].getCellWidth(8));
                sprites[55].drawCell(graphics, 9, 7, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + sprites[55].getCellHeight(38) + 4 + 22, 0);
            }
        }

        graphics.setColor(255);
        // Label glyphs 116 to 119 sit one pixel above their bars.
        drawGlyphAt(graphics, 116, 16, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + sprites[55].getCellHeight(38) + 4 + 22 - fontHeight - 1, 0);
        // Same scaling as the preview, applied to the current combined value.
        int combinedWidth = (sprites[55].getCellWidth(8) + 2 * sprites[55].getCellWidth(8) * (combinedStat - combinedStatMin) / (1 >= combinedStatMax - combinedStatMin ? 1 : combinedStatMax - combinedStatMin)) / 3;
        graphics.setClip(7, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + sprites[55].getCellHeight(38) + 4 + 22, combinedWidth, sprites[55].getCellWidth(8));
        sprites[55].drawCell(graphics, 8, 7, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + sprites[55].getCellHeight(38) + 4 + 22, 0);
        // The text frame goes back to 0 after each bar; the next bar sets it to 1 again only on
        // the upgrade row.
        setAnimFrame(0);
        if (animStep == 1) {
            setAnimFrame(1);
            graphics.setClip(0, 0, 240, 320);
            sprites[55].drawCell(graphics, 45, 7, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + sprites[55].getCellHeight(38) + 4 + 22 + 25, 0);
            // The fourth, fifth and sixth bars repeat this pattern, each with its own min and max
            // pair and 25 pixels lower.
            if (upgradeLevels[selectedIndex] < 3 && credits >= frameOffsets[selectedIndex][upgradeLevels[selectedIndex]]) {
                short upgradeValue = frameBoxes[selectedIndex][upgradeLevels[selectedIndex]][3];
                int upgradeWidth = (sprites[55].getCellWidth(8) + 2 * sprites[55].getCellWidth(8) * (upgradeValue - fourthStatMin) / (1 >= fourthStatMax - fourthStatMin ? 1 : fourthStatMax - fourthStatMin)) / 3;
                graphics.setClip(7, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + sprites[55].getCellHeight(38) + 4 + 22 + 25, upgradeWidth, sprites[55].getCellWidth(8));
                sprites[55].drawCell(graphics, 9, 7, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + sprites[55].getCellHeight(38) + 4 + 22 + 25, 0);
            }
        }

        graphics.setColor(255);
        drawGlyphAt(graphics, 117, 16, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + sprites[55].getCellHeight(38) + 4 + 22 - fontHeight - 1 + 25, 0);
        int fourthWidth = (sprites[55].getCellWidth(8) + 2 * sprites[55].getCellWidth(8) * (fourthStat - fourthStatMin) / (1 >= fourthStatMax - fourthStatMin ? 1 : fourthStatMax - fourthStatMin)) / 3;
        graphics.setClip(7, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + sprites[55].getCellHeight(38) + 4 + 22 + 25, fourthWidth, sprites[55].getCellWidth(8));
        sprites[55].drawCell(graphics, 8, 7, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + sprites[55].getCellHeight(38) + 4 + 22 + 25, 0);
        setAnimFrame(0);
        if (animStep == 1) {
            setAnimFrame(1);
            graphics.setClip(0, 0, 240, 320);
            sprites[55].drawCell(graphics, 45, 7, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + sprites[55].getCellHeight(38) + 4 + 22 + 50, 0);
            if (upgradeLevels[selectedIndex] < 3 && credits >= frameOffsets[selectedIndex][upgradeLevels[selectedIndex]]) {
                short upgradeValue = frameBoxes[selectedIndex][upgradeLevels[selectedIndex]][4];
                int upgradeWidth = (sprites[55].getCellWidth(8) + 2 * sprites[55].getCellWidth(8) * (upgradeValue - fifthStatMin) / (1 >= fifthStatMax - fifthStatMin ? 1 : fifthStatMax - fifthStatMin)) / 3;
                graphics.setClip(7, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + sprites[55].getCellHeight(38) + 4 + 22 + 50, upgradeWidth, sprites[55].getCellWidth(8));
                sprites[55].drawCell(graphics, 9, 7, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + sprites[55].getCellHeight(38) + 4 + 22 + 50, 0);
            }
        }

        graphics.setColor(255);
        drawGlyphAt(graphics, 118, 16, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + sprites[55].getCellHeight(38) + 4 + 22 - fontHeight - 1 + 50, 0);
        int fifthWidth = (sprites[55].getCellWidth(8) + 2 * sprites[55].getCellWidth(8) * (fifthStat - fifthStatMin) / (1 >= fifthStatMax - fifthStatMin ? 1 : fifthStatMax - fifthStatMin)) / 3;
        graphics.setClip(7, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + sprites[55].getCellHeight(38) + 4 + 22 + 50, fifthWidth, sprites[55].getCellWidth(8));
        sprites[55].drawCell(graphics, 8, 7, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + sprites[55].getCellHeight(38) + 4 + 22 + 50, 0);
        setAnimFrame(0);
        if (animStep == 1) {
            setAnimFrame(1);
            graphics.setClip(0, 0, 240, 320);
            sprites[55].drawCell(graphics, 45, 7, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + sprites[55].getCellHeight(38) + 4 + 22 + 75, 0);
            if (upgradeLevels[selectedIndex] < 3 && credits >= frameOffsets[selectedIndex][upgradeLevels[selectedIndex]]) {
                short upgradeValue = frameBoxes[selectedIndex][upgradeLevels[selectedIndex]][5];
                int upgradeWidth = (sprites[55].getCellWidth(8) + 2 * sprites[55].getCellWidth(8) * (upgradeValue - sixthStatMin) / (1 >= sixthStatMax - sixthStatMin ? 1 : sixthStatMax - sixthStatMin)) / 3;
                graphics.setClip(7, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + sprites[55].getCellHeight(38) + 4 + 22 + 75, upgradeWidth, sprites[55].getCellWidth(8));
                sprites[55].drawCell(graphics, 9, 7, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + sprites[55].getCellHeight(38) + 4 + 22 + 75, 0);
            }
        }

        drawGlyphAt(graphics, 119, 16, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + sprites[55].getCellHeight(38) + 4 + 22 - fontHeight - 1 + 75, 0);
        int sixthWidth = (sprites[55].getCellWidth(8) + 2 * sprites[55].getCellWidth(8) * (sixthStat - sixthStatMin) / (1 >= sixthStatMax - sixthStatMin ? 1 : sixthStatMax - sixthStatMin)) / 3;
        graphics.setClip(7, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + sprites[55].getCellHeight(38) + 4 + 22 + 75, sixthWidth, sprites[55].getCellWidth(8));
        sprites[55].drawCell(graphics, 8, 7, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + sprites[55].getCellHeight(38) + 4 + 22 + 75, 0);
        // The full-screen clip is restored before the soft key labels, so they are not cut by the
        // last bar's clip.
        graphics.setClip(0, 0, 240, 320);
        // Positions 0 and 2 get the labels updateSoftKeys chose during the last updateInput.
        drawDecoration(graphics, 0, leftSoftKey);
        drawDecoration(graphics, 2, rightSoftKey);
    }
}
