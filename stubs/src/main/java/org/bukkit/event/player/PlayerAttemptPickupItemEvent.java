// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit.event.player;

public class PlayerAttemptPickupItemEvent extends PlayerEvent implements org.bukkit.event.Cancellable {
    public PlayerAttemptPickupItemEvent(org.bukkit.entity.Player player) { super(player); }
}
