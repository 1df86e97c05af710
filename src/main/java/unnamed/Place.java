package unnamed;

/**
 * A known place found near a position: its name and the zoom it was stored with.
 */
public class Place {

    public String label;
    /**
     * Taken from the zoom stored with the MenuModel.
     */
    public int zoom;

    public Place(String label, int zoom) {
        this.label = label;
        this.zoom = zoom;
    }
}
