package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Options panel drawn over the canvas. It lists the entries of the open menu from the bottom up;
 * a digit key or a touch picks one, opening its submenu or running its action.
 */
public final class Hud {

    /** The top menu. */
    public ListEntry topMenu;
    /** The menu shown now: the top menu or an open submenu. */
    public ListEntry currentMenu;
    /** The entry picked last. */
    public ListEntry selection;
    public GameCanvas owner;
    // Layout of the last draw, read by GameCanvas.pointerPressed.
    public int left, width, bottom, padding, count, itemSize;

    public Hud(GameCanvas owner) {
        this.owner = owner;
        // Both start at the same root entry, so the panel opens at the top menu.
        topMenu = currentMenu = new ListEntry(null, (byte) 0, 0);
    }

    public final Hud add(ListEntry entry) {
        topMenu.add(entry);
        return this;
    }

    /**
     * Picks the entry of the open menu with this key code (touch passes the entry's keyCode). An
     * entry with items opens as a submenu; any other runs its action. In a submenu '*' returns
     * to the top menu. Returns whether the key was used.
     */
    public final boolean handleKey(int keyCode) {
        // The first entry with the key wins. A later entry with the same key is never reached.
        for (int i = 0; i < currentMenu.items.size(); i++) {
            ListEntry entry = (ListEntry) currentMenu.items.get(i);
            if (entry.keyCode == keyCode) {
                selection = entry;
                owner.repaint();
                if (entry.items.size() > 0) {
                    // Opening a submenu runs no action; the next keys match its entries.
                    currentMenu = entry;
                    return true;
                }
                // currentMenu stays as it is, so the next key still picks from this menu.
                return owner.handleMenuItem(entry, entry.action);
            }
        }
        // Checked after the entries, so an entry with key '*' takes precedence.
        if (keyCode == '*' && currentMenu != topMenu) {
            currentMenu = topMenu;
            selection = null;
            return true;
        }
        return false;
    }

    public final void draw(Graphics g) {
        g.setFont(Fonts.fontPlainMedium);
        padding = 4;
        // Each row is the font height plus 2 pixels.
        itemSize = g.getFont().getHeight() + 2;
        count = currentMenu.items.size();
        width = 0;
        for (int i = 0; i < count; i++) {
            int w = g.getFont().stringWidth(((ListEntry) currentMenu.items.get(i)).text);
            if (w > width) {
                width = w;
            }
        }
        // The panel width is the widest text plus padding on both sides.
        width += padding * 2;
        left = padding;
        bottom = GameCanvas.screenHeight;
        int top = bottom - padding - count * itemSize;
        g.setColor(0x203050);
        g.fillRect(left, top, width, count * itemSize);
        g.setColor(0xFFFFFF);
        g.drawRect(left, top, width, count * itemSize);
        // Row 0 is the lowest, as pointerPressed counts them.
        for (int i = 0; i < count; i++) {
            ListEntry entry = (ListEntry) currentMenu.items.get(i);
            // Row 0 is the lowest: with screenHeight 320, padding 4 and itemSize 16, row 0 starts
            // at 300 and row 1 at 284.
            int y = bottom - padding - (i + 1) * itemSize;
            if (entry == selection) {
                g.setColor(0x4060A0);
                g.fillRect(left + 1, y + 1, width - 1, itemSize - 1);
            }
            // Entries that open a submenu get their own colour.
            g.setColor(entry.items.size() > 0 ? 0xFFFF80 : 0xFFFFFF);
            g.drawString(entry.text, left + padding, y + 1, Graphics.TOP | Graphics.LEFT);
        }
    }
}
