/*
 * Draws a 240x320 game canvas: the play-field entity layer with floating labels beside units, and
 * four full-screen panels (a stage-clear tally, an item and bonus screen, a rank screen and a
 * scrollable description screen). All rendering state is static and set elsewhere, including
 * camera position, the entity and bullet arrays, counters and layout values; each draw method only
 * reads it. The panels share one layout: cell 36 of sprites[55] as a centred title plate at y=10,
 * and a bordered window below it whose height is 290 minus the title height and the height of
 * sprites[58] cell 2. Each panel draws its text through getLabel, drawText and drawCachedGlyph,
 * and ends with drawDecoration. drawEntities keeps the entity array's order and inserts the
 * overlay, the player and the last spawned sprite at the first entity whose layer value crosses a
 * threshold.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Game extends Canvas implements Runnable {

    private static int[] groupStarts = {0, 6, 15, 19, 22, 40, 43, 56, 65};
    private static int[] frameIndices = {0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 12, 14, 15, 18, 19, 23, 27, 31, 35, 41, 45, 46, 50, 51, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 65};
    private static int[] bonusRange = {0, 7};
    private static int[] counters;
    private static int fontHeight;
    private static short[] codeBuffer;
    private static FrameSet soundPlayer;
    private static byte[][][] mapData;
    private static int[] lookupTable;
    private static int[] durationTable;
    public static TileMap[] sprites;
    public static int coins;
    public static int frameCounter2;
    public static int keys;
    public static int gems;
    public static int score;
    public static int bridgeKills;
    public static int deaths;
    public static int checkpoints;
    public static int menuState;
    public static int cursorIndex;
    public static int cursorLimit;
    private static boolean fireHeld;
    private static boolean bonusEarned;
    private static byte bufferSize;
    private static byte[] inputBuffer;
    private static int rankCounter;
    private static int scrollPos;
    private static int columnCount;
    private static int overlayAlpha;
    private static int overlayColor;
    static byte stage;
    static int entityCount;
    static Sprite2[] entities;
    static int bulletCount;
    static Sprite2[] bullets;
    static boolean falling;
    static int cameraX;
    static int cameraY;
    static int currentStage;

    /**
     * Walks the entities in array order, then the unit labels, then anything the layer rules did
     * not place, and finally all bullets, so bullets always end up on top.
     */
    private static void drawEntities(Graphics g) {
        boolean drawnPlayer = false;
        boolean drawnLastSpawned = false;
        boolean fillBackground = true;

        for (int i = 0; i < entityCount; i++) {
            // An entity is drawn if it is near the camera, or if one of these exceptions holds:
            // type 70 on screen; type 50 with params[1] 8 or 19 on screen; the home base in stage
            // 4; type 50 with params[1] 29 below cameraY - 163840 (160 px in the 1/1024 units used
            // by the >> 10 shifts further down); or type 50 with params[0] 1 or 33, which is drawn
            // unconditionally. Null slots are always skipped.
            if (entities[i] == null || (!entities[i].isNearCamera() && !(70 == entities[i].type && entities[i].isOnScreen()) && !(50 == entities[i].type && (8 == entities[i].params[1] || 19 == entities[i].params[1]) && entities[i].isOnScreen()) && !(4 == Game.stage && PlayerEntity.homeBase == entities[i]) && !(50 == entities[i].type && 29 == entities[i].params[1] && entities[i].posY > cameraY - 163840) && !(50 == entities[i].type && (1 == entities[i].params[0] || 33 == entities[i].params[0])))) {
                continue; // skip entities that are not drawn this frame
            }

            // the overlay is drawn once, before the first entity of a high enough layer
            if (entities[i].layer > 5 && !PlayerEntity.playerSide || entities[i].layer >= 50 && PlayerEntity.playerSide || Game.falling) {
                // The threshold depends on the side: a layer above 5 normally, or 50 and above
                // when playerSide is set. While falling is set, the overlay goes under the first
                // visible entity regardless of layer.
                if (fillBackground == true) {
                    // The colour places overlayAlpha in bits 24 to 31 above the 24-bit
                    // overlayColor; for example, alpha 128 over 0x000000 gives 0x80000000.
                    drawTiledRegion(g, 0, 0, 240, 320, (Game.overlayAlpha << 24) + Game.overlayColor);
                    fillBackground = false;
                }
            }

            // the last spawned sprite is drawn in order once the layer passes 39
            if (!drawnLastSpawned) {
                // Until the layer passes 39, the last spawned sprite's own slot is skipped
                // entirely. This keeps it from being drawn at its array position.
                if (!PlayerEntity.playerSide && entities[i] == Sprite2.lastSpawned) {
                    continue;
                } else {
                    // The sprite is rendered just before the first entity above layer 39. When
                    // playerSide is set, the flag is still raised, but lastSpawned is not rendered
                    // anywhere in this method.
                    if (entities[i].layer > 39) {
                        drawnLastSpawned = true;
                        if (!PlayerEntity.playerSide) {
                            if (Sprite2.lastSpawned != null) {
                                Sprite2.lastSpawned.renderByType(g);
                            }
                        }
                    }
                }
            }
            // the player is drawn in order once the layer passes 5
            if (!drawnPlayer) {
                if (!PlayerEntity.playerSide && entities[i] == Sprite2.player) {
                    continue;
                } else {
                    // Uses the same threshold of 5 as the non-playerSide overlay, so the overlay
                    // is drawn first, then the trails, then the player body, and then this entity.
                    // Trails are drawn on both sides; the body is drawn only when playerSide is
                    // clear.
                    if (entities[i].layer > 5) {
                        drawnPlayer = true;
                        Sprite2.player.paintTrails(g);
                        if (!PlayerEntity.playerSide) {
                            Sprite2.player.paintPlayer(g);
                        }
                    }
                }
            }

            // Once the player or lastSpawned has been drawn by the layer rule, its own slot is
            // skipped so it is not painted twice.
            if (!PlayerEntity.playerSide && (entities[i] == Sprite2.player && drawnPlayer || entities[i] == Sprite2.lastSpawned && drawnLastSpawned)) {
                if (entities[i] == Sprite2.lastSpawned) {
                }
                continue;
            }

            // Main render call for this entity
            if (entities[i] != Sprite2.lastSpawned) {
                entities[i].renderByType(g);
            }

        }

        // Draw labels (percent or text) next to units
        for (int i = 0; i < bulletCount; i++) {
            // Every non-null bullet entry must be a Unit, otherwise the cast throws a
            // ClassCastException.
            if (bullets[i] != null) {
                Unit unit = (Unit) bullets[i];

                Graphics gg = g;
                Unit target = unit;

                // Units whose params[0] is 1, 33 or 34 never get a label.
                if (target.params[0] == 1
                        || target.params[0] == 33
                        || target.params[0] == 34) {
                    continue;
                }

                // Together with the next check, a label is shown when params[11] > 0 (percent
                // mode) or when it lies from -40 to -11 (text mode). Values from -10 to 0 and
                // values below -40 hide it.
                if (!((target.params[11] > 0) || (target.params[11] < -10))) continue;
                if (!(target.params[11] >= -40)) continue;

                gg.setColor(0xFF0000);

                int[] b = target.computeBounds();
                // The centre of the bounds, minus the camera position, is shifted right by 10,
                // converting 1/1024 units into screen pixels.
                int baseX = (((b[0] + b[2]) / 2) - cameraX) >> 10;
                int baseY = (((b[1] + b[3]) / 2) - cameraY) >> 10;

                int cut = 0;
                String str = "";
                int lifeRemaining = 0;

                setCurrentFont(1);
                soundPlayer.setFrame(0);
                if (target.params[11] > 0) {
                    // Percent is params[2]*100/params[3], so params[3] must be nonzero. For
                    // example, 37 of 50 gives "74%"; any result of 1 or less, including 0, is
                    // shown as "1%".
                    int p = (target.params[2] * 100) / target.params[3];
                    str += "" + ((1 >= p) ? 1 : p) + "%";
                    // In percent mode params[11] itself is the remaining life. In text mode it is
                    // -params[11]-10, so the range -11..-40 maps to 1..30.
                    lifeRemaining = target.params[11];
                } else if (target.params[11] < 0) {
                    // A negative params[12] means there is no text label, so the unit is skipped.
                    if (target.params[12] < 0) {
                        continue;
                    }
                    str = getLabel(target.params[12]);
                    lifeRemaining = -target.params[11] - 10;
                }

                int rectW, size, size1, padX, padY;
                // Layout: the leader line runs diagonally 22 px across and 15 px down from the
                // unit centre, then horizontally for the text width plus 7. rectW is the total
                // horizontal extent.
                size = getTextWidth(str);
                size1 = size + 7;
                padX = 22;
                padY = 15;
                rectW = size1 + padX;

                // A negative params[13] puts the label to the left of the unit; otherwise it goes
                // to the right.
                if (target.params[13] < 0) {
                    // the label fades in by widening its clip
                    if (lifeRemaining <= 5) {
                        // When 5 or fewer life steps remain, the clip keeps only the rectW - cut
                        // pixels nearest the unit, 16 px tall. For example, with rectW 60: life 5
                        // gives cut 10, and life 1 gives cut 50.
                        cut = (rectW * (6 - lifeRemaining)) / 6;
                        gg.setClip(baseX - rectW + cut, baseY, rectW - cut, 16);
                    }

                    gg.drawLine(baseX, baseY, baseX - padX, baseY + padY);
                    gg.drawLine(baseX - padX, baseY + padY, baseX - padX - size1, baseY + padY);

                    String shown = str;
                    int shownW = size;
                    int maxW = size - cut;
                    maxW = maxW > 0 ? maxW : 0;
                    // Drops leading characters until the text fits size - cut, so the outer end of
                    // a left label is trimmed first. If a lone character still does not fit, the
                    // text becomes empty and nothing is drawn.
                    while (shownW > maxW) {
                        int len = (shown.length() - 1) > 0 ? (shown.length() - 1) : 0;
                        if (len == 0) {
                            shown = "";
                            shownW = 0;
                            break;
                        }
                        shown = shown.substring(1, shown.length());
                        shownW = getTextWidth(shown);
                    }
                    if (shown.length() > 0) {
                        drawString(gg, getStringCodes(shown), baseX - padX - size1 + size, baseY + padY, 40);
                    }

                    // The clip is restored to the full screen after every label, so the next label
                    // or the fallback drawing is never cut.
                    gg.setClip(0, 0, 240, 320);
                } else {
                    if (lifeRemaining <= 5) {
                        cut = (rectW * (6 - lifeRemaining)) / 6;
                        gg.setClip(baseX, baseY, rectW - cut, 16);
                    }

                    gg.drawLine(baseX, baseY, baseX + padX, baseY + padY);
                    gg.drawLine(baseX + padX, baseY + padY, baseX + padX + size1, baseY + padY);

                    String shown = str;
                    int shownW = size;
                    int maxW = size - cut;
                    maxW = maxW > 0 ? maxW : 0;
                    // For right-side labels, trailing characters are removed instead, again
                    // trimming the end farthest from the unit.
                    while (shownW > maxW) {
                        int len = (shown.length() - 1) > 0 ? (shown.length() - 1) : 0;
                        if (len == 0) {
                            shown = "";
                            shownW = 0;
                            break;
                        }
                        shown = shown.substring(0, (shown.length() - 1) > 0 ? (shown.length() - 1) : 0);
                        shownW = getTextWidth(shown);
                    }
                    if (shown.length() > 0) {
                        drawString(gg, getStringCodes(shown), baseX + padX + size1 - size, baseY + padY, 36);
                    }
                    gg.setClip(0, 0, 240, 320);
                }
            }
        }

        // Fallback: draw what was not drawn inside the loop
        if (fillBackground == true) {
            // The fallback is reached when no visible entity crossed the threshold, for example an
            // empty list or only low layers. The overlay then covers all entities and labels.
            drawTiledRegion(g, 0, 0, 240, 320, (Game.overlayAlpha << 24) + Game.overlayColor);
        }
        // Same rule as inside the loop: lastSpawned is drawn here only when playerSide is clear.
        if (!PlayerEntity.playerSide && !drawnLastSpawned) {
            if (Sprite2.lastSpawned != null) {
                Sprite2.lastSpawned.renderByType(g);
            }
        }
        // Only the player body is drawn here; trails are painted only when the player is placed
        // inside the loop.
        if (!PlayerEntity.playerSide && !drawnPlayer) {
            Sprite2.player.paintPlayer(g);
        }
        // Player bullets and then Unit bullets are drawn last on every path, above the overlay and
        // every sprite.
        Sprite2.player.paintBullets(g);
        Unit.paintBullets(g);
    }

    /**
     * Stage-clear tally: the title combines the stage label (169 + currentStage) with label 288,
     * followed by labelled counter rows in the window.
     */
    private static void drawStageClear(Graphics g) {

        g.setClip(0, 0, 240, 320);
        drawBackground(g);
        sprites[55].drawCell(g, 36, (240 - sprites[55].cellWidth[36]) / 2, 10, 0);
        setCurrentFont(1);
        soundPlayer.setFrame(1);
        drawText(g, new StringBuffer().append(getLabel(169 + Game.currentStage)).append(" ").append(getLabel(288)).toString(), 120, 10 + (sprites[55].cellHeight[36] - fontHeight) / 2, Graphics.HCENTER);

        int leftX = (240 - sprites[55].cellWidth[36]) / 2 + 10;
        int leftY = 10 + sprites[55].cellHeight[36] + 10;
        int leftW = 240 - 2 * leftX + 20;
        drawWindowBorder(g, leftX - 10, leftY, leftW, 290 - sprites[55].cellHeight[36] - sprites[58].cellHeight[2]);

        setCurrentFont(1);
        soundPlayer.setFrame(1);
        int labelX;
        labelX = leftX - 10 + 35;
        int valueX;
        // Values start where a seven-digit number would have to start to end 10 px inside the
        // border. Shorter numbers are left-aligned from that column.
        valueX = leftX - 10 + leftW - 10 - getStringWidth(getStringCodes("0000000"));
        // Centres eight font rows vertically in the window. Row 4 is left blank to split the first
        // four counters from the last three.
        int yOffset = (290 - sprites[55].cellHeight[36] - sprites[58].cellHeight[2] - 8 * fontHeight) / 2;

        drawText(g, getLabel(267), labelX, 20 + sprites[55].cellHeight[36] + yOffset, 0);
        // The first row shows coins and frameCounter2 summed into one number.
        drawText(g, new StringBuffer().append("").append(coins + Game.frameCounter2).toString(), valueX, 20 + sprites[55].cellHeight[36] + yOffset, 0);

        drawText(g, getLabel(268), labelX, fontHeight + (20 + sprites[55].cellHeight[36]) + yOffset, 0);
        drawText(g, new StringBuffer().append("").append(keys).toString(), valueX, fontHeight + (20 + sprites[55].cellHeight[36]) + yOffset, 0);

        drawText(g, getLabel(269), labelX, 2 * fontHeight + (20 + sprites[55].cellHeight[36]) + yOffset, 0);
        drawText(g, new StringBuffer().append("").append(gems).toString(), valueX, 2 * fontHeight + (20 + sprites[55].cellHeight[36]) + yOffset, 0);

        drawText(g, getLabel(270), labelX, 3 * fontHeight + (20 + sprites[55].cellHeight[36]) + yOffset, 0);
        drawText(g, new StringBuffer().append("").append(score).toString(), valueX, 3 * fontHeight + (20 + sprites[55].cellHeight[36]) + yOffset, 0);

        drawText(g, getLabel(271), labelX, 5 * fontHeight + (20 + sprites[55].cellHeight[36]) + yOffset, 0);
        drawText(g, new StringBuffer().append("").append(bridgeKills).toString(), valueX, 5 * fontHeight + (20 + sprites[55].cellHeight[36]) + yOffset, 0);

        drawText(g, getLabel(272), labelX, 6 * fontHeight + (20 + sprites[55].cellHeight[36]) + yOffset, 0);
        drawText(g, new StringBuffer().append("").append(deaths).toString(), valueX, 6 * fontHeight + (20 + sprites[55].cellHeight[36]) + yOffset, 0);

        drawText(g, getLabel(273), labelX, 7 * fontHeight + (20 + sprites[55].cellHeight[36]) + yOffset, 0);
        drawText(g, new StringBuffer().append("").append(checkpoints).toString(), valueX, 7 * fontHeight + (20 + sprites[55].cellHeight[36]) + yOffset, 0);

        drawDecoration(g, 2, 11);
    }

    /**
     * Item screen: a bonus header, the stage banner with one to three icons, two wrapped
     * description entries each paired with a sprites[64] icon, a centred row of the items flagged
     * in inputBuffer, and footer texts.
     */
    private static void drawItemScreen(Graphics g) {

        drawBackground(g);
        sprites[55].drawCell(g, 36, (240 - sprites[55].cellWidth[36]) / 2, 10, 0);
        int yTitle = 10 + (sprites[55].cellHeight[36] - fontHeight) / 2;

        setCurrentFont(1);
        soundPlayer.setFrame(1);
        drawText(g, new StringBuffer().append(getLabel(169 + Game.currentStage)).append(" ").append(getLabel(259)).toString(), 120, yTitle, Graphics.HCENTER);

        int leftX = (240 - sprites[55].cellWidth[36]) / 2 + 10;
        int leftY = 10 + sprites[55].cellHeight[36] + 10;
        int leftW = 240 - 2 * leftX + 20;
        int leftH = 290 - sprites[55].cellHeight[36] - sprites[58].cellHeight[2];
        drawWindowBorder(g, leftX - 10, leftY, leftW, leftH);

        // Each stage owns two consecutive entries starting at 240 + 2*(stage-1); for example,
        // stage 3 uses 244 and 245. countEntries gives the row count of each entry at its wrap
        // width.
        int staticRowFirst = 240 + (currentStage - 1 << 1);

        // The wrap width leaves room for 1.5 times the width of the sprites[64] icon beside the
        // text: cell 0 if fireHeld, otherwise cell 1.
        int staticWrapWidthFirst = 240 - 2 * (leftX - 10 + 8) - 3 * sprites[64].cellWidth[fireHeld ? 0 : 1] / 2;
        int staticRowsFirst = countEntries(staticRowFirst, staticWrapWidthFirst);
        int staticRowSecond = 241 + (currentStage - 1 << 1);

        int staticWrapWidthSecond = 240 - 2 * (leftX - 10 + 8) - 3 * sprites[64].cellWidth[bonusEarned ? 0 : 1] / 2;
        int staticRowsSecond = countEntries(staticRowSecond, staticWrapWidthSecond);
        boolean useItemH = false;

        // use a tighter layout when the content does not fit the window
        int totalItems = staticRowsFirst + 7 + staticRowsSecond;
        // columnCount serves as the line height on this screen. If the rows, seven spacing rows
        // and the sprites[61] cell 16 height exceed the window, the offsets shrink (3 instead of
        // 4, 5 instead of 7, 1 instead of 2).
        if (totalItems * (columnCount) + sprites[61].cellHeight[16] > leftH) {
            useItemH = true;
        }

        soundPlayer.setFrame(1);
        drawText(g, new StringBuffer().append(getLabel(260)).append(" ").append(PlayerEntity.bonus).toString(), 120, leftY, Graphics.HCENTER);
        sprites[61].drawCell(g, 6 + currentStage - 1, (240 - sprites[61].cellWidth[6]) / 2, leftY + (useItemH ? 1 : 2) * fontHeight, 0);

        int itemStartX = (240 - sprites[61].cellWidth[6]) / 2;
        int itemStartY = sprites[61].cellHeight[6 + currentStage - 1];
        // Splits the banner width left over after three cell-15 icons into four equal gaps. For
        // example, a 100 px banner with 20 px icons gives a gap of 10, placing icons at 11, 41 and
        // 71 from the banner's left edge.
        int itemGap = (sprites[61].cellWidth[6 + currentStage - 1] - 3 * sprites[61].cellWidth[15]) / 4;
        int itemOffsetY = leftY + (useItemH ? 1 : 2) * fontHeight + (itemStartY - sprites[61].cellHeight[15]) / 2;
        // One icon is always shown, plus one each for fireHeld and bonusEarned.
        int activeIcons = 1 + (fireHeld ? 1 : 0) + (bonusEarned ? 1 : 0);
        for (int c = 0; c < activeIcons; c++) {
            sprites[61].drawCell(g, 15, itemStartX + 1 + itemGap + (itemGap + sprites[61].cellWidth[15]) * c, itemOffsetY, 0);
        }

        int leftItemRow = 240 + (currentStage - 1 << 1);
        int leftItemY = leftY + (useItemH ? 3 : 4) * columnCount;

        int leftWrapWidth = 240 - 2 * (leftX - 10 + 8) - 3 * sprites[64].cellWidth[fireHeld ? 0 : 1] / 2;
        drawCachedGlyph(g, leftItemRow, leftX - 10 + 8, leftItemY, leftWrapWidth, staticRowsFirst * columnCount, 0, 0);

        sprites[64].drawCell(g, fireHeld ? 0 : 1, 240 - (leftX - 10) - 8 - sprites[64].cellWidth[fireHeld ? 0 : 1], leftY + (useItemH ? 3 : 4) * columnCount, 0);

        int rightItemRow = 241 + (currentStage - 1 << 1);
        int rightItemY = leftY + ((useItemH ? 3 : 4) + staticRowsFirst) * columnCount;

        int rightWrapWidth = 240 - 2 * (leftX - 10 + 8) - 3 * sprites[64].cellWidth[bonusEarned ? 0 : 1] / 2;
        drawCachedGlyph(g, rightItemRow, leftX - 10 + 8, rightItemY, rightWrapWidth, staticRowsSecond * columnCount, 0, 0);

        sprites[64].drawCell(g, bonusEarned ? 0 : 1, 240 - (leftX - 10) - 8 - sprites[64].cellWidth[fireHeld ? 0 : 1], leftY + ((useItemH ? 3 : 4) + staticRowsFirst) * columnCount, 0);

        int itemsWidth = 0;
        // The flags are refreshed before reading. A value of 1 at inputBuffer[i] shows sprites[61]
        // cell 16+i.
        updateItemFlags();
        for (int i = 0; i < bufferSize; i++) {
            if (inputBuffer[i] == 1) {
                // Widths are summed first so the row can be centred. Each item adds its width plus
                // 10; for example, two 20 px items give 60, so drawing starts at x=90.
                itemsWidth += 10 + sprites[61].cellWidth[i + 16];
            }
        }
        int itemOffset = (240 - itemsWidth) / 2;
        int itemRow = leftY + ((useItemH ? 5 : 7) + staticRowsFirst + staticRowsSecond) * columnCount;
        for (int i = 0; i < bufferSize; i++) {
            if (inputBuffer[i] != 1) {
                continue;
            }
            sprites[61].drawCell(g, i + 16, itemOffset, itemRow, 0);
            itemOffset += 10 + sprites[61].cellWidth[i + 16];
        }

        soundPlayer.setFrame(1);
        drawText(g, getLabel(289), 120, 320 - 4 * columnCount / 3, Graphics.HCENTER);

        int abKey = 296;

        // Label 296 is drawn only when at least one item flag is set.
        if (itemsWidth > 0) {
            int wrapWidthAb = 240 - 2 * (leftX - 10 + 8);
            drawCachedGlyph(g, abKey, leftX - 10 + 8, leftY + ((useItemH ? 3 : 5) + staticRowsFirst + staticRowsSecond) * columnCount, wrapWidthAb, 1 * columnCount, 0, 1);
        }
        drawDecoration(g, 0, 18);
    }

    /**
     * Rank screen: a wrapped description (label 291), then a header with a key icon, label 292,
     * and a slot label with its icon. All of these are chosen from the rank counter.
     */
    private static void drawCounterScreen(Graphics g) {

        g.setClip(0, 0, 240, 320);
        drawBackground(g);
        sprites[55].drawCell(g, 36, (240 - sprites[55].cellWidth[36]) / 2, 10, 0);
        setCurrentFont(2);
        drawText(g, getLabel(290), 120, 10 + (sprites[55].cellHeight[36] - fontHeight) / 2, Graphics.HCENTER);
        int boxX = (240 - sprites[55].cellWidth[36]) / 2 + 10;
        int boxY = 20 + sprites[55].cellHeight[36];
        int boxW = 240 - 2 * boxX + 20;
        int boxH = 290 - sprites[55].cellHeight[36] - sprites[58].cellHeight[2];
        drawWindowBorder(g, boxX - 10, boxY, boxW, boxH);

        int aboutId = 291;
        setCurrentFont(1);
        soundPlayer.setFrame(0);
        int textX = boxX + 10;
        int textW = 240 - 2 * textX;
        int rows = countEntries(aboutId, textW);
        // the rank is capped at 25 and grouped in steps of 5
        int rankIdx = rankCounter <= 25 ? rankCounter : 25;
        int keyId = 0 + rankIdx / 5;
        int headerId = 193 + (rankCounter <= 25 ? rankCounter : 25) / 5;
        int slotId = (rankCounter <= 25 ? rankCounter : 25) / 5 + 1;

        int rowH = fontHeight;
        int baseY = boxY + fontHeight;
        int footerY = baseY + (rows + 2) * rowH;
        int itemsH = sprites[61].cellHeight[keyId];
        int arrowsH = 2 * fontHeight;
        int slotH = sprites[53].getOffsetY(slotId) + sprites[53].cellHeight[slotId];
        int neededH = footerY + itemsH + arrowsH + slotH;
        boolean addedGap = false;
        // When the estimated height exceeds the window, addedGap is set, which removes the one-row
        // spacing at the top and between the blocks.
        if (neededH > boxH) {
            addedGap = true;
        }

        drawCachedGlyph(g, aboutId, boxX + 10, boxY + (addedGap ? 0 : fontHeight), textW, rows * fontHeight, 0, 1);

        int headerW = getStringWidth(getLabelCodes(headerId));
        int footerW = getStringWidth(getStringCodes("    "));
        int itemW = sprites[61].cellWidth[keyId];
        // Centres the header text, a space gap and the key icon as one group across the screen
        // width.
        int prefixW = (240 - headerW - footerW - itemW) / 2;
        int itemY = boxY + (addedGap ? 0 : fontHeight) + (rows + (addedGap ? 0 : 1)) * fontHeight + (sprites[61].cellHeight[keyId] - fontHeight) / 2;

        soundPlayer.setFrame(1);
        drawText(g, getLabel(headerId), prefixW, itemY, 0);
        sprites[61].drawCell(g, keyId, prefixW + getStringWidth(getLabelCodes(headerId)) + getStringWidth(getStringCodes("     ")), boxY + (addedGap ? 0 : fontHeight) + (rows + (addedGap ? 0 : 1)) * fontHeight, 0);

        soundPlayer.setFrame(0);
        int scrollLabelY = boxY + (addedGap ? 0 : fontHeight) + (rows + 1 + (addedGap ? 0 : 1)) * fontHeight + sprites[61].cellHeight[keyId];
        drawText(g, getLabel(292), 120, scrollLabelY, Graphics.HCENTER);

        soundPlayer.setFrame(1);
        int slotIndex = 101 + (rankCounter <= 25 ? rankCounter : 25) / 5;
        int slotTextW = getStringWidth(getLabelCodes(slotIndex));
        int spaceW = getStringWidth(getStringCodes(" "));
        int slotIconW = sprites[53].cellWidth[slotId];
        // Centres the slot label, one space and the slot icon. The icon is shifted by its
        // sprites[53] offsets.
        int slotStartX = (240 - slotIconW - slotTextW - spaceW) / 2;
        int slotTextY = scrollLabelY + (addedGap ? 0 : fontHeight) + fontHeight + (sprites[53].cellHeight[slotId] - fontHeight) / 2;
        drawText(g, getLabel(slotIndex), slotStartX, slotTextY, 0);
        sprites[53].drawCell(g, slotId, slotStartX + slotTextW + spaceW + sprites[53].getOffsetX(slotId), scrollLabelY + (addedGap ? 0 : fontHeight) + fontHeight + sprites[53].getOffsetY(slotId), 0);

        drawDecoration(g, 0, 18);
    }

    /**
     * Description screen: a picture (sprites[52] cell 0) with a two-row caption (label 221) beside
     * it, an icon centred under the caption, and a scrollable description (label 295) filling the
     * rest of the window.
     */
    private static void drawSpecialScreen(Graphics g) {

        g.setClip(0, 0, 240, 320);
        drawBackground(g);
        sprites[55].drawCell(g, 36, (240 - sprites[55].cellWidth[36]) / 2, 10, 0);
        setCurrentFont(2);
        drawText(g, getLabel(294), 120, 10 + (sprites[55].cellHeight[36] - fontHeight) / 2, Graphics.HCENTER);
        int boxX = (240 - sprites[55].cellWidth[36]) / 2 + 10;
        int boxY = 20 + sprites[55].cellHeight[36];
        int boxW = 240 - 2 * boxX + 20;
        int boxH = 290 - sprites[55].cellHeight[36] - sprites[58].cellHeight[2];
        drawWindowBorder(g, boxX - 10, boxY, boxW, boxH);
        sprites[52].drawCell(g, 0, (240 - sprites[55].cellWidth[36]) / 2 + 10, 20 + sprites[55].cellHeight[36] + 10, 0);
        setCurrentFont(1);
        soundPlayer.setFrame(1);
        drawCachedGlyph(g, 221, (240 - sprites[55].cellWidth[36]) / 2 + 10 + sprites[52].cellWidth[0], 20 + sprites[55].cellHeight[36] + 10 + fontHeight, 240 - boxX - sprites[52].cellWidth[0], 2 * fontHeight, 0, 1);
        sprites[61].drawCell(g, 29, (240 - sprites[55].cellWidth[36]) / 2 + 10 + 10 + sprites[52].cellWidth[0] + (240 - 2 * ((240 - sprites[55].cellWidth[36]) / 2 + 10) - sprites[52].cellWidth[0] - sprites[61].cellWidth[29]) / 2, 20 + sprites[55].cellHeight[36] + 10 + 3 * fontHeight, 0);
        setCurrentFont(1);
        soundPlayer.setFrame(0);

        int aboutDescId = 295;
        int boxRightPadding = 10;
        int descX = boxX + boxRightPadding;
        int descY = 20 + sprites[55].cellHeight[36] + 10 + sprites[52].cellHeight[0];
        int descW = 240 - 2 * descX;
        int descH = boxY + boxH - descY;

        int rowsUsed = countEntries(aboutDescId, descW);

        // scrollPos is passed through as the scroll argument and is not clamped here.
        drawCachedGlyph(g, aboutDescId, descX, descY, descW, descH, scrollPos, 1);

        // scroll arrows when the text does not fit
        int linesToShow;
        // Arrows appear only when the description has more rows than fit in descH. The up arrow
        // needs scrollPos > 0, and the down arrow needs rows below the view. For example, 12 rows
        // with 8 visible and scrollPos 4 shows only the up arrow.
        if ((linesToShow = descH / fontHeight) < rowsUsed) {
            if (scrollPos > 0) {
                sprites[55].drawCell(g, 0, boxX - 10 + boxW - 4, boxY + 3, 0);
            }
            if (scrollPos + linesToShow < rowsUsed) {
                sprites[55].drawCell(g, 1, boxX - 10 + boxW - 4, boxY + boxH - 3, 0);
            }
        }

        drawDecoration(g, 0, 18);
    }

}
