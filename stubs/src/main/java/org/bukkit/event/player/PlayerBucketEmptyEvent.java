// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit.event.player;

public class PlayerBucketEmptyEvent extends PlayerEvent implements org.bukkit.event.Cancellable {
    public PlayerBucketEmptyEvent(org.bukkit.entity.Player player) { super(player); }
}
