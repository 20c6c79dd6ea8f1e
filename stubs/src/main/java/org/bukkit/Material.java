// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit;

public enum Material {
    AIR, STONE, DIRT, COBBLESTONE, OAK_LOG, CHEST, ENDER_CHEST, BARRIER, TORCH, DIAMOND, EMERALD, IRON_INGOT, GOLD_INGOT,
    BREAD, APPLE, ARROW, BOW, IRON_SWORD, DIAMOND_SWORD;

    public NamespacedKey getKey() { return new NamespacedKey("minecraft", name().toLowerCase(java.util.Locale.ROOT)); }
}
