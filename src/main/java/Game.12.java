/*
 * Reads a level's binary object table from byteBufferU and turns it into game objects, tracking
 * which sprite sets the level needs. loadSprites runs in two modes that must read the records
 * identically. Without spawnObjects it resets levelFlags and shortArrayI to -1, walks every record
 * only to advance the read offset and mark needed sets and slots, counts the records that need a
 * stored y, and finally sizes intArrayT. With spawnObjects it builds the player and its companion
 * objects, enemies with their children and paths, and the route objects, then links children to
 * parents by record index. Because intArrayT is allocated only at the end of a pass without
 * spawnObjects, that pass must run before a spawning pass writes into it.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

public final class Game extends Canvas implements Runnable {
    /**
     * Ascending start offsets ending at 65, the same count that the reset loops in loadSprites
     * cover for levelFlags and shortArrayI.
     */
    private static int[] groupStarts = {0, 6, 15, 19, 22, 40, 43, 56, 65};
    private static int[] frameIndices = {0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 12, 14, 15, 18, 19, 23, 27, 31, 35, 41, 45, 46, 50,
            51, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 65};
    private static String resourceName;
    private static InputStream resourceStream;
    private static short[][] cacheLines;
    private static Display display;
    /**
     * Shared generator; subtype 28 draws two values from it and masks off the sign bit, so % 2
     * gives 0 or 1, which then picks +1 or -1.
     */
    public static Random random;
    /**
     * Indexed by sprite set; loadSprites wraps fixed entries (19, 31, 34, 40, 44 and others) in
     * new Sprite views and reads tile heights from entries 14 and 25, so these entries must be
     * loaded before objects are spawned.
     */
    public static TileMap[] sprites;
    /**
     * counterV through counterZ only grow, and only when loadSprites runs with countTargets; each
     * enemy subtype adds to one of them, and groups of types 55 and 56 add groupSize - 1 more to
     * counterV.
     */
    private static int counterV;
    private static int counterW;
    private static int counterX;
    private static int counterY;
    private static int counterZ;
    /**
     * When it equals 1, the player gets a shadow from set 40 and a shared default animation from
     * set 44 placed at 120,160; otherwise the shadow comes from set 19.
     */
    static byte byteA;
    /**
     * One entry per sprite set, 65 in all; -1 means unused and 1 means the level needs the set. A
     * set index of 65 or above read from the level would throw.
     */
    private static short[] levelFlags;
    /**
     * Maps a slot index to the sprite set placed in it, with -1 for empty slots; entries for fixed
     * sets are mapped to themselves, for example slot 17 to set 17.
     */
    private static short[] shortArrayI;
    /**
     * Read as pairs: entry 2*typeIndex gives a sprite set and entry 2*typeIndex+1 gives the slot
     * that set goes into.
     */
    private static short[] ammoCounts;
    /**
     * Indexed by type index; its value is copied into each enemy's params[12].
     */
    private static int[] intArrayS;
    /**
     * Counts records of types 101, 108, 109 and 116; it is reset at the start of every pass, so
     * both passes count the same records and the spawning pass fills intArrayT from 0.
     */
    private static int counterBZ;
    /**
     * Holds the y of each record counted by counterBZ, shifted left by 10, in record order.
     */
    private static int[] intArrayT;
    /**
     * Index into PlayerEntity.dirMap that picks the player's starting direction, unless counterCt
     * is 4 or 9.
     */
    private static int counterCc;
    private static PlayerEntity player;
    static Sprite2 spriteA;
    /**
     * Camera position, set from the player's position in the same fixed-point scale the objects
     * use (tile units shifted left by 10).
     */
    static int cameraX;
    static int cameraY;
    /**
     * Right edge in fixed point; centred objects are put at boundsRight / 2, and type 56 enemies
     * are pushed to 0 or to boundsRight.
     */
    static int boundsRight;
    /**
     * Sets how far above the player spriteA starts: a quarter of this value, rounded down to a
     * multiple of 1024.
     */
    static int ceilingY;
    /**
     * Value 4 gives the player direction -1 and keeps a type 0 record from flagging its set; value
     * 9 gives direction 4.
     */
    private static int counterCt;
    /**
     * Level data: bytes 0-5 are skipped, byte 6 holds the object count, and records follow from
     * offset 7; multi-byte values are read little-endian by the helper methods.
     */
    private static byte[] byteBufferU;
    /**
     * Set when an enemy of subtype 13 or 25 is built, or when a route event of kind 10 is read.
     */
    private static boolean bossSpawned;
    /**
     * Set in the flag pass when a subtype 29 enemy appears; flagY2 is set the same way for subtype
     * 12.
     */
    private static boolean flagX2;
    private static boolean flagY2;

    /**
     * Reads the level's object table from byteBufferU. Without spawnObjects only the needed
     * resources are flagged; with it the objects are created and linked together.
     */
    private static void loadSprites(boolean spawnObjects, boolean countTargets) {
        // The offset is built as 2 + 4 = 6, the count is read at that fixed byte, and the
        // increment leaves the offset at 7, the first record.
        int runningOffset = 2;
        runningOffset += 4;
        short dataCount = readUnsignedByte(byteBufferU, 6);
        runningOffset++;
        // Declared outside the record loop, so a record of types 100-121, which reads no type
        // index, keeps the value left by the last record that did.
        int pairIndex = 0;
        counterBZ = 0;
        // Only the flag pass clears the tables, so a later spawning pass, which sets flags again,
        // still keeps everything the flag pass marked.
        if (!spawnObjects) {
            for (int i = 0; i < 65; i++) {
                levelFlags[i] = -1;
            }
            for (int i = 0; i < 65; i++) {
                shortArrayI[i] = -1;
            }
        }
        // Indexed by record number so that parent indices stored in the data (params[14] and
        // params[17]) can find their objects; slots stay null for records that were not spawned.
        Sprite2[] spawned = null;
        if (spawnObjects) {
            spawned = new Sprite2[dataCount];
        }
        for (int i = 0; i < dataCount; i++) {
            // Every record starts with a type byte and signed 16-bit x and y tile coordinates,
            // each turned into a tile centre by (v << 4) + 8: x = 3 gives 56, which later becomes
            // 57344 after << 10.
            short spriteType = readUnsignedByte(byteBufferU, runningOffset);
            runningOffset++;
            short x = (short) ((readShortLE(byteBufferU, runningOffset) << 4) + 8);
            runningOffset += 2;
            short y = (short) ((readShortLE(byteBufferU, runningOffset) << 4) + 8);
            runningOffset += 2;
            short frame;
            short spriteSet;
            short depth;
            // Types 100-121 carry no frame, type index, or depth bytes; they get frame 0, no
            // sprite set, and depth 49.
            if (spriteType >= 100 && spriteType <= 121) {
                frame = 0;
                spriteSet = -1;
                depth = 49;
            } else {
                // Four bytes follow: frame, type index, one byte that is skipped, and depth.
                frame = readUnsignedByte(byteBufferU, runningOffset);
                runningOffset++;
                short typeIndex = readUnsignedByte(byteBufferU, runningOffset);
                runningOffset++;
                runningOffset++;
                depth = readUnsignedByte(byteBufferU, runningOffset);
                runningOffset++;
                // Type index 5 gives pairIndex 10, so the set is read from ammoCounts[10] and the
                // slot from ammoCounts[11].
                pairIndex = typeIndex << 1;
                spriteSet = ammoCounts[pairIndex];
                short slotIndex = ammoCounts[pairIndex + 1];
                // The type 0 record is the only one that can skip flagging, and only when
                // counterCt is 4; every other record with a type index marks its set as needed and
                // records which set goes in its slot.
                if (spriteType != 0 || 4 != counterCt) {
                    levelFlags[spriteSet] = 1;
                    shortArrayI[slotIndex] = spriteSet;
                }
            }
            switch (spriteType) {
                case 0:
                    // The player and its companions exist only in a spawning pass; in the flag
                    // pass a type 0 record contributes only the flags set above.
                    if (spawnObjects) {
                        int playerDir;
                        switch (counterCt) {
                            case 4:
                                player = new PlayerEntity(x << 10, y << 10, -1, depth);
                                playerDir = -1;
                                break;
                            case 9:
                                player = new PlayerEntity(x << 10, y << 10, 4, depth);
                                playerDir = 4;
                                break;
                            default:
                                player = new PlayerEntity(x << 10, y << 10, PlayerEntity.dirMap[counterCc], depth);
                                playerDir = PlayerEntity.dirMap[counterCc];
                                break;
                        }
                        Sprite2.setPlayer(player);
                        player.setState(0);
                        // When restored, the player starts at the saved y in
                        // PlayerEntity.tickCounter; the same value filters the other records,
                        // which spawn only if their y << 10 is below it.
                        if (PlayerEntity.restored) {
                            player.posY = PlayerEntity.tickCounter;
                        }
                        // The camera is taken from the record's x before posX is moved to the
                        // centre at the end of this case, so it follows the stored position and
                        // not the centred one.
                        cameraX = player.posX - 122880;
                        cameraY = player.posY - 218112;
                        setCamera(cameraX, cameraY);
                        addEntity(player);
                        spawned[i] = player;
                        // Type 71 object in set 38 at depth 102, started above the player: with
                        // ceilingY = 100000, a quarter is 25000, and clearing the low 10 bits
                        // gives 24576.
                        spriteA = new Sprite2(71, player.posX, player.posY - (ceilingY / 4 & ~0x3ff), 38, 102);
                        spriteA.attackCooldown = 1;
                        addEntity(spriteA);
                        player.effect = new Sprite(sprites[19]);
                        player.effect.setFrame((short) 2);
                        if (1 == byteA) {
                            Sprite2.defaultAnim = new Sprite(sprites[44]);
                            Sprite2.defaultAnim.setFrame((short) 0);
                            Sprite2.defaultAnim.setPosition(120, 160);
                            player.shadow = new Sprite(sprites[40]);
                            player.shadow.setFrame((short) 3);
                        } else {
                            player.shadow = new Sprite(sprites[19]);
                            player.shadow.setFrame((short) 2);
                        }
                        player.leftTrack = new Sprite(sprites[34]);
                        player.rightTrack = new Sprite(sprites[34]);
                        // uiLayer and hudLayer receive the same setup: a six-argument PlayerEntity
                        // one depth above the player, two tracks from set 34, params 0, 2, 3 and 4
                        // filled, a one-entry path starting at index 0, and effect and shadow from
                        // set 19.
                        Sprite2.uiLayer = new PlayerEntity(1, x << 10, y << 10, playerDir, depth + 1, 1);
                        Sprite2.uiLayer.leftTrack = new Sprite(sprites[34]);
                        Sprite2.uiLayer.rightTrack = new Sprite(sprites[34]);
                        Sprite2.uiLayer.params[0] = 8;
                        // Both layers take params[3] from PlayerEntity.savedAux, so that value
                        // must be set before spawning.
                        Sprite2.uiLayer.params[3] = PlayerEntity.savedAux;
                        Sprite2.uiLayer.params[4] = 20;
                        Sprite2.uiLayer.params[2] = 2;
                        Sprite2.uiLayer.pathX = new int[1];
                        ((Sprite2) Sprite2.uiLayer).pathY = new int[1];
                        ((Sprite2) Sprite2.uiLayer).pathFlags = new int[1];
                        Sprite2.uiLayer.pathIndex = 0;
                        Sprite2.uiLayer.effect = new Sprite(sprites[19]);
                        Sprite2.uiLayer.effect.setFrame((short) 2);
                        Sprite2.uiLayer.shadow = new Sprite(sprites[19]);
                        Sprite2.uiLayer.shadow.setFrame((short) 2);
                        Sprite2.hudLayer = new PlayerEntity(1, x << 10, y << 10, playerDir, depth + 1, 1);
                        Sprite2.hudLayer.leftTrack = new Sprite(sprites[34]);
                        Sprite2.hudLayer.rightTrack = new Sprite(sprites[34]);
                        Sprite2.hudLayer.params[0] = 8;
                        Sprite2.hudLayer.params[3] = PlayerEntity.savedAux;
                        Sprite2.hudLayer.params[4] = 20;
                        Sprite2.hudLayer.params[2] = 2;
                        Sprite2.hudLayer.pathX = new int[1];
                        ((Sprite2) Sprite2.hudLayer).pathY = new int[1];
                        ((Sprite2) Sprite2.hudLayer).pathFlags = new int[1];
                        Sprite2.hudLayer.pathIndex = 0;
                        Sprite2.hudLayer.effect = new Sprite(sprites[19]);
                        Sprite2.hudLayer.effect.setFrame((short) 2);
                        Sprite2.hudLayer.shadow = new Sprite(sprites[19]);
                        Sprite2.hudLayer.shadow.setFrame((short) 2);
                        addEntity(Sprite2.hudLayer);
                        addEntity(Sprite2.uiLayer);
                        // Extra type 10 object in set 33 at depth 6, placed 71680 (70 << 10) below
                        // the record's position and kept in Sprite2.lastSpawned.
                        Sprite2 sprite = new Sprite2(10, x << 10, (y << 10) + 71680, 33, 6);
                        sprite.setFrame(0);
                        Sprite2.lastSpawned = sprite;
                        addEntity(sprite);
                        // Only the player is centred; the two layers and the extra object keep the
                        // record's x.
                        player.posX = boundsRight / 2;
                    }
                    break;
                case 40:
                    // Simple placed object; in a restored game it is skipped unless it lies above
                    // the saved y.
                    if (spawnObjects && (!PlayerEntity.restored || y << 10 < PlayerEntity.tickCounter)) {
                        Sprite2 sprite = new Sprite2(spriteType, x << 10, y << 10, spriteSet, depth);
                        sprite.setFrame(frame);
                        addEntity(sprite);
                        spawned[i] = sprite;
                    }
                    break;
                case 50:
                case 51:
                case 55:
                case 56:
                    {
                        // When this condition fails the block does not break, so control falls to
                        // the skipping code below, which reads past the record's extra bytes and
                        // flags its sets; the flag pass always takes that route.
                        if (spawnObjects && (!PlayerEntity.restored || y << 10 < PlayerEntity.tickCounter)) {
                            // Enemy extension: subtype byte, unsigned 16-bit speed, energy byte,
                            // and range byte.
                            short subType = readUnsignedByte(byteBufferU, runningOffset);
                            runningOffset++;
                            int speed = readUnsignedShortLE(byteBufferU, runningOffset);
                            runningOffset += 2;
                            short energy = readUnsignedByte(byteBufferU, runningOffset);
                            runningOffset++;
                            short range = readUnsignedByte(byteBufferU, runningOffset);
                            runningOffset++;
                            short groupSize = 0;
                            short groupSpacing = 0;
                            int parentIndex = 0;
                            // Group types 55 and 56 add a group size byte, a spacing byte, and a
                            // 16-bit index of the record that will own them.
                            if (55 == spriteType || 56 == spriteType) {
                                groupSize = readUnsignedByte(byteBufferU, runningOffset);
                                runningOffset++;
                                groupSpacing = readUnsignedByte(byteBufferU, runningOffset);
                                runningOffset++;
                                parentIndex = readUnsignedShortLE(byteBufferU, runningOffset);
                                runningOffset += 2;
                                if (countTargets) {
                                    // A group of 4 adds 3 here, on top of any count added by the
                                    // subtype branches below.
                                    counterV += groupSize - 1;
                                }
                            }
                            Unit enemy = new Unit(spriteType, x << 10, y << 10, spriteSet, depth, subType);
                            if (56 == spriteType) {
                                // Type 56 always sits on an edge: a record right of centre goes to
                                // boundsRight, any other to 0.
                                if (enemy.posX > boundsRight / 2) {
                                    enemy.posX = boundsRight;
                                } else {
                                    enemy.posX = 0;
                                }
                            }
                            enemy.params[1] = subType;
                            enemy.params[0] = 0;
                            // The same speed is stored in params[2] and params[3], so both start
                            // equal.
                            enemy.params[2] = speed;
                            enemy.params[3] = speed;
                            enemy.params[7] = energy;
                            enemy.params[4] = 0;
                            // (range << 14) / 16 equals range << 10, so range 5 gives 5120.
                            enemy.params[5] = (range << 10 << 4) / 16;
                            // pairIndex / 2 gives back the type index read for this record.
                            enemy.params[12] = intArrayS[pairIndex / 2];
                            enemy.params[11] = 0;
                            // Starting direction: -1 when the enemy lies right of centre, 1
                            // otherwise.
                            enemy.params[13] = enemy.posX > boundsRight / 2 ? -1 : 1;
                            if (55 == spriteType || 56 == spriteType) {
                                enemy.params[15] = groupSize;
                                enemy.params[16] = groupSpacing;
                                enemy.params[17] = parentIndex;
                                enemy.params[18] = 0;
                            }
                            enemy.effect = new Sprite(sprites[19]);
                            enemy.effect.setFrame((short) 1);
                            switch (subType) {
                                case 1:
                                case 5:
                                case 8:
                                case 14:
                                case 18:
                                case 19:
                                case 20:
                                case 29:
                                    {
                                        // Subtypes 8 and 29 read a turret count byte, and each
                                        // turret's subtype and set come from field 4 of its box: 1
                                        // gives subtype 16 in set 23, 2 gives 17 in set 24,
                                        // anything else gives 21 in set 28.
                                        if (subType == 8 || 29 == subType) {
                                            enemy.setFrame(frame);
                                            enemy.marker = new Sprite(sprites[31]);
                                            enemy.marker.setFrame(frame);
                                            short turretCount = readUnsignedByte(byteBufferU, runningOffset);
                                            runningOffset++;
                                            enemy.children = new Sprite2[turretCount];
                                            int[][] boxes = enemy.buildBoxes();
                                            int boxCount = enemy.getBoxCount();
                                            // one turret per box, taken from the last box backwards
                                            for (int t = 0; t < turretCount; t++) {
                                                int childSubType;
                                                int childSet;
                                                if (1 == boxes[boxCount - 1 - t][4]) {
                                                    childSubType = 16;
                                                    childSet = 23;
                                                } else if (2 == boxes[boxCount - 1 - t][4]) {
                                                    childSubType = 17;
                                                    childSet = 24;
                                                } else {
                                                    childSubType = 21;
                                                    childSet = 28;
                                                }
                                                Sprite2 child = new Unit(x << 10, y << 10, childSet, depth);
                                                child.parent = enemy;
                                                child.effect = new Sprite(sprites[19]);
                                                child.effect.setFrame((short) 2);
                                                child.params[2] = 80;
                                                child.params[8] = 0;
                                                child.params[9] = 0;
                                                child.params[1] = childSubType;
                                                child.params[14] = 0;
                                                enemy.children[t] = child;
                                            }
                                            if (countTargets) {
                                                counterZ++;
                                            }
                                        }
                                        // Subtype 5 gets one subtype 16 child in set 23 one depth
                                        // above, placed 32768 (32 << 10) below the enemy, and both
                                        // have params[8] set to 5.
                                        if (subType == 5) {
                                            enemy.params[8] = 5;
                                            enemy.setFrame(frame);
                                            Sprite2 child = new Unit(x << 10, y << 10, 23, depth + 1);
                                            child.parent = enemy;
                                            child.effect = new Sprite(sprites[19]);
                                            child.effect.setFrame((short) 2);
                                            child.params[8] = 5;
                                            child.params[6] = 0;
                                            child.params[1] = 16;
                                            child.params[14] = 0;
                                            child.params[2] = 80;
                                            child.posX = enemy.posX;
                                            child.posY = enemy.posY + 32768;
                                            enemy.children = new Sprite2[1];
                                            enemy.children[0] = child;
                                            if (countTargets) {
                                                counterX++;
                                            }
                                        }
                                        // Subtype 19 gets one subtype 17 child in set 24, first
                                        // placed at the third-last box and then moved to the last
                                        // box after index 0 whose field 4 is 2, if there is one.
                                        if (subType == 19) {
                                            enemy.params[8] = 0;
                                            enemy.setFrame(frame);
                                            Sprite2 child = new Unit(x << 10, y << 10, 24, depth + 1);
                                            child.parent = enemy;
                                            child.effect = new Sprite(sprites[19]);
                                            child.effect.setFrame((short) 2);
                                            child.params[8] = 0;
                                            child.params[6] = 0;
                                            child.params[1] = 17;
                                            child.params[14] = 0;
                                            child.params[2] = 80;
                                            int[][] boxes = enemy.buildBoxes();
                                            int boxCount = enemy.getBoxCount();
                                            child.posX = boxes[boxCount - 3][0];
                                            child.posY = boxes[boxCount - 3][1];
                                            enemy.children = new Sprite2[1];
                                            enemy.children[0] = child;
                                            // Two trails of 10 points each, seeded at the last and
                                            // second-last boxes so every point starts on its box.
                                            enemy.effectX = new int[2][];
                                            enemy.effectY = new int[2][];
                                            int[][] bossBoxes = enemy.buildBoxes();
                                            int bossBoxCount = enemy.getBoxCount();
                                            int anchorBox = -1;
                                            // Starting at 1 skips box 0, and later matches
                                            // overwrite earlier ones, so the highest matching
                                            // index wins.
                                            for (int b = 1; b < bossBoxCount; b++) {
                                                if (bossBoxes[b][4] == 2) {
                                                    anchorBox = b;
                                                }
                                            }
                                            if (anchorBox != -1) {
                                                child.posX = bossBoxes[anchorBox][0];
                                                child.posY = bossBoxes[anchorBox][1];
                                            }
                                            for (int e = 1; e <= 2; e++) {
                                                enemy.effectX[e - 1] = new int[10];
                                                enemy.effectY[e - 1] = new int[10];
                                                for (int h = 0; h <= 9; h++) {
                                                    enemy.effectX[e - 1][h] = bossBoxes[bossBoxCount - e][0];
                                                    enemy.effectY[e - 1][h] = bossBoxes[bossBoxCount - e][1];
                                                }
                                            }
                                            if (countTargets) {
                                                counterZ++;
                                            }
                                        }
                                        int hasStart = 0;
                                        // Subtypes 1 and 18 take frame 0 and count in counterV; 14
                                        // counts in counterV; 8, 29, 19 and 5 read a start flag
                                        // byte and a 16-bit parent index into params[14]; 20 only
                                        // takes frame 0; no other subtype reaches this point.
                                        if (enemy.params[1] != 1 && enemy.params[1] != 18) {
                                            if (enemy.params[1] == 14) {
                                                enemy.params[9] = 0;
                                                if (countTargets) {
                                                    counterV++;
                                                }
                                            } else if (8 != enemy.params[1] && 29 != enemy.params[1]
                                                    && 19 != enemy.params[1] && 5 != enemy.params[1]) {
                                                if (20 == enemy.params[1]) {
                                                    enemy.params[6] = 60;
                                                    enemy.setFrame(0);
                                                }
                                            } else {
                                                // Any nonzero byte counts as 1, so hasStart is
                                                // always 0 or 1 and adds at most one path slot.
                                                if (0 == readUnsignedByte(byteBufferU, runningOffset)) {
                                                    hasStart = 0;
                                                } else {
                                                    hasStart = 1;
                                                }
                                                runningOffset++;
                                                enemy.params[14] = readUnsignedShortLE(byteBufferU, runningOffset);
                                                runningOffset += 2;
                                            }
                                        } else {
                                            enemy.params[6] = 60;
                                            enemy.setFrame(0);
                                            if (countTargets) {
                                                counterV++;
                                            }
                                        }
                                        // Every subtype of this group has two bytes here that are
                                        // skipped before the waypoint count.
                                        runningOffset += 2;
                                        // A stored count of 3 with hasStart 1 gives 4 slots: slot
                                        // 0 holds the current position and slots 1-3 come from the
                                        // data.
                                        int waypointCount = readUnsignedByte(byteBufferU, runningOffset) + hasStart;
                                        runningOffset++;
                                        if (waypointCount > 0) {
                                            enemy.pathX = new int[waypointCount];
                                            enemy.pathY = new int[waypointCount];
                                            enemy.pathFlags = new int[waypointCount];
                                            if (hasStart == 0) {
                                                enemy.pathIndex = 0;
                                                // Without a start point, subtypes other than 20, 1
                                                // and 18 get params[9] reset to 0; those three keep
                                                // what was set before.
                                                if (enemy.params[1] != 20 && enemy.params[1] != 1
                                                        && enemy.params[1] != 18) {
                                                    enemy.params[9] = 0;
                                                }
                                            } else {
                                                // the current position is the first waypoint
                                                enemy.params[9] = 1;
                                                enemy.pathIndex = 1;
                                                enemy.pathX[0] = enemy.posX;
                                                enemy.pathY[0] = enemy.posY;
                                            }
                                            // Each waypoint takes 5 bytes: x and y as unsigned
                                            // 16-bit tile coordinates and a flag byte. Addition
                                            // binds tighter than shift, so x = 2 becomes ((2 << 4)
                                            // + 8) << 10 = 40960.
                                            for (int w = hasStart; w < waypointCount; w++) {
                                                enemy.pathX[w] = (readUnsignedShortLE(byteBufferU, runningOffset) << 4)
                                                        + 8 << 10;
                                                enemy.pathY[w] = (readUnsignedShortLE(byteBufferU, runningOffset + 2)
                                                        << 4) + 8 << 10;
                                                runningOffset += 4;
                                                enemy.pathFlags[w] = byteBufferU[runningOffset++] & 0xff;
                                            }
                                        } else {
                                            // pathIndex -1 marks an enemy with no path; the facing
                                            // step below checks for it before indexing.
                                            enemy.pathIndex = -1;
                                        }
                                        if (enemy.params[1] == 14 && enemy.pathIndex >= 0) {
                                            // face the current waypoint, snapped to 15 degree steps
                                            enemy.params[8] = getAngle(enemy.pathX[enemy.pathIndex] - enemy.posX >> 10,
                                                    enemy.pathY[enemy.pathIndex] - enemy.posY >> 10) / 15 * 15 % 360;
                                            // An angle of 97 snaps to 90, which gives frame 10 + 6
                                            // = 16; 359 snaps to 345, and % 360 keeps the result
                                            // below 360.
                                            enemy.setFrame(10 + enemy.params[8] / 15);
                                            enemy.params[10] = enemy.params[8];
                                        }
                                        break;
                                    }
                                case 2:
                                case 6:
                                case 9:
                                case 15:
                                case 22:
                                case 24:
                                case 26:
                                case 27:
                                    // Subtypes 2, 6, 9 and 15 read no extra bytes here, except 6,
                                    // which reads one byte into params[8]; 9 gets two subtype 16
                                    // children in set 23, with positions left at the record's
                                    // position.
                                    if (22 != subType && 24 != subType && 27 != subType && 26 != subType) {
                                        if (6 == subType) {
                                            enemy.params[8] = readUnsignedByte(byteBufferU, runningOffset);
                                            runningOffset++;
                                            if (countTargets) {
                                                counterV++;
                                            }
                                        } else if (9 == subType) {
                                            enemy.children = new Sprite2[2];
                                            for (int c = 0; c < 2; c++) {
                                                Sprite2 child = new Unit(x << 10, y << 10, 23, depth);
                                                child.parent = enemy;
                                                child.effect = new Sprite(sprites[19]);
                                                child.effect.setFrame((short) 2);
                                                child.params[2] = 80;
                                                child.params[8] = 0;
                                                child.params[9] = 0;
                                                child.params[1] = 16;
                                                child.params[14] = 0;
                                                enemy.children[c] = child;
                                            }
                                            if (countTargets) {
                                                counterV++;
                                            }
                                        }
                                    } else {
                                        // Subtypes 22, 24, 26 and 27 each carry one byte that is
                                        // skipped.
                                        runningOffset++;
                                        if (22 != subType && 24 != subType) {
                                            if (27 == subType || 26 == subType) {
                                                // Subtypes 26 and 27 store their start position, x
                                                // in params[10] and y in params[9], and clear
                                                // params[5], the range value set earlier.
                                                enemy.params[10] = enemy.posX;
                                                enemy.params[9] = enemy.posY;
                                                enemy.params[5] = 0;
                                                if (countTargets) {
                                                    counterV++;
                                                }
                                            }
                                        } else {
                                            // Subtypes 22 and 24 get a marker from set 29 and
                                            // count in counterW instead of counterV.
                                            enemy.marker = new Sprite(sprites[29]);
                                            enemy.marker.setFrame((short) 0);
                                            if (countTargets) {
                                                counterW++;
                                            }
                                        }
                                        // Subtypes 22 and 26 get one subtype 16 child in set 23,
                                        // placed 32768 below the enemy, with params[6] set to 60.
                                        if (22 == subType || 26 == subType) {
                                            Sprite2 child = new Unit(x << 10, y << 10, 23, depth + 1);
                                            child.parent = enemy;
                                            child.effect = new Sprite(sprites[19]);
                                            child.effect.setFrame((short) 2);
                                            child.params[8] = 5;
                                            child.params[6] = 60;
                                            child.params[1] = 16;
                                            child.params[14] = 0;
                                            child.params[2] = 80;
                                            child.posX = enemy.posX;
                                            child.posY = enemy.posY + 32768;
                                            enemy.children = new Sprite2[1];
                                            enemy.children[0] = child;
                                        }
                                    }
                                    // Every subtype of this group ends with params[6] = 60 and
                                    // frame 0, whatever frame the record gave.
                                    enemy.params[6] = 60;
                                    enemy.setFrame(0);
                                    break;
                                // Subtype 4 reads no extra bytes; it keeps the record's frame and
                                // gets one subtype 17 child in set 24, placed 32768 below it.
                                case 4:
                                    {
                                        enemy.setFrame(frame);
                                        Sprite2 child = new Unit(x << 10, y << 10, 24, depth + 1);
                                        child.parent = enemy;
                                        child.effect = new Sprite(sprites[19]);
                                        child.effect.setFrame((short) 2);
                                        child.params[8] = 0;
                                        child.params[9] = 0;
                                        child.params[1] = 17;
                                        child.params[14] = 0;
                                        child.params[2] = 80;
                                        child.posX = enemy.posX;
                                        child.posY = enemy.posY + 32768;
                                        enemy.children = new Sprite2[1];
                                        enemy.children[0] = child;
                                        if (countTargets) {
                                            counterX++;
                                        }
                                        break;
                                    }
                                // Subtype 12 is centred and stored in PlayerEntity.camera; its
                                // marker comes from set 17, which the flag pass marks for this
                                // subtype.
                                case 12:
                                    enemy.params[8] = 0;
                                    enemy.params[9] = 0;
                                    enemy.posX = boundsRight / 2;
                                    PlayerEntity.camera = enemy;
                                    enemy.marker = new Sprite(sprites[17]);
                                    enemy.marker.setFrame((short) 0);
                                    break;
                                // Both subtypes are centred, set bossSpawned, and start with
                                // params[8] = 270 and params[9] = -1; 13 becomes PlayerEntity.boss
                                // with frame 17, and 25 becomes PlayerEntity.followTarget with
                                // params[5] set to 1, replacing the range value.
                                case 13:
                                case 25:
                                    bossSpawned = true;
                                    enemy.params[8] = 270;
                                    enemy.params[9] = -1;
                                    if (13 == subType) {
                                        PlayerEntity.boss = enemy;
                                        enemy.setFrame(17);
                                        enemy.posX = boundsRight / 2;
                                        break;
                                    }
                                    if (25 == subType) {
                                        enemy.posX = boundsRight / 2;
                                        enemy.params[6] = 60;
                                        enemy.params[5] = 1;
                                        PlayerEntity.followTarget = enemy;
                                    }
                                    break;
                                // params[8] is written twice and ends as 5; the enemy keeps the
                                // record's frame and sets params[14] to 1, while subtype 17 below
                                // sets it to 0.
                                case 16:
                                    enemy.params[8] = 0;
                                    enemy.params[9] = 0;
                                    enemy.params[8] = 5;
                                    enemy.params[6] = 60;
                                    enemy.params[14] = 1;
                                    enemy.setFrame(frame);
                                    if (countTargets) {
                                        counterY++;
                                    }
                                    break;
                                case 17:
                                    enemy.params[8] = 0;
                                    enemy.params[6] = 60;
                                    enemy.params[14] = 0;
                                    if (countTargets) {
                                        counterY++;
                                    }
                                    break;
                                // Subtype 28 is centred with a one-point path at its own x and y
                                // 16384 (16 << 10); params[14] and params[8] each get a random
                                // sign, and its marker comes from set 47.
                                case 28:
                                    enemy.posX = boundsRight / 2;
                                    enemy.pathX = new int[1];
                                    enemy.pathY = new int[1];
                                    enemy.pathX[0] = enemy.posX;
                                    enemy.params[6] = 0;
                                    enemy.pathY[0] = 16384;
                                    enemy.params[10] = 90;
                                    enemy.params[9] = 160;
                                    if ((random.nextInt() & 0x7fffffff) % 2 > 0) {
                                        enemy.params[14] = 1;
                                    } else {
                                        enemy.params[14] = -1;
                                    }
                                    if ((random.nextInt() & 0x7fffffff) % 2 > 0) {
                                        enemy.params[8] = 1;
                                    } else {
                                        enemy.params[8] = -1;
                                    }
                                    enemy.marker = new Sprite(sprites[47]);
                                    enemy.marker.setFrame((short) 0);
                                    if (countTargets) {
                                        counterV++;
                                    }
                                    break;
                                default:
                                    // Subtype 0 reads a 16-bit angle and picks a frame by
                                    // 45-degree steps: 200 gives direction 4 and frame 14. Type 50
                                    // records using sprite 11 with angles 46-134, or sprite 12
                                    // with angles 68-112, use frame 12.
                                    if (subType == 0) {
                                        enemy.params[8] = readUnsignedShortLE(byteBufferU, runningOffset);
                                        runningOffset += 2;
                                        int direction = enemy.params[8] / 45;
                                        if (50 == spriteType && 11 == enemy.spriteId && enemy.params[8] > 45
                                                && enemy.params[8] < 135) {
                                            enemy.setFrame(12);
                                        } else if (50 == spriteType && 12 == enemy.spriteId && enemy.params[8] >= 68
                                                && enemy.params[8] <= 112) {
                                            enemy.setFrame(12);
                                        } else {
                                            enemy.setFrame(direction + 10);
                                        }
                                    } else {
                                        // Subtypes not handled above read no extra bytes and take
                                        // frame 0.
                                        enemy.setFrame(0);
                                    }
                                    enemy.params[6] = 60;
                                    if (countTargets) {
                                        counterV++;
                                    }
                                    break;
                            }
                            // The enemy is added only after its fields and children are set;
                            // children are kept in enemy.children and are not added here.
                            addEntity(enemy);
                            spawned[i] = enemy;
                            break;
                        }
                        // Not spawned: skip the record's bytes and flag the resources it needs.
                        short subType = readUnsignedByte(byteBufferU, runningOffset);
                        runningOffset++;
                        runningOffset += 2;
                        runningOffset++;
                        runningOffset++;
                        if (55 == spriteType || 56 == spriteType) {
                            runningOffset++;
                            runningOffset++;
                            runningOffset += 2;
                        }
                        // Subtypes outside the path group: 0 skips its 2-byte angle, 6 and 26/27
                        // skip one byte, 22/24 skip one byte and flag set 29, 12 flags set 17 and
                        // sets flagY2, and 28 flags set 47.
                        if (subType != 14 && subType != 1 && subType != 20 && subType != 18 && subType != 5
                                && subType != 8 && subType != 29 && subType != 19) {
                            if (subType == 0) {
                                runningOffset += 2;
                            } else if (subType == 6) {
                                runningOffset++;
                            } else if (27 != subType && 26 != subType) {
                                if (subType != 22 && 24 != subType) {
                                    if (12 == subType) {
                                        flagY2 = true;
                                        levelFlags[17] = 1;
                                        shortArrayI[17] = 17;
                                    } else if (28 == subType) {
                                        levelFlags[47] = 1;
                                        shortArrayI[47] = 47;
                                    }
                                } else {
                                    levelFlags[29] = 1;
                                    shortArrayI[29] = 29;
                                    runningOffset++;
                                }
                            } else {
                                runningOffset++;
                            }
                        } else {
                            // Subtypes 5 and 19 skip the start flag and parent index, 3 bytes.
                            if (subType == 5 || subType == 19) {
                                runningOffset++;
                                runningOffset += 2;
                            }
                            // For 8 and 29 the turret count is only peeked; more than two turrets
                            // also flags sets 28 and 29, and the two skips pass the count byte,
                            // the start flag, and the parent index.
                            if (subType == 8 || 29 == subType) {
                                levelFlags[31] = 1;
                                shortArrayI[31] = 31;
                                if (readUnsignedByte(byteBufferU, runningOffset) > 2) {
                                    levelFlags[28] = 1;
                                    shortArrayI[28] = 28;
                                    levelFlags[29] = 1;
                                    shortArrayI[29] = 29;
                                }
                                if (29 == subType) {
                                    flagX2 = true;
                                }
                                runningOffset += 2;
                                runningOffset += 2;
                            }
                            // Two skipped bytes and a waypoint count, then 5 bytes per waypoint: 3
                            // waypoints skip 15 bytes.
                            runningOffset += 2;
                            short waypointCount = readUnsignedByte(byteBufferU, runningOffset);
                            runningOffset++;
                            runningOffset += waypointCount * 5;
                        }
                        // Set 24 is flagged for subtypes with a set-24 child (29, 8, 19, 4), and
                        // set 23 below for 29, 8 and 5.
                        if (29 == subType || 8 == subType || 19 == subType || 4 == subType) {
                            levelFlags[24] = 1;
                            shortArrayI[24] = 24;
                        }
                        if (29 != subType && 8 != subType && 5 != subType) {
                            break;
                        }
                        levelFlags[23] = 1;
                        shortArrayI[23] = 23;
                        break;
                    }
                // Types 101, 108, 109 and 116 are counted in counterBZ in both passes, before any
                // restore filter, so the count always matches the size given to intArrayT.
                case 101:
                case 102:
                case 103:
                case 104:
                case 106:
                case 107:
                case 108:
                case 109:
                case 116:
                case 120:
                    if (spriteType != 106) {
                        if (116 != spriteType && 101 != spriteType && 108 != spriteType && 109 != spriteType) {
                            if (spriteType == 120) {
                                levelFlags[42] = 1;
                                shortArrayI[42] = 42;
                            }
                        } else if (spawnObjects) {
                            // Stores the record's y << 10 at the next free index; intArrayT must
                            // already hold at least counterBZ entries from the flag pass.
                            intArrayT[counterBZ] = y << 10;
                            counterBZ++;
                        } else {
                            counterBZ++;
                        }
                    }
                    // Only the flag pass marks set 45 for type 109; type 120 flags set 42 in both
                    // passes.
                    if (!spawnObjects && 109 == spriteType) {
                        levelFlags[45] = 1;
                        shortArrayI[45] = 45;
                    }
                    if (spawnObjects && (!PlayerEntity.restored || y << 10 < PlayerEntity.tickCounter)) {
                        int objDepth = -1;
                        if (spriteType == 120) {
                            objDepth = 50;
                        }
                        // Each object of this group carries 4 bytes: two unsigned 16-bit values
                        // shifted left by 4 into params[1] and params[2].
                        Sprite2 sprite = new Sprite2(spriteType, x << 10, y << 10, -1, objDepth, 0);
                        sprite.params[1] = readUnsignedShortLE(byteBufferU, runningOffset) << 4;
                        runningOffset += 2;
                        sprite.params[2] = readUnsignedShortLE(byteBufferU, runningOffset) << 4;
                        runningOffset += 2;
                        addEntity(sprite);
                        // These types start with params[3] = -1; 102, 104, 106, 108 and 120 leave
                        // it unset.
                        if (101 == spriteType || 103 == spriteType || 107 == spriteType || 109 == spriteType
                                || 116 == spriteType) {
                            sprite.params[3] = -1;
                        }
                        spawned[i] = sprite;
                        break;
                    }
                    // Not spawned: the object's 4 extra bytes are skipped.
                    runningOffset += 4;
                    break;
                // Type 117 reads 7 bytes: two 16-bit values shifted left by 4, then three single
                // bytes into params[4]-[6]; it becomes PlayerEntity.specialObject.
                case 117:
                    if (spawnObjects && (!PlayerEntity.restored || y << 10 < PlayerEntity.tickCounter)) {
                        Sprite2 sprite;
                        PlayerEntity.specialObject = sprite = new Sprite2(spriteType, x << 10, y << 10, -1, -1, 0);
                        sprite.params[1] = readUnsignedShortLE(byteBufferU, runningOffset) << 4;
                        runningOffset += 2;
                        sprite.params[2] = readUnsignedShortLE(byteBufferU, runningOffset) << 4;
                        runningOffset += 2;
                        sprite.params[4] = byteBufferU[runningOffset++] & 0xff;
                        sprite.params[5] = byteBufferU[runningOffset++] & 0xff;
                        sprite.params[6] = byteBufferU[runningOffset++] & 0xff;
                        addEntity(sprite);
                        spawned[i] = sprite;
                        break;
                    }
                    // When not spawned its set 16 is flagged; this also happens in a spawning pass
                    // when the restore filter skips the record.
                    runningOffset += 7;
                    levelFlags[16] = 1;
                    shortArrayI[16] = 16;
                    break;
                // Type 118 reads three 16-bit values, the third kept unshifted in params[4], and
                // adds 3 to counterV; the flag pass marks sets 21 and 48.
                case 118:
                    if (spawnObjects && (!PlayerEntity.restored || y << 10 < PlayerEntity.tickCounter)) {
                        Sprite2 sprite = new Sprite2(spriteType, x << 10, y << 10, -1, -1, 0);
                        sprite.params[1] = readUnsignedShortLE(byteBufferU, runningOffset) << 4;
                        runningOffset += 2;
                        sprite.params[2] = readUnsignedShortLE(byteBufferU, runningOffset) << 4;
                        runningOffset += 2;
                        sprite.params[4] = readUnsignedShortLE(byteBufferU, runningOffset);
                        runningOffset += 2;
                        sprite.params[3] = -1;
                        addEntity(sprite);
                        spawned[i] = sprite;
                        if (countTargets) {
                            counterV += 3;
                        }
                        break;
                    }
                    levelFlags[21] = 1;
                    shortArrayI[21] = 21;
                    levelFlags[48] = 1;
                    shortArrayI[48] = 48;
                    runningOffset += 6;
                    break;
                // Type 119 starts with 10 empty child slots, and params[4] counts how many are
                // filled; the link pass appends enemies and groups into them, so an eleventh child
                // would overflow the array.
                case 119:
                    if (spawnObjects && (!PlayerEntity.restored || y << 10 < PlayerEntity.tickCounter)) {
                        Sprite2 sprite = new Sprite2(spriteType, x << 10, y << 10, -1, -1, 0);
                        sprite.params[1] = readUnsignedShortLE(byteBufferU, runningOffset) << 4;
                        runningOffset += 2;
                        sprite.params[2] = readUnsignedShortLE(byteBufferU, runningOffset) << 4;
                        runningOffset += 2;
                        sprite.params[4] = 0;
                        sprite.children = new Sprite2[10];
                        addEntity(sprite);
                        spawned[i] = sprite;
                        break;
                    }
                    runningOffset += 4;
                    break;
                // Type 121 reads two shifted 16-bit values, one byte into params[4], and a 16-bit
                // value into params[5], with params[3] = -1.
                case 121:
                    if (spawnObjects && (!PlayerEntity.restored || y << 10 < PlayerEntity.tickCounter)) {
                        Sprite2 sprite = new Sprite2(spriteType, x << 10, y << 10, -1, -1, 0);
                        sprite.params[1] = readUnsignedShortLE(byteBufferU, runningOffset) << 4;
                        runningOffset += 2;
                        sprite.params[2] = readUnsignedShortLE(byteBufferU, runningOffset) << 4;
                        runningOffset += 2;
                        sprite.params[3] = -1;
                        sprite.params[4] = byteBufferU[runningOffset] & 0xff;
                        runningOffset++;
                        sprite.params[5] = readUnsignedShortLE(byteBufferU, runningOffset);
                        runningOffset += 2;
                        addEntity(sprite);
                        spawned[i] = sprite;
                        break;
                    }
                    runningOffset += 6;
                    break;
                // Any other type reads no extra bytes and spawns with the record's frame, set and
                // depth.
                default:
                    if (spawnObjects && (!PlayerEntity.restored || y << 10 < PlayerEntity.tickCounter)) {
                        Sprite2 sprite = new Sprite2(spriteType, x << 10, y << 10, spriteSet, depth);
                        sprite.setFrame(frame);
                        addEntity(sprite);
                        spawned[i] = sprite;
                    }
                    break;
            }
        }
        // Only a spawning pass reads the route table; the flag pass stops after the object
        // records.
        if (spawnObjects) {
            // route table: one route object per entry, with its points and events
            Sprite2.routeCount = byteBufferU[runningOffset++];
            Sprite2.stepCounts = new short[Sprite2.routeCount];
            Sprite2.stageOwners = new short[Sprite2.routeCount];
            Sprite2.eventXs = new int[Sprite2.routeCount][];
            Sprite2.eventYs = new int[Sprite2.routeCount][];
            Sprite2.stageEvents = new int[Sprite2.routeCount][][];
            for (int i = 0; i < Sprite2.routeCount; i++) {
                // Each route entry holds: id byte, x and y converted like object positions, two
                // 16-bit values shifted left by 4, two signed 16-bit values kept in the Sprite2
                // tables, and three single bytes.
                short currentId = (short) (byteBufferU[runningOffset++] & 0xff);
                short xRouta = (short) ((readUnsignedShortLE(byteBufferU, runningOffset) << 4) + 8);
                runningOffset += 2;
                short yRouta = (short) ((readUnsignedShortLE(byteBufferU, runningOffset) << 4) + 8);
                runningOffset += 2;
                int angle = readUnsignedShortLE(byteBufferU, runningOffset) << 4;
                runningOffset += 2;
                int targetTowerPos = readUnsignedShortLE(byteBufferU, runningOffset) << 4;
                runningOffset += 2;
                Sprite2.stepCounts[i] = readShortLE(byteBufferU, runningOffset);
                runningOffset += 2;
                Sprite2.stageOwners[i] = readShortLE(byteBufferU, runningOffset);
                runningOffset += 2;
                Sprite2 sprite = new Sprite2(currentId, xRouta << 10, yRouta << 10, -1, -1, 10);
                sprite.params[1] = angle;
                sprite.params[2] = targetTowerPos;
                // The route object keeps its own index, which points into the shared Sprite2 route
                // tables built here.
                sprite.params[3] = i;
                sprite.params[4] = readUnsignedByte(byteBufferU, runningOffset);
                runningOffset++;
                sprite.params[5] = readUnsignedByte(byteBufferU, runningOffset);
                runningOffset++;
                sprite.params[6] = readUnsignedByte(byteBufferU, runningOffset);
                runningOffset++;
                addEntity(sprite);
                // Route points are signed 16-bit values shifted straight to fixed point, with no
                // +8 centring. The y read advances 3, so each point takes 5 bytes, and its last
                // byte is not read.
                int pointCount = byteBufferU[runningOffset++] & 0xff;
                Sprite2.eventXs[i] = new int[pointCount];
                Sprite2.eventYs[i] = new int[pointCount];
                for (int p = 0; p < pointCount; p++) {
                    Sprite2.eventXs[i][p] = readShortLE(byteBufferU, runningOffset) << 10;
                    runningOffset += 2;
                    Sprite2.eventYs[i][p] = readShortLE(byteBufferU, runningOffset) << 10;
                    runningOffset += 3;
                }
                int eventCount = byteBufferU[runningOffset++] & 0xff;
                // Every event gets 6 ints; kind 10 fills fields 2 and 3 from two more signed
                // 16-bit values, and other kinds fill only the kind and the first value, leaving
                // the rest at 0.
                Sprite2.stageEvents[i] = new int[eventCount][6];
                for (int h = 0; h < eventCount; h++) {
                    int[] event = Sprite2.stageEvents[i][h];
                    event[0] = readUnsignedByte(byteBufferU, runningOffset);
                    runningOffset++;
                    event[1] = readShortLE(byteBufferU, runningOffset);
                    runningOffset += 2;
                    switch (event[0]) {
                        case 10:
                            event[2] = readShortLE(byteBufferU, runningOffset);
                            runningOffset += 2;
                            event[3] = readShortLE(byteBufferU, runningOffset);
                            runningOffset += 2;
                            bossSpawned = true;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        if (spawnObjects) {
            // attach grouped and mounted objects to the object named by their parent index
            int turretIndex = 0;
            for (int i = 0; i < dataCount; i++) {
                Sprite2 sprite;
                if ((sprite = spawned[i]) != null) {
                    // Enemies of type 50 with subtypes 5, 8, 29 or 19 name their parent in
                    // params[14]; 0 means no parent, so record 0 can never be one. The parent
                    // record must have been spawned, since the lookup is not checked for null.
                    if (55 != sprite.type && 56 != sprite.type) {
                        if (50 == sprite.type && (5 == sprite.params[1] || 8 == sprite.params[1]
                                || 29 == sprite.params[1] || 19 == sprite.params[1]) && sprite.params[14] > 0) {
                            Sprite2 parentSprite = spawned[sprite.params[14]];
                            // A type 119 parent gets the enemy appended at its fill count, and the
                            // enemy's params[4] is set to 2.
                            if (119 == parentSprite.type) {
                                parentSprite.children[parentSprite.params[4]] = sprite;
                                parentSprite.params[4]++;
                                sprite.params[4] = 2;
                            } else if (50 == parentSprite.type && 29 == parentSprite.params[1]) {
                                // turretIndex counts over the whole level: the first child of a
                                // subtype 29 parent goes 65536 (64 << 10) left of centre, and
                                // every later one goes 65536 right.
                                if (1 == ++turretIndex) {
                                    sprite.posX = boundsRight / 2 - 65536;
                                } else {
                                    sprite.posX = boundsRight / 2 + 65536;
                                }
                                // The child is lowered from the parent by the difference between
                                // tile heights in sets 14 and 25, converted to fixed point.
                                sprite.posY = parentSprite.posY
                                        + (sprites[14].getTileHeight(3, 0) - sprites[25].getTileHeight(12, 0) << 10);
                                // Writes into the first path slot, so these children need a path
                                // from their record; pathY[0] is -196608, which is -192 << 10.
                                sprite.pathX[0] = sprite.posX;
                                sprite.pathY[0] = -196608;
                                sprite.params[5] = 1024;
                                ((Unit) sprite).checkTriggers();
                            }
                        }
                    } else {
                        // Group types 55 and 56 always go to the record named by params[17],
                        // including 0, which must be spawned and already hold a children array
                        // with a free slot.
                        Sprite2 parentSprite = spawned[sprite.params[17]];
                        parentSprite.children[parentSprite.params[4]] = sprite;
                        parentSprite.params[4]++;
                    }
                }
            }
            // A spawning pass returns here and keeps the intArrayT filled above, so only the flag
            // pass reaches the allocation below.
            return;
        }
        // Sizes intArrayT to the records counted in this pass, with all entries 0 until a spawning
        // pass fills them.
        intArrayT = new int[counterBZ];
    }
}
