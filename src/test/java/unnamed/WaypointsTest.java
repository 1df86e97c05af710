package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class WaypointsTest {

    static GameCanvas canvas;

    @BeforeClass
    public static void boot() throws Exception {
        Boot.start();
        canvas = GameCanvas.instance;
        int w = canvas.getWidth() / 2, h = canvas.getHeight() / 2;
        canvas.setCenterAndScale(48.2, 16.37, 12);
        canvas.pointerPressed(w, h); // the first touch only wakes the screen
        canvas.pointerReleased(w, h);
    }

    /** The stored waypoints, read as at a start. */
    static ObjectList stored() throws Exception {
        ObjectList points = new ObjectList();
        // A fresh InputHandler reads the points from storage, not from the canvas.
        new InputHandler().loadWaypoints(points);
        return points;
    }

    static Object field(String name) throws Exception {
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }

    /** The host's soft key path. */
    static void command(Command c) {
        // This goes through the emulator's display access, as a soft key would, rather than
        // calling the listener directly.
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(c, Boot.current());
    }

    /** Waits for a list other than previous and picks an entry. */
    static List pick(Displayable previous, int index) throws Exception {
        // Waiting for a list other than previous keeps an earlier list from being picked.
        assertTrue(Boot.waitFor(() -> Boot.current() instanceof List && Boot.current() != previous, 3000));
        List list = (List) Boot.current();
        list.setSelectedIndex(index, true);
        command(List.SELECT_COMMAND);
        return list;
    }

    static void key(int code) {
        canvas.keyPressed(code);
        canvas.keyReleased(code);
    }

    /** Long press at (x, y) from the centre, fill the form, OK. */
    static void addPoint(int x, int y, String name, String distance) throws Exception {
        x += canvas.getWidth() / 2;
        y += canvas.getHeight() / 2;
        canvas.pointerPressed(x, y);
        // A hold of 1600 ms counts as a long press and opens the point form.
        Thread.sleep(1600);
        canvas.pointerReleased(x, y);
        assertTrue(Boot.waitFor(() -> Boot.current() instanceof Form, 3000));
        Form form = (Form) Boot.current();
        ((TextField) form.get(0)).setString(name);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(distance == null ? 0 : 1, true);
        // Choice 1 enables an offset: field 2 holds the distance in metres, field 3 the angle,
        // where 90 is east.
        if (distance != null) {
            ((TextField) form.get(2)).setString(distance);
            ((TextField) form.get(3)).setString("90");
        }
        // The form's OK command is a private field, so it is read by reflection.
        command((Command) field("editOkCommand"));
    }

    /** Mark two points (one offset 1000 m east), list them, select through them, export, reload. */
    @Test
    public void markListSelectExportAndReload() throws Exception {
        canvas.setSelectedItem(null);
        // The map centre is captured at scale 12 before any point is added.
        double lat = AppStrings.pixelToLat(GameCanvas.cameraY, 12), lon = AppStrings.pixelToLon(GameCanvas.cameraX, 12);
        addPoint(0, 0, "Alpha", "1000");
        CoordinatePoint alpha = canvas.selectedItem.getCoordinate();
        assertEquals("Alpha", alpha.name);
        // A due east offset keeps the latitude. At 48.2° one degree of longitude is 1e7 / 90 × cos
        // 48.2° ≈ 74056 m, so 1000 m adds about 0.0135°.
        assertEquals(lat, alpha.latitude, 1e-9);
        // 1000 m east: the app's earth has 10000 km from pole to equator
        assertEquals(lon + 1000 / (1e7 / 90 * Math.cos(Math.toRadians(lat))), alpha.longitude, 1e-6);
        Image shot = Image.createImage(canvas.getWidth(), canvas.getHeight()); // drawn east
        canvas.paint(shot.getGraphics());
        int[] px = new int[1];
        // The pixel on the centre row at Alpha's screen x must be drawn 0xC00000; the alpha byte
        // is masked off.
        shot.getRGB(px, 0, 1, GameCanvas.centerX + AppStrings.lonToX(alpha.longitude, 12) - GameCanvas.cameraX, GameCanvas.centerY, 1, 1);
        assertEquals(0xC00000, px[0] & 0xFFFFFF);
        addPoint(-40, 30, "Beta", null);
        assertTrue(Boot.waitFor(() -> Boot.current() == canvas, 3000));

        command((Command) field("waypointsCommand"));
        assertTrue(Boot.waitFor(() -> Boot.current() instanceof PointListScreen, 3000));
        PointListScreen list = (PointListScreen) Boot.current();
        assertEquals(2, list.size());
        assertEquals("Alpha", list.getString(0));
        assertEquals("Beta", list.getString(1));

        pick(canvas, 0); // Alpha is shown at the map centre
        assertTrue(Boot.waitFor(() -> Boot.current() == canvas, 3000));
        Waypoint route = canvas.selectedItem;
        assertEquals(1, route.index);
        key('*'); // options panel: 3 route point, 2 previous, 1 next
        key('3');
        key('2');
        assertEquals(0, route.index);
        key('1');
        assertEquals(1, route.index);
        key('*');
        key('*');
        key('9'); // nearest to the centre
        assertEquals(0, route.index);
        key('7'); // next
        assertEquals(1, route.index);

        SettingsScreen.instance.showMainMenu(); // Menu, More, Export points as route
        pick(pick(canvas, 7), 0);
        // The exported route holds both points in list order, with Beta second.
        Waypoint saved = canvas.host.getWaypoint(1, (byte) 2);
        assertEquals(2, saved.points.size());
        assertEquals("Beta", ((CoordinatePoint) saved.points.elementAt(1)).name);

        // closed as at exit, read again as at the next start
        canvas.host.flushCache(false);
        assertEquals("Beta", ((MenuModel) stored().elementAt(1)).name);
        assertEquals(2, InputHandler.readWaypoint(route.id, (byte) 2).points.size());
        assertEquals("Alpha", canvas.host.findPlace(lat, lon).label); // the nearest stored point
    }

    /** An offset with letters keeps the name, stores the point where it was pressed and returns to the map. */
    @Test
    public void offsetWithLettersStoresPointUnmoved() throws Exception {
        canvas.setSelectedItem(null);
        // The new point is expected at index stored, after all points stored before.
        int stored = stored().size();
        double lon = AppStrings.pixelToLon(GameCanvas.cameraX, canvas.scale);
        // "abc" is not a distance, so the point stays where it was pressed and keeps its name.
        addPoint(0, 0, "Gamma", "abc");
        assertTrue(Boot.waitFor(() -> Boot.current() == canvas, 3000));
        assertEquals(stored + 1, stored().size());
        MenuModel gamma = (MenuModel) stored().elementAt(stored);
        assertEquals("Gamma", gamma.name);
        assertEquals(lon, gamma.longitude, 1e-9);
    }

    /** Selection stays inside the points; reverse keeps the selected point; a loop is closed once. */
    @Test
    public void selectionRules() {
        Waypoint w = Waypoint.create((byte) 2);
        // Moving on with no points leaves nothing selected and does not throw.
        w.selectNext();
        assertNull(w.selectedPoint());
        for (int i = 0; i < 3; i++) {
            w.addPoint(new CoordinatePoint(10 + i, 20, 0, "P" + i));
        }
        w.selectNext();
        // First selects P0. Previous stays on P0 and next moves to P1. Reverse gives P2, P1, P0
        // and keeps P1 selected.
        w.selectFirst();
        w.selectPrevious();
        w.selectNext();
        w.reverse();
        assertEquals("P1", w.getCoordinate().name);
        // After the reverse, the last point is P0, and next stays there.
        w.selectLast();
        w.selectNext();
        assertEquals("P0", w.getCoordinate().name);
        w.closeLoop();
        // The second closeLoop adds nothing, so 3 points become 4.
        w.closeLoop();
        assertEquals(4, w.points.size());
    }
}
