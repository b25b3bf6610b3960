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
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

public final class Game extends Canvas implements Runnable
{
	/**
	 * Passed to init("s", ...) before each readResource call that feeds TileMap.load.
	 */
	private static int[] objectsPerTerrane =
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
	 * Passed to init("i", ...) before each readResource call that feeds TileMap.loadFrameSet.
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
	private static byte currentStage;
	private static int lineHeight;
	private static byte[] resourceBytes;
	private static short[] resourceShorts;
	private static FrameSet pageFrames;
	private static byte[][][] frameBytes;
	private static short[][] frameShorts;
	private static FrameSet[] frameSets;
	private static short[][] shortTable;
	private static short[][] shortRows = new short[5][];
	private static boolean displayDirty;
	private static boolean vibrationEnabled;
	private static boolean inputLocked;
	private static boolean soundLoaded;
	private static boolean musicPlaying;
	private static boolean paintPending;
	private static String[] texts;
	private static boolean initialized;
	private static long lastTime;
	private static long elapsedTime;
	private static long pauseTime;
	private static long frameTime;
	private static int frameDelay;
	private static boolean running;
	private static boolean paused;
	private static int statusBits;
	public static Random random;
	public static short activeTrack;
	public static TileMap[] tileMaps;
	private static Sprite introSprite;
	private static Sprite logoSprite;
	private static Sprite splashSprite;
	/**
	 * Current state that tick switches on; only applyPendingState assigns it.
	 */
	public static int state;
	/**
	 * Target requested by setState; it differs from state only between a request and the next
	 * applyPendingState.
	 */
	private static int pendingState;
	private static int firstRecord;
	private static int secondRecord;
	private static int thirdRecord;
	private static int fourthRecord;
	private static int fifthRecord;
	private static int sixthRecord;
	private static int seventhRecord;
	private static int eighthRecord;
	private static int ninthRecord;
	private static int tenthRecord;
	private static byte recordFlags;
	public static int frameCount;
	private static boolean pauseRequested;
	/**
	 * Ticks left in states 115 and 116; set to 8 when leaving state 90.
	 */
	static int countdown;
	private static boolean saveEnabled;
	private static boolean debugMode;
	private static boolean debugSkip;
	/**
	 * Shared by the splash states: state 20 counts it down in steps of 10, while states 30 and 40
	 * add elapsed time to it and treat 0 as not yet started.
	 */
	private static int splashTimer;
	private static int[] splashData;
	private static int splashFrame;
	private static byte levelCount;
	private static byte itemCount;
	private static byte[] itemFlags;
	private static byte[] bestRanks;
	private static int selectedColumn;
	private static int selectedLevel;
	private static int selectedItem;
	private static int starTotal;
	private static int savedMode;
	private static int menuMode;
	private static int soundTextId;
	private static boolean suppressMusic;
	private static int scrollOffset;
	private static int soundOption;
	private static int transitionStep;
	private static int loadStep;
	private static boolean overlayVisible;
	private static int savedCounter;
	/**
	 * One 2-bit value per entry, saved two bytes wide; entries 0 and 1 start at 1 after a reset.
	 */
	private static byte[] unlockStates;
	private static int credits;
	/**
	 * Ten ratings, each kept to 2 bits (0 to 3) when saved; starTotal is their sum after loading.
	 */
	private static short[] stars;
	private static boolean bonusPending;
	private static boolean endingPending;
	private static boolean endingSeen;
	static int mission;
	private static int displayedMission;
	/**
	 * Highest mission the player may pick; it starts at 1 and is raised when mission passes it in
	 * state 104.
	 */
	private static int unlockedMissions;
	private static boolean extraUnlocked;
	private static boolean campaignCleared;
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
			switch(state)
			{
			case 0:
				setState(10);
				break;

			case 10:
				// runStartupPhase is polled every tick, and the rest of this block runs only once
				// it reports completion.
				if(runStartupPhase())
				{
					resetInputState();
					// Keeps the frame delay at 10 or more.
					if(frameDelay < 10)
					{
						frameDelay = 10;
					}
					lastTime = 0L;
					elapsedTime = 0L;
					pauseTime = 0L;
					frameTime = 0L;
					statusBits |= 4;
					// savedMode is -1 after resetProgress, so a fresh profile opens menu 0 and a
					// profile with saved data enters menu 1 instead.
					if(savedMode == -1)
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
					tileMaps[50] = null;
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
					tileMaps[56] = null;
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
					tileMaps[56] = null;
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
					// releaseStream before the next init.
					init("s", objectsPerTerrane);
					byte[] bs = readResource(60);
					tileMaps[60] = new TileMap();
					tileMaps[60].load(bs, 0);
					releaseStream();
					init("i", imageIndexTable);
					bs = readResource(60);
					tileMaps[60].loadFrameSet(bs);
					releaseStream();
					break;
				}

				case 1:
					loadSpriteData();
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
				handleMenuInput2();
				break;

			case 51:
				if(runMenuSetupPhase())
				{
					setState(52);
					selectedColumn = 0;
					// Preselects the second-highest unlocked mission, never below 0. For example
					// unlockedMissions 5 gives 3, and 1 gives 0; a cleared campaign moves it to
					// the highest, 4 in the first case.
					selectedLevel = 0 >= unlockedMissions - 2 ? 0 : unlockedMissions - 2;
					if(campaignCleared)
					{
						selectedLevel = unlockedMissions - 1;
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
				handleMenuInput();
				break;

			case 55:
				if(runLoadStep())
				{
					displayedMission = unlockedMissions;
					transitionStep = 0;
					// Target width is panel 47's width minus two of item 31's widths and a further
					// 8.
					setScrollTarget(179 + displayedMission, tileMaps[55].widths[47] - 2 * tileMaps[55].widths[31] - 8, tileMaps[55].heights[47]);
					setState(60);
					playTrack(32769, -1);
				}
				break;

			case 56:
				if(debugMode && isTapped(8L))
				{
					debugSkip = true;
				}
				updateTransition();
				break;

			case 60:
				handleInput();
				break;

			case 70:
				if(debugMode)
				{
					if(isTapped(512L))
					{
						credits += 1000;
					} else
					if(isTapped(8L))
					{
						starTotal++;
					}
				}
				updateInput();
				break;

			case 80:
				if(runSpriteLoadPhase())
				{
					setState(90);
					queueFireKey();
				}
				break;

			case 85:
				if(runSetupPhase())
				{
					setState(90);
					queueFireKey();
				}
				break;

			case 90:
				if(isTapped(8192L))
				{
					handleAttackKey();
					openMenu(9);
					setState(115);
					countdown = 8;
				} else
				{
					updateGame();
				}
				break;

			case 95:
				if(runLoadStepTwo())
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
					if(mission == 9 && campaignCleared && !endingSeen)
					{
						endingPending = true;
					}
					// The bonus screen comes first; state 106 then goes on to the ending or to
					// state 55 using the same endingPending flag.
					if(bonusPending)
					{
						setState(106);
						playTrack(8203, 1);
					} else
					if(endingPending)
					{
						endingSeen = true;
						scrollOffset = 0;
						setState(107);
					} else
					{
						setState(55);
					}
					// mission stops at 9, and unlockedMissions only ever rises to match it.
					if(mission < 9)
					{
						mission++;
					}
					if(unlockedMissions < mission)
					{
						unlockedMissions = mission;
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
						scrollOffset = 0;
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
				if(isPrevHeld(0x20004L) && scrollOffset > 0)
				{
					scrollOffset--;
				}
				if(isPrevHeld(0x40100L))
				{
					selectPage(1);
					pageFrames.setFrame(0);
					// limit is the scroll bound that scrollLimit gives for text item 295 at a
					// width of 240 minus twice the side margin.
					int limit = scrollLimit(295, 240 - 2 * ((240 - tileMaps[55].widths[36]) / 2 + 10 + 10));
					int top = 20 + tileMaps[55].heights[36];
					// number of text lines that fit between the header and the footer
					int visibleLines = (top + (290 - tileMaps[55].heights[36] - tileMaps[58].rowHeight(2)) - (20 + tileMaps[55].rowHeight(36) + 10 + tileMaps[52].rowHeight(0)))
							/ lineHeight;
					// Scrolling forward stops once the last line is visible. With limit 30 and 12
					// visible lines, scrollOffset stops at 18.
					if(scrollOffset + visibleLines < limit)
					{
						scrollOffset++;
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
					tileMaps[61] = null;
					tileMaps[62] = null;
					break;

				case 2:
				{
					init("s", objectsPerTerrane);
					byte[] bs = readResource(60);
					tileMaps[60] = new TileMap();
					tileMaps[60].load(bs, 0);
					releaseStream();
					init("i", imageIndexTable);
					bs = readResource(60);
					tileMaps[60].loadFrameSet(bs);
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
				// From 8, the second tick brings countdown to 6 and runs handleKeyPress once.
				// After 8 ticks it reaches 0, and state 115 then calls openMenu(9) on every later
				// tick.
				if(countdown > 0)
				{
					countdown--;
					if(6 == countdown)
					{
						handleKeyPress();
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
						handleKeyPress();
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
		if(newState != state)
		{
			pendingState = newState;
		}
	}

	/**
	 * Commits the pending state and runs its one-time entry work: it creates the splash and intro
	 * sprites, or calls startStep for states whose tick handlers step through loadStep.
	 */
	private static void applyPendingState()
	{
		if(pendingState == state)
		{
			return;
		}
		state = pendingState;
		switch(state)
		{
		case 10:
			startStep(10, 12);
			break;

		case 20:
			logoSprite = new Sprite(tileMaps[50]);
			logoSprite.setFrame((short)0);
			logoSprite.setPosition(120, 160);
			// Every splash entry resets the timer and frame index, so reaching a splash state
			// again restarts its timing.
			splashTimer = 595;
			splashFrame = -1;
			break;

		case 30:
			splashSprite = new Sprite(tileMaps[56]);
			splashSprite.setFrame((short)0);
			splashSprite.setPosition(120, 160);
			splashTimer = 595;
			splashFrame = -1;
			break;

		case 40:
		{
			// The intro map has to be fully loaded here, because the Sprite created just below
			// takes tileMaps[56].
			init("s", objectsPerTerrane);
			byte[] bs = readResource(56);
			tileMaps[56] = new TileMap();
			tileMaps[56].load(bs, 0);
			releaseStream();
			init("i", imageIndexTable);
			bs = readResource(56);
			tileMaps[56].loadFrameSet(bs);
			releaseStream();
			introSprite = new Sprite(tileMaps[56]);
			introSprite.setFrame((short)0);
			introSprite.setPosition(120, 160);
			updateFrameTime();
			break;
		}

		case 41:
			startStep(41, 2);
			break;

		case 42:
			startStep(42, 5);
			break;

		case 51:
			startStep(51, 10);
			break;

		case 55:
			startStep(55, 20);
			break;

		case 80:
			startStep(80, 92);
			break;

		case 85:
			startStep(85, 16);
			break;

		case 95:
			startStep(95, 10);
			break;

		case 100:
			startStep(100, 16);
			break;

		case 110:
			startStep(110, 10);
			break;

		case 111:
			startStep(111, 10);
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
	private static void moveSelection(boolean forward)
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

		refreshSelection();
	}

	private static void refreshSelection()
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
		boolean flag = soundOption == 1 || soundOption == 3;
		boolean flag2 = soundOption == 2 || soundOption == 3;
		setPlayFlagsAndReset(flag, flag2, true);
		// No sample plays in state 10, in state 90, while suppressMusic is set, or in state 50
		// with menuMode 1. Option 2 plays track 8209 once, and option 1 restarts track 32773 with
		// -1 as the second argument.
		if(state != 10 && state != 90 && !suppressMusic && !(state == 50 && menuMode == 1))
			if(soundOption == 2)
				playTrack(8209, 1);
			else
			if(soundOption == 1)
				playTrack(32773, -1);
	}

	private static void toggleVibration()
	{
		setVibrate(!vibrationEnabled);
		// vibrationEnabled is read after setVibrate, so the test vibrate follows the value
		// setVibrate has just applied.
		if(vibrationEnabled)
		{
			vibrate();
		}
	}

	/**
	 * Writes the settings and progress in the exact order that loadProgress reads them, so a field
	 * added, dropped or moved here must change there too. Nothing is written until loadProgress
	 * has set saveEnabled. When flag is true, nothing is written in state 50 with menuMode 1. Any
	 * failure drops the save after closing the stream.
	 */
	private static void saveProgress(boolean flag)
	{
		if(!saveEnabled || (flag && state == 50 && menuMode == 1))
		{
			return;
		}
		DataOutputStream dataoutputstream = null;
		try
		{
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			dataoutputstream = new DataOutputStream(bytearrayoutputstream);
			dataoutputstream.writeByte(soundOption);
			dataoutputstream.writeByte(vibrationEnabled ? 1 : 0);
			// writeByte keeps the low 8 bits, so a savedMode of -1 is stored as 0xFF and readByte
			// returns it as -1.
			dataoutputstream.writeByte(savedMode);
			dataoutputstream.writeInt(credits);
			dataoutputstream.writeInt(firstRecord);
			dataoutputstream.writeInt(secondRecord);
			dataoutputstream.writeInt(thirdRecord);
			dataoutputstream.writeInt(fourthRecord);
			dataoutputstream.writeInt(fifthRecord);
			dataoutputstream.writeInt(sixthRecord);
			dataoutputstream.writeInt(seventhRecord);
			dataoutputstream.writeInt(eighthRecord);
			dataoutputstream.writeInt(ninthRecord);
			dataoutputstream.writeInt(tenthRecord);
			dataoutputstream.writeByte(recordFlags);
			for(int i = 0; i < 7; i++)
			{
				dataoutputstream.writeByte(bestRanks[i]);
			}

			dataoutputstream.writeInt(unlockedMissions);
			dataoutputstream.writeInt(savedCounter);
			if(extraUnlocked)
			{
				dataoutputstream.writeByte(1);
			} else
			{
				dataoutputstream.writeByte(0);
			}
			if(campaignCleared)
			{
				dataoutputstream.writeByte(1);
			} else
			{
				dataoutputstream.writeByte(0);
			}
			if(endingSeen)
			{
				dataoutputstream.writeByte(1);
			} else
			{
				dataoutputstream.writeByte(0);
			}
			// unlock states are packed four 2-bit values per byte
			int j = 0;
			byte byte0 = 0;
			// With unlockStates {1,1,2,0,0,0,0}, the first four entries give byte 1 | 1<<2 | 2<<4
			// = 0x25. That byte is written when j reaches 8, and the last three entries form a
			// second byte.
			for(int k = 0; k < 7; k++)
			{
				if(8 == j)
				{
					j = 0;
					dataoutputstream.writeByte(byte0);
					byte0 = 0;
				}
				byte0 |= (byte)(unlockStates[k] << j);
				j += 2;
			}

			// Writes the last, partly filled byte. It always runs, so the seven states always take
			// exactly two bytes.
			dataoutputstream.writeByte(byte0);
			// star ratings are packed sixteen 2-bit values per int
			int l = 0;
			// Ten ratings fit in one int, with rating i at bits 2i and 2i+1. For example stars[3]
			// = 2 adds 2<<6 = 128. Index 15 is never reached, so the single int is written after
			// the loop.
			for(int i1 = 0; i1 < 10; i1++)
			{
				if(i1 % 16 == 0)
				{
					l = 0;
				}
				l |= stars[i1] << 2 * (i1 % 16);
				if(i1 % 16 == 15)
				{
					dataoutputstream.writeInt(l);
				}
			}

			dataoutputstream.writeInt(l);
			writeSaveData(bytearrayoutputstream);
		}
		catch(Throwable throwable)
		{
			try
			{
				if(dataoutputstream != null)
				{
					dataoutputstream.close();
				}
			}
			catch(Throwable ignored) { }
			return;
		}
		try
		{
			dataoutputstream.close();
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
		DataInputStream datainputstream = null;
		ByteArrayInputStream bytearrayinputstream = readSaveStream();
		try
		{
			if(bytearrayinputstream != null && bytearrayinputstream.available() != 0)
			{
				datainputstream = new DataInputStream(bytearrayinputstream);
				// The sound choice is applied at once through refreshSelection, before any later
				// field is read.
				soundOption = datainputstream.readByte();
				refreshSelection();
				setVibrate(datainputstream.readByte() == 1);
				savedMode = datainputstream.readByte();
				credits = datainputstream.readInt();
				firstRecord = datainputstream.readInt();
				secondRecord = datainputstream.readInt();
				thirdRecord = datainputstream.readInt();
				fourthRecord = datainputstream.readInt();
				fifthRecord = datainputstream.readInt();
				sixthRecord = datainputstream.readInt();
				seventhRecord = datainputstream.readInt();
				eighthRecord = datainputstream.readInt();
				ninthRecord = datainputstream.readInt();
				tenthRecord = datainputstream.readInt();
				recordFlags = datainputstream.readByte();
				bestRanks = new byte[7];
				for(int i = 0; i < 7; i++)
				{
					bestRanks[i] = datainputstream.readByte();
				}

				unlockedMissions = datainputstream.readInt();
				savedCounter = datainputstream.readInt();
				if(datainputstream.readByte() == 0)
				{
					extraUnlocked = false;
				} else
				{
					extraUnlocked = true;
				}
				if(datainputstream.readByte() == 0)
				{
					campaignCleared = false;
				} else
				{
					campaignCleared = true;
				}
				if(datainputstream.readByte() == 0)
				{
					endingSeen = false;
				} else
				{
					endingSeen = true;
				}
				// Starting j at 8 forces a byte read before the first entry, which matches the
				// writer's layout of two bytes for seven states.
				int j = 8;
				byte byte0 = 0;
				for(int k = 0; k < 7; k++)
				{
					if(8 == j)
					{
						j = 0;
						byte0 = datainputstream.readByte();
					}
					unlockStates[k] = (byte)(byte0 >> j & 3);
					j += 2;
				}

				starTotal = 0;
				int l = datainputstream.readInt();
				for(int i1 = 0; i1 < 10; i1++)
				{
					// Rating i is shifted down by 2i and masked to 2 bits. For example an int of
					// 128 gives stars[3] = 2 and a starTotal of 2.
					stars[i1] = (short)(l >> (i1 << 1) & 3);
					starTotal += stars[i1];
				}

				// Item flags are not part of the save, so they always start cleared after a load.
				itemFlags = new byte[itemCount];
				for(int l1 = 0; l1 < itemCount; l1++)
				{
					itemFlags[l1] = 0;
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
				if(datainputstream != null)
				{
					datainputstream.close();
				}
			}
			catch(Throwable ignored) { }
			return;
		}
		catch(Throwable throwable)
		{
			try
			{
				if(datainputstream != null)
				{
					datainputstream.close();
				}
			}
			catch(Throwable ignored) { }
			throw throwable;
		}
		try
		{
			if(datainputstream != null)
			{
				datainputstream.close();
			}
		}
		catch(Throwable ignored) { }
	}

	/**
	 * Default profile: sound option 0, vibration off, no credits, stars or records, and unlock
	 * states 0 and 1 open. savedMode -1 marks the profile as fresh for state 10.
	 */
	private static void resetProgress()
	{
		soundOption = 0;
		refreshSelection();
		setVibrate(false);
		savedMode = -1;
		credits = 0;
		starTotal = 0;
		for(int i = 0; i < 7; i++)
		{
			unlockStates[i] = 0;
		}

		unlockStates[0] = 1;
		unlockStates[1] = 1;
		for(int j = 0; j < 10; j++)
		{
			stars[j] = 0;
		}

		firstRecord = 0;
		secondRecord = 0;
		thirdRecord = 0;
		fourthRecord = 0;
		fifthRecord = 0;
		sixthRecord = 0;
		seventhRecord = 0;
		eighthRecord = 0;
		ninthRecord = 0;
		tenthRecord = 0;
		recordFlags = 0;
		unlockedMissions = 1;
		displayedMission = 0;
		mission = 0;
		savedCounter = 0;
		extraUnlocked = false;
		campaignCleared = false;
		endingSeen = false;
		itemFlags = new byte[itemCount];
		for(int k = 0; k < itemCount; k++)
		{
			itemFlags[k] = 0;
		}

		bestRanks = new byte[7];
		for(int l = 0; l < 7; l++)
		{
			bestRanks[l] = 0;
		}

	}

	/**
	 * Menu input for state 52. Left and right wrap selectedColumn over 0 to 2. Up and down change
	 * the level in column 1 or the item in column 2, held within 0 to levelCount-1 and 0 to
	 * itemCount-1, so they do nothing in column 0. Every check runs on the same tick, so two
	 * requests in one tick both reach setState and the later one wins.
	 */
	private static void handleMenuInput()
	{
		if(isTapped(1L))
		{
			setState(108);
			scrollOffset = 0;
		}
		if(isTapped(8192L))
		{
			setState(111);
		}
		if(isPrevHeld(0x20004L))
		{
			if(selectedColumn > 0)
			{
				selectedColumn--;
			} else
			{
				selectedColumn = 2;
			}
		}
		if(isPrevHeld(0x40100L))
		{
			if(selectedColumn < 2)
			{
				selectedColumn++;
			} else
			{
				selectedColumn = 0;
			}
		}
		if(isPrevHeld(32784L))
		{
			if(selectedColumn == 1 && selectedLevel > 0)
			{
				selectedLevel--;
			}
			if(selectedColumn == 2 && selectedItem > 0)
			{
				selectedItem--;
			}
		}
		if(isPrevHeld(65600L))
		{
			if(selectedColumn == 1 && selectedLevel < levelCount - 1)
			{
				selectedLevel++;
			}
			if(selectedColumn == 2 && selectedItem < itemCount - 1)
			{
				selectedItem++;
			}
		}
	}
}
