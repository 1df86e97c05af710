package unnamed;

/** What the phone offers, read from its system properties and classes. */
public final class DeviceInfo {

    /** Platform name */
    public static String platform;
    /** Bluetooth (JSR-82), memory card (JSR-75) and SMS (JSR-120) APIs present */
    public static boolean bluetooth, fileApi, sms;

    private DeviceInfo() {
    }

    /** Reads the platform and the optional APIs it supports. */
    public static void detect() {
        // Null when the phone does not define the property.
        platform = System.getProperty("microedition.platform");
        bluetooth = hasClass("javax.bluetooth.LocalDevice");
        fileApi = hasClass("javax.microedition.io.file.FileConnection");
        sms = hasClass("javax.wireless.messaging.MessageConnection");
    }

    /** Tells whether the system property holds the given text. */
    public static boolean propertyContains(String key, String text) {
        String value = System.getProperty(key);
        // False when the property is unset.
        return value != null && value.indexOf(text) >= 0;
    }

    private static boolean hasClass(String name) {
        try {
            // An optional API counts as present when one of its classes loads. Any Throwable,
            // including a linkage error, counts as absent.
            Class.forName(name);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
