/*
 * Reads map tiles from one packed tile file, either a bundled resource or a file on the device,
 * and also saves, deletes and reloads single tiles kept as separate files. The constructor starts
 * a thread whose run reads the 9-byte header (center, zoom, record count) and, when caching is on,
 * all 21-byte index records into a hashtable, then sets ready. loadTileImage waits for ready and
 * finds the tile's record, either in that table or by scanning the file with findIndexRecord. It
 * then reopens the stream, skips to the image bytes and decodes them. The static methods keep
 * per-tile files in one of two layouts chosen by setting 18.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

public final class TileStore implements Runnable {

    private String path;
    private Connection connection;
    /**
     * When this flag is set, run loads the whole index into memory; otherwise each lookup rescans
     * the file.
     */
    private boolean cacheEnabled = Settings.isFlagSet((byte) 16);
    private boolean keepCenter;
    private boolean ready;
    private boolean cancelled;
    /**
     * Static, so it is shared by every store. It stays false until the first store's run has
     * finished.
     */
    private static boolean anyStoreRead;
    private double latitude;
    private double longitude;
    private int zoom;
    private int tileCount;
    private Hashtable index;
    private long dataOffset;
    private TileKey lookupKey = new TileKey();
    /**
     * Shared read buffer, grown to the largest image read so far. It is used only inside
     * synchronized(this) in loadTileImage.
     */
    private byte[] buffer = new byte[20000];
    private String statusText = "Reading";
    /**
     * Thirteen bytes: the column, row and zoom words of an index record plus the byte after them.
     * findIndexRecord then reads or skips the remaining eight bytes.
     */
    private byte[] recordBuf = new byte[13];
    private int[] recordValues = new int[13];
    /**
     * Static and shared by both save layouts. It stays empty until the first save.
     */
    private static String lastPreparedPath = "";

    public TileStore(String sourcePath, boolean keepCurrentCenter) {
        path = sourcePath;
        keepCenter = keepCurrentCenter;
        // The hashtable is made when caching is on or the source is the bundled resource, with an
        // initial capacity of 2000 entries.
        if (cacheEnabled || path.equals(Utils.resourcePath)) {
            index = new Hashtable(2000);
        }
        // The header is read on a separate thread, so loadTileImage must wait for ready before
        // using tileCount, index or dataOffset.
        new Thread(this).start();
    }

    
    public final void cancel() {
        // Clearing ready and setting cancelled makes loadTileImage stop waiting and return false.
        // Closing the connection makes later streams from it fail.
        ready = false;
        cancelled = true;
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Throwable th) {
            
        }
    }

    
    public final void run() {
        try {
            InputStream is = null;
            try {
                try {
                    if (path.equals(Utils.resourcePath)) {
                        is = getClass().getResourceAsStream(Utils.resourcePath);
                    } else {
                        connection = Connector.open(new StringBuffer().append("file:///").append(path).toString(), Connector.READ);
                        is = ((FileConnection)connection).openInputStream();
                    }

                    // header: degrees and minutes of the center, zoom, record count
                    latitude  = is.read() + (is.read()) / 60.0;
                    // As for latitude, a degree byte of 13 and a minute byte of 24 give 13.4.
                    longitude = is.read() + (is.read()) / 60.0;
                    zoom      = is.read();
                    // The count is four bytes, most significant first, so bytes 0, 0, 1, 0 give
                    // 256 records.
                    tileCount = (is.read() << 24) + (is.read() << 16) + (is.read() << 8) + is.read();
                    if (cacheEnabled) {
                        // Each index record is 21 bytes: column, row and zoom as 4-byte words, one
                        // byte that is only checked for end of stream, then size and offset.
                        for (int cnt = 0; cnt < tileCount; cnt++) {
                            // A first byte of 128 or more makes the word negative, because the
                            // shift by 24 reaches the sign bit.
                            int tileX    = (is.read() << 24) + (is.read() << 16) + (is.read() << 8) + is.read();
                            int tileY  = (is.read() << 24) + (is.read() << 16) + (is.read() << 8) + is.read();
                            int tileZoom  = (is.read() << 24) + (is.read() << 16) + (is.read() << 8) + is.read();
                            // A stream that ends early would make read return -1 for ever.
                            if (is.read() < 0) {
                                throw new IOException("Truncated");
                            }
                            TileKey key = new TileKey();
                            key.zoom = tileZoom;
                            key.tileX = tileX;
                            key.tileY = tileY;
                            key.size   = (is.read() << 24) + (is.read() << 16) + (is.read() << 8) + is.read();
                            key.dataOffset  = (is.read() << 24) + (is.read() << 16) + (is.read() << 8) + is.read();
                            // The key is stored as its own value, so a lookup with a matching key
                            // returns the record together with its size and offset.
                            index.put(key, key);
                        }
                    }
                    // image data follows the 9-byte header and the 21-byte index records
                    dataOffset = (tileCount * 21) + 9;
                    // Recentres only for stores not marked keepCenter, and only after some store has
                    // already finished, because anyStoreRead is first set in the finally block
                    // below.
                    if (!keepCenter && anyStoreRead) {
                        GameCanvas.instance.setCenterAndScale(this.latitude, this.longitude, this.zoom);
                    }
                } finally {
                    // Closing the header stream leaves the file connection open for the streams
                    // that later reads open.
                    is.close();
                }
            } catch (IOException ex) {
            }
        } catch (Throwable t) {
        } finally {
            // ready is set even when reading failed, so lookups then see whatever was read, for
            // example an empty index or a record count of 0.
            ready = true;
            anyStoreRead = true;
        }
    }

    
    public final boolean loadTileImage(Tile t) {
        // Waits at most 10 s for run, checking every 30 ms. If the header is still unread after
        // that, the method returns false with the tile's status cleared.
        long tStart = System.currentTimeMillis();
        long timeout = 10000 + tStart;
        try {
            while (!ready && !cancelled && System.currentTimeMillis() < timeout) {
                Thread.sleep(30);
            }
            if (!ready && !cancelled) {
                t.setStatus(null);
                return false;
            }
        } catch (Throwable th) {
        }
        // Checked again after the wait, since cancel can arrive while waiting.
        if (cancelled) {
            t.setStatus(null);
            return false;
        }
        InputStream is = null;
        TileKey key = null;
        int size = 0;
        if (cacheEnabled) {
            // Loaders of this store share lookupKey.
            synchronized (lookupKey) {
                // lookupKey is reused for every lookup, so its three fields are set and the table
                // is queried under its lock.
                lookupKey.tileX = t.tileX;
                lookupKey.tileY = t.tileY;
                lookupKey.zoom = t.zoom;
                key = (TileKey) index.get(lookupKey);
            }
            // With caching on, a tile missing from the index returns false without touching the
            // file.
            if (key == null) {
                t.setStatus(null);
                return false;
            }
        }
        // Reads are serialised per store, which also guards buffer, recordBuf and recordValues.
        synchronized (this) {
            t.setStatus(this.statusText);
            if (!cacheEnabled) {
                // Without caching, the index is scanned from the file under the same lock.
                key = findIndexRecord(t);
                if (key == null) {
                    t.setStatus(null);
                    return false;
                }
            }
            try {
                if (path.equals(Utils.resourcePath)) {
                    is = getClass().getResourceAsStream(Utils.resourcePath);
                } else {
                    is = ((FileConnection)this.connection).openInputStream();
                }
                try {
                    // Each read opens a new stream at the start of the file, so it must skip the
                    // header and index plus the record's offset, for example 2109 + 5000 = 7109
                    // bytes.
                    long toSkip = dataOffset + key.dataOffset;
                    // skip may return fewer bytes, or 0, so it is retried. If 100 calls do not
                    // reach the target, the read ends with an exception.
                    int skipCallsLeft = 100;
                    while (toSkip > 0) {
                        long skipped = is.skip(toSkip);
                        if (skipped > 0) {
                            toSkip -= skipped;
                        }
                        if (--skipCallsLeft <= 0) {
                            throw new Exception("Underskip!");
                        }
                    }
                    size = key.size;
                    System.gc();
                    // The buffer only grows: a 30000-byte image replaces the 20000-byte buffer,
                    // and smaller images afterwards reuse it.
                    if (key.size > buffer.length) {
                        buffer = null;
                        buffer = new byte[key.size];
                    }
                    int offset = 0;
                    // read can return fewer bytes than asked, so the loop continues until exactly
                    // size bytes are in the buffer.
                    while (offset != size) {
                        int read = is.read(buffer, offset, size - offset);
                        // A stream that ends early would make read return -1 for ever.
                        if (read < 0) {
                            throw new IOException("Truncated");
                        }
                        offset += read;
                    }
                    System.gc();
                    // Only the first size bytes are decoded, because the buffer may be larger from
                    // an earlier tile.
                    t.image = Image.createImage(buffer, 0, size);
                } finally {
                    is.close();
                }
            } catch (Throwable e) {
            }
            t.setStatus(null);
            return true;
        }
    }

    private TileKey findIndexRecord(Tile t) {
        InputStream is = null;
        TileKey res = null;
        try {
            if (path.equals(Utils.resourcePath)) {
                is = getClass().getResourceAsStream(Utils.resourcePath);
            } else {
                is = ((FileConnection)connection).openInputStream();
            }
            try {
                int offset;
                // Skips the 9-byte header to reach the first record. Records are compared in file
                // order and the first match ends the scan.
                is.skip(9);
                for (int cnt = 0; cnt < tileCount; cnt++) {
                    offset = 0;
                    while (offset != recordBuf.length) {
                        int read = is.read(recordBuf, offset, recordBuf.length - offset);
                        // A stream that ends early would make read return -1 for ever.
                        if (read < 0) {
                            throw new IOException("Truncated");
                        }
                        offset += read;
                    }
                    // Index 12, the extra byte, is not converted because it is not part of the
                    // three words.
                    for (int i = 11; i >= 0; i--) {
                        // Java bytes are signed, so -1 becomes 255 before shifting.
                        if (recordBuf[i] < 0) {
                            recordValues[i] = recordBuf[i] + 256;
                        } else {
                            recordValues[i] = recordBuf[i];
                        }
                    }
                    int tileX = (recordValues[0] << 24) + (recordValues[1] << 16) + (recordValues[2] << 8) + recordValues[3];
                    int tileY = (recordValues[4] << 24) + (recordValues[5] << 16) + (recordValues[6] << 8) + recordValues[7];
                    int tileZoom = (recordValues[8] << 24) + (recordValues[9] << 16) + (recordValues[10] << 8) + recordValues[11];
                    if (t.tileY == tileY && t.tileX == tileX && t.zoom == tileZoom) {
                        res = new TileKey();
                        res.zoom = tileZoom;
                        res.tileX = tileX;
                        res.tileY = tileY;
                    }
                    // A match reads its size and offset from the next eight bytes. Other records
                    // skip those bytes so the next read starts on a 21-byte record boundary.
                    if (res != null) {
                        res.size   = (is.read() << 24) + (is.read() << 16) + (is.read() << 8) + is.read();
                        res.dataOffset  = (is.read() << 24) + (is.read() << 16) + (is.read() << 8) + is.read();
                    } else {
                        is.skip(8);
                    }
                    if (res != null) {
                        break;
                    }
                }
            } finally {
                is.close();
            }
        } catch (Throwable ex) {
        }
        // null when no record matches or any read fails.
        return res;
    }

    
    private static void ensureDirectory(String path) {
        try {
            // Opens the path for writing and calls mkdir. Any failure, such as an existing
            // directory, is swallowed so the save goes on.
            StreamConnection con = (StreamConnection)Connector.open(new StringBuffer().append("file:///").append(path).toString(), Connector.WRITE);
            try {
                ((FileConnection)con).mkdir();
            } finally {
                con.close();
            }
        } catch (Throwable ex) {
        }
    }

    
    public static void saveTile(Tile tile, byte[] data, int size) {
        // Setting 18 picks the layout. At 0 a tile is stored under source, prefix and layer with
        // the tile's suffix; any other value stores it as T, source, prefix, Z and zoom minus 1,
        // then row and column folders ending in .pic.
        if (Settings.getSetting((byte) 18) == 0) {
            String path = new StringBuffer().append(Settings.getRootPath((byte) 4)).append(tile.getSourceName()).append(tile.getUrlPrefix()).append(tile.getLayerName()).toString();
            // lastPreparedPath holds the last prepared path, so directories are made only when it changes.
            // Both modes share it.
            if (!lastPreparedPath.equals(path)) {
                String dirPath = Settings.getRootPath((byte) 4);
                // Directories are made one level at a time from the root down, parent before
                // child.
                ensureDirectory(dirPath);
                dirPath = new StringBuffer().append(dirPath).append(tile.getSourceName()).toString();
                ensureDirectory(dirPath);
                dirPath = new StringBuffer().append(dirPath).append(tile.getUrlPrefix()).toString();
                ensureDirectory(dirPath);
                path = new StringBuffer().append(dirPath).append(tile.getLayerName()).toString();
                ensureDirectory(path);
                lastPreparedPath = path;
            }
            try {
                String fullUri  = new StringBuffer().append(path).append(tile.getFileSuffix()).toString();
                StreamConnection con = (StreamConnection)Connector.open(new StringBuffer().append("file:///").append(fullUri).toString(), Connector.READ_WRITE);
                try {
                    ((FileConnection)con).create();
                    OutputStream os = con.openOutputStream();
                    try {
                        os.write(data, 0, size);
                    } finally {
                        os.close();
                    }
                } finally {
                    con.close();
                }
            } catch (Throwable t2) {
            }
        } else {
            // For zoom 5, row 12 and column 34 the name ends in Z4/12/34.pic.
            String path = new StringBuffer().append(Settings.getRootPath((byte) 4)).append('T').append(tile.getSourceName()).append(tile.getUrlPrefix()).append('Z').append((tile.zoom - 1)).append('/').append(tile.tileY).append('/').append(tile.tileX).append(".pic").toString();
            if (!lastPreparedPath.equals(path)) {
                String dirPath = Settings.getRootPath((byte) 4);
                ensureDirectory(dirPath);
                dirPath = new StringBuffer().append(dirPath).append('T').toString();
                dirPath = new StringBuffer().append(dirPath).append(tile.getSourceName()).toString();
                ensureDirectory(dirPath);
                dirPath = new StringBuffer().append(dirPath).append(tile.getUrlPrefix()).toString();
                ensureDirectory(dirPath);
                dirPath = new StringBuffer().append(dirPath).append('Z').toString();
                dirPath = new StringBuffer().append(dirPath).append((tile.zoom - 1)).toString();
                // The zoom and row directories are passed with a trailing slash.
                ensureDirectory(dirPath + '/');
                dirPath = new StringBuffer().append(dirPath).append('/').toString();
                dirPath = new StringBuffer().append(dirPath).append(tile.tileY).toString();
                ensureDirectory(dirPath + '/');
                dirPath = new StringBuffer().append(dirPath).append('/').toString();
                dirPath = new StringBuffer().append(dirPath).append(tile.tileX).toString();
                path = new StringBuffer().append(dirPath).append(".pic").toString();
                // Here lastPreparedPath is the full file path, so the directory steps run again for every
                // different tile.
                lastPreparedPath = path;
            }
            try {
                StreamConnection con = (StreamConnection)Connector.open(new StringBuffer().append("file:///").append(path).toString(), Connector.READ_WRITE);
                try {
                    ((FileConnection)con).create();
                    OutputStream os = con.openOutputStream();
                    try {
                        os.write(data, 0, size);
                    } finally {
                        os.close();
                    }
                } finally {
                    con.close();
                }
            } catch (Throwable t2) {
            }
        }
    }

    
    public static void deleteTile(Tile tile) {
        // In the .pic layout the tile's file in the other layout is deleted as well, so a tile
        // saved under either layout is removed.
        if (Settings.getSetting((byte) 18) == 0) {
            deleteCachedTile(tile);
        } else {
            String fullUri  = new StringBuffer().append(Settings.getRootPath((byte) 4)).append('T').append(tile.getSourceName()).append(tile.getUrlPrefix()).append('Z').append((tile.zoom - 1)).append('/').append(tile.tileY).append('/').append(tile.tileX).append(".pic").toString();
            try {
                StreamConnection con = (StreamConnection)Connector.open(new StringBuffer().append("file:///").append(fullUri).toString(), Connector.READ_WRITE);
                try {
                    ((FileConnection)con).delete();
                } finally {
                    con.close();
                }
            } catch (Throwable t2) {
            }
            deleteCachedTile(tile);
        }
    }

    private static void deleteCachedTile(Tile t) {
        String filePath = new StringBuffer().append(Settings.getRootPath((byte) 4)).append(t.getSourceName()).append(t.getUrlPrefix()).append(t.getLayerName()).append(t.getFileSuffix()).toString();
        try {
            StreamConnection con = (StreamConnection)Connector.open(new StringBuffer().append("file:///").append(filePath).toString(), Connector.READ_WRITE);
            try {
                ((FileConnection)con).delete();
            } finally {
                con.close();
            }
        } catch (Throwable t2) {
        }
    }

    public static boolean loadSavedTile(Tile t) {
        // Layout 0 reads only the plain file; otherwise the .pic file is tried first and the plain
        // file is the fallback.
        if (Settings.getSetting((byte) 18) == 0) {
            if (!readTileImage(t)) {
                return false;
            }
        } else {
            if (!readPicTile(t)) {
                return readTileImage(t);
            }
        }
        return true;
    }

    private static boolean readTileImage(Tile t) {
        String filePath = new StringBuffer().append(Settings.getRootPath((byte) 4)).append(t.getSourceName()).append(t.getUrlPrefix()).append(t.getLayerName()).append(t.getFileSuffix()).toString();
        try {
            // deadline is set 3000 ms ahead, so the check below is true only when opening took more
            // than 3 s.
            long deadline = System.currentTimeMillis() + 3000;
            StreamConnection con = (StreamConnection)Connector.open(new StringBuffer().append("file:///").append(filePath).toString(), Connector.READ);
            try {
                InputStream is = con.openInputStream();
                // A slow open resets both pan directions to 0.
                if (System.currentTimeMillis() - deadline > 0) {
                    GameCanvas.panDirectionX = 0;
                    GameCanvas.panDirectionY = 0;
                }
                try {
                    // The old image is dropped before decoding, so a decode failure leaves image
                    // null and the method returns false.
                    t.image = null;
                    t.image = Image.createImage(is);
                } finally {
                    is.close();
                }
            } finally {
                con.close();
            }
            return true;
        } catch (Throwable t2) {
            return false;
        }
    }

    private static boolean readPicTile(Tile t) {
        String path = new StringBuffer().append(Settings.getRootPath((byte) 4)).append('T').append(t.getSourceName()).append(t.getUrlPrefix()).append('Z').append((t.zoom - 1)).append('/').append(t.tileY).append('/').append(t.tileX).append(".pic").toString();
        try {
            // Same slow-open check as in readTileImage, applied to the .pic path.
            long deadline = System.currentTimeMillis() + 3000;
            StreamConnection con = (StreamConnection)Connector.open(new StringBuffer().append("file:///").append(path).toString(), Connector.READ);
            try {
                InputStream is = con.openInputStream();
                if (System.currentTimeMillis() - deadline > 0) {
                    GameCanvas.panDirectionX = 0;
                    GameCanvas.panDirectionY = 0;
                }
                try {
                    t.image = null;
                    t.image = Image.createImage(is);
                } finally {
                    is.close();
                }
            } finally {
                con.close();
            }
            return true;
        } catch (Throwable t2) {
            return false;
        }
    }

}
