// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit.event.player;

public class PlayerInteractAtEntityEvent extends PlayerEvent implements org.bukkit.event.Cancellable {
    public PlayerInteractAtEntityEvent(org.bukkit.entity.Player player) { super(player); }
}
