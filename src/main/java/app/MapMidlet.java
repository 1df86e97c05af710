package app;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.Settings;
import unnamed.SettingsScreen;

/**
 * The MIDlet: shows the splash with the start progress, loads the settings and creates the map
 * canvas, which takes over the display when the splash time is over.
 */
public class MapMidlet extends MIDlet implements Runnable {

    /**
     * Static so that reportProgress can repaint the splash without a MIDlet reference.
     */
    private static int progress;
    private static Canvas splash;

    public MapMidlet() {
        splash = new Canvas() {
            protected void paint(Graphics g) {
                int w = getWidth();
                int h = getHeight();
                g.setColor(0);
                g.fillRect(0, 0, w, h);
                g.setColor(0xFFFFFF);
                g.drawRect(w / 8, h / 2, w * 3 / 4, 8);
                // Multiplying before dividing keeps the integer width from rounding to zero: w 240
                // at 20 percent gives 180 * 20 / 100 = 36 pixels.
                g.fillRect(w / 8, h / 2, w * 3 / 4 * progress / 100, 8);
            }
        };
    }

    /** Shows how far the start has come, in percent. */
    public static void reportProgress(int percent) {
        progress = percent;
        if (splash != null) {
            splash.repaint();
        }
    }

    protected void startApp() {
        // The display is only set on the first start, so a later startApp (after a pause) returns
        // to the main screen instead of loading again.
        if (GameCanvas.display != null) {
            GameCanvas.showMain();
            return;
        }
        SettingsScreen.midlet = this;
        GameCanvas.display = Display.getDisplay(this);
        GameCanvas.display.setCurrent(splash);
        // Loading runs on its own thread, so startApp returns and the splash can paint.
        new Thread(this).start();
    }

    public void run() {
        reportProgress(10);
        // Settings are loaded before the canvas and the settings screen are created.
        Settings.load();
        reportProgress(20);
        new GameCanvas();
        SettingsScreen.instance = new SettingsScreen();
        GameCanvas.showTutorial = true;
        reportProgress(100);
        GameCanvas.scheduleSplash();
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
