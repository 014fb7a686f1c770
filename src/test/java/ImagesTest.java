/*
 * Exercises the image helpers that GameBase gives a TestCanvas. It reads a pack stream image by
 * image until readImage throws EOFException at its end, fills one named slot of an image array
 * with ensureImage, and fills only the null slots with loadImages. Each test calls Game.start()
 * before it builds the canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.EOFException;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class ImagesTest {
    private TestCanvas images;

    @Before
    public void setUp() throws Exception {
        Game.start();
        images = new TestCanvas();
    }

    @Test
    public void aPackReadsBackImageByImageToItsEnd() throws Exception {
        DataInputStream in = images.openStream("/game.bin");
        Image[] game = new Image[14];
        // Fourteen reads must all succeed, and the read after the loop must fail, so the pack
        // holds exactly fourteen images.
        for (int i = 0; i < game.length; i++)
            game[i] = images.readImage(in);
        // The image at index 10 is expected to be 4 * 14 = 56 pixels wide and 14 high.
        assertEquals(4 * 14, game[10].getWidth());
        assertEquals(14, game[10].getHeight());
        // The empty catch is the passing path: a fifteenth read must reach the end of the pack.
        try {
            images.readImage(in);
            fail("read past the pack");
        } catch (EOFException e) {
        }
        images.closeStream(in);
    }

    @Test
    public void ensureImageLoadsThatSlotOnly() {
        Image[] menu = new Image[40];
        images.ensureImage(menu, 38, "/menu.bin");
        assertEquals(58, menu[38].getWidth());
        for (int i = 0; i < menu.length; i++)
            if (i != 38)
                assertNull(menu[i]);
    }

    @Test
    public void loadImagesFillsTheEmptySlotsOnly() {
        Image[] icons = new Image[13];
        Image own = Image.createImage(1, 1);
        // Slot 3 is filled beforehand so that assertSame can show loadImages keeps an occupied
        // slot's own image while it fills the other twelve.
        icons[3] = own;
        images.loadImages(icons, "/icons.bin", false);
        assertSame(own, icons[3]);
        for (int i = 0; i < icons.length; i++)
            assertNotNull(icons[i]);
        assertEquals(16, icons[12].getWidth());
    }
}
