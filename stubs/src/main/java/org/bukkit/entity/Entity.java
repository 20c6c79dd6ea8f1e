// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit.entity;

public interface Entity {
    java.util.UUID getUniqueId();
}
