package unnamed;

/**
 * A single point of a route or point set: position in degrees, altitude in metres and a name.
 */
public class CoordinatePoint {

    public double latitude;
    public double longitude;
    public double altitude;
    public String name;

    /**
     * Stored as given; nothing checks the latitude or longitude range.
     */
    public CoordinatePoint(double latitude, double longitude, double altitude, String name) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.name = name;
    }
}
