/*
 * Loads a tile-map level and draws it on a 240x320 canvas, along with a loading screen whose
 * progress bar follows loadedSteps out of totalSteps. loadLevelData reads the layer-0 tile grid
 * and its packed transforms. loadBanks then builds tile images over ten calls, and buildByteFlags
 * gives each cell an attribute byte. The camera is held as fixed-point values with 10 fractional
 * bits. updateTileWindow keeps a 16x21 tile window cached in a wrapping 256x336 back buffer,
 * redrawing only newly exposed strips, and drawWorld blits that buffer and adds per-cell overlays
 * chosen by each cell's attribute flag. The level must be loaded before banks and flags, and the
 * back buffer must exist before any redraw.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
	private static int[] groupStarts = {0, 6, 15, 19, 22, 40, 43, 56, 65};
	private static int[] frameIndices = {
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
	private static int[] bonusRange = {0, 7};
	private static int[] tileBankTable = {0, 1, 2, 3, 4};
	private static int[] itemRange = {0, 6, 12, 15, 21, 27, 30};
	private static int[] counters;
	private static int[] keyMap;
	private static int[] keyIndex;
	private static byte[] dataBuffer;
	private static FrameSet soundPlayer;
	public static Random random;
	public static TileMap[] sprites;
	private static Sprite cachedSprite;
	/**
	 * Its value modulo 12 swaps flag-3 tiles with the next tile image, and modulo 16 blinks the
	 * ready prompt on the loading screen.
	 */
	public static int altitudeLevel;
	public static int screenId;
	public static boolean hasBombs;
	private static int columnCount;
	/**
	 * Together with totalSteps, this sets the filled width of the loading bar, so totalSteps must
	 * be non-zero whenever drawHud runs.
	 */
	private static int loadedSteps;
	private static int totalSteps;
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
	 * Shared read cursor for readByte. It also marks where the packed transform bytes of the
	 * current layer begin.
	 */
	private static int readOffset;
	private static byte[] levelData;
	/**
	 * Per-cell 2-bit transform for drawRegion. It is set to null when every value is zero, so
	 * drawing falls back to a plain drawImage.
	 */
	private static byte[] tileTransforms;
	/**
	 * Per-cell counters for the flag-2 animation, indexed by row modulo 21, so rows 21 apart share
	 * a slot.
	 */
	private static byte[][] tileAnimFrames;
	private static byte[] tileAttributeData;
	static int coordA;
	static int coordB;
	private static int levelOption;
	private static byte[] imageTrailer;
	private static boolean tileWindowReady;
	private static Image backBuffer;
	private static Graphics backGraphics;
	private static short layerCount;
	private static short mapWidth;
	private static short mapColumns;
	private static short mapRows;
	private static Image[] tileImages;
	/**
	 * Pixel copy of cameraX. cameraY is the matching copy of cameraYWorld, and both are refreshed
	 * by shifting right 10 bits.
	 */
	private static int cameraX2;
	private static int cameraY;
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
	static byte levelKind;
	private static byte startLevelKind;
	static short bonusScore;
	private static boolean bufferMode;
	private static PlayerEntity player;
	/**
	 * Fixed-point with 10 fractional bits, so 5120 is pixel 5.
	 */
	static int cameraX;
	static int cameraYWorld;
	static int stage;
	static int frameTick;
	static int levelLoadFlag;
	
	/**
	 * Draws the loading screen. When screenId is not 10, it draws a tiled bar from sprites[63] and
	 * overlays the filled cells clipped to 240*loadedSteps/totalSteps pixels; at 3 of 12 steps
	 * that clip is 60 pixels wide, and cell 2 marks the edge.
	 */
	private static void drawHud(Graphics gtx) {
		gtx.setClip(0, 0, 240, 320);
		if(screenId != 10) {
			gtx.setColor(72222);
			gtx.fillRect(0, 0, 240, 320);
			int barY = 320 - 2 * columnCount - sprites[63].cellHeight[0];
			int tile;
			for(tile = 0; tile < 240 / sprites[63].cellWidth[0]; ++tile) {
				sprites[63].drawCell(gtx, 0, tile * sprites[63].cellWidth[0], barY, 0);
			}
			// Tiling stops at whole cells, so when the cell width does not divide 240, one extra
			// cell is drawn flush with the right edge to cover the gap.
			if(sprites[63].cellWidth[0] < 240 && 0 != 240 % sprites[63].cellWidth[0]) {
				sprites[63].drawCell(gtx, 0, 240 - sprites[63].cellWidth[0], barY, 0);
			}
			gtx.setClip(0, barY, 240 * loadedSteps / totalSteps, sprites[63].cellHeight[1]);
			for(tile = 0; tile < 240 / sprites[63].cellWidth[1]; ++tile) {
				sprites[63].drawCell(gtx, 1, tile * sprites[63].cellWidth[1], barY, 0);
			}
			if(sprites[63].cellWidth[1] < 240 && 0 != 240 % sprites[63].cellWidth[1]) {
				sprites[63].drawCell(gtx, 1, 240 - sprites[63].cellWidth[1], barY, 0);
			}
			gtx.setColor(0);
			gtx.drawLine(0, barY - 1, 240, barY - 1);
			sprites[63].drawCell(gtx, 2, 240 * loadedSteps / totalSteps, barY, 0);
			gtx.drawLine(0, barY + sprites[63].cellHeight[2], 240, barY + sprites[63].cellHeight[2]);
			gtx.setClip(0, 0, 240, 320);
			if(screenId == 80 && stage > 0) {
				gtx.setClip(0, 0, 240, 320);
				gtx.setColor(9005898);
				gtx.fillRect(10, 30, 220, columnCount);
				gtx.setColor(0);
				gtx.drawRect(10, 30, 220, columnCount);
				selectPage(1);
				soundPlayer.setFrame(1);
				drawGlyphAt(gtx, 169 + stage, 120, 30, 1);
				soundPlayer.setFrame(0);
				drawGlyphAt(gtx, 238, 120, 30 + 2 * columnCount, 1);
				// Text entries come in pairs per stage: stage 2 uses 242 and 243. The line count
				// returned for the first entry, times columnCount, places the second entry below
				// it.
				int firstLines = countEntries(240 + (stage - 1 << 1), 200);
				drawCachedGlyph(gtx, 240 + (stage - 1 << 1), 20, 30 + 4 * columnCount, 200, firstLines * columnCount, 0, 0);
				int secondLines = countEntries(241 + (stage - 1 << 1), 200);
				drawCachedGlyph(gtx, 241 + (stage - 1 << 1), 20, 30 + (firstLines + 4) * columnCount, 200, secondLines * columnCount, 0, 0);
				// Once loading is done, the prompt shows while altitudeLevel modulo 16 is 0 to 7
				// and hides while it is 8 to 15.
				if(loadedSteps >= totalSteps && altitudeLevel % 16 < 8) {
					soundPlayer.setFrame(1);
					drawCachedGlyph(gtx, 258, 2, 320 - 2 * columnCount, 236, 2 * columnCount, 0, 1);
				}
			}
			if(loadedSteps < totalSteps) {
				selectPage(1);
				soundPlayer.setFrame(1);
				drawGlyphAt(gtx, 90, 239, 320 - 2 * columnCount, 8);
			}
		} else {
			if(screenId != 10) {
				gtx.setColor(72222);
				gtx.fillRect(0, 0, 240, 320);
				if(screenId == 80 && stage > 0) {
					gtx.setClip(0, 0, 240, 320);
					gtx.setColor(9005898);
					gtx.fillRect(10, 30, 220, columnCount);
					gtx.setColor(0);
					gtx.drawRect(10, 30, 220, columnCount);
					selectPage(1);
					soundPlayer.setFrame(1);
					drawGlyphAt(gtx, 169 + stage, 120, 30, 1);
					soundPlayer.setFrame(0);
					drawGlyphAt(gtx, 238, 120, 30 + 2 * columnCount, 1);
					int firstLines = countEntries(240 + (stage - 1 << 1), 200);
					drawCachedGlyph(gtx, 240 + (stage - 1 << 1), 20, 30 + 4 * columnCount, 200, firstLines * columnCount, 0, 0);
					int secondLines = countEntries(241 + (stage - 1 << 1), 200);
					drawCachedGlyph(gtx, 241 + (stage - 1 << 1), 20, 30 + (firstLines + 4) * columnCount, 200, secondLines * columnCount, 0, 0);
					if(loadedSteps >= totalSteps && altitudeLevel % 16 < 8) {
						soundPlayer.setFrame(1);
						drawGlyphAt(gtx, 258, 120, 320 - 2 * columnCount, 1);
					}
				}
				if(loadedSteps < totalSteps) {
					selectPage(1);
					soundPlayer.setFrame(1);
					drawGlyphAt(gtx, 90, 239, 320 - 2 * columnCount, 8);
				}
			} else {
				gtx.setColor(0);
				gtx.fillRect(0, 0, 240, 320);
			}
			// Fallback progress is a row of 4x4 dots every 6 pixels up to
			// 238*loadedSteps/totalSteps, so a full load draws 40 dots at x = 2, 8, ..., 236.
			int dotX = 2;
			int dotEnd = 238 * loadedSteps / totalSteps;
			gtx.setColor(16777215);
			for(; dotX <= dotEnd; dotX += 6) {
				gtx.fillRect(dotX, 315, 4, 4);
			}
		}
	}
	
	/**
	 * Level resources sit three apart: level n's layout is resource 3n, and buildByteFlags reads
	 * its attribute table from 3n+1. Every layer is parsed so the cursor advances, but only layer
	 * 0 is kept. The method always returns true.
	 */
	private static boolean loadLevelData(int levelIndex) {
		init("l", itemRange);
		levelData = readResource(levelIndex * 3);
		releaseStream();
		// The first four bytes and the byte after them are skipped unread.
		readOffset = 4;
		readByte(levelData);
		startLevelKind = levelKind = (byte)readByte(levelData);
		// The stored byte is scaled by 15, so 20 gives 300.
		bonusScore = (short)(((byte)readByte(levelData) & 255) * 15);
		levelLoadFlag = 1;
		coordA = readByte(levelData);
		backgroundColor = (coordB = readByte(levelData)) == 0 ? 12040119 : 6184542;
		levelOption = readByte(levelData);
		layerCount = readByte(levelData);
		for(int layer = 0; layer < layerCount; ++layer) {
			boolean hasTransforms = readByte(levelData) == 1 ? true : false;
			// Width and height are 16-bit little-endian values, low byte first.
			short width = (short)(readByte(levelData) + (readByte(levelData) << 8));
			short height = (short)(readByte(levelData) + (readByte(levelData) << 8));
			readByte(levelData);
			readByte(levelData);
			byte[] cells = new byte[width * height];
			for(int cell = 0; cell < width * height; ++cell) {
				short value;
				// 255 marks an empty cell
				if((value = readByte(levelData)) != 255) {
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
	private static short readByte(byte[] data) {
		short value = (short)data[readOffset];
		++readOffset;
		return value < 0 ? (short)(value + 256) : value;
	}
	
	// step 0 reads the bank; steps 1 to 9 each build one slice of the tile images
	private static void loadBanks(int resourceIndex, int paletteIndex, int step) {
		// Step 0 needs tileIndices from loadLevelData. The first byte's low 7 bits give the
		// palette count, and a palette index past the end is clamped to the last palette.
		if(step == 0) {
			init("t", tileBankTable);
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
			// Only tiles referenced by layer 0 get images in later steps. The others are still
			// read past so the bank cursor stays aligned.
			for(int cell = 0; cell < tileIndices.length; ++cell) {
				tileUsed[tileIndices[cell] & 255] = true;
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
	private static void updateCameraTiles() {
		cameraX2 = cameraX >> 10;
		cameraY = cameraYWorld >> 10;
		updateTileWindow();
		tileWindowReady = true;
	}
	
	private static void drawWorld(Graphics g) {
		cameraX2 = cameraX >> 10;
		cameraY = cameraYWorld >> 10;
		boolean noSplitX = false;
		boolean noSplitY = false;
		Graphics screen = g;
		int bufferLeft = (bufferColumn) << 4;
		int bufferTop = (bufferRow) << 4;
		// This is the camera's left pixel within the wrapped buffer. With bufferColumn 3,
		// tileColumn 10 and cameraX2 170, it is -112 + 170 = 58.
		int offsetX = (bufferColumn - tileColumn << 4) + cameraX2;
		int offsetY = (bufferRow - tileRow << 4) + cameraY;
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
		cameraX2 = cameraX >> 10;
		cameraY = cameraYWorld >> 10;
		overlay.setClip(0, 0, 240, 320);
		int startColumn = cameraX2 / 16;
		int row = cameraY / 16;
		int fineX = cameraX2 % 16;
		int fineY = cameraY % 16;
		int playerDX = player.targetX - cameraX >> 10;
		int playerDY = player.targetYWorld - cameraYWorld + 32 >> 10;
		// Each glow frame is held for 3 ticks, so with 4 frames the cycle is 12 ticks and tick 7
		// shows frame 2.
		int glowFrame = frameTick % (sprites[39].layerSizes[0] * 3) / 3;
		int screenY = 0;
		// The loops cover 256x336 pixels, one tile beyond the view, so the fine scroll offset
		// never leaves a gap.
		for(; row < mapRows && screenY < 336; ++row, screenY+= 16) {
			int rowBase = row % mapRows * mapColumns;
			int screenX = 0;
			for(int column = startColumn; column < mapColumns && screenX < 256; ++column, screenX+= 16) {
				byte flag;
				if((flag = cellFlag(column + rowBase)) == 1 && (6 == levelKind || !PlayerEntity.playerSide)) {
					// The distance from the player to the cell's top-left corner is tested per
					// axis, giving a 96-pixel square rather than a circle. Level kinds 4 and 6
					// draw the glow regardless of distance.
					if((playerDX - screenX + fineX > 0 ? playerDX - screenX + fineX : -(playerDX - screenX + fineX)) < 96 && (playerDY - screenY + fineY > 0 ? playerDY - screenY + fineY : -(playerDY - screenY + fineY)) < 96 || 4 == levelKind || 6 == levelKind) {
						sprites[39].drawCellEntry(overlay, 0, glowFrame, screenX - fineX, screenY - fineY, 0);
					}
				} else if(flag == 2) {
					if(row >= 0 && column >= 0 && column < mapWidth) {
						if(tileAnimFrames[row % 21][column] > 0) {
							++tileAnimFrames[row % 21][column];
							TileMap frameSet;
							short frameCount = (frameSet = sprites[26]).layerSizes[0];
							if(tileAnimFrames[row % 21][column] > frameCount) {
								tileAnimFrames[row % 21][column] = 0;
							} else {
								frameSet.drawCellEntry(overlay, 0, tileAnimFrames[row % 21][column] - 1, screenX - fineX + 8, screenY - fineY + 8, 0);
							}
						} else if(0 + (random.nextInt() & Integer.MAX_VALUE) % 1001 <= 1) {
							tileAnimFrames[row % 21][column] = 1;
						}
					}
				} else if(flag == 3) {
					int tileImage = tileIndices[column + rowBase] & 255;
					int drawX = screenX - fineX;
					int drawY = screenY - fineY;
					// Flag-3 tiles show the next tile image for 6 of every 12 altitudeLevel
					// values, matching drawTile so the overlay agrees with the buffer.
					if(altitudeLevel % 12 < 6) {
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
			if((delta = cameraX2 - (tileColumn << 4)) < 0) {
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
			if((delta = cameraY - (tileRow << 4)) < 0) {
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
			tileColumn = cameraX2 / 16;
			tileRow = cameraY / 16;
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
	 * reads tileAttributes, so buildByteFlags must run before any redraw.
	 */
	private static void drawTile(Graphics g, int cell, int x, int y) {
		if(cell < 0 || cell >= tileIndices.length)
			return;
		int tileImage = tileIndices[cell] & 255;
		if(cellFlag(cell) == 3 && altitudeLevel % 12 < 6)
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
	static boolean isInsideWorldX(int worldX) {
		if(worldX >> 10 < 0)
			return false;
		if(worldX >> 10 >= mapColumns << 4)
			return false;
		return true;
	}
	
	/**
	 * Any position outside the map by either test reads as flag 1.
	 */
	static byte tileFlagAt(int worldX, int worldY) {
		if(worldX >> 10 < 0)
			return (byte)1;
		if(worldX >> 10 >= mapColumns << 4)
			return (byte)1;
		int column = worldX / 16;
		int row = worldY / 16;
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
	private static void buildByteFlags() {
		init("l", itemRange);
		tileAttributeData = readResource(stage * 3 + 1);
		releaseStream();
		tileAttributes = new byte[tileIndices.length];
		for(int cell = 0; cell < tileIndices.length; ++cell) {
			int tileImage = tileIndices[cell] & 255;
			tileAttributes[cell] = tileAttributeData[tileImage + 4];
		}
	}
}
