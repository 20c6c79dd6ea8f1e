// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit.inventory;

public class PlayerInventory extends Inventory {
    public PlayerInventory(org.bukkit.entity.HumanEntity owner) { super(owner, 41, org.bukkit.event.inventory.InventoryType.PLAYER, net.kyori.adventure.text.Component.text("Inventory")); }
}
