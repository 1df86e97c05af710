package unnamed;

/** Stands where a session could not be created; holds nothing. */
public final class Placeholder {
}
