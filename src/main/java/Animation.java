import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation instance: a clip of the shared clip table played on the frame sheet of one
 * animation id. Sheets are cached per id and shared by every instance of that id.
 */
public class Animation {
    /** Per clip, four numbers per frame: x, y, width and height of the frame in the sheet. */
    public static int[][] animationData;
    /** Animation id to its sheet, and to the number of instances that use it. */
    static Hashtable sheets = new Hashtable();
    /**
     * The number of live instances per id. collect drops every id whose count is zero or below.
     */
    private static Hashtable users = new Hashtable();

    public int frame;
    private int clip;
    private Integer id;
    private Image sheet;

    Animation(int id, int clip) {
        this.id = new Integer(id);
        sheet = (Image) sheets.get(this.id);
        if (sheet == null) {
            try {
                // If loading fails, the sheet stays null and nothing is cached, so the next
                // instance of this id tries the file again.
                sheet = Image.createImage("/anim/" + id + ".png");
                sheets.put(this.id, sheet);
            } catch (Exception e) {
            }
        }
        Integer count = (Integer) users.get(this.id);
        // The first instance of an id stores 1; each later one adds 1.
        users.put(this.id, new Integer(count == null ? 1 : count.intValue() + 1));
        setAnimation(clip);
    }

    public void setAnimation(int clip) {
        this.clip = clip;
        frame = 0;
    }

    /** Wraps to the first frame after the last. */
    public void nextFrame() {
        // A clip needs at least one frame, because a count of 0 makes this modulo divide by zero.
        frame = (frame + 1) % frameCount(clip);
    }

    public int frameCount(int clip) {
        return animationData[clip].length / 4;
    }

    public int width() {
        // Frame f's numbers start at index 4f, so frame 3 reads its width at index 14 and its
        // height at 15.
        return animationData[clip][frame * 4 + 2];
    }

    public int height() {
        return animationData[clip][frame * 4 + 3];
    }

    /** The current frame with its top-left corner at (x, y). */
    public void draw(Graphics g, int x, int y) {
        int[] frames = animationData[clip];
        int i = frame * 4;
        g.drawRegion(sheet, frames[i], frames[i + 1], frames[i + 2], frames[i + 3], 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** This instance stops using its sheet. */
    public void release() {
        // A second release returns here, so each instance lowers its id's count at most once.
        if (sheet == null)
            return;
        sheet = null;
        users.put(id, new Integer(((Integer) users.get(id)).intValue() - 1));
    }

    /** Drops the cached sheet of an animation id; instances still holding it keep it. */
    public static void unload(int id) {
        sheets.remove(new Integer(id));
    }

    /** Drops the sheets that no instance uses. */
    public static void collect() {
        // The ids are gathered first and removed afterwards, so the table is not changed while its
        // keys are being enumerated.
        Vector unused = new Vector();
        for (Enumeration e = users.keys(); e.hasMoreElements();) {
            Object id = e.nextElement();
            if (((Integer) users.get(id)).intValue() <= 0)
                unused.addElement(id);
        }
        for (int i = 0; i < unused.size(); i++) {
            sheets.remove(unused.elementAt(i));
            users.remove(unused.elementAt(i));
        }
    }
}
