/*
 * Parses a packed sprite description. It holds tiles (rectangles on a FrameSet sheet), cells
 * (lists of positioned tiles or nested cells, with optional tagged boxes), animations (sequences
 * of cells with per-frame offsets, delays and mirror flags) and per-level tile remaps. load reads
 * the sections in a fixed order, and flag bits choose byte or 16-bit little-endian fields, so each
 * bit must match the data. Drawing runs drawFrame → drawCell, which recurses into nested cells and
 * draws each tile from the sheet frame chosen by paletteFrame. getAnchorX and getAnchorY compute a
 * tile's position with the same offset and flip rules.
 */
import javax.microedition.lcdui.Graphics;

final class TileMap {
    /**
     * Null unless load found at least one box; indexed [cell][box] like the other box arrays.
     */
    byte[][] boxTags = null;
    short[][] boxOffsetX;
    short[][] boxOffsetY;
    short[][] boxHeights;
    short[][] boxWidths;
    /**
     * The same bits later pick byte or short arrays in the offset getters, so the value must stay
     * as loaded.
     */
    int flags;
    FrameSet frameSet;
    /**
     * Per tile: position (srcX, srcY) and size of its rectangle on the frameSet sheet.
     */
    private short[] srcX;
    private short[] srcY;
    private short[] tileWidth;
    private short[] tileHeight;
    /**
     * These stay zero unless flag 128 is set.
     */
    short[] cellWidth;
    short[] cellHeight;
    /**
     * Only one array of each wide/narrow pair is allocated, chosen by flag 4096 for X and 8192 for
     * Y.
     */
    short[] cellOffsetXWide;
    byte[] cellOffsetX;
    short[] cellOffsetYWide;
    byte[] cellOffsetY;
    /**
     * Per cell entry: a tile id, or a cell id when that entry's flag has bit 4.
     */
    short[][] tileIndices;
    private short[][] xOffsetsWide;
    private byte[][] xOffsets;
    private short[][] yOffsetsWide;
    private byte[][] yOffsets;
    /**
     * Per cell entry. Bits 1 and 2 are xored into the draw flags as horizontal and vertical flip,
     * and bit 4 marks a nested cell. All are zero unless flag 64 is set.
     */
    private byte[][] tileFlags;
    /**
     * Number of frames per animation; the frame* arrays are indexed [animation][frame].
     */
    short[] layerSizes;
    short[][] frameCells;
    short[][] frameDx;
    short[][] frameDy;
    /**
     * Counted in ticks; Sprite.advance treats 0 as holding on that frame.
     */
    short[][] frameDelays;
    byte[][] frameMirrors;
    private short tileCount;
    short cellCount;
    private short layerCount;
    private short levelMax;
    /**
     * The sheet frame that drawCell selects before drawing each tile.
     */
    int paletteFrame;
    private short[] cellTileCount;
    /**
     * Row 0 is the identity; rows 1 to levelMax remap tile ids.
     */
    private short[][] levelMaps;
    byte[] cellBoxCounts = null;

    /**
     * Drops every per-load array so a reload keeps nothing from the previous sprite; flags, counts
     * and levelMaps are overwritten by load instead.
     */
    private void clearArrays() {
        srcX = null;
        srcY = null;
        tileWidth = null;
        tileHeight = null;
        cellWidth = null;
        cellHeight = null;
        cellOffsetXWide = null;
        cellOffsetX = null;
        cellOffsetYWide = null;
        cellOffsetY = null;
        tileIndices = null;
        xOffsetsWide = null;
        xOffsets = null;
        yOffsetsWide = null;
        yOffsets = null;
        tileFlags = null;
        layerSizes = null;
        frameCells = null;
        frameDx = null;
        frameDy = null;
        frameDelays = null;
        frameMirrors = null;
        cellTileCount = null;

        cellBoxCounts = null;
        boxTags = null;
        boxOffsetX = null;
        boxOffsetY = null;
        boxWidths = null;
        boxHeights = null;
    }

    final void load(byte[] raw, int offset) {
        clearArrays();

        int idx = offset;

        // Bits 1, 2, 4 and 8 widen srcX, srcY, tile count with level remaps, and cell count with
        // frame cells. 256/512 widen tile width/height, 1024/2048 cell width/height, 4096/8192
        // cell and frame offsets, and 16384/32768 tile offsets. 131072 to 1048576 widen box
        // fields. Bits 32, 64, 128 and 65536 mark optional sections.
        flags = Game.readIntLE(raw, idx);
        idx += 4;

        if ((flags & 4) == 0) {
            tileCount = Game.readUnsignedByte(raw, idx);
            idx++;
        } else {
            tileCount = Game.readShortLE(raw, idx);
            idx += 2;
        }

        srcX = new short[tileCount];
        srcY = new short[tileCount];
        tileWidth = new short[tileCount];
        tileHeight = new short[tileCount];

        for (int i = 0; i < tileCount; i++) {
            if ((flags & 1) == 0) {
                srcX[i] = Game.readUnsignedByte(raw, idx++);
            } else {
                srcX[i] = Game.readShortLE(raw, idx);
                idx += 2;
            }
        }
        for (int i = 0; i < tileCount; i++) {
            if ((flags & 2) == 0) {
                srcY[i] = Game.readUnsignedByte(raw, idx++);
            } else {
                srcY[i] = Game.readShortLE(raw, idx);
                idx += 2;
            }
        }
        for (int i = 0; i < tileCount; i++) {
            if ((flags & 256) == 0) {
                // Narrow widths are cast to signed byte, so stored values above 127 come out
                // negative; the same applies to narrow heights, cell sizes and tile offsets below.
                tileWidth[i] = (byte) Game.readUnsignedByte(raw, idx++);
            } else {
                tileWidth[i] = Game.readShortLE(raw, idx);
                idx += 2;
            }
        }
        for (int i = 0; i < tileCount; i++) {
            if ((flags & 512) == 0) {
                tileHeight[i] = (byte) Game.readUnsignedByte(raw, idx++);
            } else {
                tileHeight[i] = Game.readShortLE(raw, idx);
                idx += 2;
            }
        }
        if ((flags & 8) == 0) {
            cellCount = Game.readUnsignedByte(raw, idx++);
        } else {
            cellCount = Game.readShortLE(raw, idx);
            idx += 2;
        }

        if ((flags & 4096) == 0) {
            cellOffsetX = new byte[cellCount];
        } else {
            cellOffsetXWide = new short[cellCount];
        }

        if ((flags & 8192) == 0) {
            cellOffsetY = new byte[cellCount];
        } else {
            cellOffsetYWide = new short[cellCount];
        }

        cellWidth = new short[cellCount];
        cellHeight = new short[cellCount];
        cellTileCount = new short[cellCount];
        tileIndices = new short[cellCount][];
        tileFlags = new byte[cellCount][];

        if ((flags & 16384) == 0) {
            xOffsets = new byte[cellCount][];
        } else {
            xOffsetsWide = new short[cellCount][];
        }

        if ((flags & 32768) == 0) {
            yOffsets = new byte[cellCount][];
        } else {
            yOffsetsWide = new short[cellCount][];
        }

        // Cell sizes are optional; without flag 128 they stay 0, and drawCell's mirroring and
        // half-height shift use that 0 as is.
        if ((flags & 128) != 0) {
            for (int i = 0; i < cellCount; i++) {
                if ((flags & 1024) == 0) {
                    cellWidth[i] = (byte) Game.readUnsignedByte(raw, idx++);
                } else {
                    cellWidth[i] = Game.readShortLE(raw, idx);
                    idx += 2;
                }
            }

            for (int i = 0; i < cellCount; i++) {
                if ((flags & 2048) == 0) {
                    cellHeight[i] = (byte) Game.readUnsignedByte(raw, idx++);
                } else {
                    cellHeight[i] = Game.readShortLE(raw, idx);
                    idx += 2;
                }
            }
        }

        for (int i = 0; i < cellCount; i++) {
            if ((flags & 4096) == 0) {
                // Narrow cell offsets are signed bytes, e.g. 0xFE reads as -2.
                cellOffsetX[i] = raw[idx++];
            } else {
                cellOffsetXWide[i] = Game.readShortLE(raw, idx);
                idx += 2;
            }
        }
        for (int i = 0; i < cellCount; i++) {
            if ((flags & 8192) == 0) {
                cellOffsetY[i] = raw[idx++];
            } else {
                cellOffsetYWide[i] = Game.readShortLE(raw, idx);
                idx += 2;
            }
        }

        for (int i = 0; i < cellCount; i++) {
            // Each cell's entry count is an unsigned 16-bit value that sizes all of its per-entry
            // arrays.
            cellTileCount[i] = (short) Game.readUnsignedShortLE(raw, idx);
            idx += 2;

            tileIndices[i] = new short[cellTileCount[i]];

            if ((flags & 16384) == 0) {
                xOffsets[i] = new byte[cellTileCount[i]];
            } else {
                xOffsetsWide[i] = new short[cellTileCount[i]];
            }

            if ((flags & 32768) == 0) {
                yOffsets[i] = new byte[cellTileCount[i]];
            } else {
                yOffsetsWide[i] = new short[cellTileCount[i]];
            }

            tileFlags[i] = new byte[cellTileCount[i]];
        }

        if ((flags & 64) != 0) {
            for (int i = 0; i < cellCount; i++) {
                for (int j = 0; j < cellTileCount[i]; j++) {
                    tileFlags[i][j] = raw[idx++];
                }
            }
        }

        // Entries are stored section by section over all cells: flags (if present), then ids, then
        // X offsets, then Y offsets.
        for (int i = 0; i < cellCount; i++) {
            for (int j = 0; j < cellTileCount[i]; j++) {
                tileIndices[i][j] = Game.readShortLE(raw, idx);
                idx += 2;
            }
        }
        for (int i = 0; i < cellCount; i++) {
            for (int j = 0; j < cellTileCount[i]; j++) {
                if ((flags & 16384) == 0) {
                    xOffsets[i][j] = (byte) Game.readUnsignedByte(raw, idx++);
                } else {
                    xOffsetsWide[i][j] = Game.readShortLE(raw, idx);
                    idx += 2;
                }
            }
        }
        for (int i = 0; i < cellCount; i++) {
            for (int j = 0; j < cellTileCount[i]; j++) {
                if ((flags & 32768) == 0) {
                    yOffsets[i][j] = (byte) Game.readUnsignedByte(raw, idx++);
                } else {
                    yOffsetsWide[i][j] = Game.readShortLE(raw, idx);
                    idx += 2;
                }
            }
        }

        // Box data is optional; when every cell has zero entries the arrays are dropped so
        // callers can test boxTags against null.
        if ((flags & 65536) != 0) {
            // Per cell: a count byte, then for each box a tag, signed X and Y offsets, and
            // unsigned width and height, each narrow or wide by its own flag.
            cellBoxCounts = new byte[cellCount];
            boxTags = new byte[cellCount][];
            boxOffsetX = new short[cellCount][];
            boxOffsetY = new short[cellCount][];
            boxHeights = new short[cellCount][];
            boxWidths = new short[cellCount][];

            boolean hasAny = false;

            for (int i = 0; i < cellCount; i++) {
                byte count = (byte) Game.readUnsignedByte(raw, idx++);
                if (count > 0) {
                    hasAny = true;
                    cellBoxCounts[i] = count;

                    boxTags[i] = new byte[count];
                    boxOffsetX[i] = new short[count];
                    boxOffsetY[i] = new short[count];
                    boxHeights[i] = new short[count];
                    boxWidths[i] = new short[count];

                    for (int j = 0; j < count; j++) {
                        boxTags[i][j] = (byte) Game.readUnsignedByte(raw, idx++);

                        if ((flags & 131072) == 0) {
                            boxOffsetX[i][j] = Game.readByte(raw, idx++);
                        } else {
                            boxOffsetX[i][j] = Game.readShortLE(raw, idx);
                            idx += 2;
                        }
                        if ((flags & 262144) == 0) {
                            boxOffsetY[i][j] = Game.readByte(raw, idx++);
                        } else {
                            boxOffsetY[i][j] = Game.readShortLE(raw, idx);
                            idx += 2;
                        }
                        if ((flags & 524288) == 0) {
                            boxWidths[i][j] = Game.readUnsignedByte(raw, idx++);
                        } else {
                            boxWidths[i][j] = (short) Game.readUnsignedShortLE(raw, idx);
                            idx += 2;
                        }
                        if ((flags & 1048576) == 0) {
                            boxHeights[i][j] = Game.readUnsignedByte(raw, idx++);
                        } else {
                            boxHeights[i][j] = (short) Game.readUnsignedShortLE(raw, idx);
                            idx += 2;
                        }
                    }
                }
            }

            if (!hasAny) {
                cellBoxCounts = null;
                boxTags = null;
                boxOffsetX = null;
                boxOffsetY = null;
                boxWidths = null;
                boxHeights = null;
            }
        }

        // Counts are single bytes, so there are at most 255 animations of at most 255 frames each.
        layerCount = Game.readUnsignedByte(raw, idx++);

        layerSizes = new short[layerCount];
        frameCells = new short[layerCount][];
        frameDx = new short[layerCount][];
        frameDy = new short[layerCount][];
        frameDelays = new short[layerCount][];
        frameMirrors = new byte[layerCount][];

        for (int i = 0; i < layerCount; i++) {
            layerSizes[i] = Game.readUnsignedByte(raw, idx++);

            frameDx[i] = new short[layerSizes[i]];
            frameDy[i] = new short[layerSizes[i]];
            frameDelays[i] = new short[layerSizes[i]];
            frameMirrors[i] = new byte[layerSizes[i]];
            frameCells[i] = new short[layerSizes[i]];
        }
        for (int i = 0; i < layerCount; i++) {
            for (int j = 0; j < layerSizes[i]; j++) {
                if ((flags & 8) == 0) {
                    frameCells[i][j] = Game.readUnsignedByte(raw, idx++);
                } else {
                    frameCells[i][j] = Game.readShortLE(raw, idx);
                    idx += 2;
                }
            }
        }
        for (int i = 0; i < layerCount; i++) {
            for (int j = 0; j < layerSizes[i]; j++) {
                frameDelays[i][j] = Game.readUnsignedByte(raw, idx++);
                // A stored 255 becomes 0, the hold value.
                if (frameDelays[i][j] == 255) {
                    frameDelays[i][j] = 0;
                }
            }
        }

        // Frame offsets share the cell-offset width flags 4096 and 8192; without flag 32 they stay
        // 0.
        if ((flags & 32) != 0) {
            for (int i = 0; i < layerCount; i++) {
                for (int j = 0; j < layerSizes[i]; j++) {
                    if ((flags & 4096) == 0) {
                        frameDx[i][j] = raw[idx++];
                    } else {
                        frameDx[i][j] = Game.readShortLE(raw, idx);
                        idx += 2;
                    }
                }
            }
            for (int i = 0; i < layerCount; i++) {
                for (int j = 0; j < layerSizes[i]; j++) {
                    if ((flags & 8192) == 0) {
                        frameDy[i][j] = raw[idx++];
                    } else {
                        frameDy[i][j] = Game.readShortLE(raw, idx);
                        idx += 2;
                    }
                }
            }
        }

        // Frame mirror bytes share flag 64 with tileFlags.
        if ((flags & 64) != 0) {
            for (int i = 0; i < layerCount; i++) {
                for (int j = 0; j < layerSizes[i]; j++) {
                    if ((flags & 64) != 0) {
                        frameMirrors[i][j] = raw[idx++];
                    }
                }
            }
        }

        // levelMax is a signed byte and levelMaps gets levelMax + 1 rows; e.g. 2 gives rows 0 to
        // 2, of which rows 1 and 2 are read here.
        levelMax = raw[idx++];
        levelMaps = new short[levelMax + 1][tileCount];

        for (int i = 0; i < tileCount; i++) {
            levelMaps[0][i] = (short) i;
        }

        for (int i = 1; i <= levelMax; i++) {
            for (int j = 0; j < tileCount; j++) {
                if ((flags & 4) == 0) {
                    levelMaps[i][j] = Game.readUnsignedByte(raw, idx++);
                } else {
                    levelMaps[i][j] = Game.readShortLE(raw, idx);
                    idx += 2;
                }
            }
        }
    }

    /**
     * keepMetadata true keeps every palette frame buildable, since drawCell switches frames
     * through paletteFrame.
     */
    final void loadFrameSet(byte[] data) {
        frameSet = null;
        frameSet = new FrameSet();
        frameSet.load(data, 0, true);
    }

    final int getLayerSize(int layer) {
        return layerSizes[layer];
    }

    /**
     * Bit 1 of drawFlags mirrors horizontally, measuring from the opposite edge.
     */
    final int getAnchorX(int tile, int cell, int row, int drawFlags) {
        // E.g. cell offset 4, tile offset 10, width 8: unmirrored gives -4 + 10 + 4 = 10, mirrored
        // gives 4 - 10 - 8 + 4 = -10.
        int tileOffset = getTileOffsetX(cell, row);
        if ((drawFlags & 1) != 0) {
            return getOffsetX(cell)
                    - tileOffset
                    - tileWidth[tile] + tileWidth[tile] / 2;
        }
        return -getOffsetX(cell)
                + tileOffset
                + tileWidth[tile] / 2;
    }

    /**
     * Y counterpart of getAnchorX that follows nested cells. Bit 2 of drawFlags raises the result
     * by half the cell height, and a net vertical flip adds the tile height. E.g. cell offset 2,
     * tile offset 6, height 10, no flags: -2 + 6 + 5 = 9.
     */
    final int getAnchorY(int tile, int cell, int row, int mode, int drawFlags) {
        // A tile entry with bit 4 set refers to another cell; its flags and offsets are merged in
        // and the next pass reads the same row of that cell.
        int oy = 0;
        while (true) {
            oy -= getOffsetY(cell);
            oy += getTileOffsetY(cell, row);

            if ((drawFlags & 2) != 0) {
                oy -= cellHeight[cell] >> 1;
            }

            if ((tileFlags[cell][row] & 4) == 0) {
                if ((((drawFlags ^ tileFlags[cell][row]) & 2) != 0)) {
                    oy += tileHeight[tile];
                }
                return oy + tileHeight[tile] / 2;
            }
            drawFlags ^= tileFlags[cell][row];
            cell = tileIndices[cell][row];
            // The same row is read in the new cell, so that cell needs at least row + 1 entries.
            tile = tileIndices[cell][row];
        }
    }

    /**
     * Applies the frame's own offset and mirror flags, then draws its cell.
     */
    final void drawFrame(Graphics g, int anim, int frame, int ox, int oy, int drawFlags) {
        int left = ox + frameDx[anim][frame];
        int top = oy + frameDy[anim][frame];
        int effectiveFlags = drawFlags ^ frameMirrors[anim][frame];

        drawCell(g, frameCells[anim][frame], left, top, effectiveFlags);
    }

    /**
     * Draws the cell with its origin at (ox, oy). Bit 1 mirrors it within cellWidth; bit 2 flips
     * it vertically and lifts it by half its height.
     */
    final void drawCell(Graphics g, int cell, int ox, int oy, int drawFlags) {
        if ((drawFlags & 1) == 0) {
            ox -= getOffsetX(cell);
        } else {
            ox = ox - cellWidth[cell] + getOffsetX(cell);
        }
        oy -= getOffsetY(cell);

        if ((drawFlags & 2) != 0) {
            oy -= cellHeight[cell] >> 1;
        }

        byte[] cellFlags = tileFlags[cell];
        short[] ids = tileIndices[cell];

        // Walks entries from last to first, so earlier entries are painted over later ones.
        for (int i = cellTileCount[cell] - 1; i >= 0; i--) {
            int px;
            if ((drawFlags & 1) == 0) {
                px = ox + getTileOffsetX(cell, i);
            } else {
                px = ox + cellWidth[cell] - getTileOffsetX(cell, i);
                // A plain tile is shifted left by its width so it occupies the reflected span; a
                // nested cell is mirrored by its own drawCell call.
                if ((cellFlags[i] & 4) == 0) {
                    px -= tileWidth[ids[i]];
                }
            }

            int py = oy + getTileOffsetY(cell, i);

            boolean hasSubFlag = (cellFlags[i] & 4) != 0;

            if (!hasSubFlag) {
                int effectiveFlags = drawFlags ^ cellFlags[i];
                int tileId = ids[i];

                // Drawing always uses level 0, the identity map, and the frame selected by
                // paletteFrame.
                short sheetTileId = this.levelMaps[0][tileId];
                int texX = this.srcX[sheetTileId];
                int texY = this.srcY[sheetTileId];
                int sw = this.tileWidth[sheetTileId];
                int sh = this.tileHeight[sheetTileId];

                int transform = 0;

                if ((effectiveFlags & 1) != 0) {
                    transform = transform | 1;
                }

                if ((effectiveFlags & 2) != 0) {
                    transform = transform | 2;
                }

                // Builds the chosen sheet frame on first use.
                this.frameSet.setFrame(this.paletteFrame);
                FrameSet fs = this.frameSet;

                // Tiles whose source rectangle lies wholly outside the sheet are skipped.
                if (texX >= fs.width
                        || texY >= fs.height
                        || (texX + sw) <= 0
                        || (texY + sh) <= 0) {
                    continue;
                }

                int regionX = texX;
                int regionY = texY;
                int regionW = sw;
                int regionH = sh;

                // Clamps the source region to the sheet. E.g. texX -3 with width 10 gives x 0 and
                // width 7; texX 60 with width 8 on a 64-wide sheet gives width 4.
                if (regionX < 0) {
                    regionW += regionX;
                    regionX = 0;
                }
                if (regionY < 0) {
                    regionH += regionY;
                    regionY = 0;
                }
                if ((regionX + regionW) >= fs.width) {
                    regionW = fs.width - regionX;
                }
                if ((regionY + regionH) >= fs.height) {
                    regionH = fs.height - regionY;
                }

                // Flag bit 1 maps to transform 2 and bit 2 to 1, and both give 3. These are the
                // MIDP Sprite TRANS_MIRROR, TRANS_MIRROR_ROT180 and TRANS_ROT180, i.e. horizontal,
                // vertical and both flips; anchor 0 is top-left.
                if (fs.type == 32) {
                    int rotTransform = 0;
                    if ((transform & 1) != 0) {
                        rotTransform = 2;
                    }
                    if ((transform & 2) != 0) {
                        rotTransform = rotTransform | 1;
                    }
                    g.drawRegion(
                            fs.frames[fs.currentFrame],
                            regionX, regionY, regionW, regionH,
                            rotTransform,
                            px, py,
                            0
                    );
                    continue;
                }

                // Type 0 sheets are drawn whole, offset so the region sits at (px, py), with the
                // clip limiting output to the tile.
                g.setClip(px, py, regionW, regionH);
                if ((transform & 1) == 0) {
                    g.drawImage(
                            fs.frames[fs.currentFrame],
                            px - regionX,
                            py - regionY,
                            0
                    );
                }
            } else {
                int nextFlags = drawFlags ^ cellFlags[i];
                // Here the entry's id is a cell index; flags accumulate by xor down the nesting.
                drawCell(g, ids[i], px, py, nextFlags);
            }
        }
    }

    /**
     * Reads whichever array flag 4096 allocated; getOffsetY does the same with flag 8192.
     */
    final int getOffsetX(int cell) {
        return (flags & 4096) == 0 ? cellOffsetX[cell] : cellOffsetXWide[cell];
    }

    final int getOffsetY(int cell) {
        return (flags & 8192) == 0 ? cellOffsetY[cell] : cellOffsetYWide[cell];
    }

    final int getCellWidth(int cell) {
        return cellWidth[cell];
    }

    final int getCellHeight(int cell) {
        return cellHeight[cell];
    }

    final int getFrameWidth(int anim, int frame) {
        return cellWidth[frameCells[anim][frame]];
    }

    final int getFrameHeight(int anim, int frame) {
        return cellHeight[frameCells[anim][frame]];
    }

    final int getFrameCell(int anim, int frame) {
        return frameCells[anim][frame];
    }

    private int getTileOffsetX(int cell, int row) {
        return (flags & 16384) == 0 ? xOffsets[cell][row] : xOffsetsWide[cell][row];
    }

    private int getTileOffsetY(int cell, int row) {
        return (flags & 32768) == 0 ? yOffsets[cell][row] : yOffsetsWide[cell][row];
    }

    /**
     * Takes effect at the next drawCell, which calls setFrame with it.
     */
    public final void setPaletteFrame(int frame) {
        paletteFrame = frame;
    }
}
