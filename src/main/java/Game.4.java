/*
 * Runs the game on one full-screen canvas whose state lives entirely in static fields. run loops
 * while bit 1 of dirtyFlags is set: it times each frame, folds key input into held and double-tap
 * masks, calls tick, and then repaints. paint picks a drawing routine from screenId, and both
 * paint and run check the pause bit 2 before anything else. A pending currentText is handed to the
 * platform from paint, and run ends the game on its next pass. The integer sin, cos and angleOf
 * helpers share one quarter-wave table scaled by 1000, and getLabelData builds encoded label text
 * from page strings and application properties.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class Game extends Canvas implements Runnable {

	private static int[] groupStarts = { 0, 6, 15, 19, 22, 40, 43, 56, 65 };
	private static int[] frameIndices = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 12, 14, 15, 18, 19, 23, 27, 31, 35, 41, 45, 46, 50, 51, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 65 };
	private static int[] bonusRange = { 0, 7 };
	private static String resourceName;
	private static int[] durationTable;
	private static int[] offsets;
	private static int[] actionArray;
	private static boolean finished;
	private static boolean hasAppUrl;
	private static String currentText;
	private static byte dirX;
	private static int fontHeight;
	private static byte[] dataBuffer;
	private static short[] pageData;
	private static byte[] dataBufferF;
	private static byte[] bitmapBytes;
	private static FrameSet soundPlayer;
	private static int[] indexList;
	private static boolean canSuspend;
	/**
	 * Nonzero while the saving message is shown; run moves 1 to 2 and only reads the exit and
	 * dismiss keys at 2, and tick is skipped until it returns to 0.
	 */
	private static byte phase = 0;
	private static int[] valueTable;
	private static byte subState;
	private static boolean stateFlag;
	private static boolean modeFlag;
	private static boolean suspended;
	private static boolean busy2;
	private static int currentId;
	private static boolean continuable;
	private static int counterB;
	private static String[] messages;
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
	private static final int[][] actionTable;
	private static Game instance;
	private static Display display;
	private static boolean flagG;
	private static long frameStart;
	private static long lastFrameStart;
	/**
	 * Bit flags shared by run, paint and pause: 1 keeps the loop running, 2 means paused, 4 allows
	 * pause and auto-pause, and 8 makes run wait after each frame until bit 2 is set.
	 */
	private static int dirtyFlags;
	public static Random random;
	/**
	 * When positive, run pauses after a frame gap longer than this many milliseconds; when zero or
	 * negative, hideNotify pauses instead.
	 */
	public static short autoPauseMillis;
	private static final short[] sineTable;
	private static acecombat midlet;
	private static short[] initialHp;
	private static short[] limitsMax;
	public static TileMap[] sprites;
	private static Sprite cachedObjectA;
	private static Sprite actorScene;
	private static Sprite cachedObjectC;
	public static int altitudeLevel;
	public static int screenId;
	public static int currentStage;
	public static int cursorIndex;
	public static int cursorLimit;
	public static int cursorX;
	private static boolean flagJ;
	private static int animationTick;
	private static int[] currentItems;
	private static int menuPage;
	private static int counterBl;
	private static int counterBp;
	private static int bonusValue;
	private static int counterBA;
	private static int counterCw;
	private static int counterCx;
	private static int counterCy;
	private static int counterCz;
	private static int counterCA;
	private static int counterCB;
	private static int counterCC;
	private static int counterCD;
	private static int pageTotal;
	private static int counterCG;
	private static int counterCH;
	private static boolean flagZ2;

	public final void paint(Graphics graphics) {

		if (finished) {
			return;
		}

		// The message screen takes precedence over the paused and normal screens.
		if (phase != 0) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			graphics.setColor(0xFFFFFF);
			graphics.drawString("error saving message", 10, 10, 0);
		} else if ((dirtyFlags & 2) == 2) {
			// paused
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			graphics.setColor(0xFFFFFF);
			selectPage(1);
			soundPlayer.setFrame(0);
			drawCachedGlyph(graphics, 1, 5, 0, 230, 300, 0, 3);
		} else {
			switch (screenId) {
				case 0:
					graphics.setClip(0, 0, 240, 320);
					graphics.setColor(0);
					graphics.fillRect(0, 0, 240, 320);
					break;
				case 10:
					drawScreen(graphics);
					break;
				case 11:
					graphics.setClip(0, 0, 240, 320);
					graphics.setColor(0xFFFFFF);
					graphics.fillRect(0, 0, 240, 320);
					break;
				case 20:
					if (actorScene != null) {
						graphics.setColor(0xFFFFFF);
						graphics.fillRect(0, 0, 240, 320);
						actorScene.draw(graphics);
						// Alpha goes up and down in a 600-tick cycle, capped at 254
						boolean flashActive = (animationTick / 300 & 1) == 0;
						// Example: at tick 100 the block is even, so alpha is 300 - 100 = 200; at
						// tick 400 the block is odd, so alpha stays 100.
						int alpha = animationTick % 300;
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
						drawTiledRegion(graphics, (actorScene.posX >> 10) - actorScene.map.getOffsetX(0), (actorScene.posY >> 10) - actorScene.map.getOffsetY(0), sprites[50].cellWidth[0], sprites[50].cellHeight[0], alpha << 24 | 16777215);
					}
					break;
				case 30:
					if (cachedObjectC != null) {
						graphics.setColor(0x2878A8);
						graphics.fillRect(0, 0, 240, 320);
						cachedObjectC.setPosition(120, 160);
						cachedObjectC.draw(graphics);
						sprites[56].drawCell(graphics, 1, (240 - sprites[56].cellWidth[1]) / 2, 0, 0);
					}
					break;
				case 40:
					if (cachedObjectA != null) {
						graphics.setColor(2652328);
						graphics.fillRect(0, 0, 240, 320);
						cachedObjectA.setPosition(120, 160);
						cachedObjectA.draw(graphics);
						sprites[56].drawCell(graphics, 1, (240 - sprites[56].cellWidth[1]) / 2, 0, 0);
					}
					selectPage(2);
					soundPlayer.setFrame(0);
					break;
				case 41:
				case 51:
				case 55:
				case 80:
				case 85:
				case 95:
					drawScreen(graphics);
					break;
				case 50: {
					// Runs once each time flagJ is set and then clears it, so counterBl is only
					// forced on the first paint for these pages.
					if (flagJ) {
						if (menuPage == 8 || menuPage == 10 || menuPage == 6 || menuPage == 7 || menuPage == 15) {
							counterBl = 3;
						}

						if (menuPage == 18) {
							counterBl = 2;
						}

						flagJ = false;
					}

					graphics.setClip(0, 0, 240, 320);
					drawBackground(graphics);

					// Rows are counterBA high with a 10-pixel gap and no trailing gap, so 3 rows
					// of 20 give 3 * 30 - 10 = 80.
					int listHeight = counterBp * (counterBA + 10) - 10;
					int headerHeight = sprites[60].cellHeight[0] + 20;
					// Centres the list between the header (cell 0 of sprites[60] plus 20) and the
					// footer (cell 19 of sprites[58]).
					int textY = headerHeight + (320 - headerHeight - sprites[58].cellHeight[19] - listHeight) / 2;

					int textId;

					// Item id 95 means no heading text is drawn.
					if ((textId = currentItems[1]) != 95) {
						selectPage(2);
						soundPlayer.setFrame(0);
						if (menuPage == 8 || menuPage == 10 || menuPage == 6 || menuPage == 7 || menuPage == 15 || menuPage == 18) {
							// For these pages the text start is pushed down by the heading height,
							// which is countEntries at width 238 times fontHeight, so it cannot
							// rise into the header.
							int minY = 20 + sprites[60].cellHeight[0] + counterBA + fontHeight * countEntries(currentItems[1], 238);
							if (textY < minY) {
								textY = minY;
							}
						}
						drawCachedGlyph(graphics, textId, 1, 0, 238, textY - counterBA, 0, 33);
					}

					switch (menuType(menuPage)) {
						case 0:
							drawSubMenu(graphics);
							break;
						case 1:
						case 2:
						case 3:
							drawMenuPanel(graphics);
							break;
						case 4:
							drawGlyphAt(graphics, 27, 120, 40, bonusValue);
							break;
						default:
							break;
					}

					// currentItems[0] is an index into the same array, and the decorations use the
					// entries just before it and at it.
					drawDecoration(graphics, 0, currentItems[currentItems[0] - 1]);
					drawDecoration(graphics, 2, currentItems[currentItems[0]]);
					break;
				}
				case 52:
					drawResults(graphics);
					break;
				case 56: {
					if (flagJ) {
						paintByScreenState(graphics);
						flagJ = false;
					}

					// The clip opens from the right edge 34 pixels per counterCx step, so
					// counterCx 3 gives clipX 138; counterCw 1 shows the full width.
					int clipX = 240 - counterCx * 34;
					if (counterCw == 1) {
						clipX = 0;
					}

					if (flagZ2) {
						paintByScreenState(graphics);
					}

					graphics.setClip(clipX, 0, 240 - clipX, 320);

					sprites[49].drawCell(graphics, 0, 0, 0, 0);
					// The second frame cell is drawn only while later pages remain, that is, while
					// counterCH is below pageTotal - 1.
					if (counterCH < pageTotal - 1) {
						sprites[49].drawCell(graphics, 2, 0, 0, 0);
					}

					if (counterCw == 1) {
						if (counterCz != 0) {
							sprites[52].drawCell(graphics, counterCz - 1, sprites[49].subSrcX[0][0], sprites[49].subSrcY[0][0], 0);
						}

						selectPage(1);
						soundPlayer.setFrame(0);
						// The text is offset by counterCH * counterCG so that each page shows the
						// next slice.
						drawCachedGlyph(graphics, counterCy, counterCA, counterCB, counterCC, counterCD, counterCH * counterCG, 0);
						selectPage(1);
						soundPlayer.setFrame(1);
						drawGlyphAt(graphics, 264, sprites[49].subSrcX[0][1] + sprites[49].subOffsetY[0][1] / 2, sprites[49].subSrcY[0][1] + sprites[49].subOffsetX[0][1] / 2, 3);
					}
					graphics.setClip(0, 0, 240, 320);
					break;
				}
				case 60:
					paintMainScreen(graphics);
					break;
				case 70:
					drawMission(graphics);
					break;
				case 90:
					paintByScreenState(graphics);
					break;
				case 100:
				case 110:
				case 111:
					drawScreen(graphics);
					break;
				case 104:
					drawTitle(graphics);
					break;
				case 105:
					drawHud(graphics);
					break;
				case 106:
					drawPause(graphics);
					break;
				case 107:
					drawGameOver(graphics);
					break;
				case 108:
					drawStats(graphics);
					break;
				default:
					break;
			}
		}
		// A pending platform request is issued once, then the game finishes
		if (currentText != null) {
			String request = currentText;
			currentText = null;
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
		while ((dirtyFlags & 1) == 1) {
			// Counts loop passes; the double-tap check compares key timestamps against it.
			altitudeLevel++;
			try {
				if (finished) {
					exitGame();
					return;
				}
				// While paused, the loop only sleeps and repaints, so tick and input handling are
				// skipped.
				if ((dirtyFlags & 2) == 2) {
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
			if (autoPauseMillis > 0 && (dirtyFlags & 4) == 4 && elapsed > autoPauseMillis) {
				pause();
			}

			// Frame limiter: at most one frame every 65 ms
			if (flagG && elapsed < 65L) {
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

			// Held keys are merged into prevHeld when there were new presses or at least 300 ms
			// have passed since the last merge.
			if (elapsedA != 0L || System.currentTimeMillis() - lastInputTime > 300L) {
				prevHeld |= currentKeys;
				lastInputTime = System.currentTimeMillis();
			}

			// counterF counts down frames in which all input is discarded, and the input state is
			// reset when it reaches zero.
			if (counterF > 0) {
				counterF--;
				currentKeys = 0L;
				elapsedA = 0L;
				elapsedC = 0L;
				if (counterF == 0) {
					resetInputState();
				}
			}

			lastFrameStart = frameStart;
			// This frame's presses move to elapsedB, and elapsedA is cleared.
			elapsedB = elapsedA;
			elapsedA = 0L;

			// A second press within 15 frames counts as a double tap
			for (int i = 0; i < counterE; i++) {
				long keyFlag = 1L << i;
				if ((elapsedB & keyFlag) != 0L) {
					// Example: a key stored at pass 100 and pressed again at pass 110 gives 10 <
					// 15, so it fires and the timestamp resets to 0, making a third press start a
					// new pair.
					if (altitudeLevel - keyTimestamps[i] < 15L) {
						firedKeys |= keyFlag;
						keyTimestamps[i] = 0L;
					} else {
						keyTimestamps[i] = altitudeLevel;
					}
				}
			}

			elapsedC = 0L;

			if (phase != 0) {
				if (phase == 1) {
					phase = 2;
				}
				if (phase == 2) {
					if (isTapped(532480L)) {
						exitGame();
					} else if (isTapped(20512L)) {
						phase = 0;
					}
				}
			} else if ((dirtyFlags & 2) != 2) {
				tick(elapsed);
			}

			// Per-frame masks are cleared after tick, so each press and double tap is seen for one
			// frame only.
			elapsedB = 0L;
			prevHeld = 0L;
			firedKeys = 0L;
			for (int i = 0; i < 32; i++) {
				if (0L != 0L) {
					for (int j = 0; j < actionTable[i].length; j++) {
						releaseKey(actionTable[i][j]);
					}
				}
			}
			// In bit-8 mode the loop holds here after a frame until something sets the pause bit.
			if ((dirtyFlags & 8) == 8) {
				while ((dirtyFlags & 2) != 2) {
					try {
						Thread.sleep(1L);
					} catch (Exception e) {
					}
				}
			}

			// serviceRepaints blocks until paint finishes, so drawing never overlaps the next
			// tick.
			if ((dirtyFlags & 1) == 1) {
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
	 * bit-8 mode; it sets the pause bit first and then waits for busy2 and waitWhileBusy before
	 * closing the player.
	 */
	public static void pause() {
		resetInputState();
		if ((dirtyFlags & 4) == 4 && canSuspend) {
			if ((dirtyFlags & 1) == 1 && (dirtyFlags & 2) != 2 && (dirtyFlags & 8) != 8) {
				dirtyFlags |= 2;
				while (busy2) {
					try {
						Thread.sleep(1L);
					} catch (Exception e) {
					}
				}

				waitWhileBusy();
				// suspended makes the counter update and closePlayer happen once per suspension.
				if (!suspended) {
					suspended = true;
					// If continuable, counterB counts down by one per suspension, so 2 becomes 1
					// and currentId is kept; otherwise it drops to 0 and currentId becomes -1.
					if (continuable) {
						if (counterB > 0) {
							counterB--;
						}
					} else {
						counterB = 0;
					}

					if (counterB == 0) {
						currentId = -1;
					}

					closePlayer();
				}
			}
		}
	}

	public static void shutdown() {
		// Does nothing unless running; clearing dirtyFlags ends the run loop and removes the pause
		// and mode bits.
		if ((dirtyFlags & 1) == 1) {
			if (flagE) {
				releasePlayer();
			}

			saveProgress(true);
			updateFrameTime();
			dirtyFlags = 0;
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
			// Odd degrees round down to the even entry, so 45 uses index 22 (44 degrees).
			return sineTable[a / 2];
		} else if (a < 180) {
			a -= 90;
			// Mirrored index: 120 becomes 30, giving index 30; 90 gives index 45, so the table
			// needs at least 46 entries.
			return -sineTable[(90 - a) / 2];
		} else if (a < 270) {
			a -= 180;
			return -sineTable[a / 2];
		} else {
			a -= 270;
			return sineTable[(90 - a) / 2];
		}
	}

	public static int angleOf(int x, int y) {
		if (x == 0 && y == 0) {
			return 0;
		}
		// Negative y and negative x are reflected into the first quadrant, so (-3, -4) becomes 360
		// - angleOf(-3, 4), which is 360 - (180 - angleOf(3, 4)).
		if (y < 0) {
			return 360 - angleOf(x, -y);
		}
		if (x < 0) {
			return 180 - angleOf(-x, y);
		}

		int r = 0;
		long systemAngle = x * 1000 * x / (x * x + y * y);
		int len = sineTable.length;

		for (int a = 0; a < len; a++) {
			if (systemAngle >= sineTable[a] * sineTable[a] / 1000) {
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
			case 12: return limitsMax;
			case 13: return initialHp;
			case 14: labelText = "[0]"; break;
			case 15: labelText = "\u00B6"; break;
			// Any unlisted number, including 11, encodes an empty label.
			default: labelText = ""; break;
		}
		return encodeText(labelText);
	}
}
