/*
 * Exercises the options panel (Hud) that the star key opens on the map: its digit-keyed submenus,
 * touch on its rows, the split-view level and the night colour filter. It reuses NavigationTest's
 * booted canvas and its key and frame helpers, and starts on page 1. The panel is read back by
 * reflection from GameCanvas's hudPanel, which is null while the panel is closed. Each test closes
 * the panel with star presses, so the next one starts from the map.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.NavigationTest.frame;
import static unnamed.NavigationTest.key;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import lang.LangHolder;

/** The options panel, split views and filters. */
public class HudTest {

    static final int S = Canvas.KEY_STAR, K1 = Canvas.KEY_NUM1, K2 = Canvas.KEY_NUM2, K3 = Canvas.KEY_NUM3;
    static GameCanvas c;

    @BeforeClass
    public static void boot() throws Exception {
        NavigationTest.boot();
        c = NavigationTest.c;
        // currentPage is static and shared with NavigationTest, so it is set here before any test.
        GameCanvas.currentPage = 1;
    }

    static Hud hud() throws Exception {
        return (Hud) NavigationTest.field("hudPanel");
    }

    /**
     * Counts pixels in [from, to) whose RGB is not black; alpha is masked off.
     */
    static int lit(int[] rgb, int from, int to) {
        int n = 0;
        for (int i = from; i < to; i++) {
            n += (rgb[i] & 0xFFFFFF) != 0 ? 1 : 0;
        }
        return n;
    }

    static ListEntry row(int i) throws Exception {
        // A row of the submenu now shown; the cast takes every item to be a ListEntry.
        return (ListEntry) hud().currentMenu.items.get(i);
    }

    @Test
    public void starOpensPanelAndDigitsChangeLabels() throws Exception {
        key(S);
        assertTrue(hud() != null);
        key(K1); // "1 - View" opens its submenu
        // The View submenu is the first item of the top menu.
        assertEquals(hud().topMenu.items.get(0), hud().currentMenu);
        key(K1); // units
        assertEquals(LangHolder.getText(25), row(0).text);
        // One press gave text 25 and two more give 26; with only two values, three presses would
        // have returned to 25, so units step through at least three.
        key(K1, K1);
        assertEquals(LangHolder.getText(26), row(0).text);
        key(S); // back to the top menu
        assertEquals(hud().topMenu, hud().currentMenu);
        key(S);
        assertTrue(hud() == null);
        // With a selected route the point submenu (key 3) moves the selection.
        Waypoint route = Waypoint.create((byte) 2);
        for (int i = 0; i < 3; i++) {
            route.addPoint(new CoordinatePoint(50 + i, 14, 0, "P" + i));
        }
        // The selection starts at point 0, so two "next" presses below lead to index 2.
        route.selectFirst();
        c.selectedItem = route;
        key(S, K3);
        key(K1, K1); // next, next
        assertEquals(2, route.index);
        key(K3); // first
        assertEquals(0, route.index);
        // Two stars close the submenu and then the panel; clearing selectedItem keeps the route
        // out of later tests.
        key(S, S);
        c.selectedItem = null;
    }

    @Test
    public void touchPicksTheEntryItsRowShows() throws Exception {
        key(S);
        frame(); // lays the panel out
        Hud h = hud();
        // Horizontal middle of the panel, inside every row.
        int x = h.left + h.width / 2;
        // Rows count up from the panel's bottom edge: the middle of row 0 is padding plus half an
        // item above it, and row 1 is one itemSize higher.
        c.pointerPressed(x, h.bottom - h.padding - h.itemSize / 2); // row 0: "1 - View"
        assertEquals(h.topMenu.items.get(0), h.currentMenu);
        // The current value is kept, so the toggle is checked whichever way it starts.
        boolean labels = Settings.showLabels;
        key(S);
        frame();
        c.pointerPressed(x, h.bottom - h.padding - h.itemSize * 3 / 2); // row 1: labels, like key 2
        assertEquals(!labels, Settings.showLabels);
        // The label shows text 27 while labels are on and 28 while they are off.
        assertEquals(LangHolder.getText(Settings.showLabels ? 27 : 28), row(1).text);
        key(S);
    }

    @Test
    public void splitLevelTwoDrawsThreeViewsAndFilterTurnsFrameRed() throws Exception {
        // Two presses of 2 in the View submenu raise the split to level 2, and row 1 shows "(3)"
        // for three views.
        key(S, K1, K2, K2);
        assertEquals(LangHolder.getText(313) + "(3)", row(1).text);
        key(S, S);
        int w = c.getWidth(), h = c.getHeight();
        int[] rgb = frame();
        // The map on top; below, two pages on black (the trip figure and the points).
        assertEquals((byte) 2, NavigationTest.field("hudLevel"));
        // The top half must have more than half of its pixels lit, and the bottom half under a
        // tenth of its pixels.
        assertTrue(lit(rgb, 0, w * h / 2) > w * h / 4);
        assertTrue(lit(rgb, w * h / 2, w * h) < w * h / 20);
        key(S); // split back to 0, then the night filter
        // Two more presses of 2 take the split from 2 back to 0, so it cycles through three
        // levels.
        key(K1, K2, K2, K3, S, S);
        rgb = frame();
        int red = 0;
        for (int y = h / 8; y < h / 2; y++) { // left of the on-screen buttons
            for (int x = 0; x < w / 2; x++) {
                // In the tested block, 3h/8 rows by w/2 columns (3wh/16 pixels), green and blue
                // must be zero everywhere, and more than w*h/16, a third of the block, must have
                // some red.
                assertEquals(0, rgb[y * w + x] & 0xFFFF);
                red += (rgb[y * w + x] & 0xFF0000) != 0 ? 1 : 0;
            }
        }
        assertTrue(red > w * h / 16);
    }
}
