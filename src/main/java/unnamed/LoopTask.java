package unnamed;

import java.util.TimerTask;

/**
 * Shows the key-lock sign (GameCanvas.flagDirty) when the commands are hidden or shown again by a
 * held '*': on at the first run, off and done at the next, 1500 ms later.
 */
public final class LoopTask extends TimerTask {

    private boolean shown;

    public final void run() {
        // The first run turns the sign on. The second turns it off and cancels the task, so each
        // task shows the sign once.
        GameCanvas.flagDirty = !shown;
        if (shown) {
            cancel();
        }
        shown = true;
        GameCanvas canvas = GameCanvas.instance;
        if (canvas != null) {
            canvas.repaint();
        }
    }
}
