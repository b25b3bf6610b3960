/*
 * Holds the shared static state of a Canvas-based play loop and the per-tick logic that drives it.
 * updateGame runs once per tick: it first settles the end-of-level countdown, then branches on
 * playPhase to shift the world, move the player, steer the camera and update entities, particles
 * and timed item slots. Positions carry ten fractional bits, since cell sizes are shifted left by
 * 10 before use, so 1024 units make one pixel and every camera write ends on a multiple of 1024.
 * setCamera clamps and snaps a target, and moveCamera adds a halving shake on top. loadSpriteData
 * fills per-group box tables from a resource stream, while unloadAssets and resetLevelState drop
 * level references so the collector can reclaim them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly every field is static, so all methods here read and write one shared state. The statics
 * of Sprite2, PlayerEntity and Unit belong to that state too and are cleared together with these
 * in resetLevelState.
 */
public final class Game extends Canvas implements Runnable {
    private static int[] groupStarts = {0, 6, 15, 19, 22, 40, 43, 56, 65};
    private static int[] frameIndices = {0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 12, 14, 15, 18, 19, 23, 27, 31, 35, 41, 45, 46, 50, 51, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 65};
    /**
     * Passed to init before the reads in loadSpriteData; its second value equals that method's
     * group count of 7.
     */
    private static int[] bonusRange = {0, 7};
    private static String resourceName;
    private static String bundleName;
    private static int[] counters;
    private static int menuTick;
    private static int resourceCount;
    private static int[] keyMap;
    private static int[] keyIndex;
    private static int frameCounter;
    private static byte baseline;
    private static short[][] animFrames;
    private static short[][] cacheLines;
    private static short[][] bankLines;
    private static short[][] frameData;
    private static short[][] clipCache = new short[5][];
    private static short[][] labelTable;
    private static boolean canSuspend;
    public static short autoPauseMillis;
    /**
     * Indexed by sprite id. It needs at least 65 entries, because unloadAssets walks ids 0 to 64
     * and updateGame reads ids 16 and 45.
     */
    public static TileMap[] sprites;
    public static int currentStage;
    /**
     * Read as two flags. A value of 1 or 3 sets the first argument of setPlayFlagsAndReset, and 2
     * or 3 sets the second. handleAttackKey acts only on 1 and handleKeyPress only on 2, so the
     * value 3 reaches neither.
     */
    private static int bonusType;
    private static byte[] resourceData;
    static int pendingX;
    static int pendingY;
    static boolean easyMode;
    static boolean exitPending;
    static boolean pendingShift;
    static int outroTimer;
    static int outroScore;
    private static int scrollStep;
    private static boolean assetsLoaded;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static Image[] imageArray;
    static int cameraAltitude;
    /**
     * Selects the updateGame branch: 0 and 5 share the main path, and 1, 3, 4 and 6 each have
     * their own. Any other value skips straight to the item slots. It takes the value of
     * PlayerEntity.orientation when an anchored move completes.
     */
    static byte playPhase;
    static short bonusScore;
    /**
     * An entry of 1 marks a sprite slot that unloadAssets frees; at least 65 entries are required.
     */
    private static short[] levelFlags;
    static int entityCount;
    static Sprite2[] entities;
    static int shotCount;
    static Sprite2[] bullets;
    private static int bulletCount;
    private static Sprite2[] effects;
    static int itemCount;
    static Sprite2[] items;
    private static int pickupCount;
    private static Sprite2[] pickups;
    static Sprite2[] platforms;
    static int platformCount;
    static int levelTally;
    static int coinCount;
    static int levelProgress;
    static int doorCount;
    static Sprite2[] doors;
    /**
     * costs, frameBoxes and frameOffsets are filled together by loadSpriteData for 7 groups, and
     * the last two hold 3 parts per group.
     */
    private static short[] costs;
    static short[][][] frameBoxes;
    private static int[][] frameOffsets;
    /**
     * Extremes over all 21 group and part entries: the Sum pair tracks boxes 0+1+2, and the
     * numbered pairs track boxes 3, 4 and 5.
     */
    private static int minBoxSum;
    private static int minBox3;
    private static int minBox4;
    private static int minBox5;
    private static int maxBoxSum;
    private static int maxBox3;
    private static int maxBox4;
    private static int maxBox5;
    static boolean endRequested;
    static boolean falling;
    /**
     * Set to 40, or to 2 on stage 9, once endRequested is seen. The tick that reads 2 shows the
     * end screen, and the tick that reads 1 performs the exit and returns early.
     */
    static int endCountdown;
    static boolean facingLeft;
    static boolean altKeyHeld;
    static boolean bossActive2;
    static int bufferCount;
    static Sprite2[] bufferedEntities;
    private static PlayerEntity player;
    static Sprite2 spriteA;
    static int cameraX;
    static int savedCameraX;
    static int cameraY;
    private static int savedCameraY;
    /**
     * Despite their names, setCamera and moveCamera use both values as upper limits on the camera
     * position.
     */
    private static int cameraMinX;
    private static int cameraMinY;
    static int boundsLeft;
    static int boundsBottom;
    static int ceilingY;
    static int stage;
    static boolean bigScreen;
    static int messageId;
    static int bossCounter;
    static int animPhase;
    static int bonusCount;
    /**
     * Shake offsets that moveCamera adds to the camera, then halves and flips in sign on each
     * call.
     */
    static int cameraVelX;
    static int cameraVelY;
    static boolean tickFlag;
    private static byte[] auxData;
    static int tickCount;
    static int stateTimer;
    static int stateStep;
    static int stateValue;
    private static int[][] tileGrid;
    static int activeSlots;
    /**
     * Holds nine shorts per slot for activeSlots slots; the loop at the end of updateGame reads
     * them.
     */
    private static short[] itemData;

    /**
     * Drops every reference tied to the current level. The entity slots are nulled one by one
     * before entityCount goes to 0, since the loop bound is entityCount. Each count is zeroed
     * alongside its array, so no count is left pointing into a null array. It ends with a
     * System.gc request.
     */
    private static void resetLevelState() {
        tileGrid = null;
        for (int index = 0; index < entityCount; ++index) {
            entities[index] = null;
        }
        entityCount = 0;
        entities = null;
        Sprite2.defaultAnim = null;
        Sprite2.uiLayer = null;
        Sprite2.hudLayer = null;
        Sprite2.focusSprite = null;
        Sprite2.followTarget = null;
        Sprite2.player = null;
        spriteA = null;
        player = null;
        shotCount = 0;
        PlayerEntity.ammo = 0;
        bullets = null;
        bulletCount = 0;
        effects = null;
        itemCount = 0;
        items = null;
        pickupCount = 0;
        pickups = null;
        platforms = null;
        platformCount = 0;
        levelTally = 0;
        coinCount = 0;
        levelProgress = 0;
        doorCount = 0;
        doors = null;
        PlayerEntity.cameraFrame = null;
        PlayerEntity.followTarget2 = null;
        PlayerEntity.homeBase = null;
        PlayerEntity.leader = null;
        bufferCount = 0;
        bufferedEntities = null;
        Unit.bulletActive = null;
        Unit.bulletX = null;
        Unit.bulletAirborne = null;
        Unit.bulletY = null;
        Unit.bulletVx = null;
        Unit.bulletVy = null;
        PlayerEntity.bulletActive = null;
        PlayerEntity.bulletX = null;
        PlayerEntity.bulletY = null;
        PlayerEntity.trailActive = null;
        PlayerEntity.trailX2 = null;
        PlayerEntity.trailY2 = null;
        System.gc();
    }

    private static void unloadAssets() {
        // releasePlayer and setPlayFlagsAndReset run first, before any field below is nulled.
        releasePlayer();
        boolean timed;
        // Splits bonusType into two flags. For example, 3 gives (true, true, true) and 1 gives
        // (true, false, true).
        setPlayFlagsAndReset(bonusType == 1 || bonusType == 3, timed = bonusType == 2 || bonusType == 3, true);
        assetsLoaded = false;
        resourceData = null;
        backBuffer = null;
        backGraphics = null;
        if (imageArray != null) {
            for (int index = 0; index < imageArray.length; ++index) {
                imageArray[index] = null;
            }
            imageArray = null;
        }
        // Slots 9 and 10 lose their frameSet before the slot is nulled, so a TileMap still
        // referenced elsewhere no longer holds its frames.
        if (null != sprites[9]) {
            sprites[9].frameSet = null;
            sprites[9] = null;
        }
        if (null != sprites[10]) {
            sprites[10].frameSet = null;
            sprites[10] = null;
        }
        auxData = null;
        resetLevelState();
        // Only slots flagged 1 in levelFlags are freed here, with their frameSet cleared as well.
        for (int index = 0; index < 65; ++index) {
            if (levelFlags[index] == 1 && sprites[index] != null) {
                sprites[index].frameSet = null;
                sprites[index] = null;
            }
        }
        // These fixed slots are only nulled. Their frameSet stays, so any other holder of those
        // TileMaps keeps its frames.
        sprites[8] = null;
        sprites[41] = null;
        sprites[40] = null;
        sprites[19] = null;
        sprites[20] = null;
        sprites[37] = null;
        sprites[38] = null;
        sprites[39] = null;
        sprites[43] = null;
        sprites[61] = null;
        sprites[62] = null;
        sprites[64] = null;
        sprites[44] = null;
        sprites[51] = null;
        sprites[33] = null;
        sprites[51] = null;
        sprites[26] = null;
        sprites[30] = null;
        sprites[32] = null;
        sprites[34] = null;
        sprites[36] = null;
        sprites[52] = null;
        System.gc();
    }

    /**
     * Reads seven 31-byte records. Each holds one cost byte, then for each of three parts six
     * unsigned box bytes and a four-byte value. init comes first and releaseStream last, so every
     * readResource call stays between them.
     */
    private static void loadSpriteData() {
        costs = new short[7];
        frameBoxes = new short[7][3][6];
        frameOffsets = new int[7][3];
        init("p", bonusRange);
        for (int group = 0; group < 7; ++group) {
            int offset = 0;
            byte[] bytes = readResource(group);
            costs[group] = readUnsignedByte(bytes, 0);
            ++offset;
            for (int part = 0; part < 3; ++part) {
                for (int box = 0; box < 6; ++box) {
                    frameBoxes[group][part][box] = readUnsignedByte(bytes, offset);
                    ++offset;
                }
                // Offset runs 1, 7, 11 for part 0, so part p has its boxes at 1 + 10p and its
                // four-byte value at 7 + 10p. The last part ends at byte 31.
                frameOffsets[group][part] = readIntLE(bytes, offset);
                offset += 4;
                // track the smallest and largest box values over all entries
                if (group == 0 && part == 0 || minBoxSum > frameBoxes[group][part][0] + frameBoxes[group][part][1] + frameBoxes[group][part][2]) {
                    minBoxSum = frameBoxes[group][part][0] + frameBoxes[group][part][1] + frameBoxes[group][part][2];
                }
                // The group 0, part 0 test seeds each extreme from the first entry, so values left
                // over from an earlier load never carry through.
                if (group == 0 && part == 0 || minBox3 > frameBoxes[group][part][3]) {
                    minBox3 = frameBoxes[group][part][3];
                }
                if (group == 0 && part == 0 || minBox4 > frameBoxes[group][part][4]) {
                    minBox4 = frameBoxes[group][part][4];
                }
                if (group == 0 && part == 0 || minBox5 > frameBoxes[group][part][5]) {
                    minBox5 = frameBoxes[group][part][5];
                }
                if (group == 0 && part == 0 || maxBoxSum < frameBoxes[group][part][0] + frameBoxes[group][part][1] + frameBoxes[group][part][2]) {
                    maxBoxSum = frameBoxes[group][part][0] + frameBoxes[group][part][1] + frameBoxes[group][part][2];
                }
                if (group == 0 && part == 0 || maxBox3 < frameBoxes[group][part][3]) {
                    maxBox3 = frameBoxes[group][part][3];
                }
                if (group == 0 && part == 0 || maxBox4 < frameBoxes[group][part][4]) {
                    maxBox4 = frameBoxes[group][part][4];
                }
                if (group == 0 && part == 0 || maxBox5 < frameBoxes[group][part][5]) {
                    maxBox5 = frameBoxes[group][part][5];
                }
            }
        }
        releaseStream();
    }

    /**
     * Clamps x into boundsLeft..cameraMinX and y into 0..cameraMinY, then clears the low 10 bits
     * so the camera sits on a whole pixel; for example, 5000 becomes 4096. The upper clamps run
     * second, so they win if the limits cross.
     */
    static void setCamera(int n, int n2) {
        if (n < boundsLeft) {
            n = boundsLeft;
        }
        if (n > cameraMinX) {
            n = cameraMinX;
        }
        if (n2 < 0) {
            n2 = 0;
        }
        if (n2 > cameraMinY) {
            n2 = cameraMinY;
        }
        cameraX = n;
        cameraY = n2;
        cameraX &= -1024;
        cameraY &= -1024;
    }

    /**
     * Skipped while falling or on the exit tick (endCountdown 1). Otherwise it picks one id by
     * priority and passes it to stopIfCurrent: facingLeft first, then altKeyHeld, then the stage.
     * queueFireKey makes the same choice, so the two must stay in step.
     */
    static void dispatchFireKey() {
        if (!falling && 1 != endCountdown) {
            if (facingLeft) {
                stopIfCurrent(32768);
                return;
            }
            if (altKeyHeld) {
                stopIfCurrent(32775);
                return;
            }
            // Stages cycle through three ids: 0, 3 and 7 use 32770; 1, 5 and 8 use 32771; 2, 6 and
            // 9 use 32772. Stage 4 alone uses 32774, and stages outside 0..9 select nothing.
            switch (stage) {
                case 0: {
                    stopIfCurrent(32770);
                    return;
                }
                case 1: {
                    stopIfCurrent(32771);
                    return;
                }
                case 2: {
                    stopIfCurrent(32772);
                    return;
                }
                case 3: {
                    stopIfCurrent(32770);
                    return;
                }
                case 4: {
                    stopIfCurrent(32774);
                    return;
                }
                case 5: {
                    stopIfCurrent(32771);
                    return;
                }
                case 6: {
                    stopIfCurrent(32772);
                    return;
                }
                case 7: {
                    stopIfCurrent(32770);
                    return;
                }
                case 8: {
                    stopIfCurrent(32771);
                    return;
                }
                case 9: {
                    stopIfCurrent(32772);
                    {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Acts only when bonusType is 1. It stops at most one id per call, trying 32777, then 32776,
     * then the id chosen by dispatchFireKey.
     */
    static void handleAttackKey() {
        if (bonusType == 1) {
            if (isTrackActive(32777)) {
                stopIfCurrent(32777);
                return;
            }
            if (isTrackActive(32776)) {
                stopIfCurrent(32776);
                return;
            }
            dispatchFireKey();
        }
    }

    /**
     * Acts only when bonusType is 2. It scans the fixed id list in order and passes only the first
     * active one to stopIfCurrent. updateGame calls it right after handleAttackKey and before
     * starting new tracks.
     */
    private static void handleKeyPress() {
        if (bonusType == 2) {
            if (isTrackActive(8202)) {
                stopIfCurrent(8202);
                return;
            }
            if (isTrackActive(8204)) {
                stopIfCurrent(8204);
                return;
            }
            if (isTrackActive(8205)) {
                stopIfCurrent(8205);
                return;
            }
            if (isTrackActive(8207)) {
                stopIfCurrent(8207);
                return;
            }
            if (isTrackActive(8208)) {
                stopIfCurrent(8208);
                return;
            }
            if (isTrackActive(8210)) {
                stopIfCurrent(8210);
                return;
            }
            if (isTrackActive(8211)) {
                stopIfCurrent(8211);
                return;
            }
            if (isTrackActive(8212)) {
                stopIfCurrent(8212);
                return;
            }
            if (isTrackActive(8213)) {
                stopIfCurrent(8213);
                return;
            }
            if (isTrackActive(8214)) {
                stopIfCurrent(8214);
                return;
            }
            if (isTrackActive(8215)) {
                stopIfCurrent(8215);
                return;
            }
            if (isTrackActive(8217)) {
                stopIfCurrent(8217);
                return;
            }
            if (isTrackActive(8218)) {
                stopIfCurrent(8218);
                return;
            }
            if (isTrackActive(8219)) {
                stopIfCurrent(8219);
            }
        }
    }

    /**
     * Makes the same selection as dispatchFireKey, but starts the id through playTrack with a
     * count of -1 instead of stopping it.
     */
    static void queueFireKey() {
        if (!falling && 1 != endCountdown) {
            if (facingLeft) {
                playTrack(32768, -1);
                return;
            }
            if (altKeyHeld) {
                playTrack(32775, -1);
                return;
            }
            switch (stage) {
                case 0: {
                    playTrack(32770, -1);
                    return;
                }
                case 1: {
                    playTrack(32771, -1);
                    return;
                }
                case 2: {
                    playTrack(32772, -1);
                    return;
                }
                case 3: {
                    playTrack(32770, -1);
                    return;
                }
                case 4: {
                    playTrack(32774, -1);
                    return;
                }
                case 5: {
                    playTrack(32771, -1);
                    return;
                }
                case 6: {
                    playTrack(32772, -1);
                    return;
                }
                case 7: {
                    playTrack(32770, -1);
                    return;
                }
                case 8: {
                    playTrack(32771, -1);
                    return;
                }
                case 9: {
                    playTrack(32772, -1);
                    {
                        break;
                    }
                }
            }
        }
    }

    // eases the camera toward the clamped target and applies a decaying shake offset
    private static void moveCamera(int n, int n2) {
        // Applies the same clamps as setCamera before blending.
        if (n < boundsLeft) {
            n = boundsLeft;
        }
        if (n > cameraMinX) {
            n = cameraMinX;
        }
        if (n2 < 0) {
            n2 = 0;
        }
        if (n2 > cameraMinY) {
            n2 = cameraMinY;
        }
        // Blends a quarter of the old position with three quarters of the target: from 0 toward
        // 16384, (0 + 196608) >> 4 gives 12288. Every caller here passes the current camera, and
        // then 4x + 12x >> 4 returns x, so only the clamp, the shake and the snap take effect.
        cameraX = 4 * cameraX + n * 12 >> 4;
        cameraY = 4 * cameraY + n2 * 12 >> 4;
        cameraX += cameraVelX;
        cameraY += cameraVelY;
        // Each call halves the shake and flips its sign: 4096 becomes -2048, then 1024, -512 and
        // so on, down through 1 and -1 to 0.
        cameraVelX = -(2 * cameraVelX) >> 2;
        cameraVelY = -(2 * cameraVelY) >> 2;
        cameraX &= -1024;
        cameraY &= -1024;
    }

    /**
     * Runs one tick. The end-of-level block runs first and may end the tick early. Otherwise
     * tickCount advances, playPhase chooses the update path, and the item slots and prevY2 are
     * updated for every phase.
     */
    private static void updateGame() {
        tickFlag = false;
        // Keeps the camera position from before this tick moves it.
        savedCameraX = cameraX;
        savedCameraY = cameraY;
        int returned;
        endCheck: {
            // For example, on a normal stage endRequested sets 40, and the count drops by one each
            // tick. On the tick it reads 2 the end screen starts and the count drops to 1; the
            // next tick runs the 1 branch and returns before any movement. Stage 9 sets 2
            // directly, so its screen appears on the very next tick.
            if (endCountdown == 2) {
                if (!bigScreen) {
                    // Stages other than 1, 4 and 5 pass 1 as the second argument. Stage 4 with
                    // PlayerEntity.bonus under 5000 gets screen 190 and track 32777 instead.
                    // Stages 1 and 5, and stage 4 with enough bonus, pass 0. Screen ids run 160 +
                    // stage - 1, so stage 3 shows 162.
                    if (stage != 1 && stage != 4 && stage != 5) {
                        beginScreen(160 + (stage - 1), 1, 0);
                        handleAttackKey();
                        handleKeyPress();
                        playTrack(8212, 1);
                        playTrack(32776, 1);
                    } else if (stage == 4 && 5000 > PlayerEntity.bonus) {
                        beginScreen(190, 1, 0);
                        handleAttackKey();
                        handleKeyPress();
                        playTrack(32777, 1);
                    } else {
                        beginScreen(160 + (stage - 1), 0, 0);
                        handleAttackKey();
                        handleKeyPress();
                        playTrack(8212, 1);
                        playTrack(32776, 1);
                    }
                } else {
                    beginScreen(144, 1, 0);
                    handleAttackKey();
                    handleKeyPress();
                    playTrack(8212, 1);
                    playTrack(32776, 1);
                }
            } else if (endCountdown == 1) {
                endCountdown = 0;
                // Stages other than 4 and 9 start a scripted sequence: falling is set, and the AI
                // steers the player to anchorX with orientation 0. Stage 4 under 5000 bonus enters
                // state 85, and the rest call checkMissionObjectives.
                if (stage != 4 && stage != 9) {
                    falling = true;
                    PlayerEntity.isAi = true;
                    PlayerEntity.spareValue = -1;
                    PlayerEntity.orientation = 0;
                    PlayerEntity.anchorX = player.posX;
                    PlayerEntity.anchorCam = -65536;
                    bossActive2 = true;
                    PlayerEntity.updateTrail();
                } else if (stage == 4 && 5000 > PlayerEntity.bonus) {
                    setState(85);
                } else {
                    checkMissionObjectives();
                }
                returned = 1;
                break endCheck;
            }
            // This also runs after the value-2 branch, so 2 becomes 1 within the same tick.
            if (endCountdown > 0) {
                --endCountdown;
            }
            if (endRequested && endCountdown <= 0) {
                if (stage == 9) {
                    endCountdown = 2;
                } else {
                    endCountdown = 40;
                }
                PlayerEntity.updateTrail();
                endRequested = false;
            }
            returned = 0;
        }
        if (returned != 0) {
            return;
        }
        ++tickCount;
        switch (playPhase) {
            case 0:
            case 5: {
                Sprite2.isLocked = false;
                if (Sprite2.cutsceneActive) {
                    Sprite2.cutsceneActive = false;
                    Sprite2.isLocked = true;
                }
                // While the AI drives the player, a position within 8192 units (8 pixels) of its
                // anchor snaps onto that anchor.
                if (PlayerEntity.isAi && PlayerEntity.anchorX - 8192 <= player.posX && PlayerEntity.anchorX + 8192 >= player.posX) {
                    Sprite2.player.posX = PlayerEntity.anchorX;
                }
                if (PlayerEntity.isAi && PlayerEntity.anchorCam - 8192 <= cameraAltitude && PlayerEntity.anchorCam + 8192 >= cameraAltitude) {
                    // Shifts player Y by the same amount cameraAltitude snaps by, so the gap
                    // between them stays unchanged.
                    player.posY += -cameraAltitude + PlayerEntity.anchorCam;
                    cameraAltitude = PlayerEntity.anchorCam;
                }
                // Reaching the X anchor with orientation 4 on the player's side, outside mode 2,
                // sets Sprite2.gameOver and starts track 8214.
                if (PlayerEntity.isAi && PlayerEntity.anchorX - 8192 <= player.posX && PlayerEntity.anchorX + 8192 >= player.posX && 4 == PlayerEntity.orientation && PlayerEntity.playerSide && 2 != PlayerEntity.mode) {
                    Sprite2.gameOver = true;
                    if (PlayerEntity.playerSide) {
                        playTrack(8214, 1);
                    } else {
                        playTrack(8215, 1);
                    }
                }
                if (PlayerEntity.isAi && PlayerEntity.anchorX - 8192 <= player.posX && PlayerEntity.anchorX + 8192 >= player.posX && PlayerEntity.anchorCam - 8192 <= cameraAltitude && PlayerEntity.anchorCam + 8192 >= cameraAltitude) {
                    // The move completes at both anchors once the test for its orientation passes.
                    // Orientation 0 passes at once. Orientation 3 waits until cameraFrame is at
                    // least 152 pixels (155648) below the camera top. Orientation 4 waits until
                    // homeBase is in the screen band above boundsBottom less 336 pixels.
                    // Orientation 6 waits until the leader is far enough below, or the camera has
                    // reached it.
                    if (PlayerEntity.orientation == 0 || 3 == PlayerEntity.orientation && PlayerEntity.cameraFrame != null && PlayerEntity.cameraFrame.posY >= cameraY + 155648 || 4 == PlayerEntity.orientation && PlayerEntity.homeBase != null && PlayerEntity.homeBase.isInScreenBand() && PlayerEntity.homeBase.posY < boundsBottom - 344064 || 6 == PlayerEntity.orientation && PlayerEntity.leader != null && (PlayerEntity.leader.posY - cameraY >= 163840 || cameraY - 1024 <= PlayerEntity.leader.posY + 131072 - 327680 + (sprites[45].getTileHeight(0, 0) << 10) / 2)) {
                        PlayerEntity.isAi = false;
                        if (-1 != PlayerEntity.spareValue) {
                            beginScreen(PlayerEntity.spareValue, 1, 0);
                        }
                        // playPhase takes the orientation, so the next tick runs that
                        // orientation's branch. Orientation 6 also switches the player to sprite
                        // 45, resets its animation and sets heading 90.
                        switch (playPhase = PlayerEntity.orientation) {
                            case 4: {
                                beginScreen(154, 1, 0);
                                break;
                            }
                            case 6: {
                                beginScreen(155, 1, 0);
                                PlayerEntity.pendingReset = true;
                                ((Sprite2)Sprite2.player).spriteId = 45;
                                Sprite2.player.setFrame(0);
                                ((Sprite2)Sprite2.player).frameTick = 0;
                                ((Sprite2)Sprite2.player).animDone = false;
                                Sprite2.player.frameIndex = 0;
                                PlayerEntity.heading = 90;
                            }
                        }
                    }
                }
                if (pendingShift) {
                    shiftWorld(pendingX, pendingY, false);
                }
                // In easyMode, outroTimer counts down. At 0, a positive outroScore shows screen
                // 239. At -1, a positive score enters state 85; with no score, param 1 of
                // partnerSprite and of its target is set to 3. After that, exitPending waits until
                // followTarget2 is gone or sits a sprite-16 cell above the view, then requests the
                // end. Outside easyMode the world scrolls by scrollStep.
                if (easyMode) {
                    if (--outroTimer <= 0) {
                        if (outroTimer == 0) {
                            if (outroScore > 0) {
                                beginScreen(239, 1, 0);
                                handleAttackKey();
                                handleKeyPress();
                                playTrack(32777, 1);
                            }
                        } else {
                            if (outroTimer == -1) {
                                if (outroScore > 0) {
                                    handleAttackKey();
                                    handleKeyPress();
                                    setState(85);
                                    easyMode = false;
                                } else {
                                    Sprite2.partnerSprite.params[1] = 3;
                                    Sprite2.partnerSprite.target.params[1] = 3;
                                    if (!exitPending) {
                                        easyMode = false;
                                    }
                                }
                            }
                            if (exitPending && (PlayerEntity.followTarget2 == null || PlayerEntity.followTarget2.posY < cameraY - (sprites[16].cellHeight[0] << 10))) {
                                endRequested = true;
                                easyMode = false;
                            }
                        }
                    }
                } else {
                    shiftWorld(0, scrollStep, true);
                }
                // A player more than 48 pixels (49152) above the top of the view triggers
                // checkMissionObjectives.
                if (player.posY - cameraY < -49152) {
                    checkMissionObjectives();
                }
                // The test uses the value before the post-decrement and the mask uses the value
                // after it, so the shake is refreshed every fourth tick. A scrollFlagX of 1 gives
                // 16384 >> 2 = 4096.
                if (Sprite2.scrollLimitX-- > 0 && (Sprite2.scrollLimitX & 3) == 1) {
                    cameraVelX = 16384 * Sprite2.scrollFlagX >> 2;
                    cameraVelY = 16384 * Sprite2.zoomFlag >> 2;
                }
                // While a scroll countdown runs and no shift is pending, the camera follows
                // scripted steps or followTarget. Otherwise the player climbs one pixel per tick,
                // unless flag 512, the boss, or an anchored move that has not yet reached its mark
                // holds it.
                if (Sprite2.scrollCountdown >= 0 && !pendingShift) {
                    if (Sprite2.scrollSpeedX-- > 0) {
                        setCamera(cameraX + Sprite2.scrollStepX, cameraY + Sprite2.scrollStepY);
                    }
                    if (Sprite2.followMode) {
                        // Offsets are percentages of the 240 by 320 view. A followOffsetX of 50
                        // gives 240 * 50 / 100 = 120 pixels, or 122880 units, which puts the
                        // target at the horizontal centre.
                        setCamera(Sprite2.followTarget.posX - (240 * Sprite2.followOffsetX / 100 << 10), Sprite2.followTarget.posY - (320 * Sprite2.followOffsetY / 100 << 10));
                    } else {
                        moveCamera(cameraX, cameraY);
                    }
                } else if (!bossActive2 && (player.flags & 512) == 0 && (!PlayerEntity.isAi || 6 != PlayerEntity.orientation || cameraY - 1024 >= PlayerEntity.leader.posY + 131072 - 327680) && (!PlayerEntity.isAi || 4 != PlayerEntity.orientation || Sprite2.player.posY >= boundsBottom - 294912)) {
                    player.posY -= 1024;
                }
                // Player flag 512 also blocks sideways movement and the view clamp.
                if ((player.flags & 512) == 0) {
                    updatePlayerPosition();
                }
                refreshTerrainTiles();
                updateLevelFlags();
                spawnRandomEnemy();
                updateEntities();
                updateParticles();
                // Once the boss counter has run down and the player is not falling, the boss state
                // is cleared and message 145 is set.
                if (bigScreen && (bossActive2 && bossCounter - animPhase <= 0 && !falling)) {
                    bossActive2 = false;
                    messageId = 145;
                    bossCounter = 0;
                    animPhase = 0;
                    for (int slot = 0; slot < entityCount; ++slot) {
                        // Only on-screen units of types 55 and 56 are reset and marked removable;
                        // the player itself is skipped.
                        if (entities[slot] == null || entities[slot] == player || 56 != entities[slot].type && 55 != entities[slot].type || !entities[slot].isInScreenBand()) continue;
                        ((Unit)entities[slot]).params[0] = 0;
                        ((Unit)entities[slot]).removable = true;
                        ((Unit)entities[slot]).params[15] = 0;
                    }
                    if (1 == bonusCount) {
                        bonusCount = 0;
                    }
                    int n = 0;
                    Sprite2 sprite2 = null;
                    // Counts type 100 entities and keeps the last type 106 entity. When no type
                    // 100 entity remains, that entity's params[4] is set to 1.
                    for (int k = 0; k < entityCount; ++k) {
                        Sprite2 sprite3;
                        if (entities[k] != null && 100 == (sprite3 = entities[k]).type) {
                            ++n;
                        }
                        if (entities[k] == null || 106 != entities[k].type) continue;
                        sprite2 = entities[k];
                    }
                    if (n == 0) {
                        sprite2.params[4] = 1;
                    }
                }
                break;
            }
            case 1: {
                updateViewOffset();
                updateEntities();
                // Phase 1 ends when ammo reaches 0 or tickCount equals bonusScore.
                if (PlayerEntity.ammo != 0 && tickCount != bonusScore) break;
                endRequested = true;
                break;
            }
            case 3: {
                // Phase 3 scrolls, lifts the player one pixel, applies sideways movement and then
                // recentres the camera on the player.
                shiftWorld(0, scrollStep, true);
                player.posY -= 1024;
                updatePlayerPosition();
                focusCameraOnPlayer();
                updateLevelFlags();
                updateEntities();
                break;
            }
            case 4: {
                // Phase 4 works like the main path but centres the camera on Sprite2.player and
                // leaves out player movement.
                shiftWorld(0, scrollStep, true);
                focusCameraOnTarget();
                updateLevelFlags();
                spawnRandomEnemy();
                updateEntities();
                updateParticles();
                break;
            }
            case 6: {
                // Phase 6 keeps both the leader and the player in view through updateCameraFollow.
                shiftWorld(0, scrollStep, true);
                updateCameraFollow();
                updateLevelFlags();
                updateEntities();
                updateParticles();
                break;
            }
        }
        // each item uses 9 shorts: a delay at +7, position at +2/+3, velocity at +4/+5, lifetime at +6
        for (int slot = 0; slot < activeSlots; ++slot) {
            int base = slot * 9;
            // While the delay is positive the item stays in place. When overlapsItem returns true,
            // the delay holds without counting down.
            if (itemData[base + 7] > 0) {
                if (overlapsItem(slot, itemData[base + 3])) continue;
                --itemData[base + 7];
                continue;
            }
            short dx = itemData[base + 4];
            short dy = itemData[base + 5];
            itemData[base + 2] += dx;
            itemData[base + 3] += dy;
            // selectPage receives the slot's first short after the move.
            selectPage(itemData[base]);
            // Lifetime runs below zero before removal: a lifetime of 3 moves the item on four
            // ticks and removes it on the fourth.
            itemData[base + 6]--;
            if (itemData[base + 6] >= 0) continue;
            removeItem(slot);
        }
        // Records the player's Y at the very end of the tick, after every phase and the slot
        // updates.
        PlayerEntity.prevY2 = Sprite2.player.posY;
    }

    static void updatePlayerPosition() {
        if (0 != player.params[0]) {
            // While params[0] is nonzero, turnSpeed grows by 1024 per tick up to savedAux. In
            // animations 4, 5, 15 and 16 it shrinks by 1024 per tick instead, with a floor of 0.
            if (4 != player.animIndex && 5 != player.animIndex && 15 != player.animIndex && 16 != player.animIndex) {
                PlayerEntity.turnSpeed += 1024;
                if (PlayerEntity.savedAux < PlayerEntity.turnSpeed) {
                    PlayerEntity.turnSpeed = PlayerEntity.savedAux;
                }
            } else if ((PlayerEntity.turnSpeed -= 1024) < 0) {
                PlayerEntity.turnSpeed = 0;
            }
        }
        // params[0] scales turnSpeed, so its sign sets the direction of travel.
        player.posX += player.params[0] * PlayerEntity.turnSpeed;
        // Keeps the whole sprite plus a 2-pixel margin inside the 240-pixel view. A cell 20 pixels
        // wide gives a left limit of cameraX + 10240 + 2048 = cameraX + 12288 and a right limit of
        // cameraX + 245760 - 12288.
        if (player.posX < cameraX + (sprites[((Sprite2)player).spriteId].cellWidth[0] << 10) / 2 + 2048) {
            player.posX = cameraX + (sprites[((Sprite2)player).spriteId].cellWidth[0] << 10) / 2 + 2048;
        }
        if (player.posX > cameraX + 245760 - (sprites[((Sprite2)player).spriteId].cellWidth[0] << 10) / 2 - 2048) {
            player.posX = cameraX + 245760 - (sprites[((Sprite2)player).spriteId].cellWidth[0] << 10) / 2 - 2048;
        }
    }

    /**
     * The focus point is the player's edge farthest from the leader, taken from the tile size of
     * the current frame, so the whole player sprite can be framed.
     */
    private static void updateCameraFollow() {
        int leaderX = PlayerEntity.leader.posX;
        int leaderY = PlayerEntity.leader.posY;
        int focusX = leaderX;
        int focusY = leaderY;
        if (Sprite2.player.posX > leaderX) {
            focusX = Sprite2.player.posX + (sprites[((Sprite2)Sprite2.player).spriteId].getTileWidth(Sprite2.player.animIndex, Sprite2.player.frameIndex) << 10) / 2;
        } else if (Sprite2.player.posX < leaderX) {
            focusX = Sprite2.player.posX - (sprites[((Sprite2)Sprite2.player).spriteId].getTileWidth(Sprite2.player.animIndex, Sprite2.player.frameIndex) << 10) / 2;
        }
        if (Sprite2.player.posY > leaderY) {
            focusY = Sprite2.player.posY + (sprites[((Sprite2)Sprite2.player).spriteId].getTileHeight(Sprite2.player.animIndex, Sprite2.player.frameIndex) << 10) / 2;
        } else if (Sprite2.player.posY < leaderY) {
            focusY = Sprite2.player.posY - (sprites[((Sprite2)Sprite2.player).spriteId].getTileHeight(Sprite2.player.animIndex, Sprite2.player.frameIndex) << 10) / 2;
        }
        // The camera left edge is leaderX - max(122880 - overflow, leaderX - focusX), where
        // overflow is how far focusX lies past 120 pixels right of the leader. For example, with
        // leaderX 200000 and focusX 400000, overflow is 77120, the edge is 154240, and the right
        // edge 154240 + 245760 lands exactly on focusX. Y works the same way with half the
        // 320-pixel height.
        setCamera(leaderX - (122880 - (0 >= focusX - leaderX - 122880 ? 0 : focusX - leaderX - 122880) >= leaderX - focusX ? 122880 - (0 >= focusX - leaderX - 122880 ? 0 : focusX - leaderX - 122880) : leaderX - focusX), leaderY - (163840 - (0 >= focusY - leaderY - 163840 ? 0 : focusY - leaderY - 163840) >= leaderY - focusY ? 163840 - (0 >= focusY - leaderY - 163840 ? 0 : focusY - leaderY - 163840) : leaderY - focusY));
        // The clamped target is already set here, so this call adds the shake and re-snaps.
        moveCamera(cameraX, cameraY);
    }

    /**
     * Centres Sprite2.player horizontally (122880 is half of 240 pixels) and places player.posY
     * cameraAltitude below the view top, rounded down to a whole pixel.
     */
    private static void focusCameraOnTarget() {
        setCamera(Sprite2.player.posX - 122880, player.posY - (cameraAltitude & -1024));
        moveCamera(cameraX, cameraY);
    }

    private static void focusCameraOnPlayer() {
        setCamera(player.posX - 122880, player.posY - (cameraAltitude & -1024));
        moveCamera(cameraX, cameraY);
    }

    /**
     * Sets the same placement as focusCameraOnPlayer, without the shake step of moveCamera.
     */
    private static void focusCameraOnPlayerNoMove() {
        setCamera(player.posX - 122880, player.posY - (cameraAltitude & -1024));
    }

}
