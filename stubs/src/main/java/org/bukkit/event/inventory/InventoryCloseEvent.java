// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit.event.inventory;

public class InventoryCloseEvent extends InventoryEvent {
    public enum Reason { PLAYER, PLUGIN, OPEN_NEW, DISCONNECT }

    private final Reason reason;

    public InventoryCloseEvent(org.bukkit.inventory.InventoryView view, Reason reason) { super(view); this.reason = reason; }
    public Reason getReason() { return reason; }
}
