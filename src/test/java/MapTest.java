/*
 * Loads level 0 into a 140 by 150 pixel MapView together with its objects from /mb.bin. It then
 * checks ground heights, the static exit arrow for given tiles and the camera clamping of
 * scrollTo. The assertions use 16-pixel tiles on a map 14 tiles wide and 12 tall.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** The beach, level 0: walls round it, a raised block at tiles 9-10 of rows 3-4, its exit at tile (6, 1). */
public class MapTest {
    private MapView map;

    @Before
    public void setUp() throws Exception {
        Game.start();
        map = new MapView(140, 150);
        map.loadLevel(0);
        map.loadObjects(0, new BinaryMapData("/mb.bin"));
    }

    @Test
    public void groundIsFreeAndHasItsHeightWhileWallsAndTheOutsideAreNot() {
        // (24, 40) lies in tile (1, 2), which is free at height 0, and (150, 56) lies in tile (9,
        // 3), inside the raised block, at height 1. A result of -1 marks blocked tiles and pixels
        // off the map, here x = -1 and x = 224, one past the right edge.
        assertEquals(0, map.groundAt(24, 40));
        assertEquals(1, map.groundAt(150, 56));
        assertEquals(-1, map.groundAt(8, 40));
        assertEquals(-1, map.groundAt(60, 88));
        assertEquals(-1, map.groundAt(-1, 40));
        assertEquals(-1, map.groundAt(14 * 16, 40));
    }

    private static int tile(int column, int row) {
        // Tiles are numbered row by row, 14 to a row, so tile(6, 1) is 20.
        return row * 14 + column;
    }

    @Test
    public void theExitArrowPointsAlongTheLongerWayToTheExit() {
        // The exit is at (6, 1). From (1, 2), dx = 5 beats dy = -1, giving 3. From (6, 8) it lies
        // seven rows up, giving 0. From (11, 1) it lies to the left, giving 2. From (6, 0) it lies
        // one row down, giving 1. On the exit tile itself the result is -1.
        assertEquals(3, MapView.exitDirection(tile(1, 2)));
        assertEquals(0, MapView.exitDirection(tile(6, 8)));
        assertEquals(2, MapView.exitDirection(tile(11, 1)));
        assertEquals(1, MapView.exitDirection(tile(6, 0)));
        assertEquals(-1, MapView.exitDirection(tile(6, 1)));
    }

    @Test
    public void theCameraCentresOnThePointButStaysInsideTheMap() {
        // The offset is the point minus half the view, so 112 - 70 = 42 and 96 - 75 = 21. It is
        // clamped to 0 and to the map size minus the view, 224 - 140 = 84 and 192 - 150 = 42. A
        // view wider than the map centres it at (224 - 300) / 2 = -38.
        map.scrollTo(112, 96);
        assertEquals(112 - 70, map.offsetX());
        assertEquals(96 - 75, map.offsetY());
        map.scrollTo(0, 0);
        assertEquals(0, map.offsetX());
        assertEquals(0, map.offsetY());
        map.scrollTo(1000, 1000);
        assertEquals(14 * 16 - 140, map.offsetX());
        assertEquals(12 * 16 - 150, map.offsetY());
        MapView wide = new MapView(300, 150);
        wide.scrollTo(1000, 0);
        assertEquals((14 * 16 - 300) / 2, wide.offsetX());
    }
}
