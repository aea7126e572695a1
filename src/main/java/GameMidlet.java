import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the publisher screens; once they hand over, pause and resume go through AppHost, and the
 * end of the game loop shows the exit screen.
 */
public class GameMidlet extends MIDlet {
    public static boolean logoShowing = true;
    private static GameMidlet instance;

    protected void startApp() {
        // The emulator calls startApp again on every return from a pause.
        if (instance != null) {
            AppHost.resume();
            return;
        }
        instance = this;
        GameScreen screen = new GameScreen(this, 0);
        Display.getDisplay(this).setCurrent(screen);
        screen.start();
    }

    protected void pauseApp() {
        AppHost.pause();
    }

    protected void destroyApp(boolean unconditional) {
        AudioBase.stopAll();
        notifyDestroyed();
    }

    /**
     * Nothing to do: AppHost.start has already made the game canvas current, and setting it again
     * would hide it, which pauses the splash.
     */
    static void showGame() {
    }

    /**
     * Runs on the game thread once the game loop has ended.
     */
    void destroyGame() {
        GameScreen exitScreen = new GameScreen(this, 1);
        Display.getDisplay(this).setCurrent(exitScreen);
        exitScreen.start();
    }
}
