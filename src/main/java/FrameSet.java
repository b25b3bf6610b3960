/*
 * Decodes one sprite sheet into MIDP Images, one per palette frame. A header byte selects either
 * raw palette indices with per-frame ARGB palettes (type 32), or an encoded image with a per-frame
 * byte run patched into it (type 0). setFrame builds frames on first use and caches them in
 * frames. release frees the source bytes, after which only cached frames stay usable. A set with a
 * single frame is built and released inside load.
 */
import javax.microedition.lcdui.Image;

final class FrameSet {
    /**
     * Type 32: one palette index per pixel, row-major, width*height bytes. Type 0: the encoded
     * image, whose bytes from index 33 are overwritten by each frame's run before decoding.
     */
    private byte[] pixelData;
    Image[] frames;
    int currentFrame = -1;

    byte type;

    private int frameCount;
    private int colorCount;
    private int[][] palettes;

    private int dataLength;
    private int paletteRunLength;
    private byte[][] paletteRuns;

    int width;
    int height;

    final void load(byte[] raw, int offset, boolean keepMetadata) {
        // The low nibble is the frame count and bits 0x30 are the type; e.g. 0x23 gives 3 frames
        // of type 32.
        frameCount = (byte) (raw[offset] & 0xF);
        type = (byte) (raw[offset] & 0x30);

        int idx = offset + 1;

        if (type == 32) {
            colorCount = raw[idx++] & 255;
            // A stored count of 0 means 256 colors.
            if (colorCount == 0) colorCount = 256;

            palettes = new int[frameCount][colorCount];
            for (int f = 0; f < frameCount; f++) {
                for (int c = 0; c < colorCount; c++) {
                    int r = raw[idx++] & 255;
                    int g = raw[idx++] & 255;
                    int b = raw[idx++] & 255;
                    int a = raw[idx++] & 255;
                    // Packs the bytes as ARGB, the form createRGBImage takes.
                    palettes[f][c] = b | (g << 8) | (r << 16) | (a << 24);
                }
            }

            width = raw[idx++] & 255 | ((raw[idx++] & 255) << 8);
            height = raw[idx++] & 255 | ((raw[idx++] & 255) << 8);

            int count = width * height;
            pixelData = new byte[count];
            for (int i = 0; i < count; i++) {
                pixelData[i] = raw[idx++];
            }
        }

        frames = new Image[frameCount];

        if (type == 0) {
            // Type 0 header: a 4-byte little-endian image length, then a 2-byte run length; with
            // the first byte they end at offset + 7.
            dataLength =
                    (raw[idx++] & 255)
                            | ((raw[idx++] & 255) << 8)
                            | ((raw[idx++] & 255) << 16)
                            | ((raw[idx++] & 255) << 24);

            paletteRunLength = (raw[idx++] & 255) | ((raw[idx++] & 255) << 8);

            // the image data follows the 7-byte header at the given offset
            idx = offset + 7;

            pixelData = new byte[dataLength];
            for (int i = 0; i < dataLength; i++) {
                pixelData[i] = raw[idx++];
            }

            // Sizes come from big-endian 16-bit values at fixed positions 18 and 22 inside the
            // encoded image.
            width = ((pixelData[18] & 255) << 8) | (pixelData[19] & 255);
            height = ((pixelData[22] & 255) << 8) | (pixelData[23] & 255);

            // Frame 0's run is the one already inside the image; runs for frames 1 onward follow
            // the image in raw.
            if (frameCount > 1) {
                paletteRuns = new byte[frameCount][paletteRunLength];

                for (int a = 0; a < paletteRunLength; a++) {
                    paletteRuns[0][a] = pixelData[a + 33];
                }

                for (int f = 1; f < frameCount; f++) {
                    for (int a = 0; a < paletteRunLength; a++) {
                        paletteRuns[f][a] = raw[idx++];
                    }
                }
            } else if (keepMetadata) {
                paletteRuns = new byte[1][paletteRunLength];
                for (int a = 0; a < paletteRunLength; a++) {
                    paletteRuns[0][a] = pixelData[a + 33];
                }
            }
        }

        // A lone frame is built now, then the source bytes are dropped.
        if (frameCount == 1) {
            setFrame(0);
            release(keepMetadata);
        }
    }

    final void setFrame(int index) {
        if (index >= frameCount) return;

        if (frames[index] == null) {
            buildFrame(index);
        }

        currentFrame = index;
    }

    final void buildFrame(int index) {
        if (index >= frameCount) return;

        if (type == 32) {
            if (frames[index] == null) {
                int count = width * height;
                int[] rgb = new int[count];
                for (int i = 0; i < count; i++) {
                    rgb[i] = palettes[index][pixelData[i] & 255];
                }
                frames[index] = Image.createRGBImage(rgb, width, height, true);
                System.gc();
            }
        } else {
            // The shared buffer is patched with this frame's run before decoding, so it must still
            // be present for every frame not yet built.
            if (frameCount > 1) {
                for (int a = 0; a < paletteRunLength; a++) {
                    pixelData[a + 33] = paletteRuns[index][a];
                }
            }
            frames[index] = Image.createImage(pixelData, 0, dataLength);
        }
    }

    /**
     * keepMetadata false also drops palettes and paletteRuns, after which no more frames can be
     * built.
     */
    final void release(boolean keepMetadata) {
        if (!keepMetadata) {
            palettes = null;
            paletteRuns = null;
        }

        // pixelData is dropped in every case, so buildFrame can no longer run for uncached frames.
        pixelData = null;
        System.gc();
    }
}
