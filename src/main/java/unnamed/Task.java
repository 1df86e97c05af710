package unnamed;

/** A unit of work run on its own thread (see AsyncTask). */
public interface Task {
}
