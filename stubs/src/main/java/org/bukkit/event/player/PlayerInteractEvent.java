// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit.event.player;

public class PlayerInteractEvent extends PlayerEvent implements org.bukkit.event.Cancellable {
    public PlayerInteractEvent(org.bukkit.entity.Player player) { super(player); }
}
