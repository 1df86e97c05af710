/*
 * Drives GameCanvas navigation through direct key and pointer calls on the booted canvas: arrow
 * and digit keys, the on-screen zoom buttons, drag, long press, held-key panning, the star-key
 * lock and stepping through info pages. Private canvas fields are read by reflection through
 * field, and frame paints on the display's event thread when a test needs the layout or pixels
 * that painting fills in. All tests share one static canvas, which HudTest reuses as well, so each
 * test sets currentPage, panLocked and the pan flag itself before it starts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Map navigation and info pages: keys, pointer, continuous pan, key lock. */
public class NavigationTest {

    /**
     * The one canvas cached at boot and used by this class and HudTest.
     */
    static GameCanvas c;

    @BeforeClass
    public static void boot() throws Exception {
        Boot.start();
        c = GameCanvas.instance;
        c.pointerPressed(1, 1); // the very first touch only wakes the buttons
    }

    static Object field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        // Reads from c, the canvas cached at boot, not from whichever instance is current now.
        return f.get(c);
    }

    static void key(int... codes) {
        for (int code : codes) {
            // Each code is pressed and released in turn on the calling thread, not on the event
            // thread.
            c.keyPressed(code);
            c.keyReleased(code);
        }
    }

    /** Paints a frame on the event thread, so no repaint of the host runs at the same time. */
    static int[] frame() throws Exception {
        int w = c.getWidth(), h = c.getHeight();
        // The extra slot past the pixels is a done marker, set last inside the callback and polled
        // for up to 3 s.
        int[] rgb = new int[w * h + 1];
        GameCanvas.display.callSerially(() -> {
            Image img = Image.createImage(w, h);
            c.paint(img.getGraphics());
            img.getRGB(rgb, 0, w, 0, 0, w, h);
            rgb[w * h] = 1;
        });
        assertTrue(Boot.waitFor(() -> rgb[w * h] == 1, 3000));
        return rgb;
    }

    static int code(int gameAction) {
        // Asks the canvas which key code gives the game action, so the tests do not hard-code the
        // emulator's key map.
        return c.getKeyCode(gameAction);
    }

    @Test
    public void arrowsZoomKeysAndDragMoveTheMap() throws Exception {
        GameCanvas.currentPage = 1;
        GameCanvas.panLocked = false;
        // With flag 7 off, one arrow press moves the camera one pixel, from 100 to 101.
        Settings.setFlag((byte) 7, false);
        GameCanvas.cameraX = GameCanvas.cameraY = 100;
        key(code(Canvas.RIGHT));
        key(code(Canvas.DOWN));
        assertEquals(101, GameCanvas.cameraX);
        assertEquals(101, GameCanvas.cameraY);
        int level = c.level;
        key(Canvas.KEY_NUM6); // slot 1: zoom in
        assertEquals(level + 1, c.level);
        key(Canvas.KEY_NUM4); // slot 0: zoom out
        assertEquals(level, c.level);
        // The on-screen "+" (zoomInButtonX) zooms in, the "-" (zoomOutButtonX) out.
        frame();
        int size = (Integer) field("buttonSize");
        c.pointerPressed((Integer) field("zoomInButtonX") + size / 2, (Integer) field("zoomInButtonY") + size / 2);
        assertEquals(level + 1, c.level);
        c.pointerPressed((Integer) field("zoomOutButtonX") + size / 2, (Integer) field("zoomOutButtonY") + size / 2);
        assertEquals(level, c.level);
        // The map follows the pointer: dragging 30 px left and 20 px up moves the camera 30, 20.
        c.pointerPressed(120, 120);
        c.pointerDragged(90, 100);
        // Dragging from 120,120 to 90,100 moves the camera by 30 and 20, from 101,101 to 131,121.
        assertEquals(131, GameCanvas.cameraX);
        assertEquals(121, GameCanvas.cameraY);
        c.pointerReleased(90, 100);
        // A press held 1.5 s without moving opens the waypoint form.
        c.pointerPressed(50, 50);
        // 1.6 s is past the 1.5 s hold that opens the form.
        Thread.sleep(1600);
        c.pointerReleased(50, 50);
        assertTrue(Boot.waitFor(() -> Boot.current() instanceof Form, 3000));
        // Back to the map, so the next test starts there.
        GameCanvas.showMain();
    }

    @Test
    public void heldArrowPansContinuouslyUntilReleased() throws Exception {
        GameCanvas.currentPage = 1;
        GameCanvas.panLocked = false;
        // With flag 7 on, a held arrow keeps moving the camera until it is released.
        Settings.setFlag((byte) 7, true);
        GameCanvas.cameraX = 100;
        c.keyPressed(code(Canvas.RIGHT));
        assertTrue(Boot.waitFor(() -> GameCanvas.cameraX > 105, 3000));
        c.keyReleased(code(Canvas.RIGHT));
        // The first pause lets a step already under way finish; no change during the second pause
        // shows the pan stopped.
        Thread.sleep(200);
        int stopped = GameCanvas.cameraX;
        Thread.sleep(200);
        assertEquals(stopped, GameCanvas.cameraX);
        Settings.setFlag((byte) 7, false);
        key(Canvas.KEY_POUND); // the next press ends the pan thread
        assertTrue(field("panThread") == null);
    }

    @Test
    public void heldStarLocksKeysAndShowsTheLockSign() throws Exception {
        GameCanvas.currentPage = 1;
        // A press, a pause and a repeat before the release count as a hold, not a tap.
        c.keyPressed(Canvas.KEY_STAR);
        Thread.sleep(80);
        c.keyRepeated(Canvas.KEY_STAR);
        c.keyReleased(Canvas.KEY_STAR);
        assertTrue((Boolean) field("commandsHidden"));
        // flagDirty is seen true after locking and false again within 3 s; key 6 pressed in
        // between leaves the zoom level unchanged.
        assertTrue(Boot.waitFor(() -> GameCanvas.flagDirty, 1000));
        int level = c.level;
        key(Canvas.KEY_NUM6);
        assertEquals(level, c.level); // locked
        assertTrue(Boot.waitFor(() -> !GameCanvas.flagDirty, 3000));
        c.keyPressed(Canvas.KEY_STAR);
        Thread.sleep(80);
        c.keyRepeated(Canvas.KEY_STAR);
        c.keyReleased(Canvas.KEY_STAR);
        assertFalse((Boolean) field("commandsHidden"));
        assertTrue(field("hudPanel") == null); // the release after a hold opens no panel
    }

    @Test
    public void pagesStepAndKeyZeroResetsTheTripFigure() throws Exception {
        GameCanvas.currentPage = 1;
        GameCanvas.panLocked = true; // arrows step pages instead of panning
        for (int i = 0; i < 5; i++) {
            key(code(Canvas.DOWN));
        }
        assertEquals(5, GameCanvas.currentPage);
        // A tap on a page centres on the tapped point, measured from this press.
        GameCanvas.cameraX = GameCanvas.cameraY = 50;
        c.pointerPressed(GameCanvas.centerX + 10, GameCanvas.centerY + 10);
        c.pointerReleased(GameCanvas.centerX + 10, GameCanvas.centerY + 10);
        // The tap is 10 px right of and below the centre, so the camera moves from 50 to 60 on
        // both axes.
        assertEquals(60, GameCanvas.cameraX);
        assertEquals(60, GameCanvas.cameraY);
        int option = (Integer) field("tripItemIndex");
        key(code(Canvas.RIGHT));
        // The trip item index wraps after 10.
        assertEquals((option + 1) % 10, field("tripItemIndex"));
        // Steps right until tripItem is 4, the item shown when key 0 is pressed below.
        while ((Byte) field("tripItem") != 4) {
            key(code(Canvas.RIGHT));
        }
        TripStats.trip = 12.5D;
        TripStats.odometer = 40.0D;
        key(Canvas.KEY_NUM0);
        assertEquals(0.0D, TripStats.trip, 0.0D);
        // Key 0 clears only the trip figure; the odometer keeps its 40.0.
        assertEquals(40.0D, TripStats.odometer, 0.0D);
        key(code(Canvas.UP));
        assertEquals(9, GameCanvas.currentPage);
        key(Canvas.KEY_NUM5);
        assertEquals(1, GameCanvas.currentPage);
    }
}
