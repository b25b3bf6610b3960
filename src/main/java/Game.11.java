/*
 * Keeps the whole game world in static state, shared by the static methods below. addEntity and
 * removeEntityAt keep a master entity list sorted by layer and then y. They also keep typed side
 * lists (bullets, effects, doors, items, pickups) and the door category counters in step with that
 * list. The loaders all run the same sequence: init with a one-letter group name and an index
 * table, readResource calls, then releaseStream. Those loaders fill the tile buffer, the sprite
 * TileMaps and their frame sets. resetGame clears per-level state and allocates arrays sized to
 * the caps that addEntity checks, applyCameraMode sets up a camera mode once, and runModeUpdate
 * dispatches that mode's per-update routine.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
    /**
     * Index table that loadSprites and loadPlayerSprites pass to init together with the "s" group
     * name.
     */
    private static int[] groupStarts = new int[]{0, 6, 15, 19, 22, 40, 43, 56, 65};
    /**
     * Index table passed to init with the "i" group name, used whenever frame-set data is read
     * (initSpriteStates, loadPlayerSprites).
     */
    private static int[] frameIndices = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 12, 14, 15, 18, 19, 23, 27, 31, 35, 41,
            45, 46, 50, 51, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 65};
    /**
     * Index table passed to init with the "l" group name by loadLevel.
     */
    private static int[] itemRange = new int[]{0, 6, 12, 15, 21, 27, 30};
    private static String loadedName;
    private static int[] offsetTable;
    private static int[] lengthTable;
    private static short[] shortTable;
    private static FrameSet frameSet;
    private static int[] valueTable;
    private static int[] indexList;
    private static boolean activeFlag;
    /**
     * Slots are filled lazily by loadSprites and loadPlayerSprites. initSpriteStates, resetGame
     * and applyCameraMode dereference specific slots (36, 51, hero sprites), so those must already
     * be loaded.
     */
    public static TileMap[] sprites;
    public static int coins;
    public static int frameCounter2;
    public static int keys;
    public static int gems;
    public static int scoreE;
    public static int hearts;
    public static int bridgeKills;
    public static int deaths;
    public static int checkpoints;
    public static boolean hasBombs;
    private static boolean fireHeld;
    private static boolean bonusEarned;
    static int flashTimer;
    private static byte[] tileBuffer;
    /**
     * Rebuilt by loadLevel as 21 rows, each as long as the tiled level width dataW.
     */
    private static byte[][] byteTable;
    static boolean startFlag;
    static boolean endFlag;
    /**
     * Together with coordB, picks which frame index initSpriteStates and resetGame build for many
     * sprites.
     */
    static int coordA;
    static int coordB;
    private static boolean lockFlag;
    private static short mapWidth;
    private static short mapHeight;
    private static short chunkWidth;
    private static short chunkHeight;
    private static int repeatX;
    private static int repeatY;
    /**
     * Set by applyCameraMode. Modes other than 0, 1, 3, 4 and 5 leave the previous value in place.
     */
    static int cameraAltitude;
    static byte cameraMode;
    private static short[] levelFlags;
    private static short[] frameSetTargets;
    static boolean waveFlag;
    static boolean warningFlag;
    static int entityCount;
    /**
     * Master list, capacity 255, kept sorted by layer and then posY by addEntity's binary
     * insertion. Entries [0, entityCount) are live, and the slot at entityCount is nulled on
     * removal.
     */
    static Sprite2[] entities;
    static int bulletCount;
    static Sprite2[] bullets;
    static boolean overlayOn;
    private static int effectCount;
    private static Sprite2[] effects;
    static int itemCount;
    static Sprite2[] items;
    private static int pickupCount;
    private static Sprite2[] pickups;
    static Sprite2[] platforms;
    static int doorCount;
    static int exitCount;
    static int coinCount;
    static int switchCount;
    static int gateCount;
    static Sprite2[] doors;
    private static int characterIndex;
    static boolean altKeyHeld;
    static boolean extraKeyHeld;
    static int stepCount;
    static boolean bossDefeated;
    static boolean bossActive;
    /**
     * Cap on effectCount checked by addEntity. resetGame sets it to 30, which matches the length
     * of the effects array it allocates.
     */
    static int maxEntities;
    static boolean bossActive2;
    /**
     * While true, addEntity only appends to bufferedEntities and skips sorting and all side-list
     * bookkeeping.
     */
    private static boolean bufferMode;
    static int bufferCount;
    static Sprite2[] bufferedEntities;
    private static int cameraMinX;
    private static int cameraMinY;
    static int boundsTop;
    static int boundsLeft;
    static int boundsRight;
    static int boundsBottom;
    static int ceilingY;
    private static boolean dialogOpen;
    static int stage;
    static boolean bigScreen;
    static int messageId;
    static int messageTimer;
    static int bonusCount;
    static int cameraVelX;
    static int cameraVelY;
    private static byte[] levelBuffer;
    private static boolean bossSpawned;
    private static boolean useAltFrames;
    private static boolean useBaseFrame;
    static int elapsedTicks;
    static boolean debugMode;
    private static Image radarImage;
    static int delayTicks;
    private static int[][] slotGrid;
    static int activeSlots;

    /**
     * Returns false for null or when the master list already holds 255 entries. Otherwise the
     * entity is inserted and true is returned, even if a typed side list is full and the entity is
     * left out of it.
     */
    static boolean addEntity(Sprite2 entity) {
        if (entity == null) {
            return false;
        } else if (entityCount == 255) {
            return false;
        } else if (bufferMode) {
            bufferedEntities[bufferCount++] = entity;
            return true;
        } else {
            // binary search for the slot: ordered by layer, then by y position
            int i1 = 0;
            int i2 = entityCount - 1;

            while(true) {
                if (i1 > i2) {
                    break;
                }

                int i3 = i1 + i2 >> 1;
                Sprite2 sprite2 = entities[i3];
                Sprite2 target = entity;
                int i5;
                // Sort key is layer first and posY second. A negative difference means the probed
                // entry sorts before the new one, so the search moves right.
                if ((i5 = sprite2.layer != target.layer ? sprite2.layer - target.layer : sprite2.posY - target.posY) < 0) {
                    i1 = i3 + 1;
                } else {
                    // On an exact tie the search stops at the matching slot, so the new entity
                    // goes before the existing equal entry.
                    if (i5 <= 0) {
                        i1 = i3;
                        break;
                    }

                    i2 = i3 - 1;
                }
            }

            int i3 = i1;

            // Shifts the tail right by one to open slot i3. This relies on entityCount < 255,
            // which the check above guarantees.
            for(int i = entityCount; i > i3; --i) {
                entities[i] = entities[i - 1];
            }

            entities[i3] = entity;
            ++entityCount;
            // Type 50 entities are also tracked in bullets, capped at 50. Each one added there
            // bumps PlayerEntity.ammo.
            if (entity.type == 50) {
                Sprite2 sprite2;
                if ((sprite2 = entity) != null && bulletCount != 50) {
                    bullets[bulletCount++] = sprite2;
                    ++PlayerEntity.ammo;
                    countActiveEnemies();
                }
            }

            if (entity.type == 30) {
                Sprite2 sprite2;
                if ((sprite2 = entity) != null && effectCount != maxEntities) {
                    effects[effectCount++] = sprite2;
                }
            }

            // Type 70 entities go into doors, capped at 10. params[1] picks which counter to
            // raise: 0 raises coinCount, 1 or 3 raises gateCount, 2 raises switchCount, and 4 or 5
            // raises exitCount. Any other value is listed but counted nowhere.
            if (entity.type == 70) {
                Sprite2 sprite2;
                if ((sprite2 = entity) != null && doorCount != 10) {
                    doors[doorCount++] = sprite2;
                    switch(sprite2.params[1]) {
                        case 0:
                            ++coinCount;
                            break;
                        case 1:
                        case 3:
                            ++gateCount;
                            break;
                        case 2:
                            ++switchCount;
                            break;
                        case 4:
                        case 5:
                            ++exitCount;
                    }
                }
            }

            if (entity.type == 15) {
                Sprite2 sprite2;
                if ((sprite2 = entity) != null && itemCount != 2) {
                    items[itemCount++] = sprite2;
                }
            }

            if (entity.type == 16) {
                Sprite2 sprite2;
                if ((sprite2 = entity) != null && pickupCount != 5) {
                    pickups[pickupCount++] = sprite2;
                }
            }

            countActiveEnemies();
            return true;
        }
    }

    /**
     * Removes by index, closing the gap in the sorted list so order is kept. It then removes the
     * same object from the typed side list for its type by reference match, so a side list that
     * never received it (because it was full) is left alone.
     */
    private static void removeEntityAt(int i1) {
        Sprite2 sprite2 = entities[i1];
        ++i1;

        Sprite2 sprite;
        for(int i3 = i1; i3 < entityCount; ++i3) {
            entities[i3 - 1] = entities[i3];
        }

        --entityCount;
        // Nulls the freed last slot so the array holds no reference past entityCount.
        entities[entityCount] = null;
        if (sprite2.type == 50) {
            int i2;
            sprite = sprite2;

            for(i2 = 0; i2 < bulletCount; ++i2) {
                if (bullets[i2] == sprite) {
                    ++i2;

                    for(; i2 < bulletCount; ++i2) {
                        bullets[i2 - 1] = bullets[i2];
                    }

                    --bulletCount;
                    bullets[bulletCount] = null;
                    countActiveEnemies();
                    break;
                }
            }
        }

        if (sprite2.type == 30) {
            int i2;
            sprite = sprite2;

            for(i2 = 0; i2 < effectCount; ++i2) {
                if (effects[i2] == sprite) {
                    ++i2;

                    for(; i2 < effectCount; ++i2) {
                        effects[i2 - 1] = effects[i2];
                    }

                    --effectCount;
                    effects[effectCount] = null;
                    break;
                }
            }
        }

        if (sprite2.type == 70) {
            int i2;
            sprite = sprite2;

            for(i2 = 0; i2 < doorCount; ++i2) {
                if (doors[i2] == sprite) {
                    ++i2;

                    for(; i2 < doorCount; ++i2) {
                        doors[i2 - 1] = doors[i2];
                    }

                    // Reverses the counter change addEntity made for this params[1] value. It runs
                    // only when the door was found in doors, matching addEntity, which counted it
                    // only when it was stored there.
                    switch(sprite.params[1]) {
                        case 0:
                            --coinCount;
                            break;
                        case 1:
                        case 3:
                            --gateCount;
                            break;
                        case 2:
                            --switchCount;
                            break;
                        case 4:
                        case 5:
                            --exitCount;
                    }

                    --doorCount;
                    doors[doorCount] = null;
                    break;
                }
            }
        }

        if (sprite2.type == 15) {
            int i2;
            sprite = sprite2;

            for(i2 = 0; i2 < itemCount; ++i2) {
                if (items[i2] == sprite) {
                    ++i2;

                    for(; i2 < itemCount; ++i2) {
                        items[i2 - 1] = items[i2];
                    }

                    --itemCount;
                    items[itemCount] = null;
                    break;
                }
            }
        }

        if (sprite2.type == 16) {
            int i2;
            sprite = sprite2;

            for(i2 = 0; i2 < pickupCount; ++i2) {
                if (pickups[i2] == sprite) {
                    ++i2;

                    for(; i2 < pickupCount; ++i2) {
                        pickups[i2 - 1] = pickups[i2];
                    }

                    --pickupCount;
                    pickups[pickupCount] = null;
                    break;
                }
            }
        }

        // Removing a type 60 entity clears PlayerEntity.followTarget2, so nothing there keeps
        // pointing at a removed entity.
        if (60 == sprite2.type) {
            PlayerEntity.followTarget2 = null;
        }

    }

    /**
     * Linear search by identity, not equality. Only the first matching slot is removed, and false
     * means the entity was not in the list.
     */
    static boolean removeEntity(Sprite2 entity) {
        for(int i = 0; i < entityCount; ++i) {
            if (entities[i] == entity) {
                removeEntityAt(i);
                return true;
            }
        }

        return false;
    }

    /**
     * Needs tileBuffer, chunkWidth and chunkHeight already set to one base chunk. Level data is
     * resource levelIndex * 3 + 2 in the "l" group, and its bytes 4 and 5 give how many times the
     * chunk repeats across and down.
     */
    private static void loadLevel(int levelIndex) {
        init("l", itemRange);
        levelBuffer = readResource(levelIndex * 3 + 2);
        releaseStream();
        repeatX = readUnsignedByte(levelBuffer, 4);
        repeatY = readUnsignedByte(levelBuffer, 5);
        short dataW = (short) (repeatX * chunkWidth);
        short dataH = (short) (repeatY * chunkHeight);
        // Tile count times 16, then shifted left by 10. Example: dataW 20 gives 20 << 4 = 320, and
        // 320 << 10 = 327680.
        boundsRight = dataW << 4 << 10;
        ceilingY = 327680;
        boundsBottom = dataH << 4 << 10;
        byteTable = new byte[21][];

        for(int i3 = 0; i3 < 21; ++i3) {
            byteTable[i3] = new byte[dataW];

            for(int y = 0; y < dataW; ++y) {
                byteTable[i3][y] = 0;
            }
        }

        // With repeat counts of 1 and 1 the chunk is used as is. Otherwise a bigger buffer
        // replaces it and the chunk dimensions are widened to the full level.
        if (repeatX != 1 || repeatY != 1) {
            // repeat the base chunk repeatX by repeatY times
            int chunkSize = chunkWidth * chunkHeight;
            byte[] bytes = new byte[chunkSize * repeatX * repeatY];

            for(int y1 = 0; y1 < chunkHeight; ++y1) {
                for(int x = 0; x < repeatY; ++x) {
                    for(int x1 = 0; x1 < repeatX; ++x1) {
                        // Each repeat copy is a contiguous block of chunkSize bytes at block
                        // number x1 + x * repeatX, and this copies row y1 into it. Example: chunk
                        // 4 by 2, repeatX 2, repeatY 1 gives chunkSize 8, and row 1 of copy x1 = 1
                        // lands at offset 8 + 4 = 12.
                        System.arraycopy(tileBuffer, y1 * chunkWidth, bytes, (x1 + x * repeatX) * chunkSize + y1 * chunkWidth, chunkWidth);
                    }
                }
            }

            // Drops the only reference to the base chunk before asking for garbage collection, so
            // the old buffer can be freed once the enlarged one is in place.
            tileBuffer = null;
            tileBuffer = bytes;
            chunkWidth = dataW;
            chunkHeight = dataH;
            System.gc();
        }

        mapWidth = chunkWidth;
        mapHeight = chunkHeight;
        if (9 == levelIndex) {
            // Evaluates as max(0, ((mapWidth - 5) * 16 - 240) << 10). Level 9 subtracts 5 columns
            // instead of 4 and uses a larger boundsLeft. Example for the else branch with mapWidth
            // 30: (26 * 16 - 240) = 176, and 176 << 10 = 180224.
            cameraMinX = 0 >= (mapWidth - 5 << 4) - 240 << 10 ? 0 : (mapWidth - 5 << 4) - 240 << 10;
            cameraMinY = (mapHeight << 4) - 320 - 16 << 10;
            boundsLeft = 81920;
        } else {
            cameraMinX = 0 >= (mapWidth - 4 << 4) - 240 << 10 ? 0 : (mapWidth - 4 << 4) - 240 << 10;
            cameraMinY = (mapHeight << 4) - 320 - 16 << 10;
            boundsLeft = 65536;
        }

        // 245760 equals 240 << 10, the same 240 subtracted in cameraMinX, so boundsTop lies
        // exactly that distance past cameraMinX.
        boundsTop = cameraMinX + 245760;
        cameraMinY &= -1024;

    }

    /**
     * Loads TileMaps for resource indices in [start, end). Indices whose levelFlags entry is -1
     * are skipped, and so are slots that already hold a TileMap, so calling it again over an
     * overlapping range reads nothing twice.
     */
    private static void loadSprites(int start, int end) {
        init("s", groupStarts);

        int i3;
        for(i3 = start; i3 < end; ++i3) {
            if (levelFlags[i3] != -1 && sprites[i3] == null) {
                byte[] bytes = readResource(i3);
                sprites[i3] = new TileMap();
                sprites[i3].load(bytes, 0);
            }
        }

        releaseStream();
    }

    /**
     * For each index in [start, end), frameSetTargets names the sprite slot that receives that
     * frame set, and -1 skips it. The target slot must already hold a TileMap from loadSprites.
     * Slots not listed in the switch get their frame set loaded but no frame built here.
     */
    private static void initSpriteStates(int start, int end) {
        init("i", frameIndices);

        int i;
        for(i = start; i < end; ++i) {
            short type;
            if ((type = frameSetTargets[i]) != -1) {
                byte[] bytes = readResource(i);
                sprites[type].loadFrameSet(bytes);
                switch(type) {
                    // Shared rule, used for slots 0, 2, 5 and 27: coordB 1 builds frame 1, else
                    // coordA 0 or 3 builds frame 2, else frame 0. Example: coordA 3, coordB 0
                    // gives frame 2. currentLevel is set before each buildFrame call.
                    case 0:
                        if (1 == coordB) {
                            sprites[0].currentLevel = coordB;
                            sprites[0].frameSet.buildFrame(coordB);
                            sprites[0].frameSet.release(false);
                        } else if (coordA == 0 || 3 == coordA) {
                            sprites[0].currentLevel = 2;
                            sprites[0].frameSet.buildFrame(2);
                            sprites[0].frameSet.release(false);
                        } else {
                            sprites[0].currentLevel = 0;
                            sprites[0].frameSet.buildFrame(0);
                            sprites[0].frameSet.release(false);
                        }
                        break;
                    // Slots 1, 3 and 4 use the shorter rule: frame 1 when coordB is 1, frame 0
                    // otherwise, with coordA ignored.
                    case 1:
                        if (1 == coordB) {
                            sprites[1].currentLevel = coordB;
                            sprites[1].frameSet.buildFrame(coordB);
                            sprites[1].frameSet.release(false);
                        } else {
                            sprites[1].currentLevel = 0;
                            sprites[1].frameSet.buildFrame(0);
                            sprites[1].frameSet.release(false);
                        }
                        break;
                    case 2:
                        if (1 == coordB) {
                            sprites[2].currentLevel = coordB;
                            sprites[2].frameSet.buildFrame(coordB);
                            sprites[2].frameSet.release(false);
                        } else if (coordA == 0 || 3 == coordA) {
                            sprites[2].currentLevel = 2;
                            sprites[2].frameSet.buildFrame(2);
                            sprites[2].frameSet.release(false);
                        } else {
                            sprites[2].currentLevel = 0;
                            sprites[2].frameSet.buildFrame(0);
                            sprites[2].frameSet.release(false);
                        }
                        break;
                    case 3:
                        if (1 == coordB) {
                            sprites[3].currentLevel = coordB;
                            sprites[3].frameSet.buildFrame(coordB);
                            sprites[3].frameSet.release(false);
                        } else {
                            sprites[3].currentLevel = 0;
                            sprites[3].frameSet.buildFrame(0);
                            sprites[3].frameSet.release(false);
                        }
                        break;
                    case 4:
                        if (1 == coordB) {
                            sprites[4].currentLevel = coordB;
                            sprites[4].frameSet.buildFrame(coordB);
                            sprites[4].frameSet.release(false);
                        } else {
                            sprites[4].currentLevel = 0;
                            sprites[4].frameSet.buildFrame(0);
                            sprites[4].frameSet.release(false);
                        }
                        break;
                    case 5:
                        if (1 == coordB) {
                            sprites[5].currentLevel = coordB;
                            sprites[5].frameSet.buildFrame(coordB);
                            sprites[5].frameSet.release(false);
                        } else if (coordA == 0 || 3 == coordA) {
                            sprites[5].currentLevel = 2;
                            sprites[5].frameSet.buildFrame(2);
                            sprites[5].frameSet.release(false);
                        } else {
                            sprites[5].currentLevel = 0;
                            sprites[5].frameSet.buildFrame(0);
                            sprites[5].frameSet.release(false);
                        }
                        break;
                    case 6:
                        sprites[6].currentLevel = 0;
                        sprites[6].frameSet.buildFrame(0);
                        sprites[6].frameSet.release(false);
                        break;
                    case 7:
                        sprites[7].currentLevel = 0;
                        sprites[7].frameSet.buildFrame(0);
                        sprites[7].frameSet.release(false);
                        break;
                    // Always builds frame 0, and also frame 1 when useAltFrames is set.
                    // currentLevel ends as the last frame built, and release(false) runs only
                    // after both builds.
                    case 14:
                        sprites[14].currentLevel = 0;
                        sprites[14].frameSet.buildFrame(0);
                        if (useAltFrames) {
                            sprites[14].currentLevel = 1;
                            sprites[14].frameSet.buildFrame(1);
                        }

                        sprites[14].frameSet.release(false);
                        break;
                    case 15:
                        // coordB 1 or coordA 3 builds frame 1, coordA 0 or 2 builds frame 2, and
                        // anything else builds frame 3. Example: coordA 1, coordB 0 gives frame 3.
                        if (1 != coordB && 3 != coordA) {
                            if (coordA != 0 && 2 != coordA) {
                                sprites[15].currentLevel = 3;
                                sprites[15].frameSet.buildFrame(3);
                                sprites[15].frameSet.release(false);
                            } else {
                                sprites[15].currentLevel = 2;
                                sprites[15].frameSet.buildFrame(2);
                                sprites[15].frameSet.release(false);
                            }
                        } else {
                            sprites[15].currentLevel = 1;
                            sprites[15].frameSet.buildFrame(1);
                            sprites[15].frameSet.release(false);
                        }
                        break;
                    case 16:
                        // Frame 1 is always built last, so currentLevel always ends at 1. Frame 0
                        // is built beforehand only when useBaseFrame is set.
                        if (useBaseFrame) {
                            sprites[16].currentLevel = 0;
                            sprites[16].frameSet.buildFrame(0);
                        }

                        sprites[16].currentLevel = 1;
                        sprites[16].frameSet.buildFrame(1);
                        sprites[16].frameSet.release(false);
                        break;
                    case 23:
                        sprites[23].currentLevel = 0;
                        sprites[23].frameSet.buildFrame(0);
                        if (useAltFrames) {
                            sprites[23].currentLevel = 1;
                            sprites[23].frameSet.buildFrame(1);
                        }

                        sprites[23].frameSet.release(false);
                        break;
                    case 24:
                        sprites[24].currentLevel = 0;
                        sprites[24].frameSet.buildFrame(0);
                        if (useAltFrames) {
                            sprites[24].currentLevel = 1;
                            sprites[24].frameSet.buildFrame(1);
                        }

                        sprites[24].frameSet.release(false);
                        break;
                    case 27:
                        if (1 == coordB) {
                            sprites[27].currentLevel = coordB;
                            sprites[27].frameSet.buildFrame(coordB);
                            sprites[27].frameSet.release(false);
                        } else if (coordA == 0 || 3 == coordA) {
                            sprites[27].currentLevel = 2;
                            sprites[27].frameSet.buildFrame(2);
                            sprites[27].frameSet.release(false);
                        } else {
                            sprites[27].currentLevel = 0;
                            sprites[27].frameSet.buildFrame(0);
                            sprites[27].frameSet.release(false);
                        }
                        break;
                    case 31:
                        // Frame index combines both coordinates. Example: coordA 2, coordB 1 gives
                        // 2 * 2 + 1 + 1 = 6.
                        sprites[31].currentLevel = 2 * coordA + coordB + 1;
                        sprites[31].frameSet.buildFrame(2 * coordA + coordB + 1);
                        sprites[31].frameSet.release(false);
                        break;
                    case 35:
                        sprites[35].currentLevel = coordB;
                        sprites[35].frameSet.buildFrame(coordB);
                        sprites[35].frameSet.release(false);
                        break;
                    case 45:
                        // On stage 9 an extra frame (coordB when it is 1, else 0) is built first.
                        // Frame 2 is always built after it, so currentLevel always ends at 2.
                        if (9 == stage) {
                            if (1 == coordB) {
                                sprites[45].currentLevel = coordB;
                                sprites[45].frameSet.buildFrame(coordB);
                            } else {
                                sprites[45].currentLevel = 0;
                                sprites[45].frameSet.buildFrame(0);
                            }
                        }

                        sprites[45].currentLevel = 2;
                        sprites[45].frameSet.buildFrame(2);
                        sprites[45].frameSet.release(false);
                }
            }
        }

        releaseStream();
    }

    /**
     * Clears per-level state here and in PlayerEntity, Unit and Sprite2, and allocates fresh
     * entity arrays. Array lengths must stay equal to the caps addEntity checks: entities 255,
     * bullets 50, doors 10, items 2, pickups 5, effects 30 (maxEntities).
     */
    private static void resetGame() {
        flashTimer = 0;
        PlayerEntity.canFire = false;
        Sprite2.spawnCounter = 50;
        Sprite2.inTransition = false;
        checkUnlocks();
        dialogOpen = false;
        Unit.alerted = false;
        Unit.retreating = false;
        PlayerEntity.hitCount = 0;
        overlayOn = false;
        activeSlots = 0;
        delayTicks = 0;
        startFlag = false;
        endFlag = false;
        waveFlag = false;
        warningFlag = false;
        fireHeld = false;
        bonusEarned = false;
        Sprite2.selectedId = -1;
        Sprite2.isLocked = false;
        Sprite2.isFrozen = false;
        PlayerEntity.spareValue = -1;
        PlayerEntity.rayLength = 0;
        PlayerEntity.isAi = false;
        PlayerEntity.reloadState = 0;
        PlayerEntity.chargeLevel = 50;
        Sprite2.paused = false;
        // A fresh 30 by 7 grid, with activeSlots zeroed just above.
        slotGrid = new int[30][7];
        PlayerEntity.moveCooldown = 0;
        PlayerEntity.attackTimer = 0;
        cameraVelX = 0;
        cameraVelY = 0;
        lockFlag = false;
        PlayerEntity.playerSide = true;
        PlayerEntity.shieldOn = false;
        Sprite2.isHidden = false;
        maxEntities = 30;
        PlayerEntity.shotCount = 0;
        PlayerEntity.ammo = 0;
        altKeyHeld = false;
        extraKeyHeld = false;
        bossActive2 = false;
        messageTimer = 0;
        messageId = 145;
        PlayerEntity.turnSpeed = 0;
        PlayerEntity.scrollVelocity = 0;
        // Bullet and trail buffers are reallocated with head and tail indices zeroed, so no shot
        // carries over between levels.
        PlayerEntity.cooldowns = new int[4];

        for(int i = 0; i < 4; ++i) {
            PlayerEntity.cooldowns[i] = 0;
        }

        PlayerEntity.targetIndex = 0;
        PlayerEntity.targetTimer = 0;
        effectCount = 0;
        effects = new Sprite2[30];
        doorCount = 0;
        exitCount = 0;
        coinCount = 0;
        switchCount = 0;
        gateCount = 0;
        doors = new Sprite2[10];
        // Built only once per run and reused afterwards. Its size is taken from cell 15 of sprite
        // 51, inset by 6 on each axis, so that sprite must be loaded on the first call.
        if (radarImage == null) {
            int width = sprites[51].cellWidth[15] - 6;
            int height = sprites[51].cellHeight[15] - 6;
            int[] pixels = new int[width * height];

            for(int i = 0; i < pixels.length; ++i) {
                pixels[i] = -1306846437;
            }

            radarImage = Image.createRGBImage(pixels, width, height, true);
        }

        entityCount = 0;
        entities = new Sprite2[255];
        itemCount = 0;
        items = new Sprite2[2];
        pickupCount = 0;
        pickups = new Sprite2[5];
        bulletCount = 0;
        PlayerEntity.ammo = 0;
        bullets = new Sprite2[50];
        platforms = new Sprite2[10];

        for(int i = 0; i < 10; ++i) {
            platforms[i] = null;
        }

        bufferCount = 0;
        bufferedEntities = new Sprite2[64];
        PlayerEntity.bulletHead = 0;
        PlayerEntity.bulletTail = 0;
        PlayerEntity.stepTimer = 0;
        PlayerEntity.bulletX = new int[54];
        PlayerEntity.bulletActive = new boolean[54];
        PlayerEntity.bulletY = new int[54];
        PlayerEntity.trailHead = 0;
        PlayerEntity.trailTail = 0;
        PlayerEntity.trailX2 = new int[54];
        PlayerEntity.trailActive = new boolean[54];
        PlayerEntity.trailY2 = new int[54];
        Unit.bulletHead = 0;
        Unit.bulletTail = 0;
        Unit.bulletX = new int[70];
        Unit.bulletAirborne = new boolean[70];
        Unit.bulletActive = new boolean[70];
        Unit.bulletY = new int[70];
        Unit.bulletVx = new int[70];
        Unit.bulletVy = new int[70];
        // Health restarts at PlayerEntity.damageLevel rather than at a constant.
        PlayerEntity.health = PlayerEntity.damageLevel;
        PlayerEntity.bonus = 0;
        elapsedTicks = 0;
        bossDefeated = false;
        bossActive = false;
        bossSpawned = true;
        useAltFrames = false;
        useBaseFrame = false;
        bigScreen = false;
        bonusCount = 0;
        debugMode = false;
        stepCount = 0;
        // Needs sprites[36] and its frame set already loaded. The frame picked is coordB.
        sprites[36].currentLevel = coordB;
        sprites[36].frameSet.buildFrame(coordB);
        sprites[36].frameSet.release(false);
        coins = 0;
        frameCounter2 = 0;
        keys = 0;
        gems = 0;
        scoreE = 0;
        bridgeKills = 0;
        deaths = 0;
        checkpoints = 0;
        hearts = 0;
        hasBombs = false;
    }

    /**
     * Sets the mode's starting values once, while runModeUpdate does the per-update work. Modes 2
     * and 6 fall into default and change nothing here.
     */
    private static void applyCameraMode() {
        switch(cameraMode) {
            case 0: {
                // Mode 0 clearance is the larger of 64 and the hero's first cell height plus 16.
                // Example: a cell height of 60 gives margin 76, so cameraAltitude = (320 - 76) <<
                // 10 = 249856.
                int margin = 64;
                int spriteIndex;
                if (9 == stage) {
                    spriteIndex = 4;
                } else {
                    // Stage 9 always measures sprite 4. Other stages look up the current
                    // character's sprite through PlayerEntity.heroSprites.
                    spriteIndex = PlayerEntity.heroSprites[characterIndex];
                }

                if (64 < sprites[spriteIndex].cellHeight[0] + 16) {
                    margin = sprites[spriteIndex].cellHeight[0] + 16;
                }

                cameraAltitude = 320 - margin << 10;
                break;
            }
            case 1:
                PlayerEntity.fireRecover = 0;
                Sprite2.gateSprite = null;
                cameraAltitude = 163840;
                PlayerEntity.heading = 0;
                break;
            case 3:
                cameraAltitude = 163840;
                PlayerEntity.escapeTimer = 30;
                break;
            case 4:
                cameraAltitude = 219136;
                PlayerEntity.maxScrollUp = 6144;
                PlayerEntity.maxScrollDown = 6144;
                break;
            // Like mode 0 but with 8 of extra clearance instead of 16, always the current
            // character's sprite, and bigScreen set.
            case 5: {
                bigScreen = true;
                int margin = 64;
                if (64 < sprites[PlayerEntity.heroSprites[characterIndex]].cellHeight[0] + 8) {
                    margin = sprites[PlayerEntity.heroSprites[characterIndex]].cellHeight[0] + 8;
                }

                cameraAltitude = 320 - margin << 10;
                break;
            }
            default:
                break;
        }

    }

    /**
     * Dispatches the per-update routine for cameraMode. Modes 0 and 5 share refreshTerrainTiles,
     * and mode 2 or any unlisted value does nothing.
     */
    private static void runModeUpdate() {
        switch(cameraMode) {
            case 0:
                refreshTerrainTiles();
                break;
            case 1:
                focusCameraOnPlayerNoMove();
                break;
            case 3:
                focusCameraOnPlayer();
                break;
            case 4:
                focusCameraOnTarget();
                break;
            case 5:
                refreshTerrainTiles();
                break;
            case 6:
                updateCameraFollow();
                break;
            default:
                break;
        }

    }

    /**
     * Loads both the TileMap and the frame set for player sprite slot 9 (coordB 0) or 10 (any
     * other coordB), using the same index in the "s" and "i" groups. Unlike loadSprites it always
     * replaces the slot, so the TileMap must be loaded before loadFrameSet is called.
     */
    private static void loadPlayerSprites() {
        init("s", groupStarts);
        int i1;
        int i2;
        if (coordB == 0) {
            i1 = 9;
            i2 = 9;
        } else {
            i1 = 10;
            i2 = 10;
        }

        byte[] bytes = readResource(i1);
        sprites[i1] = new TileMap();
        sprites[i1].load(bytes, 0);
        releaseStream();
        init("i", frameIndices);
        bytes = readResource(i2);
        sprites[i1].loadFrameSet(bytes);
        releaseStream();
    }
}
