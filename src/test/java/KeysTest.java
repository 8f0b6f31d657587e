/*
 * Unit tests of key handling on the halted game. keyToMask maps device key codes and their digits
 * to bit masks. updateKeys, called once a frame, derives from keysDown which keys are held, newly
 * pressed or double-pressed. Every key field is zeroed before each test, and fire's mask is cached
 * for the asserts.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** Key codes to masks, new presses and the double press. */
public class KeysTest extends OnHaltedGame {
    private int fire;

    @Before
    public void release() throws Exception {
        // Zeroing lastPressed and pressTimer as well as the masks keeps a press from an earlier
        // test from counting towards a double press.
        for (String field : new String[] {"keysDown", "keysHeld", "keysPressed", "keysDouble",
                "keysQueued", "lastPressed", "pressTimer"}) {
            phone.set("GameCanvas", field, Integer.valueOf(0));
        }
        fire = (Integer) phone.call("GameCanvas", "keyToMask", Phone.FIRE);
    }

    /**
     * Stands for one game frame with the given keys down.
     */
    private void frame(int keysDown) throws Exception {
        phone.set("GameCanvas", "keysDown", Integer.valueOf(keysDown));
        phone.call("GameCanvas", "updateKeys");
    }

    @Test
    public void phoneKeysAndTheirDigitsShareAMask() throws Exception {
        assertEquals(fire, phone.call("GameCanvas", "keyToMask", (int) '5'));
        assertEquals(phone.call("GameCanvas", "keyToMask", Phone.UP),
                phone.call("GameCanvas", "keyToMask", (int) '2'));
        // The soft keys map to the high bits 1 << 16 and 1 << 17.
        assertEquals(65536, phone.call("GameCanvas", "keyToMask", Phone.RIGHT_SOFT));
        assertEquals(131072, phone.call("GameCanvas", "keyToMask", Phone.LEFT_SOFT));
    }

    @Test
    public void aHeldKeyIsPressedOnItsFirstFrameOnly() throws Exception {
        frame(fire);
        assertEquals(fire, phone.num("GameCanvas", "keysPressed"));
        // A second frame with fire still down gives no new press, though fire stays held.
        frame(fire);
        assertEquals(0, phone.num("GameCanvas", "keysPressed"));
        assertEquals(fire, phone.num("GameCanvas", "keysHeld"));
    }

    @Test
    public void twoPressesWithinSixFramesMakeADoublePress() throws Exception {
        frame(fire);
        frame(0);
        // Press, release and press again on the third frame gives a double press, which clears on
        // the next frame.
        frame(fire);
        assertEquals(fire, phone.num("GameCanvas", "keysDouble"));
        frame(0);
        assertEquals(0, phone.num("GameCanvas", "keysDouble"));
        frame(fire);
        // Six empty frames between two presses is too long a gap, so the second press is not a
        // double.
        for (int i = 0; i < 6; i++) {
            frame(0);
        }
        frame(fire);
        assertEquals(0, phone.num("GameCanvas", "keysDouble"));
    }
}
