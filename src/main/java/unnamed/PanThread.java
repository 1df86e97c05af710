package unnamed;

/**
 * Continuous panning (option 7): while a direction key is held (GameCanvas.panDirectionX for x,
 * panDirectionY for y) it moves the camera by panStep every 50 ms; otherwise it waits on the canvas,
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
                // wait() needs the canvas monitor. The direction check runs under the same lock,
                // so it pairs with the notify sent by key presses.
                synchronized (canvas) {
                    if (GameCanvas.panDirectionX == 0 && GameCanvas.panDirectionY == 0) {
                        canvas.wait();
                        // After waking, the loop checks stopRequested and the directions again.
                        continue;
                    }
                }
                int limit = AppStrings.scaleLimit(canvas.scale);
                // Each axis is bounded on its own, so a blocked x still lets y move.
                int x = GameCanvas.cameraX + GameCanvas.panDirectionX * GameCanvas.panStep;
                int y = GameCanvas.cameraY + GameCanvas.panDirectionY * GameCanvas.panStep;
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
