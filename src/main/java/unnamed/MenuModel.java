package unnamed;

/**
 * Entry of the waypoint list: a stored point with its name and the zoom to show it at. id is its
 * record in the point store, 0 while it is not stored.
 */
public class MenuModel {

    public double latitude;
    public double longitude;
    public int zoom;
    public String name;
    /**
     * When positive, update(MenuModel) overwrites this record. Otherwise it adds a new record and
     * stores the new id here.
     */
    public int id;

    public MenuModel(double latitude, double longitude, int zoom, String name, int id) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.zoom = zoom;
        this.name = name;
        this.id = id;
    }
}
