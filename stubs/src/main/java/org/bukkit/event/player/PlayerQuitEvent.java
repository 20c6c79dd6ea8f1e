// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit.event.player;

public class PlayerQuitEvent extends PlayerEvent {
    public PlayerQuitEvent(org.bukkit.entity.Player player) { super(player); }
}
