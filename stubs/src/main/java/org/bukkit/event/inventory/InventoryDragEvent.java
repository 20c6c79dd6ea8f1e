// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit.event.inventory;

public class InventoryDragEvent extends InventoryEvent implements org.bukkit.event.Cancellable {
    public InventoryDragEvent(org.bukkit.inventory.InventoryView view) { super(view); }
}
