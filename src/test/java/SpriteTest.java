import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Moves, lifts and the swing line of the game's objects, in the first level with its loop ended. */
public class SpriteTest {
    private static final int ITEM = 17;
    private static Phone phone;

    @BeforeClass
    public static void startPlayAndHalt() throws Exception {
        Phone.clearRecords();
        phone = Phone.start().toMenu(false).toPlay();
        // Halted at once so the game loop does not move or change objects between the tests.
        phone.halt();
    }

    @AfterClass
    public static void stop() throws Exception {
        phone.halt();
    }

    private Object spawn(int kind, int x, int y) throws Exception {
        Object sprite = phone.call("GameCanvas", "addObject", ITEM, false);
        phone.setField(sprite, "kind", kind);
        // Positions carry 8 fraction bits: 81 pixels is 81 << 8 = 20736.
        phone.setField(sprite, "posX", x << 8);
        phone.setField(sprite, "posY", y << 8);
        // Twelve pixels wide and 30 tall, reaching up from posY, so posY is the feet.
        phone.setField(sprite, "hitbox", new short[] {-6, -30, 6, 0});
        return sprite;
    }

    private int num(Object sprite, String field) throws Exception {
        return ((Number) phone.field(sprite, field)).intValue();
    }

    /** Sets one cell of the collision layer (18-pixel tiles); returns what it held. */
    private byte cell(int column, int row, int value) throws Exception {
        // Rows run across the map, so a cell sits at row * mapWidth + column.
        byte[] layer = ((byte[][]) phone.get("GameCanvas", "tileMap"))[2];
        int index = row * phone.num("GameCanvas", "mapWidth") + column;
        byte was = layer[index];
        layer[index] = (byte) value;
        return was;
    }

    @Test
    public void aSidewaysJumpStopsAtAWallBesideTheBody() throws Exception {
        // a block on the floor (row 10) beside the lower half of a body 30 pixels tall
        byte was = cell(3, 9, 1);
        // Centred on column 4 (81), the body's left edge is at 75, 3 pixels from the block's right
        // edge at 72.
        Object sprite = spawn(6, 4 * 18 + 9, 178);
        phone.setField(sprite, "velX", -8 << 8);
        phone.setField(sprite, "velY", -2 << 8);
        // walls and floors (2, 4), the move's distance back in velX (0x10000)
        phone.callOn(sprite, "moveAndCollide", 0x10006);
        // Restored before asserting, so a failed check leaves the shared map as it was.
        cell(3, 9, was);
        // Of the 8 pixels asked, only the 3 up to the block were moved.
        assertEquals(-3 << 8, num(sprite, "velX"));
    }

    @Test
    public void aPushedBlockOnAFlatSpecialTileDoesNotRise() throws Exception {
        byte was = cell(15, 10, 14);
        // Centred on column 15, with its feet at 180, the top of row 10, on the special tile.
        Object block = spawn(13, 15 * 18 + 9, 180);
        phone.setField(block, "velX", 3 << 8);
        phone.callOn(block, "moveAndCollide2");
        cell(15, 10, was);
        assertEquals(0, num(block, "velY"));
    }

    @Test
    public void aFallWithNoEnergyLeftStopsOnTheFloor() throws Exception {
        Object player = phone.get("Sprite", "player");
        phone.setField(player, "mode", 3);
        phone.setField(player, "energy", 0);
        // A 10-pixel drop from 175 would reach 185, past the floor at 10 * 18 = 180.
        phone.setField(player, "posY", 175 << 8);
        phone.setField(player, "velX", 0);
        phone.setField(player, "velY", 10 << 8);
        phone.callOn(player, "moveAndCollide");
        assertEquals(10 * 18, num(player, "posY") >> 8);
        assertEquals(6, num(player, "mode"));
    }

    @Test
    public void aLiftKeepsToItsLimitsAndACarrierNeedsNoLinkedObject() throws Exception {
        Object lift = spawn(18, 300, 100);
        phone.setField(lift, "state", 8);
        ((short[]) phone.field(lift, "behavior"))[0] = 200;
        phone.callOn(lift, "initState");
        // its top limit is where it started: a rise past it stops there
        phone.setField(lift, "posY", 120 << 8);
        phone.setField(lift, "velY", -40 << 8);
        phone.callOn(lift, "update");
        assertTrue(num(lift, "posY") >> 8 >= 100);
        // a carrier whose first behaviour value names no object
        Object carrier = spawn(18, 340, 180);
        phone.setField(carrier, "state", 0);
        ((short[]) phone.field(carrier, "behavior"))[0] = 200;
        phone.callOn(carrier, "initState");
        assertEquals(1, num(carrier, "animKind"));
    }

    @Test
    public void aSwingLineWithNoFocusEndsAtItsLastPoint() throws Exception {
        Object player = phone.get("Sprite", "player");
        phone.setField(player, "mode", 9);
        phone.set("Sprite", "focusSprite", null);
        phone.set("Sprite", "bossPhase", (byte) 3);
        // No assertion: the test passes if drawing with no focus does not throw.
        phone.callOn(player, "draw", 0, 0);
    }
}
