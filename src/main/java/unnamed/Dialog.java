package unnamed;

import java.util.TimerTask;

/**
 * Timer task of GameCanvas in three roles: the end of the splash screen, the reconnect countdown
 * and the delayed switch of zoom level and map source.
 */
public final class Dialog extends TimerTask {

    /** Seconds left of the countdown. */
    public int secondsLeft;
    /**
     * 0 ends the splash, 1 is the countdown, 2 is the level and source switch.
     */
    private final byte role;
    private int level;
    private double latitude;
    private double longitude;
    private byte category;
    private byte item;
    private byte source;

    /** Shows the map canvas once the splash time is over. */
    public Dialog() {
        role = 0;
    }

    /** Counts down the given seconds, then resumes tracking. */
    public Dialog(int seconds) {
        role = 1;
        secondsLeft = seconds;
    }

    /** Applies the zoom level, centre and map source chosen on the canvas. */
    public Dialog(int level, double lat, double lon, byte category, byte item, byte source) {
        role = 2;
        this.level = level;
        latitude = lat;
        longitude = lon;
        this.category = category;
        this.item = item;
        this.source = source;
    }

    public final void run() {
        GameCanvas canvas = GameCanvas.instance;
        if (canvas == null) {
            // Before the canvas exists, a run does nothing.
            return;
        }
        if (role == 0) {
            GameCanvas.display.setCurrent(canvas);
        } else if (role == 1) {
            // With secondsLeft 10, the tenth run cancels the task and resumes tracking. Every run
            // repaints the count.
            secondsLeft--;
            if (secondsLeft <= 0) {
                cancel();
                canvas.resumeTracking();
            }
            canvas.repaint();
        } else if (level == canvas.level && source == canvas.chosenSourceIndex) {
            // A later change of level or source (or the restore at start) makes this switch stale.
            byte previousSource = canvas.sourceIndex;
            // The map type is the sum of category and item.
            canvas.selectMapType((byte) (category + item));
            canvas.selectSource(source, false);
            if (canvas.sourceIndex != previousSource) {
                // Tiles of the packed map closed here must not stand for the new one's.
                canvas.releaseMemory();
            }
            // The centre and scale are set only when the level differs from the current scale.
            if (level != canvas.scale) {
                canvas.setCenterAndScale(latitude, longitude, level);
            }
            canvas.repaint();
        }
    }
}
