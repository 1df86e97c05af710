package unnamed;

/** Shared constants. */
public final class Consts {

    /** The empty string: no URL, no name */
    public static final String EMPTY = "";

    /**
     * No instances; the class holds only constants.
     */
    private Consts() {
    }
}
