import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes generated placeholder data for the game into the directory given as the only argument
 * (the root of the classpath, normally target/classes): flat-coloured rectangles for every sprite
 * sheet, a font strip drawn with a JDK font, "T<id>" and "D<id>" text strings in two packs, one
 * small level used by every stage, flat terrain tiles, an aircraft table and silent sounds.
 *
 * Run it as: java tools/GenerateData.java target/classes
 *
 * Byte layouts follow shared/gaps/resources.md. Bundles (s, i, l, t, p, fn) are a little-endian
 * u32 size per entry followed by the entries; TileMap, level and p0 fields are little-endian; the
 * text packs use DataOutput (big-endian); the font and charset u16 values use FONT_BIG_ENDIAN.
 */
public class GenerateData {
    /** Game.2's readUnsignedShort (charset and font metrics) is bound to readUnsignedShortBE. */
    static final boolean FONT_BIG_ENDIAN = true;
    static final int CELLS = 80, LAYERS = 255, BOXES = 10, STRINGS = 338;
    static final int MAP_W = 16, MAP_H = 128;
    static File out;

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        out = new File(args.length > 0 ? args[0] : "target/classes");
        out.mkdirs();
        byte[][] maps = new byte[65][], images = new byte[65][];
        for (int s = 0; s < 65; s++) {
            int[][] cells = cells(s);
            List<int[]> sizes = new ArrayList<>();          // distinct w,h -> one tile each
            for (int[] c : cells) if (indexOf(sizes, c) < 0) sizes.add(new int[] {c[0], c[1]});
            maps[s] = tileMap(s, cells, sizes);
            images[s] = sheetImage(s, sizes);
        }
        bundle("s", new int[] {0, 6, 15, 19, 22, 40, 43, 56, 65}, maps);
        bundle("i", new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 12, 14, 15, 18, 19, 23, 27, 31, 35, 41,
                45, 46, 50, 51, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 65}, images);
        byte[][] levels = new byte[30][];
        for (int stage = 0; stage < 10; stage++) {
            levels[3 * stage] = layout(stage % 4, stage == 4 ? 1 : 0);
            levels[3 * stage + 1] = new byte[4 + 4];        // attributes: all tiles flag 0
            levels[3 * stage + 2] = objects(stage != 4);
        }
        bundle("l", new int[] {0, 6, 12, 15, 21, 27, 30}, levels);
        byte[][] banks = new byte[4][];
        for (int b = 0; b < 4; b++) banks[b] = tileBank(b);
        bundle("t", new int[] {0, 1, 2, 3, 4}, banks);
        bundle("p", new int[] {0, 7}, planes());
        byte[] metrics = fontMetrics(), strip = fontStrip();
        bundle("fn", new int[] {0, 3, 7}, new byte[][] {charset(), metrics, strip, metrics, strip, metrics, strip});
        write("I", packIndex());
        write("PACK0", pack("T"));
        write("PACK1", pack("D"));
        for (int n = 0; n < 10; n++) write("a" + n, midi());
        for (int n = 10; n < 28; n++) write("a" + n, wav());
    }

    // ---- sprite sheets -------------------------------------------------------------------------

    /** Per cell {w, h, offX, offY}; 16x16 by default, with the sizes the UI layout needs. */
    static int[][] cells(int s) {
        int[][] c = new int[CELLS][];
        int d = s <= 7 ? 24 : 16;                           // aircraft a little bigger
        for (int i = 0; i < CELLS; i++) c[i] = new int[] {d, d, 0, 0};
        switch (s) {
            case 49: size(c, 240, 120, 0); break;           // dialog
            case 50: size(c, 100, 60, 0); break;            // logo
            case 51: size(c, 10, 40, 1, 2, 4, 5); size(c, 70, 70, 15); break;   // HUD gauges, radar
            case 53: size(c, 40, 40, 0, 1, 2, 3, 4, 5, 6, 7, 8); break;         // plane carousel
            case 54: size(c, 80, 80, 0); c[0][2] = 80; break;                   // drawn at x=240
            case 55:
                size(c, 220, 28, 36, 37); size(c, 220, 80, 47); size(c, 220, 56, 50);
                size(c, 8, 8, 0, 1, 6, 7, 31, 54, 55, 56, 57, 58, 59, 60, 61);
                size(c, 200, 40, 38); size(c, 200, 20, 43, 46);
                break;
            case 56: size(c, 100, 100, 0); size(c, 200, 40, 1); break;         // intro
            case 57: size(c, 200, 150, 0); size(c, 12, 12, 2, 3, 4, 5, 6, 7); break; // stage map
            case 58:
                size(c, 200, 20, 0, 1); size(c, 240, 20, 2);
                size(c, 48, 20, 9, 11, 12, 15, 16, 17, 18, 19);                 // soft keys at y=320
                for (int i : new int[] {9, 11, 12, 15, 16, 17, 18, 19}) c[i][3] = 20;
                c[11][2] = c[12][2] = 48;                                       // right-hand keys
                break;
            case 59: size(c, 16, 320, 0); break;            // menu background strip
            case 60: size(c, 200, 40, 0); break;            // menu header
            case 61: for (int i = 6; i <= 14; i++) size(c, 60, 30, i);
                     for (int i = 16; i <= 29; i++) size(c, 24, 24, i); break;
            case 62: size(c, 62, 32, 0); for (int i = 1; i <= 9; i++) size(c, 60, 30, i);
                     for (int i = 10; i <= 37; i++) size(c, 24, 24, i); break;
            case 63: size(c, 16, 8, 0, 1); size(c, 4, 8, 2); break;            // loading bar
            default: break;
        }
        // Game objects (sheets 0-48, and the Sprite-drawn cell 0 of 50 and 56) are anchored at
        // their centre; the UI sheets are positioned by their top-left corner.
        for (int i = 0; i < CELLS; i++) {
            if (s <= 48 || (i == 0 && (s == 50 || s == 56))) {
                c[i][2] = c[i][0] / 2;
                c[i][3] = c[i][1] / 2;
            }
        }
        return c;
    }

    static void size(int[][] c, int w, int h, int... idx) {
        for (int i : idx) { c[i][0] = w; c[i][1] = h; }
    }

    /** The boxes of cell 0: {id, x, y, w, h}, x and y relative to the cell's anchor. */
    static int[][] boxes(int s, int[] cell0) {
        int[][] b = new int[BOXES][];
        int x = -cell0[2], y = -cell0[3], w = cell0[0], h = cell0[1];
        for (int j = 0; j < BOXES; j++) b[j] = new int[] {0, x, y, w, h};   // body boxes (tag 0)
        b[1] = new int[] {1, -w / 4, 0, 1, 1};              // mount / track points (tag 1)
        b[2] = new int[] {1, w / 4, 0, 1, 1};
        b[3] = new int[] {10, x, y, w, h};                  // lock / muzzle box (tag 10)
        if (s == 49) {                                      // portrait, prompt, text box
            b[0] = new int[] {0, 8, 8, 48, 48};
            b[1] = new int[] {1, 200, 96, 32, 16};
            b[2] = new int[] {2, 60, 8, 172, 104};
        } else if (s == 57) {                               // stage markers on the map
            for (int j = 0; j < BOXES; j++) b[j] = new int[] {j, 20 + 18 * j, 20 + 40 * (j % 3), 12, 12};
        }
        return b;
    }

    static int indexOf(List<int[]> sizes, int[] c) {
        for (int i = 0; i < sizes.size(); i++) if (sizes.get(i)[0] == c[0] && sizes.get(i)[1] == c[1]) return i;
        return -1;
    }

    /** TileMap.load layout with flags 0x1FFF8F: all optional widths 16-bit, cell sizes, boxes. */
    static byte[] tileMap(int s, int[][] cells, List<int[]> sizes) {
        Bytes b = new Bytes();
        b.i32(0x001FFF8F);
        int t = sizes.size();
        b.u16(t);
        int y = 0;
        for (int i = 0; i < t; i++) b.u16(0);                              // srcX
        for (int[] z : sizes) { b.u16(y); y += z[1]; }                     // srcY: stacked regions
        for (int[] z : sizes) b.u16(z[0]);
        for (int[] z : sizes) b.u16(z[1]);
        b.u16(CELLS);
        for (int[] c : cells) b.u16(c[0]);
        for (int[] c : cells) b.u16(c[1]);
        for (int[] c : cells) b.u16(c[2]);
        for (int[] c : cells) b.u16(c[3]);
        for (int i = 0; i < CELLS; i++) b.u16(entries(i));
        for (int i = 0; i < CELLS; i++) for (int k = 0; k < entries(i); k++) b.u16(indexOf(sizes, cells[i]));
        for (int i = 0; i < CELLS; i++) for (int k = 0; k < entries(i); k++) b.u16(0);     // tile dx
        for (int i = 0; i < CELLS; i++) for (int k = 0; k < entries(i); k++) b.u16(0);     // tile dy
        int[][] bx = boxes(s, cells[0]);
        b.u8(BOXES);
        for (int[] r : bx) { b.u8(r[0]); b.u16(r[1]); b.u16(r[2]); b.u16(r[3]); b.u16(r[4]); }
        for (int i = 1; i < CELLS; i++) b.u8(0);
        b.u8(LAYERS);
        for (int l = 0; l < LAYERS; l++) b.u8(steps(s, l));
        for (int l = 0; l < LAYERS; l++) for (int k = 0; k < steps(s, l); k++) b.u16(0);   // cell 0
        for (int l = 0; l < LAYERS; l++) for (int k = 0; k < steps(s, l); k++) b.u8(s == 23 && k == 8 ? 255 : 1);
        b.u8(0);                                           // no level remaps
        return b.bytes();
    }

    /**
     * One step per layer, delay 1; the boss wreck (sheet 23, layer 8) drifts off from step 8, held;
     * the jamming spark (sheet 43) lasts 40 ticks.
     */
    static int steps(int s, int layer) {
        return s == 23 && layer == 8 ? 9 : s == 43 && layer == 0 ? 40 : 1;
    }

    static int entries(int cell) {
        return cell == 0 ? 4 : 1;                          // sheet 8 reads tileIndices[cell][2]
    }

    /** Type-32 FrameSet: one frame, palette {transparent, border, fill}, regions stacked down. */
    static byte[] sheetImage(int s, List<int[]> sizes) {
        int w = 0, h = 0;
        for (int[] z : sizes) { w = Math.max(w, z[0]); h += z[1]; }
        boolean effect = s == 19 || s == 30 || s == 34 || s == 36 || (s >= 38 && s <= 41);
        int fill = Color.HSBtoRGB(family(s) * 0.137f % 1f, 0.55f, s == 59 ? 0.35f : 0.85f) & 0xFFFFFF;
        int border = (fill >> 1) & 0x7F7F7F;
        int alpha = effect ? 0x90 : 0xFF;
        Bytes b = new Bytes();
        b.u8(0x20 | 1);
        b.u8(3);
        argb(b, 0);
        argb(b, alpha << 24 | border);
        argb(b, alpha << 24 | fill);
        b.u16(w);
        b.u16(h);
        byte[] px = new byte[w * h];
        int top = 0;
        for (int[] z : sizes) {
            for (int yy = 0; yy < z[1]; yy++)
                for (int xx = 0; xx < z[0]; xx++) {
                    boolean edge = xx == 0 || yy == 0 || xx == z[0] - 1 || yy == z[1] - 1;
                    px[(top + yy) * w + xx] = (byte) (edge ? 1 : 2);
                }
            top += z[1];
        }
        b.raw(px);
        return b.bytes();
    }

    /** Colour family of a sheet, so related sheets share a hue. */
    static int family(int s) {
        if (s <= 7) return 1;                              // aircraft
        if (s == 8) return 2;                              // missiles
        if (s >= 11 && s <= 18 || s >= 21 && s <= 29 || s == 35 || s == 45 || s == 46 || s == 47) return 3;
        if (s >= 49) return s - 44;                        // UI: one hue per sheet
        return 4;                                          // effects and the rest
    }

    /** Palette entry: the bytes r, g, b, a of an ARGB colour. */
    static void argb(Bytes b, int argb) {
        b.u8(argb >> 16); b.u8(argb >> 8); b.u8(argb); b.u8(argb >>> 24);
    }

    // ---- levels --------------------------------------------------------------------------------

    /** Entry 3n: layer 0 of MAP_W x MAP_H tiles, 4x4 checker blocks with bordered edge columns. */
    static byte[] layout(int bank, int kind) {
        Bytes b = new Bytes();
        b.raw(new byte[5]);
        b.u8(kind);                                        // levelKind: 1 is stage 4's turret
        b.u8(60);                                          // time limit / 15 (900 ticks)
        b.u8(bank);                                        // tile bank t<bank>
        b.u8(0);                                           // palette 0
        b.u8(0);                                           // levelOption
        b.u8(1);                                           // one layer
        b.u8(0);                                           // no transforms
        b.u16(MAP_W);
        b.u16(MAP_H);
        b.u16(0);
        for (int y = 0; y < MAP_H; y++)
            for (int x = 0; x < MAP_W; x++)
                b.u8(((x / 4 + y / 4) & 1) + (x == 0 || x == MAP_W - 1 ? 2 : 0));
        return b.bytes();
    }

    /**
     * Entry 3n+2: the player, six enemies flying straight down, the boss that ends the stage (not
     * on stage 4, the turret stage, which ends on its timer) and a route object that opens a radio
     * call.
     */
    static byte[] objects(boolean boss) {
        int[][] enemies = {{4, 100}, {11, 92}, {8, 80}, {3, 66}, {12, 52}, {7, 36}};
        Bytes b = new Bytes();
        b.raw(new byte[4]);
        b.u8(1); b.u8(1);                                  // repeatX, repeatY
        b.u8((boss ? 2 : 1) + enemies.length);
        b.u8(0); b.u16(8); b.u16(MAP_H - 8);               // player (type 0) near the bottom
        b.u8(0); b.u8(0); b.u8(0); b.u8(20);               // frame, typeIndex 0, -, depth
        for (int[] e : enemies) {
            b.u8(50); b.u16(e[0]); b.u16(e[1]);            // enemy (type 50)
            b.u8(0); b.u8(1); b.u8(0); b.u8(10);           // frame, typeIndex 1 (set 11), -, depth
            b.u8(0);                                       // subtype 0: straight line
            b.u16(10);                                     // hit points (params[2])
            b.u8(0);                                       // energy / frame
            b.u8(1);                                       // 1 px per tick
            b.u16(90);                                     // angle 90: downwards
        }
        if (boss) {                                        // boss: its wreck ends the stage
            b.u8(50); b.u16(8); b.u16(96);
            b.u8(0); b.u8(22); b.u8(0); b.u8(10);          // typeIndex 22 (set 23, its turrets' set)
            b.u8(9);                                       // subtype 9: holds below the view top
            b.u16(2000);                                   // hit points: two missiles
            b.u8(0);
            b.u8(2);                                       // 2 px per tick
        }
        b.u8(1);                                           // one route: the opening radio call
        b.u8(90); b.u16(8); b.u16(MAP_H - 22);             // reached a few ticks after the start
        b.raw(new byte[11]);                               // no movement, owners or parameters
        b.u8(0);                                           // no points
        b.u8(1); b.u8(1); b.u16(146);                      // one event: dialog (kind 1) of text 146
        return b.bytes();
    }

    // ---- terrain tile banks (PNG pieces) --------------------------------------------------------

    static byte[] tileBank(int bank) throws IOException {
        float hue = new float[] {0.30f, 0.10f, 0.55f, 0.00f}[bank];
        int light = Color.HSBtoRGB(hue, 0.35f, 0.55f), dark = Color.HSBtoRGB(hue, 0.40f, 0.45f);
        int edge = Color.HSBtoRGB(hue, 0.30f, 0.30f);
        Bytes plte = new Bytes();
        for (int c : new int[] {light, dark, edge, 0x202020}) { plte.u8(c >> 16); plte.u8(c >> 8); plte.u8(c); }
        byte[] plteChunk = chunk("PLTE", plte.bytes());
        Bytes ihdr = new Bytes();
        ihdr.be32(16); ihdr.be32(16); ihdr.u8(8); ihdr.u8(3); ihdr.u8(0); ihdr.u8(0); ihdr.u8(0);
        Bytes b = new Bytes();
        b.u8(1);                                           // one palette
        b.u16(plteChunk.length);
        b.raw(plteChunk);
        b.raw(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        b.raw(chunk("IHDR", ihdr.bytes()));                // 8 + 25 = 33 bytes
        b.raw(chunk("IEND", new byte[0]));                 // 12 bytes
        b.u8(4);
        for (int t = 0; t < 4; t++) {                      // 0, 1 plain; 2, 3 with a border
            byte[] raw = new byte[16 * 17];
            for (int y = 0; y < 16; y++)
                for (int x = 0; x < 16; x++) {
                    boolean border = t >= 2 && (x == 0 || y == 0 || x == 15 || y == 15);
                    raw[y * 17 + 1 + x] = (byte) (border ? 2 : t & 1);
                }
            byte[] idat = chunk("IDAT", deflate(raw));
            b.u16(idat.length);
            b.raw(idat);
        }
        return b.bytes();
    }

    static byte[] chunk(String type, byte[] data) {
        Bytes b = new Bytes();
        b.be32(data.length);
        byte[] td = new byte[4 + data.length];
        for (int i = 0; i < 4; i++) td[i] = (byte) type.charAt(i);
        System.arraycopy(data, 0, td, 4, data.length);
        b.raw(td);
        CRC32 crc = new CRC32();
        crc.update(td);
        b.be32((int) crc.getValue());
        return b.bytes();
    }

    static byte[] deflate(byte[] raw) {
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        byte[] buf = new byte[raw.length + 64];
        int n = d.deflate(buf);
        d.end();
        byte[] r = new byte[n];
        System.arraycopy(buf, 0, r, 0, n);
        return r;
    }

    // ---- aircraft table ------------------------------------------------------------------------

    /** p0: required medal total, then per level 6 stats (3 speeds, health-20, 2 fire rates) + s32 price. */
    static byte[][] planes() {
        byte[][] p = new byte[7][];
        for (int i = 0; i < 7; i++) {
            Bytes b = new Bytes();
            b.u8(i < 2 ? 0 : 5 * (i - 1));                 // required medals 0,0,5..25 (a rank each 5)
            for (int lvl = 0; lvl < 3; lvl++) {
                int speed = 3 + i / 3 + lvl;               // px per tick, 3..7
                b.u8(speed); b.u8(speed); b.u8(speed);
                b.u8(Math.min(230, 10 + 100 * i + 10 * lvl)); // health = this + 20: 30, 130, 250
                b.u8(Math.min(5, 1 + i / 2 + lvl));        // fire rates (must stay below 7)
                b.u8(Math.min(5, 1 + i / 3 + lvl));
                int price = lvl == 0 ? (i < 2 ? 0 : 2000 * (i - 1)) : 1000 * (i + 1) * lvl;
                b.i32(price);
            }
            p[i] = b.bytes();
        }
        return p;
    }

    // ---- font and text -------------------------------------------------------------------------

    static final int GLYPHS = 95, GW = 8, GH = 12, BASE = 10, ADVANCE = 7;

    /** fn entry 0: u16 count, count x u16 character code (0x20..0x7E; glyph 0 is the space). */
    static byte[] charset() {
        Bytes b = new Bytes();
        b.fu16(GLYPHS);
        for (int i = 0; i < GLYPHS; i++) b.fu16(0x20 + i);
        return b.bytes();
    }

    /** Font page metrics: height, baseline, space, spacing, u16 glyphs, u16 footer, 7 B/glyph. */
    static byte[] fontMetrics() {
        Bytes b = new Bytes();
        b.u8(GH); b.u8(BASE); b.u8(ADVANCE); b.u8(1);
        b.fu16(GLYPHS);
        b.fu16(0);
        for (int i = 0; i < GLYPHS; i++) {
            b.fu16(i);
            b.u8(ADVANCE); b.u8(GH);
            b.u8(i % 16 * GW); b.u8(i / 16 * GH);
            b.u8(BASE);                                    // rise: glyph top = baseline - 10
        }
        return b.bytes();
    }

    /** 128x72 glyph strip, type 32 with 3 frames (0 yellow, 1 white, 2 grey; "_Y" / "_W"). */
    static byte[] fontStrip() {
        int w = 16 * GW, h = (GLYPHS + 15) / 16 * GH;
        byte[] px = new byte[w * h];
        try {
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
            g.setColor(Color.WHITE);
            for (int i = 1; i < GLYPHS; i++)
                g.drawString(String.valueOf((char) (0x20 + i)), i % 16 * GW, i / 16 * GH + BASE);
            g.dispose();
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    if ((img.getRGB(x, y) >>> 24) > 0x80 && x % GW < ADVANCE) px[y * w + x] = 1;
        } catch (Throwable noFonts) {                      // no usable font: hollow boxes
            for (int i = 1; i < GLYPHS; i++)
                for (int y = 2; y < BASE; y++)
                    for (int x = 1; x < ADVANCE - 1; x++)
                        if (y == 2 || y == BASE - 1 || x == 1 || x == ADVANCE - 2)
                            px[(i / 16 * GH + y) * w + i % 16 * GW + x] = 1;
        }
        for (int y = h - 1; y > 0; y--)                    // dark shadow below-right of the ink
            for (int x = w - 1; x > 0; x--)
                if (px[y * w + x] == 0 && px[(y - 1) * w + x - 1] == 1 && x % GW < ADVANCE && y % GH != 0) px[y * w + x] = 2;
        Bytes b = new Bytes();
        b.u8(0x20 | 3);
        b.u8(3);
        for (int ink : new int[] {0xFFFFE040, 0xFFFFFFFF, 0xFFA0A0A0}) {
            argb(b, 0);
            argb(b, ink);
            argb(b, 0xFF202020);
        }
        b.u16(w);
        b.u16(h);
        b.raw(px);
        return b.bytes();
    }

    /** I: u8 count, u8 highest pack id, then u8 id + UTF name per pack. */
    static byte[] packIndex() throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bo);
        d.writeByte(2);
        d.writeByte(1);
        d.writeByte(0);
        d.writeUTF("English");
        d.writeByte(1);
        d.writeUTF("Deutsch");
        return bo.toByteArray();
    }

    /**
     * PACK0 and PACK1: u16 header length, s16 first id, s16 count, per string s16 n + n glyph
     * codes. The packs differ only in the prefix of their strings.
     */
    static byte[] pack(String prefix) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bo);
        d.writeShort(0);
        d.writeShort(0);
        d.writeShort(STRINGS);
        for (int id = 0; id < STRINGS; id++) {
            String s = prefix + id;
            // Help pages, the opening radio call, stage descriptions and the ending are long enough
            // to wrap and scroll.
            if (id == 47 || id == 48 || id == 60 || id == 82 || id == 146 || id >= 179 && id <= 188 || id == 295) {
                for (int k = 0; k < 7; k++) s = s + " " + s;
            }
            // The About text (84) ends with fragment 10, the descriptor's MIDlet-Version.
            boolean about = id == 84;
            d.writeShort(s.length() + (about ? 3 : 0));
            for (char c : s.toCharArray()) d.writeShort(c - 0x20);
            if (about) {
                d.writeShort(0);
                d.writeShort(0xFFFF);
                d.writeShort(10);
            }
        }
        return bo.toByteArray();
    }

    // ---- sounds --------------------------------------------------------------------------------

    /** Type 0 standard MIDI file, one track holding only end-of-track after 96 ticks. */
    static byte[] midi() {
        Bytes b = new Bytes();
        b.raw("MThd".getBytes());
        b.be32(6); b.be16(0); b.be16(1); b.be16(96);
        b.raw("MTrk".getBytes());
        b.be32(4);
        b.raw(new byte[] {(byte) 0x60, (byte) 0xFF, 0x2F, 0}); // delta 96, end of track
        return b.bytes();
    }

    /** 8 kHz 8-bit mono PCM WAV holding 400 samples of silence. */
    static byte[] wav() {
        int n = 400;
        Bytes b = new Bytes();
        b.raw("RIFF".getBytes()); b.i32(36 + n); b.raw("WAVE".getBytes());
        b.raw("fmt ".getBytes()); b.i32(16); b.u16(1); b.u16(1); b.i32(8000); b.i32(8000); b.u16(1); b.u16(8);
        b.raw("data".getBytes()); b.i32(n);
        for (int i = 0; i < n; i++) b.u8(0x80);
        return b.bytes();
    }

    // ---- output --------------------------------------------------------------------------------

    /** Writes base+g for each group g: u32 LE size of every entry, then the entries. */
    static void bundle(String base, int[] bounds, byte[][] entries) throws IOException {
        for (int g = 0; g + 1 < bounds.length; g++) {
            Bytes b = new Bytes();
            for (int k = bounds[g]; k < bounds[g + 1]; k++) b.i32(entries[k].length);
            for (int k = bounds[g]; k < bounds[g + 1]; k++) b.raw(entries[k]);
            write(base + g, b.bytes());
        }
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            f.write(data);
        }
    }

    /** Little-endian byte builder, with big-endian helpers for PNG/MIDI and the font's u16. */
    static final class Bytes {
        final ByteArrayOutputStream o = new ByteArrayOutputStream();
        void u8(int v) { o.write(v); }
        void u16(int v) { u8(v); u8(v >> 8); }
        void i32(int v) { u16(v); u16(v >> 16); }
        void be16(int v) { u8(v >> 8); u8(v); }
        void be32(int v) { be16(v >> 16); be16(v); }
        void fu16(int v) { if (FONT_BIG_ENDIAN) be16(v); else u16(v); }
        void raw(byte[] b) { o.write(b, 0, b.length); }
        byte[] bytes() { return o.toByteArray(); }
    }
}
