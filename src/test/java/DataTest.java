/*
 * Reads the data tables and /mb.bin directly, without playing, and cross-checks them: table
 * lengths, each level's item list against the item index, and each open level's map objects, exits
 * and reward rows. Game.start runs first so the game's statics and resources are in place before
 * BinaryMapData loads its index.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The tables, the item index and the level maps agree with each other and with the code's rules. */
public class DataTest {
    private static BinaryMapData data;

    @BeforeClass
    public static void setUp() throws Exception {
        Game.start();
        data = new BinaryMapData("/mb.bin");
        BinaryMapData.loadIndex();
    }

    /**
     * Subtracts each world's level count in turn and returns the world where the index goes
     * negative. With counts 4 and 5, level 6 leaves 2 and then -3, so it is in world 1. A level
     * past the last world gives -1.
     */
    static int worldOf(int level) {
        for (int world = 0; world < GameData.levelsPerWorld.length; world++) {
            level -= GameData.levelsPerWorld[world];
            if (level < 0)
                return world;
        }
        return -1;
    }

    /** Worlds 2 to 4 are closed in this build and have no maps. */
    static boolean isClosed(int level) {
        return worldOf(level) >= 2 && worldOf(level) <= 4;
    }

    @Test
    public void theLevelTablesCoverEveryLevelOfEveryWorld() {
        int levels = 0;
        for (int i = 0; i < GameData.levelsPerWorld.length; i++)
            levels += GameData.levelsPerWorld[i];
        // There are 25 levels in all, and 3 of them belong to world 5, since 22 remain without it.
        assertEquals(25, levels);
        assertEquals(22, levels - GameData.levelsPerWorld[5]);
        assertEquals(levels, GameData.levelNameKeys.length);
        assertEquals(levels, GameData.levelItemCounts.length);
        assertEquals(levels, GameData.levelRequiredItems.length);
        assertEquals(6, GameData.worldNameKeys.length);
        assertEquals(6, GameData.worldMapNames.length);
        // A level never asks for more items than it holds.
        for (int i = 0; i < levels; i++)
            assertTrue(GameData.levelRequiredItems[i] <= GameData.levelItemCounts[i]);
        assertTrue(GameData.messages.length >= 11);
        for (int i = 0; i < GameData.hintMessages.length; i++)
            assertTrue(GameData.hintMessages[i] < GameData.messages.length);
        assertEquals(6, GameData.powerUnlockLevels.length);
        assertEquals(10, GameData.trophyAnimOffsets.length);
    }

    @Test
    public void theItemIndexAgreesWithTheLevelTables() {
        // Totals the items of every world, not only the closed ones. The closed worlds still have
        // entries in the index, and the sum over all worlds must equal itemCount.
        int[] closedWorldItems = new int[6];
        for (int level = 0; level < GameData.levelItemCounts.length; level++) {
            byte[] items = data.levelItems(level, null);
            assertEquals(GameData.levelItemCounts[level], items.length);
            closedWorldItems[worldOf(level)] += items.length;
            // Field 0 of an item's data is the level whose list holds that item.
            for (int i = 0; i < items.length; i++)
                assertEquals(level, BinaryMapData.itemData(items[i])[0]);
        }
        assertEquals(23, closedWorldItems[2]);
        assertEquals(24, closedWorldItems[3]);
        assertEquals(24, closedWorldItems[4]);
        int all = 0;
        for (int i = 0; i < closedWorldItems.length; i++)
            all += closedWorldItems[i];
        assertEquals(all, BinaryMapData.itemCount());
    }

    /** Each item of a map is its level's next item id, hidden at a hotspot exactly when /mb.bin says. */
    @Test
    public void everyOpenLevelHasAMapWhoseItemsAgreeWithTheIndex() {
        MapView map = new MapView(140, 150);
        for (int level = 0; level < GameData.levelItemCounts.length; level++) {
            if (isClosed(level))
                continue;
            map.loadLevel(level);
            map.loadObjects(level, data);
            byte[] items = data.levelItems(level, null);
            int found = 0;
            int heroes = 0;
            for (int i = 0; i < MapView.objects.length; i++) {
                MapObject object = MapView.objects[i];
                heroes += object.type == Sprite.TYPE_HERO ? 1 : 0;
                if (object.type != Sprite.TYPE_ITEM)
                    continue;
                // MapView stores the item id plus one in param, so the items met in map reading
                // order must match the level's list in the same order.
                assertEquals(items[found++], object.param - 1);
                boolean atHotspot = false;
                // Hotspots and objects both sit at tile centres, so equal coordinates mean the map
                // letter was 'h'.
                for (int j = 0; j < Hotspot.spots.length; j++)
                    atHotspot |= Hotspot.spots[j].posX == object.tileX && Hotspot.spots[j].posY == object.tileY;
                // Field 4 of the item's data is 1 exactly for the items placed at a hotspot.
                assertEquals(atHotspot, BinaryMapData.itemData(object.param - 1)[4] == 1);
            }
            assertEquals(items.length, found);
            assertEquals(1, heroes);
        }
    }

    /** The trial opens levels 0 and 1: their exits lead nowhere else. */
    @Test
    public void theTrialLevelsLeadOnlyToEachOther() {
        MapView map = new MapView(140, 150);
        for (int level = 0; level <= 1; level++) {
            map.loadLevel(level);
            map.loadObjects(level, data);
            // An exit's param is its target level, so 1 - level gives 1 from level 0 and 0 from
            // level 1.
            for (int i = 0; i < MapView.objects.length; i++)
                if (MapView.objects[i].type == Sprite.TYPE_EXIT)
                    assertEquals(1 - level, MapView.objects[i].param);
        }
    }

    /** Inside the trial every button becomes usable, and a reward message shows on the way. */
    @Test
    public void theTrialRewardsUnlockEveryButton() {
        int highest = 0;
        for (int i = 0; i < GameData.rewardTriggers.length; i++) {
            int[] row = GameData.rewardTriggers[i];
            // Turns a row's world and 1-based level into a global index. A row {1, 2, ...} with a
            // first world of 4 levels gives 1 + 4 = 5.
            int level = row[1] - 1;
            for (int world = 0; world < row[0]; world++)
                level += GameData.levelsPerWorld[world];
            if (level <= 1)
                highest = Math.max(highest, row[3]);
        }
        // The largest row[3] among the rows for levels 0 and 1 must be 5.
        assertEquals(5, highest);
    }
}
