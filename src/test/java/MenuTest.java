/*
 * Tests menuNav's selection rules on the halted game by putting a key mask straight into
 * keysPressed and calling it with an item count. In pause (12) the selection wraps at both ends,
 * and with no key it stays. On the main menu (5), row 1 is skipped in both directions while
 * bestLevel is 0 and is reached once it is 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Menu movement: wrap-around at both ends, and continue skipped while no level is unlocked. */
public class MenuTest extends OnHaltedGame {
    /**
     * Masks as updateKeys leaves them in keysPressed, not device key codes.
     */
    private static final int UP = 1, DOWN = 2;

    private int move(int from, int key, int items) throws Exception {
        phone.set("GameCanvas", "menuSel", Integer.valueOf(from));
        phone.set("GameCanvas", "keysPressed", Integer.valueOf(key));
        phone.call("GameCanvas", "menuNav", items);
        return phone.num("GameCanvas", "menuSel");
    }

    @Test
    public void selectionWrapsAroundBothEnds() throws Exception {
        phone.set("GameCanvas", "gameState", Integer.valueOf(12));
        assertEquals(5, move(0, UP, 6));
        assertEquals(0, move(5, DOWN, 6));
        assertEquals(3, move(3, 0, 6));
    }

    @Test
    public void continueIsSkippedOnTheMainMenuUntilALevelIsUnlocked() throws Exception {
        phone.set("GameCanvas", "gameState", Integer.valueOf(5));
        phone.set("GameCanvas", "bestLevel", Integer.valueOf(0));
        assertEquals(2, move(0, DOWN, 7));
        assertEquals(0, move(2, UP, 7));
        phone.set("GameCanvas", "bestLevel", Integer.valueOf(1));
        assertEquals(1, move(0, DOWN, 7));
    }
}
