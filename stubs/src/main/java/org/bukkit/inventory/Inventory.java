// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.event.inventory.InventoryType;

public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final InventoryType type;
    final Component title;

    public Inventory(InventoryHolder holder, int size, InventoryType type, Component title) {
        this.holder = holder; this.items = new ItemStack[size]; this.type = type; this.title = title;
    }
    public int getSize() { return items.length; }
    public InventoryType getType() { return type; }
    /**
     * Ignores useSnapshot, which Paper uses to choose a block-state snapshot.
     */
    public InventoryHolder getHolder(boolean useSnapshot) { return holder; }
    public ItemStack getItem(int slot) { return items[slot]; }
    public void setItem(int slot, ItemStack item) { items[slot] = item == null || item.isEmpty() ? null : item; }
    public ItemStack[] getContents() { return items.clone(); }
    /**
     * Extra entries are dropped, where Bukkit throws when the contents outnumber the slots.
     */
    public void setContents(ItemStack[] contents) { for (int i = 0; i < items.length; i++) setItem(i, i < contents.length ? contents[i] : null); }
}
