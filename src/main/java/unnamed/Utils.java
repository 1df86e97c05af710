package unnamed;

import java.util.Vector;

/**
 * Tile URLs on Settings.tileBaseUrl and string helpers.
 */
public final class Utils {

    /** Text of a position before one is read. */
    public static final String initialValue = "";
    /** The packed map bundled with the program. */
    public static final String resourcePath = AppStrings.DEMO_MAP;

    /** Query form: base x, then y, zoom and the map type. */
    public static String buildQuery(int tileX, int tileY, int zoom, int type) {
        // The base must end with the x parameter name, since x is appended right after it. A base
        // ending in "x=" gives "x=3&y=5&z=7&t=1".
        return new StringBuffer().append(Settings.tileBaseUrl).append(tileX).append("&y=").append(tileY)
                .append("&z=").append(zoom).append("&t=").append(type).toString();
    }

    /** Path form: the base without its query, then /zoom/x/y.png and the map type. */
    public static String buildPath(int tileX, int tileY, int zoom, int type) {
        String base = Settings.tileBaseUrl;
        // The base must contain '?'; otherwise indexOf gives -1 and substring throws.
        return new StringBuffer().append(base.substring(0, base.indexOf('?'))).append('/').append(zoom).append('/')
                .append(tileX).append('/').append(tileY).append(".png?t=").append(type).toString();
    }

    /** Quadkey form: one digit per zoom step below level 1, each the quadrant of the tile. */
    public static String buildQuadKeyUrl(int tileX, int tileY, int zoom) {
        String base = Settings.tileBaseUrl;
        StringBuffer url = new StringBuffer().append(base.substring(0, base.indexOf('?'))).append("?q=");
        // zoom - 1 digits, highest bit first, each x bit + 2 * y bit. Zoom 3, x 3, y 1 gives "13";
        // zoom 1 gives an empty key.
        for (int bit = zoom - 2; bit >= 0; bit--) {
            url.append((char) ('0' + ((tileX >> bit) & 1) + 2 * ((tileY >> bit) & 1)));
        }
        return url.toString();
    }

    public static String getAppTitle() {
        return "MapMidlet";
    }

    /**
     * The fields that follow each separator, the last one up to the final character, which ends the text:
     * text before the first separator and the final character are left out.
     */
    public static String[] splitFields(String text, char separator) {
        Vector fields = new Vector();
        // "x,1,2*" with ',' gives "1" and "2". Text without the separator gives an empty array.
        int start = text.indexOf(separator);
        while (start >= 0) {
            int end = text.indexOf(separator, start + 1);
            fields.addElement(text.substring(start + 1, end < 0 ? text.length() - 1 : end));
            start = end;
        }
        String[] result = new String[fields.size()];
        fields.copyInto(result);
        return result;
    }
}
