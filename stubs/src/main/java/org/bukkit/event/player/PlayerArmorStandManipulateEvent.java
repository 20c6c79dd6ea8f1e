// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit.event.player;

public class PlayerArmorStandManipulateEvent extends PlayerEvent implements org.bukkit.event.Cancellable {
    public PlayerArmorStandManipulateEvent(org.bukkit.entity.Player player) { super(player); }
}
