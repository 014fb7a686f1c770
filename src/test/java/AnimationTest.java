/*
 * Checks two Animation behaviours inside the running game. A clip steps to its last frame and then
 * wraps to frame 0. A shared sheet stays in Animation.sheets until collect runs with no live
 * instance using it, while unload drops it at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class AnimationTest {
    @Before
    public void setUp() throws Exception {
        Game.start();
        // Animations load only once per JVM, so later tests reuse the tables already in memory.
        if (Animation.animationData == null)
            Sprite.loadAnimations();
    }

    /** GameScreen moves the toggle to its steady clip once a transition shows its last frame. */
    @Test
    public void aTransitionReachesItsLastFrameThenLoops() {
        Animation toggle = Sprite.createAnimation(GameData.toggleAnimId, 0);
        assertEquals(2, toggle.frameCount(0));
        toggle.setAnimation(20);
        assertEquals(5, toggle.frameCount(20));
        for (int i = 0; i < 4; i++)
            toggle.nextFrame();
        // Four steps from frame 0 of the 5-frame clip 20 land on frame 4, its last frame.
        assertEquals(toggle.frameCount(20) - 1, toggle.frame);
        toggle.nextFrame();
        assertEquals(0, toggle.frame);
        toggle.release();
    }

    /** Sheet 7, the thrown stone, is used by nothing else outside play. */
    @Test
    public void collectDropsASheetOnlyOnceNoInstanceUsesIt() {
        Integer stone = new Integer(7);
        Animation first = Sprite.createAnimation(7, 0);
        Animation second = Sprite.createAnimation(7, 0);
        first.release();
        Animation.collect();
        assertTrue(Animation.sheets.containsKey(stone));
        second.release();
        Animation.collect();
        assertFalse(Animation.sheets.containsKey(stone));
        Animation third = Sprite.createAnimation(7, 0);
        // Unlike collect, unload removes the sheet even though third is still unreleased.
        Animation.unload(7);
        assertFalse(Animation.sheets.containsKey(stone));
        third.release();
    }
}
