package unnamed;

/**
 * GPS source selection: the built-in source, a Bluetooth receiver (network mode) or positions by
 * SMS, and the address of the current session.
 */
public final class ConnectionConfig {

    /**
     * Values of mode. NETWORK is the default.
     */
    public static final byte LOCAL = 0, NETWORK = 1, SMS = 2;
    /** Selected source, one of LOCAL, NETWORK and SMS */
    public static byte mode = NETWORK;
    /** Address the session opens */
    public static String serverAddress;
    /** Name of the source the positions come from */
    public static String positionSource;
    /** Set when the user stopped tracking */
    public static boolean resetOnExit;
    /** Seconds of the countdown before a lost connection is opened again */
    public static int reconnectSeconds = 10;

    public static boolean isLocalMode() {
        return mode == LOCAL;
    }

    public static boolean isNetworkMode() {
        return mode == NETWORK;
    }

    public static boolean isSmsMode() {
        return mode == SMS;
    }

    /** The receiver URL the Bluetooth search stored. */
    public static String resolveServerAddress() throws Exception {
        // gpsUrl stays null until a Bluetooth search stores one. Callers get an exception instead
        // of null.
        if (Settings.gpsUrl == null) {
            throw new Exception("No GPS receiver");
        }
        return Settings.gpsUrl;
    }
}
