// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/**
 * A concrete class built from player and top inventory, unlike Bukkit's, which cannot be
 * constructed directly.
 */
public class InventoryView {
    private final HumanEntity player;
    private final Inventory top;

    public InventoryView(HumanEntity player, Inventory top) { this.player = player; this.top = top; }
    public HumanEntity getPlayer() { return player; }
    public Inventory getTopInventory() { return top; }
    public Inventory getBottomInventory() { return player.getInventory(); }
    public net.kyori.adventure.text.Component title() { return top.title; }
}
