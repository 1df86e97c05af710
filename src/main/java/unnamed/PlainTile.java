package unnamed;

/**
 * Tile of the packed map that is open (GameCanvas.tileStore). A tile missing from it stays empty.
 */
public final class PlainTile extends Tile {

    public PlainTile(int aTileX, int aTileY, int aZoom, byte aMapType, boolean aRequestIsFulfilled) {
        super(aTileX, aTileY, aZoom, aMapType);
        variant = 1;
        init();
    }

    final void fetchTile() {
        TileStore store = GameCanvas.instance.tileStore;
        if (store != null) {
            store.loadTileImage(this);
        }
        // Marked loaded even when no store is open or the tile is missing, so the tile counts as
        // done and stays empty.
        loaded = true;
    }
}
