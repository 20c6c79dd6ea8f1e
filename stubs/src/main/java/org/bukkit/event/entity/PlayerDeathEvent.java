// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;

/**
 * Extends EntityEvent, not EntityDeathEvent as in Bukkit; these values have no setters.
 */
public class PlayerDeathEvent extends EntityEvent {
    private final int newLevel, newTotalExp;
    private final boolean keepLevel;

    public PlayerDeathEvent(Player player, int newLevel, int newTotalExp, boolean keepLevel) {
        super(player); this.newLevel = newLevel; this.newTotalExp = newTotalExp; this.keepLevel = keepLevel;
    }
    public Player getEntity() { return (Player) super.getEntity(); }
    public int getNewLevel() { return newLevel; }
    public int getNewTotalExp() { return newTotalExp; }
    public boolean getKeepLevel() { return keepLevel; }
}
