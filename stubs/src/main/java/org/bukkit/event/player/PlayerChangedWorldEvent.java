// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit.event.player;

public class PlayerChangedWorldEvent extends PlayerEvent {
    public PlayerChangedWorldEvent(org.bukkit.entity.Player player) { super(player); }
}
