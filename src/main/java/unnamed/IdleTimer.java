package unnamed;

/** Time of the last key event on the map canvas. */
public final class IdleTimer {

    /**
     * Set when the class loads, so idle time counts from then until the first key.
     */
    public static long lastTime = System.currentTimeMillis();
}
