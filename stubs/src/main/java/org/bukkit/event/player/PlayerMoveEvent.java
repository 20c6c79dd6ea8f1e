// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit.event.player;

import org.bukkit.Location;

public class PlayerMoveEvent extends PlayerEvent implements org.bukkit.event.Cancellable {
    private final Location from;
    private Location to;

    public PlayerMoveEvent(org.bukkit.entity.Player player, Location from, Location to) { super(player); this.from = from; this.to = to; }
    public Location getFrom() { return from; }
    public Location getTo() { return to; }
    /**
     * Accepts null or a location without a world, where Bukkit's setTo rejects both.
     */
    public void setTo(Location to) { this.to = to; }
    public boolean hasChangedPosition() { return from.getX() != to.getX() || from.getY() != to.getY() || from.getZ() != to.getZ(); }
}
