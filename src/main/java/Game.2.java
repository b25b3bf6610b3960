/*
 * Draws text with a bitmap font and manages the string packs it displays on a canvas. Font pages
 * are read from resources into per-glyph metric arrays and an image strip held by a FrameSet, and
 * selectPage copies a page's arrays into the shared static fields that every draw and measure call
 * reads, so a page must be loaded and selected first. Text is a short array of glyph indexes where
 * 65534 ends a line, 65535 is skipped and 65532 is followed by an image-frame number. loadPack
 * fills frameData, or the marked-string cache, from a pack resource; wrapLayout computes line
 * breaks, cached per id in five clipCache slots with round-robin eviction, and drawWrappedLines
 * draws those lines inside a box.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Game extends Canvas implements Runnable {
 /**
  * Largest rise above the baseline among uppercase letters of the page most recently loaded.
  */
 private static int maxUpperHeight;

 private static byte spaceWidth;

 private static byte defaultSpacing;

 private static byte packId;

 /**
  * Element 0 is the loaded pack id or -1 when none, element 1 its first string id, element 2 its
  * string count.
  */
 private static short[] loadedPackInfo = new short[3];

 /**
  * Five wrapped layouts from wrapLayout; element 0 of each holds the string id it was built for.
  */
 private static short[][] clipCache = new short[5][];

 /**
  * Next clipCache slot to evict when all five are full; it cycles 0 to 4.
  */
 private static byte nextEvictSlot;

 /**
  * Encoded pack names indexed by pack id, filled only for packs whose resource exists.
  */
 private static short[][] labelTable;

 /**
  * Positions in the pack index list of the packs that exist, in list order.
  */
 private static int[] indexListJ;

 private static int[] listK;

 private static int extraRows;

 private static boolean canSuspend;

 private static int[] durationTable;

 private static long[] keyTimestamps;

 public static int currentStage;
 public static int cursorIndex;

 public static int cursorLimit;

 private static int[] fileOffsets = {0, 3, 7};

 private static int[] groupStarts = {0, 6, 15, 19, 22, 40, 43, 56, 65};

 private static int[] frameIndices = {0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 12, 14, 15, 18, 19, 23, 27, 31, 35, 41, 45, 46, 50, 51, 53,
   54, 55, 56, 57, 58, 59, 60, 61, 62, 65};

 private static int[] bonusRange = {0, 7};

 private static int[] thresholds;

 private static int[] indexTable;

 private static String currentText;

 private static int frameDelay;

 /**
  * Character for each glyph index, with one extra sentinel entry at the end that also serves as a
  * break point in wrapLayout.
  */
 private static char[] charBuffer;
 private static int fontHeight;

 private static int maxWidth;

 private static int maxHeight;

 private static int glyphCount;

 private static int extraGlyphCount;

 private static int footerSize;

 private static byte[] dataBufferA;

 private static byte[] dataBuffer;

 private static byte[] dataBufferA2;

 private static byte[] dataBufferB;

 private static byte[] dataBufferC;

 /**
  * Per glyph: -1 when it is drawn directly, otherwise the index of its first part in
  * choiceRecords, dataBufferF and bitmapBytes.
  */
 private static short[] codeBuffer;

 private static short[] choiceRecords;

 private static byte[] dataBufferF;

 private static byte[] bitmapBytes;

 private static FrameSet soundPlayer;

 private static int ascent;
 private static int advanceBias;
 /**
  * Index of the font page whose arrays are in the shared fields, or -1 before any page is loaded.
  */
 private static int cachedClipY = -1;

 private static byte[][][] mapData;

 private static short[][][] frameTiles;

 private static byte[][][] tileFlags;

 private static int[][] pageMetrics;

 private static short[][] animFrames;

 private static FrameSet[] pageAnims;

 private static short[][] cacheLines;

 private static int cacheCount = 0;
 /**
  * Holds marked strings, those containing a 65535 value, by slot; cacheIds gives each slot's
  * string id and cacheCount the slots in use.
  */
 private static short[][] cacheEntries;

 private static short[] cacheIds;

 private static short[][] frameData;
 private static short[][] bankLines;

 /**
  * Loads font page page once, from resource 1+2*page for metrics and the next resource for the
  * image, so page 2 reads resources 5 and 6. It needs loadText to have run, since every array is
  * sized by charBuffer, and leaves the new page selected.
  */
 private static void loadPage(int page) {
  if (pageAnims[page] != null)
   return;
  init("fn", fileOffsets);
  int resource;
  byte[] data = readResource(resource = 1 + (page << 1));
  int offset = 3;
  byte height = data[0];
  byte baseline = data[1];
  spaceWidth = data[2];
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
  int count = charBuffer.length;
  dataBufferA = new byte[count];
  dataBuffer = new byte[count];
  dataBufferB = new byte[count];
  dataBufferC = new byte[count];
  dataBufferA2 = new byte[count];
  codeBuffer = new short[count];
  advanceBias = defaultSpacing;
  if (extraGlyphCount > 0) {
   choiceRecords = new short[extraGlyphCount << 1];
   dataBufferF = new byte[extraGlyphCount << 1];
   bitmapBytes = new byte[extraGlyphCount << 1];
  }
  mapData[page] = new byte[5][];
  frameTiles[page] = new short[1][];
  pageMetrics[page] = new int[6];
  tileFlags[page] = new byte[2][];
  // A plain glyph record is a 2-byte index, then width, height, image x, image y and rise above
  // baseline, in the order drawGlyph reads them.
  for (int n = 0; n < glyphCount; n++) {
   int code = readUnsignedShort(data, offset);
   offset += 2;
   dataBufferA[code] = data[offset++];
   dataBuffer[code] = data[offset++];
   dataBufferB[code] = data[offset++];
   dataBufferC[code] = data[offset++];
   dataBufferA2[code] = data[offset++];
   codeBuffer[code] = -1;
  }
  // The sentinel index is forced plain so drawGlyph never follows a part chain from it.
  codeBuffer[charBuffer.length - 1] = -1;
  // composite glyphs are drawn from two parts each
  for (int n = 0; n < extraGlyphCount; n++) {
   int code = readUnsignedShort(data, offset);
   offset += 2;
   // A composite record stores width, height and rise, then two parts of sub-glyph index, x byte
   // and y byte; it has no image position of its own.
   dataBufferA[code] = data[offset++];
   dataBuffer[code] = data[offset++];
   dataBufferA2[code] = data[offset++];
   codeBuffer[code] = part;
   for (int p = 0; p < 2; p++) {
    int subGlyph = readUnsignedShort(data, offset);
    offset += 2;
    choiceRecords[part] = (short)subGlyph;
    dataBufferF[part] = data[offset++];
    bitmapBytes[part] = data[offset++];
    part = (short)(part + 1);
   }
  }
  // Glyphs 0 and 1 always advance by spaceWidth regardless of what the record held.
  dataBufferA[0] = spaceWidth;
  codeBuffer[0] = -1;
  dataBufferA[1] = spaceWidth;
  codeBuffer[1] = -1;
  byte[] imageData = readResource(resource + 1);
  soundPlayer = new FrameSet();
  soundPlayer.load(imageData, 0, false);
  soundPlayer.setFrame(0);
  mapData[page][0] = dataBuffer;
  mapData[page][1] = dataBufferA;
  mapData[page][2] = dataBufferA2;
  mapData[page][3] = dataBufferF;
  mapData[page][4] = bitmapBytes;
  frameTiles[page][0] = choiceRecords;
  tileFlags[page][0] = dataBufferB;
  tileFlags[page][1] = dataBufferC;
  animFrames[page] = codeBuffer;
  pageMetrics[page][0] = spaceWidth;
  pageMetrics[page][1] = defaultSpacing;
  pageMetrics[page][2] = fontHeight;
  pageMetrics[page][3] = ascent;
  pageMetrics[page][4] = extraGlyphCount;
  pageMetrics[page][5] = footerSize;
  pageAnims[page] = soundPlayer;
  // The page just loaded is now the one whose arrays fill the shared fields, so selectPage can
  // skip copying it.
  cachedClipY = page;
  int length = charBuffer.length;
  frameDelay = 0;
  maxUpperHeight = 0;
  maxWidth = 0;
  maxHeight = 0;
  // These maxima cover only letters a to z and A to Z; maxWidth and maxHeight take the glyph
  // height and rise, not the width.
  for (int k = 0; k < length; k++) {
   char c = charBuffer[k];
   if ((c >= 'a' && c <= 'z') || isUpperCaseLetter(c)) {
    if (dataBuffer[k] > maxWidth)
     maxWidth = dataBuffer[k];
    if (dataBufferA2[k] > maxHeight)
     maxHeight = dataBufferA2[k];
    if (isUpperCaseLetter(charBuffer[k])) {
     if (dataBuffer[k] > frameDelay)
      frameDelay = dataBuffer[k];
     if (dataBufferA2[k] > maxUpperHeight)
      maxUpperHeight = dataBufferA2[k];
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
 private static void selectPage(int page) {
  int spacing = pageMetrics[page][1];
  if (cachedClipY != page) {
   dataBuffer = mapData[page][0];
   dataBufferA = mapData[page][1];
   dataBufferA2 = mapData[page][2];
   dataBufferF = mapData[page][3];
   bitmapBytes = mapData[page][4];
   choiceRecords = frameTiles[page][0];
   dataBufferB = tileFlags[page][0];
   dataBufferC = tileFlags[page][1];
   codeBuffer = animFrames[page];
   spaceWidth = (byte)pageMetrics[page][0];
   defaultSpacing = (byte)pageMetrics[page][1];
   fontHeight = pageMetrics[page][2];
   ascent = pageMetrics[page][3];
   extraGlyphCount = pageMetrics[page][4];
   footerSize = pageMetrics[page][5];
   soundPlayer = pageAnims[page];
  }
  cachedClipY = page;
  advanceBias = spacing;
 }

 /**
  * Reads resource 0 once: a 2-byte count, then that many 2-byte character codes. A count of 95
  * gives 96 entries, with the sentinel at index 95.
  */
 private static void loadText() {
  if (charBuffer != null)
   return;
  init("fn", fileOffsets);
  byte[] data = readResource(0);
  int offset = 0;
  int count = readUnsignedShort(data, 0);
  charBuffer = new char[count + 1];
  offset += 2;
  charBuffer[count] = '\u00b6';
  for (int i = 0; i < count; i++) {
   charBuffer[i] = (char)readUnsignedShort(data, offset);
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
     soundPlayer.setFrame(frame);
     continue;
    }
    drawGlyph(graphics, code, x, baseline);
    // Codes 65532 and 65534 are handled above, so this always adds the glyph width plus
    // advanceBias.
    x += ((code & 0xFFFF) == 65532) ? 0 : (((code & 0xFFFF) == 65534) ? spaceWidth : (dataBufferA[code & 0xFFFF] + advanceBias));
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
  while (codeBuffer[glyph] != -1) {
   int part = codeBuffer[glyph];
   int offsetX;
   byte advance;
   if (dataBufferF[part + 1] < 0) {
    offsetX = -dataBufferF[part + 1];
    advance = 0;
   } else {
    offsetX = dataBufferF[part];
    advance = dataBufferF[part + 1];
   }
   drawGlyph(graphics, choiceRecords[part], x + offsetX, y + bitmapBytes[part]);
   part++;
   glyph = choiceRecords[part];
   y += bitmapBytes[part];
   x += advance;
  }
  int top = y - dataBufferA2[glyph];
  byte width = dataBufferA[glyph];
  byte height = dataBuffer[glyph];
  int imageX = dataBufferB[glyph] & 0xFF;
  int imageY = dataBufferC[glyph] & 0xFF;
  // Cells entirely off a 240 by 320 area, or with zero size, are not drawn.
  if (x > 240 || top > 320 || x + width < 0 || top + height < 0 || width == 0 || height == 0)
   return;
  graphics.setClip(x, top, width, height);
  // Clipping to the cell and offsetting by the image position makes only this glyph's region of
  // the strip appear; anchor 20 is TOP|LEFT.
  graphics.drawImage((soundPlayer.frames[soundPlayer.currentFrame]), x - imageX, top - imageY, 20);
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
     width += ((sequence[from] & 0xFFFF) == 65532) ? 0 : (((sequence[from] & 0xFFFF) == 65534) ? spaceWidth : (dataBufferA[sequence[from] & 0xFFFF] + advanceBias));
    }
   }
  if (width > widest)
   widest = width;
  return widest - advanceBias;
 }

 private static void setAnimFrame(int frame) {
  soundPlayer.setFrame(frame);
 }

 private static boolean isUpperCaseLetter(char c) {
  if (c >= 'A' && c <= 'Z')
   return true;
  return false;
 }

 /**
  * Linear search of the marked-string ids; -1 when absent.
  */
 private static int indexOfCacheSlot(int id) {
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
  if (clipCache[slot] == null || clipCache[slot][1] != width || clipCache[slot][2] != advanceBias || clipCache[slot][3] != cachedClipY) {
   clipCache[slot] = wrapLayout(getPage(id), width);
   clipCache[slot][0] = (short)id;
  }
  return clipCache[slot];
 }

 // layout: id, width, spacing, page, then per line its last index and its width
 private static short[] wrapLayout(short[] sequence, int width) {
  // Sized for a break at every element, which bounds the line count.
  int[] layout = new int[4 + 2 * sequence.length];
  layout[0] = -1;
  layout[1] = width;
  layout[2] = advanceBias;
  layout[3] = cachedClipY;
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
    if (sequence[s] == 0 || sequence[s] == charBuffer.length - 1) {
     breakAt = s;
     breakWidth = lineWidth;
    }
    lineWidth += ((sequence[s] & 0xFFFF) == 65532) ? 0 : (((sequence[s] & 0xFFFF) == 65534) ? spaceWidth : dataBufferA[sequence[s] & 0xFFFF] + advanceBias);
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
   if (clipCache[i] == null) {
    if (allocate && free < 0)
     free = i;
   } else if (clipCache[i][0] == id) {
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
  if (slot >= 0 && slot < 5 && clipCache[slot] != null) {
   // The pointer moves only when its own slot is evicted, so full-cache evictions go round-robin.
   if (nextEvictSlot == slot)
    nextEvictSlot = (byte)((nextEvictSlot + 1) % 5);
   clipCache[slot] = null;
  }
 }

 /**
  * Sets up 338 string ids, 67 marked-string slots and 16 bank lines; the loop over i runs once.
  */
 private static void initCaches() {
  loadText();
  frameData = new short[338][];
  for (int i = 0; i <= 0; i++)
   loadedPackInfo[0] = -1;
  cacheEntries = new short[67][];
  cacheLines = new short[67][];
  cacheIds = new short[67];
  cacheCount = 0;
  for (int i = 0; i < 67; i++)
   cacheIds[i] = -1;
  bankLines = new short[16][];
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
   byte count = (stream = openStream("I")).readByte();
   labelTable = new short[stream.readByte() + 1][];
   listK = new int[count];
   int available = 0;
   for (int i = 0; i < count; i++) {
    listK[i] = stream.readByte();
    if (hasPack(listK[i])) {
     labelTable[listK[i]] = encodeText(readUtfString(stream));
     available++;
    } else {
     readUtfString(stream);
    }
   }
   stream.close();
   extraRows = available;
   indexListJ = new int[available];
   DataInputStream secondStream;
   byte secondCount = (secondStream = openStream("I")).readByte();
   secondStream.readByte();
   int index = 0;
   for (int i = 0; i < secondCount; i++) {
    listK[i] = secondStream.readByte();
    readUtfString(secondStream);
    if (hasPack(listK[i])) {
     indexListJ[index] = i;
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
   clipCache[i] = null;
  if (cacheEntries != null)
   for (int i = 0; i < 67; i++)
    cacheEntries[i] = null;
  if (bankLines != null)
   for (int i = 0; i < 16; i++)
    bankLines[i] = null;
 }

 /**
  * Opening the resource is the only test; a null stream or any exception counts as absent.
  */
 private static boolean hasPack(int id) {
  boolean found = false;
  try {
   DataInputStream stream;
   if ((stream = openStream("PACK" + id)) != null) {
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
  * with the same id, and leave frameData. loadedPackInfo[0] is set only after the whole read
  * succeeds.
  */
 private static void loadPack() {
  if (loadedPackInfo[0] == packId)
   return;
  try {
   DataInputStream stream;
   (stream = openStream("PACK" + packId)).skip(0L);
   stream.skip(stream.readUnsignedShort());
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
    frameData[id] = readShortArray(stream);
    boolean marked = false;
    for (int k = 0; k < frameData[id].length; k++) {
     if ((frameData[id][k] & 0xFFFF) == 65535) {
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
      cacheLines[cacheCount] = frameData[id];
      cacheIds[cacheCount++] = (short)id;
     } else {
      cacheLines[slot] = frameData[id];
      cacheIds[slot] = (short)id;
     }
     frameData[id] = null;
    }
   }
   stream.close();
   System.gc();
   loadedPackInfo[0] = (short)packId;
   if (!canSuspend)
    canSuspend = true;
  } catch (Exception exception) {}
 }

 /**
  * Clears frameData for the loaded pack's id range and evicts any wrapped layout of those ids,
  * then records that no pack is loaded.
  */
 private static void unloadPack() {
  for (int n = 0; n <= 0; n++) {
   if (loadedPackInfo[0] != -1) {
    int id = loadedPackInfo[1];
    short count = loadedPackInfo[2];
    for (int k = 0; k < count; k++) {
     frameData[id] = null;
     int slot;
     if ((slot = indexOfCacheSlot(id)) > 0)
      cacheEntries[slot] = null;
     evictCacheSlot(findCacheSlot(id, false));
     id++;
    }
    loadedPackInfo[0] = -1;
   }
  }
 }

 private static void drawSequenceAt(Graphics graphics, short[] sequence, int x, int y, int anchor) {
  drawAlignedSequence(graphics, sequence, sequence.length - 1, x, y, anchor);
 }

 private static void drawGlyphAt(Graphics graphics, int id, int x, int y, int anchor) {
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

 private static boolean drawCachedGlyph(Graphics graphics, int id, int x, int y, int width, int height, int firstLine, int anchor) {
  short[] sequence = getPage(id);
  short[] layout = getWrappedLayout(id, width);
  return drawWrappedLines(graphics, sequence, layout, x, y, width, height, firstLine, anchor);
 }

 /**
  * Unlike drawCachedGlyph, this builds a fresh layout on every call and always starts at the first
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
   } else if ((firstLine = lines - height % lineHeight) < 0) {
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
     soundPlayer.setFrame(frame);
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
}
