// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit.event;

public final class HandlerList {
    public static void unregisterAll(Listener listener) { org.bukkit.Bukkit.getPluginManager().unregister(listener); }
}
