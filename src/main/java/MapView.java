import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map of the level being played: its tiles, their heights, the objects placed on it, and the
 * camera over it.
 * <p>
 * A level is the text file "/maps/" + level + ".txt": one line per row of 16 px tiles. '.' is
 * ground, '1' to '9' ground raised that many levels, '#' a wall. Objects stand on ground: 'H' the
 * hero's start, 'i' an item, 'j' an item with the other animation, 'h' an item hidden at a
 * hotspot, 'o' an empty hotspot, 'c' a coin, 'x' a hazard, 'k' the level key, 'p' a lift, 'e' an
 * exit. A line "> 3 1" gives the levels that the exits lead to, in reading order. Items take their
 * ids from /mb.bin in reading order.
 */
public class MapView {
    public static final int TILE = 16;
    /** Height of one raised level in pixels. */
    public static final int STEP = 18;
    public static MapObject[] objects = new MapObject[0];
    static int columns;
    static int rows;
    /** Per tile: -1 a wall, else its ground height. */
    private static byte[] heights;
    private static String[] lines;
    private static int[] exitTargets;
    /** Tile index of each exit of the level. */
    private static int[] exits;
    private static Image tileset;

    public int viewWidth;
    public int viewHeight;
    private Image mapImage;
    private int cameraX;
    private int cameraY;

    public MapView(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    public void loadLevel(int level) {
        String[] all = GameBase.readLines("/maps/" + level + ".txt");
        Vector map = new Vector();
        // Reset first, so a level without a ">" line keeps no exit targets from the level before.
        exitTargets = new int[0];
        columns = 0;
        for (int i = 0; i < all.length; i++) {
            if (all[i].startsWith(">")) {
                exitTargets = GameBase.readNumbers(all[i]);
            } else {
                map.addElement(all[i]);
                // The map is as wide as its longest line; shorter lines are padded with walls
                // below.
                columns = Math.max(columns, all[i].length());
            }
        }
        lines = new String[map.size()];
        map.copyInto(lines);
        rows = lines.length;
        heights = new byte[columns * rows];
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < columns; c++) {
                // Past the end of a short line counts as wall.
                char ch = c < lines[r].length() ? lines[r].charAt(c) : '#';
                // For example, '3' gives height 3. Every other letter that is not '#', including
                // object letters, is ground at height 0.
                heights[r * columns + c] = (byte) (ch == '#' ? -1 : ch >= '1' && ch <= '9' ? ch - '0' : 0);
            }
    }

    /** The world's tileset: 16 px tiles side by side, ground, raised top, raised side, wall. */
    public static void loadTileset(String path) {
        try {
            tileset = Image.createImage(path);
        } catch (Exception e) {
        }
    }

    /** Draws the whole map once into an image; a raised tile stands STEP px higher per level. */
    public void build() {
        mapImage = Image.createImage(columns * TILE, rows * TILE);
        Graphics g = mapImage.getGraphics();
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < columns; c++) {
                int x = c * TILE;
                int y = r * TILE;
                int height = heights[r * columns + c];
                if (height < 0)
                    drawTile(g, 3, x, y);
                else if (height == 0)
                    drawTile(g, 0, x, y);
                else {
                    // Side tiles run from under the raised top down to the tile's own bottom. For
                    // height 2 at y, the top is at y-36 and the sides at y-20, y-4 and y+12.
                    for (int side = y + TILE - STEP * height; side < y + TILE; side += TILE)
                        drawTile(g, 2, x, side);
                    // The top is drawn last, so it covers the side tile under it.
                    drawTile(g, 1, x, y - STEP * height);
                }
            }
    }

    private static void drawTile(Graphics g, int tile, int x, int y) {
        // Without a tileset nothing is drawn into the map image.
        if (tileset != null)
            g.drawRegion(tileset, tile * TILE, 0, TILE, TILE, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Fills objects and Hotspot.spots from the map's object letters. */
    public void loadObjects(int level, BinaryMapData mapData) {
        // The level's item ids, used one per 'i', 'j' or 'h' in reading order. There must be at
        // least as many ids as item letters.
        byte[] items = mapData.levelItems(level, this);
        Vector found = new Vector();
        Vector spots = new Vector();
        Vector exitTiles = new Vector();
        int item = 0;
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < lines[r].length(); c++) {
                char ch = lines[r].charAt(c);
                // H 0 hero, i 1 item, c 2 coin, x 3 hazard, k 4 key, e 5 exit, p 6 lift; -1 for
                // any other letter.
                int type = "Hicxkep".indexOf(ch);
                if (ch == 'j' || ch == 'h')
                    type = Sprite.TYPE_ITEM;
                // 'h' gives both a hotspot and an item; 'o' gives only a hotspot.
                if (ch == 'h' || ch == 'o')
                    spots.addElement(new Hotspot(c * TILE + TILE / 2, r * TILE + TILE / 2));
                if (type < 0)
                    continue;
                MapObject object = new MapObject();
                object.tileX = c * TILE + TILE / 2;
                object.tileY = r * TILE + TILE / 2;
                object.type = (byte) type;
                if (type == Sprite.TYPE_ITEM) {
                    // Stored as id + 1.
                    object.param = (byte) (items[item++] + 1);
                    object.flag = (byte) (ch == 'j' ? 1 : 0);
                }
                if (type == Sprite.TYPE_EXIT) {
                    // The n-th exit in reading order takes the n-th number of the ">" line, so
                    // that line needs one number per exit.
                    object.param = (byte) exitTargets[exitTiles.size()];
                    exitTiles.addElement(new Integer(r * columns + c));
                }
                found.addElement(object);
            }
        objects = new MapObject[found.size()];
        found.copyInto(objects);
        Hotspot.spots = new Hotspot[spots.size()];
        spots.copyInto(Hotspot.spots);
        exits = new int[exitTiles.size()];
        for (int i = 0; i < exits.length; i++)
            exits[i] = ((Integer) exitTiles.elementAt(i)).intValue();
    }

    /** The ground height at a map point, or -1 outside the map and on walls. */
    public int groundAt(int x, int y) {
        // Negative coordinates are tested here because integer division would round -1 to -15 into
        // tile 0.
        if (x < 0 || y < 0 || x >= columns * TILE || y >= rows * TILE)
            return -1;
        return heights[(y / TILE) * columns + x / TILE];
    }

    /** Centres the camera on (x, y), kept inside the map; a map smaller than the view is centred. */
    public void scrollTo(int x, int y) {
        cameraX = camera(x, columns * TILE, viewWidth);
        cameraY = camera(y, rows * TILE, viewHeight);
    }

    /**
     * For example, a map 320 wide in a view 240 wide: centre 300 gives min(180, 80) = 80. A map
     * 160 wide gives (160-240)/2 = -40, so the map is drawn 40 px in from the left.
     */
    private static int camera(int centre, int size, int view) {
        if (size <= view)
            return (size - view) / 2;
        return Math.max(0, Math.min(centre - view / 2, size - view));
    }

    public int offsetX() {
        return cameraX;
    }

    public int offsetY() {
        return cameraY;
    }

    /** The visible part of the map, clipped to the view. */
    public void draw(Graphics g) {
        // The caller's clip is saved because clipRect only narrows it; it is restored below.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(0, 0, viewWidth, viewHeight);
        g.setColor(0);
        g.fillRect(0, 0, viewWidth, viewHeight);
        if (mapImage != null)
            g.drawImage(mapImage, -cameraX, -cameraY, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public void release() {
        mapImage = null;
        tileset = null;
        objects = new MapObject[0];
        Hotspot.spots = new Hotspot[0];
        exits = null;
    }

    /**
     * The direction from the hero's tile (Sprite.getMapPosition) to the nearest exit: 0 up, 1
     * down, 2 left, 3 right; -1 without an exit or on it.
     */
    public static int exitDirection(int mapPosition) {
        // No exits are known before objects are loaded or after release.
        if (exits == null || columns == 0)
            return -1;
        int x = mapPosition % columns;
        int y = mapPosition / columns;
        int best = -1;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < exits.length; i++) {
            // Manhattan distance in tiles; on a tie the earlier exit stays.
            int distance = Math.abs(exits[i] % columns - x) + Math.abs(exits[i] / columns - y);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = exits[i];
            }
        }
        if (best < 0 || bestDistance == 0)
            return -1;
        return direction(best % columns - x, best / columns - y);
    }

    /** The direction of a step (dx, dy) along its longer axis: 0 up, 1 down, 2 left, 3 right. */
    static int direction(int dx, int dy) {
        // A tie goes to the vertical axis: (2, -2) gives 0, up.
        if (Math.abs(dx) > Math.abs(dy))
            return dx < 0 ? 2 : 3;
        return dy < 0 ? 0 : 1;
    }
}
