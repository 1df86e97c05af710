/*
 * Starts the program through Boot and checks that the map canvas is current and carries a command
 * for each of eight text ids, reading its commands through the reflected getCommands of
 * Displayable.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

import lang.LangHolder;

public class StartTest {

    /** The MIDlet starts, the splash gives way to the map canvas with its commands. */
    @Test
    public void startShowsMapCanvasWithCommands() throws Exception {
        Boot.start();
        assertTrue(Boot.current() instanceof GameCanvas);
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        Vector<String> labels = new Vector<>();
        for (Object c : (Vector<?>) getCommands.invoke(GameCanvas.instance)) {
            labels.add(((Command) c).getLabel());
        }
        // Labels are looked up through LangHolder, so the check follows whichever language texts
        // are loaded.
        for (int id : new int[] {0, 4, 5, 9, 13, 14, 17, 88}) {
            assertTrue(labels + " lacks " + LangHolder.getText(id), labels.contains(LangHolder.getText(id)));
        }
    }
}
