// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit.event.player;

public class PlayerSwapHandItemsEvent extends PlayerEvent implements org.bukkit.event.Cancellable {
    public PlayerSwapHandItemsEvent(org.bukkit.entity.Player player) { super(player); }
}
