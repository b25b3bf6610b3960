/*
 * Game is the game's Canvas and Runnable, and it keeps all of its state in static fields. Entries
 * are packed in numbered resource bundles: selectBundle stores the base name and the group
 * boundaries. readResource then finds the group that holds an index, opens that bundle, reads its
 * header of entry sizes and moves forward through one open stream to the wanted entry, reopening
 * the bundle only when it has to go backwards. The byte-array helpers decode signed and unsigned
 * little- and big-endian values. The static initializer fills the lookup tables and sets default
 * flags before any instance exists.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class Game extends Canvas implements Runnable
{
  private static int[] fontGroups = { 0, 3, 7 };
	/**
	 * Ascending group boundaries ending at 65, the size of the sprites array, passed with "s" for
	 * the header pass.
     * Index table that loadSpriteMaps and loadPlayerSprites pass to selectBundle together with the
     * "s" group name.
     * Its last value, 65, is the same count that the reset loops in loadLevelObjects cover for
     * neededSprites and frameSetTargets.
     */
  private static int[] groupStarts = { 0, 6, 15, 19, 22, 40, 43, 56, 65 };
	/**
	 * Ascending indices ending at 65, passed with "i" for the frame-set pass.
     * Index table passed to selectBundle with the "i" group name, used whenever frame-set data is
     * read (loadSpriteFrames, loadPlayerSprites).
     */
  private static int[] spriteImageGroups = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 12, 14, 15, 18, 19, 23, 27, 31, 35, 41, 45, 46, 50, 51, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 65 };
    /**
     * Passed to selectBundle before the reads in loadAircraftData; its second value equals that
     * method's group count of 7.
     */
  private static int[] planeGroups = { 0, 7 };
  private static int[] stepTableE = { 0, 1, 2, 3, 4 };
	/**
	 * Boundaries passed to selectBundle with the "l" group name when reading level data.
	 */
  private static int[] levelGroups = { 0, 6, 12, 15, 21, 27, 30 };
  /**
   * Base bundle name from selectBundle; readResource appends the group number to it, so base "x"
   * and group 1 give bundle "x1".
   */
  private static String resourceName;
  /**
   * Name of the bundle now open, kept so readResource can reopen it when it must seek backwards.
   */
  private static String bundleName;
  /**
   * Ascending group boundaries from selectBundle; group g holds the indexes from groupBounds[g] up
   * to but not including groupBounds[g + 1].
   */
  private static int[] groupBounds;
  /**
   * Number of the group whose bundle is open, or -1 when none is, which makes the next
   * readResource load a header.
   */
  private static int openGroup;
  /**
   * Number of entries in the open group, which is also the number of 4-byte size words in its
   * header.
   */
  private static int resourceCount;
  /**
   * Start offset of each entry in the open bundle, measured from the start of the file, so the
   * header's length is included.
   */
  private static int[] entryOffsets;
  /**
   * Byte length of each entry in the open group, read from the bundle header.
   */
  private static int[] entrySizes;
  /**
   * Stream over the open bundle; it only moves forward, so its position is tracked in
   * streamPosition.
   */
  private static DataInputStream resourceStream;
  /**
   * Current read position in resourceStream, used to choose between skipping forward and
   * reopening.
   */
  private static int streamPosition;
  private static boolean finished;
  private static boolean isRunning;
  private static String pendingUrl;
  private static String infoUrl;
 /**
  * Character for each glyph index, with one extra sentinel entry at the end that also serves as a
  * break point in wrapLayout.
     * Glyph alphabet: a character's position in this array is its glyph code, used by both
     * encodeText and getPageText.
     */
  private static char[] glyphChars;
  private static byte dirX;
  private static byte dirY;
  private static int glyphWidth;
  /**
   * Step between text lines in drawTextPanel, and the height used to centre titles inside the
   * frame-36 title bar.
   */
  private static int fontHeight;
  private static int maxCapitalHeight;
  private static int loopIndex;
  private static int maxLetterHeight;
  private static int maxLetterRise;
  private static int glyphCount;
  private static int extraGlyphCount;
  private static byte[] glyphWidths;
  private static byte[] glyphRises;
  private static byte[] glyphImageX;
  private static byte[] glyphImageY;
  private static byte[] dataBufferD;
 /**
  * Per glyph: -1 when it is drawn directly, otherwise the index of its first part in
  * partGlyphs, partOffsetX and partOffsetY.
  */
  private static short[] glyphFirstPart;
  private static short[] partGlyphs;
  private static byte[] partOffsetX;
  private static byte[] partOffsetY;
  private static FrameSet fontImage;
  private static int pageDelay;
  private static int ascent;
 /**
  * Index of the font page whose arrays are in the shared fields, or -1 before any page is loaded.
  */
  private static int currentFontPage = -1;
  private static byte[][][] pageGlyphBytes;
  private static short[][][] pagePartGlyphs;
  private static byte[][][] pageImageOffsets;
  private static int[][] pageMetrics;
  private static short[][] pageFirstParts;
  private static FrameSet[] pageFontImages;
    /**
     * Per-slot marked strings whose 0xFFFF entries reference labelFragments; resolvedTexts holds
     * the same slots once those references are resolved.
     */
  private static short[][] markedTexts;
 /**
  * Per cache slot, the marked string with its fragments spliced in, built on demand by getPage;
  * cacheIds gives each slot's string id and cacheCount the slots in use.
  */
  private static short[][] resolvedTexts;
  private static short[] cacheIds;
  private static short[][] labelFragments;
  private static int cacheCount = 0;
    /**
     * Pack strings without fragment markers, by id; getPage returns these directly and builds
     * from markedTexts only when an entry is null.
     */
  private static short[][] plainTexts;
  private static byte packId;
 /**
  * Element 0 is the loaded pack id or -1 when none, element 1 its first string id, element 2 its
  * string count.
  */
  private static short[] loadedPackInfo = new short[3];
 /**
  * Five wrapped layouts from wrapLayout; element 0 of each holds the string id it was built for.
     * drawGameplay reuses a slot only while its header words 1 to 3 still match the width 240,
     * advanceBias and currentFontPage; getWrappedLayout does the same with the width it is given.
     */
  private static short[][] wrappedLayouts = new short[5][];
 /**
  * Next wrappedLayouts slot to evict when all five are full; it cycles 0 to 4.
  */
  private static byte nextEvictSlot;
  /**
   * Encoded pack names indexed by pack id, filled only for packs whose resource exists; menu 0
   * draws them on its rows whose id is 95, looked up through getAvailablePackId(row - 2).
  */
  private static short[][] packNames;
 /**
  * Positions in the pack index list of the packs that exist, in list order.
  */
  private static int[] availablePackRows;
  /**
   * Number of text packs whose resource exists. Menu 0 is built with one slot row per pack the
   * first time it is entered while empty, and a bonus replay cycles selectedLanguage through
   * 0..availablePackCount-1.
   */
  private static int availablePackCount;
  private static int[] packListIds;
  private static boolean canSuspend;
  private static boolean volumeLow = false;
	/**
	 * Nonzero while the saving message is shown; run moves 1 to 2 and only reads the exit and
	 * dismiss keys at 2, and tick is skipped until it returns to 0.
	 */
  private static byte saveErrorState = 0;
    /**
     * Priority of each sound, indexed by the low nine bits of a track id; playTrack compares the
     * playing and the requested entries.
     */
  private static int[] trackPriorities;
    /**
     * Volume levels read from the settings resource: midiVolume is applied to tracks of format
     * group 0, wavVolume to group 1.
     */
  private static byte midiVolume;
  private static byte wavVolume;
  private static boolean musicEnabled;
  private static boolean soundEnabled;
  /**
   * Item 35 shows text 85 when this is true and text 86 when it is false.
   */
  private static boolean vibrationOn;
    /**
     * Set while the player is released; while it is set playTrack only queues music and
     * selectTrack refuses with -1.
     */
  private static boolean suspended;
    /**
     * Raised while keyPressed reopens the player on resume; waitWhileBusy spins on it so
     * selectTrack and releasePlayer never interleave with that work.
     */
  private static boolean busy;
  private static boolean selectingTrack;
  private static int currentTrackId;
  private static Player musicPlayer;
  private static InputStream musicStream;
  private static int trackFormat;
  private static boolean continuable;
    /**
     * Remaining loop count kept for reopening a track on resume; a negative value means endless
     * looping.
     */
  private static int resumeLoopCount;
  private static String[] trackContentTypes;
    /**
     * Music track requested while suspended, replayed with the loop count in queuedMusicLoops on resume;
     * -1 means none pending.
     */
  private static int queuedMusicId;
  private static int queuedMusicLoops;
  private static boolean releaseOnShutdown;
    /**
     * Bitmask of actions whose keys are held, one bit per actionTable row.
     */
  private static long currentKeys;
  private static long pendingPresses;
  private static long tappedKeys;
  private static int actionCount;
  private static long[] keyTimestamps;
  private static long doubleTappedKeys;
  private static long releasedKeys;
  private static long repeatKeys;
  private static long lastRepeatTime;
  private static int inputLockFrames;
    /**
     * Last eight digits typed through action keys 0 to 9, kept below codeModulus (10^8) and
     * compared against two fixed codes.
     */
  private static int codeAccum;
  private static int codeModulus;
  private static boolean cheatEnabled;
    /**
     * One row per action; each row lists the key codes mapped to that action, and row i sets bit
     * 1L << i in every key mask.
     */
  private static final int[][] actionTable;
  private static int cheatState;
  private static Game instance;
  private static Display display;
  private static boolean limitFrameRate;
  private static long frameStart;
  private static long lastFrameStart;
    /**
     * Bit flags; while bit value 2 is set keyPressed only responds to the resume action, and 4 is
     * set by the constructor.
	 * Shared by run, paint and pause: 1 keeps the loop running, 2 means paused, 4 allows
	 * pause and auto-pause, and 8 makes run wait after each frame until bit 2 is set.
	 */
  private static int runFlags;
    /**
     * Shared generator; subtype 28 draws two values from it and masks off the sign bit, so % 2
     * gives 0 or 1, which then picks +1 or -1.
     */
  public static Random random;
	/**
	 * When positive, run pauses after a frame gap longer than this many milliseconds; when zero or
	 * negative, hideNotify pauses instead.
	 */
  public static short autoPauseMillis;
  private static final short[] sineTable;
  private static acecombat midlet;
  private static short[] whiteTextCode;
  private static short[] yellowTextCode;
    /**
     * Drawing sheets indexed by slot: drawHangar uses 53 for carousel cells (cell 8 is the locked
     * overlay), 54 for the backdrop and 55 for the panel, arrows, frames and bars.
	 * 65 slots, created once in runInitPhase step 5; slot i is always filled from readResource(i),
	 * so a slot number is also its resource number.
     * Slots are filled lazily by loadSpriteMaps and loadPlayerSprites. loadSpriteFrames, resetGame
     * and applyCameraMode dereference specific slots (36, 51, hero sprites), so those must already
     * be loaded.
     * Indexed by sprite set; loadLevelObjects wraps fixed entries (19, 31, 34, 40, 44 and others)
     * in new Sprite views and reads frame heights from entries 14 and 25, so these entries must be
     * loaded before objects are spawned.
     * Indexed by sprite id. It needs at least 65 entries, because unloadAssets walks ids 0 to 64
     * and updateGame reads ids 16 and 45.
     */
  public static TileMap[] sprites;
  private static Sprite introSprite;
  private static Sprite cachedObjectB;
  private static Sprite splashSprite;
	/**
	 * Its value modulo 12 swaps flag-3 tiles with the next tile image, and modulo 16 blinks the
	 * ready prompt on the loading screen.
	 */
  public static int loopPassCount;
	/**
	 * Current state that tick switches on; only applyPendingState assigns it.
	 */
  public static int screenId;
  private static int counterK;
  private static int totalAirKills;
  private static int totalVehicleKills;
  private static int totalTurretKills;
  private static int totalLargeTargetKills;
  private static int totalGunKills;
  private static int totalMissileKills;
  private static int totalBombKills;
  private static int totalBeamKills;
  public static int stageAirKills;
  public static int stageMarkedAirKills;
  public static int stageVehicleKills;
  public static int stageTurretKills;
  public static int stageLargeTargetKills;
  public static int stageGunKills;
  public static int stageMissileKills;
  public static int stageBombKills;
  public static int stageBeamKills;
  private static int lastSelectedShip;
  private static int lastCheckpoints;
  public static boolean flankersCalled;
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
    /**
     * airTargetCount through largeTargetCount only grow, and only when loadLevelObjects runs with
     * countTargets; each enemy subtype adds to one of them, and groups of types 55 and 56 add
     * groupSize - 1 more to airTargetCount.
     */
  private static int airTargetCount;
  private static int markedAirTargetCount;
  private static int vehicleTargetCount;
  private static int turretTargetCount;
  private static int largeTargetCount;
  private static boolean primaryObjectiveMet;
  private static boolean secondaryObjectiveMet;
  static int flashTimer;
  static int gameSubStage;
  private static boolean justResumed;
  private static boolean brakeHeld;
  private static boolean cheatsEnabled;
  /**
   * When set, closing the transition moves selectedLanguage to the next pack, loads that pack and
   * replays the same screen instead of calling setState(90).
   */
  private static boolean bonusActive;
  private static int counterBa;
  private static int counterBb;
  private static int counterBc;
	/**
	 * Shared by the splash states: state 20 counts it down in steps of 10, while states 30 and 40
	 * add elapsed time to it and treat 0 as not yet started.
	 */
  private static int splashTimer;
  private static int[] listM;
  private static int counterBe;
  private static byte stageCellCount;
  private static byte unlockSlotCount;
    /**
     * One unlock flag per slot, unlockSlotCount slots long. checkUnlocks only ever sets entries, the
     * progress reset in runAction reallocates the array, and drawRecords shows one cell per slot.
     */
  private static byte[] unlockFlags;
    /**
     * Filled by markNewUnlocks with 1 only for slots whose threshold is met while the matching
     * unlockFlags slot is still 0.
     */
  private static byte[] newUnlockFlags;
    /**
     * Seven per-stage flags. Unlock slot 8 needs allCleared and all seven entries nonzero.
     */
  private static byte[] stageClearFlags;
  private static int selectedSection;
  private static int selectedLevel;
  private static int selectedItem;
    /**
     * Medal total; a plane whose requiredMedals entry is above it gets overlay cell 8 and cannot be
     * bought or launched.
     */
  private static int totalMedals;
  /**
   * commandTable runs parallel to this array. Menu 0 also stores its end index L in
   * commandTable[0][0] as a byte.
   */
  private static int[][] menuItems;
  private static byte[][] commandTable;
  private static int counterBj;
  private static int[] listN;
  private static int counterBk;
  private static int menuCursor;
  private static int[] listO;
  private static int[] listP;
  private static int counterBm;
  private static int counterBn;
  private static int counterBo;
  private static int displayedItemCount;
  private static int counterBq;
  private static int counterBr;
  private static boolean flagN;
  private static int counterBs;
  private static int counterBt;
  private static int counterBu;
	/**
	 * Number of entries found by countPageLines in layoutScrollText.
	 */
  private static int lineCount;
	/**
	 * How many whole lines fit in the height given to layoutScrollText.
	 */
  private static int linesPerPage;
  private static int visibleLineCount;
    /**
     * Set back to 0 when the 8192 key leaves this screen.
     */
  private static int scrollPos;
  private static int[][] gridD;
  private static int[] listQ;
  private static int counterBz;
  private static int textHeight;
  private static int rowHeight;
  private static int counterBC;
  /**
   * Crosshair animation step from 0 to 10. It is reset to 0 whenever the stage changes.
   */
  private static int crosshairStep;
  private static int counterBE;
  private static int counterBF;
  private static int extraItemCount;
  /**
   * The first extraItemCount entries are laid out as text when menu 19 is entered.
   */
  private static int[] extraItems;
  private static int counterBH;
  private static int counterBI;
	/**
	 * Each init step appends a space and its step number here.
	 */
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
  private static Image[] tileImages;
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
    /**
     * One entry per sprite set, 65 in all; -1 means unused and 1 means the level needs the set. A
     * set index of 65 or above read from the level would throw.
     * An entry of 1 marks a sprite slot that unloadAssets frees; at least 65 entries are required.
     */
  private static short[] neededSprites;
    /**
     * Maps a slot index to the sprite set placed in it, with -1 for empty slots; entries for fixed
     * sets are mapped to themselves, for example slot 17 to set 17.
     */
  private static short[] frameSetTargets;
    /**
     * Read as pairs: entry 2*typeIndex gives a sprite set and entry 2*typeIndex+1 gives the slot
     * that set goes into. On launch, entries 0 and 1 (the player's sprite set and slot) are set
     * from PlayerEntity.aircraftSheets and aircraftSheetSlots for the selected plane, or to 4 and 4 when stage is 9.
     */
  private static short[] typeSetSlots;
    /**
     * Indexed by type index; its value is copied into each enemy's params[12].
     */
  private static int[] typeLabelIds;
    /**
     * Counts records of types 101, 108, 109 and 116; it is reset at the start of every pass, so
     * both passes count the same records and the spawning pass fills progressMarkers from 0.
   * progressMarkers holds world Y values in the same fixed point as boundsBottom; only the first
   * markerCount entries are drawn as ticks on the progress bar.
   */
  private static int markerCount;
  private static int[] listT;
  static boolean flagG9;
  static boolean flagH7;
  static int counterD2;
    /**
     * Master list, capacity 255, kept sorted by layer and then posY by addEntity's binary
     * insertion. Entries [0, entityCount) are live, and the slot at entityCount is nulled on
     * removal.
     */
  static Sprite2[] entities;
  static int counterE2;
  static Sprite2[] enemyUnits;
  static boolean flagI7;
  static int counterF2;
  private static int counterCa;
  private static Sprite2[] effects;
  static int counterG2;
  static Sprite2[] jammerSparks;
  private static int counterCb;
  private static Sprite2[] enemyDecoys;
  static Sprite2[] platforms;
  static int counterH2;
  static int counterI2;
  static int counterJ2;
  static int counterK2;
  static int counterL2;
  static Sprite2[] missiles;
  private static int counterCd;
  private static int counterCe;
  private static int counterCf;
    /**
     * Row focus, 0 for buy/launch and 1 for upgrade. It can become 1 only for an owned entry below
     * level 3, and goes back to 0 at level 3 or when a slide ends on an unowned entry.
     */
  private static int hangarRow;
    /**
     * Minimum totalMedals needed to buy or launch each entry.
     * requiredMedals, aircraftStats and planePrices are filled together by loadAircraftData for 7
     * groups, and the last two hold 3 parts per group.
     */
  private static short[] requiredMedals;
  static short[][][] frameBoxes2;
    /**
     * Prices per entry: index 0 buys level 1 and index k upgrades from level k to k+1, so each row
     * needs at least three values.
     */
  private static int[][] planePrices;
    /**
     * Bounds for the four stat bars; a bar is one third of cell 8's width at its min and full
     * width at its max.
     * Extremes over all 21 plane/level entries: SpeedTotal tracks stats 0+1+2, HealthStat stat 3,
     * FireRate stat 4 and AltFireRate stat 5.
     */
  private static int minSpeedTotal;
  private static int minHealthStat;
  private static int minFireRate;
  private static int minAltFireRate;
  private static int maxSpeedTotal;
  private static int maxHealthStat;
  private static int maxFireRate;
  private static int maxAltFireRate;
	/**
	 * One 2-bit value per entry, saved two bytes wide; entries 0 and 1 start at 1 after a reset.
     * Per-entry level: 0 or less means not owned, 1..3 owned, and 3 is the upgrade cap.
	 * Allocated as 7 bytes in init step 3, before loadProgress runs in step 6.
	 */
  private static byte[] upgradeLevels;
    /**
     * Spent on buying and upgrading; every deduction is preceded by a check that credits covers
     * the price.
     */
  private static int credits;
	/**
	 * Ten ratings, each kept to 2 bits (0 to 3) when saved; totalMedals is their sum after loading.
     * drawRecords reads entries 1..stageCellCount as marker counts, one per grid cell. The
     * progress reset clears entries 0 to 9.
   * Per-stage count of how many copies of text 113 are drawn in the stage-select title bar.
	 * Allocated in init step 3.
     * Best score per stage, 1 to 3 once a stage is finished; the first ten entries are summed into
     * totalMedals.
     */
  private static short[] bestStageScores;
  static boolean flagJ6;
  static boolean flyingOut;
  static int counterM2;
  static boolean bossIntro;
  static boolean beamThemeStarted;
  static int counterN2;
  static boolean advanceStopped;
	/**
	 * Cleared only while updateTileWindow runs during setup and set again right after it, and
	 * raised by updateEntities for its whole pass.
     * While true, addEntity only appends to bufferedEntities and skips sorting and all side-list
     * bookkeeping.
     */
  private static boolean bufferMode;
  static int bufferCount;
    /**
     * bufferCount entries of this array are passed to addEntity at the end of updateEntities and
     * then cleared.
     */
  static Sprite2[] bufferedEntities;
  private static PlayerEntity player;
  static Sprite2 lockReticle;
	/**
	 * Fixed-point with 10 fractional bits, so 5120 is pixel 5.
     * Camera position, set from the player's position in the same fixed-point scale the objects
     * use (tile units shifted left by 10).
	 * World positions are fixed-point with 10 fractional bits; callers shift right by 10 to get
	 * screen pixels.
	 */
  static int cameraX;
  static int counterQ2;
  static int flagR;
  private static int counterCq;
    /**
     * Largest camera x and y; setCamera and moveCamera clamp the camera to at most these values.
     */
  private static int cameraMaxX;
  private static int cameraMaxY;
  static int boundRight;
  static int boundLeft;
    /**
     * Right edge in fixed point; centred objects are put at boundsRight / 2, and type 56 enemies
     * are pushed to 0 or to boundsRight.
     */
  static int boundsRight;
  static int boundsBottom;
    /**
     * Sets how far above the player lockReticle starts: a quarter of this value, rounded down to a
     * multiple of 1024.
     */
  static int viewHeight;
	/**
	 * Guards slot 53 in runResultsLoadPhase; both passes test it, so a frame set is only read for a
	 * slot that was just loaded.
	 */
  private static boolean medalUnlocked;
  private static boolean endingPending;
  private static boolean endingSeen;
    /**
     * When 9, the carousel, buying and upgrading are replaced by one fixed entry built from
     * aircraftStats[6][2].
     */
  static int stage;
  /**
   * Currently highlighted stage, kept between 0 and lastUnlockedStage by wrapping in
   * handleStageSelectInput.
     * Value 4 gives the player direction -1 and keeps a type 0 record from flagging its set; value
     * 9 gives direction 4.
     */
  private static int highlightedStage;
	/**
	 * Highest stage the player may pick; it starts at 1 and is raised when stage passes it in
	 * state 104 or in checkMissionObjectives.
   * The key tested first in handleStageSelectInput raises it to 9 when cheatsEnabled is set.
   */
  private static int lastUnlockedStage;
  private static boolean firstStageCleared;
  private static boolean allCleared;
  static boolean hudMessageMode;
  static int messageId;
  static int counterZ2;
  static int animPhase;
  static int bonusCount;
  static int activeEnemyCount;
    /**
     * Shake offsets that moveCamera adds to the camera, then halves and flips in sign on each
     * call.
     */
  static int cameraVelX;
  static int cameraVelY;
  static boolean flagP4;
  static boolean flagQ4;
    /**
     * Level data: bytes 0-5 are skipped, byte 6 holds the object count, and records follow from
     * offset 7; multi-byte values are read little-endian by the helper methods.
     */
  private static byte[] levelObjectData;
  private static boolean fresh;
    /**
     * Set in the flag pass when a subtype 29 enemy appears; useBaseFrame is set the same way for
     * subtype 12.
     */
  private static boolean useAltFrames;
  private static boolean useBaseFrame;
  static int counterAe;
  static int counterAf;
  static boolean debugMode;
  private static Image radarImage;
  static int counterAg;
  static int counterAh;
  static boolean flagS4;
  private static int[][] gridF;
  /**
   * 0 means opening, 1 means waiting for taps to turn pages, and 2 means closing; transitionStep
   * counts from 0 up to 7 while opening and back down to 0 while closing.
   */
  private static int transitionPhase;
  private static int transitionStep;
  private static int transitionTextId;
  private static int windowPicture;
  private static int windowTextX;
  private static int windowTextY;
  private static int textWidth;
  private static int windowTextHeight;
  private static int transitionFlags;
  private static int pageTotal;
  private static int windowLinesPerPage;
  private static int windowPage;
  /**
   * Counts down after a tap, so one tap turns only one page; 0 means no tap is pending.
   */
  private static int keyDelay;
  /**
   * Cleared by updateTransition on idle waiting ticks, so a screen that has not changed can skip
   * its redraw.
   */
  private static boolean needsRepaint;
  /**
   * Number of floating texts in use, from 0 to 16. Text i uses popupData[i*9 .. i*9+8] and
   * popupTexts[i].
   */
  static int popupCount;
    /**
     * Nine shorts per floating text, for popupCount texts: [0] font page, [1] font frame, [2] and
     * [3] world x and y in pixels, [4] and [5] step, [6] life, [7] delay, which must be zero or
     * less for it to be drawn. The loop at the end of updateGame reads and advances them.
     */
  private static short[] popupData;
  /**
   * Encoded text, one per floating text, in the same order as popupData. addPopup stores the
   * caller's array reference here.
   */
  private static short[][] popupTexts;
  /**
   * Flight state that PlayerEntity and Unit keep here and that no other code sets: the two-player
   * controls (buttons holds the weapon bits 1 guns, 2 missiles, 8 special), the bomb reticle
   * alternation, the intro countdown, the upgrade levels with the copies saveState takes at a
   * checkpoint, and the unit blink, hint and kill counters.
   */
  static boolean multiplayer;
  static int buttons;
  static boolean sharedControl;
  static boolean savedFlankersActive;
  static boolean flankersAttack;
  static boolean bombAlt;
  static boolean nextBombAlt;
  static boolean introActive;
  static int introTimer;
  static boolean introDone;
  static int gunLevel;
  static int missileLevel;
  static int bombLevel;
  static int armorLevel;
  static int engineLevel;
  static int shieldLevel;
  static int radarLevel;
  static int cargoLevel;
  static int savedGunLevel;
  static int savedMissileLevel;
  static int savedBombLevel;
  static int savedArmorLevel;
  static int savedEngineLevel;
  static int savedShieldLevel;
  static int savedRadarLevel;
  static int savedCargoLevel;
  static int pauseTimer;
  static boolean cameraSet;
  static int currentPalette;
  static int bulletFrame;
  static boolean alertRaised;
  static int exitDelay;
  static int hintTimer;
  static int blinkPhase;
  static int blinkTick;
  static int lives;
  static boolean cheatMode;
  static int score;

  /**
   * Sets the base name and the group boundaries. It must run before readResource, and openGroup is
   * set to -1 so that the first read loads a header.
   */
  private static void selectBundle(String name, int[] offsets)
  {
    resourceName = name;
    groupBounds = offsets;
    openGroup = -1;

  }

  /**
   * Drops the offset tables and the stream so their memory can be reclaimed; the next readResource
   * reopens whatever bundle it needs.
   */
  private static void releaseStream()
  {
    entryOffsets = null;
    entrySizes = null;
    try {
      // If no stream is open, close throws a NullPointerException, and the empty catch absorbs it
      // along with any IOException.
      resourceStream.close();
    } catch (Exception ex) {
    }
    resourceStream = null;
    System.gc();
    // Forces readResource to reload the header, because entryOffsets and entrySizes are now null.
    openGroup = -1;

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
      for (int idx = 0; idx < groupBounds.length - 1; idx++)
      {
        if ((index >= groupBounds[idx]) && (index < groupBounds[(idx + 1)]))
        {
          found = idx;
          break;
        }

      }

      // The header is reloaded only when the group changes, so repeated reads from one bundle
      // reuse the offset tables and the open stream.
      if (openGroup != found)
      {
        openGroup = found;
        resourceCount = (groupBounds[(found + 1)] - groupBounds[found]);
        entryOffsets = new int[resourceCount];
        entrySizes = new int[resourceCount];
        // The group number is appended in decimal: base "x" and group 12 give "x12".
        bundleName = new StringBuffer().append(resourceName).append(openGroup).toString();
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
        streamPosition = (4 * resourceCount);
        entryOffsets[0] = streamPosition;
        int idx = 0;
        while (idx < resourceCount)
        {
          entrySizes[idx] = readStreamInt(resourceStream);
          idx++;
        }

        // Running sum of the sizes gives the offsets. With 4 entries of 10, 20, 30 and 40 bytes,
        // the header is 16 bytes and entryOffsets becomes 16, 26, 46 and 76.
        idx = 1;
        while (idx < resourceCount)
        {
          entryOffsets[idx] = (entryOffsets[(idx - 1)] + entrySizes[(idx - 1)]);
          idx++;
        }

      }

      // The slot is relative to the group. With boundaries {0, 3, 7}, index 4 falls in group 1 and
      // slot 4 - 3 = 1.
      int slot = index - groupBounds[openGroup];
      // Forward targets are reached by skipping. Continuing the example, the stream is at 16 after
      // the header, so slot 1 at 26 needs a skip of 10. A target behind the current position
      // cannot be reached on a forward-only stream, so the bundle is reopened and the target
      // offset is skipped from its start. A target equal to the position needs no movement.
      if (entryOffsets[slot] > streamPosition)
        skipFully(resourceStream, entryOffsets[slot] - streamPosition);
      else if (entryOffsets[slot] < streamPosition) {
        resourceStream.close();
        resourceStream = openResource(bundleName);
        skipFully(resourceStream, entryOffsets[slot]);
      }

      byte[] data = new byte[entrySizes[slot]];
      resourceStream.readFully(data, 0, entrySizes[slot]);
      // After reading slot 1 (offset 26, length 20), the position is 46; a following read of slot
      // 2 needs no skip at all.
      streamPosition = (entryOffsets[slot] + entrySizes[slot]);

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
  static byte readByte(byte[] data, int offset)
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
  private static int readUnsignedShort(byte[] data, int offset)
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
  private static void initFontTables()
  {
    loadCharset();
    pageGlyphBytes = new byte[3][5][];
    pagePartGlyphs = new short[3][1][];
    pageImageOffsets = new byte[3][2][];
    pageMetrics = new int[3][6];
    pageFirstParts = new short[3][];
    pageFontImages = new FrameSet[3];
    // Resetting to -1 matches the field's initial value.
    currentFontPage = -1;
  }

  /**
   * Runs once when the class loads, so every table below exists before the first Game method runs.
   */
  static 
  {
    int[] keyCodeTable = { 32768, 32769, 32770, 32771, 32772, 32773, 32774, 32775, 32776, 32777, 8202, 8203, 8204, 8205, 8206, 8207, 8208, 8209, 8210, 8211, 8212, 8213, 8214, 8215, 8216, 8217, 8218, 8219 };

    trackPriorities = new int[] { 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 1, 2, 8, 5, 9, 3, 6, 9, 7, 6, 9, 9, 3, 4, 9, 8, 8, 6 };

    midiVolume = 50;

    wavVolume = 50;

    musicEnabled = true;

    soundEnabled = true;

    vibrationOn = false;

    suspended = false;

    busy = false;

    selectingTrack = false;

    currentTrackId = -1;

    continuable = false;

    // MIME content types of the kind javax.microedition.media.Manager.createPlayer accepts.
    trackContentTypes = new String[] { "audio/midi", "audio/x-wav" };

    queuedMusicId = -1;

    releaseOnShutdown = false;

    currentKeys = 0L;
    pendingPresses = 0L;
    tappedKeys = 0L;
    doubleTappedKeys = 0L;
    releasedKeys = 0L;

    repeatKeys = 0L;
    lastRepeatTime = 0L;

    inputLockFrames = 0;

    cheatEnabled = true;

    // The first twelve codes equal the Canvas constants KEY_NUM0 to KEY_NUM9, KEY_POUND and
    // KEY_STAR. The negative codes are device-specific, and the zero rows carry no code.
    actionTable = new int[][] { { 48 }, { 49 }, { 50 }, { 51 }, { 52 }, { 53 }, { 54 }, { 55 }, { 56 }, { 57 }, { 35 }, { 42 }, { -6 }, { -7 }, { -5 }, { -3 }, { -4 }, { -1 }, { -2 }, { -8 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 } };

    limitFrameRate = true;
    lastFrameStart = 0L;
    runFlags = 1;

    // The 46 values fall from 1000 at index 0 to 0 at index 45, so products taken from this table
    // are scaled by 1000 and need dividing back down.
    sineTable = new short[] { 1000, 999, 997, 994, 990, 984, 978, 970, 961, 951, 939, 927, 913, 898, 882, 866, 848, 829, 809, 788, 766, 743, 719, 694, 669, 642, 615, 587, 559, 529, 500, 469, 438, 406, 374, 342, 309, 275, 241, 207, 173, 139, 104, 69, 34, 0 };

    whiteTextCode = new short[] { -4, 1 };

    yellowTextCode = new short[] { -4, 0 };

    flankersCalled = false;

    flagC11 = false;

    primaryObjectiveMet = false;

    secondaryObjectiveMet = false;
    flashTimer = 0;
    brakeHeld = false;
    cheatsEnabled = false;

    bonusActive = false;

    stageCellCount = 9;

    unlockSlotCount = 14;
    totalMedals = 0;

    // Each row's first value matches the first value of the row at the same position in
    // commandTable, and 95 pads most rows toward the end.
    menuItems = new int[][] { { 0, 95, 95, 95, 95, 95, 95, 95, 95, 95, 95 }, { 4, 95, 34, 19, 9, 95, 95, 95, 95, 95 }, { 9, 95, 26, 4394, 27, 28, 29, 30, 19, 9, 95, 95 }, { 7, 95, 34, 35, 36, 201, 19, 11, 95, 95, 95 }, { 9, 95, 42, 43, 44, 28, 45, 46, 19, 11, 95, 95, 95 }, { 4, 46, 84, 9, 11, 95, 95, 95, 95, 95, 95 }, { 5, 38, 21, 22, 19, 9, 95, 95, 95, 95, 95 }, { 5, 39, 21, 22, 19, 9, 95, 95, 95, 95, 95 }, { 5, 40, 21, 22, 19, 9, 95, 95, 95, 95, 95 }, { 9, 95, 93, 94, 34, 35, 29, 31, 19, 9, 95, 95, 95 }, { 5, 41, 21, 22, 19, 9, 95, 95, 95, 95, 95 }, { 4, 44, 60, 9, 11, 95, 95, 95, 95, 95, 95 }, { 4, 45, 82, 9, 11, 95, 95, 95, 95, 95, 95 }, { 5, 95, 92, 91, 19, 11, 95, 95, 95, 95, 95, 95 }, { 4, 95, 95, 9, 11, 95, 95, 95, 95, 95, 95 }, { 5, 202, 21, 22, 19, 9, 95, 95, 95, 95, 95 }, { 4, 42, 47, 9, 11, 95, 95, 95, 95, 95, 95 }, { 4, 43, 48, 9, 11, 95, 95, 95, 95, 95, 95 }, { 5, 287, 21, 22, 19, 9, 95, 95, 95, 95, 95 }, { 4, 28, 49, 9, 11, 95, 95, 95, 95, 95, 95 } };

    // Has the same 20 rows as menuItems; rows are of unequal length, so code reading them must
    // stay within each row's own bounds.
    commandTable = new byte[][] { { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 4, 0, 5, 1, 0, 0, 0, 0, 0, 0 }, { 9, 0, 15, 11, 21, 7, 8, 10, 1, 0, 0, 0, 0 }, { 7, 0, 5, 6, 12, 23, 1, 2, 0, 0, 0, 0, 0 }, { 9, 0, 25, 26, 18, 20, 19, 9, 1, 2, 0, 0, 0 }, { 4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0 }, { 5, 0, 3, 4, 1, 0, 0, 0, 0, 0, 0 }, { 5, 0, 3, 4, 1, 0, 0, 0, 0, 0, 0 }, { 5, 0, 3, 4, 1, 0, 0, 0, 0, 0, 0 }, { 9, 0, 16, 17, 5, 6, 8, 14, 1, 0, 0, 0, 0 }, { 5, 0, 3, 4, 1, 0, 0, 0, 0, 0, 0 }, { 4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0 }, { 4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0 }, { 5, 0, 15, 22, 1, 2, 0, 0, 0, 0, 0, 0 }, { 4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0 }, { 5, 0, 3, 4, 1, 0, 0, 0, 0, 0, 0 }, { 4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0 }, { 4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0 }, { 5, 0, 3, 4, 1, 0, 0, 0, 0, 0, 0 }, { 4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0 } };

    crosshairStep = 0;
    extraItemCount = 11;

    extraItems = new int[] { 49, 51, 53, 54, 95, 58, 95, 56, 57, 95, 59 };

    int[] colorTable = { 1194560, 1984076, 2970971, 3826280, 4155245, 3826280, 2970971, 1984076, 1194560, 470837, 74022, 72222 };

    debugLog = "";
    bossMode = false;
    flagE10 = false;
    flagF9 = false;

    tileImages = null;

    bossTimerVal = 76;
    counterBT = 1;
    counterBU = 1;

    counterBX = 0;
    counterBY = 0;

    neededSprites = new short[65];

    frameSetTargets = new short[65];

    // The 54 values come in equal adjacent pairs, and -1 marks the pairs that hold no value.
    typeSetSlots = new short[] { 0, 0, 11, 11, 21, 21, 22, 22, -1, -1, -1, -1, 14, 14, 15, 15, -1, -1, -1, -1, -1, -1, 16, 16, 18, 18, -1, -1, 0, 0, 2, 2, 25, 25, 27, 27, 28, 28, -1, -1, 35, 35, 45, 45, 23, 23, 24, 24, 13, 13, 46, 46, 12, 12 };

    // Only the first of the 27 entries is 0; every other entry starts at -1.
    typeLabelIds = new int[] { 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };

    entities = null;
    enemyUnits = null;
    effects = null;
    jammerSparks = null;
    enemyDecoys = null;
    platforms = null;
    missiles = null;
    selectedAircraft = 0;
    counterCd = 0;
    hangarRow = 0;
    minSpeedTotal = 0;
    minHealthStat = 0;
    minFireRate = 0;
    minAltFireRate = 0;
    maxSpeedTotal = 0;
    maxHealthStat = 0;
    maxFireRate = 0;
    maxAltFireRate = 0;

    String[] avionNames = { "avion_1", "avion_2", "avion_3", "avion_4", "avion_5", "avion_6", "avion_7" };

    flagJ6 = false;
    flyingOut = false;
    bossIntro = false;
    beamThemeStarted = false;

    player = null;
    lockReticle = null;

    medalUnlocked = false;
    endingPending = false;
    endingSeen = false;
    firstStageCleared = false;
    allCleared = false;

    radarImage = null;
    counterAg = 0;

    int[] sineSteps = { 0, 2588, 5000, 7071, 8660, 9659, 10000 };

    popupCount = 0;
    // Sized to a fixed 144 shorts, while popupTexts has 16 rows that each start as null.
    popupData = new short[144];
    popupTexts = new short[16][];
  }

/*
 * Draws text with a bitmap font and manages the string packs it displays on a canvas. Font pages
 * are read from resources into per-glyph metric arrays and an image strip held by a FrameSet, and
 * selectFont copies a page's arrays into the shared static fields that every draw and measure call
 * reads, so a page must be loaded and selected first. Text is a short array of glyph indexes where
 * 65534 ends a line, 65535 is skipped and 65532 is followed by an image-frame number. loadPack
 * fills plainTexts, or the marked-string cache, from a pack resource; wrapLayout computes line
 * breaks, cached per id in five wrappedLayouts slots with round-robin eviction, and drawWrappedLines
 * draws those lines inside a box.
 */

 /**
  * Largest rise above the baseline among uppercase letters of the page most recently loaded.
  */
 private static int maxCapitalRise;

 private static byte spaceWidth;

 private static byte defaultSpacing;

 private static int[] thresholds;

 private static int[] indexTable;

 private static int footerSize;

 private static byte[] glyphHeights;

 private static int advanceBias;

 /**
  * Loads font page page once, from resource 1+2*page for metrics and the next resource for the
  * image, so page 2 reads resources 5 and 6. It needs loadCharset to have run, since every array is
  * sized by glyphChars, and leaves the new page selected.
  */
 private static void loadFont(int page) {
  if (pageFontImages[page] != null)
   return;
  selectBundle("fn", fontGroups);
  int resource;
  byte[] data = readResource(resource = 1 + (page << 1));
  int offset = 3;
  byte height = data[0];
  byte baseline = data[1];
  spaceWidth = data[2];
  extraGlyphCount = 0;
  boolean hasExtraGlyphs = false;
  // a "FAC" header is followed by the real header and a count of composite glyphs
  if (height == 70 && baseline == 65 && spaceWidth == 67) {
   hasExtraGlyphs = true;
   height = data[3];
   baseline = data[4];
   spaceWidth = data[5];
   offset = 6;
  }
  defaultSpacing = data[offset];
  offset++;
  ascent = baseline;
  fontHeight = height;
  glyphCount = readUnsignedShort(data, offset);
  offset += 2;
  if (hasExtraGlyphs) {
   // With the extended header, offset 9 is where the running offset already points: six header
   // bytes, spacing at byte 6, glyph count at bytes 7 and 8.
   extraGlyphCount = readUnsignedShort(data, 9);
   offset += 2;
  }
  footerSize = readUnsignedShort(data, offset);
  offset += 2;
  // Each composite glyph takes two consecutive part entries, so the nth composite owns parts 2n
  // and 2n+1.
  short part = 0;
  int count = glyphChars.length;
  glyphWidths = new byte[count];
  glyphHeights = new byte[count];
  glyphImageX = new byte[count];
  glyphImageY = new byte[count];
  glyphRises = new byte[count];
  glyphFirstPart = new short[count];
  advanceBias = defaultSpacing;
  if (extraGlyphCount > 0) {
   partGlyphs = new short[extraGlyphCount << 1];
   partOffsetX = new byte[extraGlyphCount << 1];
   partOffsetY = new byte[extraGlyphCount << 1];
  }
  pageGlyphBytes[page] = new byte[5][];
  pagePartGlyphs[page] = new short[1][];
  pageMetrics[page] = new int[6];
  pageImageOffsets[page] = new byte[2][];
  // A plain glyph record is a 2-byte index, then width, height, image x, image y and rise above
  // baseline, in the order drawGlyph reads them.
  for (int n = 0; n < glyphCount; n++) {
   int code = readUnsignedShort(data, offset);
   offset += 2;
   glyphWidths[code] = data[offset++];
   glyphHeights[code] = data[offset++];
   glyphImageX[code] = data[offset++];
   glyphImageY[code] = data[offset++];
   glyphRises[code] = data[offset++];
   glyphFirstPart[code] = -1;
  }
  // The sentinel index is forced plain so drawGlyph never follows a part chain from it.
  glyphFirstPart[glyphChars.length - 1] = -1;
  // composite glyphs are drawn from two parts each
  for (int n = 0; n < extraGlyphCount; n++) {
   int code = readUnsignedShort(data, offset);
   offset += 2;
   // A composite record stores width, height and rise, then two parts of sub-glyph index, x byte
   // and y byte; it has no image position of its own.
   glyphWidths[code] = data[offset++];
   glyphHeights[code] = data[offset++];
   glyphRises[code] = data[offset++];
   glyphFirstPart[code] = part;
   for (int p = 0; p < 2; p++) {
    int subGlyph = readUnsignedShort(data, offset);
    offset += 2;
    partGlyphs[part] = (short)subGlyph;
    partOffsetX[part] = data[offset++];
    partOffsetY[part] = data[offset++];
    part = (short)(part + 1);
   }
  }
  // Glyphs 0 and 1 always advance by spaceWidth regardless of what the record held.
  glyphWidths[0] = spaceWidth;
  glyphFirstPart[0] = -1;
  glyphWidths[1] = spaceWidth;
  glyphFirstPart[1] = -1;
  byte[] imageBytes = readResource(resource + 1);
  fontImage = new FrameSet();
  fontImage.load(imageBytes, 0, false);
  fontImage.setFrame(0);
  pageGlyphBytes[page][0] = glyphHeights;
  pageGlyphBytes[page][1] = glyphWidths;
  pageGlyphBytes[page][2] = glyphRises;
  pageGlyphBytes[page][3] = partOffsetX;
  pageGlyphBytes[page][4] = partOffsetY;
  pagePartGlyphs[page][0] = partGlyphs;
  pageImageOffsets[page][0] = glyphImageX;
  pageImageOffsets[page][1] = glyphImageY;
  pageFirstParts[page] = glyphFirstPart;
  pageMetrics[page][0] = spaceWidth;
  pageMetrics[page][1] = defaultSpacing;
  pageMetrics[page][2] = fontHeight;
  pageMetrics[page][3] = ascent;
  pageMetrics[page][4] = extraGlyphCount;
  pageMetrics[page][5] = footerSize;
  pageFontImages[page] = fontImage;
  // The page just loaded is now the one whose arrays fill the shared fields, so selectFont can
  // skip copying it.
  currentFontPage = page;
  int length = glyphChars.length;
  maxCapitalHeight = 0;
  maxCapitalRise = 0;
  maxLetterHeight = 0;
  maxLetterRise = 0;
  // These maxima cover only letters a to z and A to Z.
  for (int k = 0; k < length; k++) {
   char c = glyphChars[k];
   if ((c >= 'a' && c <= 'z') || isUpperCaseLetter(c)) {
    if (glyphHeights[k] > maxLetterHeight)
     maxLetterHeight = glyphHeights[k];
    if (glyphRises[k] > maxLetterRise)
     maxLetterRise = glyphRises[k];
    if (isUpperCaseLetter(glyphChars[k])) {
     if (glyphHeights[k] > maxCapitalHeight)
      maxCapitalHeight = glyphHeights[k];
     if (glyphRises[k] > maxCapitalRise)
      maxCapitalRise = glyphRises[k];
    }
   }
  }
  releaseStream();
  System.gc();
 }

 /**
  * Swaps in a loaded page's arrays and metrics; the page must already be loaded or the lookups
  * fail. advanceBias is reset on every call, even when the page is already selected.
  */
 private static void selectFont(int page) {
  int spacing = pageMetrics[page][1];
  if (currentFontPage != page) {
   glyphHeights = pageGlyphBytes[page][0];
   glyphWidths = pageGlyphBytes[page][1];
   glyphRises = pageGlyphBytes[page][2];
   partOffsetX = pageGlyphBytes[page][3];
   partOffsetY = pageGlyphBytes[page][4];
   partGlyphs = pagePartGlyphs[page][0];
   glyphImageX = pageImageOffsets[page][0];
   glyphImageY = pageImageOffsets[page][1];
   glyphFirstPart = pageFirstParts[page];
   spaceWidth = (byte)pageMetrics[page][0];
   defaultSpacing = (byte)pageMetrics[page][1];
   fontHeight = pageMetrics[page][2];
   ascent = pageMetrics[page][3];
   extraGlyphCount = pageMetrics[page][4];
   footerSize = pageMetrics[page][5];
   fontImage = pageFontImages[page];
  }
  currentFontPage = page;
  advanceBias = spacing;
 }

 /**
  * Reads resource 0 once: a 2-byte count, then that many 2-byte character codes. A count of 95
  * gives 96 entries, with the sentinel at index 95.
  */
 private static void loadCharset() {
  if (glyphChars != null)
   return;
  selectBundle("fn", fontGroups);
  byte[] data = readResource(0);
  int offset = 0;
  int count = readUnsignedShort(data, 0);
  glyphChars = new char[count + 1];
  offset += 2;
  glyphChars[count] = '\u00b6';
  for (int i = 0; i < count; i++) {
   glyphChars[i] = (char)readUnsignedShort(data, offset);
   offset += 2;
  }
  releaseStream();
 }

 private static void drawText(Graphics graphics, String text, int x, int y, int anchor) {
  short[] sequence = encodeText(text);
  drawSequence(graphics, sequence, x, y, 0, sequence.length - 1, anchor);
 }

 /**
  * Anchor bits follow the MIDP Graphics constants: BASELINE, BOTTOM or VCENTER move y up, HCENTER
  * or RIGHT move x left by part or all of the measured width. For a BASELINE anchor at y 50 with
  * ascent 10, the top is 40 and glyphs sit on baseline 50.
  */
 private static void drawSequence(Graphics graphics, short[] sequence, int x, int y, int from, int to, int anchor) {
  if (from >= sequence.length)
   return;
  if (to >= sequence.length)
   return;
  if ((anchor & 0x40) != 0) {
   y -= ascent;
  } else if ((anchor & 0x20) != 0) {
   y -= fontHeight;
  } else if ((anchor & 0x2) != 0) {
   y -= fontHeight >> 1;
  }
  if ((anchor & 0x1) != 0) {
   x -= measureRange(sequence, from, to) >> 1;
  } else if ((anchor & 0x8) != 0) {
   x -= measureRange(sequence, from, to);
  }
  int baseline = y + ascent;
  // The caller's clip is saved because drawGlyph narrows the clip to each glyph cell; it is
  // restored after the loop.
  int clipX = graphics.getClipX();
  int clipY = graphics.getClipY();
  int clipWidth = graphics.getClipWidth();
  int clipHeight = graphics.getClipHeight();
  for (; from <= to; from++) {
   int code;
   if ((code = sequence[from] & 0xFFFF) == 65535)
    continue;
   if (code == 65534) {
    x += spaceWidth;
   } else {
    // 65532 is followed by the image frame to draw with
    if (code == 65532) {
     ++from;
     short frame = sequence[from];
     fontImage.setFrame(frame);
     continue;
    }
    drawGlyph(graphics, code, x, baseline);
    // Codes 65532 and 65534 are handled above, so this always adds the glyph width plus
    // advanceBias.
    x += ((code & 0xFFFF) == 65532) ? 0 : (((code & 0xFFFF) == 65534) ? spaceWidth : (glyphWidths[code & 0xFFFF] + advanceBias));
   }
  }
  graphics.setClip(clipX, clipY, clipWidth, clipHeight);
 }

 /**
  * Draws one glyph at pen position x and baseline y. A composite draws its first part by
  * recursion, then loops on its second part. When the second part's x byte is negative, the first
  * part shifts right by its size and the second stays at x; otherwise the first shifts by its own
  * x byte and the second moves by the second's. For bytes 3 and 5, the parts land at x+3 and x+5;
  * for 3 and -4, at x+4 and x.
  */
 private static void drawGlyph(Graphics graphics, int glyph, int x, int y) {
  while (glyphFirstPart[glyph] != -1) {
   int part = glyphFirstPart[glyph];
   int offsetX;
   byte advance;
   if (partOffsetX[part + 1] < 0) {
    offsetX = -partOffsetX[part + 1];
    advance = 0;
   } else {
    offsetX = partOffsetX[part];
    advance = partOffsetX[part + 1];
   }
   drawGlyph(graphics, partGlyphs[part], x + offsetX, y + partOffsetY[part]);
   part++;
   glyph = partGlyphs[part];
   y += partOffsetY[part];
   x += advance;
  }
  int top = y - glyphRises[glyph];
  byte width = glyphWidths[glyph];
  byte height = glyphHeights[glyph];
  int imageX = glyphImageX[glyph] & 0xFF;
  int imageY = glyphImageY[glyph] & 0xFF;
  // Cells entirely off a 240 by 320 area, or with zero size, are not drawn.
  if (x > 240 || top > 320 || x + width < 0 || top + height < 0 || width == 0 || height == 0)
   return;
  graphics.setClip(x, top, width, height);
  // Clipping to the cell and offsetting by the image position makes only this glyph's region of
  // the strip appear; anchor 20 is TOP|LEFT.
  graphics.drawImage((fontImage.frames[fontImage.currentFrame]), x - imageX, top - imageY, 20);
 }

 private static int measureSequence(short[] sequence) {
  return measureRange(sequence, 0, sequence.length - 1);
 }

 /**
  * Returns the widest line in the range, where 65534 ends a line. The gap after the last glyph is
  * removed: widths 5 and 6 with spacing 1 give 6+7-1 = 12. A null sequence yields -advanceBias.
  */
 private static int measureRange(short[] sequence, int from, int to) {
  int widest = 0;
  int width = 0;
  if (sequence != null)
   for (; from <= to; from++) {
    int code;
    if ((code = sequence[from] & 0xFFFF) == 65535)
     continue;
    if (code == 65534) {
     if (width > widest)
      widest = width;
     width = 0;
    } else if (code == 65532) {
     ++from;
    } else {
     width += ((sequence[from] & 0xFFFF) == 65532) ? 0 : (((sequence[from] & 0xFFFF) == 65534) ? spaceWidth : (glyphWidths[sequence[from] & 0xFFFF] + advanceBias));
    }
   }
  if (width > widest)
   widest = width;
  return widest - advanceBias;
 }

 private static void setFontFrame(int frame) {
  fontImage.setFrame(frame);
 }

 private static boolean isUpperCaseLetter(char c) {
  if (c >= 'A' && c <= 'Z')
   return true;
  return false;
 }

 /**
  * Linear search of the marked-string ids; -1 when absent.
  */
 private static int indexOfMarkedPage(int id) {
  for (int i = 0; i < cacheCount; i++) {
   if (cacheIds[i] == id)
    return i;
  }
  return -1;
 }

 /**
  * Reads a short count, then big-endian shorts. Any read failure is swallowed: a failed count
  * gives null, a later failure leaves the remaining values zero.
  */
 private static short[] readShortArray(DataInputStream stream) {
  short[] values = null;
  try {
   short count;
   values = new short[count = stream.readShort()];
   for (int i = 0; i < count; i++)
    values[i] = (short)(((stream.readByte() & 0xFF) << 8) + (short)(stream.readByte() & 0xFF));
  } catch (Exception exception) {}
  return values;
 }

 private static String readUtfString(DataInputStream stream) {
  String str = null;
  try {
   str = stream.readUTF();
  } catch (Exception exception) {}
  return str;
 }

 /**
  * Reuses the cached layout only while width, spacing and selected page still match those stored
  * in elements 1 to 3; otherwise it rebuilds into the same slot.
  */
 private static short[] getWrappedLayout(int id, int width) {
  int slot = findCacheSlot(id, true);
  if (wrappedLayouts[slot] == null || wrappedLayouts[slot][1] != width || wrappedLayouts[slot][2] != advanceBias || wrappedLayouts[slot][3] != currentFontPage) {
   wrappedLayouts[slot] = wrapLayout(getPage(id), width);
   wrappedLayouts[slot][0] = (short)id;
  }
  return wrappedLayouts[slot];
 }

 // layout: id, width, spacing, page, then per line its last index and its width
 private static short[] wrapLayout(short[] sequence, int width) {
  // Sized for a break at every element, which bounds the line count.
  int[] layout = new int[4 + 2 * sequence.length];
  layout[0] = -1;
  layout[1] = width;
  layout[2] = advanceBias;
  layout[3] = currentFontPage;
  int pos = 4;
  int lineStart = 0;
  int lineWidth = 0;
  int breakAt = 0;
  int breakWidth = 0;
  for (short s = 0; s < sequence.length; s = (short)(s + 1)) {
   if ((sequence[s] & 0xFFFF) == 65534) {
    layout[pos++] = s;
    layout[pos++] = lineWidth;
    lineStart = s + 1;
    lineWidth = 0;
    breakAt = s;
    breakWidth = 0;
   } else if ((sequence[s] & 0xFFFF) == 65532) {
    ++s;
   } else {
    // Glyph 0 and the sentinel index are the places a line may break.
    if (sequence[s] == 0 || sequence[s] == glyphChars.length - 1) {
     breakAt = s;
     breakWidth = lineWidth;
    }
    lineWidth += ((sequence[s] & 0xFFFF) == 65532) ? 0 : (((sequence[s] & 0xFFFF) == 65534) ? spaceWidth : glyphWidths[sequence[s] & 0xFFFF] + advanceBias);
    // lineWidth still includes the gap after its last glyph, hence the allowance. With width 40,
    // spacing 1 and glyphs 9 wide, four glyphs give 40, within 41, and a fifth gives 50, so the
    // line breaks.
    if (lineWidth > width + advanceBias) {
     // With no break point on this line, whether none was seen or the last one ended the previous
     // line, the line is cut just before the overflowing glyph.
     if (breakAt == 0 || (pos > 4 && breakAt == layout[pos - 2])) {
      breakAt = s - 1;
      breakWidth = measureRange(sequence, lineStart, s - 1);
     }
     layout[pos++] = breakAt;
     layout[pos++] = breakWidth;
     lineStart = breakAt + 1;
     // The carried-over glyphs start the next line, so its width is measured again.
     lineWidth = measureRange(sequence, lineStart, s);
    }
   }
  }
  // Records the final line when the text does not end exactly at a break.
  if (sequence.length > 0 && lineStart != sequence.length) {
   layout[pos++] = sequence.length - 1;
   layout[pos++] = lineWidth;
  }
  // Values are cut down to short, so indexes and widths must fit in 16 bits.
  short[] result = new short[pos];
  for (int i = 0; i < pos; i++)
   result[i] = (short)layout[i];
  return result;
 }

 /**
  * Returns the slot holding id, scanning all five so a match wins over an earlier empty slot.
  * Otherwise, when allocating, it returns the first empty slot or evicts nextEvictSlot; it returns
  * -1 when not allocating and not found.
  */
 private static int findCacheSlot(int id, boolean allocate) {
  int free = -1;
  for (int i = 0; i < 5; i++) {
   if (wrappedLayouts[i] == null) {
    if (allocate && free < 0)
     free = i;
   } else if (wrappedLayouts[i][0] == id) {
    return i;
   }
  }
  if (free >= 0)
   return free;
  if (allocate) {
   byte slot = nextEvictSlot;
   evictCacheSlot(nextEvictSlot);
   return slot;
  }
  return -1;
 }

 private static void evictCacheSlot(int slot) {
  if (slot >= 0 && slot < 5 && wrappedLayouts[slot] != null) {
   // The pointer moves only when its own slot is evicted, so full-cache evictions go round-robin.
   if (nextEvictSlot == slot)
    nextEvictSlot = (byte)((nextEvictSlot + 1) % 5);
   wrappedLayouts[slot] = null;
  }
 }

 /**
  * Sets up 338 string ids, 67 marked-string slots and 16 bank lines; the loop over i runs once.
  */
 private static void initCaches() {
  loadCharset();
  plainTexts = new short[338][];
  for (int i = 0; i <= 0; i++)
   loadedPackInfo[0] = -1;
  resolvedTexts = new short[67][];
  markedTexts = new short[67][];
  cacheIds = new short[67];
  cacheCount = 0;
  for (int i = 0; i < 67; i++)
   cacheIds[i] = -1;
  labelFragments = new short[16][];
 }

 /**
  * Reads resource "I" twice. The first pass reads a count byte, a highest-id byte, then per entry
  * a pack id and a UTF name, keeping names only for packs whose resource exists. The second pass
  * records the list positions of those packs. Any exception stops it silently, leaving the arrays
  * partly filled.
  */
 private static void loadPackIndex() {
  try {
   DataInputStream stream;
   byte count = (stream = openResource("I")).readByte();
   packNames = new short[stream.readByte() + 1][];
   packListIds = new int[count];
   int available = 0;
   for (int i = 0; i < count; i++) {
    packListIds[i] = stream.readByte();
    if (hasPack(packListIds[i])) {
     packNames[packListIds[i]] = encodeText(readUtfString(stream));
     available++;
    } else {
     readUtfString(stream);
    }
   }
   stream.close();
   availablePackCount = available;
   availablePackRows = new int[available];
   DataInputStream secondStream;
   byte secondCount = (secondStream = openResource("I")).readByte();
   secondStream.readByte();
   int index = 0;
   for (int i = 0; i < secondCount; i++) {
    packListIds[i] = secondStream.readByte();
    readUtfString(secondStream);
    if (hasPack(packListIds[i])) {
     availablePackRows[index] = i;
     index++;
    }
   }
   secondStream.close();
  } catch (Exception exception) {}
 }

 /**
  * Selects a pack and empties the marked-string cache. The new pack is loaded only if a pack was
  * loaded before; then every wrapped layout and stored bank line is dropped.
  */
 private static void setPackId(int id) {
  packId = (byte)id;
  cacheCount = 0;
  for (int i = 0; i < 67; i++)
   cacheIds[i] = -1;
  for (int i = 0; i <= 0; i++) {
   if (loadedPackInfo[0] != -1)
    loadPack();
  }
  for (int i = 0; i < 5; i++)
   wrappedLayouts[i] = null;
  if (resolvedTexts != null)
   for (int i = 0; i < 67; i++)
    resolvedTexts[i] = null;
  if (labelFragments != null)
   for (int i = 0; i < 16; i++)
    labelFragments[i] = null;
 }

 /**
  * Opening the resource is the only test; a null stream or any exception counts as absent.
  */
 private static boolean hasPack(int id) {
  boolean found = false;
  try {
   DataInputStream stream;
   if ((stream = openResource("PACK" + id)) != null) {
    found = true;
    stream.close();
   }
  } catch (Exception exception) {
   found = false;
  }
  return found;
 }

 /**
  * Layout: an unsigned short giving a header length to skip, then the first id and count, then
  * count short arrays. Strings containing 65535 move into the marked cache, replacing any slot
  * with the same id, and leave plainTexts. loadedPackInfo[0] is set only after the whole read
  * succeeds.
  */
 private static void loadPack() {
  if (loadedPackInfo[0] == packId)
   return;
  try {
   DataInputStream stream;
   (stream = openResource("PACK" + packId)).skip(0L);
   skipFully(stream, stream.readUnsignedShort());
   short count = 0;
   short first = 0;
   try {
    first = stream.readShort();
    // If these reads fail, count stays 0 and no strings are read.
    count = stream.readShort();
   } catch (Exception exception) {}
   loadedPackInfo[1] = first;
   loadedPackInfo[2] = count;
   for (int i = 0; i < count; i++) {
    int id = first + i;
    plainTexts[id] = readShortArray(stream);
    boolean marked = false;
    for (int k = 0; k < plainTexts[id].length; k++) {
     if ((plainTexts[id][k] & 0xFFFF) == 65535) {
      marked = true;
      break;
     }
    }
    if (marked) {
     int slot = -1;
     for (int k = 0; k < cacheCount; k++) {
      if (cacheIds[k] == id)
       slot = k;
     }
     if (slot == -1) {
      markedTexts[cacheCount] = plainTexts[id];
      cacheIds[cacheCount++] = (short)id;
     } else {
      markedTexts[slot] = plainTexts[id];
      cacheIds[slot] = (short)id;
     }
     plainTexts[id] = null;
    }
   }
   stream.close();
   System.gc();
   loadedPackInfo[0] = packId;
   if (!canSuspend)
    canSuspend = true;
  } catch (Exception exception) {}
 }

 /**
  * Clears plainTexts for the loaded pack's id range and evicts any wrapped layout of those ids,
  * then records that no pack is loaded.
  */
 private static void unloadPack() {
  for (int n = 0; n <= 0; n++) {
   if (loadedPackInfo[0] != -1) {
    int id = loadedPackInfo[1];
    short count = loadedPackInfo[2];
    for (int k = 0; k < count; k++) {
     plainTexts[id] = null;
     int slot;
     if ((slot = indexOfMarkedPage(id)) >= 0)
      resolvedTexts[slot] = null;
     evictCacheSlot(findCacheSlot(id, false));
     id++;
    }
    loadedPackInfo[0] = -1;
   }
  }
 }

 private static void drawString(Graphics graphics, short[] sequence, int x, int y, int anchor) {
  drawAlignedSequence(graphics, sequence, sequence.length - 1, x, y, anchor);
 }

 private static void drawPageText(Graphics graphics, int id, int x, int y, int anchor) {
  short[] sequence = getPage(id);
  drawAlignedSequence(graphics, sequence, sequence.length - 1, x, y, anchor);
 }

 /**
  * Horizontal alignment is resolved here over the whole range, and those bits are replaced by TOP
  * (0x10) so drawSequence does not measure again; the vertical bits pass through.
  */
 private static void drawAlignedSequence(Graphics graphics, short[] sequence, int to, int x, int y, int anchor) {
  if ((anchor & 0x1) != 0) {
   x -= measureRange(sequence, 0, to) >> 1;
   anchor &= 0xFFFFFFFE;
  } else if ((anchor & 0x8) != 0) {
   x -= measureRange(sequence, 0, to);
   anchor &= 0xFFFFFFF7;
  }
  drawSequence(graphics, sequence, x, y, 0, to, anchor | 0x10);
 }

 private static boolean drawWrappedPage(Graphics graphics, int id, int x, int y, int width, int height, int firstLine, int anchor) {
  short[] sequence = getPage(id);
  short[] layout = getWrappedLayout(id, width);
  return drawWrappedLines(graphics, sequence, layout, x, y, width, height, firstLine, anchor);
 }

 /**
  * Unlike drawWrappedPage, this builds a fresh layout on every call and always starts at the first
  * line.
  */
 private static boolean drawWrappedSequence(Graphics graphics, short[] sequence, int x, int y, int width, int height, int anchor) {
  short[] layout = wrapLayout(sequence, width);
  return drawWrappedLines(graphics, sequence, layout, x, y, width, height, 0, anchor);
 }

 // returns false when the text did not fit into the given height
 private static boolean drawWrappedLines(Graphics graphics, short[] sequence, short[] layout, int x, int y, int width, int height, int firstLine, int anchor) {
  // With height 50 and line height 12, three lines leave spare (50-36)/2 = 7 for VCENTER. With
  // five lines the text is taller, so y moves by 50%12/2 = 1.
  int lines = (layout.length - 4) / 2;
  if (firstLine >= lines)
   return true;
  int lineX = x;
  int lineHeight = fontHeight;
  if ((anchor & 0x2) != 0) {
   int spare;
   if ((spare = (height - lines * lineHeight) / 2) > 0) {
    y += spare;
   } else {
    y += height % lineHeight / 2;
   }
  }
  if ((anchor & 0x20) != 0) {
   int spare;
   if ((spare = height - lines * lineHeight) > 0) {
    y += spare;
   } else if ((firstLine = lines - height / lineHeight) < 0) {
    firstLine = 0;
   }
  }
  boolean centered = false;
  boolean rightAligned = false;
  if ((anchor & 0x1) != 0) {
   lineX = x + (width >> 1);
   centered = true;
  } else if ((anchor & 0x8) != 0) {
   lineX = x + width;
   rightAligned = true;
  }
  // bottom is the last y at which a whole line still fits in the box.
  int bottom = height + (y - lineHeight);
  int start = 0;
  if (firstLine != 0)
   start = layout[2 * (firstLine - 1) + 4] + 1;
  if (firstLine > 0) {
   // apply the frame switches of the skipped lines
   int skipped = layout[2 * (firstLine - 1) + 4] + 1;
   for (int l = 0; l < skipped; l++) {
    int code;
    if ((code = sequence[l] & 0xFFFF) == 65535) {
     continue;
    }
    if (code == 65534)
     continue;
    if (code == 65532) {
     ++l;
     short frame = sequence[l];
     fontImage.setFrame(frame);
    }
   }
  }
  for (int l = firstLine; l < lines; l++) {
   int shift = 0;
   int entry = 4 + 2 * l;
   if (centered)
    shift = layout[entry + 1] / 2;
   if (rightAligned)
    shift = layout[entry + 1];
   // Alignment is done through shift, so each line is drawn with TOP|LEFT (20).
   drawSequence(graphics, sequence, lineX - shift, y, start, layout[entry], 20);
   // Returns false only when lines remain that will not fit; after the last line it returns true.
   if ((y += lineHeight) > bottom && l < lines - 1)
    return false;
   start = layout[entry] + 1;
  }
  return true;
 }

/*
 * Holds the game canvas's shared static machinery: text pages kept as arrays of glyph codes and
 * built from shared fragments, conversion between strings and those codes, a single-record save
 * slot in RMS, one MMAPI Player for music and sounds with priority and suspend/resume handling,
 * and key input folded into per-action bitmasks. Canvas key events update the held and tapped
 * masks. A resume key reopens the player and replays any music track queued while suspended.
 * Nearly all state is static, so every method works on the one instance set up by the constructor,
 * which also reads volume and timing settings from a bundled resource.
 */

    private static int[] keyIndexTable;

    private static boolean flagT;
    private static boolean flagU;

    private static String titleText;
    private static String messageText;

    private static byte optionValue;

    private static Sprite currentSprite;
    private static byte[][][] imageData;
    private static int[][] introState;
    /**
     * Not read by any method here.
     */
    private static short[][] layoutTables;

    private static boolean flagV;

    private static boolean storageDisabled = false;

    /**
     * Resolves page pageIndex: plainTexts wins if present; otherwise the marked string from the
     * cache slot is expanded once and stored in resolvedTexts. Example: marked {5, 0xFFFF, 2, 7}
     * with fragment 2 of length 3 gives length 4 - 2 + 3 = 5 and merged {5, f0, f1, f2, 7}.
     */
    private static short[] getPage(int pageIndex) {
        if (plainTexts[pageIndex] == null) {
            int localIndex = indexOfMarkedPage(pageIndex);
            if (resolvedTexts[localIndex] == null) {
                short[] marked;
                int length = (marked = markedTexts[localIndex]).length;
                // 0xFFFF followed by an index marks a reference to a shared fragment
                for (int i = 0; i < marked.length; i++) {
                    if ((marked[i] & 0xffff) == 65535) {
                        length -= 2;
                        i++;
                        short fragment = marked[i];
                        if (labelFragments[fragment] == null) {
                            labelFragments[fragment] = getLabelData(fragment);
                        }
                        length += labelFragments[fragment].length;
                    }
                }
                int pos = 0;
                short[] merged = new short[length];
                // Second pass copies plain codes and splices in fragment contents, skipping the
                // index entry after each marker.
                for (int j = 0; j < marked.length; j++) {
                    if ((marked[j] & 0xffff) == 65535) {
                        j++;
                        for (int k = 0; k < labelFragments[marked[j]].length;) {
                            merged[pos++] = labelFragments[marked[j]][k];
                            k++;
                        }
                    } else {
                        merged[pos++] = marked[j];
                    }
                }
                resolvedTexts[localIndex] = merged;
                // After merging, the wrapped layout cached for this page's id (cacheIds) is
                // evicted.
                evictCacheSlot(findCacheSlot(cacheIds[localIndex], false));
            }
            return resolvedTexts[localIndex];
        }
        return plainTexts[pageIndex];
    }

    /**
     * Maps each character to its index in glyphChars; a newline becomes -2 and the pairs "_W" and
     * "_Y" become -4 followed by 1 or 0. The array always has the string's length, so "A_W" gives
     * {a, -4, 1}. Returns null at the first character missing from glyphChars.
     */
    public static short[] encodeText(String text) {
        int length = text.length();
        char[] chars = text.toCharArray();
        short[] codes = new short[length];

        for (int i = 0; i < length; i++) {
            char c;
            if ((c = chars[i]) == '\n') {
                codes[i] = -2;
            } else if (i < length - 1 && c == '_' && chars[i + 1] == 'W') {
                codes[i] = -4;
                codes[i + 1] = 1;
                i++;
            } else if (i < length - 1 && c == '_' && chars[i + 1] == 'Y') {
                codes[i] = -4;
                codes[i + 1] = 0;
                i++;
            } else {
                int glyph;
                for (glyph = 0; glyph < glyphChars.length; glyph++) {
                    if (c == glyphChars[glyph]) {
                        codes[i] = (short) glyph;
                        break;
                    }
                }

                if (glyph == glyphChars.length) {
                    return null;
                }
            }
        }

        return codes;
    }

    /**
     * A wrapped layout holds four header entries and then two entries per item, so a length of 10
     * gives (10 - 4) / 2 = 3 items.
     */
    private static int countPageLines(int pageIndex, int width) {
        return (getWrappedLayout(pageIndex, width).length - 4) / 2;
    }

    /**
     * Inverse of encodeText: masking with 0xFFFF turns -2 into 0xFFFE (newline) and -4 into
     * 0xFFFC, whose following entry chooses 'W' for 1 and 'Y' otherwise. A null page gives an
     * empty string.
     */
    private static String getPageText(int pageIndex) {
        short[] codes;
        if ((codes = getPage(pageIndex)) == null) {
            return "";
        }
        int length = codes.length;
        StringBuffer buffer = new StringBuffer();
        int i = 0;

        while (true) {
            if (i >= length) {
                return buffer.toString();
            }

            int code;
            if ((code = codes[i] & '\uffff') == '\ufffe') {
                buffer.append('\n');
            } else if (code == '\ufffc') {
                buffer.append('_');
                if ((codes[i + 1] & '\uffff') == 1) {
                    buffer.append('W');
                } else {
                    buffer.append('Y');
                }

                // Skips the selector entry that follows the -4 marker, so the pair is consumed as
                // one.
                ++i;
            } else {
                buffer.append(glyphChars[code]);
            }

            ++i;
        }
    }

    private static int getTextWidth(String text) {
        return measureSequence(encodeText(text));
    }

    private static int getPageWidth(int pageIndex) {
        return measureSequence(getPage(pageIndex));
    }

    private static int getAvailablePackId(int index) {
        return packListIds[availablePackRows[index]];
    }

    /**
     * Opens the named store, making it if it is not listed; all exceptions are swallowed, so the
     * result can be null. A newly created store (next record id 1) gets one empty record, so
     * record id 1 always exists for getRecord and setRecord.
     */
    private static RecordStore openStore(String name) {
        RecordStore store = null;
        String[] names = null;

        try {
            names = RecordStore.listRecordStores();
        } catch (Exception e) {
        }

        if (names != null) {
            int i;
            try {
                for (i = 0; i < names.length; ++i) {
                    if (names[i].compareTo(name) == 0) {
                        store = RecordStore.openRecordStore(name, false);
                        break;
                    }
                }

                if (i == names.length) {
                    store = RecordStore.openRecordStore(name, true);
                }
            } catch (Exception e) {
            }
        }

        if (store == null) {
            try {
                store = RecordStore.openRecordStore(name, true);
            } catch (Exception e) {
            }
        }

        try {
            if (store.getNextRecordID() == 1) {
                try {
                    int lastRecord = 0;

                    // With lastRecord at 0 this loop adds exactly one record.
                    for (int n = 0; n <= lastRecord; ++n) {
                        store.addRecord(new byte[0], 0, 0);
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }

        return store;
    }

    /**
     * Returns the bytes of record 1 as a stream, or null when storage is disabled or any step
     * fails.
     */
    private static ByteArrayInputStream readSaveStream() {
        ByteArrayInputStream stream = null;
        if (storageDisabled) {
            return null;
        } else {
            RecordStore store = openStore("ProjectNameRMS");

            try {
                byte[] record;
                if ((record = store.getRecord(1)) != null) {
                    stream = new ByteArrayInputStream(record);
                }

                store.closeRecordStore();
            } catch (Exception e) {
            }

            return stream;
        }
    }

    /**
     * Replaces record 1 with the stream's bytes. Any failure sets storageDisabled for good, so
     * later reads and writes return at once, and saveErrorState becomes 1; success sets it to 0.
     */
    private static boolean writeSaveData(ByteArrayOutputStream stream) {
        if (storageDisabled) {
            return false;
        } else {
            boolean saved = false;

            try {
                byte[] buf = stream.toByteArray();

                RecordStore store = openStore("ProjectNameRMS");
                try {
                    store.setRecord(1, buf, 0, buf.length);
                } finally {
                    store.closeRecordStore();
                }
                saved = true;
            } catch (Exception e) {
            }

            storageDisabled |= !saved;
            saveErrorState = saved ? (byte) 0 : 1;
            return saved;
        }
    }

    /**
     * Forgets the current track (id and volume group become -1) and closes the player, so the next
     * request must open a new one.
     */
    private static void stopAndReset() {
        currentTrackId = -1;
        trackFormat = -1;
        closePlayer();
        continuable = false;
    }

    private static void closePlayer() {
        try {
            if (musicPlayer != null) {
                musicPlayer.close();
                musicPlayer = null;
            }
        } catch (Throwable e) {
        }

    }

    /**
     * Applies the level for the track's volume group before starting; the player starts even when
     * no VolumeControl is offered.
     */
    private static void startPlayer() {
        try {
            VolumeControl control;
            if ((control = (VolumeControl) musicPlayer.getControl("VolumeControl")) != null) {
                if (trackFormat == 0) {
                    control.setLevel(midiVolume);
                } else {
                    control.setLevel(wavVolume);
                }
            }

            musicPlayer.start();
        } catch (Throwable e) {
        }
    }

    /**
     * Track id layout: bits 0-8 pick resource "a" plus that number, bits 13-14 pick the volume
     * group and the content type from trackContentTypes, and bit 15 marks music. Example: 8208 (0x2010)
     * opens "a16" with group 1. The player is prefetched, not started.
     */
    private static void openTrack() {
        try {
            musicStream = openResource(new StringBuffer().append("a").append(currentTrackId & 511).toString());
            trackFormat = currentTrackId >> 13 & 3;
            (musicPlayer = Manager.createPlayer(musicStream, trackContentTypes[trackFormat])).prefetch();
        } catch (Throwable e) {
        }

    }

    private static void stopPlayer() {
        try {
            musicPlayer.stop();
        } catch (Throwable e) {
        }

        resumeLoopCount = 0;
        queuedMusicId = -1;
    }

    /**
     * Makes trackId the loaded track, returning -1 while suspended and 0 otherwise; reopening is
     * skipped when it is already current. selectingTrack stays raised for the whole call.
     */
    private static int selectTrack(int trackId) {
        selectingTrack = true;
        waitWhileBusy();
        if (suspended) {
            selectingTrack = false;
            return -1;
        } else {
            if (currentTrackId == trackId) {
                selectingTrack = false;
                return 0;
            } else {
                if (currentTrackId > 0) {
                    stopAndReset();
                }

                currentTrackId = trackId;
                openTrack();
                selectingTrack = false;
                return 0;
            }
        }
    }

    /**
     * Plays trackId, passing loopCount to setLoopCount. While suspended, music requests (bit 15) are queued
     * for resume and others are dropped; groups 2 and 3 are ignored. Music needs musicEnabled and other
     * sounds need soundEnabled. Non-music never interrupts an open player, and a started track yields
     * only when its trackPriorities entry is below the new one's.
     */
    public static void playTrack(int trackId, int loopCount) {
        if (suspended) {
            if ((trackId & '\u8000') != 0) {
                queuedMusicId = trackId;
                queuedMusicLoops = loopCount;
            }

        } else if ((trackId >> 13 & 3) >= 2) {
        } else {
            // 400 is Player.STARTED; an open player that has stopped without looping left is
            // discarded first.
            if (musicPlayer != null && musicPlayer.getState() != 400 && resumeLoopCount == 0) {
                stopAndReset();
            }

            boolean isMusic;
            if ((isMusic = (trackId & '\u8000') != 0) && !musicEnabled || !isMusic && !soundEnabled) {
                return;
            }

            if (musicPlayer != null) {
                if (!isMusic) {
                    return;
                }

                if (musicPlayer.getState() == 400) {
                    if (trackPriorities[currentTrackId & 511] >= trackPriorities[trackId & 511]) {
                        return;
                    }
                }

                if (currentTrackId != trackId) {
                    stopAndReset();
                }
            }

            continuable = isMusic;
            if (currentTrackId != trackId) {
                selectTrack(trackId);
            }

            try {
                // Rewinding and restarting means a repeat request for the current track restarts
                // it rather than being ignored.
                musicPlayer.setLoopCount(loopCount);
                // A negative (endless) loop count is remembered in resumeLoopCount so resume can restore
                // it.
                if (loopCount < 0) {
                    resumeLoopCount = loopCount;
                }
            } catch (Throwable e) {
            }

            try {
                musicPlayer.setMediaTime(0L);
            } catch (Throwable e) {
            }

            startPlayer();
        }
    }

    private static void waitWhileBusy() {
        while (busy) {
            try {
                Thread.sleep(1L);
            } catch (Exception ignore) {
            }
        }

    }

    /**
     * Clears any queued music and, unless suspended, closes the player and requests garbage
     * collection to free its memory.
     */
    private static void releasePlayer() {
        queuedMusicId = -1;
        waitWhileBusy();
        if (!suspended) {
            if (musicPlayer != null) {
                stopAndReset();
            }

            continuable = false;
            System.gc();
        }
    }

    /**
     * Stops the player only when trackId is the loaded track and it is running; otherwise just
     * clears the stored loop count.
     */
    private static void stopIfCurrent(int trackId) {
        if (currentTrackId == trackId) {
            if (musicPlayer != null && musicPlayer.getState() == 400) {
                stopPlayer();
            } else {
                resumeLoopCount = 0;
            }
        }
    }

    private static void stopCurrentTrack() {
        if (!suspended) {
            if (currentTrackId >= 0) {
                if (musicPlayer != null && musicPlayer.getState() == 400) {
                    stopPlayer();
                } else {
                    resumeLoopCount = 0;
                }
            }

            continuable = false;
        }
    }

    /**
     * True only while the player is started. A non-negative id must match the current track, -1
     * matches any track, -3 matches only music, and every other negative id returns true.
     */
    private static boolean isTrackActive(int trackId) {
        if (musicPlayer != null && musicPlayer.getState() == 400) {
            if (trackId >= 0) {
                if (trackId == currentTrackId) {
                    return true;
                }
            } else {
                if (trackId == -1) {
                    return true;
                }
                if (trackId != -3) {
                    return true;
                }
                if ((currentTrackId & '\u8000') != 0) {
                    return true;
                }
            }
        }

        return false;
    }

    public static void vibrate() {
        if (vibrationOn) {
            try {
                display.vibrate(500);
            } catch (Throwable e) {
            }
        }

    }

    /**
     * Sets the music (musicEnabled) and sound (soundEnabled) permissions, stopping the current track first when
     * asked.
     */
    private static void setPlayFlagsAndReset(boolean musicOn, boolean soundOn, boolean stopFirst) {
        if (stopFirst) {
            stopCurrentTrack();
        }

        musicEnabled = musicOn;
        soundEnabled = soundOn;
    }

    private static void setPlayFlags(boolean musicOn, boolean soundOn) {
        setPlayFlagsAndReset(musicOn, soundOn, true);
    }

    /**
     * Disabling also calls vibrate(0) so a running vibration ends at once.
     */
    private static void setVibrate(boolean enabled) {
        vibrationOn = enabled;
        if (!enabled) {
            display.vibrate(0);
        }

    }

    /**
     * ORs bit i for each actionTable row that contains keyCode, so a key listed in two rows yields
     * two bits; an unmapped key yields 0.
     */
    private static long getKeyMask(int keyCode) {
        long mask = 0L;
        for (int i = 0; i < actionTable.length; i++) {
            for (int j = 0; j < actionTable[i].length; j++) {
                if (actionTable[i][j] == keyCode) {
                    mask |= 1L << i;
                }
            }
        }
        return mask;
    }

    private static void releaseKey(int keyCode) {
        long mask;
        if ((mask = getKeyMask(keyCode)) == 0L) {
        } else {
            currentKeys &= ~mask;
            // releasedKeys collects actions released since resetInputState last cleared it.
            releasedKeys |= mask;
        }
    }

    /**
     * Unmapped keys and key code 0 are ignored. In the state flagged by runFlags bit 2 only the
     * action with mask 32 is handled, as resume; otherwise the key is added to the held and
     * pressed masks.
     */
    public final void keyPressed(int keyCode) {
        tappedKeys = 0L;

        long mask;
        if (keyCode != 0 && (mask = getKeyMask(keyCode)) != 0L) {
            if ((runFlags & 2) == 2) {
                if ((mask & 32L) != 0L) {
                    if ((runFlags & 2) == 2) {
                        resetInputState();
                        System.gc();
                        // Resume: the track that was playing at suspension is reopened with one
                        // loop fewer, an endless count is restored as -1, and a queued music track
                        // is then replayed. busy is raised around the reopen.
                        if (suspended) {
                            busy = true;
                            suspended = false;
                            if (resumeLoopCount != 0) {
                                --resumeLoopCount;
                                openTrack();
                                if (resumeLoopCount < 0) {
                                    resumeLoopCount = -1;

                                    try {
                                        musicPlayer.setLoopCount(resumeLoopCount);
                                    } catch (Throwable e) {
                                    }
                                }

                                startPlayer();
                            }

                            busy = false;
                            if (queuedMusicId >= 0) {
                                playTrack(queuedMusicId, queuedMusicLoops);
                                queuedMusicId = -1;
                            }
                        }

                        System.gc();
                        justResumed = true;
                        // Screen-specific cleanup: 90 clears PlayerEntity.beamState and stops
                        // track 8208, 115 and 116 reopen menus, and 50 or 56 stop tracks 32776 and
                        // 32777.
                        if (90 == screenId && PlayerEntity.beamState != 0) {
                            PlayerEntity.beamState = 0;
                            stopIfCurrent(8208);
                        }

                        if (115 == screenId) {
                            openMenu(9);
                        }

                        if (116 == screenId) {
                            setState(50);
                            openMenu(18);
                        }

                        resetInputState();
                        if (50 == screenId || 56 == screenId) {
                            stopIfCurrent(32776);
                            stopIfCurrent(32777);
                        }

                        runFlags = 1;
                        // The final value 5 drops bit 2, so later presses go through normal input
                        // handling.
                        runFlags = 5;
                        // Restarts frame timing so the time spent in the bit-2 state is not
                        // counted as one long frame.
                        updateFrameTime();
                    }

                }
            } else {
                // Masks 1 to 512 are actions 0 to 9, used as digits. Each press shifts a digit in
                // and keeps the last eight, so actions 3 then 7 give 37. A match with either fixed
                // code sets a bit of cheatState and clears the accumulator.
                if (cheatEnabled && mask >= 1L && mask <= 512L) {
                    codeAccum *= 10;
                    codeAccum += keyIndex(mask) - keyIndex(1L);
                    switch (codeAccum = codeAccum % codeModulus) {
                        case 61363848:
                            cheatState |= 2;
                            codeAccum = 0;
                            break;
                        case 84836316:
                            cheatState |= 1;
                            codeAccum = 0;
                            break;
                    }
                }

                currentKeys |= mask;
                pendingPresses |= mask;
            }
        }
    }

    public final void keyReleased(int keyCode) {
        tappedKeys = 0L;
        releaseKey(keyCode);
    }

    /**
     * Sizes keyTimestamps to the action count and builds codeModulus = 10^8, using codeAccum as
     * the loop counter before zeroing it.
     */
    private static void initKeys() {
        keyTimestamps = new long[actionCount = actionTable.length];
        codeModulus = 1;
        cheatState = 0;
        for (codeAccum = 0; codeAccum < 8; ++codeAccum) {
            codeModulus *= 10;
        }

        codeAccum = 0;
    }

    private static void resetInputState() {
        pendingPresses = 0L;
        tappedKeys = 0L;
        releasedKeys = 0L;
        currentKeys = 0L;
        repeatKeys = 0L;
        // Restarts the idle timer along with clearing every key mask.
        lastRepeatTime = System.currentTimeMillis();
    }

    /**
     * Returns the action whose single bit equals mask, or Integer.MIN_VALUE when mask has no bit
     * or several bits.
     */
    private static int keyIndex(long mask) {
        for (int i = 0; i < actionTable.length; ++i) {
            if (1L << i == mask) {
                return i;
            }
        }

        return Integer.MIN_VALUE;
    }

    public static boolean isTapped(long mask) {
        return (tappedKeys & mask) != 0L;
    }

    public static boolean held(long mask) {
        return (currentKeys & mask) != 0L;
    }

    private static boolean isPrevHeld(long mask) {
        return (repeatKeys & mask) != 0L;
    }

    protected Game() {
    }

    /**
     * Reads settings from resource "c.p": two bytes for the volume levels, one skipped byte and a
     * short for autoPauseMillis. A zero keeps the default, and any read failure leaves the
     * defaults, with autoPauseMillis at -1.
     */
    public Game(acecombat midlet, Display display) {
        this.midlet = midlet;
        instance = this;
        this.display = display;
        autoPauseMillis = -1;

        try {
            DataInputStream dis;
            byte savedSetting;
            if ((savedSetting = (dis = openResource("c.p")).readByte()) != 0) {
                midiVolume = savedSetting;
            }

            if ((savedSetting = dis.readByte()) != 0) {
                wavVolume = savedSetting;
            }

            dis.readByte();
            short pauseMillis;
            if ((pauseMillis = dis.readShort()) != 0) {
                autoPauseMillis = pauseMillis;
            }

            dis.close();
        } catch (Throwable e) {
        }

        random = new Random();
        this.setFullScreenMode(true);
        initKeys();
        updateFrameTime();
        runFlags |= 4;
    }

    /**
     * Returns milliseconds since the previous call and starts a new frame; the first call measures
     * from time 0.
     */
    private static long updateFrameTime() {
        long elapsed;
        elapsed = (frameStart = System.currentTimeMillis()) - lastFrameStart;
        lastFrameStart = frameStart;
        return elapsed;
    }

    /**
     * Runs shutdown before notifying the MIDlet, and an exception from either step is swallowed.
     */
    private static void exitGame() {
        try {
            shutdown();
            midlet.notifyDestroyed();
        } catch (Exception e) {
        }
    }

    /** Skips n bytes; where the stream skips none, one byte is read, so a stream that ends throws. */
    private static void skipFully(DataInputStream stream, int n) throws IOException {
        while (n > 0) {
            int skipped = stream.skipBytes(n);
            if (skipped == 0) {
                stream.readByte();
                skipped = 1;
            }
            n -= skipped;
        }
    }

    /**
     * Prefixes "/" so the name is resolved from the root of the archive that holds the acecombat
     * class; a missing resource throws IOException rather than returning null.
     */
    private static DataInputStream openResource(String name) throws IOException, ClassNotFoundException {
        String path = new StringBuffer().append("/").append(name).toString();
        InputStream stream;
        if ((stream = Class.forName("acecombat").getResourceAsStream(path)) == null) {
            throw new IOException(new StringBuffer().append("File not found: ").append(path).toString());
        } else {
            return new DataInputStream(stream);
        }
    }

/*
 * Runs the game on one full-screen canvas whose state lives entirely in static fields. run loops
 * while bit 1 of runFlags is set: it times each frame, folds key input into held and double-tap
 * masks, calls tick, and then repaints. paint picks a drawing routine from screenId, and both
 * paint and run check the pause bit 2 before anything else. A pending pendingUrl is handed to the
 * platform from paint, and run ends the game on its next pass. The integer sin, cos and atan2Deg
 * helpers share one quarter-wave table scaled by 1000, and getLabelData builds encoded label text
 * from page strings and application properties.
 */

	private static int[] offsets;
	private static int[] actionArray;

  /**
   * When true, enterMenu shows the item with id 298 in menu 2. When false, it sets the hide bit on
   * that item.
   */
	private static boolean hasAppUrl;

	private static short[] pageData;

	private static int[] indexList;

	private static int[] valueTable;
	private static byte subState;
	private static boolean stateFlag;
	private static boolean modeFlag;

	private static String[] messages;

	private static Sprite logoSprite;

  /**
   * Alias of menuItems[menuPage], so writes through it change the shared table.
   */
	private static int[] currentItems;
	private static int menuPage;

  /**
   * 1 and 4 are the values of Graphics.HCENTER and Graphics.LEFT. drawMenu pairs them with textX
   * 120 (screen middle) and 1.
   */
	private static int textAnchor;

	public final void paint(Graphics graphics) {

		if (finished) {
			return;
		}

		// The message screen takes precedence over the paused and normal screens.
		if (saveErrorState != 0) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			graphics.setColor(0xFFFFFF);
			graphics.drawString("error saving message", 10, 10, 0);
		} else if ((runFlags & 2) == 2) {
			// paused
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			graphics.setColor(0xFFFFFF);
			selectFont(1);
			fontImage.setFrame(0);
			drawWrappedPage(graphics, 1, 5, 0, 230, 300, 0, 3);
		} else {
			switch (screenId) {
				case 0:
					graphics.setClip(0, 0, 240, 320);
					graphics.setColor(0);
					graphics.fillRect(0, 0, 240, 320);
					break;
				case 10:
					drawLoadingScreen(graphics);
					break;
				case 11:
					graphics.setClip(0, 0, 240, 320);
					graphics.setColor(0xFFFFFF);
					graphics.fillRect(0, 0, 240, 320);
					break;
				case 20:
					if (logoSprite != null) {
						graphics.setColor(0xFFFFFF);
						graphics.fillRect(0, 0, 240, 320);
						logoSprite.draw(graphics);
						// Alpha goes up and down in a 600-tick cycle, capped at 254
						boolean flashActive = (splashTimer / 300 & 1) == 0;
						// Example: at tick 100 the block is even, so alpha is 300 - 100 = 200; at
						// tick 400 the block is odd, so alpha stays 100.
						int alpha = splashTimer % 300;
						if (flashActive) {
							alpha = 300 - alpha;
						}
						// At tick 0 alpha would be 300, so it is capped to keep it within a single
						// byte below 255.
						if (alpha > 254) {
							alpha = 254;
						}
						// Alpha goes into the top byte over white RGB; positions are fixed-point
						// with 10 fractional bits and are shifted down before the map offset is
						// subtracted.
						fillTranslucentRect(graphics, (logoSprite.posX >> 10) - logoSprite.map.getOffsetX(0), (logoSprite.posY >> 10) - logoSprite.map.getOffsetY(0), sprites[50].cellWidth[0], sprites[50].cellHeight[0], alpha << 24 | 16777215);
					}
					break;
				case 30:
					if (splashSprite != null) {
						graphics.setColor(0x2878A8);
						graphics.fillRect(0, 0, 240, 320);
						splashSprite.setPosition(120, 160);
						splashSprite.draw(graphics);
						sprites[56].drawCell(graphics, 1, (240 - sprites[56].cellWidth[1]) / 2, 0, 0);
					}
					break;
				case 40:
					if (introSprite != null) {
						graphics.setColor(2652328);
						graphics.fillRect(0, 0, 240, 320);
						introSprite.setPosition(120, 160);
						introSprite.draw(graphics);
						sprites[56].drawCell(graphics, 1, (240 - sprites[56].cellWidth[1]) / 2, 0, 0);
					}
					selectFont(2);
					fontImage.setFrame(0);
					break;
				case 41:
				case 51:
				case 55:
				case 80:
				case 85:
				case 95:
					drawLoadingScreen(graphics);
					break;
				case 50: {
					// Runs once each time justResumed is set and then clears it, so menuCursor is only
					// forced on the first paint for these pages.
					if (justResumed) {
						if (menuPage == 8 || menuPage == 10 || menuPage == 6 || menuPage == 7 || menuPage == 15) {
							menuCursor = 3;
						}

						if (menuPage == 18) {
							menuCursor = 2;
						}

						justResumed = false;
					}

					graphics.setClip(0, 0, 240, 320);
					drawBackground(graphics);

					// Rows are textHeight high with a 10-pixel gap and no trailing gap, so 3 rows
					// of 20 give 3 * 30 - 10 = 80.
					int listHeight = displayedItemCount * (textHeight + 10) - 10;
					int headerHeight = sprites[60].cellHeight[0] + 20;
					// Centres the list between the header (cell 0 of sprites[60] plus 20) and the
					// footer (cell 19 of sprites[58]).
					int textY = headerHeight + (320 - headerHeight - sprites[58].cellHeight[19] - listHeight) / 2;

					int textId;

					// Item id 95 means no heading text is drawn.
					if ((textId = currentItems[1]) != 95) {
						selectFont(2);
						fontImage.setFrame(0);
						if (menuPage == 8 || menuPage == 10 || menuPage == 6 || menuPage == 7 || menuPage == 15 || menuPage == 18) {
							// For these pages the text start is pushed down by the heading height,
							// which is countPageLines at width 238 times fontHeight, so it cannot
							// rise into the header.
							int minY = 20 + sprites[60].cellHeight[0] + textHeight + fontHeight * countPageLines(currentItems[1], 238);
							if (textY < minY) {
								textY = minY;
							}
						}
						drawWrappedPage(graphics, textId, 1, 0, 238, textY - textHeight, 0, 33);
					}

					switch (menuType(menuPage)) {
						case 0:
							drawMenu(graphics);
							break;
						case 1:
						case 2:
						case 3:
							drawTextPanel(graphics);
							break;
						case 4:
							drawPageText(graphics, 27, 120, 40, textAnchor);
							break;
						default:
							break;
					}

					// currentItems[0] is an index into the same array, and the decorations use the
					// entries just before it and at it.
					drawSoftKey(graphics, 0, currentItems[currentItems[0] - 1]);
					drawSoftKey(graphics, 2, currentItems[currentItems[0]]);
					break;
				}
				case 52:
					drawRecords(graphics);
					break;
				case 56: {
					if (justResumed) {
						drawGameplay(graphics);
						justResumed = false;
					}

					// The clip opens from the right edge 34 pixels per transitionStep, so
					// transitionStep 3 gives clipX 138; transitionPhase 1 shows the full width.
					int clipX = 240 - transitionStep * 34;
					if (transitionPhase == 1) {
						clipX = 0;
					}

					if (needsRepaint) {
						drawGameplay(graphics);
					}

					graphics.setClip(clipX, 0, 240 - clipX, 320);

					sprites[49].drawCell(graphics, 0, 0, 0, 0);
					// The second frame cell is drawn only while later pages remain, that is, while
					// windowPage is below pageTotal - 1.
					if (windowPage < pageTotal - 1) {
						sprites[49].drawCell(graphics, 2, 0, 0, 0);
					}

					if (transitionPhase == 1) {
						if (windowPicture != 0) {
							sprites[52].drawCell(graphics, windowPicture - 1, sprites[49].boxOffsetX[0][0], sprites[49].boxOffsetY[0][0], 0);
						}

						selectFont(1);
						fontImage.setFrame(0);
						// The text is offset by windowPage * windowLinesPerPage so that each page shows the
						// next slice.
						drawWrappedPage(graphics, transitionTextId, windowTextX, windowTextY, textWidth, windowTextHeight, windowPage * windowLinesPerPage, 0);
						selectFont(1);
						fontImage.setFrame(1);
						drawPageText(graphics, 264, sprites[49].boxOffsetX[0][1] + sprites[49].boxWidths[0][1] / 2, sprites[49].boxOffsetY[0][1] + sprites[49].boxHeights[0][1] / 2, 3);
					}
					graphics.setClip(0, 0, 240, 320);
					break;
				}
				case 60:
					drawStageSelect(graphics);
					break;
				case 70:
					drawHangar(graphics);
					break;
				case 90:
					drawGameplay(graphics);
					break;
				case 100:
				case 110:
				case 111:
					drawLoadingScreen(graphics);
					break;
				case 104:
					drawMissionResults(graphics);
					break;
				case 105:
					drawStageClear(graphics);
					break;
				case 106:
					drawRankScreen(graphics);
					break;
				case 107:
					drawEndingScreen(graphics);
					break;
				case 108:
					drawStats(graphics);
					break;
				default:
					break;
			}
		}
		// A pending platform request is issued once, then the game finishes
		if (pendingUrl != null) {
			String request = pendingUrl;
			pendingUrl = null;
			try {
				// finished is set before the request, so later paints return at once and run calls
				// exitGame on its next pass.
				finished = true;
				midlet.platformRequest(request);
				Thread.sleep(500L);
			} catch (Exception e) {
			}
		}
	}

	public final void run() {
		while ((runFlags & 1) == 1) {
			// Counts loop passes; the double-tap check compares key timestamps against it.
			loopPassCount++;
			try {
				if (finished) {
					exitGame();
					return;
				}
				// While paused, the loop only sleeps and repaints, so tick and input handling are
				// skipped.
				if ((runFlags & 2) == 2) {
					Thread.sleep(100L);
					repaint();
					serviceRepaints();
					continue;
				}
			} catch (Exception e) {
			}

			frameStart = System.currentTimeMillis();
			// On the first frame the previous start is set to now, making the first elapsed time
			// zero.
			if (lastFrameStart == 0L) {
				lastFrameStart = frameStart;
			}

			long elapsed = frameStart - lastFrameStart;
			// Check for autosuspend
			if (autoPauseMillis > 0 && (runFlags & 4) == 4 && elapsed > autoPauseMillis) {
				pause();
			}

			// Frame limiter: at most one frame every 65 ms
			if (limitFrameRate && elapsed < 65L) {
				try {
					Thread.sleep(65L - elapsed);
				} catch (Exception e) {
				}

				long now;
				// The time after the sleep is used only if under a second passed; otherwise the
				// earlier frameStart is kept.
				if ((now = System.currentTimeMillis()) - frameStart < 1000L) {
					frameStart = now;
				}

				elapsed = frameStart - lastFrameStart;
			}

			// Caps the step so that tick advances at most 4 seconds after a long stall.
			if (elapsed > 4000L) {
				elapsed = 4000L;
			}

			// Held keys are merged into repeatKeys when there were new presses or at least 300 ms
			// have passed since the last merge.
			if (pendingPresses != 0L || System.currentTimeMillis() - lastRepeatTime > 300L) {
				repeatKeys |= currentKeys;
				lastRepeatTime = System.currentTimeMillis();
			}

			// inputLockFrames counts down frames in which all input is discarded, and the input state is
			// reset when it reaches zero.
			if (inputLockFrames > 0) {
				inputLockFrames--;
				currentKeys = 0L;
				pendingPresses = 0L;
				releasedKeys = 0L;
				if (inputLockFrames == 0) {
					resetInputState();
				}
			}

			lastFrameStart = frameStart;
			// This frame's presses move to tappedKeys, and pendingPresses is cleared.
			tappedKeys = pendingPresses;
			pendingPresses = 0L;

			// A second press within 15 frames counts as a double tap
			for (int i = 0; i < actionCount; i++) {
				long keyFlag = 1L << i;
				if ((tappedKeys & keyFlag) != 0L) {
					// Example: a key stored at pass 100 and pressed again at pass 110 gives 10 <
					// 15, so it fires and the timestamp resets to 0, making a third press start a
					// new pair.
					if (loopPassCount - keyTimestamps[i] < 15L) {
						doubleTappedKeys |= keyFlag;
						keyTimestamps[i] = 0L;
					} else {
						keyTimestamps[i] = loopPassCount;
					}
				}
			}

			releasedKeys = 0L;

			if (saveErrorState != 0) {
				if (saveErrorState == 1) {
					saveErrorState = 2;
				}
				if (saveErrorState == 2) {
					if (isTapped(532480L)) {
						exitGame();
					} else if (isTapped(20512L)) {
						saveErrorState = 0;
					}
				}
			} else if ((runFlags & 2) != 2) {
				tick(elapsed);
			}

			// Per-frame masks are cleared after tick, so each press and double tap is seen for one
			// frame only.
			tappedKeys = 0L;
			repeatKeys = 0L;
			doubleTappedKeys = 0L;
			for (int i = 0; i < 32; i++) {
				if (0L != 0L) {
					for (int j = 0; j < actionTable[i].length; j++) {
						releaseKey(actionTable[i][j]);
					}
				}
			}
			// In bit-8 mode the loop holds here after a frame until something sets the pause bit.
			if ((runFlags & 8) == 8) {
				while ((runFlags & 2) != 2) {
					try {
						Thread.sleep(1L);
					} catch (Exception e) {
					}
				}
			}

			// serviceRepaints blocks until paint finishes, so drawing never overlaps the next
			// tick.
			if ((runFlags & 1) == 1) {
				repaint();
				serviceRepaints();
			}
		}
	}

	public final void hideNotify() {
		if (autoPauseMillis <= 0) {
			pause();
		}
	}

	/**
	 * Suspends only when allowed (bit 4 and canSuspend), running, not already paused and not in
	 * bit-8 mode; it sets the pause bit first and then waits for selectingTrack and waitWhileBusy before
	 * closing the player.
	 */
	public static void pause() {
		resetInputState();
		if ((runFlags & 4) == 4 && canSuspend) {
			if ((runFlags & 1) == 1 && (runFlags & 2) != 2 && (runFlags & 8) != 8) {
				runFlags |= 2;
				while (selectingTrack) {
					try {
						Thread.sleep(1L);
					} catch (Exception e) {
					}
				}

				waitWhileBusy();
				// suspended makes the counter update and closePlayer happen once per suspension.
				if (!suspended) {
					suspended = true;
					// If continuable, resumeLoopCount counts down by one per suspension, so 2 becomes 1
					// and currentTrackId is kept; otherwise it drops to 0 and currentTrackId becomes -1.
					if (continuable) {
						if (resumeLoopCount > 0) {
							resumeLoopCount--;
						}
					} else {
						resumeLoopCount = 0;
					}

					if (resumeLoopCount == 0) {
						currentTrackId = -1;
					}

					closePlayer();
				}
			}
		}
	}

	public static void shutdown() {
		// Does nothing unless running; clearing runFlags ends the run loop and removes the pause
		// and mode bits.
		if ((runFlags & 1) == 1) {
			if (releaseOnShutdown) {
				releasePlayer();
			}

			saveProgress(true);
			updateFrameTime();
			runFlags = 0;
		}
	}

	public static final int cos(int angle) {
		// For example, cos(0) is sin(90) and cos(90) is sin(0).
		return sin(90 - angle);
	}

	// Table holds values for every second degree of the first quadrant, scaled by 1000
	public static int sin(int angle) {
		// Brings the angle into 0..359, so -30 becomes 330.
		int a = angle % 360;
		if (a < 0) { a += 360; }
		if (a < 90) {
			// The table holds cosines, so sin a is entry (90 - a) / 2; odd degrees round down, so
			// 45 uses index 22 (cos 44 = sin 46).
			return sineTable[(90 - a) / 2];
		} else if (a < 180) {
			a -= 90;
			// sin(90 + a) is cos a: 120 becomes 30, giving index 15; 180 would give index 45, so
			// the table needs at least 46 entries.
			return sineTable[a / 2];
		} else if (a < 270) {
			a -= 180;
			return -sineTable[(90 - a) / 2];
		} else {
			a -= 270;
			return -sineTable[a / 2];
		}
	}

	public static int atan2Deg(int x, int y) {
		if (x == 0 && y == 0) {
			return 0;
		}
		// Negative y and negative x are reflected into the first quadrant, so (-3, -4) becomes 360
		// - atan2Deg(-3, 4), which is 360 - (180 - atan2Deg(3, 4)).
		if (y < 0) {
			return 360 - atan2Deg(x, -y);
		}
		if (x < 0) {
			return 180 - atan2Deg(-x, y);
		}

		int r = 0;
		long cosSquared = x * 1000 * x / (x * x + y * y);
		int len = sineTable.length;

		for (int a = 0; a < len; a++) {
			if (cosSquared >= sineTable[a] * sineTable[a] / 1000) {
				// The result is always even, because it is twice a table index.
				r = a << 1;
				break;
			}
		}
		return r;
	}

	/**
	 * Cases 0, 12 and 13 return stored arrays directly, and every other case builds a string and
	 * passes it through encodeText.
	 */
	private static short[] getLabelData(int n) {
		String labelText;
		switch (n) {
			case 0:	return getPage(3);
			case 1: labelText = "[2] " + getPageText(19) + " " + getPageText(10); break;
			case 2: labelText = "[8] " + getPageText(19) + " " + getPageText(11); break;
			case 3: labelText = "[4] " + getPageText(19) + " " + getPageText(14); break;
			case 4: labelText = "[6] " + getPageText(19) + " " + getPageText(15); break;
			case 5: labelText = "[5] " + getPageText(19) + " " + getPageText(16); break;
			case 6:	labelText = "[7]"; break;
			case 7:	labelText = "[1]"; break;
			case 8:	labelText = "[*]"; break;
			case 9:	labelText = "[#]"; break;
			case 10:
				// The version stays empty if reading the property throws.
				String version = "";
				try {
					version = midlet.getAppProperty("MIDlet-Version").trim();
				} catch (Exception e) {
				}
				boolean hasInternal = true;
				String internalVersion = null;
				try {
					internalVersion = midlet.getAppProperty("Internal-Version").trim();
				} catch (Exception e) {
					// If the internal property cannot be read, only the version is used; it is
					// also left out when present but empty.
					hasInternal = false;
				}
				labelText = hasInternal && internalVersion.length() > 0 ? version + ", " + internalVersion : version;
				break;
			case 12: return yellowTextCode;
			case 13: return whiteTextCode;
			case 14: labelText = "[0]"; break;
			case 15: labelText = "\u00B6"; break;
			// Any unlisted number, including 11, encodes an empty label.
			default: labelText = ""; break;
		}
		return encodeText(labelText);
	}

/*
 * Runs a game's top-level state machine on a Canvas and stores the player's settings and progress.
 * Each tick call switches on the integer state and does that frame's work: timed splash screens,
 * asset loading spread over several ticks through loadStep and advanceStep, menu navigation,
 * result and scrolling text screens. Handlers ask for a transition with setState, and the change
 * only takes effect when applyPendingState runs at the end of tick, which also does the entry work
 * for the new state. Almost all data sits in static fields shared by these methods, so selections,
 * mission counters and unlock flags carry across states. saveProgress and loadProgress write and
 * read one fixed field sequence, and resetProgress supplies defaults when no saved bytes exist.
 */

	/**
	 * Passed to selectBundle("s", ...) before each readResource call that feeds TileMap.load.
	 */
	private static int[] sheetGroupStarts =
	{
		0,
		6,
		15,
		19,
		22,
		40,
		43,
		56,
		65
	};

	/**
	 * Passed to selectBundle("i", ...) before each readResource call that feeds TileMap.loadFrameSet.
	 */
	private static int[] imageIndexTable =
	{
		0,
		1,
		2,
		3,
		4,
		5,
		6,
		7,
		8,
		10,
		12,
		14,
		15,
		18,
		19,
		23,
		27,
		31,
		35,
		41,
		45,
		46,
		50,
		51,
		53,
		54,
		55,
		56,
		57,
		58,
		59,
		60,
		61,
		62,
		65
	};

	private static int[] smallIndexTable =
	{
		0,
		7
	};

	private static int[] tableValues;
	private static int[] layoutValues;
	private static int[] offsetValues;

	private static byte[] resourceBytes;
	private static short[] resourceShorts;

	private static byte[][][] frameBytes;
	private static short[][] frameShorts;
	private static FrameSet[] frameSets;

	private static short[][] shortRows = new short[5][];
	private static boolean displayDirty;

	private static boolean inputLocked;
	private static boolean soundLoaded;
	private static boolean musicPlaying;
	private static boolean paintPending;
	private static String[] texts;
	private static boolean initialized;
	private static long lastTime;
	private static long elapsedTime;
	private static long pauseTime;

	private static boolean running;
	private static boolean paused;

	public static short activeTrack;

	/**
	 * Target requested by setState; it differs from state only between a request and the next
	 * applyPendingState.
	 */
	private static int pendingState;

	private static int stagesCompleted;
	private static int totalBonus;

	public static int frameCount;
	private static boolean pauseRequested;
	/**
	 * Ticks left in states 115 and 116; set to 8 when leaving state 90.
	 */
	static int countdown;
	private static boolean saveEnabled;

	private static boolean debugSkip;

	private static int[] splashData;
	private static int splashFrame;

	private static int soundTextId;
	private static boolean suppressMusic;

    /**
     * Read as two flags. A value of 1 or 3 sets the first argument of setPlayFlagsAndReset, and 2
     * or 3 sets the second. stopActiveMusic acts only on 1 and stopActiveSound only on 2, so the
     * value 3 reaches neither.
     */
	private static int soundOption;

	/**
	 * Current step of the running load phase; advanceStep never moves it past lastLoadStep + 1.
	 * Together with lastLoadStep, this sets the filled width of the loading bar, so lastLoadStep must
	 * be non-zero whenever drawHud runs.
	 */
	private static int loadStep;
	private static boolean overlayVisible;
	private static int savedCounter;

	static int offsetValue;
	static int limitValue;
	static int extraValue;

	/**
	 * Advances one frame: runs the handler for the current state, then applies any transition that
	 * handler requested, so a state's entry work always runs at the end of the tick in which it
	 * was requested. Any exception is swallowed, so a failed handler skips the rest of that tick,
	 * including applyPendingState.
	 */
	private static void tick(long elapsed)
	{
		try
		{
			switch(screenId)
			{
			case 0:
				setState(10);
				break;

			case 10:
				// runInitPhase is polled every tick, and the rest of this block runs only once
				// it reports completion.
				if(runInitPhase())
				{
					resetInputState();
					// Keeps maxCapitalHeight at 10 or more.
					if(maxCapitalHeight < 10)
					{
						maxCapitalHeight = 10;
					}
					lastTime = 0L;
					elapsedTime = 0L;
					pauseTime = 0L;
					lastFrameStart = 0L;
					runFlags |= 4;
					// selectedLanguage is -1 after resetProgress, so a fresh profile opens menu 0
					// (language choice) and a profile with a chosen language enters menu 1 instead.
					if(selectedLanguage == -1)
					{
						openMenu(0);
					} else
					{
						enterMenu(1, 2, true);
					}
					saveProgress(false);
					updateFrameTime();
				}
				break;

			case 11:
				setState(20);
				break;

			case 20:
			{
				boolean done = false;
				// Starting from 595 and dropping by 10 a tick, the timer reads 5 after 59 ticks
				// and -5 on the 60th, which ends the logo.
				if((splashTimer -= 10) < 0)
				{
					splashData = null;
					splashTimer = 595;
					splashFrame = -1;
					done = true;
				}
				if(done)
				{
					logoSprite = null;
					sprites[50] = null;
					setState(40);
				}
				break;
			}

			case 30:
			{
				boolean done = false;
				// 0 means the timer has not started, so the first tick only marks it as running
				// and later ticks add elapsed time until the total passes 3000.
				if(splashTimer == 0)
				{
					splashTimer = 1;
				} else
				{
					splashTimer += elapsed;
				}
				if(splashTimer > 3000)
				{
					splashTimer = 0;
					done = true;
				}
				if(done)
				{
					splashSprite = null;
					sprites[56] = null;
					setState(40);
				}
				break;
			}

			case 40:
			{
				// The intro sprite animates every tick while the timer runs.
				introSprite.advance();
				boolean done = false;
				if(splashTimer == 0)
				{
					splashTimer = 1;
				} else
				{
					splashTimer += elapsed;
				}
				if(splashTimer > 3000)
				{
					splashTimer = 0;
					done = true;
				}
				if(done)
				{
					introSprite = null;
					sprites[56] = null;
					openMenu(2);
					playTrack(32773, -1);
				}
				break;
			}

			case 41:
				switch(loadStep)
				{
				case 0:
				{
					// Map 60 is built in two reads: load takes the first resource, then
					// loadFrameSet takes a second one into the same map. Each read is paired with
					// releaseStream before the next selectBundle.
					selectBundle("s", sheetGroupStarts);
					byte[] bytes = readResource(60);
					sprites[60] = new TileMap();
					sprites[60].load(bytes, 0);
					releaseStream();
					selectBundle("i", imageIndexTable);
					bytes = readResource(60);
					sprites[60].loadFrameSet(bytes);
					releaseStream();
					break;
				}

				case 1:
					loadAircraftData();
					break;

				case 2:
					loadPack();
					break;

				default:
					break;
				}
				// Loading work is keyed by loadStep, so each step runs on its own tick and the
				// menu opens only when advanceStep reports the sequence finished.
				if(advanceStep())
				{
					openMenu(2);
					playTrack(32773, -1);
				}
				break;

			case 42:
				if(advanceStep())
				{
					openMenu(2);
					playTrack(32773, -1);
				}
				break;

			case 50:
				handleMenuPageInput();
				break;

			case 51:
				if(runRecordsLoadPhase())
				{
					setState(52);
					selectedSection = 0;
					// Preselects the second-highest unlocked mission, never below 0. For example
					// lastUnlockedStage 5 gives 3, and 1 gives 0; a cleared campaign moves it to
					// the highest, 4 in the first case.
					selectedLevel = 0 >= lastUnlockedStage - 2 ? 0 : lastUnlockedStage - 2;
					if(allCleared)
					{
						selectedLevel = lastUnlockedStage - 1;
					}
					selectedItem = 0;
					checkUnlocks();
				}
				// Runs on every tick of state 51, whether or not setup has finished, so music 5 is
				// restarted whenever it is not active.
				if(!isTrackActive(5))
				{
					playTrack(32773, -1);
				}
				break;

			case 52:
				handleRecordsInput();
				break;

			case 55:
				if(runStageSelectLoadPhase())
				{
					highlightedStage = lastUnlockedStage;
					transitionStep = 0;
					// Target width is panel 47's width minus two of item 31's widths and a further
					// 8.
					layoutScrollText(179 + highlightedStage, sprites[55].cellWidth[47] - 2 * sprites[55].cellWidth[31] - 8, sprites[55].cellHeight[47]);
					setState(60);
					playTrack(32769, -1);
				}
				break;

			case 56:
				if(cheatsEnabled && isTapped(8L))
				{
					debugSkip = true;
				}
				updateTransition();
				break;

			case 60:
				handleStageSelectInput();
				break;

			case 70:
				if(cheatsEnabled)
				{
					if(isTapped(512L))
					{
						credits += 1000;
					} else
					if(isTapped(8L))
					{
						totalMedals++;
					}
				}
				handleHangarInput();
				break;

			case 80:
				if(runSpriteLoadPhase())
				{
					setState(90);
					playStageMusic();
				}
				break;

			case 85:
				if(runSetupPhase())
				{
					setState(90);
					playStageMusic();
				}
				break;

			case 90:
				if(isTapped(8192L))
				{
					stopActiveMusic();
					openMenu(9);
					setState(115);
					countdown = 8;
				} else
				{
					updateGame();
				}
				break;

			case 95:
				if(runResultsLoadPhase())
				{
					setState(104);
				}
				break;

			case 100:
				switch(loadStep)
				{
				case 10:
					unloadAssets();
					break;

				default:
					break;
				}
				if(advanceStep())
				{
					setState(50);
					playTrack(32773, -1);
					openMenu(2);
				}
				break;

			case 104:
				// Runs when isTapped reports the 20512 mask. The ending is flagged only on the
				// last mission of a cleared campaign that has not yet shown it.
				if(isTapped(20512L))
				{
					if(stage == 9 && allCleared && !endingSeen)
					{
						endingPending = true;
					}
					// The bonus screen comes first; state 106 then goes on to the ending or to
					// state 55 using the same endingPending flag.
					if(medalUnlocked)
					{
						setState(106);
						playTrack(8203, 1);
					} else
					if(endingPending)
					{
						endingSeen = true;
						scrollPos = 0;
						setState(107);
					} else
					{
						setState(55);
					}
					// stage stops at 9, and lastUnlockedStage only ever rises to match it.
					if(stage < 9)
					{
						stage++;
					}
					if(lastUnlockedStage < stage)
					{
						lastUnlockedStage = stage;
					}
				}
				if(isTapped(1L))
				{
					setState(105);
				}
				break;

			case 105:
				if(isTapped(8192L))
				{
					setState(104);
				}
				break;

			case 106:
				if(isTapped(20512L))
				{
					stopIfCurrent(8203);
					if(endingPending)
					{
						endingSeen = true;
						scrollPos = 0;
						setState(107);
					} else
					{
						setState(55);
					}
				}
				break;

			case 107:
				if(isTapped(20512L))
				{
					setState(51);
				}
				// The offset never drops below 0.
				if(isPrevHeld(0x20004L) && scrollPos > 0)
				{
					scrollPos--;
				}
				if(isPrevHeld(0x40100L))
				{
					selectFont(1);
					fontImage.setFrame(0);
					// limit is the line count that countPageLines gives for text item 295 at a
					// width of 240 minus twice the side margin.
					int limit = countPageLines(295, 240 - 2 * ((240 - sprites[55].cellWidth[36]) / 2 + 10 + 10));
					int top = 20 + sprites[55].cellHeight[36];
					// number of text lines that fit between the header and the footer
					int linesPerPage = (top + (290 - sprites[55].cellHeight[36] - sprites[58].getCellHeight(2)) - (20 + sprites[55].getCellHeight(36) + 10 + sprites[52].getCellHeight(0)))
							/ fontHeight;
					// Scrolling forward stops once the last line is visible. With limit 30 and 12
					// visible lines, scrollPos stops at 18.
					if(scrollPos + linesPerPage < limit)
					{
						scrollPos++;
					}
				}
				break;

			case 108:
				handleScrollInput();
				break;

			case 110:
				if(releaseSprites())
				{
					setState(50);
					playTrack(32773, -1);
					openMenu(2);
				}
				break;

			case 111:
				switch(loadStep)
				{
				case 1:
					sprites[61] = null;
					sprites[62] = null;
					break;

				case 2:
				{
					selectBundle("s", sheetGroupStarts);
					byte[] bytes = readResource(60);
					sprites[60] = new TileMap();
					sprites[60].load(bytes, 0);
					releaseStream();
					selectBundle("i", imageIndexTable);
					bytes = readResource(60);
					sprites[60].loadFrameSet(bytes);
					releaseStream();
					break;
				}

				default:
					break;
				}
				if(advanceStep())
				{
					enterMenu(2, 4, true);
				}
				break;

			case 115:
				// From 8, the second tick brings countdown to 6 and runs stopActiveSound once.
				// After 8 ticks it reaches 0, and state 115 then calls openMenu(9) on every later
				// tick.
				if(countdown > 0)
				{
					countdown--;
					if(6 == countdown)
					{
						stopActiveSound();
					}
				} else
				{
					openMenu(9);
				}
				break;

			case 116:
				if(countdown > 0)
				{
					countdown--;
					if(6 == countdown)
					{
						stopActiveSound();
					}
				} else
				{
					setState(50);
					openMenu(18);
					playTrack(32777, 1);
				}
				break;

			case 120:
				exitGame();
				break;

			default:
				break;
			}
			applyPendingState();
		}
		catch(Exception e)
		{
			return;
		}
	}

	/**
	 * A request equal to the current state is ignored and leaves any earlier pending target in
	 * place. Otherwise the latest request in a tick wins.
	 */
	public static void setState(int newState)
	{
		if(newState != screenId)
		{
			pendingState = newState;
		}
	}

	/**
	 * Commits the pending state and runs its one-time entry work: it creates the splash and intro
	 * sprites, or calls startLoadPhase for states whose tick handlers step through loadStep.
	 */
	private static void applyPendingState()
	{
		if(pendingState == screenId)
		{
			return;
		}
		screenId = pendingState;
		switch(screenId)
		{
		case 10:
			startLoadPhase(10, 12);
			break;

		case 20:
			logoSprite = new Sprite(sprites[50]);
			logoSprite.setAnimation((short)0);
			logoSprite.setPosition(120, 160);
			// Every splash entry resets the timer and frame index, so reaching a splash state
			// again restarts its timing.
			splashTimer = 595;
			splashFrame = -1;
			break;

		case 30:
			splashSprite = new Sprite(sprites[56]);
			splashSprite.setAnimation((short)0);
			splashSprite.setPosition(120, 160);
			splashTimer = 595;
			splashFrame = -1;
			break;

		case 40:
		{
			// The intro map has to be fully loaded here, because the Sprite created just below
			// takes sprites[56].
			selectBundle("s", sheetGroupStarts);
			byte[] bytes = readResource(56);
			sprites[56] = new TileMap();
			sprites[56].load(bytes, 0);
			releaseStream();
			selectBundle("i", imageIndexTable);
			bytes = readResource(56);
			sprites[56].loadFrameSet(bytes);
			releaseStream();
			introSprite = new Sprite(sprites[56]);
			introSprite.setAnimation((short)0);
			introSprite.setPosition(120, 160);
			updateFrameTime();
			break;
		}

		case 41:
			startLoadPhase(41, 2);
			break;

		case 42:
			startLoadPhase(42, 5);
			break;

		case 51:
			startLoadPhase(51, 10);
			break;

		case 55:
			startLoadPhase(55, 20);
			break;

		case 80:
			startLoadPhase(80, 92);
			break;

		case 85:
			startLoadPhase(85, 16);
			break;

		case 95:
			startLoadPhase(95, 10);
			break;

		case 100:
			startLoadPhase(100, 16);
			break;

		case 110:
			startLoadPhase(110, 10);
			break;

		case 111:
			startLoadPhase(111, 10);
			break;

		default:
			break;
		}
	}

	/**
	 * Cycles soundOption through 0 to 2 in the given direction and skips 3, so from 2 forward
	 * gives 0 and from 0 backward gives 2. The loop test runs only after the first step, so it
	 * always moves at least once. Value 3 can still come back from a saved profile.
	 */
	private static void cycleSoundOption(boolean forward)
	{
		boolean valid = false;
		for(; !valid; valid = soundOption != 3)
		{
			if(forward)
			{
				soundOption++;
				if (soundOption > 3)
					soundOption = 0;
			} else
			{
				soundOption--;
				if (soundOption < 0)
					soundOption = 3;
			}
		}

		applySoundOption();
	}

	private static void applySoundOption()
	{
		if(soundOption == 1)
			soundTextId = 87;
		else
		if(soundOption == 2)
			soundTextId = 88;
		else
		if(soundOption == 3)
			soundTextId = 89;
		else
			soundTextId = 86;
		// Options 1 and 3 set the first flag and options 2 and 3 set the second, so option 3 sets
		// both and option 0 sets neither.
		boolean musicOn = soundOption == 1 || soundOption == 3;
		boolean soundOn = soundOption == 2 || soundOption == 3;
		setPlayFlagsAndReset(musicOn, soundOn, true);
		// No sample plays in state 10, in state 90, while suppressMusic is set, or in state 50
		// with pauseMenuOpen set. Option 2 plays track 8209 once, and option 1 restarts track 32773 with
		// -1 as the second argument.
		if(screenId != 10 && screenId != 90 && !suppressMusic && !(screenId == 50 && pauseMenuOpen))
			if(soundOption == 2)
				playTrack(8209, 1);
			else
			if(soundOption == 1)
				playTrack(32773, -1);
	}

	private static void toggleVibration()
	{
		setVibrate(!vibrationOn);
		// vibrationOn is read after setVibrate, so the test vibrate follows the value
		// setVibrate has just applied.
		if(vibrationOn)
		{
			vibrate();
		}
	}

	/**
	 * Writes the settings and progress in the exact order that loadProgress reads them, so a field
	 * added, dropped or moved here must change there too. Nothing is written until loadProgress
	 * has set saveEnabled. When skipInPauseMenu is true, nothing is written in state 50 with
	 * pauseMenuOpen set. Any failure drops the save after closing the stream.
	 */
	private static void saveProgress(boolean skipInPauseMenu)
	{
		if(!saveEnabled || (skipInPauseMenu && screenId == 50 && pauseMenuOpen))
		{
			return;
		}
		DataOutputStream out = null;
		try
		{
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			out = new DataOutputStream(buffer);
			out.writeByte(soundOption);
			out.writeByte(vibrationOn ? 1 : 0);
			// writeByte keeps the low 8 bits, so a selectedLanguage of -1 is stored as 0xFF and
			// readByte returns it as -1.
			out.writeByte(selectedLanguage);
			out.writeInt(credits);
			out.writeInt(totalAirKills);
			out.writeInt(totalVehicleKills);
			out.writeInt(totalTurretKills);
			out.writeInt(totalLargeTargetKills);
			out.writeInt(totalGunKills);
			out.writeInt(totalMissileKills);
			out.writeInt(totalBombKills);
			out.writeInt(totalBeamKills);
			out.writeInt(stagesCompleted);
			out.writeInt(totalBonus);
			out.writeByte(rankLevel);
			for(int i = 0; i < 7; i++)
			{
				out.writeByte(stageClearFlags[i]);
			}

			out.writeInt(lastUnlockedStage);
			out.writeInt(savedCounter);
			if(firstStageCleared)
			{
				out.writeByte(1);
			} else
			{
				out.writeByte(0);
			}
			if(allCleared)
			{
				out.writeByte(1);
			} else
			{
				out.writeByte(0);
			}
			if(endingSeen)
			{
				out.writeByte(1);
			} else
			{
				out.writeByte(0);
			}
			// upgrade levels are packed four 2-bit values per byte
			int shift = 0;
			byte packed = 0;
			// With upgradeLevels {1,1,2,0,0,0,0}, the first four entries give byte 1 | 1<<2 | 2<<4
			// = 0x25. That byte is written when shift reaches 8, and the last three entries form a
			// second byte.
			for(int k = 0; k < 7; k++)
			{
				if(8 == shift)
				{
					shift = 0;
					out.writeByte(packed);
					packed = 0;
				}
				packed |= (byte)(upgradeLevels[k] << shift);
				shift += 2;
			}

			// Writes the last, partly filled byte. It always runs, so the seven levels always take
			// exactly two bytes.
			out.writeByte(packed);
			// star ratings are packed sixteen 2-bit values per int
			int scoreBits = 0;
			// Ten ratings fit in one int, with rating i at bits 2i and 2i+1. For example
			// bestStageScores[3] = 2 adds 2<<6 = 128. Index 15 is never reached, so the single
			// int is written after the loop.
			for(int i = 0; i < 10; i++)
			{
				if(i % 16 == 0)
				{
					scoreBits = 0;
				}
				scoreBits |= bestStageScores[i] << 2 * (i % 16);
				if(i % 16 == 15)
				{
					out.writeInt(scoreBits);
				}
			}

			out.writeInt(scoreBits);
			writeSaveData(buffer);
		}
		catch(Throwable throwable)
		{
			try
			{
				if(out != null)
				{
					out.close();
				}
			}
			catch(Throwable ignored) { }
			return;
		}
		try
		{
			out.close();
		}
		catch(Throwable ignored) { }
	}

	/**
	 * Reads the fields in the same order saveProgress writes them, and turns on saving whether or
	 * not the read succeeds. A missing or empty stream resets to defaults. An Exception partway
	 * through keeps the fields already read and leaves the rest unchanged. Any other Throwable
	 * closes the stream and propagates.
	 */
	private static void loadProgress()
	{
		saveEnabled = true;
		DataInputStream in = null;
		ByteArrayInputStream stream = readSaveStream();
		try
		{
			if(stream != null && stream.available() != 0)
			{
				in = new DataInputStream(stream);
				// The sound choice is applied at once through applySoundOption, before any later
				// field is read.
				soundOption = in.readByte();
				applySoundOption();
				setVibrate(in.readByte() == 1);
				selectedLanguage = in.readByte();
				credits = in.readInt();
				totalAirKills = in.readInt();
				totalVehicleKills = in.readInt();
				totalTurretKills = in.readInt();
				totalLargeTargetKills = in.readInt();
				totalGunKills = in.readInt();
				totalMissileKills = in.readInt();
				totalBombKills = in.readInt();
				totalBeamKills = in.readInt();
				stagesCompleted = in.readInt();
				totalBonus = in.readInt();
				rankLevel = in.readByte();
				stageClearFlags = new byte[7];
				for(int i = 0; i < 7; i++)
				{
					stageClearFlags[i] = in.readByte();
				}

				lastUnlockedStage = in.readInt();
				savedCounter = in.readInt();
				if(in.readByte() == 0)
				{
					firstStageCleared = false;
				} else
				{
					firstStageCleared = true;
				}
				if(in.readByte() == 0)
				{
					allCleared = false;
				} else
				{
					allCleared = true;
				}
				if(in.readByte() == 0)
				{
					endingSeen = false;
				} else
				{
					endingSeen = true;
				}
				// Starting shift at 8 forces a byte read before the first entry, which matches the
				// writer's layout of two bytes for seven levels.
				int shift = 8;
				byte packed = 0;
				for(int k = 0; k < 7; k++)
				{
					if(8 == shift)
					{
						shift = 0;
						packed = in.readByte();
					}
					upgradeLevels[k] = (byte)(packed >> shift & 3);
					shift += 2;
				}

				totalMedals = 0;
				int scoreBits = in.readInt();
				for(int i = 0; i < 10; i++)
				{
					// Rating i is shifted down by 2i and masked to 2 bits. For example an int of
					// 128 gives bestStageScores[3] = 2 and adds 2 to totalMedals.
					bestStageScores[i] = (short)(scoreBits >> (i << 1) & 3);
					totalMedals += bestStageScores[i];
				}

				// Item flags are not part of the save, so they always start cleared after a load.
				unlockFlags = new byte[unlockSlotCount];
				for(int i = 0; i < unlockSlotCount; i++)
				{
					unlockFlags[i] = 0;
				}
			} else
			{
				resetProgress();
			}
		}
		catch(Exception e)
		{
			try
			{
				if(in != null)
				{
					in.close();
				}
			}
			catch(Throwable ignored) { }
			return;
		}
		catch(Throwable throwable)
		{
			try
			{
				if(in != null)
				{
					in.close();
				}
			}
			catch(Throwable ignored) { }
			throw throwable;
		}
		try
		{
			if(in != null)
			{
				in.close();
			}
		}
		catch(Throwable ignored) { }
	}

	/**
	 * Default profile: sound option 0, vibration off, no credits, stars or records, and unlock
	 * states 0 and 1 open. selectedLanguage -1 marks the profile as fresh for state 10.
	 */
	private static void resetProgress()
	{
		soundOption = 0;
		applySoundOption();
		setVibrate(false);
		selectedLanguage = -1;
		credits = 0;
		totalMedals = 0;
		for(int i = 0; i < 7; i++)
		{
			upgradeLevels[i] = 0;
		}

		upgradeLevels[0] = 1;
		upgradeLevels[1] = 1;
		for(int j = 0; j < 10; j++)
		{
			bestStageScores[j] = 0;
		}

		totalAirKills = 0;
		totalVehicleKills = 0;
		totalTurretKills = 0;
		totalLargeTargetKills = 0;
		totalGunKills = 0;
		totalMissileKills = 0;
		totalBombKills = 0;
		totalBeamKills = 0;
		stagesCompleted = 0;
		totalBonus = 0;
		rankLevel = 0;
		lastUnlockedStage = 1;
		highlightedStage = 0;
		stage = 0;
		savedCounter = 0;
		firstStageCleared = false;
		allCleared = false;
		endingSeen = false;
		unlockFlags = new byte[unlockSlotCount];
		for(int k = 0; k < unlockSlotCount; k++)
		{
			unlockFlags[k] = 0;
		}

		stageClearFlags = new byte[7];
		for(int l = 0; l < 7; l++)
		{
			stageClearFlags[l] = 0;
		}

	}

	/**
	 * Records-screen input for state 52. Left and right wrap selectedSection over 0 to 2. Up and
	 * down change the level in column 1 or the item in column 2, held within 0 to stageCellCount-1
	 * and 0 to unlockSlotCount-1, so they do nothing in column 0. Every check runs on the same
	 * tick, so two requests in one tick both reach setState and the later one wins.
	 */
	private static void handleRecordsInput()
	{
		if(isTapped(1L))
		{
			setState(108);
			scrollPos = 0;
		}
		if(isTapped(8192L))
		{
			setState(111);
		}
		if(isPrevHeld(0x20004L))
		{
			if(selectedSection > 0)
			{
				selectedSection--;
			} else
			{
				selectedSection = 2;
			}
		}
		if(isPrevHeld(0x40100L))
		{
			if(selectedSection < 2)
			{
				selectedSection++;
			} else
			{
				selectedSection = 0;
			}
		}
		if(isPrevHeld(32784L))
		{
			if(selectedSection == 1 && selectedLevel > 0)
			{
				selectedLevel--;
			}
			if(selectedSection == 2 && selectedItem > 0)
			{
				selectedItem--;
			}
		}
		if(isPrevHeld(65600L))
		{
			if(selectedSection == 1 && selectedLevel < stageCellCount - 1)
			{
				selectedLevel++;
			}
			if(selectedSection == 2 && selectedItem < unlockSlotCount - 1)
			{
				selectedItem++;
			}
		}
	}

/*
 * Draws the three-section Records screen and a scrollable statistics list, turns accumulated
 * counters into permanent unlock flags, and turns menu key presses into command codes. All state
 * is held in static fields shared by the draw methods, the input handlers and the command
 * dispatcher. selectedSection picks which Records section is active, menuCursor is the menu cursor
 * row and scrollPos is the first visible list row. markNewUnlocks must run before checkUnlocks:
 * once checkUnlocks has set unlockFlags, a later markNewUnlocks call reports nothing for those
 * slots. Menu input reads command codes from commandTable and passes them to runAction, which can
 * chain from one code to another.
 */
/**
 * Every member shown is static, so all screens share one set of state no matter which instance is
 * painted or run.
 */

    private static boolean activeFlag = false;

    private static int selectedLanguage;

  /**
   * cursorHistory and menuHistory are 4-deep stacks with the newest entry at index 0.
   */
    private static int[] cursorHistory;

    private static int[] menuHistory;

  /**
   * Each line holds an item id at [0] and the wrapped line number within that item at [1].
   * drawTextPanel skips lines whose [1] is negative or whose [0] is -100.
   */
    private static int[][] lineEntries;

  /**
   * One-element array reused by layoutSingleItem, so laying out a single item allocates nothing.
   */
    private static int[] singleItem;

    private static int bodyFontHeight;

    /**
     * When it equals 1, the player gets a gunFire sprite from set 40 and a shared default animation from
     * set 44 placed at 120,160; otherwise gunFire comes from set 19.
     * Selects the updateGame branch: 0 and 5 share the main path, and 1, 3, 4 and 6 each have
     * their own. Any other value skips straight to the item slots. It takes the value of
     * PlayerEntity.nextGameMode when an anchored move completes.
     */
    static byte gameMode;

    private static byte startLevelKind;

    /**
     * Per entry and per level row (level minus one, so rows 0..2), six stats: the first three are
     * summed into one bar and converted into maxTurnSpeed, maxScrollUp and maxScrollDown; then come
     * maxHealth (plus 20), fireRateLevel and groundFireRateLevel.
     */
    static short[][][] aircraftStats;

    /**
     * Stacks three panels, each starting 9 pixels below the previous one: a rank header, a grid of
     * cells with count markers, and a grid of unlock slots. A description panel sits below them,
     * and a pair of 2-pixel lines brackets the section chosen by selectedSection.
     */
    private static void drawRecords(Graphics graphics)
    {
        graphics.setClip(0, 0, 240, 320);
        drawBackground(graphics);

        // The header panel's height is the first rank cell's height plus 4. For example, a height
        // of 20 spans y=9..33, and the next panel starts at y=42.
        fillTranslucentRect(graphics, 0, 9, 240, sprites[61].cellHeight[0] + 4, 1279524792);

        // Height is one bodyFontHeight line for the title, plus three rows of cellHeight[6]+5, plus 4
        // pixels.
        fillTranslucentRect(graphics, 0, 9 + (sprites[61].cellHeight[0] +
            4) + 9, 240, bodyFontHeight + 3 * (sprites[61].cellHeight[6] + 5) + 4, 1279524792);

        fillTranslucentRect(graphics, 0, 9 + (sprites[61].cellHeight[0] +
            4) + 9 + (bodyFontHeight +
            3 * (sprites[61].cellHeight[6] + 5) + 4) +
            9, 240, bodyFontHeight + 2 * (sprites[62].cellHeight[24] + 2) + 4, 1279524792);

        fontImage.setFrame(1);

        int textY = 9 + (sprites[61].cellHeight[0] +
            4 - bodyFontHeight) / 2;
        // totalMedals is capped at 25, then divided by 5, giving 0..5, so the rank text is page
        // entry 193..198. For example, totalMedals=17 gives 3 and text 196.
        drawText(graphics, new StringBuffer().append(getPageText(192)).append(" - ").append(getPageText(193 + (totalMedals <= 25 ? totalMedals : 25) / 5)).toString(),
            20, textY, 0);

        // The same 0..5 index picks the rank cell, which is right-aligned so that it ends at
        // x=220.
        int rankIndex = 0 + (totalMedals <= 25 ? totalMedals : 25) / 5;
        sprites[61].drawCell(graphics, rankIndex,
            220 - sprites[61].cellWidth[rankIndex],
            9 + (sprites[61].cellHeight[0] +
            4 - sprites[61].cellHeight[rankIndex]) / 2, 0);

        drawText(graphics, getPageText(199), 120, 9 + (sprites[61].cellHeight[0] +
            4) + 9, 1);

        int rowY = 9 + (sprites[61].cellHeight[0] +
            4) + 9 + bodyFontHeight;
        int leftX;
        // Centres three cells of width cellWidth[6] with two 5-pixel gaps. For example, a width of
        // 60 gives (240-180-10)/2=25.
        int cellX = leftX = (240 - 3 * sprites[61].cellWidth[6] - 10) / 2;
        // Scores are read one slot ahead, so cell 0 uses bestStageScores[1].
        for (int cellIndex = 0; cellIndex < stageCellCount; cellIndex++) {
            if (bestStageScores[cellIndex + 1] > 0) {
                sprites[61].drawCell(graphics, cellIndex + 6,
                    cellX, rowY, 0);

                // Spreads three markers across the cell with four equal gaps. For a cell 60 wide
                // and markers 12 wide, spacing is (60-36)/4=6, so markers start at offsets 7, 25
                // and 43.
                int spacing = (sprites[61].cellWidth[cellIndex + 6] - 3 * sprites[61].cellWidth[15]) / 4;
                int countY = rowY + (sprites[61].cellHeight[cellIndex + 6] - sprites[61].cellHeight[15]) / 2;
                for (int marker = 0; marker < bestStageScores[cellIndex + 1]; marker++) {
                    sprites[61].drawCell(graphics, 15,
                        cellX + 1 + spacing + (spacing + sprites[61].cellWidth[15]) * marker, countY, 0);
                }
            }
            else
            {
                // A cell with no score is drawn from the other sheet at the same index offset by
                // one.
                sprites[62].drawCell(graphics, cellIndex + 1, cellX, rowY, 0);
            }

            // The selection frame appears only while the grid section (selectedSection == 1) is
            // active. It is offset one pixel up and left to surround the cell.
            if ((cellIndex == selectedLevel) && (selectedSection == 1)) {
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
            4) + 9 + (bodyFontHeight +
            3 * (sprites[61].cellHeight[6] + 5) + 4) +
            9, 1);

        int slotY = 9 + (sprites[61].cellHeight[0] +
            4) + 9 + (bodyFontHeight +
            3 * (sprites[61].cellHeight[6] + 5) + 4) +
            9 + bodyFontHeight;

        int slotStartX;
        // Centres seven cells of width cellWidth[18], leaving 14 pixels of total gap.
        int slotX = slotStartX = 0 + (240 - 7 * sprites[61].cellWidth[18] - 14) / 2;
        for (int slot = 0; slot < unlockSlotCount; slot++) {
            // A set flag draws sprites[61] cell slot+16. An unset flag draws sprites[62] cell
            // slot+10.
            if (unlockFlags[slot] > 0)
            {
                sprites[61].drawCell(graphics, slot + 16,
                    slotX, slotY, 0);
            }
            else
            {
                sprites[62].drawCell(graphics, slot + 10,
                    slotX, slotY, 0);
            }
            // The highlight uses a per-slot cell (slot+24) and shows only while the unlock section
            // (selectedSection == 2) is active.
            if ((slot == selectedItem) && (selectedSection == 2)) {
                sprites[62].drawCell(graphics, slot + 24,
                    slotX, slotY, 0);
            }

            // seven cells in the first row
            if (slot == 6) {
                // Only slot 6 wraps, so every slot after the seventh goes on the second row.
                slotY += sprites[61].cellHeight[18] + 2; slotX = slotStartX;
            } else {
                slotX += sprites[61].cellWidth[18] + 2;
            }
        }

        int panelX = (240 -
            sprites[55].cellWidth[50]) / 2;
        // The description panel is centred horizontally and sits 9 pixels below the unlock panel.
        int panelY = 9 + (sprites[61].cellHeight[0] +
            4) + 9 + (bodyFontHeight +
            3 * (sprites[61].cellHeight[6] + 5) + 4) +
            9 + (bodyFontHeight + 2 * (sprites[62].cellHeight[24] + 2) + 4) +
            9;

        sprites[55].drawCell(graphics, 50,
            panelX, panelY, 0);

        fontImage.setFrame(0);
        // When a grid section is active, the panel explains the selected entry with a box four
        // lines tall: text 207+selectedItem for an unlock slot, or 222+selectedLevel for a grid
        // cell.
        if (selectedSection == 2) {
            drawWrappedPage(graphics, 207 +
                selectedItem, panelX + 10, panelY, 240 -
                2 * (panelX + 10), 4 * fontHeight, 0, 0);
        }
        else if (selectedSection == 1) {
            drawWrappedPage(graphics, 222 +
                selectedLevel, panelX + 10, panelY, 240 -
                2 * (panelX + 10), 4 * fontHeight, 0, 0);
        }
        else
        {
            short[] sequence;
            // With no section active, the panel shows progress towards the next rank in a box two
            // lines tall. From totalMedals 25 upward the text is fixed.
            if (totalMedals >= 25)
            {
                sequence = encodeText(getPageText(203));
            } else {
                // Counts the steps to the next multiple of 5. For example, totalMedals=17 gives
                // 5-2=3.
                int remaining = 5 - totalMedals % 5;
                sequence = encodeText(new StringBuffer().append(getPageText(204)).append(" ").append(remaining).append("").append(" ").append(getPageText(113)).toString());
            }

            drawWrappedSequence(graphics, sequence, panelX + 10, panelY, 240 -
                2 * (panelX + 10), 2 * fontHeight, 0);
        }

        // The lines sit at the top and bottom edges of the active section. For sections 1 and 2
        // the top line starts 2 pixels into the 9-pixel gap above the panel.
        int lineTop = 0;
        int lineBottom = 0;
        switch (selectedSection) {
        case 0:
            lineTop = 7;
            lineBottom = 9 + (sprites[61].cellHeight[0] + 4);
            break;
        case 1:
            lineTop = 9 + (sprites[61].cellHeight[0] +
                4) + 9 - 2;
            lineBottom = 9 + (sprites[61].cellHeight[0] +
                4) + 9 + (bodyFontHeight +
                3 * (sprites[61].cellHeight[6] + 5) + 4);
            break;
        case 2:
            lineTop = 9 + (sprites[61].cellHeight[0] +
                4) + 9 + (bodyFontHeight +
                3 * (sprites[61].cellHeight[6] + 5) + 4) +
                9 - 2;
            lineBottom = 9 + (sprites[61].cellHeight[0] +
                4) + 9 + (bodyFontHeight +
                3 * (sprites[61].cellHeight[6] + 5) + 4) +
                9 + (bodyFontHeight +
                2 * (sprites[62].cellHeight[24] + 2) + 4);
            break;
        }

        graphics.setColor(3866549);
        graphics.fillRect(0, lineTop, 240, 2);
        graphics.fillRect(0, lineBottom, 240, 2);

        fontImage.setFrame(1);
        // The footer text is placed four thirds of a bodyFontHeight line above the bottom edge.
        drawText(graphics, getPageText(289), 120,
            320 - 4 * bodyFontHeight / 3, 1);

        drawSoftKey(graphics, 2, 11);
    }

    /**
     * Sets each unlock flag in unlockFlags once its counter reaches its threshold. It never
     * clears a flag, so each unlock persists until runAction's progress reset reallocates the
     * array.
     */
    private static void checkUnlocks()
    {
        if (totalAirKills >= 200) {
            unlockFlags[0] = 1;
        }
        // Slot 1 counts totalVehicleKills and totalTurretKills together, so 150 plus 50 is enough.
        if (totalVehicleKills + totalTurretKills >=
            200) {
            unlockFlags[1] = 1;
        }
        if (totalLargeTargetKills >= 200) {
            unlockFlags[2] = 1;
        }
        if (totalMissileKills >= 100) {
            unlockFlags[3] = 1;
        }
        if (totalBombKills >= 100) {
            unlockFlags[4] = 1;
        }
        if (totalBeamKills >= 100) {
            unlockFlags[5] = 1;
        }
        if (totalGunKills >= 100) {
            unlockFlags[6] = 1;
        }
        if (rankLevel >= 5) {
            unlockFlags[7] = 1;
        }

        // needs all seven stage flags set
        boolean unlocked = allCleared;
        // allCleared alone is not enough; one zero entry among the seven stage flags keeps slot 8
        // locked.
        if (unlocked) {
            for (int i = 0; i < 7; i++) {
                if (stageClearFlags[i] == 0) {
                    unlocked = false;
                    break;
                }
            }
        }
        if (unlocked) {
            unlockFlags[8] = 1;
        }
        // The lastUnlockedStage thresholds 4, 7 and 9 feed slots 9, 10 and 11. The progress reset restarts
        // lastUnlockedStage at 1.
        if (lastUnlockedStage >= 4) {
            unlockFlags[9] = 1;
        }
        if (lastUnlockedStage >= 7) {
            unlockFlags[10] = 1;
        }
        if ((lastUnlockedStage >= 9) && (allCleared)) {
            unlockFlags[11] = 1;
        }
        if (totalBonus >= 250000) {
            unlockFlags[12] = 1;
        }
        if ((lastUnlockedStage >= 9) && (allCleared))
            unlockFlags[13] = 1;
    }

    /**
     * Reports which flags the current counters would newly set. Each test repeats a checkUnlocks
     * threshold but also requires the unlockFlags slot to be 0, so flags that are already earned
     * never reappear.
     */
    private static void markNewUnlocks()
    {
        // The array is created on first use with unlockSlotCount entries. It is zeroed on every call so
        // that reports from an earlier call do not carry over.
        if (newUnlockFlags == null) {
            newUnlockFlags = new byte[unlockSlotCount];
        }
        for (int k = 0; k < unlockSlotCount; k++) {
            newUnlockFlags[k] = 0;
        }
        if ((totalAirKills >= 200) &&
            (unlockFlags[0] ==
            0)) {
            newUnlockFlags[0] = 1;
        }
        if ((totalVehicleKills + totalTurretKills >= 200) &&
            (unlockFlags[1] == 0)) {
            newUnlockFlags[1] = 1;
        }
        if ((totalLargeTargetKills >= 200) &&
            (unlockFlags[2] ==
            0)) {
            newUnlockFlags[2] = 1;
        }
        if ((totalMissileKills >= 100) &&
            (unlockFlags[3] == 0)) {
            newUnlockFlags[3] = 1;
        }
        if ((totalBombKills >= 100) &&
            (unlockFlags[4] == 0)) {
            newUnlockFlags[4] = 1;
        }
        if ((totalBeamKills >= 100) &&
            (unlockFlags[5] ==
            0)) {
            newUnlockFlags[5] = 1;
        }
        if ((totalGunKills >= 100) &&
            (unlockFlags[6] == 0)) {
            newUnlockFlags[6] = 1;
        }
        if ((rankLevel >= 5) &&
            (unlockFlags[7] ==
            0)) {
            newUnlockFlags[7] = 1;
        }

        // needs all seven stage flags set
        boolean unlocked = (allCleared) && (unlockFlags[8] == 0);
        if (unlocked) {
            for (int i = 0; i < 7; i++) {
                if (stageClearFlags[i] == 0) {
                    unlocked = false;
                    break;
                }
            }
        }
        if (unlocked) {
            newUnlockFlags[8] = 1;
        }
        if ((lastUnlockedStage >= 4) &&
            (unlockFlags[9] ==
            0)) {
            newUnlockFlags[9] = 1;
        }
        if ((lastUnlockedStage >= 7) &&
            (unlockFlags[10] == 0)) {
            newUnlockFlags[10] = 1;
        }
        if ((lastUnlockedStage >= 9) &&
            (allCleared) &&
            (unlockFlags[11] == 0)) {
            newUnlockFlags[11] = 1;
        }
        if ((totalBonus >= 250000) &&
            (unlockFlags[12] == 0))
            newUnlockFlags[12] = 1;
        if ((lastUnlockedStage >= 9) && (allCleared) && (unlockFlags[13] == 0))
            newUnlockFlags[13] = 1;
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
        selectFont(1);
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
        selectFont(1);
        fontImage.setFrame(1);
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

        selectFont(1);
        fontImage.setFrame(1);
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
            drawText(graphics, new StringBuffer().append("").append(totalAirKills).toString(), valueX, rowIndex * fontHeight + (20 + sprites[55].cellHeight[36]) + rowOffset, 0);
        }
        if ((scrollPos <= 1) &&
            (scrollPos + visibleRows > 1)) {
            int rowIndex = 1 - scrollPos;
            drawText(graphics, getPageText(275), labelX, rowIndex * fontHeight + (20 + sprites[55].cellHeight[36]) + rowOffset, 0);
            drawText(graphics, new StringBuffer().append("").append(totalVehicleKills).toString(), valueX, rowIndex * fontHeight + (20 + sprites[55].cellHeight[36]) + rowOffset, 0);
        }
        if ((scrollPos <= 2) &&
            (scrollPos + visibleRows > 2)) {
            int rowIndex = 2 - scrollPos;
            drawText(graphics, getPageText(276), labelX, rowIndex * fontHeight + (20 + sprites[55].cellHeight[36]) + rowOffset, 0);
            drawText(graphics, new StringBuffer().append("").append(totalTurretKills).toString(), valueX, rowIndex * fontHeight + (20 + sprites[55].cellHeight[36]) + rowOffset, 0);
        }
        if ((scrollPos <= 3) &&
            (scrollPos + visibleRows > 3)) {
            int rowIndex = 3 - scrollPos;
            drawText(graphics, getPageText(277), labelX, rowIndex * fontHeight + (20 + sprites[55].cellHeight[36]) + rowOffset, 0);
            drawText(graphics, new StringBuffer().append("").append(totalLargeTargetKills).toString(), valueX, rowIndex * fontHeight + (20 + sprites[55].cellHeight[36]) + rowOffset, 0);
        }
        // Slot 4 is skipped, so the kill counts and the next group are separated by a blank row.
        if ((scrollPos <= 5) &&
            (scrollPos + visibleRows > 5)) {
            int rowIndex = 5 - scrollPos;
            drawText(graphics, getPageText(278), labelX, rowIndex * fontHeight + (20 + sprites[55].cellHeight[36]) + rowOffset, 0);
            drawText(graphics, new StringBuffer().append("").append(totalMissileKills).toString(), valueX, rowIndex * fontHeight + (20 + sprites[55].cellHeight[36]) + rowOffset, 0);
        }
        if ((scrollPos <= 6) &&
            (scrollPos + visibleRows > 6)) {
            int rowIndex = 6 - scrollPos;
            drawText(graphics, getPageText(280), labelX, rowIndex * fontHeight + (20 + sprites[55].cellHeight[36]) + rowOffset, 0);
            drawText(graphics, new StringBuffer().append("").append(totalBombKills).toString(), valueX, rowIndex * fontHeight + (20 + sprites[55].cellHeight[36]) + rowOffset, 0);
        }
        if ((scrollPos <= 7) &&
            (scrollPos + visibleRows > 7)) {
            int rowIndex = 7 - scrollPos;
            drawText(graphics, getPageText(279), labelX, rowIndex * fontHeight + (20 + sprites[55].cellHeight[36]) + rowOffset, 0);
            drawText(graphics, new StringBuffer().append("").append(totalBeamKills).toString(), valueX, rowIndex * fontHeight + (20 + sprites[55].cellHeight[36]) + rowOffset, 0);
        }
        if ((scrollPos <= 8) &&
            (scrollPos + visibleRows > 8)) {
            int rowIndex = 8 - scrollPos;
            drawText(graphics, getPageText(281), labelX, rowIndex * fontHeight + (20 + sprites[55].cellHeight[36]) + rowOffset, 0);
            drawText(graphics, new StringBuffer().append("").append(totalGunKills).toString(), valueX, rowIndex * fontHeight + (20 + sprites[55].cellHeight[36]) + rowOffset, 0);
        }
        // Slot 9 is also skipped, giving a second blank row before the last two values.
        if ((scrollPos <= 10) &&
            (scrollPos + visibleRows > 10)) {
            int rowIndex = 10 - scrollPos;
            drawText(graphics, getPageText(283), labelX, rowIndex * fontHeight + (20 + sprites[55].cellHeight[36]) + rowOffset, 0);
            drawText(graphics, new StringBuffer().append("").append(stagesCompleted).toString(), valueX, rowIndex * fontHeight + (20 + sprites[55].cellHeight[36]) + rowOffset, 0);
        }
        if ((scrollPos <= 11) &&
            (scrollPos + visibleRows > 11)) {
            int rowIndex = 11 - scrollPos;
            drawText(graphics, getPageText(282), labelX, rowIndex * fontHeight + (20 + sprites[55].cellHeight[36]) + rowOffset, 0);
            drawText(graphics, new StringBuffer().append("").append(totalBonus).toString(), valueX, rowIndex * fontHeight + (20 + sprites[55].cellHeight[36]) + rowOffset, 0);
        }

        drawSoftKey(graphics, 2, 11);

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
     * A value of -1 in menuPage and menuCursor means no page or row is chosen yet. Both four-entry
     * history stacks are filled with -1, and runAction case 13 tests the first entry of
     * menuHistory against -1.
     */
    private static void initMenuState()
    {
        menuPage = -1;
        menuCursor = -1;
        lineEntries = new int[105][2];
        singleItem = new int[1];
        cursorHistory = new int[4];
        menuHistory = new int[4];
        for (int i = 0; i < 4; i++) {
            cursorHistory[i] = -1;
            menuHistory[i] = -1;
        }
        // The field is cleared first, so a read of it during getRowHeight sees zero rather
        // than an old value.
        rowHeight = 0;
        rowHeight = getRowHeight();
    }

    /**
     * Only the first matching key branch acts in each call. The scroll update at the end uses the
     * up and down masks again, independently of that branch.
     */
    private static void handleMenuPageInput()
    {
        if (isPrevHeld(131076L)) {
            if (menuType(menuPage) == 0) {
                // skip disabled entries, wrapping around
                do {
                    menuCursor -= 1;
                    if (menuCursor < 2) {
                        menuCursor = currentItems[0] - 2;
                    }
                }
                while ((currentItems[menuCursor] & 0x1000) != 0);
                measureSelectedItem();
            }
        } else if (isPrevHeld(262400L)) {
            if (menuType(menuPage) == 0) {
                do {
                    menuCursor += 1;
                    if (menuCursor > currentItems[0] - 2) {
                        menuCursor = 2;
                    }
                }
                while ((currentItems[menuCursor] & 0x1000) != 0);
                measureSelectedItem();
            }
        } else if (isPrevHeld(32784L)) {
            // Sideways keys act only on pages 1, 3 and 9. Row command 5 steps the value through
            // cycleSoundOption, and row command 6 toggles vibration in either direction.
            switch (menuPage) {
            case 1:
            case 3:
            case 9:
                if (commandTable[menuPage][
                    menuCursor] == 5) {
                    cycleSoundOption(false);
                }
                if (commandTable[menuPage][menuCursor] == 6) {
                    toggleVibration();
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
                    menuCursor] == 5) {
                    cycleSoundOption(true);
                }
                if (commandTable[menuPage][menuCursor] == 6) {
                    toggleVibration();
                }
                break;
            default:
                break;
            }
        }
        else if (isTapped(4096L)) {
            // The confirm code is stored at slot menuItems[page][0]-1 of the page's commandTable
            // row. A row flagged 0x800 blocks confirm.
            if ((menuItems[menuPage][menuCursor] & 0x800) == 0) {
                runAction(commandTable[menuPage][menuItems[menuPage][0] - 1]);
            }
        }
        else if (isTapped(8192L)) {
            // The back code is stored one slot after the confirm code and is never blocked.
            runAction(commandTable[menuPage][menuItems[menuPage][0]]);
        }
        else if (isTapped(20512L) && (menuItems[menuPage][menuCursor] & 0x800) == 0)
        {
            runAction(commandTable[menuPage][menuItems[menuPage][0] - 1]);
        }

        if (isPrevHeld(131076L)) {
            if (scrollPos > 0) {
                scrollPos -= 1;
            }
        } else if (isPrevHeld(262400L) && scrollPos < lineCount - linesPerPage) {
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
                    action = commandTable[menuPage][menuCursor];
                    continue;
                }
            case 2:
                // Both arguments pop their own stack, so the previous page and its cursor row are
                // restored together.
                enterMenu(popHistory(menuHistory), popHistory(cursorHistory), false);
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
                        PlayerEntity.maxTurnSpeed = (aircraftStats[6][2][0] <<
                            10 << 4) / 16 / 2;
                        PlayerEntity.maxScrollUp = (aircraftStats[6][2][1] <<
                            10 << 4) / 16 / 2;
                        PlayerEntity.maxScrollDown = (aircraftStats[6][2][2] <<
                            10 << 4) / 16 / 2;
                    }
                    gameMode = startLevelKind;
                    setState(85);
                    return;
                case 15:
                    // reset all progress
                    credits = 0;
                    totalMedals = 0;
                    for (int i = 0; i < 7; i++) {
                        upgradeLevels[i] = 0;
                    }
                    upgradeLevels[0] = 1;
                    upgradeLevels[1] = 1;
                    for (int i = 0; i < 10; i++) {
                        bestStageScores[i] = 0;
                    }

                    totalAirKills = 0;
                    totalVehicleKills = 0;
                    totalTurretKills = 0;
                    totalLargeTargetKills = 0;
                    totalGunKills = 0;
                    totalMissileKills = 0;
                    totalBombKills = 0;
                    totalBeamKills = 0;
                    stagesCompleted = 0;
                    totalBonus = 0;
                    rankLevel = 0;

                    lastUnlockedStage = 1;

                    highlightedStage = 0;

                    stage = 0;
                    selectedAircraft = 0;

                    unlockFlags = new byte[unlockSlotCount];
                    for (int i = 0; i < unlockSlotCount; i++)
                    {
                        unlockFlags[i] = 0;
                    }

                    stageClearFlags = new byte[7];
                    for (int i = 0; i < 7; i++) {
                        stageClearFlags[i] = 0;
                    }

                    firstStageCleared = false;
                    allCleared = false;
                    endingSeen = false;
                    saveProgress(false);
                    action = 2;
                    continue;
                case 18:
                    // Code 3 and code 4 share this sequence on page 18 but switch to states 85 and
                    // 100 respectively.
                    stopActiveMusic();
                    stopActiveSound();
                    setState(85);
                    return;
                default:
                    return;
                }
            case 4:
                switch (menuPage) {
                case 18:
                    stopActiveMusic();
                    stopActiveSound();
                    setState(100);
                    return;
                default:
                    // On any page except 18, code 4 acts as back.
                    action = 2;
                    continue;
                }
            case 5:
                cycleSoundOption(true);
                return;
            case 6:
                toggleVibration();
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
                stopCurrentTrack();
                if (hasAppUrl) {
                    pendingUrl = infoUrl;
                }
                return;
            case 12:
                // The cursor row is selectedLanguage+2 because selectable rows start at 2. This is
                // the inverse of the assignment in code 13.
                enterMenu(0, selectedLanguage + 2, true);
                return;
            case 13:
                // Changes the language pack, then returns through the history stack if it holds a
                // page, or else opens page 1 at row 2. Progress is saved in both cases.
                selectedLanguage = menuCursor - 2;
                unloadPack();
                setPackId(getAvailablePackId(selectedLanguage));
                loadPack();
                if (menuHistory[0] !=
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
                // soundOption works as two bits. Values 1 and 3 set the first flag, and 2 and 3 set
                // the second, so 3 turns on both.
                setPlayFlagsAndReset(soundOption == 1 || soundOption == 3, soundOption == 2 || soundOption == 3, false);

                playStageMusic();

                if (PlayerEntity.beamState != 0) {
                    PlayerEntity.beamState = 0;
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

/*
 * Runs the menu and stage-select screens of a 240x320 canvas, with all state held in static
 * fields. Each menu is a row of menuItems: slot 0 holds an end index L, slot 1 a title id, slots 2
 * to L-2 the item ids (low 11 bits an id, bit 0x1000 hides the item), and slots L-1 and L two more
 * values. enterMenu must run before drawMenu or drawTextPanel: it saves the previous menu and
 * selection in small history stacks, counts visible items, sizes the page and, for text menus,
 * wraps the text into lineEntries. handleStageSelectInput and drawStageSelect share
 * highlightedStage, lastUnlockedStage, scrollPos and crosshairStep. Input changes these values and
 * the draw methods read them.
 */
/**
 * Every member is static, so there is one menu position and one stage selection per process. Any
 * call changes the state that every later draw reads.
 */

  private static int[] groupOffsets = { 0, 6, 15, 19, 22, 40, 43, 56, 65 };

  private static int[] rangeTable = { 0, 7 };

  private static byte[] textBytes;
  private static short[] textOffsets;
  private static short[] textLengths;
  private static byte[] flagBytes;
  private static byte[] stateBytes;

  private static short[][][] sequenceTable;
  private static boolean optionFlag;

  private static String[] strings;
  public static short delayInput;

  public static boolean stageSelected;
  private static boolean secondaryFlag;
  /**
   * One 64x64 ARGB tile reused by fillTranslucentRect. fillColor records the colour it holds, and
   * -1 forces a refill.
   */
  private static int[] fillBuffer;
  private static int fillColor;
  private static Image fillImage;

  private static int visibleItemCount;
  /**
   * Index of the first item without the hide bit, or -1 when every item is hidden.
   */
  private static int firstVisibleItem;
  /**
   * Number of rows that fit in availableHeight. It is never below 1.
   */
  private static int itemsPerPage;

  private static int firstDrawnItem;

  private static boolean pauseMenuOpen;

  private static int textX;
  private static int itemWidth;

  private static int baseValue;
  /**
   * Set back to baseValue, together with both counters, when any stage other than 4 is confirmed.
   */
  private static int currentValue;
  private static int firstCounter;
  private static int secondCounter;

  /**
   * Measures the selected row for layout. For option items 34 and 35 it adds the label, ": " and
   * the current value. Menu 0 replaces the result with the width of the slot label alone.
   */
  private static void measureSelectedItem()
  {
    int itemId;
    // The mask strips flag bits such as 0x1000, so a hidden or flagged item still matches its id.
    if ((itemId = currentItems[menuCursor] & 0x7FF) == 34)
    {
      itemWidth = (
        measureSequence(getPage(soundTextId)) + 
        measureSequence(encodeText(": ")));
    }
    else if (itemId == 35)
    {
      itemWidth = (
        measureSequence(getPage((vibrationOn ? 85 : 86))) + 
        measureSequence(encodeText(": ")));
    }
    else itemWidth = 0;
    // Menu 0 rows draw slot labels rather than their ids, so the width computed above is thrown
    // away.
    if (menuPage == 0) {
      itemWidth = measureSequence(packNames[getAvailablePackId(menuCursor - 2)]);
      return;
    }
    itemWidth += measureSequence(getPage(itemId));
  }

  /**
   * Index 1 and index 0 both lie below the first item slot (2). enterMenu therefore moves the
   * selection to the first visible item whenever the menu has one.
   */
  static void openMenu(int id)
  {
    if (menuType(id) == 0)
    {
      enterMenu(id, 1, true);
      return;
    }
    enterMenu(id, 0, true);
  }

  /**
   * Prepares menu menuId for display, with itemIndex as the requested selection. When saveItemPath
   * is true, the menu and selection being left are pushed first so popHistory can restore them.
   */
  private static void enterMenu(int menuId, int itemIndex, boolean saveItemPath)
  {
    pauseMenuOpen = false;
    switch (menuType(menuId))
    {
    case 0:
      switch (menuId)
      {
      case 0:
        // An end index of 3 or less means the row holds no items, so menu 0 is built only once.
        // For example, availablePackCount 2 gives L = 5, slots 2 and 3 = 95 (type 13), slot 4 = 19
        // (type 13) and slot 5 set below.
        if (menuItems[0][0] - 3 <= 0)
        {
          int count = availablePackCount;
          menuItems[0][0] = (count + 1 + 2);
          commandTable[0][0] = (byte)(count + 1 + 2);
          menuItems[0][1] = 95;
          commandTable[0][1] = 0;
          menuItems[0][(menuItems[0][0] - 1)] = 19;
          commandTable[0][(menuItems[0][0] - 1)] = 13;
          for (int idx = 0; idx < count; idx++)
          {
            menuItems[0][(idx + 2)] = 95;
            commandTable[0][(idx + 2)] = 13;
          }
        }
        // Slot L is refreshed on every entry because it depends on the top of menuHistory: value 9
        // with type 0 when that top is -1, otherwise 11 with type 2.
        commandTable[0][menuItems[0][0]] = (byte)(
          (menuHistory[0] == -1 ? 0 : 2));
        menuItems[0][menuItems[0][0]] = (menuHistory[0] == -1 ? 9 : 11);

        break;
      case 2:
        {
          int urlItemIndex = -1;
          // The search covers slots 2 to L-3, and the index stays -1 when id 298 is absent.
          for (int slot = 2; slot < menuItems[2][0] - 2; slot++) {
            if ((0x7FF & menuItems[2][slot]) == 298) {
              urlItemIndex = slot;
              break;
            }
          }
          // bit 0x1000 hides a menu item
          if ((hasAppUrl) && (urlItemIndex >= 0)) {
            menuItems[2][urlItemIndex] &= ~0x1000;
            break;
          }
          menuItems[2][urlItemIndex] |= 0x1000;
          break;
        }
      case 9:
        // pauseMenuOpen is cleared at the start of every entry and set again only for menu 9.
        pauseMenuOpen = true;
        break;
      default:
        break;
      }
      break;
    case 3:
      selectFont(2);
      linesPerPage = ((290 - sprites[55].cellHeight[36] - sprites[58].cellHeight[2] - 10 - 
        10) / fontHeight);
      layoutSingleItem(currentItems[1], 240 - 2 * ((240 - sprites[55].cellWidth[36]) / 2 + 10));
      break;
    default:
      break;
    }

    // Both pushes happen before menuPage and menuCursor are overwritten, so the history
    // records the screen being left. Moving them below would store the new menu instead.
    if (saveItemPath) {
      pushHistory(menuPage, menuHistory);
    }
    menuPage = menuId;
    if (saveItemPath) {
      pushHistory(menuCursor, cursorHistory);
    }
    menuCursor = itemIndex;
    currentItems = menuItems[menuPage];

    visibleItemCount = 0;
    firstVisibleItem = -1;
    // Counts the items without the hide bit and records the first one. Hidden items take no row
    // and cannot be selected from this start position.
    for (int slot = 2; slot <= currentItems[0] - 2; slot++)
    {
      if ((0x1000 & currentItems[slot]) != 0) continue;
      if (firstVisibleItem == -1) firstVisibleItem = slot;
      visibleItemCount += 1;
    }
    // For example, an available height of 200 with a rowHeight of 30 gives 200 / 40 = 5 rows per
    // page.
    itemsPerPage = (availableHeight() / (rowHeight + 10));
    if (menuCursor < firstVisibleItem) {
      menuCursor = firstVisibleItem;
    }
    if (itemsPerPage == 0)
    {
      itemsPerPage = 1;
    }

    displayedItemCount = (visibleItemCount > itemsPerPage ? itemsPerPage : visibleItemCount);

    switch (menuType(menuPage))
    {
    case 0:
      textAnchor = 1;
      measureSelectedItem();
      break;
    // Text menus wrap the text of their first item (slot 2), or extraItems for menu 19, to the
    // panel's inner width.
    case 1:
      textAnchor = 4;
      if (menuPage == 19) {
        layoutItems(extraItemCount, extraItems, 240 - 2 * ((240 - sprites[55].cellWidth[36]) / 2 + 10));
      }
      else {
        layoutSingleItem(currentItems[2], 240 - 2 * ((240 - sprites[55].cellWidth[36]) / 2 + 10));
      }
      // If the first layout overflows the page, the text is wrapped again, narrower by the width
      // of the scroll-arrow frame. This can change lineCount, and drawTextPanel uses the same
      // narrower width.
      if (visibleLineCount < lineCount)
      {
        // leave room for the scroll arrows
        if (menuPage == 19) {
          layoutItems(
            extraItemCount, 
            extraItems, 
            240 - 
            2 * (
            (240 - sprites[55].cellWidth[36]) / 2 + 
            10) - 
            sprites[55].cellWidth[0]);
          break;
        }
        layoutSingleItem(
          currentItems[2], 
          240 - 
          2 * (
          (240 - sprites[55].cellWidth[36]) / 2 + 
          10) - 
          sprites[55].cellWidth[0]);
      }
      break;
    default:
      break;
    }

    setState(50);
  }

  /**
   * Returns 1 for the text menus 5, 11, 12, 16, 17 and 19, 4 for menu 14, and 0 for every other
   * id.
   */
  private static int menuType(int menuId)
  {
    switch (menuId)
    {
    case 5:
    case 11:
    case 16:
    case 17:
    case 12:
    case 19:
      return 1;
    case 14:
      return 4;
    default:
      return 0;
    }
  }

  /**
   * Shifts slots 0 to 2 up by one, dropping slot 3. For example, [a,b,c,d] with v pushed becomes
   * [v,a,b,c].
   */
  private static void pushHistory(int value, int[] historyArray)
  {
    for (int historyIndex = 3; historyIndex > 0; historyIndex--)
    {
      historyArray[historyIndex] = historyArray[(historyIndex - 1)];
    }
    historyArray[0] = value;
  }

  /**
   * Shifts slots 1 to 3 down, leaving slot 3 duplicated: [a,b,c,d] becomes [b,c,d,d] and returns
   * a. A negative top entry is returned as 2.
   */
  private static int popHistory(int[] historyArray)
  {
    int result = historyArray[0];

    for (int historyIndex = 0; historyIndex < 3; historyIndex++)
    {
      historyArray[historyIndex] = historyArray[(historyIndex + 1)];
    }
    if (result < 0)
      return 2;
    return result;
  }

  /**
   * Height between the header frame (placed at y 20, plus 1 pixel) and the soft-key bar frame at
   * the bottom of the 320-pixel screen.
   */
  private static int availableHeight()
  {
    return 320 - (sprites[60].cellHeight[0] + 20 + 1) - 
      sprites[58].cellHeight[19];
  }

  /**
   * Lays out a single text item through the shared one-element array.
   */
  private static void layoutSingleItem(int itemId, int textWidth)
  {
    singleItem[0] = itemId;
    layoutItems(1, singleItem, textWidth);
  }

  // splits the given items into wrapped lines of the given width
  private static void layoutItems(int itemCount, int[] items, int textWidth) {
    // Every item takes at least one line, even when countPageLines returns 0. For example, an item
    // of 3 lines followed by an empty item gives lineCount 4 and entries (A,0), (A,1), (A,2),
    // (B,0).
    selectFont(1);

    // Scrolling restarts at the top on every new layout, so an old offset cannot point past the
    // new lineCount.
    scrollPos = 0;
    lineCount = 0;
    for (int idx = 0; idx < itemCount; idx++)
    {
      int lines;
      if ((lines = countPageLines(items[idx], textWidth)) == 0)
      {
        lines = 1;
      }

      for (int line = 0; line < lines; line++)
      {
        lineEntries[(lineCount + line)][0] = items[idx];
        lineEntries[(lineCount + line)][1] = line;
      }
      lineCount += lines;
    }
    linesPerPage = ((290 - sprites[55].cellHeight[36] - sprites[58].cellHeight[2] - 10 - 
      10) / bodyFontHeight);

    visibleLineCount = (lineCount > linesPerPage ? linesPerPage : lineCount);
  }

  /**
   * Height of frame 1 of sprite 58, the highlighted row background that drawMenu places behind the
   * selected item.
   */
  private static int getRowHeight() {
    return sprites[58].cellHeight[1];
  }

  /**
   * Tiles frame 0 of sprite 59 across the screen at its vertical centre. If the frame width does
   * not divide 240, one more copy is drawn flush right. For example, a width of 100 draws at 0 and
   * 100, then at 140.
   */
  private static void drawBackground(Graphics graphics)
  {
    graphics.setClip(0, 0, 240, 320);
    int drawY = (320 - sprites[59].cellHeight[0]) / 2;
    for (int index = 0; index < 240 / sprites[59].cellWidth[0]; index++)
    {
      sprites[59].drawCell(graphics, 0, index * sprites[59]
        .cellWidth[0], drawY, 0);
    }

    if ((sprites[59].cellWidth[0] < 240) && 
      (0 != 240 % sprites[59].cellWidth[0]))
    {
      sprites[59].drawCell(graphics, 0, 240 - sprites[59]
        .cellWidth[0], drawY, 0);
    }
  }

  /**
   * Places frames 25 and 26 at the left and right edges of the row-highlight frame, at height
   * drawY.
   */
  private static void drawSideArrows(Graphics graphics, int drawY)
  {
    int leftX = (240 - sprites[58].cellWidth[1]) / 2;
    int rightX = (240 + sprites[58].cellWidth[1]) / 2;
    sprites[58].drawCell(graphics, 25, leftX, drawY, 0);
    sprites[58].drawCell(graphics, 26, rightX, drawY, 0);
  }

  /**
   * Draws the title of the text menu, a bordered panel, the page of wrapped lines starting at
   * scrollPos, and up or down arrows when lines are out of view.
   */
  private static void drawTextPanel(Graphics graphics)
  {
    int textTop = 20 + sprites[55].cellHeight[36];
    int textLeft = (240 - sprites[55].cellWidth[36]) / 2 + 10;
    int textWidth = 240 - 2 * ((240 - sprites[55].cellWidth[36]) / 2 + 10);
    int pageLines = linesPerPage;
    graphics.setClip(0, 0, 240, 320);
    sprites[55].drawCell(graphics, 36, (240 - sprites[55]
      .cellWidth[36]) / 2, 10, 0);
    selectFont(2);
    drawText(
      graphics, 
      getPageText(currentItems[1]), 
      120, 
      10 + (
      sprites[55].cellHeight[36] - fontHeight) / 2, 1);

    // The panel extends 10 pixels beyond the text area on each side, so it is 20 pixels wider than
    // the text.
    int panelWidth = 240 - 
      2 * (
      (240 - sprites[55].cellWidth[36]) / 2 + 
      10) + 20;
    int panelHeight = 290 - sprites[55].cellHeight[36] - sprites[58].cellHeight[2];
    int panelX = (240 - sprites[55].cellWidth[36]) / 2 + 10 - 
      10;
    int panelY = 20 + sprites[55].cellHeight[36];
    drawWindowBorder(graphics, panelX, panelY, panelWidth, panelHeight);
    selectFont(1);

    fontImage.setFrame(1);
    int lineWidth = textWidth;
    // Uses the same narrower width that enterMenu chose when the text overflowed, so the lines fit
    // as they were wrapped.
    if (visibleLineCount < lineCount) {
      lineWidth = textWidth - sprites[55].cellWidth[0];
    }
    int y = textTop + 5;
    for (int line = scrollPos; (line < scrollPos + pageLines) && (line < lineCount); line++)
    {
      if ((lineEntries[line][1] >= 0) && 
        (lineEntries[line][0] != -100)) {
        // The last argument before the line index is the height left on the page below this line:
        // (scrollPos + pageLines - line) * fontHeight.
        drawWrappedPage(graphics, lineEntries[line][0], textLeft, y, lineWidth, 
          (scrollPos + pageLines - line) * fontHeight, lineEntries[line][1], textAnchor);
      }
      y += fontHeight;
    }
    if (pageLines < lineCount)
    {
      if (scrollPos > 0)
      {
        sprites[55].drawCell(graphics, 0, panelX + 
          panelWidth - 4, panelY + 3, 0);
      }
      if (scrollPos + pageLines < lineCount)
      {
        sprites[55].drawCell(graphics, 1, panelX + 
          panelWidth - 4, panelY + 
          panelHeight - 3, 0);
      }
    }
  }

  /**
   * side * 240 >> 1 gives x 0, 120 or 240 for side 0, 1 or 2.
   */
  private static void drawSoftKey(Graphics graphics, int side, int frame)
  {
    int drawX = side * 240 >> 1;
    graphics.setClip(0, 0, 240, 320);
    sprites[58].drawCell(graphics, frame, drawX, 320, 0);
  }

  /**
   * Draws the header image and the visible page of the current list menu, highlights the selected
   * row, and adds scroll arrows when not every item fits.
   */
  private static void drawMenu(Graphics graphics)
  {
    if (sprites[60] != null)
    {
      sprites[60].drawCell(graphics, 0, 
        (240 - sprites[60].cellWidth[0]) / 2, 20, 0);
    }

    selectFont(2);
    fontImage.setFrame(0);
    if (menuItems[menuPage][0] - 3 <= 0) {
      return;
    }

    if (textAnchor == 4) {
      textX = 1;
    }
    else if (textAnchor == 1) {
      textX = 120;
    }

    // This is a pixel height: n rows each rowHeight + 10 tall, minus the trailing gap. For
    // example, 4 rows of 30 give 150.
    int listHeight = displayedItemCount * (getRowHeight() + 10) - 10;

    int drawY = sprites[60].cellHeight[0] + 20 + 1 + 
      (
      availableHeight() - 
      listHeight) / 2;

    // These menus show wrapped text from slot 1 above their items, so the list is moved below that
    // text when centring would overlap it.
    if ((menuPage == 8) || 
      (menuPage == 10) || 
      (menuPage == 6) || 
      (menuPage == 7) || 
      (menuPage == 15) || 
      (menuPage == 18))
    {
      int textBottomY = 20 + 
        sprites[60].cellHeight[0] + textHeight + 
        fontHeight * 
        countPageLines(currentItems[1], 238);
      drawY = drawY >= textBottomY ? drawY : textBottomY;
    }

    firstDrawnItem = 2;

    if (visibleItemCount > itemsPerPage) {
      // choose the first row so that the selection stays near the middle
      int halfPage = itemsPerPage >> 1;
      int[] recentItems = new int[itemsPerPage];
      int itemsToCursor = 0;
      int itemsAfterCursor = 0;

      for (int itemIndex = firstVisibleItem; itemIndex <= currentItems[0] - 2; itemIndex++)
      {
        if ((currentItems[itemIndex] & 0x1000) != 0)
          continue;
        if (itemIndex <= menuCursor)
        {
          itemsToCursor++;
          for (int i = itemsPerPage - 1; i > 0; i--)
          {
            recentItems[i] = recentItems[(i - 1)];
          }
          recentItems[0] = itemIndex; continue;
        }

        itemsAfterCursor++;
      }

      if (itemsAfterCursor >= itemsPerPage - halfPage - 1)
      {
        if (itemsToCursor > halfPage) {
          firstDrawnItem = recentItems[halfPage];
        }
        else {
          firstDrawnItem = recentItems[(itemsToCursor - 1)];
        }
      }
      else firstDrawnItem = recentItems[(itemsPerPage - itemsAfterCursor - 1)];

    }
    else
    {
      firstDrawnItem = firstVisibleItem;
    }

    byte drawnCount = 0;
    // Hidden items are skipped without using a row, and drawing stops after itemsPerPage rows.
    for (int item = firstDrawnItem; (item <= currentItems[0] - 2) && (drawnCount < itemsPerPage); item++)
    {
      if ((currentItems[item] & 0x1000) != 0) {
        continue;
      }
      drawnCount++;

      int rowX = textX;

      // The row background is moved up by half the difference between rowHeight and textHeight, so
      // the text sits in its middle.
      if (item == menuCursor)
      {
        sprites[58].drawCell(graphics, 1, 
          (240 - sprites[58].cellWidth[1]) / 2, drawY - (
          rowHeight - textHeight) / 2, 0);
        selectFont(2);
        fontImage.setFrame(1);
      }
      else
      {
        sprites[58].drawCell(graphics, 0, 
          (240 - sprites[58].cellWidth[0]) / 2, drawY - (
          rowHeight - textHeight) / 2, 0);
        selectFont(2);
        fontImage.setFrame(0);
      }

      if (currentItems[item] == 34)
      {
        drawText(graphics, 
          getPageText(currentItems[item]) + ": " + 
          getPageText(soundTextId), rowX, drawY, textAnchor);
        drawSideArrows(graphics, drawY + textHeight / 2);
      }
      else if (currentItems[item] == 35)
      {
        drawText(graphics, 
          getPageText(currentItems[item]) + ": " + 
          getPageText(vibrationOn ? 85 : 86), rowX, drawY, textAnchor);
        drawSideArrows(graphics, drawY + textHeight / 2);
      }
      else if ((menuPage == 0) && (currentItems[item] == 95))
      {
        // On menu 0, item 95 rows draw the label of their slot, row - 2 mapped through getAvailablePackId.
        drawString(graphics, packNames[getAvailablePackId(item - 2)], rowX, drawY, textAnchor);
      }
      else
      {
        drawPageText(graphics, 
          currentItems[item] & 0x7FF, rowX, drawY, textAnchor);
      }

      drawY += rowHeight + 10;
    }
    // Arrows go half a row gap above the centred list start and below the last row of a full page.
    if (visibleItemCount > itemsPerPage) {
      int topArrowY = sprites[60].cellHeight[0] + 20 + 1 + (
        availableHeight() - 
        listHeight) / 2 - (rowHeight + 
        10) / 2;

      sprites[55].drawCell(graphics, 0, 
        120 + 
        sprites[55].cellWidth[0] / 2, topArrowY, 0);
      int bottomY = topArrowY + (rowHeight + 10) / 2 + 
        (rowHeight + 10) * itemsPerPage;
      sprites[55].drawCell(graphics, 1, 
        120 + 
        sprites[55].cellWidth[0] / 2, bottomY, 0);
    }
  }

  // fills the area in 64x64 tiles from a cached ARGB buffer
  private static void fillTranslucentRect(Graphics graphics, int x, int y, int width, int height, int color)
  {
    if (fillBuffer == null)
    {
      fillBuffer = new int[4096];
      fillColor = -1;
    }
    if (fillColor != color)
    {
      for (int i = 0; i < 4096; i++)
        fillBuffer[i] = color;
      fillColor = color;
      // Drawn as an image: MicroEmulator's drawRGB copies the pixels over the screen unblended.
      fillImage = Image.createRGBImage(fillBuffer, 64, 64, true);
    }

    // One extra column and row are always visited. The final tile of each is trimmed to the
    // rectangle edge by tileWidth and tileHeight.
    int columns = width / 64 + 1;
    int rows = height / 64 + 1;

    int tileX = x;
    int tileWidth = 64;
    for (int k = 0; k < columns; k++)
    {
      if (x + width < tileX + tileWidth) {
        tileWidth = x + width - tileX;
      }
      int tileY = y;
      int tileHeight = 64;
      for (int l = 0; l < rows; l++)
      {
        if (y + height < tileY + tileHeight)
          tileHeight = y + height - tileY;
        graphics.drawRegion(fillImage, 0, 0, tileWidth, tileHeight, 0, tileX, tileY, 20);
        tileY += 64;
      }
      tileX += 64;
    }
  }

  /**
   * Fills the interior with a solid colour, then tiles the top and bottom edges (frames 61 and 60)
   * and the side edges (frames 59 and 58). One more edge piece is drawn flush against each far
   * corner to cover any leftover, and the corners are drawn last so they overlap the edge tiles.
   */
  private static void drawWindowBorder(Graphics graphics, int x, int y, int width, int height)
  {
    graphics.setColor(9005898);
    graphics.fillRect(x + sprites[55].cellWidth[54], 
      y + sprites[55].cellHeight[54], 
      width - 
      sprites[55].cellWidth[54] - 
      sprites[55].cellWidth[55], 
      height - 
      sprites[55].cellHeight[54] - 
      sprites[55].cellHeight[56]);

    for (int drawX = x + sprites[55].cellWidth[54]; 
      drawX < x + width - 
      sprites[55].cellWidth[55]; 
      drawX += sprites[55].cellWidth[61])
    {
      sprites[55].drawCell(graphics, 61, drawX, y, 0);
      sprites[55].drawCell(graphics, 60, 
        drawX, 
        y + height - 
        sprites[55].cellHeight[60], 0);
    }

    sprites[55].drawCell(graphics, 61, 
      x + width - 
      sprites[55].cellWidth[55] - 
      sprites[55].cellWidth[61], 
      y, 0);
    sprites[55].drawCell(graphics, 60, 
      x + width - 
      sprites[55].cellWidth[55] - 
      sprites[55].cellWidth[61], 
      y + height - 
      sprites[55].cellHeight[60], 0);

    for (int drawY = y + sprites[55].cellHeight[54]; 
      drawY < y + height - 
      sprites[55].cellHeight[56] - 
      sprites[55].cellHeight[59]; 
      drawY += sprites[55].cellHeight[59])
    {
      sprites[55].drawCell(graphics, 59, x, drawY, 0);
      sprites[55].drawCell(graphics, 58, 
        x + width - 
        sprites[55].cellWidth[58], drawY, 0);
    }

    sprites[55].drawCell(graphics, 59, x, 
      y + height - 
      sprites[55].cellHeight[57] - 
      sprites[55].cellHeight[59], 0);
    sprites[55].drawCell(graphics, 58, 
      x + width - 
      sprites[55].cellWidth[58], 
      y + height - 
      sprites[55].cellHeight[57] - 
      sprites[55].cellHeight[59], 0);

    sprites[55].drawCell(graphics, 54, x, y, 0);
    sprites[55].drawCell(graphics, 56, x, 
      y + height - 
      sprites[55].cellHeight[56], 0);
    sprites[55].drawCell(graphics, 55, 
      x + width - 
      sprites[55].cellWidth[55], y, 0);
    sprites[55].drawCell(graphics, 57, 
      x + width - 
      sprites[55].cellWidth[57], 
      y + height - 
      sprites[55].cellHeight[57], 0);
  }

  /**
   * Handles stage-select keys: unlocking, scrolling the description, moving between stages,
   * confirming and leaving. The masks passed to isTapped and isPrevHeld group several key bits
   * each.
   */
  private static void handleStageSelectInput()
  {
    if ((cheatsEnabled) && (isTapped(512L)))
    {
      lastUnlockedStage = 9;
    }

    // Advances the crosshair slide by one step per call until it reaches 10.
    if (crosshairStep < 10) {
      crosshairStep += 1;
    }
    // Scrolling stops at the first line and at the last full page.
    if ((isPrevHeld(131076L)) && (scrollPos > 0)) {
      scrollPos -= 1;
    }
    if ((isPrevHeld(262400L)) && (scrollPos + linesPerPage < lineCount)) {
      scrollPos += 1;
    }
    // Moving below stage 0 wraps to lastUnlockedStage, and moving past it wraps to 0. Each move
    // restarts the crosshair and wraps the description of the new stage (text 179 + stage) to fit
    // the frame-47 box.
    if (isPrevHeld(32784L))
    {
      if (highlightedStage > 0)
        highlightedStage -= 1;
      else {
        highlightedStage = lastUnlockedStage;
      }
      crosshairStep = 0;
      layoutScrollText(179 + 
        highlightedStage, 
        sprites[55].cellWidth[47] - 2 * sprites[55].cellWidth[31] - 8, 
        sprites[55].cellHeight[47]);
    }

    if (isPrevHeld(65600L))
    {
      if (highlightedStage < lastUnlockedStage)
        highlightedStage += 1;
      else {
        highlightedStage = 0;
      }
      crosshairStep = 0;
      layoutScrollText(179 + 
        highlightedStage, 
        sprites[55].cellWidth[47] - 2 * sprites[55].cellWidth[31] - 8, 
        sprites[55].cellHeight[47]);
    }

    if (isTapped(20512L))
    {
      stageSelected = true;
      // Stage 4 leads to state 80. Every other stage leads to state 70 with currentValue and both
      // counters reset first.
      if (4 == highlightedStage)
      {
        setState(80);
        stopIfCurrent(32769);
        resetInputState();
      }
      else
      {
        setState(70);
        currentValue = baseValue;
        secondCounter = 0;
        firstCounter = 0;
        updateSoftKeys();
      }
      // Recorded after either branch, so both paths see the stage that was confirmed.
      stage = highlightedStage;
    }

    if (isTapped(8192L))
    {
      stopIfCurrent(32769);
      setState(110);
    }
  }

  /**
   * Draws the map with a marker for each stage up to lastUnlockedStage, a highlight and crosshair
   * on the current stage, the description box with scroll arrows, and the title bar with rank marks
   * and soft keys.
   */
  private static void drawStageSelect(Graphics graphics)
  {
    drawBackground(graphics);

    // The map (frame 0 of sprite 57) is centred horizontally and vertically between the title bar
    // and the description box. boxOffsetX and boxOffsetY give each stage's offset on it.
    int stageX = 
      sprites[57].boxOffsetX[0][highlightedStage] + (
      240 - sprites[57].cellWidth[0]) / 2;
    int stageY = 
      sprites[57].boxOffsetY[0][highlightedStage] + (10 + sprites[55].cellHeight[36] + 
      (
      320 - 3 * sprites[58].cellHeight[19] / 
      2 - sprites[55].cellHeight[47] - (
      10 + sprites[55].cellHeight[36]) - sprites[57].cellHeight[0]) / 2);

    // Frame 2 is drawn before the map, so the map covers it.
    sprites[57].drawCell(graphics, 2, stageX, stageY, 0);
    sprites[57].drawCell(graphics, 0, (240 - sprites[57]
      .cellWidth[0]) / 2, 
      10 + sprites[55].cellHeight[36] + (
      320 - 3 * sprites[58].cellHeight[19] / 
      2 - sprites[55].cellHeight[47] - (
      10 + sprites[55].cellHeight[36]) - sprites[57].cellHeight[0]) / 2, 0);

    for (int stageIndex = 0; stageIndex <= lastUnlockedStage; stageIndex++)
    {
      int markerX = sprites[57].boxOffsetX[0][stageIndex] + (240 - sprites[57]
        .cellWidth[0]) / 2;
      int markerY = sprites[57].boxOffsetY[0][stageIndex] + (10 + sprites[55].cellHeight[36] + (320 - 3 * sprites[58].cellHeight[19] / 2 - sprites[55].cellHeight[47] - (10 + sprites[55].cellHeight[36]) - sprites[57].cellHeight[0]) / 2);
      // Frame 5 marks stage 0 while firstStageCleared is false, and lastUnlockedStage unless it is
      // 9 and allCleared is true. Every other marker uses frame 7.
      if (stageIndex == lastUnlockedStage && (lastUnlockedStage != 9 || lastUnlockedStage == 9 && !allCleared) || stageIndex == 0 && !firstStageCleared)
        sprites[57].drawCell(graphics, 5, markerX, markerY, 0);
      else {
        sprites[57].drawCell(graphics, 7, markerX, markerY, 0);
      }
    }
    if (highlightedStage == lastUnlockedStage && (lastUnlockedStage != 9 || lastUnlockedStage == 9 && !allCleared) || highlightedStage == 0 && !firstStageCleared)
      sprites[57].drawCell(graphics, 4, stageX, stageY, 0);
    else {
      sprites[57].drawCell(graphics, 6, stageX, stageY, 0);
    }
    sprites[57].drawCell(graphics, 3, stageX, stageY, 0);

    // crosshair lines slide in as crosshairStep goes from 0 to 10
    graphics.setColor(65452);
    int frameLeft = stageX - sprites[57].cellWidth[3] / 2;
    int frameRight = stageX + sprites[57].cellWidth[3] / 2;
    int frameTop = stageY - sprites[57].cellHeight[3] / 2;
    int frameBottom = stageY + sprites[57].cellHeight[3] / 2;
    // For example, at crosshairStep 5 with frameLeft at 100, the left line ends at x 50 and the
    // right line starts halfway between frameRight and 240. At step 10 every line reaches the edge
    // of frame 3.
    graphics.drawLine(0, stageY, frameLeft * crosshairStep / 10, stageY);
    graphics.drawLine(frameRight + (240 - frameRight) * (10 - crosshairStep) / 
      10, stageY, 240, stageY);
    graphics.drawLine(stageX, 0, stageX, frameTop * crosshairStep / 10);

    graphics.drawLine(
      stageX, 
      frameBottom + (320 - frameBottom) * (10 - crosshairStep) / 10, 
      stageX, 320);

    // The description box sits 1.5 soft-key bar heights above the bottom of the screen.
    sprites[55].drawCell(graphics, 47, (240 - sprites[55]
      .cellWidth[47]) / 2, 
      320 - 3 * sprites[58].cellHeight[19] / 
      2 - sprites[55].cellHeight[47], 0);

    selectFont(1);
    fontImage.setFrame(0);

    drawWrappedPage(graphics, 179 + highlightedStage, (240 - sprites[55].cellWidth[47]) / 2 + 
      sprites[55].cellWidth[31], 
      320 - 3 * sprites[58].cellHeight[19] / 
      2 - sprites[55].cellHeight[47], 
      sprites[55].cellWidth[47] - 2 * sprites[55].cellWidth[31] - 8, 
      sprites[55].cellHeight[47], scrollPos, 0);

    // The up and down arrows sit 4 pixels inside the right edge of the box, at its top and bottom.
    if (scrollPos > 0)
    {
      sprites[55].drawCell(graphics, 0, (240 - sprites[55].cellWidth[47]) / 2 + sprites[55].cellWidth[47] - 4, 
        320 - 3 * sprites[58].cellHeight[19] / 2 - sprites[55].cellHeight[47], 0);
    }

    if (scrollPos + linesPerPage < lineCount)
    {
      sprites[55].drawCell(graphics, 
        1, 
        (240 - sprites[55]
        .cellWidth[47]) / 2 + sprites[55].cellWidth[47] - 
        4, 
        320 - 
        3 * sprites[58].cellHeight[19] / 
        2 - 
        sprites[55].cellHeight[47] + 
        sprites[55].cellHeight[47], 0);
    }

    sprites[55].drawCell(graphics, 36, (240 - sprites[55]
      .cellWidth[36]) / 2, 10, 0);
    // Frames 6 and 7 are centred vertically inside the title bar, inset from its ends by twice
    // their width.
    int arrowOffsetY = (sprites[55].cellHeight[37] - sprites[55].cellHeight[6]) / 2;
    sprites[55].drawCell(graphics, 6, (240 - sprites[55]
      .cellWidth[36]) / 2 + 
      2 * sprites[55].cellWidth[6], arrowOffsetY + 10, 0);
    sprites[55].drawCell(graphics, 7, (240 - sprites[55]
      .cellWidth[36]) / 2 + sprites[55].cellWidth[37] - 
      2 * sprites[55].cellWidth[6], 
      arrowOffsetY + 10, 0);

    drawText(graphics, 
      getPageText(169 + highlightedStage), 
      40, 
      10 + (sprites[55].cellHeight[36] - fontHeight) / 2, 0);

    // Builds bestStageScores[highlightedStage] copies of text 113, each preceded by two spaces. It
    // is drawn with anchor 8 (Graphics.RIGHT), so the marks end at x 200.
    String rankMarks = "";
    for (int i = 0; i < bestStageScores[highlightedStage]; i++)
      rankMarks += "  " + getPageText(113);
    drawText(graphics, rankMarks, 200, 
      10 + (sprites[55].cellHeight[36] - fontHeight) / 2, 8);

    // Side 2 places frame 11 at x 240 and side 0 places frame 19 at x 0.
    drawSoftKey(graphics, 2, 11);
    drawSoftKey(graphics, 0, 19);
  }

/*
 * Runs a seven-entry selection screen where each entry can be bought, upgraded up to level 3 and
 * then launched; when stage is 9 a single fixed entry takes its place. handleHangarInput runs once per
 * tick: it moves targetAircraft, spends credits, and on launch copies the chosen stat row of
 * aircraftStats into PlayerEntity before calling setState(80). It calls updateSoftKeys last so the
 * labels match the new state. drawHangar then draws only from the same static fields: a diagonal
 * carousel that slides over five ticks of slideTicks, a name panel, prices, a credits and rank
 * header, and four stat bars scaled between stored bounds. hangarRow chooses between the buy/launch
 * row (0) and the upgrade row (1).
 */

    private static boolean busy3;

    /**
     * Label ids chosen by updateSoftKeys and passed to drawSoftKey at positions 0 and 2; every
     * branch of updateSoftKeys sets the right one to 11.
     */
    private static int leftSoftKey;

    private static int rightSoftKey;

  /**
   * When set, the progress bar shows the level as finished: the indicator sits at the top of the
   * track, whatever the scroll position.
   */
    private static boolean worldShifted;

    /**
     * Aircraft chosen in the hangar; PlayerEntity.aircraftSheets maps it to the player's sprite slot.
     * Entry in 0..6 whose data is shown; it changes only when a slide finishes, and then it takes
     * the value of targetAircraft.
     */
    private static int selectedAircraft;

    /**
     * Entry the carousel is sliding toward; the navigation keys step it with wraparound in 0..6
     * while selectedAircraft stays put.
     */
    private static int targetAircraft;

    /**
     * Pixels moved per slide tick: +9 toward the previous entry, -9 toward the next; drawHangar
     * multiplies it by the ticks already elapsed.
     */
    private static int scrollStep;

    /**
     * Ticks left in the slide, set to 5 on a move and counted down once per handleHangarInput; 0 means
     * idle, and new moves are accepted only at 0.
     */
    private static int slideTicks;

    // Chooses the soft key labels for the current selection
    private static void updateSoftKeys() {
        // Stage 9 has nothing to buy, so it always gets labels 15 and 11.
        if (stage != 9) {
            if (upgradeLevels[selectedAircraft] <= 0) {
                // Unowned entry: label 17 only when both the index-0 price and the rank
                // requirement are met, otherwise 9.
                if (planePrices[selectedAircraft][0] <= credits && requiredMedals[selectedAircraft] <= totalMedals) {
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
                // handleHangarInput.
                if (hangarRow == 0) {
                    leftSoftKey = 15;
                    rightSoftKey = 11;
                    return;
                } else if (hangarRow == 1 && upgradeLevels[selectedAircraft] < 3 && credits >= planePrices[selectedAircraft][upgradeLevels[selectedAircraft]]) {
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
    private static void handleHangarInput() {
        // The pre-decrement makes a slide set to 5 end on the fifth call; only then does
        // selectedAircraft take targetAircraft, so the data panel changes after the cells have moved.
        // Landing on an unowned entry puts the focus back on the buy row.
        if (slideTicks > 0 && --slideTicks == 0) {
            selectedAircraft = targetAircraft;
            if (upgradeLevels[selectedAircraft] <= 0) {
                hangarRow = 0;
            }
        }

        if (isTapped(20512L)) {
            if (stage == 9) {
                // (x << 10 << 4) / 16 equals x * 1024 for these short values, and the extra / 2
                // halves it: x = 3 gives 49152 / 16 = 3072, then 1536. Stage 9 always reads
                // aircraftStats[6][2].
                PlayerEntity.maxTurnSpeed = ((aircraftStats[6][2][0] << 10) << 4) / 16 / 2;
                PlayerEntity.maxScrollUp = ((aircraftStats[6][2][1] << 10) << 4) / 16 / 2;
                PlayerEntity.maxScrollDown = ((aircraftStats[6][2][2] << 10) << 4) / 16 / 2;
                PlayerEntity.maxHealth = aircraftStats[6][2][3] + 20;
                PlayerEntity.fireRateLevel = aircraftStats[6][2][4];
                PlayerEntity.groundFireRateLevel = aircraftStats[6][2][5];
                typeSetSlots[0] = 4;
                typeSetSlots[1] = 4;
                setState(80);
                stopIfCurrent(32769);
                resetInputState();
            } else if (hangarRow == 0 && requiredMedals[selectedAircraft] <= totalMedals) {
                if (upgradeLevels[selectedAircraft] > 0) {
                    // The stat row is max(0, level - 1), so level 1 reads row 0 and level 3 reads
                    // row 2. These values are not halved as in stage 9, so a first stat of 3
                    // becomes 3072.
                    PlayerEntity.maxTurnSpeed = ((aircraftStats[selectedAircraft][0 >= upgradeLevels[selectedAircraft] - 1 ? 0 : upgradeLevels[selectedAircraft] - 1][0] << 10) << 4) / 16;
                    PlayerEntity.maxScrollUp = ((aircraftStats[selectedAircraft][0 >= upgradeLevels[selectedAircraft] - 1 ? 0 : upgradeLevels[selectedAircraft] - 1][1] << 10) << 4) / 16;
                    PlayerEntity.maxScrollDown = ((aircraftStats[selectedAircraft][0 >= upgradeLevels[selectedAircraft] - 1 ? 0 : upgradeLevels[selectedAircraft] - 1][2] << 10) << 4) / 16;
                    // Each flanker may be absent; when present, its params[3] is kept equal to the
                    // new maxTurnSpeed.
                    if (Sprite2.leftFlanker != null) {
                        Sprite2.leftFlanker.params[3] = PlayerEntity.maxTurnSpeed;
                    }

                    if (Sprite2.rightFlanker != null) {
                        Sprite2.rightFlanker.params[3] = PlayerEntity.maxTurnSpeed;
                    }

                    PlayerEntity.maxHealth = aircraftStats[selectedAircraft][0 >= upgradeLevels[selectedAircraft] - 1 ? 0 : upgradeLevels[selectedAircraft] - 1][3] + 20;
                    PlayerEntity.fireRateLevel = aircraftStats[selectedAircraft][0 >= upgradeLevels[selectedAircraft] - 1 ? 0 : upgradeLevels[selectedAircraft] - 1][4];
                    PlayerEntity.groundFireRateLevel = aircraftStats[selectedAircraft][0 >= upgradeLevels[selectedAircraft] - 1 ? 0 : upgradeLevels[selectedAircraft] - 1][5];
                    // The player's sprite set and slot come from PlayerEntity.aircraftSheets and aircraftSheetSlots
                    // indexed by entry, narrowed to short.
                    typeSetSlots[0] = (short) PlayerEntity.aircraftSheets[selectedAircraft];
                    typeSetSlots[1] = (short) PlayerEntity.aircraftSheetSlots[selectedAircraft];
                    setState(80);
                    stopIfCurrent(32769);
                    resetInputState();
                } else if (planePrices[selectedAircraft][0] <= credits) {
                    // Buying spends planePrices[i][0] and sets level 1; the entry stays selected,
                    // so the next confirm launches it.
                    credits -= planePrices[selectedAircraft][0];
                    upgradeLevels[selectedAircraft] = 1;
                    playTrack(8206, 1);
                }
            } else if (hangarRow == 1 && upgradeLevels[selectedAircraft] > 0 && upgradeLevels[selectedAircraft] < 3 && credits >= planePrices[selectedAircraft][upgradeLevels[selectedAircraft]]) {
                credits -= planePrices[selectedAircraft][upgradeLevels[selectedAircraft]];
                upgradeLevels[selectedAircraft] += 1;
                playTrack(8216, 1);
            }
        } else if (hangarRow == 0 && isPrevHeld(32784L) && stage != 9) {
            if (slideTicks == 0) {
                // Wraps 0 to 6; with scrollStep +9 the cells drift right and down as drawHangar
                // adds (5 - slideTicks) * 9.
                if (--targetAircraft < 0) {
                    targetAircraft = 6;
                }

                scrollStep = 9;
                slideTicks = 5;
            }
        } else if (hangarRow == 0 && isPrevHeld(65600L) && stage != 9) {
            if (slideTicks == 0) {
                // Wraps 6 to 0; the negative step moves the cells up and left instead.
                if (++targetAircraft >= 7) {
                    targetAircraft = 0;
                }

                scrollStep = -9;
                slideTicks = 5;
            }
        } else if (upgradeLevels[selectedAircraft] > 0 && stage != 9) {
            if (upgradeLevels[selectedAircraft] < 3) {
                if (isPrevHeld(131076L)) {
                    if (--hangarRow < 0) {
                        hangarRow = 1;
                    }
                } else if (isPrevHeld(262400L)) {
                    if (++hangarRow > 1) {
                        hangarRow = 0;
                    }
                }
            } else {
                hangarRow = 0;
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
     * Draws the whole screen from the state handleHangarInput leaves. It changes only drawing state
     * (sprite levels, the frame given to setFontFrame and the clip), and it sets the clip back to
     * the full 240x320 screen before it returns.
     */
    private static void drawHangar(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        selectFont(1);
        // The screen is filled again after selectFont(1); this second fill is what stays under the
        // backdrop.
        graphics.setColor(462609);
        graphics.fillRect(0, 0, 240, 320);
        sprites[54].drawCell(graphics, 0, 240, 0, 0);
        int offsetX = 0;
        int offsetY = 0;
        // The offset grows by scrollStep per elapsed tick: slideTicks 5 gives 0 and slideTicks 2
        // gives 27 when the step is 9. x and y share one offset because the slots are spaced 45
        // pixels apart along a diagonal.
        if (slideTicks > 0) {
            offsetX = (5 - slideTicks) * scrollStep;
            offsetY = (5 - slideTicks) * scrollStep;
        }

        if (stage != 9) {
            // The cell two before is needed only when sliding toward the previous entry (positive
            // offset), where it comes in from the top left.
            if (offsetX > 0) {
                sprites[53].setPaletteFrame(1);
                // Wraps the index mod 7: selectedAircraft 1 gives -1, mapped to 6, and selectedAircraft
                // 0 gives -2, mapped to 5.
                int prevPrevIndex = selectedAircraft - 2 == -1 ? 6 : (selectedAircraft - 2 < -1 ? 5 : selectedAircraft - 2);
                sprites[53].drawCell(graphics, prevPrevIndex, offsetX + 62, offsetX + 2, 0);
                // Cell 8 is laid over any entry whose cost exceeds totalMedals.
                if (requiredMedals[prevPrevIndex] > totalMedals) {
                    sprites[53].drawCell(graphics, 8, offsetX + 62, offsetX + 2, 0);
                }
            }

            int prevIndex = selectedAircraft - 1 >= 0 ? selectedAircraft - 1 : 6;
            // slideTicks 1 is the last slide tick, so focus level 0 moves to the target cell then
            // and matches selectedAircraft on the next frame.
            if (slideTicks > 0 && slideTicks < 2 && targetAircraft == prevIndex) {
                sprites[53].setPaletteFrame(0);
            } else {
                sprites[53].setPaletteFrame(1);
            }

            sprites[53].drawCell(graphics, prevIndex, offsetX + 107, offsetY + 47, 0);
            if (requiredMedals[prevIndex] > totalMedals) {
                sprites[53].drawCell(graphics, 8, offsetX + 107, offsetY + 47, 0);
            }

            // On that same tick the centre slot drops to level 1 if a different entry is arriving.
            if (slideTicks > 0 && slideTicks < 2 && targetAircraft != selectedAircraft) {
                sprites[53].setPaletteFrame(1);
            } else {
                sprites[53].setPaletteFrame(0);
            }

            sprites[53].drawCell(graphics, selectedAircraft, offsetX + 152, offsetY + 92, 0);
            if (requiredMedals[selectedAircraft] > totalMedals) {
                sprites[53].drawCell(graphics, 8, offsetX + 152, offsetY + 92, 0);
            }

            int nextIndex = selectedAircraft + 1 >= 7 ? 0 : selectedAircraft + 1;
            if (slideTicks > 0 && slideTicks < 2 && targetAircraft == nextIndex) {
                sprites[53].setPaletteFrame(0);
            } else {
                sprites[53].setPaletteFrame(1);
            }

            sprites[53].drawCell(graphics, nextIndex, offsetX + 197, offsetY + 137, 0);
            if (requiredMedals[nextIndex] > totalMedals) {
                sprites[53].drawCell(graphics, 8, offsetX + 197, offsetY + 137, 0);
            }

            sprites[53].setPaletteFrame(1);
            // Wraps mod 7 from the other side: selectedAircraft 5 gives 7, mapped to 0, and 6 gives
            // 8, mapped to 1. At rest this slot starts at x 242, past the right edge, and shows
            // only when the offset is negative.
            int nextNextIndex = selectedAircraft + 2 == 7 ? 0 : (selectedAircraft + 2 > 7 ? 1 : selectedAircraft + 2);
            sprites[53].drawCell(graphics, nextNextIndex, offsetX + 242, offsetY + 182, 0);
            if (requiredMedals[nextNextIndex] > totalMedals) {
                sprites[53].drawCell(graphics, 8, offsetX + 242, offsetY + 182, 0);
            }
        } else {
            // Stage 9 shows only cell 7 in the centre slot at level 0, with no neighbours.
            sprites[53].setPaletteFrame(0);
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
        if (stage != 9 && (hangarRow == 0 && upgradeLevels[selectedAircraft] <= 0 || hangarRow == 1 && upgradeLevels[selectedAircraft] < 3)) {
            sprites[55].drawCell(graphics, 46, (240 - sprites[55].getCellWidth(46)) / 2, 320 - sprites[55].getCellHeight(46) - 4, 0);
        }

        // Cells 1 and 0 appear only when an upgrade is possible (owned, below level 3): cell 0
        // just above the panel, cell 1 below cell 43.
        if (upgradeLevels[selectedAircraft] > 0 && upgradeLevels[selectedAircraft] < 3 && stage != 9) {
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
            combinedStat = aircraftStats[selectedAircraft][0 >= upgradeLevels[selectedAircraft] - 1 ? 0 : upgradeLevels[selectedAircraft] - 1][0] + aircraftStats[selectedAircraft][0 >= upgradeLevels[selectedAircraft] - 1 ? 0 : upgradeLevels[selectedAircraft] - 1][1]
                    + aircraftStats[selectedAircraft][0 >= upgradeLevels[selectedAircraft] - 1 ? 0 : upgradeLevels[selectedAircraft] - 1][2];
            fourthStat = aircraftStats[selectedAircraft][0 >= upgradeLevels[selectedAircraft] - 1 ? 0 : upgradeLevels[selectedAircraft] - 1][3];
            fifthStat = aircraftStats[selectedAircraft][0 >= upgradeLevels[selectedAircraft] - 1 ? 0 : upgradeLevels[selectedAircraft] - 1][4];
            sixthStat = aircraftStats[selectedAircraft][0 >= upgradeLevels[selectedAircraft] - 1 ? 0 : upgradeLevels[selectedAircraft] - 1][5];
        } else {
            // Stage 9 uses the converted and halved values and the +20 from handleHangarInput rather
            // than raw row values; the bar bounds are shared, so these bars are scaled against the
            // same min and max.
            combinedStat = ((aircraftStats[6][2][0] << 10) << 4) / 16 / 2 + ((aircraftStats[6][2][1] << 10) << 4) / 16 / 2
                    + ((aircraftStats[6][2][2] << 10) << 4) / 16 / 2;
            fourthStat = aircraftStats[6][2][3] + 20;
            fifthStat = aircraftStats[6][2][4];
            sixthStat = aircraftStats[6][2][5];
        }

        graphics.setColor(16711680);
        // Buy row: for an unowned entry it prints the rank requirement (only if not met), then the
        // price one fontHeight lower; 70 + getPageWidth(108) places the number after text 108.
        if (hangarRow == 0) {
            setFontFrame(0);
            sprites[55].drawCell(graphics, 40, panelX, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16, 0);
            if (upgradeLevels[selectedAircraft] <= 0 && stage != 9) {
                if (requiredMedals[selectedAircraft] > totalMedals) {
                    drawText(graphics, new StringBuffer().append(getPageText(112)).append(" ").append(requiredMedals[selectedAircraft]).toString(), 70, 320 - 2 * fontHeight - 4 - 2, 0);
                }

                drawPageText(graphics, 108, 70, 320 - 2 * fontHeight - 4 - 2 + fontHeight, 0);
                drawText(graphics, new StringBuffer().append(" ").append(planePrices[selectedAircraft][0]).append(" ").append(getPageText(110)).toString(), 70 + getPageWidth(108), 320 - 2 * fontHeight - 4 - 2 + fontHeight, 0);
            }
        } else {
            setFontFrame(0);
            if (hangarRow == 1 && upgradeLevels[selectedAircraft] < 3) {
                // The upgrade row title is text 114 at level 1 and 115 at level 2; the price is
                // planePrices[i][level], the one handleHangarInput charges.
                drawPageText(graphics, 114 + (upgradeLevels[selectedAircraft] - 1), 70, 320 - 2 * fontHeight - 4 - 2, 0);
                drawPageText(graphics, 108, 70, 320 - 2 * fontHeight - 4 - 2 + fontHeight, 0);
                drawText(graphics, new StringBuffer().append(" ").append(planePrices[selectedAircraft][upgradeLevels[selectedAircraft]]).append(" ").append(getPageText(110)).toString(), 70 + getPageWidth(108), 320 - 2 * fontHeight - 4 - 2 + fontHeight, 0);
            }
        }

        // The name's text frame depends on the row: 1 on the buy row, 0 on the upgrade row.
        if (hangarRow == 0) {
            setFontFrame(1);
        } else {
            setFontFrame(0);
        }

        if (stage != 9) {
            // Anchor 17 is HCENTER | TOP, so the name is centred on the panel's midpoint; the
            // text is 100 + selectedAircraft, or 107 for stage 9.
            drawPageText(graphics, 100 + selectedAircraft, panelX + sprites[55].getCellWidth(38) / 2, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + (sprites[55].getCellHeight(38) - fontHeight) / 2, 17);
        } else {
            drawPageText(graphics, 107, panelX + sprites[55].getCellWidth(38) / 2, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + (sprites[55].getCellHeight(38) - fontHeight) / 2, 17);
        }

        setFontFrame(0);
        // Header: credits at x 20 after text 109, the rank text from x 150, both centred
        // vertically in cell 36's height at y 8.
        drawPageText(graphics, 109, 20, 8 + (sprites[55].getCellHeight(36) - fontHeight) / 2, 0);
        drawText(graphics, new StringBuffer().append(" ").append(credits).toString(), 20 + getPageWidth(109), 8 + (sprites[55].getCellHeight(36) - fontHeight) / 2, 0);
        drawText(graphics, new StringBuffer().append(" ").append(getPageText(113)).append(" ").append(":").toString(), 150, 8 + (sprites[55].getCellHeight(36) - fontHeight) / 2, 0);
        drawText(graphics, new StringBuffer().append("   ").append(totalMedals).toString(), 150 + getPageWidth(113) + getTextWidth("  "), 8 + (sprites[55].getCellHeight(36) - fontHeight) / 2, 0);
        graphics.setColor(255);
        // Each bar shows the current value; on the upgrade row the next level is drawn behind it
        if (hangarRow == 1) {
            setFontFrame(1);
            // The clip must be reset before each frame cell, since the bar before it left the clip
            // narrowed to that bar's width.
            graphics.setClip(0, 0, 240, 320);
            // The first bar sits 22 pixels below the top of cell 43; the others follow at +25, +50
            // and +75.
            sprites[55].drawCell(graphics, 45, 7, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + sprites[55].getCellHeight(38) + 4 + 22, 0);
            sprites[55].drawCell(graphics, 44, panelX, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + sprites[55].getCellHeight(38) + 4, 0);
            // The preview reads row upgradeLevels[i], one above the current row, and is drawn only
            // if that upgrade is affordable.
            if (upgradeLevels[selectedAircraft] < 3 && credits >= planePrices[selectedAircraft][upgradeLevels[selectedAircraft]]) {
                int upgradeValue = aircraftStats[selectedAircraft][upgradeLevels[selectedAircraft]][0] + aircraftStats[selectedAircraft][upgradeLevels[selectedAircraft]][1] + aircraftStats[selectedAircraft][upgradeLevels[selectedAircraft]][2];
                // Width runs from a third of cell 8's width at the minimum to its full width at
                // the maximum, and the divisor is at least 1 so equal bounds do not divide by
                // zero. Example: width 60, min 10, max 30, value 20 gives (60 + 2*60*10/20) / 3 =
                // 40.
                int upgradeWidth = (sprites[55].getCellWidth(8) + 2 * sprites[55].getCellWidth(8) * (upgradeValue - minSpeedTotal) / (1 >= maxSpeedTotal - minSpeedTotal ? 1 : maxSpeedTotal - minSpeedTotal)) / 3;
                // Cell 9 is drawn through a clip of the preview width; cell 8 for the current
                // value is drawn over it next, so only the gain stays visible.
                graphics.setClip(7, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + sprites[55].getCellHeight(38) + 4 + 22, upgradeWidth, sprites[55].getCellWidth(8));
                sprites[55].drawCell(graphics, 9, 7, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + sprites[55].getCellHeight(38) + 4 + 22, 0);
            }
        }

        graphics.setColor(255);
        // Label texts 116 to 119 sit one pixel above their bars.
        drawPageText(graphics, 116, 16, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + sprites[55].getCellHeight(38) + 4 + 22 - fontHeight - 1, 0);
        // Same scaling as the preview, applied to the current combined value.
        int combinedWidth = (sprites[55].getCellWidth(8) + 2 * sprites[55].getCellWidth(8) * (combinedStat - minSpeedTotal) / (1 >= maxSpeedTotal - minSpeedTotal ? 1 : maxSpeedTotal - minSpeedTotal)) / 3;
        graphics.setClip(7, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + sprites[55].getCellHeight(38) + 4 + 22, combinedWidth, sprites[55].getCellWidth(8));
        sprites[55].drawCell(graphics, 8, 7, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + sprites[55].getCellHeight(38) + 4 + 22, 0);
        // The text frame goes back to 0 after each bar; the next bar sets it to 1 again only on
        // the upgrade row.
        setFontFrame(0);
        if (hangarRow == 1) {
            setFontFrame(1);
            graphics.setClip(0, 0, 240, 320);
            sprites[55].drawCell(graphics, 45, 7, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + sprites[55].getCellHeight(38) + 4 + 22 + 25, 0);
            // The fourth, fifth and sixth bars repeat this pattern, each with its own min and max
            // pair and 25 pixels lower.
            if (upgradeLevels[selectedAircraft] < 3 && credits >= planePrices[selectedAircraft][upgradeLevels[selectedAircraft]]) {
                short upgradeValue = aircraftStats[selectedAircraft][upgradeLevels[selectedAircraft]][3];
                int upgradeWidth = (sprites[55].getCellWidth(8) + 2 * sprites[55].getCellWidth(8) * (upgradeValue - minHealthStat) / (1 >= maxHealthStat - minHealthStat ? 1 : maxHealthStat - minHealthStat)) / 3;
                graphics.setClip(7, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + sprites[55].getCellHeight(38) + 4 + 22 + 25, upgradeWidth, sprites[55].getCellWidth(8));
                sprites[55].drawCell(graphics, 9, 7, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + sprites[55].getCellHeight(38) + 4 + 22 + 25, 0);
            }
        }

        graphics.setColor(255);
        drawPageText(graphics, 117, 16, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + sprites[55].getCellHeight(38) + 4 + 22 - fontHeight - 1 + 25, 0);
        int fourthWidth = (sprites[55].getCellWidth(8) + 2 * sprites[55].getCellWidth(8) * (fourthStat - minHealthStat) / (1 >= maxHealthStat - minHealthStat ? 1 : maxHealthStat - minHealthStat)) / 3;
        graphics.setClip(7, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + sprites[55].getCellHeight(38) + 4 + 22 + 25, fourthWidth, sprites[55].getCellWidth(8));
        sprites[55].drawCell(graphics, 8, 7, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + sprites[55].getCellHeight(38) + 4 + 22 + 25, 0);
        setFontFrame(0);
        if (hangarRow == 1) {
            setFontFrame(1);
            graphics.setClip(0, 0, 240, 320);
            sprites[55].drawCell(graphics, 45, 7, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + sprites[55].getCellHeight(38) + 4 + 22 + 50, 0);
            if (upgradeLevels[selectedAircraft] < 3 && credits >= planePrices[selectedAircraft][upgradeLevels[selectedAircraft]]) {
                short upgradeValue = aircraftStats[selectedAircraft][upgradeLevels[selectedAircraft]][4];
                int upgradeWidth = (sprites[55].getCellWidth(8) + 2 * sprites[55].getCellWidth(8) * (upgradeValue - minFireRate) / (1 >= maxFireRate - minFireRate ? 1 : maxFireRate - minFireRate)) / 3;
                graphics.setClip(7, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + sprites[55].getCellHeight(38) + 4 + 22 + 50, upgradeWidth, sprites[55].getCellWidth(8));
                sprites[55].drawCell(graphics, 9, 7, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + sprites[55].getCellHeight(38) + 4 + 22 + 50, 0);
            }
        }

        graphics.setColor(255);
        drawPageText(graphics, 118, 16, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + sprites[55].getCellHeight(38) + 4 + 22 - fontHeight - 1 + 50, 0);
        int fifthWidth = (sprites[55].getCellWidth(8) + 2 * sprites[55].getCellWidth(8) * (fifthStat - minFireRate) / (1 >= maxFireRate - minFireRate ? 1 : maxFireRate - minFireRate)) / 3;
        graphics.setClip(7, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + sprites[55].getCellHeight(38) + 4 + 22 + 50, fifthWidth, sprites[55].getCellWidth(8));
        sprites[55].drawCell(graphics, 8, 7, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + sprites[55].getCellHeight(38) + 4 + 22 + 50, 0);
        setFontFrame(0);
        if (hangarRow == 1) {
            setFontFrame(1);
            graphics.setClip(0, 0, 240, 320);
            sprites[55].drawCell(graphics, 45, 7, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + sprites[55].getCellHeight(38) + 4 + 22 + 75, 0);
            if (upgradeLevels[selectedAircraft] < 3 && credits >= planePrices[selectedAircraft][upgradeLevels[selectedAircraft]]) {
                short upgradeValue = aircraftStats[selectedAircraft][upgradeLevels[selectedAircraft]][5];
                int upgradeWidth = (sprites[55].getCellWidth(8) + 2 * sprites[55].getCellWidth(8) * (upgradeValue - minAltFireRate) / (1 >= maxAltFireRate - minAltFireRate ? 1 : maxAltFireRate - minAltFireRate)) / 3;
                graphics.setClip(7, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + sprites[55].getCellHeight(38) + 4 + 22 + 75, upgradeWidth, sprites[55].getCellWidth(8));
                sprites[55].drawCell(graphics, 9, 7, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + sprites[55].getCellHeight(38) + 4 + 22 + 75, 0);
            }
        }

        drawPageText(graphics, 119, 16, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + sprites[55].getCellHeight(38) + 4 + 22 - fontHeight - 1 + 75, 0);
        int sixthWidth = (sprites[55].getCellWidth(8) + 2 * sprites[55].getCellWidth(8) * (sixthStat - minAltFireRate) / (1 >= maxAltFireRate - minAltFireRate ? 1 : maxAltFireRate - minAltFireRate)) / 3;
        graphics.setClip(7, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + sprites[55].getCellHeight(38) + 4 + 22 + 75, sixthWidth, sprites[55].getCellWidth(8));
        sprites[55].drawCell(graphics, 8, 7, 320 - sprites[55].getCellHeight(46) - sprites[55].getCellHeight(43) - sprites[55].getCellHeight(38) - sprites[55].getCellHeight(0) - 16 + sprites[55].getCellHeight(38) + 4 + 22 + 75, 0);
        // The full-screen clip is restored before the soft key labels, so they are not cut by the
        // last bar's clip.
        graphics.setClip(0, 0, 240, 320);
        // Positions 0 and 2 get the labels updateSoftKeys chose during the last handleHangarInput.
        drawSoftKey(graphics, 0, leftSoftKey);
        drawSoftKey(graphics, 2, rightSoftKey);
    }

/*
 * A Canvas that loads the game's assets in small numbered steps, so one long job is spread over
 * many calls. Each phase method switches on loadStep, does one chunk of work and then calls
 * advanceStep, which reports true once loadStep has passed lastLoadStep. startLoadPhase arms a phase by
 * resetting loadStep, setting the inclusive last step and selecting a state. Sprite slots in the
 * shared static sprites array are filled in two passes over one resource stream. Headers are read
 * in a pass begun by selectBundle("s", groupStarts), and frame sets in a later pass begun by
 * selectBundle("i", spriteImageGroups). releaseStream closes each pass.
 */

  /**
   * Camera y in the same fixed-point scale as cameraX.
   */
	static int							cameraY;
	/**
	 * cameraPixelX and cameraPixelY are cameraX and cameraY in pixels, refreshed by shifting right
	 * 10 bits.
	 */
	private static int					cameraPixelX;
	private static int					cameraPixelY;

    /**
     * Tile bank (a resource of the "t" bundle) named by the level header; together with
     * levelPalette it also picks which frame loadSpriteFrames and resetGame build for many sprites.
     */
	static int							tileBankId;
	static int							levelPalette;

	/**
	 * Inclusive index of the last step of the running phase, set by startLoadPhase.
	 */
	private static int					lastLoadStep;

	private static boolean				pauseFlag;

	// off-screen image buffer
	private static Image				backBuffer;
	// graphics of the off-screen buffer
	private static Graphics				backGraphics;

	private static boolean				pendingFlag;

	private static boolean				readyFlag;
	private static boolean				viewFlag;
	private static String[]				textLines;
	private static int[]				offsetTable;
	private static int[]				sizeTable;

	private static int[]				stateTable;

	private static byte[]				headerBytes;
	private static byte[]				entryBytes;
	private static byte[][][]			tileLayers;

	/**
	 * Example: height = 100 and fontHeight = 12 give 8 visible lines, because integer division drops
	 * the remainder; fontHeight must be nonzero. The scroll position always restarts at the top.
	 */
	private static void layoutScrollText(int pageIndex, int width, int height)
	{
		lineCount = countPageLines(pageIndex, width);
		linesPerPage = height / fontHeight;
		scrollPos = 0;
	}

	/**
	 * Step 1 unloads assets and reloads sprite data, and step 2 loads slots 53, 54, 52 and 57.
	 * Every other step does nothing but still advances, so the phase length comes only from
	 * lastLoadStep.
	 */
	private static boolean runStageSelectLoadPhase()
	{
		switch (loadStep)
		{
			case 1:
				unloadAssets();
				loadAircraftData();
				break;

			case 2:
				// load must run on a slot before its loadFrameSet, which is called on the object
				// created here; the order of slots is the same in both passes.
				selectBundle("s", groupStarts);
				sprites[53] = new TileMap();
				sprites[53].load(readResource(53), 0);
				sprites[54] = new TileMap();
				sprites[54].load(readResource(54), 0);
				sprites[52] = new TileMap();
				sprites[52].load(readResource(52), 0);
				sprites[57] = new TileMap();
				sprites[57].load(readResource(57), 0);
				releaseStream();
				selectBundle("i", spriteImageGroups);
				sprites[53].loadFrameSet(readResource(53));
				sprites[54].loadFrameSet(readResource(54));
				sprites[52].loadFrameSet(readResource(52));
				sprites[57].loadFrameSet(readResource(57));
				releaseStream();
				break;

			default:
				break;
		}
		return advanceStep();
	}

	/**
	 * Same two-pass pattern as runStageSelectLoadPhase, for slots 59, 64, 61, 62 and 52, plus slot 53 when
	 * medalUnlocked is set.
	 */
	private static boolean runResultsLoadPhase()

	{
		switch (loadStep)
		{
			case 1:
				unloadAssets();
				break;

			case 2:
				selectBundle("s", groupStarts);
				sprites[59] = new TileMap();
				sprites[59].load(readResource(59), 0);
				sprites[64] = new TileMap();
				sprites[64].load(readResource(64), 0);
				sprites[61] = new TileMap();
				sprites[61].load(readResource(61), 0);
				sprites[62] = new TileMap();
				sprites[62].load(readResource(62), 0);

				if(medalUnlocked)
				{
					sprites[53] = new TileMap();
					sprites[53].load(readResource(53), 0);
				}
				sprites[52] = new TileMap();
				sprites[52].load(readResource(52), 0);
				releaseStream();
				selectBundle("i", spriteImageGroups);
				sprites[59].loadFrameSet(readResource(59));
				sprites[64].loadFrameSet(readResource(64));
				sprites[61].loadFrameSet(readResource(61));
				sprites[62].loadFrameSet(readResource(62));
				if(medalUnlocked)
				{
					sprites[53].loadFrameSet(readResource(53));
				}
				sprites[52].loadFrameSet(readResource(52));
				releaseStream();
				break;

			default:
				break;
		}
		return advanceStep();
	}

	/**
	 * Step 1 drops the references to slots 54, 57 and 53, and step 2 loads slot 60 in both passes.
	 */
	private static boolean releaseSprites()

	{
		switch (loadStep)
		{
			case 1:
				sprites[54] = null;
				sprites[57] = null;
				sprites[53] = null;
				break;

			case 2:
				selectBundle("s", groupStarts);
				sprites[60] = new TileMap();
				sprites[60].load(readResource(60), 0);
				releaseStream();
				selectBundle("i", spriteImageGroups);
				sprites[60].loadFrameSet(readResource(60));
				releaseStream();
				break;

			default:
				break;
		}
		return advanceStep();
	}

	/**
	 * gameMode 4 is turned into 0 on every call, before any step runs.
	 */
	private static boolean runSetupPhase()
	{
		if (4 == gameMode)
			gameMode = 0;
		
		switch (loadStep)
		{
			case 0:
				// soundOption 1 sets only the first flag, 2 only the second and 3 both; any other
				// value sets neither.
				setPlayFlagsAndReset(soundOption == 1 || soundOption == 3, soundOption == 2 || soundOption == 3, true);
				break;

			case 2:
				PlayerEntity.current = null;
				levelObjectData = null;
				PlayerEntity.highAltitude = true;
				resetLevelState();
				break;

			case 6:
				selectBundle("l", levelGroups);
				// Level data is resource stage * 3 + 2; for example, stage 2 reads resource 8.
				levelObjectData = readResource(stage * 3 + 2);
				releaseStream();
				break;

			case 10:
				resetGame();
				break;

			case 15:
				loadLevelObjects(true, false);

				if (PlayerEntity.restored)
				{
					player.restoreState();
				}
				// The camera mode is applied and the mode update is run before the camera is
				// converted to tile units, so updateTileWindow sees the final position.
				applyCameraMode();
				runModeUpdate();
				bufferMode = false;
				// A right shift by 10 divides by 1024, rounding toward negative infinity; for
				// example, 5120 becomes 5 and -1 stays -1.
				cameraPixelX = cameraX >> 10;
				cameraPixelY = cameraY >> 10;
				updateTileWindow();
				bufferMode = true;
				break;

			default:
				break;
		}
		return advanceStep();
	}

	/**
	 * Steps 3 to 5 read sprite headers and steps 6 to 8 read the frame sets of the same groups in
	 * the same order. The stage 4 and stage 9 exclusions therefore appear in both halves and must
	 * stay in step. Steps 9 and 88 have no case and only advance.
	 */
	private static boolean runSpriteLoadPhase()
	{
		switch (loadStep)
		{
			case 1:
				PlayerEntity.current = null;
				releasePlayer();
				setPlayFlags(soundOption == 1 || soundOption == 3, soundOption == 2 || soundOption == 3);
				sprites[53] = null;
				sprites[54] = null;
				sprites[57] = null;
				sprites[52] = null;
				break;

			case 2:
				// The back buffer is created once at 256 by 336 and kept for later loads.
				if (backBuffer == null)
				{
					backBuffer = Image.createImage(256, 336);
					backGraphics = backBuffer.getGraphics();
				}
				break;

			case 3:

				selectBundle("s", groupStarts);
				sprites[33] = new TileMap();
				sprites[33].load(readResource(33), 0);
				if(stage != 4)
				{
					sprites[41] = new TileMap();
					sprites[41].load(readResource(41), 0);
				}
				sprites[40] = new TileMap();
				sprites[40].load(readResource(40), 0);
				releaseStream();
				break;

			case 4:
				selectBundle("s", groupStarts);
				sprites[51] = new TileMap();
				sprites[51].load(readResource(51), 0);
				sprites[19] = new TileMap();
				sprites[19].load(readResource(19), 0);
				sprites[20] = new TileMap();
				sprites[20].load(readResource(20), 0);
				releaseStream();
				break;

			case 5:
				selectBundle("s", groupStarts);
				sprites[26] = new TileMap();
				sprites[26].load(readResource(26), 0);
				sprites[30] = new TileMap();
				sprites[30].load(readResource(30), 0);
				sprites[32] = new TileMap();
				sprites[32].load(readResource(32), 0);
				if(stage != 9)
				{
					sprites[37] = new TileMap();
					sprites[37].load(readResource(37), 0);
				}
				sprites[38] = new TileMap();
				sprites[38].load(readResource(38), 0);
				sprites[39] = new TileMap();
				sprites[39].load(readResource(39), 0);
				sprites[34] = new TileMap();
				sprites[34].load(readResource(34), 0);
				sprites[36] = new TileMap();
				sprites[36].load(readResource(36), 0);
				sprites[43] = new TileMap();
				sprites[43].load(readResource(43), 0);
				releaseStream();
				break;

			case 6:
				selectBundle("i", spriteImageGroups);
				sprites[33].loadFrameSet(readResource(33));
				if(stage != 4)
				{
					sprites[41].loadFrameSet(readResource(41));
				}
				sprites[40].loadFrameSet(readResource(40));
				releaseStream();
				break;

			case 7:
				selectBundle("i", spriteImageGroups);
				sprites[51].loadFrameSet(readResource(51));
				sprites[19].loadFrameSet(readResource(19));
				sprites[20].loadFrameSet(readResource(20));
				releaseStream();
				break;

			case 8:
				selectBundle("i", spriteImageGroups);
				sprites[26].loadFrameSet(readResource(26));
				sprites[30].loadFrameSet(readResource(30));
				sprites[32].loadFrameSet(readResource(32));
				if(stage != 9)
				{
					sprites[37].loadFrameSet(readResource(37));
				}
				sprites[38].loadFrameSet(readResource(38));
				sprites[39].loadFrameSet(readResource(39));
				sprites[34].loadFrameSet(readResource(34));
				sprites[36].loadFrameSet(readResource(36));
				sprites[43].loadFrameSet(readResource(43));
				releaseStream();
				break;

			case 10:
				loadLevelData(stage);
				break;

			// Steps 11 to 20 build tile bank tileBankId with palette levelPalette over ten calls,
			// passing step - 11 (0 to 9) to loadTileBank.
			case 11:
				loadTileBank(tileBankId, levelPalette, 0);
				break;

			case 12:
				loadTileBank(tileBankId, levelPalette, 1);
				break;

			case 13:
				loadTileBank(tileBankId, levelPalette, 2);
				break;

			case 14:
				loadTileBank(tileBankId, levelPalette, 3);
				break;

			case 15:
				loadTileBank(tileBankId, levelPalette, 4);
				break;

			case 16:
				loadTileBank(tileBankId, levelPalette, 5);
				break;

			case 17:
				loadTileBank(tileBankId, levelPalette, 6);
				break;

			case 18:
				loadTileBank(tileBankId, levelPalette, 7);
				break;

			case 19:
				loadTileBank(tileBankId, levelPalette, 8);
				break;

			case 20:
				loadTileBank(tileBankId, levelPalette, 9);
				break;

			case 21:
				selectBundle("s", groupStarts);

				switch (gameMode)
				{
					case 1:
						sprites[44] = new TileMap();
						sprites[44].load(readResource(44), 0);
						break;

					default:
						break;
				}
				releaseStream();
				selectBundle("i", spriteImageGroups);

				switch (gameMode)
				{
					case 1:
						sprites[44].loadFrameSet(readResource(44));
						break;

					default:
						break;
				}
				releaseStream();
				break;

			case 22:
				loadLevel(stage);
				break;

			case 23:
				resetGame();
				break;

			case 24:
				PlayerEntity.restored = false;
				PlayerEntity.highAltitude = true;
				loadLevelObjects(false, false);
				break;

			// Steps 25 to 54 call loadSpriteMaps over consecutive ranges, each ending where the next
			// starts. Steps 55 to 84 pass the same ranges to loadSpriteFrames, so each group is loaded
			// before it is initialised.
			case 25:
				loadSpriteMaps(0, 2);
				break;

			case 26:
				loadSpriteMaps(2, 4);
				break;

			case 27:
				loadSpriteMaps(4, 6);
				break;

			case 28:
				loadSpriteMaps(6, 8);
				break;

			case 29:
				loadSpriteMaps(8, 10);
				break;

			case 30:
				loadSpriteMaps(10, 13);
				break;

			case 31:
				loadSpriteMaps(13, 15);
				break;

			case 32:
				loadSpriteMaps(15, 17);
				break;

			case 33:
				loadSpriteMaps(17, 19);
				break;

			case 34:
				loadSpriteMaps(19, 21);
				break;

			case 35:
				loadSpriteMaps(21, 23);
				break;

			case 36:
				loadSpriteMaps(23, 26);
				break;

			case 37:
				loadSpriteMaps(26, 28);
				break;

			case 38:
				loadSpriteMaps(28, 30);
				break;

			case 39:
				loadSpriteMaps(30, 32);
				break;

			case 40:
				loadSpriteMaps(32, 34);
				break;

			case 41:
				loadSpriteMaps(34, 36);
				break;

			case 42:
				loadSpriteMaps(36, 39);
				break;

			case 43:
				loadSpriteMaps(39, 41);
				break;

			case 44:
				loadSpriteMaps(41, 43);
				break;

			case 45:
				loadSpriteMaps(43, 45);
				break;

			case 46:
				loadSpriteMaps(45, 47);
				break;

			case 47:
				loadSpriteMaps(47, 49);
				break;

			case 48:
				loadSpriteMaps(49, 52);
				break;

			case 49:
				loadSpriteMaps(52, 54);
				break;

			case 50:
				loadSpriteMaps(54, 56);
				break;

			case 51:
				loadSpriteMaps(56, 58);
				break;

			case 52:
				loadSpriteMaps(58, 60);
				break;

			case 53:
				loadSpriteMaps(60, 62);
				break;

			case 54:
				loadSpriteMaps(62, 65);
				break;

			case 55:
				loadSpriteFrames(0, 2);
				break;

			case 56:
				loadSpriteFrames(2, 4);
				break;

			case 57:
				loadSpriteFrames(4, 6);
				break;

			case 58:
				loadSpriteFrames(6, 8);
				break;

			case 59:
				loadSpriteFrames(8, 10);
				break;

			case 60:
				loadSpriteFrames(10, 13);
				break;

			case 61:
				loadSpriteFrames(13, 15);
				break;

			case 62:
				loadSpriteFrames(15, 17);
				break;

			case 63:
				loadSpriteFrames(17, 19);
				break;

			case 64:
				loadSpriteFrames(19, 21);
				break;

			case 65:
				loadSpriteFrames(21, 23);
				break;

			case 66:
				loadSpriteFrames(23, 26);
				break;

			case 67:
				loadSpriteFrames(26, 28);
				break;

			case 68:
				loadSpriteFrames(28, 30);
				break;

			case 69:
				loadSpriteFrames(30, 32);
				break;

			case 70:
				loadSpriteFrames(32, 34);
				break;

			case 71:
				loadSpriteFrames(34, 36);
				break;

			case 72:
				loadSpriteFrames(36, 39);
				break;

			case 73:
				loadSpriteFrames(39, 41);
				break;

			case 74:
				loadSpriteFrames(41, 43);
				break;

			case 75:
				loadSpriteFrames(43, 45);
				break;

			case 76:
				loadSpriteFrames(45, 47);
				break;

			case 77:
				loadSpriteFrames(47, 49);
				break;

			case 78:
				loadSpriteFrames(49, 52);
				break;

			case 79:
				loadSpriteFrames(52, 54);
				break;

			case 80:
				loadSpriteFrames(54, 56);
				break;

			case 81:
				loadSpriteFrames(56, 58);
				break;

			case 82:
				loadSpriteFrames(58, 60);
				break;

			case 83:
				loadSpriteFrames(60, 62);
				break;

			case 84:
				loadSpriteFrames(62, 65);
				break;

			case 85:
				buildTileAttributes();
				break;

			case 86:
				loadPlayerSprites();
				break;

			case 87:
				loadLevelObjects(true, true);
				break;

			// Slot 52 is loaded here for gameMode 1 or when bossSpawned is set; slot 8 only for
			// gameMode 0, 5 and 6. Step 90 repeats exactly these tests for the frame sets.
			case 89:
				selectBundle("s", groupStarts);
				sprites[49] = new TileMap();
				sprites[49].load(readResource(49), 0);
				if(bossSpawned || 1 == gameMode)
				{
					sprites[52] = new TileMap();
					sprites[52].load(readResource(52), 0);
				}

				switch (gameMode)
				{
					case 0:
					case 5:
					case 6:
						sprites[8] = new TileMap();
						sprites[8].load(readResource(8), 0);
						break;

					default:
						break;
				}
				releaseStream();
				break;

			case 90:
				selectBundle("i", spriteImageGroups);
				sprites[49].loadFrameSet(readResource(49));
				if(bossSpawned || 1 == gameMode)
				{
					sprites[52].loadFrameSet(readResource(52));
				}

				switch (gameMode)
				{
					case 0:
					case 5:
					case 6:
						sprites[8].loadFrameSet(readResource(8));
						break;

					default:
						break;
				}
				releaseStream();
				break;

			case 91:
				applyCameraMode();
				runModeUpdate();
				bufferMode = false;
				cameraPixelX = cameraX >> 10;
				cameraPixelY = cameraY >> 10;
				updateTileWindow();
				bufferMode = true;
				break;

			default:
				break;
		}
		// past the first stage the last step waits for a key press
		if (stage > 0)
		{
			if (advanceStep())
			{
				// After the last step, loadStep stays at lastLoadStep + 1, so advanceStep keeps
				// returning true. Each later call polls isTapped(32L) until it holds, then calls
				// resetInputState before reporting the phase done.
				if (isTapped(32L))
				{
					resetInputState();
					return true;
				}
			}
			return false;
		}
		// Stage 0 finishes as soon as the steps run out, without waiting for input.
		return advanceStep();
	}

	/**
	 * Only step 2 does work, loading slots 61 and 62 in both passes.
	 */
	private static boolean runRecordsLoadPhase()

	{
		switch (loadStep)
		{
			case 2:
				selectBundle("s", groupStarts);
				sprites[61] = new TileMap();
				sprites[61].load(readResource(61), 0);
				sprites[62] = new TileMap();
				sprites[62].load(readResource(62), 0);
				releaseStream();
				selectBundle("i", spriteImageGroups);
				sprites[61].loadFrameSet(readResource(61));
				sprites[62].loadFrameSet(readResource(62));
				releaseStream();
				break;

			default:
				break;
		}
		return advanceStep();
	}

	private static boolean runInitPhase()

	{
			debugLog += " " + loadStep;
		switch (loadStep)
		{
			case 0:
				// Marks that start-up has begun.
				limitFrameRate = true;
				setPlayFlagsAndReset(soundOption == 1 || soundOption == 3, soundOption == 2 || soundOption == 3, true);
				break;

			case 1:
				initFontTables();

				// Pages are selected in the order 0, 2, 1. fontHeight is read right after
				// selectFont(2) for secondFontHeight and after selectFont(1) for bodyFontHeight, so
				// reordering these calls changes both values.
				loadFont(0);
				selectFont(0);
				fontImage.setFrame(2);
				fontImage.setFrame(0);
				loadFont(2);

				selectFont(2);
				textHeight = fontHeight;
				loadFont(1);

				selectFont(1);
				fontImage.setFrame(1);
				fontImage.setFrame(0);
				bodyFontHeight = fontHeight;
				break;

			case 2:
			case 4:
			case 8:
				break;

			// Steps 2, 4 and 8 have explicit empty cases, so they skip the 300 ms sleep of the
			// default branch.
			case 3:
				upgradeLevels = new byte[7];
				bestStageScores = new short[10];
				break;

			case 5:
				if (sprites == null)
				{
					sprites = new TileMap[65];
				}
				break;

			case 6:
				loadProgress();
				initCaches();
				loadPackIndex();

				// selectedLanguage of -1 means no language has been chosen yet, so the first listed
				// pack is loaded.
				if (selectedLanguage != -1)
				{
					setPackId(getAvailablePackId(selectedLanguage));
				}
				else
				{
					setPackId(getAvailablePackId(0));
				}
				loadPack();
				break;

			case 7:
				selectBundle("s", groupStarts);
				sprites[58] = new TileMap();
				sprites[58].load(readResource(58), 0);
				sprites[59] = new TileMap();
				sprites[59].load(readResource(59), 0);
				sprites[60] = new TileMap();
				sprites[60].load(readResource(60), 0);
				sprites[63] = new TileMap();
				sprites[63].load(readResource(63), 0);
				sprites[55] = new TileMap();
				sprites[55].load(readResource(55), 0);
				sprites[50] = new TileMap();
				sprites[50].load(readResource(50), 0);
				releaseStream();
				selectBundle("i", spriteImageGroups);
				sprites[58].loadFrameSet(readResource(58));
				sprites[59].loadFrameSet(readResource(59));
				sprites[60].loadFrameSet(readResource(60));
				sprites[63].loadFrameSet(readResource(63));
				sprites[55].loadFrameSet(readResource(55));
				sprites[50].loadFrameSet(readResource(50));
				releaseStream();
				break;

			case 9:
				initMenuState();
				break;

			case 10:
				try
				{
					// getAppProperty returns null when the attribute is absent, so trim throws and
					// the catch sets hasAppUrl to false. An empty value leaves hasAppUrl as it
					// was.
					infoUrl = midlet.getAppProperty("MIDlet-Info-URL").trim();
					if(infoUrl.length() > 0) { hasAppUrl = true; }
				}
				catch(Exception e) {
					hasAppUrl = false;
				}
				
				loadAircraftData();
				break;

			case 11:
				// Starts empty, so a missing property or one that fails to read never matches the
				// fixed string below.
				String cheatsProperty = "";
				try
				{
					cheatsProperty = midlet.getAppProperty("AC-Cheats-Enabled").trim();
				}
				catch(Exception e)
				{}
				if(cheatsProperty.compareTo("nordennavic") == 0)
				{
					cheatsEnabled = true;
				}
				break;

			case 12:
				// Suggests garbage collection after the large start-up allocations.
				System.gc();
				break;

			default:
				try
				{
					// Any step without a case, such as 13 and later, only pauses for 300 ms.
					Thread.sleep(300);
				}
				catch(Exception ie)
				{}
				break;
		}
		return advanceStep();
	}

	/**
	 * Example: startLoadPhase(s, 3) runs steps 0 to 3, and the phase method returns true on its fourth
	 * call.
	 */
	private static void startLoadPhase(int targetState, int lastStep)
	{
		loadStep = 0;
		lastLoadStep = lastStep;
		setState(targetState);
	}
	
	// moves to the next load step; true once the last step is done
	private static boolean advanceStep()
	{
		// With lastLoadStep 3, loadStep moves 0→1, 1→2 and 2→3 returning false, then 3→4 returning
		// true. Later calls leave it at 4 and keep returning true.
		if (loadStep <= lastLoadStep)
		{
			loadStep++;
		}

		if(loadStep > lastLoadStep)
		{
			return true;
		}
		return false;

	}

	private static int[] extraRange		= {0, 7};

/*
 * Loads a tile-map level and draws it on a 240x320 canvas, along with a loading screen whose
 * progress bar follows loadStep out of lastLoadStep. loadLevelData reads the layer-0 tile grid
 * and its packed transforms. loadTileBank then builds tile images over ten calls, and
 * buildTileAttributes gives each cell an attribute byte. The camera is held as fixed-point values
 * with 10 fractional bits. updateTileWindow keeps a 16x21 tile window cached in a wrapping 256x336
 * back buffer, redrawing only newly exposed strips, and drawWorld blits that buffer and adds
 * per-cell overlays chosen by each cell's attribute flag. The level must be loaded before banks and
 * flags, and the back buffer must exist before any redraw.
 */

	private static int[] tileBankTable = {0, 1, 2, 3, 4};

	private static Sprite cachedSprite;

	/**
	 * Map tile shown at the window's top-left corner. bufferColumn and bufferRow give the
	 * back-buffer slot that holds this tile, because the buffer wraps rather than shifts.
	 */
	private static int tileColumn;
	private static int tileRow;
	private static int bufferColumn;
	private static int bufferRow;
	/**
	 * Tile image index for every layer-0 cell, stored row by row with mapColumns cells per row.
	 */
	private static byte[] tileIndices;
	/**
	 * Shared read cursor for readNextUnsignedByte. It also marks where the packed transform bytes
	 * of the current layer begin.
	 */
	private static int readOffset;
	private static byte[] levelData;
	/**
	 * Per-cell 2-bit transform for drawRegion. It is set to null when every value is zero, so
	 * drawing falls back to a plain drawImage.
	 */
	private static byte[] tileTransforms;
    /**
     * Rebuilt by loadLevel as 21 rows, each as long as the tiled level width mapWidth.
	 * Per-cell counters for the flag-2 animation, indexed by row modulo 21, so rows 21 apart share
	 * a slot.
	 */
	private static byte[][] tileAnimFrames;
	private static byte[] tileAttributeData;

	static int stageVariant;
	private static byte[] imageTrailer;
	private static boolean tileWindowReady;

	private static short layerCount;
	private static short mapWidth;
	private static short mapColumns;
	private static short mapRows;

	private static int backgroundColor;
	private static byte[] chunkBuffer;
	private static byte[] bankData;
	private static boolean[] tileUsed;
	private static int tileImageCount;
	private static byte[] imageHeader;
	private static int bankOffset;
	private static int batchStart;
	private static int batchEnd;
	/**
	 * Per-cell attribute byte. Its top three bits are the cell flag that drawing and tileFlagAt
	 * read.
	 */
	private static byte[] tileAttributes;

	static short timeLimit;

	static int tickCount;
	static int levelLoadFlag;
	
	/**
	 * Draws the loading screen. When screenId is not 10, it draws a tiled bar from sprites[63] and
	 * overlays the filled cells clipped to 240*loadStep/lastLoadStep pixels; at 3 of 12 steps
	 * that clip is 60 pixels wide, and cell 2 marks the edge.
	 */
	private static void drawLoadingScreen(Graphics gtx) {
		gtx.setClip(0, 0, 240, 320);
		if(screenId != 10) {
			gtx.setColor(72222);
			gtx.fillRect(0, 0, 240, 320);
			int barY = 320 - 2 * bodyFontHeight - sprites[63].cellHeight[0];
			int tile;
			for(tile = 0; tile < 240 / sprites[63].cellWidth[0]; ++tile) {
				sprites[63].drawCell(gtx, 0, tile * sprites[63].cellWidth[0], barY, 0);
			}
			// Tiling stops at whole cells, so when the cell width does not divide 240, one extra
			// cell is drawn flush with the right edge to cover the gap.
			if(sprites[63].cellWidth[0] < 240 && 0 != 240 % sprites[63].cellWidth[0]) {
				sprites[63].drawCell(gtx, 0, 240 - sprites[63].cellWidth[0], barY, 0);
			}
			gtx.setClip(0, barY, 240 * loadStep / lastLoadStep, sprites[63].cellHeight[1]);
			for(tile = 0; tile < 240 / sprites[63].cellWidth[1]; ++tile) {
				sprites[63].drawCell(gtx, 1, tile * sprites[63].cellWidth[1], barY, 0);
			}
			if(sprites[63].cellWidth[1] < 240 && 0 != 240 % sprites[63].cellWidth[1]) {
				sprites[63].drawCell(gtx, 1, 240 - sprites[63].cellWidth[1], barY, 0);
			}
			gtx.setColor(0);
			gtx.drawLine(0, barY - 1, 240, barY - 1);
			sprites[63].drawCell(gtx, 2, 240 * loadStep / lastLoadStep, barY, 0);
			gtx.drawLine(0, barY + sprites[63].cellHeight[2], 240, barY + sprites[63].cellHeight[2]);
			gtx.setClip(0, 0, 240, 320);
			if(screenId == 80 && stage > 0) {
				gtx.setClip(0, 0, 240, 320);
				gtx.setColor(9005898);
				gtx.fillRect(10, 30, 220, bodyFontHeight);
				gtx.setColor(0);
				gtx.drawRect(10, 30, 220, bodyFontHeight);
				selectFont(1);
				fontImage.setFrame(1);
				drawPageText(gtx, 169 + stage, 120, 30, 1);
				fontImage.setFrame(0);
				drawPageText(gtx, 238, 120, 30 + 2 * bodyFontHeight, 1);
				// Text entries come in pairs per stage: stage 2 uses 242 and 243. The line count
				// returned for the first entry, times bodyFontHeight, places the second entry below
				// it.
				int firstLines = countPageLines(240 + (stage - 1 << 1), 200);
				drawWrappedPage(gtx, 240 + (stage - 1 << 1), 20, 30 + 4 * bodyFontHeight, 200, firstLines * bodyFontHeight, 0, 0);
				int secondLines = countPageLines(241 + (stage - 1 << 1), 200);
				drawWrappedPage(gtx, 241 + (stage - 1 << 1), 20, 30 + (firstLines + 4) * bodyFontHeight, 200, secondLines * bodyFontHeight, 0, 0);
				// Once loading is done, the prompt shows while loopPassCount modulo 16 is 0 to 7
				// and hides while it is 8 to 15.
				if(loadStep >= lastLoadStep && loopPassCount % 16 < 8) {
					fontImage.setFrame(1);
					drawWrappedPage(gtx, 258, 2, 320 - 2 * bodyFontHeight, 236, 2 * bodyFontHeight, 0, 1);
				}
			}
			if(loadStep < lastLoadStep) {
				selectFont(1);
				fontImage.setFrame(1);
				drawPageText(gtx, 90, 239, 320 - 2 * bodyFontHeight, 8);
			}
		} else {
			if(screenId != 10) {
				gtx.setColor(72222);
				gtx.fillRect(0, 0, 240, 320);
				if(screenId == 80 && stage > 0) {
					gtx.setClip(0, 0, 240, 320);
					gtx.setColor(9005898);
					gtx.fillRect(10, 30, 220, bodyFontHeight);
					gtx.setColor(0);
					gtx.drawRect(10, 30, 220, bodyFontHeight);
					selectFont(1);
					fontImage.setFrame(1);
					drawPageText(gtx, 169 + stage, 120, 30, 1);
					fontImage.setFrame(0);
					drawPageText(gtx, 238, 120, 30 + 2 * bodyFontHeight, 1);
					int firstLines = countPageLines(240 + (stage - 1 << 1), 200);
					drawWrappedPage(gtx, 240 + (stage - 1 << 1), 20, 30 + 4 * bodyFontHeight, 200, firstLines * bodyFontHeight, 0, 0);
					int secondLines = countPageLines(241 + (stage - 1 << 1), 200);
					drawWrappedPage(gtx, 241 + (stage - 1 << 1), 20, 30 + (firstLines + 4) * bodyFontHeight, 200, secondLines * bodyFontHeight, 0, 0);
					if(loadStep >= lastLoadStep && loopPassCount % 16 < 8) {
						fontImage.setFrame(1);
						drawPageText(gtx, 258, 120, 320 - 2 * bodyFontHeight, 1);
					}
				}
				if(loadStep < lastLoadStep) {
					selectFont(1);
					fontImage.setFrame(1);
					drawPageText(gtx, 90, 239, 320 - 2 * bodyFontHeight, 8);
				}
			} else {
				gtx.setColor(0);
				gtx.fillRect(0, 0, 240, 320);
			}
			// Fallback progress is a row of 4x4 dots every 6 pixels up to
			// 238*loadStep/lastLoadStep, so a full load draws 40 dots at x = 2, 8, ..., 236.
			int dotX = 2;
			int dotEnd = 238 * loadStep / lastLoadStep;
			gtx.setColor(16777215);
			for(; dotX <= dotEnd; dotX += 6) {
				gtx.fillRect(dotX, 315, 4, 4);
			}
		}
	}
	
	/**
	 * Level resources sit three apart: level n's layout is resource 3n, and buildTileAttributes reads
	 * its attribute table from 3n+1. Every layer is parsed so the cursor advances, but only layer
	 * 0 is kept. The method always returns true.
	 */
	private static boolean loadLevelData(int levelIndex) {
		selectBundle("l", levelGroups);
		levelData = readResource(levelIndex * 3);
		releaseStream();
		// The first four bytes and the byte after them are skipped unread.
		readOffset = 4;
		readNextUnsignedByte(levelData);
		startLevelKind = gameMode = (byte)readNextUnsignedByte(levelData);
		// The stored byte is scaled by 15, so 20 gives 300.
		timeLimit = (short)(((byte)readNextUnsignedByte(levelData) & 255) * 15);
		levelLoadFlag = 1;
		tileBankId = readNextUnsignedByte(levelData);
		backgroundColor = (levelPalette = readNextUnsignedByte(levelData)) == 0 ? 12040119 : 6184542;
		stageVariant = readNextUnsignedByte(levelData);
		layerCount = readNextUnsignedByte(levelData);
		for(int layer = 0; layer < layerCount; ++layer) {
			boolean hasTransforms = readNextUnsignedByte(levelData) == 1;
			// Width and height are 16-bit little-endian values, low byte first.
			short width = (short)(readNextUnsignedByte(levelData) + (readNextUnsignedByte(levelData) << 8));
			short height = (short)(readNextUnsignedByte(levelData) + (readNextUnsignedByte(levelData) << 8));
			readNextUnsignedByte(levelData);
			readNextUnsignedByte(levelData);
			byte[] cells = new byte[width * height];
			for(int cell = 0; cell < width * height; ++cell) {
				short value;
				// 255 marks an empty cell
				if((value = readNextUnsignedByte(levelData)) != 255) {
					cells[cell] = (byte)value;
				}
			}
			byte[] transforms = null;
			int transformCount = 0;
			if(hasTransforms) {
				transforms = new byte[width * height];
				transformCount = width * height;
				// four 2-bit transforms are packed into each byte
				int packedCount = transformCount >> 2;
				for(int packed = 0; packed < packedCount; ++packed) {
					if(levelData[readOffset + packed] != 0) {
						for(int part = 0; part < 4; ++part) {
							// The highest bit pair comes first: part 0 shifts by 6 and part 3 by
							// 0. A zero byte is skipped because the array already holds zeros, and
							// if the count is not a multiple of four, the cells left over stay at
							// 0.
							transforms[(packed << 2) + part] = (byte)(levelData[readOffset + packed] >> (3 - part << 1) & 3);
						}
					}
				}
				readOffset += packedCount;
			}
			// layer 0 also gives the map size used by every later lookup.
			if(layer == 0) {
				mapColumns = width;
				mapRows = height;
				tileIndices = cells;
				tileTransforms = transforms;
				boolean anyTransform = false;
				for(int cell = 0; cell < transformCount; ++cell) {
					if(tileTransforms[cell] != 0) {
						anyTransform = true;
						break;
					}
				}
				if(!anyTransform) {
					tileTransforms = null;
				}
			}
		}
		levelData = null;
		return true;
	}
	
	/**
	 * Returns the byte at readOffset as 0 to 255 and advances the cursor, so a stored -1 reads as
	 * 255.
	 */
	private static short readNextUnsignedByte(byte[] data) {
		short value = data[readOffset];
		++readOffset;
		return value < 0 ? (short)(value + 256) : value;
	}
	
	// step 0 reads the bank; steps 1 to 9 each build one slice of the tile images
	private static void loadTileBank(int resourceIndex, int paletteIndex, int step) {
		// Step 0 needs tileIndices from loadLevelData. The first byte's low 7 bits give the
		// palette count, and a palette index past the end is clamped to the last palette.
		if(step == 0) {
			buildTileAttributes();
			selectBundle("t", tileBankTable);
			bankData = readResource(resourceIndex);
			releaseStream();
			bankOffset = 0;
			int paletteCount = bankData[bankOffset++] & 127;
			if(paletteIndex >= paletteCount) {
				paletteIndex = paletteCount - 1;
			}
			short chunkLength;
			chunkBuffer = new byte[chunkLength = (short)((bankData[bankOffset++] & 255) + ((bankData[bankOffset++] & 255) << 8))];
			// shared header (33 bytes plus the chosen palette) and trailer wrapped around each tile's data
			imageHeader = new byte[chunkLength + 33];
			imageTrailer = new byte[12];
			for(int palette = 0; palette < paletteCount; ++palette) {
				bankOffset = copyBlock(bankData, chunkBuffer, bankOffset);
				if(palette == paletteIndex) {
					System.arraycopy(chunkBuffer, 0, imageHeader, 33, chunkLength);
				}
			}
			chunkBuffer = new byte[33];
			bankOffset = copyBlock(bankData, chunkBuffer, bankOffset);
			bankOffset = copyBlock(bankData, imageTrailer, bankOffset);
			System.arraycopy(chunkBuffer, 0, imageHeader, 0, 33);
			tileUsed = new boolean[tileImageCount = bankData[bankOffset++] & 255];
			tileImages = new Image[tileImageCount];
			// Only tiles referenced by layer 0, and the next tile of a flag-3 cell, which drawTile
			// shows in turn, get images in later steps. The others are still read past so the bank
			// cursor stays aligned; the flags come from buildTileAttributes.
			for(int cell = 0; cell < tileIndices.length; ++cell) {
				tileUsed[tileIndices[cell] & 255] = true;
				if(cellFlag(cell) == 3) {
					tileUsed[(tileIndices[cell] & 255) + 1] = true;
				}
			}
		} else {
			// Each step covers one eighth or one sixteenth of the tiles. With 64 tiles, steps 1 to
			// 9 cover 0-4, 4-8, 8-16, 16-24, 24-32, 32-40, 40-48, 48-56 and 56-64. Each step's end
			// uses the same expression as the next step's start, and bankOffset is read
			// sequentially, so the steps must run in order 1 to 9.
			batchStart = tileImageCount;
			batchEnd = tileImageCount;
			switch(step) {
		      case 1:
		    	  batchStart = 0;
		    	  batchEnd >>= 4;
		    	  break;
		      case 2:
		    	  batchStart >>= 4;
		    	  batchEnd >>= 3;
		    	  break;
		      case 3:
		    	  batchStart >>= 3;
		    	  batchEnd >>= 2;
		    	  break;
		      case 4:
		    	  batchStart >>= 2;
		    	  batchEnd = batchEnd * 3 >> 3;
		    	  break;
		      case 5:
		    	  batchStart = batchStart * 3 >> 3;
		    	  batchEnd >>= 1;
		    	  break;
		      case 6:
		    	  batchStart >>= 1;
		    	  batchEnd = batchEnd * 5 >> 3;
		    	  break;
		      case 7:
		    	  batchStart = batchStart * 5 >> 3;
		    	  batchEnd = batchEnd * 3 >> 2;
		    	  break;
		      case 8:
		    	  batchStart = batchStart * 3 >> 2;
		    	  batchEnd = batchEnd * 7 >> 3;
		    	  break;
		      case 9:
		    	  batchStart = batchStart * 7 >> 3;
			}
			for(int index = batchStart; index < batchEnd; ++index) {
				short chunkLength;
				chunkBuffer = new byte[chunkLength = (short)((bankData[bankOffset++] & 255) + ((bankData[bankOffset++] & 255) << 8))];
				bankOffset = copyBlock(bankData, chunkBuffer, bankOffset);
				if(tileUsed[index]) {
					// Each tile image is the shared header, then that tile's chunk, then the
					// shared trailer, decoded with Image.createImage.
					byte[] imageBytes = new byte[imageHeader.length + chunkBuffer.length + imageTrailer.length];
					System.arraycopy(imageHeader, 0, imageBytes, 0, imageHeader.length);
					System.arraycopy(chunkBuffer, 0, imageBytes, imageHeader.length, chunkLength);
					System.arraycopy(imageTrailer, 0, imageBytes, imageHeader.length + chunkLength, imageTrailer.length);
					tileImages[index] = Image.createImage(imageBytes, 0, imageBytes.length);
				}
			}
			// The last step drops the working buffers.
			if(step == 9) {
				chunkBuffer = null;
				bankData = null;
				tileUsed = null;
				imageHeader = null;
				imageTrailer = null;
			}
		}
		System.gc();
	}
	
	/**
	 * Copies exactly target.length bytes starting at offset and returns the offset just past them.
	 */
	private static int copyBlock(byte[] source, byte[] target, int offset) {
		System.arraycopy(source, offset, target, 0, target.length);
		return offset + target.length;
	}
	
	/**
	 * The first call always rebuilds the whole window, because tileWindowReady is still false;
	 * setting it afterwards lets later calls scroll incrementally.
	 */
	static void updateCameraTiles() {
		cameraPixelX = cameraX >> 10;
		cameraPixelY = cameraY >> 10;
		updateTileWindow();
		tileWindowReady = true;
	}
	
	private static void drawWorld(Graphics g) {
		cameraPixelX = cameraX >> 10;
		cameraPixelY = cameraY >> 10;
		boolean noSplitX = false;
		boolean noSplitY = false;
		Graphics screen = g;
		int bufferLeft = (bufferColumn) << 4;
		int bufferTop = (bufferRow) << 4;
		// This is the camera's left pixel within the wrapped buffer. With bufferColumn 3,
		// tileColumn 10 and cameraPixelX 170, it is -112 + 170 = 58.
		int offsetX = (bufferColumn - tileColumn << 4) + cameraPixelX;
		int offsetY = (bufferRow - tileRow << 4) + cameraPixelY;
		if(offsetX > 256)
			offsetX-= 256;
		if(offsetY > 336)
			offsetY-= 336;
		// An offset of 16 or less lets the 240-pixel view fit before the 256-pixel buffer edge,
		// and the 320-pixel view before the 336 edge, so no split is needed.
		if(offsetX < bufferLeft || offsetX <= 16)
			noSplitX = true;
		if(offsetY < bufferTop || offsetY <= 16)
			noSplitY = true;
		// the back buffer wraps around, so the view may need up to four blits
		if(noSplitX) {
			if(noSplitY)
				drawClippedImage(0, 0, 240, 320, 0 - offsetX, 0 - offsetY, screen);
			else {
				int splitY = 336 - offsetY;
				drawClippedImage(0, 0, 240, splitY, 0 - offsetX, 0 - offsetY, screen);
				drawClippedImage(0, splitY, 240, 320 - splitY, 0 - offsetX, splitY, screen);
			}
		} else if(noSplitY) {
			// Example: at offset 58, screen columns 0 to 197 come from buffer 58 to 255, and
			// columns 198 to 239 come from the buffer's left edge.
			int splitX = 256 - offsetX;
			drawClippedImage(0, 0, splitX, 320, 0 - offsetX, 0 - offsetY, screen);
			drawClippedImage(splitX, 0, 240 - splitX, 320, splitX, 0 - offsetY, screen);
		} else {
			int splitX = 256 - offsetX;
			int splitY = 336 - offsetY;
			drawClippedImage(0, 0, splitX, splitY, 0 - offsetX, 0 - offsetY, screen);
			drawClippedImage(splitX, 0, 240 - splitX, splitY, splitX, 0 - offsetY, screen);
			drawClippedImage(0, splitY, splitX, 320 - splitY, 0 - offsetX, splitY, screen);
			drawClippedImage(splitX, splitY, 240 - splitX, 320 - splitY, splitX, splitY, screen);
		}
		screen.setClip(0, 0, 240, 320);
		Graphics overlay = g;
		cameraPixelX = cameraX >> 10;
		cameraPixelY = cameraY >> 10;
		overlay.setClip(0, 0, 240, 320);
		int startColumn = cameraPixelX / 16;
		int row = cameraPixelY / 16;
		int fineX = cameraPixelX % 16;
		int fineY = cameraPixelY % 16;
		int playerDX = player.posX - cameraX >> 10;
		int playerDY = player.posY - cameraY + 32 >> 10;
		// Each glow frame is held for 3 ticks, so with 4 frames the cycle is 12 ticks and tick 7
		// shows frame 2.
		int glowFrame = tickCount % (sprites[39].layerSizes[0] * 3) / 3;
		int screenY = 0;
		// The loops cover 256x336 pixels, one tile beyond the view, so the fine scroll offset
		// never leaves a gap.
		for(; row < mapRows && screenY < 336; ++row, screenY+= 16) {
			int rowBase = row % mapRows * mapColumns;
			int screenX = 0;
			for(int column = startColumn; column < mapColumns && screenX < 256; ++column, screenX+= 16) {
				byte flag;
				if((flag = cellFlag(column + rowBase)) == 1 && (6 == gameMode || !PlayerEntity.highAltitude)) {
					// The distance from the player to the cell's top-left corner is tested per
					// axis, giving a 96-pixel square rather than a circle. Level kinds 4 and 6
					// draw the glow regardless of distance.
					if((playerDX - screenX + fineX > 0 ? playerDX - screenX + fineX : -(playerDX - screenX + fineX)) < 96 && (playerDY - screenY + fineY > 0 ? playerDY - screenY + fineY : -(playerDY - screenY + fineY)) < 96 || 4 == gameMode || 6 == gameMode) {
						sprites[39].drawFrame(overlay, 0, glowFrame, screenX - fineX, screenY - fineY, 0);
					}
				} else if(flag == 2) {
					if(row >= 0 && column >= 0 && column < mapWidth) {
						if(tileAnimFrames[row % 21][column] > 0) {
							++tileAnimFrames[row % 21][column];
							TileMap animMap;
							short frameCount = (animMap = sprites[26]).layerSizes[0];
							if(tileAnimFrames[row % 21][column] > frameCount) {
								tileAnimFrames[row % 21][column] = 0;
							} else {
								animMap.drawFrame(overlay, 0, tileAnimFrames[row % 21][column] - 1, screenX - fineX + 8, screenY - fineY + 8, 0);
							}
						} else if(0 + (random.nextInt() & Integer.MAX_VALUE) % 1001 <= 1) {
							tileAnimFrames[row % 21][column] = 1;
						}
					}
				} else if(flag == 3) {
					int tileImage = tileIndices[column + rowBase] & 255;
					int drawX = screenX - fineX;
					int drawY = screenY - fineY;
					// Flag-3 tiles show the next tile image for 6 of every 12 loopPassCount
					// values, matching drawTile so the overlay agrees with the buffer.
					if(loopPassCount % 12 < 6) {
						++tileImage;
					}
					if(tileTransforms != null) {
						overlay.drawRegion(tileImages[tileImage], 0, 0, 16, 16, tileTransforms[column + rowBase], drawX, drawY, 20);
					} else {
						overlay.drawImage(tileImages[tileImage], drawX, drawY, 20);
					}
				}
			}
		}
		overlay.setClip(0, 0, 240, 320);
	}
	
	// scrolls the 16x21 tile window to the camera, redrawing only the newly exposed strips when possible
	private static void updateTileWindow() {
		boolean rebuild = false;
		if(!tileWindowReady) {
			rebuild = true;
		}
		if(!rebuild) {
			int delta;
			if((delta = cameraPixelX - (tileColumn << 4)) < 0) {
				int steps;
				if((steps = (-delta + 15) / 16) >= 16) {
					rebuild = true;
				} else {
					tileColumn -= steps;
					if((bufferColumn -= steps) < 0) {
						bufferColumn += 16;
					}
					int shortRow = 0;
					// When the window runs past the map bottom, its last row has no map cells, so
					// one row fewer is redrawn.
					if(tileRow + 21 > mapRows) {
						shortRow = 1;
					}
					redrawRegion(tileColumn, tileRow, steps, 21 - shortRow);
				}
			} else if(delta > 16) {
				int steps;
				if((steps = (delta - 1) / 16) >= 16) {
					rebuild = true;
				} else {
					tileColumn += steps;
					if((bufferColumn += steps) >= 16) {
						bufferColumn -= 16;
					}
					int shortRow = 0;
					if(tileRow + 21 > mapRows) {
						shortRow = 1;
					}
					redrawRegion(tileColumn + 16 - steps, tileRow, steps, 21 - shortRow);
				}
			}
		}
		// The vertical pass runs after the horizontal one and redraws all 16 columns at the
		// updated tileColumn, so the corner between both strips is covered.
		if(!rebuild) {
			int delta;
			if((delta = cameraPixelY - (tileRow << 4)) < 0) {
				int steps;
				if((steps = (-delta + 15) / 16) >= 21) {
					rebuild = true;
				} else {
					tileRow -= steps;
					if((bufferRow -= steps) < 0) {
						bufferRow += 21;
					}
					redrawRegion(tileColumn, tileRow, 16, steps);
				}
			} else if(delta > 16) {
				int steps;
				if((steps = (delta - 1) / 16) >= 21) {
					rebuild = true;
				} else {
					tileRow += steps;
					if((bufferRow += steps) >= 21) {
						bufferRow -= 21;
					}
					boolean shortRow = false;
					if(tileRow + 21 > mapRows) {
						shortRow = true;
					}
					redrawRegion(tileColumn, tileRow + 21 - steps, 16, steps - (shortRow ? 1 : 0));
				}
			}
		}
		if(rebuild) {
			tileColumn = cameraPixelX / 16;
			tileRow = cameraPixelY / 16;
			bufferColumn = 0;
			bufferRow = 0;
			// A rebuild clamps the window inside the map and moves the excess into the buffer
			// origin: with 40 columns and camera tile 30, tileColumn becomes 24 and bufferColumn
			// 6.
			if(tileColumn > mapColumns - 16) {
				bufferColumn = tileColumn - (mapColumns - 16);
				tileColumn = mapColumns - 16;
			}
			if(tileRow > mapRows - 21) {
				bufferRow = tileRow - (mapRows - 21);
				tileRow = mapRows - 21;
			}
			redrawRegion(tileColumn, tileRow, 16, 21);
		}
	}
	
	/**
	 * The requested strip is first clipped to the current window. Its buffer slot is found modulo
	 * 16 columns and 21 rows; after clipping, the start is at or past the window origin, so the
	 * modulo never sees a negative value.
	 */
	private static void redrawRegion(int startColumn, int startRow, int columns, int rows) {
		if(columns <= 0 || rows <= 0) {
			return;
		}
		int endColumn = startColumn + columns;
		int endRow = startRow + rows;
		if(startColumn < tileColumn)
			startColumn = tileColumn;
		if(endColumn > tileColumn + 16)
			endColumn = tileColumn + 16;
		if(startRow < tileRow)
			startRow = tileRow;
		if(endRow > tileRow + 21)
			endRow = tileRow + 21;
		if(startColumn >= endColumn || startRow >= endRow) {
			return;
		}
		backGraphics.setClip(0, 0, 256, 336);
		int rowBase = startRow * mapColumns;
		int bufferX = (startColumn + (bufferColumn - tileColumn)) % 16 << 4;
		int bufferY = (startRow + (bufferRow - tileRow)) % 21 << 4;
		// A column that reaches mapColumns restarts at column 0, and the end shrinks to match.
		int wrapBase = startColumn - startColumn % mapColumns;
		int lastColumn = endColumn - wrapBase;
		int firstColumn = startColumn - wrapBase;
		if(columns == 1) {
			int y = bufferY;
			int row;
			for(row = startRow; row < endRow; ++row) {
				// Positions past the buffer edge continue from its opposite edge, mirroring the
				// wrap in drawWorld.
				y = y >= 336 ? y - 336 : y;
				drawTile(backGraphics, firstColumn + rowBase, bufferX, y);
				rowBase += mapColumns;
				y+= 16;
			}
		} else if(rows == 1) {
			int x = bufferX;
			int column;
			for(column = firstColumn; column < lastColumn; ++column) {
				if(column == mapColumns) {
					column = 0;
					lastColumn -= mapColumns;
				}
				x = x >= 256 ? x - 256 : x;
				drawTile(backGraphics, column + rowBase, x, bufferY);
				x+= 16;
			}
		} else {
			int x = bufferX;
			for(int column = firstColumn; column < lastColumn; ++column) {
				if(column == mapColumns) {
					column = 0;
					lastColumn -= mapColumns;
				}
				x = x >= 256 ? x - 256 : x;
				int cellBase = rowBase;
				int y = bufferY;
				int row;
				for(row = startRow; row < endRow; ++row) {
					y = y >= 336 ? y - 336 : y;
					drawTile(backGraphics, column + cellBase, x, y);
					cellBase += mapColumns;
					y+= 16;
				}
				x+= 16;
			}
		}
	}
	
	/**
	 * A region with no height is skipped. Anchor 20 is Graphics.TOP | Graphics.LEFT.
	 */
	private static void drawClippedImage(int clipX, int clipY, int clipWidth, int clipHeight, int imageX, int imageY, Graphics g) {
		if(clipHeight <= 0) {
			return;
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		g.drawImage(backBuffer, imageX, imageY, 20);
	}
	
	/**
	 * Cells outside the map are skipped, which leaves the old buffer pixels in place. cellFlag
	 * reads tileAttributes, so buildTileAttributes must run before any redraw.
	 */
	private static void drawTile(Graphics g, int cell, int x, int y) {
		if(cell < 0 || cell >= tileIndices.length)
			return;
		int tileImage = tileIndices[cell] & 255;
		if(cellFlag(cell) == 3 && loopPassCount % 12 < 6)
			++tileImage;
		if(tileTransforms != null) {
			g.drawRegion(tileImages[tileImage], 0, 0, 16, 16, tileTransforms[cell], x, y, 20);
		} else {
			g.drawImage(tileImages[tileImage], x, y, 20);
		}
	}
	
	/**
	 * Converts the fixed-point X to pixels and accepts 0 up to, but not including, mapColumns*16.
	 */
	static boolean inPlayArea(int worldX) {
		if(worldX >> 10 < 0)
			return false;
		if(worldX >> 10 >= mapColumns << 4)
			return false;
		return true;
	}
	
	/**
	 * Any position outside the map by either test reads as flag 1.
	 */
	static byte tileFlagAt(int pixelX, int pixelY) {
		if(pixelX >> 10 < 0)
			return (byte)1;
		if(pixelX >> 10 >= mapColumns << 4)
			return (byte)1;
		int column = pixelX / 16;
		int row = pixelY / 16;
		if(column < 0 || column >= mapColumns) {
			return (byte)1;
		}
		if(row < 0) {
			return (byte)1;
		}
		if(row >= mapRows) {
			return (byte)1;
		}
		int cell = mapColumns * row + column;
		// The mask keeps the shift to three bits: attribute 96 gives 3, and a byte of -32 shifts
		// to -1 and masks to 7.
		return (byte)(7 & tileAttributes[cell] >> 5);
	}
	
	private static byte cellFlag(int cell) {
		if(cell < 0)
			return (byte)1;
		if(cell >= tileIndices.length)
			return (byte)1;
		return (byte)(7 & tileAttributes[cell] >> 5);
	}
	
	/**
	 * Reads the attribute table for stage, so stage must name the same level that loadLevelData
	 * read. Every cell takes the table byte at its tile index plus 4, skipping the table's first
	 * four bytes.
	 */
	private static void buildTileAttributes() {
		selectBundle("l", levelGroups);
		tileAttributeData = readResource(stage * 3 + 1);
		releaseStream();
		tileAttributes = new byte[tileIndices.length];
		for(int cell = 0; cell < tileIndices.length; ++cell) {
			int tileImage = tileIndices[cell] & 255;
			tileAttributes[cell] = tileAttributeData[tileImage + 4];
		}
	}

/*
 * Keeps the whole game world in static state, shared by the static methods below. addEntity and
 * removeEntityAt keep a master entity list sorted by layer and then y. They also keep typed side
 * lists (enemyUnits, effects, missiles, jammerSparks, enemyDecoys) and the missile kind counters in
 * step with that list. The loaders all run the same sequence: selectBundle with a one-letter group
 * name and an index table, readResource calls, then releaseStream. Those loaders fill the tile
 * buffer, the sprite TileMaps and their frame sets. resetGame clears per-level state and allocates
 * arrays sized to the caps that addEntity checks, applyCameraMode sets up a camera mode once, and
 * runModeUpdate dispatches that mode's per-update routine.
 */

    private static String loadedName;

    private static int[] lengthTable;

    private static FrameSet frameSet;

    static boolean startFlag;
    static boolean endFlag;

    private static short mapHeight;

    private static int repeatX;
    private static int repeatY;
    /**
     * Set by applyCameraMode. Modes other than 0, 1, 3, 4 and 5 leave the previous value in place.
     */
    static int playerScreenY;

    static boolean waveFlag;
    static boolean warningFlag;
    static int entityCount;

    static int enemyUnitCount;

    static boolean overlayOn;
    private static int effectCount;

    static int jammerSparkCount;

    private static int enemyDecoyCount;

    static int missileCount;
    static int enemyMissileCount;
    static int playerMissileCount;
    static int playerBombCount;
    static int flankerOrdnanceCount;

    static boolean extraKeyHeld;
    static int stepCount;
    static boolean bossDefeated;
    static boolean enemiesInView;
    /**
     * Cap on effectCount checked by addEntity and spawnRandomDebris. resetGame sets it to 30, which
     * matches the length of the effects array it allocates.
     */
    static int maxEffects;

    private static boolean whiteFadeOn;

    static int messageTimer;

    /**
     * Set when an enemy of subtype 13 or 25 is built, or when a route event of kind 10 is read.
	 * When set, sprite load steps 89 and 90 also fill slot 52; gameMode 1 has the same effect.
	 */
    private static boolean bossSpawned;

	/**
	 * Thirty records: [0] remaining life (0 means free), [1] row, [2] start x, [3] length, [4]
	 * dash count read by paintStatic, [6] number of secondary lines.
	 */
    private static int[][] staticLines;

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
            int low = 0;
            int high = entityCount - 1;

            while(true) {
                if (low > high) {
                    break;
                }

                int mid = low + high >> 1;
                Sprite2 probe = entities[mid];
                int order;
                // Sort key is layer first and posY second. A negative difference means the probed
                // entry sorts before the new one, so the search moves right.
                if ((order = probe.layer != entity.layer ? probe.layer - entity.layer : probe.posY - entity.posY) < 0) {
                    low = mid + 1;
                } else {
                    // On an exact tie the search stops at the matching slot, so the new entity
                    // goes before the existing equal entry.
                    if (order <= 0) {
                        low = mid;
                        break;
                    }

                    high = mid - 1;
                }
            }

            int insertIndex = low;

            // Shifts the tail right by one to open slot insertIndex. This relies on
            // entityCount < 255, which the check above guarantees.
            for(int i = entityCount; i > insertIndex; --i) {
                entities[i] = entities[i - 1];
            }

            entities[insertIndex] = entity;
            ++entityCount;
            // Type 50 entities (enemy units) are also tracked in enemyUnits, capped at 50. Each one
            // added there bumps PlayerEntity.enemiesRemaining.
            if (entity.type == 50) {
                if (entity != null && enemyUnitCount != 50) {
                    enemyUnits[enemyUnitCount++] = entity;
                    ++PlayerEntity.enemiesRemaining;
                    countActiveEnemies();
                }
            }

            if (entity.type == 30) {
                if (entity != null && effectCount != maxEffects) {
                    effects[effectCount++] = entity;
                }
            }

            // Type 70 entities (missiles and bombs) go into missiles, capped at 10. params[1] picks
            // which counter to raise: 0 raises playerMissileCount, 1 or 3 raises
            // flankerOrdnanceCount, 2 raises playerBombCount, and 4 or 5 raises enemyMissileCount.
            // Any other value is listed but counted nowhere.
            if (entity.type == 70) {
                if (entity != null && missileCount != 10) {
                    missiles[missileCount++] = entity;
                    switch(entity.params[1]) {
                        case 0:
                            ++playerMissileCount;
                            break;
                        case 1:
                        case 3:
                            ++flankerOrdnanceCount;
                            break;
                        case 2:
                            ++playerBombCount;
                            break;
                        case 4:
                        case 5:
                            ++enemyMissileCount;
                    }
                }
            }

            if (entity.type == 15) {
                if (entity != null && jammerSparkCount != 2) {
                    jammerSparks[jammerSparkCount++] = entity;
                }
            }

            if (entity.type == 16) {
                if (entity != null && enemyDecoyCount != 5) {
                    enemyDecoys[enemyDecoyCount++] = entity;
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
    private static void removeEntityAt(int index) {
        Sprite2 removed = entities[index];
        ++index;

        for(int i = index; i < entityCount; ++i) {
            entities[i - 1] = entities[i];
        }

        --entityCount;
        // Nulls the freed last slot so the array holds no reference past entityCount.
        entities[entityCount] = null;
        if (removed.type == 50) {
            int i;

            for(i = 0; i < enemyUnitCount; ++i) {
                if (enemyUnits[i] == removed) {
                    ++i;

                    for(; i < enemyUnitCount; ++i) {
                        enemyUnits[i - 1] = enemyUnits[i];
                    }

                    --enemyUnitCount;
                    enemyUnits[enemyUnitCount] = null;
                    countActiveEnemies();
                    break;
                }
            }
        }

        if (removed.type == 30) {
            int i;

            for(i = 0; i < effectCount; ++i) {
                if (effects[i] == removed) {
                    ++i;

                    for(; i < effectCount; ++i) {
                        effects[i - 1] = effects[i];
                    }

                    --effectCount;
                    effects[effectCount] = null;
                    break;
                }
            }
        }

        if (removed.type == 70) {
            int i;

            for(i = 0; i < missileCount; ++i) {
                if (missiles[i] == removed) {
                    ++i;

                    for(; i < missileCount; ++i) {
                        missiles[i - 1] = missiles[i];
                    }

                    // Reverses the counter change addEntity made for this params[1] value. It runs
                    // only when the missile was found in missiles, matching addEntity, which
                    // counted it only when it was stored there.
                    switch(removed.params[1]) {
                        case 0:
                            --playerMissileCount;
                            break;
                        case 1:
                        case 3:
                            --flankerOrdnanceCount;
                            break;
                        case 2:
                            --playerBombCount;
                            break;
                        case 4:
                        case 5:
                            --enemyMissileCount;
                    }

                    --missileCount;
                    missiles[missileCount] = null;
                    break;
                }
            }
        }

        if (removed.type == 15) {
            int i;

            for(i = 0; i < jammerSparkCount; ++i) {
                if (jammerSparks[i] == removed) {
                    ++i;

                    for(; i < jammerSparkCount; ++i) {
                        jammerSparks[i - 1] = jammerSparks[i];
                    }

                    --jammerSparkCount;
                    jammerSparks[jammerSparkCount] = null;
                    break;
                }
            }
        }

        if (removed.type == 16) {
            int i;

            for(i = 0; i < enemyDecoyCount; ++i) {
                if (enemyDecoys[i] == removed) {
                    ++i;

                    for(; i < enemyDecoyCount; ++i) {
                        enemyDecoys[i - 1] = enemyDecoys[i];
                    }

                    --enemyDecoyCount;
                    enemyDecoys[enemyDecoyCount] = null;
                    break;
                }
            }
        }

        // Removing a type 60 entity clears PlayerEntity.specialObject, so nothing there keeps
        // pointing at a removed entity.
        if (60 == removed.type) {
            PlayerEntity.specialObject = null;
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
     * Needs tileIndices, mapColumns and mapRows already set to one base chunk. Level data is
     * resource levelIndex * 3 + 2 in the "l" group, and its bytes 4 and 5 give how many times the
     * chunk repeats across and down.
     */
    private static void loadLevel(int levelIndex) {
        selectBundle("l", levelGroups);
        levelObjectData = readResource(levelIndex * 3 + 2);
        releaseStream();
        repeatX = readUnsignedByte(levelObjectData, 4);
        repeatY = readUnsignedByte(levelObjectData, 5);
        short dataW = (short) (repeatX * mapColumns);
        short dataH = (short) (repeatY * mapRows);
        // Tile count times 16, then shifted left by 10. Example: dataW 20 gives 20 << 4 = 320, and
        // 320 << 10 = 327680.
        boundsRight = dataW << 4 << 10;
        viewHeight = 327680;
        boundsBottom = dataH << 4 << 10;
        tileAnimFrames = new byte[21][];

        for(int row = 0; row < 21; ++row) {
            tileAnimFrames[row] = new byte[dataW];

            for(int column = 0; column < dataW; ++column) {
                tileAnimFrames[row][column] = 0;
            }
        }

        // With repeat counts of 1 and 1 the chunk is used as is. Otherwise a bigger buffer
        // replaces it and the chunk dimensions are widened to the full level.
        if (repeatX != 1 || repeatY != 1) {
            // repeat the base chunk repeatX by repeatY times
            int chunkSize = mapColumns * mapRows;
            byte[] bytes = new byte[chunkSize * repeatX * repeatY];

            for(int chunkRow = 0; chunkRow < mapRows; ++chunkRow) {
                for(int copyY = 0; copyY < repeatY; ++copyY) {
                    for(int copyX = 0; copyX < repeatX; ++copyX) {
                        // Row chunkRow of copy copyX in repeat row copyY is row copyY * mapRows +
                        // chunkRow of the level, at column copyX * mapColumns, since the level is
                        // read in rows dataW wide. Example: chunk 4 by 2, repeatX 2, repeatY 1
                        // gives dataW 8, and row 0 of copy copyX = 1 lands at offset 4, beside row
                        // 0 of copy 0.
                        System.arraycopy(tileIndices, chunkRow * mapColumns, bytes, (copyY * mapRows + chunkRow) * dataW + copyX * mapColumns, mapColumns);
                    }
                }
            }

            // Drops the only reference to the base chunk before asking for garbage collection, so
            // the old buffer can be freed once the enlarged one is in place.
            tileIndices = null;
            tileIndices = bytes;
            mapColumns = dataW;
            mapRows = dataH;
            System.gc();
        }

        mapWidth = mapColumns;
        mapHeight = mapRows;
        if (9 == levelIndex) {
            // Evaluates as max(0, ((mapWidth - 5) * 16 - 240) << 10). Level 9 subtracts 5 columns
            // instead of 4 and uses a larger boundLeft. Example for the else branch with mapWidth
            // 30: (26 * 16 - 240) = 176, and 176 << 10 = 180224.
            cameraMaxX = 0 >= (mapWidth - 5 << 4) - 240 << 10 ? 0 : (mapWidth - 5 << 4) - 240 << 10;
            cameraMaxY = (mapHeight << 4) - 320 - 16 << 10;
            boundLeft = 81920;
        } else {
            cameraMaxX = 0 >= (mapWidth - 4 << 4) - 240 << 10 ? 0 : (mapWidth - 4 << 4) - 240 << 10;
            cameraMaxY = (mapHeight << 4) - 320 - 16 << 10;
            boundLeft = 65536;
        }

        // 245760 equals 240 << 10, one view width, so boundRight lies exactly one view width
        // past cameraMaxX.
        boundRight = cameraMaxX + 245760;
        cameraMaxY &= -1024;

    }

    /**
     * Loads TileMaps for resource indices in [start, end). Indices whose neededSprites entry is -1
     * are skipped, and so are slots that already hold a TileMap, so calling it again over an
     * overlapping range reads nothing twice.
     */
    private static void loadSpriteMaps(int start, int end) {
        selectBundle("s", groupStarts);

        int i;
        for(i = start; i < end; ++i) {
            if (neededSprites[i] != -1 && sprites[i] == null) {
                byte[] bytes = readResource(i);
                sprites[i] = new TileMap();
                sprites[i].load(bytes, 0);
            }
        }

        releaseStream();
    }

    /**
     * For each index in [start, end), frameSetTargets names the sprite slot that receives that
     * frame set, and -1 skips it. The target slot must already hold a TileMap from loadSpriteMaps.
     * Slots not listed in the switch get their frame set loaded but no frame built here.
     */
    private static void loadSpriteFrames(int start, int end) {
        selectBundle("i", spriteImageGroups);

        int i;
        for(i = start; i < end; ++i) {
            short slot;
            if ((slot = frameSetTargets[i]) != -1) {
                byte[] bytes = readResource(i);
                sprites[slot].loadFrameSet(bytes);
                switch(slot) {
                    // Shared rule, used for slots 0, 2, 5 and 27: levelPalette 1 builds frame 1, else
                    // tileBankId 0 or 3 builds frame 2, else frame 0. Example: tileBankId 3, levelPalette 0
                    // gives frame 2. paletteFrame is set before each buildFrame call.
                    case 0:
                        if (1 == levelPalette) {
                            sprites[0].paletteFrame = levelPalette;
                            sprites[0].frameSet.buildFrame(levelPalette);
                            sprites[0].frameSet.release(false);
                        } else if (tileBankId == 0 || 3 == tileBankId) {
                            sprites[0].paletteFrame = 2;
                            sprites[0].frameSet.buildFrame(2);
                            sprites[0].frameSet.release(false);
                        } else {
                            sprites[0].paletteFrame = 0;
                            sprites[0].frameSet.buildFrame(0);
                            sprites[0].frameSet.release(false);
                        }
                        break;
                    // Slots 1, 3 and 4 use the shorter rule: frame 1 when levelPalette is 1, frame 0
                    // otherwise, with tileBankId ignored.
                    case 1:
                        if (1 == levelPalette) {
                            sprites[1].paletteFrame = levelPalette;
                            sprites[1].frameSet.buildFrame(levelPalette);
                            sprites[1].frameSet.release(false);
                        } else {
                            sprites[1].paletteFrame = 0;
                            sprites[1].frameSet.buildFrame(0);
                            sprites[1].frameSet.release(false);
                        }
                        break;
                    case 2:
                        if (1 == levelPalette) {
                            sprites[2].paletteFrame = levelPalette;
                            sprites[2].frameSet.buildFrame(levelPalette);
                            sprites[2].frameSet.release(false);
                        } else if (tileBankId == 0 || 3 == tileBankId) {
                            sprites[2].paletteFrame = 2;
                            sprites[2].frameSet.buildFrame(2);
                            sprites[2].frameSet.release(false);
                        } else {
                            sprites[2].paletteFrame = 0;
                            sprites[2].frameSet.buildFrame(0);
                            sprites[2].frameSet.release(false);
                        }
                        break;
                    case 3:
                        if (1 == levelPalette) {
                            sprites[3].paletteFrame = levelPalette;
                            sprites[3].frameSet.buildFrame(levelPalette);
                            sprites[3].frameSet.release(false);
                        } else {
                            sprites[3].paletteFrame = 0;
                            sprites[3].frameSet.buildFrame(0);
                            sprites[3].frameSet.release(false);
                        }
                        break;
                    case 4:
                        if (1 == levelPalette) {
                            sprites[4].paletteFrame = levelPalette;
                            sprites[4].frameSet.buildFrame(levelPalette);
                            sprites[4].frameSet.release(false);
                        } else {
                            sprites[4].paletteFrame = 0;
                            sprites[4].frameSet.buildFrame(0);
                            sprites[4].frameSet.release(false);
                        }
                        break;
                    case 5:
                        if (1 == levelPalette) {
                            sprites[5].paletteFrame = levelPalette;
                            sprites[5].frameSet.buildFrame(levelPalette);
                            sprites[5].frameSet.release(false);
                        } else if (tileBankId == 0 || 3 == tileBankId) {
                            sprites[5].paletteFrame = 2;
                            sprites[5].frameSet.buildFrame(2);
                            sprites[5].frameSet.release(false);
                        } else {
                            sprites[5].paletteFrame = 0;
                            sprites[5].frameSet.buildFrame(0);
                            sprites[5].frameSet.release(false);
                        }
                        break;
                    case 6:
                        sprites[6].paletteFrame = 0;
                        sprites[6].frameSet.buildFrame(0);
                        sprites[6].frameSet.release(false);
                        break;
                    case 7:
                        sprites[7].paletteFrame = 0;
                        sprites[7].frameSet.buildFrame(0);
                        sprites[7].frameSet.release(false);
                        break;
                    // Always builds frame 0, and also frame 1 when useAltFrames is set.
                    // paletteFrame ends as the last frame built, and release(false) runs only
                    // after both builds.
                    case 14:
                        sprites[14].paletteFrame = 0;
                        sprites[14].frameSet.buildFrame(0);
                        if (useAltFrames) {
                            sprites[14].paletteFrame = 1;
                            sprites[14].frameSet.buildFrame(1);
                        }

                        sprites[14].frameSet.release(false);
                        break;
                    case 15:
                        // levelPalette 1 or tileBankId 3 builds frame 1, tileBankId 0 or 2 builds frame 2, and
                        // anything else builds frame 3. Example: tileBankId 1, levelPalette 0 gives frame 3.
                        if (1 != levelPalette && 3 != tileBankId) {
                            if (tileBankId != 0 && 2 != tileBankId) {
                                sprites[15].paletteFrame = 3;
                                sprites[15].frameSet.buildFrame(3);
                                sprites[15].frameSet.release(false);
                            } else {
                                sprites[15].paletteFrame = 2;
                                sprites[15].frameSet.buildFrame(2);
                                sprites[15].frameSet.release(false);
                            }
                        } else {
                            sprites[15].paletteFrame = 1;
                            sprites[15].frameSet.buildFrame(1);
                            sprites[15].frameSet.release(false);
                        }
                        break;
                    case 16:
                        // Frame 1 is always built last, so paletteFrame always ends at 1. Frame 0
                        // is built beforehand only when useBaseFrame is set.
                        if (useBaseFrame) {
                            sprites[16].paletteFrame = 0;
                            sprites[16].frameSet.buildFrame(0);
                        }

                        sprites[16].paletteFrame = 1;
                        sprites[16].frameSet.buildFrame(1);
                        sprites[16].frameSet.release(false);
                        break;
                    case 23:
                        sprites[23].paletteFrame = 0;
                        sprites[23].frameSet.buildFrame(0);
                        if (useAltFrames) {
                            sprites[23].paletteFrame = 1;
                            sprites[23].frameSet.buildFrame(1);
                        }

                        sprites[23].frameSet.release(false);
                        break;
                    case 24:
                        sprites[24].paletteFrame = 0;
                        sprites[24].frameSet.buildFrame(0);
                        if (useAltFrames) {
                            sprites[24].paletteFrame = 1;
                            sprites[24].frameSet.buildFrame(1);
                        }

                        sprites[24].frameSet.release(false);
                        break;
                    case 27:
                        if (1 == levelPalette) {
                            sprites[27].paletteFrame = levelPalette;
                            sprites[27].frameSet.buildFrame(levelPalette);
                            sprites[27].frameSet.release(false);
                        } else if (tileBankId == 0 || 3 == tileBankId) {
                            sprites[27].paletteFrame = 2;
                            sprites[27].frameSet.buildFrame(2);
                            sprites[27].frameSet.release(false);
                        } else {
                            sprites[27].paletteFrame = 0;
                            sprites[27].frameSet.buildFrame(0);
                            sprites[27].frameSet.release(false);
                        }
                        break;
                    case 31:
                        // Frame index combines both coordinates. Example: tileBankId 2, levelPalette 1 gives
                        // 2 * 2 + 1 + 1 = 6.
                        sprites[31].paletteFrame = 2 * tileBankId + levelPalette + 1;
                        sprites[31].frameSet.buildFrame(2 * tileBankId + levelPalette + 1);
                        sprites[31].frameSet.release(false);
                        break;
                    case 35:
                        sprites[35].paletteFrame = levelPalette;
                        sprites[35].frameSet.buildFrame(levelPalette);
                        sprites[35].frameSet.release(false);
                        break;
                    case 45:
                        // On stage 9 an extra frame (levelPalette when it is 1, else 0) is built first.
                        // Frame 2 is always built after it, so paletteFrame always ends at 2.
                        if (9 == stage) {
                            if (1 == levelPalette) {
                                sprites[45].paletteFrame = levelPalette;
                                sprites[45].frameSet.buildFrame(levelPalette);
                            } else {
                                sprites[45].paletteFrame = 0;
                                sprites[45].frameSet.buildFrame(0);
                            }
                        }

                        sprites[45].paletteFrame = 2;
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
     * enemyUnits 50, missiles 10, jammerSparks 2, enemyDecoys 5, effects 30 (maxEffects).
     */
    private static void resetGame() {
        flashTimer = 0;
        PlayerEntity.canFire = false;
        Sprite2.beamSweepTicks = 50;
        Sprite2.inTransition = false;
        checkUnlocks();
        whiteFadeOn = false;
        Unit.bossDestroyed = false;
        Unit.bossArrived = false;
        PlayerEntity.hitCount = 0;
        overlayOn = false;
        popupCount = 0;
        endCountdown = 0;
        startFlag = false;
        endFlag = false;
        waveFlag = false;
        warningFlag = false;
        primaryObjectiveMet = false;
        secondaryObjectiveMet = false;
        Sprite2.selectedId = -1;
        Sprite2.retreatOrdered = false;
        Sprite2.isFrozen = false;
        PlayerEntity.arrivalTextId = -1;
        PlayerEntity.rayLength = 0;
        PlayerEntity.isAi = false;
        PlayerEntity.beamState = 0;
        PlayerEntity.beamEnergy = 50;
        Sprite2.jammingActive = false;
        // A fresh 30 by 7 grid, with popupCount zeroed just above.
        staticLines = new int[30][7];
        PlayerEntity.shakeCooldown = 0;
        PlayerEntity.staticNoiseTimer = 0;
        cameraVelX = 0;
        cameraVelY = 0;
        tileWindowReady = false;
        PlayerEntity.highAltitude = true;
        PlayerEntity.shieldOn = false;
        Sprite2.isHidden = false;
        maxEffects = 30;
        PlayerEntity.shotCount = 0;
        PlayerEntity.enemiesRemaining = 0;
        beamThemeStarted = false;
        extraKeyHeld = false;
        advanceStopped = false;
        messageTimer = 0;
        messageId = 145;
        PlayerEntity.turnSpeed = 0;
        PlayerEntity.scrollVelocity = 0;
        // Bullet and ground-shot buffers are reallocated with head and tail indices zeroed, so no shot
        // carries over between levels.
        PlayerEntity.cooldowns = new int[4];

        for(int i = 0; i < 4; ++i) {
            PlayerEntity.cooldowns[i] = 0;
        }

        PlayerEntity.targetIndex = 0;
        PlayerEntity.targetTimer = 0;
        effectCount = 0;
        effects = new Sprite2[30];
        missileCount = 0;
        enemyMissileCount = 0;
        playerMissileCount = 0;
        playerBombCount = 0;
        flankerOrdnanceCount = 0;
        missiles = new Sprite2[10];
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
        jammerSparkCount = 0;
        jammerSparks = new Sprite2[2];
        enemyDecoyCount = 0;
        enemyDecoys = new Sprite2[5];
        enemyUnitCount = 0;
        PlayerEntity.enemiesRemaining = 0;
        enemyUnits = new Sprite2[50];
        platforms = new Sprite2[10];

        for(int i = 0; i < 10; ++i) {
            platforms[i] = null;
        }

        bufferCount = 0;
        bufferedEntities = new Sprite2[64];
        PlayerEntity.bulletHead = 0;
        PlayerEntity.bulletTail = 0;
        PlayerEntity.gunCooldown = 0;
        PlayerEntity.bulletX = new int[54];
        PlayerEntity.bulletActive = new boolean[54];
        PlayerEntity.bulletY = new int[54];
        PlayerEntity.groundShotHead = 0;
        PlayerEntity.groundShotTail = 0;
        PlayerEntity.groundShotX = new int[54];
        PlayerEntity.groundShotActive = new boolean[54];
        PlayerEntity.groundShotY = new int[54];
        Unit.bulletHead = 0;
        Unit.bulletTail = 0;
        Unit.bulletX = new int[70];
        Unit.bulletFromGround = new boolean[70];
        Unit.bulletActive = new boolean[70];
        Unit.bulletY = new int[70];
        Unit.bulletVx = new int[70];
        Unit.bulletVy = new int[70];
        // Health restarts at PlayerEntity.maxHealth rather than at a constant.
        PlayerEntity.health = PlayerEntity.maxHealth;
        PlayerEntity.bonus = 0;
        tickCount = 0;
        bossDefeated = false;
        enemiesInView = false;
        bossSpawned = true;
        useAltFrames = false;
        useBaseFrame = false;
        hudMessageMode = false;
        bonusCount = 0;
        debugMode = false;
        stepCount = 0;
        // Needs sprites[36] and its frame set already loaded. The frame picked is levelPalette.
        sprites[36].paletteFrame = levelPalette;
        sprites[36].frameSet.buildFrame(levelPalette);
        sprites[36].frameSet.release(false);
        stageAirKills = 0;
        stageMarkedAirKills = 0;
        stageVehicleKills = 0;
        stageTurretKills = 0;
        stageLargeTargetKills = 0;
        stageMissileKills = 0;
        stageBombKills = 0;
        stageBeamKills = 0;
        stageGunKills = 0;
        flankersCalled = false;
    }

    /**
     * Sets the mode's starting values once, while runModeUpdate does the per-update work. Modes 2
     * and 6 fall into default and change nothing here.
     */
    private static void applyCameraMode() {
        switch(gameMode) {
            case 0: {
                // Mode 0 clearance is the larger of 64 and the hero's first cell height plus 16.
                // Example: a cell height of 60 gives margin 76, so playerScreenY = (320 - 76) <<
                // 10 = 249856.
                int margin = 64;
                int spriteIndex;
                if (9 == stage) {
                    spriteIndex = 4;
                } else {
                    // Stage 9 always measures sprite 4. Other stages look up the current
                    // character's sprite through PlayerEntity.aircraftSheets.
                    spriteIndex = PlayerEntity.aircraftSheets[selectedAircraft];
                }

                if (64 < sprites[spriteIndex].cellHeight[0] + 16) {
                    margin = sprites[spriteIndex].cellHeight[0] + 16;
                }

                playerScreenY = 320 - margin << 10;
                break;
            }
            case 1:
                PlayerEntity.shotCooldown = 0;
                Sprite2.shotFlash = null;
                playerScreenY = 163840;
                PlayerEntity.heading = 0;
                break;
            case 3:
                playerScreenY = 163840;
                PlayerEntity.escapeTimer = 30;
                break;
            case 4:
                playerScreenY = 219136;
                PlayerEntity.maxScrollUp = 6144;
                PlayerEntity.maxScrollDown = 6144;
                break;
            // Like mode 0 but with 8 of extra clearance instead of 16, always the current
            // character's sprite, and hudMessageMode set.
            case 5: {
                hudMessageMode = true;
                int margin = 64;
                if (64 < sprites[PlayerEntity.aircraftSheets[selectedAircraft]].cellHeight[0] + 8) {
                    margin = sprites[PlayerEntity.aircraftSheets[selectedAircraft]].cellHeight[0] + 8;
                }

                playerScreenY = 320 - margin << 10;
                break;
            }
            default:
                break;
        }

    }

    /**
     * Dispatches the per-update routine for gameMode. Modes 0 and 5 share centerCameraOnPlayer,
     * and mode 2 or any unlisted value does nothing.
     */
    private static void runModeUpdate() {
        switch(gameMode) {
            case 0:
                centerCameraOnPlayer();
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
                centerCameraOnPlayer();
                break;
            case 6:
                updateCameraFollow();
                break;
            default:
                break;
        }

    }

    /**
     * Loads both the TileMap and the frame set for player sprite slot 9 (levelPalette 0) or 10 (any
     * other levelPalette), using the same index in the "s" and "i" groups. Unlike loadSpriteMaps it
     * always replaces the slot, so the TileMap must be loaded before loadFrameSet is called.
     */
    private static void loadPlayerSprites() {
        selectBundle("s", groupStarts);
        int slot;
        int frameSetIndex;
        if (levelPalette == 0) {
            slot = 9;
            frameSetIndex = 9;
        } else {
            slot = 10;
            frameSetIndex = 10;
        }

        byte[] bytes = readResource(slot);
        sprites[slot] = new TileMap();
        sprites[slot].load(bytes, 0);
        releaseStream();
        selectBundle("i", spriteImageGroups);
        bytes = readResource(frameSetIndex);
        sprites[slot].loadFrameSet(bytes);
        releaseStream();
    }

/*
 * Reads a level's binary object table from levelObjectData and turns it into game objects, tracking
 * which sprite sets the level needs. loadLevelObjects runs in two modes that must read the records
 * identically. Without spawnObjects it resets neededSprites and frameSetTargets to -1, walks every record
 * only to advance the read offset and mark needed sets and slots, counts the records that need a
 * stored y, and finally sizes progressMarkers. With spawnObjects it builds the player and its companion
 * objects, enemies with their children and paths, and the route objects, then links children to
 * parents by record index. Because progressMarkers is allocated only at the end of a pass without
 * spawnObjects, that pass must run before a spawning pass writes into it.
 */

    /**
     * Holds the y of each record counted by markerCount, shifted left by 10, in record order.
     */
    private static int[] progressMarkers;

    /**
     * Reads the level's object table from levelObjectData. Without spawnObjects only the needed
     * resources are flagged; with it the objects are created and linked together.
     */
    private static void loadLevelObjects(boolean spawnObjects, boolean countTargets) {
        // The offset is built as 2 + 4 = 6, the count is read at that fixed byte, and the
        // increment leaves the offset at 7, the first record.
        int runningOffset = 2;
        runningOffset += 4;
        short recordCount = readUnsignedByte(levelObjectData, 6);
        runningOffset++;
        // Declared outside the record loop, so a record of types 100-121, which reads no type
        // index, keeps the value left by the last record that did.
        int pairIndex = 0;
        markerCount = 0;
        // Only the flag pass clears the tables, so a later spawning pass, which sets flags again,
        // still keeps everything the flag pass marked.
        if (!spawnObjects) {
            for (int i = 0; i < 65; i++) {
                neededSprites[i] = -1;
            }
            for (int i = 0; i < 65; i++) {
                frameSetTargets[i] = -1;
            }
        }
        // Indexed by record number so that parent indices stored in the data (params[14] and
        // params[17]) can find their objects; slots stay null for records that were not spawned.
        Sprite2[] spawned = null;
        if (spawnObjects) {
            spawned = new Sprite2[recordCount];
        }
        for (int i = 0; i < recordCount; i++) {
            // Every record starts with a type byte and signed 16-bit x and y tile coordinates,
            // each turned into a tile centre by (v << 4) + 8: x = 3 gives 56, which later becomes
            // 57344 after << 10.
            short spriteType = readUnsignedByte(levelObjectData, runningOffset);
            runningOffset++;
            short x = (short) ((readShortLE(levelObjectData, runningOffset) << 4) + 8);
            runningOffset += 2;
            short y = (short) ((readShortLE(levelObjectData, runningOffset) << 4) + 8);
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
                frame = readUnsignedByte(levelObjectData, runningOffset);
                runningOffset++;
                short typeIndex = readUnsignedByte(levelObjectData, runningOffset);
                runningOffset++;
                runningOffset++;
                depth = readUnsignedByte(levelObjectData, runningOffset);
                runningOffset++;
                // Type index 5 gives pairIndex 10, so the set is read from typeSetSlots[10] and the
                // slot from typeSetSlots[11].
                pairIndex = typeIndex << 1;
                spriteSet = typeSetSlots[pairIndex];
                short slotIndex = typeSetSlots[pairIndex + 1];
                // The type 0 record is the only one that can skip flagging, and only when
                // highlightedStage is 4; every other record with a type index marks its set as needed and
                // records which set goes in its slot.
                if (spriteType != 0 || 4 != highlightedStage) {
                    neededSprites[spriteSet] = 1;
                    frameSetTargets[slotIndex] = spriteSet;
                }
            }
            switch (spriteType) {
                case 0:
                    // The player and its companions exist only in a spawning pass; in the flag
                    // pass a type 0 record contributes only the flags set above.
                    if (spawnObjects) {
                        int playerDir;
                        switch (highlightedStage) {
                            case 4:
                                player = new PlayerEntity(x << 10, y << 10, -1, depth);
                                playerDir = -1;
                                break;
                            case 9:
                                player = new PlayerEntity(x << 10, y << 10, 4, depth);
                                playerDir = 4;
                                break;
                            default:
                                player = new PlayerEntity(x << 10, y << 10, PlayerEntity.aircraftSheets[selectedAircraft], depth);
                                playerDir = PlayerEntity.aircraftSheets[selectedAircraft];
                                break;
                        }
                        Sprite2.setPlayer(player);
                        player.setPlayerMode(0);
                        // When restored, the player starts at the saved y in
                        // PlayerEntity.savedPosY; the same value filters the other records,
                        // which spawn only if their y << 10 is below it.
                        if (PlayerEntity.restored) {
                            player.posY = PlayerEntity.savedPosY;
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
                        // viewHeight = 100000, a quarter is 25000, and clearing the low 10 bits
                        // gives 24576.
                        lockReticle = new Sprite2(71, player.posX, player.posY - (viewHeight / 4 & ~0x3ff), 38, 102);
                        lockReticle.attackCooldown = 1;
                        addEntity(lockReticle);
                        player.effect = new Sprite(sprites[19]);
                        player.effect.setAnimation((short) 2);
                        if (1 == gameMode) {
                            Sprite2.beamEffect = new Sprite(sprites[44]);
                            Sprite2.beamEffect.setAnimation((short) 0);
                            Sprite2.beamEffect.setPosition(120, 160);
                            player.gunFire = new Sprite(sprites[40]);
                            player.gunFire.setAnimation((short) 3);
                        } else {
                            player.gunFire = new Sprite(sprites[19]);
                            player.gunFire.setAnimation((short) 2);
                        }
                        player.leftTrack = new Sprite(sprites[34]);
                        player.rightTrack = new Sprite(sprites[34]);
                        // leftFlanker and rightFlanker receive the same setup: a six-argument PlayerEntity
                        // one depth above the player, two tracks from set 34, params 0, 2, 3 and 4
                        // filled, a one-entry path starting at index 0, and effect and gunFire from
                        // set 19.
                        Sprite2.leftFlanker = new PlayerEntity(1, x << 10, y << 10, playerDir, depth + 1, 1);
                        Sprite2.leftFlanker.leftTrack = new Sprite(sprites[34]);
                        Sprite2.leftFlanker.rightTrack = new Sprite(sprites[34]);
                        Sprite2.leftFlanker.params[0] = 8;
                        // Both flankers take params[3] from PlayerEntity.maxTurnSpeed, so that value
                        // must be set before spawning.
                        Sprite2.leftFlanker.params[3] = PlayerEntity.maxTurnSpeed;
                        Sprite2.leftFlanker.params[4] = 20;
                        Sprite2.leftFlanker.params[2] = 2;
                        Sprite2.leftFlanker.pathX = new int[1];
                        Sprite2.leftFlanker.pathY = new int[1];
                        Sprite2.leftFlanker.pathFlags = new int[1];
                        Sprite2.leftFlanker.pathIndex = 0;
                        Sprite2.leftFlanker.effect = new Sprite(sprites[19]);
                        Sprite2.leftFlanker.effect.setAnimation((short) 2);
                        Sprite2.leftFlanker.gunFire = new Sprite(sprites[19]);
                        Sprite2.leftFlanker.gunFire.setAnimation((short) 2);
                        Sprite2.rightFlanker = new PlayerEntity(1, x << 10, y << 10, playerDir, depth + 1, 1);
                        Sprite2.rightFlanker.leftTrack = new Sprite(sprites[34]);
                        Sprite2.rightFlanker.rightTrack = new Sprite(sprites[34]);
                        Sprite2.rightFlanker.params[0] = 8;
                        Sprite2.rightFlanker.params[3] = PlayerEntity.maxTurnSpeed;
                        Sprite2.rightFlanker.params[4] = 20;
                        Sprite2.rightFlanker.params[2] = 2;
                        Sprite2.rightFlanker.pathX = new int[1];
                        Sprite2.rightFlanker.pathY = new int[1];
                        Sprite2.rightFlanker.pathFlags = new int[1];
                        Sprite2.rightFlanker.pathIndex = 0;
                        Sprite2.rightFlanker.effect = new Sprite(sprites[19]);
                        Sprite2.rightFlanker.effect.setAnimation((short) 2);
                        Sprite2.rightFlanker.gunFire = new Sprite(sprites[19]);
                        Sprite2.rightFlanker.gunFire.setAnimation((short) 2);
                        addEntity(Sprite2.rightFlanker);
                        addEntity(Sprite2.leftFlanker);
                        // Extra type 10 object in set 33 at depth 6, placed 71680 (70 << 10) below
                        // the record's position and kept in Sprite2.underPlayerSprite.
                        Sprite2 sprite = new Sprite2(10, x << 10, (y << 10) + 71680, 33, 6);
                        sprite.setAnimation(0);
                        Sprite2.underPlayerSprite = sprite;
                        addEntity(sprite);
                        // Only the player is centred; the two flankers and underPlayerSprite keep the
                        // record's x.
                        player.posX = boundsRight / 2;
                    }
                    break;
                case 40:
                    // Simple placed object; in a restored game it is skipped unless it lies above
                    // the saved y.
                    if (spawnObjects && (!PlayerEntity.restored || y << 10 < PlayerEntity.savedPosY)) {
                        Sprite2 sprite = new Sprite2(spriteType, x << 10, y << 10, spriteSet, depth);
                        sprite.setAnimation(frame);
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
                        if (spawnObjects && (!PlayerEntity.restored || y << 10 < PlayerEntity.savedPosY)) {
                            // Enemy extension: subtype byte, unsigned 16-bit speed, energy byte,
                            // and range byte.
                            short subType = readUnsignedByte(levelObjectData, runningOffset);
                            runningOffset++;
                            int speed = readUnsignedShortLE(levelObjectData, runningOffset);
                            runningOffset += 2;
                            short energy = readUnsignedByte(levelObjectData, runningOffset);
                            runningOffset++;
                            short range = readUnsignedByte(levelObjectData, runningOffset);
                            runningOffset++;
                            short groupSize = 0;
                            short groupSpacing = 0;
                            int parentIndex = 0;
                            // Group types 55 and 56 add a group size byte, a spacing byte, and a
                            // 16-bit index of the record that will own them.
                            if (55 == spriteType || 56 == spriteType) {
                                groupSize = readUnsignedByte(levelObjectData, runningOffset);
                                runningOffset++;
                                groupSpacing = readUnsignedByte(levelObjectData, runningOffset);
                                runningOffset++;
                                parentIndex = readUnsignedShortLE(levelObjectData, runningOffset);
                                runningOffset += 2;
                                if (countTargets) {
                                    // A group of 4 adds 3 here, on top of any count added by the
                                    // subtype branches below.
                                    airTargetCount += groupSize - 1;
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
                            enemy.params[12] = typeLabelIds[pairIndex / 2];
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
                            enemy.effect.setAnimation((short) 1);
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
                                            enemy.setAnimation(frame);
                                            enemy.marker = new Sprite(sprites[31]);
                                            enemy.marker.setAnimation(frame);
                                            short turretCount = readUnsignedByte(levelObjectData, runningOffset);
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
                                                child.effect.setAnimation((short) 2);
                                                child.params[2] = 80;
                                                child.params[8] = 0;
                                                child.params[9] = 0;
                                                child.params[1] = childSubType;
                                                child.params[14] = 0;
                                                enemy.children[t] = child;
                                            }
                                            if (countTargets) {
                                                largeTargetCount++;
                                            }
                                        }
                                        // Subtype 5 gets one subtype 16 child in set 23 one depth
                                        // above, placed 32768 (32 << 10) below the enemy, and both
                                        // have params[8] set to 5.
                                        if (subType == 5) {
                                            enemy.params[8] = 5;
                                            enemy.setAnimation(frame);
                                            Sprite2 child = new Unit(x << 10, y << 10, 23, depth + 1);
                                            child.parent = enemy;
                                            child.effect = new Sprite(sprites[19]);
                                            child.effect.setAnimation((short) 2);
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
                                                vehicleTargetCount++;
                                            }
                                        }
                                        // Subtype 19 gets one subtype 17 child in set 24, first
                                        // placed at the third-last box and then moved to the last
                                        // box after index 0 whose field 4 is 2, if there is one.
                                        if (subType == 19) {
                                            enemy.params[8] = 0;
                                            enemy.setAnimation(frame);
                                            Sprite2 child = new Unit(x << 10, y << 10, 24, depth + 1);
                                            child.parent = enemy;
                                            child.effect = new Sprite(sprites[19]);
                                            child.effect.setAnimation((short) 2);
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
                                            enemy.trailX = new int[2][];
                                            enemy.trailY = new int[2][];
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
                                                enemy.trailX[e - 1] = new int[10];
                                                enemy.trailY[e - 1] = new int[10];
                                                for (int h = 0; h <= 9; h++) {
                                                    enemy.trailX[e - 1][h] = bossBoxes[bossBoxCount - e][0];
                                                    enemy.trailY[e - 1][h] = bossBoxes[bossBoxCount - e][1];
                                                }
                                            }
                                            if (countTargets) {
                                                largeTargetCount++;
                                            }
                                        }
                                        int hasStart = 0;
                                        // Subtypes 1 and 18 take frame 0 and count in airTargetCount; 14
                                        // counts in airTargetCount; 8, 29, 19 and 5 read a start flag
                                        // byte and a 16-bit parent index into params[14]; 20 only
                                        // takes frame 0; no other subtype reaches this point.
                                        if (enemy.params[1] != 1 && enemy.params[1] != 18) {
                                            if (enemy.params[1] == 14) {
                                                enemy.params[9] = 0;
                                                if (countTargets) {
                                                    airTargetCount++;
                                                }
                                            } else if (8 != enemy.params[1] && 29 != enemy.params[1]
                                                    && 19 != enemy.params[1] && 5 != enemy.params[1]) {
                                                if (20 == enemy.params[1]) {
                                                    enemy.params[6] = 60;
                                                    enemy.setAnimation(0);
                                                }
                                            } else {
                                                // Any nonzero byte counts as 1, so hasStart is
                                                // always 0 or 1 and adds at most one path slot.
                                                if (0 == readUnsignedByte(levelObjectData, runningOffset)) {
                                                    hasStart = 0;
                                                } else {
                                                    hasStart = 1;
                                                }
                                                runningOffset++;
                                                enemy.params[14] = readUnsignedShortLE(levelObjectData, runningOffset);
                                                runningOffset += 2;
                                            }
                                        } else {
                                            enemy.params[6] = 60;
                                            enemy.setAnimation(0);
                                            if (countTargets) {
                                                airTargetCount++;
                                            }
                                        }
                                        // Every subtype of this group has two bytes here that are
                                        // skipped before the waypoint count.
                                        runningOffset += 2;
                                        // A stored count of 3 with hasStart 1 gives 4 slots: slot
                                        // 0 holds the current position and slots 1-3 come from the
                                        // data.
                                        int waypointCount = readUnsignedByte(levelObjectData, runningOffset) + hasStart;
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
                                                enemy.pathX[w] = (readUnsignedShortLE(levelObjectData, runningOffset) << 4)
                                                        + 8 << 10;
                                                enemy.pathY[w] = (readUnsignedShortLE(levelObjectData, runningOffset + 2)
                                                        << 4) + 8 << 10;
                                                runningOffset += 4;
                                                enemy.pathFlags[w] = levelObjectData[runningOffset++] & 0xff;
                                            }
                                        } else {
                                            // pathIndex -1 marks an enemy with no path; the facing
                                            // step below checks for it before indexing.
                                            enemy.pathIndex = -1;
                                        }
                                        if (enemy.params[1] == 14 && enemy.pathIndex >= 0) {
                                            // face the current waypoint, snapped to 15 degree steps
                                            enemy.params[8] = atan2Deg(enemy.pathX[enemy.pathIndex] - enemy.posX >> 10,
                                                    enemy.pathY[enemy.pathIndex] - enemy.posY >> 10) / 15 * 15 % 360;
                                            // An angle of 97 snaps to 90, which gives animation 10 + 6
                                            // = 16; 359 snaps to 345, and % 360 keeps the result
                                            // below 360.
                                            enemy.setAnimation(10 + enemy.params[8] / 15);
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
                                            enemy.params[8] = readUnsignedByte(levelObjectData, runningOffset);
                                            runningOffset++;
                                            if (countTargets) {
                                                airTargetCount++;
                                            }
                                        } else if (9 == subType) {
                                            enemy.children = new Sprite2[2];
                                            for (int c = 0; c < 2; c++) {
                                                Sprite2 child = new Unit(x << 10, y << 10, 23, depth);
                                                child.parent = enemy;
                                                child.effect = new Sprite(sprites[19]);
                                                child.effect.setAnimation((short) 2);
                                                child.params[2] = 80;
                                                child.params[8] = 0;
                                                child.params[9] = 0;
                                                child.params[1] = 16;
                                                child.params[14] = 0;
                                                enemy.children[c] = child;
                                            }
                                            if (countTargets) {
                                                airTargetCount++;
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
                                                    airTargetCount++;
                                                }
                                            }
                                        } else {
                                            // Subtypes 22 and 24 get a marker from set 29 and
                                            // count in markedAirTargetCount instead of airTargetCount.
                                            enemy.marker = new Sprite(sprites[29]);
                                            enemy.marker.setAnimation((short) 0);
                                            if (countTargets) {
                                                markedAirTargetCount++;
                                            }
                                        }
                                        // Subtypes 22 and 26 get one subtype 16 child in set 23,
                                        // placed 32768 below the enemy, with params[6] set to 60.
                                        if (22 == subType || 26 == subType) {
                                            Sprite2 child = new Unit(x << 10, y << 10, 23, depth + 1);
                                            child.parent = enemy;
                                            child.effect = new Sprite(sprites[19]);
                                            child.effect.setAnimation((short) 2);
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
                                    // animation 0, whatever frame the record gave.
                                    enemy.params[6] = 60;
                                    enemy.setAnimation(0);
                                    break;
                                // Subtype 4 reads no extra bytes; it keeps the record's frame and
                                // gets one subtype 17 child in set 24, placed 32768 below it.
                                case 4:
                                    {
                                        enemy.setAnimation(frame);
                                        Sprite2 child = new Unit(x << 10, y << 10, 24, depth + 1);
                                        child.parent = enemy;
                                        child.effect = new Sprite(sprites[19]);
                                        child.effect.setAnimation((short) 2);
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
                                            vehicleTargetCount++;
                                        }
                                        break;
                                    }
                                // Subtype 12 is centred and stored in PlayerEntity.cameraFrame; its
                                // marker comes from set 17, which the flag pass marks for this
                                // subtype.
                                case 12:
                                    enemy.params[8] = 0;
                                    enemy.params[9] = 0;
                                    enemy.posX = boundsRight / 2;
                                    PlayerEntity.cameraFrame = enemy;
                                    enemy.marker = new Sprite(sprites[17]);
                                    enemy.marker.setAnimation((short) 0);
                                    break;
                                // Both subtypes are centred, set bossSpawned, and start with
                                // params[8] = 270 and params[9] = -1; 13 becomes
                                // PlayerEntity.laserBoss with animation 17, and 25 becomes
                                // PlayerEntity.orbitBoss with params[5] set to 1, replacing the range
                                // value.
                                case 13:
                                case 25:
                                    bossSpawned = true;
                                    enemy.params[8] = 270;
                                    enemy.params[9] = -1;
                                    if (13 == subType) {
                                        PlayerEntity.laserBoss = enemy;
                                        enemy.setAnimation(17);
                                        enemy.posX = boundsRight / 2;
                                        break;
                                    }
                                    if (25 == subType) {
                                        enemy.posX = boundsRight / 2;
                                        enemy.params[6] = 60;
                                        enemy.params[5] = 1;
                                        PlayerEntity.orbitBoss = enemy;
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
                                    enemy.setAnimation(frame);
                                    if (countTargets) {
                                        turretTargetCount++;
                                    }
                                    break;
                                case 17:
                                    enemy.params[8] = 0;
                                    enemy.params[6] = 60;
                                    enemy.params[14] = 0;
                                    if (countTargets) {
                                        turretTargetCount++;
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
                                    enemy.marker.setAnimation((short) 0);
                                    if (countTargets) {
                                        airTargetCount++;
                                    }
                                    break;
                                default:
                                    // Subtype 0 reads a 16-bit angle and picks a frame by
                                    // 45-degree steps: 200 gives direction 4 and frame 14. Type 50
                                    // records using sprite 11 with angles 46-134, or sprite 12
                                    // with angles 68-112, use frame 12.
                                    if (subType == 0) {
                                        enemy.params[8] = readUnsignedShortLE(levelObjectData, runningOffset);
                                        runningOffset += 2;
                                        int direction = enemy.params[8] / 45;
                                        if (50 == spriteType && 11 == enemy.spriteId && enemy.params[8] > 45
                                                && enemy.params[8] < 135) {
                                            enemy.setAnimation(12);
                                        } else if (50 == spriteType && 12 == enemy.spriteId && enemy.params[8] >= 68
                                                && enemy.params[8] <= 112) {
                                            enemy.setAnimation(12);
                                        } else {
                                            enemy.setAnimation(direction + 10);
                                        }
                                    } else {
                                        // Subtypes not handled above read no extra bytes and take
                                        // animation 0.
                                        enemy.setAnimation(0);
                                    }
                                    enemy.params[6] = 60;
                                    if (countTargets) {
                                        airTargetCount++;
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
                        short subType = readUnsignedByte(levelObjectData, runningOffset);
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
                        // sets useBaseFrame, and 28 flags set 47.
                        if (subType != 14 && subType != 1 && subType != 20 && subType != 18 && subType != 5
                                && subType != 8 && subType != 29 && subType != 19) {
                            if (subType == 0) {
                                runningOffset += 2;
                            } else if (subType == 6) {
                                runningOffset++;
                            } else if (27 != subType && 26 != subType) {
                                if (subType != 22 && 24 != subType) {
                                    if (12 == subType) {
                                        useBaseFrame = true;
                                        neededSprites[17] = 1;
                                        frameSetTargets[17] = 17;
                                    } else if (28 == subType) {
                                        neededSprites[47] = 1;
                                        frameSetTargets[47] = 47;
                                    }
                                } else {
                                    neededSprites[29] = 1;
                                    frameSetTargets[29] = 29;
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
                                neededSprites[31] = 1;
                                frameSetTargets[31] = 31;
                                if (readUnsignedByte(levelObjectData, runningOffset) > 2) {
                                    neededSprites[28] = 1;
                                    frameSetTargets[28] = 28;
                                    neededSprites[29] = 1;
                                    frameSetTargets[29] = 29;
                                }
                                if (29 == subType) {
                                    useAltFrames = true;
                                }
                                runningOffset += 2;
                                runningOffset += 2;
                            }
                            // Two skipped bytes and a waypoint count, then 5 bytes per waypoint: 3
                            // waypoints skip 15 bytes.
                            runningOffset += 2;
                            short waypointCount = readUnsignedByte(levelObjectData, runningOffset);
                            runningOffset++;
                            runningOffset += waypointCount * 5;
                        }
                        // Set 24 is flagged for subtypes with a set-24 child (29, 8, 19, 4), and
                        // set 23 below for 29, 8 and 5.
                        if (29 == subType || 8 == subType || 19 == subType || 4 == subType) {
                            neededSprites[24] = 1;
                            frameSetTargets[24] = 24;
                        }
                        if (29 != subType && 8 != subType && 5 != subType) {
                            break;
                        }
                        neededSprites[23] = 1;
                        frameSetTargets[23] = 23;
                        break;
                    }
                // Types 101, 108, 109 and 116 are counted in markerCount in both passes, before any
                // restore filter, so the count always matches the size given to progressMarkers.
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
                                neededSprites[42] = 1;
                                frameSetTargets[42] = 42;
                            }
                        } else if (spawnObjects) {
                            // Stores the record's y << 10 at the next free index; progressMarkers must
                            // already hold at least markerCount entries from the flag pass.
                            progressMarkers[markerCount] = y << 10;
                            markerCount++;
                        } else {
                            markerCount++;
                        }
                    }
                    // Only the flag pass marks set 45 for type 109; type 120 flags set 42 in both
                    // passes.
                    if (!spawnObjects && 109 == spriteType) {
                        neededSprites[45] = 1;
                        frameSetTargets[45] = 45;
                    }
                    if (spawnObjects && (!PlayerEntity.restored || y << 10 < PlayerEntity.savedPosY)) {
                        int objDepth = -1;
                        if (spriteType == 120) {
                            objDepth = 50;
                        }
                        // Each object of this group carries 4 bytes: two unsigned 16-bit values
                        // shifted left by 4 into params[1] and params[2].
                        Sprite2 sprite = new Sprite2(spriteType, x << 10, y << 10, -1, objDepth, 0);
                        sprite.params[1] = readUnsignedShortLE(levelObjectData, runningOffset) << 4;
                        runningOffset += 2;
                        sprite.params[2] = readUnsignedShortLE(levelObjectData, runningOffset) << 4;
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
                    if (spawnObjects && (!PlayerEntity.restored || y << 10 < PlayerEntity.savedPosY)) {
                        Sprite2 sprite;
                        PlayerEntity.specialObject = sprite = new Sprite2(spriteType, x << 10, y << 10, -1, -1, 0);
                        sprite.params[1] = readUnsignedShortLE(levelObjectData, runningOffset) << 4;
                        runningOffset += 2;
                        sprite.params[2] = readUnsignedShortLE(levelObjectData, runningOffset) << 4;
                        runningOffset += 2;
                        sprite.params[4] = levelObjectData[runningOffset++] & 0xff;
                        sprite.params[5] = levelObjectData[runningOffset++] & 0xff;
                        sprite.params[6] = levelObjectData[runningOffset++] & 0xff;
                        addEntity(sprite);
                        spawned[i] = sprite;
                        break;
                    }
                    // When not spawned its set 16 is flagged; this also happens in a spawning pass
                    // when the restore filter skips the record.
                    runningOffset += 7;
                    neededSprites[16] = 1;
                    frameSetTargets[16] = 16;
                    break;
                // Type 118 reads three 16-bit values, the third kept unshifted in params[4], and
                // adds 3 to airTargetCount; the flag pass marks sets 21 and 48.
                case 118:
                    if (spawnObjects && (!PlayerEntity.restored || y << 10 < PlayerEntity.savedPosY)) {
                        Sprite2 sprite = new Sprite2(spriteType, x << 10, y << 10, -1, -1, 0);
                        sprite.params[1] = readUnsignedShortLE(levelObjectData, runningOffset) << 4;
                        runningOffset += 2;
                        sprite.params[2] = readUnsignedShortLE(levelObjectData, runningOffset) << 4;
                        runningOffset += 2;
                        sprite.params[4] = readUnsignedShortLE(levelObjectData, runningOffset);
                        runningOffset += 2;
                        sprite.params[3] = -1;
                        addEntity(sprite);
                        spawned[i] = sprite;
                        if (countTargets) {
                            airTargetCount += 3;
                        }
                        break;
                    }
                    neededSprites[21] = 1;
                    frameSetTargets[21] = 21;
                    neededSprites[48] = 1;
                    frameSetTargets[48] = 48;
                    runningOffset += 6;
                    break;
                // Type 119 starts with 10 empty child slots, and params[4] counts how many are
                // filled; the link pass appends enemies and groups into them, so an eleventh child
                // would overflow the array.
                case 119:
                    if (spawnObjects && (!PlayerEntity.restored || y << 10 < PlayerEntity.savedPosY)) {
                        Sprite2 sprite = new Sprite2(spriteType, x << 10, y << 10, -1, -1, 0);
                        sprite.params[1] = readUnsignedShortLE(levelObjectData, runningOffset) << 4;
                        runningOffset += 2;
                        sprite.params[2] = readUnsignedShortLE(levelObjectData, runningOffset) << 4;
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
                    if (spawnObjects && (!PlayerEntity.restored || y << 10 < PlayerEntity.savedPosY)) {
                        Sprite2 sprite = new Sprite2(spriteType, x << 10, y << 10, -1, -1, 0);
                        sprite.params[1] = readUnsignedShortLE(levelObjectData, runningOffset) << 4;
                        runningOffset += 2;
                        sprite.params[2] = readUnsignedShortLE(levelObjectData, runningOffset) << 4;
                        runningOffset += 2;
                        sprite.params[3] = -1;
                        sprite.params[4] = levelObjectData[runningOffset] & 0xff;
                        runningOffset++;
                        sprite.params[5] = readUnsignedShortLE(levelObjectData, runningOffset);
                        runningOffset += 2;
                        addEntity(sprite);
                        spawned[i] = sprite;
                        break;
                    }
                    runningOffset += 7;
                    break;
                // Any other type reads no extra bytes and spawns with the record's frame, set and
                // depth.
                default:
                    if (spawnObjects && (!PlayerEntity.restored || y << 10 < PlayerEntity.savedPosY)) {
                        Sprite2 sprite = new Sprite2(spriteType, x << 10, y << 10, spriteSet, depth);
                        sprite.setAnimation(frame);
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
            Sprite2.routeCount = levelObjectData[runningOffset++];
            Sprite2.stepCounts = new short[Sprite2.routeCount];
            Sprite2.stageOwners = new short[Sprite2.routeCount];
            Sprite2.routePointXs = new int[Sprite2.routeCount][];
            Sprite2.routePointYs = new int[Sprite2.routeCount][];
            Sprite2.stageEvents = new int[Sprite2.routeCount][][];
            for (int i = 0; i < Sprite2.routeCount; i++) {
                // Each route entry holds: id byte, x and y converted like object positions, two
                // 16-bit values shifted left by 4, two signed 16-bit values kept in the Sprite2
                // tables, and three single bytes.
                short routeId = (short) (levelObjectData[runningOffset++] & 0xff);
                short routeX = (short) ((readUnsignedShortLE(levelObjectData, runningOffset) << 4) + 8);
                runningOffset += 2;
                short routeY = (short) ((readUnsignedShortLE(levelObjectData, runningOffset) << 4) + 8);
                runningOffset += 2;
                int param1 = readUnsignedShortLE(levelObjectData, runningOffset) << 4;
                runningOffset += 2;
                int param2 = readUnsignedShortLE(levelObjectData, runningOffset) << 4;
                runningOffset += 2;
                Sprite2.stepCounts[i] = readShortLE(levelObjectData, runningOffset);
                runningOffset += 2;
                Sprite2.stageOwners[i] = readShortLE(levelObjectData, runningOffset);
                runningOffset += 2;
                Sprite2 sprite = new Sprite2(routeId, routeX << 10, routeY << 10, -1, -1, 10);
                sprite.params[1] = param1;
                sprite.params[2] = param2;
                // The route object keeps its own index, which points into the shared Sprite2 route
                // tables built here.
                sprite.params[3] = i;
                sprite.params[4] = readUnsignedByte(levelObjectData, runningOffset);
                runningOffset++;
                sprite.params[5] = readUnsignedByte(levelObjectData, runningOffset);
                runningOffset++;
                sprite.params[6] = readUnsignedByte(levelObjectData, runningOffset);
                runningOffset++;
                addEntity(sprite);
                // Route points are signed 16-bit values shifted straight to fixed point, with no
                // +8 centring. The y read advances 3, so each point takes 5 bytes, and its last
                // byte is not read.
                int pointCount = levelObjectData[runningOffset++] & 0xff;
                Sprite2.routePointXs[i] = new int[pointCount];
                Sprite2.routePointYs[i] = new int[pointCount];
                for (int p = 0; p < pointCount; p++) {
                    Sprite2.routePointXs[i][p] = readShortLE(levelObjectData, runningOffset) << 10;
                    runningOffset += 2;
                    Sprite2.routePointYs[i][p] = readShortLE(levelObjectData, runningOffset) << 10;
                    runningOffset += 3;
                }
                int eventCount = levelObjectData[runningOffset++] & 0xff;
                // Every event gets 6 ints; kind 10 fills fields 2 and 3 from two more signed
                // 16-bit values, and other kinds fill only the kind and the first value, leaving
                // the rest at 0.
                Sprite2.stageEvents[i] = new int[eventCount][6];
                for (int h = 0; h < eventCount; h++) {
                    int[] event = Sprite2.stageEvents[i][h];
                    event[0] = readUnsignedByte(levelObjectData, runningOffset);
                    runningOffset++;
                    event[1] = readShortLE(levelObjectData, runningOffset);
                    runningOffset += 2;
                    switch (event[0]) {
                        case 10:
                            event[2] = readShortLE(levelObjectData, runningOffset);
                            runningOffset += 2;
                            event[3] = readShortLE(levelObjectData, runningOffset);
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
            for (int i = 0; i < recordCount; i++) {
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
                                // frame heights in sets 14 and 25, converted to fixed point.
                                sprite.posY = parentSprite.posY
                                        + (sprites[14].getFrameHeight(3, 0) - sprites[25].getFrameHeight(12, 0) << 10);
                                // Writes into the first path slot, so these children need a path
                                // from their record; pathY[0] is -196608, which is -192 << 10.
                                sprite.pathX[0] = sprite.posX;
                                sprite.pathY[0] = -196608;
                                sprite.params[5] = 1024;
                                ((Unit) sprite).seedTrails();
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
            // A spawning pass returns here and keeps the progressMarkers filled above, so only the flag
            // pass reaches the allocation below.
            return;
        }
        // Sizes progressMarkers to the records counted in this pass, with all entries 0 until a spawning
        // pass fills them.
        progressMarkers = new int[markerCount];
    }

/*
 * Holds the shared static state of a Canvas-based play loop and the per-tick logic that drives it.
 * updateGame runs once per tick: it first settles the end-of-level countdown, then branches on
 * gameMode to shift the world, move the player, steer the camera and update entities, particles
 * and timed floating texts. Positions carry ten fractional bits, since cell sizes are shifted left
 * by 10 before use, so 1024 units make one pixel and every camera write ends on a multiple of 1024.
 * setCamera clamps and snaps a target, and moveCamera adds a halving shake on top. loadAircraftData
 * fills the aircraft cost, stat and price tables from a resource stream, while unloadAssets and
 * resetLevelState drop level references so the collector can reclaim them.
 * Nearly every field is static, so all methods here read and write one shared state. The statics
 * of Sprite2, PlayerEntity and Unit belong to that state too and are cleared together with these
 * in resetLevelState.
 */

    private static byte baseline;

    private static byte[] resourceData;
    static int pendingX;
    static int pendingY;
    static boolean dockingPhase;
    static boolean exitPending;
    static boolean pendingShift;
    static int dockingTimer;
    static int dockTicksLeft;

    static int platformCount;
    static int levelTally;

    static int levelProgress;

    static boolean endRequested;

    /**
     * Set to 40, or to 2 on stage 9, once endRequested is seen. The tick that reads 2 shows the
     * end screen, and the tick that reads 1 performs the exit and returns early.
     */
    static int endCountdown;

    static int savedCameraX;

    private static int savedCameraY;

    static int bossCounter;

    static boolean tickFlag;

    static int stateTimer;
    static int stateStep;
    static int stateValue;

    /**
     * Drops every reference tied to the current level. The entity slots are nulled one by one
     * before entityCount goes to 0, since the loop bound is entityCount. Each count is zeroed
     * alongside its array, so no count is left pointing into a null array. It ends with a
     * System.gc request.
     */
    private static void resetLevelState() {
        staticLines = null;
        for (int index = 0; index < entityCount; ++index) {
            entities[index] = null;
        }
        entityCount = 0;
        entities = null;
        Sprite2.beamEffect = null;
        Sprite2.leftFlanker = null;
        Sprite2.rightFlanker = null;
        Sprite2.dialogOwner = null;
        Sprite2.followTarget = null;
        Sprite2.player = null;
        lockReticle = null;
        player = null;
        enemyUnitCount = 0;
        PlayerEntity.enemiesRemaining = 0;
        enemyUnits = null;
        effectCount = 0;
        effects = null;
        jammerSparkCount = 0;
        jammerSparks = null;
        enemyDecoyCount = 0;
        enemyDecoys = null;
        platforms = null;
        platformCount = 0;
        levelTally = 0;
        playerMissileCount = 0;
        levelProgress = 0;
        missileCount = 0;
        missiles = null;
        PlayerEntity.cameraFrame = null;
        PlayerEntity.specialObject = null;
        PlayerEntity.laserBoss = null;
        PlayerEntity.orbitBoss = null;
        bufferCount = 0;
        bufferedEntities = null;
        Unit.bulletActive = null;
        Unit.bulletX = null;
        Unit.bulletFromGround = null;
        Unit.bulletY = null;
        Unit.bulletVx = null;
        Unit.bulletVy = null;
        PlayerEntity.bulletActive = null;
        PlayerEntity.bulletX = null;
        PlayerEntity.bulletY = null;
        PlayerEntity.groundShotActive = null;
        PlayerEntity.groundShotX = null;
        PlayerEntity.groundShotY = null;
        System.gc();
    }

    private static void unloadAssets() {
        // releasePlayer and setPlayFlagsAndReset run first, before any field below is nulled.
        releasePlayer();
        // Splits soundOption into two flags. For example, 3 gives (true, true, true) and 1 gives
        // (true, false, true).
        setPlayFlagsAndReset(soundOption == 1 || soundOption == 3, soundOption == 2 || soundOption == 3, true);
        tileWindowReady = false;
        resourceData = null;
        backBuffer = null;
        backGraphics = null;
        if (tileImages != null) {
            for (int index = 0; index < tileImages.length; ++index) {
                tileImages[index] = null;
            }
            tileImages = null;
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
        levelObjectData = null;
        resetLevelState();
        // Only slots flagged 1 in neededSprites are freed here, with their frameSet cleared as well.
        for (int index = 0; index < 65; ++index) {
            if (neededSprites[index] == 1 && sprites[index] != null) {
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
     * Reads seven 31-byte records, one per aircraft: a cost byte, then for each of three upgrade
     * levels six stat bytes and a four-byte price. selectBundle comes first and releaseStream last,
     * so every readResource call stays between them.
     */
    private static void loadAircraftData() {
        requiredMedals = new short[7];
        aircraftStats = new short[7][3][6];
        planePrices = new int[7][3];
        selectBundle("p", planeGroups);
        for (int aircraft = 0; aircraft < 7; ++aircraft) {
            int offset = 0;
            byte[] bytes = readResource(aircraft);
            requiredMedals[aircraft] = readUnsignedByte(bytes, 0);
            ++offset;
            for (int upgrade = 0; upgrade < 3; ++upgrade) {
                for (int stat = 0; stat < 6; ++stat) {
                    aircraftStats[aircraft][upgrade][stat] = readUnsignedByte(bytes, offset);
                    ++offset;
                }
                // Offset runs 1, 7, 11 for upgrade 0, so upgrade u has its stats at 1 + 10u and its
                // four-byte price at 7 + 10u. The last upgrade ends at byte 31.
                planePrices[aircraft][upgrade] = readIntLE(bytes, offset);
                offset += 4;
                // track the smallest and largest stat values over all entries
                if (aircraft == 0 && upgrade == 0 || minSpeedTotal > aircraftStats[aircraft][upgrade][0] + aircraftStats[aircraft][upgrade][1] + aircraftStats[aircraft][upgrade][2]) {
                    minSpeedTotal = aircraftStats[aircraft][upgrade][0] + aircraftStats[aircraft][upgrade][1] + aircraftStats[aircraft][upgrade][2];
                }
                // The aircraft 0, upgrade 0 test seeds each extreme from the first entry, so values
                // left over from an earlier load never carry through.
                if (aircraft == 0 && upgrade == 0 || minHealthStat > aircraftStats[aircraft][upgrade][3]) {
                    minHealthStat = aircraftStats[aircraft][upgrade][3];
                }
                if (aircraft == 0 && upgrade == 0 || minFireRate > aircraftStats[aircraft][upgrade][4]) {
                    minFireRate = aircraftStats[aircraft][upgrade][4];
                }
                if (aircraft == 0 && upgrade == 0 || minAltFireRate > aircraftStats[aircraft][upgrade][5]) {
                    minAltFireRate = aircraftStats[aircraft][upgrade][5];
                }
                if (aircraft == 0 && upgrade == 0 || maxSpeedTotal < aircraftStats[aircraft][upgrade][0] + aircraftStats[aircraft][upgrade][1] + aircraftStats[aircraft][upgrade][2]) {
                    maxSpeedTotal = aircraftStats[aircraft][upgrade][0] + aircraftStats[aircraft][upgrade][1] + aircraftStats[aircraft][upgrade][2];
                }
                if (aircraft == 0 && upgrade == 0 || maxHealthStat < aircraftStats[aircraft][upgrade][3]) {
                    maxHealthStat = aircraftStats[aircraft][upgrade][3];
                }
                if (aircraft == 0 && upgrade == 0 || maxFireRate < aircraftStats[aircraft][upgrade][4]) {
                    maxFireRate = aircraftStats[aircraft][upgrade][4];
                }
                if (aircraft == 0 && upgrade == 0 || maxAltFireRate < aircraftStats[aircraft][upgrade][5]) {
                    maxAltFireRate = aircraftStats[aircraft][upgrade][5];
                }
            }
        }
        releaseStream();
    }

    /**
     * Clamps x into boundLeft..cameraMaxX and y into 0..cameraMaxY, then clears the low 10 bits
     * so the camera sits on a whole pixel; for example, 5000 becomes 4096. The upper clamps run
     * second, so they win if the limits cross.
     */
    static void setCamera(int x, int y) {
        if (x < boundLeft) {
            x = boundLeft;
        }
        if (x > cameraMaxX) {
            x = cameraMaxX;
        }
        if (y < 0) {
            y = 0;
        }
        if (y > cameraMaxY) {
            y = cameraMaxY;
        }
        cameraX = x;
        cameraY = y;
        cameraX &= -1024;
        cameraY &= -1024;
    }

    /**
     * Skipped during the stage-end flight out (flyingOut) or on the exit tick (endCountdown 1).
     * Otherwise it picks one id by priority and passes it to stopIfCurrent: bossIntro first, then
     * beamThemeStarted, then the stage.
     * playStageMusic makes the same choice, so the two must stay in step.
     */
    static void stopStageMusic() {
        if (!flyingOut && 1 != endCountdown) {
            if (bossIntro) {
                stopIfCurrent(32768);
                return;
            }
            if (beamThemeStarted) {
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
     * Acts only when soundOption is 1. It stops at most one id per call, trying 32777, then 32776,
     * then the id chosen by stopStageMusic.
     */
    static void stopActiveMusic() {
        if (soundOption == 1) {
            if (isTrackActive(32777)) {
                stopIfCurrent(32777);
                return;
            }
            if (isTrackActive(32776)) {
                stopIfCurrent(32776);
                return;
            }
            stopStageMusic();
        }
    }

    /**
     * Acts only when soundOption is 2. It scans the fixed id list in order and passes only the first
     * active one to stopIfCurrent. updateGame calls it right after stopActiveMusic and before
     * starting new tracks.
     */
    private static void stopActiveSound() {
        if (soundOption == 2) {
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
     * Makes the same selection as stopStageMusic, but starts the id through playTrack with a
     * count of -1 instead of stopping it.
     */
    static void playStageMusic() {
        if (!flyingOut && 1 != endCountdown) {
            if (bossIntro) {
                playTrack(32768, -1);
                return;
            }
            if (beamThemeStarted) {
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
    private static void moveCamera(int targetX, int targetY) {
        // Applies the same clamps as setCamera before blending.
        if (targetX < boundLeft) {
            targetX = boundLeft;
        }
        if (targetX > cameraMaxX) {
            targetX = cameraMaxX;
        }
        if (targetY < 0) {
            targetY = 0;
        }
        if (targetY > cameraMaxY) {
            targetY = cameraMaxY;
        }
        // Blends a quarter of the old position with three quarters of the target: from 0 toward
        // 16384, (0 + 196608) >> 4 gives 12288. Every caller here passes the current camera, and
        // then 4x + 12x >> 4 returns x, so only the clamp, the shake and the snap take effect.
        cameraX = 4 * cameraX + targetX * 12 >> 4;
        cameraY = 4 * cameraY + targetY * 12 >> 4;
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
     * tickCount advances, gameMode chooses the update path, and the floating texts and
     * PlayerEntity.prevY are updated for every mode.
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
                if (!hudMessageMode) {
                    // Stages other than 1, 4 and 5 pass 1 as the second argument. Stage 4 with
                    // PlayerEntity.bonus under 5000 gets screen 190 and track 32777 instead.
                    // Stages 1 and 5, and stage 4 with enough bonus, pass 0. Screen ids run 160 +
                    // stage - 1, so stage 3 shows 162.
                    if (stage != 1 && stage != 4 && stage != 5) {
                        beginScreen(160 + (stage - 1), 1, 0);
                        stopActiveMusic();
                        stopActiveSound();
                        playTrack(8212, 1);
                        playTrack(32776, 1);
                    } else if (stage == 4 && 5000 > PlayerEntity.bonus) {
                        beginScreen(190, 1, 0);
                        stopActiveMusic();
                        stopActiveSound();
                        playTrack(32777, 1);
                    } else {
                        beginScreen(160 + (stage - 1), 0, 0);
                        stopActiveMusic();
                        stopActiveSound();
                        playTrack(8212, 1);
                        playTrack(32776, 1);
                    }
                } else {
                    beginScreen(144, 1, 0);
                    stopActiveMusic();
                    stopActiveSound();
                    playTrack(8212, 1);
                    playTrack(32776, 1);
                }
            } else if (endCountdown == 1) {
                endCountdown = 0;
                // Stages other than 4 and 9 start a scripted sequence: flyingOut is set, and the AI
                // steers the player to anchorX with nextGameMode 0. Stage 4 under 5000 bonus enters
                // state 85, and the rest call checkMissionObjectives.
                if (stage != 4 && stage != 9) {
                    flyingOut = true;
                    PlayerEntity.isAi = true;
                    PlayerEntity.arrivalTextId = -1;
                    PlayerEntity.nextGameMode = 0;
                    PlayerEntity.anchorX = player.posX;
                    PlayerEntity.anchorScreenY = -65536;
                    advanceStopped = true;
                    PlayerEntity.dismissFlankers();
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
                PlayerEntity.dismissFlankers();
                endRequested = false;
            }
            returned = 0;
        }
        if (returned != 0) {
            return;
        }
        ++tickCount;
        switch (gameMode) {
            case 0:
            case 5: {
                Sprite2.retreatOrdered = false;
                if (Sprite2.retreatPending) {
                    Sprite2.retreatPending = false;
                    Sprite2.retreatOrdered = true;
                }
                // While the AI drives the player, a position within 8192 units (8 pixels) of its
                // anchor snaps onto that anchor.
                if (PlayerEntity.isAi && PlayerEntity.anchorX - 8192 <= player.posX && PlayerEntity.anchorX + 8192 >= player.posX) {
                    Sprite2.player.posX = PlayerEntity.anchorX;
                }
                if (PlayerEntity.isAi && PlayerEntity.anchorScreenY - 8192 <= playerScreenY && PlayerEntity.anchorScreenY + 8192 >= playerScreenY) {
                    // Shifts player Y by the same amount playerScreenY snaps by, so the gap
                    // between them stays unchanged.
                    player.posY += -playerScreenY + PlayerEntity.anchorScreenY;
                    playerScreenY = PlayerEntity.anchorScreenY;
                }
                // Reaching the X anchor with nextGameMode 4 while highAltitude is set, outside mode 2,
                // sets Sprite2.sideSwitchPending and starts track 8214.
                if (PlayerEntity.isAi && PlayerEntity.anchorX - 8192 <= player.posX && PlayerEntity.anchorX + 8192 >= player.posX && 4 == PlayerEntity.nextGameMode && PlayerEntity.highAltitude && 2 != PlayerEntity.mode) {
                    Sprite2.sideSwitchPending = true;
                    if (PlayerEntity.highAltitude) {
                        playTrack(8214, 1);
                    } else {
                        playTrack(8215, 1);
                    }
                }
                if (PlayerEntity.isAi && PlayerEntity.anchorX - 8192 <= player.posX && PlayerEntity.anchorX + 8192 >= player.posX && PlayerEntity.anchorScreenY - 8192 <= playerScreenY && PlayerEntity.anchorScreenY + 8192 >= playerScreenY) {
                    // The move completes at both anchors once the test for its nextGameMode passes.
                    // nextGameMode 0 passes at once. nextGameMode 3 waits until cameraFrame is at
                    // least 152 pixels (155648) below the camera top. nextGameMode 4 waits until
                    // laserBoss is in the screen band above boundsBottom less 336 pixels.
                    // nextGameMode 6 waits until orbitBoss is far enough below, or the camera has
                    // reached it.
                    if (PlayerEntity.nextGameMode == 0 || 3 == PlayerEntity.nextGameMode && PlayerEntity.cameraFrame != null && PlayerEntity.cameraFrame.posY >= cameraY + 155648 || 4 == PlayerEntity.nextGameMode && PlayerEntity.laserBoss != null && PlayerEntity.laserBoss.isInScreenBand() && PlayerEntity.laserBoss.posY < boundsBottom - 344064 || 6 == PlayerEntity.nextGameMode && PlayerEntity.orbitBoss != null && (PlayerEntity.orbitBoss.posY - cameraY >= 163840 || cameraY - 1024 <= PlayerEntity.orbitBoss.posY + 131072 - 327680 + (sprites[45].getFrameHeight(0, 0) << 10) / 2)) {
                        PlayerEntity.isAi = false;
                        if (-1 != PlayerEntity.arrivalTextId) {
                            beginScreen(PlayerEntity.arrivalTextId, 1, 0);
                        }
                        // gameMode takes nextGameMode, so the next tick runs that
                        // mode's branch. nextGameMode 6 also switches the player to sprite
                        // 45, resets its animation and sets heading 90.
                        switch (gameMode = PlayerEntity.nextGameMode) {
                            case 4: {
                                beginScreen(154, 1, 0);
                                break;
                            }
                            case 6: {
                                beginScreen(155, 1, 0);
                                PlayerEntity.pendingReset = true;
                                Sprite2.player.spriteId = 45;
                                Sprite2.player.setAnimation(0);
                                Sprite2.player.frameTick = 0;
                                Sprite2.player.frameHeld = false;
                                Sprite2.player.frameIndex = 0;
                                PlayerEntity.heading = 90;
                            }
                        }
                    }
                }
                if (pendingShift) {
                    shiftWorld(pendingX, pendingY, false);
                }
                // In dockingPhase, dockingTimer counts down. At 0, a positive dockTicksLeft shows screen
                // 239. At -1, a positive dockTicksLeft enters state 85; with none left, param 1 of
                // partnerSprite and of its target is set to 3. After that, exitPending waits until
                // specialObject is gone or sits a sprite-16 cell above the view, then requests the
                // end. Outside dockingPhase the world scrolls by scrollStep.
                if (dockingPhase) {
                    if (--dockingTimer <= 0) {
                        if (dockingTimer == 0) {
                            if (dockTicksLeft > 0) {
                                beginScreen(239, 1, 0);
                                stopActiveMusic();
                                stopActiveSound();
                                playTrack(32777, 1);
                            }
                        } else {
                            if (dockingTimer == -1) {
                                if (dockTicksLeft > 0) {
                                    stopActiveMusic();
                                    stopActiveSound();
                                    setState(85);
                                    dockingPhase = false;
                                } else {
                                    Sprite2.partnerSprite.params[1] = 3;
                                    Sprite2.partnerSprite.target.params[1] = 3;
                                    if (!exitPending) {
                                        dockingPhase = false;
                                    }
                                }
                            }
                            if (exitPending && (PlayerEntity.specialObject == null || PlayerEntity.specialObject.posY < cameraY - (sprites[16].cellHeight[0] << 10))) {
                                endRequested = true;
                                dockingPhase = false;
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
                // after it, so the shake is refreshed every fourth tick. A shakeStrengthX of 1 gives
                // 16384 >> 2 = 4096.
                if (Sprite2.shakeTicksLeft-- > 0 && (Sprite2.shakeTicksLeft & 3) == 1) {
                    cameraVelX = 16384 * Sprite2.shakeStrengthX >> 2;
                    cameraVelY = 16384 * Sprite2.shakeStrengthY >> 2;
                }
                // While scriptCameraHold is not negative and no shift is pending, the camera follows
                // scripted steps or followTarget. Otherwise the player climbs one pixel per tick,
                // unless flag 512, the boss, or an anchored move that has not yet reached its mark
                // holds it.
                if (Sprite2.scriptCameraHold >= 0 && !pendingShift) {
                    if (Sprite2.panTicksLeft-- > 0) {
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
                } else if (!advanceStopped && (player.flags & 512) == 0 && (!PlayerEntity.isAi || 6 != PlayerEntity.nextGameMode || cameraY - 1024 >= PlayerEntity.orbitBoss.posY + 131072 - 327680) && (!PlayerEntity.isAi || 4 != PlayerEntity.nextGameMode || Sprite2.player.posY >= boundsBottom - 294912)) {
                    player.posY -= 1024;
                }
                // Player flag 512 also blocks sideways movement and the view clamp.
                if ((player.flags & 512) == 0) {
                    updatePlayerPosition();
                }
                centerCameraOnPlayer();
                updateCameraTiles();
                spawnRandomDebris();
                updateEntities();
                updateStaticNoise();
                // In hudMessageMode, once bossCounter has run down while advanceStopped is set
                // outside a flight out, advanceStopped is cleared and message 145 is set.
                if (hudMessageMode && (advanceStopped && bossCounter - animPhase <= 0 && !flyingOut)) {
                    advanceStopped = false;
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
                    int type100Count = 0;
                    Sprite2 lastType106 = null;
                    // Counts type 100 entities and keeps the last type 106 entity. When no type
                    // 100 entity remains, that entity's params[4] is set to 1.
                    for (int k = 0; k < entityCount; ++k) {
                        if (entities[k] != null && 100 == entities[k].type) {
                            ++type100Count;
                        }
                        if (entities[k] == null || 106 != entities[k].type) continue;
                        lastType106 = entities[k];
                    }
                    if (type100Count == 0) {
                        lastType106.params[4] = 1;
                    }
                }
                break;
            }
            case 1: {
                movePlayerByHeading();
                updateEntities();
                // Phase 1 ends when enemiesRemaining reaches 0 or tickCount equals timeLimit.
                if (PlayerEntity.enemiesRemaining != 0 && tickCount != timeLimit) break;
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
                updateCameraTiles();
                updateEntities();
                break;
            }
            case 4: {
                // Phase 4 works like the main path but centres the camera on Sprite2.player and
                // leaves out player movement.
                shiftWorld(0, scrollStep, true);
                focusCameraOnTarget();
                updateCameraTiles();
                spawnRandomDebris();
                updateEntities();
                updateStaticNoise();
                break;
            }
            case 6: {
                // Phase 6 keeps both orbitBoss and the player in view through updateCameraFollow.
                shiftWorld(0, scrollStep, true);
                updateCameraFollow();
                updateCameraTiles();
                updateEntities();
                updateStaticNoise();
                break;
            }
        }
        // each floating text uses 9 shorts: a delay at +7, position at +2/+3, velocity at +4/+5,
        // lifetime at +6
        for (int slot = 0; slot < popupCount; ++slot) {
            int base = slot * 9;
            // While the delay is positive the text stays in place. When overlapsPopup returns true,
            // the delay holds without counting down.
            if (popupData[base + 7] > 0) {
                if (overlapsPopup(slot, popupData[base + 3])) continue;
                --popupData[base + 7];
                continue;
            }
            popupData[base + 2] += popupData[base + 4];
            popupData[base + 3] += popupData[base + 5];
            // selectFont receives the slot's first short after the move.
            selectFont(popupData[base]);
            // Lifetime runs below zero before removal: a lifetime of 3 moves the text on four
            // ticks and removes it on the fourth.
            popupData[base + 6]--;
            if (popupData[base + 6] >= 0) continue;
            removePopup(slot);
        }
        // Records the player's Y at the very end of the tick, after every phase and the slot
        // updates.
        PlayerEntity.prevY = Sprite2.player.posY;
    }

    static void updatePlayerPosition() {
        if (0 != player.params[0]) {
            // While params[0] is nonzero, turnSpeed grows by 1024 per tick up to maxTurnSpeed. In
            // animations 4, 5, 15 and 16 it shrinks by 1024 per tick instead, with a floor of 0.
            if (4 != player.animIndex && 5 != player.animIndex && 15 != player.animIndex && 16 != player.animIndex) {
                PlayerEntity.turnSpeed += 1024;
                if (PlayerEntity.maxTurnSpeed < PlayerEntity.turnSpeed) {
                    PlayerEntity.turnSpeed = PlayerEntity.maxTurnSpeed;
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
        if (player.posX < cameraX + (sprites[player.spriteId].cellWidth[0] << 10) / 2 + 2048) {
            player.posX = cameraX + (sprites[player.spriteId].cellWidth[0] << 10) / 2 + 2048;
        }
        if (player.posX > cameraX + 245760 - (sprites[player.spriteId].cellWidth[0] << 10) / 2 - 2048) {
            player.posX = cameraX + 245760 - (sprites[player.spriteId].cellWidth[0] << 10) / 2 - 2048;
        }
    }

    /**
     * The focus point is the player's edge farthest from orbitBoss, taken from the frame size of
     * the current frame, so the whole player sprite can be framed.
     */
    private static void updateCameraFollow() {
        int bossX = PlayerEntity.orbitBoss.posX;
        int bossY = PlayerEntity.orbitBoss.posY;
        int focusX = bossX;
        int focusY = bossY;
        if (Sprite2.player.posX > bossX) {
            focusX = Sprite2.player.posX + (sprites[Sprite2.player.spriteId].getFrameWidth(Sprite2.player.animIndex, Sprite2.player.frameIndex) << 10) / 2;
        } else if (Sprite2.player.posX < bossX) {
            focusX = Sprite2.player.posX - (sprites[Sprite2.player.spriteId].getFrameWidth(Sprite2.player.animIndex, Sprite2.player.frameIndex) << 10) / 2;
        }
        if (Sprite2.player.posY > bossY) {
            focusY = Sprite2.player.posY + (sprites[Sprite2.player.spriteId].getFrameHeight(Sprite2.player.animIndex, Sprite2.player.frameIndex) << 10) / 2;
        } else if (Sprite2.player.posY < bossY) {
            focusY = Sprite2.player.posY - (sprites[Sprite2.player.spriteId].getFrameHeight(Sprite2.player.animIndex, Sprite2.player.frameIndex) << 10) / 2;
        }
        // The camera left edge is bossX - max(122880 - overflow, bossX - focusX), where
        // overflow is how far focusX lies past 120 pixels right of orbitBoss. For example, with
        // bossX 200000 and focusX 400000, overflow is 77120, the edge is 154240, and the right
        // edge 154240 + 245760 lands exactly on focusX. Y works the same way with half the
        // 320-pixel height.
        setCamera(bossX - (122880 - (0 >= focusX - bossX - 122880 ? 0 : focusX - bossX - 122880) >= bossX - focusX ? 122880 - (0 >= focusX - bossX - 122880 ? 0 : focusX - bossX - 122880) : bossX - focusX), bossY - (163840 - (0 >= focusY - bossY - 163840 ? 0 : focusY - bossY - 163840) >= bossY - focusY ? 163840 - (0 >= focusY - bossY - 163840 ? 0 : focusY - bossY - 163840) : bossY - focusY));
        // The clamped target is already set here, so this call adds the shake and re-snaps.
        moveCamera(cameraX, cameraY);
    }

    /**
     * Centres Sprite2.player horizontally (122880 is half of 240 pixels) and places player.posY
     * playerScreenY below the view top, rounded down to a whole pixel.
     */
    private static void focusCameraOnTarget() {
        setCamera(Sprite2.player.posX - 122880, player.posY - (playerScreenY & -1024));
        moveCamera(cameraX, cameraY);
    }

    private static void focusCameraOnPlayer() {
        setCamera(player.posX - 122880, player.posY - (playerScreenY & -1024));
        moveCamera(cameraX, cameraY);
    }

    /**
     * Sets the same placement as focusCameraOnPlayer, without the shake step of moveCamera.
     */
    private static void focusCameraOnPlayerNoMove() {
        setCamera(player.posX - 122880, player.posY - (playerScreenY & -1024));
    }

/*
 * Holds the shared static state of a vertically scrolling game canvas and the per-frame steps that
 * act on it. updateEntities moves every entity, then the player and the enemy shot ring, then
 * partly sorts entities by y and adds any entities buffered during the pass. shiftWorld moves the
 * camera, every ring buffer and the entity positions by the same whole-pixel amount, so their
 * relative layout is kept. checkMissionObjectives turns the stage counters into a 1 to 3 score,
 * updates best scores, medal totals and lifetime totals, then saves. drawGameplay picks
 * which layers to draw from gameMode, then draws the popup text overlays and a white fade over
 * the 240 by 320 screen.
 */

    private static int[] valueList;

    public static int levelIndex;

    public static int pointerX;
    public static int pointerY;

    static int terrainType;

    private static boolean viewChanged;
    private static int hudSlide;

    static boolean enemyAhead;

    static int fadeTimer;

    private static int currentStageSlot;

    private static int scrollTotal;

    static int missionState;

    static int panelX;
    static int panelY;
    static int panelWidth;
    static int panelHeight;

    private static void movePlayerByHeading() {
        // Positions use 10 fractional bits, so 1024 units make one pixel; both steps are scaled by
        // 5120/1000 from sin(heading) and sin(90 - heading).
        int rawX = sin(PlayerEntity.heading) * 5120 / 1000;
        int rawY = sin(90 - PlayerEntity.heading) * 5120 / 1000;
        int biasedX = rawX;
        int biasedY = rawY;
        // Rounds to a whole pixel, rounding up when the remainder is above half: 1700 has
        // remainder 676, becomes 2212 and ends as 2048; 1300 has remainder 276 and ends as 1024. A
        // negative value has a negative remainder, so it is not adjusted and the shift floors it.
        if (rawX % 1024 > 512) {
            biasedX = rawX + 512;
        }
        if (rawY % 1024 > 512) {
            biasedY = rawY + 512;
        }
        int stepX = (biasedX >> 10) << 10;
        int stepY = (biasedY >> 10) << 10;
        // extent is the player's extent in fixed point; the margin kept from each bound is half of
        // that cell height plus 320 pixels.
        int extent = sprites[44].cellHeight[6] << 10;
        // If the move would bring the player's edge inside the margin, the player is pinned at the
        // margin and does not take the step; otherwise the step is applied.
        if (player.posX + stepX - extent < (((sprites[44].cellHeight[6] / 2) + 320) << 10)) {
            player.posX = extent + ((sprites[44].cellHeight[6] / 2) + 320 << 10);
        } else if (player.posX + stepX + extent > boundsRight - (((sprites[44].cellHeight[6] / 2) + 320) << 10)) {
            player.posX = (boundsRight - (((sprites[44].cellHeight[6] / 2) + 320) << 10)) - extent;
        } else {
            player.posX += stepX;
        }
        // y takes the opposite sign of the step, so a positive sine moves the player toward
        // smaller y.
        if (player.posY - stepY - extent < (((sprites[44].cellHeight[6] / 2) + 320) << 10)) {
            player.posY = extent + ((sprites[44].cellHeight[6] / 2) + 320 << 10);
        } else if (player.posY - stepY + extent > boundsBottom - (((sprites[44].cellHeight[6] / 2) + 320) << 10)) {
            player.posY = (boundsBottom - (((sprites[44].cellHeight[6] / 2) + 320) << 10)) - extent;
        } else {
            player.posY -= stepY;
        }
        // The camera is refocused after the player moves and before the viewport is refreshed, so
        // the viewport uses the new camera.
        focusCameraOnPlayerNoMove();
        updateCameraTiles();
    }

    private static void centerCameraOnPlayer() {
        int playerX = player.posX;
        // Puts the camera 120 pixels (half the 240-pixel width) left of the player and above the
        // player by playerScreenY with its low 10 bits cleared, so the offset is a whole pixel.
        setCamera(playerX - 122880, player.posY - (playerScreenY & -1024));
        moveCamera(playerX - 122880, player.posY - (playerScreenY & -1024));
    }

    private static void shiftWorld(int maxCameraY, int steps, boolean moveAll) {
        // Does nothing unless the camera is at or above y maxCameraY. The shift is steps times 16
        // pixels in fixed point: steps = 3 gives 48 pixels, or 49152.
        if (cameraY <= maxCameraY) {
            worldShifted = true;
            int shift = steps << 4 << 10;
            cameraY += shift;
            scrollTotal += shift;
            // ring buffers of shots and ground shots
            for (int i = PlayerEntity.bulletTail; i != PlayerEntity.bulletHead; i = (i + 1) % 54) {
                PlayerEntity.bulletY[i] += shift;
            }
            for (int i = PlayerEntity.groundShotTail; i != PlayerEntity.groundShotHead; i = (i + 1) % 54) {
                PlayerEntity.groundShotY[i] += shift;
            }
            for (int i = Unit.bulletTail; i != Unit.bulletHead; i = (i + 1) % 70) {
                Unit.bulletY[i] += shift;
            }
            // With moveAll every entity moves, prevY included, so the move is not seen as motion
            // between frames.
            if (moveAll) {
                for (int i = 0; i < entities.length; i++) {
                    if (entities[i] != null) {
                        entities[i].posY += shift;
                        entities[i].prevY += shift;
                        if (entities[i].type == 70) {
                            // Type 70 stores offsets in two scales. params[3] and other trails get
                            // the fixed-point amount steps << 14, while this trail gets steps << 4,
                            // the amount in pixels, and only in entries 0 to 9 of each row.
                            if (2 == entities[i].params[1] || 3 == entities[i].params[1]) {
                                entities[i].params[3] += steps << 14;
                            } else {
                                for (int j = 0; j < entities[i].trailY.length; j++) {
                                    for (int k = 0; k <= 9; k++) {
                                        entities[i].trailY[j][k] += steps << 4;
                                    }
                                }
                            }
                        } else if (null != entities[i].trailY) {
                            for (int j = 0; j < entities[i].trailY.length; j++) {
                                for (int k = 0; k < entities[i].trailY[j].length; k++) {
                                    entities[i].trailY[j][k] += steps << 14;
                                }
                            }
                        }
                    }
                }
                // The early return keeps the narrower pass below from shifting entities a second
                // time.
                return;
            }
            // Without moveAll only the player and entities of type 30 or 60 move, along with their
            // pathY points; prevY is left unchanged.
            for (int i = 0; i < entities.length; i++) {
                if (entities[i] != null && (entities[i] == player || entities[i].type == 30 || entities[i].type == 60)) {
                    entities[i].posY += shift;
                    if (entities[i].pathY != null) {
                        for (int j = 0; j < entities[i].pathY.length; j++) {
                            entities[i].pathY[j] += shift;
                        }
                    }
                }
            }
        }
    }

    private static void spawnRandomDebris() {
        short frame;
        int sheet;
        // Chooses sheet 9 or 10 for the spawned entity, depending on terrainType.
        if (terrainType == 0) {
            sheet = 9;
        } else {
            sheet = 10;
        }
        for (int i = 0; i < effectCount; i++) {
            // Removes effects that are more than 320 pixels (one screen height) below the camera
            // top.
            if (effects[i] != null && effects[i].posY > cameraY + 327680) {
                removeEntity(effects[i]);
            }
        }
        // Masking the sign bit keeps the modulo non-negative, so the roll is 0 to 100; the chance
        // is 7 or 20 out of 101 outcomes.
        if (effectCount < maxEffects && (random.nextInt() & Integer.MAX_VALUE) % 101 < (dockingPhase ? 7 : 20)) {
            int maxX = boundsRight >> 10;
            if (dockingPhase) {
                // The docking phase draws only frames 5 to 7; otherwise frames 0 to 7 are used.
                frame = (short) (5 + (random.nextInt() & Integer.MAX_VALUE) % 3);
            } else {
                frame = (short) ((random.nextInt() & Integer.MAX_VALUE) % 8);
            }
            // x in pixels ranges from minus the frame width up to boundsRight in pixels,
            // inclusive: width 30 and maxX = 240 give -30 to 240. The entity can therefore start
            // partly off the left edge.
            int x = (-sprites[sheet].cellWidth[frame]) + ((random.nextInt() & Integer.MAX_VALUE) % ((maxX - (-sprites[sheet].cellWidth[frame])) + 1));
            // Starts the entity with its bottom edge at the camera top, just outside the view.
            Sprite2 debris = new Sprite2(30, x << 10, cameraY - (sprites[sheet].cellHeight[frame] << 10), sheet, 40);
            debris.animIndex = frame;
            random.nextInt();
            // Downward speed is 10 to 20 pixels in fixed point.
            debris.speedY = (10 + ((random.nextInt() & Integer.MAX_VALUE) % 11)) << 10;
            addEntity(debris);
        }
    }

    private static void countActiveEnemies() {
        activeEnemyCount = 0;
        for (int i = 0; i < entityCount; i++) {
            // Uses the same filter as the enemiesInView test in updateEntities, but without excluding
            // ground units.
            if (entities[i] != null && entities[i] != player && 50 == entities[i].type && entities[i].isInScreenBand() && 1 != entities[i].params[0] && 33 != entities[i].params[0]) {
                activeEnemyCount++;
            }
        }
    }

    private static void updateEntities() {
        Unit.airEnemyAbove = false;
        // Raised for the whole pass; after the pass anything held in bufferedEntities goes through
        // addEntity, so the entities array is not grown during the loop.
        bufferMode = true;
        boolean inView = false;
        boolean ahead = false;
        // Both flankers' hit markers are cleared every frame and set again below only while a
        // ground unit still covers their point.
        Sprite2.leftFlanker.params[7] = 0;
        Sprite2.rightFlanker.params[7] = 0;
        for (int i = 0; i < entityCount; i++) {
            if (entities[i] != null && entities[i] != player) {
                entities[i].update();
                if (50 == entities[i].type && entities[i].isInScreenBand()) {
                    // params[4] is reset to 0 for units inside the camera rectangle unless it
                    // holds 2.
                    if (entities[i].isInCameraRect() && 2 != entities[i].params[4]) {
                        entities[i].params[4] = 0;
                    }
                    // enemiesInView ends true if any non-ground type-50 unit in the screen band has
                    // params[0] other than 1 and 33.
                    if (!((Unit) entities[i]).isGroundUnit() && 1 != entities[i].params[0] && 33 != entities[i].params[0]) {
                        inView = true;
                    }
                    if (((Unit) entities[i]).isGroundUnit()) {
                        // A ground unit counts as ahead only when highAltitude is false, and only if
                        // it is above the player and within 80 pixels of the player horizontally.
                        if (!PlayerEntity.highAltitude && 34 != entities[i].params[0] && 13 != entities[i].params[1] && entities[i].posY < Sprite2.player.posY && entities[i].posX > Sprite2.player.posX - 81920 && entities[i].posX < Sprite2.player.posX + 81920) {
                            ahead = true;
                        }
                        // The test point is raised by a quarter of viewHeight, rounded down to a
                        // whole pixel.
                        if (entities[i].hitsPoint(Sprite2.leftFlanker.posX, Sprite2.leftFlanker.posY - ((viewHeight / 4) & -1024))) {
                            Sprite2.leftFlanker.params[7] = 1;
                        }
                        if (entities[i].hitsPoint(Sprite2.rightFlanker.posX, Sprite2.rightFlanker.posY - ((viewHeight / 4) & -1024))) {
                            Sprite2.rightFlanker.params[7] = 1;
                        }
                    } else {
                        // Unit.airEnemyAbove is set when such a unit is inside the camera rectangle and
                        // more than 64 pixels above the player.
                        if (entities[i].isInCameraRect() && 22 != entities[i].params[1] && 24 != entities[i].params[1] && entities[i].posY < Sprite2.player.posY - 65536 && entities[i].params[0] != 1 && entities[i].params[0] != 33) {
                            Unit.airEnemyAbove = true;
                        }
                        // When highAltitude is true, enemies rather than ground units are counted in
                        // the same 80-pixel column above the player.
                        if (PlayerEntity.highAltitude && 12 != entities[i].params[1] && 1 != entities[i].params[0] && 33 != entities[i].params[0] && entities[i].posY < Sprite2.player.posY && entities[i].posX > Sprite2.player.posX - 81920 && entities[i].posX < Sprite2.player.posX + 81920) {
                            ahead = true;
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
                // The shot box is built from boundLeft, boundRight, cameraY and viewHeight, with
                // 16-pixel margins and 32 pixels of room above the camera top.
                int minX = boundLeft - 16384;
                int minY = cameraY - 32768;
                int maxX = boundRight + 16384;
                int maxY = cameraY + viewHeight + 16384;
                for (short s2 = Unit.bulletTail; s2 != Unit.bulletHead; s2 = (short) ((s2 + 1) % 70)) {
                    if (Unit.bulletActive[s2]) {
                        Unit.bulletX[s2] += Unit.bulletVx[s2];
                        Unit.bulletY[s2] += Unit.bulletVy[s2];
                        // shots leave play when off screen or blocked by terrain
                        if (Unit.bulletX[s2] >= minX && Unit.bulletY[s2] >= minY && Unit.bulletX[s2] <= maxX && Unit.bulletY[s2] <= maxY
                                && (!Unit.bulletFromGround[s2] || 1 != tileFlagAt(Unit.bulletX[s2] >> 10, Unit.bulletY[s2] >> 10))) {
                            // A shot hits at most one target, checked in order: the player unless
                            // mode is 1, then leftFlanker, then rightFlanker, each flanker skipped while its
                            // params[0] is 8.
                            if (1 != PlayerEntity.mode && Sprite2.player.hitsPoint(Unit.bulletX[s2], Unit.bulletY[s2])) {
                                PlayerEntity.takeDamage(1);
                                Unit.bulletActive[s2] = false;
                            } else if (Sprite2.leftFlanker.params[0] != 8 && Sprite2.leftFlanker.hitsPoint(Unit.bulletX[s2], Unit.bulletY[s2])) {
                                Sprite2.leftFlanker.applyHit(1);
                                Unit.bulletActive[s2] = false;
                            } else if (Sprite2.rightFlanker.params[0] != 8 && Sprite2.rightFlanker.hitsPoint(Unit.bulletX[s2], Unit.bulletY[s2])) {
                                Sprite2.rightFlanker.applyHit(1);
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
        enemiesInView = inView;
        enemyAhead = ahead;
        // With nextGameMode 3, 4 or 6 an AI player never reports an enemy ahead.
        if (PlayerEntity.isAi && (4 == PlayerEntity.nextGameMode || 3 == PlayerEntity.nextGameMode || 6 == PlayerEntity.nextGameMode)) {
            enemyAhead = false;
        }
        // one pass that moves entities of the same layer into y order
        Sprite2 prev = entities[0];
        // Only adjacent entries with the same layer are compared. A larger posY is carried several
        // slots toward the end in one frame, while a smaller one moves back one slot, so order
        // improves over frames.
        int j = 1;
        while (j < entityCount) {
            Sprite2 next;
            if ((next = entities[j]) != null && next.layer == prev.layer && next.posY < prev.posY) {
                entities[j] = prev;
                entities[j - 1] = next;
                j--;
            }
            j++;
            prev = next;
        }
        bufferMode = false;
        // Entities buffered during the pass are added only now, after the loop, and the buffer is
        // emptied.
        for (int i = 0; i < bufferCount; i++) {
            addEntity(bufferedEntities[i]);
            bufferedEntities[i] = null;
        }
        bufferCount = 0;
    }

    private static void checkMissionObjectives() {
        // Music and sound are stopped first, before the counters are read.
        stopActiveMusic();
        stopActiveSound();
        switch (stage) {
            case 1:
                // Each stage has its own thresholds. The flags are only ever set to true here, and
                // a flag already set stays set.
                if (stageAirKills + stageMarkedAirKills >= 15) {
                    primaryObjectiveMet = true;
                }
                if (stageTurretKills >= 6) {
                    secondaryObjectiveMet = true;
                }
                break;
            case 2:
                if (stageMissileKills >= 12) {
                    primaryObjectiveMet = true;
                }
                if (stageVehicleKills + stageTurretKills + stageLargeTargetKills >= 15) {
                    secondaryObjectiveMet = true;
                }
                break;
            case 3:
                if (stageAirKills + stageMarkedAirKills >= 15) {
                    primaryObjectiveMet = true;
                }
                if (stageMissileKills >= 25) {
                    secondaryObjectiveMet = true;
                }
                break;
            case 4:
                if (stageVehicleKills + stageTurretKills >= 10) {
                    primaryObjectiveMet = true;
                }
                if (stageLargeTargetKills >= 20) {
                    secondaryObjectiveMet = true;
                }
                break;
            case 5:
                if (stageAirKills + stageMarkedAirKills >= 20) {
                    primaryObjectiveMet = true;
                }
                if (stageBombKills >= 10) {
                    secondaryObjectiveMet = true;
                }
                break;
            case 6:
                if (stageBombKills >= 10) {
                    primaryObjectiveMet = true;
                }
                if (stageBeamKills >= 25) {
                    secondaryObjectiveMet = true;
                }
                break;
            case 7:
                if (!flankersCalled) {
                    primaryObjectiveMet = true;
                }
                if (stageBombKills >= 20) {
                    secondaryObjectiveMet = true;
                }
                break;
            case 8:
                if (stageMissileKills >= 25) {
                    primaryObjectiveMet = true;
                }
                if (stageLargeTargetKills >= 12) {
                    secondaryObjectiveMet = true;
                }
                break;
            case 9:
                if (!flankersCalled) {
                    primaryObjectiveMet = true;
                }
                if (stageAirKills + stageMarkedAirKills >= 25) {
                    secondaryObjectiveMet = true;
                }
                break;
            default:
                break;
        }
        int gain = 0;
        if (stage != 0) {
            // The stage score is 1 plus one for each objective met. Only an improvement over the
            // stored best is kept, and gain is the improvement.
            byte newScore = (byte) (1 + (primaryObjectiveMet ? 1 : 0) + (secondaryObjectiveMet ? 1 : 0));
            if (newScore > bestStageScores[stage]) {
                gain = (byte) (newScore - bestStageScores[stage]);
                bestStageScores[stage] = newScore;
            }
        }
        medalUnlocked = false;
        // Uses the total from before this result: 14 plus a gain of 2 goes from 14/5 = 2 to 16/5 =
        // 3 and unlocks a medal. No medal is unlocked once the total reaches 25.
        if (totalMedals < 25 && totalMedals / 5 != (totalMedals + gain) / 5) {
            medalUnlocked = true;
        }
        // The total is rebuilt from the ten best scores, so it counts the new best.
        totalMedals = 0;
        for (int i = 0; i < 10; i++) {
            totalMedals += bestStageScores[i];
        }
        // Stages 0, 4 and 9 never mark a clear slot.
        if (stage != 4 && stage != 9 && stage != 0) {
            stageClearFlags[currentStageSlot] = 1;
        }
        credits += PlayerEntity.bonus;
        if (stage > 0) {
            setState(95);
        } else {
            setState(55);
        }
        // Stage 0 adds nothing to the lifetime totals or to stagesCompleted.
        if (stage != 0) {
            totalAirKills += stageAirKills + stageMarkedAirKills;
            totalVehicleKills += stageVehicleKills;
            totalTurretKills += stageTurretKills;
            totalLargeTargetKills += stageLargeTargetKills;
            totalGunKills += stageGunKills;
            totalMissileKills += stageMissileKills;
            totalBombKills += stageBombKills;
            totalBeamKills += stageBeamKills;
            stagesCompleted++;
            totalBonus += PlayerEntity.bonus;
            // The rank rises by one per finished stage, up to 5, only when continuing is allowed
            // and the stage is not 4.
            if (allowContinue && rankLevel < 5 && stage != 4 && stage != 0) {
                rankLevel = (byte) (rankLevel + 1);
            }
        }
        if (stage == 0) {
            firstStageCleared = true;
        }
        if (stage == 9) {
            allCleared = true;
        }
        // stage is advanced (capped at 9) only around the lastUnlockedStage update and the save,
        // then restored, so callers still see the finished stage.
        int finishedStage = stage;
        if (stage < 9) {
            stage++;
        }
        if (lastUnlockedStage < stage) {
            lastUnlockedStage = stage;
        }
        saveProgress(false);
        stage = finishedStage;
    }

    static void clearUnitLabels() {
        // Clears params[11] on every entry of enemyUnits, from the last used index down to 0.
        int i = enemyUnitCount - 1;
        while (true) {
            if (i >= 0) {
                enemyUnits[i].params[11] = 0;
                i--;
            } else {
                return;
            }
        }
    }

    private static void drawGameplay(Graphics graphics) {
        switch (gameMode) {
            case 0:
            case 5:
            case 6:
                drawWorld(graphics);
                // The slide moves only while highAltitude is true, or while it is false and the
                // value is above 0.
                if (PlayerEntity.highAltitude || !PlayerEntity.highAltitude && hudSlide > 0) {
                    if (PlayerEntity.highAltitude) {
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
                // flashTimer counts down here only in states 0, 5 and 6; drawHud also lowers it.
                if (flashTimer > 0) {
                    flashTimer--;
                }
                drawEntities(graphics);
                drawModeHud(graphics);
                paintStatic(graphics);
                break;
            case 1:
                drawWorld(graphics);
                drawEntities(graphics);
                drawModeHud(graphics);
                break;
            case 3:
                drawWorld(graphics);
                drawEntities(graphics);
                drawModeHud(graphics);
                break;
            case 4:
                drawWorld(graphics);
                drawEntities(graphics);
                drawModeHud(graphics);
                paintStatic(graphics);
                break;
            // Any other state draws no layers, but the popups and the fade below are still drawn.
            default:
                break;
        }
        for (int i = 0; i < popupCount; i++) {
            int base = i * 9;
            if (popupData[base + 7] <= 0) {
                selectFont(popupData[base]);
                short frame = popupData[base + 1];
                fontImage.setFrame(frame);
                short[] text = popupTexts[i];
                // The cached layout is rebuilt when the slot is empty or when its header (width,
                // advanceBias, currentFontPage) no longer matches; header word 0 is reset.
                int slot = findCacheSlot(-1, true);
                if (wrappedLayouts[slot] == null || wrappedLayouts[slot][1] != 240 || wrappedLayouts[slot][2] != advanceBias || wrappedLayouts[slot][3] != currentFontPage) {
                    wrappedLayouts[slot] = wrapLayout(text, 240);
                    wrappedLayouts[slot][0] = 0;
                }
                // After 4 header shorts each line takes two, so a 10-short layout is 3 lines times
                // fontHeight.
                int height = ((wrappedLayouts[slot].length - 4) / 2) * fontHeight;
                graphics.setClip(0, 0, 240, 320);
                // World pixels minus the camera in whole pixels give screen coordinates.
                int screenX = popupData[base + 2] - (cameraX >> 10);
                int screenY = popupData[base + 3] - (cameraY >> 10);
                // Keeps the text on screen horizontally: x = 200 with width 60 becomes 180, and a
                // negative x becomes 0.
                int textX = screenX < 0 ? 0 : screenX + measureSequence(popupTexts[i]) > 240 ? (short) (240 - measureSequence(popupTexts[i])) : screenX;
                drawWrappedSequence(graphics, popupTexts[i], textX, screenY, 240, height, 6);
            }
        }
        if (whiteFadeOn) {
            // Past 30 the screen is filled with opaque white (-1 is all bits set) and nothing
            // follows.
            if (fadeTimer > 30) {
                graphics.setColor(-1);
                graphics.fillRect(0, 0, 240, 320);
                return;
            }
            // Alpha rises with fadeTimer over white: 15 gives 255*15/30 = 127 in the top byte.
            fillTranslucentRect(graphics, 0, 0, 240, 320, 0xffffff | 255 * fadeTimer / 30 << 24);
        }
    }

/*
 * Draws a 240x320 game canvas: the play-field entity layer with floating labels beside units, and
 * four full-screen panels (a stage-clear tally, a mission results screen, a rank screen and a
 * scrollable ending screen). All rendering state is static and set elsewhere, including
 * camera position, the entity and bullet arrays, counters and layout values; each draw method only
 * reads it. The panels share one layout: cell 36 of sprites[55] as a centred title plate at y=10,
 * and a bordered window below it whose height is 290 minus the title height and the height of
 * sprites[58] cell 2. Each panel draws its text through getPageText, drawText and drawWrappedPage,
 * and ends with drawSoftKey. drawEntities keeps the entity array's order and inserts the
 * overlay, the player and underPlayerSprite at the first entity whose layer value crosses a
 * threshold.
 */

    private static int[] lookupTable;

    public static int menuState;

    private static int overlayAlpha;
    private static int overlayColor;

    /**
     * Walks the entities in array order, then the unit labels, then anything the layer rules did
     * not place, and finally all bullets, so bullets always end up on top.
     */
    private static void drawEntities(Graphics g) {
        boolean drawnPlayer = false;
        boolean drawnUnderPlayerSprite = false;
        boolean fillBackground = true;

        for (int i = 0; i < entityCount; i++) {
            // An entity is drawn if it is near the camera, or if one of these exceptions holds:
            // type 70 on screen; type 50 with params[1] 8 or 19 on screen; PlayerEntity.laserBoss in gameMode
            // 4; type 50 with params[1] 29 below cameraY - 163840 (160 px in the 1/1024 units used
            // by the >> 10 shifts further down); or type 50 with params[0] 1 or 33, which is drawn
            // unconditionally. Null slots are always skipped.
            if (entities[i] == null || (!entities[i].isNearCamera() && !(70 == entities[i].type && entities[i].isOnScreen()) && !(50 == entities[i].type && (8 == entities[i].params[1] || 19 == entities[i].params[1]) && entities[i].isOnScreen()) && !(4 == Game.gameMode && PlayerEntity.laserBoss == entities[i]) && !(50 == entities[i].type && 29 == entities[i].params[1] && entities[i].posY > cameraY - 163840) && !(50 == entities[i].type && (1 == entities[i].params[0] || 33 == entities[i].params[0])))) {
                continue; // skip entities that are not drawn this frame
            }

            // the overlay is drawn once, before the first entity of a high enough layer
            if (entities[i].layer > 5 && !PlayerEntity.highAltitude || entities[i].layer >= 50 && PlayerEntity.highAltitude || Game.flyingOut) {
                // The threshold depends on the altitude: a layer above 5 normally, or 50 and above
                // when highAltitude is set. During the stage-end flight out (flyingOut), the overlay
                // goes under the first visible entity regardless of layer.
                if (fillBackground) {
                    // The colour places overlayAlpha in bits 24 to 31 above the 24-bit
                    // overlayColor; for example, alpha 128 over 0x000000 gives 0x80000000.
                    fillTranslucentRect(g, 0, 0, 240, 320, (Game.overlayAlpha << 24) + Game.overlayColor);
                    fillBackground = false;
                }
            }

            // underPlayerSprite is drawn in order once the layer passes 39
            if (!drawnUnderPlayerSprite) {
                // Until the layer passes 39, underPlayerSprite's own slot is skipped
                // entirely. This keeps it from being drawn at its array position.
                if (!PlayerEntity.highAltitude && entities[i] == Sprite2.underPlayerSprite) {
                    continue;
                } else {
                    // The sprite is rendered just before the first entity above layer 39. When
                    // highAltitude is set, the flag is still raised, but underPlayerSprite is not rendered
                    // anywhere in this method.
                    if (entities[i].layer > 39) {
                        drawnUnderPlayerSprite = true;
                        if (!PlayerEntity.highAltitude) {
                            if (Sprite2.underPlayerSprite != null) {
                                Sprite2.underPlayerSprite.renderByType(g);
                            }
                        }
                    }
                }
            }
            // the player is drawn in order once the layer passes 5
            if (!drawnPlayer) {
                if (!PlayerEntity.highAltitude && entities[i] == Sprite2.player) {
                    continue;
                } else {
                    // Uses the same threshold of 5 as the low-altitude overlay, so the overlay
                    // is drawn first, then the ground shots, then the player body, and then this entity.
                    // Ground shots are drawn at both altitudes; the body is drawn only when highAltitude is
                    // clear.
                    if (entities[i].layer > 5) {
                        drawnPlayer = true;
                        Sprite2.player.paintGroundShots(g);
                        if (!PlayerEntity.highAltitude) {
                            Sprite2.player.draw(g);
                        }
                    }
                }
            }

            // Once the player or underPlayerSprite has been drawn by the layer rule, its own slot is
            // skipped so it is not painted twice.
            if (!PlayerEntity.highAltitude && (entities[i] == Sprite2.player && drawnPlayer || entities[i] == Sprite2.underPlayerSprite && drawnUnderPlayerSprite)) {
                continue;
            }

            // Main render call for this entity
            if (entities[i] != Sprite2.underPlayerSprite) {
                entities[i].renderByType(g);
            }

        }

        // Draw labels (percent or text) next to units
        for (int i = 0; i < enemyUnitCount; i++) {
            // Every non-null enemyUnits entry must be a Unit, otherwise the cast throws a
            // ClassCastException.
            if (enemyUnits[i] != null) {
                Unit unit = (Unit) enemyUnits[i];

                // Units whose params[0] is 1, 33 or 34 never get a label.
                if (unit.params[0] == 1
                        || unit.params[0] == 33
                        || unit.params[0] == 34) {
                    continue;
                }

                // Together with the next check, a label is shown when params[11] > 0 (percent
                // mode) or when it lies from -40 to -11 (text mode). Values from -10 to 0 and
                // values below -40 hide it.
                if (!((unit.params[11] > 0) || (unit.params[11] < -10))) continue;
                if (!(unit.params[11] >= -40)) continue;

                g.setColor(0xFF0000);

                int[] bounds = unit.computeBounds();
                // The centre of the bounds, minus the camera position, is shifted right by 10,
                // converting 1/1024 units into screen pixels.
                int baseX = (((bounds[0] + bounds[2]) / 2) - cameraX) >> 10;
                int baseY = (((bounds[1] + bounds[3]) / 2) - cameraY) >> 10;

                int cut = 0;
                String str = "";
                int lifeRemaining = 0;

                selectFont(1);
                fontImage.setFrame(0);
                if (unit.params[11] > 0) {
                    // Percent is params[2]*100/params[3], so params[3] must be nonzero. For
                    // example, 37 of 50 gives "74%"; any result of 1 or less, including 0, is
                    // shown as "1%".
                    int percent = (unit.params[2] * 100) / unit.params[3];
                    str += "" + ((1 >= percent) ? 1 : percent) + "%";
                    // In percent mode params[11] itself is the remaining life. In text mode it is
                    // -params[11]-10, so the range -11..-40 maps to 1..30.
                    lifeRemaining = unit.params[11];
                } else if (unit.params[11] < 0) {
                    // A negative params[12] means there is no text label, so the unit is skipped.
                    if (unit.params[12] < 0) {
                        continue;
                    }
                    str = getPageText(unit.params[12]);
                    lifeRemaining = -unit.params[11] - 10;
                }

                int rectW, textW, runW, padX, padY;
                // Layout: the leader line runs diagonally 22 px across and 15 px down from the
                // unit centre, then horizontally for the text width plus 7. rectW is the total
                // horizontal extent.
                textW = getTextWidth(str);
                runW = textW + 7;
                padX = 22;
                padY = 15;
                rectW = runW + padX;

                // A negative params[13] puts the label to the left of the unit; otherwise it goes
                // to the right.
                if (unit.params[13] < 0) {
                    // the label fades in by widening its clip
                    if (lifeRemaining <= 5) {
                        // When 5 or fewer life steps remain, the clip keeps only the rectW - cut
                        // pixels nearest the unit, 16 px tall. For example, with rectW 60: life 5
                        // gives cut 10, and life 1 gives cut 50.
                        cut = (rectW * (6 - lifeRemaining)) / 6;
                        g.setClip(baseX - rectW + cut, baseY, rectW - cut, 16);
                    }

                    g.drawLine(baseX, baseY, baseX - padX, baseY + padY);
                    g.drawLine(baseX - padX, baseY + padY, baseX - padX - runW, baseY + padY);

                    String shown = str;
                    int shownW = textW;
                    int maxW = textW - cut;
                    maxW = maxW > 0 ? maxW : 0;
                    // Drops leading characters until the text fits textW - cut, so the outer end of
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
                        drawString(g, encodeText(shown), baseX - padX - runW + textW, baseY + padY, 40);
                    }

                    // The clip is restored to the full screen after every label, so the next label
                    // or the fallback drawing is never cut.
                    g.setClip(0, 0, 240, 320);
                } else {
                    if (lifeRemaining <= 5) {
                        cut = (rectW * (6 - lifeRemaining)) / 6;
                        g.setClip(baseX, baseY, rectW - cut, 16);
                    }

                    g.drawLine(baseX, baseY, baseX + padX, baseY + padY);
                    g.drawLine(baseX + padX, baseY + padY, baseX + padX + runW, baseY + padY);

                    String shown = str;
                    int shownW = textW;
                    int maxW = textW - cut;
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
                        drawString(g, encodeText(shown), baseX + padX + runW - textW, baseY + padY, 36);
                    }
                    g.setClip(0, 0, 240, 320);
                }
            }
        }

        // Fallback: draw what was not drawn inside the loop
        if (fillBackground) {
            // The fallback is reached when no visible entity crossed the threshold, for example an
            // empty list or only low layers. The overlay then covers all entities and labels.
            fillTranslucentRect(g, 0, 0, 240, 320, (Game.overlayAlpha << 24) + Game.overlayColor);
        }
        // Same rule as inside the loop: underPlayerSprite is drawn here only when highAltitude is clear.
        if (!PlayerEntity.highAltitude && !drawnUnderPlayerSprite) {
            if (Sprite2.underPlayerSprite != null) {
                Sprite2.underPlayerSprite.renderByType(g);
            }
        }
        // Only the player body is drawn here; ground shots are painted only when the player is placed
        // inside the loop.
        if (!PlayerEntity.highAltitude && !drawnPlayer) {
            Sprite2.player.draw(g);
        }
        // Player bullets and then Unit bullets are drawn last on every path, above the overlay and
        // every sprite.
        Sprite2.player.paintBullets(g);
        Unit.paintBullets(g);
    }

    /**
     * Stage-clear tally: the title combines the stage label (169 + stage) with label 288,
     * followed by labelled counter rows in the window.
     */
    private static void drawStageClear(Graphics g) {

        g.setClip(0, 0, 240, 320);
        drawBackground(g);
        sprites[55].drawCell(g, 36, (240 - sprites[55].cellWidth[36]) / 2, 10, 0);
        selectFont(1);
        fontImage.setFrame(1);
        drawText(g, new StringBuffer().append(getPageText(169 + Game.stage)).append(" ").append(getPageText(288)).toString(), 120, 10 + (sprites[55].cellHeight[36] - fontHeight) / 2, Graphics.HCENTER);

        int leftX = (240 - sprites[55].cellWidth[36]) / 2 + 10;
        int leftY = 10 + sprites[55].cellHeight[36] + 10;
        int leftW = 240 - 2 * leftX + 20;
        drawWindowBorder(g, leftX - 10, leftY, leftW, 290 - sprites[55].cellHeight[36] - sprites[58].cellHeight[2]);

        selectFont(1);
        fontImage.setFrame(1);
        int labelX;
        labelX = leftX - 10 + 35;
        int valueX;
        // Values start where a seven-digit number would have to start to end 10 px inside the
        // border. Shorter numbers are left-aligned from that column.
        valueX = leftX - 10 + leftW - 10 - measureSequence(encodeText("0000000"));
        // Centres eight font rows vertically in the window. Row 4 is left blank to split the first
        // four counters from the last three.
        int yOffset = (290 - sprites[55].cellHeight[36] - sprites[58].cellHeight[2] - 8 * fontHeight) / 2;

        drawText(g, getPageText(267), labelX, 20 + sprites[55].cellHeight[36] + yOffset, 0);
        // The first row shows all air kills: stageAirKills plus stageMarkedAirKills.
        drawText(g, new StringBuffer().append("").append(stageAirKills + Game.stageMarkedAirKills).toString(), valueX, 20 + sprites[55].cellHeight[36] + yOffset, 0);

        drawText(g, getPageText(268), labelX, fontHeight + (20 + sprites[55].cellHeight[36]) + yOffset, 0);
        drawText(g, new StringBuffer().append("").append(stageVehicleKills).toString(), valueX, fontHeight + (20 + sprites[55].cellHeight[36]) + yOffset, 0);

        drawText(g, getPageText(269), labelX, 2 * fontHeight + (20 + sprites[55].cellHeight[36]) + yOffset, 0);
        drawText(g, new StringBuffer().append("").append(stageTurretKills).toString(), valueX, 2 * fontHeight + (20 + sprites[55].cellHeight[36]) + yOffset, 0);

        drawText(g, getPageText(270), labelX, 3 * fontHeight + (20 + sprites[55].cellHeight[36]) + yOffset, 0);
        drawText(g, new StringBuffer().append("").append(stageLargeTargetKills).toString(), valueX, 3 * fontHeight + (20 + sprites[55].cellHeight[36]) + yOffset, 0);

        drawText(g, getPageText(271), labelX, 5 * fontHeight + (20 + sprites[55].cellHeight[36]) + yOffset, 0);
        drawText(g, new StringBuffer().append("").append(stageMissileKills).toString(), valueX, 5 * fontHeight + (20 + sprites[55].cellHeight[36]) + yOffset, 0);

        drawText(g, getPageText(272), labelX, 6 * fontHeight + (20 + sprites[55].cellHeight[36]) + yOffset, 0);
        drawText(g, new StringBuffer().append("").append(stageBombKills).toString(), valueX, 6 * fontHeight + (20 + sprites[55].cellHeight[36]) + yOffset, 0);

        drawText(g, getPageText(273), labelX, 7 * fontHeight + (20 + sprites[55].cellHeight[36]) + yOffset, 0);
        drawText(g, new StringBuffer().append("").append(stageBeamKills).toString(), valueX, 7 * fontHeight + (20 + sprites[55].cellHeight[36]) + yOffset, 0);

        drawSoftKey(g, 2, 11);
    }

    /**
     * Mission results screen: a bonus header, the stage banner with one to three icons, two
     * wrapped description entries each paired with a sprites[64] icon, a centred row of the items
     * flagged in newUnlockFlags, and footer texts.
     */
    private static void drawMissionResults(Graphics g) {

        drawBackground(g);
        sprites[55].drawCell(g, 36, (240 - sprites[55].cellWidth[36]) / 2, 10, 0);
        int yTitle = 10 + (sprites[55].cellHeight[36] - fontHeight) / 2;

        selectFont(1);
        fontImage.setFrame(1);
        drawText(g, new StringBuffer().append(getPageText(169 + Game.stage)).append(" ").append(getPageText(259)).toString(), 120, yTitle, Graphics.HCENTER);

        int leftX = (240 - sprites[55].cellWidth[36]) / 2 + 10;
        int leftY = 10 + sprites[55].cellHeight[36] + 10;
        int leftW = 240 - 2 * leftX + 20;
        int leftH = 290 - sprites[55].cellHeight[36] - sprites[58].cellHeight[2];
        drawWindowBorder(g, leftX - 10, leftY, leftW, leftH);

        // Each stage owns two consecutive entries starting at 240 + 2*(stage-1); for example,
        // stage 3 uses 244 and 245. countPageLines gives the row count of each entry at its wrap
        // width.
        int primaryTextId = 240 + (stage - 1 << 1);

        // The wrap width leaves room for 1.5 times the width of the sprites[64] icon beside the
        // text: cell 0 if primaryObjectiveMet, otherwise cell 1.
        int primaryWrapWidth = 240 - 2 * (leftX - 10 + 8) - 3 * sprites[64].cellWidth[primaryObjectiveMet ? 0 : 1] / 2;
        int primaryLines = countPageLines(primaryTextId, primaryWrapWidth);
        int secondaryTextId = 241 + (stage - 1 << 1);

        int secondaryWrapWidth = 240 - 2 * (leftX - 10 + 8) - 3 * sprites[64].cellWidth[secondaryObjectiveMet ? 0 : 1] / 2;
        int secondaryLines = countPageLines(secondaryTextId, secondaryWrapWidth);
        boolean compact = false;

        // use a tighter layout when the content does not fit the window
        int totalRows = primaryLines + 7 + secondaryLines;
        // bodyFontHeight serves as the line height on this screen. If the rows, seven spacing rows
        // and the sprites[61] cell 16 height exceed the window, the offsets shrink (3 instead of
        // 4, 5 instead of 7, 1 instead of 2).
        if (totalRows * (bodyFontHeight) + sprites[61].cellHeight[16] > leftH) {
            compact = true;
        }

        fontImage.setFrame(1);
        drawText(g, new StringBuffer().append(getPageText(260)).append(" ").append(PlayerEntity.bonus).toString(), 120, leftY, Graphics.HCENTER);
        sprites[61].drawCell(g, 6 + stage - 1, (240 - sprites[61].cellWidth[6]) / 2, leftY + (compact ? 1 : 2) * fontHeight, 0);

        int bannerX = (240 - sprites[61].cellWidth[6]) / 2;
        int bannerH = sprites[61].cellHeight[6 + stage - 1];
        // Splits the banner width left over after three cell-15 icons into four equal gaps. For
        // example, a 100 px banner with 20 px icons gives a gap of 10, placing icons at 11, 41 and
        // 71 from the banner's left edge.
        int itemGap = (sprites[61].cellWidth[6 + stage - 1] - 3 * sprites[61].cellWidth[15]) / 4;
        int iconY = leftY + (compact ? 1 : 2) * fontHeight + (bannerH - sprites[61].cellHeight[15]) / 2;
        // One icon is always shown, plus one each for primaryObjectiveMet and
        // secondaryObjectiveMet.
        int activeIcons = 1 + (primaryObjectiveMet ? 1 : 0) + (secondaryObjectiveMet ? 1 : 0);
        for (int c = 0; c < activeIcons; c++) {
            sprites[61].drawCell(g, 15, bannerX + 1 + itemGap + (itemGap + sprites[61].cellWidth[15]) * c, iconY, 0);
        }

        int upperTextId = 240 + (stage - 1 << 1);
        int upperTextY = leftY + (compact ? 3 : 4) * bodyFontHeight;

        int upperWrapWidth = 240 - 2 * (leftX - 10 + 8) - 3 * sprites[64].cellWidth[primaryObjectiveMet ? 0 : 1] / 2;
        drawWrappedPage(g, upperTextId, leftX - 10 + 8, upperTextY, upperWrapWidth, primaryLines * bodyFontHeight, 0, 0);

        sprites[64].drawCell(g, primaryObjectiveMet ? 0 : 1, 240 - (leftX - 10) - 8 - sprites[64].cellWidth[primaryObjectiveMet ? 0 : 1], leftY + (compact ? 3 : 4) * bodyFontHeight, 0);

        int lowerTextId = 241 + (stage - 1 << 1);
        int lowerTextY = leftY + ((compact ? 3 : 4) + primaryLines) * bodyFontHeight;

        int lowerWrapWidth = 240 - 2 * (leftX - 10 + 8) - 3 * sprites[64].cellWidth[secondaryObjectiveMet ? 0 : 1] / 2;
        drawWrappedPage(g, lowerTextId, leftX - 10 + 8, lowerTextY, lowerWrapWidth, secondaryLines * bodyFontHeight, 0, 0);

        sprites[64].drawCell(g, secondaryObjectiveMet ? 0 : 1, 240 - (leftX - 10) - 8 - sprites[64].cellWidth[secondaryObjectiveMet ? 0 : 1], leftY + ((compact ? 3 : 4) + primaryLines) * bodyFontHeight, 0);

        int itemsWidth = 0;
        // The flags are refreshed before reading. A value of 1 at newUnlockFlags[i] shows
        // sprites[61] cell 16+i.
        markNewUnlocks();
        for (int i = 0; i < unlockSlotCount; i++) {
            if (newUnlockFlags[i] == 1) {
                // Widths are summed first so the row can be centred. Each item adds its width plus
                // 10; for example, two 20 px items give 60, so drawing starts at x=90.
                itemsWidth += 10 + sprites[61].cellWidth[i + 16];
            }
        }
        int itemOffset = (240 - itemsWidth) / 2;
        int itemRow = leftY + ((compact ? 5 : 7) + primaryLines + secondaryLines) * bodyFontHeight;
        for (int i = 0; i < unlockSlotCount; i++) {
            if (newUnlockFlags[i] != 1) {
                continue;
            }
            sprites[61].drawCell(g, i + 16, itemOffset, itemRow, 0);
            itemOffset += 10 + sprites[61].cellWidth[i + 16];
        }

        fontImage.setFrame(1);
        drawText(g, getPageText(289), 120, 320 - 4 * bodyFontHeight / 3, Graphics.HCENTER);

        int unlockTextId = 296;

        // Label 296 is drawn only when at least one item flag is set.
        if (itemsWidth > 0) {
            int unlockWrapWidth = 240 - 2 * (leftX - 10 + 8);
            drawWrappedPage(g, unlockTextId, leftX - 10 + 8, leftY + ((compact ? 3 : 5) + primaryLines + secondaryLines) * bodyFontHeight, unlockWrapWidth, 1 * bodyFontHeight, 0, 1);
        }
        drawSoftKey(g, 0, 18);
    }

    /**
     * Rank screen: a wrapped description (label 291), then a header with a key icon, label 292,
     * and a slot label with its icon. The header, key icon, slot label and slot icon are chosen
     * from totalMedals / 5, with the total capped at 25.
     */
    private static void drawRankScreen(Graphics g) {

        g.setClip(0, 0, 240, 320);
        drawBackground(g);
        sprites[55].drawCell(g, 36, (240 - sprites[55].cellWidth[36]) / 2, 10, 0);
        selectFont(2);
        drawText(g, getPageText(290), 120, 10 + (sprites[55].cellHeight[36] - fontHeight) / 2, Graphics.HCENTER);
        int boxX = (240 - sprites[55].cellWidth[36]) / 2 + 10;
        int boxY = 20 + sprites[55].cellHeight[36];
        int boxW = 240 - 2 * boxX + 20;
        int boxH = 290 - sprites[55].cellHeight[36] - sprites[58].cellHeight[2];
        drawWindowBorder(g, boxX - 10, boxY, boxW, boxH);

        int aboutId = 291;
        selectFont(1);
        fontImage.setFrame(0);
        int textX = boxX + 10;
        int textW = 240 - 2 * textX;
        int rows = countPageLines(aboutId, textW);
        // the rank is capped at 25 and grouped in steps of 5
        int rankIdx = totalMedals <= 25 ? totalMedals : 25;
        int keyId = 0 + rankIdx / 5;
        int headerId = 193 + (totalMedals <= 25 ? totalMedals : 25) / 5;
        int slotId = (totalMedals <= 25 ? totalMedals : 25) / 5 + 1;

        int rowH = fontHeight;
        int baseY = boxY + fontHeight;
        int keyRowY = baseY + (rows + 2) * rowH;
        int keyH = sprites[61].cellHeight[keyId];
        int captionH = 2 * fontHeight;
        int slotH = sprites[53].getOffsetY(slotId) + sprites[53].cellHeight[slotId];
        int neededH = keyRowY + keyH + captionH + slotH;
        boolean compact = false;
        // When the estimated height exceeds the window, compact is set, which removes the one-row
        // spacing at the top and between the blocks.
        if (neededH - boxY > boxH) {
            compact = true;
        }

        drawWrappedPage(g, aboutId, boxX + 10, boxY + (compact ? 0 : fontHeight), textW, rows * fontHeight, 0, 1);

        int headerW = measureSequence(getPage(headerId));
        int gapW = measureSequence(encodeText("     "));
        int keyW = sprites[61].cellWidth[keyId];
        // Centres the header text, a space gap and the key icon as one group across the screen
        // width.
        int headerX = (240 - headerW - gapW - keyW) / 2;
        int headerY = boxY + (compact ? 0 : fontHeight) + (rows + (compact ? 0 : 1)) * fontHeight + (sprites[61].cellHeight[keyId] - fontHeight) / 2;

        fontImage.setFrame(1);
        drawText(g, getPageText(headerId), headerX, headerY, 0);
        sprites[61].drawCell(g, keyId, headerX + measureSequence(getPage(headerId)) + measureSequence(encodeText("     ")), boxY + (compact ? 0 : fontHeight) + (rows + (compact ? 0 : 1)) * fontHeight, 0);

        fontImage.setFrame(0);
        int captionY = boxY + (compact ? 0 : fontHeight) + (rows + 1 + (compact ? 0 : 1)) * fontHeight + sprites[61].cellHeight[keyId];
        drawText(g, getPageText(292), 120, captionY, Graphics.HCENTER);

        fontImage.setFrame(1);
        int slotTextId = 101 + (totalMedals <= 25 ? totalMedals : 25) / 5;
        int slotTextW = measureSequence(getPage(slotTextId));
        int spaceW = measureSequence(encodeText(" "));
        int slotIconW = sprites[53].cellWidth[slotId];
        // Centres the slot label, one space and the slot icon. The icon is shifted by its
        // sprites[53] offsets.
        int slotStartX = (240 - slotIconW - slotTextW - spaceW) / 2;
        int slotTextY = captionY + (compact ? 0 : fontHeight) + fontHeight + (sprites[53].cellHeight[slotId] - fontHeight) / 2;
        drawText(g, getPageText(slotTextId), slotStartX, slotTextY, 0);
        sprites[53].drawCell(g, slotId, slotStartX + slotTextW + spaceW + sprites[53].getOffsetX(slotId), captionY + (compact ? 0 : fontHeight) + fontHeight + sprites[53].getOffsetY(slotId), 0);

        drawSoftKey(g, 0, 18);
    }

    /**
     * Description screen: a picture (sprites[52] cell 0) with a two-row caption (label 221) beside
     * it, an icon centred under the caption, and a scrollable description (label 295) filling the
     * rest of the window.
     */
    private static void drawEndingScreen(Graphics g) {

        g.setClip(0, 0, 240, 320);
        drawBackground(g);
        sprites[55].drawCell(g, 36, (240 - sprites[55].cellWidth[36]) / 2, 10, 0);
        selectFont(2);
        drawText(g, getPageText(294), 120, 10 + (sprites[55].cellHeight[36] - fontHeight) / 2, Graphics.HCENTER);
        int boxX = (240 - sprites[55].cellWidth[36]) / 2 + 10;
        int boxY = 20 + sprites[55].cellHeight[36];
        int boxW = 240 - 2 * boxX + 20;
        int boxH = 290 - sprites[55].cellHeight[36] - sprites[58].cellHeight[2];
        drawWindowBorder(g, boxX - 10, boxY, boxW, boxH);
        sprites[52].drawCell(g, 0, (240 - sprites[55].cellWidth[36]) / 2 + 10, 20 + sprites[55].cellHeight[36] + 10, 0);
        selectFont(1);
        fontImage.setFrame(1);
        drawWrappedPage(g, 221, (240 - sprites[55].cellWidth[36]) / 2 + 10 + sprites[52].cellWidth[0], 20 + sprites[55].cellHeight[36] + 10 + fontHeight, 240 - boxX - sprites[52].cellWidth[0], 2 * fontHeight, 0, 1);
        sprites[61].drawCell(g, 29, (240 - sprites[55].cellWidth[36]) / 2 + 10 + 10 + sprites[52].cellWidth[0] + (240 - 2 * ((240 - sprites[55].cellWidth[36]) / 2 + 10) - sprites[52].cellWidth[0] - sprites[61].cellWidth[29]) / 2, 20 + sprites[55].cellHeight[36] + 10 + 3 * fontHeight, 0);
        selectFont(1);
        fontImage.setFrame(0);

        int aboutDescId = 295;
        int descPadding = 10;
        int descX = boxX + descPadding;
        int descY = 20 + sprites[55].cellHeight[36] + 10 + sprites[52].cellHeight[0];
        int descW = 240 - 2 * descX;
        int descH = boxY + boxH - descY;

        int descLines = countPageLines(aboutDescId, descW);

        // scrollPos is passed through as the scroll argument and is not clamped here.
        drawWrappedPage(g, aboutDescId, descX, descY, descW, descH, scrollPos, 1);

        // scroll arrows when the text does not fit
        int visibleLines;
        // Arrows appear only when the description has more rows than fit in descH. The up arrow
        // needs scrollPos > 0, and the down arrow needs rows below the view. For example, 12 rows
        // with 8 visible and scrollPos 4 shows only the up arrow.
        if ((visibleLines = descH / fontHeight) < descLines) {
            if (scrollPos > 0) {
                sprites[55].drawCell(g, 0, boxX - 10 + boxW - 4, boxY + 3, 0);
            }
            if (scrollPos + visibleLines < descLines) {
                sprites[55].drawCell(g, 1, boxX - 10 + boxW - 4, boxY + boxH - 3, 0);
            }
        }

        drawSoftKey(g, 0, 18);
    }

/*
 * Draws the in-game overlays on a Canvas and runs a short noise effect, all through static state
 * shared with the entity classes. drawModeHud picks the HUD by gameMode; in mode 1 it draws a bonus
 * counter, a radar of nearby enemy units and the player, a countdown and a charge bar.
 * drawEnemyMarkers puts animated edge markers for type-50 entities that are away from the camera.
 * updateStaticNoise counts down PlayerEntity.staticNoiseTimer and seeds or ages the staticLines records
 * that paintStatic then draws, so it must run before paintStatic each tick.
 */

	static boolean showIndicator;				  

	private static void drawModeHud(Graphics graphics)
	{
		// The HUD is skipped while PlayerEntity.isAi is set, except on screen 56.
		if ( (!PlayerEntity.isAi) || (screenId == 56) )
	{
	    switch (gameMode)
	    {
	    case 0:
	    case 3:
	    case 4:
	    case 5:
	    case 6:
			drawHud(graphics);
	        break;
	
	    default:
	        break;
	
	    case 1:
	        selectFont(0);
	        fontImage.setFrame(2);
	        drawText(graphics, (new StringBuffer()).append("").append(PlayerEntity.bonus).append("/").append(5000).toString(), 120, -3, 1);
	        // Places the radar frame above the bottom edge of the 320-pixel screen, leaving room
	        // for the cell from sprites[58].
	        int radarY = 320 - (sprites[51].cellHeight[15] - 6) - 3 - sprites[58].cellHeight[19];
	        // The radar is square, with side radarSize equal to the smaller inner size of cell 15.
	        int radarSize = sprites[51].cellWidth[15] - 6 <= sprites[51].cellHeight[15] - 6 ? sprites[51].cellWidth[15] - 6 : sprites[51].cellHeight[15] - 6;
	        graphics.setClip(3, radarY - 3, radarSize + 6, radarSize + 6);
	        graphics.drawImage(radarImage, 6, radarY - 3, 20);
	        sprites[51].drawCell(graphics, 16, 3, radarY - 3, 0);
	        // radar markers for enemy units near the player
	        for (int j = 0; j < enemyUnits.length; j++)
	        {
	            if ((enemyUnits[j] != null) && (enemyUnits[j].params[2] > 0)
	                    && enemyUnits[j].posX > player.posX - 983040 && enemyUnits[j].posX < player.posX + 983040)
	            {
	                // Because + binds tighter than <<, the margin is (320 + half cell height) <<
	                // 10. A position equal to the margin maps to x 6, and one at boundsRight minus
	                // the margin maps to radarSize + 6.
	                int markerX = ((enemyUnits[j].posX - (320 + sprites[44].cellHeight[6] / 2 << 10)) * radarSize) / (boundsRight - 2 * (320 + sprites[44].cellHeight[6] / 2 << 10)) + 3 + 3;
	                int markerY = ((enemyUnits[j].posY - (320 + sprites[44].cellHeight[6] / 2 << 10)) * radarSize) / (boundsBottom - 2 * (320 + sprites[44].cellHeight[6] / 2 << 10));
	                graphics.setColor(0xff0000);
	                switch (enemyUnits[j].params[1])
	                {
	                case 8:
	                case 19:
	                    for (int step = 0; step <= 1; step++)
	                        graphics.drawLine((markerX + -1 + step) - 1, (radarY + markerY) - step, (markerX + 1) - step, (radarY + markerY) - step);
	
	                    break;
	
	                // Draws a diamond of radius 2: row offset step spans 4 - 2|step| pixels, so the
	                // rows are 1, 3, 5, 3 and 1 pixels wide.
	                case 9: 
	                case 13:
	                case 25:
	                case 28:
	                case 29:
	                    for (int step = -2; step <= 2; step++)
	                        graphics.drawLine(markerX + -2 + (step <= 0 ? -step : step), (radarY + markerY) - step, (markerX + 2) - (step <= 0 ? -step : step), (radarY + markerY) - step);
	
	                    break;
	
	                default:
	                    graphics.fillRect(markerX - 1, (radarY + markerY) - 1, 2, 2);
	                    break;
	                }
	            }
	        }
	
	        graphics.setColor(0xffffff);
	        int playerX = ((player.posX - (320 + sprites[44].cellHeight[6] / 2 << 10)) * radarSize) / (boundsRight - 2 * (320 + sprites[44].cellHeight[6] / 2 << 10)) + 3 + 3;
	        int playerY = ((player.posY - (320 + sprites[44].cellHeight[6] / 2 << 10)) * radarSize) / (boundsBottom - 2 * (320 + sprites[44].cellHeight[6] / 2 << 10));
	        graphics.setColor(0xffffff);
	        // Four edges of a 5x5 box with the corners left open mark the player.
	        graphics.drawLine(playerX - 2, radarY + playerY + 2 - 1, playerX - 2, (radarY + playerY) - 2 + 1);
	        graphics.drawLine(playerX + 2, radarY + playerY + 2 - 1, playerX + 2, (radarY + playerY) - 2 + 1);
	        graphics.drawLine((playerX - 2) + 1, radarY + playerY - 2, (playerX + 2) - 1, radarY + playerY - 2);
	        graphics.drawLine((playerX - 2) + 1, radarY + playerY + 2, (playerX + 2) - 1, radarY + playerY + 2);
	        // Restores the full 240x320 clip after the radar clip.
	        graphics.setClip(0, 0, 240, 320);
	        // The remaining time is shown in units of 15 ticks and never goes below zero; with 300
	        // ticks left it shows 20.
	        if (timeLimit - tickCount < 0)
	            drawText(graphics, " 0", 0, -3, 4);
	        else
	            drawText(graphics, (new StringBuffer()).append(" ").append((timeLimit - tickCount) / 15).toString(), 0, -3, 4);
	
	        short w = sprites[51].cellWidth[17];
	        short h = sprites[51].cellHeight[17];
	        int x = 240 - w - 3;
	        int y = radarY - 3 + sprites[51].cellHeight[16] - h;
	        sprites[51].drawCell(graphics, 17, x, y, 0);
	        graphics.setColor(0x1DFFF1);
	        graphics.fillRect(x + 3, y + 3, w - 6, h - 6);
	        graphics.setColor(0x1B1B1B);
	        // Dark cover over the bar shrinks as beamEnergy rises toward 50. If h is 46, charge
	        // 25 leaves a 20-pixel cover over the 40-pixel bar.
	        graphics.fillRect(x + 3, y + 3, w - 6, (h - 6) - (PlayerEntity.beamEnergy * (h - 6)) / 50);
	        if (showIndicator)
	            drawSoftKey(graphics, 0, 18);
	        break;
	    }
	}
	    if (0x5a == screenId)		  
	        drawSoftKey(graphics, 2, 12);
}

	private static void drawEnemyMarkers(Graphics graphics)
	{
		for (int j = 0; j < entityCount; j++)
		    if ((entities[j] != null) && (entities[j].type == 50) && (!entities[j].isNearCamera()))
		    {
				// Entities with params[0] 13 and params[1] 15 or 23 are marked along the bottom
				// edge at their own screen x, using layer 3.
				if (0x0f == entities[j].params[1] && 0x0d == entities[j].params[0] || 
					0x17 == entities[j].params[1] && 0x0d == entities[j].params[0])
		        {
		            int screenX = entities[j].posX - cameraX >> 10;
		            int frame = tickCount % sprites[39].layerSizes[3];
		            sprites[39].drawFrame(graphics, 3, frame, screenX, 320, 0);
		        } 
		else
		        if (entities[j].isInScreenBand() && (entities[j].params[2] > 0))
		        {
		            int bounds[] = entities[j].computeBounds();
		            // The marker row is the vertical midpoint of the bounds returned by
		            // computeBounds, converted to screen pixels.
		            int markerY = (bounds[3] + bounds[1]) / 2 - cameraY >> 10;
		            int markerX = 0;
		            int layer = 1;
		            // 0x1e000 is 120 << 10, half the 240-pixel width. Entities right of the view
		            // centre are marked at x 240 with layer 2, the others at x 0 with layer 1.
		            if (entities[j].posX > cameraX + 0x1e000)
		            {
		                markerX = 240;
		                layer = 2;
		            }
		            // The animation frame cycles with tickCount through the layer's entry count.
		            int frame = tickCount % sprites[39].layerSizes[layer];
		            sprites[39].drawFrame(graphics, layer, frame, markerX, markerY, 0);
		        }
		    }
	    
	}

	// draws random-coloured noise lines while the attack timer runs
	private static void paintStatic(Graphics graphics)
	{
		if (PlayerEntity.staticNoiseTimer == 0)	      
		    return;
		for (int i = 0; i < 30; i++)
		{
		    if (0 == staticLines[i][0])	  
		        continue;
		    int y = staticLines[i][1];
			// Rows outside the 320-pixel height are dropped.
			if (y < 0 || y >= 320)
		        continue;
		    int startX = staticLines[i][2];
		    int runLength = staticLines[i][3];
		    for (int i1 = 0; i1 <= 0; i1++)
		    {
		        // The main run is clamped to x in [0, 239).
		        for (int x = startX <= 0 ? 0 : startX; x < (239 <= startX + runLength ? 239 : startX + runLength); x++)
		        {
		            // Green is drawn from 132..255 and red and blue are 11748 / green, which gives
		            // 46..89. For example, green 132 gives 89.
		            int green = 0x84 + (random.nextInt() & 0x7fffffff) % 124;
		            int redBlue = 0x2de4 / green;
		            if (0x7f < green && 0x7f < redBlue)		   
		                continue;
		            graphics.setColor(redBlue << 16 | green << 8 | redBlue);
		            graphics.fillRect(x, y, 1, 1);
		        }
		
		        for (int d = 1; d <= staticLines[i][4]; d++)
		        {
		            // Dash d covers 3 pixels, starting 3 * (2 * d - 1) past the main run's end,
		            // so dashes and gaps alternate every 3 pixels.
		            for (int x = 0 >= startX + runLength + ((d << 1) - 1) * 3 ? 0 : startX + runLength + ((d << 1) - 1) * 3; x < (239 <= startX + runLength + (d << 1) * 3 ? 239 : startX + runLength + (d << 1) * 3); x++)
		            {
		                int green = 0x84 + (random.nextInt() & 0x7fffffff) % 124;
		                int redBlue = 0x2de4 / green;
		                if (0x7f < green && 0x7f < redBlue)		   
		                    continue;
		                graphics.setColor(redBlue << 16 | green << 8 | redBlue);
		                graphics.fillRect(x, y, 1, 1);
		            }
		
		        }
		
		        y++;
		    }
		}
    
	}

	private static void updateStaticNoise()
	{
		if (PlayerEntity.staticNoiseTimer == 0)	     
		    return;
		// Every call consumes one tick of the effect, so the effect lasts as many updates as
		// staticNoiseTimer held.
		PlayerEntity.staticNoiseTimer--;
		for (int i = 0; i < 30; i++)
		{
		    // Only slots 0..5 spawn new primaries; slots 6..29 are filled as their secondaries.
		    if (staticLines[i][0] == 0 && i < 6)
		    {
		        // No new lines start during the last five ticks, so the effect fades out.
		        if (5 >= PlayerEntity.staticNoiseTimer)	     
		            continue;
		        // Lines start from the left edge (0) or the right edge (240), each half the time.
		        int startX = (0 + (random.nextInt() & 0x7fffffff) % 2) * 240;
		        int maxLength = 90;
		        int maxSecondaries = 4;
		        if (PlayerEntity.staticNoiseTimer < 10)
		        {
		            // In the last ticks the maximum length shrinks by 6 per tick, down to a floor
		            // of 10. With 7 ticks left it is 90 - 18 = 72.
		            maxLength = 10 >= 90 - 6 * (10 - PlayerEntity.staticNoiseTimer) ? 10 : 90 - 6 * (10 - PlayerEntity.staticNoiseTimer);
		            maxSecondaries = 2;
		        }
		        staticLines[i][1] = 0 + (random.nextInt() & 0x7fffffff) % 321;
		        staticLines[i][6] = 0 + (random.nextInt() & 0x7fffffff) % (maxSecondaries + 1);
		        staticLines[i][2] = startX;
		        staticLines[i][3] = 10 + (random.nextInt() & 0x7fffffff) % ((maxLength - 10) + 1);
		        if (staticLines[i][2] > 0)
		            staticLines[i][2] -= staticLines[i][3];
		        staticLines[i][0] = 2 + (random.nextInt() & 0x7fffffff) % 4;
		        for (int j1 = 0; j1 < staticLines[i][6]; j1++)
		        {
		        	// secondary lines follow the six primary ones
		        	int nodeIdx = 6 + (i << 2) + j1;
		            // Secondaries stay within 15 rows of their primary. With up to 4 per primary,
		            // index 6 + 4i + j1 reaches at most 6 + 20 + 3 = 29.
		            staticLines[nodeIdx][1] = staticLines[i][1] + (0 + (random.nextInt() & 0x7fffffff) % 31) - 15;
		            staticLines[nodeIdx][2] = startX;
		            staticLines[nodeIdx][3] = 10 + (random.nextInt() & 0x7fffffff) % ((maxLength - 10) + 1);
		            if (staticLines[nodeIdx][2] > 0)
		                staticLines[nodeIdx][2] -= staticLines[nodeIdx][3];
		            staticLines[nodeIdx][0] = 2 + (random.nextInt() & 0x7fffffff) % 4;
		        }
		
		    } else if (staticLines[i][0] > 0)
		        staticLines[i][0]--;
		}
    
	}

/*
 * Draws the in-game overlay on a fixed 240×320 canvas, runs a paged text-screen transition, and
 * keeps a small pool of floating texts. drawHud draws the off-screen enemy markers and then
 * layers gauges, a radar, a level progress bar, flashing text and an optional dialog decoration
 * on top. It reads world positions in fixed point, where a right shift by 10 gives whole units.
 * beginScreen sets up the text box and page count, and updateTransition then advances it once
 * per tick through opening, waiting and closing phases. addPopup, overlapsPopup and removePopup
 * share popupData and popupTexts, which store up to 16 slots of 9 shorts each, packed from slot 0.
 */

  /**
   * screenTextId, screenParam and screenFlags keep beginScreen's arguments, so updateTransition
   * can restart an identical screen after a bonus reload.
   */
  private static int screenTextId;

  private static int screenParam;

  private static int screenFlags;

  static boolean forceRepaint;

  static int coinCount2;

  static int dockingProgress;

  static int dockingGoal;

  static int blinkCounter;

  static int flashTextId;

  static boolean dialogShown;

  /**
   * Draws the off-screen enemy markers first, so every HUD element drawn after them lands on top.
   * Gauges are filled by drawing the empty cell and then redrawing the full cell through a clip
   * that is fill pixels tall and anchored at the bottom. Because of this, the clip must be reset to
   * 0,0,240,320 before each unclipped element.
   */
  private static void drawHud(Graphics graphics)
  {
    drawEnemyMarkers(graphics);
    selectFont(0);

    setFontFrame(2);
    // In mode 4 an exit countdown is shown. At 105 a fixed text appears; otherwise the count
    // blinks, visible when blinkCounter % 10 is 6 to 9, and is shown as exitCountdown / 15 clamped
    // to 0..6. For example, 90 shows 6 and 44 shows 2.
    if (4 == gameMode)
    {
      if (105 == PlayerEntity.exitCountdown) {
        drawWrappedPage(graphics, 157, 0, -3, 240, 320, 0, 1);
      }
      else if (blinkCounter % 10 > 5) {
        int seconds = PlayerEntity.exitCountdown / 15 <= 6 ? PlayerEntity.exitCountdown / 15 : 6;
        drawWrappedSequence(graphics, encodeText(new StringBuffer().append(getPageText(158)).append(" ").append(seconds <= 0 ? 0 : seconds).toString()), 0, -3, 240, 320, 1);
      }
    }
    else if (3 == gameMode)
    {
      // Shown only while escapeTimer is below 30, so the number is always 0 or 1. It is placed in
      // the gap between the left and right corner gauges.
      if (PlayerEntity.escapeTimer < 30)
        drawWrappedSequence(graphics, encodeText(new StringBuffer().append(getPageText(293)).append(" ").append(0 >= PlayerEntity.escapeTimer / 15 ? 0 : PlayerEntity.escapeTimer / 15).toString()), sprites[51].getCellWidth(1) + 3, 0, 240 - sprites[51].getCellWidth(1) - sprites[51].getCellWidth(4) - 6 - getTextWidth("0"), 320, 1);
    }
    else if (hudMessageMode) {
      if (messageId != 145)
        drawWrappedPage(graphics, messageId, sprites[51].getCellWidth(1) + 3, 0, 240 - sprites[51].getCellWidth(1) - sprites[51].getCellWidth(4) - 6, 320, 0, 1);
    }
    else
    {
      drawText(graphics, new StringBuffer().append("").append(PlayerEntity.bonus).toString(), 120, -3, 1);
    }
    // The special gauge is full when specialCooldown is 0. For example, a cooldown of 225 out of
    // 450 fills half of cell 2's height.
    if ((PlayerEntity.highAltitude) && (gameMode != 3) && (gameMode != 6) && (gameMode != 4) && (!dockingPhase))
    {
      sprites[51].drawCell(graphics, 2, 3, 3, 0);
      int fill = sprites[51].getCellHeight(2) * (450 - PlayerEntity.specialCooldown) / 450;
      graphics.setClip(3, 3 + sprites[51].getCellHeight(2) - fill, sprites[51].getCellWidth(2), fill);
      sprites[51].drawCell(graphics, 1, 3, 3, 0);
    }
    if ((gameMode != 3) && (gameMode != 4))
    {
      graphics.setClip(0, 0, 240, 320);
      sprites[51].drawCell(graphics, 5, 240 - sprites[51].getCellWidth(4) - 3, 3, 0);
      // fill is 0 when launchTimer is 70 and the full cell height when it is 0.
      int fill = sprites[51].getCellHeight(5) * (70 - PlayerEntity.launchTimer) / 70;
      graphics.setClip(240 - sprites[51].getCellWidth(5) - 3, 3 + sprites[51].getCellHeight(5) - fill, sprites[51].getCellWidth(5), fill);
      sprites[51].drawCell(graphics, 4, 240 - sprites[51].getCellWidth(4) - 3, 3, 0);
    }

    // radar
    int radarY = 320 - (sprites[51].getCellHeight(15) - 6) - 3 - sprites[58].getCellHeight(19);
    graphics.setClip(3, radarY - 3, sprites[51].getCellWidth(15) - 6 + 6, sprites[51].getCellHeight(15) - 6 + 6);
    graphics.drawImage(radarImage, 6, radarY, 20);
    sprites[51].drawCell(graphics, 15, 3, radarY - 3, 0);
    graphics.setClip(6, radarY, sprites[51].getCellWidth(15) - 6, sprites[51].getCellHeight(15) - 6);
    // The radar shows world Y from one view height above cameraY down to 1.5 view heights below
    // it. Only entities with a positive params[2] that are at least 64 units from either side wall
    // are plotted.
    int radarTop = cameraY - viewHeight;
    for (int k = 0; k < enemyUnits.length; k++) {
      if ((enemyUnits[k] != null) && (enemyUnits[k].params[2] > 0) && (enemyUnits[k].posY > radarTop) && (enemyUnits[k].posY < cameraY + viewHeight * 3 / 2) && (enemyUnits[k].posX > 65536) && (enemyUnits[k].posX < boundsRight - 65536))
      {
        // The world X range 64 .. (boundsRight>>10) - 64 is scaled onto the inner radar width,
        // plus a 6 px border. For example, with a 60 px inner width and boundsRight>>10 = 368, an
        // x of 184 units maps to 120*60/240 + 6 = 36. Y maps a fixed span of 800 units, starting
        // 24 units above radarTop, onto the inner height.
        int markerX = ((enemyUnits[k].posX >> 10) - 64) * (sprites[51].getCellWidth(15) - 6) / ((boundsRight >> 10) - 128) + 3 + 3;
        int markerY = ((enemyUnits[k].posY >> 10) + 24 - (radarTop >> 10)) * (sprites[51].getCellHeight(15) - 6) / 800;
        // Entities of types 9, 10 and 11 are plotted in blue (255); all others are plotted in red.
        if ((enemyUnits[k].params[0] == 9) || (enemyUnits[k].params[0] == 10) || (enemyUnits[k].params[0] == 11)) {
          graphics.setColor(255);
        }
        else {
          graphics.setColor(16711680);
        }
        // params[1] selects the marker shape: a two-row chevron, a five-row diamond, or by default
        // a 2×2 dot.
        switch (enemyUnits[k].params[1]) {
        case 8:
        case 19:
          for (int step = 0; step <= 1; step++) {
            graphics.drawLine(markerX - 1 + step - 1, radarY + markerY - step, markerX + 1 - step, radarY + markerY - step);
          }
          break;
        case 9:
        case 13:
        case 25:
        case 28:
        case 29:
          for (int step = -2; step <= 2; step++) {
            int inset = step > 0 ? step : -step;
            graphics.drawLine(markerX - 2 + inset, radarY + markerY - step, markerX + 2 - inset, radarY + markerY - step);
          }
          break;
        default:
          graphics.fillRect(markerX - 1, radarY + markerY - 1, 2, 2);
          break;
        }
      }
    }

    // The player uses the same mapping and is drawn as a white three-row triangle that narrows
    // upward.
    int playerX = ((player.posX >> 10) - 64) * (sprites[51].getCellWidth(15) - 6) / ((boundsRight >> 10) - 128) + 3 + 3;
    int playerY = ((player.posY >> 10) + 24 - (radarTop >> 10)) * (sprites[51].getCellHeight(15) - 6) / 800;
    graphics.setColor(16777215);
    for (int step = 0; step <= 2; step++) {
      graphics.drawLine(playerX - 2 + step, radarY + playerY - step, playerX + 2 - step, radarY + playerY - step);
    }
    // The two flankers are drawn as 2×2 dots in the current white color. They are skipped
    // when their params[0] is 11 or 8.
    if ((Sprite2.leftFlanker != null) && (11 != Sprite2.leftFlanker.params[0]) && (8 != Sprite2.leftFlanker.params[0])) {
      graphics.fillRect(((Sprite2.leftFlanker.posX >> 10) - 64) * (sprites[51].getCellWidth(15) - 6) / ((boundsRight >> 10) - 128) + 3 + 3 - 1, radarY + ((Sprite2.leftFlanker.posY >> 10) + 24 - (radarTop >> 10)) * (sprites[51].getCellHeight(15) - 6) / 800 - 1, 2, 2);
    }

    if ((Sprite2.rightFlanker != null) && (11 != Sprite2.rightFlanker.params[0]) && (8 != Sprite2.rightFlanker.params[0])) {
      graphics.fillRect(((Sprite2.rightFlanker.posX >> 10) - 64) * (sprites[51].getCellWidth(15) - 6) / ((boundsRight >> 10) - 128) + 3 + 3 - 1, radarY + ((Sprite2.rightFlanker.posY >> 10) + 24 - (radarTop >> 10)) * (sprites[51].getCellHeight(15) - 6) / 800 - 1, 2, 2);
    }

    if (PlayerEntity.specialObject != null)
    {
      int targetX;
      int targetY;
      // A target of type 117 is pinned horizontally at 48 units right of centre. Its Y is clamped
      // to no lower than cameraY and raised by the height of sprites[16] cell 0 before the usual
      // radar scaling is applied.
      if (117 == PlayerEntity.specialObject.type) {
        targetX = ((boundsRight / 2 + 49152 >> 10) - 64) * (sprites[51].getCellWidth(15) - 6) / ((boundsRight >> 10) - 128) + 3 + 3;
        targetY = ((PlayerEntity.specialObject.posY <= cameraY ? PlayerEntity.specialObject.posY : cameraY) >> 10) - sprites[16].getCellHeight(0);
        targetY = (targetY + 24 - (radarTop >> 10)) * (sprites[51].getCellHeight(15) - 6) / 800;
      }
      else {
        targetX = ((PlayerEntity.specialObject.posX >> 10) - 64) * (sprites[51].getCellWidth(15) - 6) / ((boundsRight >> 10) - 128) + 3 + 3;
        targetY = ((PlayerEntity.specialObject.posY >> 10) + 24 - (radarTop >> 10)) * (sprites[51].getCellHeight(15) - 6) / 800;
      }
      graphics.setColor(16776960);
      for (int step = 0; step <= 2; step++) {
        graphics.drawLine(targetX - 2 + step, radarY + targetY - step, targetX + 2 - step, radarY + targetY - step);
      }
    }
    graphics.setClip(0, 0, 240, 320);
    int healthFrame;
    // Health picks one of five icon cells: 7 when at the maximum, then bands above 59%, 39% and
    // 19%. For example, 50 out of 100 gives cell 9. maxHealth must be nonzero.
    if (PlayerEntity.health == PlayerEntity.maxHealth)
      healthFrame = 7;
    else if (PlayerEntity.health * 100 / PlayerEntity.maxHealth > 59)
      healthFrame = 8;
    else if (PlayerEntity.health * 100 / PlayerEntity.maxHealth > 39)
      healthFrame = 9;
    else if (PlayerEntity.health * 100 / PlayerEntity.maxHealth > 19)
      healthFrame = 10;
    else
      healthFrame = 11;
    int healthX = 240 - sprites[51].getCellWidth(healthFrame) - sprites[51].getCellWidth(12) - 6;
    int healthY = 320 - sprites[58].getCellHeight(19) - sprites[51].getCellHeight(healthFrame) - 3;
    sprites[51].drawCell(graphics, healthFrame, healthX, healthY, 0);
    // The partner bar is painted white, and then a dark block covers it from the top. The block
    // shrinks as dockingProgress grows toward 11*dockingGoal/10; with dockingGoal 10, a count of 0 covers it
    // fully and 11 leaves it all white. dockingGoal must be at least 1 so that divisor is nonzero.
    if ((dockingPhase) && (Sprite2.partnerSprite.params[2] == 1)) {
      int barWidth = sprites[51].getCellWidth(17);
      int barHeight = sprites[51].getCellHeight(17);
      int barX = 240 - barWidth - 3;
      int barY = healthY - barWidth - barHeight;

      sprites[51].drawCell(graphics, 17, barX, barY, 0);
      graphics.setColor(16777215);
      graphics.fillRect(barX + 3, barY + 3, barWidth - 6, barHeight - 6);

      graphics.setColor(1776411);
      graphics.fillRect(barX + 3, barY + 3, barWidth - 6, (barHeight - 6) * (11 * dockingGoal / 10 - (dockingProgress <= 0 ? 0 : dockingProgress)) / (11 * dockingGoal / 10));
    }

    // Two cooldown gauges sit on either side of the health icon. With highAltitude they use
    // cooldowns 0 and 1 over 60 and cell 13; otherwise they use cooldowns 2 and 3 over 70 and cell
    // 14.
    if ((4 != gameMode) && (6 != gameMode) && (3 != gameMode))
    {
      sprites[51].drawCell(graphics, 12, healthX - sprites[51].getCellWidth(12) - 3, healthY, 0);
      int leftX = healthX - sprites[51].getCellWidth(12) - 3;
      int leftHeight = sprites[51].getCellHeight(12);
      int leftFill;
      int leftFrame;
      if (PlayerEntity.highAltitude)
      {
        leftFill = leftHeight * (60 - PlayerEntity.cooldowns[0]) / 60;
        leftFrame = 13;
      }
      else {
        leftFill = leftHeight * (70 - PlayerEntity.cooldowns[2]) / 70;
        leftFrame = 14;
      }
      graphics.setClip(leftX, healthY + sprites[51].getCellHeight(12) - leftFill, sprites[51].getCellWidth(12), leftFill);
      sprites[51].drawCell(graphics, leftFrame, healthX - sprites[51].getCellWidth(13) - 3, healthY, 0);
      graphics.setClip(0, 0, 240, 320);
      int rightX = healthX + sprites[51].getCellWidth(healthFrame) + 3;
      sprites[51].drawCell(graphics, 12, rightX, healthY, 0);
      int rightHeight = sprites[51].getCellHeight(12);
      int rightFill;
      int rightFrame;
      if (PlayerEntity.highAltitude) {
        rightFill = rightHeight * (60 - PlayerEntity.cooldowns[1]) / 60;
        rightFrame = 13;
      }
      else {
        rightFill = rightHeight * (70 - PlayerEntity.cooldowns[3]) / 70;
        rightFrame = 14;
      }
      graphics.setClip(rightX, healthY + sprites[51].getCellHeight(12) - rightFill, sprites[51].getCellWidth(12), rightFill);
      sprites[51].drawCell(graphics, rightFrame, rightX, healthY, 0);
    }
    graphics.setClip(0, 0, 240, 320);
    if ((dockingPhase) && (debugMode)) {
      String text = new StringBuffer().append(" ").append(0 >= coinCount2 / 15 ? 0 : coinCount2 / 15).toString();
      drawText(graphics, text, 120, fontHeight, 1);
    }

    // level progress bar
    int progressBase = 320;
    if (hudMessageMode) {
      progressBase += 16;
    }
    graphics.setColor(1966065);
    int progress;
    if (worldShifted) {
      progress = (320 - sprites[51].getCellHeight(1) - (sprites[51].getCellHeight(15) - 6) - 6 - 64 - sprites[58].getCellHeight(19) - sprites[51].getCellHeight(22));
    }
    else {
      // progress runs from 0, when (boundsBottom - cameraY)>>10 equals progressBase, up to the
      // track length minus the indicator's height, when cameraY is 0. A larger value draws the
      // indicator higher.
      progress = ((boundsBottom - cameraY >> 10) - progressBase) * (320 - sprites[51].getCellHeight(1) - (sprites[51].getCellHeight(15) - 6) - 6 - 64 - sprites[58].getCellHeight(19) - sprites[51].getCellHeight(22)) / ((boundsBottom >> 10) - progressBase);
    }
    // Whole tiles of cell 20 are laid down the track. One extra tile is aligned to the track's
    // bottom to cover any remainder, and then the caps, cells 18 and 19, are drawn over both ends.
    for (int row = 0; row < (320 - sprites[51].getCellHeight(1) - (sprites[51].getCellHeight(15) - 6) - 6 - 64 - sprites[58].getCellHeight(19)) / sprites[51].getCellHeight(20); row++) {
      sprites[51].drawCell(graphics, 20, 3, sprites[51].getCellHeight(1) + 48 + row * sprites[51].getCellHeight(20), 0);
    }
    sprites[51].drawCell(graphics, 20, 3, sprites[51].getCellHeight(1) + 48 + (320 - sprites[51].getCellHeight(1) - (sprites[51].getCellHeight(15) - 6) - 6 - 64 - sprites[58].getCellHeight(19)) - sprites[51].getCellHeight(20), 0);

    sprites[51].drawCell(graphics, 18, 3, sprites[51].getCellHeight(1) + 48, 0);
    sprites[51].drawCell(graphics, 19, 3, sprites[51].getCellHeight(1) + 48 + (320 - sprites[51].getCellHeight(1) - (sprites[51].getCellHeight(15) - 6) - 6 - 64 - sprites[58].getCellHeight(19)), 0);

    for (int mark = 0; mark < markerCount; mark++)
    {
      // Markers use the same scaling as progress but over the full track length, so a marker at
      // y 0 lands exactly on the top cap.
      int distance = ((boundsBottom - progressMarkers[mark] >> 10) - progressBase);
      int offset = distance * (320 - sprites[51].getCellHeight(1) - (sprites[51].getCellHeight(15) - 6) - 6 - 64 - sprites[58].getCellHeight(19)) / ((boundsBottom >> 10) - progressBase);

      int markY = sprites[51].getCellHeight(1) + 48 + (320 - sprites[51].getCellHeight(1) - (sprites[51].getCellHeight(15) - 6) - 6 - 64 - sprites[58].getCellHeight(19)) - offset;

      sprites[51].drawCell(graphics, 21, 3, markY, 0);
    }
    int progressY = sprites[51].getCellHeight(1) + 48 + (320 - sprites[51].getCellHeight(1) - (sprites[51].getCellHeight(15) - 6) - 6 - 64 - sprites[58].getCellHeight(19)) - progress;
    sprites[51].drawCell(graphics, 22, 3, progressY, 0);

    // flashTimer counts down once per draw. The text shows on ticks where flashTimer % 10 is 5 to
    // 9, wrapped to 176 px and sized by its line count.
    if (flashTimer > 0) {
      flashTimer -= 1;
      int textY = fontHeight;
      if (hudMessageMode)
        textY += fontHeight;
      if ((flashTimer % 10 >= 5) && (4 != gameMode)) {
        int lineCount = countPageLines(flashTextId, 176);

        drawWrappedPage(graphics, flashTextId, 32, textY, 176, textY + lineCount * fontHeight, 0, 3);
      }

    }

    if (dialogShown)
    {
      drawSoftKey(graphics, 0, 18);
    }
  }

  /**
   * Switches to state 56 and restarts the transition from phase 0. Flag bit 0 jumps straight to
   * the waiting phase with the step already at 7. Outside mode 6 it also resets the player's
   * params[0], its frame and both track frames before the screen opens.
   */
  static void beginScreen(int textId, int param, int flags)
  {
    setState(56);
    screenTextId = textId;
    screenParam = param;
    screenFlags = flags;
    if (gameMode != 6) {
      player.params[0] = 0;
      if (PlayerEntity.mode == 0)
        player.setAnimation(0);
      player.leftTrack.setAnimation((short)16);
      player.rightTrack.setAnimation((short)16);
      player.placeUnderPlayerSprite();

    }

    transitionPhase = 0;
    transitionFlags = flags;
    transitionStep = 0;
    // flag bit 0: skip the opening animation
    if ((transitionFlags & 0x1) != 0) {
      transitionStep = 7;
      transitionPhase = 1;
    }
    transitionTextId = textId;
    windowPicture = 1;

    selectFont(1);

    // The text box is a sub-rectangle of sprites[49], inset 2 px on every side. Width comes from
    // TileMap.boxWidths and height from boxHeights. The box must be at least one fontHeight tall, or
    // windowLinesPerPage becomes 0.
    textWidth = (sprites[49].boxWidths[0][2] - 4);
    windowTextHeight = (sprites[49].boxHeights[0][2] - 4);
    windowTextX = (sprites[49].boxOffsetX[0][2] + 2);
    windowTextY = (sprites[49].boxOffsetY[0][2] + 2);
    windowLinesPerPage = (windowTextHeight / fontHeight);
    int lines = countPageLines(textId, textWidth);
    // This rounds up: for example, 7 lines at 3 per page gives 2 + 1 = 3 pages.
    pageTotal = (lines / windowLinesPerPage);
    if (lines % windowLinesPerPage > 0)
      pageTotal += 1;
    windowPage = 0;
  }

  /**
   * Called once per tick while the screen is up. Opening takes 7 ticks and closing takes 7 ticks.
   * needsRepaint starts out true and is cleared only on idle waiting ticks when forceRepaint is
   * off.
   */
  private static void updateTransition()
  {
    needsRepaint = true;
    switch (transitionPhase) {
    case 0:
      if (++transitionStep >= 7) {
        transitionStep = 7;
        transitionPhase = 1;

        dialogShown = true;
      }
      break;
    case 1:
      // A tap sets keyDelay to 7, and it drops to 6 in the same call. The page then turns 5 calls
      // later, when keyDelay reaches 1. Further taps are ignored until then, because a new tap is
      // only accepted when keyDelay is 0.
      if ((keyDelay == 0) && 
        (isTapped(20512L))) {
        keyDelay = 7;
      }

      if (keyDelay > 1) {
        keyDelay -= 1;
      }
      if (keyDelay == 1) {
        keyDelay = 0;
        // If pages remain, the method returns with needsRepaint still true. After the last page,
        // either dialogOwner's script takes over immediately, or the closing phase begins.
        if (++windowPage >= pageTotal) {
          // flag bit 1: hand over to dialogOwner's script after the last page
          if (((transitionFlags & 0x2) != 0) && (Sprite2.dialogOwner != null)) {
            Sprite2.dialogOwner.runStageScript();
            return;
          }
          transitionPhase = 2;
        } else {
          return;
        }
      }
      else if (!forceRepaint) {
        needsRepaint = false;
        return;
      }
      break;
    case 2:
      dialogShown = false;
      // When the closing count reaches 0, a bonus replay cycles selectedLanguage through
      // 0..availablePackCount-1. It unloads the current text pack, loads the next language's pack
      // and calls beginScreen with the stored arguments, so the screen opens again.
      if (--transitionStep == 0) {
        if (bonusActive) {
          if (selectedLanguage < availablePackCount - 1)
            selectedLanguage += 1;
          else
            selectedLanguage = 0;
          int language = selectedLanguage;

          unloadPack();

          setPackId(getAvailablePackId(language));
          loadPack();

          bonusActive = false;

          beginScreen(screenTextId, screenParam, screenFlags);

          return;
        }
        if ((hudMessageMode) && (141 == transitionTextId)) {
          PlayerEntity.canFire = true;
        }

        setState(90);
      }
      break;
    default:
      break;
    }
  }

  /**
   * When all 16 slots are full, slot 0, the oldest, is dropped first, so the new item always goes
   * into the last slot. Fields 0, 1, 4 and 8 start at 0 and field 5 starts at -2. Fields 2 and 3
   * hold x and y, field 6 holds a rise distance, and field 7 is the overlap flag.
   */
  static void addPopup(short[] text, int x, int y)
  {
    if (popupCount == 16)
      removePopup(0);
    int base = popupCount * 9;
    popupCount += 1;
    popupTexts[(base / 9)] = text;
    selectFont(0);
    // The offset is normally 20. Near the top (y below 40) it becomes -y / -2, which is y/2 for
    // positive y; for example, y = 30 gives 15.
    int offset = 20;
    if (y - 40 < 0)
      offset = -y / -2;
    popupData[base] = 0;
    popupData[(base + 1)] = 0;
    popupData[(base + 2)] = ((short)x);
    popupData[(base + 3)] = ((short)y);
    popupData[(base + 4)] = 0;
    popupData[(base + 5)] = -2;
    popupData[(base + 6)] = ((short)offset);
    // The new slot is already counted in popupCount, so its own index is passed to exclude it
    // from the check.
    if (overlapsPopup(popupCount - 1, y))
      popupData[(base + 7)] = 1;
    else
      popupData[(base + 7)] = 0;
    popupData[(base + 8)] = 0;
  }

  /**
   * Returns true if any other slot whose field 7 is 0 or less has a y within [itemY, itemY +
   * fontHeight]. For example, with itemY 100 and fontHeight 12, any y from 100 to 112 overlaps.
   */
  private static boolean overlapsPopup(int skipIndex, int y)
  {
    for (int i = 0; i < popupCount; i++) {
      int base = i * 9;
      if ((i != skipIndex) && (popupData[(base + 7)] <= 0)) {
        int itemY = popupData[(base + 3)];
        if ((itemY <= y) && (y <= itemY + fontHeight))
          return true;
      }
    }
    return false;
  }

  /**
   * Shifts every later slot down by one, copying in ascending order so nothing is overwritten
   * before it is read. The vacated last slot keeps stale data until addPopup overwrites all 9
   * fields. The call does nothing when no slots are in use. index must be below popupCount.
   */
  private static void removePopup(int index)
  {
    if (popupCount > 0) {
      for (int i = 9 * (index + 1); i < 9 * popupCount; i++)
        popupData[(i - 9)] = popupData[i];
      for (int i = index + 1; i < popupCount; i++)
        popupTexts[(i - 1)] = popupTexts[i];
      popupCount -= 1;
    }
  }
}
