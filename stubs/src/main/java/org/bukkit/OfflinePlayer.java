// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit;

public interface OfflinePlayer {
    String getName();
    java.util.UUID getUniqueId();
}
