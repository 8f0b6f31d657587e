/*
 * Tests tile lookups and the camera clamp on level 0 of the halted game. The level is loaded once
 * with tileMap cleared, so prepareStage builds it again. mapValue gives -1 for open cells and 1
 * for solid ones, and any cell outside the 40 by 12 map reads as solid. The camera helper places
 * object 0 as the focus and runs one updateCamera step from a given start.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Tile lookups on the first level's 40x12 map, at and outside its edges; the camera's clamp. */
public class MapTest extends OnHaltedGame {
    @BeforeClass
    public static void firstLevel() throws Exception {
        phone.set("GameCanvas", "levelIndex", Integer.valueOf(0));
        phone.set("GameCanvas", "tileMap", null);
        phone.call("GameCanvas", "prepareStage");
        phone.call("GameCanvas", "resetCamera");
    }

    private int tile(int x, int y) throws Exception {
        return (Integer) phone.call("GameCanvas", "mapValue", x, y);
    }

    @Test
    public void cellsInsideReadTheCollisionLayerAndOutsideReadSolid() throws Exception {
        assertEquals(-1, tile(5, 5));
        assertEquals(1, tile(5, 10));
        assertEquals(1, tile(0, 11));
        assertEquals(1, tile(39, 11));
        // beside the map's first rows, where a wrapped index would find open air
        assertEquals(1, tile(-1, 1));
        assertEquals(1, tile(40, 0));
        assertEquals(1, tile(5, -1));
        assertEquals(1, tile(5, 12));
        // positions are 8.8 fixed-point pixels, 18 pixels a tile
        assertEquals(1, phone.call("GameCanvas", "tileAt", (5 * 18 + 17) << 8, (10 * 18) << 8));
        assertEquals(-1, phone.call("GameCanvas", "tileAt", (5 * 18) << 8, (10 * 18 - 1) << 8));
    }

    private int[] camera(int fromX, int fromY, int x, int y) throws Exception {
        // Object 0 becomes the focus at a pixel position shifted into fixed point, with freeze and
        // follow off and a 30-pixel margin.
        Object focus = ((Object[]) phone.get("GameCanvas", "objects"))[0];
        phone.setField(focus, "kind", Integer.valueOf(0));
        phone.setField(focus, "mode", Integer.valueOf(0));
        phone.setField(focus, "posX", Integer.valueOf(x << 8));
        phone.setField(focus, "posY", Integer.valueOf(y << 8));
        phone.set("GameCanvas", "focusObject", focus);
        phone.set("GameCanvas", "freezeCam", Boolean.FALSE);
        phone.set("GameCanvas", "followCam", Boolean.FALSE);
        phone.set("GameCanvas", "camMargin", Integer.valueOf(30));
        phone.set("GameCanvas", "camX", Integer.valueOf(fromX));
        phone.set("GameCanvas", "camY", Integer.valueOf(fromY));
        phone.call("GameCanvas", "updateCamera");
        return new int[] {phone.num("GameCanvas", "camX"), phone.num("GameCanvas", "camY")};
    }

    @Test
    public void theCameraMovesAtMostItsMarginAndStaysOnTheMap() throws Exception {
        // The view is 176 pixels, so the camera's largest x is 720 - 176 = 544 and its largest y
        // is 216 - 176 = 40.
        int maxX = 40 * 18 - 176, maxY = 12 * 18 - 176;
        int[] right = camera(maxX - 10, maxY, 5000, 1000);
        assertEquals(maxX, right[0]);
        assertEquals(maxY, right[1]);
        int[] left = camera(10, 0, 0, 0);
        assertEquals(0, left[0]);
        assertEquals(0, left[1]);
        // Starting at 300 with the focus at 60, the camera moves only its 30-pixel margin, to 270.
        int[] far = camera(300, 0, 60, 150);
        assertEquals(300 - 30, far[0]);
    }
}
