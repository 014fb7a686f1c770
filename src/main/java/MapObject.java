/**
 * One object placed in a level map: a sprite's type and start.
 */
public class MapObject {
    /** The centre of its tile, in map pixels. */
    public int tileX;
    public int tileY;
    /**
     * Index into Sprite's types: the position of the letter in "Hicxkep".
     */
    public byte type;
    /** Items: the item id + 1. Exits: the level they lead to. */
    public byte param;
    /** Items: 1 plays the other animation. */
    public byte flag;
}
