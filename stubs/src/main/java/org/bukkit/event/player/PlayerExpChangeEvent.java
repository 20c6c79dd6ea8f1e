// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit.event.player;

public class PlayerExpChangeEvent extends PlayerEvent {
    private int amount;

    public PlayerExpChangeEvent(org.bukkit.entity.Player player, int amount) { super(player); this.amount = amount; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
}
