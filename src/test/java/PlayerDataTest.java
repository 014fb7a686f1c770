/*
 * Builds PlayerData sized by the item count that BinaryMapData reads from /mb.bin once for the
 * whole class. One test writes a filled profile to a byte stream and reads it into a fresh
 * PlayerData with the same item count, then compares fields and arrays. The other raises a
 * player's progress in three steps and checks which of ten trophy and secret ids hasTrophy reports
 * after each step.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayerDataTest {
    private static BinaryMapData data;
    private static int items;

    @BeforeClass
    public static void setUp() throws Exception {
        data = new BinaryMapData("/mb.bin");
        BinaryMapData.loadIndex();
        items = BinaryMapData.itemCount();
    }

    @Test
    public void aProfileReadsBackAsItWasWritten() throws Exception {
        PlayerData player = new PlayerData(items);
        player.name = "ZOE";
        player.icon = 7;
        player.world = 5;
        player.level = 2;
        player.maxWorld = 5;
        player.maxPower = 4;
        player.coins = 321;
        player.lives = 9;
        player.setting = 1;
        player.setFlag((byte) 8);
        player.levelFlags[24] = 1;
        player.keysFound[3] = 1;
        player.itemsCollected[items - 1] = 1;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // write and read get the same item count, and the array comparisons below include the last
        // item slot, items - 1.
        player.write(new DataOutputStream(bytes), items);
        PlayerData read = new PlayerData(items);
        read.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), items);
        assertEquals("ZOE", read.name);
        assertEquals(7, read.icon);
        assertEquals(2, read.level);
        assertEquals(4, read.maxPower);
        assertEquals(321, read.coins);
        assertEquals(9, read.lives);
        // The setting written as 1 is expected to read back with isSettingOn false.
        assertFalse(read.isSettingOn());
        // Only flag 8 was set, so flag 2 must read back as unset.
        assertTrue(read.hasFlag((byte) 8));
        assertFalse(read.hasFlag((byte) 2));
        assertArrayEquals(player.levelFlags, read.levelFlags);
        assertArrayEquals(player.keysFound, read.keysFound);
        assertArrayEquals(player.itemsCollected, read.itemsCollected);
    }

    private static boolean[] earned(PlayerData player) {
        // Ids 0 to 9 are checked in order, each asked of hasTrophy with the shared level data.
        boolean[] earned = new boolean[10];
        for (int id = 0; id < earned.length; id++)
            earned[id] = player.hasTrophy(id, data);
        return earned;
    }

    /** Each step earns exactly the trophy or secret whose rule it meets. */
    @Test
    public void trophiesAndSecretsFollowTheirRules() {
        PlayerData player = new PlayerData(items);
        // A fresh player earns none of the ten.
        assertArrayEquals(new boolean[10], earned(player));
        // The first level's item ids come back from levelItems. Collecting the first one, with
        // itemsLeft counted down, earns id 0 alone.
        byte[] firstLevel = data.levelItems(0, null);
        player.itemsCollected[firstLevel[0]] = 1;
        player.itemsLeft--;
        assertArrayEquals(new boolean[] { true, false, false, false, false, false, false, false, false, false }, earned(player));
        // The second item, one more world, 10 coins and the first key together add ids 1 to 4.
        player.itemsCollected[firstLevel[1]] = 1;
        player.maxWorld = 1;
        player.coins = 10;
        player.keysFound[0] = 1;
        assertArrayEquals(new boolean[] { true, true, true, true, true, false, false, false, false, false }, earned(player));
        // A best world, 100 coins, 10 deaths, keys 0 to 4 and world 5 complete all ten ids.
        player.bestWorld = 1;
        player.coins = 100;
        player.deaths = 10;
        for (int i = 0; i < 5; i++)
            player.keysFound[i] = 1;
        player.maxWorld = 5;
        assertArrayEquals(new boolean[] { true, true, true, true, true, true, true, true, true, true }, earned(player));
    }
}
