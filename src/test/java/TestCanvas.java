import javax.microedition.lcdui.Graphics;

/** A GameBase of the tests' own, beside the running game, for its keys, store, images and text. */
public class TestCanvas extends GameBase {
    /**
     * Draws nothing; the tests use only its keys, store, images and text.
     */
    public void render(Graphics g) {
    }
}
