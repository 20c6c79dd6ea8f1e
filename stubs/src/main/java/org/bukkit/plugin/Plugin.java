// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit.plugin;

public interface Plugin {
    String getName();
    boolean isEnabled();
    org.bukkit.Server getServer();
    java.util.logging.Logger getLogger();
    java.io.File getDataFolder();
}
