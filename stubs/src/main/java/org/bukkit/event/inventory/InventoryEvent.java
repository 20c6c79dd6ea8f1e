// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit.event.inventory;

import org.bukkit.inventory.*;

public abstract class InventoryEvent extends org.bukkit.event.Event {
    private final InventoryView view;

    public InventoryEvent(InventoryView view) { this.view = view; }
    public InventoryView getView() { return view; }
    public Inventory getInventory() { return view.getTopInventory(); }
    public org.bukkit.entity.HumanEntity getPlayer() { return view.getPlayer(); }
    /**
     * Bukkit declares getWhoClicked on InventoryInteractEvent, not on this base class.
     */
    public org.bukkit.entity.HumanEntity getWhoClicked() { return view.getPlayer(); }
}
