/*
 * MIDlet entry point that creates the game canvas once, runs it on its own thread and shows it,
 * keeping static references to itself and the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftTOSP extends MIDlet {
    public static GloftTOSP instance;
    public static GameCanvas canvas;

    public GloftTOSP() {
        instance = this;
    }

    public final void startApp() {
        // Guards against starting a second canvas thread when the app resumes.
        if (canvas == null) {
            canvas = new GameCanvas();
            new Thread(canvas).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    public final void pauseApp() {
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
        canvas = null;
    }
}
