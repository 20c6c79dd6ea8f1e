// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit.event.player;

public class PlayerCommandPreprocessEvent extends PlayerEvent implements org.bukkit.event.Cancellable {
    private final String message;

    public PlayerCommandPreprocessEvent(org.bukkit.entity.Player player, String message) { super(player); this.message = message; }
    public String getMessage() { return message; }
}
