package unnamed;

/**
 * Index record of a packed map: tile position and zoom, size and offset of its image. Equal
 * records have the same tileX, tileY and zoom, so a lookup key finds the stored record.
 */
public final class TileKey {

    public int tileX;
    public int tileY;
    public int zoom;
    public int size;
    public int dataOffset;

    /**
     * size and dataOffset are ignored, so a key holding only position and zoom finds the full
     * record.
     */
    public final boolean equals(Object o) {
        if (!(o instanceof TileKey)) {
            return false;
        }
        TileKey k = (TileKey) o;
        return k.tileX == tileX && k.tileY == tileY && k.zoom == zoom;
    }

    public final int hashCode() {
        // Uses the same three fields as equals; keep both in step.
        return (tileX * 31 + tileY) * 31 + zoom;
    }
}
