// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit.event.player;

public class PlayerBucketFillEvent extends PlayerEvent implements org.bukkit.event.Cancellable {
    public PlayerBucketFillEvent(org.bukkit.entity.Player player) { super(player); }
}
