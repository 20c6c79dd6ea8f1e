// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit;

import java.util.*;
import org.bukkit.entity.Player;

public interface Server {
    org.bukkit.plugin.PluginManager getPluginManager();
    io.papermc.paper.threadedregions.scheduler.AsyncScheduler getAsyncScheduler();
    UnsafeValues getUnsafe();
    Player getPlayer(UUID id);
    Player getPlayerExact(String name);
    Collection<? extends Player> getOnlinePlayers();
    OfflinePlayer getOfflinePlayer(UUID id);
    OfflinePlayer getOfflinePlayerIfCached(String name);
}
