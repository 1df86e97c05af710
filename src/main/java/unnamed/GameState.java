package unnamed;

/** State handler type of GameCanvas.gameHandler. */
public interface GameState {
}
