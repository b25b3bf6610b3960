/*
 * Draws a three-section results screen and a scrollable statistics list, turns accumulated
 * counters into permanent unlock flags, and turns menu key presses into command codes. All state
 * is held in static fields shared by the draw methods, the input handlers and the command
 * dispatcher. counterBf picks which results section is active, counterBl is the menu cursor row
 * and scrollPos is the first visible list row. markNewUnlocks must run before checkUnlocks: once
 * checkUnlocks has set inputBufferH, a later markNewUnlocks call reports nothing for those slots.
 * Menu input reads command codes from commandTable and passes them to runAction, which can chain
 * from one code to another.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every member shown is static, so all screens share one set of state no matter which instance is
 * painted or run.
 */
public final class Game extends Canvas implements Runnable {
    private static int[] groupStarts = { 0, 6, 15, 19, 22, 40, 43, 56, 65 };

    private static int[] frameIndices = { 0, 1, 2, 3, 4, 5, 6, 7, 8,
        10, 12, 14, 15, 18,
        19, 23, 27, 31, 35, 41,
        45, 46, 50, 51,
        53, 54, 55, 56, 57, 58,
        59, 60, 61, 62,
        65 };

    private static int[] bonusRange = { 0, 7 };

    private static int[] counters;

    private static int[] keyMap;

    private static boolean hasAppUrl;

    private static String currentText;

    private static String altText;

    private static int fontHeight;

    private static byte[] dataBufferA;
    private static byte[] dataBufferC;

    private static short[] choiceRecords;

    private static byte[] bitmapBytes;

    private static FrameSet soundPlayer;

    private static short[][][] frameTiles;

    private static byte[][][] tileFlags;

    private static short[][] frameData;

    private static short[][] clipCache = new short[5][];

    private static int[] indexListJ;

    private static boolean activeFlag = false;

    private static boolean dirty2;

    private static boolean busy;

    private static boolean busy2;

    private static String[] menuLabels;

    private static long currentKeys;

    private static boolean flagG;

    public static short autoPauseMillis;

    public static TileMap[] sprites;

    private static int totalKills;

    private static int counterM;

    private static int bombKills;

    private static int counterO;

    private static int counterP;

    private static int bossKills;

    private static int counterR;

    private static int collisionKills;

    private static int counterT;

    private static int counterU;

    private static byte rankLevel;

    public static int currentStage;

    public static int cursorIndex;

    public static int cursorLimit;

    private static boolean fireHeld;

    private static boolean bonusEarned;

    private static boolean flagJ;

    private static boolean brakeHeld;

    private static boolean cheatsEnabled;

    private static byte keyRepeatDelay;

    private static byte bufferSize;

    /**
     * One unlock flag per slot, bufferSize slots long. checkUnlocks only ever sets entries, the
     * progress reset in runAction reallocates the array, and drawResults shows one cell per slot.
     */
    private static byte[] inputBufferH;

    /**
     * Filled by markNewUnlocks with 1 only for slots whose threshold is met while the matching
     * inputBufferH slot is still 0.
     */
    private static byte[] inputBufferI;

    /**
     * Seven per-stage flags. Unlock slot 8 needs allCleared and all seven entries nonzero.
     */
    private static byte[] inputBufferJ;

    private static int counterBf;

    private static int counterBg;

    private static int counterBh;

    private static int counterBi;

    private static int[][] commandFlags;

    private static byte[][] commandTable;

    private static int continueStage;

    private static int[] currentItems;

    private static int menuPage;

    private static int counterBl;

    private static int[] cursorHistory;

    private static int[] indexArrayP;

    private static int counterBv;

    private static int counterBw;

    private static int scrollPos;

    private static int[][] gridTable;

    private static int[] indexArrayQ;

    private static int columnCount;

    private static int counterBB;

    private static int bonusType;

    static byte byteA;

    private static byte byteL;

    private static int counterCc;

    static short[][][] frameBoxes;

    private static byte[] byteBufferT;

    private static int counterCp;

    /**
     * drawResults reads entries 1..keyRepeatDelay as marker counts, one per grid cell. The
     * progress reset clears entries 0 to 9.
     */
    private static short[] bestStageScores;

    private static boolean cleared;

    static int stage;

    private static int counterCt;

    private static int counterCu;

    private static boolean hasBonus;

    private static boolean allCleared;

    static int counterZ2;

    /**
     * Stacks three panels, each starting 9 pixels below the previous one: a rank header, a grid of
     * cells with count markers, and a grid of unlock slots. A description panel sits below them,
     * and a pair of 2-pixel lines brackets the section chosen by counterBf.
     */
    private static void drawResults(Graphics graphics)
    {
        graphics.setClip(0, 0, 240, 320);
        drawBackground(graphics);

        // The header panel's height is the first rank cell's height plus 4. For example, a height
        // of 20 spans y=9..33, and the next panel starts at y=42.
        drawTiledRegion(graphics, 0, 9, 240, sprites[61].cellHeight[0] + 4, 1279524792);

        // Height is one columnCount line for the title, plus three rows of cellHeight[6]+5, plus 4
        // pixels.
        drawTiledRegion(graphics, 0, 9 + (sprites[61].cellHeight[0] +
            4) + 9, 240, columnCount + 3 * (sprites[61].cellHeight[6] + 5) + 4, 1279524792);

        drawTiledRegion(graphics, 0, 9 + (sprites[61].cellHeight[0] +
            4) + 9 + (columnCount +
            3 * (sprites[61].cellHeight[6] + 5) + 4) +
            9, 240, columnCount + 2 * (sprites[62].cellHeight[24] + 2) + 4, 1279524792);

        soundPlayer.setFrame(1);

        int textY = 9 + (sprites[61].cellHeight[0] +
            4 - columnCount) / 2;
        // counterBi is capped at 25, then divided by 5, giving 0..5, so the rank text is page
        // entry 193..198. For example, counterBi=17 gives 3 and text 196.
        drawText(graphics, new StringBuffer().append(getPageText(192)).append(" - ").append(getPageText(193 + (counterBi <= 25 ? counterBi : 25) / 5)).toString(),
            20, textY, 0);

        // The same 0..5 index picks the rank cell, which is right-aligned so that it ends at
        // x=220.
        int rankIndex = 0 + (counterBi <= 25 ? counterBi : 25) / 5;
        sprites[61].drawCell(graphics, rankIndex,
            220 - sprites[61].cellWidth[rankIndex],
            9 + (sprites[61].cellHeight[0] +
            4 - sprites[61].cellHeight[rankIndex]) / 2, 0);

        drawText(graphics, getPageText(199), 120, 9 + (sprites[61].cellHeight[0] +
            4) + 9, 1);

        int rowY = 9 + (sprites[61].cellHeight[0] +
            4) + 9 + columnCount;
        int leftX;
        // Centres three cells of width cellWidth[6] with two 5-pixel gaps. For example, a width of
        // 60 gives (240-180-10)/2=25.
        int cellX = leftX = (240 - 3 * sprites[61].cellWidth[6] - 10) / 2;
        // keyRepeatDelay is the cell count here. Scores are read one slot ahead, so cell 0 uses
        // bestStageScores[1].
        for (int cellIndex = 0; cellIndex < keyRepeatDelay; cellIndex++) {
            if (bestStageScores[cellIndex + 1] > 0) {
                sprites[61].drawCell(graphics, cellIndex + 6,
                    cellX, rowY, 0);

                // Spreads three markers across the cell with four equal gaps. For a cell 60 wide
                // and markers 12 wide, spacing is (60-36)/4=6, so markers start at offsets 7, 25
                // and 43.
                int spacing = (sprites[61].cellWidth[cellIndex + 6] - 3 * sprites[61].cellWidth[15]) / 4;
                int countY = rowY + (sprites[61].cellHeight[cellIndex + 6] - sprites[61].cellHeight[15]) / 2;
                for (int copy = 0; copy < bestStageScores[cellIndex + 1]; copy++) {
                    sprites[61].drawCell(graphics, 15,
                        cellX + 1 + spacing + (spacing + sprites[61].cellWidth[15]) * copy, countY, 0);
                }
            }
            else
            {
                // A cell with no score is drawn from the other sheet at the same index offset by
                // one.
                sprites[62].drawCell(graphics, cellIndex + 1, cellX, rowY, 0);
            }

            // The selection frame appears only while the grid section (counterBf==1) is active. It
            // is offset one pixel up and left to surround the cell.
            if ((cellIndex == counterBg) && (counterBf == 1)) {
                sprites[62].drawCell(graphics, 0,
                    cellX - 1, rowY - 1, 0);
            }

            // three cells per row
            if ((cellIndex + 1) % 3 == 0) {
                rowY += sprites[61].cellHeight[6] + 5; cellX = leftX;
            } else {
                cellX += sprites[61].cellWidth[6] + 5;
            }
        }

        drawText(graphics, getPageText(200), 120,
            9 + (sprites[61].cellHeight[0] +
            4) + 9 + (columnCount +
            3 * (sprites[61].cellHeight[6] + 5) + 4) +
            9, 1);

        int rowY2 = 9 + (sprites[61].cellHeight[0] +
            4) + 9 + (columnCount +
            3 * (sprites[61].cellHeight[6] + 5) + 4) +
            9 + columnCount;

        int startX2;
        // Centres seven cells of width cellWidth[18], leaving 14 pixels of total gap.
        int cellX2 = startX2 = 0 + (240 - 7 * sprites[61].cellWidth[18] - 14) / 2;
        for (int slot = 0; slot < bufferSize; slot++) {
            // A set flag draws sprites[61] cell slot+16. An unset flag draws sprites[62] cell
            // slot+10.
            if (inputBufferH[slot] > 0)
            {
                sprites[61].drawCell(graphics, slot + 16,
                    cellX2, rowY2, 0);
            }
            else
            {
                sprites[62].drawCell(graphics, slot + 10,
                    cellX2, rowY2, 0);
            }
            // The highlight uses a per-slot cell (slot+24) and shows only while the unlock section
            // (counterBf==2) is active.
            if ((slot == counterBh) && (counterBf == 2)) {
                sprites[62].drawCell(graphics, slot + 24,
                    cellX2, rowY2, 0);
            }

            // seven cells in the first row
            if (slot == 6) {
                // Only slot 6 wraps, so every slot after the seventh goes on the second row.
                rowY2 += sprites[61].cellHeight[18] + 2; cellX2 = startX2;
            } else {
                cellX2 += sprites[61].cellWidth[18] + 2;
            }
        }

        int panelX = (240 -
            sprites[55].cellWidth[50]) / 2;
        // The description panel is centred horizontally and sits 9 pixels below the unlock panel.
        int panelY = 9 + (sprites[61].cellHeight[0] +
            4) + 9 + (columnCount +
            3 * (sprites[61].cellHeight[6] + 5) + 4) +
            9 + (columnCount + 2 * (sprites[62].cellHeight[24] + 2) + 4) +
            9;

        sprites[55].drawCell(graphics, 50,
            panelX, panelY, 0);

        soundPlayer.setFrame(0);
        // When a grid section is active, the panel explains the selected entry with a box four
        // lines tall: text 207+counterBh for an unlock slot, or 222+counterBg for a grid cell.
        if (counterBf == 2) {
            drawCachedGlyph(graphics, 207 +
                counterBh, panelX + 10, panelY, 240 -
                2 * (panelX + 10), 4 * fontHeight, 0, 0);
        }
        else if (counterBf == 1) {
            drawCachedGlyph(graphics, 222 +
                counterBg, panelX + 10, panelY, 240 -
                2 * (panelX + 10), 4 * fontHeight, 0, 0);
        }
        else
        {
            short[] sequence;
            // With no section active, the panel shows progress towards the next rank in a box two
            // lines tall. From counterBi 25 upward the text is fixed.
            if (counterBi >= 25)
            {
                sequence = encodeText(getPageText(203));
            } else {
                // Counts the steps to the next multiple of 5. For example, counterBi=17 gives
                // 5-2=3.
                int remaining = 5 - counterBi % 5;
                sequence = encodeText(new StringBuffer().append(getPageText(204)).append(" ").append(remaining).append("").append(" ").append(getPageText(113)).toString());
            }

            drawWrappedSequence(graphics, sequence, panelX + 10, panelY, 240 -
                2 * (panelX + 10), 2 * fontHeight, 0);
        }

        // The lines sit at the top and bottom edges of the active section. For sections 1 and 2
        // the top line starts 2 pixels into the 9-pixel gap above the panel.
        int lineTop = 0;
        int lineBottom = 0;
        switch (counterBf) {
        case 0:
            lineTop = 7;
            lineBottom = 9 + (sprites[61].cellHeight[0] + 4);
            break;
        case 1:
            lineTop = 9 + (sprites[61].cellHeight[0] +
                4) + 9 - 2;
            lineBottom = 9 + (sprites[61].cellHeight[0] +
                4) + 9 + (columnCount +
                3 * (sprites[61].cellHeight[6] + 5) + 4);
            break;
        case 2:
            lineTop = 9 + (sprites[61].cellHeight[0] +
                4) + 9 + (columnCount +
                3 * (sprites[61].cellHeight[6] + 5) + 4) +
                9 - 2;
            lineBottom = 9 + (sprites[61].cellHeight[0] +
                4) + 9 + (columnCount +
                3 * (sprites[61].cellHeight[6] + 5) + 4) +
                9 + (columnCount +
                2 * (sprites[62].cellHeight[24] + 2) + 4);
            break;
        }

        graphics.setColor(3866549);
        graphics.fillRect(0, lineTop, 240, 2);
        graphics.fillRect(0, lineBottom, 240, 2);

        soundPlayer.setFrame(1);
        // The footer text is placed four thirds of a columnCount line above the bottom edge.
        drawText(graphics, getPageText(289), 120,
            320 - 4 * columnCount / 3, 1);

        drawDecoration(graphics, 2, 11);
    }

    /**
     * Sets each unlock flag in inputBufferH once its counter reaches its threshold. It never
     * clears a flag, so each unlock persists until runAction's progress reset reallocates the
     * array.
     */
    private static void checkUnlocks()
    {
        if (totalKills >= 200) {
            inputBufferH[0] = 1;
        }
        // Slot 1 counts counterM and bombKills together, so 150 plus 50 is enough.
        if (counterM + bombKills >=
            200) {
            inputBufferH[1] = 1;
        }
        if (counterO >= 200) {
            inputBufferH[2] = 1;
        }
        if (bossKills >= 100) {
            inputBufferH[3] = 1;
        }
        if (counterR >= 100) {
            inputBufferH[4] = 1;
        }
        if (collisionKills >= 100) {
            inputBufferH[5] = 1;
        }
        if (counterP >= 100) {
            inputBufferH[6] = 1;
        }
        if (rankLevel >= 5) {
            inputBufferH[7] = 1;
        }

        // needs all seven stage flags set
        boolean unlocked = allCleared;
        // allCleared alone is not enough; one zero entry among the seven stage flags keeps slot 8
        // locked.
        if (unlocked) {
            for (int i = 0; i < 7; i++) {
                if (inputBufferJ[i] == 0) {
                    unlocked = false;
                    break;
                }
            }
        }
        if (unlocked) {
            inputBufferH[8] = 1;
        }
        // The counterCu thresholds 4, 7 and 9 feed slots 9, 10 and 11. The progress reset restarts
        // counterCu at 1.
        if (counterCu >= 4) {
            inputBufferH[9] = 1;
        }
        if (counterCu >= 7) {
            inputBufferH[10] = 1;
        }
        if ((counterCu >= 9) && (allCleared)) {
            inputBufferH[11] = 1;
        }
        if (counterU >= 250000) {
            inputBufferH[12] = 1;
        }
        if ((counterCu >= 9) && (allCleared))
            inputBufferH[13] = 1;
    }

    /**
     * Reports which flags the current counters would newly set. Each test repeats a checkUnlocks
     * threshold but also requires the inputBufferH slot to be 0, so flags that are already earned
     * never reappear.
     */
    private static void markNewUnlocks()
    {
        // The array is created on first use with bufferSize entries. It is zeroed on every call so
        // that reports from an earlier call do not carry over.
        if (inputBufferI == null) {
            inputBufferI = new byte[bufferSize];
        }
        for (int k = 0; k < bufferSize; k++) {
            inputBufferI[k] = 0;
        }
        if ((totalKills >= 200) &&
            (inputBufferH[0] ==
            0)) {
            inputBufferI[0] = 1;
        }
        if ((counterM + bombKills >= 200) &&
            (inputBufferH[1] == 0)) {
            inputBufferI[1] = 1;
        }
        if ((counterO >= 200) &&
            (inputBufferH[2] ==
            0)) {
            inputBufferI[2] = 1;
        }
        if ((bossKills >= 100) &&
            (inputBufferH[3] == 0)) {
            inputBufferI[3] = 1;
        }
        if ((counterR >= 100) &&
            (inputBufferH[4] == 0)) {
            inputBufferI[4] = 1;
        }
        if ((collisionKills >= 100) &&
            (inputBufferH[5] ==
            0)) {
            inputBufferI[5] = 1;
        }
        if ((counterP >= 100) &&
            (inputBufferH[6] == 0)) {
            inputBufferI[6] = 1;
        }
        if ((rankLevel >= 5) &&
            (inputBufferH[7] ==
            0)) {
            inputBufferI[7] = 1;
        }

        // needs all seven stage flags set
        boolean unlocked = (allCleared) && (inputBufferH[8] == 0);
        if (unlocked) {
            for (int i = 0; i < 7; i++) {
                if (inputBufferJ[i] == 0) {
                    unlocked = false;
                    break;
                }
            }
        }
        if (unlocked) {
            inputBufferI[8] = 1;
        }
        if ((counterCu >= 4) &&
            (inputBufferH[9] ==
            0)) {
            inputBufferI[9] = 1;
        }
        if ((counterCu >= 7) &&
            (inputBufferH[10] == 0)) {
            inputBufferI[10] = 1;
        }
        if ((counterCu >= 9) &&
            (allCleared) &&
            (inputBufferH[11] == 0)) {
            inputBufferI[11] = 1;
        }
        if ((counterU >= 250000) &&
            (inputBufferH[12] == 0))
            inputBufferI[12] = 1;
    }

    /**
     * Handles the statistics list. The back key switches to state 52, then one key mask moves
     * scrollPos up a row and another moves it down.
     */
    private static void handleScrollInput()
    {
        if (isTapped(8192L))
        {
            setState(52);
        }
        selectPage(1);
        if (isPrevHeld(131076L) && scrollPos > 0) {
            scrollPos -= 1;
        }
        if (isPrevHeld(262400L)) {
            // Counts how many rows fit in the statistics box. For example, with a header height of
            // 40, an arrow height of 20 and fontHeight 20, (290-40-20)/20=11 rows fit, so
            // scrollPos can reach 1.
            int maxRows = (290 - sprites[55].cellHeight[36] - sprites[58].cellHeight[2]) / fontHeight;
            // 12 is the number of row slots drawStats lays out, so the last slot stops at the
            // bottom of the box. If every row fits, the bound is at or below zero and scrolling
            // never starts.
            if (scrollPos < 12 - maxRows)
                scrollPos += 1;
        }
    }

    /**
     * Lays out 12 row slots in a box under a header, each with a label and a value. Slots 4 and 9
     * are left empty as spacers, and a slot is drawn only when it falls within
     * scrollPos..scrollPos+visibleRows-1.
     */
    private static void drawStats(Graphics graphics)
    {
        graphics.setClip(0, 0, 240, 320);
        drawBackground(graphics);

        sprites[55].drawCell(graphics, 36,
            (240 - sprites[55].cellWidth[36]) / 2, 10, 0);
        selectPage(1);
        soundPlayer.setFrame(1);
        drawText(graphics, getPageText(288), 120, 10 + (sprites[55].cellHeight[36] - fontHeight) / 2, 1);

        // The +10 and -10 terms cancel, so the box starts at the header's left edge. Its width
        // works out to exactly the header's width.
        int boxX = (240 - sprites[55].cellWidth[36]) / 2 + 10 - 10;
        int boxY = 20 + sprites[55].cellHeight[36];
        int boxWidth = 240 - 2 * ((240 - sprites[55].cellWidth[36]) / 2 + 10) + 20;
        // Matches the height handleScrollInput uses to compute its row count, which keeps the two
        // scroll bounds in step.
        int boxHeight = 290 - sprites[55].cellHeight[36] - sprites[58].cellHeight[2];
        drawWindowBorder(graphics, boxX, boxY, boxWidth, boxHeight);

        selectPage(1);
        soundPlayer.setFrame(1);
        int labelX = boxX + 35;
        // Values start where a seven-digit string would end 10 pixels before the box's right edge.
        int valueX = boxX + boxWidth - 10 - measureSequence(encodeText("0000000"));

        // When all 12 rows fit, the block is centred vertically in the box.
        int rowOffset = (boxHeight - 12 * fontHeight) / 2;
        int visibleRows = 12;
        if (12 * fontHeight > boxHeight)
        {
            // not all rows fit: scroll and leave room for the arrows
            rowOffset = 0;
            visibleRows = (290 - sprites[55].cellHeight[36] - sprites[58].cellHeight[2]) / fontHeight;

            // Moves values left by the arrow's width, so the scroll arrows at the right edge do
            // not cover them.
            valueX -= sprites[55].cellWidth[0];
        }

        // The slot's screen row is its index minus scrollPos. For example, with scrollPos=2, slot
        // 5 is drawn in the third row.
        if ((scrollPos <= 0) &&
            (scrollPos + visibleRows > 0)) {
            int rowIndex = 0 - scrollPos;
            drawText(graphics, getPageText(274), labelX, rowIndex * fontHeight + (20 + sprites[55].cellHeight[36]) + rowOffset, 0);
            int rowY = 0 - scrollPos;
            drawText(graphics, new StringBuffer().append("").append(totalKills).toString(), valueX, rowY * fontHeight + (20 + sprites[55].cellHeight[36]) + rowOffset, 0);
        }
        if ((scrollPos <= 1) &&
            (scrollPos + visibleRows > 1)) {
            int rowIndex = 1 - scrollPos;
            drawText(graphics, getPageText(275), labelX, rowIndex * fontHeight + (20 + sprites[55].cellHeight[36]) + rowOffset, 0);
            int rowY = 1 - scrollPos;
            drawText(graphics, new StringBuffer().append("").append(counterM).toString(), valueX, rowY * fontHeight + (20 + sprites[55].cellHeight[36]) + rowOffset, 0);
        }
        if ((scrollPos <= 2) &&
            (scrollPos + visibleRows > 2)) {
            int rowIndex = 2 - scrollPos;
            drawText(graphics, getPageText(276), labelX, rowIndex * fontHeight + (20 + sprites[55].cellHeight[36]) + rowOffset, 0);
            int rowY = 2 - scrollPos;
            drawText(graphics, new StringBuffer().append("").append(bombKills).toString(), valueX, rowY * fontHeight + (20 + sprites[55].cellHeight[36]) + rowOffset, 0);
        }
        if ((scrollPos <= 3) &&
            (scrollPos + visibleRows > 3)) {
            int rowIndex = 3 - scrollPos;
            drawText(graphics, getPageText(277), labelX, rowIndex * fontHeight + (20 + sprites[55].cellHeight[36]) + rowOffset, 0);
            int rowY = 3 - scrollPos;
            drawText(graphics, new StringBuffer().append("").append(counterO).toString(), valueX, rowY * fontHeight + (20 + sprites[55].cellHeight[36]) + rowOffset, 0);
        }
        // Slot 4 is skipped, so the kill counts and the next group are separated by a blank row.
        if ((scrollPos <= 5) &&
            (scrollPos + visibleRows > 5)) {
            int rowIndex = 5 - scrollPos;
            drawText(graphics, getPageText(278), labelX, rowIndex * fontHeight + (20 + sprites[55].cellHeight[36]) + rowOffset, 0);
            int rowY = 5 - scrollPos;
            drawText(graphics, new StringBuffer().append("").append(bossKills).toString(), valueX, rowY * fontHeight + (20 + sprites[55].cellHeight[36]) + rowOffset, 0);
        }
        if ((scrollPos <= 6) &&
            (scrollPos + visibleRows > 6)) {
            int rowIndex = 6 - scrollPos;
            drawText(graphics, getPageText(280), labelX, rowIndex * fontHeight + (20 + sprites[55].cellHeight[36]) + rowOffset, 0);
            int rowY = 6 - scrollPos;
            drawText(graphics, new StringBuffer().append("").append(counterR).toString(), valueX, rowY * fontHeight + (20 + sprites[55].cellHeight[36]) + rowOffset, 0);
        }
        if ((scrollPos <= 7) &&
            (scrollPos + visibleRows > 7)) {
            int rowIndex = 7 - scrollPos;
            drawText(graphics, getPageText(279), labelX, rowIndex * fontHeight + (20 + sprites[55].cellHeight[36]) + rowOffset, 0);
            int rowY = 7 - scrollPos;
            drawText(graphics, new StringBuffer().append("").append(collisionKills).toString(), valueX, rowY * fontHeight + (20 + sprites[55].cellHeight[36]) + rowOffset, 0);
        }
        if ((scrollPos <= 8) &&
            (scrollPos + visibleRows > 8)) {
            int rowIndex = 8 - scrollPos;
            drawText(graphics, getPageText(281), labelX, rowIndex * fontHeight + (20 + sprites[55].cellHeight[36]) + rowOffset, 0);
            int rowY = 8 - scrollPos;
            drawText(graphics, new StringBuffer().append("").append(counterP).toString(), valueX, rowY * fontHeight + (20 + sprites[55].cellHeight[36]) + rowOffset, 0);
        }
        // Slot 9 is also skipped, giving a second blank row before the last two values.
        if ((scrollPos <= 10) &&
            (scrollPos + visibleRows > 10)) {
            int rowIndex = 10 - scrollPos;
            drawText(graphics, getPageText(283), labelX, rowIndex * fontHeight + (20 + sprites[55].cellHeight[36]) + rowOffset, 0);
            int rowY = 10 - scrollPos;
            drawText(graphics, new StringBuffer().append("").append(counterT).toString(), valueX, rowY * fontHeight + (20 + sprites[55].cellHeight[36]) + rowOffset, 0);
        }
        if ((scrollPos <= 11) &&
            (scrollPos + visibleRows > 11)) {
            int rowIndex = 11 - scrollPos;
            drawText(graphics, getPageText(282), labelX, rowIndex * fontHeight + (20 + sprites[55].cellHeight[36]) + rowOffset, 0);
            int rowY = 11 - scrollPos;
            drawText(graphics, new StringBuffer().append("").append(counterU).toString(), valueX, rowY * fontHeight + (20 + sprites[55].cellHeight[36]) + rowOffset, 0);
        }

        drawDecoration(graphics, 2, 11);

        // Arrows appear only in scrolling mode. The up arrow needs rows hidden above, and the down
        // arrow needs slot 11 still hidden below.
        if (12 * fontHeight > boxHeight)
        {
            if (scrollPos > 0) {
                sprites[55].drawCell(graphics, 0,
                    boxX + boxWidth - 4,
                    boxY + 3, 0);
            }
            if (scrollPos + visibleRows < 12)
                sprites[55].drawCell(graphics, 1,
                    boxX + boxWidth - 4,
                    boxY + boxHeight - 3, 0);
        }
    }

    /**
     * A value of -1 in menuPage and counterBl means no page or row is chosen yet. Both four-entry
     * history stacks are filled with -1, and runAction case 13 tests the first entry of
     * indexArrayP against -1.
     */
    private static void initMenuState()
    {
        menuPage = -1;
        counterBl = -1;
        gridTable = new int[105][2];
        indexArrayQ = new int[1];
        cursorHistory = new int[4];
        indexArrayP = new int[4];
        for (int i = 0; i < 4; i++) {
            cursorHistory[i] = -1;
            indexArrayP[i] = -1;
        }
        // The field is cleared first, so a read of it during computeMenuCounter sees zero rather
        // than an old value.
        counterBB = 0;
        counterBB = computeMenuCounter();
    }

    /**
     * Only the first matching key branch acts in each call. The scroll update at the end uses the
     * up and down masks again, independently of that branch.
     */
    private static void handleMenuInput2()
    {
        if (isPrevHeld(131076L)) {
            if (menuType(menuPage) == 0) {
                // skip disabled entries, wrapping around
                do {
                    counterBl -= 1;
                    if (counterBl < 2) {
                        counterBl = currentItems[0] - 2;
                    }
                }
                while ((currentItems[counterBl] & 0x1000) != 0);
                measureSelectedLabel();
            }
        } else if (isPrevHeld(262400L)) {
            if (menuType(menuPage) == 0) {
                do {
                    counterBl += 1;
                    if (counterBl > currentItems[0] - 2) {
                        counterBl = 2;
                    }
                }
                while ((currentItems[counterBl] & 0x1000) != 0);
                measureSelectedLabel();
            }
        } else if (isPrevHeld(32784L)) {
            // Sideways keys act only on pages 1, 3 and 9. Row command 5 steps the value through
            // moveSelection, and row command 6 toggles music in either direction.
            switch (menuPage) {
            case 1:
            case 3:
            case 9:
                if (commandTable[menuPage][
                    counterBl] == 5) {
                    moveSelection(false);
                }
                if (commandTable[menuPage][counterBl] == 6) {
                    toggleMusic();
                }
                break;
            default:
                break;
            }
        }
        else if (isPrevHeld(65600L)) {
            switch (menuPage) {
            case 1:
            case 3:
            case 9:
                if (commandTable[menuPage][
                    counterBl] == 5) {
                    moveSelection(true);
                }
                if (commandTable[menuPage][counterBl] == 6) {
                    toggleMusic();
                }
                break;
            default:
                break;
            }
        }
        else if (isTapped(4096L)) {
            // The confirm code is stored at slot commandFlags[page][0]-1 of the page's command
            // row. A row flagged 0x800 blocks confirm.
            if ((commandFlags[menuPage][counterBl] & 0x800) == 0) {
                runAction(commandTable[menuPage][commandFlags[menuPage][0] - 1]);
            }
        }
        else if (isTapped(8192L)) {
            // The back code is stored one slot after the confirm code and is never blocked.
            runAction(commandTable[menuPage][commandFlags[menuPage][0]]);
        }
        else if (isTapped(20512L) && (commandFlags[menuPage][counterBl] & 0x800) == 0)
        {
            runAction(commandTable[menuPage][commandFlags[menuPage][0] - 1]);
        }

        if (isPrevHeld(131076L)) {
            if (scrollPos > 0) {
                scrollPos -= 1;
            }
        } else if (isPrevHeld(262400L) && scrollPos < counterBv - counterBw) {
            scrollPos += 1;
        }
    }

    /**
     * Runs one command code. A case that delegates to another code sets action and uses continue,
     * so the loop re-dispatches without recursion. Code 0 and unknown codes do nothing.
     */
    private static void runAction(int action)
    {
        while (true)
        {
            switch (action) {
            case 0:
                return;
            case 1:
                switch (menuPage) {
                case 1:
                    saveProgress(false);
                    setState(20);
                    return;
                default:
                    // On pages other than 1, code 1 resolves to the command of the selected row
                    // and runs that instead.
                    action = commandTable[menuPage][counterBl];
                    continue;
                }
            case 2:
                // Both arguments pop their own stack, so the previous page and its cursor row are
                // restored together.
                enterMenu(popHistory(indexArrayP), popHistory(cursorHistory), false);
                return;
            case 3:
                switch (menuPage) {
                case 7:
                    saveProgress(false);
                    setState(120);
                    return;
                case 8:
                    setState(100);
                    return;
                case 10:
                    PlayerEntity.restored = false;
                    if (9 == stage)
                    {
                        // Shifting left by 14 and then dividing by 32 equals multiplying by 512
                        // while no overflow occurs. For example, 3 becomes 49152, then 3072, then
                        // 1536.
                        PlayerEntity.savedAux = (frameBoxes[6][2][0] <<
                            10 << 4) / 16 / 2;
                        PlayerEntity.maxScrollUp = (frameBoxes[6][2][1] <<
                            10 << 4) / 16 / 2;
                        PlayerEntity.maxScrollDown = (frameBoxes[6][2][2] <<
                            10 << 4) / 16 / 2;
                    }
                    byteA = byteL;
                    setState(85);
                    return;
                case 15:
                    // reset all progress
                    counterCp = 0;
                    counterBi = 0;
                    for (int i = 0; i < 7; i++) {
                        byteBufferT[i] = 0;
                    }
                    byteBufferT[0] = 1;
                    byteBufferT[1] = 1;
                    for (int i = 0; i < 10; i++) {
                        bestStageScores[i] = 0;
                    }

                    totalKills = 0;
                    counterM = 0;
                    bombKills = 0;
                    counterO = 0;
                    counterP = 0;
                    bossKills = 0;
                    counterR = 0;
                    collisionKills = 0;
                    counterT = 0;
                    counterU = 0;
                    rankLevel = 0;

                    counterCu = 1;

                    counterCt = 0;

                    stage = 0;
                    counterCc = 0;

                    inputBufferH = new byte[bufferSize];
                    for (int i = 0; i < bufferSize; i++)
                    {
                        inputBufferH[i] = 0;
                    }

                    inputBufferJ = new byte[7];
                    for (int i = 0; i < 7; i++) {
                        inputBufferJ[i] = 0;
                    }

                    hasBonus = false;
                    allCleared = false;
                    cleared = false;
                    saveProgress(false);
                    action = 2;
                    continue;
                case 18:
                    // Code 3 and code 4 share this sequence on page 18 but switch to states 85 and
                    // 100 respectively.
                    handleAttackKey();
                    handleKeyPress();
                    setState(85);
                    return;
                default:
                    return;
                }
            case 4:
                switch (menuPage) {
                case 18:
                    handleAttackKey();
                    handleKeyPress();
                    setState(100);
                    return;
                default:
                    // On any page except 18, code 4 acts as back.
                    action = 2;
                    continue;
                }
            case 5:
                moveSelection(true);
                return;
            case 6:
                toggleMusic();
                return;
            case 7:
                openMenu(3);
                return;
            case 8:
                openMenu(4);
                return;
            case 9:
                openMenu(5);
                return;
            case 10:
                enterMenu(7, 3, true);
                return;
            case 11:
                resetLoops();
                if (hasAppUrl) {
                    currentText = altText;
                }
                return;
            case 12:
                // The cursor row is continueStage+2 because selectable rows start at 2. This is
                // the inverse of the assignment in code 13.
                enterMenu(0, continueStage + 2, true);
                return;
            case 13:
                // Changes stage pack, then returns through the history stack if it holds a page,
                // or else opens page 1 at row 2. Progress is saved in both cases.
                continueStage = counterBl - 2;
                unloadPack();
                setPackId(mapIndex(continueStage));
                loadPack();
                if (indexArrayP[0] !=
                    -1)
                {
                    runAction(2);
                }
                else
                {
                    enterMenu(1, 2, true);
                }
                saveProgress(false);
                updateFrameTime();
                return;
            case 14:
                enterMenu(8, 3, true);
                return;
            case 15:
                stopIfCurrent(32773);
                setState(55);
                return;
            case 16:
                setState(90);
                // bonusType works as two bits. Values 1 and 3 set the first flag, and 2 and 3 set
                // the second, so 3 turns on both.
                setPlayFlagsAndReset(bonusType == 1 || bonusType == 3, bonusType == 2 || bonusType == 3, false);

                queueFireKey();

                if (PlayerEntity.reloadState != 0) {
                    PlayerEntity.reloadState = 0;
                }

                resetInputState();
                return;
            case 17:
                enterMenu(10, 3, true);
                return;
            case 18:
                openMenu(11);
                return;
            case 19:
                openMenu(12);
                return;
            case 20:
                openMenu(19);
                return;
            case 21:
                setState(51);
                return;
            case 22:
                return;
            case 23:
                enterMenu(15, 3, true);
                // Code 23 breaks out of the switch, then reaches the return after it.
                break;
            case 25:
                openMenu(16);
                return;
            case 26:
                openMenu(17);
                return;
            default:
                break;
            }
            return;
        }
    }
}
