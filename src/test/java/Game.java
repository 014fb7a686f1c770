import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Test helper: starts GameMidlet once per JVM in MicroEmulator without a window, with the test's
 * classes, and presses the game's keys.
 */
public class Game {
    /**
     * Device codes for the direction, fire and soft keys; gameKey maps them to 12 to 18.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static boolean started;

    static synchronized void start() throws Exception {
        // Every test class calls start, but the emulator is launched only once per JVM.
        if (!started) {
            started = true;
            // The system class loader makes the game's static fields the same ones the tests read.
            Headless.main(new String[] { "--appclassloader", "system", "GameMidlet" });
        }
        waitFor(() -> GameScreen.instance != null && GameScreen.currentScreen != 0);
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        // Gives up after 15 s and names the screen and sub-state it was stuck on.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out on screen " + GameScreen.currentScreen + " state " + GameScreen.subState);
            Thread.sleep(20);
        }
    }

    /** Waits until the screen is current and its menu has opened. */
    static void onScreen(int screen) throws Exception {
        // A negative nextScreen means no screen change is pending.
        waitFor(() -> GameScreen.currentScreen == screen && GameScreen.nextScreen < 0);
        Thread.sleep(300);
    }

    static void press(int... keyCodes) throws Exception {
        for (int code : keyCodes) {
            GameScreen.instance.keyPressed(code);
            // The pauses let the running game see each press and release as a separate key.
            Thread.sleep(130);
            GameScreen.instance.keyReleased(code);
            Thread.sleep(200);
        }
    }

    static void hold(int keyCode, long millis) throws Exception {
        GameScreen.instance.keyPressed(keyCode);
        Thread.sleep(millis);
        GameScreen.instance.keyReleased(keyCode);
        Thread.sleep(150);
    }

    /** Back to the main menu, through the screen change the game itself uses. */
    static void mainMenu() throws Exception {
        // Setting nextScreen is how the game itself changes screen.
        GameScreen.nextScreen = 2;
        onScreen(2);
    }
}
