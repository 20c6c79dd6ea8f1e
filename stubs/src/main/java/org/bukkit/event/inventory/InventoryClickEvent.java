// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit.event.inventory;

import org.bukkit.inventory.*;

public class InventoryClickEvent extends InventoryEvent implements org.bukkit.event.Cancellable {
    private final int rawSlot;
    private final Inventory clicked;

    public InventoryClickEvent(InventoryView view, int rawSlot, Inventory clicked) { super(view); this.rawSlot = rawSlot; this.clicked = clicked; }
    public int getRawSlot() { return rawSlot; }
    /**
     * Given at construction, not worked out from the raw slot as in Bukkit.
     */
    public Inventory getClickedInventory() { return clicked; }
}
