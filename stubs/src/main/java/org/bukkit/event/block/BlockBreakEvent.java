// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit.event.block;

import org.bukkit.entity.Player;
import org.bukkit.event.*;

public class BlockBreakEvent extends Event implements Cancellable {
    private final Player player;

    public BlockBreakEvent(Player player) { this.player = player; }
    public Player getPlayer() { return player; }
}
