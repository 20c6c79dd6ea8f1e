// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit.event.player;

public class PlayerInteractEntityEvent extends PlayerEvent implements org.bukkit.event.Cancellable {
    public PlayerInteractEntityEvent(org.bukkit.entity.Player player) { super(player); }
}
