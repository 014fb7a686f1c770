import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: makes the one GameScreen, shows it full screen and runs its loop in a thread.
 */
public class GameMidlet extends MIDlet {
    private GameScreen screen;

    protected void startApp() {
        // startApp runs again after every pause; returning here keeps a single screen and a single
        // loop thread.
        if (screen != null)
            return;
        GameBase.midlet = this;
        screen = new GameScreen();
        screen.setFullScreenMode(true);
        Display.getDisplay(this).setCurrent(screen);
        // The screen's loop runs in its own thread, off the thread that called startApp.
        new Thread(screen).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameScreen.exitRequested = 1;
    }
}
