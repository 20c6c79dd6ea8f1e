// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit.event.player;

public class PlayerItemDamageEvent extends PlayerEvent implements org.bukkit.event.Cancellable {
    public PlayerItemDamageEvent(org.bukkit.entity.Player player) { super(player); }
}
