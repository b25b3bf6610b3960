/*
 * Holds the shared static state of a vertically scrolling game canvas and the per-frame steps that
 * act on it. updateEntities moves every entity, then the player and the enemy shot ring, then
 * partly sorts entities by y and adds any entities buffered during the pass. shiftWorld moves the
 * camera, every ring buffer and the entity positions by the same whole-pixel amount, so their
 * relative layout is kept. checkMissionObjectives turns the stage counters into a 1 to 3 score,
 * updates best scores, medal totals and lifetime totals, then saves. paintByScreenState picks
 * which layers to draw from screenState, then draws the item text overlays and a white fade over
 * the 240 by 320 screen.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Game extends Canvas implements Runnable {
    private static int[] groupStarts = {0, 6, 15, 19, 22, 40, 43, 56, 65};
    private static int[] frameIndices = {0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 12, 14, 15, 18, 19, 23, 27, 31, 35, 41, 45, 46, 50, 51, 53,
            54, 55, 56, 57, 58, 59, 60, 61, 62, 65};
    private static int[] bonusRange = {0, 7};
    private static int[] counters;
    private static int menuTick;
    private static int resourceCount;
    private static int[] keyIndex;
    private static byte dirX;
    private static int fontHeight;
    private static byte[] dataBufferA;
    private static FrameSet soundPlayer;
    private static int advanceBias;

    private static int cachedClipY = -1;
    private static short[][] cacheLines;
    private static short[][] frameData;
    /**
     * Five cached wrapped text layouts; paintByScreenState reuses a slot only while its header
     * words 1 to 3 still match the width 240, advanceBias and cachedClipY.
     */
    private static short[][] clipCache = new short[5][];
    private static int[] indexList;
    private static int[] valueList;
    private static byte fuelReserve;

    public static Random random;
    public static short autoPauseMillis;
    public static TileMap[] sprites;
    public static int levelIndex;

    private static int totalKills;
    private static int totalKeys;
    private static int bombKills;
    private static int totalStageScore;
    private static int totalHearts;
    private static int bossKills;
    private static int totalDeaths;
    private static int collisionKills;
    public static int coins;
    public static int frameCounter2;
    public static int keys;
    public static int gems;
    public static int stageScore;
    public static int hearts;
    public static int bridgeKills;
    public static int deaths;
    public static int checkpoints;
    private static int stagesPlayed;
    private static int missionBonus;
    public static boolean hasBombs;
    private static byte rankLevel;
    public static boolean allowContinue;
    public static int pointerX;
    public static int pointerY;
    private static boolean primaryObjectiveMet;
    private static boolean secondaryObjectiveMet;
    static int flashTimer;
    private static byte[] stageClearFlags;
    private static int medalTotal;
    static boolean easyMode;
    static int terrainType;
    private static boolean dirty;
    private static boolean viewChanged;
    private static int hudSlide;
    static int cameraAltitude;
    static byte screenState;
    static boolean bossActive;
    static boolean enemyAhead;
    static int entityCount;
    static Sprite2[] entities;
    static int bulletEntryCount;
    static Sprite2[] bullets;
    static boolean dialogOpen;
    static int fadeTimer;
    private static int bulletCount;
    private static Sprite2[] effects;
    private static int currentStageSlot;
    private static int overallBonus;
    /**
     * Best score per stage, 1 to 3 once a stage is finished; the first ten entries are summed into
     * medalTotal.
     */
    private static short[] bestStageScores;
    /**
     * Upper limit on bulletCount before spawnRandomEnemy may add another entity.
     */
    static int maxEntities;
    private static boolean bufferMode;
    static int bufferCount;
    /**
     * bufferCount entries of this array are passed to addEntity at the end of updateEntities and
     * then cleared.
     */
    static Sprite2[] bufferedEntities;
    private static PlayerEntity player;
    static int cameraX;
    static int cameraY;
    private static int scrollTotal;
    static int boundsTop;
    static int boundsLeft;
    static int boundsRight;
    static int boundsBottom;
    static int ceilingY;
    private static boolean medalUnlocked;
    static int stage;
    private static int highestStage;
    private static boolean hasBonus;
    private static boolean allCleared;
    static int missionState;
    private static int activeEnemyCount;
    static int panelX;
    static int panelY;
    static int panelWidth;
    static int panelHeight;
    static int activeSlots;
    /**
     * Nine shorts per active slot: [0] page, [1] frame, [2] and [3] world x and y in pixels, and
     * [7], which must be zero or less for the slot to be drawn.
     */
    private static short[] itemData;
    private static short[][] itemFrames;

    private static void updateViewOffset() {
        // Positions use 10 fractional bits, so 1024 units make one pixel; both steps are scaled by
        // 5120/1000 from sin(heading) and sin(90 - heading).
        int i = sin(PlayerEntity.heading) * 5120 / 1000;
        int i2 = sin(90 - PlayerEntity.heading) * 5120 / 1000;
        int i3 = i;
        int i4 = i2;
        // Rounds to a whole pixel, rounding up when the remainder is above half: 1700 has
        // remainder 676, becomes 2212 and ends as 2048; 1300 has remainder 276 and ends as 1024. A
        // negative value has a negative remainder, so it is not adjusted and the shift floors it.
        if (i % 1024 > 512) {
            i3 = i + 512;
        }
        if (i2 % 1024 > 512) {
            i4 = i2 + 512;
        }
        int i5 = (i3 >> 10) << 10;
        int i6 = (i4 >> 10) << 10;
        // i7 is the player's extent in fixed point; the margin kept from each bound is half of
        // that cell height plus 320 pixels.
        int i7 = sprites[44].cellHeight[6] << 10;
        // If the move would bring the player's edge inside the margin, the player is pinned at the
        // margin and does not take the step; otherwise the step is applied.
        if (player.posX + i5 - i7 < (((sprites[44].cellHeight[6] / 2) + 320) << 10)) {
            player.posX = i7 + ((sprites[44].cellHeight[6] / 2) + 320 << 10);
        } else if (player.posX + i5 + i7 > boundsRight - (((sprites[44].cellHeight[6] / 2) + 320) << 10)) {
            player.posX = (boundsRight - (((sprites[44].cellHeight[6] / 2) + 320) << 10)) - i7;
        } else {
            Sprite2 sprite2 = player;
            sprite2.posX = i5 + sprite2.posX;
        }
        // y takes the opposite sign of the step, so a positive sine moves the player toward
        // smaller y.
        if (player.posY - i6 - i7 < (((sprites[44].cellHeight[6] / 2) + 320) << 10)) {
            player.posY = i7 + ((sprites[44].cellHeight[6] / 2) + 320 << 10);
        } else if (player.posY - i6 + i7 > boundsBottom - (((sprites[44].cellHeight[6] / 2) + 320) << 10)) {
            player.posY = (boundsBottom - (((sprites[44].cellHeight[6] / 2) + 320) << 10)) - i7;
        } else {
            Sprite2 sprite22 = player;
            sprite22.posY = sprite22.posY - i6;
        }
        // The camera is refocused after the player moves and before the viewport is refreshed, so
        // the viewport uses the new camera.
        focusCameraOnPlayerNoMove();
        refreshViewport();
    }

    private static void refreshTerrainTiles() {
        int i = player.posX;
        // Puts the camera 120 pixels (half the 240-pixel width) left of the player and above the
        // player by cameraAltitude with its low 10 bits cleared, so the offset is a whole pixel.
        setCamera(i - 122880, player.posY - (cameraAltitude & -1024));
        moveCamera(i - 122880, player.posY - (cameraAltitude & -1024));
    }

    private static void shiftWorld(int i, int i2, boolean z) {
        // Does nothing unless the camera is at or above y i. The shift is i2 times 16 pixels in
        // fixed point: i2 = 3 gives 48 pixels, or 49152.
        if (cameraY <= i) {
            dirty = true;
            int i7 = i2 << 4 << 10;
            cameraY += i7;
            scrollTotal += i7;
            // ring buffers of shots and trails
            for (int i3 = PlayerEntity.bulletTail; i3 != PlayerEntity.bulletHead; i3 = (i3 + 1) % 54) {
                PlayerEntity.bulletY[i3] += i7;
            }
            for (int i4 = PlayerEntity.trailTail; i4 != PlayerEntity.trailHead; i4 = (i4 + 1) % 54) {
                PlayerEntity.trailY2[i4] += i7;
            }
            for (int i5 = Unit.bulletTail; i5 != Unit.bulletHead; i5 = (i5 + 1) % 70) {
                Unit.bulletY[i5] += i7;
            }
            // With z every entity moves, prevY included, so the move is not seen as motion between
            // frames.
            if (z) {
                for (int i12 = 0; i12 < entities.length; i12++) {
                    if (entities[i12] != null) {
                        entities[i12].posY += i7;
                        entities[i12].prevY += i7;
                        if (entities[i12].type == 70) {
                            // Type 70 stores offsets in two scales. params[3] and other trails get
                            // the fixed-point amount i2 << 14, while this trail gets i2 << 4, the
                            // amount in pixels, and only in entries 0 to 9 of each row.
                            if (2 == entities[i12].params[1] || 3 == entities[i12].params[1]) {
                                entities[i12].params[3] += i2 << 14;
                            } else {
                                for (int i14 = 0; i14 < entities[i12].trailY.length; i14++) {
                                    for (int i16 = 0; i16 <= 9; i16++) {
                                        entities[i12].trailY[i14][i16] += i2 << 4;
                                    }
                                }
                            }
                        } else if (null != entities[i12].trailY) {
                            for (int i19 = 0; i19 < entities[i12].trailY.length; i19++) {
                                for (int i21 = 0; i21 < entities[i12].trailY[i19].length; i21++) {
                                    entities[i12].trailY[i19][i21] += i2 << 14;
                                }
                            }
                        }
                    }
                }
                // The early return keeps the narrower pass below from shifting entities a second
                // time.
                return;
            }
            // Without z only the player and entities of type 30 or 60 move, along with their pathY
            // points; prevY is left unchanged.
            for (int i24 = 0; i24 < entities.length; i24++) {
                if (entities[i24] != null && (entities[i24] == player || entities[i24].type == 30 || entities[i24].type == 60)) {
                    entities[i24].posY += i7;
                    if (entities[i24].pathY != null) {
                        for (int i6 = 0; i6 < entities[i24].pathY.length; i6++) {
                            entities[i24].pathY[i6] += i7;
                        }
                    }
                }
            }
        }
    }

    private static void spawnRandomEnemy() {
        short nextInt;
        int i;
        // Chooses sheet 9 or 10 for the spawned entity, depending on terrainType.
        if (terrainType == 0) {
            i = 9;
        } else {
            i = 10;
        }
        for (int i2 = 0; i2 < bulletCount; i2++) {
            // Removes effects that are more than 320 pixels (one screen height) below the camera
            // top.
            if (effects[i2] != null && effects[i2].posY > cameraY + 327680) {
                removeEntity(effects[i2]);
            }
        }
        // Masking the sign bit keeps the modulo non-negative, so the roll is 0 to 100; the chance
        // is 7 or 20 out of 101 outcomes.
        if (bulletCount < maxEntities && (random.nextInt() & Integer.MAX_VALUE) % 101 < (easyMode ? 7 : 20)) {
            int i3 = boundsRight >> 10;
            if (easyMode) {
                // Easy mode draws only frames 5 to 7; otherwise frames 0 to 7 are used.
                nextInt = (short) (5 + (random.nextInt() & Integer.MAX_VALUE) % 3);
            } else {
                nextInt = (short) ((random.nextInt() & Integer.MAX_VALUE) % 8);
            }
            // x in pixels ranges from minus the frame width up to boundsRight in pixels,
            // inclusive: width 30 and i3 = 240 give -30 to 240. The entity can therefore start
            // partly off the left edge.
            int nextInt4 = (-sprites[i].cellWidth[nextInt]) + ((random.nextInt() & Integer.MAX_VALUE) % ((i3 - (-sprites[i].cellWidth[nextInt])) + 1));
            // Starts the entity with its bottom edge at the camera top, just outside the view.
            Sprite2 sprite2 = new Sprite2(30, nextInt4 << 10, cameraY - (sprites[i].cellHeight[nextInt] << 10), i, 40);
            sprite2.animIndex = nextInt;
            random.nextInt();
            // Downward speed is 10 to 20 pixels in fixed point.
            sprite2.speedY = (10 + ((random.nextInt() & Integer.MAX_VALUE) % 11)) << 10;
            addEntity(sprite2);
        }
    }

    private static void countActiveEnemies() {
        activeEnemyCount = 0;
        for (int i = 0; i < entityCount; i++) {
            // Uses the same filter as the bossActive test in updateEntities, but without excluding
            // obstacles.
            if (entities[i] != null && entities[i] != player && 50 == entities[i].type && entities[i].isInScreenBand() && 1 != entities[i].params[0] && 33 != entities[i].params[0]) {
                activeEnemyCount++;
            }
        }
    }

    private static void updateEntities() {
        Unit.dormant = false;
        // Raised for the whole pass; after the pass anything held in bufferedEntities goes through
        // addEntity, so the entities array is not grown during the loop.
        bufferMode = true;
        boolean z1 = false;
        boolean z2 = false;
        // Both layers' hit markers are cleared every frame and set again below only while an
        // obstacle still covers their point.
        Sprite2.uiLayer.params[7] = 0;
        Sprite2.hudLayer.params[7] = 0;
        for (int i = 0; i < entityCount; i++) {
            if (entities[i] != null && entities[i] != player) {
                entities[i].update();
                if (50 == entities[i].type && entities[i].isInScreenBand()) {
                    // params[4] is reset to 0 for units inside the camera rectangle unless it
                    // holds 2.
                    if (entities[i].isInCameraRect() && 2 != entities[i].params[4]) {
                        entities[i].params[4] = 0;
                    }
                    // bossActive ends true if any non-obstacle type-50 unit in the screen band has
                    // params[0] other than 1 and 33.
                    if (!((Unit) entities[i]).isObstacle() && 1 != entities[i].params[0] && 33 != entities[i].params[0]) {
                        z1 = true;
                    }
                    if (((Unit) entities[i]).isObstacle()) {
                        // An obstacle counts as ahead only when playerSide is false, and only if
                        // it is above the player and within 80 pixels of the player horizontally.
                        if (!PlayerEntity.playerSide && 34 != entities[i].params[0] && 13 != entities[i].params[1] && entities[i].posY < Sprite2.player.posY && entities[i].posX > Sprite2.player.posX - 81920 && entities[i].posX < Sprite2.player.posX + 81920) {
                            z2 = true;
                        }
                        // The test point is raised by a quarter of ceilingY, rounded down to a
                        // whole pixel.
                        if (entities[i].hitsPoint(Sprite2.uiLayer.posX, Sprite2.uiLayer.posY - ((ceilingY / 4) & -1024))) {
                            Sprite2.uiLayer.params[7] = 1;
                        }
                        if (entities[i].hitsPoint(Sprite2.hudLayer.posX, Sprite2.hudLayer.posY - ((ceilingY / 4) & -1024))) {
                            Sprite2.hudLayer.params[7] = 1;
                        }
                    } else {
                        // Unit.dormant is set when such a unit is inside the camera rectangle and
                        // more than 64 pixels above the player.
                        if (entities[i].isInCameraRect() && 22 != entities[i].params[1] && 24 != entities[i].params[1] && entities[i].posY < Sprite2.player.posY - 65536 && entities[i].params[0] != 1 && entities[i].params[0] != 33) {
                            Unit.dormant = true;
                        }
                        // When playerSide is true, enemies rather than obstacles are counted in
                        // the same 80-pixel column above the player.
                        if (PlayerEntity.playerSide && 12 != entities[i].params[1] && 1 != entities[i].params[0] && 33 != entities[i].params[0] && entities[i].posY < Sprite2.player.posY && entities[i].posX > Sprite2.player.posX - 81920 && entities[i].posX < Sprite2.player.posX + 81920) {
                            z2 = true;
                        }
                    }
                }
                if (entities[i] != null && entities[i].removable) {
                    removeEntityAt(i);
                    // The index is stepped back so slot i is visited again after the removal.
                    i--;
                }
            }
        }
        // Enemy shots move only while the player updates, so flag 512 on the player stops both.
        if ((player.flags & 512) == 0) {
            player.update();
            if (Unit.bulletHead != Unit.bulletTail) {
                // The shot box is built from boundsLeft, boundsTop, cameraY and ceilingY, with
                // 16-pixel margins and 32 pixels of room above the camera top.
                int i5 = boundsLeft - 16384;
                int i6 = cameraY - 32768;
                int i7 = boundsTop + 16384;
                int i8 = cameraY + ceilingY + 16384;
                for (short s2 = Unit.bulletTail; s2 != Unit.bulletHead; s2 = (short) ((s2 + 1) % 70)) {
                    if (Unit.bulletActive[s2]) {
                        Unit.bulletX[s2] += Unit.bulletVx[s2];
                        Unit.bulletY[s2] += Unit.bulletVy[s2];
                        // shots leave play when off screen or blocked by terrain
                        if (Unit.bulletX[s2] >= i5 && Unit.bulletY[s2] >= i6 && Unit.bulletX[s2] <= i7 && Unit.bulletY[s2] <= i8
                                && (!Unit.bulletAirborne[s2] || 1 != tileAt(Unit.bulletX[s2] >> 10, Unit.bulletY[s2] >> 10))) {
                            // A shot hits at most one target, checked in order: the player unless
                            // mode is 1, then uiLayer, then hudLayer, each layer skipped while its
                            // params[0] is 8.
                            if (1 != PlayerEntity.mode && Sprite2.player.hitsPoint(Unit.bulletX[s2], Unit.bulletY[s2])) {
                                PlayerEntity.takeDamage(1);
                                Unit.bulletActive[s2] = false;
                            } else if (Sprite2.uiLayer.params[0] != 8 && Sprite2.uiLayer.hitsPoint(Unit.bulletX[s2], Unit.bulletY[s2])) {
                                Sprite2.uiLayer.applyHit(1);
                                Unit.bulletActive[s2] = false;
                            } else if (Sprite2.hudLayer.params[0] != 8 && Sprite2.hudLayer.hitsPoint(Unit.bulletX[s2], Unit.bulletY[s2])) {
                                Sprite2.hudLayer.applyHit(1);
                                Unit.bulletActive[s2] = false;
                            }
                        } else {
                            Unit.bulletActive[s2] = false;
                            // The tail advances only over dead slots at the tail. Because s2
                            // follows it, a run of dead slots at the front is cleared in one pass,
                            // but dead slots behind a live one wait until they reach the tail.
                            if (s2 == Unit.bulletTail) {
                                Unit.bulletTail = (short) ((Unit.bulletTail + 1) % 70);
                            }
                        }
                    } else if (s2 == Unit.bulletTail) {
                        Unit.bulletTail = (short) ((Unit.bulletTail + 1) % 70);
                    }
                }
            }
        }
        bossActive = z1;
        enemyAhead = z2;
        // In orientations 3, 4 and 6 an AI player never reports an enemy ahead.
        if (PlayerEntity.isAi && (4 == PlayerEntity.orientation || 3 == PlayerEntity.orientation || 6 == PlayerEntity.orientation)) {
            enemyAhead = false;
        }
        // one pass that moves entities of the same layer into y order
        Sprite2 sprite2 = entities[0];
        // Only adjacent entries with the same layer are compared. A larger posY is carried several
        // slots toward the end in one frame, while a smaller one moves back one slot, so order
        // improves over frames.
        int i9 = 1;
        while (i9 < entityCount) {
            Sprite2 sprite22;
            if ((sprite22 = entities[i9]) != null && sprite22.layer == sprite2.layer && sprite22.posY < sprite2.posY) {
                entities[i9] = sprite2;
                entities[i9 - 1] = sprite22;
                i9--;
            }
            i9++;
            sprite2 = sprite22;
        }
        bufferMode = false;
        // Entities buffered during the pass are added only now, after the loop, and the buffer is
        // emptied.
        for (int i10 = 0; i10 < bufferCount; i10++) {
            addEntity(bufferedEntities[i10]);
            bufferedEntities[i10] = null;
        }
        bufferCount = 0;
    }

    private static void checkMissionObjectives() {
        // Input handlers run first, before the counters are read.
        handleAttackKey();
        handleKeyPress();
        switch (stage) {
            case 1:
                // Each stage has its own thresholds. The flags are only ever set to true here, and
                // a flag already set stays set.
                if (coins + frameCounter2 >= 15) {
                    primaryObjectiveMet = true;
                }
                if (gems >= 6) {
                    secondaryObjectiveMet = true;
                }
                break;
            case 2:
                if (bridgeKills >= 12) {
                    primaryObjectiveMet = true;
                }
                if (keys + gems + stageScore >= 15) {
                    secondaryObjectiveMet = true;
                }
                break;
            case 3:
                if (coins + frameCounter2 >= 15) {
                    primaryObjectiveMet = true;
                }
                if (bridgeKills >= 25) {
                    secondaryObjectiveMet = true;
                }
                break;
            case 4:
                if (keys + gems >= 10) {
                    primaryObjectiveMet = true;
                }
                if (stageScore >= 20) {
                    secondaryObjectiveMet = true;
                }
                break;
            case 5:
                if (coins + frameCounter2 >= 20) {
                    primaryObjectiveMet = true;
                }
                if (deaths >= 10) {
                    secondaryObjectiveMet = true;
                }
                break;
            case 6:
                if (deaths >= 10) {
                    primaryObjectiveMet = true;
                }
                if (checkpoints >= 25) {
                    secondaryObjectiveMet = true;
                }
                break;
            case 7:
                if (!hasBombs) {
                    primaryObjectiveMet = true;
                }
                if (deaths >= 20) {
                    secondaryObjectiveMet = true;
                }
                break;
            case 8:
                if (bridgeKills >= 25) {
                    primaryObjectiveMet = true;
                }
                if (stageScore >= 12) {
                    secondaryObjectiveMet = true;
                }
                break;
            case 9:
                if (!hasBombs) {
                    primaryObjectiveMet = true;
                }
                if (coins + frameCounter2 >= 25) {
                    secondaryObjectiveMet = true;
                }
                break;
            default:
                break;
        }
        int i = 0;
        if (stage != 0) {
            // The stage score is 1 plus one for each objective met. Only an improvement over the
            // stored best is kept, and i is the gain.
            byte b = (byte) (1 + (primaryObjectiveMet ? 1 : 0) + (secondaryObjectiveMet ? 1 : 0));
            if (b > bestStageScores[stage]) {
                i = (byte) (b - bestStageScores[stage]);
                bestStageScores[stage] = (short) b;
            }
        }
        medalUnlocked = false;
        // Uses the total from before this result: 14 plus a gain of 2 goes from 14/5 = 2 to 16/5 =
        // 3 and unlocks a medal. No medal is unlocked once the total reaches 25.
        if (medalTotal < 25 && medalTotal / 5 != (medalTotal + i) / 5) {
            medalUnlocked = true;
        }
        // The total is rebuilt from the ten best scores, so it counts the new best.
        medalTotal = 0;
        for (int i3 = 0; i3 < 10; i3++) {
            medalTotal += bestStageScores[i3];
        }
        // Stages 0, 4 and 9 never mark a clear slot.
        if (stage != 4 && stage != 9 && stage != 0) {
            stageClearFlags[currentStageSlot] = 1;
        }
        overallBonus += PlayerEntity.bonus;
        if (stage > 0) {
            setState(95);
        } else {
            setState(55);
        }
        // Stage 0 adds nothing to the lifetime totals or to stagesPlayed.
        if (stage != 0) {
            totalKills += coins + frameCounter2;
            totalKeys += keys;
            bombKills += gems;
            totalStageScore += stageScore;
            totalHearts += hearts;
            bossKills += bridgeKills;
            totalDeaths += deaths;
            collisionKills += checkpoints;
            stagesPlayed++;
            missionBonus += PlayerEntity.bonus;
            // The rank rises by one per finished stage, up to 5, only when continuing is allowed
            // and the stage is not 4.
            if (allowContinue && rankLevel < 5 && stage != 4 && stage != 0) {
                rankLevel = (byte) (rankLevel + 1);
            }
        }
        if (stage == 0) {
            hasBonus = true;
        }
        if (stage == 9) {
            allCleared = true;
        }
        // stage is advanced (capped at 9) only around the highestStage update and the save, then
        // restored, so callers still see the finished stage.
        int i4 = stage;
        if (stage < 9) {
            stage++;
        }
        if (highestStage < stage) {
            highestStage = stage;
        }
        saveProgress(false);
        stage = i4;
    }

    static void resetWingmenFlags() {
        // Clears params[11] on every entry of bullets, from the last used index down to 0.
        int i = bulletEntryCount - 1;
        while (true) {
            int i2 = i;
            if (i2 >= 0) {
                bullets[i2].params[11] = 0;
                i = i2 - 1;
            } else {
                return;
            }
        }
    }

    private static void paintByScreenState(Graphics graphics) {
        switch (screenState) {
            case 0:
            case 5:
            case 6:
                paintHudBackground(graphics);
                // The slide moves only while playerSide is true, or while it is false and the
                // value is above 0.
                if (PlayerEntity.playerSide || !PlayerEntity.playerSide && hudSlide > 0) {
                    if (PlayerEntity.playerSide) {
                        // Steps of 10 per frame between 51 and 76: rising 51, 61, 71, then it
                        // snaps to 76; falling 76, 66, 56, then it snaps to 51.
                        if (hudSlide < 66) {
                            hudSlide += 10;
                        } else {
                            hudSlide = 76;
                        }
                    } else if (hudSlide > 61) {
                        hudSlide -= 10;
                    } else {
                        hudSlide = 51;
                    }
                }
                // flashTimer counts down only in states 0, 5 and 6.
                if (flashTimer > 0) {
                    flashTimer--;
                }
                paintOverlay(graphics);
                paintState(graphics);
                paintStatic(graphics);
                break;
            case 1:
                paintHudBackground(graphics);
                paintOverlay(graphics);
                paintState(graphics);
                break;
            case 3:
                paintHudBackground(graphics);
                paintOverlay(graphics);
                paintState(graphics);
                break;
            case 4:
                paintHudBackground(graphics);
                paintOverlay(graphics);
                paintState(graphics);
                paintStatic(graphics);
                break;
            // Any other state draws no layers, but the items and the fade below are still drawn.
            default:
                break;
        }
        Graphics graphics2 = graphics;
        for (int i = 0; i < activeSlots; i++) {
            int i2 = i * 9;
            if (itemData[i2 + 7] <= 0) {
                selectPage(itemData[i2]);
                short s = itemData[i2 + 1];
                soundPlayer.setFrame(s);
                short[] sArr = itemFrames[i];
                // The cached layout is rebuilt when the slot is empty or when its header (width,
                // advanceBias, cachedClipY) no longer matches; header word 0 is reset.
                int findCacheSlot = findCacheSlot(-1, true);
                if (clipCache[findCacheSlot] == null || clipCache[findCacheSlot][1] != 240 || clipCache[findCacheSlot][2] != advanceBias || clipCache[findCacheSlot][3] != cachedClipY) {
                    clipCache[findCacheSlot] = wrapLayout(sArr, 240);
                    clipCache[findCacheSlot][0] = 0;
                }
                // After 4 header shorts each line takes two, so a 10-short layout is 3 lines times
                // fontHeight.
                int length = ((clipCache[findCacheSlot].length - 4) / 2) * fontHeight;
                graphics2.setClip(0, 0, 240, 320);
                // World pixels minus the camera in whole pixels give screen coordinates.
                int i3 = itemData[i2 + 2] - (cameraX >> 10);
                int i4 = itemData[i2 + 3] - (cameraY >> 10);
                // Keeps the text on screen horizontally: x = 200 with width 60 becomes 180, and a
                // negative x becomes 0.
                int i5 = i3 < 0 ? 0 : i3 + measureSequence(itemFrames[i]) > 240 ? (short) (240 - measureSequence(itemFrames[i])) : i3;
                drawWrappedSequence(graphics2, itemFrames[i], i5, i4, 240, length, 6);
            }
        }
        if (dialogOpen) {
            // Past 30 the screen is filled with opaque white (-1 is all bits set) and nothing
            // follows.
            if (fadeTimer > 30) {
                graphics.setColor(-1);
                graphics.fillRect(0, 0, 240, 320);
                return;
            }
            // Alpha rises with fadeTimer over white: 15 gives 255*15/30 = 127 in the top byte.
            drawTiledRegion(graphics, 0, 0, 240, 320, 0xffffff | 255 * fadeTimer / 30 << 24);
        }
    }
}
