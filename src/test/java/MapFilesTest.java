/*
 * Loads every map file listed in ARRIVALS and checks each arrival point and, for an arrival that
 * is still walking, the tile one step ahead. At each point layers 0 and 2 must be empty, and layer
 * 1 must hold neither 1 nor 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class MapFilesTest {

    // map id, then x, y and walking direction (0 up, 1 down, 2 left, 3 right, -1 idle) per arrival
    private static final int[][] ARRIVALS = {
        {9, 112, 64, -1, 48, 176, -1},
        {5, 48, 256, 1, 368, 128, 1, 160, 400, 0},
        {7, 80, 176, -1},
        {4, 288, 448, 3, 352, 352, 1},
        {1, 32, 384, 3, 304, 32, 1, 80, 80, 1},
        {2, 400, 400, 2, 48, 48, 3},
        {3, 416, 384, 2, 384, 48, 1, 208, 320, 1},
        {6, 352, 448, -1, 32, 64, -1},
    };

    @Test
    public void everyMapLoadsWithWalkableArrivals() {
        for (int[] map : ARRIVALS) {
            // The checks read GameScreen.tileMap, so they rely on loading a TileMap to set it.
            TileMap loaded = new TileMap("/_" + map[0] + ".bin");
            assertEquals(4, loaded.layers.length);
            for (int i = 1; i < map.length; i += 3) {
                assertWalkableAndNoExit(map[0], map[i], map[i + 1]);
                if (map[i + 2] >= 0) {
                    // One 16-pixel step, found at direction times 2: direction 1, down, gives (0,
                    // 16), so the map 5 arrival at (48, 256) also checks (48, 272).
                    int[] step = {0, -16, 0, 16, -16, 0, 16, 0};
                    assertWalkableAndNoExit(map[0], map[i] + step[map[i + 2] * 2], map[i + 1] + step[map[i + 2] * 2 + 1]);
                }
            }
        }
    }

    private static void assertWalkableAndNoExit(int mapId, int x, int y) {
        String where = "map " + mapId + " at " + x + "," + y;
        assertEquals(where, -1, GameScreen.tileMap.tileAt((byte) 0, x, y));
        assertEquals(where, -1, GameScreen.tileMap.tileAt((byte) 2, x, y));
        assertNotEquals(where, 1, GameScreen.tileMap.tileAt((byte) 1, x, y));
        assertNotEquals(where, 4, GameScreen.tileMap.tileAt((byte) 1, x, y));
    }
}
