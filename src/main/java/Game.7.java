/*
 * Runs the menu and stage-select screens of a 240x320 canvas, with all state held in static
 * fields. Each menu is a row of menuItems: slot 0 holds an end index L, slot 1 a title id, slots 2
 * to L-2 the item ids (low 11 bits an id, bit 0x1000 hides the item), and slots L-1 and L two more
 * values. enterMenu must run before drawMenu or drawTextPanel: it saves the previous menu and
 * selection in small history stacks, counts visible items, sizes the page and, for text menus,
 * wraps the text into lineEntries. handleInput and drawStageSelect share stage, lastStage,
 * scrollOffset and crosshairStep. Input changes these values and the draw methods read them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, so there is one menu position and one stage selection per process. Any
 * call changes the state that every later draw reads.
 */
public final class Game extends Canvas
  implements Runnable
{
  private static int[] groupOffsets = { 0, 6, 15, 19, 22, 40, 43, 56, 65 };
  private static int[] indexTable = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 12, 14, 15, 18, 19, 23, 27, 31, 35, 41, 45, 46, 50, 51, 53,
    54, 55, 56, 57, 58, 59, 60, 61, 62, 65 };
  private static int[] rangeTable = { 0, 7 };
  private static int[] valueTable;
  /**
   * When true, enterMenu shows the item with id 298 in menu 2. When false, it sets the hide bit on
   * that item.
   */
  private static boolean hitLogAvailable;
  /**
   * Step between text lines in drawTextPanel, and the height used to centre titles inside the
   * frame-36 title bar.
   */
  private static int lineHeight;
  private static byte[] textBytes;
  private static short[] textOffsets;
  private static short[] textLengths;
  private static byte[] flagBytes;
  private static byte[] stateBytes;
  private static FrameSet soundPlayer;
  private static short[][][] sequenceTable;
  /**
   * Label sequences drawn in place of text on menu 0 rows whose id is 95. They are looked up
   * through mapIndex(row - 2).
   */
  private static short[][] slotLabels;
  /**
   * Number of slot rows menu 0 is built with the first time it is entered while empty.
   */
  private static int slotCount;
  private static boolean optionFlag;
  /**
   * Item 35 shows text 85 when this is true and text 86 when it is false.
   */
  private static boolean toggleOption;
  private static String[] strings;
  public static short delayInput;
  private static acecombat midlet;
  public static TileMap[] sprites;
  public static boolean stageSelected;
  private static boolean unlockKeyEnabled;
  private static boolean secondaryFlag;
  /**
   * One 64x64 ARGB tile reused by fillTranslucentRect. fillColor records the colour it holds, and
   * -1 forces a refill.
   */
  private static int[] fillBuffer;
  private static int fillColor;
  /**
   * menuItemTypes runs parallel to this array. Menu 0 also stores its end index L in
   * menuItemTypes[0][0] as a byte.
   */
  private static int[][] menuItems;
  private static byte[][] menuItemTypes;
  /**
   * Alias of menuItems[currentMenu], so writes through it change the shared table.
   */
  private static int[] currentItems;
  private static int currentMenu;
  private static int selectedItem;
  /**
   * itemHistory and menuHistory are 4-deep stacks with the newest entry at index 0.
   */
  private static int[] itemHistory;
  private static int[] menuHistory;
  private static int visibleItemCount;
  /**
   * Index of the first item without the hide bit, or -1 when every item is hidden.
   */
  private static int firstVisibleItem;
  /**
   * Number of rows that fit in availableHeight. It is never below 1.
   */
  private static int itemsPerPage;
  private static int displayedItemCount;
  private static int firstDrawnItem;
  private static int optionValue;
  private static boolean specialMenu;
  /**
   * 1 and 4 are the values of Graphics.HCENTER and Graphics.LEFT. drawMenu pairs them with textX
   * 120 (screen middle) and 1.
   */
  private static int textAnchor;
  private static int textX;
  private static int itemWidth;
  private static int lineCount;
  private static int linesPerPage;
  private static int visibleLineCount;
  private static int scrollOffset;
  /**
   * Each line holds an item id at [0] and the wrapped line number within that item at [1].
   * drawTextPanel skips lines whose [1] is negative or whose [0] is -100.
   */
  private static int[][] lineEntries;
  /**
   * One-element array reused by showItems, so laying out a single item allocates nothing.
   */
  private static int[] singleItem;
  private static int smallLineHeight;
  private static int textHeight;
  private static int rowHeight;
  /**
   * Crosshair animation step from 0 to 10. It is reset to 0 whenever the stage changes.
   */
  private static int crosshairStep;
  private static int extraItemCount;
  /**
   * The first extraItemCount entries are laid out as text when menu 19 is entered.
   */
  private static int[] extraItems;
  private static int baseValue;
  /**
   * Set back to baseValue, together with both counters, when any stage other than 4 is confirmed.
   */
  private static int currentValue;
  private static int firstCounter;
  private static int secondCounter;
  /**
   * Per-stage count of how many copies of text 113 are drawn in the stage-select title bar.
   */
  private static short[] stageRanks;
  static int chosenStage;
  /**
   * Currently highlighted stage, kept between 0 and lastStage by wrapping in handleInput.
   */
  private static int stage;
  /**
   * Highest stage that can be selected. The key tested first in handleInput raises it to 9 when
   * unlockKeyEnabled is set.
   */
  private static int lastStage;
  private static boolean firstStageCleared;
  private static boolean finalStageCleared;

  /**
   * Measures the selected row for layout. For option items 34 and 35 it adds the label, ": " and
   * the current value. Menu 0 replaces the result with the width of the slot label alone.
   */
  private static void measureSelectedItem()
  {
    int itemId;
    // The mask strips flag bits such as 0x1000, so a hidden or flagged item still matches its id.
    if ((itemId = currentItems[selectedItem] & 0x7FF) == 34)
    {
      itemWidth = (
        measureSequence(getPage(optionValue)) + 
        measureSequence(toSequence(": ")));
    }
    else if (itemId == 35)
    {
      itemWidth = (
        measureSequence(getPage((toggleOption ? 85 : 86))) + 
        measureSequence(toSequence(": ")));
    }
    else itemWidth = 0;
    // Menu 0 rows draw slot labels rather than their ids, so the width computed above is thrown
    // away.
    if (currentMenu == 0) {
      itemWidth = measureSequence(slotLabels[mapIndex(selectedItem - 2)]);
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
    specialMenu = false;
    switch (menuType(menuId))
    {
    case 0:
      switch (menuId)
      {
      case 0:
        // An end index of 3 or less means the row holds no items, so menu 0 is built only once.
        // For example, slotCount 2 gives L = 5, slots 2 and 3 = 95 (type 13), slot 4 = 19 (type
        // 13) and slot 5 set below.
        if (menuItems[0][0] - 3 <= 0)
        {
          int count = slotCount;
          menuItems[0][0] = (count + 1 + 2);
          menuItemTypes[0][0] = (byte)(count + 1 + 2);
          menuItems[0][1] = 95;
          menuItemTypes[0][1] = 0;
          menuItems[0][(menuItems[0][0] - 1)] = 19;
          menuItemTypes[0][(menuItems[0][0] - 1)] = 13;
          for (int idx = 0; idx < count; idx++)
          {
            menuItems[0][(idx + 2)] = 95;
            menuItemTypes[0][(idx + 2)] = 13;
          }
        }
        // Slot L is refreshed on every entry because it depends on the top of menuHistory: value 9
        // with type 0 when that top is -1, otherwise 11 with type 2.
        menuItemTypes[0][menuItems[0][0]] = (byte)(
          (menuHistory[0] == -1 ? 0 : 2));
        menuItems[0][menuItems[0][0]] = (menuHistory[0] == -1 ? 9 : 11);

        break;
      case 2:
        {
          int hitLogItemIndex = -1;
          // The search covers slots 2 to L-3, and the index stays -1 when id 298 is absent.
          for (int iterator = 2; iterator < menuItems[2][0] - 2; iterator++) {
            if ((0x7FF & menuItems[2][iterator]) == 298) {
              hitLogItemIndex = iterator;
              break;
            }
          }
          // bit 0x1000 hides a menu item
          if ((hitLogAvailable) && (hitLogItemIndex >= 0)) {
            menuItems[2][hitLogItemIndex] &= ~0x1000;
            break;
          }
          menuItems[2][hitLogItemIndex] |= 0x1000;
          break;
        }
      case 9:
        // specialMenu is cleared at the start of every entry and set again only for menu 9.
        specialMenu = true;
        break;
      default:
        break;
      }
      break;
    case 3:
      selectPage(2);
      linesPerPage = ((290 - sprites[55].frameHeights[36] - sprites[58].frameHeights[2] - 10 - 
        10) / lineHeight);
      showItems(currentItems[1], 240 - 2 * ((240 - sprites[55].frameWidths[36]) / 2 + 10));
      break;
    default:
      break;
    }

    // Both pushes happen before currentMenu and selectedItem are overwritten, so the history
    // records the screen being left. Moving them below would store the new menu instead.
    if (saveItemPath) {
      pushHistory(currentMenu, menuHistory);
    }
    currentMenu = menuId;
    if (saveItemPath) {
      pushHistory(selectedItem, itemHistory);
    }
    selectedItem = itemIndex;
    currentItems = menuItems[currentMenu];

    visibleItemCount = 0;
    firstVisibleItem = -1;
    // Counts the items without the hide bit and records the first one. Hidden items take no row
    // and cannot be selected from this start position.
    for (int i2 = 2; i2 <= currentItems[0] - 2; i2++)
    {
      if ((0x1000 & currentItems[i2]) != 0) continue;
      if (firstVisibleItem == -1) firstVisibleItem = i2;
      visibleItemCount += 1;
    }
    // For example, an available height of 200 with a rowHeight of 30 gives 200 / 40 = 5 rows per
    // page.
    itemsPerPage = (availableHeight() / (rowHeight + 10));
    if (selectedItem < firstVisibleItem) {
      selectedItem = firstVisibleItem;
    }
    if (itemsPerPage == 0)
    {
      itemsPerPage = 1;
    }

    displayedItemCount = (visibleItemCount > itemsPerPage ? itemsPerPage : visibleItemCount);

    switch (menuType(currentMenu))
    {
    case 0:
      textAnchor = 1;
      measureSelectedItem();
      break;
    // Text menus wrap the text of their first item (slot 2), or extraItems for menu 19, to the
    // panel's inner width.
    case 1:
      textAnchor = 4;
      if (currentMenu == 19) {
        layoutItems(extraItemCount, extraItems, 240 - 2 * ((240 - sprites[55].frameWidths[36]) / 2 + 10));
      }
      else {
        showItems(currentItems[2], 240 - 2 * ((240 - sprites[55].frameWidths[36]) / 2 + 10));
      }
      // If the first layout overflows the page, the text is wrapped again, narrower by the width
      // of the scroll-arrow frame. This can change lineCount, and drawTextPanel uses the same
      // narrower width.
      if (visibleLineCount < lineCount)
      {
        // leave room for the scroll arrows
        if (currentMenu == 19) {
          layoutItems(
            extraItemCount, 
            extraItems, 
            240 - 
            2 * (
            (240 - sprites[55].frameWidths[36]) / 2 + 
            10) - 
            sprites[55].frameWidths[0]);
          break;
        }
        showItems(
          currentItems[2], 
          240 - 
          2 * (
          (240 - sprites[55].frameWidths[36]) / 2 + 
          10) - 
          sprites[55].frameWidths[0]);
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
    return 320 - (sprites[60].frameHeights[0] + 20 + 1) - 
      sprites[58].frameHeights[19];
  }

  /**
   * Lays out a single text item through the shared one-element array.
   */
  private static void showItems(int itemId, int textWidth)
  {
    singleItem[0] = itemId;
    layoutItems(1, singleItem, textWidth);
  }

  // splits the given items into wrapped lines of the given width
  private static void layoutItems(int displayedItems, int[] items, int textWidth) {
    // Every item takes at least one line, even when countEntries returns 0. For example, an item
    // of 3 lines followed by an empty item gives lineCount 4 and entries (A,0), (A,1), (A,2),
    // (B,0).
    selectPage(1);

    // Scrolling restarts at the top on every new layout, so an old offset cannot point past the
    // new lineCount.
    scrollOffset = 0;
    lineCount = 0;
    for (int idx = 0; idx < displayedItems; idx++)
    {
      int lines;
      if ((lines = countEntries(items[idx], textWidth)) == 0)
      {
        lines = 1;
      }

      for (int innerIdx = 0; innerIdx < lines; innerIdx++)
      {
        lineEntries[(lineCount + innerIdx)][0] = items[idx];
        lineEntries[(lineCount + innerIdx)][1] = innerIdx;
      }
      lineCount += lines;
    }
    linesPerPage = ((290 - sprites[55].frameHeights[36] - sprites[58].frameHeights[2] - 10 - 
      10) / smallLineHeight);

    visibleLineCount = (lineCount > linesPerPage ? linesPerPage : lineCount);
  }

  /**
   * Height of frame 1 of sprite 58, the highlighted row background that drawMenu places behind the
   * selected item.
   */
  private static int getRowHeight() {
    return sprites[58].frameHeights[1];
  }

  /**
   * Tiles frame 0 of sprite 59 across the screen at its vertical centre. If the frame width does
   * not divide 240, one more copy is drawn flush right. For example, a width of 100 draws at 0 and
   * 100, then at 140.
   */
  private static void drawBackground(Graphics graphics)
  {
    graphics.setClip(0, 0, 240, 320);
    int drawY = (320 - sprites[59].frameHeights[0]) / 2;
    for (int index = 0; index < 240 / sprites[59].frameWidths[0]; index++)
    {
      sprites[59].drawFrame(graphics, 0, index * sprites[59]
        .frameWidths[0], drawY, 0);
    }

    if ((sprites[59].frameWidths[0] < 240) && 
      (0 != 240 % sprites[59].frameWidths[0]))
    {
      sprites[59].drawFrame(graphics, 0, 240 - sprites[59]
        .frameWidths[0], drawY, 0);
    }
  }

  /**
   * Places frames 25 and 26 at the left and right edges of the row-highlight frame, at height
   * drawY.
   */
  private static void drawSideArrows(Graphics graphics, int drawY)
  {
    int leftX = (240 - sprites[58].frameWidths[1]) / 2;
    int rightX = (240 + sprites[58].frameWidths[1]) / 2;
    sprites[58].drawFrame(graphics, 25, leftX, drawY, 0);
    sprites[58].drawFrame(graphics, 26, rightX, drawY, 0);
  }

  /**
   * Draws the title of the text menu, a bordered panel, the page of wrapped lines starting at
   * scrollOffset, and up or down arrows when lines are out of view.
   */
  private static void drawTextPanel(Graphics graphics)
  {
    int textTop = 20 + sprites[55].frameHeights[36];
    int textLeft = (240 - sprites[55].frameWidths[36]) / 2 + 10;
    int textWidth = 240 - 2 * ((240 - sprites[55].frameWidths[36]) / 2 + 10);
    int pageLines = linesPerPage;
    graphics.setClip(0, 0, 240, 320);
    sprites[55].drawFrame(graphics, 36, (240 - sprites[55]
      .frameWidths[36]) / 2, 10, 0);
    selectPage(2);
    drawText(
      graphics, 
      getPageText(currentItems[1]), 
      120, 
      10 + (
      sprites[55].frameHeights[36] - lineHeight) / 2, 1);

    // The panel extends 10 pixels beyond the text area on each side, so it is 20 pixels wider than
    // the text.
    int panelWidth = 240 - 
      2 * (
      (240 - sprites[55].frameWidths[36]) / 2 + 
      10) + 20;
    int panelHeight = 290 - sprites[55].frameHeights[36] - sprites[58].frameHeights[2];
    int panelX = (240 - sprites[55].frameWidths[36]) / 2 + 10 - 
      10;
    int panelY = 20 + sprites[55].frameHeights[36];
    drawPanel(graphics, panelX, panelY, panelWidth, panelHeight);
    selectPage(1);

    soundPlayer.setFrame(1);
    int lineWidth = textWidth;
    // Uses the same narrower width that enterMenu chose when the text overflowed, so the lines fit
    // as they were wrapped.
    if (visibleLineCount < lineCount) {
      lineWidth = textWidth - sprites[55].frameWidths[0];
    }
    int y = textTop + 5;
    for (int line = scrollOffset; (line < scrollOffset + pageLines) && (line < lineCount); line++)
    {
      if ((lineEntries[line][1] >= 0) && 
        (lineEntries[line][0] != -100)) {
        // The last argument before the line index is the height left on the page below this line:
        // (scrollOffset + pageLines - line) * lineHeight.
        drawCachedGlyph(graphics, lineEntries[line][0], textLeft, y, lineWidth, 
          (scrollOffset + pageLines - line) * lineHeight, lineEntries[line][1], textAnchor);
      }
      y += lineHeight;
    }
    if (pageLines < lineCount)
    {
      if (scrollOffset > 0)
      {
        sprites[55].drawFrame(graphics, 0, panelX + 
          panelWidth - 4, panelY + 3, 0);
      }
      if (scrollOffset + pageLines < lineCount)
      {
        sprites[55].drawFrame(graphics, 1, panelX + 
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
    sprites[58].drawFrame(graphics, frame, drawX, 320, 0);
  }

  /**
   * Draws the header image and the visible page of the current list menu, highlights the selected
   * row, and adds scroll arrows when not every item fits.
   */
  private static void drawMenu(Graphics graphics)
  {
    if (sprites[60] != null)
    {
      sprites[60].drawFrame(graphics, 0, 
        (240 - sprites[60].frameWidths[0]) / 2, 20, 0);
    }

    selectPage(2);
    soundPlayer.setFrame(0);
    if (menuItems[currentMenu][0] - 3 <= 0) {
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
    int displayedItems = displayedItemCount * (getRowHeight() + 10) - 10;

    int drawY = sprites[60].frameHeights[0] + 20 + 1 + 
      (
      availableHeight() - 
      displayedItems) / 2;

    // These menus show wrapped text from slot 1 above their items, so the list is moved below that
    // text when centring would overlap it.
    if ((currentMenu == 8) || 
      (currentMenu == 10) || 
      (currentMenu == 6) || 
      (currentMenu == 7) || 
      (currentMenu == 15) || 
      (currentMenu == 18))
    {
      int nextDrawY = 20 + 
        sprites[60].frameHeights[0] + textHeight + 
        lineHeight * 
        countEntries(currentItems[1], 238);
      drawY = drawY >= nextDrawY ? drawY : nextDrawY;
    }

    firstDrawnItem = 2;

    if (visibleItemCount > itemsPerPage) {
      // choose the first row so that the selection stays near the middle
      int validItems = itemsPerPage >> 1;
      int descendingItems;
      int[] descendingRows = new int[descendingItems = itemsPerPage];
      int row = 0;
      int rowCount = 0;

      for (int countDesc = firstVisibleItem; countDesc <= currentItems[0] - 2; countDesc++)
      {
        if ((currentItems[countDesc] & 0x1000) != 0)
          continue;
        if (countDesc <= selectedItem)
        {
          row++;
          for (int i = descendingItems - 1; i > 0; i--)
          {
            descendingRows[i] = descendingRows[(i - 1)];
          }
          descendingRows[0] = countDesc; continue;
        }

        rowCount++;
      }

      if (rowCount >= itemsPerPage - validItems - 1)
      {
        if (row > validItems) {
          firstDrawnItem = descendingRows[validItems];
        }
        else {
          firstDrawnItem = descendingRows[(row - 1)];
        }
      }
      else firstDrawnItem = descendingRows[(itemsPerPage - rowCount - 1)];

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

      int i1 = textX;

      // The row background is moved up by half the difference between rowHeight and textHeight, so
      // the text sits in its middle.
      if (item == selectedItem)
      {
        sprites[58].drawFrame(graphics, 1, 
          (240 - sprites[58].frameWidths[1]) / 2, drawY - (
          rowHeight - textHeight) / 2, 0);
        selectPage(2);
        soundPlayer.setFrame(1);
      }
      else
      {
        sprites[58].drawFrame(graphics, 0, 
          (240 - sprites[58].frameWidths[0]) / 2, drawY - (
          rowHeight - textHeight) / 2, 0);
        selectPage(2);
        soundPlayer.setFrame(0);
      }

      if (currentItems[item] == 34)
      {
        drawText(graphics, 
          getPageText(currentItems[item]) + ": " + 
          getPageText(optionValue), i1, drawY, textAnchor);
        drawSideArrows(graphics, drawY + textHeight / 2);
      }
      else if (currentItems[item] == 35)
      {
        drawText(graphics, 
          getPageText(currentItems[item]) + ": " + 
          getPageText(toggleOption ? 85 : 86), i1, drawY, textAnchor);
        drawSideArrows(graphics, drawY + textHeight / 2);
      }
      else if ((currentMenu == 0) && (currentItems[item] == 95))
      {
        // On menu 0, item 95 rows draw the label of their slot, row - 2 mapped through mapIndex.
        drawSequence(graphics, slotLabels[mapIndex(item - 2)], i1, drawY, textAnchor);
      }
      else
      {
        drawGlyphAt(graphics, 
          currentItems[item] & 0x7FF, i1, drawY, textAnchor);
      }

      drawY += rowHeight + 10;
    }
    // Arrows go half a row gap above the centred list start and below the last row of a full page.
    if (visibleItemCount > itemsPerPage) {
      int totalHeight = sprites[60].frameHeights[0] + 20 + 1 + (
        availableHeight() - 
        displayedItems) / 2 - (rowHeight + 
        10) / 2;

      sprites[55].drawFrame(graphics, 0, 
        120 + 
        sprites[55].frameWidths[0] / 2, totalHeight, 0);
      int bottomY = totalHeight + (rowHeight + 10) / 2 + 
        (rowHeight + 10) * itemsPerPage;
      sprites[55].drawFrame(graphics, 1, 
        120 + 
        sprites[55].frameWidths[0] / 2, bottomY, 0);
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
      for (int e = 0; e < 4096; e++)
        fillBuffer[e] = color;
      fillColor = color;
    }

    // One extra column and row are always visited. The final tile of each is trimmed to the
    // rectangle edge by lw and wdl.
    int columns = width / 64 + 1;
    int rows = height / 64 + 1;

    int kw = x;
    int lw = 64;
    for (int k = 0; k < columns; k++)
    {
      if (x + width < kw + lw) {
        lw = x + width - kw;
      }
      int e = y;
      int wdl = 64;
      for (int l = 0; l < rows; l++)
      {
        if (y + height < e + wdl)
          wdl = y + height - e;
        graphics.drawRGB(fillBuffer, 0, 64, kw, e, lw, wdl, 
          true);
        e += 64;
      }
      kw += 64;
    }
  }

  /**
   * Fills the interior with a solid colour, then tiles the top and bottom edges (frames 61 and 60)
   * and the side edges (frames 59 and 58). One more edge piece is drawn flush against each far
   * corner to cover any leftover, and the corners are drawn last so they overlap the edge tiles.
   */
  private static void drawPanel(Graphics graphics, int x, int y, int width, int height)
  {
    graphics.setColor(9005898);
    graphics.fillRect(x + sprites[55].frameWidths[54], 
      y + sprites[55].frameHeights[54], 
      width - 
      sprites[55].frameWidths[54] - 
      sprites[55].frameWidths[55], 
      height - 
      sprites[55].frameHeights[54] - 
      sprites[55].frameHeights[56]);

    for (int drawX = x + sprites[55].frameWidths[54]; 
      drawX < x + width - 
      sprites[55].frameWidths[55]; 
      drawX += sprites[55].frameWidths[61])
    {
      sprites[55].drawFrame(graphics, 61, drawX, y, 0);
      sprites[55].drawFrame(graphics, 60, 
        drawX, 
        y + height - 
        sprites[55].frameHeights[60], 0);
    }

    sprites[55].drawFrame(graphics, 61, 
      x + width - 
      sprites[55].frameWidths[55] - 
      sprites[55].frameWidths[61], 
      y, 0);
    sprites[55].drawFrame(graphics, 60, 
      x + width - 
      sprites[55].frameWidths[55] - 
      sprites[55].frameWidths[61], 
      y + height - 
      sprites[55].frameHeights[60], 0);

    for (int drawY = y + sprites[55].frameHeights[54]; 
      drawY < y + height - 
      sprites[55].frameHeights[56] - 
      sprites[55].frameHeights[59]; 
      drawY += sprites[55].frameHeights[59])
    {
      sprites[55].drawFrame(graphics, 59, x, drawY, 0);
      sprites[55].drawFrame(graphics, 58, 
        x + width - 
        sprites[55].frameWidths[58], drawY, 0);
    }

    sprites[55].drawFrame(graphics, 59, x, 
      y + height - 
      sprites[55].frameHeights[57] - 
      sprites[55].frameHeights[59], 0);
    sprites[55].drawFrame(graphics, 58, 
      x + width - 
      sprites[55].frameWidths[58], 
      y + height - 
      sprites[55].frameHeights[57] - 
      sprites[55].frameHeights[59], 0);

    sprites[55].drawFrame(graphics, 54, x, y, 0);
    sprites[55].drawFrame(graphics, 56, x, 
      y + height - 
      sprites[55].frameHeights[56], 0);
    sprites[55].drawFrame(graphics, 55, 
      x + width - 
      sprites[55].frameWidths[55], y, 0);
    sprites[55].drawFrame(graphics, 57, 
      x + width - 
      sprites[55].frameWidths[57], 
      y + height - 
      sprites[55].frameHeights[57], 0);
  }

  /**
   * Handles stage-select keys: unlocking, scrolling the description, moving between stages,
   * confirming and leaving. The masks passed to isTapped and isPrevHeld group several key bits
   * each.
   */
  private static void handleInput()
  {
    if ((unlockKeyEnabled) && (isTapped(512L)))
    {
      lastStage = 9;
    }

    // Advances the crosshair slide by one step per call until it reaches 10.
    if (crosshairStep < 10) {
      crosshairStep += 1;
    }
    // Scrolling stops at the first line and at the last full page.
    if ((isPrevHeld(131076L)) && (scrollOffset > 0)) {
      scrollOffset -= 1;
    }
    if ((isPrevHeld(262400L)) && (scrollOffset + linesPerPage < lineCount)) {
      scrollOffset += 1;
    }
    // Moving below stage 0 wraps to lastStage, and moving past lastStage wraps to 0. Each move
    // restarts the crosshair and wraps the description of the new stage (text 179 + stage) to fit
    // the frame-47 box.
    if (isPrevHeld(32784L))
    {
      if (stage > 0)
        stage -= 1;
      else {
        stage = lastStage;
      }
      crosshairStep = 0;
      layoutText(179 + 
        stage, 
        sprites[55].frameWidths[47] - 2 * sprites[55].frameWidths[31] - 8, 
        sprites[55].frameHeights[47]);
    }

    if (isPrevHeld(65600L))
    {
      if (stage < lastStage)
        stage += 1;
      else {
        stage = 0;
      }
      crosshairStep = 0;
      layoutText(179 + 
        stage, 
        sprites[55].frameWidths[47] - 2 * sprites[55].frameWidths[31] - 8, 
        sprites[55].frameHeights[47]);
    }

    if (isTapped(20512L))
    {
      stageSelected = true;
      // Stage 4 leads to state 80. Every other stage leads to state 70 with currentValue and both
      // counters reset first.
      if (4 == stage)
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
      chosenStage = stage;
    }

    if (isTapped(8192L))
    {
      stopIfCurrent(32769);
      setState(110);
    }
  }

  /**
   * Draws the map with a marker for each stage up to lastStage, a highlight and crosshair on the
   * current stage, the description box with scroll arrows, and the title bar with rank marks and
   * soft keys.
   */
  private static void drawStageSelect(Graphics graphics)
  {
    drawBackground(graphics);

    // The map (frame 0 of sprite 57) is centred horizontally and vertically between the title bar
    // and the description box. pointX and pointY give each stage's offset on it.
    int drawXe = 
      sprites[57].pointX[0][stage] + (
      240 - sprites[57].frameWidths[0]) / 2;
    int drawYe = 
      sprites[57].pointY[0][stage] + (10 + sprites[55].frameHeights[36] + 
      (
      320 - 3 * sprites[58].frameHeights[19] / 
      2 - sprites[55].frameHeights[47] - (
      10 + sprites[55].frameHeights[36]) - sprites[57].frameHeights[0]) / 2);

    // Frame 2 is drawn before the map, so the map covers it.
    sprites[57].drawFrame(graphics, 2, drawXe, drawYe, 0);
    sprites[57].drawFrame(graphics, 0, (240 - sprites[57]
      .frameWidths[0]) / 2, 
      10 + sprites[55].frameHeights[36] + (
      320 - 3 * sprites[58].frameHeights[19] / 
      2 - sprites[55].frameHeights[47] - (
      10 + sprites[55].frameHeights[36]) - sprites[57].frameHeights[0]) / 2, 0);

    for (int drawX = 0; drawX <= lastStage; drawX++)
    {
      int ax = sprites[57].pointX[0][drawX] + (240 - sprites[57]
        .frameWidths[0]) / 2;
      int ay = sprites[57].pointY[0][drawX] + (10 + sprites[55].frameHeights[36] + (320 - 3 * sprites[58].frameHeights[19] / 2 - sprites[55].frameHeights[47] - (10 + sprites[55].frameHeights[36]) - sprites[57].frameHeights[0]) / 2);
      // Frame 5 marks stage 0 while firstStageCleared is false, and lastStage unless lastStage is
      // 9 and finalStageCleared is true. Every other marker uses frame 7.
      if (drawX == lastStage && (lastStage != 9 || lastStage == 9 && !finalStageCleared) || drawX == 0 && !firstStageCleared)
        sprites[57].drawFrame(graphics, 5, ax, ay, 0);
      else {
        sprites[57].drawFrame(graphics, 7, ax, ay, 0);
      }
    }
    if (stage == lastStage && (lastStage != 9 || lastStage == 9 && !finalStageCleared) || stage == 0 && !firstStageCleared)
      sprites[57].drawFrame(graphics, 4, drawXe, drawYe, 0);
    else {
      sprites[57].drawFrame(graphics, 6, drawXe, drawYe, 0);
    }
    sprites[57].drawFrame(graphics, 3, drawXe, drawYe, 0);

    // crosshair lines slide in as crosshairStep goes from 0 to 10
    graphics.setColor(65452);
    int p1 = drawXe - sprites[57].frameWidths[3] / 2;
    int p2 = drawXe + sprites[57].frameWidths[3] / 2;
    int p3 = drawYe - sprites[57].frameHeights[3] / 2;
    int p4 = drawYe + sprites[57].frameHeights[3] / 2;
    // For example, at crosshairStep 5 with p1 at 100, the left line ends at x 50 and the right
    // line starts halfway between p2 and 240. At step 10 every line reaches the edge of frame 3.
    graphics.drawLine(0, drawYe, p1 * crosshairStep / 10, drawYe);
    graphics.drawLine(p2 + (240 - p2) * (10 - crosshairStep) / 
      10, drawYe, 240, drawYe);
    graphics.drawLine(drawXe, 0, drawXe, p3 * crosshairStep / 10);

    graphics.drawLine(
      drawXe, 
      p4 + (320 - p4) * (10 - crosshairStep) / 10, 
      drawXe, 320);

    // The description box sits 1.5 soft-key bar heights above the bottom of the screen.
    sprites[55].drawFrame(graphics, 47, (240 - sprites[55]
      .frameWidths[47]) / 2, 
      320 - 3 * sprites[58].frameHeights[19] / 
      2 - sprites[55].frameHeights[47], 0);

    selectPage(1);
    soundPlayer.setFrame(0);

    drawCachedGlyph(graphics, 179 + stage, (240 - sprites[55].frameWidths[47]) / 2 + 
      sprites[55].frameWidths[31], 
      320 - 3 * sprites[58].frameHeights[19] / 
      2 - sprites[55].frameHeights[47], 
      sprites[55].frameWidths[47] - 2 * sprites[55].frameWidths[31] - 8, 
      sprites[55].frameHeights[47], scrollOffset, 0);

    // The up and down arrows sit 4 pixels inside the right edge of the box, at its top and bottom.
    if (scrollOffset > 0)
    {
      short ttrl = sprites[55].frameWidths[47];
      sprites[55].drawFrame(graphics, 0, (240 - sprites[55].frameWidths[47]) / 2 + ttrl - 4, 
        320 - 3 * sprites[58].frameHeights[19] / 2 - sprites[55].frameHeights[47], 0);
    }

    if (scrollOffset + linesPerPage < lineCount)
    {
      short ttl = sprites[55].frameWidths[47];
      short ttr = sprites[55].frameHeights[47];
      sprites[55].drawFrame(graphics, 
        1, 
        (240 - sprites[55]
        .frameWidths[47]) / 2 + ttl - 
        4, 
        320 - 
        3 * sprites[58].frameHeights[19] / 
        2 - 
        sprites[55].frameHeights[47] + 
        ttr, 0);
    }

    sprites[55].drawFrame(graphics, 36, (240 - sprites[55]
      .frameWidths[36]) / 2, 10, 0);
    // Frames 6 and 7 are centred vertically inside the title bar, inset from its ends by twice
    // their width.
    int ttq = (sprites[55].frameHeights[37] - sprites[55].frameHeights[6]) / 2;
    sprites[55].drawFrame(graphics, 6, (240 - sprites[55]
      .frameWidths[36]) / 2 + 
      2 * sprites[55].frameWidths[6], ttq + 10, 0);
    sprites[55].drawFrame(graphics, 7, (240 - sprites[55]
      .frameWidths[36]) / 2 + sprites[55].frameWidths[37] - 
      2 * sprites[55].frameWidths[6], 
      ttq + 10, 0);

    drawText(graphics, 
      getPageText(169 + stage), 
      40, 
      10 + (sprites[55].frameHeights[36] - lineHeight) / 2, 0);

    // Builds stageRanks[stage] copies of text 113, each preceded by two spaces. It is drawn with
    // anchor 8 (Graphics.RIGHT), so the marks end at x 200.
    String ttxy = "";
    for (int i = 0; i < stageRanks[stage]; i++)
      ttxy += "  " + getPageText(113);
    drawText(graphics, ttxy, 200, 
      10 + (sprites[55].frameHeights[36] - lineHeight) / 2, 8);

    // Side 2 places frame 11 at x 240 and side 0 places frame 19 at x 0.
    drawSoftKey(graphics, 2, 11);
    drawSoftKey(graphics, 0, 19);
  }
}
