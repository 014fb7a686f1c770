import java.io.DataInputStream;

/**
 * The item index in /mb.bin: which items each level holds, and one record per item.
 * <p>
 * Format: a byte level count, then per level a byte item count and that many item ids; a byte
 * item count, then ten bytes per item: [0] its level, [1] its place in the level, [4] 1 when it
 * hides at a hotspot, [9] its book icon, the other bytes 0.
 */
public class BinaryMapData {
    private static String path;
    private static byte[][] levels;
    private static byte[][] items;

    public BinaryMapData(String path) {
        // The path is static. loadIndex reads whichever path the most recent instance set.
        BinaryMapData.path = path;
    }

    public static void loadIndex() {
        try {
            DataInputStream in = new DataInputStream(BinaryMapData.class.getResourceAsStream(path));
            // Counts are read as signed bytes, so a level count or item count can be at most 127.
            levels = new byte[in.readByte()][];
            for (int i = 0; i < levels.length; i++) {
                levels[i] = new byte[in.readByte()];
                in.readFully(levels[i]);
            }
            // Every item record is exactly ten bytes, whatever its fields hold.
            items = new byte[in.readByte()][10];
            for (int i = 0; i < items.length; i++)
                in.readFully(items[i]);
            in.close();
        } catch (Exception e) {
        }
    }

    /**
     * Nothing about the maps is kept in the record store: what a player found is saved with the
     * profile. The store keeps no map data to reset.
     */
    public static void resetData() {
    }

    /** See resetData: there is no map data to read back. */
    public static void loadData() {
    }

    public static int itemCount() {
        return items.length;
    }

    public static byte[] itemData(int item) {
        return items[item];
    }

    /** The item ids of an absolute level, or null when it holds none. */
    public byte[] levelItems(int level, MapView view) {
        // A level out of range returns null rather than throwing, just like a level with no items.
        if (level < 0 || level >= levels.length || levels[level].length == 0)
            return null;
        return levels[level];
    }
}
