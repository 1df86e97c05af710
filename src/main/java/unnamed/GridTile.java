package unnamed;

import lang.LangHolder;

/**
 * Web overlay tile (labels and lines over the map) of the hybrid map types, drawn over a MapTile.
 */
public final class GridTile extends Tile {

    public GridTile(int aTileX, int aTileY, int aZoom, byte aMapType, boolean aRequestIsFulfilled) {
        super(aTileX, aTileY, aZoom, aMapType);
        variant = 3;
        init();
    }

    final void fetchTile() {
        // Fetched only once and only with maps enabled. A failure leaves loaded false, so a later
        // call tries again.
        if (!loaded && Settings.mapsEnabled) {
            try {
                setStatus(LangHolder.getText(229));
                loadUrl(Utils.buildQuery(tileX, tileY, zoom, keyType));
                loaded = true;
            } catch (Throwable t) {
                setStatus(LangHolder.getText(41));
            }
        }
    }
}
