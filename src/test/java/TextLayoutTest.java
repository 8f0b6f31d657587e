/*
 * Runs drawTextLine on a small text table built before each test in place of the game's own, and
 * checks the width it returns. The cases cover wrapping at the last break that fits, a -1 ending a
 * line, a marker counted with its code as one glyph, and a halt mark that stops layout and is
 * resumed from later.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/**
 * Text layout on a table of its own: small-font glyphs are 5 pixels wide plus 1, a space (-2) or
 * another blank code 3 plus 1.
 */
public class TextLayoutTest extends OnHaltedGame {
    /**
     * Byte codes for the entries; by the class comment a glyph takes 6 pixels with its gap and a
     * space 4.
     */
    private static final int A = 10, SPACE = -2, END = -1, MARK = 58, HALT = 39;
    @Before
    public void table() throws Exception {
        int[][] entries = {
            {A, A, A, A, SPACE, A, A, A, A},
            {A, A, END, A, A, A},
            {MARK, MARK, 13, A},
            {A, A, HALT, A, A, A},
        };
        // Total bytes of all entries, so they fit in one flat array.
        int length = 0;
        for (int[] e : entries) {
            length += e.length;
        }
        byte[] data = new byte[length];
        short[] ends = new short[entries.length];
        int pos = 0;
        // Entries are packed back to back, and ends[i] is one past entry i's last byte: entry 0
        // spans 0 to 9 and entry 1 spans 9 to 15.
        for (int i = 0; i < entries.length; i++) {
            for (int b : entries[i]) {
                data[pos++] = (byte) b;
            }
            ends[i] = (short) pos;
        }
        phone.set("GameCanvas", "textData", data);
        phone.set("GameCanvas", "textOffsets", ends);
        // All four entries are counted as small text, matching the widths the tests expect.
        phone.set("GameCanvas", "smallTextCount", Integer.valueOf(entries.length));
        phone.set("GameCanvas", "textFlags", Integer.valueOf(0));
        phone.set("GameCanvas", "textStart", Integer.valueOf(0));
        phone.set("GameCanvas", "textResume", Integer.valueOf(0));
        phone.set("GameCanvas", "gameState", Integer.valueOf(5));
    }

    private int widest(int entry, int maxWidth) throws Exception {
        return (Integer) phone.call("GameCanvas", "drawTextLine", entry, 0, 40, maxWidth, 0);
    }

    @Test
    public void linesWrapAtTheLastBreakPointThatFits() throws Exception {
        // All nine codes fit in 176 pixels on one line: 24 + 4 + 24 = 52.
        assertEquals(4 * 6 + 4 + 4 * 6, widest(0, 176));
        // the second word does not fit: the line ends after the space
        assertEquals(4 * 6 + 4, widest(0, 40));
    }

    @Test
    public void minusOneEndsTheLine() throws Exception {
        // The widest line is the three glyphs after the -1, 18 pixels, against 12 for the two
        // before it.
        assertEquals(3 * 6, widest(1, 176));
    }

    @Test
    public void theMarkerAndItsCodeAreOneGlyph() throws Exception {
        assertEquals(2 * 6, widest(2, 176));
    }

    @Test
    public void theAboutTextHaltsAtItsMarkAndResumesThere() throws Exception {
        phone.set("GameCanvas", "gameState", Integer.valueOf(6));
        phone.set("GameCanvas", "textFlags", Integer.valueOf(256));
        widest(3, 176);
        // textResume is 3, the byte after the halt code at index 2.
        assertEquals(3, phone.num("GameCanvas", "textResume"));
        phone.set("GameCanvas", "textStart", Integer.valueOf(3));
        // Resuming from byte 3 lays out only the last three glyphs, 18 pixels.
        assertEquals(3 * 6, widest(3, 176));
    }
}
