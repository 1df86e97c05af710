package unnamed;

/** Receives the GPS commands; implemented by GameCanvas. */
public interface GpsCommandTarget {
}
