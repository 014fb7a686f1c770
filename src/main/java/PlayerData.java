import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One saved profile: where the player is, how far they got, and what they collected.
 */
public class PlayerData {
    /** Trophy rows (ids 0-4) and secret rows (ids 5-9) of the trophy screen. */
    public static int[] trophyIds = { 0, 1, 2, 3, 4 };
    public static int[] secretIds = { 5, 6, 7, 8, 9 };

    public String name = "";
    public byte icon;
    public byte world;
    public byte level;
    public byte maxWorld;
    public byte maxLevel;
    public byte maxPower = 2;
    public byte bestWorld;
    public byte lives = 3;
    public byte health = 5;
    public short coins;
    public byte deaths;
    public byte itemsLeft;
    public byte musicOff;
    public byte setting;
    /** Bit 1: played once; 2, 4, 8: worlds 2, 4, 5 unlocked. */
    private byte flags;
    public byte[] levelFlags;
    public byte[] keysFound;
    public byte[] itemsCollected;

    public PlayerData(int itemCount) {
        itemsLeft = (byte) itemCount;
        int levels = 0;
        for (int i = 0; i < GameData.levelsPerWorld.length; i++)
            levels += GameData.levelsPerWorld[i];
        // One byte per level across all worlds, for both levelFlags and keysFound.
        levelFlags = new byte[levels];
        keysFound = new byte[levels];
        itemsCollected = new byte[itemCount];
    }

    public void write(DataOutputStream out, int itemCount) throws IOException {
        out.writeUTF(name);
        // The field order here must match read byte for byte, or saved profiles are read wrongly.
        out.write(new byte[] { icon, world, level, maxWorld, maxLevel, maxPower, bestWorld, lives, health });
        out.writeShort(coins);
        out.write(new byte[] { deaths, itemsLeft, musicOff, setting, flags });
        out.write(levelFlags);
        out.write(keysFound);
        // itemCount must equal the count the profile was constructed with, here and in read.
        out.write(itemsCollected, 0, itemCount);
    }

    public void read(DataInputStream in, int itemCount) throws IOException {
        name = in.readUTF();
        icon = in.readByte();
        world = in.readByte();
        level = in.readByte();
        maxWorld = in.readByte();
        maxLevel = in.readByte();
        maxPower = in.readByte();
        bestWorld = in.readByte();
        lives = in.readByte();
        health = in.readByte();
        coins = in.readShort();
        deaths = in.readByte();
        itemsLeft = in.readByte();
        musicOff = in.readByte();
        setting = in.readByte();
        flags = in.readByte();
        // readFully fills arrays that already have their sizes from the constructor.
        in.readFully(levelFlags);
        in.readFully(keysFound);
        in.readFully(itemsCollected, 0, itemCount);
    }

    public boolean hasFlag(byte flag) {
        // flag is a bit mask, for example 2 for world 2 unlocked.
        return (flags & flag) != 0;
    }

    public void setFlag(byte flag) {
        flags |= flag;
    }

    /** Fast walk, the first choice of the setting screen. */
    public boolean isSettingOn() {
        return setting == 0;
    }

    /**
     * Trophies: 0 the first item, 1 the first level finished, 2 ten coins, 3 a level key, 4 every
     * item of the first level. Secrets: 5 a world finished without losing a life, 6 a hundred coins,
     * 7 ten lives lost, 8 five level keys, 9 the last world reached.
     */
    public boolean hasTrophy(int id, BinaryMapData data) {
        switch (id) {
        case 0:
            // Fewer items left than there are items means at least one was collected.
            return itemsLeft < itemsCollected.length;
        case 1:
            return maxWorld > 0;
        case 2:
            return coins >= 10;
        case 3:
            return keyCount() > 0;
        case 4:
            byte[] items = data.levelItems(0, null);
            for (int i = 0; i < items.length; i++)
                if (itemsCollected[items[i]] != 1)
                    return false;
            return true;
        case 5:
            return bestWorld > 0;
        case 6:
            return coins >= 100;
        case 7:
            return deaths >= 10;
        case 8:
            return keyCount() >= 5;
        case 9:
            return maxWorld >= 5;
        default:
            return false;
        }
    }

    private int keyCount() {
        int count = 0;
        for (int i = 0; i < keysFound.length; i++)
            count += keysFound[i];
        return count;
    }
}
