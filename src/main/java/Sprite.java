import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Everything that moves or is picked up in play: the hero, items, coins, hazards, the level key,
 * exits, lifts and thrown stones. Each type has its frame sheet, animation id = type.
 */
public class Sprite {
    public static int typeCount = 8;
    public static int TYPE_HERO = 0;
    public static int TYPE_ITEM = 1;
    static final int TYPE_EXIT = 5;
    static final int TYPE_STONE = 7;
    /** Kind of each type: 0 hero, 2 item, 6 coin, 3 hazard, 15 level key, 14 exit, 9 lift, 1 stone. */
    private static final int[] KINDS = { 0, 2, 6, 3, 15, 14, 9, 1 };
    public static boolean debugDraw;
    /** Hero clips: walking, standing, transformed. */
    public static int heroAnimBase = 1;
    public static final byte ANIM_ITEM = 4;
    public static final byte ANIM_ITEM_ALT = 6;
    public static int ANIM_EXIT_OPEN = 8;
    public static int ANIM_EXIT_CLOSED = 9;
    public static int ANIM_STONE = 10;
    public static int ANIM_HAZARD = 11;
    public static int ANIM_COIN = 12;
    /** One step in direction 0 up, 1 down, 2 left, 3 right. */
    private static final int[] STEP_X = { 0, 0, -1, 1 };
    private static final int[] STEP_Y = { -1, 1, 0, 0 };
    /** How close two sprites on the same height must be to touch. */
    private static final int REACH = 10;

    public int type;
    public int kind;
    public boolean alive = true;
    public int posX;
    public int posY;
    public int posZ;
    public byte health;
    public boolean hasKey;
    public MapObject mapObject;
    public byte[] itemData;
    private MapView view;
    private Animation animation;
    private int clip;
    private int facing = 1;
    private boolean hidden;
    private boolean started;
    private boolean transformed;
    private boolean used;
    private int lastCommand = -1;
    private int timer;
    private int hurtTimer;
    private int jumpTimer;
    private int jumpX;
    private int jumpY;
    private int jumpZ;
    private int startX;
    private int startY;

    public Sprite(int type, MapView view) {
        this.type = type;
        this.view = view;
        kind = KINDS[type];
        // Hazards start facing right and then patrol left and right.
        if (kind == 3)
            facing = 3;
        animation = createAnimation(type, 0);
    }

    /** Reads the clip table /anim/clips.txt: "N=x,y,w,h;x,y,w,h..." per clip N. */
    public static void loadAnimations() {
        Vector clips = (Vector) GameBase.readTables("/anim/clips.txt").get("clips");
        Animation.animationData = new int[clips.size()][];
        for (int i = 0; i < clips.size(); i++)
            if (clips.elementAt(i) != null)
                Animation.animationData[i] = GameBase.readNumbers((String) clips.elementAt(i));
    }

    public static Animation createAnimation(int id, int clip) {
        return new Animation(id, clip);
    }

    /** One frame: command -1 none, 0-3 walk up, down, left, right, 4 the selected power, 5 transform. */
    public void update(int command) {
        // Every sprite animates and counts its frames before its kind's logic runs.
        animation.nextFrame();
        timer++;
        if (kind == 0) {
            updateHero(command);
            return;
        }
        if (kind == 1) {
            updateStone();
            return;
        }
        if (kind == 9) {
            updateLift();
            return;
        }
        // A hazard moves before the touch test, so contact uses its new position.
        if (kind == 3)
            patrol();
        Sprite hero = GameScreen.hero;
        // A hidden item cannot be collected until a search reveals it.
        if (hidden || !touches(hero))
            return;
        if (kind == 2) {
            die();
            GameScreen.instance.collectItem(mapObject.param - 1);
        } else if (kind == 3)
            hurt(hero);
        else if (kind == 6) {
            die();
            GameScreen.instance.addCoin();
        } else if (kind == 15) {
            die();
            hero.hasKey = true;
            GameScreen.instance.markKeyFound();
        } else if (kind == 14 && !used && (clip == ANIM_EXIT_OPEN || hero.hasKey)) {
            used = true;
            GameScreen.instance.enterLevel(mapObject.param);
        }
    }

    private void updateHero(int command) {
        // On the first frame the start point is kept; the hero returns there after losing a life.
        if (!started) {
            started = true;
            startX = posX;
            startY = posY;
            GameScreen.instance.checkLevelTriggers();
        }
        if (hurtTimer > 0)
            hurtTimer--;
        // During a jump no command is taken. The hero lands on the target when the 6 frames run
        // out.
        if (jumpTimer > 0) {
            if (--jumpTimer == 0)
                setPosition(jumpX, jumpY, jumpZ);
        } else if (command >= 0 && command < 4) {
            facing = command;
            // The profile setting is fast walk.
            int speed = GameScreen.instance.getPlayer().isSettingOn() ? 3 : 2;
            move(STEP_X[command] * speed, STEP_Y[command] * speed);
        } else if (command != lastCommand) {
            if (command == 4)
                usePower(GameScreen.instance.selectedButton);
            else if (command == 5 && knowsPower(3))
                transformed = !transformed;
        }
        // Transformed wins over walking; otherwise the walking or standing clip is used.
        int wanted = transformed ? heroAnimBase + 2 : command >= 0 && command < 4 ? heroAnimBase : heroAnimBase + 1;
        if (wanted != clip)
            setAnimation(wanted);
        lastCommand = command;
    }

    /** Buttons 2 to 5 are powers 1 search, 2 sniff, 4 throw and 5 jump. */
    private void usePower(int button) {
        Vector sprites = GameScreen.sprites;
        if (button == 2) {
            for (int i = 0; i < sprites.size(); i++) {
                Sprite s = (Sprite) sprites.elementAt(i);
                // Reveals hidden sprites within 32 px Manhattan distance of the hero.
                if (s.hidden && s.distanceTo(posX, posY) < 2 * MapView.TILE)
                    s.hidden = false;
            }
        } else if (button == 3) {
            Sprite nearest = GameScreen.findNearestSprite(posX, posY);
            if (nearest != null)
                facing = MapView.direction(nearest.posX - posX, nearest.posY - posY);
        } else if (button == 4) {
            // Only one stone can be in flight at a time.
            if (GameScreen.getSpriteCount(TYPE_STONE) > 0)
                return;
            Sprite stone = new Sprite(TYPE_STONE, view);
            stone.facing = facing;
            stone.setPosition(posX, posY, posZ);
            stone.setAnimation(ANIM_STONE);
            GameScreen.addSprite(stone);
        } else if (button == 5) {
            int x = posX + STEP_X[facing] * MapView.TILE;
            int y = posY + STEP_Y[facing] * MapView.TILE;
            // A jump goes one tile ahead and at most one level higher than now; walls and the
            // map's edge refuse it.
            int ground = standHeight(x, y);
            if (ground < 0 || ground > posZ + 1)
                return;
            jumpTimer = 6;
            jumpX = x;
            jumpY = y;
            jumpZ = ground;
        }
    }

    /** Whether the player has learned a power, by the furthest level reached. */
    private static boolean knowsPower(int power) {
        PlayerData player = GameScreen.instance.getPlayer();
        int[] from = GameData.powerUnlockLevels[power];
        return player.maxWorld > from[0] || player.maxWorld == from[0] && player.maxLevel >= from[1];
    }

    /** Walls, the map's edge and higher ground stop the step; lower ground is stepped down to. */
    private boolean move(int dx, int dy) {
        int ground = standHeight(posX + dx, posY + dy);
        // Only the destination point is tested. A step up is refused; a step down lands on the
        // lower ground.
        if (ground < 0 || ground > posZ)
            return false;
        posX += dx;
        posY += dy;
        posZ = ground;
        return true;
    }

    /** The height one can stand on at a map point, a lift there included; -1 where one cannot. */
    private int standHeight(int x, int y) {
        int ground = view.groundAt(x, y);
        Vector sprites = GameScreen.sprites;
        // The loop stops once ground is -1, so a lift never makes a wall or the map's edge
        // standable.
        for (int i = 0; ground >= 0 && i < sprites.size(); i++) {
            Sprite s = (Sprite) sprites.elementAt(i);
            // A lift counts within half a tile of the point on each axis.
            if (s.kind == 9 && Math.abs(s.posX - x) < MapView.TILE / 2 && Math.abs(s.posY - y) < MapView.TILE / 2)
                ground = Math.max(ground, s.posZ);
        }
        return ground;
    }

    /** Hazards walk left and right and turn where the ground changes. */
    private void patrol() {
        int step = STEP_X[facing] * 2;
        // Looks half a tile beyond the next step. Any ground other than the hazard's own height,
        // including a wall or the map's edge, turns it round.
        if (view.groundAt(posX + step + STEP_X[facing] * MapView.TILE / 2, posY) != posZ)
            facing = facing == 2 ? 3 : 2;
        else
            posX += step;
    }

    /** One health and a push back; at none the hero loses a life and starts the level again. */
    private void hurt(Sprite hero) {
        // A transformed hero takes no harm, and after a hit the hero is safe for 20 frames.
        if (hero.transformed || hero.hurtTimer > 0)
            return;
        hero.hurtTimer = 20;
        // The hazard turns away after each hit.
        facing = facing == 2 ? 3 : 2;
        if (--hero.health > 0) {
            // A 12 px push away from the hazard, made only where move allows it.
            hero.move(hero.posX < posX ? -12 : 12, 0);
            return;
        }
        GameScreen.instance.useLife();
        // Health is refilled to 5 and the hero goes back to the point kept on the first frame.
        hero.health = 5;
        hero.placeAt(hero.startX, hero.startY);
    }

    /** A thrown stone flies straight on and removes the first hazard it meets. */
    private void updateStone() {
        // 6 px per frame. With timer counted before this, the stone ends on its 21st frame, 126 px
        // out.
        posX += STEP_X[facing] * 6;
        posY += STEP_Y[facing] * 6;
        int ground = view.groundAt(posX, posY);
        // Walls, the map's edge and higher ground stop the stone.
        if (ground < 0 || ground > posZ || timer > 20) {
            die();
            return;
        }
        Vector sprites = GameScreen.sprites;
        for (int i = 0; i < sprites.size(); i++) {
            Sprite s = (Sprite) sprites.elementAt(i);
            if (s.kind == 3 && s.alive && touches(s)) {
                s.die();
                die();
                return;
            }
        }
    }

    /** A lift goes up one level and down again every 50 frames, with the hero standing on it. */
    private void updateLift() {
        // timer is raised before this runs, so the first change comes on frame 50.
        if (timer % 50 != 0)
            return;
        // Alternates the lift's height between 0 and 1.
        posZ = 1 - posZ;
        Sprite hero = GameScreen.hero;
        if (Math.abs(hero.posX - posX) < MapView.TILE / 2 && Math.abs(hero.posY - posY) < MapView.TILE / 2)
            hero.posZ = Math.max(view.groundAt(hero.posX, hero.posY), posZ);
    }

    /** Gone from play: GameScreen drops it next frame, its animation is freed now. */
    private void die() {
        alive = false;
        animation.release();
    }

    private boolean touches(Sprite other) {
        // Sprites on different heights never touch.
        return Math.abs(posX - other.posX) < REACH && Math.abs(posY - other.posY) < REACH && posZ == other.posZ;
    }

    public void setAnimation(int anim) {
        clip = anim;
        animation.setAnimation(anim);
    }

    public void setPosition(int x, int y, int z) {
        posX = x;
        posY = y;
        posZ = z;
    }

    /** At (x, y) on the ground there. */
    public void placeAt(int x, int y) {
        setPosition(x, y, Math.max(0, view.groundAt(x, y)));
    }

    public boolean isFixed() {
        return kind == 14;
    }

    public boolean isFloating() {
        return kind == 1;
    }

    public boolean isPlatform() {
        return kind == 9;
    }

    public boolean isCarried() {
        return kind == 0 || kind == 2 || kind == 6;
    }

    public boolean isBusy() {
        return jumpTimer > 0;
    }

    public boolean isTransformed() {
        return transformed;
    }

    public boolean isFacing(int dir) {
        return facing == dir;
    }

    public int distanceTo(int x, int y) {
        return Math.abs(posX - x) + Math.abs(posY - y);
    }

    /** Further back (smaller y) draws first; a lift draws before what stands on it. */
    public boolean drawsBefore(Sprite other) {
        // Sprites with the same y and no lift between them keep their current order.
        return posY < other.posY || posY == other.posY && kind == 9 && other.kind != 9;
    }

    /** An item hidden at a hotspot, until the hero searches there. */
    public void attach(Hotspot spot) {
        hidden = true;
    }

    /** The tile index that MapView.exitDirection takes. */
    public int getMapPosition() {
        // Row times columns plus column, the same layout as MapView's heights.
        return (posY / MapView.TILE) * MapView.columns + posX / MapView.TILE;
    }

    /** Bottom centre of the frame at the foot point, raised 18 px per height level. */
    public void draw(Graphics g, int offsetX, int offsetY) {
        if (hidden || !alive)
            return;
        int x = posX - offsetX;
        // For example, height 2 is drawn 36 px higher, and 8 px more while jumping.
        int y = posY - posZ * MapView.STEP - offsetY - (jumpTimer > 0 ? 8 : 0);
        animation.draw(g, x - animation.width() / 2, y - animation.height());
        if (debugDraw) {
            g.setColor(0xFF0000);
            g.drawRect(x - 1, y - 1, 2, 2);
        }
    }

    /** Frees the animation; with all, every sprite's, and drops the sprite sheets. */
    public void dispose(boolean all) {
        animation.release();
        if (!all)
            return;
        for (int i = 0; i < GameScreen.sprites.size(); i++)
            ((Sprite) GameScreen.sprites.elementAt(i)).animation.release();
        // Drops the sheets of all typeCount types.
        for (int id = 0; id < typeCount; id++)
            Animation.unload(id);
    }
}
