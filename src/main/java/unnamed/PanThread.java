package unnamed;

/**
 * Continuous panning (option 7): while a direction key is held (GameCanvas.dirCodeA for x,
 * dirCodeB for y) it moves the camera by panStep every 50 ms; otherwise it waits on the canvas,
 * which key presses notify.
 */
public final class PanThread extends Thread {

    public boolean stopRequested;

    public final void run() {
        while (!stopRequested) {
            GameCanvas canvas = GameCanvas.instance;
            if (canvas == null) {
                return;
            }
            try {
                synchronized (canvas) {
                    if (GameCanvas.dirCodeA == 0 && GameCanvas.dirCodeB == 0) {
                        canvas.wait();
                        continue;
                    }
                }
                int limit = AppStrings.scaleLimit(canvas.scale);
                int x = GameCanvas.cameraX + GameCanvas.dirCodeA * GameCanvas.panStep;
                int y = GameCanvas.cameraY + GameCanvas.dirCodeB * GameCanvas.panStep;
                // The same bounds as stepped panning: above 0 and below scaleLimit.
                if (x > 0 && x < limit) {
                    GameCanvas.cameraX = x;
                }
                if (y > 0 && y < limit) {
                    GameCanvas.cameraY = y;
                }
                canvas.repaint();
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
