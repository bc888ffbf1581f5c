/*
 * Entry point that shows a GameScreen canvas, starts it on a new thread and keeps a static handle
 * to itself.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMID extends MIDlet {

    /**
     * Set in the constructor so that other classes can reach the running MIDlet.
     */
    public static GameMID instance;
    private GameScreen gameCanvas;

    public GameMID() {
        instance = this;
        gameCanvas = new GameScreen();
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(gameCanvas);
        new Thread(gameCanvas).start();
    }

    public final void pauseApp() {
        notifyPaused();
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
