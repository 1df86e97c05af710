package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import tiles.TileServer;

/**
 * The tests share one booted canvas and one set of settings, and run in name order: packed map,
 * projection, storage modes, web tiles.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTilesTest {

    static GameCanvas canvas;
    static File root;

    @BeforeClass
    public static void boot() throws Exception {
        // Copied onto the card before the start: a map of zoom 4 (its tile 4,2 left out) and 5.
        root = new File(Boot.CARD, "root1");
        // Zoom 4 is the whole world in 8 × 8 tiles. Zoom 5 gets the 8 × 8 block that starts at
        // tile 4,2.
        java.util.List<int[]> tiles = new java.util.ArrayList<>();
        for (int i = 0; i < 64; i++) {
            // i = 20 is tile x = 20 % 8 = 4, y = 20 / 8 = 2.
            if (i != 20) {
                tiles.add(new int[] {i % 8, i / 8, 4});
            }
            tiles.add(new int[] {4 + i % 8, 2 + i / 8, 5});
        }
        Files.write(new File(root, "good.map").toPath(), TileServer.pack(50.1, 14.4, 4, tiles.toArray(new int[0][])));
        // A short file that the reader must refuse without hanging.
        Files.write(new File(root, "bad.map").toPath(), new byte[] {50, 6, 14, 24, 4, 127, 0, 0, 0, 9, 9});
        // Not maps: the tile cache folder and a log.
        new File(root, "tiles").mkdirs();
        Files.write(new File(root, "gps.log").toPath(), new byte[] {1});
        Boot.start();
        canvas = GameCanvas.instance;
    }

    static void key(int code) {
        canvas.keyPressed(code);
        canvas.keyReleased(code);
    }

    /** Colour of the canvas at x, y: paints a frame into an image, as the screen would get it. */
    static int pixel(int x, int y) {
        Image img = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(img.getGraphics());
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** Tile of the current zoom under the screen point sx, sy. */
    static Tile tileAt(int sx, int sy) {
        // Map pixel = camera - screen centre + screen point. With 256 px tiles, >> 8 gives the
        // tile and & 255 the pixel inside it.
        int mx = GameCanvas.cameraX - GameCanvas.centerX + sx, my = GameCanvas.cameraY - GameCanvas.centerY + sy;
        for (int i = canvas.tileCache.size() - 1; i >= 0; i--) {
            Tile t = (Tile) canvas.tileCache.elementAt(i);
            // The cache also holds tiles of other zooms.
            if (t.tileX == mx >> 8 && t.tileY == my >> 8 && t.zoom == canvas.scale) {
                return t;
            }
        }
        return null;
    }

    /** Waits until the screen point sx, sy shows the picture drawn for its tile (type t), or is empty. */
    static boolean shows(int sx, int sy, boolean drawn, int t) throws Exception {
        int mx = GameCanvas.cameraX - GameCanvas.centerX + sx, my = GameCanvas.cameraY - GameCanvas.centerY + sy;
        byte[] png = TileServer.draw(mx >> 8, my >> 8, canvas.scale, t);
        // 0xD0D0D0 is what the test expects an empty tile to show.
        int expected = drawn ? ImageIO.read(new java.io.ByteArrayInputStream(png)).getRGB(mx & 255, my & 255) & 0xFFFFFF : 0xD0D0D0;
        return Boot.waitFor(() -> pixel(sx, sy) == expected, 15000);
    }

    /** Pick the packed map on the card (category 8, its E entry), see its tiles, zoom in and out. */
    @Test
    public void packedMapFromCardShowsItsTilesAtEachZoom() throws Exception {
        // Only .map files count: the tiles folder and gps.log are left out.
        assertEquals(2, Settings.externalNames.length); // good and bad, no folder or log
        canvas.setCenterAndScale(50.1, 14.4, 4);
        // Presses 3 once more than the index of "good" in the list.
        for (int i = java.util.Arrays.asList(Settings.externalNames).indexOf("good"); i >= 0; i--) {
            key(Canvas.KEY_NUM3);
        }
        assertTrue(canvas.statusText.startsWith("E good"));
        assertTrue(Boot.waitFor(() -> canvas.tileStore != null, 3000));
        int x = GameCanvas.centerX, y = GameCanvas.centerY;
        assertTrue(shows(2, y + 20, true, -1));
        // At zoom 4 the centre 50.1, 14.4 is map pixel about 1106, 694. Adding 20 stays in tile
        // 4,2, the one left out, and adding 80 reaches tile row 3.
        assertTrue(shows(x + 20, y + 80, true, -1));
        assertTrue("a tile missing from the file stays empty", shows(x + 20, y + 20, false, -1));
        key(Canvas.KEY_NUM6);
        assertTrue(Boot.waitFor(() -> canvas.scale == 5, 3000));
        // At zoom 5 the same point falls in tile 8,5, inside the packed block.
        assertTrue(shows(x + 20, y + 20, true, -1));
        key(Canvas.KEY_NUM4);
        assertTrue(Boot.waitFor(() -> canvas.scale == 4, 3000));
        assertTrue(shows(x + 20, y + 80, true, -1));
    }

    /** Web tiles from the server, the error status, the retry, and the card cache of flag 20. */
    @Test
    public void webTilesLoadFailRetryAndComeFromTheCardCache() throws Exception {
        // Port 0 lets the system pick a free port. The restart below reuses that port, so the base
        // URL stays valid.
        HttpServer server = TileServer.start(0);
        int port = server.getAddress().getPort();
        Settings.tileBaseUrl = "http://127.0.0.1:" + port + "/tile?x=";
        canvas.setCenterAndScale(50.1, 14.4, 6);
        // # steps the map category until it reaches 12, the category served from the tile base
        // URL.
        while (canvas.mapCategory != 12) {
            key(Canvas.KEY_POUND);
            Thread.sleep(1600);
        }
        int x = GameCanvas.centerX + 20, y = GameCanvas.centerY + 20;
        assertTrue(shows(x, y, true, 2));
        server.stop(0);
        // A new zoom, so its tiles must be fetched from the stopped server.
        canvas.setCenterAndScale(50.1, 14.4, 7);
        // Text 41 is the status that a failed fetch leaves on the tile.
        assertTrue(Boot.waitFor(() -> tileAt(x, y) != null && lang.LangHolder.getText(41).equals(tileAt(x, y).status), 15000));
        server = TileServer.start(port);
        assertTrue("fetched again when the server is back", shows(x, y, true, 2));

        Settings.setFlag((byte) 16, false);
        // With flag 16 off and flag 20 on, refresh stores the tile on the card.
        Settings.setFlag((byte) 20, true);
        Tile tile = tileAt(x, y);
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("refreshCommand");
        f.setAccessible(true);
        canvas.commandAction((Command) f.get(canvas), canvas);
        // Folder 14 is the key type, and Z is one below the tile's zoom: scale 7 goes under Z6, as
        // zoom 4 goes under Z3 in the storage test.
        assertTrue(new File(root, "tiles/14/MAP/Z6/" + tile.tileX + "_" + tile.tileY + ".png").exists());
        server.stop(0);
        // The server is down, so the pixel can only come from the card file.
        assertTrue("the card cache stands in for the server", shows(x, y, true, 2));
    }

    /** Both storage modes of the tile cache write and read their own paths. */
    @Test
    public void storageModesWriteAndReadTheirPaths() throws Exception {
        Boot.start();
        // Mode 0 writes x_y.png. Mode 1 writes a folder named after y that holds x.pic.
        String[] paths = {"tiles/14/TILE/Z3/5_6.png", "tiles/T14/TILE/Z3/6/5.pic"};
        for (byte mode = 1; mode >= 0; mode--) {
            Settings.setSetting((byte) 18, mode);
            byte[] png = TileServer.draw(5, 6, 4, mode);
            Tile t = new Tile(5, 6, 4, (byte) 12) {
                // A no-op, so the tile gets an image only through the calls under test.
                void fetchTile() {
                }
            };
            t.keyType = 14;
            TileStore.saveTile(t, png, png.length);
            assertTrue(new File(root, paths[mode]).exists());
            // Dropped so that the load below has to read the file.
            t.image = null;
            assertTrue(TileStore.loadSavedTile(t) && t.image != null);
        }
    }

    /** The projection and atan2 that CLDC lacks; a damaged packed file only gives empty tiles. */
    @Test
    public void projectionAndDamagedMap() throws Exception {
        // The world is 256 << (zoom - 1) px wide. At zoom 10 the equator lies at half of 256 << 9.
        // At zoom 1, longitude 180 is the right edge, 256.
        assertEquals(128 << 9, AppStrings.latToY(0, 10));
        assertEquals(256, AppStrings.lonToX(180, 1));
        assertEquals(50.1, AppStrings.pixelToLat(AppStrings.latToY(50.1, 16), 16), 1e-4);
        assertEquals(-33.9, AppStrings.pixelToLat(AppStrings.latToY(-33.9, 16), 16), 1e-4);
        assertEquals(14.4, AppStrings.pixelToLon(AppStrings.lonToX(14.4, 16), 16), 1e-4);
        // At and beyond the poles the map's edge, not an endless loop.
        assertEquals(0, AppStrings.latToY(90, 10), 1);
        // Latitudes past -90 clamp to the bottom edge, 256 << 9 at zoom 10.
        assertEquals(256 << 9, AppStrings.latToY(-95, 10), 1);
        for (double a = -3; a < 3.2; a += 0.5) {
            // Checked every 0.5 rad around the whole circle.
            assertEquals(Math.atan2(Math.sin(a), Math.cos(a)), AppStrings.atan2(Math.sin(a), Math.cos(a)), 1e-9);
        }
        Boot.start();
        TileStore store = new TileStore("root1/bad.map", true);
        Tile t = new Tile(4, 2, 4, (byte) 8) {
            void fetchTile() {
            }
        };
        long start = System.currentTimeMillis();
        assertFalse(store.loadTileImage(t));
        assertNull(t.image);
        assertTrue("the index read stops at the end of the file", System.currentTimeMillis() - start < 5000);
    }
}
