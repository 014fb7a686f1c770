/*
 * Checks GameBase key input through a TestCanvas. gameKey turns device key codes into game key
 * numbers 0 to 18. keyPressed and keyReleased record events between frames, and pollInput turns
 * them into the state read for one frame. Every test sends its events, then polls, then queries. A
 * press or hit lasts one poll, keyDown lasts until a polled release, and held state follows
 * keyDown. clearKeys drops a press without waiting for its release.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class KeysTest {
    private TestCanvas keys;

    @Before
    public void setUp() throws Exception {
        Game.start();
        keys = new TestCanvas();
    }

    @Test
    public void deviceKeysMapToTheGameKeyNumbers() {
        // Digits map to 0 to 9, star to 10, pound to 11, the directions run from 12 for UP to 15
        // for RIGHT, fire is 16 and the soft keys are 17 and 18. The later tests use 14 for
        // Game.LEFT.
        assertEquals(0, keys.gameKey(Canvas.KEY_NUM0));
        assertEquals(9, keys.gameKey(Canvas.KEY_NUM9));
        assertEquals(10, keys.gameKey(Canvas.KEY_STAR));
        assertEquals(11, keys.gameKey(Canvas.KEY_POUND));
        assertEquals(12, keys.gameKey(Game.UP));
        assertEquals(15, keys.gameKey(Game.RIGHT));
        assertEquals(16, keys.gameKey(Game.FIRE));
        assertEquals(17, keys.gameKey(Game.LEFT_SOFT));
        assertEquals(18, keys.gameKey(Game.RIGHT_SOFT));
    }

    @Test
    public void keypadDigitsSteerAndFiveFires() {
        // Keypad 2, 6 and 5 act as up, right and fire, and all three presses sent before one poll
        // register together while down and left stay off.
        keys.keyPressed(Canvas.KEY_NUM2);
        keys.keyPressed(Canvas.KEY_NUM6);
        keys.keyPressed(Canvas.KEY_NUM5);
        keys.pollInput();
        assertTrue(keys.isUpPressed() && keys.isRightPressed() && keys.isFirePressed());
        assertFalse(keys.isDownPressed() || keys.isLeftPressed());
        assertTrue(keys.isUpHeld() && keys.isRightHeld());
    }

    @Test
    public void aPressIsOneShotWhileKeyDownLastsUntilRelease() {
        keys.keyPressed(Game.LEFT);
        keys.pollInput();
        assertTrue(keys.isLeftPressed() && keys.keyDown(14));
        // A second poll with no new event clears isLeftPressed, but keyDown(14) and isLeftHeld
        // stay true until the release has been polled.
        keys.pollInput();
        assertFalse(keys.isLeftPressed());
        assertTrue(keys.keyDown(14) && keys.isLeftHeld());
        keys.keyReleased(Game.LEFT);
        keys.pollInput();
        assertFalse(keys.keyDown(14) || keys.isLeftHeld());
    }

    @Test
    public void aTapBetweenTwoFramesStillCountsOnce() {
        // Press and release both arrive before a single poll, and that poll still reports the key
        // as hit and down, so a tap shorter than a frame is not lost. The next poll clears both.
        keys.keyPressed(Game.RIGHT_SOFT);
        keys.keyReleased(Game.RIGHT_SOFT);
        keys.pollInput();
        assertTrue(keys.isRightSoftPressed() && keys.keyHit(18) && keys.keyDown(18));
        keys.pollInput();
        assertFalse(keys.keyHit(18) || keys.keyDown(18));
    }

    @Test
    public void clearKeysDropsPressesButNotWhatIsHeld() {
        keys.keyPressed(Canvas.KEY_NUM1);
        keys.pollInput();
        // After clearKeys, key 1 is neither down nor hit but still held. The next poll does not
        // bring keyDown back, although key 1 was never released.
        keys.clearKeys();
        assertFalse(keys.keyDown(1) || keys.keyHit(1));
        assertTrue(keys.keyHeld(1));
        keys.pollInput();
        assertFalse(keys.keyDown(1));
    }
}
