// Stand-in for the Paper API: only what SafeSync calls.
package com.destroystokyo.paper.event.player;

public class PlayerPickupExperienceEvent extends org.bukkit.event.player.PlayerEvent implements org.bukkit.event.Cancellable {
    public PlayerPickupExperienceEvent(org.bukkit.entity.Player player) { super(player); }
}
