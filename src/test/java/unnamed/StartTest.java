package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    /** Job 1: the MIDlet starts, the splash gives way to the map canvas with its commands. */
    @Test
    public void startShowsMapCanvasWithCommands() throws Exception {
        Boot.start();
        assertTrue(Boot.current() instanceof GameCanvas);
        assertTrue(SettingsScreen.instance != null);
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("exitCommand");
        f.setAccessible(true);
        assertTrue(f.get(GameCanvas.instance) != null);
    }
}
