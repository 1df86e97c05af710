package unnamed;

/** Receives the result of an AsyncTask. */
public interface TaskHandler {
}
