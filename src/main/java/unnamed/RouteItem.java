package unnamed;

/**
 * A stored route loaded for viewing and navigation: new points are not added to it.
 */
public class RouteItem extends Waypoint {

    public RouteItem(byte type) {
        // Filled by InputHandler.getWaypoint from the saved route store.
        super(type);
    }
}
