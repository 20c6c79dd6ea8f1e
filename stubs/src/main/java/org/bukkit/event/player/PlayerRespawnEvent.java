// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit.event.player;

public class PlayerRespawnEvent extends PlayerEvent {
    public PlayerRespawnEvent(org.bukkit.entity.Player player) { super(player); }
}
