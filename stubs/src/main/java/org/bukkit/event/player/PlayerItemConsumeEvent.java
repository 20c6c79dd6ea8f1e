// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit.event.player;

public class PlayerItemConsumeEvent extends PlayerEvent implements org.bukkit.event.Cancellable {
    public PlayerItemConsumeEvent(org.bukkit.entity.Player player) { super(player); }
}
