// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit.event.player;

public class PlayerDropItemEvent extends PlayerEvent implements org.bukkit.event.Cancellable {
    public PlayerDropItemEvent(org.bukkit.entity.Player player) { super(player); }
}
