import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftMUM3 extends MIDlet {

    static GloftMUM3 instance;
    static GameCanvas gameCanvas;
    private static Display display;

    /**
     * Keeps a static reference to this MIDlet and caches its Display for later screen switches.
     */
    public GloftMUM3() {
        instance = this;
        display = Display.getDisplay(this);
    }

    @Override
    public void startApp() {
        // The canvas and its thread are created once; later startApp calls, such as after a pause,
        // only reshow the canvas and resume it.
        if (gameCanvas == null) {
            gameCanvas = new GameCanvas();
            gameCanvas.setFullScreenMode(true);
            display.setCurrent(gameCanvas);
            new Thread(gameCanvas).start();
        } else {
            // Reshowing the canvas that is already current would queue a show and then a hide of it,
            // which would run after resume() and leave the game paused.
            if (display.getCurrent() != gameCanvas) {
                display.setCurrent(gameCanvas);
            }
            gameCanvas.resume();
        }
    }

    @Override
    public void pauseApp() {
        gameCanvas.pause();
    }

    @Override
    public void destroyApp(boolean unconditional) {
        GameCanvas.shutdown();
        notifyDestroyed();
    }
}
