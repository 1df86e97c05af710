package unnamed;

/** Hint shown over the map centre while visible. */
public final class HintPanel {

    /**
     * Starts false, so the hint stays hidden until this is set.
     */
    public boolean visible;
}
