/*
 * Checks that FrameSet.load builds its frame images from a raw buffer. One test decodes a palette
 * set, first at the start of the buffer and then two bytes in; the other wraps a PNG written with
 * ImageIO and takes its width and height from that PNG. The emulator host is started once for the
 * class, before any image is made.
 */
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class FrameSetTest {
    @BeforeClass
    public static void startHost() {
        // Images need MicroEmulator's device; its launcher is enough for that.
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system"});
    }

    /**
     * Reads every pixel row by row with a scan length equal to the width, so the pixel at column x
     * of row y sits at index y * width + x.
     */
    private static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    @Test
    public void paletteImageDecodesEachPixelThroughItsFramePalette() {
        byte[] raw = {
            0x21, 2,                       // type 32, one frame; two colours
            0x10, 0x20, 0x30, (byte) 0xFF,  // colour 0: red, green, blue, alpha
            0x40, 0x50, 0x60, (byte) 0xFF,  // colour 1
            3, 0, 1, 0,                     // width 3, height 1, little-endian
            0, 1, 1};
        FrameSet set = new FrameSet();
        set.load(raw, 0, false);
        assertEquals(3, set.width);
        assertEquals(1, set.height);
        assertEquals(0, set.currentFrame);
        // The index bytes 0, 1, 1 pick colour 0 for the first pixel and colour 1 for the other
        // two. The alpha byte of each colour becomes the top byte of the ARGB value read back.
        int[] rgb = pixels(set.frames[0]);
        assertEquals(0xFF102030, rgb[0]);
        assertEquals(0xFF405060, rgb[1]);
        assertEquals(0xFF405060, rgb[2]);

        // The same set further into a larger buffer is read from the given offset.
        byte[] later = new byte[2 + raw.length];
        // The two leading bytes stay zero, so this load only matches the first one if it starts
        // reading at the given offset of 2 rather than at 0.
        System.arraycopy(raw, 0, later, 2, raw.length);
        FrameSet moved = new FrameSet();
        moved.load(later, 2, false);
        assertEquals(3, moved.width);
        assertEquals(0xFF405060, pixels(moved.frames[0])[1]);
    }

    @Test
    public void mirroredEncodedImageTakesItsSizeFromTheImageHeader() throws Exception {
        // Every pixel but the one set at column 2, row 1 keeps the default value of zero, which is
        // black.
        BufferedImage png = new BufferedImage(5, 4, BufferedImage.TYPE_INT_RGB);
        png.setRGB(2, 1, 0x00FF00);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(png, "png", out);
        byte[] data = out.toByteArray();
        byte[] raw = new byte[7 + data.length];
        raw[0] = 1;                                   // type 0, one frame
        // The PNG length goes in low byte first, then high byte, so this header can only describe
        // a PNG shorter than 65536 bytes.
        raw[1] = (byte) data.length;
        raw[2] = (byte) (data.length >> 8);
        raw[5] = 4;                                   // run kept from byte 33 on
        System.arraycopy(data, 0, raw, 7, data.length);
        FrameSet set = new FrameSet();
        set.load(raw, 0, true);
        assertEquals(5, set.width);
        assertEquals(4, set.height);
        int[] rgb = pixels(set.frames[0]);
        // With a width of 5, index 5 + 2 is row 1, column 2. The image type has no alpha, so both
        // pixels read back fully opaque.
        assertEquals(0xFF00FF00, rgb[5 + 2]);
        assertEquals(0xFF000000, rgb[0]);
    }
}
