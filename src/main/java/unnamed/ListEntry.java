package unnamed;

/**
 * Entry of the options panel: a label, the action code handed to GameCanvas.handleMenuItem and the
 * key (49..56 for '1'..'8') that picks it. An entry with items is a submenu.
 */
public final class ListEntry {

    public String text;
    public final byte action;
    /** Key code that picks this entry; touch hands it to Hud.handleKey as well. */
    public final int keyCode;
    /**
     * This list is empty for a plain entry; any child makes the entry a submenu.
     */
    public final ObjectList items = new ObjectList();

    public ListEntry(String text, byte action, int keyCode) {
        this.text = text;
        this.action = action;
        this.keyCode = keyCode;
    }

    /** Adds a child entry and returns this entry, so calls can be chained. */
    public final ListEntry add(ListEntry entry) {
        items.add(entry);
        return this;
    }
}
