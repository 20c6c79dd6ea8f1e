// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
