package unnamed;

import java.util.Calendar;
import java.util.TimerTask;

/**
 * Runs every Settings.updatePeriod ms while the commands are hidden (flag 10): the canvas title
 * shows the time and the light is kept on when Settings.lightEnabled is set. Once the commands
 * are shown again it clears the title and ends.
 */
public final class Clock extends TimerTask {

    /** The scheduled clock, cancelled when a new one starts. */
    public static Clock current;

    public final void run() {
        GameCanvas canvas = GameCanvas.instance;
        // Without a canvas the task ends itself.
        if (canvas == null) {
            cancel();
            return;
        }
        // The flag is consumed on every run. The title is cleared and the task ends only when the
        // commands are visible again.
        if (Settings.changed) {
            Settings.changed = false;
            if (Settings.commandsVisible) {
                canvas.setTitle(null);
                cancel();
                return;
            }
        }
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.MINUTE);
        // Minutes are padded to two digits, hours are not: 9:05.
        canvas.setTitle(now.get(Calendar.HOUR_OF_DAY) + (minute < 10 ? ":0" : ":") + minute);
        if (Settings.lightEnabled) {
            // Lights for one period plus a second, so the light stays on until the next run.
            GameCanvas.display.flashBacklight((int) Settings.updatePeriod + 1000);
        }
    }
}
