// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit.event.inventory;

public enum InventoryType { PLAYER, CRAFTING, CREATIVE, CHEST, ENDER_CHEST }
