/*
 * Tests the pool of 32 live objects on the halted game, emptied before each test. addObject takes
 * a free pool entry and gives each spawn the next slot number from 250; objectAt maps a slot back
 * to its live object and returns null for an unused slot or -1. Removing an object moves the last
 * live one into the gap, updates its poolIndex and sets objectsRemoved. Once 32 are live,
 * addObject returns null.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The pool of 32 live objects and the slots that find them. */
public class ObjectPoolTest extends OnHaltedGame {
    /**
     * The object kind passed to addObject for every spawn.
     */
    private static final int ITEM = 17;

    @Before
    public void empty() throws Exception {
        phone.call("GameCanvas", "resetObjectPool");
    }

    private Object spawn() throws Exception {
        return phone.call("GameCanvas", "addObject", ITEM, false);
    }

    private int index(Object sprite) throws Exception {
        return ((Number) phone.field(sprite, "poolIndex")).intValue();
    }

    @Test
    public void spawnsTakeFreeSlotsAndAreFoundByThem() throws Exception {
        Object first = spawn();
        Object second = spawn();
        assertEquals(2, phone.num("GameCanvas", "objectsAlive"));
        assertEquals(250, ((Number) phone.field(first, "slot")).intValue());
        assertEquals(251, ((Number) phone.field(second, "slot")).intValue());
        assertSame(second, phone.call("GameCanvas", "objectAt", 251));
        assertNull(phone.call("GameCanvas", "objectAt", 252));
        assertNull(phone.call("GameCanvas", "objectAt", -1));
    }

    @Test
    public void removalSwapsTheLastLiveObjectIntoTheGap() throws Exception {
        Object first = spawn();
        spawn();
        Object last = spawn();
        phone.call("GameCanvas", "removeObject", first, false);
        assertEquals(2, phone.num("GameCanvas", "objectsAlive"));
        // With three live objects, removing entry 0 moves entry 2 into it, so only 250's slot
        // lookup is lost while 252 still finds the moved object.
        assertSame(last, ((Object[]) phone.get("GameCanvas", "objects"))[0]);
        assertEquals(0, index(last));
        assertSame(last, phone.call("GameCanvas", "objectAt", 252));
        assertNull(phone.call("GameCanvas", "objectAt", 250));
        assertTrue((Boolean) phone.get("GameCanvas", "objectsRemoved"));
    }

    @Test
    public void aFullPoolSpawnsNothing() throws Exception {
        for (int i = 0; i < 32; i++) {
            spawn();
        }
        // The 33rd spawn returns null and leaves the count at 32.
        assertNull(spawn());
        assertEquals(32, phone.num("GameCanvas", "objectsAlive"));
    }
}
