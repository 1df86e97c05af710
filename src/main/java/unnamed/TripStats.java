package unnamed;

/** Trip figures fed by the GPS session: trip, odometer, highest and average speed. */
public final class TripStats {

    /** Distances in km */
    public static double trip, odometer;
    /** Highest speed in km/h */
    public static double maxSpeed;
    /** Distance (km) and time (ms) behind the average speed */
    private static double averageDistance;
    private static long averageTime;

    /** Adds a step of the given length taken in the given time at the given speed. */
    static void add(double km, long ms, double speed) {
        // Trip and odometer grow together but are reset separately.
        trip += km;
        odometer += km;
        averageDistance += km;
        averageTime += ms;
        // Only rises; resetMaxSpeed sets it back to 0.
        if (speed > maxSpeed) {
            maxSpeed = speed;
        }
    }

    /** Average speed in km/h since its last reset. */
    public static double averageSpeed() {
        // 1.5 km in 360000 ms gives 1.5 * 3600000 / 360000 = 15 km/h. Zero time gives 0 instead of
        // dividing by zero.
        return averageTime > 0 ? averageDistance * 3600000.0D / averageTime : 0.0D;
    }

    public static void resetTrip() {
        trip = 0.0D;
    }

    public static void resetMaxSpeed() {
        maxSpeed = 0.0D;
    }

    public static void resetAverage() {
        averageDistance = 0.0D;
        averageTime = 0L;
    }

    public static void resetOdometer() {
        odometer = 0.0D;
    }
}
