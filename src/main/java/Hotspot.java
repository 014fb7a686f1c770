/**
 * A place in the level where an item can hide until the hero searches there.
 */
public class Hotspot {
    /** The hotspots of the current level. */
    public static Hotspot[] spots = new Hotspot[0];

    /**
     * The centre of the hotspot's tile, in map pixels.
     */
    public int posX;
    public int posY;

    public Hotspot(int x, int y) {
        posX = x;
        posY = y;
    }
}
