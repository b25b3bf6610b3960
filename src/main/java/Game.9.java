/*
 * A Canvas that loads the game's assets in small numbered steps, so one long job is spread over
 * many calls. Each phase method switches on loadStep, does one chunk of work and then calls
 * advanceStep, which reports true once loadStep has passed lastLoadStep. startStep arms a phase by
 * resetting loadStep, setting the inclusive last step and selecting a state. Sprite slots in the
 * shared static sprites array are filled in two passes over one resource stream. Headers are read
 * in a pass begun by init("s", groupStarts), and frame sets in a later pass begun by init("i",
 * frameIndices). releaseStream closes each pass.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Game extends Canvas implements Runnable {
	public static short					autoPauseMillis;
	private static Game					instance;
	private static boolean				initStarted;

	static int							stage;
	public static int					cursorIndex;
	public static int					frameCounter2;
	public static int					currentStage;
	static int							messageId;
	static int							cameraX;
	static int							worldY;
	private static int					cameraX2;
	private static int					cameraY;
	static int							boundsTop;
	static int							boundsLeft;
	static int							boundsRight;
	static int							boundsBottom;
	static int							ceilingY;
	static int							coordA;
	static int							coordB;

	/**
	 * Number of entries found by countEntries in setScrollTarget.
	 */
	private static int					lineCount;
	/**
	 * How many whole lines fit in the height given to setScrollTarget.
	 */
	private static int					visibleLines;
	private static int					scrollPos;
	private static int					columnCount;
	private static int					secondFontHeight;
	/**
	 * Current step of the running load phase; advanceStep never moves it past lastLoadStep + 1.
	 */
	private static int					loadStep;
	/**
	 * Inclusive index of the last step of the running phase, set by startStep.
	 */
	private static int					lastLoadStep;
	private static PlayerEntity			player;
	/**
	 * 65 slots, created once in runInitPhase step 5; slot i is always filled from readResource(i),
	 * so a slot number is also its resource number.
	 */
	public static TileMap					sprites[];
	private static boolean				pauseFlag;
	/**
	 * Cleared only while refreshView runs during setup and set again right after it.
	 */
	private static boolean				bufferMode;
	static byte							worldMode;
	private static boolean				cheatsEnabled;
	// off-screen image buffer
	private static Image				backBuffer;
	// graphics of the off-screen buffer
	private static Graphics				backGraphics;

	private static acecombat			midlet;
	private static SoundPlayer			soundPlayer;
	private static int					continueStage;
	private static int					bonusType;
	/**
	 * Allocated as 7 bytes in init step 3, before loadProgress runs in step 6.
	 */
	private static byte[]				progressBytes;
	/**
	 * Ten scores, allocated in init step 3.
	 */
	private static short[]				bestStageScores;
	private static byte[]				levelData;
	/**
	 * When set, sprite load steps 89 and 90 also fill slot 52; worldMode 1 has the same effect.
	 */
	private static boolean				withSprite52;
	/**
	 * Guards slot 53 in runLoadStepTwo; both passes test it, so a frame set is only read for a
	 * slot that was just loaded.
	 */
	private static boolean				withSprite53;
	private static boolean				pendingFlag;
	private static boolean				activeFlag;
	private static boolean				readyFlag;
	private static boolean				viewFlag;
	private static String[]				textLines;
	private static int[]				offsetTable;
	private static int[]				sizeTable;
	private static int[]				indexTable;
	private static int[]				valueTable;
	private static int[]				stateTable;
	private static byte[]				resourceBytes;
	private static byte[]				headerBytes;
	private static byte[]				entryBytes;
	private static byte[][][]			tileLayers;

	private static String	altText;
	private static boolean	hasAppUrl;
	private static int		fontHeight;
	/**
	 * Each init step appends a space and its step number here.
	 */
	private static String debugLog;

	/**
	 * Example: a3 = 100 and fontHeight = 12 give 8 visible lines, because integer division drops
	 * the remainder; fontHeight must be nonzero. The scroll position always restarts at the top.
	 */
	private static void setScrollTarget(int a1, int a2, int a3)
	{
		lineCount = countEntries(a1, a2);
		visibleLines = a3 / fontHeight;
		scrollPos = 0;
	}

	/**
	 * Step 1 unloads assets and reloads sprite data, and step 2 loads slots 53, 54, 52 and 57.
	 * Every other step does nothing but still advances, so the phase length comes only from
	 * lastLoadStep.
	 */
	private static boolean runLoadStep()
	{
		switch (loadStep)
		{
			case 1:
				unloadAssets();
				loadSpriteData();
				break;

			case 2:
				// load must run on a slot before its loadFrameSet, which is called on the object
				// created here; the order of slots is the same in both passes.
				init("s", groupStarts);
				sprites[53] = new TileMap();
				sprites[53].load(readResource(53), 0);
				sprites[54] = new TileMap();
				sprites[54].load(readResource(54), 0);
				sprites[52] = new TileMap();
				sprites[52].load(readResource(52), 0);
				sprites[57] = new TileMap();
				sprites[57].load(readResource(57), 0);
				releaseStream();
				init("i", frameIndices);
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
	 * Same two-pass pattern as runLoadStep, for slots 59, 64, 61, 62 and 52, plus slot 53 when
	 * withSprite53 is set.
	 */
	private static boolean runLoadStepTwo()

	{
		switch (loadStep)
		{
			case 1:
				unloadAssets();
				break;

			case 2:
				init("s", groupStarts);
				sprites[59] = new TileMap();
				sprites[59].load(readResource(59), 0);
				sprites[64] = new TileMap();
				sprites[64].load(readResource(64), 0);
				sprites[61] = new TileMap();
				sprites[61].load(readResource(61), 0);
				sprites[62] = new TileMap();
				sprites[62].load(readResource(62), 0);

				if(withSprite53 == true)
				{
					sprites[53] = new TileMap();
					sprites[53].load(readResource(53), 0);
				}
				sprites[52] = new TileMap();
				sprites[52].load(readResource(52), 0);
				releaseStream();
				init("i", frameIndices);
				sprites[59].loadFrameSet(readResource(59));
				sprites[64].loadFrameSet(readResource(64));
				sprites[61].loadFrameSet(readResource(61));
				sprites[62].loadFrameSet(readResource(62));
				if(withSprite53)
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
				init("s", groupStarts);
				sprites[60] = new TileMap();
				sprites[60].load(readResource(60), 0);
				releaseStream();
				init("i", frameIndices);
				sprites[60].loadFrameSet(readResource(60));
				releaseStream();
				break;

			default:
				break;
		}
		return advanceStep();
	}

	/**
	 * worldMode 4 is turned into 0 on every call, before any step runs.
	 */
	private static boolean runSetupPhase()
	{
		if (4 == worldMode)
			worldMode = 0;
		
		switch (loadStep)
		{
			case 0:
				// bonusType 1 sets only the first flag, 2 only the second and 3 both; any other
				// value sets neither.
				setPlayFlagsAndReset(bonusType == 1 || bonusType == 3, bonusType == 2 || bonusType == 3, true);
				break;

			case 2:
				PlayerEntity.current = null;
				levelData = null;
				PlayerEntity.playerSide = true;
				resetLevelState();
				break;

			case 6:
				init("l", itemRange);
				// Level data is resource stage * 3 + 2; for example, stage 2 reads resource 8.
				levelData = readResource(stage * 3 + 2);
				releaseStream();
				break;

			case 10:
				resetGame();
				break;

			case 15:
				enterScreenMode(true, false);

				if (PlayerEntity.restored == true)
				{
					player.updateByMode();
				}
				// The camera mode is applied and the mode update is run before the camera is
				// converted to tile units, so refreshView sees the final position.
				applyCameraMode();
				runModeUpdate();
				bufferMode = false;
				// A right shift by 10 divides by 1024, rounding toward negative infinity; for
				// example, 5120 becomes 5 and -1 stays -1.
				cameraX2 = cameraX >> 10;
				cameraY = worldY >> 10;
				refreshView();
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
				setPlayFlags(bonusType == 1 || bonusType == 3, bonusType == 2 || bonusType == 3);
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

				init("s", groupStarts);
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
				init("s", groupStarts);
				sprites[51] = new TileMap();
				sprites[51].load(readResource(51), 0);
				sprites[19] = new TileMap();
				sprites[19].load(readResource(19), 0);
				sprites[20] = new TileMap();
				sprites[20].load(readResource(20), 0);
				releaseStream();
				break;

			case 5:
				init("s", groupStarts);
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
				init("i", frameIndices);
				sprites[33].loadFrameSet(readResource(33));
				if(stage != 4)
				{
					sprites[41].loadFrameSet(readResource(41));
				}
				sprites[40].loadFrameSet(readResource(40));
				releaseStream();
				break;

			case 7:
				init("i", frameIndices);
				sprites[51].loadFrameSet(readResource(51));
				sprites[19].loadFrameSet(readResource(19));
				sprites[20].loadFrameSet(readResource(20));
				releaseStream();
				break;

			case 8:
				init("i", frameIndices);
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
				runStageStep(stage);
				break;

			// Steps 11 to 20 show screens 0 to 9, always screen number = step - 11, at coordA and
			// coordB.
			case 11:
				showScreen(coordA, coordB, 0);
				break;

			case 12:
				showScreen(coordA, coordB, 1);
				break;

			case 13:
				showScreen(coordA, coordB, 2);
				break;

			case 14:
				showScreen(coordA, coordB, 3);
				break;

			case 15:
				showScreen(coordA, coordB, 4);
				break;

			case 16:
				showScreen(coordA, coordB, 5);
				break;

			case 17:
				showScreen(coordA, coordB, 6);
				break;

			case 18:
				showScreen(coordA, coordB, 7);
				break;

			case 19:
				showScreen(coordA, coordB, 8);
				break;

			case 20:
				showScreen(coordA, coordB, 9);
				break;

			case 21:
				init("s", groupStarts);

				switch (worldMode)
				{
					case 1:
						sprites[44] = new TileMap();
						sprites[44].load(readResource(44), 0);
						break;

					default:
						break;
				}
				releaseStream();
				init("i", frameIndices);

				switch (worldMode)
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
				PlayerEntity.playerSide = true;
				enterScreenMode(false, false);
				break;

			// Steps 25 to 54 call loadEntries over consecutive ranges, each ending where the next
			// starts. Steps 55 to 84 pass the same ranges to initEntries, so each group is loaded
			// before it is initialised.
			case 25:
				loadEntries(0, 2);
				break;

			case 26:
				loadEntries(2, 4);
				break;

			case 27:
				loadEntries(4, 6);
				break;

			case 28:
				loadEntries(6, 8);
				break;

			case 29:
				loadEntries(8, 10);
				break;

			case 30:
				loadEntries(10, 13);
				break;

			case 31:
				loadEntries(13, 15);
				break;

			case 32:
				loadEntries(15, 17);
				break;

			case 33:
				loadEntries(17, 19);
				break;

			case 34:
				loadEntries(19, 21);
				break;

			case 35:
				loadEntries(21, 23);
				break;

			case 36:
				loadEntries(23, 26);
				break;

			case 37:
				loadEntries(26, 28);
				break;

			case 38:
				loadEntries(28, 30);
				break;

			case 39:
				loadEntries(30, 32);
				break;

			case 40:
				loadEntries(32, 34);
				break;

			case 41:
				loadEntries(34, 36);
				break;

			case 42:
				loadEntries(36, 39);
				break;

			case 43:
				loadEntries(39, 41);
				break;

			case 44:
				loadEntries(41, 43);
				break;

			case 45:
				loadEntries(43, 45);
				break;

			case 46:
				loadEntries(45, 47);
				break;

			case 47:
				loadEntries(47, 49);
				break;

			case 48:
				loadEntries(49, 52);
				break;

			case 49:
				loadEntries(52, 54);
				break;

			case 50:
				loadEntries(54, 56);
				break;

			case 51:
				loadEntries(56, 58);
				break;

			case 52:
				loadEntries(58, 60);
				break;

			case 53:
				loadEntries(60, 62);
				break;

			case 54:
				loadEntries(62, 65);
				break;

			case 55:
				initEntries(0, 2);
				break;

			case 56:
				initEntries(2, 4);
				break;

			case 57:
				initEntries(4, 6);
				break;

			case 58:
				initEntries(6, 8);
				break;

			case 59:
				initEntries(8, 10);
				break;

			case 60:
				initEntries(10, 13);
				break;

			case 61:
				initEntries(13, 15);
				break;

			case 62:
				initEntries(15, 17);
				break;

			case 63:
				initEntries(17, 19);
				break;

			case 64:
				initEntries(19, 21);
				break;

			case 65:
				initEntries(21, 23);
				break;

			case 66:
				initEntries(23, 26);
				break;

			case 67:
				initEntries(26, 28);
				break;

			case 68:
				initEntries(28, 30);
				break;

			case 69:
				initEntries(30, 32);
				break;

			case 70:
				initEntries(32, 34);
				break;

			case 71:
				initEntries(34, 36);
				break;

			case 72:
				initEntries(36, 39);
				break;

			case 73:
				initEntries(39, 41);
				break;

			case 74:
				initEntries(41, 43);
				break;

			case 75:
				initEntries(43, 45);
				break;

			case 76:
				initEntries(45, 47);
				break;

			case 77:
				initEntries(47, 49);
				break;

			case 78:
				initEntries(49, 52);
				break;

			case 79:
				initEntries(52, 54);
				break;

			case 80:
				initEntries(54, 56);
				break;

			case 81:
				initEntries(56, 58);
				break;

			case 82:
				initEntries(58, 60);
				break;

			case 83:
				initEntries(60, 62);
				break;

			case 84:
				initEntries(188, 65);
				break;

			case 85:
				prepareStage();
				break;

			case 86:
				finishLoading();
				break;

			case 87:
				enterScreenMode(true, true);
				break;

			// Slot 52 is loaded here for worldMode 1 or when withSprite52 is set; slot 8 only for
			// worldModes 0, 5 and 6. Step 90 repeats exactly these tests for the frame sets.
			case 89:
				init("s", groupStarts);
				sprites[49] = new TileMap();
				sprites[49].load(readResource(49), 0);
				if(withSprite52 || 1 == worldMode)
				{
					sprites[52] = new TileMap();
					sprites[52].load(readResource(52), 0);
				}

				switch (worldMode)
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
				init("i", frameIndices);
				sprites[49].loadFrameSet(readResource(49));
				if(withSprite52 || 1 == worldMode)
				{
					sprites[52].loadFrameSet(readResource(52));
				}

				switch (worldMode)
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
				cameraX2 = cameraX >> 10;
				cameraY = worldY >> 10;
				refreshView();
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
	private static boolean loadStageTwoSprites()

	{
		switch (loadStep)
		{
			case 2:
				init("s", groupStarts);
				sprites[61] = new TileMap();
				sprites[61].load(readResource(61), 0);
				sprites[62] = new TileMap();
				sprites[62].load(readResource(62), 0);
				releaseStream();
				init("i", frameIndices);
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
				initStarted = true;
				setPlayFlagsAndReset(bonusType == 1 || bonusType == 3, bonusType == 2 || bonusType == 3, true);
				break;

			case 1:
				resetArrays();

				// Pages are selected in the order 0, 2, 1. fontHeight is read right after
				// selectPage(2) for secondFontHeight and after selectPage(1) for columnCount, so
				// reordering these calls changes both values.
				loadPage(0);
				selectPage(0);
				soundPlayer.setFrame(2);
				soundPlayer.setFrame(0);
				loadPage(2);

				selectPage(2);
				secondFontHeight = fontHeight;
				loadPage(1);

				selectPage(1);
				soundPlayer.setFrame(1);
				soundPlayer.setFrame(0);
				columnCount = fontHeight;
				break;

			case 2:
			case 4:
			case 8:
				break;

			// Steps 2, 4 and 8 have explicit empty cases, so they skip the 300 ms sleep of the
			// default branch.
			case 3:
				progressBytes = new byte[7];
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

				// continueStage of -1 means there is no stage to resume, so the pack for stage 0
				// is chosen.
				if (continueStage != -1)
				{
					setPackId(mapIndex(continueStage));
				}
				else
				{
					setPackId(mapIndex(0));
				}
				loadPack();
				break;

			case 7:
				init("s", groupStarts);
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
				init("i", frameIndices);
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
					altText = (((MIDlet) midlet).getAppProperty("MIDlet-Info-URL")).trim();
					if(altText.length() > 0) { hasAppUrl = true; }
				}
				catch(Exception e) {
					hasAppUrl = false;
				}
				
				loadSpriteData();
				break;

			case 11:
				// Starts empty, so a missing property or one that fails to read never matches the
				// fixed string below.
				String cheatsEnabled1 = "";
				try
				{
					cheatsEnabled1 = (((MIDlet) midlet).getAppProperty("AC-Cheats-Enabled")).trim();
				}
				catch(Exception e)
				{}
				if(cheatsEnabled1.compareTo("nordennavic") == 0)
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
	 * Example: startStep(s, 3) runs steps 0 to 3, and the phase method returns true on its fourth
	 * call.
	 */
	private static void startStep(int a1, int a2)
	{
		loadStep = 0;
		lastLoadStep = a2;
		setState(a1);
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

	/**
	 * Ascending group boundaries ending at 65, the size of the sprites array, passed with "s" for
	 * the header pass.
	 */
	private static int[] groupStarts	= {0, 6, 15, 19, 22, 40, 43, 56, 65};
	private static int[] extraRange		= {0, 7};
	/**
	 * Boundaries passed with "l" when reading level data.
	 */
	private static int[] itemRange		= {0, 6, 12, 15, 21, 27, 30};
	/**
	 * Ascending indices ending at 65, passed with "i" for the frame-set pass.
	 */
	private static int[] frameIndices	= {0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 12, 14, 15, 18, 19, 23, 27, 31, 35, 41, 45, 46, 50, 51, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 65};
}
