package unnamed;

/**
 * A route given from outside: a name and its points (CoordinatePoint), taken over by Waypoint.setFrom.
 */
public class MenuData {

    public String name;
    /**
     * Holds CoordinatePoint entries and starts empty.
     */
    public ObjectList points = new ObjectList();
}
