/*
 * Starts the game on the first startApp call: it creates the canvas, shows it, runs its loop on a
 * new thread and stores itself in instance so the canvas can end the app later.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class Gamelet extends MIDlet {
    public static Gamelet instance;
    public GameCanvas canvas;

    @Override
    public void startApp() {
        // The null check makes a resume after pauseApp keep the running canvas and thread instead
        // of starting a second loop.
        if (canvas == null) {
            instance = this;
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }
    
    @Override
    public void pauseApp() {}
    
    @Override
    public void destroyApp(boolean unconditional) {
        instance = null;
    }
}
