/*
 * Ties the MIDlet lifecycle to the engine: startApp creates and initialises one GameScreen on its
 * first call and resumes it each time, pauseApp pauses the canvas, and destroyApp saves before
 * shutdown.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftSPHO extends MIDlet {
    
    private static GameScreen engine;
    public static GloftSPHO instance;

    public GloftSPHO() {
        instance = this;
    }

    public final void startApp() {
        if (engine == null) {
            engine = new GameScreen(this, Display.getDisplay(this));
            engine.init();
        }
        engine.resume();
    }

    public final void pauseApp() {
        BaseCanvas.pause();
    }

    public final void destroyApp(boolean flag) {
        if (engine != null) {
            GameScreen.saveSection(2);
            BaseCanvas.shutdown();
        }
    }
}
