/*
 * Builds a download URL for a tile from its column, row and zoom, choosing the URL form by map
 * type, and passes it to the inherited loader. fetchTile shows status text while it works and
 * leaves the tile marked loaded only after a download succeeds.
 */
package unnamed;

import lang.LangHolder;

public final class MapTile extends Tile {

    public MapTile(int aTileX, int aTileY, int aZoom, byte aMapType, boolean aRequestIsFulfilled) {
        super(aTileX, aTileY, aZoom, aMapType);
        variant = 2;
        // keyType is variant plus mapType, so with variant fixed at 2 a type-12 map gets key type
        // 14.
        keyType = (byte)(variant + mapType);
        init();
    }

    final void fetchTile() {
        if (!loaded) {
            String url;
            // With maps switched off it returns at once, without setting any status text.
            if (!Settings.mapsEnabled) {
                return;
            }
            try {
                setStatus(LangHolder.getText(229));
                GameCanvas.instance.repaint();
                if (mapType == 28) {
                    url = Utils.buildQuery(tileX, tileY, zoom, variant);
                    setStatus(url);
                } else if (mapType == 24) {
                    url = Utils.buildQuery(tileX, tileY, zoom, 3);
                } else if (mapType == 20) {
                    url = Utils.buildQuery(tileX, tileY, zoom, 1);
                } else if (mapType == 16) {
                    url = Utils.buildPath(tileX, tileY, zoom, variant);
                    
                } else if (mapType == 12) {
                    url = Utils.buildQuery(tileX, tileY, zoom, variant);

                } else if (mapType == 4) {
                    url = Utils.buildQuadKeyUrl(tileX, tileY, zoom);
                    
                } else {
                    // Any other map type appends the raw column and row to the configured base URL
                    // and sends the zoom inverted as 18 minus zoom, so zoom 5 is sent as 13.
                    url = new StringBuffer().append(Settings.tileBaseUrl).append(String.valueOf(tileX)).append("&y=").append(String.valueOf(tileY)).append("&zoom=").append(String.valueOf(18 - zoom)).toString();
                }
                loadUrl(url);
                // loaded is set only after loadUrl returns, so a throw leaves it false, shows the
                // failure text instead and lets a later call try again.
                loaded = true;
                GameCanvas.instance.repaint();
            } catch (Throwable t) {
                setStatus(LangHolder.getText(41));
            }
        }
    }

    public final String getUrlPrefix() {
        return "MAP/";
    }

}
