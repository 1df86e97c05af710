package unnamed;

/** Receiver of the address form's result (type only). */
public interface GpsTracker {
}
