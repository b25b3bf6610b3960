/*
 * Draws the in-game overlay on a fixed 240×320 canvas, runs a paged text-screen transition, and
 * keeps a small pool of floating items. drawHud paints the scene and then layers gauges, a radar,
 * a level progress bar, flashing text and an optional dialog decoration on top. It reads world
 * positions in fixed point, where a right shift by 10 gives whole units. beginScreen sets up the
 * text box and page count, and updateTransition then advances it once per tick through opening,
 * waiting and closing phases. addItem, overlapsItem and removeItem share itemData and itemFrames,
 * which store up to 16 slots of 9 shorts each, packed from slot 0.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas
  implements Runnable
{
  private static int[] groupStarts = { 0, 6, 15, 19, 22, 40, 43, 56, 65 };
  private static int[] frameIndices = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 12, 14, 15, 18, 19, 23, 27, 31, 35, 41, 45, 46, 50, 51, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 65 };

  private static int[] bonusRange = { 0, 7 };

  private static int[] counters;

  private static int fontHeight;

  private static byte[] dataBufferA;

  private static byte[] dataBufferC;

  private static FrameSet soundPlayer;

  private static byte[][][] mapData;

  /**
   * Number of stages that continueStage cycles through when a bonus screen is replayed;
   * continueStage wraps back to 0 after extraRows - 1.
   */
  private static int extraRows;

  private static String[] menuLabels;

  public static short autoPauseMillis;

  public static TileMap[] sprites;

  public static int currentStage;

  public static int cursorIndex;

  public static int cursorLimit;

  public static int cursorX;

  public static int frameTick;

  /**
   * When set, closing the transition moves to the next stage, reloads its pack and replays the
   * same screen instead of calling setState(90).
   */
  private static boolean bonusActive;

  /**
   * screenTextId, screenParam and screenFlags keep beginScreen's arguments, so updateTransition
   * can restart an identical screen after a bonus reload.
   */
  private static int screenTextId;

  private static int screenParam;

  private static int screenFlags;

  private static byte[][] commandTable;

  private static int continueStage;

  static boolean easyMode;

  static boolean forceRepaint;

  static int coinCount2;

  static int bonusCount2;

  static int coordZ;

  /**
   * When set, the progress bar shows the level as finished: the indicator sits at the top of the
   * track, whatever the scroll position.
   */
  private static boolean dirty;

  private static Image backBuffer;

  static byte gameMode;

  /**
   * markerPositions holds world Y values in the same fixed point as boundsBottom; only the first
   * markerCount entries are drawn as ticks on the progress bar.
   */
  private static int markerCount;

  private static int[] markerPositions;

  static Sprite2[] bullets;

  private static PlayerEntity player;

  /**
   * Scroll bounds in fixed point. The radar window and the progress bar are both worked out from
   * boundsTop, boundsRight and boundsBottom.
   */
  static int boundsTop;

  static int boundsRight;

  static int boundsBottom;

  static int viewHeight;

  static boolean bigScreen;

  static int messageId;

  static int blinkCounter;

  static boolean debugMode;

  static int flashTimer;

  static int flashTextId;

  static boolean dialogShown;

  private static Image radarImage;

  /**
   * 0 means opening, 1 means waiting for taps to turn pages, and 2 means closing; transitionStep
   * counts from 0 up to 7 while opening and back down to 0 while closing.
   */
  private static int transitionPhase;

  private static int transitionStep;

  private static int transitionTextId;

  private static int dialogCursor;

  private static int textLeft;

  private static int textTop;

  private static int textWidth;

  private static int textHeight;

  private static int transitionFlags;

  private static int pageTotal;

  private static int linesPerPage;

  private static int pageIndex;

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
   * Number of occupied item slots, from 0 to 16. Slot i uses itemData[i*9 .. i*9+8] and
   * itemFrames[i].
   */
  static int activeSlots;

  // 9 shorts per item slot
  private static short[] itemData;

  /**
   * Frame arrays, one per slot, in the same order as itemData. addItem stores the caller's array
   * reference here.
   */
  private static short[][] itemFrames;

  /**
   * Paints the scene first, so every HUD element drawn after it lands on top. Gauges are filled by
   * drawing the empty cell and then redrawing the full cell through a clip that is fill pixels
   * tall and anchored at the bottom. Because of this, the clip must be reset to 0,0,240,320 before
   * each unclipped element.
   */
  private static void drawHud(Graphics graphics)
  {
    drawScene(graphics);
    selectPage(0);

    setAnimFrame(2);
    // In mode 4 an exit countdown is shown. At 105 a fixed text appears; otherwise the count
    // blinks, visible when blinkCounter % 10 is 6 to 9, and is shown as exitCountdown / 15 clamped
    // to 0..6. For example, 90 shows 6 and 44 shows 2.
    if (4 == gameMode)
    {
      if (105 == PlayerEntity.exitCountdown) {
        drawCachedGlyph(graphics, 157, 0, -3, 240, 320, 0, 1);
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
        drawWrappedSequence(graphics, encodeText(new StringBuffer().append(getPageText(293)).append(" ").append(0 >= PlayerEntity.escapeTimer / 15 ? 0 : PlayerEntity.escapeTimer / 15).toString()), sprites[51].getCellWidth(1) + 3, 0, 240 - sprites[51].getCellWidth(1) - sprites[51].getCellWidth(4) - 6 - lookupIndex("0"), 320, 1);
    }
    else if (bigScreen) {
      if (messageId != 145)
        drawCachedGlyph(graphics, messageId, sprites[51].getCellWidth(1) + 3, 0, 240 - sprites[51].getCellWidth(1) - sprites[51].getCellWidth(4) - 6, 320, 0, 1);
    }
    else
    {
      drawText(graphics, new StringBuffer().append("").append(PlayerEntity.bonus).toString(), 120, -3, 1);
    }
    // The special gauge is full when specialCooldown is 0. For example, a cooldown of 225 out of
    // 450 fills half of cell 2's height.
    if ((PlayerEntity.playerSide) && (gameMode != 3) && (gameMode != 6) && (gameMode != 4) && (!easyMode))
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
      // fill is 0 when launchTimer is 70 and the full cell size when it is 0.
      int fill = sprites[51].getCellWidth(5) * (70 - PlayerEntity.launchTimer) / 70;
      graphics.setClip(240 - sprites[51].getCellWidth(5) - 3, 3 + sprites[51].getCellHeight(5) - fill, sprites[51].getCellWidth(5), fill);
      sprites[51].drawCell(graphics, 4, 240 - sprites[51].getCellWidth(4) - 3, 3, 0);
    }

    // radar
    int radarY = 320 - (sprites[51].getCellHeight(15) - 6) - 3 - sprites[58].getCellHeight(19);
    graphics.setClip(3, radarY - 3, sprites[51].getCellWidth(15) - 6 + 6, sprites[51].getCellHeight(15) - 6 + 6);
    graphics.drawImage(radarImage, 6, radarY, 20);
    sprites[51].drawCell(graphics, 15, 3, radarY - 3, 0);
    graphics.setClip(6, radarY, sprites[51].getCellWidth(15) - 6, sprites[51].getCellHeight(15) - 6);
    // The radar shows world Y from one view height above boundsTop down to 1.5 view heights below
    // it. Only entities with a positive params[2] that are at least 64 units from either side wall
    // are plotted.
    int radarTop = boundsTop - viewHeight;
    for (int k = 0; k < bullets.length; k++) {
      if ((bullets[k] != null) && (bullets[k].params[2] > 0) && (bullets[k].posY > radarTop) && (bullets[k].posY < boundsTop + viewHeight * 3 / 2) && (bullets[k].posX > 65536) && (bullets[k].posX < boundsRight - 65536))
      {
        // The world X range 64 .. (boundsRight>>10) - 64 is scaled onto the inner radar width,
        // plus a 6 px border. For example, with a 60 px inner width and boundsRight>>10 = 368, an
        // x of 184 units maps to 120*60/240 + 6 = 36. Y maps a fixed span of 800 units, starting
        // 24 units above radarTop, onto the inner height.
        int markerX = ((bullets[k].posX >> 10) - 64) * (sprites[51].getCellWidth(15) - 6) / ((boundsRight >> 10) - 128) + 3 + 3;
        int markerY = ((bullets[k].posY >> 10) + 24 - (radarTop >> 10)) * (sprites[51].getCellHeight(15) - 6) / 800;
        // Entities of types 9, 10 and 11 are plotted in blue (255); all others are plotted in red.
        if ((bullets[k].params[0] == 9) || (bullets[k].params[0] == 10) || (bullets[k].params[0] == 11)) {
          graphics.setColor(255);
        }
        else {
          graphics.setColor(16711680);
        }
        // params[1] selects the marker shape: a two-row chevron, a five-row diamond, or by default
        // a 2×2 dot.
        switch (bullets[k].params[1]) {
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
    // The two layer sprites are drawn as 2×2 dots in the current white color. They are skipped
    // when their params[0] is 11 or 8.
    if ((Sprite2.uiLayer != null) && (11 != Sprite2.uiLayer.params[0]) && (8 != Sprite2.uiLayer.params[0])) {
      graphics.fillRect(((Sprite2.uiLayer.posX >> 10) - 64) * (sprites[51].getCellWidth(15) - 6) / ((boundsRight >> 10) - 128) + 3 + 3 - 1, radarY + ((Sprite2.uiLayer.posY >> 10) + 24 - (radarTop >> 10)) * (sprites[51].getCellHeight(15) - 6) / 800 - 1, 2, 2);
    }

    if ((Sprite2.hudLayer != null) && (11 != Sprite2.hudLayer.params[0]) && (8 != Sprite2.hudLayer.params[0])) {
      graphics.fillRect(((Sprite2.hudLayer.posX >> 10) - 64) * (sprites[51].getCellWidth(15) - 6) / ((boundsRight >> 10) - 128) + 3 + 3 - 1, radarY + ((Sprite2.hudLayer.posY >> 10) + 24 - (radarTop >> 10)) * (sprites[51].getCellHeight(15) - 6) / 800 - 1, 2, 2);
    }

    if (PlayerEntity.followTarget2 != null)
    {
      int targetX;
      int targetY;
      // A target of type 117 is pinned horizontally at 48 units right of centre. Its Y is clamped
      // to no lower than boundsTop and raised by the height of sprites[16] cell 0 before the usual
      // radar scaling is applied.
      if (117 == PlayerEntity.followTarget2.type) {
        targetX = ((boundsRight / 2 + 49152 >> 10) - 64) * (sprites[51].getCellWidth(15) - 6) / ((boundsRight >> 10) - 128) + 3 + 3;
        targetY = ((PlayerEntity.followTarget2.posY <= boundsTop ? PlayerEntity.followTarget2.posY : boundsTop) >> 10) - sprites[16].getCellHeight(0);
        targetY = (targetY + 24 - (radarTop >> 10)) * (sprites[51].getCellHeight(15) - 6) / 800;
      }
      else {
        targetX = ((PlayerEntity.followTarget2.posX >> 10) - 64) * (sprites[51].getCellWidth(15) - 6) / ((boundsRight >> 10) - 128) + 3 + 3;
        targetY = ((PlayerEntity.followTarget2.posY >> 10) + 24 - (radarTop >> 10)) * (sprites[51].getCellHeight(15) - 6) / 800;
      }
      graphics.setColor(16776960);
      for (int step = 0; step <= 2; step++) {
        graphics.drawLine(targetX - 2 + step, radarY + targetY - step, targetX + 2 - step, radarY + targetY - step);
      }
    }
    graphics.setClip(0, 0, 240, 320);
    int healthFrame;
    // Health picks one of five icon cells: 7 when at the maximum, then bands above 59%, 39% and
    // 19%. For example, 50 out of 100 gives cell 9. damageLevel must be nonzero.
    if (PlayerEntity.health == PlayerEntity.damageLevel)
      healthFrame = 7;
    else if (PlayerEntity.health * 100 / PlayerEntity.damageLevel > 59)
      healthFrame = 8;
    else if (PlayerEntity.health * 100 / PlayerEntity.damageLevel > 39)
      healthFrame = 9;
    else if (PlayerEntity.health * 100 / PlayerEntity.damageLevel > 19)
      healthFrame = 10;
    else
      healthFrame = 11;
    int healthX = 240 - sprites[51].getCellWidth(healthFrame) - sprites[51].getCellWidth(12) - 6;
    int healthY = 320 - sprites[58].getCellHeight(19) - sprites[51].getCellHeight(healthFrame) - 3;
    sprites[51].drawCell(graphics, healthFrame, healthX, healthY, 0);
    // The partner bar is painted white, and then a dark block covers it from the top. The block
    // shrinks as bonusCount2 grows toward 11*coordZ/10; with coordZ 10, a count of 0 covers it
    // fully and 11 leaves it all white. coordZ must be at least 1 so that divisor is nonzero.
    if ((easyMode) && (Sprite2.partnerSprite.params[2] == 1)) {
      int barWidth = sprites[51].getCellWidth(17);
      int barHeight = sprites[51].getCellHeight(17);
      int barX = 240 - barWidth - 3;
      int barY = healthY - barWidth - barHeight;

      sprites[51].drawCell(graphics, 17, barX, barY, 0);
      graphics.setColor(16777215);
      graphics.fillRect(barX + 3, barY + 3, barWidth - 6, barHeight - 6);

      graphics.setColor(1776411);
      graphics.fillRect(barX + 3, barY + 3, barWidth - 6, barHeight - 6 - (barHeight - 6) * (11 * coordZ / 10 - (bonusCount2 <= 0 ? 0 : bonusCount2)) / (11 * coordZ / 10));
    }

    // Two cooldown gauges sit on either side of the health icon. With playerSide they use
    // cooldowns 0 and 1 over 60 and cell 13; otherwise they use cooldowns 2 and 3 over 70 and cell
    // 14.
    if ((4 != gameMode) && (6 != gameMode) && (3 != gameMode))
    {
      sprites[51].drawCell(graphics, 12, healthX - sprites[51].getCellWidth(12) - 3, healthY, 0);
      int leftX = healthX - sprites[51].getCellWidth(12) - 3;
      int leftHeight = sprites[51].getCellHeight(12);
      int leftFill;
      int leftFrame;
      if (PlayerEntity.playerSide)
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
      if (PlayerEntity.playerSide) {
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
    if ((easyMode) && (debugMode)) {
      String text = new StringBuffer().append(" ").append(0 >= coinCount2 / 15 ? 0 : coinCount2 / 15).toString();
      drawText(graphics, text, 120, fontHeight, 1);
    }

    // level progress bar
    int progressBase = 320;
    if (bigScreen) {
      progressBase += 16;
    }
    graphics.setColor(1966065);
    int progress;
    if (dirty) {
      progress = (320 - sprites[51].getCellHeight(1) - (sprites[51].getCellHeight(15) - 6) - 6 - 64 - sprites[58].getCellHeight(19) - sprites[51].getCellHeight(22));
    }
    else {
      // progress runs from 0, when (boundsBottom - boundsTop)>>10 equals progressBase, up to the
      // track length minus the indicator's height, when boundsTop is 0. A larger value draws the
      // indicator higher.
      progress = ((boundsBottom - boundsTop >> 10) - progressBase) * (320 - sprites[51].getCellHeight(1) - (sprites[51].getCellHeight(15) - 6) - 6 - 64 - sprites[58].getCellHeight(19) - sprites[51].getCellHeight(22)) / ((boundsBottom >> 10) - progressBase);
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
      // boundsTop 0 lands exactly on the top cap.
      int distance = ((boundsBottom - markerPositions[mark] >> 10) - progressBase);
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
      if (bigScreen)
        textY += fontHeight;
      if ((flashTimer % 10 >= 5) && (4 != gameMode)) {
        int lineCount = countEntries(flashTextId, 176);

        drawCachedGlyph(graphics, flashTextId, 32, textY, 176, textY + lineCount * fontHeight, 0, 3);
      }

    }

    if (dialogShown)
    {
      drawDecoration(graphics, 0, 18);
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
        player.setFrame(0);
      player.leftTrack.setFrame((short)16);
      player.rightTrack.setFrame((short)16);
      player.checkTriggers();

    }

    transitionPhase = 0;
    transitionFlags = flags;
    transitionStep = 0;
    // flag bit 1: skip the opening animation
    if ((transitionFlags & 0x1) != 0) {
      transitionStep = 7;
      transitionPhase = 1;
    }
    transitionTextId = textId;
    dialogCursor = 1;

    selectPage(1);

    // The text box is a sub-rectangle of sprites[49], inset 2 px on every side. Width comes from
    // subOffsetY and height from subOffsetX. The box must be at least one fontHeight tall, or
    // linesPerPage becomes 0.
    textWidth = (sprites[49].subOffsetY[0][2] - 4);
    textHeight = (sprites[49].subOffsetX[0][2] - 4);
    textLeft = (sprites[49].subSrcX[0][2] + 2);
    textTop = (sprites[49].subSrcY[0][2] + 2);
    linesPerPage = (textHeight / fontHeight);
    int lines = countEntries(textId, textWidth);
    // This rounds up: for example, 7 lines at 3 per page gives 2 + 1 = 3 pages.
    pageTotal = (lines / linesPerPage);
    if (lines % linesPerPage > 0)
      pageTotal += 1;
    pageIndex = 0;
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
        // either the focus sprite's script takes over immediately, or the closing phase begins.
        if (++pageIndex >= pageTotal) {
          // flag bit 2: hand over to the focused sprite's script after the last page
          if (((transitionFlags & 0x2) != 0) && (Sprite2.focusSprite != null)) {
            Sprite2.focusSprite.runStageScript();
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
      // When the closing count reaches 0, a bonus replay cycles continueStage through
      // 0..extraRows-1. It unloads the current pack, loads the map for the new stage, and calls
      // beginScreen with the stored arguments, so the screen opens again.
      if (--transitionStep == 0) {
        if (bonusActive) {
          if (continueStage < extraRows - 1)
            continueStage += 1;
          else
            continueStage = 0;
          int stage = continueStage;

          unloadPack();

          setPackId(mapIndex(stage));
          loadPack();

          bonusActive = false;

          beginScreen(screenTextId, screenParam, screenFlags);

          return;
        }
        if ((bigScreen) && (141 == transitionTextId)) {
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
  static void addItem(short[] frames, int x, int y)
  {
    if (activeSlots == 16)
      removeItem(0);
    int base = activeSlots * 9;
    activeSlots += 1;
    itemFrames[(base / 9)] = frames;
    selectPage(0);
    // The offset is normally 20. Near the top (y below 40) it becomes -y / -2, which is y/2 for
    // positive y; for example, y = 30 gives 15.
    int offset = 20;
    if (y - 40 < 0)
      offset = -y / -2;
    itemData[base] = 0;
    itemData[(base + 1)] = 0;
    itemData[(base + 2)] = ((short)x);
    itemData[(base + 3)] = ((short)y);
    itemData[(base + 4)] = 0;
    itemData[(base + 5)] = -2;
    itemData[(base + 6)] = ((short)offset);
    // The new slot is already counted in activeSlots, so its own index is passed to exclude it
    // from the check.
    if (overlapsItem(activeSlots - 1, y))
      itemData[(base + 7)] = 1;
    else
      itemData[(base + 7)] = 0;
    itemData[(base + 8)] = 0;
  }

  /**
   * Returns true if any other slot whose field 7 is 0 or less has a y within [itemY, itemY +
   * fontHeight]. For example, with itemY 100 and fontHeight 12, any y from 100 to 112 overlaps.
   */
  private static boolean overlapsItem(int skipIndex, int y)
  {
    for (int i = 0; i < activeSlots; i++) {
      int base = i * 9;
      if ((i != skipIndex) && (itemData[(base + 7)] <= 0)) {
        int itemY = itemData[(base + 3)];
        if ((itemY <= y) && (y <= itemY + fontHeight))
          return true;
      }
    }
    return false;
  }

  /**
   * Shifts every later slot down by one, copying in ascending order so nothing is overwritten
   * before it is read. The vacated last slot keeps stale data until addItem overwrites all 9
   * fields. The call does nothing when no slots are in use. index must be below activeSlots.
   */
  private static void removeItem(int index)
  {
    if (activeSlots > 0) {
      for (int i = 9 * (index + 1); i < 9 * activeSlots; i++)
        itemData[(i - 9)] = itemData[i];
      for (int i = index + 1; i < activeSlots; i++)
        itemFrames[(i - 1)] = itemFrames[i];
      activeSlots -= 1;
    }
  }
}
