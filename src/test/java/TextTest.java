import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Text wrapping, which every menu, help and message page rests on. */
public class TextTest {
    private static short[] text(String s) throws Exception {
        return (short[]) GameDriver.call("encodeText", s);
    }

    private static int width(String s) throws Exception {
        return (Integer) GameDriver.call("measureSequence", text(s));
    }

    /** The last index of each line of the wrapped text. */
    private static int[] lineEnds(short[] sequence, int width) throws Exception {
        short[] layout = (short[]) GameDriver.call("wrapLayout", sequence, width);
        int[] ends = new int[(layout.length - 4) / 2];
        for (int i = 0; i < ends.length; i++) {
            ends[i] = layout[4 + 2 * i];
        }
        return ends;
    }

    @Test
    public void linesBreakAtSpacesAtLineBreaksAndInsideWordsTooLong() throws Exception {
        GameDriver.startToMainMenu();
        int three = width("AAA");
        // Two words that do not fit on one line break at the space between them.
        assertArrayEquals(new int[] {3, 6}, lineEnds(text("AAA BBB"), three));
        // Both fit on one line when the width allows.
        assertArrayEquals(new int[] {6}, lineEnds(text("AAA BBB"), width("AAA BBB")));
        // A line-break code ends the line where it stands.
        short[] broken = text("AA BB");
        broken[2] = (short) 0xFFFE;
        assertArrayEquals(new int[] {2, 4}, lineEnds(broken, width("AAAAAAAA")));
        // A word longer than the width is cut after the glyphs that fit.
        assertArrayEquals(new int[] {2, 5}, lineEnds(text("AAAAAA"), three));
        // countPageLines reports the same line count for a text id.
        assertEquals(1, GameDriver.call("countPageLines", 26, 200));
    }
}
