// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit.event.inventory;

public class InventoryOpenEvent extends InventoryEvent implements org.bukkit.event.Cancellable {
    public InventoryOpenEvent(org.bukkit.inventory.InventoryView view) { super(view); }
}
