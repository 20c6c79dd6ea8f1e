// Stand-in for the AuthMe API: only what SafeSync reaches.
package fr.xephi.authme.events;

import org.bukkit.entity.Player;

public class LoginEvent extends org.bukkit.event.Event {
    private final Player player;

    public LoginEvent(Player player) { this.player = player; }
    public Player getPlayer() { return player; }
}
