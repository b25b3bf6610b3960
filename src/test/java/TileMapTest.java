import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Sheet layouts: the cells, their tiles and the anchors that entities take from them. */
public class TileMapTest {
    @Test(timeout = 10000)
    public void sheetReadFromAnOffsetAnchorsThroughANestedCell() {
        byte[] raw = {
            9, 9, 9,                  // bytes before the sheet
            64, 0, 0, 0,              // flags: tile flags present, one-byte fields
            1, 0, 0, 8, 6,            // one tile: x, y, width 8, height 6
            2, 0, 0, 3, 5,            // two cells: x offsets, y offsets 3 and 5
            1, 0, 1, 0,               // one entry each
            4, 0,                     // cell 0's entry is cell 1; cell 1's is a tile
            1, 0, 0, 0,               // entry ids: cell 1, tile 0
            0, 0, 10, 2,              // entry x offsets, y offsets 10 and 2
            0, 0};                    // no layers, no tile maps
        TileMap map = new TileMap();
        map.load(raw, 3);
        assertEquals(2, map.cellCount);
        // Cell 0 puts cell 1 at 10 - 3 = 7, which puts the tile at 7 + 2 - 5 = 4; its middle is
        // 3 further down.
        assertEquals(7, map.getAnchorY(map.tileIndices[0][0], 0, 0, 0, 0));
    }
}
