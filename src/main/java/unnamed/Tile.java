package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * A 256-pixel map tile at tileX, tileY of zoom level zoom. New tiles wait in a queue that the
 * loader threads work through in order; until the image is in, status holds the text shown in its
 * square. variant is the layer: 1 packed map, 2 web map, 3 web overlay.
 */
public abstract class Tile {

    private static final Vector queue = new Vector();
    private static int loaders = 1;
    private static boolean running;

    public int tileX;
    public int tileY;
    public int zoom;
    public byte mapType;
    public byte variant;
    public byte keyType;
    public byte layer;
    public boolean loaded;
    public Image image;
    public String status;
    /** Queued or being loaded. */
    public boolean pending;
    /** The image file as fetched, kept for the memory card cache. */
    public byte[] data;
    public int dataSize;

    public Tile(int aTileX, int aTileY, int aZoom, byte aMapType) {
        tileX = aTileX;
        tileY = aTileY;
        zoom = aZoom;
        mapType = aMapType;
    }

    /** Loads the image from the tile's source; loaded stays false when it failed. */
    abstract void fetchTile();

    /** Takes the layer and cache key from variant and queues the tile for a loader. */
    public final void init() {
        layer = variant;
        // The cache key is the sum of variant and mapType; it names the source folder in the cache
        // path.
        keyType = (byte) (variant + mapType);
        pending = true;
        synchronized (queue) {
            queue.addElement(this);
            // One notify per queued tile wakes one waiting loader.
            queue.notify();
        }
    }

    public final void setStatus(String text) {
        status = text;
    }

    /** Fetches url over HTTP into data and image; caches the file when flag 16 is on. */
    public final void loadUrl(String url) throws IOException {
        HttpConnection c = (HttpConnection) Connector.open(url);
        try {
            if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException(c.getResponseMessage());
            }
            InputStream in = c.openInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[2048];
                int n;
                // Stops at the end of the stream, when read returns -1.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                data = out.toByteArray();
            } finally {
                in.close();
            }
        } finally {
            c.close();
        }
        dataSize = data.length;
        // Throws on data that is not a valid image; status then keeps its text and loaded is not
        // set here.
        image = Image.createImage(data, 0, dataSize);
        setStatus(null);
        if (Settings.isFlagSet((byte) 16)) {
            TileStore.saveTile(this, data, dataSize);
        }
    }

    // Cache paths: root, source, prefix, layer and suffix, e.g. 14/MAP/Z4/17_11.png.
    public String getSourceName() {
        return keyType + "/";
    }

    public String getUrlPrefix() {
        return "TILE/";
    }

    public String getLayerName() {
        // The folder is one below the zoom: zoom 5 gives "Z4/".
        return "Z" + (zoom - 1) + "/";
    }

    public String getFileSuffix() {
        return tileX + "_" + tileY + ".png";
    }

    /** Number of loader threads: tile mode + 1. */
    public static void configure(byte mode) {
        // Mode 0 gives one loader. It takes effect at the next startLoader.
        loaders = mode + 1;
    }

    public static void startLoader() {
        running = true;
        for (int i = 0; i < loaders; i++) {
            new Thread() {
                public void run() {
                    load();
                }
            }.start();
        }
    }

    public static void shutdown() {
        // Loaders finish their current tile and then leave the loop. notifyAll in clearQueue wakes
        // the waiting ones so they see running is false.
        running = false;
        clearQueue();
    }

    /** Forgets the waiting tiles. */
    public static void clearQueue() {
        synchronized (queue) {
            queue.removeAllElements();
            queue.notifyAll();
        }
    }

    /**
     * Loader loop. Packed tiles come from the open TileStore; web tiles from the memory card
     * cache, else over HTTP. A failed tile is queued again when it is drawn, after a pause here.
     */
    private static void load() {
        while (running) {
            Tile t;
            synchronized (queue) {
                if (queue.isEmpty()) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                    }
                    // Goes back to check running and the queue, also after a wakeup with nothing
                    // queued.
                    continue;
                }
                t = (Tile) queue.elementAt(0);
                queue.removeElementAt(0);
            }
            try {
                // A PlainTile is always fetched. Other tiles try the saved copy first and are
                // fetched only when that finds none. Any exception leaves loaded as it was.
                if (t instanceof PlainTile || !TileStore.loadSavedTile(t)) {
                    t.fetchTile();
                } else {
                    t.loaded = true;
                }
            } catch (Throwable e) {
            }
            // Cleared even after a failure, so the tile can be queued again when it is drawn.
            t.pending = false;
            if (GameCanvas.instance != null) {
                GameCanvas.instance.repaint();
            }
            if (!t.loaded) {
                try {
                    // The pause keeps a loader from retrying failed tiles in a tight loop.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
