package unnamed;

/** Draws the map views; implemented by GameCanvas. */
public interface Renderer {
}
