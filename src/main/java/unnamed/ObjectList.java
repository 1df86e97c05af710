/*
 * Wraps a CLDC Vector behind a small add, read, remove and clear API. Indices outside 0..size()-1
 * throw as Vector does.
 */
package unnamed;

import java.util.Vector;

/**
 * Growable list of objects (CLDC has no java.util.List).
 */
public final class ObjectList {

    private final Vector items = new Vector();

    public final void add(Object item) {
        items.addElement(item);
    }

    public final void clear() {
        items.removeAllElements();
    }

    public final Object elementAt(int index) {
        return items.elementAt(index);
    }

    /**
     * Same lookup as elementAt.
     */
    public final Object get(int index) {
        return items.elementAt(index);
    }

    public final void removeAt(int index) {
        items.removeElementAt(index);
    }

    public final int size() {
        return items.size();
    }
}
