/*
 * Puts one GameCanvas on the MIDlet's Display and forwards resume and pause to it as showNotify
 * and hideNotify. The display and canvas are static fields, so every instance shares the same
 * canvas, and stop reaches it only through GameCanvas's static method.
 */
import javax.microedition.lcdui.Display;

public final class GameDisplay extends BaseDisplay {

    public static boolean fullScreen = false;
    public static GameDisplay instance;
    public static Display display;
    private static GameCanvas gameCanvas;

    public final void setFullScreen(boolean fullScreen) {
        GameDisplay.fullScreen = fullScreen;
    }

    /**
     * The static display makes this a one-time setup: later calls update instance and resume the
     * canvas that hide paused.
     */
    public final void show() {
        this.instance = this;
        if (this.display == null) {
            this.display = AppHost.getDisplay();
            this.gameCanvas = new GameCanvas();
            gameCanvas.setFullScreenMode(true);
            this.display.setCurrent(this.gameCanvas);
            this.gameCanvas.start();
        } else if (this.gameCanvas != null) {
            this.gameCanvas.showNotify();
        }
    }

    public final void hide() {
        // While the splash flag is set, hide returns early and the canvas is not notified.
        if (GameCanvas.showingSplash) {
            return;
        }
        if (this.gameCanvas != null) {
            this.gameCanvas.hideNotify();
        }
    }

    public static void stop() {
        GameCanvas.stop();
    }

}
