package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Route or point set: its points (CoordinatePoint) with a selected one, drawn on the map. type is 1
 * for a point set, 2 for a route and 3 for the home point. id is its record in the route store
 * (-1 while not stored), storeId its record among the saved routes (0 while not saved).
 */
public class Waypoint {

    public int id = -1;
    public byte type;
    public String name = "";
    public Vector points = new Vector();
    /** Index of the selected point */
    public int index;
    /** 1 for a route the user builds: it can be reversed, closed and saved */
    public byte category;
    /** 1 when the points are joined as a route */
    public byte mode;
    public int storeId;
    public boolean temporary;
    /** Current position, joined to the selected point by a dotted line; null for none */
    private CoordinatePoint position;
    /** Set by a selection: the selected point shows its name until the next key or touch */
    private boolean active;
    /** Map pixels of the points (x, y pairs) at cacheScale; null when they must be recomputed */
    private int[] cache;
    private int cacheScale;

    public Waypoint(byte type) {
        this.type = type;
        // A route (type 2) starts with its points joined.
        mode = (byte) (type == 2 ? 1 : 0);
    }

    /** A route or point set built by the user. */
    public static Waypoint create(byte type) {
        Waypoint item = new Waypoint(type);
        item.category = 1;
        return item;
    }

    /** Adds a point at the end and selects it. */
    public void addPoint(CoordinatePoint point) {
        points.addElement(point);
        // The cache is cleared because draw's pixel array must cover every point.
        index = points.size() - 1;
        cache = null;
    }

    public void addItem(MenuModel item) {
        addPoint(new CoordinatePoint(item.latitude, item.longitude, 0, item.name));
    }

    /** Takes over the name and points of a given route. */
    public void setFrom(MenuData data) {
        name = data.name;
        points.removeAllElements();
        for (int i = 0; i < data.points.size(); i++) {
            // The point objects are shared with data, not copied.
            points.addElement(data.points.elementAt(i));
        }
        index = 0;
        cache = null;
    }

    /** The selected point, null when the index is outside the points. */
    public Object selectedPoint() {
        // With no points index 0 is outside, so this returns null.
        return index >= 0 && index < points.size() ? points.elementAt(index) : null;
    }

    public CoordinatePoint getCoordinate() {
        return (CoordinatePoint) selectedPoint();
    }

    /** Replaces the selected point. */
    public void setCoordinate(CoordinatePoint point) {
        if (selectedPoint() != null) {
            points.setElementAt(point, index);
            cache = null;
        }
    }

    public void setPosition(CoordinatePoint point) {
        position = point;
    }

    // The selection stays inside the points: next on the last point and previous on the first
    // keep it.
    private void select(int i) {
        // With no points size - 1 is -1, clamped to 0; selectedPoint then returns null.
        index = i >= points.size() ? points.size() - 1 : i;
        if (index < 0) {
            index = 0;
        }
        active = true;
    }

    public void selectNext() {
        select(index + 1);
    }

    public void selectPrevious() {
        select(index - 1);
    }

    public void selectFirst() {
        select(0);
    }

    public void selectLast() {
        select(points.size() - 1);
    }

    /** Selects the point nearest to the map centre. */
    public void selectNearest() {
        int scale = GameCanvas.instance.scale;
        // The camera pixel is turned into lat/lon at the current scale.
        double lat = AppStrings.pixelToLat(GameCanvas.cameraY, scale);
        double lon = AppStrings.pixelToLon(GameCanvas.cameraX, scale);
        double best = Double.MAX_VALUE;
        for (int i = 0; i < points.size(); i++) {
            CoordinatePoint p = (CoordinatePoint) points.elementAt(i);
            double d = distance(p.latitude, p.longitude, lat, lon);
            // Strict <, so on a tie the earlier point stays selected. With no points, index is
            // left unchanged.
            if (d < best) {
                best = d;
                index = i;
            }
        }
        active = true;
    }

    /** Distance in km, flat between the points: longitude shrinks with the cosine of latitude. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        // 111.19 km per degree. The cosine is taken at the first latitude only, so 1 degree of
        // latitude apart gives 111.19 km.
        double dx = (lon2 - lon1) * Math.cos(Math.toRadians(lat1));
        double dy = lat2 - lat1;
        return Math.sqrt(dx * dx + dy * dy) * 111.19D;
    }

    /** Reverses the order of the points; the same point stays selected. */
    public void reverse() {
        int n = points.size();
        for (int i = 0; i < n / 2; i++) {
            Object p = points.elementAt(i);
            points.setElementAt(points.elementAt(n - 1 - i), i);
            points.setElementAt(p, n - 1 - i);
        }
        // The selected point moves with the reversal: with 5 points, index 1 becomes 3.
        index = n - 1 - index;
        cache = null;
    }

    /** Ends the route at its first point, unless it already ends there. */
    public void closeLoop() {
        if (points.size() < 2) {
            return;
        }
        CoordinatePoint first = (CoordinatePoint) points.firstElement();
        CoordinatePoint last = (CoordinatePoint) points.lastElement();
        // Exact comparison of the coordinates; a last point only near the first still gets the
        // closing point added.
        if (first.latitude != last.latitude || first.longitude != last.longitude) {
            // A new point object, so editing the closing point leaves the first one unchanged.
            points.addElement(new CoordinatePoint(first.latitude, first.longitude, first.altitude, first.name));
            cache = null;
        }
    }

    /** A new, unstored item with copies of the points. */
    public Waypoint copy() {
        // The fresh item keeps id -1 and storeId 0. Position, selection highlight and pixel cache
        // are not copied.
        Waypoint item = new Waypoint(type);
        item.name = name;
        item.index = index;
        item.category = category;
        item.mode = mode;
        item.temporary = temporary;
        for (int i = 0; i < points.size(); i++) {
            CoordinatePoint p = (CoordinatePoint) points.elementAt(i);
            item.points.addElement(new CoordinatePoint(p.latitude, p.longitude, p.altitude, p.name));
        }
        return item;
    }

    public void deactivate() {
        active = false;
    }

    /** Drops the map pixels, so the next draw computes them again. */
    public void reset() {
        cache = null;
    }

    public void release() {
        cache = null;
        position = null;
        points.removeAllElements();
    }

    /**
     * Draws the points on the map, shifted down by offset pixels. joinPoints joins them by lines.
     * style 1 names the points, 2 draws marks only, 3 numbers them, 4 draws only the selected
     * point. Names show while Settings.showLabels is on; the selected one also after a selection.
     */
    public void draw(Graphics g, byte style, boolean joinPoints, int offset) {
        int n = points.size();
        int scale = GameCanvas.instance.scale;
        // The pixels are recomputed when the scale or the point count changes. Edits that keep the
        // count must clear cache, as setCoordinate does.
        if (cache == null || cacheScale != scale || cache.length != n * 2) {
            int[] xy = new int[n * 2];
            for (int i = 0; i < n; i++) {
                CoordinatePoint p = (CoordinatePoint) points.elementAt(i);
                xy[i * 2] = AppStrings.lonToX(p.longitude, scale);
                xy[i * 2 + 1] = AppStrings.latToY(p.latitude, scale);
            }
            cache = xy;
            cacheScale = scale;
        }
        int[] xy = cache;
        // The camera's map pixel is at the view centre.
        int dx = GameCanvas.centerX - GameCanvas.cameraX;
        // Adding dx and dy turns a map pixel into a view pixel; offset shifts everything down.
        int dy = GameCanvas.centerY - GameCanvas.cameraY + offset;
        if (joinPoints) {
            g.setColor(0x0000C0);
            for (int i = 1; i < n; i++) {
                // Lines are drawn for all points, including those off the view.
                g.drawLine(xy[i * 2 - 2] + dx, xy[i * 2 - 1] + dy, xy[i * 2] + dx, xy[i * 2 + 1] + dy);
            }
        }
        if (position != null && selectedPoint() != null) {
            g.setColor(0xC00000);
            g.setStrokeStyle(Graphics.DOTTED);
            // The position is converted on every draw; it is not in the cache.
            g.drawLine(AppStrings.lonToX(position.longitude, scale) + dx, AppStrings.latToY(position.latitude, scale) + dy,
                    xy[index * 2] + dx, xy[index * 2 + 1] + dy);
            g.setStrokeStyle(Graphics.SOLID);
        }
        for (int i = 0; i < n; i++) {
            int x = xy[i * 2] + dx;
            int y = xy[i * 2 + 1] + dy;
            // && binds tighter than ||: style 4 skips all but the selected point, and points off
            // the view get no mark or label.
            if (style == 4 && i != index || !GameCanvas.isInside(x, y)) {
                continue;
            }
            g.setColor(i == index ? 0xC00000 : 0x0000C0);
            // A 7-pixel dot centred on the point, x - 3 to x + 3.
            g.fillArc(x - 3, y - 3, 7, 7, 0, 360);
            if (i == index) {
                g.drawArc(x - 6, y - 6, 12, 12, 0, 360);
            }
            String label = style == 2 ? null : style == 3 ? String.valueOf(i + 1) : ((CoordinatePoint) points.elementAt(i)).name;
            // active is set by the select methods and cleared by deactivate.
            if (label != null && (Settings.showLabels || i == index && active)) {
                g.drawString(label, x + 7, y, Graphics.LEFT | Graphics.BOTTOM);
            }
        }
    }
}
