// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit.entity;

public interface HumanEntity extends Entity, org.bukkit.inventory.InventoryHolder {
}
