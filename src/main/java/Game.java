/*
 * Game is the game's Canvas and Runnable, and it keeps all of its state in static fields. Entries
 * are packed in numbered resource bundles: init stores the base name and the group boundaries.
 * readResource then finds the group that holds an index, opens that bundle, reads its header of
 * entry sizes and moves forward through one open stream to the wanted entry, reopening the bundle
 * only when it has to go backwards. The byte-array helpers decode signed and unsigned little- and
 * big-endian values. The static initializer fills the lookup tables and sets default flags before
 * any instance exists.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class Game extends Canvas implements Runnable
{
  private static int[] fileOffsets = { 0, 3, 7 };
  private static int[] groupStarts = { 0, 6, 15, 19, 22, 40, 43, 56, 65 };
  private static int[] frameIndices = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 12, 14, 15, 18, 19, 23, 27, 31, 35, 41, 45, 46, 50, 51, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 65 };
  private static int[] bonusRange = { 0, 7 };
  private static int[] stepTableE = { 0, 1, 2, 3, 4 };
  private static int[] itemRange = { 0, 6, 12, 15, 21, 27, 30 };
  /**
   * Base bundle name from init; readResource appends the group number to it, so base "x" and group
   * 1 give bundle "x1".
   */
  private static String resourceName;
  /**
   * Name of the bundle now open, kept so readResource can reopen it when it must seek backwards.
   */
  private static String bundleName;
  /**
   * Ascending group boundaries from init; group g holds the indexes from counters[g] up to but not
   * including counters[g + 1].
   */
  private static int[] counters;
  /**
   * Despite its name, this holds the number of the group whose bundle is open, or -1 when none is,
   * which makes the next readResource load a header.
   */
  private static int menuTick;
  /**
   * Number of entries in the open group, which is also the number of 4-byte size words in its
   * header.
   */
  private static int resourceCount;
  /**
   * Start offset of each entry in the open bundle, measured from the start of the file, so the
   * header's length is included.
   */
  private static int[] keyMap;
  /**
   * Byte length of each entry in the open group, read from the bundle header.
   */
  private static int[] keyIndex;
  /**
   * Stream over the open bundle; it only moves forward, so its position is tracked in
   * frameCounter.
   */
  private static InputStream resourceStream;
  /**
   * Current read position in resourceStream, used to choose between skipping forward and
   * reopening.
   */
  private static int frameCounter;
  private static boolean finished;
  private static boolean isRunning;
  private static String currentText;
  private static String altText;
  private static char[] charBuffer;
  private static byte dirX;
  private static byte dirY;
  private static int glyphWidth;
  private static int fontHeight;
  private static int frameDelay;
  private static int loopIndex;
  private static int maxWidth;
  private static int maxHeight;
  private static int glyphCount;
  private static int extraGlyphCount;
  private static byte[] dataBufferA;
  private static byte[] dataBufferA2;
  private static byte[] dataBufferB;
  private static byte[] dataBufferC;
  private static byte[] dataBufferD;
  private static short[] codeBuffer;
  private static short[] choiceRecords;
  private static byte[] dataBufferF;
  private static byte[] bitmapBytes;
  private static FrameSet soundPlayer;
  private static int pageDelay;
  private static int ascent;
  /**
   * Starts at -1 and resetArrays sets it back to -1.
   */
  private static int cachedClipY = -1;
  private static byte[][][] mapData;
  private static short[][][] frameTiles;
  private static byte[][][] tileFlags;
  private static int[][] pageMetrics;
  private static short[][] animFrames;
  private static FrameSet[] pageAnims;
  private static short[][] cacheLines;
  private static short[][] cacheEntries;
  private static short[] cacheIds;
  private static short[][] bankLines;
  private static int cacheCount = 0;
  private static short[][] frameData;
  private static byte packId;
  private static short[] loadedPackInfo = new short[3];
  private static short[][] clipCache = new short[5][];
  private static byte nextEvictSlot;
  private static short[][] labelTable;
  private static int[] indexListJ;
  private static int extraRows;
  private static int[] listK;
  private static boolean canSuspend;
  private static boolean volumeLow = false;
  private static byte phase = 0;
  private static int[] durationTable;
  private static byte volumeHigh;
  private static byte fuelReserve;
  private static boolean flagX;
  private static boolean dirty2;
  private static boolean flagZ;
  private static boolean suspended;
  private static boolean busy;
  private static boolean busy2;
  private static int currentId;
  private static Player musicPlayer;
  private static InputStream musicStream;
  private static int musicVolume;
  private static boolean continuable;
  private static int counterB;
  private static String[] menuLabels;
  private static int lastMusicId;
  private static int counterD;
  private static boolean flagE;
  private static long currentKeys;
  private static long elapsedA;
  private static long elapsedB;
  private static int counterE;
  private static long[] keyTimestamps;
  private static long firedKeys;
  private static long elapsedC;
  private static long prevHeld;
  private static long lastInputTime;
  private static int counterF;
  private static int codeAccum;
  private static int codeModulus;
  private static boolean cheatEnabled;
  private static final int[][] actionTable;
  private static int cheatState;
  private static Game instance;
  private static Display display;
  private static boolean flagG;
  private static long frameStart;
  private static long frameTime;
  private static int dirtyFlags;
  public static Random random;
  public static short autoPauseMillis;
  private static final short[] sineTable;
  private static acecombat midlet;
  private static short[] initialHp;
  private static short[] limitsMax;
  public static TileMap[] sprites;
  private static Sprite cachedObjectA;
  private static Sprite cachedObjectB;
  private static Sprite cachedObjectC;
  public static int altitudeLevel;
  public static int screenId;
  private static int counterK;
  private static int totalKills;
  private static int counterM;
  private static int bombKills;
  private static int counterO;
  private static int counterP;
  private static int bossKills;
  private static int counterR;
  private static int collisionKills;
  public static int coins;
  public static int frameCounter2;
  public static int keys;
  public static int gems;
  public static int scoreE;
  public static int hearts;
  public static int bridgeKills;
  public static int deaths;
  public static int checkpoints;
  private static int lastSelectedShip;
  private static int lastCheckpoints;
  public static boolean hasBombs;
  private static byte rankLevel;
  public static boolean allowContinue;
  public static int statusA;
  public static int currentStage;
  public static int cursorIndex;
  public static int cursorLimit;
  public static int dialogH;
  public static int cursorX;
  public static int cursorY;
  public static int frameTick;
  static boolean flagC11;
  private static int counterV;
  private static int counterW;
  private static int counterX;
  private static int counterY;
  private static int counterZ;
  private static boolean fireHeld;
  private static boolean bonusEarned;
  static int flashTimer;
  static int gameSubStage;
  private static boolean flagJ;
  private static boolean brakeHeld;
  private static boolean cheatsEnabled;
  private static boolean bonusActive;
  private static int counterBa;
  private static int counterBb;
  private static int counterBc;
  private static int animationTick;
  private static int[] listM;
  private static int counterBe;
  private static byte keyRepeatDelay;
  private static byte bufferSize;
  private static byte[] inputBufferH;
  private static byte[] inputBufferI;
  private static byte[] inputBufferJ;
  private static int counterBf;
  private static int counterBg;
  private static int counterBh;
  private static int counterBi;
  private static int[][] commandFlags;
  private static byte[][] commandTable;
  private static int counterBj;
  private static int[] listN;
  private static int counterBk;
  private static int counterBl;
  private static int[] listO;
  private static int[] listP;
  private static int counterBm;
  private static int counterBn;
  private static int counterBo;
  private static int counterBp;
  private static int counterBq;
  private static int counterBr;
  private static boolean flagN;
  private static int counterBs;
  private static int counterBt;
  private static int counterBu;
  private static int counterBv;
  private static int counterBw;
  private static int counterBx;
  private static int counterBy;
  private static int[][] gridD;
  private static int[] listQ;
  private static int counterBz;
  private static int counterBA;
  private static int counterBB;
  private static int counterBC;
  private static int counterBD;
  private static int counterBE;
  private static int counterBF;
  private static int counterBG;
  private static int[] extraItems;
  private static int counterBH;
  private static int counterBI;
  private static String debugLog;
  private static int counterBJ;
  private static int counterBK;
  private static int counterBL;
  private static int counterBM;
  private static byte[] byteBufferK;
  private static int counterBN;
  private static byte[] byteBufferL;
  private static byte[] byteBufferM;
  private static byte[][] byteTableB;
  private static byte[] byteBufferN;
  static int counterV2;
  static int counterW2;
  static boolean bossMode;
  static boolean flagE10;
  static boolean flagF9;
  static int bgLeft;
  static int bgRight;
  static int bgTop;
  static int bgBottom;
  static int counterB2;
  private static int counterBO;
  private static byte[] byteBufferO;
  private static boolean flagO;
  private static boolean flagP;
  private static Image imageA;
  private static Graphics imageGraphics;
  private static short shortValueC;
  private static short shortValueD;
  private static short shortValueE;
  private static short shortValueF;
  private static short shortValueG;
  private static Image[] imageArray;
  private static int counterBP;
  private static int counterBQ;
  private static int bossTimerVal;
  private static int counterBS2;
  private static int counterBT;
  private static int counterBU;
  private static byte[] byteBufferP;
  private static byte[] byteBufferQ;
  private static boolean[] flagArray;
  private static int counterBV;
  private static byte[] byteBufferR;
  private static int counterBW;
  private static int counterBX;
  private static int counterBY;
  private static byte[] byteBufferS;
  static int counterC2;
  static byte byteValueA;
  private static byte byteValueL;
  static short shortValueB;
  private static short[] levelFlags;
  private static short[] shortArrayI;
  private static short[] ammoCounts;
  private static int[] intArrayS;
  private static int counterBZ;
  private static int[] listT;
  static boolean flagG9;
  static boolean flagH7;
  static int counterD2;
  static Sprite2[] entities;
  static int counterE2;
  static Sprite2[] bullets;
  static boolean flagI7;
  static int counterF2;
  private static int counterCa;
  private static Sprite2[] effects;
  static int counterG2;
  static Sprite2[] items;
  private static int counterCb;
  private static Sprite2[] pickups;
  static Sprite2[] platforms;
  static int counterH2;
  static int counterI2;
  static int counterJ2;
  static int counterK2;
  static int counterL2;
  static Sprite2[] doors;
  private static int counterCc;
  private static int counterCd;
  private static int counterCe;
  private static int counterCf;
  private static int animStep;
  private static short[] costs;
  static short[][][] frameBoxes2;
  private static int[][] frameOffsets;
  private static int counterCh;
  private static int counterCi;
  private static int counterCj;
  private static int counterCk;
  private static int counterCl;
  private static int counterCm;
  private static int counterCn;
  private static int counterCo;
  private static byte[] byteBufferT;
  private static int counterCp;
  private static short[] bestStageScores;
  static boolean flagJ6;
  static boolean falling;
  static int counterM2;
  static boolean facingLeft;
  static boolean altKeyHeld;
  static int counterN2;
  static boolean bossActive2;
  private static boolean bufferMode;
  static int bufferCount;
  static Sprite2[] bufferedEntities;
  private static PlayerEntity player;
  static Sprite2 spriteA;
  static int cameraX;
  static int counterQ2;
  static int flagR;
  private static int counterCq;
  private static int cameraMinX;
  private static int cameraMinY;
  static int boundsTop;
  static int boundsLeft;
  static int boundsRight;
  static int boundsBottom;
  static int ceilingY;
  private static boolean flagR2;
  private static boolean flagS2;
  private static boolean cleared;
  static int stage;
  private static int counterCt;
  private static int counterCu;
  private static boolean hasBonus;
  private static boolean allCleared;
  static boolean bigScreen;
  static int messageId;
  static int counterZ2;
  static int animPhase;
  static int bonusCount;
  private static int activeEnemyCount;
  static int cameraVelX;
  static int cameraVelY;
  static boolean flagP4;
  static boolean flagQ4;
  private static byte[] byteBufferU;
  private static boolean fresh;
  private static boolean flagX2;
  private static boolean flagY2;
  static int counterAe;
  static int counterAf;
  static boolean debugMode;
  private static Image radarImage;
  static int counterAg;
  static int counterAh;
  static boolean flagS4;
  private static int[][] gridF;
  private static int counterCw;
  private static int counterCx;
  private static int counterCy;
  private static int counterCz;
  private static int counterCA;
  private static int counterCB;
  private static int counterCC;
  private static int counterCD;
  private static int counterCE;
  private static int pageTotal;
  private static int counterCG;
  private static int counterCH;
  private static int counterCI;
  private static boolean flagZ2;
  static int activeSlots;
  private static short[] itemData;
  private static short[][] itemFrames;

  /**
   * Sets the base name and the group boundaries. It must run before readResource, and menuTick is
   * set to -1 so that the first read loads a header.
   */
  private static void init(String name, int[] offsets)
  {
    resourceName = name;
    counters = offsets;
    menuTick = -1;

  }

  /**
   * Drops the offset tables and the stream so their memory can be reclaimed; the next readResource
   * reopens whatever bundle it needs.
   */
  private static void releaseStream()
  {
    keyMap = null;
    keyIndex = null;
    try {
      // If no stream is open, close throws a NullPointerException, and the empty catch absorbs it
      // along with any IOException.
      resourceStream.close();
    } catch (Exception ex) {
    }
    resourceStream = null;
    System.gc();
    // Forces readResource to reload the header, because keyMap and keyIndex are now null.
    menuTick = -1;

  }

  // Reads one entry from the resource bundle holding the given index, reusing the open stream where possible.
  private static byte[] readResource(int index)
  {
    try
    {
      // Linear search for the group containing index. An index outside every group leaves found at
      // -1, and the later array accesses then throw; the outer catch turns that into a null
      // return.
      int found = -1;
      for (int idx = 0; idx < counters.length - 1; idx++)
      {
        if ((index >= counters[idx]) && (index < counters[(idx + 1)]))
        {
          found = idx;
          break;
        }

      }

      // The header is reloaded only when the group changes, so repeated reads from one bundle
      // reuse the offset tables and the open stream.
      if (menuTick != found)
      {
        menuTick = found;
        resourceCount = (counters[(found + 1)] - counters[found]);
        keyMap = new int[resourceCount];
        keyIndex = new int[resourceCount];
        // The group number is appended in decimal: base "x" and group 12 give "x12".
        bundleName = new StringBuffer().append(resourceName).append(menuTick).toString();
        // Any previous bundle's stream is closed before the new bundle is opened, so only one
        // bundle stream is open at a time.
        if (resourceStream != null)
        {
          resourceStream.close();
          resourceStream = null;
        }
        resourceStream = openResource(bundleName);
        // The header holds one 4-byte size per entry, so the first entry starts right after it,
        // and the stream sits there once the sizes have been read.
        frameCounter = (4 * resourceCount);
        keyMap[0] = frameCounter;
        int idx = 0;
        while (idx < resourceCount)
        {
          keyIndex[idx] = readStreamInt(resourceStream);
          idx++;
        }

        // Running sum of the sizes gives the offsets. With 4 entries of 10, 20, 30 and 40 bytes,
        // the header is 16 bytes and keyMap becomes 16, 26, 46 and 76.
        idx = 1;
        while (idx < resourceCount)
        {
          keyMap[idx] = (keyMap[(idx - 1)] + keyIndex[(idx - 1)]);
          idx++;
        }

      }

      // The slot is relative to the group. With boundaries {0, 3, 7}, index 4 falls in group 1 and
      // slot 4 - 3 = 1.
      int slot = index - counters[menuTick];
      // Forward targets are reached by skipping. Continuing the example, the stream is at 16 after
      // the header, so slot 1 at 26 needs a skip of 10. A target behind the current position
      // cannot be reached on a forward-only stream, so the bundle is reopened and the target
      // offset is skipped from its start. A target equal to the position needs no movement.
      if (keyMap[slot] > frameCounter)
        resourceStream.skip(keyMap[slot] - frameCounter);
      else if (keyMap[slot] < frameCounter) {
        resourceStream.close();
        resourceStream = openResource(bundleName);
        resourceStream.skip(keyMap[slot]);
      }

      byte[] data = new byte[keyIndex[slot]];
      resourceStream.read(data, 0, keyIndex[slot]);
      // After reading slot 1 (offset 26, length 20), the position is 46; a following read of slot
      // 2 needs no skip at all.
      frameCounter = (keyMap[slot] + keyIndex[slot]);

      return data;
    }
    catch (Exception e) {
    }
    // Any IOException or index error ends here, so callers receive null rather than an exception.
    return null;
  }

  /**
   * Returns the raw signed byte, so 0xFF reads as -1.
   */
  static byte readByte2(byte[] data, int offset)
  {
    return data[offset];
  }

  /**
   * Masks off the sign, so 0xFF reads as 255.
   */
  static short readUnsignedByte(byte[] data, int offset)
  {
    return (short)(data[offset] & 0xFF);
  }

  /**
   * Low byte first. The sum is cast to short, so bytes FF FF give -1 and 34 12 give 4660.
   */
  static short readShortLE(byte[] data, int offset)
  {
    return (short)((data[offset] & 0xFF) + ((data[(offset + 1)] & 0xFF) << 8));
  }

  /**
   * High byte first, the opposite order to the LE readers: bytes 12 34 give 4660. The result is
   * always in the range 0 to 65535.
   */
  private static int readUnsignedShortBE(byte[] data, int offset)
  {
    return ((data[(offset + 1)] & 0xFF) + ((data[offset] & 0xFF) << 8) & 65535);
  }

  /**
   * Same byte order as readShortLE but without the cast, so FF FF gives 65535 instead of -1.
   */
  static int readUnsignedShortLE(byte[] data, int offset)
  {
    return (data[offset] & 0xFF) + ((data[(offset + 1)] & 0xFF) << 8);
  }

  /**
   * Little-endian 32-bit value: bytes 01 00 00 00 give 1, and a top byte of 0x80 or more gives a
   * negative int.
   */
  static int readIntLE(byte[] data, int offset)
  {
    return data[offset] & 0xFF | (data[(offset + 1)] & 0xFF) << 8 | (data[(offset + 2)] & 0xFF) << 16 | (data[(offset + 3)] & 0xFF) << 24;
  }

  /**
   * Reads four bytes, low byte first, which is the format of the bundle header's size words.
   */
  private static int readStreamInt(InputStream stream)
  {
    try
    {
      return (stream.read() & 0xFF) + ((stream.read() & 0xFF) << 8) + ((stream.read() & 0xFF) << 16) + ((stream.read() & 0xFF) << 24);
    }
    catch (IOException e) {
    }
    // An IOException gives 0, which readResource then records as a zero-length entry.
    return 0;
  }

  /**
   * Each of these tables gets three outer slots, and their inner arrays are left null until filled
   * elsewhere.
   */
  private static void resetArrays()
  {
    loadText();
    mapData = new byte[3][5][];
    frameTiles = new short[3][1][];
    tileFlags = new byte[3][2][];
    pageMetrics = new int[3][6];
    animFrames = new short[3][];
    pageAnims = new FrameSet[3];
    // Resetting to -1 matches the field's initial value.
    cachedClipY = -1;
  }

  /**
   * Runs once when the class loads, so every table below exists before the first Game method runs.
   */
  static 
  {
    int[] keyCodeTable = { 32768, 32769, 32770, 32771, 32772, 32773, 32774, 32775, 32776, 32777, 8202, 8203, 8204, 8205, 8206, 8207, 8208, 8209, 8210, 8211, 8212, 8213, 8214, 8215, 8216, 8217, 8218, 8219 };

    durationTable = new int[] { 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 1, 2, 8, 5, 9, 3, 6, 9, 7, 6, 9, 9, 3, 4, 9, 8, 8, 6 };

    volumeHigh = 50;

    fuelReserve = 50;

    flagX = true;

    dirty2 = true;

    flagZ = false;

    suspended = false;

    busy = false;

    busy2 = false;

    currentId = -1;

    continuable = false;

    // MIME content types of the kind javax.microedition.media.Manager.createPlayer accepts.
    menuLabels = new String[] { "audio/midi", "audio/x-wav" };

    lastMusicId = -1;

    flagE = false;

    currentKeys = 0L;
    elapsedA = 0L;
    elapsedB = 0L;
    firedKeys = 0L;
    elapsedC = 0L;

    prevHeld = 0L;
    lastInputTime = 0L;

    counterF = 0;

    cheatEnabled = true;

    // The first twelve codes equal the Canvas constants KEY_NUM0 to KEY_NUM9, KEY_POUND and
    // KEY_STAR. The negative codes are device-specific, and the zero rows carry no code.
    actionTable = new int[][] { { 48 }, { 49 }, { 50 }, { 51 }, { 52 }, { 53 }, { 54 }, { 55 }, { 56 }, { 57 }, { 35 }, { 42 }, { -6 }, { -7 }, { -5 }, { -3 }, { -4 }, { -1 }, { -2 }, { -8 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 } };

    flagG = true;
    frameTime = 0L;
    dirtyFlags = 1;

    // The 46 values fall from 1000 at index 0 to 0 at index 45, so products taken from this table
    // are scaled by 1000 and need dividing back down.
    sineTable = new short[] { 1000, 999, 997, 994, 990, 984, 978, 970, 961, 951, 939, 927, 913, 898, 882, 866, 848, 829, 809, 788, 766, 743, 719, 694, 669, 642, 615, 587, 559, 529, 500, 469, 438, 406, 374, 342, 309, 275, 241, 207, 173, 139, 104, 69, 34, 0 };

    initialHp = new short[] { -4, 1 };

    limitsMax = new short[] { -4, 0 };

    hasBombs = false;

    flagC11 = false;

    fireHeld = false;

    bonusEarned = false;
    flashTimer = 0;
    brakeHeld = false;
    cheatsEnabled = false;

    bonusActive = false;

    keyRepeatDelay = 9;

    bufferSize = 14;
    counterBi = 0;

    // Each row's first value matches the first value of the row at the same position in
    // commandTable, and 95 pads most rows toward the end.
    commandFlags = new int[][] { { 0, 95, 95, 95, 95, 95, 95, 95, 95, 95, 95 }, { 4, 95, 34, 19, 9, 95, 95, 95, 95, 95 }, { 9, 95, 26, 4394, 27, 28, 29, 30, 19, 9, 95, 95 }, { 7, 95, 34, 35, 36, 201, 19, 11, 95, 95, 95 }, { 9, 95, 42, 43, 44, 28, 45, 46, 19, 11, 95, 95, 95 }, { 4, 46, 84, 9, 11, 95, 95, 95, 95, 95, 95 }, { 5, 38, 21, 22, 19, 9, 95, 95, 95, 95, 95 }, { 5, 39, 21, 22, 19, 9, 95, 95, 95, 95, 95 }, { 5, 40, 21, 22, 19, 9, 95, 95, 95, 95, 95 }, { 9, 95, 93, 94, 34, 35, 29, 31, 19, 9, 95, 95, 95 }, { 5, 41, 21, 22, 19, 9, 95, 95, 95, 95, 95 }, { 4, 44, 60, 9, 11, 95, 95, 95, 95, 95, 95 }, { 4, 45, 82, 9, 11, 95, 95, 95, 95, 95, 95 }, { 5, 95, 92, 91, 19, 11, 95, 95, 95, 95, 95, 95 }, { 4, 95, 95, 9, 11, 95, 95, 95, 95, 95, 95 }, { 5, 202, 21, 22, 19, 9, 95, 95, 95, 95, 95 }, { 4, 42, 47, 9, 11, 95, 95, 95, 95, 95, 95 }, { 4, 43, 48, 9, 11, 95, 95, 95, 95, 95, 95 }, { 5, 287, 21, 22, 19, 9, 95, 95, 95, 95, 95 }, { 4, 28, 49, 9, 11, 95, 95, 95, 95, 95, 95 } };

    // Has the same 20 rows as commandFlags; rows are of unequal length, so code reading them must
    // stay within each row's own bounds.
    commandTable = new byte[][] { { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 4, 0, 5, 1, 0, 0, 0, 0, 0, 0 }, { 9, 0, 15, 11, 21, 7, 8, 10, 1, 0, 0, 0, 0 }, { 7, 0, 5, 6, 12, 23, 1, 2, 0, 0, 0, 0, 0 }, { 9, 0, 25, 26, 18, 20, 19, 9, 1, 2, 0, 0, 0 }, { 4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0 }, { 5, 0, 3, 4, 1, 0, 0, 0, 0, 0, 0 }, { 5, 0, 3, 4, 1, 0, 0, 0, 0, 0, 0 }, { 5, 0, 3, 4, 1, 0, 0, 0, 0, 0, 0 }, { 9, 0, 16, 17, 5, 6, 8, 14, 1, 0, 0, 0, 0 }, { 5, 0, 3, 4, 1, 0, 0, 0, 0, 0, 0 }, { 4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0 }, { 4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0 }, { 5, 0, 15, 22, 1, 2, 0, 0, 0, 0, 0, 0 }, { 4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0 }, { 5, 0, 3, 4, 1, 0, 0, 0, 0, 0, 0 }, { 4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0 }, { 4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0 }, { 5, 0, 3, 4, 1, 0, 0, 0, 0, 0, 0 }, { 4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0 } };

    counterBD = 0;
    counterBG = 11;

    extraItems = new int[] { 49, 51, 53, 54, 95, 58, 95, 56, 57, 95, 59 };

    int[] colorTable = { 1194560, 1984076, 2970971, 3826280, 4155245, 3826280, 2970971, 1984076, 1194560, 470837, 74022, 72222 };

    debugLog = "";
    bossMode = false;
    flagE10 = false;
    flagF9 = false;

    imageArray = null;

    bossTimerVal = 76;
    counterBT = 1;
    counterBU = 1;

    counterBX = 0;
    counterBY = 0;

    levelFlags = new short[65];

    shortArrayI = new short[65];

    // The 54 values come in equal adjacent pairs, and -1 marks the pairs that hold no value.
    ammoCounts = new short[] { 0, 0, 11, 11, 21, 21, 22, 22, -1, -1, -1, -1, 14, 14, 15, 15, -1, -1, -1, -1, -1, -1, 16, 16, 18, 18, -1, -1, 0, 0, 2, 2, 25, 25, 27, 27, 28, 28, -1, -1, 35, 35, 45, 45, 23, 23, 24, 24, 13, 13, 46, 46, 12, 12 };

    // Only the first of the 27 entries is 0; every other entry starts at -1.
    intArrayS = new int[] { 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };

    entities = null;
    bullets = null;
    effects = null;
    items = null;
    pickups = null;
    platforms = null;
    doors = null;
    counterCc = 0;
    counterCd = 0;
    animStep = 0;
    counterCh = 0;
    counterCi = 0;
    counterCj = 0;
    counterCk = 0;
    counterCl = 0;
    counterCm = 0;
    counterCn = 0;
    counterCo = 0;

    String[] avionNames = { "avion_1", "avion_2", "avion_3", "avion_4", "avion_5", "avion_6", "avion_7" };

    flagJ6 = false;
    falling = false;
    facingLeft = false;
    altKeyHeld = false;

    player = null;
    spriteA = null;

    flagR2 = false;
    flagS2 = false;
    cleared = false;
    hasBonus = false;
    allCleared = false;

    radarImage = null;
    counterAg = 0;

    int[] sineSteps = { 0, 2588, 5000, 7071, 8660, 9659, 10000 };

    activeSlots = 0;
    // Sized to a fixed 144 shorts, while itemFrames has 16 rows that each start as null.
    itemData = new short[144];
    itemFrames = new short[16][];
  }
}
