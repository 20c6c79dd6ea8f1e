// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit;

import java.util.*;
import org.bukkit.entity.Player;
import org.bukkit.inventory.*;

public final class Bukkit {
    private static volatile Server server;

    public static Server getServer() { return server; }
    public static void setServer(Server s) { server = s; }
    public static org.bukkit.plugin.PluginManager getPluginManager() { return server.getPluginManager(); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static OfflinePlayer getOfflinePlayer(UUID id) { return server.getOfflinePlayer(id); }
    public static OfflinePlayer getOfflinePlayerIfCached(String name) { return server.getOfflinePlayerIfCached(name); }
    /**
     * Takes any size without the multiple-of-nine check Bukkit makes, and always builds a chest
     * inventory.
     */
    public static Inventory createInventory(InventoryHolder holder, int size, net.kyori.adventure.text.Component title) { return new Inventory(holder, size, org.bukkit.event.inventory.InventoryType.CHEST, title); }
}
