/*
 * Checks GameCanvas's exit flow: the exit command shows a confirmation Form, "no" returns to the
 * map, and "yes" ends the canvas after saving the map's centre and scale in Settings, which
 * Settings.load then reads back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class ExitTest {

    /**
     * Reads a private Command field of GameCanvas by reflection; owner is the canvas instance that
     * holds it.
     */
    private static Command command(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return (Command) f.get(owner);
    }

    /** Exit asks, "no" returns to the map, "yes" saves the place and the next start restores it. */
    @Test
    public void exitAsksSavesAndNextStartRestores() throws Exception {
        Boot.start();
        GameCanvas canvas = GameCanvas.instance;
        canvas.setCenterAndScale(47.5, 19.05, 7);
        // The camera pixels after the move, compared below with what load restores.
        int x = GameCanvas.cameraX, y = GameCanvas.cameraY;
        canvas.commandAction(command(canvas, "exitCommand"), canvas);
        assertTrue(Boot.waitFor(() -> Boot.current() instanceof Form, 2000));
        canvas.commandAction(command(canvas, "confirmNoCommand"), Boot.current());
        assertTrue(Boot.waitFor(() -> Boot.current() == canvas, 2000));
        canvas.commandAction(command(canvas, "exitCommand"), canvas);
        assertTrue(Boot.waitFor(() -> Boot.current() instanceof Form, 2000));
        canvas.commandAction(command(canvas, "confirmYesCommand"), Boot.current());
        // The wait for GameCanvas.instance to become null marks the exit as finished before the
        // saved values are read.
        assertTrue(Boot.waitFor(() -> GameCanvas.instance == null, 10000));
        assertEquals(7, Settings.savedScale);
        // Overwriting the values in memory means the assertions after load can pass only if load
        // read the stored ones.
        Settings.savedScale = 1;
        Settings.savedCameraX = Settings.savedCameraY = 0;
        Settings.load();
        assertEquals(7, Settings.savedScale);
        assertEquals(x, Settings.savedCameraX);
        assertEquals(y, Settings.savedCameraY);
    }
}
