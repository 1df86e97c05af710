package unnamed;

import java.util.TimerTask;

/**
 * Timer task of GameCanvas in three roles: the end of the splash screen, the reconnect countdown
 * and the delayed switch of zoom level and map source.
 */
public final class Dialog extends TimerTask {

    /** Seconds left of the countdown. */
    public int message;
    private final byte role;
    private int level;
    private double latitude;
    private double longitude;
    private byte category;
    private byte item;
    private byte page;

    /** Shows the map canvas once the splash time is over. */
    public Dialog() {
        role = 0;
    }

    /** Counts down the given seconds, then resumes tracking. */
    public Dialog(int seconds) {
        role = 1;
        message = seconds;
    }

    /** Applies the zoom level, centre and map source chosen on the canvas. */
    public Dialog(int level, double lat, double lon, byte category, byte item, byte page) {
        role = 2;
        this.level = level;
        latitude = lat;
        longitude = lon;
        this.category = category;
        this.item = item;
        this.page = page;
    }

    public final void run() {
        GameCanvas canvas = GameCanvas.instance;
        if (canvas == null) {
            return;
        }
        if (role == 0) {
            GameCanvas.display.setCurrent(canvas);
        } else if (role == 1) {
            message--;
            if (message <= 0) {
                cancel();
                canvas.resumeTracking();
            }
            canvas.repaint();
        } else if (level == canvas.level && page == canvas.pageIndex) {
            // A later change of level or page (or the restore at start) makes this switch stale.
            byte source = canvas.intervalSeconds;
            canvas.setCategoryMask((byte) (category + item));
            canvas.setLevel(page, false);
            if (canvas.intervalSeconds != source) {
                // Tiles of the packed map closed here must not stand for the new one's.
                canvas.releaseMemory();
            }
            if (level != canvas.scale) {
                canvas.setCenterAndScale(latitude, longitude, level);
            }
            canvas.repaint();
        }
    }
}
